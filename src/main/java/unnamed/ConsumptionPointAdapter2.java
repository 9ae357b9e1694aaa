/*
 * Feeds the department list: items is the full list, and shownItems is what the list view sees.
 * Both start as the same list; a filter run builds a new list from items and swaps it into
 * shownItems. Positions in getCount, getItem, getItemId and getView always refer to shownItems.
 * setItems resets both lists, dropping any filter result.
 */
package unnamed;

import abs.la.R;
import abs.la.dao.ConsumptionPoint;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists departments and consumption points, with each point's progress (ConsumptionPoint's
 * progressStatus: 0 not started, 1 started, 2 done) as a coloured mark unless showProgress is
 * off, and filters them by name like ConsumptionPointAdapter.
 */
public class ConsumptionPointAdapter2 extends BaseAdapter implements Filterable {
    /**
     * Opaque ARGB colours indexed by progressStatus 0, 1 and 2.
     */
    private static final int[] PROGRESS_COLORS = {0xFFBDBDBD, 0xFFFFA000, 0xFF2E7D32};

    private List<ConsumptionPoint> items;
    /**
     * The same list object as items until a filter publishes its result.
     */
    private List<ConsumptionPoint> shownItems;
    private final LayoutInflater inflater;
    private final boolean showProgress;

    public ConsumptionPointAdapter2(Context context, Activity activity, List<ConsumptionPoint> points) {
        this(context, activity, points, true);
    }

    /**
     * The inflater comes from the activity, so rows take its theme.
     */
    public ConsumptionPointAdapter2(Context context, Activity activity, List<ConsumptionPoint> points, boolean showProgress) {
        this.items = points;
        this.shownItems = points;
        this.inflater = LayoutInflater.from(activity);
        this.showProgress = showProgress;
    }

    /**
     * Replaces the list that is shown and filtered.
     */
    public void setItems(List<ConsumptionPoint> points) {
        // A later filter run searches the new list.
        this.items = points;
        this.shownItems = points;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public ConsumptionPoint getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the consumption point id, so it stays stable when filtering moves the row.
        return shownItems.get(position).getConsumptionPointId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; every field is set again below, so it keeps no values from the
        // point it showed before.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_departments, parent, false);
        }
        ConsumptionPoint point = shownItems.get(position);
        ((TextView) convertView.findViewById(R.id.departmentName)).setText(point.getDepartmentName());
        ((TextView) convertView.findViewById(R.id.consumptionPointName)).setText(point.getConsPointName());
        View progress = convertView.findViewById(R.id.progressStatus);
        progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        // The status is clamped into 0 to 2 before indexing, so 5 uses the last colour and -1 the
        // first. The colour is set even when the mark is hidden.
        progress.setBackgroundColor(PROGRESS_COLORS[(int) Math.max(0, Math.min(2, point.getProgressStatus()))]);
        return convertView;
    }

    /**
     * Keeps the points whose name followed by the department name contains the query, ignoring
     * case; a null or empty query shows them all.
     */
    @Override
    public Filter getFilter() {
        // A new Filter on each call; performFiltering runs off the UI thread, and publishResults
        // on it.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<ConsumptionPoint> found = new ArrayList<>();
                for (ConsumptionPoint point : items) {
                    // The names are joined without a separator, so a match can cross them: point
                    // "Ward A" and department "Surgery" give "ward asurgery", which contains
                    // "asur".
                    if (constraint == null || (point.getConsPointName() + point.getDepartmentName()).toLowerCase()
                            .contains(constraint.toString().toLowerCase())) {
                        found.add(point);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only shownItems is replaced; items keeps the full list for the next query.
                shownItems = (List<ConsumptionPoint>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
