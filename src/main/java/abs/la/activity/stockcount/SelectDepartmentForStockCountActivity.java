/*
 * Lets the user pick a department (consumption point) to stock-count under the replenishment
 * schedule passed in the intent, then opens ProductsStockCountActivity with that point and the
 * schedule. On create it deletes leftover transactions for the last customer, then loads the
 * points and tags each with its progress status for the schedule's date; onResume repeats the
 * load. A point is chosen by tapping the list, or by typing or scanning its code into the input
 * field, which passes it to the inherited selectConsumptionPointByCode. When the customer records
 * occupancy and the date is today, a tap first opens OccupationLevelDialog, and its confirm
 * callback saves the level before navigating. The menu offers a search that filters the adapter
 * and an upload that a count deadline can block.
 */
package abs.la.activity.stockcount;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity;
import abs.la.dao.ConsPointStatus;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.OccupationLevelTransaction;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.dao.WebUser;
import abs.la.db.DatabaseHelper;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.ConsumptionPointAdapter2;
import unnamed.CrashHandler;
import unnamed.CommonUtils;
import unnamed.OccupationLevelDialog;
import unnamed.ScanActivity;

/**
 * Uses fields inherited from ScanActivity: consumptionPoints, barcodeScanner, bluetoothAdapter and
 * statusView are read and assigned here but declared in the superclass.
 */
public class SelectDepartmentForStockCountActivity extends ScanActivity implements
        OccupationLevelDialog.Listener {

    private static final String logTag = SelectDepartmentForStockCountActivity.class.getName();
    private ListView departmentList;
    private EditText departmentIdInput;
    private ReplenishmentSchedule replenishmentSchedule;
    /**
     * Created once and then cleared and refilled on each load, so the same list object is handed
     * to the adapter through setItems every time.
     */
    private List<ConsumptionPoint> displayedPoints;
    private AutoCompleteTextView actvSearch;
    /**
     * Built either by setupAdapter over consumptionPoints or lazily in loadConsumptionPoints over
     * displayedPoints; reloads and the search filter both call into it.
     */
    private ConsumptionPointAdapter2 consumptionPointAdapter;
    /**
     * Holds the dialog now on screen so the confirm and cancel callbacks can reach it; each tap
     * that needs an occupation level replaces it with a new instance.
     */
    private OccupationLevelDialog occupationLevelDialog;

    private void deleteStaleTransactions() {
        // This first delete is outside any try; each later delete gets its own try, so an
        // SQLException in one is logged and the rest still run.
        DatabaseHelper.getInstance().getConsPointStatusDbManager().deleteConsPointStatus(LinenAssistantApp.getLastCustomer(), 2);
        try {
            DatabaseHelper.getInstance().getCountTransactionDbManager().deleteCountTransactions(LinenAssistantApp.getLastCustomer(), 1);
        } catch (SQLException e) {
            AppLog.logError(logTag, e.getMessage(), e);
        }
        try {
            DatabaseHelper.getInstance().getScanTransactionDbManager().deleteScanTransactions(LinenAssistantApp.getLastCustomer(),
                    1);
        } catch (SQLException e) {
            AppLog.logError(logTag, e.getMessage(), e);
        }
        try {
            DatabaseHelper
                    .getInstance()
                    .getProductSeqChangeDbManager()
                    .deleteProductSeqChangeTransactions(LinenAssistantApp.getLastCustomer(),
                            1);
        } catch (SQLException e) {
            AppLog.logError(logTag, e.getMessage(), e);
        }
        try {
            DatabaseHelper.getInstance().getOccupancyLevelDbManager().deleteOccupationLevelTransactions(LinenAssistantApp.getLastCustomer(), 1);
        } catch (SQLException e) {
            AppLog.logError(logTag, e.getMessage(), e);
        }
    }


    /**
     * Binds an adapter over the inherited consumptionPoints list; onCreate calls this only when
     * that list already holds points, and the next loadConsumptionPoints switches the adapter's
     * items to displayedPoints via setItems.
     */
    private void setupAdapter() {
        consumptionPointAdapter = new ConsumptionPointAdapter2(getApplicationContext(), this,
                consumptionPoints);
        departmentList.setAdapter(consumptionPointAdapter);
    }

    /**
     * Refills displayedPoints in place rather than replacing it, because that is the list the
     * adapter holds. Runs from onCreate and again from every onResume.
     */
    private void loadConsumptionPoints() {

        if (displayedPoints == null) {
            displayedPoints = new ArrayList<>();
        } else {
            displayedPoints.clear();
        }
        WebUser webUser = LinenAssistantApp.getLastLoggedInWebUser();
        Customer customer = LinenAssistantApp.getLastCustomer();
        try {
            // A web user with at least one department assignment for this customer gets the
            // restricted query; with zero assignments the schedule's full list is loaded.
            if ((DatabaseHelper.getInstance().getWebUserDepartmentDbManager()
                    .countWebUserDepartments(webUser, customer) > 0)) {
                consumptionPoints = DatabaseHelper.getInstance().getConsumptionPointDbManager()
                        .getConsumptionPointsForCustomerReplanishmentScheduleWithRestrictions
                                (replenishmentSchedule, customer, webUser);
            } else {
                consumptionPoints = DatabaseHelper
                        .getInstance()
                        .getConsumptionPointDbManager()
                        .getConsumptionPointsForCustomerReplanishmentScheduleNoRestrictions(
                                replenishmentSchedule);
            }
            // Each point's progress comes from its status row for the schedule's selected date cut
            // to start of day, looked up with the same 2 that deleteStaleTransactions passes; no
            // row gives 0.
            for (ConsumptionPoint consumptionPoint : consumptionPoints) {
                ConsPointStatus consPointStatus = DatabaseHelper
                        .getInstance()
                        .getConsPointStatusDbManager()
                        .getConsPointStatusByDate(consumptionPoint,
                                2,
                                CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate()
                                        .getTime()));
                consumptionPoint.setProgressStatus(consPointStatus != null ? consPointStatus
                        .getStatus() : 0L);
            }
        } catch (SQLException e) {
            // An SQLException anywhere above, even part way through the status loop, replaces the
            // whole result with an empty list, so the screen shows no points rather than a partial
            // set.
            AppLog.logError(logTag, "", e);
            consumptionPoints = new ArrayList<ConsumptionPoint>();
        }
        displayedPoints.addAll(consumptionPoints);
        // Normally setupAdapter has already made the adapter; when onCreate skipped it because the
        // list was empty, the adapter is created here over displayedPoints and the ListView is
        // looked up again.
        if (consumptionPointAdapter == null) {
            consumptionPointAdapter = new ConsumptionPointAdapter2(
                    getApplicationContext(), this, displayedPoints);
            departmentList = (ListView) findViewById(R.id.listDepartments);
            departmentList.setAdapter(consumptionPointAdapter);
        }
        consumptionPointAdapter.setItems(displayedPoints);
        // From onCreate and onResume this already runs on the UI thread, where runOnUiThread
        // executes the runnable at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                consumptionPointAdapter.notifyDataSetChanged();
            }
        });
        // Warns only when multiread is on, Bluetooth is off and the reader type is not ORCA50; the
        // toast repeats on every load, including each onResume.
        if (LinenAssistantApp.loadDevicePreferences().isMultiread()
                && !bluetoothAdapter.isEnabled()
                && LinenAssistantApp.loadDevicePreferences()
                .getBarcodeReaderType() != SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.ORCA50)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgBluetooth),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isCountDeadlinePassed() {
        // Takes no customer or schedule argument, so the answer rests entirely on
        // existsCountsAfterDeadline.
        return DatabaseHelper.getInstance().getCountTransactionDbManager().existsCountsAfterDeadline();
    }

    private void showOccupationDialog(ConsumptionPoint consumptionPoint, OccupationLevelTransaction occupationLevelTransaction) {
        FragmentManager fm = getFragmentManager();
        occupationLevelDialog = new OccupationLevelDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.txtEnterOccupationLevel));
        // Pre-fills the dialog with the existing level as whole-number text, e.g. a stored level
        // of 75 arrives as "75", or with "100" when no transaction was found.
        args.putString("PARAM_PERCENT", occupationLevelTransaction != null ? String.valueOf((int) occupationLevelTransaction.getOccupationLevel()) : String.valueOf(100));
        // The confirm callback later reads this point back with getConsumptionPoint to decide
        // where to navigate.
        args.putSerializable("PARAM_CONSUMPTION_POINT", consumptionPoint);
        occupationLevelDialog.setArguments(args);
        occupationLevelDialog.show(fm, "");
    }

    /**
     * Saving comes first; if saveOccupationLevel throws, the exception is logged and navigation to
     * the count screen does not happen.
     */
    @Override
    public void onOccupationLevelConfirmed() {
        try {
            occupationLevelDialog.saveOccupationLevel();
            onConsumptionPointFound(occupationLevelDialog.getConsumptionPoint());
        } catch (Exception e) {
            AppLog.logError(logTag, e.getMessage(), e);
        }
    }

    /**
     * Disables the inherited barcode scanner, when present, so no further scans are taken while
     * leaving, stores the point as the last selection and clears the cached customer products. The
     * count screen gets the point under "CP" and the schedule under "replenishmentSchedule"; this
     * activity is not finished, so it stays below and onResume reloads it on return.
     */
    @Override
    protected void onConsumptionPointFound(ConsumptionPoint consumptionPoint) {
        if (barcodeScanner != null) {
            barcodeScanner.setEnabled(false);
        }
        LinenAssistantApp.saveLastSelectedConsumptionPoint(consumptionPoint);
        LinenAssistantApp.setCustomerProducts((List) null);
        Intent changeActivity = new Intent(this,
                ProductsStockCountActivity.class);
        changeActivity.putExtra("CP", consumptionPoint);
        changeActivity.putExtra("replenishmentSchedule", replenishmentSchedule);
        startActivity(changeActivity);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onOccupationLevelCancelled() {
        // Only dismisses the dialog; nothing is saved and no navigation follows.
        if (occupationLevelDialog != null) {
            occupationLevelDialog.dismiss();
        }
    }

    /**
     * After super.onBackPressed, opens SelectCountScheduleActivity with the schedule's selected
     * date under "date", then finishes this activity and slides to the right.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent changeActivity = new Intent(this,
                SelectCountScheduleActivity.class);
        changeActivity.putExtra("date", replenishmentSchedule.getSelectedDate());
        startActivity(changeActivity);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * All setup sits in one try: any exception is logged and the remaining steps are skipped, and
     * the finally block logs the start message whether setup succeeded or not.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_select_department_for_stock_count);
            // Later steps call getSelectedDate on this schedule, so the intent is expected to
            // carry it under "replenishmentSchedule".
            replenishmentSchedule = (ReplenishmentSchedule) getIntent().getSerializableExtra(
                    "replenishmentSchedule");
            departmentList = (ListView) findViewById(R.id.listDepartments);
            departmentIdInput = (EditText) findViewById(R.id.editScanDepartmentID);
            statusView = findViewById(R.id.conectivityIndicator);
            View statusViewBg = findViewById(R.id.conectivityIndicatorBG);
            // Binds early only when the inherited list already holds points; otherwise
            // loadConsumptionPoints creates the adapter later in this method.
            if (consumptionPoints != null && consumptionPoints.size() > 0) {
                setupAdapter();
            }
            departmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // The occupation dialog is used only when the customer records occupancy and
                    // the schedule's date is today; any other date goes straight to the count
                    // screen.
                    if (LinenAssistantApp.getLastCustomer().isRecordOccupancyYN() &&
                            CommonUtils.isToday(replenishmentSchedule.getSelectedDate().getTime())) {
                        ConsumptionPoint consumptionPoint = (ConsumptionPoint) departmentList.getItemAtPosition(position);
                        try {
                            // Looks up the department's occupancy transaction with 0 first and
                            // falls back to 1, so a 0 row wins when both exist; with neither, the
                            // dialog opens at 100.
                            OccupationLevelTransaction occupationLevelTransaction = DatabaseHelper.getInstance().getOccupancyLevelDbManager().getOccupancyLevelTransactionForDepartment(
                                    LinenAssistantApp.getLastCustomer(), consumptionPoint.getDepartmentId(), 0);
                            if (occupationLevelTransaction == null) {
                                occupationLevelTransaction = DatabaseHelper.getInstance().getOccupancyLevelDbManager().getOccupancyLevelTransactionForDepartment(
                                        LinenAssistantApp.getLastCustomer(), consumptionPoint.getDepartmentId(), 1);
                            }
                            showOccupationDialog(consumptionPoint, occupationLevelTransaction);
                        } catch (SQLException e) {
                            // A lookup failure is logged and neither the dialog nor navigation
                            // follows, so the tap has no visible effect.
                            AppLog.logError(logTag, e.getMessage(), e);
                        }
                    } else {
                        onConsumptionPointFound((ConsumptionPoint) (departmentList
                                .getItemAtPosition(position)));
                    }
                }
            });

            departmentIdInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // do nothing
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    // do nothing

                }

                @Override
                public void afterTextChanged(Editable arg0) {
                    // A newline ends a scanned code only when device preferences are missing or
                    // the reader type is INTEGRATED; for other reader types text stays in the
                    // field until an editor action.
                    if ((LinenAssistantApp.loadDevicePreferences() == null || LinenAssistantApp
                            .loadDevicePreferences().getBarcodeReaderType() == SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.INTEGRATED))
                            && (departmentIdInput.getText().toString().contains("\n") || departmentIdInput
                            .getText().toString().contains("\r\n"))) {

                        String orig = departmentIdInput.getText().toString();
                        // Drops the last character, then keeps the text before the first CR or LF:
                        // "A12\r\n" becomes "A12\r" and splits to "A12", and "A12\nB7\n" becomes
                        // "A12\nB7", of which only "A12" is used.
                        String id = orig.substring(0, orig.length() - 1);
                        // Removed around setText(null) so clearing the field does not re-enter
                        // this method, then reattached for the next scan.
                        departmentIdInput.removeTextChangedListener(this);

                        String[] sep = id.split("[\r\n]");
                        if (sep.length >= 1) {
                            id = sep[0];
                        }

                        departmentIdInput.setText(null);
                        departmentIdInput.addTextChangedListener(this);
                        selectConsumptionPointByCode(id);
                    }
                }
            });

            departmentIdInput
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            // Any editor action, such as enter or done, submits the field's text
                            // and clears it; the cleared text has no newline, so the watcher above
                            // ignores it, and returning true consumes the action.
                            selectConsumptionPointByCode(departmentIdInput.getText().toString());
                            departmentIdInput.setText(null);
                            return true;
                        }
                    });

            // The delete runs before the first load, so the progress statuses read next reflect
            // what remains after it.
            deleteStaleTransactions();
            // Android calls onResume right after onCreate, and onResume loads again, so a fresh
            // start loads the points twice.
            loadConsumptionPoints();
            // Manual code entry stays visible only for reader type code 1, and the connectivity
            // indicator with its background only for code 2.
            if (LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != 1) {
                departmentIdInput.setVisibility(View.GONE);
            }
            if (LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != 2) {
                statusView.setVisibility(View.GONE);
                statusViewBg.setVisibility(View.GONE);
            }
            // Sets CrashHandler on the current thread, the main thread in onCreate, only after
            // every step above has succeeded.
            Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());

        } catch (Exception e) {
            AppLog.logError(logTag, "Failed to start SelectDepartmentActivity", e);
        } finally {
            AppLog.logDebugException(logTag, "Started SelectDepartmentActivity", null);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_departments_menu, menu);
        // Attaches the filtering watcher only when the action view holds a different
        // AutoCompleteTextView than last time, so expanding the same view again does not stack
        // watchers that each filter on every keystroke.
        menu.findItem(R.id.action_seach).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                AutoCompleteTextView searchView = (AutoCompleteTextView) menuItem.getActionView().findViewById(R.id.actvSearch);
                boolean newSearchView = searchView != actvSearch;
                actvSearch = searchView;
                if (newSearchView) {
                    actvSearch.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            // Filters on each change as the user types, not after editing ends.
                            consumptionPointAdapter.getFilter().filter(s);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }

                    });
                }
                actvSearch.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open for typing into the search field.
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the text also fires the attached watcher, filtering once with empty
                // text; the filter(null) call then restores the full list.
                actvSearch = (AutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
                actvSearch.setText("");
                consumptionPointAdapter.getFilter().filter(null);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Takes the window token from getCurrentFocus, so some view is expected to have
                // focus when the search closes.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without calling super, so the menu is always shown and stays as built in
        // onCreateOptionsMenu.
        return true;
    }

    /**
     * Upload is refused with a warning when counts exist after the deadline. Otherwise the upload
     * starts here, and the item still goes on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_upload:
                if (isCountDeadlinePassed()) {
                    showWarning(getString(R.string.msgDeadline));
                } else {
                    startUpload();
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On the back key, before super handles it, the customer's lastScanTransactionNo is set
        // from the scan transaction number looked up with 0, and the customer is saved.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Customer customer = LinenAssistantApp.getLastCustomer();
            customer.setLastScanTransactionNo(DatabaseHelper.getInstance().getScanTransactionDbManager().getScanTransactionNo(customer, 0));
            DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
            // onBackPressed sets the same transition again after it finishes the activity.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads points and progress statuses from the database each time the activity returns
        // to the foreground, including after the count screen it starts.
        loadConsumptionPoints();
    }


}
