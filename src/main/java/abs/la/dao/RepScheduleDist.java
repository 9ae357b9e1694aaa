/*
 * Stores one distribution entry of a replenishment schedule for a customer, and builds it from a
 * SOAP response. getDTOFromSoap reads the entry id from RI, the customer id from CU, the schedule
 * id from SI, the consumption point id from CI and the count sequence from CS, then stamps the
 * import time. The customer and schedule are foreign keys with cascading deletes, while the
 * consumption point is kept as a plain id column.
 */
package abs.la.dao;

import abs.la.db.RepScheduleDistDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;

@DatabaseTable(tableName = "RepScheduleDist", daoClass = RepScheduleDistDBManager.class)
public class RepScheduleDist implements Serializable {

	public final static String COLUMN_NAME_REPLSCHEDULEDIST_ID = "replenishmentscheduledist_id";
	public static final String COLUMN_NAME_REPLENISHMENTSCHEDULE = "replenishmentschedule_id";
	public static final String COLUMN_NAME_CUSTOMER = "customer_id";

	/**
	 * Primary key taken from the SOAP data, not generated, so storing an entry with the same RI
	 * again addresses the same row.
	 */
	@DatabaseField(columnName = COLUMN_NAME_REPLSCHEDULEDIST_ID, id = true, canBeNull = false, dataType = DataType.LONG)
	private long replenishmentScheduleDistId;
	
	/**
	 * Same column name as COLUMN_NAME_CUSTOMER, written out here as a literal.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "long references Customer(customerId) on delete cascade", columnName = "customer_id", foreign = true, foreignAutoRefresh = true)
	private Customer customer;
	
	@DatabaseField(canBeNull = false, columnDefinition = "long references ReplenishmentSchedule(replenishmentschedule_id) on delete cascade", columnName = COLUMN_NAME_REPLENISHMENTSCHEDULE, foreign = true, foreignAutoRefresh = true)
	private ReplenishmentSchedule replenishmentSchedule;
	
	/**
	 * A plain long with no foreign key, so deleting a consumption point leaves this value in
	 * place.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long consPointID;
	
	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
	private int countSequence;
	
	/**
	 * Set from the local clock while parsing, so it records when the entry was imported rather
	 * than any time sent by the server.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long importedTimestamp;

	public static RepScheduleDist getDTOFromSoap(SoapObject response) {
		RepScheduleDist rsd = new RepScheduleDist();
		rsd.setReplenishmentScheduleDistId(CommonUtils.getLongAttribute(response, "RI"));
		
		// Customer and schedule are filled with their ids only, which is all their foreign columns
		// store.
		Customer customer = new Customer();
		customer.setCustomerId(CommonUtils.getLongAttribute(response, "CU"));
		rsd.setCustomer(customer);
		
		ReplenishmentSchedule re = new ReplenishmentSchedule();
		re.setReplenishmentScheduleId(CommonUtils.getLongAttribute(response, "SI"));
		rsd.setReplenishmentSchedule(re);

		rsd.setConsPointID(CommonUtils.getLongAttribute(response, "CI"));
		rsd.setCountSequence(CommonUtils.getIntAttribute(response, "CS"));
		rsd.setImportedTimestamp(System.currentTimeMillis());
		return rsd;
	}

	public long getConsPointID() {
		return consPointID;
	}

	public int getCountSequence() {
		return countSequence;
	}
	
	public Customer getCustomer() {
		return customer;
	}

	public long getImportedTimestamp() {
		return importedTimestamp;
	}

	public ReplenishmentSchedule getReplenishmentSchedule() {
		return replenishmentSchedule;
	}

	public long getReplenishmentScheduleDistId() {
		return replenishmentScheduleDistId;
	}

	public void setConsPointID(long consPointID) {
		this.consPointID = consPointID;
	}

	public void setCountSequence(int countSequence) {
		this.countSequence = countSequence;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setImportedTimestamp(long importedTimestamp) {
		this.importedTimestamp = importedTimestamp;
	}

	public void setReplenishmentSchedule(
			ReplenishmentSchedule replenishmentSchedule) {
		this.replenishmentSchedule = replenishmentSchedule;
	}

	public void setReplenishmentScheduleDistId(long replenishmentScheduleDistId) {
		this.replenishmentScheduleDistId = replenishmentScheduleDistId;
	}
}
