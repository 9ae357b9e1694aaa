/*
 * Stand-in for ksoap2's org.ksoap2.SoapEnvelope (ksoap2 is served by no registry), written from
 * the app's callers. Only SOAP 1.2 is spoken: VER12, the reply body (bodyIn: a SoapObject or a
 * SoapFault) and the request body (bodyOut, which the transport writes).
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER12 = 120;

    /** The first element of the reply's Body: a SoapObject, or a SoapFault. */
    public Object bodyIn;
    /** The request object (a SoapObject) the transport writes into the Body. */
    public Object bodyOut;

    public SoapEnvelope(int version) {
        // Only VER12 is used by the app; the transport always writes SOAP 1.2.
    }
}
