/*
 * Logs a web user in through the loginWebUserAndRetrieveData SOAP call and saves the data returned
 * with the login. buildLoginRequest encrypts the password, records the credentials on the app and
 * builds the request. callService sends it with up to two attempts and a 30-second timeout, then
 * parseAndSave converts and stores the reply in one ORMLite transaction. A SOAP fault goes to
 * handleAuthFault, whose return value becomes the result.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.dao.LAResponse;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.content.Context;

import com.j256.ormlite.misc.TransactionManager;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class LoginDataTask extends SoapTask<SoapObject, LAResponse> {

	/**
	 * Set inside the transaction callback and returned by parseAndSave once the transaction
	 * finishes.
	 */
	private LAResponse result;
	/**
	 * buildLoginRequest also casts this to Activity, so the task must be built with an Activity
	 * context.
	 */
	private final Context context4;
	private final SoapTask task;

	public LoginDataTask(Context context) {
		super("loginWebUserAndRetrieveData", context);
		this.context4 = context;
		super.context = context;
		this.task = this;
	}

	// parses the response and saves its data inside a single database transaction
	private LAResponse parseAndSave(final SoapObject bodyIn) throws SQLException {
		
		// The reply is converted and stored in one transaction. If getDTOFromSoap throws, that
		// work is rolled back and a SQLException reaches callService.
		TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable() {
			
			public Void saveResult() {
				LoginDataTask.this.result = LAResponse.getDTOFromSoap(bodyIn, "loginWebUserAndRetrieveData", context4, task);
				return null;
			}
			
			@Override
			public Object call(){
				return saveResult();
			}
		}); 
		
		return this.result;
	}

	@Override
	protected LAResponse callService(SoapObject request) throws Exception {

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER12);
		envelope.setOutputSoapObject(request);
		envelope.implicitTypes = true;
		// The timeout is 30000 ms. Setting debug fills responseDump for the log line below.
		AuthTransport androidHttpTransport = new AuthTransport(
				LinenAssistantApp.getServerUrl(), 30000);
		androidHttpTransport.debug = true;
		AppLog.logDebugException("DownloadAllDataWebService","Start TIME of web service CALL: " + CommonUtils.nowAsLong(), null);
		
		// Makes at most two attempts: any exception from the first call causes one identical
		// retry, and an exception from the retry propagates to the caller.
		try {
	        // android call
	        androidHttpTransport.call("http://ws4mobile.webservices.example/" + this.soapMethodName, envelope);
	    } catch (EOFException |SocketException e) {
	    	//second try in case of EOFException
	    	androidHttpTransport.call("http://ws4mobile.webservices.example/" + this.soapMethodName, envelope);
	    }catch (Exception e) {
	    	//second try in case of general exception
	    	androidHttpTransport.call("http://ws4mobile.webservices.example/" + this.soapMethodName, envelope);
	    }
		
		AppLog.logDebugException("DownloadAllDataWebService","END TIME of web service CALL - TRANSFER TIME: " + CommonUtils.nowAsLong(), null);
		
		AppLog.logDebugException("DownloadAllDataWebService","HTTP RESPONSE:\n"
				+ androidHttpTransport.responseDump, null);

		// Stays null if the body is neither a SoapObject nor a SoapFault.
		LAResponse result = null;
		if (envelope.bodyIn instanceof SoapObject) {
			
			SoapObject bodyIn = (SoapObject) envelope.bodyIn;
			AppLog.logDebugException("DownloadAllDataWebService","Start TIME of parsing + saving DATA in DB" + CommonUtils.nowAsLong(), null);
			result = parseAndSave(bodyIn);
			AppLog.logDebugException("DownloadAllDataWebService","End TIME of parsing + saving DATA in DB" + CommonUtils.nowAsLong(), null);
			
		} else if (envelope.bodyIn instanceof SoapFault) {
			result = handleAuthFault((SoapFault) envelope.bodyIn);
		}

		return result;
	}

	/**
	 * Calling this has a side effect: it stores the credentials through setSyncHelper before any
	 * request is sent. The password leaves here only in its PasswordCipher-encrypted form, as
	 * arg3, and any cipher failure surfaces as one of the declared exceptions.
	 */
	public SoapObject buildLoginRequest(String webUser, String username,
			String password) throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SoapObject returnVal = new SoapObject("http://ws4mobile.webservices.example/", this.soapMethodName);
		Credentials credentials = new Credentials();
		credentials.setUsername(username);
		credentials.setPassword(PasswordCipher.encrypt(password));
		LinenAssistantApp.setSyncHelper(credentials);
		returnVal.addProperty("arg1", webUser);
		returnVal.addProperty("arg2", credentials.getUsername());
		returnVal.addProperty("arg3", credentials.getPassword());
		// Throws ClassCastException if context4 is not an Activity.
		returnVal.addProperty("arg4", CommonUtils.getDeviceId2((Activity) context4));

		return returnVal;
	}

	@Override
	public void showProgress() {
		if (progressDialog != null ) {
			progressDialog.show();
		}
	}

	@Override
	public void hideProgress() {
		// A failure in dismiss is logged with the dialog's context, or "Context NULL", rather than
		// propagated.
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();

			} catch (Exception e) {
				AppLog.logError("DownloadAllDataWebService", "Error on onStartProgress"+e.getMessage()+(progressDialog.getContext() != null 
						? progressDialog.getContext().toString() :"Context NULL"),e);
				
			}
		}
	}
}
