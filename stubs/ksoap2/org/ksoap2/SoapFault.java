/*
 * Stand-in for ksoap2's org.ksoap2.SoapFault (ksoap2 is served by no registry): the fault a SOAP
 * 1.2 reply carries, with its reason text in faultstring.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultstring;

    public SoapFault(String faultstring) {
        super(faultstring);
        this.faultstring = faultstring;
    }

    @Override
    public String getMessage() {
        return faultstring;
    }
}
