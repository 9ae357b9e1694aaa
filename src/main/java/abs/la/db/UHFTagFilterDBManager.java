/*
 * Gives ORMLite data access to UHF tag filter records and adds no queries of its own; one
 * constructor takes a connection source and the other only the entity class.
 */
package abs.la.db;

import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.UHFTagFilter;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class UHFTagFilterDBManager extends LaBaseDaoImpl<UHFTagFilter, Long> {

	public UHFTagFilterDBManager(ConnectionSource connectionSource, Class<UHFTagFilter> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public UHFTagFilterDBManager(Class<UHFTagFilter> dataClass) throws SQLException {
		super(dataClass);
	}
}
