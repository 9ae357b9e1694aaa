/*
 * Shows the allocation schedules of the last customer for one chosen day, and hands a tapped
 * schedule on to the destination department screen. onCreate picks the starting date with
 * findDefaultDate, falling back to now, then fills the day labels and the list; setSelectedDate
 * repeats those two steps whenever a new date is set. selectSchedule looks up the consumption
 * points for the tapped schedule. It forwards the schedule only when at least one point exists,
 * otherwise it shows a toast. An empty day gets a placeholder row, which selectSchedule ignores.
 */
package abs.la.activity.reallocation;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.dao.WebUser;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AppLog;
import unnamed.CommonUtils;
import unnamed.CrashHandler;
import unnamed.ReplenishmentScheduleAdapter;
import unnamed.ScheduleDayListDialog;
import unnamed.ToastHelper;

public class SelectAllocationScheduleActionActivity extends
		Activity {
	
	private static final String LOG_TAG = SelectAllocationScheduleActionActivity.class.getName();
	private TextView dayText;
	private TextView dateText;
	/**
	 * Date whose ISO weekday decides which schedules are listed. Its time of day is kept as found;
	 * onCreate sets it before any label or list is drawn.
	 */
	private Date selectedDate;
	/**
	 * "E" gives the short weekday name and "dd MMM" the day and short month, both in the device's
	 * default locale.
	 */
	private SimpleDateFormat dayFormat = new SimpleDateFormat("E");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");
	private ImageView calendarIcon;
	private ListView schedulesList;
	/**
	 * Rows shown in the list. Holds at least the placeholder after a successful empty load, and is
	 * empty after a failed one.
	 */
	private List<ReplenishmentSchedule> schedules;
	private ReplenishmentScheduleAdapter scheduleAdapter;
	
	
	private void bindViews() {
		dayText   = (TextView) findViewById(R.id.txtDay);
		dateText  = (TextView) findViewById(R.id.txtDate);
		calendarIcon = (ImageView) findViewById(R.id.calendarIcon);
		schedulesList = (ListView) findViewById(R.id.listAllocateSchedules);
		
	}

	/**
	 * Position indexes the adapter, not the schedules field. A tap on the placeholder row returns
	 * at once, with no database work.
	 */
	private void selectSchedule(final int position) {
		ReplenishmentSchedule schedule = this.scheduleAdapter.getSchedule(position);
		if (schedule.isNotRealReplenishment()) return;
		
		WebUser webUser = LinenAssistantApp.getCurrentUser();
		Customer customer = LinenAssistantApp.getLastCustomer();
		
		// Get consumption points for schedule
		List<ConsumptionPoint> consumptionPoints;
		try {
			// A user with at least one department assigned for this customer gets the restricted
			// point query; a user with none gets every point of the schedule.
			if (DatabaseHelper.getInstance().getWebUserDepartmentDbManager().countWebUserDepartments(webUser, customer) > 0) {
				consumptionPoints =  DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsForCustomerAllocationScheduleWithRestrictions(schedule, customer, webUser);
			} else {
				consumptionPoints =  DatabaseHelper.getInstance().getConsumptionPointDbManager().getConsumptionPointsForCustomerAllocationScheduleNoRestrictions(schedule);
			}
		} catch (SQLException e) {
			AppLog.logError(
					"SelectDestinationDepartmentForAllocationActivity",
					e.getMessage(), e);
			// After a database error the empty list ends in the toast branch, so the screen stays
			// open.
			consumptionPoints = new ArrayList<ConsumptionPoint>();
		}
		
		
		if (consumptionPoints != null && !consumptionPoints.isEmpty()) {
			Intent intent = new Intent(this,
					SelectDestinationDepartmentForAllocationActivity.class);
			
			// The schedule carries the chosen weekday and date into the next screen, because the
			// schedule alone only describes which weekdays it runs on.
			schedule.setSelectedDayForReplenishment(CommonUtils.getIsoDayOfWeek(selectedDate));
			schedule.setSelectedDate(selectedDate);
			intent.putExtra("replenishmentSchedule", schedule);
			startActivity(intent);
			// finish drops this screen, so the next screen's back navigation does not return to
			// this instance.
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		} else {
			ToastHelper.showBottomToast(this, getResources().getString(R.string.msgNoConsumptionPointsForSchedule));
		}
		
	}
	
	private void updateDateLabels() {
		this.dayText.setText(dayFormat.format(selectedDate));
		this.dateText.setText(dateFormat.format(selectedDate));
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
		
		this.schedulesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				selectSchedule(position);
			}
		});
	}
	
	/**
	 * Queries schedules by the ISO weekday of selectedDate, not by calendar date, so every Monday
	 * shows the same rows.
	 */
	private void loadSchedules() {
		try {
			this.schedules = DatabaseHelper.getInstance().getReplenishmentScheduleDbManager().getAllocationSchedulesForDay(CommonUtils.getIsoDayOfWeek(selectedDate), LinenAssistantApp.getLastCustomer());
			
			// If there are no schedules we add a fake one called No Stock Qount Required
			if (schedules.size() == 0) {
				ReplenishmentSchedule fake = new ReplenishmentSchedule();
				fake.setNotRealReplenishment(true);
				fake.setDescription(getResources().getString(R.string.titleNoStockCountRequired));
				// Flagged as not a real replenishment so selectSchedule treats a tap on it as a
				// no-op.
				schedules.add(fake);
			}
			
		} catch (Exception e) {
			AppLog.logError("SelectAllocationScheduleActionActivity", e.getMessage(), e);
			// Any exception leaves an empty list without the placeholder, so the list shows
			// nothing.
			this.schedules = new ArrayList<ReplenishmentSchedule>();
		}
		
		// Display 
		this.scheduleAdapter = new ReplenishmentScheduleAdapter(this.getApplicationContext(), this, schedules);
		this.schedulesList = (ListView) findViewById(R.id.listAllocateSchedules);
		this.schedulesList.setAdapter(this.scheduleAdapter);
		this.scheduleAdapter.setSchedules(schedules);

		// runOnUiThread runs the refresh at once when already on the UI thread, which is the case
		// for onCreate and for date changes from the dialog.
		this.runOnUiThread(new Runnable() {
			public void run() {

				scheduleAdapter.notifyDataSetChanged();

			}
		});
	}
	
	/**
	 * Only opens the dialog; the list changes when setSelectedDate is called with the picked date.
	 */
	private void showDatePicker() {
		FragmentManager fm = getFragmentManager();
		ScheduleDayListDialog dateDialog = new ScheduleDayListDialog();
		Bundle bundle = new Bundle();
		bundle.putString("PARAM_TITLE", getString(R.string.titleSelectDate));
		dateDialog.setArguments(bundle);
		dateDialog.show(fm, "");
	}

	// Starting from today, looks back day by day for a day that has allocation
	// schedules; if one is found its date is returned.
	private final Date findDefaultDate() {
		Date date = null;
		long now = System.currentTimeMillis();

		// We try to find schedules within the last 7 days
		for (int i = 0; i < 7; i++) {
			try {
				date = new Date(now);
				int day = CommonUtils.getIsoDayOfWeek(date);
				List<ReplenishmentSchedule> schedulesForToday = DatabaseHelper.getInstance().getReplenishmentScheduleDbManager()
						.getAllocationSchedulesForDay(day, LinenAssistantApp.getLastCustomer());

				if (schedulesForToday.size() != 0)
					return date;
			} catch (SQLException e) {
				// A failed lookup only skips that day; the search goes on with the previous day.
				AppLog.logError(LOG_TAG, e.getMessage(), e);
			}

			// 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int before being subtracted
			// from the long.
			now = now - 24 * 60 * 60 * 1000;
		}
		
		// Null after seven empty or failed days; onCreate then uses the current date.
		return null;
	}
	
	/*
	 * When a user selects a date from the datepicker
	 */
	public void setSelectedDate(Date selectedDate) {
		// Labels first, then the list, so both reflect the new date.
		this.selectedDate = selectedDate;
		updateDateLabels();
		loadSchedules();
	}

	@Override
	public void onBackPressed() {
		// Besides the default back handling, opens the action selection screen explicitly and
		// slides right, the reverse of the forward animation.
		super.onBackPressed();
		Intent intent = new Intent(this,
				SelectAllocationActionActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_select_allocation_schedule);
			bindViews();
			setListeners();

			// Default to the latest day that has allocation schedules
			selectedDate = findDefaultDate();
			// Used when no weekday in the last week has allocation schedules.
			if (selectedDate == null) selectedDate = new Date();
			updateDateLabels();
			loadSchedules();
			
			// Installed only if the setup above did not throw.
			Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());
		} catch (Exception e) {
			AppLog.logError(LOG_TAG, "Failed to start SelectAllocationScheduleActionActivity", e);
		} finally {
			// Logged whether startup succeeded or failed, so the debug log always marks the
			// attempt.
			AppLog.logDebugException(LOG_TAG, "Started SelectAllocationScheduleActionActivity", null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
}
