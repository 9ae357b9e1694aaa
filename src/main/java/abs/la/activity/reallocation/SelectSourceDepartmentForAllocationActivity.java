/*
 * Lists the points the user may use as an allocation source and returns the chosen one to the
 * activity that started it. The list comes from the restricted query when the user has web user
 * departments for the last customer, otherwise from the unrestricted one. The point passed in the
 * intent is moved to the top. A tap sets the result, holding the point under
 * "selectedSourceConsumptionPoint", and finishes. A scanned or typed code goes to the inherited
 * selectConsumptionPointByCode, and the options menu search filters the adapter.
 */
package abs.la.activity.reallocation;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity;
import abs.la.dao.ConsumptionPoint;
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
import java.util.Iterator;
import java.util.List;

import unnamed.AppLog;
import unnamed.ConsumptionPointAdapter;
import unnamed.CrashHandler;
import unnamed.ScanActivity;

public class SelectSourceDepartmentForAllocationActivity extends ScanActivity {
	
	private static final String logTag = SelectSourceDepartmentForAllocationActivity.class.getName();

	private ListView departmentsList;

	private ConsumptionPointAdapter adapter;

	private EditText scanField;
	
	private View connectivityIndicatorBG;

	private AutoCompleteTextView searchView;

	private TextWatcher searchWatcher;

	/**
	 * List handed to the adapter; each load clears and refills this same object.
	 */
	private List<ConsumptionPoint> displayedPoints;
	
	/**
	 * Point passed in under "consumptionPoint". It may be null, and then no point is moved to the
	 * top.
	 */
	private ConsumptionPoint sourcePoint;
	
	private void findViews() {
		departmentsList = (ListView) findViewById(R.id.listDepartments);
		scanField = (EditText) findViewById(R.id.editScanDepartmentID);
		statusView = findViewById(R.id.conectivityIndicator);
		connectivityIndicatorBG = findViewById(R.id.conectivityIndicatorBG);
	}
	
	private void readIntentExtras() {
		// With a source, the point with its id is listed first.
		sourcePoint =  (ConsumptionPoint) getIntent().getSerializableExtra("consumptionPoint");
	}
	
	private void setupListeners() {
		departmentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ConsumptionPoint selectedCP = (ConsumptionPoint) arg0.getItemAtPosition(arg2);
				// The result is set before finish() so that it reaches the caller.
				onConsumptionPointFound(selectedCP);
				SelectSourceDepartmentForAllocationActivity.this.finish();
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
					// Same line-break handling as the destination screen: drop the last character,
					// split on CR or LF and keep the first piece. The listener is detached while
					// the field is cleared so the clear does not re-enter this method.
					String consumptionPointSerialNumber = scanField.getText().toString();
					consumptionPointSerialNumber = consumptionPointSerialNumber.substring(0, consumptionPointSerialNumber.length() - 1);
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
	        	// Enter submits the typed text as it stands and clears the field.
	        	selectConsumptionPointByCode(scanField.getText().toString());
	        	scanField.setText(null);
	        	return true;
	        }
	    });
	}
	
	/**
	 * Rebuilds the list on each call. It is called from onCreate and again from every onResume.
	 */
	private void loadDepartments() {
		if (displayedPoints == null)
			displayedPoints = new ArrayList<ConsumptionPoint>();
		else
			displayedPoints.clear();
		List<ConsumptionPoint> points;
		try {
			if (DatabaseHelper.getInstance().getWebUserDepartmentDbManager().countWebUserDepartments(LinenAssistantApp.getCurrentUser(), LinenAssistantApp.getLastCustomer()) > 0) {
				points = DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsForCustomerAllocationNoScheduleWithRestrictions(LinenAssistantApp.getLastCustomer(), LinenAssistantApp.getCurrentUser());
			} else {
				points = DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsForCustomerAllocationNoScheduleNoRestrictions(LinenAssistantApp.getLastCustomer());
			}
			consumptionPoints = new ArrayList<ConsumptionPoint>();
			// The current source point is listed first
			Iterator<ConsumptionPoint> it = points.iterator();
			// Ids are compared as strings, ignoring case, and a null source id never matches, so
			// the order stays as queried. Example: ids 4, 7, 9 with source 7 give 7, 4, 9.
			String sourceCPID = sourcePoint == null ? null : String.valueOf(sourcePoint.getConsumptionPointId());
			while (it.hasNext()) {
				ConsumptionPoint cp = it.next();
				if (String.valueOf(cp.getConsumptionPointId()).equalsIgnoreCase(sourceCPID)) {
					consumptionPoints.add(cp);
					// Removing from points while its iterator is open is followed at once by
					// break, so the iterator is never advanced again.
					points.remove(cp);
					break;
				}
			}
			consumptionPoints.addAll(points);
		} catch (SQLException e) {
			AppLog.logError(logTag, e.getMessage(), e);
		}
		displayedPoints.addAll(consumptionPoints);
		// The adapter is made once; later loads pass it the refilled list and notify it on the UI
		// thread.
		if (adapter == null) {
			adapter = new ConsumptionPointAdapter(SelectSourceDepartmentForAllocationActivity.this, displayedPoints);
			departmentsList = (ListView) findViewById(R.id.listDepartments);
			departmentsList.setAdapter(adapter);
		}
		adapter.setConsumptionPoints(displayedPoints);
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
		// Warns when multiread is on, Bluetooth is off and the reader is not an ORCA50.
		if (LinenAssistantApp.getSettings().isMultiread() && !bluetoothAdapter.isEnabled() && LinenAssistantApp.getSettings().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.ORCA50)){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgBluetooth), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onConsumptionPointFound(ConsumptionPoint selectedCP) {
		// Only sets the result; the tap handler finishes the activity. The reply uses
		// RESULT_CANCELED, and the destination screen checks only the request code and that data
		// is non-null.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("selectedSourceConsumptionPoint",selectedCP);
		setResult(RESULT_CANCELED, returnIntent);
		
	}

	@Override
	public void onBackPressed() {
		// This class sets a result only in onConsumptionPointFound, so backing out without a pick
		// returns no data and the caller keeps its source.
		super.onBackPressed();
		finish();
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup errors are logged, not rethrown, and the debug line in finally is written either
		// way. Listeners are set before the first load.
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_select_source_department_for_allocation);
			readIntentExtras();
			findViews();
			setupListeners();
			loadDepartments();
			// The scan field shows only for reader type 1 with Bluetooth enabled; the connectivity
			// indicator only for type 2.
			if(LinenAssistantApp.getSettings().getBarcodeReaderType() != 1 || !bluetoothAdapter.isEnabled()){
				scanField.setVisibility(View.GONE);
			}
			if(LinenAssistantApp.getSettings().getBarcodeReaderType() != 2){
				statusView.setVisibility(View.GONE);
				connectivityIndicatorBG.setVisibility(View.GONE);
			}
			Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());
		} catch (Exception e) {
			AppLog.logError(logTag,"Failed to start SelectSourceDepartmentForAllocationActivity",e);
		}
		finally{
			AppLog.logDebugException(logTag,"Started SelectSourceDepartmentForAllocationActivity",null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_departments_menu, menu);
		menu.findItem(R.id.action_seach).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {		
			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
				// Collapsing clears the search text, resets the filter with null so all points
				// show again, and hides the keyboard.
				searchView = (AutoCompleteTextView)arg0.getActionView().findViewById(R.id.actvSearch);			
				searchView.setText("");
				adapter.getFilter().filter(null);	
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);		    
				return true;
			}
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				searchView = (AutoCompleteTextView)arg0.getActionView().findViewById(R.id.actvSearch);			
				// Expanding swaps the previous watcher for a fresh one that filters the adapter on
				// each text change.
				searchView.removeTextChangedListener(searchWatcher);
				searchWatcher = new TextWatcher() {				
					@Override
					public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
						adapter.getFilter().filter(arg0);			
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
	protected void onResume() {
	    super.onResume();
	    // Reloading here re-reads the list each time the screen comes back; since onResume also
	    // follows onCreate, the first display loads twice.
	    loadDepartments();
	}
}
