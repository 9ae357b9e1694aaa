/*
 * Reads stored last-user property values, keyed by a string id, through ORMLite's queryForId.
 */
package abs.la.db;

import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.LastUserProperties;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class LastUserPropertiesDBManager extends LaBaseDaoImpl<LastUserProperties, String> {

    public LastUserPropertiesDBManager(ConnectionSource connectionSource, Class<LastUserProperties> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public LastUserPropertiesDBManager(Class<LastUserProperties> dataClass) throws SQLException {
        super(dataClass);
    }

    public String getPropertyValue(String propertyId){
        // The lookup goes through the DatabaseHelper singleton's manager rather than this
        // instance. An unknown id gives null, not an exception.
        LastUserProperties properties = DatabaseHelper.getInstance().getLastUserPropertiesDbManager().queryForId(propertyId);
        if(properties != null) return properties.getPropertyValue();
        return null;
    }
}
