/*
 * Lets the user enter an occupation percentage for one consumption point and saves it for the last
 * customer. The title, starting percent and consumption point come from the arguments. The view
 * shows the department name and an input field limited to three characters. The buttons only
 * notify the host through Listener and then close. saveOccupationLevel reads percentInput, so the
 * host must call it while the view exists, for example from onOccupationLevelConfirmed, which runs
 * before dismiss.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.OccupationLevelTransaction;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.SQLException;

/**
 * Dialog for setting the occupation level of a consumption point.
 */
public class OccupationLevelDialog extends DialogFragment {
	
	protected Activity activity;
	/**
	 * Initial text for the input, taken as a string from PARAM_PERCENT.
	 */
	protected String percent;
	/**
	 * Read from PARAM_CONSUMPTION_POINT; onCreateView and both save paths use its department, so
	 * it stays null and fails them without arguments.
	 */
	private ConsumptionPoint point;
	protected TextView departmentName;
	protected EditText percentInput;
	protected Button yesButton;
	protected Button noButton;
	
	private void updateOccupationLevel(OccupationLevelTransaction level) {
		// An empty field makes parseDouble throw NumberFormatException, which this method doesn't
		// catch.
		level.setOccupationLevel(Double.parseDouble(percentInput.getText().toString()));
		level.setTransactionTimestamp(System.currentTimeMillis());
		DatabaseHelper.getInstance().getOccupancyLevelDbManager().update(level);
	}
	
	private void createOccupationLevel() {
		
		String occupation = percentInput.getText().toString();
		
		OccupationLevelTransaction level = new OccupationLevelTransaction();
		level.setCustomer(LinenAssistantApp.getLastCustomer());
		level.setDepartmentId(point.getDepartmentId());
		// New records start with export status 0.
		level.setExportStatus(0);
		
		level.setOccupationLevel(Double.parseDouble(occupation));
		level.setTransactionTimestamp(System.currentTimeMillis());
		
		DatabaseHelper.getInstance().getOccupancyLevelDbManager().create(level);
	}
	
	public ConsumptionPoint getConsumptionPoint() {
		return point;
	}
	
	public void saveOccupationLevel() throws SQLException {
		
		// Looks up an existing record for this customer and department, passing 0 as the third
		// argument; when one is found, its level and time are overwritten instead of adding
		// another record.
		OccupationLevelTransaction level = DatabaseHelper.getInstance().getOccupancyLevelDbManager().
				getOccupancyLevelTransactionForDepartment(LinenAssistantApp.getLastCustomer(), point.getDepartmentId(), 0);
		
		if (level == null) {
			createOccupationLevel();
			Customer customer = LinenAssistantApp.getLastCustomer();
			// The customer's counter rises by one only when a new record is created, for example 5
			// becomes 6; an update leaves it unchanged.
			customer.setLastOccupLevelNo(customer.getLastOccupLevelNo() + 1);
			DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
		} else
			updateOccupationLevel(level);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			dialog.setTitle(arguments.getString("PARAM_TITLE"));
			percent = arguments.getString("PARAM_PERCENT");
			point = (ConsumptionPoint) arguments.getSerializable("PARAM_CONSUMPTION_POINT");
		}
		
		// Read from the device preferences each time the dialog is created.
		boolean physicalKeyboard = LinenAssistantApp.loadDevicePreferences().isPhysicalKeyboard();
		
		if (!physicalKeyboard) {
			// show the soft keyboard when the device has no physical keyboard
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_occupation_level, null);
		
		departmentName = (TextView) view.findViewById(R.id.txtDepartmentName);
		departmentName.setText(point.getDepartmentName());
		
		percentInput = (EditText) view.findViewById(R.id.etPercentOccupation);
		percentInput.setText(percent);
		// RangeInputFilter gets the bounds 0 and 999, and the length filter caps input at three
		// characters, so 1000 can't be typed.
		percentInput.setFilters(new InputFilter[]{new RangeInputFilter(getActivity(), String.valueOf(0), String.valueOf(999)),
				new InputFilter.LengthFilter(3)});
		
		yesButton = (Button) view.findViewById(R.id.btnY);
		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Listener) activity).onOccupationLevelConfirmed();
				dismiss();
			}
		});
		
		noButton = (Button) view.findViewById(R.id.btnN);
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Listener) activity).onOccupationLevelCancelled();
				dismiss();
			}
		});
		
		return view;
	}
	
	/**
	 * The host implements this; the dialog calls one method and then closes itself.
	 */
	public interface Listener {
		void onOccupationLevelConfirmed();
		
		void onOccupationLevelCancelled();
	}
	
}
