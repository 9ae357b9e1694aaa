/*
 * Records one scan as an ORMLite row. A row holds the scanned id code, the scan time, the
 * customer, an optional consumption point, a transaction type, a product id, an optional day count
 * and an export status. The column-name constants give queries the names ORMLite uses. STATUS_NEW
 * and STATUS_EXPORTED are the values kept in exportStatus. Equality and hashing look at four
 * fields only and ignore the generated id.
 */
package abs.la.dao;

import abs.la.db.ScanTransactionDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ScanTransaction", daoClass = ScanTransactionDBManager.class)
public class ScanTransaction {
	/**
	 * A new object starts at 0, which is STATUS_NEW, until setExportStatus changes it.
	 */
	public static final int STATUS_NEW = 0;
	public static final int STATUS_EXPORTED = 1;

	/**
	 * Fields without a columnName get columns named after the field, and the constants for those
	 * fields spell the same names. COLUMN_NAME_SCAN_TIMESTAMP and COLUMN_NAME_SCANTIMESTAMP both
	 * hold "scanTimestamp" and name the same column.
	 */
	public static final String COLUMN_NAME_SCAN_TIMESTAMP = "scanTimestamp";
	public static final String COLUMN_NAME_IDCODE = "idCode";
	public static final String COLUMN_NAME_CUSTOMER = "customer_id";
	public static final String COLUMN_NAME_CONSUMPTIONPOINT = "consumptionpoint_id";
	public static final String COLUMN_NAME_TRANSACTIONTYPE = "transactionType";
	public static final String COLUMN_NAME_CUSTOMERPRODUCT = "customerProductId";
	public static final String COLUMN_NAME_EXPORTSTATUS = "exportStatus";
	public static final String COLUMN_NAME_SCANTIMESTAMP = "scanTimestamp";
	public static final String COLUMN_NAME_DAYS = "days";

	/**
	 * If id is left at 0, ORMLite has the database generate it on insert. allowGeneratedIdInsert
	 * lets a non-zero id set through setId be inserted as given.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true, canBeNull = false, dataType = DataType.LONG)
	private long id;

	@DatabaseField(dataType = DataType.STRING, canBeNull = false)
	private String idCode;

	@DatabaseField(columnName = COLUMN_NAME_SCANTIMESTAMP, canBeNull = false, dataType = DataType.LONG)
	private long scanTimestamp;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_CUSTOMER, canBeNull = false, columnDefinition = "long references Customer(customerId) on delete cascade")
	private Customer customer;

	/**
	 * Unlike customer, this link may be null, and a cascade delete from ConsumptionPoint is
	 * declared for it.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_CONSUMPTIONPOINT, canBeNull = true, columnDefinition = "long references ConsumptionPoint(consumptionPointId) on delete cascade")
	private ConsumptionPoint consumptionPoint;

	@DatabaseField(dataType = DataType.SHORT, canBeNull = false)
	private short transactionType;

	@DatabaseField(dataType = DataType.LONG, canBeNull = true)
	private long customerProductId;

	// has this transaction been exported to the server
	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
	private int exportStatus;

	/**
	 * Integer rather than int, so the column can hold null when no day count is set.
	 */
	@DatabaseField(dataType = DataType.INTEGER_OBJ, columnName = COLUMN_NAME_DAYS, canBeNull = true)
	private Integer days;

	public ScanTransaction() {
		super();
	}

	/**
	 * Two scans match when consumption point, product id, timestamp and transaction type all
	 * match. id, idCode, customer, exportStatus and days are ignored, so separately stored rows
	 * can compare equal. Checking getClass() keeps subclasses from matching.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		ScanTransaction other = (ScanTransaction) o;
		// A null consumption point matches only another null one; otherwise ConsumptionPoint's own
		// equals decides.
		if (consumptionPoint == null) {
			if (other.consumptionPoint != null) {
				return false;
			}
		} else if (!consumptionPoint.equals(other.consumptionPoint)) {
			return false;
		}
		if (customerProductId != other.customerProductId) {
			return false;
		}
		if (scanTimestamp != other.scanTimestamp) {
			return false;
		}
		if (transactionType != other.transactionType) {
			return false;
		}
		return true;
	}

	public ConsumptionPoint getConsumptionPoint() {
		return consumptionPoint;
	}

	public Customer getCustomer() {
		return customer;
	}

	public long getCustomerProductId() {
		return customerProductId;
	}

	public Integer getDays() {
		return days;
	}

	public int getExportStatus() {
		return exportStatus;
	}

	public long getId() {
		return id;
	}

	public String getIdCode() {
		return idCode;
	}

	public long getScanTimestamp() {
		return scanTimestamp;
	}

	public short getTransactionType() {
		return transactionType;
	}

	/**
	 * Combines the same four fields that equals uses, so equal objects hash alike. With a null
	 * point and all numbers zero the result is 31^4 = 923521, and transactionType 2 makes it
	 * 923523.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((consumptionPoint == null) ? 0 : consumptionPoint.hashCode());
		result = prime * result + (int) (customerProductId ^ (customerProductId >>> 32));
		result = prime * result + (int) (scanTimestamp ^ (scanTimestamp >>> 32));
		result = prime * result + transactionType;
		return result;
	}

	public void setConsumptionPoint(ConsumptionPoint consumptionPoint) {
		this.consumptionPoint = consumptionPoint;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setCustomerProductId(long customerProductId) {
		this.customerProductId = customerProductId;
	}

	public void setDays(Integer days) {
		this.days = days;
	}

	public void setExportStatus(int exportStatus) {
		this.exportStatus = exportStatus;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public void setScanTimestamp(long scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public void setTransactionType(short transactionType) {
		this.transactionType = transactionType;
	}
}
