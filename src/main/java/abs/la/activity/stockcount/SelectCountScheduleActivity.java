/*
 * Lets the user pick a day and one of the last customer's replenishment schedules for it before a
 * stock count. Schedules are loaded by the ISO day of week of the selected date, taken from the
 * "date" extra or else today; an empty result becomes one placeholder row that ignores taps.
 * Picking a real schedule stamps it with the weekday and date, checks that it has departments, and
 * passes it to SelectDepartmentForStockCountActivity. The day button opens a DaySelectionDialog,
 * and onDateSelected reloads the list for the new date.
 */
package abs.la.activity.stockcount;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.ChooseActionActivity;
import abs.la.activity.ChooseSyncActionActivity;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AppLog;
import unnamed.CommonUtils;
import unnamed.CrashHandler;
import unnamed.DaySelectionDialog;
import unnamed.ReplenishmentScheduleAdapter;
import unnamed.ToastHelper;

public class SelectCountScheduleActivity extends Activity {

    private TextView dayText;

    private Button changeDayButton;

    private ListView scheduleList;

    /**
     * Set to today by showSelectedDate when null; loadSchedules and item clicks use it as the day
     * to work with.
     */
    private Date selectedDate;

    private ReplenishmentScheduleAdapter scheduleAdapter;

    private List<ReplenishmentSchedule> schedules;

    /**
     * Checks that the schedule has consumption points. If the logged-in web user has any
     * department assignments for the customer, the restricted query is used, otherwise all points
     * of the schedule. A lookup error is logged and counts as having departments, so it does not
     * block navigation.
     */
    private boolean hasDepartments(ReplenishmentSchedule testedSchedule) {
        try {
            long countOfDepartments = DatabaseHelper.getInstance().getWebUserDepartmentDbManager()
                    .countWebUserDepartments(LinenAssistantApp.getLastLoggedInWebUser(), LinenAssistantApp.getLastCustomer());
            List<ConsumptionPoint> departments;
            if (countOfDepartments > 0) {
            	departments = DatabaseHelper.getInstance().getConsumptionPointDbManager()
                        .getConsumptionPointsForCustomerReplanishmentScheduleWithRestrictions(testedSchedule, LinenAssistantApp.getLastCustomer(), LinenAssistantApp.getLastLoggedInWebUser());
            } else {
                departments = DatabaseHelper.getInstance().getConsumptionPointDbManager()
                        .getConsumptionPointsForCustomerReplanishmentScheduleNoRestrictions(testedSchedule);
            }
            if (departments.size() == 0) {
                AppLog.logDebugException("SelectCountScheduleActivity", "There are no departments for selected date!", null);
                return false;
            }
        } catch (Exception e) {
            AppLog.logError("SelectCountScheduleActivity", e.getMessage(), e);
            return true;
        }
        return true;
    }

    private void bindViews() {
        this.dayText = (TextView) findViewById(R.id.txtDay);
        this.changeDayButton = (Button) findViewById(R.id.btnChangeDay);
    }

    private void setListeners() {
        this.changeDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the dialog is open so repeated taps cannot stack dialogs;
                // onDateSelected or enableDayButton enables it again.
                changeDayButton.setEnabled(false);
                FragmentManager fm = getFragmentManager();
                DaySelectionDialog daySelectionDialog = new DaySelectionDialog();
                Bundle extras = new Bundle();
                extras.putString("PARAM_TITLE", getString(R.string.titleSelectDate));
                daySelectionDialog.setArguments(extras);
                daySelectionDialog.show(fm, "");
            }
        });
        this.scheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                ReplenishmentSchedule selectedSchedule =
                        scheduleAdapter.getSchedule(pos);
                // Placeholder rows do nothing when tapped.
                if (!selectedSchedule.isNotRealReplenishment()) {
                    // The weekday and date travel with the schedule; the order screen later uses
                    // the date's start of day as its transaction key.
                    selectedSchedule.setSelectedDayForReplenishment(
                            CommonUtils.getIsoDayOfWeek(selectedDate));
                    selectedSchedule.setSelectedDate(selectedDate);
                    if (!hasDepartments(selectedSchedule)) {
                        ToastHelper.showBottomToast(SelectCountScheduleActivity.this, getResources().getString(R.string.lblNoDepartmentsAvailable));
                    } else {
                        Intent intent = new Intent(SelectCountScheduleActivity.this, SelectDepartmentForStockCountActivity.class);
                        intent.putExtra("replenishmentSchedule", selectedSchedule);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    }
                }
            }
        });
    }

    private void showSelectedDate() {
        // Defaults to today when no "date" extra was given.
        if (this.selectedDate == null) {
            this.selectedDate = new Date(System.currentTimeMillis());
        }
        this.dayText.setText(CommonUtils.formatDayName(this.selectedDate));
    }

    private void setupAdapter() {
        this.scheduleAdapter = new ReplenishmentScheduleAdapter(this, this, schedules);
        scheduleList.setAdapter(scheduleAdapter);
    }

    /**
     * Rebuilds the list for the current selectedDate. It also looks up scheduleList and attaches a
     * new adapter, so it must run before setListeners uses that view. On a database error the list
     * is left empty, without the placeholder.
     */
    private void loadSchedules() {
        try {
            schedules = DatabaseHelper.getInstance().getReplenishmentScheduleDbManager()
                    .getReplenishmentSchedulesForDay(
                            CommonUtils.getIsoDayOfWeek(selectedDate), LinenAssistantApp.getLastCustomer());
            if (schedules.size() == 0) {
                ReplenishmentSchedule noRealReplenishment = new ReplenishmentSchedule();
                noRealReplenishment.setNotRealReplenishment(true);
                noRealReplenishment.setDescription(getResources().getString(R.string.titleNoStockCountRequired));
                schedules.add(noRealReplenishment);
            }
        } catch (Exception e) {
            AppLog.logError("SelectDepartmentActivity", e.getMessage(), e);
            schedules = new ArrayList<ReplenishmentSchedule>();
        }
        this.scheduleAdapter = new ReplenishmentScheduleAdapter(this, this, schedules);
        this.scheduleList = (ListView)findViewById(R.id.listCountSchedules);
        scheduleList.setAdapter(scheduleAdapter);
        scheduleAdapter.setSchedules(schedules);
        // Posts the refresh to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scheduleAdapter.notifyDataSetChanged();
            }

        });
    }

    public void enableDayButton() {
        this.changeDayButton.setEnabled(true);
    }

    /**
     * Handles a newly chosen date: enables the day button again, shows the day name and reloads
     * the schedules.
     */
    public void onDateSelected(Date selectedDate)
    {
        this.changeDayButton.setEnabled(true);
        this.selectedDate = selectedDate;
        this.dayText.setText(CommonUtils.formatDayName(selectedDate));
        loadSchedules();
    }

    public Date getSelectedDate()
    {
        return this.selectedDate;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent;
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
            setContentView(R.layout.activity_select_count_schedule);
            this.selectedDate = (Date) this.getIntent().getSerializableExtra("date");
            bindViews();
            showSelectedDate();
            loadSchedules();
            setupAdapter();
            setListeners();
            Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());
        } catch (Exception e) {
            AppLog.logError("SelectCountScheduleActivity", "Failed to start SelectCountScheduleActivity", e);
        }
    }
}
