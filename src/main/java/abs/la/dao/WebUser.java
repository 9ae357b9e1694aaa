package abs.la.dao;

import abs.la.db.WebUserDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Web user that can log into the LA application.
 */
@DatabaseTable(tableName = "WebUser" , daoClass = WebUserDBManager.class)
public class WebUser implements Serializable{

	/**
	 * Column names are kept as constants so queries can refer to them. Renaming the value renames
	 * the database column.
	 */
	public static final String COLUMN_NAME_WEBUSERID = "webUserId";
	
	/**
	 * Queries by user name refer to this column name. The value must stay in step with the stored
	 * schema.
	 */
	public static final String COLUMN_NAME_WEBUSER_USERNAME = "username";
	
	/**
	 * This is the primary key, and it is not generated. The caller must set it before the row is
	 * created, and two users with the same id map to one row.
	 */
	@DatabaseField( columnName = COLUMN_NAME_WEBUSERID, id = true, dataType = DataType.LONG, canBeNull = false)
	private long webUserId;
	
	@DatabaseField(dataType = DataType.STRING , canBeNull = false , columnName = COLUMN_NAME_WEBUSER_USERNAME)
	private String username;
	
	@DatabaseField(dataType = DataType.STRING , canBeNull = false)
	private String laundryCode;
	
	@DatabaseField(dataType = DataType.STRING , canBeNull = false)
	private String plantCode;
	
	/**
	 * This is one of the few columns with no not-null constraint, so stored rows may hold null
	 * here.
	 */
	@DatabaseField(dataType = DataType.STRING)
	private String absSoluteVersion;
	
	/**
	 * The field is a primitive long, so in memory it holds 0 where no value was set.
	 */
	@DatabaseField(dataType = DataType.LONG )
	private long orderAppGraceTime;
	
	/**
	 * The length is kept as text, not as a number. Callers must parse it before doing arithmetic
	 * with it.
	 */
	@DatabaseField(dataType = DataType.STRING)
	private String idCodeLength;
	
	@DatabaseField(dataType = DataType.STRING , canBeNull = false)
	private String linenAssistantVersion;
	
	/**
	 * The access flags are primitive booleans stored as not-null columns. A user built without
	 * setting them is saved with false.
	 */
	@DatabaseField(dataType = DataType.BOOLEAN , canBeNull = false)
	private boolean accessGarments;
	
	@DatabaseField(dataType = DataType.BOOLEAN , canBeNull = false)
	private boolean accessNonGarments;
	
	@DatabaseField(dataType = DataType.BOOLEAN , canBeNull = false)
	private boolean accessSalesItems;
	
	@DatabaseField(dataType = DataType.BOOLEAN , canBeNull = false)
	private boolean allowRememberCredentials;
	
	@DatabaseField(dataType = DataType.LONG , canBeNull = false)
	private long lastLogonTimestamp;
	
	/**
	 * This column allows null, but the field is a primitive, so in memory it reads as false when
	 * no value was set.
	 */
	@DatabaseField(dataType = DataType.BOOLEAN)
	private boolean shipmentScanCheckModule;
	
	@DatabaseField(dataType = DataType.STRING , canBeNull = false)
	private String pdaSettingsPassword;
	
	@DatabaseField(dataType = DataType.STRING)
	private String custServiceEmail;
	
	@DatabaseField(dataType = DataType.STRING)
	private String custServicePhone;
	
	/**
	 * The three lists below have no column mapping. They are never loaded with the row and stay
	 * null until set.
	 */
	private ArrayList<WebUserDepartment> departments;	
	
	/**
	 * The class is Serializable, so every element in these lists must be Serializable too.
	 * Otherwise serializing a user fails.
	 */
	private ArrayList<Customer> customers;	
	
	private List<UHFTagFilter> uhfTagFilters;

	/**
	 * @return the absSoluteVersion
	 */
	public String getAbsSoluteVersion() {
		return absSoluteVersion;
	}

	/**
	 * @return the custServiceEmail
	 */
	public String getCustServiceEmail() {
		return custServiceEmail;
	}

	/**
	 * @return the custServicePhone
	 */
	public String getCustServicePhone() {
		return custServicePhone;
	}

	/**
	 * @return the customers
	 */
	public ArrayList<Customer> getCustomers() {
		// This returns the list held by this object, not a copy. Changes made through it change
		// this user, and it is null until set.
		return customers;
	}

	/**
	 * @return the departments
	 */
	public ArrayList<WebUserDepartment> getDepartments() {
		// This returns the held list itself, which is null until setDepartments is called.
		return departments;
	}

	/**
	 * @return the idCodeLength
	 */
	public String getIdCodeLength() {
		return idCodeLength;
	}

	/**
	 * @return the lastLogonTimestamp
	 */
	public long getLastLogonTimestamp() {
		return lastLogonTimestamp;
	}

	/**
	 * @return the laundryCode
	 */
	public String getLaundryCode() {
		return laundryCode;
	}

	/**
	 * @return the linenAssistantVersion
	 */
	public String getLinenAssistantVersion() {
		return linenAssistantVersion;
	}

	/**
	 * @return the orderAppGraceTime
	 */
	public long getOrderAppGraceTime() {
		return orderAppGraceTime;
	}

	/**
	 * @return the pdaSettingsPassword
	 */
	public String getPdaSettingsPassword() {
		return pdaSettingsPassword;
	}

	/**
	 * @return the plantCode
	 */
	public String getPlantCode() {
		return plantCode;
	}

	/**
	 * @return the uhfTagFilters
	 */
	public List<UHFTagFilter> getUhfTagFilters() {
		// This returns the held list itself, which is null until setUhfTagFilters is called.
		return uhfTagFilters;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the webUserId
	 */
	public long getWebUserId() {
		return webUserId;
	}

	/**
	 * @return the accessGarments
	 */
	public boolean isAccessGarments() {
		return accessGarments;
	}

	/**
	 * @return the accessNonGarments
	 */
	public boolean isAccessNonGarments() {
		return accessNonGarments;
	}

	/**
	 * @return the accessSalesItems
	 */
	public boolean isAccessSalesItems() {
		return accessSalesItems;
	}

	/**
	 * @return the allowRememberCredentials
	 */
	public boolean isAllowRememberCredentials() {
		return allowRememberCredentials;
	}

	/**
	 * @return the shipmentScanCheckModule
	 */
	public boolean isShipmentScanCheckModule() {
		return shipmentScanCheckModule;
	}

	/**
	 * @param absSoluteVersion the absSoluteVersion to set
	 */
	public void setAbsSoluteVersion(String absSoluteVersion) {
		this.absSoluteVersion = absSoluteVersion;
	}

	/**
	 * @param accessGarments the accessGarments to set
	 */
	public void setAccessGarments(boolean accessGarments) {
		this.accessGarments = accessGarments;
	}

	/**
	 * @param accessNonGarments the accessNonGarments to set
	 */
	public void setAccessNonGarments(boolean accessNonGarments) {
		this.accessNonGarments = accessNonGarments;
	}

	/**
	 * @param accessSalesItems the accessSalesItems to set
	 */
	public void setAccessSalesItems(boolean accessSalesItems) {
		this.accessSalesItems = accessSalesItems;
	}

	/**
	 * @param allowRememberCredentials the allowRememberCredentials to set
	 */
	public void setAllowRememberCredentials(boolean allowRememberCredentials) {
		this.allowRememberCredentials = allowRememberCredentials;
	}

	/**
	 * @param custServiceEmail the custServiceEmail to set
	 */
	public void setCustServiceEmail(String custServiceEmail) {
		this.custServiceEmail = custServiceEmail;
	}

	/**
	 * @param custServicePhone the custServicePhone to set
	 */
	public void setCustServicePhone(String custServicePhone) {
		this.custServicePhone = custServicePhone;
	}

	/**
	 * @param customers the customers to set
	 */
	public void setCustomers(ArrayList<Customer> customers) {
		this.customers = customers;
	}

	/**
	 * @param departments the departments to set
	 */
	public void setDepartments(ArrayList<WebUserDepartment> departments) {
		this.departments = departments;
	}

	/**
	 * @param idCodeLength the idCodeLength to set
	 */
	public void setIdCodeLength(String idCodeLength) {
		this.idCodeLength = idCodeLength;
	}

	/**
	 * @param lastLogonTimestamp the lastLogonTimestamp to set
	 */
	public void setLastLogonTimestamp(long lastLogonTimestamp) {
		this.lastLogonTimestamp = lastLogonTimestamp;
	}

	/**
	 * @param laundryCode the laundryCode to set
	 */
	public void setLaundryCode(String laundryCode) {
		this.laundryCode = laundryCode;
	}

	/**
	 * @param linenAssistantVersion the linenAssistantVersion to set
	 */
	public void setLinenAssistantVersion(String linenAssistantVersion) {
		this.linenAssistantVersion = linenAssistantVersion;
	}

	/**
	 * @param orderAppGraceTime the orderAppGraceTime to set
	 */
	public void setOrderAppGraceTime(long orderAppGraceTime) {
		this.orderAppGraceTime = orderAppGraceTime;
	}

	/**
	 * @param pdaSettingsPassword the pdaSettingsPassword to set
	 */
	public void setPdaSettingsPassword(String pdaSettingsPassword) {
		this.pdaSettingsPassword = pdaSettingsPassword;
	}

	/**
	 * @param plantCode the plantCode to set
	 */
	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	/**
	 * @param shipmentScanCheckModule the shipmentScanCheckModule to set
	 */
	public void setShipmentScanCheckModule(boolean shipmentScanCheckModule) {
		this.shipmentScanCheckModule = shipmentScanCheckModule;
	}

	/**
	 * @param uhfTagFilters the uhfTagFilters to set
	 */
	public void setUhfTagFilters(List<UHFTagFilter> uhfTagFilters) {
		this.uhfTagFilters = uhfTagFilters;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @param webUserId the webUserId to set
	 */
	public void setWebUserId(long webUserId) {
		// The id is the primary key. Changing it on a stored user makes later updates and deletes
		// target the row with the new id.
		this.webUserId = webUserId;
	}

}
