/*
 * Runs a web service call off the UI thread through AsyncTask. Subclasses implement callService,
 * which doInBackground runs with the first parameter while storing any exception. onPostExecute
 * then hides progress, sends the outcome to the ResultCallback and drops both the listener and the
 * callback. By default the task is its own TaskListener, so its showProgress and hideProgress
 * bracket the call. handleAuthFault turns an "AUTH_FAILED" fault into a response carrying that
 * error code and rethrows any other fault as a plain Exception.
 */
package unnamed;

import abs.la.dao.LAResponse;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;

public abstract class SoapTask<P, R> extends AsyncTask<P, Void, R> implements TaskListener {
    private final String tag = this.getClass().getName();
    private ResultCallback<R> callback;
    private TaskListener listener;
    /**
     * Written on the background thread and read in onPostExecute; reset to null at the start of
     * each run so a stale error is not reported.
     */
    private Exception error;
    protected Context context;
    protected ProgressDialog progressDialog;
    private final Lock lock = new ReentrantLock();
    private Condition condition;
    private boolean pending=false,running=false;
    /**
     * Null when the one-argument constructor is used, in which case createRequest builds a request
     * with a null method name.
     */
    protected final String soapMethodName;

    public SoapTask(Context context) {
        this.soapMethodName = null;
        this.context = context;
        this.condition =  lock.newCondition();
        setListener(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    public SoapTask(String soapMethodName, Context context) {
        this.soapMethodName = soapMethodName;
        this.context = context;
        this.condition =  lock.newCondition();
        setListener(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    public LAResponse handleAuthFault(SoapFault fault) throws Exception {
        /* check for authentication error. For invalid credentials
         * the fault string is "AUTH_FAILED" already
         * if it is some other authentication issue, just wrap in
         * exception and rethrow it.
         */
         LAResponse response = null;
         if( "AUTH_FAILED".equals(fault.faultstring)) {
             response = new LAResponse();
             response.setErrorCode("AUTH_FAILED");
             AppLog.logDebug(tag, "Authentication Failed in Web service call " + CommonUtils.nowAsLong());

         } else {
             throw new Exception(fault.getMessage());
         }
        return response;
    }

    protected abstract R callService(P params) throws Exception;

    /**
     * A null listener is ignored, so the current listener, initially the task itself, stays in
     * place.
     */
    public final void setListener(TaskListener listener) {
        if(listener != null)
            this.listener = listener;
    }

    public final void setCallback(ResultCallback<R> callback) {
        this.callback = callback;
    }

    public void setProgressMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    public SoapObject createRequest() {
        SoapObject request = new SoapObject("http://webservices.example/", soapMethodName);
        return request;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    @Override
    final protected R doInBackground(P... params) {
        R myReturn = null;
        error = null;
        try {
            // Only the first parameter is passed on; with no parameters the index exception is
            // caught below and reported as the error.
            myReturn = callService(params[0]);
        } catch(Exception ex) {
            Log.e(tag, "Failed to invoke the web service: ", ex);
            error = ex;
        }

        return myReturn;
    }

    @Override
    final protected void onPostExecute(R result) {
        if(listener != null) {
            listener.hideProgress();
        }

        if(callback != null) {
            // A null result counts as failure even without an exception; for example, a
            // callService that returns null without throwing leads to onError(null).
            if(result != null && error == null) {
                callback.onSuccess(result);
            } else {
                callback.onError(error);
            }
        }

        // Clearing both references means each task delivers at most one outcome, and the task no
        // longer holds on to its caller's objects.
        listener = null;
        callback = null;
    }

    @Override
    final protected void onPreExecute() {
        if(listener != null) {
            listener.showProgress();
        }
    }
}
