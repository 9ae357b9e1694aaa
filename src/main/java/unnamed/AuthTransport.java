/*
 * Sends each SOAP call through the ksoap2 HTTP transport with two extra headers that carry a
 * username and password. Every overridden call variant passes its header list, or a new list,
 * through addAuthHeaders and then hands off to a parent call. The credentials come from an
 * application-wide holder. When that holder is empty, they are read from the stored last-user
 * properties and cached back into it, so later calls do not read the database again.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.db.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This Http transport injects the authorization header into each request
 *
 */

public class AuthTransport extends HttpTransportSE {
    private static final String tag = AuthTransport.class.getName();

    public AuthTransport(String url, int readTimeout) {
    	super(url, readTimeout);
    }
    /**
     * Adds the authentication headers to the existing headers.
     * If no headers provided, creates a new list and adds the headers
     *
     * @param headers
     */
    private List<HeaderProperty> addAuthHeaders(List<HeaderProperty> headers) {
        List<HeaderProperty> returnHeaders = headers;
        // A null list, as passed by the two-argument call, is replaced so the headers can still be
        // added; a non-null list is changed in place, so the caller's own list also gains the two
        // headers.
        if(returnHeaders == null) {
            returnHeaders = new ArrayList<>();
        }
        // Any failure while reading the credentials is logged and swallowed, so the request still
        // goes out with whatever headers were added before the failure.
        try {
            Credentials result = LinenAssistantApp.getSyncHelper();
            if(result == null) {
                result = new Credentials();
                result.setUsername(DatabaseHelper.getInstance().getLastUserPropertiesDbManager().getPropertyValue("lastusername"));
                result.setPassword(DatabaseHelper.getInstance().getLastUserPropertiesDbManager().getPropertyValue("lastpassword"));
                LinenAssistantApp.setSyncHelper(result);
            }
            returnHeaders.add(new HeaderProperty("AUTH_USERNAME", result.getUsername()));
            returnHeaders.add(new HeaderProperty("AUTH_PASSWORD", result.getPassword()));
        } catch (Exception e) {
            AppLog.logError(tag, "", e);
        }

        return returnHeaders;
    }
    
    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        // Unchecked cast: the raw list is assumed to hold only HeaderProperty items.
        List<HeaderProperty> newHeaders = addAuthHeaders((List<HeaderProperty>) headers);
        // Hands off to the four-argument parent call with no output file.
        return super.call(soapAction, envelope, newHeaders, null);
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile) throws IOException, XmlPullParserException {
        List<HeaderProperty> newHeaders = addAuthHeaders((List<HeaderProperty>) headers);
        return super.call(soapAction, envelope, newHeaders, outputFile);

    }

    @Override
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        // This form receives no header list, so a new list holding only the two auth headers is
        // built.
        List<HeaderProperty> headers = addAuthHeaders(null);
        super.call(soapAction, envelope, headers);
    }

}
