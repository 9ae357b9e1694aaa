/*
 * Looks up rows of the Global table by their propertyName column through ORMLite, on top of the
 * shared LaBaseDaoImpl base. queryForPropertyValue builds on queryForProperty and turns a missing
 * row into a marker string, so callers get a value back instead of an exception.
 */
package abs.la.db;

import abs.la.dao.Global;
import abs.la.dao.LaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import unnamed.AppLog;

public class GlobalDBManager extends LaBaseDaoImpl<Global, Long> {

	public GlobalDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Global.class);
	}

	public GlobalDBManager(Class<Global> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Returns the first row whose propertyName equals the argument, or null when none matches or
	 * the query fails; errors are logged, not thrown.
	 */
	public Global queryForProperty(String property_name) {
		Global ret = null;
		try {
			QueryBuilder<Global, Long> lFlatQuery = queryBuilder();
			Where<Global, Long> lWhere = lFlatQuery.where();
			lWhere.eq("propertyName", property_name);
			ret = lFlatQuery.queryForFirst();
		} catch (Exception e) {
			AppLog.logError(GlobalDBManager.class.getName(), "", e);
		}
		return ret;
	}

	public String queryForPropertyValue(String property_name) {
		Global global = null;

		try {
			global = queryForProperty(property_name);
		} catch (Exception e) {
			AppLog.logError(GlobalDBManager.class.getName(), "", e);
		}

		// A missing row and a failed query both end here as the string "-1"; a row that exists but
		// holds a null value still returns null.
		return global != null ? global.getPropertyValue() : "-1";
	}
}
