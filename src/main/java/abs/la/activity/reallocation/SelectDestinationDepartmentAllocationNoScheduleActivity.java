/*
 * Lets the user pick a destination consumption point for an allocation that is not tied to a
 * schedule, for one of three actions passed in the "action" extra. onCreate loads the points the
 * user may use, defaults the source to the first bulk department, and lists destinations for that
 * source and the requested date. Each destination is tagged with its progress status for the
 * action code and day. A destination can be chosen by tapping a row, by barcode (typed or from the
 * integrated reader), or after filtering with the search menu item. onConsumptionPointFound then
 * opens the product screen matching the action. Changing the source (request code 1), the date, or
 * returning to the screen reloads the list.
 */
package abs.la.activity.reallocation;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity;
import abs.la.dao.ConsPointStatus;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnActionExpandListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AppLog;
import unnamed.CommonUtils;
import unnamed.ConsumptionPointAdapter2;
import unnamed.CrashHandler;
import unnamed.DayListDialog;
import unnamed.ScanActivity;

public class SelectDestinationDepartmentAllocationNoScheduleActivity extends ScanActivity {
	private static final String LOG_TAG = SelectDestinationDepartmentAllocationNoScheduleActivity.class.getName();
	private AutoCompleteTextView       searchView;
	private TextWatcher                searchWatcher;
	private EditText                   scanInput;
	private View                       connectivityBackground;
	private View                       scanSeparator;
	private ListView                   departmentList;
	private ConsumptionPointAdapter2   departmentAdapter;
	/**
	 * Kept as one list instance across reloads: it is cleared and refilled, and the same reference
	 * is handed back to the adapter.
	 */
	private List<ConsumptionPoint>     displayedPoints;
	/**
	 * Points the user may use as a source. Filled before findBulkDepartment runs, which iterates
	 * it.
	 */
	private List<ConsumptionPoint>     allowedPoints;
	/**
	 * Current source point. While it is null the destination list is empty.
	 */
	private ConsumptionPoint           sourcePoint;
	/**
	 * One of "AllDepartments", "AddExtraEmergency" or "Return". It selects both the status action
	 * code and the next screen.
	 */
	private String                     action;
	/**
	 * Milliseconds at the start of the requested day by default. It is passed through startOfDay
	 * again when statuses are queried.
	 */
	private long                       requestedDate;
	private TextView                   sourceDescription;
	private ImageView                  changeSourceImage;
	private TextView                   dayText;
	private TextView                   dateText;
	private SimpleDateFormat           dayFormat  = new SimpleDateFormat("E");
	private SimpleDateFormat           dateFormat = new SimpleDateFormat("dd MMM");
	private ImageView                  calendarIcon;

	private void readIntentExtras() {
		this.action = this.getIntent().getStringExtra("action");
	}

	private void findViews() {
		this.departmentList = (ListView) findViewById(R.id.listDepartments);
		this.scanInput = (EditText) findViewById(R.id.editScanDepartmentID);
		statusView = findViewById(R.id.conectivityIndicator);
		connectivityBackground = findViewById(R.id.conectivityIndicatorBG);
		scanSeparator = findViewById(R.id.separatorEditScan);
		this.sourceDescription = (TextView) findViewById(R.id.lblSourceDepartmentDescription);
		this.changeSourceImage = (ImageView) findViewById(R.id.changeSourceDepartmentImage);
		
		this.dayText   = (TextView) findViewById(R.id.txtDay);
		this.dateText  = (TextView) findViewById(R.id.txtDate);
		this.calendarIcon = (ImageView) findViewById(R.id.calendarIcon);
	}

	/**
	 * Both labels are derived from requestedDate, so they must be refreshed whenever it changes.
	 */
	private void updateDateLabels() {
		this.dayText.setText(dayFormat.format(new Date(this.requestedDate)));
		this.dateText.setText(dateFormat.format(new Date(this.requestedDate)));
	}
	
	/**
	 * Only opens the dialog; the list and labels change when setRequestedDate is called.
	 */
	private void showDatePicker() {
		FragmentManager fm = getFragmentManager();
		DayListDialog dateDialog = new DayListDialog();
		Bundle bundle = new Bundle();
		bundle.putString("PARAM_TITLE", getString(R.string.titleSelectDate));
		dateDialog.setArguments(bundle);
		dateDialog.show(fm, "");
	}
	
	private void setListeners() {
		this.dateText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDatePicker();
			}
		});
		this.dayText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		
		this.calendarIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		
		// A tapped row goes through the same path as a scanned point.
		this.departmentList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						ConsumptionPoint consumptionPoint = (ConsumptionPoint) departmentList
								.getItemAtPosition(position);
						onConsumptionPointFound(consumptionPoint);
					}
				});
		// Opens source selection seeded with the default bulk-or-first allowed point rather than
		// the current source. The result returns in onActivityResult.
		this.changeSourceImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						SelectDestinationDepartmentAllocationNoScheduleActivity.this,
						SelectSourceDepartmentForAllocationActivity.class);
				
				intent.putExtra("consumptionPoint", findBulkDepartment());
				
				// Request code 1 is the only code onActivityResult handles.
				startActivityForResult(intent, 1);
			}
		});
		this.scanInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// retain the default behaviour
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// retain the default behaviour
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Handles the text only when settings are missing or the reader type is the
				// integrated one; any other reader type leaves the field untouched.
				if (LinenAssistantApp.getSettings() != null
						&& LinenAssistantApp
								.getSettings().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.INTEGRATED)) {
					return;
				}
				// The "\r\n" test is already covered by the "\n" test, so any line feed in the
				// text triggers a scan.
				if (scanInput.getText().toString()
						.contains("\n")
						|| scanInput.getText().toString()
								.contains("\r\n")) {
					String barcode = scanInput.getText().toString();
					// Drops the final character, then keeps the text before the first CR or LF.
					// For example "AB12\n" becomes "AB12", and "AB12\r\n" becomes "AB12\r", which
					// splits to "AB12".
					barcode = barcode.substring(0,
							barcode.length() - 1);
					// The listener is detached while the field is cleared, so that setText does
					// not call afterTextChanged again with the emptied text.
					scanInput.removeTextChangedListener(this);
					String[] bcodes = barcode.split("[\r\n]");
					if (bcodes.length > 0) {
						barcode = bcodes[0];
					}
					scanInput.setText(null);
					scanInput.addTextChangedListener(this);
					selectConsumptionPointByCode(barcode);
				}
			}
		});
		this.scanInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v,
							int actionId, KeyEvent event) {
						String manualBarcode = scanInput.getText()
								.toString();
						// Any editor action, such as pressing done, submits the whole field as a
						// barcode and clears it; returning true marks the action as handled.
						selectConsumptionPointByCode(manualBarcode);
						scanInput.setText(null);
						return true;
					}
				});
	}
	
	/**
	 * Rebuilds the destination list for the current source, action and date, then refreshes the
	 * adapter. It runs on create, on resume, after a date change and after a new source is chosen.
	 */
	private void loadDepartments() {
		
		if (this.displayedPoints == null)
			this.displayedPoints = new ArrayList<ConsumptionPoint>();
		else
			this.displayedPoints.clear();
		
		
		WebUser webUser = LinenAssistantApp.getCurrentUser();
		Customer customer = LinenAssistantApp.getLastCustomer();
		
		try {
			// Without a source no destinations are queried, so the list shows empty.
			if (this.sourcePoint == null) {
				consumptionPoints = new ArrayList<ConsumptionPoint>();
			} else if (DatabaseHelper.getInstance().getWebUserDepartmentDbManager().countWebUserDepartments(webUser, customer) > 0) {
				consumptionPoints =  DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsDestinationForCustomerAllocationNoScheduleWithRestrictions(customer, webUser, this.sourcePoint);
			} else {
				consumptionPoints =  DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsDestinationForCustomerAllocationNoScheduleNoRestrictions(customer, this.sourcePoint);
			}
			
			for (ConsumptionPoint consumptionPoint : consumptionPoints) {
				// Status is looked up per point for the action code and the start of the requested
				// day. A missing record counts as status 0.
				ConsPointStatus status = DatabaseHelper.getInstance().getConsPointStatusDbManager().getConsPointStatusByDate(consumptionPoint, getActionCode(), CommonUtils.startOfDay(this.requestedDate));
				consumptionPoint.setProgressStatus((status != null ? status.getStatus() : 0L));
			}
		} catch (SQLException e) {
			AppLog.logError(LOG_TAG, "", e);
			// A database error leaves the list empty rather than partly filled.
			consumptionPoints = new ArrayList<ConsumptionPoint>();
		}
		
		this.displayedPoints.addAll(consumptionPoints);
		
		// With all list in adapter we show it
		if (this.departmentAdapter == null) {
			this.departmentAdapter = new ConsumptionPointAdapter2(this.getApplicationContext(),
					this, this.displayedPoints, !this.action.equals("AddExtraEmergency") && !this.action.equals("Return"));
			this.departmentList = (ListView) findViewById(R.id.listDepartments);
			this.departmentList.setAdapter(this.departmentAdapter);
		}
		
		this.departmentAdapter.setItems(this.displayedPoints);

		// Get ui thread to display list of consumption points
		this.runOnUiThread(new Runnable() {
			public void run() {

				departmentAdapter.notifyDataSetChanged();
			}
		});
		// Warns when multiread is enabled, Bluetooth is off and the reader is not the ORCA50 type.
		// Because loadDepartments runs on every reload, the warning can appear repeatedly.
		if (LinenAssistantApp.getSettings()
				.isMultiread()
				&& !bluetoothAdapter.isEnabled()
				&& LinenAssistantApp
						.getSettings().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.ORCA50)) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.msgBluetooth),
					Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Uses the same restriction rule as loadDepartments: the restricted query only when the user
	 * has departments assigned for this customer.
	 */
	private void loadAllowedPoints() {
		WebUser webUser = LinenAssistantApp.getCurrentUser();
		Customer customer = LinenAssistantApp.getLastCustomer();
		try {
			if (DatabaseHelper.getInstance().getWebUserDepartmentDbManager().countWebUserDepartments(webUser, customer) > 0) {
				allowedPoints =  DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsForCustomerAllocationNoScheduleWithRestrictions(customer, webUser);
			} else {
				allowedPoints =  DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsForCustomerAllocationNoScheduleNoRestrictions(customer);
			}
		} catch (SQLException e) {
			AppLog.logError(LOG_TAG, e.getMessage(), e);
			allowedPoints = new ArrayList<ConsumptionPoint>();
		}
	}
	
	/**
	 * Returns the first bulk department in list order, else the first allowed point, else null
	 * when no point is allowed.
	 */
	private ConsumptionPoint findBulkDepartment() {
		for (ConsumptionPoint consumptionPoint : this.allowedPoints) {
			if (consumptionPoint.isBulkDepartmentYN()) {
				return consumptionPoint;
			}
		}
		
		return this.allowedPoints.isEmpty() ? null : this.allowedPoints.get(0);
	}
	
	/**
	 * 3, 6 and 7 for the three known actions, -1 for anything else. The value keys the status
	 * lookup in loadDepartments.
	 */
	private int getActionCode() {
		if (action.equals("AllDepartments")) {
			return 3;
		}

		if (action.equals("AddExtraEmergency")) {
			return 6;
		}

		if (action.equals("Return")) {
			return 7;
		}
		
		return -1;
	}
	
	@Override
	protected void onConsumptionPointFound(ConsumptionPoint consumptionPoint) {

		// The scanner is turned off before leaving, so scans are not taken while the product
		// screen opens.
		if (barcodeScanner != null) {
			barcodeScanner.setEnabled(false);
		}

		Intent intent = null;

		LinenAssistantApp.saveLastSelectedConsumptionPoint(consumptionPoint);
		// Clears the cached customer products, so the product screen starts without any earlier
		// selection's products.
		LinenAssistantApp.setCustomerProducts((List) null);

		// Go to activity to post transactions
		if (action.equals("AllDepartments")) {
			intent = new Intent(this, ProductsAllocationActivity.class);
		}

		if (action.equals("AddExtraEmergency")) {
			intent = new Intent(this, ProductsAllocationAddExtraActivity.class);
		}

		if (action.equals("Return")) {
			intent = new Intent(this, ProductsAllocationReturnActivity.class);
		}
		
		// The product screen receives the source, the chosen destination and the requested day in
		// milliseconds.
		intent.putExtra("selectedSourceConsumptionPoint", sourcePoint);
		intent.putExtra("selectedDestConsumptionPoint", consumptionPoint);
		intent.putExtra("requestedDate", this.requestedDate);
		
		// This screen is not finished, so back from the product screen returns here, and onResume
		// reloads the statuses.
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_left);
	}
	
	
	/*
	 * When a user selects a date from the datepicker
	 */
	public void setRequestedDate(long selectedDate) {
		// Labels are updated before the list reload, so both show the new day.
		this.requestedDate = selectedDate;
		updateDateLabels();
		loadDepartments();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked: any result carrying data with request code 1 replaces the
		// source, and a result without data leaves everything unchanged.
		if (data != null && requestCode == 1) {
			this.sourcePoint = (ConsumptionPoint) data.getSerializableExtra("selectedSourceConsumptionPoint");
			
			this.sourceDescription.setText(this.sourcePoint.getDepartmentName() + " - " + this.sourcePoint.getConsPointName());
			
			loadDepartments();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(this, SelectAllocationActionActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_select_destination_department_for_allocation_no_schedule);

			// Get request date, which will be current date 
			this.requestedDate = CommonUtils.startOfDay(new Date().getTime());
			findViews();
			// The order matters: allowed points must exist before findBulkDepartment, and the
			// action must be read before loadDepartments uses it for the adapter and status code.
			loadAllowedPoints();
			readIntentExtras();
			this.sourcePoint = findBulkDepartment();
			if (this.sourcePoint != null) {
				this.sourceDescription.setText(this.sourcePoint.getDepartmentName() + " - " + this.sourcePoint.getConsPointName());
			}
			setListeners();
			updateDateLabels();
			loadDepartments();

			// The scan field is shown only for reader type 1, and the connectivity indicator only
			// for reader type 2.
			if (LinenAssistantApp.getSettings()
					.getBarcodeReaderType() != 1) {
				scanInput.setVisibility(View.GONE);
				scanSeparator.setVisibility(View.GONE);
			}
			if (LinenAssistantApp.getSettings()
					.getBarcodeReaderType() != 2) {
				statusView.setVisibility(View.GONE);
				connectivityBackground.setVisibility(View.GONE);
			}
			Thread.currentThread().setUncaughtExceptionHandler(
					new CrashHandler());
		} catch (Exception e) {

			AppLog.logError(LOG_TAG, "Failed to start SelectDestinationDepartmentForAllocationActivity", e);
		} finally {
			AppLog.logDebugException(LOG_TAG, "Started SelectDestinationDepartmentForAllocationActivity", null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_departments_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_seach);
		searchItem.setOnActionExpandListener(new OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				searchView = (AutoCompleteTextView) item.getActionView()
						.findViewById(R.id.actvSearch);
				// The previous watcher is removed before a new one is added, so repeated
				// expansions do not stack filters on the field.
				searchView.removeTextChangedListener(searchWatcher);
				searchWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s,
							int start, int before, int count) {
						departmentAdapter.getFilter()
								.filter(s);
					}

					@Override
					public void beforeTextChanged(CharSequence s,
							int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				};
				searchView.addTextChangedListener(searchWatcher);

				searchView.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Forces the soft keyboard open, so the user can type into the search field right
				// away.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchView = (AutoCompleteTextView) item.getActionView()
						.findViewById(R.id.actvSearch);
				// Collapsing clears the text and a null filter, so the full list shows again.
				searchView.setText("");
				departmentAdapter.getFilter().filter(null);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// the hardware back button
			Customer customer = LinenAssistantApp.getLastCustomer();

			// Before the default back handling runs, the customer's last scan transaction number
			// is refreshed from the database and saved.
			customer.setLastScanTransactionNo(
					DatabaseHelper.getInstance().getScanTransactionDbManager()
							.getScanTransactionNo(customer, 0));
			DatabaseHelper.getInstance().getCustomerDbManager()
					.update(customer);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_upload:
			startUpload();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// Prepare the Screen's standard options menu to be displayed.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns true without calling the superclass, so the menu is always shown as inflated.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to the front, so statuses changed on the product screens are
		// shown.
		loadDepartments();
	}
}
