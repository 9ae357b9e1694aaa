/*
 * Stores one weekday of a customer's replenishment schedule together with an order deadline. Rows
 * get a generated id and reference both the customer and the schedule, and the cascade in each
 * column definition removes them when either referenced row is deleted. The two-argument
 * constructor and toString let a day carry a display name that lives only in memory.
 */
package abs.la.dao;

import abs.la.db.RepScheduleDayDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "RepScheduleDay", daoClass = RepScheduleDayDBManager.class)
public class RepScheduleDay implements Serializable {

	/**
	 * Day numbers run from 1 for Monday to 7 for Sunday; nothing in this class checks that dayId
	 * stays in that range.
	 */
	public static final int MONDAY = 1;
	public static final int TUESDAY = 2;
	public static final int WEDNESDAY = 3;
	public static final int THURSDAY = 4;
	public static final int FRIDAY = 5;
	public static final int SATURDAY = 6;
	public static final int SUNDAY = 7;

	public static final String COLUMN_NAME_REPLENISHMENTSCHEDULE = "replenishmentschedule_id";
	public static final String COLUMN_NAME_REPSCHEDULEDAY_ID = "repscheduleday_id";
	public static final String COLUMN_NAME_ORDER_DEADLINE = "orderDeadline";
	public static final String COLUMN_NAME_CUSTOMER = "customer_id";
	
	@DatabaseField(columnName = COLUMN_NAME_REPSCHEDULEDAY_ID, generatedId = true, dataType = DataType.LONG, canBeNull = false)
	private long replenishmentScheduleDayId;
	
	@DatabaseField(columnName = COLUMN_NAME_CUSTOMER, foreign = true, columnDefinition = "long references Customer(customerId) on delete cascade", canBeNull = false, foreignAutoRefresh = true)
	private Customer customer;
	
	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
	private int dayId;

	@DatabaseField(columnName = COLUMN_NAME_REPLENISHMENTSCHEDULE, foreign = true, columnDefinition = "long references ReplenishmentSchedule(replenishmentschedule_id) on delete cascade", canBeNull = false, foreignAutoRefresh = true)
	private ReplenishmentSchedule replenishmentSchedule;

	@DatabaseField(columnName = COLUMN_NAME_ORDER_DEADLINE, dataType = DataType.LONG, canBeNull = true)
	private long orderDeadline; 

	/**
	 * Not persisted, so a day loaded from the database has a null name until setName is called.
	 */
	private String name;

	/**
	 * Needed by ORMLite to create objects when it reads rows.
	 */
	public RepScheduleDay() {

	}

	public RepScheduleDay(int dayId, String name) {
		this.dayId = dayId;
		this.name = name;
	}

	public Customer getCustomer() {
		return customer;
	}
	
	public int getDayId() {
		return dayId;
	}

	public String getName() {
		return name;
	}

	public long getOrderDeadline() {
		return orderDeadline;
	}

	public ReplenishmentSchedule getReplenishmentSchedule() {
		return replenishmentSchedule;
	}
	
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	
	public void setDayId(int dayId) {
		this.dayId = dayId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrderDeadline(long orderDeadline) {
		this.orderDeadline = orderDeadline;
	}

	public void setReplenishmentSchedule(
			ReplenishmentSchedule replenishmentSchedule) {
		this.replenishmentSchedule = replenishmentSchedule;
	}
	
	@Override
	public String toString() {
		// Returns the in-memory name, so it is null for a day read from the database until a name
		// is set.
		return name;
	}
}
