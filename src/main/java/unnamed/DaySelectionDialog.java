/*
 * Offers a list of dates to pick from: today, plus each of the next six days on whose weekday the
 * last customer has replenishment schedules. The list is built once in onCreateView and shown
 * through a DayAdapter. Tapping a row passes the date to the host's onDateSelected and closes the
 * dialog, while cancelling asks the host to re-enable its day button. Both callbacks act only when
 * the host is a SelectCountScheduleActivity.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.stockcount.SelectCountScheduleActivity;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DaySelectionDialog extends DialogFragment {

    /**
     * Host captured in onCreate; onCreateView uses it for the themed context and the adapter, and
     * both callbacks test its type.
     */
    private Activity activity;
    private ListView dayList;
    private DayAdapter dayAdapter;
    private List<Date> days;

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity instanceof SelectCountScheduleActivity) {
            ((SelectCountScheduleActivity) activity).enableDayButton();
        }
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
            // Title from the arguments; onResume replaces it with the select-date string each time
            // the dialog resumes.
            dialog.setTitle(arguments.getString("PARAM_TITLE"));
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_day_selection, null);
        dayList = (ListView) view.findViewById(R.id.dayList);

        dayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes days directly, so the adapter must keep the rows in the same
                // order as this list.
                Date selectedDay = days.get(position);
                if (activity instanceof SelectCountScheduleActivity) {
                    ((SelectCountScheduleActivity) activity).onDateSelected(selectedDay);
                    // For any other host the tap is ignored and the dialog stays open.
                    dismiss();
                }
            }
        });

        days = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Today is always offered, whether or not it has schedules.
        days.add(new Date(now));
        int count = 0;
        // Exactly six further days are checked: starting on a Monday, Tuesday through Sunday are
        // each queried once, so the list holds between 1 and 7 dates.
        while (count < 6) {
            // Adds 86,400,000 ms, one day, on each pass.
            now += 1000 * 60 * 60 * 24;
            // check that there are replenishments for the customer for the specified day
            try {
                List<?> schedules = DatabaseHelper.getInstance().getReplenishmentScheduleDbManager()
                        .getReplenishmentSchedulesForDay(CommonUtils.getIsoDayOfWeek(new Date(now)), LinenAssistantApp.getLastCustomer());

                if (schedules.size() != 0) {
                    days.add(new Date(now));
                }
            } catch (SQLException ex) {
                AppLog.logError("DaySelectionDialog", ex.getMessage(), ex);
            }
            count++;
        }

        dayAdapter = new DayAdapter(activity.getApplicationContext(), activity, days);
        dayList.setAdapter(dayAdapter);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dayAdapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setTitle(activity.getResources().getString(R.string.titleSelectDate));
    }
}
