/*
 * Reads and updates packing note lines, each tying a note number to a customer product with
 * expected and scanned quantities. getDeliveryNoteLineList merges the lines of one or more notes
 * into per-product totals and joins them with product descriptions. The other two methods find or
 * update a single line keyed by note and customer product. Failures are logged and yield an empty
 * list, null, or no update.
 */
package abs.la.db;

import abs.la.dao.CustomerProduct;
import abs.la.dao.DeliveryNoteLine;
import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.PackingNoteHeader;
import abs.la.dao.PackingNoteLine;

import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppLog;

public class PackingNoteLineDBManager extends LaBaseDaoImpl<PackingNoteLine, Long> {

	private final String TAG = PackingNoteLineDBManager.class.getName();

	public PackingNoteLineDBManager(ConnectionSource connectionSource, Class<PackingNoteLine> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	public List<DeliveryNoteLine> getDeliveryNoteLineList(List<String> noteNumbers) {
		// With exactly one note number, the packing sequence is selected and used as the first
		// sort key. With more, the order uses only product code, size sequence and finishing
		// method code.
		boolean sortByPackingSequence = noteNumbers.size() == 1;

		List<DeliveryNoteLine> ret = new ArrayList<>();
		// One ? is generated per note number, so three numbers give "in (?,?,?)"; the numbers are
		// bound in list order below. The list needs at least one entry for the in clause to have
		// any placeholders.
		final String SQL =
				"select CUP.CUSTOMERPRODUCTID,\n" +
						"                CUP.PRODUCTDESCRIPTION,\n" +
						"                CUP.SIZEDESCRIPTION,\n" +
						"                CUP.FINMETHODDESCRIPTION,\n" +
						"                X.EXPECTEDQTY,\n" +
						"                X.SCANNEDQTY\n" +
						(sortByPackingSequence ? ",  X.PACKINGSEQUENCE\n" : "") +
						"        from (select PNL.CUSTOMERPRODUCTID,\n" +
						"                sum(PNL.EXPECTEDQTY) EXPECTEDQTY,\n" +
						"                sum(PNL.SCANNEDQTYPDA) SCANNEDQTY\n" +
						(sortByPackingSequence ? ",  PNL.PACKINGSEQUENCE\n" : "") +
						"                from PACKINGNOTELINE PNL\n" +
						"                where PNL.NOTENUMBER in (" +
						TextUtils.join(",", Collections.nCopies(noteNumbers.size(), "?")) +
						")\n" +
						"        group by PNL.CUSTOMERPRODUCTID) X,\n" +
						"                CUSTOMERPRODUCT CUP\n" +
						"        where CUP.CUSTOMERPRODUCTID = X.CUSTOMERPRODUCTID\n" +
						"        order by " + (sortByPackingSequence ? "X.PACKINGSEQUENCE, " : "") + "CUP.PRODUCTCODE, CUP.SIZESEQUENCENR, CUP.FINMETHODCODE";
		// Any query or parse error is caught here, so lines converted before the error are still
		// returned.
		try {
			GenericRawResults<String[]> results =
					queryRaw(SQL, noteNumbers.toArray(new String[noteNumbers.size()]));
			for (String[] result : results.getResults()) {
				DeliveryNoteLine dnl = new DeliveryNoteLine();
				dnl.setCustomerProductId(Long.parseLong(result[0]));
				dnl.setProductDescription(result[1]);
				dnl.setSizeDescription(result[2]);
				dnl.setFinMethodDescription(result[3]);
				dnl.setExceptedQty(Integer.parseInt(result[4]));
				dnl.setScannedQty(Integer.parseInt(result[5]));

				ret.add(dnl);
			}
		} catch (Exception e) {
			AppLog.logError(TAG, "", e);
		}

		return ret;
	}

	public PackingNoteLine getPackingNoteLine(PackingNoteHeader packingNote, CustomerProduct customerProduct) {
		PackingNoteLine ret = null;
		try {
			QueryBuilder<PackingNoteLine, Long> theQuery = queryBuilder();
			Where<PackingNoteLine, Long> theWhere = theQuery.where();
			// Matches on the foreign columns, so ORMLite compares the ids of the given header and
			// customer product.
			theWhere.eq("noteNumber", packingNote).and().
					eq("customerProductId", customerProduct);
			ret = theQuery.queryForFirst();
		} catch (Exception e) {
			AppLog.logError(TAG, "", e);
		}
		return ret;
	}

	public void updateScannedQty(PackingNoteLine packingLine) {
		try {
			UpdateBuilder<PackingNoteLine, Long> updateBuilder = updateBuilder();
			// Writes only scannedQtyPDA, to every line with the same note and customer product;
			// other fields of the passed object are not saved.
			updateBuilder.updateColumnValue("scannedQtyPDA", packingLine.getScannedQtyPDA());
			updateBuilder.where().eq("noteNumber", packingLine.getNoteNumber()).and().
					eq("customerProductId", packingLine.getCustomerProduct());
			updateBuilder.update();
		} catch (Exception e) {
			AppLog.logError(TAG, "", e);
		}
	}
}
