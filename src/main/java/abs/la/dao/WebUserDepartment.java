package abs.la.dao;

import abs.la.db.WebUserDepartmentDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;

/**
 *This represents the departments and customers assigned to a Web User.
 */
@DatabaseTable(tableName = "WebUserDepartment", daoClass = WebUserDepartmentDBManager.class)
public class WebUserDepartment implements Serializable{
	
	/**
	 * Queries select departments by customer through this column name.
	 */
	public static final String COLUMN_NAME_CUSTOMER = "customer_id";
	
	public static final String COLUMN_NAME_WEBUSER = "webuser_id";
		
	/**
	 * Left at 0, the id is assigned by the database. A non-zero id set before insert is kept.
	 */
	@DatabaseField(generatedId = true , allowGeneratedIdInsert = true , dataType = DataType.LONG , canBeNull = false)
	private long id;
	
	@DatabaseField(dataType = DataType.LONG , canBeNull = false)
	private long importedTimestamp;
	
	/**
	 * This link is required. Rows built from SOAP data have no user until setWebUser is called,
	 * and saving them earlier breaks the not-null rule.
	 */
	@DatabaseField(foreign = true, columnName = COLUMN_NAME_WEBUSER, canBeNull = false,
			foreignAutoRefresh = true ,
			columnDefinition = "long references WebUser(webUserId) on delete cascade")
	private WebUser webUser;
	
	/**
	 * This stores the customer's id as a plain number. No Customer object is loaded.
	 */
	@DatabaseField(dataType = DataType.LONG , columnName = COLUMN_NAME_CUSTOMER , canBeNull = false)
	private long customerId;
	
	@DatabaseField(dataType = DataType.LONG,canBeNull = false)
	private long departmentId;
	
	
	
	/**
	 * Create a new {@link WebUserDepartment} from SOAP result.
	 * @param object the raw SOAP object.
	 * @return returns the newly created WebUserDepartment object
	 */
	public static WebUserDepartment getDTOFromSoap(SoapObject object) {
		// Only the department and customer ids and the import time are filled. The id is left at 0
		// so the database assigns one, and webUser stays null.
		WebUserDepartment webUserDepartment = new WebUserDepartment();
		webUserDepartment.setDepartmentId(CommonUtils.getLongAttribute(object, "DI"));
		webUserDepartment.setCustomerId(CommonUtils.getLongAttribute(object, "CU"));
		// The import time is the moment of parsing, in milliseconds since the epoch.
		webUserDepartment.setImportedTimestamp(System.currentTimeMillis());
		return webUserDepartment;
	}

	/**
	 * @return the customerId
	 */
	public long getCustomerId() {
		return customerId;
	}

	/**
	 * @return the department Id
	 */
	public long getDepartmentId() {
		return departmentId;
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
	 * @param departmentId the departmentId to set
	 */
	public void setDepartmentId(long departmentId) {
		this.departmentId = departmentId;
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
