/*
 * Maintains the links between web users and customers through ORMLite and can remove every link
 * row that belongs to one web user.
 */
package abs.la.db;

import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.WebUser;
import abs.la.dao.WebUserCustomer;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import unnamed.AppLog;

public class WebUserCustomerDBManager extends LaBaseDaoImpl<WebUserCustomer, Long> {

    public WebUserCustomerDBManager(ConnectionSource connectionSource, Class<WebUserCustomer> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public WebUserCustomerDBManager(Class<WebUserCustomer> dataClass) throws SQLException {
        super(dataClass);
    }

    public void deleteWebUserCustomers(final WebUser webUser) {
        try {
            // Rows are found through the webuser_id foreign column. The delete runs only when at
            // least one row exists. A failure is logged rather than thrown, so the caller cannot
            // tell whether the rows were removed.
            List<WebUserCustomer> result = queryForEq("webuser_id", webUser);
            if (result != null && result.size() > 0) {
                delete(result);
            }
        } catch (SQLException ex) {
            AppLog.logError("WebUserCustomerDBManager", ex.getMessage(), ex);
        }
    }
}
