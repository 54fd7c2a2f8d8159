package com.garratec.cart.utils;

/**
 * Callback carrying the sender and a result, with no response code.
 */
public interface DataNotifier {

    public void notify(Object sender, Object result);
}
