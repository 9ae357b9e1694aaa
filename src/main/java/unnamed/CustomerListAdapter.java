/*
 * Feeds the customer list: customers is the full list, fixed at construction, and shownCustomers
 * the filtered view that the list positions refer to. A filter run builds a new list from
 * customers and publishes it as shownCustomers, then notifies the list view. Each row shows a
 * customer's name and address string.
 */
package unnamed;

import abs.la.R;
import abs.la.dao.Customer;

import android.app.Activity;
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
 * Lists the web user's customers with their addresses and filters them by name.
 */
public class CustomerListAdapter extends BaseAdapter implements Filterable {

    /**
     * Never replaced, so every filter run searches the same full list.
     */
    private final List<Customer> customers;
    /**
     * The same list object as customers until a filter publishes its result.
     */
    private List<Customer> shownCustomers;
    private final LayoutInflater inflater;

    public CustomerListAdapter(Activity parentActivity, List<Customer> customers) {
        this.customers = customers;
        this.shownCustomers = customers;
        this.inflater = parentActivity.getLayoutInflater();
    }

    /**
     * A position past the end of the shown list gives null rather than an exception.
     */
    public Customer getCustomer(int position) {
        return position < shownCustomers.size() ? shownCustomers.get(position) : null;
    }

    @Override
    public int getCount() {
        return shownCustomers.size();
    }

    @Override
    public Object getItem(int position) {
        return getCustomer(position);
    }

    @Override
    public long getItemId(int position) {
        // The customer id, so the row keeps its id when filtering moves it.
        return shownCustomers.get(position).getCustomerId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; both text fields are set again, so no old values remain.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_customers, parent, false);
        }
        Customer customer = shownCustomers.get(position);
        ((TextView) convertView.findViewById(R.id.customerName)).setText(customer.getCustomerName());
        ((TextView) convertView.findViewById(R.id.customerAddress)).setText(customer.getCustomerAddressString());
        return convertView;
    }

    /**
     * Keeps the customers whose name contains the query, ignoring case; a null or empty query
     * shows them all.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Customer> found = new ArrayList<>();
                for (Customer customer : customers) {
                    // Only the customer name is searched, not the address; a name "North Clinic"
                    // matches the query "CLIN".
                    if (constraint == null || customer.getCustomerName().toLowerCase()
                            .contains(constraint.toString().toLowerCase())) {
                        found.add(customer);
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
                // Only shownCustomers changes; the full list stays for the next query.
                shownCustomers = (List<Customer>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
