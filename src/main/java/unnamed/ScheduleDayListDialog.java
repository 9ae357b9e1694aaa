/*
 * Lets the user pick one of the last seven days that has allocation schedules for the last
 * customer, and passes that date to the hosting activity. onCreateView walks back one day at a
 * time and asks the replenishment schedule manager for that weekday's schedules. It keeps only the
 * days that have at least one. The kept dates feed DayAdapter, and the click handler reads the
 * same list by position and calls setSelectedDate on the host, which must be a
 * SelectAllocationScheduleActionActivity.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.reallocation.SelectAllocationScheduleActionActivity;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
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

public class ScheduleDayListDialog extends DialogFragment
{
	private static String TITLE_PARAM = "PARAM_TITLE";
	private Activity activity;
	private List<Date> dates;
	private DayAdapter dayAdapter; 
  
  @Override
	public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    activity = getActivity();
  }

  @Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    Bundle arguments = getArguments();
    if (arguments != null)
    {
    	dialog.setTitle(arguments.getString(TITLE_PARAM));        
    }
        
    return dialog;
  }

  @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View contextThemeInflater = View.inflate(new ContextThemeWrapper(
        activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_day_selection, null);
    ListView dayListView = (ListView)contextThemeInflater.findViewById(R.id.dayList);
    dayListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long list_id)
			{
				// Because days without schedules are skipped, a position is not a day offset; with
				// schedules only on today and three days back, position 1 is three days back.
				Date allocationDate = dates.get(position);
				((SelectAllocationScheduleActionActivity)activity).setSelectedDate(allocationDate);
				dismiss();
			}
		});
    
    // the days of the last week that have allocation schedules
    dates = new ArrayList<Date>();  
    long day = System.currentTimeMillis();
    for (int i = 0; i < 7; i++)
    {
    	try
			{
      	// The lookup is by ISO weekday only, so it matches the schedules for that weekday rather
      	// than for the calendar date.
      	if (DatabaseHelper.getInstance().getReplenishmentScheduleDbManager().getAllocationSchedulesForDay(CommonUtils.getIsoDayOfWeek(new Date(day)), LinenAssistantApp.getLastCustomer()).size() != 0)
        {
        	dates.add(new Date(day));
      	}
      	day = day - 86400000L;
			}
			catch (SQLException e)
			{
				AppLog.logError("DaySelectionDialog", e.getMessage(), e);
			}
    }
    dayAdapter = new DayAdapter(activity.getApplicationContext(), activity, dates);
    
    dayListView.setAdapter(dayAdapter);
    
    activity.runOnUiThread(new Runnable() 
    {
      public void run() 
      {
      	dayAdapter.notifyDataSetChanged();
      }
    });

    return contextThemeInflater;
  }
}
