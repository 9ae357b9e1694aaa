/*
 * Stores and maintains scan transactions through ORMLite. It deletes them by consumption point,
 * product, type or age, looks them up by id code, counts and lists them per customer, and marks
 * them exported. Export status 0 is the not-exported state and is set again on every update
 * through updateScanTransaction; the batch method writes 1. Query methods log SQL errors under TAG
 * and return null, false or 0, while the delete methods and updateStatusScanTransactions pass
 * SQLException to the caller. The batch status update runs all of its row updates inside one
 * database transaction.
 */
package abs.la.db;

import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.ScanTransaction;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AppLog;
import unnamed.CommonUtils;

public class ScanTransactionDBManager extends LaBaseDaoImpl<ScanTransaction, Long> {

	public static final String TAG = ScanTransactionDBManager.class.getName();

	public ScanTransactionDBManager(ConnectionSource connectionSource, Class<ScanTransaction> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	public ScanTransactionDBManager(Class<ScanTransaction> dataClass) throws SQLException {
		super(dataClass);
	}

	public void deleteScanTransactions(ConsumptionPoint consumptionPoint, CustomerProduct customerProduct)
			throws SQLException {
		DeleteBuilder<ScanTransaction, Long> deleteBuilder = deleteBuilder();
		// The consumption point is matched through its foreign object and the product through its
		// plain id column; a row must match both.
		deleteBuilder.where().eq("consumptionpoint_id", consumptionPoint).and()
				.eq("customerProductId", customerProduct.getCustomerProductId());
		deleteBuilder.delete();
	}

	/**
	 * Delete scan transactions that has a smaller date than today.
	 * 
	 * @param customer
	 * @param exportStatus
	 */
	public void deleteScanTransactions(Customer customer, int exportStatus) throws SQLException {
		// Filters by customer and status in SQL, then checks the date per row in Java and deletes
		// the matching rows one at a time, with no enclosing transaction.
		final List<ScanTransaction> scanTransactions =
				queryBuilder().where().eq("customer_id", customer).and()
						.eq("exportStatus", exportStatus).query();
		if (scanTransactions != null) {
			for (ScanTransaction scanTransaction : scanTransactions) {
				// Rows scanned at or after the start of today are kept. startOfToday() is
				// evaluated again for each row, so a run that crosses midnight compares later rows
				// against the new day.
				if (CommonUtils.startOfToday() > scanTransaction.getScanTimestamp()) {
					delete(scanTransaction);
				}
			}
		}
	}

	public void deleteScanTransactions(CustomerProduct customerProduct, int transactionType) throws SQLException {
		DeleteBuilder<ScanTransaction, Long> deleteBuilder = deleteBuilder();
		// Deletes by type and product across all consumption points and customers.
		deleteBuilder.where().eq("transactionType", transactionType).and()
				.eq("customerProductId", customerProduct.getCustomerProductId());
		deleteBuilder.delete();
	}

	public void deleteScanTransactionsReceivedAndSent() throws SQLException {
		DeleteBuilder<ScanTransaction, Long> deleteBuilder = deleteBuilder();
		// Removes every transaction of type 4 or 5 at once, for all customers and consumption
		// points.
		deleteBuilder.where().eq("transactionType", 4)
				.or()
				.eq("transactionType", 5);
		deleteBuilder.delete();
	}

	/**
	 * Check if any scan transaction exists for the consumption point.
	 * 
	 * @param consumptionPointId
	 * @return true if exists, false otherwise.
	 */
	public boolean existsAnyScanTransactionForCp(long consumptionPointId, int transactionType) {
		boolean exists = false;
		try {
			// queryForFirst gives null when nothing matches, which becomes false; a failed query
			// also leaves false.
			exists =
					queryBuilder().where().eq("consumptionpoint_id", consumptionPointId).and()
							.eq("transactionType", transactionType).queryForFirst() != null ? true
							: false;
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
		}
		return exists;
	}

	/**
	 * Get all not exported transactions number
	 */
	public int getAllNotExportedTransactionsNo() {
		int count = 0;
		try {
			// Counts status-0 rows across all customers by loading every one of them and taking
			// the list size.
			count = queryBuilder().where().eq("exportStatus", 0).query().size();
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
		}
		return count;
	}

	/**
	 * Get scan transaction for idCode.
	 * 
	 * @param idCode
	 */

	public ScanTransaction getScanTransaction(String idCode) {
		ScanTransaction scanTransaction = null;
		try {
			// No order is set, so if several rows share the id code, the row returned is whichever
			// the database gives first.
			scanTransaction = queryBuilder().where().eq("idCode", idCode).queryForFirst();
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
		}
		return scanTransaction;
	}

	/**
	 * Get scan transaction for idCode and transaction type.
	 * 
	 * @param idCode
	 * @param transactionType
	 */
	public ScanTransaction getScanTransaction(String idCode, int transactionType) {
		ScanTransaction scanTransaction = null;
		try {
			// As above, but the transaction type must also match; null means no match or a failed
			// query.
			scanTransaction = queryBuilder().where().eq("idCode", idCode).
					and().eq("transactionType", transactionType).
					queryForFirst();
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
		}
		return scanTransaction;
	}

	/**
	 * Get number of scan transactions for customer and export status.
	 * 
	 * @param customer
	 * @param exportStatus
	 */
	public int getScanTransactionNo(Customer customer, int exportStatus) {
		int size = 0;
		try {
			List<ScanTransaction> result =
					queryBuilder().where().eq("customer_id", customer).and()
							.eq("exportStatus", exportStatus).query();
			// Counts by loading all matching rows; a failed query leaves 0.
			size = result.size();
		} catch (SQLException e) {
			AppLog.logError(TAG, e.getMessage(), e);
		}
		return size;
	}

	public List<ScanTransaction> getScanTransactionsForCustomer(Customer customer, int exportStatus) {
		List<ScanTransaction> scanTransactions = null;
		try {
			QueryBuilder<ScanTransaction, Long> queryBuilder = queryBuilder();
			queryBuilder.where().eq("customer_id", customer).and()
					.eq("exportStatus", exportStatus);
			// Returns the oldest rows first by scanTimestamp, capped at 1000, so rows past the
			// first 1000 appear only after earlier rows leave this export status.
			scanTransactions = queryBuilder.orderBy("scanTimestamp", true).limit(1000L).query();
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
		}
		return scanTransactions;
	}

	public List<ScanTransaction> getScanTransactionsForCustomerAndType(Customer customer,
			int transactionType, int exportStatus, long timestamp) {
		List<ScanTransaction> scanTransactions = null;
		try {
			scanTransactions =
					queryBuilder().where().eq("customer_id", customer).and()
							.eq("transactionType", transactionType).and()
							.eq("exportStatus", exportStatus).and()
							.ge("scanTimestamp", timestamp).query();
		} catch (Exception ex) {
			AppLog.logError(TAG, "", ex);
		}
		return scanTransactions;
	}

	/**
	 * get Scan Transactions for consumption point, customerProduct and days
	 * (equal or greater)
	 * 
	 * @param customerProductId
	 * @param days
	 * @param consumptionPointId
	 */
	public List<ScanTransaction> getScanTransactionsForCustomerProductAndType(long customerProductId, int days,
			long consumptionPointId, int transactionType) {
		List<ScanTransaction> scanTransactions = null;
		try {
			scanTransactions =
					queryBuilder().where().eq("customerProductId", customerProductId).and()
							.ge("days", days).and()
							.eq("consumptionpoint_id", consumptionPointId).and()
							.eq("transactionType", transactionType).query();
		} catch (Exception ex) {
			AppLog.logError(TAG, "", ex);
		}
		return scanTransactions;
	}

	public void updateScanTransaction(ScanTransaction scanTransaction, Customer customer,
			ConsumptionPoint consumptionPoint, long scanTimestamp) {
		// A null transaction is ignored. Resetting the export status to 0 makes the changed
		// transaction count as not exported again.
		if (scanTransaction != null) {
			scanTransaction.setConsumptionPoint(consumptionPoint);
			scanTransaction.setCustomer(customer);
			scanTransaction.setScanTimestamp(scanTimestamp);
			scanTransaction.setExportStatus(0);
			update(scanTransaction);
		}
	}

	/**
	 * Update status for a batch scan transactions.
	 * 
	 * @param scanTransactions
	 */
	public void updateScanTransactionsStatus(final List<ScanTransaction> scanTransactions) {
		// Each row is updated through the DAO held by DatabaseHelper, not through this instance.
		// The status is set on the in-memory objects before each update, so those objects keep
		// status 1 even if the transaction is rolled back.
		Callable<Void> callable = new Callable<Void>() {

			@Override
			public Void call() {
				for (ScanTransaction scanTransaction : scanTransactions) {
					scanTransaction.setExportStatus(1);
					DatabaseHelper.getInstance().getScanTransactionDbManager().update(scanTransaction);
				}
				return null;
			}
		};

		try {
			// callInTransaction commits all updates together, or rolls them back if call throws.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), callable);
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
		}
	}

	public void updateStatusScanTransactions(Customer customer, int status)
			throws SQLException {
		UpdateBuilder<ScanTransaction, Long> updateBuilder = updateBuilder();
		// One UPDATE sets the status on every transaction of the customer, whatever its current
		// status or date.
		updateBuilder.updateColumnValue("exportStatus", status);
		updateBuilder.where().eq("customer_id", customer);
		updateBuilder.update();
	}
}
