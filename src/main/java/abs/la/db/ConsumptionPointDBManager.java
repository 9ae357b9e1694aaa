/*
 * Reads consumption points from the consumptionpoint table for one customer or one replenishment
 * schedule, optionally narrowed to the departments linked to a web user through webuserdepartment.
 * Most methods run a hand-written SQL string through queryRaw with positional ? parameters bound
 * as strings, then rebuild each ConsumptionPoint from the returned String[] by column position, so
 * each select list and its index mapping must stay in step. The Destination variants add a
 * consumptionPointId <> ? test to leave out one given point, the replenishment variants splice a
 * day-specific norm-stock column name into the SQL before running it, and schedule-based variants
 * sort by the schedule's countsequence first. The class declares no fields, so its methods share
 * no state and can be called in any order.
 */
package abs.la.db;

import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.dao.WebUser;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;

public class ConsumptionPointDBManager extends LaBaseDaoImpl<ConsumptionPoint, Long> {

    /**
     * Both constructors only forward to LaBaseDaoImpl; every query below relies on the inherited
     * queryRaw and queryBuilder.
     */
    public ConsumptionPointDBManager(ConnectionSource connectionSource,
            Class<ConsumptionPoint> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ConsumptionPointDBManager(
            Class<ConsumptionPoint> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Returns every consumption point of the customer except the one passed as cp, with no
     * department filter, sorted by department number and then point number; for example points
     * numbered 2/5, 1/9 and 1/3 come back as 1/3, 1/9, 2/5.
     */
    public List<ConsumptionPoint> getConsumptionPointsDestinationForCustomerAllocationNoScheduleNoRestrictions(Customer customer, final ConsumptionPoint cp) throws SQLException {
        // The eight selected columns are read back by index 0 to 7 in the loop below, so adding,
        // removing or reordering a column here means changing the setters' indices too.
        String query = "select c.consumptionPointId,\n"
                + "	c.departmentId, \n"
                + "   c.departmentNumber,\n"
                + "	c.departmentName,\n"
                + "	c.consPointNumber,\n"
                + "	c.consPointName,\n"
                + "	c.scanIDcode,\n"
                + "   c.isBulkDepartmentYN\n"
                + "   from consumptionpoint c \n"
                + "  where c.customer_id = ?\n"
			             + "    and c.consumptionPointId <> ?\n"
                + "order by c.departmentNumber ,c.conspointnumber \n";

        List<ConsumptionPoint> result = new ArrayList<ConsumptionPoint>();
        // Binding order must follow the ? order in the SQL: customer id first, then the excluded
        // point's id; both are turned into strings because queryRaw takes String arguments.
        GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(customer.getCustomerId()),String.valueOf(cp.getConsumptionPointId()));
        // Each row arrives as strings, so numeric columns are parsed back; a NULL or non-numeric
        // value in an id or number column throws NumberFormatException and aborts the whole list.
        for (String[] resultColumns : rawResults.getResults()) {
            ConsumptionPoint point = new ConsumptionPoint();
            point.setConsumptionPointId(Long.parseLong(resultColumns[0]));
            point.setDepartmentId(Long.parseLong(resultColumns[1]));
            point.setDepartmentNumber(Long.parseLong(resultColumns[2]));
            point.setDepartmentName(resultColumns[3]);
            point.setConsPointNumber(Long.parseLong(resultColumns[4]));
            point.setConsPointName(resultColumns[5]);
            point.setScanIDCode(resultColumns[6]);
            // The bulk flag is true only when the column parses to exactly 1; "1" gives true, "0"
            // or "2" gives false, and a non-integer value throws.
            point.setBulkDepartmentYN(Integer.parseInt(resultColumns[7])==1);

            result.add(point);
        }
        return result;
    }

    /**
     * Same as the unrestricted destination list, but a point is kept only when its department has
     * a webuserdepartment row for the given web user; each matching webuserdepartment row yields
     * its own result row.
     */
    public List<ConsumptionPoint> getConsumptionPointsDestinationForCustomerAllocationNoScheduleWithRestrictions(Customer customer,WebUser webuser, final ConsumptionPoint cp) throws SQLException {
        String query = "select c.consumptionPointId,\n"
                + "	c.departmentId, \n"
                + "   c.departmentNumber,\n"
                + "	c.departmentName,\n"
                + "	c.consPointNumber,\n"
                + "	c.consPointName,\n"
                + "	c.scanIDcode,\n"
                + "   c.isBulkDepartmentYN\n"
                + "   from consumptionpoint c, \n"
                + "        webuserdepartment w\n"
                + "  where c.customer_id = ?\n"
                + "    and w.departmentId = c.departmentId\n"
                + "    and w.webuser_id = ?\n"
				+ "    and c.consumptionPointId <> ?\n"
                + "order by c.departmentNumber ,c.conspointnumber \n";

        List<ConsumptionPoint> result = new ArrayList<ConsumptionPoint>();
        // Three parameters, bound in SQL order: customer id, web user id, then the id of the point
        // to leave out.
        GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(customer.getCustomerId()),String.valueOf(webuser.getWebUserId()),String.valueOf(cp.getConsumptionPointId()));
        for (String[] resultColumns : rawResults.getResults()) {
            ConsumptionPoint point = new ConsumptionPoint();
            point.setConsumptionPointId(Long.parseLong(resultColumns[0]));
            point.setDepartmentId(Long.parseLong(resultColumns[1]));
            point.setDepartmentNumber(Long.parseLong(resultColumns[2]));
            point.setDepartmentName(resultColumns[3]);
            point.setConsPointNumber(Long.parseLong(resultColumns[4]));
            point.setConsPointName(resultColumns[5]);
            point.setScanIDCode(resultColumns[6]);
            point.setBulkDepartmentYN(Integer.parseInt(resultColumns[7])==1);

            result.add(point);
        }
        return result;
    }

	/**
	 * Takes its points from the schedule's repscheduledist rows rather than from a customer id, so
	 * no customer filter is applied; the given point is still left out.
	 */
	public List<ConsumptionPoint> getConsumptionPointsDestinationForCustomerAllocationScheduleNoRestrictions(ReplenishmentSchedule rs, final ConsumptionPoint cp) throws SQLException {
		// Sorting by rsd.countsequence first keeps the schedule's own visiting order, with
		// department and point numbers only breaking ties.
		String query = "select c.consumptionPointId,\n"
					 + "	c.departmentId, \n"
					 + "   c.departmentNumber,\n"
					 + "	c.departmentName,\n"
					 + "	c.consPointNumber,\n"
					 + "	c.consPointName,\n"
					 + "	c.scanIDcode,\n"
					 + "   c.isBulkDepartmentYN\n"
					 + "   from consumptionpoint c, \n"
					 + "        repscheduledist rsd\n"
					 + "  where rsd.consPointID = c.consumptionPointId\n"
					 + "    and rsd.replenishmentschedule_id = ?\n"
					 + "    and c.consumptionPointId <> ?\n"
					 + "order by rsd.countsequence, c.departmentNumber ,c.conspointnumber \n";

		List<ConsumptionPoint> result = new ArrayList<ConsumptionPoint>();
		// Schedule id is bound first and the excluded point id second, matching the two
		// placeholders.
		GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(rs.getReplenishmentScheduleId()),String.valueOf(cp.getConsumptionPointId()));
		for (String[] resultColumns : rawResults.getResults()) {
			ConsumptionPoint point = new ConsumptionPoint();
			point.setConsumptionPointId(Long.parseLong(resultColumns[0]));
			point.setDepartmentId(Long.parseLong(resultColumns[1]));
			point.setDepartmentNumber(Long.parseLong(resultColumns[2]));
			point.setDepartmentName(resultColumns[3]);
			point.setConsPointNumber(Long.parseLong(resultColumns[4]));
			point.setConsPointName(resultColumns[5]);
			point.setScanIDCode(resultColumns[6]);
			point.setBulkDepartmentYN(Integer.parseInt(resultColumns[7])==1);

			result.add(point);
		}
		return result;
	}

	/**
	 * Combines all filters: customer, web user departments, schedule membership and exclusion of
	 * cp.
	 */
	public List<ConsumptionPoint> getConsumptionPointsDestinationForCustomerAllocationScheduleWithRestrictions(ReplenishmentSchedule rs, Customer customer,WebUser webuser, final ConsumptionPoint cp) throws SQLException {
		String query = "select c.consumptionPointId,\n"
					 + "	c.departmentId, \n"
					 + "   c.departmentNumber,\n"
					 + "	c.departmentName,\n"
					 + "	c.consPointNumber,\n"
					 + "	c.consPointName,\n"
					 + "	c.scanIDcode,\n"
					 + "   c.isBulkDepartmentYN\n"
					 + "   from consumptionpoint c, \n"
					 + "        webuserdepartment w,\n"
					 + "        repscheduledist rsd\n"
					 + "  where c.customer_id = ?\n"
					 + "    and w.departmentId = c.departmentId\n"
					 + "    and w.webuser_id = ?\n"
					 + "    and rsd.consPointID = c.consumptionPointId\n"
					 + "    and rsd.replenishmentschedule_id = ?\n"
					 + "    and c.consumptionPointId <> ?\n"
					 + "order by rsd.countsequence, c.departmentNumber ,c.conspointnumber \n";

		List<ConsumptionPoint> result = new ArrayList<ConsumptionPoint>();
		// The schedule is the first method argument but is bound third, because the SQL tests
		// customer and web user before replenishmentschedule_id; keep this order in step with the
		// WHERE clause.
		GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(customer.getCustomerId()),String.valueOf(webuser.getWebUserId()),String.valueOf(rs.getReplenishmentScheduleId()),String.valueOf(cp.getConsumptionPointId()));
		for (String[] resultColumns : rawResults.getResults()) {
			ConsumptionPoint point = new ConsumptionPoint();
			point.setConsumptionPointId(Long.parseLong(resultColumns[0]));
			point.setDepartmentId(Long.parseLong(resultColumns[1]));
			point.setDepartmentNumber(Long.parseLong(resultColumns[2]));
			point.setDepartmentName(resultColumns[3]);
			point.setConsPointNumber(Long.parseLong(resultColumns[4]));
			point.setConsPointName(resultColumns[5]);
			point.setScanIDCode(resultColumns[6]);
			point.setBulkDepartmentYN(Integer.parseInt(resultColumns[7])==1);

			result.add(point);
		}
		return result;
	}

    /**
     * Unlike the raw-SQL methods, this one uses the query builder and returns fully mapped
     * entities by comparing the customer_id column with the given customer.
     */
    public List<ConsumptionPoint> getConsumptionPointsForCustomer(Customer customer) {
        List<ConsumptionPoint> departments;
        try {
            return this.queryBuilder().where().eq("customer_id", customer).query();
        } catch (SQLException ex) {
            // A SQLException is logged and swallowed, so callers get an empty list both when the
            // query fails and when the customer has no points.
            AppLog.logError("ConsumptionPointDBManager", ex.getMessage(),ex);
            departments = new ArrayList<ConsumptionPoint>();
        }

        return departments;
    }

    /**
     * Lists all of the customer's points in department-number then point-number order, with no web
     * user or schedule narrowing and no exclusion.
     */
    public List<ConsumptionPoint> getConsumptionPointsForCustomerAllocationNoScheduleNoRestrictions(Customer customer) throws SQLException {
        String query = "select c.consumptionPointId,\n"
                + "	c.departmentId, \n"
                + "   c.departmentNumber,\n"
                + "	c.departmentName,\n"
                + "	c.consPointNumber,\n"
                + "	c.consPointName,\n"
                + "	c.scanIDcode,\n"
                + "   c.isBulkDepartmentYN\n"
                + "   from consumptionpoint c \n"
                + "  where c.customer_id = ?\n"
                + "order by c.departmentNumber ,c.conspointnumber \n";

        List<ConsumptionPoint> result = new ArrayList<ConsumptionPoint>();
        // Only one placeholder, the customer id.
        GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(customer.getCustomerId()));
        for (String[] resultColumns : rawResults.getResults()) {
            ConsumptionPoint point = new ConsumptionPoint();
            point.setConsumptionPointId(Long.parseLong(resultColumns[0]));
            point.setDepartmentId(Long.parseLong(resultColumns[1]));
            point.setDepartmentNumber(Long.parseLong(resultColumns[2]));
            point.setDepartmentName(resultColumns[3]);
            point.setConsPointNumber(Long.parseLong(resultColumns[4]));
            point.setConsPointName(resultColumns[5]);
            point.setScanIDCode(resultColumns[6]);
            point.setBulkDepartmentYN(Integer.parseInt(resultColumns[7])==1);
            result.add(point);
        }
        return result;
    }

    /**
     * Restricts the customer's points to departments the web user is linked to in
     * webuserdepartment.
     */
    public List<ConsumptionPoint> getConsumptionPointsForCustomerAllocationNoScheduleWithRestrictions(Customer customer,WebUser webuser) throws SQLException {
        String query = "select c.consumptionPointId,\n"
                + "	c.departmentId, \n"
                + "   c.departmentNumber,\n"
                + "	c.departmentName,\n"
                + "	c.consPointNumber,\n"
                + "	c.consPointName,\n"
                + "	c.scanIDcode,\n"
                + "   c.isBulkDepartmentYN\n"
                + "   from consumptionpoint c, \n"
                + "        webuserdepartment w\n"
                + "  where c.customer_id = ?\n"
                + "    and w.departmentId = c.departmentId\n"
                + "    and w.webuser_id = ?\n"
                + "order by c.departmentNumber ,c.conspointnumber \n";

        List<ConsumptionPoint> result = new ArrayList<ConsumptionPoint>();
        // Bound in SQL order: customer id, then web user id.
        GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(customer.getCustomerId()),String.valueOf(webuser.getWebUserId()));
        for (String[] resultColumns : rawResults.getResults()) {
            ConsumptionPoint point = new ConsumptionPoint();
            point.setConsumptionPointId(Long.parseLong(resultColumns[0]));
            point.setDepartmentId(Long.parseLong(resultColumns[1]));
            point.setDepartmentNumber(Long.parseLong(resultColumns[2]));
            point.setDepartmentName(resultColumns[3]);
            point.setConsPointNumber(Long.parseLong(resultColumns[4]));
            point.setConsPointName(resultColumns[5]);
            point.setScanIDCode(resultColumns[6]);
            point.setBulkDepartmentYN(Integer.parseInt(resultColumns[7])==1);
            result.add(point);
        }
        return result;
    }

	/**
	 * Lists the points attached to the schedule through repscheduledist, in countsequence order;
	 * no customer or web user filter is applied.
	 */
	public List<ConsumptionPoint> getConsumptionPointsForCustomerAllocationScheduleNoRestrictions(ReplenishmentSchedule rs) throws SQLException {
		String query = "select c.consumptionPointId,\n"
					 + "	c.departmentId, \n"
					 + "   c.departmentNumber,\n"
					 + "	c.departmentName,\n"
					 + "	c.consPointNumber,\n"
					 + "	c.consPointName,\n"
					 + "	c.scanIDcode,\n"
					 + "   c.isBulkDepartmentYN\n"
					 + "   from consumptionpoint c, \n"
					 + "        repscheduledist rsd\n"
					 + "  where rsd.consPointID = c.consumptionPointId\n"
					 + "    and rsd.replenishmentschedule_id = ?\n"
					 + "order by rsd.countsequence, c.departmentNumber ,c.conspointnumber \n";

		List<ConsumptionPoint> result = new ArrayList<ConsumptionPoint>();
		// Only the schedule id is bound.
		GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(rs.getReplenishmentScheduleId()));
		for (String[] resultColumns : rawResults.getResults()) {
			ConsumptionPoint point = new ConsumptionPoint();
			point.setConsumptionPointId(Long.parseLong(resultColumns[0]));
			point.setDepartmentId(Long.parseLong(resultColumns[1]));
			point.setDepartmentNumber(Long.parseLong(resultColumns[2]));
			point.setDepartmentName(resultColumns[3]);
			point.setConsPointNumber(Long.parseLong(resultColumns[4]));
			point.setConsPointName(resultColumns[5]);
			point.setScanIDCode(resultColumns[6]);
			point.setBulkDepartmentYN(Integer.parseInt(resultColumns[7])==1);
			result.add(point);
		}
		return result;
	}

	/**
	 * Points that belong to the customer, sit in one of the web user's departments and are
	 * attached to the schedule.
	 */
	public List<ConsumptionPoint> getConsumptionPointsForCustomerAllocationScheduleWithRestrictions(ReplenishmentSchedule rs, Customer customer,WebUser webuser) throws SQLException {
		String query = "select c.consumptionPointId,\n"
					 + "	c.departmentId, \n"
					 + "   c.departmentNumber,\n"
					 + "	c.departmentName,\n"
					 + "	c.consPointNumber,\n"
					 + "	c.consPointName,\n"
					 + "	c.scanIDcode,\n"
					 + "   c.isBulkDepartmentYN\n"
					 + "   from consumptionpoint c, \n"
					 + "        webuserdepartment w,\n"
					 + "        repscheduledist rsd\n"
					 + "  where c.customer_id = ?\n"
					 + "    and w.departmentId = c.departmentId\n"
					 + "    and w.webuser_id = ?\n"
					 + "    and rsd.consPointID = c.consumptionPointId\n"
					 + "    and rsd.replenishmentschedule_id = ?\n"
					 + "order by rsd.countsequence, c.departmentNumber ,c.conspointnumber \n";

		List<ConsumptionPoint> result = new ArrayList<ConsumptionPoint>();
		// Although the schedule comes first in the signature, it is bound last to match the third
		// placeholder.
		GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(customer.getCustomerId()),String.valueOf(webuser.getWebUserId()),String.valueOf(rs.getReplenishmentScheduleId()));
		for (String[] resultColumns : rawResults.getResults()) {
			ConsumptionPoint point = new ConsumptionPoint();
			point.setConsumptionPointId(Long.parseLong(resultColumns[0]));
			point.setDepartmentId(Long.parseLong(resultColumns[1]));
			point.setDepartmentNumber(Long.parseLong(resultColumns[2]));
			point.setDepartmentName(resultColumns[3]);
			point.setConsPointNumber(Long.parseLong(resultColumns[4]));
			point.setConsPointName(resultColumns[5]);
			point.setScanIDCode(resultColumns[6]);
			point.setBulkDepartmentYN(Integer.parseInt(resultColumns[7])==1);
			result.add(point);
		}
		return result;
	}

	/**
	 * Keeps only points that have at least one conspointproduct row whose customer product is
	 * marked onSiteInventory='Y', sorted by department name and then point number rather than
	 * department number.
	 */
	public List<ConsumptionPoint> getConsumptionPointsForCustomerNoRestrictions(Customer customer) throws SQLException {
        // This select list has seven columns and no isBulkDepartmentYN, so the loop reads indices
        // 0 to 6 only.
        String query = "select c.consumptionPointId,\n"
                + "  c.departmentId, \n"
                + "  c.departmentNumber,\n"
                + "  c.departmentName,\n"
                + "  c.consPointNumber,\n"
                + "  c.consPointName,\n"
                + "  c.scanIDcode\n"
                + "   from consumptionpoint c \n"
                + "  where c.customer_id = ?\n" +
                "    and exists (select cp.consumptionpoint_id\n" +
                "                 from conspointproduct cp,\n" +
                "      \t\t\t\t customerproduct cup\n" +
                "     where cp.consumptionpoint_id = c.consumptionPointId\n" +
                "       and cup.customerProductId = cp.customerproduct_id\n" +
                "       and cup.onSiteInventory='Y') ORDER BY c.departmentName, c.consPointNumber" ;

        List<ConsumptionPoint> result = new ArrayList<ConsumptionPoint>();
        // Appending an empty string converts the id the same way String.valueOf does in the other
        // methods.
        GenericRawResults<String[]> rawResults = this.queryRaw(query, customer.getCustomerId() + "");
        for (String[] resultColumns : rawResults.getResults()) {
            ConsumptionPoint point = new ConsumptionPoint();
            point.setConsumptionPointId(Long.parseLong(resultColumns[0]));
            point.setDepartmentId(Long.parseLong(resultColumns[1]));
            point.setDepartmentNumber(Long.parseLong(resultColumns[2]));
            point.setDepartmentName(resultColumns[3]);
            point.setConsPointNumber(Long.parseLong(resultColumns[4]));
            point.setConsPointName(resultColumns[5]);
            // The bulk flag is not set here, so returned points carry whatever default
            // ConsumptionPoint gives it.
            point.setScanIDCode(resultColumns[6]);
            result.add(point);
        }
        return result;
    }

    /**
     * Returns the schedule's points that have at least one product with a norm stock value for the
     * schedule's selected day, in countsequence and then point-number order.
     */
    public List<ConsumptionPoint> getConsumptionPointsForCustomerReplanishmentScheduleNoRestrictions(ReplenishmentSchedule rs) throws SQLException {
        // The ### marker stands for a column name and is replaced before the query runs; it cannot
        // be a ? parameter because placeholders bind values, not identifiers.
        String query = "select c.consumptionPointId,\n"
                + "	c.departmentId, \n"
                + "   c.departmentNumber,\n"
                + "	c.departmentName,\n"
                + "	c.consPointNumber,\n"
                + "	c.consPointName,\n"
                + "	c.scanIDcode,\n"
                + "   (select count(cpp.customerproduct_id) " +
                " from conspointproduct cpp " +
                " where cpp.consumptionpoint_id = c.consumptionPointId and ### is not null) noOfProducts " +
                "  from consumptionpoint c, \n"
                + "        repscheduledist rsd\n"
                + "  where rsd.consPointID = c.consumptionPointId\n"
                + "    and rsd.replenishmentschedule_id = ?\n" + "    and noOfProducts > 0" + " order by rsd.countsequence, c.conspointnumber \n";

        // Starts with day 1's column so that a selected day outside 1 to 7 still yields valid SQL
        // using normstockqty1.
        String normStockColumn  = "normstockqty1";
         // Maps the selected day to its column; for example day 3 picks normstockqty3, so the
         // subquery counts products whose normstockqty3 is not null.
         switch(rs.getSelectedDayForReplenishment()){
            case 1:{normStockColumn  = "normstockqty1"; break;}
             case 2:{normStockColumn  = "normstockqty2"; break;}
             case 3:{normStockColumn  = "normstockqty3"; break;}
             case 4:{normStockColumn  = "normstockqty4"; break;}
             case 5:{normStockColumn  = "normstockqty5"; break;}
             case 6:{normStockColumn  = "normstockqty6"; break;}
             case 7:{normStockColumn  = "normstockqty7"; break;}
        }

        // replace swaps every occurrence of the marker; the SQL holds exactly one, inside the
        // noOfProducts subquery.
        query = query.replace("###", normStockColumn );



        List<ConsumptionPoint> result = new ArrayList<ConsumptionPoint>();
        // Only the schedule id is bound; the day column has already been written into the SQL
        // text.
        GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(rs.getReplenishmentScheduleId()));
        for (String[] resultColumns : rawResults.getResults()) {
            ConsumptionPoint point = new ConsumptionPoint();
            point.setConsumptionPointId(Long.parseLong(resultColumns[0]));
            point.setDepartmentId(Long.parseLong(resultColumns[1]));
            point.setDepartmentNumber(Long.parseLong(resultColumns[2]));
            point.setDepartmentName(resultColumns[3]);
            point.setConsPointNumber(Long.parseLong(resultColumns[4]));
            point.setConsPointName(resultColumns[5]);
            // The eighth column, noOfProducts, serves only as the filter and is not copied into
            // the point.
            point.setScanIDCode(resultColumns[6]);

            result.add(point);
        }
        return result;
    }

	/**
	 * Same day-specific product filter as the unrestricted replenishment list, further narrowed to
	 * the customer and the web user's departments.
	 */
	public List<ConsumptionPoint> getConsumptionPointsForCustomerReplanishmentScheduleWithRestrictions(ReplenishmentSchedule rs, Customer customer,WebUser webuser) throws SQLException {
		String query = "select c.consumptionPointId,\n"
				+ "	c.departmentId, \n"
				+ "   c.departmentNumber,\n"
				+ "	c.departmentName,\n"
				+ "	c.consPointNumber,\n"
				+ "	c.consPointName,\n"
				+ "	c.scanIDcode,\n"
					 + "   (select count(cpp.customerproduct_id) " +
					 " from conspointproduct cpp " +
					 " where cpp.consumptionpoint_id = c.consumptionPointId and ### is not null) noOfProducts "
				+ "  from consumptionpoint c, \n"
				+ "        webuserdepartment w,\n"
				+ "        repscheduledist rsd\n"
				+ "  where c.customer_id = ?\n"
				+ "    and w.departmentId = c.departmentId\n"
				+ "    and w.webuser_id = ?\n"
				+ "    and rsd.consPointID = c.consumptionPointId\n"
				+ "    and rsd.replenishmentschedule_id = ?\n"
				+ "    and noOfProducts > 0" + " order by rsd.countsequence, c.conspointnumber \n";

		String normStockColumn  = "normstockqty1";
		// Same mapping as above: days 1 to 7 pick normstockqty1 to normstockqty7, any other value
		// keeps normstockqty1.
		switch(rs.getSelectedDayForReplenishment()){
			case 1:{normStockColumn  = "normstockqty1"; break;}
			case 2:{normStockColumn  = "normstockqty2"; break;}
			case 3:{normStockColumn  = "normstockqty3"; break;}
			case 4:{normStockColumn  = "normstockqty4"; break;}
			case 5:{normStockColumn  = "normstockqty5"; break;}
			case 6:{normStockColumn  = "normstockqty6"; break;}
			case 7:{normStockColumn  = "normstockqty7"; break;}
		}

		// Must happen before queryRaw, otherwise the literal ### would reach the database.
		query = query.replace("###", normStockColumn );



		List<ConsumptionPoint> result = new ArrayList<ConsumptionPoint>();
		// Bound in SQL order: customer id, web user id, then schedule id, regardless of the
		// argument order.
		GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(customer.getCustomerId()),String.valueOf(webuser.getWebUserId()),String.valueOf(rs.getReplenishmentScheduleId()));
		for (String[] resultColumns : rawResults.getResults()) {
			ConsumptionPoint point = new ConsumptionPoint();
			point.setConsumptionPointId(Long.parseLong(resultColumns[0]));
			point.setDepartmentId(Long.parseLong(resultColumns[1]));
			point.setDepartmentNumber(Long.parseLong(resultColumns[2]));
			point.setDepartmentName(resultColumns[3]);
			point.setConsPointNumber(Long.parseLong(resultColumns[4]));
			point.setConsPointName(resultColumns[5]);
			point.setScanIDCode(resultColumns[6]);

			result.add(point);
		}
		return result;
	}

	/**
	 * Combines the web user department restriction with the on-site inventory test, so a point
	 * appears only if its department is linked to the user and it has at least one on-site
	 * product.
	 */
	public List<ConsumptionPoint> getConsumptionPointsForCustomerWithWebUserRestrictions(WebUser wu, Customer customer) throws SQLException {
        // Seven columns again, without the bulk flag; ordering is by department name and then
        // point number.
        String query = "select c.consumptionPointId,\n"
                + "	c.departmentId, \n"
                + " c.departmentNumber,\n"
                + "	c.departmentName,\n"
                + "	c.consPointNumber,\n"
                + "	c.consPointName,\n"
                + "	c.scanIDcode\n"
                + "   from consumptionpoint c, \n"
                + "        webuserdepartment w \n"
                + "  where c.customer_id = ?\n"
                + "    and w.departmentId = c.departmentId\n"
                + "    and w.webuser_id = ?\n"
                + "    and exists (select 1\n" +
                "                 from conspointproduct cp,\n" +
                "\t\t\t\t\t\t customerproduct cup\n" +
                "\t\t \t\t   where cp.consumptionpoint_id = c.consumptionPointId\n" +
                "\t\t   \t\t\tand cup.customerProductId = cp.customerproduct_id\n" +
                "\t\t   \t\t\tand cup.onSiteInventory='Y')  ORDER BY c.departmentName, c.consPointNumber \n";

        List<ConsumptionPoint> result = new ArrayList<ConsumptionPoint>();
        // Placeholders are bound customer id first and web user id second, the reverse of the
        // method's argument order.
        GenericRawResults<String[]> rawResults = this.queryRaw(query, customer.getCustomerId() + "", wu.getWebUserId() + "");
        for (String[] resultColumns : rawResults.getResults()) {
            ConsumptionPoint point = new ConsumptionPoint();
            point.setConsumptionPointId(Long.parseLong(resultColumns[0]));
            point.setDepartmentId(Long.parseLong(resultColumns[1]));
            point.setDepartmentNumber(Long.parseLong(resultColumns[2]));
            point.setDepartmentName(resultColumns[3]);
            point.setConsPointNumber(Long.parseLong(resultColumns[4]));
            point.setConsPointName(resultColumns[5]);
            point.setScanIDCode(resultColumns[6]);
            result.add(point);
        }
        return result;
    }
}
