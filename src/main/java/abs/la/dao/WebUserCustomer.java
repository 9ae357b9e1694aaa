package abs.la.dao;

import abs.la.db.WebUserCustomerDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 *	This represents a WebUser to Customer mapping.
 */
@DatabaseTable(tableName = "WebUserCustomer" , daoClass = WebUserCustomerDBManager.class)
public class WebUserCustomer {
	
	/**
	 * This is the same foreign-key column name that WebUserDepartment uses for its link to
	 * WebUser.
	 */
	public static final String COLUMN_NAME_WEBUSER = "webuser_id";
		
	/**
	 * Left at 0, the id is assigned by the database. A non-zero id set before insert is stored as
	 * given.
	 */
	@DatabaseField(generatedId = true , allowGeneratedIdInsert = true , dataType = DataType.LONG , canBeNull = false)
	private long id;
	
	@DatabaseField(dataType = DataType.LONG , canBeNull = false)
	private long importedTimestamp;
	
	/**
	 * Only the user's id is stored in this column, and it must be set before insert. Reads load
	 * the full WebUser. The column definition asks the database to delete these rows when the user
	 * is deleted.
	 */
	@DatabaseField(foreign = true, columnName = COLUMN_NAME_WEBUSER, canBeNull = false,
			foreignAutoRefresh = true ,
			columnDefinition = "long references WebUser(webUserId) on delete cascade")
	private WebUser webUser;
	
	/**
	 * This is a plain number, not a foreign link, so no Customer is loaded with the row.
	 */
	@DatabaseField(dataType = DataType.LONG,canBeNull = false)
	private long customerId;

	/**
	 * @return the customerId
	 */
	public long getCustomerId() {
		return customerId;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the importedTimestamp
	 */
	public long getImportedTimestamp() {
		return importedTimestamp;
	}

	/**
	 * @return the webUser
	 */
	public WebUser getWebUser() {
		return webUser;
	}

	/**
	 * @param customerId the customerId to set
	 */
	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @param importedTimestamp the importedTimestamp to set
	 */
	public void setImportedTimestamp(long importedTimestamp) {
		this.importedTimestamp = importedTimestamp;
	}

	/**
	 * @param webUser the webUser to set
	 */
	public void setWebUser(WebUser webUser) {
		this.webUser = webUser;
	}
	

}
