/*
 * Gives LogDb rows the generic DAO behaviour of LaBaseDaoImpl with Long keys, adding only
 * constructors that pass on either a connection source or the entity class.
 */
package abs.la.db;

import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.LogDb;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class LogDbManager extends LaBaseDaoImpl<LogDb, Long> {

	public LogDbManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, LogDb.class);
	}

	public LogDbManager(Class<LogDb> dataClass) throws SQLException {
		super(dataClass);
	}

}
