package com.garratec.cart.utils;

/**
 * Callback carrying the result or message type key and a result, with no response code.
 */
public interface DataNotifier {

    public void notify(Object type, Object result);
}
