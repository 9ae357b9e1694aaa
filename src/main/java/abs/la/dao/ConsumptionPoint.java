/*
 * Holds a customer's consumption point, keyed by the server's id rather than a generated one.
 * getDTOFromSoap reads the point from a SOAP response, gives it an id-only Customer and stamps the
 * import time. Equality and hash code use the id alone, so copies of one point from different
 * sources match in collections. progressStatus is the only field not stored in the database.
 */
package abs.la.dao;

import abs.la.db.ConsumptionPointDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;

/**
 * A consumption point (a place in a department) of a customer, stored in table ConsumptionPoint.
 * Deleting the customer deletes the row.
 */
@DatabaseTable(tableName = "ConsumptionPoint", daoClass = ConsumptionPointDBManager.class)
public class ConsumptionPoint implements Serializable {

	/**
	 * id = true makes the value from the CI attribute the primary key; no id is generated.
	 */
	@DatabaseField(columnName = "consumptionPointId", id = true, canBeNull = false, dataType = DataType.LONG)
	private long consumptionPointId;

	/**
	 * Queries load the full customer through foreignAutoRefresh, while getDTOFromSoap sets only
	 * the customer id.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "long references Customer(customerId) on delete cascade", columnName = "customer_id", foreign = true, foreignAutoRefresh = true)
	private Customer customer;

	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long departmentId;

	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long departmentNumber;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	private String departmentName;

	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long consPointNumber;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	private String consPointName;

	@DatabaseField(columnName = "scanIDcode", canBeNull = true, dataType = DataType.STRING)
	private String scanIDCode;

	/**
	 * The column name differs from the field name.
	 */
	@DatabaseField(columnName = "isBulkDepartmentYN", canBeNull = false, dataType = DataType.BOOLEAN)
	private boolean bulkDepartmentYN;

	/**
	 * Milliseconds since the epoch, taken when getDTOFromSoap parses the point.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long importedTimestamp;

	/**
	 * Not stored: the screens set it from the point's ConsPointStatus.
	 */
	private long progressStatus;

	public ConsumptionPoint() {
	}

	/**
	 * Also used by ConsPointProduct.getDTOFromSoap to build a reference that carries only the id.
	 */
	public ConsumptionPoint(long consumptionPointId) {
		this.consumptionPointId = consumptionPointId;
	}

	public static ConsumptionPoint getDTOFromSoap(SoapObject response) {
		ConsumptionPoint cp = new ConsumptionPoint(CommonUtils.getLongAttribute(response, "CI"));
		Customer customer = new Customer();
		customer.setCustomerId(CommonUtils.getLongAttribute(response, "CU"));
		cp.setCustomer(customer);
		cp.setDepartmentId(CommonUtils.getLongAttribute(response, "DI"));
		cp.setDepartmentNumber(CommonUtils.getLongAttribute(response, "DNO"));
		cp.setDepartmentName(CommonUtils.getStringAttribute(response, "DN"));
		cp.setConsPointNumber(CommonUtils.getLongAttribute(response, "CNO"));
		cp.setConsPointName(CommonUtils.getStringAttribute(response, "CN"));
		cp.setScanIDCode(CommonUtils.getStringAttribute(response, "SC"));
		cp.setBulkDepartmentYN(CommonUtils.getBooleanAttribute(response, "BD"));
		// The time of parsing on the device, not a value from the response.
		cp.setImportedTimestamp(System.currentTimeMillis());
		return cp;
	}

	/**
	 * Only the id is compared, so two points with the same id but different names are equal.
	 * getClass rather than instanceof means a subclass instance never equals a ConsumptionPoint.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return consumptionPointId == ((ConsumptionPoint) obj).consumptionPointId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR of its halves; id 5 gives 5 ^ 0 = 5, plus 31 =
		// 36. It agrees with equals because both use only the id.
		return 31 + (int) (consumptionPointId ^ (consumptionPointId >>> 32));
	}

	public long getConsumptionPointId() {
		return consumptionPointId;
	}

	/**
	 * Changing the id changes equals and hashCode, so a point should not be re-keyed while it sits
	 * in a hash-based collection.
	 */
	public void setConsumptionPointId(long consumptionPointId) {
		this.consumptionPointId = consumptionPointId;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public long getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(long departmentId) {
		this.departmentId = departmentId;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public long getConsPointNumber() {
		return consPointNumber;
	}

	public void setConsPointNumber(long consPointNumber) {
		this.consPointNumber = consPointNumber;
	}

	public String getConsPointName() {
		return consPointName;
	}

	public void setConsPointName(String consPointName) {
		this.consPointName = consPointName;
	}

	public String getScanIDCode() {
		return scanIDCode;
	}

	public void setScanIDCode(String scanIDCode) {
		this.scanIDCode = scanIDCode;
	}

	public boolean isBulkDepartmentYN() {
		return bulkDepartmentYN;
	}

	public void setBulkDepartmentYN(boolean bulkDepartmentYN) {
		this.bulkDepartmentYN = bulkDepartmentYN;
	}

	public long getImportedTimestamp() {
		return importedTimestamp;
	}

	public void setImportedTimestamp(long importedTimestamp) {
		this.importedTimestamp = importedTimestamp;
	}

	public long getProgressStatus() {
		return progressStatus;
	}

	public void setProgressStatus(long progressStatus) {
		this.progressStatus = progressStatus;
	}
}
