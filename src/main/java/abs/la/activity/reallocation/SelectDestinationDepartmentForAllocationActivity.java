/*
 * Lets the user pick the destination department for a reallocation, then opens
 * ProductsAllocationActivity with the chosen source, the destination and the replenishment
 * schedule. On creation it reads the schedule from the intent and loads the points the user may
 * use as sources. These are restricted to the user's departments when any are assigned for the
 * last customer. It then picks a default source and lists the destination points for it, each
 * marked with its status for the schedule's date. A destination comes from a list tap, a scanned
 * code or the typed field. The source can be changed through
 * SelectSourceDepartmentForAllocationActivity, whose reply reloads the list; loadSources must run
 * before findDefaultSource.
 */
package abs.la.activity.reallocation;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity;
import abs.la.dao.ConsPointStatus;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.ReplenishmentSchedule;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.CommonUtils;
import unnamed.ConsumptionPointAdapter2;
import unnamed.CrashHandler;
import unnamed.ScanActivity;

public class SelectDestinationDepartmentForAllocationActivity extends ScanActivity {
	
	private static final String logTag = SelectDestinationDepartmentForAllocationActivity.class.getName();
	
	private ListView departmentsList;
	
	/**
	 * List handed to the adapter; each reload clears and refills this same object instead of
	 * replacing it.
	 */
	private List<ConsumptionPoint> displayedPoints;
	
	private EditText scanField;
	
	private View separatorView, connectivityIndicatorBG;
	
	private ConsumptionPointAdapter2 departmentsAdapter;
	
	private ReplenishmentSchedule replenishmentSchedule;
	
	private TextView sourceDepartmentDescription;
	
	/**
	 * Source for the allocation. It is null when the user has no allowed points, and then no
	 * destinations are listed. It is set in onCreate from findDefaultSource and replaced by the
	 * source screen's reply.
	 */
	private ConsumptionPoint sourceConsumptionPoint;
	
	/**
	 * Points the user may pick as source, filled by loadSources. It is null until then, so
	 * findDefaultSource must not run earlier.
	 */
	private List<ConsumptionPoint> allowedPoints;

	private AutoCompleteTextView searchView;

	private TextWatcher searchWatcher;
	
	private ImageView changeSourceImage;
	
	private void findViews() {		
		departmentsList = (ListView) findViewById(R.id.listDepartments);
		scanField = (EditText) findViewById(R.id.editScanDepartmentID);
		// statusView is inherited; it and the scan field are hidden later in onCreate depending on
		// the reader type.
		statusView = findViewById(R.id.conectivityIndicator);
		connectivityIndicatorBG = findViewById(R.id.conectivityIndicatorBG);
		separatorView = findViewById(R.id.separatorEditScan);
		sourceDepartmentDescription = (TextView) findViewById(R.id.lblSourceDepartmentDescription);

		changeSourceImage = (ImageView) findViewById(R.id.changeSourceDepartmentImage);
	}
	
	private void setupListeners() {
		departmentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// A tap goes straight to the product screen with the tapped point as destination.
				ConsumptionPoint selectedCP = (ConsumptionPoint) departmentsList.getItemAtPosition(arg2);
				onConsumptionPointFound(selectedCP);
			}
		});
		
		changeSourceImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request code 1 is the only one onActivityResult accepts. The source screen gets
				// the point findDefaultSource picks, which it moves to the top of its list.
				Intent intent = new Intent(SelectDestinationDepartmentForAllocationActivity.this, SelectSourceDepartmentForAllocationActivity.class);
				intent.putExtra("replenishmentSchedule", replenishmentSchedule);
				intent.putExtra("consumptionPoint", findDefaultSource());
				startActivityForResult(intent,1);
			}
		});
		
		scanField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The integrated scanner ends each scanned code with a line break
				if ((LinenAssistantApp.getSettings() == null || LinenAssistantApp.getSettings().getBarcodeReaderType() == SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.INTEGRATED)) && (scanField.getText().toString().contains("\n") || scanField.getText().toString().contains("\r\n"))) {
					// Runs only when the reader type is integrated (or no settings are loaded) and
					// the text holds a line break. The last character is dropped, the rest is
					// split on CR or LF and the first piece is kept: "AB12\r\n" becomes "AB12\r",
					// then "AB12".
					String consumptionPointSerialNumber = scanField.getText().toString();
					consumptionPointSerialNumber = consumptionPointSerialNumber.substring(0, consumptionPointSerialNumber.length() - 1);
					// The listener is detached while the field is cleared so that setText(null)
					// does not fire this method again, then re-attached before the code is
					// handled.
					scanField.removeTextChangedListener(this);
					String[] cpArray = consumptionPointSerialNumber.split("[\r\n]");
					if (cpArray.length > 0) {
						consumptionPointSerialNumber = cpArray[0];
					}
					scanField.setText(null);
					scanField.addTextChangedListener(this);
					selectConsumptionPointByCode(consumptionPointSerialNumber);
				}
			}
		});
		
		scanField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	// Enter submits whatever was typed, without the line-break handling above, then
	        	// clears the field.
	        	selectConsumptionPointByCode(scanField.getText().toString());
	        	scanField.setText(null);
	        	return true;
	        }
	    });
	}
	
	private void readIntentExtras() {
		replenishmentSchedule = (ReplenishmentSchedule) getIntent().getSerializableExtra("replenishmentSchedule");
	}
	
	/**
	 * Rebuilds the destination list for the current source. With no source the list is empty. If
	 * the user has any web user departments for the last customer, the restricted query is used,
	 * otherwise the unrestricted one. Any SQLException is logged and leaves an empty list.
	 */
	private void loadDestinationPoints() {
		if (displayedPoints == null) {
			displayedPoints = new ArrayList<ConsumptionPoint>();
		} else {
			displayedPoints.clear();
		}
		try {
			if (sourceConsumptionPoint == null) {
				consumptionPoints = new ArrayList<ConsumptionPoint>();
			} else if (DatabaseHelper.getInstance().getWebUserDepartmentDbManager().countWebUserDepartments(LinenAssistantApp.getCurrentUser(), LinenAssistantApp.getLastCustomer()) > 0) {
				consumptionPoints = DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsDestinationForCustomerAllocationScheduleWithRestrictions(replenishmentSchedule,LinenAssistantApp.getLastCustomer(), LinenAssistantApp.getCurrentUser(), sourceConsumptionPoint);
			} else {
				consumptionPoints = DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsDestinationForCustomerAllocationScheduleNoRestrictions(replenishmentSchedule, sourceConsumptionPoint);
			}
			for (ConsumptionPoint cp : consumptionPoints) {
				// Each point's progress status is read for the start of the schedule's selected
				// date; a point with no status row gets 0.
				ConsPointStatus cps = DatabaseHelper.getInstance().getConsPointStatusDbManager().getConsPointStatusByDate(cp, 3, CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate().getTime()));
				cp.setProgressStatus(cps != null? cps.getStatus() : 0L);
			}
		} catch (SQLException e) {
			AppLog.logError(logTag, "", e);
			consumptionPoints = new ArrayList<ConsumptionPoint>();
		}
		displayedPoints.addAll(consumptionPoints);
		// The adapter is made on the first call only; later calls hand it the refilled list and
		// notify it on the UI thread.
		if (departmentsAdapter == null) {
			departmentsAdapter = new ConsumptionPointAdapter2(getApplicationContext(), this, displayedPoints);
			departmentsList = (ListView) findViewById(R.id.listDepartments);
			departmentsList.setAdapter(departmentsAdapter);
		}
		departmentsAdapter.setItems(displayedPoints);
		runOnUiThread(new Runnable() {
			public void run() {
				departmentsAdapter.notifyDataSetChanged();
			}
		});
		// Warns when multiread is on, Bluetooth is off and the reader is not an ORCA50; this runs
		// on every reload, including each onResume.
		if (LinenAssistantApp.getSettings().isMultiread() && !bluetoothAdapter.isEnabled() && LinenAssistantApp.getSettings().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.ORCA50)){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgBluetooth), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Uses the same restriction rule as loadDestinationPoints but without schedule or source. On
	 * SQLException the allowed list is empty, so findDefaultSource returns null.
	 */
	private void loadSources() {
		try {
			if (DatabaseHelper.getInstance().getWebUserDepartmentDbManager().countWebUserDepartments(LinenAssistantApp.getCurrentUser(), LinenAssistantApp.getLastCustomer()) > 0) {
				allowedPoints = DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsForCustomerAllocationNoScheduleWithRestrictions(LinenAssistantApp.getLastCustomer(), LinenAssistantApp.getCurrentUser());
			} else {
				allowedPoints = DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsForCustomerAllocationNoScheduleNoRestrictions(LinenAssistantApp.getLastCustomer());
			}
		} catch (SQLException e) {
			AppLog.logError(logTag, "", e);
			allowedPoints = new ArrayList<ConsumptionPoint>();
		}
	}
	
	/**
	 * The first point flagged as a bulk department wins, otherwise the first allowed point. With
	 * no allowed points there is no source.
	 */
	private ConsumptionPoint findDefaultSource() {
		for (ConsumptionPoint cp : allowedPoints) {
			if (cp.isBulkDepartmentYN())
				return cp;
		}
		return allowedPoints.isEmpty() ? null : allowedPoints.get(0);
	}
	
	@Override
	protected void onConsumptionPointFound(ConsumptionPoint selectedCP) {
		// Disables the inherited scanner so no further scan fires while the product screen opens.
		// It then stores the point as last selected and clears the cached customer products before
		// passing source, destination and schedule on. This activity is not finished, so it
		// resumes on return and reloads its list.
		if(barcodeScanner != null){
			barcodeScanner.setEnabled(false);
		}
		LinenAssistantApp.saveLastSelectedConsumptionPoint(selectedCP);
		LinenAssistantApp.setCustomerProducts((List) null);
		Intent mainIntent = new Intent(SelectDestinationDepartmentForAllocationActivity.this, ProductsAllocationActivity.class);
		mainIntent.putExtra("selectedSourceConsumptionPoint", sourceConsumptionPoint);
		mainIntent.putExtra("selectedDestConsumptionPoint", selectedCP);
		mainIntent.putExtra("replenishmentSchedule", replenishmentSchedule);
		SelectDestinationDepartmentForAllocationActivity.this.startActivity(mainIntent);
		SelectDestinationDepartmentForAllocationActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked: the source screen replies with RESULT_CANCELED, so only the
		// request code and a non-null intent decide. Leaving that screen without a pick gives null
		// data and keeps the current source.
		if (data != null && requestCode == 1) {
			sourceConsumptionPoint = (ConsumptionPoint) data.getSerializableExtra("selectedSourceConsumptionPoint");
			sourceDepartmentDescription.setText(sourceConsumptionPoint.getDepartmentName() + " - " + sourceConsumptionPoint.getConsPointName());
			loadDestinationPoints();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default handling, the schedule action screen is opened with the schedule's
		// selected date and this screen is finished.
		Intent activitySelectionIntent = new Intent(SelectDestinationDepartmentForAllocationActivity.this,SelectAllocationScheduleActionActivity.class);
		activitySelectionIntent.putExtra("date",replenishmentSchedule.getSelectedDate());
		startActivity(activitySelectionIntent);
		finish();
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All setup sits in one try: any exception is logged and leaves the screen partly set up,
		// and the debug line in finally is written either way. Sources must load before the
		// default source is picked, and listeners are set before the first destination load.
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_select_destination_department_for_allocation);
			readIntentExtras();
			findViews();
			loadSources();
			sourceConsumptionPoint = findDefaultSource();
			if (sourceConsumptionPoint != null) {
				sourceDepartmentDescription.setText(sourceConsumptionPoint.getDepartmentName() + " - " + sourceConsumptionPoint.getConsPointName());
			}
			setupListeners();
			loadDestinationPoints();
			
			// The scan field and its separator stay visible only for reader type 1; the
			// connectivity indicator only for type 2.
			if(LinenAssistantApp.getSettings().getBarcodeReaderType() != 1){
				scanField.setVisibility(View.GONE);
				separatorView.setVisibility(View.GONE);
			}
			if(LinenAssistantApp.getSettings().getBarcodeReaderType() != 2){
				statusView.setVisibility(View.GONE);
				connectivityIndicatorBG.setVisibility(View.GONE);
			}
			Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());
		} catch (Exception e) {
			AppLog.logError(logTag,"Failed to start SelectDestinationDepartmentForAllocationActivity",e);
		}
		finally{
			AppLog.logDebugException(logTag,"Started SelectDestinationDepartmentForAllocationActivity",null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_departments_menu, menu);
		menu.findItem(R.id.action_seach).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {		
			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
				// Collapsing the search clears its text, resets the filter with null so the full
				// list shows again, and hides the keyboard.
				searchView = (AutoCompleteTextView)arg0.getActionView().findViewById(R.id.actvSearch);			
				searchView.setText("");
				departmentsAdapter.getFilter().filter(null);	
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);		    
				return true;
			}
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				// Expanding attaches a fresh watcher that filters the list on each text change.
				// Any earlier watcher is removed first so that watchers do not pile up across
				// expands.
				searchView = (AutoCompleteTextView)arg0.getActionView().findViewById(R.id.actvSearch);			
				if (searchWatcher != null) {
					searchView.removeTextChangedListener(searchWatcher);
				}
				searchWatcher = new TextWatcher() {				
					@Override
					public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
						departmentsAdapter.getFilter().filter(arg0);			
					}				
					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {			
					}			
					@Override
					public void afterTextChanged(Editable arg0) {			
					}
				};
				searchView.addTextChangedListener(searchWatcher);
				searchView.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the upload item skips the superclass and returns false; every other item goes to
		// the superclass handler.
		boolean callSuper = true;
		switch (item.getItemId()) {
			case R.id.action_upload:
				// Upload starts here and bypasses the superclass handler.
				startUpload();
				callSuper = false;
			break;
		}

		if (callSuper) {
			return super.onOptionsItemSelected(item);
		} else {
			return false;
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // The list and statuses are re-read each time the screen comes back; since onResume also
	    // follows onCreate, the first display loads twice.
	    loadDestinationPoints();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// On the back key, the last customer's last scan transaction number is refreshed from
	    	// the scan transaction store (with 0 as second argument) and saved before the default
	    	// key handling.
	    	Customer tempCust = LinenAssistantApp.getLastCustomer();
	    	tempCust.setLastScanTransactionNo(DatabaseHelper.getInstance().getScanTransactionDbManager().getScanTransactionNo(tempCust, 0));
	    	DatabaseHelper.getInstance().getCustomerDbManager().update(tempCust);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
