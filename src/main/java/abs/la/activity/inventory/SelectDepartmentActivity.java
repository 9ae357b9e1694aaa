/*
 * Lists the consumption points of the last customer and opens ProductsActivity for the one the
 * user taps, types or scans. On create it first deletes the customer's type 1 records, then loads
 * the points, each tagged with today's status. If the web user has departments assigned for this
 * customer, only those points are loaded; otherwise all of them are. onResume reloads the list,
 * and a search action filters the adapter. The upload action is blocked with a warning while
 * counts after the deadline exist. Back returns to the sync or the action chooser, depending on
 * how the screen was opened.
 */
package abs.la.activity.inventory;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.ChooseActionActivity;
import abs.la.activity.ChooseSyncActionActivity;
import abs.la.activity.SettingsActivity;
import abs.la.dao.ConsPointStatus;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.WebUser;
import abs.la.db.DatabaseHelper;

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
import unnamed.ScanActivity;

public class SelectDepartmentActivity extends ScanActivity {

	private static final String TAG = SelectDepartmentActivity.class.getName();
	private ListView departmentList;
	private EditText scanInput;
	/**
	 * The list handed to the adapter; loadConsumptionPoints clears and refills it from the
	 * inherited consumptionPoints.
	 */
	List<ConsumptionPoint> displayedPoints;
	private ConsumptionPointAdapter2 adapter;
	private AutoCompleteTextView searchView;
	private View connectivityIndicatorBackground;

	
	private void deleteStaleTransactions(){
		// delete latest active counting
		DatabaseHelper.getInstance().getConsPointStatusDbManager().deleteConsPointStatus(LinenAssistantApp.getLastCustomer(), 1);
		// Each delete has its own try, so a SQLException in one is logged and the following
		// deletes still run.
		try {
			DatabaseHelper.getInstance().getCountTransactionDbManager().deleteCountTransactions(LinenAssistantApp.getLastCustomer(), 1);
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
		}
		try {
			DatabaseHelper.getInstance().getScanTransactionDbManager().deleteScanTransactions(LinenAssistantApp.getLastCustomer(), 1);
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
		}
		try {
			DatabaseHelper.getInstance().getProductSeqChangeDbManager().deleteProductSeqChangeTransactions(LinenAssistantApp.getLastCustomer(), 1);
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
		}
		try {
			DatabaseHelper.getInstance().getOccupancyLevelDbManager().deleteOccupationLevelTransactions(LinenAssistantApp.getLastCustomer(), 1);
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
		}
	}
	
	/**
	 * Builds the adapter over the inherited consumptionPoints; loadConsumptionPoints later points
	 * it at displayedPoints through setItems.
	 */
	private void setupAdapter() {
		adapter = new ConsumptionPointAdapter2(getApplicationContext(), this, consumptionPoints);
		departmentList.setAdapter(adapter);
	}


	/**
	 * Refills displayedPoints in place instead of replacing it, so the list the adapter holds
	 * is the one that gets updated. Safe to call repeatedly, as onCreate and onResume both do.
	 */
	private void loadConsumptionPoints() {
		if (displayedPoints == null) {
			displayedPoints = new ArrayList<ConsumptionPoint>();
		} else {
			displayedPoints.clear();
		}
		WebUser user = LinenAssistantApp.getLastLoggedInWebUser();
		Customer customer = LinenAssistantApp.getLastCustomer();
		// load selected consumption points WithWebUserRestrictions
		try {
			// A count above zero means the web user has department assignments for this customer,
			// so the list is restricted to them; zero means every point of the customer is shown.
			long countDepartments = DatabaseHelper.getInstance().getWebUserDepartmentDbManager().countWebUserDepartments(user, customer);
			if (countDepartments > 0) {
				consumptionPoints = DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsForCustomerWithWebUserRestrictions(user,
						customer);
			} else {
				consumptionPoints = DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsForCustomerNoRestrictions(customer);
			}
			for (ConsumptionPoint consPoint : consumptionPoints) {
				// check today's count status
				ConsPointStatus consPointStatus = DatabaseHelper.getInstance().getConsPointStatusDbManager().getTodayConsPointStatus(consPoint, 1);
				// A point with no status record for today gets progress 0.
				consPoint.setProgressStatus(consPointStatus != null ? consPointStatus.getStatus() : 0L);
			}
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
			// An empty list makes the addAll below add nothing, so a failed load leaves the screen
			// empty instead of showing old points.
			consumptionPoints = new ArrayList<ConsumptionPoint>();
		}
		displayedPoints.addAll(consumptionPoints);

		// The adapter is still null when onCreate skipped setupAdapter because consumptionPoints
		// was null or empty, so the first load creates it here.
		if (adapter==null){
			adapter = new ConsumptionPointAdapter2(getApplicationContext(), this, displayedPoints);
			departmentList = (ListView) findViewById(R.id.listDepartments);
			departmentList.setAdapter(adapter);
		}
		adapter.setItems(displayedPoints);
		
		// notifyDataSetChanged must run on the UI thread; runOnUiThread runs it at once when
		// already there.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				
			}
		});

		// Warns when multiread is on and Bluetooth is off, unless the reader type is ORCA50.
		if (LinenAssistantApp.loadDevicePreferences().isMultiread() && !bluetoothAdapter.isEnabled()
				&& LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.ORCA50)) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgBluetooth), Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * True when the count transaction manager reports counts made after the deadline.
	 */
	private boolean isCountDeadlinePassed() {
		Boolean result = DatabaseHelper.getInstance().getCountTransactionDbManager().existsCountsAfterDeadline();
		return result;
	}

	@Override
	protected void onConsumptionPointFound(ConsumptionPoint consumptionPoint) {
		// Disables the scanner so no further scans arrive while ProductsActivity opens.
		if (barcodeScanner!=null){
			barcodeScanner.setEnabled(false);
		}
		LinenAssistantApp.saveLastSelectedConsumptionPoint(consumptionPoint);
		// Cached customer products are reset to null before the new point's products screen
		// starts.
		LinenAssistantApp.setCustomerProducts(null);
		Intent intent = new Intent(this, ProductsActivity.class);
		intent.putExtra("CP", consumptionPoint);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

	}
	
	

	@Override
	public void onBackPressed() {
		// super runs first, so the default back handling happens before the chooser is started.
		super.onBackPressed();
		Intent intent;
		if (LinenAssistantApp.isOpenedFromSync()) {
			intent = new Intent(this, ChooseSyncActionActivity.class);
			// The sync chooser also receives the last prepared customer under "customer".
			intent.putExtra("customer", LinenAssistantApp.getLastPreparedCustomer());
		} else {
			intent = new Intent(this, ChooseActionActivity.class);
		}

		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	/**
	 * Any exception during setup is logged and swallowed, and the finally block logs the start
	 * either way. deleteStaleTransactions runs before loadConsumptionPoints, so today's statuses are read after the
	 * type 1 records are deleted.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_select_department);
			departmentList = (ListView) findViewById(R.id.listDepartments);
			scanInput = (EditText) findViewById(R.id.editScanDepartmentID);
			this.statusView = findViewById(R.id.conectivityIndicator);
			connectivityIndicatorBackground = findViewById(R.id.conectivityIndicatorBG);
			if (consumptionPoints != null && consumptionPoints.size() > 0) {
				setupAdapter();
			}

			departmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
					// getItemAtPosition reads from the adapter, so with a search filter active the
					// position maps to the filtered item.
					ConsumptionPoint selectedPoint = (ConsumptionPoint)departmentList.getItemAtPosition(position);
					onConsumptionPointFound(selectedPoint);
				}

			});
			
			scanInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {

					// Reader input arrives as keystrokes ending in a line break. With "A12\r\n",
					// the last character is cut to give "A12\r", and the split then keeps "A12".
					// With "A\nB\n", the result is "A".
					if (LinenAssistantApp.loadDevicePreferences()==null||LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() == SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.INTEGRATED)) {
						if (scanInput.getText().toString().contains("\n") || scanInput.getText().toString().contains("\r\n")) {
							String scanText = scanInput.getText().toString();
							scanText = scanText.substring(0, scanText.length() - 1);
							// The listener is removed while the field is cleared, so setText(null)
							// does not call afterTextChanged again. It is added back afterwards.
							scanInput.removeTextChangedListener(this);
							String[] lines = scanText.split("[\r\n]");
							// When the remaining text is only line breaks, split returns no parts
							// and scanText keeps its value.
							if (lines.length>0){
								scanText = lines[0];
							}
							scanInput.setText(null);
							scanInput.addTextChangedListener(this);
							selectConsumptionPointByCode(scanText);

						}
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

			});

			// An editor action such as Enter submits the text as typed; returning true consumes
			// the action.
			scanInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					
					selectConsumptionPointByCode(scanInput.getText().toString());
					scanInput.setText(null);
					return true;
				}
			});
			deleteStaleTransactions();
			loadConsumptionPoints();

			// The scan field stays visible only for reader type code 1.
			if (LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != 1) {
				scanInput.setVisibility(View.GONE);
			}
			
			// The connectivity indicator and its background stay visible only for reader type code
			// 2.
			if (LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != 2) {
				statusView.setVisibility(View.GONE);
				connectivityIndicatorBackground.setVisibility(View.GONE);
				
			}
			// Installs CrashHandler for uncaught exceptions on the thread running onCreate.
			Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());
		} catch (Exception e) {
			AppLog.logError(TAG, "Failed to start SelectDepartmentActivity", e);
		} finally {
			AppLog.logDebugException(TAG, "Started SelectDepartmentActivity", null);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns true without changes, so the menu from onCreateOptionsMenu is shown as is.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_departments_menu, menu);
		MenuItem search = menu.findItem(R.id.action_seach);
		search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			
			public boolean onMenuItemActionExpand(MenuItem item) {
				AutoCompleteTextView expandedView = (AutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
				// A listener is added only when the action view holds a different search field
				// than the one already hooked, so repeated expanding does not stack listeners.
				if (expandedView != searchView) {
					searchView = expandedView;
					searchView.addTextChangedListener(new TextWatcher() {

					
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Every text change filters the adapter with the current search text.
							adapter.getFilter().filter(s);
						}

					
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

					
						public void afterTextChanged(Editable s) {
						}
					});
				}

				searchView.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The flags are SHOW_FORCED and HIDE_IMPLICIT_ONLY, so the keyboard appears for
				// the search field.
				imm.toggleSoftInput(2, 1);

				return true;
			}

			
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchView = (AutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
				searchView.setText("");
				adapter.getFilter().filter(null);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Flag 2 is HIDE_NOT_ALWAYS.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);

				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_upload:
			// Upload goes ahead only if no count was made after the deadline. Otherwise a warning
			// is shown instead.
			if (isCountDeadlinePassed()) {
				showWarning(getString(R.string.msgDeadline));
			} else {
				startUpload();
			}
			break;

		default:
			break;

		}
		// super runs for every item, including upload.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here refreshes today's statuses when the user returns from ProductsActivity.
		// On first start it runs again after onCreate's load.
		loadConsumptionPoints();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				Customer currentCustomer = LinenAssistantApp.getLastCustomer();
				// Stores the customer's scan transaction number for argument 0 on the customer and
				// saves it before the back key is passed to super.
				int lastScanTransations = DatabaseHelper.getInstance().getScanTransactionDbManager().getScanTransactionNo(currentCustomer, 0);
				currentCustomer.setLastScanTransactionNo(lastScanTransations);
				DatabaseHelper.getInstance().getCustomerDbManager().update(currentCustomer);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			} catch (Exception e) {
				// Any failure, such as a missing customer, is only logged, and back handling
				// continues.
				AppLog.logDebugException(TAG, "", e);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
