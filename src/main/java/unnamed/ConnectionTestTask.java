/*
 * Checks that a SOAP endpoint answers by sending a testConnection request with no arguments and
 * returning a status string. Callers may set host, port, path and secure through the setters
 * before the task runs, and callService reads them to build the endpoint URL. When no host is set,
 * it uses the app's configured server URL instead. parseResult reads the reply body, and a SOAP
 * fault becomes a thrown exception.
 */
package unnamed;

import abs.la.LinenAssistantApp;

import android.content.Context;

import java.io.EOFException;
import java.net.SocketException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ConnectionTestTask extends SoapTask<SoapObject, String> {

	
	/**
	 * When this is null, callService ignores host, port, path and secure and uses the app's server
	 * URL.
	 */
	private String host;
	private int port;
	private String path;
	private boolean secure; 

	public ConnectionTestTask(Context context) {
		super("testConnection", context);
	}

	/**
	 * Returns "OK" when the reply has no testConnectionResponse property; otherwise it returns
	 * that property's value as a string.
	 */
	private String parseResult(SoapObject bodyIn) {

		String result = "OK";
		if (bodyIn.hasProperty("testConnectionResponse")) {
			result = bodyIn.getPrimitivePropertySafelyAsString("testConnectionResponse");
		}
		
		return result;
		
	}

	@Override
	protected String callService(SoapObject request) throws Exception {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER12);
		envelope.setOutputSoapObject(request);
		String urlString;
		// Example: host "srv", port 8080, secure false and path null give the http prefix followed
		// by srv:8080/ws4mobileapps/ws4mobile?wsdl. A port that was never set stays 0 and appears
		// as ":0".
		if (host != null){
			String protocolPortion = isSecure() ? "https://" : "http://"; 
			String pathPortion = (path != null && !path.equals("")) ? path : "ws4mobileapps"; 
			urlString = protocolPortion + host + ":" + port + "/" +pathPortion + "/ws4mobile?wsdl";
		}else{
			urlString = LinenAssistantApp.getServerUrl();
		}
		// remove any whitespace from the URL
		urlString = urlString.replaceAll("\\s+","");
        // The timeout is 10000 ms. Setting debug fills requestDump and responseDump so the log
        // calls below have content.
        HttpTransportSE httpTransportSE = new HttpTransportSE(urlString, 10000);
        httpTransportSE.debug = true;
       
        
        // Makes at most two attempts: any exception from the first call triggers one identical
        // retry, and an exception from the retry propagates out of callService.
        try {
            // android call
            httpTransportSE.call("http://ws4mobile.webservices.example/" + this.soapMethodName, envelope);
        } catch (EOFException |SocketException e) {
        	//second try in case of EOFException
        	httpTransportSE.call("http://ws4mobile.webservices.example/" + this.soapMethodName, envelope);
        }catch (Exception e) {
        	//second try in case of general exception
        	httpTransportSE.call("http://ws4mobile.webservices.example/" + this.soapMethodName, envelope);
        }
		AppLog.logDebugException("TestConnectionWebService","HTTP REQUEST:\n"
				+ httpTransportSE.requestDump, null);
		AppLog.logDebugException("TestConnectionWebService","HTTP RESPONSE:\n"
				+ httpTransportSE.responseDump, null);

		String result = null;
		// A body that is neither a SoapObject nor a SoapFault leaves the result null.
		if (envelope.bodyIn instanceof SoapObject) {
			result = parseResult((SoapObject) envelope.bodyIn);
		} else if (envelope.bodyIn instanceof SoapFault) {
			SoapFault fault = (SoapFault) envelope.bodyIn;
			throw new Exception(fault.getMessage());
		}

		return result;
	}

	@Override
	public void showProgress() {
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param secure the secure to set
	 */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	@Override
	public void hideProgress() {
		// Exceptions from dismiss are logged with the dialog's context, or "Context NULL", rather
		// than propagated.
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();

			} catch (Exception e) {
				AppLog.logError("TestConnectionWebService", "Error on onStartProgress"+e.getMessage()+(progressDialog.getContext() != null 
						? progressDialog.getContext().toString() :"Context NULL"),e);
				
			}
		}
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public SoapObject createRequest() {
		SoapObject request = new SoapObject("http://ws4mobile.webservices.example/", this.soapMethodName);
		return request;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the secure
	 */
	public boolean isSecure() {
		return secure;
	}
}
