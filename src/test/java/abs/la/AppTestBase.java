package abs.la;

import abs.la.dao.Customer;
import abs.la.db.DatabaseHelper;

import com.j256.ormlite.dao.DaoManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric makes a new LinenAssistantApp (and data folder) for every test, but the app's
 * statics live on: the database helper is let go after each test so the next app opens its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @After
    public void releaseStatics() {
        DatabaseHelper.getInstance().close();
        DatabaseHelper.getInstance().releaseHelper();
        DaoManager.clearCache();
        LinenAssistantApp.setDevicePreferences(null);
    }

    protected static Customer customer(long id) {
        Customer customer = new Customer();
        customer.setCustomerId(id);
        customer.setCustomerNumber(id);
        customer.setCustomerName("Customer " + id);
        customer.setCustomerAddressString("Street " + id);
        DatabaseHelper.getInstance().getCustomerDbManager().create(customer);
        return customer;
    }
}
