/*
 * Manages packing note headers: it deletes old ones by delivery date and reads headers for the
 * customer returned by LinenAssistantApp.getLastCustomer(). getPackingNotesForCustomer is the base
 * for existsPackingNotesForCustomer and getDeliveryDates. getDeliveryNoteList aggregates scanned
 * and expected quantities from the packing note lines with raw SQL. Most read methods log errors
 * and return empty results or 0 instead of throwing.
 */
package abs.la.db;

import abs.la.LinenAssistantApp;
import abs.la.dao.Customer;
import abs.la.dao.DeliveryNote;
import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.PackingNoteHeader;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unnamed.AppLog;
import unnamed.CommonUtils;

public class PackingNoteHeaderDBManager extends LaBaseDaoImpl<PackingNoteHeader, Long> {

    private final String TAG = PackingNoteHeaderDBManager.class.getName();

    public PackingNoteHeaderDBManager(ConnectionSource connectionSource, Class<PackingNoteHeader> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Removes the headers whose deliveryDate is four days back or older. The day is counted on the
     * calendar, as dateToLong's values skip numbers at each month's end.
     */
    public void deleteOldPackingNotes() throws SQLException {
        DeleteBuilder<PackingNoteHeader, Long> deleteBuilder = deleteBuilder();
        Calendar fourDaysBack = Calendar.getInstance();
        fourDaysBack.add(Calendar.DAY_OF_MONTH, -4);
        // le includes the cutoff itself, so a header dated exactly at the computed day is removed
        // along with all older ones.
        deleteBuilder.where().
                le("deliveryDate", CommonUtils.dateToLong(fourDaysBack.getTime()));
        PreparedDelete<PackingNoteHeader> pd = deleteBuilder.prepare();
        delete(pd);
    }

    public boolean existsPackingNotesForCustomer() {
        // Runs the full header query just to test for emptiness. A failed query yields an empty
        // list, so it reads as "no notes".
        return !getPackingNotesForCustomer().isEmpty();
    }

    public List<Long> getDeliveryDates() {
        List<Long> ret = new ArrayList<Long>();
        // LinkedHashSet drops repeated dates but keeps first-seen order. Headers arrive sorted by
        // deliveryDate ascending, so the result is ascending and distinct; for example, dates 5,
        // 5, 7 give [5, 7].
        Set<Long> uniqueDates = new LinkedHashSet<Long>();
        try {
            List<PackingNoteHeader> cds = getPackingNotesForCustomer();
            if (!cds.isEmpty()) {
                for (PackingNoteHeader cd : cds) {
                    uniqueDates.add(cd.getDeliveryDate());
                }
            }

            ret.addAll(uniqueDates);
        } catch (Exception e) {
            AppLog.logError(TAG, "", e);
        }
        return ret;
    }

    public List<DeliveryNote> getDeliveryNoteList(Long deliveryDate) {
        List<DeliveryNote> ret = new ArrayList<>();

        // The inner query sums line quantities per note number for the given date and customer,
        // counting missing scanned quantities as 0. The outer join adds department and consumption
        // point names. Notes without lines, or whose consumption point has no CONSUMPTIONPOINT
        // row, are left out of the result.
        final String sql =
                "select X.NOTENUMBER,\n" +
                        "       CP.DEPARTMENTNAME,\n" +
                        "       CP.CONSPOINTNAME,\n" +
                        "       X.SCANNED,\n" +
                        "       X.EXPECTED\n" +
                        "  from (select PN.NOTENUMBER,\n" +
                        "               sum(IFNULL(PNL.SCANNEDQTYPDA, 0)) SCANNED,\n" +
                        "               sum(PNL.EXPECTEDQTY) EXPECTED,\n" +
                        "               PN.CONSUMPTIONPOINT_ID\n" +
                        "          from PACKINGNOTEHEADER PN, PACKINGNOTELINE PNL\n" +
                        "         where PNL.NOTENUMBER = PN.NOTENUMBER\n" +
                        "           and PN.DELIVERYDATE = ?\n" +
                        "           and PN.CUSTOMER_ID = ?\n" +
                        "         group by PN.NOTENUMBER) X,\n" +
                        "       CONSUMPTIONPOINT CP\n" +
                        " where CP.CONSUMPTIONPOINTID = X.CONSUMPTIONPOINT_ID\n" +
                        " order by X.NOTENUMBER asc";
        try {
            // Both values are bound as strings in the order of the ? placeholders: the delivery
            // date first, then the last customer's id.
            GenericRawResults<String[]> results =
                    queryRaw(sql, String.valueOf(deliveryDate), String.valueOf(LinenAssistantApp.getLastCustomer().getCustomerId()));
            // Columns are read by position, so indexes 0 to 4 must follow the select list order:
            // note number, department, consumption point, scanned, expected.
            for (String[] result : results.getResults()) {
                DeliveryNote dn = new DeliveryNote();
                dn.setNoteNumber(Long.parseLong(result[0]));
                dn.setDepartmentName(result[1]);
                dn.setConsumptionPointName(result[2]);
                dn.setQtyScanned(Integer.parseInt(result[3]));
                dn.setQtyExpected(Integer.parseInt(result[4]));

                ret.add(dn);
            }
        } catch (SQLException e) {
            AppLog.logError(TAG, "", e);
        }

        return ret;
    }


    /**
     * Uses a SQL count for the customer passed in, not the app's last customer. The long count is
     * narrowed to int, and an error gives 0.
     */
    public int getNumberOfPackingNotesForCustomer(Customer customer) {
        int ret = 0;
        try {
            ret = (int) queryBuilder().where().
                    eq("customer_id", customer).countOf();
        } catch (SQLException e) {
            AppLog.logError(TAG, "", e);
        }
        return ret;
    }

    public List<PackingNoteHeader> getPackingNotesForCustomer() {
        List<PackingNoteHeader> ret = new ArrayList<PackingNoteHeader>();
        try {
            QueryBuilder<PackingNoteHeader, Long> headerQuery = queryBuilder();
            // Filters on the app-wide last customer, so the result follows whichever customer that
            // currently is. Rows are sorted by deliveryDate ascending.
            headerQuery.where().eq("customer_id", LinenAssistantApp.getLastCustomer());
            headerQuery.orderBy("deliveryDate", true);
            ret = headerQuery.query();
        } catch (Exception e) {
            AppLog.logError(TAG, "", e);
        }
        return ret;
    }
}
