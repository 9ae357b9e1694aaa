/*
 * Shows the current customer and offers four ways into allocation: scheduled departments, all
 * departments, add extra and return. Each button starts the next screen and finishes this one. The
 * last three go to the same destination-department screen and differ only in the action extra.
 * onStart turns the scheduled option off when the database returns no schedules for the customer,
 * and back returns to the sync menu or the regular action menu depending on how the app was
 * opened.
 */
package abs.la.activity.reallocation;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.ChooseActionActivity;
import abs.la.activity.ChooseSyncActionActivity;
import abs.la.dao.Customer;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import unnamed.CrashHandler;
import unnamed.AppLog;

public class SelectAllocationActionActivity extends Activity {
	private static final String logTag = SelectAllocationActionActivity.class.getName();

	/**
	 * Read from the app-wide last customer in onCreate and used again in onStart for the schedule
	 * query.
	 */
	private Customer customer;

	private List<ReplenishmentSchedule> schedules;

	private TextView customerNameView;
	private TextView customerAddressView;

	private Button scheduledDepartmentsButton;
	private Button allDepartmentsButton;
	private Button addExtraButton;
	private Button returnButton;

	private void findViews() {
		customerNameView = (TextView) findViewById(R.id.customerName);
		customerAddressView = (TextView) findViewById(R.id.customerAddress);

		scheduledDepartmentsButton = (Button) findViewById(R.id.scheduleddepartments_button);
		allDepartmentsButton = (Button) findViewById(R.id.alldeprtments_button);
		addExtraButton = (Button) findViewById(R.id.addextraemergency_button);
		returnButton = (Button) findViewById(R.id.return_button);
	}

	private void setupClickListeners() {
		scheduledDepartmentsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openScheduledDepartments();
			}
		});

		allDepartmentsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAllDepartments();
			}
		});

		addExtraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddExtra();
			}
		});

		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openReturn();
			}
		});
	}
	
	/**
	 * Each open method finishes this menu after starting its target, so the menu is not left
	 * underneath it.
	 */
	private void openScheduledDepartments() {
		Intent intent = new Intent(this, SelectAllocationScheduleActionActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	private void openAllDepartments() {
		Intent intent = new Intent(this, SelectDestinationDepartmentAllocationNoScheduleActivity.class);
		// The action string is the only extra that tells the shared destination screen which of
		// the three flows was chosen.
		intent.putExtra("action", "AllDepartments");
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	private void openAddExtra() {
		Intent intent = new Intent(this, SelectDestinationDepartmentAllocationNoScheduleActivity.class);
		intent.putExtra("action", "AddExtraEmergency");
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	private void openReturn() {
		Intent intent = new Intent(this, SelectDestinationDepartmentAllocationNoScheduleActivity.class);
		intent.putExtra("action", "Return");
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		// The superclass call already finishes this screen; the menu chosen below is still started
		// afterwards.
		super.onBackPressed();
		
		Intent intent;
		// When the app was opened from sync, the customer goes along as an extra; the regular menu
		// gets no extras.
		if (LinenAssistantApp.isOpenedFromSync()) {
			intent = new Intent(this, ChooseSyncActionActivity.class);
			intent.putExtra("customer", LinenAssistantApp.getLastCustomer());
		} else {
			intent = new Intent(this, ChooseActionActivity.class);
		}

		startActivity(intent);
		finish();

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_select_allocation);

			findViews();
			setupClickListeners();

			customer = LinenAssistantApp.getLastCustomer();

			customerNameView.setText(customer.getCustomerName());
			customerAddressView.setText(customer.getCustomerAddressString());

			// Installed on the thread running onCreate, the UI thread, and only after the views
			// and customer were set up without error.
			Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());
		} catch (Exception e) {
			AppLog.logError(logTag, "Failed to start SelectAllocationActionActivity", e);
		} finally {
			AppLog.logDebugException(logTag, "Started SelectAllocationActionActivity", null);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Runs each time the screen becomes visible, after onCreate has set customer.
		schedules = DatabaseHelper.getInstance().getReplenishmentScheduleDbManager().getSchedulesForCustomer(customer, 1);
		if ((schedules == null) || schedules.isEmpty()) {
			scheduledDepartmentsButton.setEnabled(false);
		}
	}
}
