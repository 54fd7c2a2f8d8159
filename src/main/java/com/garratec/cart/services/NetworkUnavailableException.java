package com.garratec.cart.services;

/**
 * Thrown by WebServiceClient when a request cannot be sent or its reply cannot be read.
 */
public class NetworkUnavailableException extends Exception {

    public NetworkUnavailableException(String message) {
        super(message);
    }
}
