/*
 * Holds a customer's replenishment schedule as an ORMLite row, keyed by the server's schedule id,
 * along with the weekdays it applies to. getDTOFromSoap builds one from a SOAP response. It
 * attaches a Customer that carries only its id, plus one RepScheduleDay for each weekday flag that
 * is set. Only the id, type, code, description, import time and customer are stored. The day list,
 * order deadline, selected date, selected day and notRealReplenishment exist only on the Java
 * object and are set by callers. Equality and hashing use the schedule id alone.
 */
package abs.la.dao;

import abs.la.db.ReplenishmentScheduleDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;

@DatabaseTable(tableName = "ReplenishmentSchedule", daoClass = ReplenishmentScheduleDBManager.class)
public class ReplenishmentSchedule implements Serializable {
	public static final String COLUMN_NAME_CUSTOMER = "customer_id";
	public static final String COLUMN_NAME_REPLENISHMENTSCHEDULE_ID = "replenishmentschedule_id";
	public static final String COLUMN_REPLENISHMENT_TYPE = "replenishmentType";

	public static final String KEY_SELECTED_SOURCE_REPLENISHMENT_SCHEDULE = "replenishmentSchedule";

	/**
	 * These are the values kept in replenishmentType, but the setter accepts any int, so nothing
	 * limits the column to these two.
	 */
	public static final int REPLENISHMENT_TYPE_STOCK_COUNT_ORDER = 0;
	public static final int REPLENISHMENT_TYPE_REALLOCATION = 1;

	/**
	 * The id is not generated: it is copied from the server response, so the same schedule
	 * imported twice keeps the same primary key.
	 */
	@DatabaseField(id = true, dataType = DataType.LONG, canBeNull = false, columnName = COLUMN_NAME_REPLENISHMENTSCHEDULE_ID)
	private long replenishmentScheduleId;

	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false, columnName = COLUMN_REPLENISHMENT_TYPE)
	private int replenishmentType;

	@DatabaseField(dataType = DataType.STRING, canBeNull = false)
	private String code;

	@DatabaseField(dataType = DataType.STRING, canBeNull = false)
	private String description;

	@DatabaseField(dataType = DataType.LONG, canBeNull = false)
	private long importedTimestamp;

	/**
	 * Only the customer's id is written to this column. foreignAutoRefresh makes ORMLite load the
	 * full Customer row when a schedule is read, and the column definition declares cascade delete
	 * from Customer.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_CUSTOMER, canBeNull = false, columnDefinition = "long references Customer(customerId) on delete cascade")
	private Customer customer;

	/**
	 * Here stored RepScheduleDays representing which days replenishments can be
	 * made based on this Schedule
	 * */
	private ArrayList<RepScheduleDay> repScheduleDays = new ArrayList<RepScheduleDay>();

	private long orderDeadline;

	private boolean notRealReplenishment;

	private Date selectedDate;

	private int selectedDayForReplenishment;

	/**
	 * Maps the attributes RI, RT, RC, RD and CU onto the schedule, then reads a flag and a
	 * deadline for each weekday. The returned object is not saved. Every RepScheduleDay shares the
	 * same fresh Customer instance, which has only its id set, and each day points back to this
	 * schedule.
	 */
	public static ReplenishmentSchedule getDTOFromSoap(SoapObject response) {
		ReplenishmentSchedule schedule = new ReplenishmentSchedule();
		schedule.setReplenishmentScheduleId(CommonUtils.getLongAttribute(response, "RI"));
		schedule.setReplenishmentType(CommonUtils.getIntAttribute(response, "RT"));
		schedule.setCode(CommonUtils.getStringAttribute(response, "RC"));
		schedule.setDescription(CommonUtils.getStringAttribute(response, "RD"));
		// The import time comes from the device clock at parse time, in milliseconds since the
		// epoch, not from the response.
		schedule.setImportedTimestamp(System.currentTimeMillis());
		Customer customer = new Customer();
		customer.setCustomerId(CommonUtils.getLongAttribute(response, "CU"));
		schedule.setCustomer(customer);

		// get days
		boolean monday = CommonUtils.getBooleanAttribute(response, "MO");
		boolean tuesday = CommonUtils.getBooleanAttribute(response, "TU");
		boolean wednesday = CommonUtils.getBooleanAttribute(response, "WE");
		boolean thursday = CommonUtils.getBooleanAttribute(response, "TH");
		boolean friday = CommonUtils.getBooleanAttribute(response, "FR");
		boolean saturday = CommonUtils.getBooleanAttribute(response, "SA");
		boolean sunday = CommonUtils.getBooleanAttribute(response, "SU");
		// All seven deadlines are read even for days whose flag is false; those values are then
		// dropped.
		long orderDeadlineMonday = CommonUtils.getLongAttribute(response, "MOD");
		long orderDeadlineTusday = CommonUtils.getLongAttribute(response, "TUD");
		long orderDeadlineWednessday = CommonUtils.getLongAttribute(response, "WED");
		long orderDeadlineThursday = CommonUtils.getLongAttribute(response, "THD");
		long orderDeadlineFriday = CommonUtils.getLongAttribute(response, "FRD");
		long orderDeadlineSaturday = CommonUtils.getLongAttribute(response, "SAD");
		long orderDeadlineSunday = CommonUtils.getLongAttribute(response, "SUD");

		// Days are checked from Monday to Sunday with ids 1 to 7, so the list ends up sorted by
		// dayId. For example, flags MO and TH give two entries, ids 1 and 4, with deadlines MOD
		// and THD. If no flag is set, the list stays empty.
		if (monday) {
			RepScheduleDay day = new RepScheduleDay();
			day.setCustomer(customer);
			day.setDayId(1);
			day.setOrderDeadline(orderDeadlineMonday);
			day.setReplenishmentSchedule(schedule);
			schedule.addRepScheduleDay(day);
		}
		if (tuesday) {
			RepScheduleDay day = new RepScheduleDay();
			day.setCustomer(customer);
			day.setDayId(2);
			day.setOrderDeadline(orderDeadlineTusday);
			day.setReplenishmentSchedule(schedule);
			schedule.addRepScheduleDay(day);
		}
		if (wednesday) {
			RepScheduleDay day = new RepScheduleDay();
			day.setCustomer(customer);
			day.setDayId(3);
			day.setOrderDeadline(orderDeadlineWednessday);
			day.setReplenishmentSchedule(schedule);
			schedule.addRepScheduleDay(day);
		}
		if (thursday) {
			RepScheduleDay day = new RepScheduleDay();
			day.setCustomer(customer);
			day.setDayId(4);
			day.setOrderDeadline(orderDeadlineThursday);
			day.setReplenishmentSchedule(schedule);
			schedule.addRepScheduleDay(day);
		}
		if (friday) {
			RepScheduleDay day = new RepScheduleDay();
			day.setCustomer(customer);
			day.setDayId(5);
			day.setOrderDeadline(orderDeadlineFriday);
			day.setReplenishmentSchedule(schedule);
			schedule.addRepScheduleDay(day);
		}
		if (saturday) {
			RepScheduleDay day = new RepScheduleDay();
			day.setCustomer(customer);
			day.setDayId(6);
			day.setOrderDeadline(orderDeadlineSaturday);
			day.setReplenishmentSchedule(schedule);
			schedule.addRepScheduleDay(day);
		}
		if (sunday) {
			RepScheduleDay day = new RepScheduleDay();
			day.setCustomer(customer);
			day.setDayId(7);
			day.setOrderDeadline(orderDeadlineSunday);
			day.setReplenishmentSchedule(schedule);
			schedule.addRepScheduleDay(day);
		}
		return schedule;
	}

	/**
	 * Appends without checking for duplicates, so adding the same day twice gives two entries.
	 */
	public void addRepScheduleDay(RepScheduleDay schedule) {
		repScheduleDays.add(schedule);
	}

	@Override
	public boolean equals(Object o) {
		// Only the ids are compared; code, type, customer and days are ignored. Subclass instances
		// with the same id also count as equal.
		return o != null && o instanceof ReplenishmentSchedule && ((ReplenishmentSchedule) o).getReplenishmentScheduleId() == this.getReplenishmentScheduleId();
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int, so equal ids give equal hashes. For example, id
		// 4294967298 (0x100000002) has low half 2 and high half 1, giving 2 ^ 1 = 3.
		return (int) (replenishmentScheduleId ^ (replenishmentScheduleId >>> 32));
	}

	public String getCode() {
		return code;
	}

	public Customer getCustomer() {
		return customer;
	}

	public String getDescription() {
		return description;
	}

	public long getImportedTimestamp() {
		return importedTimestamp;
	}

	public long getOrderDeadline() {
		return orderDeadline;
	}

	/**
	 * Returns the list itself rather than a copy, so callers who add or remove entries change this
	 * schedule's days.
	 */
	public ArrayList<RepScheduleDay> getRepScheduleDays() {
		return repScheduleDays;
	}

	public long getReplenishmentScheduleId() {
		return replenishmentScheduleId;
	}

	public int getReplenishmentType() {
		return replenishmentType;
	}

	public Date getSelectedDate() {
		return selectedDate;
	}

	public int getSelectedDayForReplenishment() {
		return selectedDayForReplenishment;
	}

	public boolean isNotRealReplenishment() {
		return notRealReplenishment;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setImportedTimestamp(long importedTimestamp) {
		this.importedTimestamp = importedTimestamp;
	}

	public void setNotRealReplenishment(boolean notRealReplenishment) {
		this.notRealReplenishment = notRealReplenishment;
	}

	public void setOrderDeadline(long orderDeadline) {
		this.orderDeadline = orderDeadline;
	}

	public void setReplenishmentScheduleId(long replenishmentScheduleId) {
		this.replenishmentScheduleId = replenishmentScheduleId;
	}

	public void setReplenishmentType(int replenishmentType) {
		this.replenishmentType = replenishmentType;
	}

	public void setSelectedDate(Date selectedDate) {
		this.selectedDate = selectedDate;
	}

	public void setSelectedDayForReplenishment(int dayId) {
		this.selectedDayForReplenishment = dayId;
	}
}
