/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2 is served by no
 * registry), written from the app's callers. Values are always written without xsi:type, so
 * implicitTypes is only kept for the callers that set it.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
