/*
 * Runs a one-way sync for one customer: a connectivity check, then a chain of server downloads
 * where each success callback starts the next step, then one database write of everything
 * collected. Each step goes through the shared TaskRunner with a progress label and the same three
 * request values: app version code, web user id and customer id. Control moves on only when the
 * response error code equals "OK"; any other code, or an error callback, shows an error dialog and
 * ends the chain. The multiread setting adds a unique-item step and may add a delivery step; lists
 * from skipped steps stay null when stored. startSync is the only public entry point.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.ChooseSyncActionActivity;
import abs.la.activity.SettingsActivity;
import abs.la.dao.ConsPointProduct;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.LAResponse;
import abs.la.dao.PackingNoteHeader;
import abs.la.dao.RepScheduleDist;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.dao.UniqueItem;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.transport.HttpResponseException;

/**
 * Checks the connection, then downloads the customer's data step by step and stores it in the database.
 */
public class SyncDownloader {

    /**
     * Used for resources, the fragment manager and the final refresh; storeInDatabase casts it to
     * ChooseSyncActionActivity, so it must be one.
     */
    private Activity activity;
    /**
     * Runs every task in the chain and reports back through ResultCallback, which is what
     * sequences the steps.
     */
    private TaskRunner taskRunner;

    /**
     * Its id goes into every request. It is saved as the last customer only after the database
     * write succeeds.
     */
    private Customer customer;
    /**
     * Each list below is filled by one step's success callback and read by storeInDatabase. A list
     * whose step never runs stays null, for example uniqueItems when multiread is off.
     */
    private List<UniqueItem> uniqueItems = null;
    private List<CustomerProduct> customerProducts = null;
    private List<ConsumptionPoint> consumptionPoints = null;
    private List<ConsPointProduct> consPointProducts = null;
    private List<ReplenishmentSchedule> replenishmentSchedules = null;
    /**
     * Filled in the same callback as replenishmentSchedules, from one response.
     */
    private List<RepScheduleDist> repSchedDepts = null;
    private List<PackingNoteHeader> packingNoteHeaders = null;


    public SyncDownloader(final Activity activity, final TaskRunner taskRunner, Customer customer) {
        this.activity = activity;
        this.taskRunner = taskRunner;
        this.customer = customer;
    }


    /**
     * Shows a modal error dialog with the given text. It also adds the customer-service phone and
     * enables the call button when a usable number is set.
     */
    private void showError(String message) {
        final FragmentManager fm = activity.getFragmentManager();
        final MessageDialog messageDialog = new MessageDialog();
        // The trailing newline separates the message from the phone line added below.
        String messageToShow = message + "\n";

        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", activity.getString(R.string.titleError));
        String custServicePhone = LinenAssistantApp.getCurrentUser().getCustServicePhone();
        // Needs at least two characters: a one-character value such as "5" leaves the call button
        // off and adds no phone line.
        if (custServicePhone != null && custServicePhone.length() > 1) {
            args.putBoolean("PARAM_CALL_BUTTON_ACTIVE", true);
            messageToShow += "\n" + activity.getResources().getString(R.string.lblPhoneNo) + " "
                    + LinenAssistantApp.getCurrentUser().getCustServicePhone() + "\n\n";
        } else {
            args.putBoolean("PARAM_CALL_BUTTON_ACTIVE", false);
        }
        args.putString("PARAM_MESSAGE", messageToShow);
        messageDialog.setArguments(args);
        // Shown with an empty tag, so nothing identifies this dialog for a later lookup.
        messageDialog.show(fm, "");
    }


    /**
     * First download step, started only by startSync after a successful connection test. On "OK"
     * it keeps the customer products and calls downloadDepartments.
     */
    private void downloadProducts() {
        AppLog.logDebugException("UploadProcessor", "downloadProductData", null);
        final CustomerDataTask task = new CustomerDataTask(activity, "customerRetrieveProductsDataLA");
        // The progress prefix assumes the longer multiread chain when that setting is on. The
        // products step then shows 5% instead of 20%, leaving room for the unique-item and
        // delivery steps.
        String progress = LinenAssistantApp.getSettings().isMultiread() ? "5% " : "20% ";

        SoapObject request;
        try {
            request = task.buildRequest(LinenAssistantApp.getVersionCode(activity), LinenAssistantApp.getCurrentUser().getWebUserId(), customer.getCustomerId());
            taskRunner.runTask(task, request, progress + activity.getResources().getString(R.string.loadingPROD), new ResultCallback<LAResponse>() {
                @Override
                public void onSuccess(final LAResponse result) {
                    // The error code is compared with equals, so the response must carry a
                    // non-null code. Any value other than "OK" counts as failure and stops the
                    // chain here.
                    if (result.getErrorCode().equals("OK")) {
                        customerProducts = result.getCustomerProducts();
                        // Starting the next step from inside this callback keeps the requests
                        // strictly one after another.
                        downloadDepartments();
                    } else {
                        String message = activity.getResources().getString(R.string.msgDownloadProductsFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                        showError(message);
                        AppLog.logError("UploadProcessor", "Error in downloading the products", null);
                    }
                }

                @Override
                public void onError(final Exception e) {
                    String message = activity.getResources().getString(R.string.msgDownloadProductsFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                    showError(message);
                    AppLog.logError("UploadProcessor", e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            AppLog.logError("UploadProcessor", e.getMessage(), e);
        }

    }

    /**
     * Second step: keeps the consumption points on "OK" and continues with the replenishment
     * schedules. Failures show the departments error text.
     */
    private void downloadDepartments() {
        AppLog.logDebugException("UploadProcessor", "downloadDepartmentData", null);
        final CustomerDataTask task = new CustomerDataTask(activity, "customerRetrieveDepartmentDataLA");
        try {
            SoapObject request = task.buildRequest(LinenAssistantApp.getVersionCode(activity), LinenAssistantApp.getCurrentUser().getWebUserId(), customer.getCustomerId());
            // Progress is 15% with multiread on and 40% without it.
            String progress = LinenAssistantApp.getSettings().isMultiread() ? "15% " : "40% ";

            taskRunner.runTask(task, request, progress + activity.getResources().getString(R.string.loadingCP), new ResultCallback<LAResponse>() {
                @Override
                public void onSuccess(final LAResponse result) {
                    if (result.getErrorCode().equals("OK")) {
                        consumptionPoints = result.getConsumptionPoints();
                        downloadReplenishmentSchedules();
                    } else {
                        String message = activity.getResources().getString(R.string.msgDownloadDepartmentsFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                        showError(message);
                        AppLog.logError("UploadProcessor", "Error in downloading the department data ", null);
                    }
                }

                @Override
                public void onError(final Exception e) {
                    String message = activity.getResources().getString(R.string.msgDownloadDepartmentsFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                    showError(message);
                    AppLog.logError("UploadProcessor", e.getMessage(), e);
                }
            });

        } catch (Exception e) {
            AppLog.logError("UploadProcessor", e.getMessage(), e);
        }
    }

    /**
     * Third step: one response supplies both the replenishment schedules and their department
     * distribution. Both are kept before the PLPD step starts.
     */
    private void downloadReplenishmentSchedules() {
        AppLog.logDebugException("UploadProcessor", "downloadReplenishmentScheduleData", null);
        final CustomerDataTask task = new CustomerDataTask(activity, "customerRetrieveReplSchedDataLA");
        try {

            SoapObject request = task.buildRequest(LinenAssistantApp.getVersionCode(activity), LinenAssistantApp.getCurrentUser().getWebUserId(), customer.getCustomerId());
            // Progress is 30% with multiread on and 60% without it.
            String progress = LinenAssistantApp.getSettings().isMultiread() ? "30% " : "60% ";

            taskRunner.runTask(task, request, progress + activity.getResources().getString(R.string.loadingRS),
                    new ResultCallback<LAResponse>() {
                        @Override
                        public void onSuccess(final LAResponse result) {
                            if (result.getErrorCode().equals("OK")) {
                                replenishmentSchedules = result.getReplenishmentSchedules();
                                repSchedDepts = result.getRepSchedDept();
                                downloadPlpd();
                            } else {
                                String message = activity.getResources().getString(R.string.msgDownloadRSFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                                showError(message);
                                AppLog.logError("UploadProcessor", "Error in downloading the department data ", null);
                            }
                        }

                        @Override
                        public void onError(final Exception e) {
                            String message = activity.getResources().getString(R.string.msgDownloadRSFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                            showError(message);
                            AppLog.logError("UploadProcessor", e.getMessage(), e);
                        }
                    }
            );

        } catch (Exception e) {
            AppLog.logError("UploadProcessor", e.getMessage(), e);
        }
    }

    /**
     * Fourth step: keeps the consumption-point products, then branches on the multiread setting.
     * That decides whether unique items are fetched or the data goes straight to the database.
     */
    private void downloadPlpd() {
        AppLog.logDebugException("UploadProcessor", "downloadPLPDData", null);
        final CustomerDataTask task = new CustomerDataTask(activity, "customerRetrievePLPDDataLA");
        // Progress is 50% with multiread on and 80% without it. In the non-multiread case the next
        // label is the database step at 90%.
        String progress = LinenAssistantApp.getSettings().isMultiread() ? "50% " : "80% ";

        SoapObject request;
        try {
            request = task.buildRequest(LinenAssistantApp.getVersionCode(activity), LinenAssistantApp.getCurrentUser().getWebUserId(), customer.getCustomerId());
            taskRunner.runTask(task, request, progress + activity.getResources().getString(R.string.loadingCPP),
                    new ResultCallback<LAResponse>() {
                        @Override
                        public void onSuccess(final LAResponse result) {
                            if (result.getErrorCode().equals("OK")) {
                                consPointProducts = result.getConsPointProduct();
                                // The setting is read again when the callback runs, not when the
                                // progress text was chosen. The two read the same setting at
                                // different times.
                                if (LinenAssistantApp.getSettings().isMultiread()) {
                                    downloadUiData();
                                } else {
                                    // Without multiread the unique-item and delivery steps are
                                    // skipped, so uniqueItems and packingNoteHeaders reach the
                                    // database as null.
                                    storeInDatabase();
                                }
                            } else {
                                String message = activity.getResources().getString(R.string.msgDownloadPLPDFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                                showError(message);
                                AppLog.logError("UploadProcessor", "Error in downloading the department data ", null);
                            }
                        }

                        @Override
                        public void onError(final Exception e) {
                            String message = activity.getResources().getString(R.string.msgDownloadPLPDFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                            showError(message);
                            AppLog.logError("UploadProcessor", e.getMessage(), e);
                        }
                    }
            );
        } catch (Exception e) {
            AppLog.logError("UploadProcessor", e.getMessage(), e);
        }
    }

    /**
     * Unique-item step, reached only when multiread is on, which is why its progress is a fixed
     * 70%. On "OK" it keeps the unique items, then either fetches delivery data or stores.
     */
    private void downloadUiData() {
        AppLog.logDebugException("UploadProcessor", "downloadUIData", null);
        final CustomerDataTask task = new CustomerDataTask(activity, "customerRetrieveUIDataLA");

        SoapObject request;
        try {
            request = task.buildRequest(LinenAssistantApp.getVersionCode(activity), LinenAssistantApp.getCurrentUser().getWebUserId(), customer.getCustomerId());
            taskRunner.runTask(task, request, "70% " + activity.getResources().getString(R.string.loadingUI),
                    new ResultCallback<LAResponse>() {
                        @Override
                        public void onSuccess(final LAResponse result) {
                            if (result.getErrorCode().equals("OK")) {
                                uniqueItems = result.getUniqueItems();
                                // Delivery data is fetched only when the laundry-receive setting
                                // is non-zero and the customer's own flag is true. With a setting
                                // of 0, or a customer flag of false, packingNoteHeaders stays
                                // null.
                                if ((LinenAssistantApp.getSettings().getReceiveFromLaundry() != 0)
                                        && customer.isReceiveFromLaundryYN()) {
                                    downloadDeliveryData();
                                } else {
                                    storeInDatabase();
                                }
                            } else {
                                String message = activity.getResources().getString(R.string.msgDownloadUIFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                                showError(message);
                                AppLog.logError("UploadProcessor", "Error in downloading the unique item data ", null);
                            }
                        }

                        @Override
                        public void onError(final Exception e) {
                            String message = activity.getResources().getString(R.string.msgDownloadUIFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                            showError(message);
                            AppLog.logError("UploadProcessor", e.getMessage(), e);
                        }
                    }
            );
        } catch (Exception e) {
            AppLog.logError("UploadProcessor", e.getMessage(), e);
        }
    }

    /**
     * Last optional download, reached only through downloadUiData. It keeps the packing note
     * headers and always goes on to storeInDatabase on "OK".
     */
    private void downloadDeliveryData() {
        AppLog.logDebugException("UploadProcessor", "customerRetrieveDeliveryDataLA", null);
        final CustomerDataTask task = new CustomerDataTask(activity, "customerRetrieveDeliveryDataLA");

        SoapObject request;
        try {
            request = task.buildRequest(LinenAssistantApp.getVersionCode(activity), LinenAssistantApp.getCurrentUser().getWebUserId(), customer.getCustomerId());
            taskRunner.runTask(task, request, "80%" + activity.getResources().getString(R.string.loadingDD), new ResultCallback<LAResponse>() {
                @Override
                public void onSuccess(final LAResponse result) {
                    if (result.getErrorCode().equals("OK")) {
                        packingNoteHeaders = result.getPackingNoteHeaders();
                        storeInDatabase();
                    } else {
                        String message = activity.getResources().getString(R.string.msgDownloadDeliveryDataFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                        showError(message);
                        AppLog.logError("UploadProcessor", "Error in downloading the delivery data ", null);
                    }
                }

                @Override
                public void onError(final Exception e) {
                    String message = activity.getResources().getString(R.string.msgDownloadDeliveryDataFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                    showError(message);
                    AppLog.logError("UploadProcessor", e.getMessage(), e);
                }
            });

        } catch (Exception e) {
            AppLog.logError("UploadProcessor", e.getMessage(), e);
        }
    }

    /**
     * Final step: hands every collected list, nulls included, and the customer to a
     * DatabaseUpdateTask in one UpdateParams object. Each path through the chain ends here unless
     * a step fails.
     */
    private void storeInDatabase() {
        UpdateParams updateParams = new UpdateParams();
        updateParams.setConsPointProducts(consPointProducts);
        updateParams.setConsumptionPoints(consumptionPoints);
        updateParams.setCustomerProducts(customerProducts);
        updateParams.setUniqueItems(uniqueItems);
        updateParams.setReplenishmentSchedules(replenishmentSchedules);
        updateParams.setRepScheduleDists(repSchedDepts);
        updateParams.setPackingNoteHeaders(packingNoteHeaders);
        updateParams.setCustomer(customer);

        // The database write runs through the same TaskRunner as the downloads, with the 90%
        // progress label.
        DatabaseUpdateTask task = new DatabaseUpdateTask(activity);
        try {
            taskRunner.runTask(task, updateParams, "90% " + activity.getResources().getString(R.string.loadingSDB), new ResultCallback<String>() {
                @Override
                public void onError(final Exception e) {
                    String message = activity.getResources().getString(R.string.msgStoreInDatabaseFailed) + "\n" + activity.getResources().getString(R.string.msgIfTheProblemPersists);
                    showError(message);
                    AppLog.logError("UploadProcessor", e.getMessage(), e);
                }

                @Override
                public void onSuccess(String result) {
                    // The last customer is saved only after the write succeeds. The two refresh
                    // calls that follow cast the activity, so a host other than
                    // ChooseSyncActionActivity would throw a ClassCastException here.
                    LinenAssistantApp.saveLastCustomer(customer);
                    ((ChooseSyncActionActivity) activity).refreshCustomerData();
                    ((ChooseSyncActionActivity) activity).refreshSyncDates();
                }
            });
        } catch (Exception e) {
            AppLog.logError("UploadProcessor", e.getMessage(), e);
        }
    }

    /**
     * Entry point. It runs a connection test first and starts downloadProducts only when the test
     * result is exactly "OK". Connection problems are reported as toasts, not as the dialogs used
     * later in the chain.
     */
    public void startSync() {
        ConnectionTestTask task = new ConnectionTestTask(activity);

        try {
            // The request comes from the test task itself, not from CustomerDataTask.buildRequest,
            // so no user or customer ids are sent.
            SoapObject soapRequest = task.createRequest();
            taskRunner.runTask(task, soapRequest, activity.getResources().getString(R.string.msgCheckDataConectivity),
                    new ResultCallback<String>() {

                        @Override
                        public void onError(Exception e) {
                            // Each exception type gets its own toast: a refused connection gives
                            // the device-connectivity code, a socket timeout the timeout code, and
                            // an HTTP error the service-unavailable code followed by the exception
                            // message.
                            if (e instanceof ConnectException) {
                                ToastHelper.showBottomToast(activity.getApplicationContext(), R.string.CODE_DEVICE_CONNECTIVITY);
                            } else if (e instanceof SocketTimeoutException) {
                                ToastHelper.showBottomToast(activity.getApplicationContext(), R.string.CODE_TEST_CONN_TIMEOUT);
                            } else if (e instanceof HttpResponseException) {
                                ToastHelper.showBottomToast(activity.getApplicationContext(), activity.getString(R.string.CODE_SERVICE_UNAVAILABLE) + " " + activity.getString(R.string.httpError) + e.getMessage());
                            } else {
                                // A null exception fails every instanceof check and lands here. It
                                // then produces no log entry and no toast.
                                if (e != null) {
                                    AppLog.logError(SettingsActivity.class.getName(), e.getMessage(), e);
                                    ToastHelper.showBottomToast(activity.getApplicationContext(), activity.getString(R.string.CODE_SERVICE_UNAVAILABLE));
                                }
                            }
                        }

                        @Override
                        public void onSuccess(String result) {
                            AppLog.logDebugException(SettingsActivity.class.getName(), result, null);
                            // Any result other than "OK", including an empty string, is treated as
                            // a device-connectivity failure and the download chain is not started.
                            if (result.equals("OK")) {
                                downloadProducts();
                            } else {
                                ToastHelper.showBottomToast(activity.getApplicationContext(), R.string.CODE_DEVICE_CONNECTIVITY);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // A failure to build the test request or start the task is only logged, so the user
            // sees no message.
            AppLog.logError(SettingsActivity.class.getName(), e.getMessage(), e);
        }
    }

}
