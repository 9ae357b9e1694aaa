/*
 * Stand-in for ksoap2's org.ksoap2.transport.HttpResponseException (ksoap2 is served by no
 * registry), written from the app's callers: an HTTP reply whose status is not a SOAP answer.
 */
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
