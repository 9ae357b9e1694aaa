/*
 * Maps one named property to a short string value in the Global table, one row per name. The
 * PROPERTY_* constants are the property names, and the COLUMN_* constants let queries refer to the
 * two columns by name.
 */
package abs.la.dao;

import abs.la.db.GlobalDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = GlobalDBManager.class, tableName = "Global")
public class Global {

	/**
	 * These must stay equal to the columnName values below, or queries built with them will miss
	 * the columns.
	 */
	public static final String COLUMN_PROPERTY_NAME = "propertyName";
	public static final String COLUMN_PROPERTY_VALUE = "propertyValue";
	public static final String PROPERTY_LAST_CUSTOMER = "lastCustomer";
	public static final String PROPERTY_LAST_LOGGEDIN_WEBUSER = "lastLoggedInWebUser";
	public static final String PROPERTY_LAST_PREPAREDCUSTOMER = "lastPreparedCustomer";
	public static final String PROPERTY_LAST_SELECTED_CONSUMPTIONPOINT = "lastSelectedConsumptionPoint";
	/**
	 * ORMLite generates this key on insert, so callers look rows up by property name instead.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG, generatedId = true)
	private long id;
	/**
	 * Names are unique, so inserting a second row with an existing name fails. An existing
	 * property is changed by updating its row.
	 */
	@DatabaseField(canBeNull = false, columnName = COLUMN_PROPERTY_NAME, dataType = DataType.STRING, unique = true, width = 30)
	private String propertyName;
	/**
	 * The value may be null, and it is declared with width 10.
	 */
	@DatabaseField(canBeNull = true, columnName = COLUMN_PROPERTY_VALUE, dataType = DataType.STRING, width = 10)
	private String propertyValue;

	public long getId() {
		return id;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
