/*
 * Runs the per-customer sync screen. It shows how much base data has been downloaded and how many
 * transactions are waiting, lets the user download fresh data or upload pending transactions, and
 * starts the work screen that fits the customer's enabled module. The customer arrives as an
 * intent extra, is stored app-wide, and is re-read from the database by refreshCustomerData in
 * onCreate, onResume and after a sync completes. Downloads and uploads are handed to
 * SyncDownloader and DataUploader on a TaskRunner created in onResume. The dialog and sync
 * callbacks implemented here route their results back into upload, download or message display.
 */
package abs.la.activity;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.inventory.SelectDepartmentActivity;
import abs.la.activity.laundryscanning.ReceiveFromLaundryActivity;
import abs.la.activity.laundryscanning.SendToLaundryActivity;
import abs.la.activity.reallocation.SelectAllocationActionActivity;
import abs.la.activity.stockcount.SelectCountScheduleActivity;
import abs.la.dao.Customer;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.Date;

import unnamed.AppLog;
import unnamed.CommonUtils;
import unnamed.ConfirmCancelDialog;
import unnamed.ConfirmOrdersDialog;
import unnamed.CrashHandler;
import unnamed.DataUploader;
import unnamed.InventoryRetrieveTask;
import unnamed.MessageBoxDialog;
import unnamed.MessageDialog;
import unnamed.ResultCallback;
import unnamed.RetrieveParams;
import unnamed.SyncDownloader;
import unnamed.SyncListener;
import unnamed.SyncPayload;
import unnamed.TaskRunner;
import unnamed.ToastHelper;
import unnamed.TransactionUtil;
import unnamed.YesNoDialog;

public class ChooseSyncActionActivity extends Activity implements MessageDialog.Listener, ConfirmCancelDialog.ConfirmCancelListener,
        ConfirmOrdersDialog.ConfirmOrdersListener, YesNoDialog.YesNoRememberListener, SyncListener {

    /**
     * Starts the module work. Its enabled state is also changed by getLastDownloadDate and by the
     * click handler while the retrieve task runs.
     */
    private Button startButton;

    private TextView customerNameView;

    private TextView customerAddressView;

    private Button baseDataDownloadButton;

    private Button transactionsUploadButton;

    private TextView downloadedProductsView;

    private TextView downloadedDepView;

    private TextView downloadedProdDepView;

    private TextView noDownloadedIdCodesView;

    private TextView deliveryNotesView;

    private TextView deliveredIdCodesView;

    private TextView noDeliveryNotesView;

    private TextView noDeliveredIdCodesView;

    private TextView replenishmentSchedulesView;

    private TextView lastSyncDownloadDateView;

    private TextView lastSyncUploadDateView;

    private TextView noScansView;

    private TextView noCountsView;

    private TextView noOccView;

    private TextView noProdSeqView;

    /**
     * Replaced on every refreshCustomerData with the stored row for the same id, so counters and
     * timestamps read from it come from the database rather than the intent.
     */
    private Customer customer;

    private long clickTime;

    /**
     * Created lazily in onResume and kept across resumes; the download, upload and retrieve paths
     * all use this one runner.
     */
    private TaskRunner taskRunner;
    /**
     * Filled by showMessage during a sync and shown by showPendingMessage after the sync
     * completes, then reset to null so it is shown only once.
     */
    private String pendingMessage = null;

    /**
     * Shows the deadline warning with a ConfirmCancelDialog. The listener callbacks implemented
     * below decide what happens after the user responds.
     */
    private void showWarning(String message) {
        FragmentManager fm = getFragmentManager();
        ConfirmCancelDialog confirmDialog = new ConfirmCancelDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", message);
        confirmDialog.setArguments(args);
        confirmDialog.show(fm, "");
    }

    /**
     * The remark flag is passed straight to the connectivity check, which starts the upload.
     * Callers pass true or false depending on the confirm-orders setting or the dialog answer.
     */
    private void uploadData(boolean remark) {
        DataUploader dataUploader = new DataUploader(this, taskRunner, customer);
        dataUploader.checkConnectivity(remark);
    }

    /**
     * The five "only" predicates require exactly one of the five module flags to be set, so no two
     * can be true for the same customer. A customer with several flags matches none of them.
     */
    private boolean isInventoryOnly(Customer customer) {
        return customer.isInventoryYN() && !customer.isReallocationYN() && !customer.isStockCountYN() && !customer.isSendToLaundryYN()
                && !customer.isReceiveFromLaundryYN();
    }

    private boolean isStockCountOnly(Customer customer) {
        return !customer.isInventoryYN() && !customer.isReallocationYN() && customer.isStockCountYN() && !customer.isSendToLaundryYN()
                && !customer.isReceiveFromLaundryYN();
    }

    private boolean isReallocationOnly(Customer customer) {
        return !customer.isInventoryYN() && customer.isReallocationYN() && !customer.isStockCountYN() && !customer.isSendToLaundryYN()
                && !customer.isReceiveFromLaundryYN();
    }

    private boolean isSendToLaundryOnly(Customer customer) {
        return !customer.isInventoryYN() && !customer.isReallocationYN() && !customer.isStockCountYN() && customer.isSendToLaundryYN()
                && !customer.isReceiveFromLaundryYN();
    }

    /**
     * Every condition must hold: a logged-in user with the shipment scan check module, a customer
     * that receives from laundry, a non-zero receive setting, and multiread mode. If any fails,
     * the delivery views keep whatever visibility the layout gives them.
     */
    private void showLaundryFieldsIfEnabled(){
        if (LinenAssistantApp.getCurrentUser() != null && LinenAssistantApp.getCurrentUser().isShipmentScanCheckModule() && LinenAssistantApp.getLastCustomer().isReceiveFromLaundryYN() &&
                LinenAssistantApp.getSettings().getReceiveFromLaundry() != 0 && LinenAssistantApp.getSettings().isMultiread()){
            deliveryNotesView.setVisibility(View.VISIBLE);
            deliveredIdCodesView.setVisibility(View.VISIBLE);
            noDeliveryNotesView.setVisibility(View.VISIBLE);
            noDeliveredIdCodesView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isReceiveFromLaundryOnly(Customer customer) {
        return !customer.isInventoryYN() && !customer.isReallocationYN() && !customer.isStockCountYN() && !customer.isSendToLaundryYN()
                && customer.isReceiveFromLaundryYN();
    }

    /**
     * Only the single matching predicate renames the start button. With several modules, or none,
     * the button keeps its layout label.
     */
    private void updateActionLabels() {
        customerNameView.setText(customer.getCustomerName());
        customerAddressView.setText(customer.getCustomerAddressString());

        if (isInventoryOnly(customer)) {
            startButton.setText(getResources().getString(R.string.btnStartInventory));
        }
        if (isReallocationOnly(customer)) {
            startButton.setText(getResources().getString(R.string.btnStartAllocation));
        }
        if (isStockCountOnly(customer)) {
            startButton.setText(getResources().getString(R.string.btnStartSockCount));
        }
        if (isReceiveFromLaundryOnly(customer)) {
            startButton.setText(getResources().getString(R.string.btnStartReceiveFromLaundry));
        }
        if (isSendToLaundryOnly(customer)) {
            startButton.setText(getResources().getString(R.string.btnStartSendToLaundry));
        }
    }

    private void setListeners() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled first so a second tap can't start a parallel retrieve task. Each exit
                // below (stale data, success, error) enables it again.
                startButton.setEnabled(false);
                // In multiread mode, if the last download doesn't have today's date (customer last download timestamp)
                // the button won't start the next activity
                if (LinenAssistantApp.getSettings().isMultiread() && (customer.getTimestampLastDownload() == 0 || !CommonUtils.isToday(customer.getTimestampLastDownload()))) {

                    ToastHelper.showBottomToast(ChooseSyncActionActivity.this, getResources().getString(R.string.msgPleaseDonwloadFreshDataFirst));
                    startButton.setEnabled(true);

                    return;
                }
                InventoryRetrieveTask inventoryTask = new InventoryRetrieveTask(ChooseSyncActionActivity.this, getResources().getString(R.string.loadingBtnInventory));
                RetrieveParams retrieveParams = new RetrieveParams(ChooseSyncActionActivity.this.customer, ChooseSyncActionActivity.this);
                taskRunner.runTask(inventoryTask, retrieveParams, getResources().getString(R.string.loadingBtnInventory),
                        new ResultCallback<SyncPayload>() {
                            @Override
                            public void onSuccess(SyncPayload downloadResult) {
                                startButton.setEnabled(true);
                                AppLog.logDebugException("INVENTORY - CHOOSE ACTION ACTIVITY",	"SUCCESS", null);
                                // The customer is saved as the last prepared one before
                                // openNextScreen picks the target activity from its module flags.
                                LinenAssistantApp.saveLastPreparedCustomer(customer);
                                openNextScreen();
                            }
                            @Override
                            public void onError(Exception e) {
                                startButton.setEnabled(true);
                                AppLog.logError("INVENTORY - CHOOSE ACTION ACTIVITY", e.getMessage(), e);
                            }
                        });

            }
        });

        // Base data download
        baseDataDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDataDownload();
            }
        });

        // Data upload
        transactionsUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts recorded after the deadline block the upload: only the warning dialog is
                // shown, and the confirm-orders check is not reached from this button.
                if (hasCountsAfterDeadline()) {
                    showWarning(getString(R.string.msgDeadline));
                    return;
                }
                checkConfirmOrdersAndUpload();
            }
        });
    }

    /**
     * Only confirm-orders setting 2 triggers a database lookup. If matching count transactions
     * exist, the user is asked through the dialog. Otherwise the upload starts with remark true
     * only when the setting is 0; for example, setting 1 uploads with false. With setting 2 and
     * nothing to confirm, the remark is false as well.
     */
    private void checkConfirmOrdersAndUpload() {
        int ordersToBeConfirmed = 0;
        if (LinenAssistantApp.getSettings().getConfirmOrders() == 2) {
            try {
                // If the query throws, the count stays 0, so the upload goes ahead without the
                // confirmation dialog.
                ordersToBeConfirmed = DatabaseHelper.getInstance().getCountTransactionDbManager().getCountTransactionsForCustomer(customer, 0, 2).size();
            } catch (SQLException e) {
                AppLog.logError("ChooseSyncActionActivity", "", e);
            }
            if (ordersToBeConfirmed > 0) {
                showConfirmOrdersDialog();
            } else {
                uploadData((LinenAssistantApp.getSettings().getConfirmOrders() == 0));
            }
        } else {
            uploadData((LinenAssistantApp.getSettings().getConfirmOrders() == 0));
        }
    }

    private void showConfirmOrdersDialog() {
        FragmentManager fm = getFragmentManager();
        ConfirmOrdersDialog confirmDialog = new ConfirmOrdersDialog();
        String message = getString(R.string.msqAutomaticallyConfirmOrder);
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getString(R.string.titleQuestion));
        args.putString("PARAM_MESSAGE", message);
        confirmDialog.setArguments(args);
        confirmDialog.show(fm, "");
    }

    /**
     * The default intent targets ChooseActionActivity and is used only when no single-module
     * predicate matches. Inventory, reallocation and stock count targets finish this screen. The
     * two laundry targets leave it on the back stack, so returning from them comes back here.
     */
    private void openNextScreen() {
        Intent activityToStart = new Intent(this, ChooseActionActivity.class);
        if (isInventoryOnly(customer)) {
            LinenAssistantApp.setOpenedFromSync(true);
            activityToStart = new Intent(this, SelectDepartmentActivity.class);
            startActivity(activityToStart);
            finish();
        } else if (isReallocationOnly(customer)) {
            LinenAssistantApp.setOpenedFromSync(true);
            activityToStart = new Intent(this, SelectAllocationActionActivity.class);
            startActivity(activityToStart);
            finish();
        } else if (isStockCountOnly(customer)) {
            LinenAssistantApp.setOpenedFromSync(true);
            activityToStart = new Intent(this, SelectCountScheduleActivity.class);
            startActivity(activityToStart);
            finish();
        } else if (isSendToLaundryOnly(customer)) {
            LinenAssistantApp.setOpenedFromSync(true);
            activityToStart = new Intent(this, SendToLaundryActivity.class);
            startActivity(activityToStart);
        } else if (isReceiveFromLaundryOnly(customer)) {
            LinenAssistantApp.setOpenedFromSync(true);
            activityToStart = new Intent(this, ReceiveFromLaundryActivity.class);
            startActivity(activityToStart);
        } else {
            startActivity(activityToStart);
            finish();
        }
        // Runs after every branch, so each transition uses the same left slide.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Downloading is refused while the customer still holds counted or scanned transactions. For
     * example, 2 counts and 0 scans give 2 > 0 and show the upload-first toast, so pending work
     * must be uploaded before new data arrives.
     */
    private void startDataDownload() {

        clickTime = System.currentTimeMillis();
        if ((customer.getLastCountTransactionNo() + customer.getLastScanTransactionNo()) > 0) {
            ToastHelper.showBottomToast(this, getResources().getString(R.string.msgUploadTransactionsFirst));
        } else {
            // Only inventory customers in multiread mode are asked about stock rotation. All other
            // customers download directly.
            if (customer.isInventoryYN() && LinenAssistantApp.getSettings().isMultiread()) {
                if (LinenAssistantApp.getSettings().getDownloadStockRotationInfo() == 0) {
                    showStockRotationDialog();
                } else {
                    // Setting 2 stores true and setting 1 stores false. The flag is persisted on
                    // the customer before the download starts, so the downloader reads the saved
                    // choice.
                    boolean downloadWithDaysYN = (LinenAssistantApp.getSettings().getDownloadStockRotationInfo() == 2 ? true : false);
                    customer.setLastDownloadWIthDaysYN(downloadWithDaysYN);
                    DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
                    startDownload();
                }
            } else {
                startDownload();

            }
        }

    }


    /**
     * A new downloader is built for each sync using the shared task runner and the current
     * customer. Completion comes back through the SyncListener callbacks.
     */
    private void startDownload() {
        SyncDownloader syncDownloader = new SyncDownloader(this, taskRunner, customer);
        syncDownloader.startSync();
    }

    /**
     * Both stock rotation answers, this one and onDownloadWithoutDays, call startDownload without
     * setting the customer's days flag here.
     */
    @Override
    public void onDownloadWithDays() {
        startDownload();
    }

    /**
     * The message is only stored, not displayed, because it arrives during the sync;
     * onSyncComplete shows it.
     */
    @Override
    public void showMessage(String message) {
        pendingMessage = message;
    }

    private void showPendingMessage(){
        if (pendingMessage != null){
            FragmentManager fm = getFragmentManager();
            MessageBoxDialog messageDialog = new MessageBoxDialog();
            Bundle args = new Bundle();
            args.putString("PARAM_TITLE", getString(R.string.titleInfo));
            args.putString("PARAM_MESSAGE", pendingMessage);
            messageDialog.setArguments(args);
            messageDialog.show(fm, "");
            pendingMessage = null;
        }
    }


    /**
     * A stored timestamp of 0 means nothing has been uploaded, and null tells callers to show the
     * "nothing uploaded yet" text.
     */
    private Date getLastUploadDate() {
        Date result = customer.getTimestampLastUpload() == 0 ? null : new Date(customer.getTimestampLastUpload());
        return result;
    }

    /**
     * Besides returning the date, this enables the start button only when a download exists.
     * Calling it therefore resets the button state as a side effect.
     */
    private Date getLastDownloadDate() {
        Date result;
        if (customer.getTimestampLastDownload() == 0) {
            result = null;
            startButton.setEnabled(false);
        } else {
            result = new Date(customer.getTimestampLastDownload());
            startButton.setEnabled(true);
        }
        return result;
    }

    private void showStockRotationDialog() {
        FragmentManager fm = getFragmentManager();
        YesNoDialog confirmDialog = new YesNoDialog();
        String message = getString(R.string.msgStockRotationDownloadCheck);
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getString(R.string.titleQuestion));
        args.putString("PARAM_MESSAGE", message);
        // PARAM_SHOW is set in addition to the title and message used by the other dialogs here.
        // Its effect lies in YesNoDialog.
        args.putBoolean("PARAM_SHOW", true);
        confirmDialog.setArguments(args);
        confirmDialog.show(fm, "");
    }

    private boolean hasCountsAfterDeadline() {
        return DatabaseHelper.getInstance().getCountTransactionDbManager().existsCountsAfterDeadline();
    }

    @Override
    public void onDownloadWithoutDays() {
        startDownload();
    }

    /**
     * Dials the current user's customer service number directly with ACTION_CALL, which on Android
     * needs the CALL_PHONE permission.
     */
    @Override
    public void onYes2() {
        String phoneNo = "tel:" + LinenAssistantApp.getCurrentUser().getCustServicePhone();
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(phoneNo));
        startActivity(callIntent);
    }

    @Override
    public void onNo2() {
    }

    /**
     * Uploads with remark true; onCancel uploads the same data with remark false.
     */
    @Override
    public void onConfirm() {
        uploadData(true);
    }

    @Override
    public void onCancel() {
        uploadData(false);
    }

    /**
     * Timestamps are updated first, then the customer row is re-read, so the upload date shown
     * below comes from the fresh row. The pending message is shown next. In single-read mode with
     * automatic sync, a download follows the upload at once.
     */
    @Override
    public void onSyncComplete() {
        try {
            LinenAssistantApp.updateUploadTimestamps();
            refreshCustomerData();
            Date lastSync = getLastUploadDate();
            if (lastSync != null) {
                lastSyncUploadDateView.setText(CommonUtils.formatDate(ChooseSyncActionActivity.this, lastSync, true));
            } else {
                lastSyncUploadDateView.setText(getResources().getString(R.string.nothingUploadedYet));
            }
            showPendingMessage();
            if (!LinenAssistantApp.getSettings().isMultiread() && LinenAssistantApp.getSettings().isAutoDownloadUpload()) {
                startDownload();
            }
        } catch (SQLException e) {
            AppLog.logError("ChooseSyncActionActivity", "", e);
        }
    }

    /**
     * Runs the same confirm-orders check the upload button uses, without the deadline check that
     * comes before it.
     */
    @Override
    public void onConfirm2() {
        checkConfirmOrdersAndUpload();
    }

    @Override
    public void onCancel2() {
    }

    /**
     * Instead of only popping this screen, this reopens the customer list with the current user
     * attached as "webUser". CLEAR_TOP removes the activities above an existing list instance.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, CustomersActivity.class);
        intent.putExtra("webUser", LinenAssistantApp.getCurrentUser());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Any exception during setup is caught and logged, so the screen can stay open only partly
     * initialised. The finally block logs the start message whether or not setup succeeded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_choose_sync_action);
            // The intent's customer is stored app-wide before the views are bound; the field is
            // then overwritten at the end of binding with the stored last customer.
            customer = (Customer) getIntent().getSerializableExtra("customer");
            LinenAssistantApp.saveLastCustomer(customer);
            startButton = (Button) findViewById(R.id.start_inventory_button);
            customerNameView = (TextView) findViewById(R.id.customerName);
            customerAddressView = (TextView) findViewById(R.id.customerAddress);
            baseDataDownloadButton = (Button) findViewById(R.id.base_data_download_button);
            transactionsUploadButton = (Button) findViewById(R.id.transactions_upload_button);
            downloadedProductsView = (TextView) findViewById(R.id.tvDownloadedProducts);
            downloadedDepView = (TextView) findViewById(R.id.tvDownloadedDep);
            downloadedProdDepView = (TextView) findViewById(R.id.tvDownloadedProdDep);
            noDownloadedIdCodesView = (TextView) findViewById(R.id.tvNoDownloadedIDCodes);
            deliveryNotesView = (TextView) findViewById(R.id.tvDeliveryNotes);
            deliveredIdCodesView = (TextView) findViewById(R.id.tvDeliveredIDCodes);
            noDeliveryNotesView = (TextView) findViewById(R.id.tvNoDeliveryNotes);
            noDeliveredIdCodesView = (TextView) findViewById(R.id.tvNoDeliveredIDCodes);
            replenishmentSchedulesView = (TextView) findViewById(R.id.tvReplenishmentSchedules);
            TextView downloadedIdCodesView = (TextView) findViewById(R.id.tvDownloadedIDCodes);
            TextView scansView = (TextView) findViewById(R.id.tcScans);
            TextView occView = (TextView) findViewById(R.id.tcOcc);
            TextView prodSeqView = (TextView) findViewById(R.id.tcProdSeq);

            noScansView = (TextView) findViewById(R.id.tvNoScans);
            noCountsView = (TextView) findViewById(R.id.tvNoCounts);
            noOccView = (TextView) findViewById(R.id.tvNoOcc);
            noProdSeqView = (TextView) findViewById(R.id.tvNoProdSeq);

            lastSyncDownloadDateView = (TextView) findViewById(R.id.lsdDate);
            lastSyncUploadDateView = (TextView) findViewById(R.id.lsuDate);

            customer = LinenAssistantApp.getLastCustomer();

            //hide id codes and scans fields for single read mode
            if (!LinenAssistantApp.getSettings().isMultiread()) {
                noDownloadedIdCodesView.setVisibility(View.GONE);
                noScansView.setVisibility(View.GONE);
                downloadedIdCodesView.setVisibility(View.GONE);
                scansView.setVisibility(View.GONE);
            }
            if (!LinenAssistantApp.getSettings().isProductSequenceChangesAllowed()) {
                prodSeqView.setVisibility(View.GONE);
                noProdSeqView.setVisibility(View.GONE);
            }
            if (!LinenAssistantApp.getLastCustomer().isRecordOccupancyYN()) {
                occView.setVisibility(View.GONE);
                noOccView.setVisibility(View.GONE);
            }
            // Visibility is settled first, then labels and listeners are set. refreshCustomerData
            // then fills the counters, and the date block below also sets the start button's
            // enabled state.
            showLaundryFieldsIfEnabled();
            updateActionLabels();
            setListeners();
            refreshCustomerData();

            // update last upload/download dates
            Date lastSync = getLastDownloadDate();
            if (lastSync != null) {
                lastSyncDownloadDateView.setText(CommonUtils.formatDate(ChooseSyncActionActivity.this, lastSync, true));
            } else {
                lastSyncDownloadDateView.setText(getResources().getString(R.string.nothingDownloadedYet));
            }
            lastSync = getLastUploadDate();
            if (lastSync != null) {
                lastSyncUploadDateView.setText(CommonUtils.formatDate(ChooseSyncActionActivity.this, lastSync, true));
            } else {
                lastSyncUploadDateView.setText(getResources().getString(R.string.nothingUploadedYet));
            }
            // The crash handler is installed on the current thread only, which is the UI thread
            // during onCreate.
            Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            AppLog.logError("ChooseSyncActionActivity", "Failed to start ChooseSyncActionActivity", e);
        } finally{
            AppLog.logDebugException("ChooseSyncActionActivity", "Started ChooseSyncActionActivity", null);
        }
    }

    /**
     * The task runner is created here, not in onCreate, and onResume always runs before any button
     * click. Counters are refreshed on each return to the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (taskRunner == null) {
            taskRunner = new TaskRunner();
        }
        refreshCustomerData();
    }

    /**
     * The customer is re-read by id. Only when the row is found are the scan number recalculated
     * and the views refilled; otherwise the views keep their old values.
     */
    public void refreshCustomerData() {
        customer = DatabaseHelper.getInstance().getCustomerDbManager()
                .queryForId(customer.getCustomerId());
        if (customer != null) {
            TransactionUtil.updateLastScanTransactionNo();
            long noIdCodes = customer.getLastRetrievedNoIDCodes();
            long noPlpd = customer.getLastRetrievedNoPLPD();
            long noDep = customer.getLastRetrievedNoOfDepartments();
            long noProd = customer.getLastRetrievedNoOfProducts();
            long noRepl = customer.getReplSchedCount();
            long noDN = customer.getLastDeliveryNotesNo();
            long noDIDC = customer.getLastDeliveredIDCodesNo();
            long noScans = customer.getLastScanTransactionNo();
            long noCounts = customer.getLastCountTransactionNo();
            long noOcc = customer.getLastOccupLevelNo();
            long noProdSeq = customer.getLastProdSeqNo();

            downloadedProductsView.setText(String.valueOf(noProd));
            downloadedDepView.setText(String.valueOf(noDep));
            downloadedProdDepView.setText(String.valueOf(noPlpd));
            noDownloadedIdCodesView.setText(String.valueOf(noIdCodes));
            replenishmentSchedulesView.setText(String.valueOf(noRepl));
            noDeliveryNotesView.setText(String.valueOf(noDN));
            noDeliveredIdCodesView.setText(String.valueOf(noDIDC));

            noScansView.setText(String.valueOf(noScans));
            noCountsView.setText(String.valueOf(noCounts));
            noOccView.setText(String.valueOf(noOcc));
            noProdSeqView.setText(String.valueOf(noProdSeq));

            // Upload is possible when any pending kind is non-zero. For example, 0 scans, 0
            // counts, 3 occupancy records and 0 sequence changes still enable it.
            transactionsUploadButton.setEnabled(noScans > 0 || noCounts > 0 || noOcc > 0 || noProdSeq > 0);
        }
    }

    // update last upload/download dates
    public void refreshSyncDates() {
        // Same date logic as in onCreate, including getLastDownloadDate's side effect on the start
        // button.
        Date lastSync = getLastDownloadDate();
        if (lastSync != null) {
            lastSyncDownloadDateView.setText(CommonUtils.formatDate(this, lastSync, true));
        } else {
            lastSyncDownloadDateView.setText(getResources().getString(R.string.nothingDownloadedYet));
        }
        lastSync = getLastUploadDate();
        if (lastSync != null) {
            lastSyncUploadDateView.setText(CommonUtils.formatDate(this, lastSync, true));
        } else {
            lastSyncUploadDateView.setText(getResources().getString(R.string.nothingUploadedYet));
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            {
                View vLine = findViewById(R.id.dividerV);
                RelativeLayout container = (RelativeLayout) findViewById(R.id.relativeLayout1);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vLine.getLayoutParams();
                params.height = container.getHeight();
                vLine.setLayoutParams(params);
            }
            {
                View vLine = findViewById(R.id.dividerV2);
                RelativeLayout container = (RelativeLayout) findViewById(R.id.relativeLayout2);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vLine.getLayoutParams();
                params.height = container.getHeight();
                vLine.setLayoutParams(params);
            }
        }
    }
}
