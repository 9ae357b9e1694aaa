/*
 * Maps a table of string name/value properties through ORMLite, with the name column as primary
 * key so each name holds at most one value.
 */
package abs.la.dao;

import abs.la.db.LastUserPropertiesDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * LastUserPropertiesDBManager is declared as the DAO class, so ORMLite's DaoManager hands out that
 * class for this entity.
 */
@DatabaseTable(daoClass = LastUserPropertiesDBManager.class, tableName = "LastUserProperties")
public class LastUserProperties {

    public static final String LASTUSERNAME = "lastusername";
    public static final String LASTPASSWORD = "lastpassword";
    public static final String REMEMBERME = "rememberme";
    public static final String SHOULDLOGINONLINE = "shouldloginonline";

    public static final String NO = "N";
    public static final String YES = "Y";

    /**
     * The column names are kept as constants, so queries can use the same strings as the field
     * annotations.
     */
    public static final String COLUMN_NAME_PROPERTYNAME = "propertyName";
    public static final String COLUMN_NAME_PROPERTYVALUE = "propertyValue";



    /**
     * id = true makes the name the primary key, so createOrUpdate with an existing name replaces
     * its stored value.
     */
    @DatabaseField(columnName = COLUMN_NAME_PROPERTYNAME, id = true, canBeNull = true, dataType = DataType.STRING)
    String propertyName;

    @DatabaseField(columnName = COLUMN_NAME_PROPERTYVALUE, canBeNull = true, dataType = DataType.STRING)
    String propertyValue;

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
}
