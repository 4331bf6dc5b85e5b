/*
 * A checked exception that carries, besides the message, the endpoint text that failed, so callers
 * can show or log it unchanged.
 */
package com.almenia.sopa.soap;

/**
 * Thrown when an endpoint is not an http or https URL with a host; the endpoint is kept as given.
 */
public class MalformedEndpointException extends Exception {
    private final String endpoint;

    public MalformedEndpointException(String message, String endpoint) {
        super(message);
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
