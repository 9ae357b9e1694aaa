/*
 * Stand-in for ksoap2's org.ksoap2.transport.HttpResponseException (ksoap2 is served by no
 * registry), written from the app's callers: an HTTP reply whose status is not a SOAP answer.
 */
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
    public HttpResponseException(String message) {
        super(message);
    }
}
