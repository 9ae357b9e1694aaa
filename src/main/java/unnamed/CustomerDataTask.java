/*
 * Downloads one kind of customer data from the SOAP server and stores it in the local database;
 * the kind is chosen by the method name passed to the constructor. buildRequest fills in the
 * request arguments for that method name. callService sends the request with up to two attempts,
 * then parseAndSave converts the reply through LAResponse.getDTOFromSoap inside one ORMLite
 * transaction. A SOAP fault goes to handleAuthFault instead, and its return value becomes the task
 * result.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.dao.LAResponse;
import abs.la.db.DatabaseHelper;

import android.content.Context;

import com.j256.ormlite.misc.TransactionManager;

import java.io.EOFException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class CustomerDataTask extends SoapTask<SoapObject, LAResponse> {

	/**
	 * Written from inside the transaction callback and read back by parseAndSave. It keeps its
	 * last value between runs of the same instance.
	 */
	private LAResponse result;
	private final Context context3;
	/**
	 * Holds this instance so the anonymous callback can pass the task itself to getDTOFromSoap.
	 */
	private final SoapTask task;

	public CustomerDataTask(Context context, String soapMethodName) {
		super(soapMethodName, context);
		this.context3 = context;
		super.context = context;
		this.task = this;
	}

	// parses the response and saves its data inside a single database transaction
	private LAResponse parseAndSave(final SoapObject bodyIn) throws SQLException {
		
		// callInTransaction commits when the callable returns normally. If it throws, the database
		// work done inside it is rolled back and the error comes back as a SQLException.
		TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable() {
			
			// The checks are separate ifs rather than an else-if chain. An UploadTask instance is
			// therefore parsed under its own method name, and a name matching none of the checks
			// leaves result unchanged.
			public Void saveResult() {
				if ("customerRetrieveUIDataLA".equals(CustomerDataTask.this.soapMethodName)) {

					CustomerDataTask.this.result = LAResponse.getDTOFromSoap(bodyIn, "customerRetrieveUIDataLA", context3, task);
				}
				
				if ("customerRetrieveProductsDataLA".equals(CustomerDataTask.this.soapMethodName)) {

					CustomerDataTask.this.result = LAResponse.getDTOFromSoap(bodyIn, "customerRetrieveProductsDataLA", context3, task);
				}
				
				if ("customerRetrieveDepartmentDataLA".equals(CustomerDataTask.this.soapMethodName)) {

					CustomerDataTask.this.result = LAResponse.getDTOFromSoap(bodyIn, "customerRetrieveDepartmentDataLA", context3, task);
				}
				
				if ("customerRetrievePLPDDataLA".equals(CustomerDataTask.this.soapMethodName)) {

					CustomerDataTask.this.result = LAResponse.getDTOFromSoap(bodyIn, "customerRetrievePLPDDataLA", context3, task);
				}
				
				if ("refreshCustomersDataLA".equals(CustomerDataTask.this.soapMethodName)) {

					CustomerDataTask.this.result = LAResponse.getDTOFromSoap(bodyIn, "refreshCustomersDataLA", context3, task);
				}
				
				if ("customerRetrieveReplSchedDataLA".equals(CustomerDataTask.this.soapMethodName)) {

					CustomerDataTask.this.result = LAResponse.getDTOFromSoap(bodyIn, "customerRetrieveReplSchedDataLA", context3, task);
				}
				
				if (CustomerDataTask.this instanceof UploadTask) {

					CustomerDataTask.this.result = LAResponse.getDTOFromSoap(bodyIn, CustomerDataTask.this.soapMethodName, context3, task);
				}
				
				if ("customerRetrieveDeliveryDataLA".equals(CustomerDataTask.this.soapMethodName)) {

					CustomerDataTask.this.result = LAResponse.getDTOFromSoap(bodyIn, "customerRetrieveDeliveryDataLA", context3, task);

				}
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
		// The timeout is 600000 ms, which is ten minutes. Setting debug keeps the request and
		// response dumps for the log lines below.
		AuthTransport androidHttpTransport = new AuthTransport(
				LinenAssistantApp.getServerUrl(), 600000);
		androidHttpTransport.debug = true;
		
		AppLog.logDebugException("DonwloadCustomerData","Start TIME of web service CALL: " + CommonUtils.nowAsLong(), null);
		
		// Makes at most two attempts: any exception from the first call triggers one identical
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
		
		AppLog.logDebugException("DonwloadCustomerData","END TIME of web service CALL - TRANSFER TIME: " + CommonUtils.nowAsLong(), null);
		
		AppLog.logDebugException("DonwloadCustomerData","HTTP REQUEST:\n"
				+ androidHttpTransport.requestDump, null);
		AppLog.logDebugException("DonwloadCustomerData","HTTP RESPONSE:\n"
				+ androidHttpTransport.responseDump, null);

		// A body of any other type leaves the result null.
		LAResponse result = null;
		if (envelope.bodyIn instanceof SoapObject) {
			
			SoapObject bodyIn = (SoapObject) envelope.bodyIn;
			AppLog.logDebugException("DonwloadCustomerData","Start TIME of parsing + saving DATA in DB" + CommonUtils.nowAsLong(), null);
			result = parseAndSave(bodyIn);
			AppLog.logDebugException("DonwloadCustomerData","End TIME of parsing + saving DATA in DB" + CommonUtils.nowAsLong(), null);
			
			
		} else if (envelope.bodyIn instanceof SoapFault) {
			result = handleAuthFault((SoapFault) envelope.bodyIn);
		}
		return result;
	}

	/**
	 * Argument order depends on the method name. The five retrieve methods send webUser, password
	 * and department as arg1 to arg3. customerRetrieveUIDataLA also adds arg4 from the last
	 * customer's setting. refreshCustomersDataLA sends only webUser and password.
	 * customerRetrieveReplSchedDataLA sends department as arg2 and password as arg3. Any other
	 * name yields a request with no arguments.
	 */
	public SoapObject buildRequest(String webUser, long password, long department) {
		
		SoapObject returnVal = new SoapObject("http://ws4mobile.webservices.example/", this.soapMethodName);

		// params based on soapMethodName
		if (this.soapMethodName.equals("customerRetrieveUIDataLA")
				|| this.soapMethodName.equals("customerRetrieveProductsDataLA")
				|| this.soapMethodName.equals("customerRetrieveDepartmentDataLA")
				|| this.soapMethodName.equals("customerRetrievePLPDDataLA")
				|| this.soapMethodName.equals("customerRetrieveDeliveryDataLA")) {
			returnVal.addProperty("arg1", webUser);
			returnVal.addProperty("arg2", Long.valueOf(password));
			returnVal.addProperty("arg3", Long.valueOf(department));
			if (this.soapMethodName.equals("customerRetrieveUIDataLA")){
				// If getLastCustomer() returns null, this line throws NullPointerException.
				returnVal.addProperty("arg4", Boolean.valueOf(LinenAssistantApp.getLastCustomer().isLastDownloadWIthDaysYN()));
			}
		}
		if (this.soapMethodName.equals("refreshCustomersDataLA")) {
			returnVal.addProperty("arg1", webUser);
			returnVal.addProperty("arg2", Long.valueOf(password));
		}
		if (this.soapMethodName.equals("customerRetrieveReplSchedDataLA")) {
			returnVal.addProperty("arg1", webUser);
			returnVal.addProperty("arg2", Long.valueOf(department));
			returnVal.addProperty("arg3", Long.valueOf(password));
		}

		return returnVal;
	}
	@Override
	public void showProgress() {
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	@Override
	public void hideProgress() {
		// A failure in dismiss is logged with the dialog's context rather than propagated.
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();

			} catch (Exception e) {
				AppLog.logError("DonwloadCustomerData", "Error on onStartProgress"+e.getMessage()+(progressDialog.getContext() != null 
						? progressDialog.getContext().toString() :"Context NULL"),e);
				
			}
		}
	}
}
