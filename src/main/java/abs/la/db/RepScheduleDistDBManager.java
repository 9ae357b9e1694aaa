/*
 * Provides generic DAO access to RepScheduleDist rows with Long keys through LaBaseDaoImpl. It
 * adds nothing beyond two constructors: one taking a connection source and one taking only the
 * entity class.
 */
package abs.la.db;

import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.RepScheduleDist;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class RepScheduleDistDBManager extends LaBaseDaoImpl<RepScheduleDist, Long> {

	public RepScheduleDistDBManager(ConnectionSource connectionSource, Class<RepScheduleDist> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	public RepScheduleDistDBManager(Class<RepScheduleDist> dataClass) throws SQLException {
		super(dataClass);
	}

}
