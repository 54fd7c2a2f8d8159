package com.garratec.cart.utils;

/**
 * Callback carrying the result or message type key, an integer response code and a result object.
 */
public interface CallbackNotifier {

	public void notify(Object type, int response,
			Object result);
}
