/*
 * Finds the customers linked to a web user in two queries: it reads the link rows carrying the
 * user's id, collects their customer ids, then loads the customers whose customerId is in that
 * list.
 */
package abs.la.db;

import abs.la.dao.Customer;
import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.WebUser;
import abs.la.dao.WebUserCustomer;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.AppLog;

public class CustomerDBManager extends LaBaseDaoImpl<Customer,Long> {

    public CustomerDBManager(Class<Customer> dataClass) throws SQLException {
        super(dataClass);
    }

    public CustomerDBManager(ConnectionSource connectionSource, Class<Customer> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Any failure, including a null webUser or the list cast failing, is logged and null is
     * returned instead of a list.
     */
    public List<Customer> getCustomersForWebUser(WebUser webUser) {
        List<Customer> customers = null;

        try {
            QueryBuilder webUserCustomerQB = DatabaseHelper.getInstance().getWebUserCustomerDbManager().queryBuilder();
            webUserCustomerQB.where().eq("webuser_id", webUser.getWebUserId());
            ArrayList<WebUserCustomer> webUserCustomers = (ArrayList) webUserCustomerQB.query();
            Iterator iterator = webUserCustomers.iterator();
            ArrayList<Long> customerIds = new ArrayList<Long>();
            while (iterator.hasNext()) {
                WebUserCustomer webUserCustomer = (WebUserCustomer) iterator.next();
                customerIds.add(webUserCustomer.getCustomerId());
            }

            QueryBuilder<Customer, Long> customerQB = queryBuilder();
            // The IN clause returns each customer once even when duplicate link rows put its id in
            // the list more than once.
            customerQB.where().in("customerId", customerIds);
            customers = customerQB.query();

        } catch (Exception e) {
            AppLog.logError("CustomerDBManager", e.getMessage(), e);
        }

        return customers;
    }
}
