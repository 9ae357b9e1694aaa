/*
 * Reads replenishment schedules for a customer through ORMLite. It uses raw SQL when only some
 * columns or a join of several tables are needed, and a query builder otherwise. The two day-based
 * queries join schedules to their per-day rows and differ only in the replenishment type they
 * select (1 or 0) and in whether they also read the order deadline. Both build partial schedule
 * objects from the selected columns. The order-deadline lookup takes the day from a count
 * transaction's requested delivery date, and it returns 0 instead of throwing when nothing matches
 * or the query fails.
 */
package abs.la.db;

import abs.la.dao.CountTransaction;
import abs.la.dao.Customer;
import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.ReplenishmentSchedule;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.CommonUtils;

public class ReplenishmentScheduleDBManager extends LaBaseDaoImpl<ReplenishmentSchedule, Long> {

	public ReplenishmentScheduleDBManager(ConnectionSource connectionSource, Class<ReplenishmentSchedule> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	public ReplenishmentScheduleDBManager(Class<ReplenishmentSchedule> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * get allocation schedules for day
	 * 
	 * @param dayId
	 * @throws java.sql.SQLException
	 */
	public List<ReplenishmentSchedule> getAllocationSchedulesForDay(int dayId, Customer customer) throws SQLException {
		// The join gives one output row per matching day row, so a schedule with several day rows
		// for the same dayId would appear more than once.
		String sql = "select r.replenishmentschedule_id " + ",r.description " + " from replenishmentschedule r, "
				+ "repscheduleday rd " + " where r.customer_id = ?" + " and r.replenishmenttype = 1"
				+ " and rd.replenishmentschedule_id = "
				+ "r.replenishmentschedule_id" + " and rd.dayId = ?" + " order by r.description";

		List<ReplenishmentSchedule> allocationSchedules = new ArrayList<>();
		// Parameters are passed as strings in placeholder order: customer id first, then day id.
		final GenericRawResults<String[]> rawResults =
				queryRaw(sql, String.valueOf(customer.getCustomerId()), String.valueOf(dayId));
		for (String[] resultArray : rawResults.getResults()) {
			// Only id and description are set; every other field of the returned objects stays at
			// its default value.
			ReplenishmentSchedule allocationSchedule = new ReplenishmentSchedule();
			allocationSchedule.setReplenishmentScheduleId(Long.parseLong(resultArray[0]));
			allocationSchedule.setDescription(resultArray[1]);
			allocationSchedules.add(allocationSchedule);
		}
		return allocationSchedules;
	}

	/**
	 * get order deadline for a count transaction
	 * 
	 * @param ct
	 */
	public long getOrderDeadlineForCountTransaction(CountTransaction ct) {
		// The value stays 0 when no row matches or the query fails, so a caller cannot tell a
		// missing deadline from an error.
		long orderDeadlineTimestamp = 0;
		// Finds the deadline of the schedule that distributes to the given consumption point,
		// restricted to the row for this product and to the day row for the delivery day.
		String sql = "select RD.ORDERDEADLINE" + "\n  from REPSCHEDULEDAY        RD,"
				+ "\n       REPLENISHMENTSCHEDULE RS,"
				+ "\n       REPSCHEDULEDIST       RSD," + "\n       CONSPOINTPRODUCT      CPP"
				+ "\n where RD.REPLENISHMENTSCHEDULE_ID = RS.REPLENISHMENTSCHEDULE_ID"
				+ "\n   and RSD.REPLENISHMENTSCHEDULE_ID = RS.REPLENISHMENTSCHEDULE_ID"
				+ "\n   and RSD.CONSPOINTID = CPP.CONSUMPTIONPOINT_ID"
				+ "\n   and CPP.CONSUMPTIONPOINT_ID = ?" + "\n   and CPP.CUSTOMERPRODUCT_ID = ?"
				+ "\n   and RD.DAYID = ?" + "\n";

		try {
			final GenericRawResults<String[]> rawResults = queryRaw(sql,
					String.valueOf(ct.getConsumptionPoint().getConsumptionPointId()),
					String.valueOf(ct.getCustomerProductId()),
					String.valueOf(CommonUtils.getDayOfWeek(new Date(ct.getRequestedDelDate()))));
			for (String[] resultArray : rawResults.getResults()) {
				// Each matching row overwrites the previous value, so when several rows match, the
				// last one the database returns wins.
				orderDeadlineTimestamp = Long.parseLong(resultArray[0]);
			}
		} catch (Exception ex) {
			AppLog.logError(ReplenishmentScheduleDBManager.class.getName(), "", ex);
		}
		return orderDeadlineTimestamp;
	}

	/**
	 * Get all replenishment schedules for a day.
	 * 
	 * @param dayId
	 */
	public List<ReplenishmentSchedule> getReplenishmentSchedulesForDay(int dayId, Customer customer)
			throws SQLException {
		// Same join as the allocation query, but for replenishment type 0 and also reading the
		// order deadline.
		String sql = "select r.replenishmentschedule_id " + ",r.description" + ", rd.orderdeadline "
				+ " from replenishmentschedule r, " + "repscheduleday rd " + " where r.customer_id = ?"
				+ " and r.replenishmenttype = 0" + " and rd.replenishmentschedule_id = "
				+ "r.replenishmentschedule_id" + " and rd.dayId = ?" + " order by r.description";

		List<ReplenishmentSchedule> replenishmentSchedules = new ArrayList<>();
		final GenericRawResults<String[]> rawResults =
				queryRaw(sql, String.valueOf(customer.getCustomerId()), String.valueOf(dayId));
		for (String[] resultArray : rawResults.getResults()) {
			ReplenishmentSchedule replenishmentSchedule = new ReplenishmentSchedule();
			replenishmentSchedule.setReplenishmentScheduleId(Long.parseLong(resultArray[0]));
			replenishmentSchedule.setDescription(resultArray[1]);
			// A null orderdeadline would make parseLong throw NumberFormatException, which is
			// unchecked and reaches the caller.
			replenishmentSchedule.setOrderDeadline(Long.parseLong(resultArray[2]));
			replenishmentSchedules.add(replenishmentSchedule);
		}
		return replenishmentSchedules;
	}

	/**
	 * get schedules for customer.
	 * 
	 * @param customer
	 * @param replenishmentType
	 */
	public List<ReplenishmentSchedule> getSchedulesForCustomer(Customer customer, int replenishmentType) {
		// Stays null if the query fails, so callers must handle null as well as an empty list.
		List<ReplenishmentSchedule> schedules = null;
		try {
			// The customer_id foreign column is compared with the id of the given Customer object.
			schedules = queryBuilder().where().eq("customer_id", customer).and().eq
					("replenishmentType", replenishmentType).query();
		} catch (SQLException e) {
			AppLog.logError("ReplenishmentScheduleDBManager", e.getMessage(), e);
		}
		return schedules;
	}
}
