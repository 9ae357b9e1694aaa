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
 *
 * This Class represents custom adapter for Consumption Points.<br>
 * It displays a list of departments and consumption points<br>
 * and can filter them by name.<br>
 *
 */
public class ConsumptionPointAdapter extends BaseAdapter implements Filterable {

    private List<ConsumptionPoint> consumptionPoints;
    private ConsumptionPointHolder holder;
    private LayoutInflater inflater;
    /**
     * Each instance of this adapter reads and replaces its own displayed list.
     */
    protected List<ConsumptionPoint> sharedPoints;

    public ConsumptionPointAdapter(Activity parentActivity, List<ConsumptionPoint> cpoints) {
        super();
        this.consumptionPoints = cpoints;
        // The displayed list starts as the full source list, so every point shows until a filter
        // publishes results.
        sharedPoints = this.consumptionPoints;
        this.inflater = (LayoutInflater) parentActivity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /* Getters and Setters */

    public ConsumptionPoint getPoint(int position) {

        ConsumptionPoint point;

        // A position past the end of the displayed list gives null instead of an exception.
        if (sharedPoints.size() > position) {
            point = sharedPoints.get(position);
            return point;
        } else {
            return null;
        }
    }

    /**
     * Only the source list for later filtering changes here; the displayed list stays until the
     * next filter publishes results.
     */
    public void setConsumptionPoints(List<ConsumptionPoint> consumptionPoints) {
        this.consumptionPoints = consumptionPoints;
    }

    @Override
    public int getCount() {
        return sharedPoints != null ? sharedPoints.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getPoint(position);
    }

    @Override
    public long getItemId(int position) {
        ConsumptionPoint point = getPoint(position);
        return point != null ? point.getConsumptionPointId() : 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Views are looked up once per new row and kept in the tag, so recycled rows skip
        // findViewById.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.list_source_departments, null);
            holder = new ConsumptionPointHolder();
            holder.departmentView = (TextView) convertView.findViewById(R.id.departmentName);
            holder.consPointView = (TextView) convertView.findViewById(R.id.consumptionPointName);
            convertView.setTag(holder);
        } else {
            holder = (ConsumptionPointHolder) convertView.getTag();
        }

        ConsumptionPoint point = sharedPoints.get(position);

        if(point != null) {
            holder.consPointView.setText(point.getConsPointName());
            holder.departmentView.setText(point.getDepartmentName());
        }

        return convertView;
    }

    /**
     * Every item is enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * This holder class partitions the table rows into cells.
     * <br>departmentView for departments and consPointView
     * <br>for consumption points.
     */
    static class ConsumptionPointHolder {
        TextView departmentView;
        TextView consPointView;
    }

    /**
     * This searches the consumption points by keywords of name and department name
     * having both of them in lower case.
     *
     */
    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the displayed list is replaced; consumptionPoints keeps every point, so
                // clearing the query restores the full list.
                sharedPoints = (List<ConsumptionPoint>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                List<ConsumptionPoint> tempPoints = new ArrayList<>();

                // Executes only if the input is not empty.
                if(constraint != null && constraint.length() != 0) {
                    // The search always scans the full source list, not the current results, so
                    // widening a query finds points hidden by an earlier one.
                    for(int i = 0; i < consumptionPoints.size(); i++) {
                        // Gets the necessary details of the current consumptionPoints.
                        ConsumptionPoint point = consumptionPoints.get(i);
                        // Name and department are joined with no separator, so a query can span
                        // both: "Kitchen" and "Bar" give "kitchenbar", which matches "enba".
                        String pointName = point.getConsPointName();
                        String departmentName = point.getDepartmentName();

                        // Checks whether the keyword coincides with one of them or their composition irrespective of letter case <b>(lower case)</b>.
                        if((pointName + departmentName).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            tempPoints.add(point);
                        }
                    }

                    results.values = tempPoints;
                    results.count = tempPoints.size();

                } else {
                    // A null or empty query shows the source list object itself, not a copy.
                    results.values = consumptionPoints;
                    results.count = consumptionPoints.size();
                }

                return results;
            }
        };
    }

}
