/*
 * Uploads one customer's pending data to a SOAP service as a chain of steps: a connection test,
 * then counts, scans, occupancy levels and product sequence changes. Each step starts the next
 * from inside the ResultCallback of its TaskRunner call, so control moves forward only through
 * callbacks. The final step calls onSyncComplete on the activity, which must implement
 * SyncListener. Counts and scans repeat in batches until a re-query finds none left.
 * SyncStatusUpdater records each step's result, and a failed step shows an error dialog and ends
 * the chain unless the user's laundry code is the one treated specially.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity;
import abs.la.dao.CountTransaction;
import abs.la.dao.Customer;
import abs.la.dao.LAResponse;
import abs.la.dao.OccupationLevelTransaction;
import abs.la.dao.ProductSeqChangeTransaction;
import abs.la.dao.ScanTransaction;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.transport.HttpResponseException;

public class DataUploader
{

    private static final String TAG = DataUploader.class.getName();

    /**
     * Used for resources, toasts and the dialog, and cast to SyncListener; those casts throw
     * ClassCastException if the activity does not implement that interface.
     */
    private Activity activity;
    private TaskRunner taskRunner;
    /**
     * Set the first time the service answers ORDER_ALREADY_SENT and never cleared, so that message
     * appears at most once per uploader, even across repeated count batches.
     */
    private boolean orderAlreadySent;
    /**
     * The status helpers in SyncStatusUpdater act on LinenAssistantApp.getLastCustomer(), not
     * on this field, so both must be the same customer.
     */
    private Customer customer;

    /**
     * Only stores its arguments; nothing runs until checkConnectivity is called.
     */
    public DataUploader(Activity activity, TaskRunner runner, Customer customer)
    {
        this.activity = activity;
        this.taskRunner = runner;
        this.customer = customer;
    }

    /**
     * Checks the connection to the service, then uploads counts, scans, occupancy levels and product sequence changes
     */
    public void checkConnectivity(final boolean deviceTest)
    {
        ConnectionTestTask task = new ConnectionTestTask(activity);
        try
        {
            // Exceptions from building the request or starting the task fall into the catch below
            // and are only logged, with no toast and no upload.
            SoapObject soapRequest = task.createRequest();
            taskRunner.runTask(task, soapRequest, activity.getResources().getString(R.string.msgCheckDataConectivity), new ResultCallback<String>() {
                @Override
                public void onSuccess(String result)
                {
                    // With a null throwable, logDebugException records the reply together with
                    // this call's stack, and only in debug mode.
                    AppLog.logDebugException(SettingsActivity.class.getName(), result, null);
                    // Only the exact reply OK starts the upload chain; any other text shows the
                    // connectivity toast and nothing is uploaded.
                    if (result.equals("OK"))
                    {
                        // The device-test flag becomes uploadAllCounts, which only the count
                        // request receives; scans and the later steps always pass false.
                        uploadCounts(deviceTest);
                    }
                    else
                    {
                        ToastHelper.showBottomToast(activity.getApplicationContext(), R.string.CODE_DEVICE_CONNECTIVITY);
                    }

                }

                @Override
                public void onError(Exception e)
                {
                    // Each known network failure maps to its own toast. The HTTP case appends the
                    // exception message to the service-unavailable text. Any other non-null
                    // exception is also logged, and a null exception does nothing.
                    if (e instanceof ConnectException)
                    {
                        ToastHelper.showBottomToast(activity.getApplicationContext(), R.string.CODE_DEVICE_CONNECTIVITY);
                    }
                    else if (e instanceof SocketTimeoutException)
                    {
                        ToastHelper.showBottomToast(activity.getApplicationContext(), R.string.CODE_TEST_CONN_TIMEOUT);
                    }
                    else if (e instanceof HttpResponseException)
                    {
                        ToastHelper.showBottomToast(activity.getApplicationContext(), activity.getString(R.string.CODE_SERVICE_UNAVAILABLE) + " " + activity.getString(R.string.httpError) + e.getMessage());
                    }
                    else if (e != null)
                    {
                        // Only this unrecognised case is written to the error log.
                        AppLog.logError(SettingsActivity.class.getName(), e.getMessage(), e);
                        ToastHelper.showBottomToast(activity.getApplicationContext(), activity.getString(R.string.CODE_SERVICE_UNAVAILABLE));
                    }

                }

            });

        }
        catch(Exception e)
        {
            AppLog.logError(SettingsActivity.class.getName(), e.getMessage(), e);
        }
    }

    /**
     * Sends one batch of pending counts, then re-queries and calls itself until the query comes
     * back empty, so each batch is a separate request with its own progress text.
     */
    private void uploadCounts(final boolean uploadAllCounts)
    {
        // Records the step name with a stack trace, in debug mode only.
        AppLog.logDebugException(TAG, "uploadCountsData", null);
        final UploadTask countSendTask = new UploadTask(activity, "uploadCountsLA");

        //set variables needed for iterative upload process
        int elemNo = 0;

        try
        {
            final List<CountTransaction> counts = DatabaseHelper.getInstance().getCountTransactionDbManager()
                    .getCountTransactionsForCustomer(customer, elemNo);

            // The request is built before the emptiness check, so an empty or null list still
            // reaches createUploadRequest and the result is simply not sent.
            SoapObject soapRequest = countSendTask.createUploadRequest(counts,                                                                                                                   null, null, null, uploadAllCounts);
            // With nothing pending, counts are skipped and scans start directly.
            if(counts == null || counts.size() <= 0)
            {
                //nothing to upload - continue with next type of uploads
                uploadScans();
            }
            else
            {
                taskRunner.runTask(countSendTask, soapRequest, activity.getResources().getString(R.string.uploadCT), new ResultCallback<LAResponse>() {
                    @Override
                    public void onSuccess(LAResponse response)
                    {
                        // ORDER_ALREADY_SENT counts as success alongside OK; a null response or
                        // any other code goes to the failure branch.
                        if ((response != null) && (response.getErrorCode().equals("OK") ||
                                response.getErrorCode().equals("ORDER_ALREADY_SENT")))
                        {
                            if(response.getErrorCode().equals("ORDER_ALREADY_SENT") &&
                                    !orderAlreadySent)
                            {
                                ((SyncListener)activity).showMessage(activity.getResources().getString(R.string.msgOrderAlreadySentAndConfirmed));
                                orderAlreadySent = true;
                            }
                            // The sent batch is marked before the re-query below, which alone
                            // decides whether another batch follows.
                            DatabaseHelper.getInstance().getCountTransactionDbManager().updateCountTransactionsStatus(counts);
                            //if more counts to upload run again, update counts list
                            final List<CountTransaction> remaining = DatabaseHelper.getInstance().getCountTransactionDbManager()
                                        .getCountTransactionsForCustomer(customer, 0);
                            if(remaining != null && remaining.size() > 0)
                            {
                                // Each further batch gets a fresh UploadTask and request.
                                uploadCounts(uploadAllCounts);
                            }
                            else
                            {
                                //all iterative uploads done, purge received and sent transactions
                                SyncStatusUpdater.updateCountStatus(false, true);
                                SyncStatusUpdater.notifyChooseSyncActivity(activity);
                                //call next upload step
                                uploadScans();
                            }

                        }
                        else
                        {
                            // Logs both the response object and its error code, or null when there
                            // is no response.
                            AppLog.logError(TAG, "TASK FAILED IN uploadCountsData " + response + " " + (response != null ? response.getErrorCode() : null), null);
                            // Counts still pending mean a real failure. With none pending, the
                            // status is refreshed and this branch ends without calling
                            // uploadScans.
                            if (DatabaseHelper.getInstance().getCountTransactionDbManager().getCountTransactionNo(customer, 0) > 0)
                            {
                                // For every laundry code but this one, the chain stops here with a
                                // dialog and a screen refresh and the counts stay unsent. For this
                                // code, all counts are marked sent and purged, and scans follow.
                                if(!"BCM".equalsIgnoreCase(LinenAssistantApp.getCurrentUser().getLaundryCode()))
                                {
                                    String msg = activity.getResources().getString(R.string.msgNotAllCountsUploaded) + "\n" +
                                            activity.getResources().getString(R.string.msgIfTheProblemPersists);
                                    showErrorDialog(msg);
                                    SyncStatusUpdater.updateCountStatus(false, false);
                                    SyncStatusUpdater.notifyChooseSyncActivity(activity);
                                }
                                else
                                {
                                    //for BCM upload continues even after failed count upload!
                                    SyncStatusUpdater.updateCountStatus(true, false);
                                    //call next upload step
                                    uploadScans();
                                }

                            }
                            else
                            {
                                SyncStatusUpdater.updateCountStatus(false, true);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        // A transport failure shows the dialog and logs, but updates no status and
                        // does not go on to scans.
                        String msg = activity.getResources().getString(R.string.msgUploadCountsFailed) + "\n" +
                                activity.getResources().getString(R.string.msgIfTheProblemPersists);
                        showErrorDialog(msg);
                        AppLog.logError(TAG, e != null ? e.getMessage() : "", e);
                    }
                });
            }
        }
        catch (Exception e)
        {
            // Failures while querying or building the request are only logged; no dialog appears
            // and the chain stops.
            AppLog.logError(TAG, e.getMessage(), e);
        }
    }


    /**
     * Same batch loop as uploadCounts, applied to scans, without the ORDER_ALREADY_SENT case and
     * always with uploadAllCounts false.
     */
    private void uploadScans()
    {
        AppLog.logDebugException(TAG, "uploadScansData", null);
        final UploadTask scanSendTask = new UploadTask(activity, "uploadScansLA");

        //set variables needed for iterative upload process
        int elemNo = 0;

        try
        {
            final List<ScanTransaction> scans = DatabaseHelper.getInstance().getScanTransactionDbManager()
                    .getScanTransactionsForCustomer(customer, elemNo);

            SoapObject soapRequest = scanSendTask.createUploadRequest(null, scans, null, null, false);
            if(scans == null || scans.size() <= 0)
            {
                //nothing to upload - continue with next type of uploads
                uploadOccupancy();
            }
            else
            {
                taskRunner.runTask(scanSendTask, soapRequest, activity.getResources().getString(R.string.uploadST), new ResultCallback<LAResponse>() {
                    @Override
                    public void onSuccess(LAResponse response)
                    {
                        // Only OK counts as success for scans.
                        if ((response != null) && (response.getErrorCode().equals("OK")))
                        {
                            // Marking this batch must come before the re-query that decides
                            // whether uploadScans runs again.
                            DatabaseHelper.getInstance().getScanTransactionDbManager().updateScanTransactionsStatus(scans);

                            //if more scans to upload run again, update scans list
                            final List<ScanTransaction> remaining = DatabaseHelper.getInstance().getScanTransactionDbManager()
                                        .getScanTransactionsForCustomer(customer, 0);
                            if(remaining != null && remaining.size() > 0)
                            {
                                uploadScans();
                            }
                            else
                            {
                                //all iterative uploads done, purge received and sent transactions
                                SyncStatusUpdater.updateScanStatus(false, true);
                                //call next upload step
                                uploadOccupancy();
                            }

                        }
                        else
                        {
                            AppLog.logError(TAG, "Exception when uploadScansData", null);
                            // As for counts, the chain continues past a failure only for the
                            // specially treated laundry code. With nothing pending, the status is
                            // refreshed and uploadOccupancy is not called.
                            if (DatabaseHelper.getInstance().getScanTransactionDbManager().getScanTransactionNo(customer, 0) > 0)
                            {
                                if(!"BCM".equalsIgnoreCase(LinenAssistantApp.getCurrentUser().getLaundryCode()))
                                {
                                    String msg = activity.getResources().getString(R.string.msgNotAllScansUploaded) + "\n" +
                                            activity.getResources().getString(R.string.msgIfTheProblemPersists);
                                    showErrorDialog(msg);
                                    SyncStatusUpdater.updateScanStatus(false, false);
                                    SyncStatusUpdater.notifyChooseSyncActivity(activity);
                                }
                                else
                                {
                                    //for BCM upload continues even after failed scan upload!
                                    SyncStatusUpdater.updateScanStatus(true, false);
                                    //call next upload step
                                    uploadOccupancy();
                                }

                            }
                            else
                            {
                                SyncStatusUpdater.updateScanStatus(false, true);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        String msg = activity.getResources().getString(R.string.msgUploadScansFailed) + "\n" +
                                activity.getResources().getString(R.string.msgIfTheProblemPersists);
                        showErrorDialog(msg);
                        AppLog.logError(TAG, e.getMessage(), e);
                    }
                });
            }
        }
        catch (Exception e)
        {
            AppLog.logError(TAG, e.getMessage(), e);
        }
    }


    /**
     * Sends all pending occupancy levels in one request, with no batch loop; on OK,
     * updateOccupancyStatus marks them sent and stores the new level number.
     */
    private void uploadOccupancy()
    {
        AppLog.logDebugException(TAG, "uploadOccData", null);
        final UploadTask occSendTask = new UploadTask(activity, "uploadOccLevelsLA");

        try
        {
            final List<OccupationLevelTransaction> occs = DatabaseHelper.getInstance().getOccupancyLevelDbManager()
                    .getOccupancyLevelTransactionsForCustomer(customer, 0);

            // The occupancy list fills the third slot; the count, scan and product sequence slots
            // are null.
            SoapObject soapRequest = occSendTask.createUploadRequest(null, null, occs, null, false);
            if(occs == null || occs.size() <= 0)
            {
                //nothing to upload - continue with next type of uploads
                uploadProductSeq();
            }
            else
            {
                taskRunner.runTask(occSendTask, soapRequest, activity.getResources().getString(R.string.uploadOT), new ResultCallback<LAResponse>() {
                    @Override
                    public void onSuccess(LAResponse response)
                    {
                        if ((response != null) && (response.getErrorCode().equals("OK")))
                        {
                            //mark all occupancy level transactions as uploaded
                            SyncStatusUpdater.updateOccupancyStatus();
                            //call next upload step
                            uploadProductSeq();
                        }
                        else
                        {
                            AppLog.logError(TAG, "Exception when uploadOccData", null);
                            if (DatabaseHelper.getInstance().getOccupancyLevelDbManager().getOccupationLevelTransactionNo(customer, 0) > 0)
                            {
                                // Unlike counts and scans, this failure path writes no status
                                // before stopping; the special laundry code marks all levels sent
                                // and moves on to product sequences.
                                if(!"BCM".equalsIgnoreCase(LinenAssistantApp.getCurrentUser().getLaundryCode()))
                                {
                                    String msg = activity.getResources().getString(R.string.msgNotAllOccUploaded) + "\n" +
                                            activity.getResources().getString(R.string.msgIfTheProblemPersists);
                                    showErrorDialog(msg);
                                    SyncStatusUpdater.notifyChooseSyncActivity(activity);
                                }
                                else
                                {
                                    SyncStatusUpdater.updateOccupancyStatus();
                                    uploadProductSeq();
                                }

                            }
                            else
                            {
                                // Nothing pending: the status is stored and the chain ends here
                                // without uploadProductSeq.
                                SyncStatusUpdater.updateOccupancyStatus();
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        String msg = activity.getResources().getString(R.string.msgUploadOccFailed) + "\n" +
                                activity.getResources().getString(R.string.msgIfTheProblemPersists);
                        showErrorDialog(msg);
                        AppLog.logError(TAG, e.getMessage(), e);
                    }
                });
            }
        }
        catch (Exception e)
        {
            AppLog.logError(TAG, e.getMessage(), e);
        }
    }

    /**
     * Last step. onSyncComplete is reached with no data, on OK, on a failure with nothing pending,
     * or on a failure under the special laundry code, but never on the paths that show the error
     * dialog.
     */
    private void uploadProductSeq()
    {
        AppLog.logDebugException(TAG, "uploadProdSeqData", null);
        final UploadTask prodSeqSendTask = new UploadTask(activity, "uploadProdSeqChgsLA");

        try
        {
            final List<ProductSeqChangeTransaction> prodSeq = DatabaseHelper.getInstance().getProductSeqChangeDbManager()
                    .getProductChangeSeqTransactions(customer, 0);

            SoapObject soapRequest = prodSeqSendTask.createUploadRequest(null, null, null, prodSeq, false);
            // With nothing to send, the listener is told at once, so a sync with no data anywhere
            // still completes.
            if(prodSeq == null || prodSeq.size() <= 0)
            {
                //nothing to upload - notify the listener
                ((SyncListener)activity).onSyncComplete();
            }
            else
            {
                taskRunner.runTask(prodSeqSendTask, soapRequest, activity.getResources().getString(R.string.uploadPT), new ResultCallback<LAResponse>() {
                    @Override
                    public void onSuccess(LAResponse response)
                    {
                        if ((response != null) && (response.getErrorCode().equals("OK")))
                        {
                            //mark all product sequence transactions as uploaded
                            SyncStatusUpdater.updateProdSeqStatus();
                            ((SyncListener)activity).onSyncComplete();
                        }
                        else
                        {
                            // The error is logged only when product sequence changes are still
                            // pending.
                            if (DatabaseHelper.getInstance().getProductSeqChangeDbManager().getProductSeqChangeTransactionNo(customer, 0) > 0)
                            {
                                AppLog.logError(TAG, "Exception when uploading sequence transactions ", null);
                                if(!"BCM".equalsIgnoreCase(LinenAssistantApp.getCurrentUser().getLaundryCode()))
                                {
                                    String msg = activity.getResources().getString(R.string.msgNotAllProdSeqUploaded) + "\n" +
                                            activity.getResources().getString(R.string.msgIfTheProblemPersists);
                                    showErrorDialog(msg);
                                    SyncStatusUpdater.notifyChooseSyncActivity(activity);
                                }
                                else
                                {
                                    SyncStatusUpdater.updateProdSeqStatus();
                                    ((SyncListener)activity).onSyncComplete();
                                }

                            }
                            else
                            {
                                SyncStatusUpdater.updateProdSeqStatus();
                                ((SyncListener)activity).onSyncComplete();

                            }
                        }
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        String msg = activity.getResources().getString(R.string.msgUploadProdSeqFailed) + "\n" +
                                activity.getResources().getString(R.string.msgIfTheProblemPersists);
                        showErrorDialog(msg);
                        AppLog.logError(TAG, e.getMessage(), e);
                    }
                });
            }
        }
        catch (Exception e)
        {
            AppLog.logError(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds a MessageDialog from a title, a message and a call-button flag. A phone number of two
     * or more characters enables the button and is appended: for message M and phone P, the text
     * becomes M, two newlines, the phone label, a space, P and two newlines.
     */
    private void showErrorDialog(String message)
    {
        //Show error alert dialog, with customer service phone number if there is one
        FragmentManager fm = activity.getFragmentManager();
        MessageDialog msgDialog = new MessageDialog();

        String messageText = message + "\n";
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", activity.getString(R.string.titleError));
        // Requires a current user, as do the laundry-code checks in the upload steps.
        String phone = LinenAssistantApp.getCurrentUser().getCustServicePhone();
        if(phone != null && phone.length() > 1)
        {
            args.putBoolean("PARAM_CALL_BUTTON_ACTIVE", true);
            messageText += "\n" + activity.getResources().getString(R.string.lblPhoneNo) + " " +
                    LinenAssistantApp.getCurrentUser().getCustServicePhone() + "\n\n";
        }
        else
        {
            args.putBoolean("PARAM_CALL_BUTTON_ACTIVE", false);
        }
        args.putString("PARAM_MESSAGE", messageText);
        msgDialog.setArguments(args);
        msgDialog.show(fm, "");
    }


}
