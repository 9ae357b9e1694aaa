/*
 * Lets the user pick one of the last seven days and passes that day, reduced to its start, to the
 * hosting activity. onCreateDialog only sets the title from the arguments. onCreateView builds the
 * date list and binds it to the list view through DayAdapter. It also installs a click handler
 * that reads the same list by position. The host must be a
 * SelectDestinationDepartmentAllocationNoScheduleActivity, since the click handler casts to it.
 */
package unnamed;

import abs.la.R;
import abs.la.activity.reallocation.SelectDestinationDepartmentAllocationNoScheduleActivity;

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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DayListDialog extends DialogFragment
{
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
    	dialog.setTitle(arguments.getString("PARAM_TITLE"));        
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
				// The list position indexes straight into dates, so index 0 is now and index 6 is
				// six days back.
				Date allocationDate = dates.get(position);
				((SelectDestinationDepartmentAllocationNoScheduleActivity)activity).setRequestedDate(CommonUtils.startOfDay(allocationDate.getTime()));
				dismiss();
			}
		});
    
    // the last seven days, starting today
    dates = new ArrayList<Date>();  
    // Each step subtracts 86400000 ms, which is 24 hours, so the entries keep the current time of
    // day; the click handler normalizes that with CommonUtils.startOfDay.
    long day = System.currentTimeMillis();
    for (int i = 0; i < 7; i++)
    {
	   	dates.add(new Date(day));
	   	day = day - 86400000L;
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
