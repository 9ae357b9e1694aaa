/*
 * Shows each date of a caller-supplied list as one list_days row, with its text built by
 * CommonUtils.formatDayName.
 */
package unnamed;

import abs.la.R;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

/**
 * Lists days by weekday name and date, for the three day dialogs.
 */
public class DayAdapter extends BaseAdapter {
    /**
     * Keeps the caller's list itself, not a copy, so changes to it show once the adapter is
     * notified.
     */
    private final List<Date> days;
    private final LayoutInflater inflater;

    public DayAdapter(Context context, Activity activity, List<Date> days) {
        this.days = days;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The date's milliseconds serve as the row id, so two equal dates share an id.
        return days.get(position).getTime();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its text is reset.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_days, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.dayName)).setText(CommonUtils.formatDayName(days.get(position)));
        return convertView;
    }
}
