/*
 * Stores, finds and removes count transaction rows through ORMLite query, delete and update
 * builders, filtered by customer, consumption point, customer product id, transaction type and
 * export status. Scan counts change one unit at a time, and a row whose scanned quantity would
 * fall to zero is deleted instead. Single-row lookups run a filtered query, then return the first
 * row in query order whose transaction timestamp is today or whose requested delivery date falls
 * on a given day. Export status 0 rows are counted and listed, and updateCountTransactionsStatus
 * sets status 1 on a given list in one database transaction.
 */
package abs.la.db;

import abs.la.LinenAssistantApp;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CountTransaction;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.LaBaseDaoImpl;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AppLog;
import unnamed.CommonUtils;

/**
 * DAO for CountTransaction rows with a Long primary key; every query and update goes through the
 * builders inherited from LaBaseDaoImpl.
 */
public class CountTransactionDBManager extends LaBaseDaoImpl<CountTransaction,Long> {
    private static final String TAG = CountTransactionDBManager.class.getName();

    public CountTransactionDBManager(Class<CountTransaction> dataClass) throws SQLException {
        super(dataClass);
    }

    public CountTransactionDBManager(ConnectionSource connectionSource, Class<CountTransaction> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * A null ct is ignored. With scanned quantity 3 the row is updated to 2 with the new
     * timestamp; with quantity 1, 1 - 1 is not above 0, so the row is deleted and the timestamp is
     * not written.
     */
    public void decreaseScannedCountTransaction(CountTransaction ct, long transactionTimestamp) {
        if (ct != null) {
            if(ct.getScannedQuantity() - 1 > 0) {
                ct.setScannedQuantity(ct.getScannedQuantity() - 1);
                ct.setTransactionTimestamp(transactionTimestamp);
                update(ct);
            }
            else {
                delete(ct);
            }
        }
    }

    /**
     * Removes every row for this consumption point and product id, whatever its customer, type,
     * date or export status. A null customerProduct throws before the delete runs.
     */
    public void deleteCountTransactions(ConsumptionPoint customerLocation, CustomerProduct customerProduct) throws SQLException {
        DeleteBuilder<CountTransaction, Long> deleteBuilder = deleteBuilder();
        Where<CountTransaction, Long> where = deleteBuilder.where();
        where.eq("consumptionpoint_id", customerLocation).and().
                eq("customerproduct_id", customerProduct.getCustomerProductId());
        deleteBuilder.delete();
    }

    /**
     * Loads the customer's rows with this status, then deletes them one by one, so rows stamped
     * today survive.
     */
    public void deleteCountTransactions(Customer customer, int status) throws SQLException {
        List<CountTransaction> countTransactions = queryBuilder().where().eq("customer_id",customer).
                and().eq("exportStatus",status).query();
        if(countTransactions != null) {
            for(CountTransaction countTransaction : countTransactions) {
                // Strict comparison: with start of today at T, a row stamped T - 1 is deleted and
                // a row stamped exactly T is kept.
                if(CommonUtils.startOfToday() > countTransaction.getTransactionTimestamp()) {
                    delete(countTransaction);
                }
            }
        }
    }

    /**
     * Not limited by customer, so matching rows of every customer are removed.
     */
    public void deleteCountTransactions(CustomerProduct customerProduct, int transactionType) throws SQLException {
        DeleteBuilder<CountTransaction, Long> deleteBuilder = deleteBuilder();
        Where<CountTransaction,Long> where = deleteBuilder.where();
        where.eq("transactionType",transactionType).and().eq("customerproduct_id",
                customerProduct.getCustomerProductId());
        deleteBuilder.delete();
    }

    /**
     * Deletes every row of transaction type 4 or 5, across all customers and export statuses, in
     * one statement.
     */
    public void deleteCountTransactionsReceivedAndSent() throws SQLException {
        DeleteBuilder<CountTransaction, Long> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq("transactionType", 4)
                .or().eq("transactionType", 5);
        deleteBuilder.delete();
    }

    /**
     * True when an export status 0 row of the last customer has a positive order deadline, a
     * positive entered quantity, and either a requested delivery date of today with the current
     * time not later than the deadline, or a current date that compareDates ranks as 1 against the
     * requested date.
     */
    public boolean existsCountsAfterDeadline() {
        boolean orderCountCreated = false;
        List<CountTransaction> countTransactions = null;

        try {
            // Reached through the DatabaseHelper singleton rather than this instance; a query
            // failure is logged and yields false.
            countTransactions = DatabaseHelper.getInstance().getCountTransactionDbManager().getCountTransactionsForCustomerDl(
                    LinenAssistantApp.getLastCustomer(), 0);
        } catch (SQLException e) {
            AppLog.logError(TAG, "",e);
            return orderCountCreated;
        }

        Timestamp currentDt = CommonUtils.now();

        // A deadline of 0 or less from the replenishment schedule manager means the row is
        // skipped.
        long deadlineTs = 0;
        Iterator<CountTransaction> ctIter = countTransactions.iterator();
        while (ctIter.hasNext()) {
            CountTransaction ct = ctIter.next();
            deadlineTs = DatabaseHelper.getInstance().getReplenishmentScheduleDbManager().
                    getOrderDeadlineForCountTransaction(ct);

            if(deadlineTs > 0) {
                if((CommonUtils.compareDates(CommonUtils.timestampToDate(currentDt),
                        new Date(ct.getRequestedDelDate()))==0 && !CommonUtils.isLaterTime(
                        currentDt, CommonUtils.longToTimestamp(deadlineTs)))
                        || (CommonUtils.compareDates(CommonUtils.timestampToDate
                        (currentDt), new Date(ct.getRequestedDelDate())) ==1)) {
                    // The first qualifying row with entered quantity above 0 ends the scan; rows
                    // with zero entered quantity never count.
                    if(ct.getEnteredQuantity() > 0) {
                        orderCountCreated = true;
                        break;
                    }
                }
            }
        }
        return orderCountCreated;
    }

    /**
     * Loads every status 0 row just to count it; a SQLException is logged and 0 is returned, so a
     * failure looks like an empty table.
     */
    public int getAllNotExportedTransactionsNo() {
        int result = 0;
        try {
            List<CountTransaction> not_exported = queryBuilder().where().eq("exportStatus", 0).query();
            result = not_exported.size();
        } catch(SQLException sqle)  {
            AppLog.logError("CountTransactionDBManager", sqle.getMessage(), sqle);
        }
        return result;
    }

    /**
     * Returns the first row matching all four keys whose transaction timestamp is today, or null;
     * older matching rows are passed over.
     */
    public CountTransaction getCountTransaction(Customer customer, ConsumptionPoint consumptionPoint, CustomerProduct customerProduct,
                                                int transactionType) throws SQLException {
        List<CountTransaction> duplicatedCountCheck=  queryBuilder().where().eq("customer_id",customer).and().
                eq("consumptionpoint_id",consumptionPoint).and().eq("transactionType",transactionType).
                and().eq("customerproduct_id",customerProduct.getCustomerProductId()).
                query();

        Iterator<CountTransaction> iter = duplicatedCountCheck.iterator();
        while (iter.hasNext()) {
            CountTransaction ct = iter.next();
            if (CommonUtils.isToday(ct.getTransactionTimestamp())) {
                return ct;
            }
        }
        return null;
    }

    /**
     * Same as the four-key lookup but with no consumption point filter, so a today row at any
     * consumption point can match.
     */
    public CountTransaction getCountTransaction(Customer customer, CustomerProduct customerProduct,
                                                int transactionType) throws SQLException {
        List<CountTransaction> duplicatedCountCheck=  queryBuilder().where().eq("customer_id",customer).and().
                eq("transactionType",transactionType).
                and().eq("customerproduct_id",customerProduct.getCustomerProductId()).
                query();

        Iterator<CountTransaction> iter = duplicatedCountCheck.iterator();
        while (iter.hasNext()) {
            CountTransaction ct = iter.next();
            if (CommonUtils.isToday(ct.getTransactionTimestamp())) {
                return ct;
            }
        }
        return null;
    }

    /**
     * Matches on the requested delivery date landing on the same day as requestedDelDate instead
     * of on today's transaction timestamp.
     */
    public CountTransaction getCountTransactionForStockCount(Customer customer, ConsumptionPoint consumptionPoint,
                                                             long requestedDelDate, CustomerProduct customerProduct,
                                                             int transactionType) throws SQLException {
        List<CountTransaction> duplicatedCountCheck=  queryBuilder().where().eq("customer_id",customer).and().
                eq("consumptionpoint_id",consumptionPoint).and().eq("transactionType",transactionType).
                and().eq("customerproduct_id",customerProduct.getCustomerProductId()).
                query();

        Iterator<CountTransaction> iter = duplicatedCountCheck.iterator();
        while (iter.hasNext()) {
            CountTransaction ct = iter.next();
            if (CommonUtils.isSameDay(ct.getRequestedDelDate(),requestedDelDate)) {
                return ct;
            }
        }
        return null;
    }

    /**
     * Any exception, not only SQLException, is logged and turns into a count of 0.
     */
    public int getCountTransactionNo(Customer customer, int exportStatus) {
        int result = 0;
        try {
            List countTransactions = queryBuilder().where().eq("customer_id",
                    customer).and().eq("exportStatus",exportStatus).query();
            result = countTransactions.size();
        } catch(Exception e) {
            AppLog.logError(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns rows oldest first by transactionTimestamp, at most 1000 of them; with 1500 matches
     * only the 1000 oldest come back. Any exception is logged and null is returned, so callers
     * must check for null.
     */
    public List<CountTransaction> getCountTransactionsForCustomer(Customer customer,int exportStatus) {
        List countTransactions = null;
        try {
            QueryBuilder countTransactionQB = queryBuilder();
            countTransactionQB.where().eq("customer_id",
                    customer).and().eq("exportStatus", exportStatus);
            countTransactionQB.orderBy("transactionTimestamp",true);
            countTransactionQB.limit(1000l);
            countTransactions = countTransactionQB.query();
        } catch(Exception e) {
            AppLog.logError(TAG, "", e);
        }
        return countTransactions;
    }

    /**
     * No ordering or row limit here, and SQLException propagates to the caller.
     */
    public List<CountTransaction> getCountTransactionsForCustomer(Customer customer, int exportStatus,
                                                                  int transactionType) throws SQLException {
        return queryBuilder().where().eq("customer_id",customer).and().eq("transactionType",transactionType).
                and().eq("exportStatus",exportStatus).
                query();
    }

    /**
     * Unordered and unlimited; existsCountsAfterDeadline reads status 0 rows through this method.
     */
    public List<CountTransaction> getCountTransactionsForCustomerDl(Customer customer, int exportStatus) throws SQLException {
        return queryBuilder().where().eq("customer_id", customer).and().eq("exportStatus", exportStatus).query();
    }

    /**
     * Returns the first row for this customer, location and type whose requested delivery date is
     * on the same day, for any product, or null.
     */
    public CountTransaction getCountTransactionsForStockCount(Customer customer, ConsumptionPoint search_location,
                                                              long requestedDelDate, int transactionType) throws SQLException {
        List<CountTransaction> countTransactions = queryBuilder().where().
                eq("customer_id",customer).and().eq("consumptionpoint_id",search_location).and().
                eq("transactionType",transactionType).query();

        Iterator<CountTransaction> iter = countTransactions.iterator();
        while (iter.hasNext()) {
            CountTransaction ct = iter.next();
            if (CommonUtils.isSameDay(ct.getRequestedDelDate(),requestedDelDate)) {
                return ct;
            }
        }
        return null;

    }

    /**
     * A null ct is ignored; the quantity rises by one with no upper bound and the timestamp is
     * replaced.
     */
    public void increaseScannedCountTransaction(CountTransaction ct, long transactionTimestamp) {
        if(ct != null){
            ct.setScannedQuantity(ct.getScannedQuantity() + 1);
            ct.setTransactionTimestamp(transactionTimestamp);
            update(ct);
        }
    }

    /**
     * Sets export status 1 on each given object and saves it inside one transaction on the shared
     * connection source, so the database updates commit together. The objects are changed in
     * memory before saving and keep status 1 whatever the outcome; a SQLException is logged, not
     * thrown.
     */
    public void updateCountTransactionsStatus(final List<CountTransaction> countTransactions) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() {
                            for (CountTransaction ct : countTransactions) {
                                ct.setExportStatus(1);
                                DatabaseHelper.getInstance().getCountTransactionDbManager().update(ct);
                            }
                            return null;
                        }
                    });
        } catch (SQLException e) {
            AppLog.logError(TAG, "", e);
        }
    }

    /**
     * One UPDATE sets exportStatus on every row of the customer, whatever status each row had
     * before.
     */
    public void updateStatusCountTransactions(Customer customer, int exportStatus) throws SQLException {
        UpdateBuilder<CountTransaction,Long> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("exportStatus",exportStatus);
        updateBuilder.where().eq("customer_id",customer);
        updateBuilder.update();
    }

}
