/*
 * Feeds a list view with replenishment schedules, one row per schedule showing its code and
 * description. The adapter keeps a reference to the list it is given rather than a copy of it.
 * setSchedules only swaps that reference and does not call notifyDataSetChanged, so a caller that
 * swaps the list must notify the view itself before it redraws.
 */
package unnamed;

import abs.la.R;
import abs.la.dao.ReplenishmentSchedule;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists replenishment schedules by code and description.
 */
public class ReplenishmentScheduleAdapter extends BaseAdapter {
    private List<ReplenishmentSchedule> schedules;
    private final LayoutInflater inflater;

    public ReplenishmentScheduleAdapter(Context context, Activity activity, List<ReplenishmentSchedule> schedules) {
        this.schedules = schedules;
        this.inflater = LayoutInflater.from(activity);
    }

    public ReplenishmentSchedule getSchedule(int position) {
        return schedules.get(position);
    }

    public void setSchedules(List<ReplenishmentSchedule> schedules) {
        this.schedules = schedules;
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int position) {
        return getSchedule(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the schedule's own id rather than the position, so item click callbacks
        // get the schedule id as their id argument.
        return schedules.get(position).getReplenishmentScheduleId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only a missing one is inflated. Both text views
        // are set again on every call, so a reused row never keeps another schedule's values.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_schedules, parent, false);
        }
        ReplenishmentSchedule schedule = schedules.get(position);
        ((TextView) convertView.findViewById(R.id.scheduleCode)).setText(schedule.getCode());
        ((TextView) convertView.findViewById(R.id.scheduleDescription)).setText(schedule.getDescription());
        return convertView;
    }
}
