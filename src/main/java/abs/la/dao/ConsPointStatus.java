/*
 * Stores one progress record per consumption point and transaction type in table ConsPointStatus.
 * Each field has a plain getter and setter; the customer is a foreign reference loaded with the
 * row, while the consumption point is held as a bare id. All columns are non-null.
 */
package abs.la.dao;

import abs.la.db.ConsPointStatusDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The progress of one consumption point for one kind of work (transactionType 1 inventory,
 * 2 stock count, 3 allocation, 6 add extra, 7 return), kept on the device only.
 */
@DatabaseTable(tableName = "ConsPointStatus", daoClass = ConsPointStatusDBManager.class)
public class ConsPointStatus {

	/**
	 * Generated by the database on insert; it is 0 before that.
	 */
	@DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
	private long id;

	/**
	 * foreignAutoRefresh makes a query load the customer's own columns as well, not only its id.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "long references Customer(customerId) on delete cascade", columnName = "customer_id", foreign = true, foreignAutoRefresh = true)
	private Customer customer;

	/**
	 * A plain id column with no foreign key, so deleting the consumption point does not cascade to
	 * this row.
	 */
	@DatabaseField(columnName = "consPointId", canBeNull = false, dataType = DataType.LONG)
	private long consPointId;

	/**
	 * One of the codes listed on the class.
	 */
	@DatabaseField(columnName = "transactionType", canBeNull = false, dataType = DataType.LONG)
	private long transactionType;

	@DatabaseField(columnName = "transactionDate", canBeNull = false, dataType = DataType.LONG)
	private long transactionDate;

	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long selectedDate;

	/**
	 * Held as a long; the class does not limit its range.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long status;

	public ConsPointStatus() {
	}

	public long getId() {
		return id;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public long getConsPointId() {
		return consPointId;
	}

	public void setConsPointId(long consPointId) {
		this.consPointId = consPointId;
	}

	public long getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(long transactionType) {
		this.transactionType = transactionType;
	}

	public long getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(long transactionDate) {
		this.transactionDate = transactionDate;
	}

	public long getSelectedDate() {
		return selectedDate;
	}

	public void setSelectedDate(long selectedDate) {
		this.selectedDate = selectedDate;
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}
}
