/*
 * Loads the device preferences record from its table, treating the first row returned by
 * queryForAll as the device's settings.
 */
package abs.la.db;

import abs.la.dao.DevicePreferences;
import abs.la.dao.LaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import unnamed.AppLog;

public class DevicePreferencesDBManager extends LaBaseDaoImpl<DevicePreferences, Long> {

    public DevicePreferencesDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, DevicePreferences.class);
    }

    public DevicePreferencesDBManager(Class<DevicePreferences> dataClass) throws SQLException {
        super(dataClass);
    }

    public DevicePreferences getDevicePreferences() {
        DevicePreferences dp = null;
        try {
            List<DevicePreferences> pps = queryForAll();
            // An empty table or a logged exception leaves the result null, so callers must handle
            // null; rows after the first are ignored.
            if (pps != null && pps.size() > 0) {
                dp = pps.get(0);
            }
        } catch (Exception e) {
            AppLog.logError(DevicePreferencesDBManager.class.getName(), "exception during getDevicePreferences", e);
        }
        return dp;
    }
}
