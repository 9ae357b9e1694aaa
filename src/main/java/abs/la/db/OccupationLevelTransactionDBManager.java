/*
 * Stores and manages occupation level transactions per customer, filtered by an integer
 * exportStatus. Callers can count or list a customer's transactions in a given status, fetch one
 * for a department, move every transaction of a customer to a new status, and purge those in a
 * status that were recorded before today. Queries filter on the customer_id foreign column, so
 * ORMLite matches on the Customer object's id.
 */
package abs.la.db;

import abs.la.dao.Customer;
import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.OccupationLevelTransaction;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import unnamed.AppLog;
import unnamed.CommonUtils;

public class OccupationLevelTransactionDBManager extends LaBaseDaoImpl<OccupationLevelTransaction, Long> {

    public OccupationLevelTransactionDBManager(ConnectionSource connectionSource, Class<OccupationLevelTransaction> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public OccupationLevelTransactionDBManager(Class<OccupationLevelTransaction> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Loads every matching row, then deletes them one at a time, keeping any whose timestamp is
     * not earlier than startOfToday. Transactions stamped today therefore survive even when they
     * have the requested status.
     */
    public void deleteOccupationLevelTransactions(Customer customer, int exportStatus) throws SQLException{
        List<OccupationLevelTransaction> transactions = queryBuilder().where().
                eq("customer_id", customer).and().eq("exportStatus", exportStatus).query();

        if(transactions != null) {
            for (OccupationLevelTransaction occupancyLevel : transactions) {
                if(CommonUtils.startOfToday() > occupancyLevel.getTransactionTimestamp()){
                    delete(occupancyLevel);
                }
            }
        }
    }

    public OccupationLevelTransaction getOccupancyLevelTransactionForDepartment(Customer customer,
                                                                                long departmentId, int exportStatus) throws SQLException{
        // Returns only the first match. If several rows share the customer, department and status,
        // which one comes back depends on the database's row order.
        return queryBuilder().where().eq("customer_id", customer).and().
                eq("departmentId", departmentId).and().
                eq("exportStatus", exportStatus).queryForFirst();
    }

    public List<OccupationLevelTransaction> getOccupancyLevelTransactionsForCustomer(Customer customer,
                                                                         int exportStatus) throws SQLException {
        return queryBuilder().where().eq("customer_id", customer).and().
                eq("exportStatus", exportStatus).query();
    }

    /**
     * Counts by loading all matching rows. On any error it logs and returns 0, so a 0 does not
     * tell an empty result from a failed query.
     */
    public int getOccupationLevelTransactionNo(Customer customer, int exportStatus){
        int ret = 0;
        try{
            ret = queryBuilder().where().eq("customer_id", customer).and().
                    eq("exportStatus", exportStatus).query().size();
        } catch (Exception e){
            AppLog.logError(OccupationLevelTransactionDBManager.class.getName(), e.getMessage(),e);
        }

        return ret;
    }

    /**
     * Sets exportStatus on every row of the customer whatever its current status, because the
     * where clause has no status filter.
     */
    public void updateOccupationLevelTransactions(Customer customer, int exportStatus) throws SQLException{
        UpdateBuilder<OccupationLevelTransaction, Long> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("exportStatus", exportStatus);
        updateBuilder.where().eq("customer_id", customer);
        updateBuilder.update();
    }
}
