/*
 * Stores one item's id code as bytes in an ORMLite row with a generated id, linked to a customer
 * product id and a customer. getDTOFromSoap fills the code and product id from a SOAP response but
 * leaves the customer unset.
 */
package abs.la.dao;

import abs.la.db.UniqueItemDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;

@DatabaseTable(tableName = "UniqueItem", daoClass = UniqueItemDBManager.class)
public class UniqueItem implements Serializable {

	private static final String COLUMN_NAME_CUSTOMER = "customer_id";

	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true, canBeNull = false, dataType = DataType.LONG)
	private long id;

	@DatabaseField(dataType = DataType.BYTE_ARRAY, canBeNull = false)
	private byte[] idCode;

	@DatabaseField(dataType = DataType.LONG, canBeNull = false)
	private long customerProductId;

	/**
	 * This column is declared not null, so setCustomer has to be called on objects from
	 * getDTOFromSoap before they are stored.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_CUSTOMER, canBeNull = false, columnDefinition = "long references Customer(customerId) on delete cascade")
	private Customer customer;

	public static UniqueItem getDTOFromSoap(SoapObject response) {
		UniqueItem unique = new UniqueItem();
		// String.getBytes() with no argument encodes with the platform default charset, so the
		// stored bytes depend on that charset.
		unique.setIdCodeAndDays(CommonUtils.getStringAttribute(response, "ID").getBytes());
		unique.setCustomerProductId(CommonUtils.getLongAttribute(response, "CP"));
		return unique;
	}

	public Customer getCustomer() {
		return customer;
	}

	public long getCustomerProductId() {
		return customerProductId;
	}

	public long getId() {
		return id;
	}

	/**
	 * Returns the stored array itself rather than a copy, so changes made by the caller change
	 * this item.
	 */
	public byte[] getIdCodeAndDays() {
		return idCode;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setCustomerProductId(long customerProductId) {
		this.customerProductId = customerProductId;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setIdCodeAndDays(byte[] idCode) {
		this.idCode = idCode;
	}
}
