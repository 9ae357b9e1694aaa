package unnamed;

import abs.la.dao.UniqueItem;
import abs.la.db.DatabaseHelper;

import android.app.Activity;

/**
 * Prepares the chosen customer's work before its screens open: the customer's unique items are
 * read from the database into TransactionNoCache, where the scanning screens look up each read
 * tag. An item's id codes are stored as "code[,days]" entries separated by ";", and each code
 * maps to the item's customer product id and its days.
 */
public class InventoryRetrieveTask extends SoapTask<RetrieveParams, SyncPayload> {

    public InventoryRetrieveTask(Activity activity, String progressMessage) {
        super(activity);
        setProgressMessage(progressMessage);
    }

    @Override
    protected SyncPayload callService(RetrieveParams params) {
        TransactionNoCache cache = TransactionNoCache.getInstance();
        cache.clear();
        for (UniqueItem item : DatabaseHelper.getInstance().getUniqueItemDbManager()
                .getUniqueItemsForCustomerBuffered(params.getCustomer())) {
            for (String entry : new String(item.getIdCodeAndDays()).split(";")) {
                String[] codeAndDays = entry.trim().split(",");
                if (!codeAndDays[0].isEmpty()) {
                    Integer days = codeAndDays.length > 1 ? Integer.valueOf(codeAndDays[1].trim()) : null;
                    cache.put(codeAndDays[0], new TransactionNoPair(item.getCustomerProductId(), days));
                }
            }
        }
        return new SyncPayload();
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
