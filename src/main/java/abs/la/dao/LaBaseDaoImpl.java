/*
 * Wraps the ORMLite DAO operations so that SQL and other exceptions are caught, logged through
 * AppLog under the entity class name and replaced by a fallback return value instead of being
 * thrown. Count, create, update, delete and deleteAllRecords return -1 on failure, and queries
 * return null. createOrUpdate returns a status with both flags false and zero changed rows. The
 * batch methods loop over the single-row overrides inside callBatchTasks, so each row's failure is
 * already logged and swallowed there. Callers must therefore test return values rather than expect
 * exceptions.
 */
package abs.la.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AppLog;

/**
 * Handles / suppresses the database exceptions thrown by Ormlite, logging them and returning fallback values instead.
 */
public class LaBaseDaoImpl<T, ID> extends BaseDaoImpl<T, ID> {

    /**
     * OPERATION_FAILED equals the -1 used as the failure value by the single-row overrides;
     * OPERATION_DELETE_ALL_FAILED is the same value under the name deleteAllRecords uses.
     */
    public static final int OPERATION_FAILED = -1;
    public static final int OPERATION_OK = 1;
    public static final int OPERATION_DELETE_ALL_FAILED = OPERATION_FAILED;

    /**
     * Both constructors can still throw SQLException, since only the data operations below are
     * wrapped.
     */
    public LaBaseDaoImpl(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LaBaseDaoImpl(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    @Override
    public long countOf() {
        // -1 marks a failed count, which keeps it apart from an empty table, where the count is 0.
        long count = -1;
        try {
            count = super.countOf();
        } catch (SQLException e) {
            AppLog.logError(dataClass.getName(), "SQL Exception during countOf ", e);
        } catch (Exception e) {
            AppLog.logError(dataClass.getName(), "Exception during countOf ", e);
        }
        return count;
    }

    @Override
    public int create(T data) {

        // -1 on failure; otherwise the number of rows ORMLite reports as created.
        int val = -1;
        try {
            val = super.create(data);
        } catch (SQLException e) {
            // AppLog stores its entries through here, so a failed log entry is not logged again.
            if (dataClass != LogDb.class)
                AppLog.logError(dataClass.getName(), "SQL Exception during create ", e);
        } catch (Exception e) {
            AppLog.logError(dataClass.getName(), "Exception during create ", e);
        }

        return val;
    }

    public void createListOfRecordsInBatch(final List<T> list) {
        try {
            // Each item goes through the overriding create, so a failing item is logged and
            // skipped while the remaining items are still inserted. The outer catch only sees
            // failures of the batch call itself.
            callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    for (T item : list) {
                        create(item);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            AppLog.logError(dataClass.getName(), "SQL Exception during createOrUpdateListOfRecordsInBatch", e);
        } catch (Exception e) {
            AppLog.logError(dataClass.getName(), "Exception during createOrUpdateListOfRecordsInBatch", e);
        }
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(T data) {

        // This fallback, reporting neither created nor updated and zero lines changed, is returned
        // if the call throws.
        CreateOrUpdateStatus status = new CreateOrUpdateStatus(false, false, 0);

        try {
            status = super.createOrUpdate(data);
        } catch (SQLException e) {
            AppLog.logError(dataClass.getName(), "SQL Exception during createOrUpdate ", e);
        } catch (Exception e) {
            AppLog.logError(dataClass.getName(), "Exception during createOrUpdate ", e);
        }
        return status;
    }

    public void createOrUpdateListOfRecordsInBatch(final List<T> list) {
        try {
            // createOrUpdate here is the override, so per-item failures are logged and the loop
            // continues with the next item.
            callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    for (T item : list) {
                        createOrUpdate(item);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            AppLog.logError(dataClass.getName(), "SQL Exception during createOrUpdateListOfRecordsInBatch", e);
        } catch (Exception e) {
            AppLog.logError(dataClass.getName(), "Exception during createOrUpdateListOfRecordsInBatch", e);
        }
    }

    @Override
    public int delete(T data) {

        // -1 on failure; otherwise the number of rows ORMLite reports as deleted.
        int val = -1;
        try {
            val = super.delete(data);
        } catch (SQLException e) {
            AppLog.logError(dataClass.getName(), "SQL Exception during delete ", e);
        } catch (Exception e) {
            AppLog.logError(dataClass.getName(), "Exception during delete ", e);
        }
        return val;
    }

    public int deleteAllRecords() {
        int val = OPERATION_DELETE_ALL_FAILED;
        try {
            // Removes every row of the entity's table and returns the count TableUtils.clearTable
            // reports.
            val = TableUtils.clearTable(connectionSource, dataClass);
        } catch (SQLException e) {
            AppLog.logError(dataClass.getName(), "SQL Exception during deleteAllRecords", e);
        } catch (Exception e) {
            AppLog.logError(dataClass.getName(), "Exception during deleteAllRecords", e);
        }
        return val;
    }

    /**
     * Reads the first column of the first row as a double, so a single row {"12.5"} gives 12.5.
     * Null results, a null first row or a null first cell give 0.0. An empty row list makes get(0)
     * throw, and that, like a non-numeric cell, is caught and also yields 0.0.
     */
    public double getDoubleValueFromGenericRawResults(GenericRawResults<String[]> results) {
        double returnValue = 0.0;

        if (results != null) {
            try {

                List<String[]> billingQueryResult = results.getResults();

                String[] res = null;

                if (billingQueryResult != null) {
                    res = billingQueryResult.get(0);
                }

                if (res != null && res[0] != null) {
                    returnValue = Double.valueOf(res[0]);
                } else {
                    returnValue = 0.0;
                }

            } catch (Exception e) {
                AppLog.logError(dataClass.getName(), "Error in getDoubleValueFromGenericRawResults ", e);
                returnValue = 0.0;
            }
        }

        return returnValue;
    }

    @Override
    public List<T> queryForAll() {
        // On failure this returns null, not an empty list, so a null result means the query
        // failed.
        List<T> list = null;
        try {
            list = super.queryForAll();
        } catch (SQLException e) {
            AppLog.logError(dataClass.getName(), "SQL Exception during queryForAll ", e);
        } catch (Exception e) {
            AppLog.logError(dataClass.getName(), "Exception during queryForAll ", e);
        }
        return list;
    }

    @Override
    public T queryForId(ID id) {
        // Null covers both an id with no row and a failed query, and callers cannot tell them
        // apart.
        T object = null;
        try {
            object = super.queryForId(id);
        } catch (SQLException e) {
            AppLog.logError(dataClass.getName(), "SQL Exception during updateListOfRecords", e);
        } catch (Exception e) {
            AppLog.logError(dataClass.getName(), "Exception during updateListOfRecords", e);
        }
        return object;
    }

    @Override
    public void setObjectCache(boolean enabled) {
        try {
            super.setObjectCache(enabled);
        } catch (SQLException e) {
            AppLog.logError(dataClass.getName(), "SQL Exception during setObjectCache ", e);
        } catch (Exception e) {
            AppLog.logError(dataClass.getName(), "Exception during setObjectCache ", e);
        }
    }

    @Override
    public int update(T data) {

        // -1 on failure; otherwise the number of rows ORMLite reports as updated.
        int val = -1;

        try {
            val = super.update(data);
        } catch (SQLException e) {
            AppLog.logError(dataClass.getName(), "SQL Exception during update ", e);
        } catch (Exception e) {
            AppLog.logError(dataClass.getName(), "Exception during update ", e);
        }
        return val;
    }

    public void updateListOfRecordsInBatch(final List<T> list) {
        try {
            // Runs the overriding update per item inside one batch, so a failing item is logged
            // and the loop moves on.
            callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    for (T item : list) {
                        update(item);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            AppLog.logError(dataClass.getName(), "SQL Exception during updateListOfRecordsInBatch", e);
        } catch (Exception e) {
            AppLog.logError(dataClass.getName(), "Exception during updateListOfRecordsInBatch", e);
        }
    }
}
