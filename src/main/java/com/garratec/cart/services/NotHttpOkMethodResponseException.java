package com.garratec.cart.services;

/**
 * Thrown by WebServiceClient when the server answers with a status it does not accept. The message
 * carries the status code, its reason phrase and the response body.
 */
public class NotHttpOkMethodResponseException extends Exception {

    public NotHttpOkMethodResponseException(int statusCode, String reasonPhrase, String body) {
        super(statusCode + " " + reasonPhrase + ": " + body);
    }
}
