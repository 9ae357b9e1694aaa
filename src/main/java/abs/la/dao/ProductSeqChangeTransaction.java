/*
 * Records that a product sequence change happened for a customer and consumption point at a given
 * time, with a status marking whether the record has been exported. The row id is generated by the
 * database on insert, and the customer and consumption point are stored as foreign keys that
 * cascade on delete. There is no SOAP parsing here; callers fill each record through the setters.
 */
package abs.la.dao;

import abs.la.db.ProductSeqChangeTransactionDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ProductSeqChangeTransaction", daoClass = ProductSeqChangeTransactionDBManager.class)
public class ProductSeqChangeTransaction implements Serializable {

	public static final String COLUMN_NAME_PROD_SEQ_CHANGE_TRANSACTION_ID = "ProdSeqChangeTransactionId";
	public static final String COLUMN_NAME_CUSTOMER = "customer_id";
	public static final String COLUMN_NAME_CONSUMPTION_POINT = "consumptionPointId";

	/**
	 * A new object starts with exportStatus 0, which equals STATUS_NEW, because int fields default
	 * to 0.
	 */
	public static final int STATUS_NEW = 0;
	public static final int STATUS_EXPORTED = 1;

	/**
	 * generatedId makes ORMLite assign the value on insert and write it back into the object.
	 */
	@DatabaseField(columnName = COLUMN_NAME_PROD_SEQ_CHANGE_TRANSACTION_ID, generatedId = true, dataType = DataType.LONG, canBeNull = false)
	private long prodSeqChangeTransactionId;

	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long transactionTimestamp;

	@DatabaseField(columnName = COLUMN_NAME_CUSTOMER, foreign = true, columnDefinition = "long references Customer(customerId) on delete cascade", canBeNull = false, foreignAutoRefresh = true)
	private Customer customer;

	@DatabaseField(columnName = COLUMN_NAME_CONSUMPTION_POINT, foreign = true, columnDefinition = "long references ConsumptionPoint(consumptionPointId) on delete cascade", canBeNull = false, foreignAutoRefresh = true)
	private ConsumptionPoint consumptionPoint;

	/**
	 * Not annotated, so the product is not persisted and is null on a record read back from the
	 * database.
	 */
	private CustomerProduct customerProduct;

	/**
	 * Holds STATUS_NEW or STATUS_EXPORTED; the setter does not check which value it receives.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
	private int exportStatus;

	public ConsumptionPoint getConsumptionPoint() {
		return consumptionPoint;
	}

	public Customer getCustomer() {
		return customer;
	}

	public CustomerProduct getCustomerProduct() {
		return customerProduct;
	}

	public int getExportStatus() {
		return exportStatus;
	}

	public long getProdSeqChangeTransactionId() {
		return prodSeqChangeTransactionId;
	}

	public long getTransactionTimestamp() {
		return transactionTimestamp;
	}

	public void setConsumptionPoint(ConsumptionPoint consumptionPoint) {
		this.consumptionPoint = consumptionPoint;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setCustomerProduct(CustomerProduct customerProduct) {
		this.customerProduct = customerProduct;
	}

	public void setExportStatus(int exportStatus) {
		this.exportStatus = exportStatus;
	}

	public void setProdSeqChangeTransactionId(long prodSeqChangeTransactionId) {
		this.prodSeqChangeTransactionId = prodSeqChangeTransactionId;
	}

	public void setTransactionTimestamp(long transactionTimestamp) {
		this.transactionTimestamp = transactionTimestamp;
	}
}
