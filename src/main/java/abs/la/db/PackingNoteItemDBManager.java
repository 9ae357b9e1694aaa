/*
 * Accesses packing note items, each identified by an idCode and linked to a header by noteNumber.
 * It counts a customer's items through a raw join with the headers, finds items by idCode alone or
 * with a note number, writes back the scanned flag, and lists the unscanned items of a set of
 * notes. Errors are logged and turned into 0 or null instead of being thrown.
 */
package abs.la.db;

import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.PackingNoteItem;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import unnamed.AppLog;

public class PackingNoteItemDBManager extends LaBaseDaoImpl<PackingNoteItem, Long> {

    private final String TAG = PackingNoteItemDBManager.class.getName();

    public PackingNoteItemDBManager(ConnectionSource connectionSource, Class<PackingNoteItem> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public int getNumberOfPackingNoteItemsForCustomer(long customerId) {
        int ret = 0;
        final String sql;
        // count(1) always yields exactly one row, so the result list always has a row 0 to read.
        // Items are tied to a customer only through their header's customer_id.
        sql = "SELECT count(1)  " +
                " FROM packingnoteitem pni, " +
                "       packingnoteheader pnh " +
                " WHERE pni.noteNumber = pnh.noteNumber" +
                " AND " +
                "       pnh.customer_id = ?";
        try {
            GenericRawResults<String[]> results = queryRaw(sql,
                    String.valueOf(customerId));
            ret = Integer.parseInt(results.getResults().get(0)[0]);
        } catch (SQLException e) {
            AppLog.logError(TAG, "", e);
        }
        return ret;
    }

    /**
     * Returns the first item with this idCode across all notes. The two-argument overload narrows
     * the match to one note number.
     */
    public PackingNoteItem getPackingNoteItem(String IDCode) {
        PackingNoteItem ret = null;
        try {
            QueryBuilder<PackingNoteItem, Long> theQuery = queryBuilder();
            Where<PackingNoteItem, Long> theWhere = theQuery.where();
            theWhere.eq("idCode", IDCode);
            ret = theQuery.queryForFirst();
        } catch (Exception e) {
            AppLog.logError(TAG, "", e);
        }
        return ret;
    }

    public PackingNoteItem getPackingNoteItem(String IDCode, long deliveryNumber) {
        PackingNoteItem ret = null;
        try {
            QueryBuilder<PackingNoteItem, Long> theQuery = queryBuilder();
            Where<PackingNoteItem, Long> theWhere = theQuery.where();
            theWhere.eq("idCode", IDCode)
                    .and().eq("noteNumber", deliveryNumber);
            ret = theQuery.queryForFirst();
        } catch (Exception e) {
            AppLog.logError(TAG, "", e);
        }
        return ret;
    }

    public void updateScannedValue(PackingNoteItem packingNoteItem) {

        try {
            // The row is matched by idCode only, so every row sharing that idCode, in any note,
            // gets the same scannedYN value.
            UpdateBuilder<PackingNoteItem, Long> updateBuilder = updateBuilder();
            updateBuilder.updateColumnValue("scannedYN", packingNoteItem.isScannedYN());
            updateBuilder.where().eq("idCode", packingNoteItem.getIdCode());
            updateBuilder.update();

        } catch (Exception e) {
            AppLog.logError(TAG, "", e);
        }
    }

    /**
     * Returns null, not an empty list, when the query fails. An item is included only while
     * scannedYN is false and its noteNumber is in the given list.
     */
    public List<PackingNoteItem> retrievePackingNoteItems(List<String> noteNumberList) {
        List<PackingNoteItem> results = null;
        try {
            QueryBuilder<PackingNoteItem, Long> theQuery = queryBuilder();
            Where<PackingNoteItem, Long> theWhere = theQuery.where();
            theWhere.eq("scannedYN", false).and().
                    in("noteNumber",
                            noteNumberList
                    );
            results = theQuery.query();
        } catch (Exception e) {
            AppLog.logError(TAG, "", e);
        }
        return results;
    }
}
