/*
 * Provides generic DAO access to RepScheduleDay rows with Long keys through LaBaseDaoImpl. It adds
 * nothing beyond two constructors: one taking a connection source and one taking only the entity
 * class.
 */
package abs.la.db;

import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.RepScheduleDay;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class RepScheduleDayDBManager extends LaBaseDaoImpl<RepScheduleDay, Long> {

	public RepScheduleDayDBManager(ConnectionSource connectionSource, Class<RepScheduleDay> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	public RepScheduleDayDBManager(Class<RepScheduleDay> dataClass) throws SQLException {
		super(dataClass);
	}

}
