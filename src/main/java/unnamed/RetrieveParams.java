/*
 * Holds the customer whose data is to be retrieved. The value is fixed once the object is
 * constructed.
 */
package unnamed;

import abs.la.dao.Customer;

import android.app.Activity;

/**
 * The customer whose work InventoryRetrieveTask prepares.
 */
public class RetrieveParams {
    private final Customer customer;

    public RetrieveParams(Customer customer, Activity activity) {
        this.customer = customer;
    }

    public Customer getCustomer() {
        return customer;
    }
}
