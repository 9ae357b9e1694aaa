package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.activity.ChooseSyncActionActivity;
import abs.la.dao.Customer;
import abs.la.db.DatabaseHelper;

import android.app.Activity;

import java.sql.SQLException;

/**
 * Writes upload results for LinenAssistantApp.getLastCustomer(). SQLException is only logged,
 * so a failure after the first write leaves the earlier writes in place and the customer row
 * untouched.
 */
public class SyncStatusUpdater
{

    public static final String TAG = DataUploader.class.getName();

    /**
     * Sets new Product sequence change number to current customer, marks all sequence transactions as sent
     */
    public static void updateProdSeqStatus()
    {
        Customer customer = LinenAssistantApp.getLastCustomer();
        try
        {
            //mark all product sequence transactions as sent
            DatabaseHelper.getInstance().getProductSeqChangeDbManager().updateProductSeqChangeTransactions(customer, 1);
            //set new current customer product sequence number
            int newContNo = DatabaseHelper.getInstance().getProductSeqChangeDbManager().getProductSeqChangeTransactionNo(customer, 0);
            customer.setLastProdSeqNo(newContNo);
            //update current customer with new product sequence number
            DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
        }
        catch (SQLException e)
        {
            AppLog.logError(TAG, "", e);
        }
    }

    /**
     * Notifies ChooseSyncActionActivity that the upload status has changed
     */
    public static void notifyChooseSyncActivity(Activity activity)
    {
        // Any activity that is not a ChooseSyncActionActivity is ignored without notice.
        if(activity instanceof ChooseSyncActionActivity)
        {
            ((ChooseSyncActionActivity)activity).refreshCustomerData();
        }
    }

    /**
     * Sets new count number to current customer, optionally marks all count transactions as sent
     * and purges received and sent count transactions (if purgeReceived or markAllAsSent is true)
     */
    public static void updateCountStatus(boolean markAllAsSent, boolean purgeReceived)
    {
        Customer customer = LinenAssistantApp.getLastCustomer();
        try
        {
            // markAllAsSent also forces the purge below. (true, x) marks and deletes, (false,
            // true) only deletes, and (false, false) only refreshes the stored number.
            if(markAllAsSent)
            {
                //mark all count transactions as sent
                DatabaseHelper.getInstance().getCountTransactionDbManager().updateStatusCountTransactions(customer, 1);
            }
            if(purgeReceived || markAllAsSent)
            {
                //delete all received and sent count transactions
                DatabaseHelper.getInstance().getCountTransactionDbManager().deleteCountTransactionsReceivedAndSent();
            }
            //set new current customer count number
            int newContNo = DatabaseHelper.getInstance().getCountTransactionDbManager().getCountTransactionNo(customer, 0);
            customer.setLastCountTransactionNo(newContNo);
            //update current customer with new count number
            DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
        }
        catch (SQLException e)
        {
            AppLog.logError(TAG, "", e);
        }
    }

    /**
     * Sets new occupancy level number to current customer, marks all occupancy level transactions as sent
     */
    public static void updateOccupancyStatus()
    {
        Customer customer = LinenAssistantApp.getLastCustomer();
        try
        {
            //mark all occupancy level transactions as sent
            DatabaseHelper.getInstance().getOccupancyLevelDbManager().updateOccupationLevelTransactions(customer, 1);
            //set new current customer occ level number
            int newOccNo = DatabaseHelper.getInstance().getOccupancyLevelDbManager().getOccupationLevelTransactionNo(customer, 0);
            customer.setLastOccupLevelNo(newOccNo);
            //update current customer with new occ level number
            DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
        }
        catch (SQLException e)
        {
            AppLog.logError(TAG, "", e);
        }
    }

    /**
     * Sets new scan number to current customer, optionally marks all scan transactions as sent
     * and purges received and sent scan transactions (if purgeReceived or markAllAsSent is true)
     */
    public static void updateScanStatus(boolean markAllAsSent, boolean purgeReceived)
    {
        Customer customer = LinenAssistantApp.getLastCustomer();
        try
        {
            if(markAllAsSent)
            {
                //mark all scan transactions as sent
                DatabaseHelper.getInstance().getScanTransactionDbManager().updateStatusScanTransactions(customer, 1);
            }
            if(purgeReceived || markAllAsSent)
            {
                //delete all received and sent scan transactions
                DatabaseHelper.getInstance().getScanTransactionDbManager().deleteScanTransactionsReceivedAndSent();
            }
            //set new current customer scan number
            int newContNo = DatabaseHelper.getInstance().getScanTransactionDbManager().getScanTransactionNo(customer, 0);
            customer.setLastScanTransactionNo(newContNo);
            //update current customer with new scan number
            DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
        }
        catch (SQLException e)
        {
            AppLog.logError(TAG, "", e);
        }
    }
}
