/*
 * Manages the department assignments of web users through ORMLite: it counts the assignments a
 * user holds for one customer and deletes all of a user's assignments.
 */
package abs.la.db;

import abs.la.dao.Customer;
import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.WebUser;
import abs.la.dao.WebUserDepartment;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import unnamed.AppLog;

public class WebUserDepartmentDBManager
		extends LaBaseDaoImpl<WebUserDepartment, Long> {

	public WebUserDepartmentDBManager(ConnectionSource connectionSource, Class<WebUserDepartment> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	public WebUserDepartmentDBManager(Class<WebUserDepartment> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * get number of departments for customer and web user
	 * 
	 * @param webUser
	 * @param customer
	 */
	public long countWebUserDepartments(WebUser webUser, Customer customer) throws SQLException {
		// The web user is matched as a foreign object but the customer by its raw id value. All
		// matching rows are loaded just to count them, and the size is widened to long.
		final List<WebUserDepartment> departments = queryBuilder().where().eq("webuser_id", webUser)
				.and().eq("customer_id", customer.getCustomerId()).query();
		return departments == null ? 0L : departments.size();
	}

	public void deleteWebUserDepartments(final WebUser webUser) {
		try {
			// The delete runs only when rows exist; errors are logged, not thrown.
			List<WebUserDepartment> result = queryForEq("webuser_id", webUser);
			if (result != null && result.size() > 0) {
				delete(result);
			}
		} catch (SQLException ex) {
			AppLog.logError("WebUserDepartmentDBManager", ex.getMessage(), ex);
		}
	}
}
