package com.garratec.cart.utils;

/**
 * Callback carrying the sender, an integer response code and a result object.
 */
public interface CallbackNotifier {

	public void notify(Object sender, int response,
			Object result);
}
