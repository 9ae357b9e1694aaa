/*
 * Does only local database work through the DatabaseHelper singleton inside callService, and
 * nothing is sent to a service. Child rows are replaced delete-first, keyed either by the customer
 * or by the packing note header. When the unique item list or the packing note list is null, that
 * step is skipped, its earlier rows stay and its counter is set to 0.
 */
package unnamed;

import abs.la.dao.ConsPointProduct;
import abs.la.dao.Customer;
import abs.la.dao.PackingNoteHeader;
import abs.la.dao.PackingNoteItem;
import abs.la.dao.PackingNoteLine;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.dao.UniqueItem;
import abs.la.db.DatabaseHelper;

import android.app.Activity;

import com.j256.ormlite.stmt.DeleteBuilder;


/**
 * Stores what SyncDownloader fetched for one customer, parents before children, each list in one
 * batch. Rows with a server id are created or updated; rows without one (products per
 * consumption point, schedule days, unique items, packing note lines and items) replace the
 * customer's earlier ones. Then the customer's download counters and timestamp are set.
 */
public class DatabaseUpdateTask extends SoapTask<UpdateParams, String> {

    public DatabaseUpdateTask(Activity activity) {
        super(activity);
    }

    /**
     * Returns "OK" after the last write. Any exception ends the method at the failing step and
     * propagates to the SoapTask caller.
     */
    @Override
    protected String callService(UpdateParams params) throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance();
        Customer customer = params.getCustomer();
        db.getCustomerProductDbManager().createOrUpdateListOfRecordsInBatch(params.getCustomerProducts());
        db.getConsumptionPointDbManager().createOrUpdateListOfRecordsInBatch(params.getConsumptionPoints());

        // The customer's days are deleted once, before the loop. Deleting per schedule inside the
        // loop would remove days already inserted for earlier schedules.
        DeleteBuilder<?, ?> days = db.getRepScheduleDayDbManager().deleteBuilder();
        days.where().eq("customer_id", customer);
        days.delete();
        for (ReplenishmentSchedule schedule : params.getReplenishmentSchedules()) {
            db.getReplenishmentScheduleDbManager().createOrUpdate(schedule);
            db.getRepScheduleDayDbManager().createListOfRecordsInBatch(schedule.getRepScheduleDays());
        }
        db.getRepScheduleDistDbManager().createOrUpdateListOfRecordsInBatch(params.getRepScheduleDists());

        db.getConsPointProductDbManager().delete(db.getConsPointProductDbManager().getConsPointProductsForCustomer(customer));
        db.getConsPointProductDbManager().createListOfRecordsInBatch(params.getConsPointProducts());

        int idCodes = 0;
        if (params.getUniqueItems() != null) {
            DeleteBuilder<?, ?> items = db.getUniqueItemDbManager().deleteBuilder();
            items.where().eq("customer_id", customer);
            items.delete();
            for (UniqueItem item : params.getUniqueItems()) {
                // Setting the customer is what lets the next run's customer_id delete find these
                // rows.
                item.setCustomer(customer);
                // Counts the ';'-separated entries. For example, "A1,3;B2;C3,7" adds 3, and a
                // trailing ';' adds nothing because split drops trailing empty strings.
                idCodes += new String(item.getIdCodeAndDays()).split(";").length;
            }
            db.getUniqueItemDbManager().createListOfRecordsInBatch(params.getUniqueItems());
        }

        int deliveredIdCodes = 0;
        if (params.getPackingNoteHeaders() != null) {
            for (PackingNoteHeader header : params.getPackingNoteHeaders()) {
                db.getPackingNoteHeaderDBManager().createOrUpdate(header);
                // Old lines and items are deleted after the header is stored and before the new
                // ones go in, so a header downloaded again keeps only its new children.
                DeleteBuilder<PackingNoteLine, ?> lines = db.getPackingNoteLineDBManager().deleteBuilder();
                lines.where().eq(PackingNoteLine.COLUMN_NAME_PACKINGNOTE, header);
                lines.delete();
                DeleteBuilder<PackingNoteItem, ?> noteItems = db.getPackingNoteItemDBManager().deleteBuilder();
                noteItems.where().eq(PackingNoteItem.COLUMN_NAME_PACKINGNOTE, header);
                noteItems.delete();
                db.getPackingNoteLineDBManager().createListOfRecordsInBatch(header.getPackingNoteLines());
                db.getPackingNoteItemDBManager().createListOfRecordsInBatch(header.getPackingNoteItems());
            }
            // Runs after every header is stored, so the note count set below is taken from the
            // rows that remain.
            db.getPackingNoteHeaderDBManager().deleteOldPackingNotes();
            deliveredIdCodes = db.getPackingNoteItemDBManager().getNumberOfPackingNoteItemsForCustomer(customer.getCustomerId());
        }

        // These four lists are used here and above without null checks, so params must supply all
        // of them.
        customer.setLastRetrievedNoOfProducts(params.getCustomerProducts().size());
        customer.setLastRetrievedNoOfDepartments(params.getConsumptionPoints().size());
        customer.setLastRetrievedNoPLPD(params.getConsPointProducts().size());
        customer.setReplSchedCount(params.getReplenishmentSchedules().size());
        customer.setLastRetrievedNoIDCodes(idCodes);
        customer.setLastDeliveryNotesNo(db.getPackingNoteHeaderDBManager().getNumberOfPackingNotesForCustomer(customer));
        customer.setLastDeliveredIDCodesNo(deliveredIdCodes);
        customer.setTimestampLastDownload(System.currentTimeMillis());
        // Written last, so the counters and timestamp change only when every step above returned
        // without exception.
        db.getCustomerDbManager().update(customer);
        return "OK";
    }

    @Override
    public void showProgress() {
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        progressDialog.dismiss();
    }
}
