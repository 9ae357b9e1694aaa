/*
 * Exercises the customer sync screen and the module choice under Robolectric against the test
 * server. Each test starts from a login and download, then opens the sync screen for a customer
 * read fresh from the database. Tests check the counters, dates and enabled buttons the screen
 * shows, the dialogs it raises before downloading or uploading, what the server received, and what
 * stays in the database. pendingCount writes an unsent count straight to the database and raises
 * the customer's last count transaction number with it. Upload and download run in the background,
 * so assertions first wait for a visible result and only then read the server's records.
 */
package abs.la;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.la.activity.ChooseActionActivity;
import abs.la.activity.ChooseSyncActionActivity;
import abs.la.activity.CustomersActivity;
import abs.la.activity.inventory.SelectDepartmentActivity;
import abs.la.activity.stockcount.SelectCountScheduleActivity;
import abs.la.dao.CountTransaction;
import abs.la.dao.Customer;
import abs.la.dao.DevicePreferences;
import abs.la.dao.PackingNoteHeader;
import abs.la.db.DatabaseHelper;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CommonUtils;
import unnamed.TransactionUtil;

/**
 * The customer sync screen (status, download, upload, start) and the module choice, against the
 * stand-in server.
 */
public class SyncScreensTest extends AppTestBase {
    /**
     * Opens the sync screen for the customer as stored now, passed in the "customer" extra, so
     * counts written by the test show up.
     */
    private static ChooseSyncActionActivity syncScreen(long customerId) {
        Intent intent = new Intent().putExtra("customer", DatabaseHelper.getInstance().getCustomerDbManager().queryForId(customerId));
        return Robolectric.buildActivity(ChooseSyncActionActivity.class, intent).setup().get();
    }

    /** Stores a count not yet uploaded (5 bed sheets at Ward A linen room) for the last customer. */
    private static void pendingCount(int type, long requestedDate) {
        pendingCount(3001, 2001, type, requestedDate);
    }

    /** Stores a count not yet uploaded (5 of the product at the consumption point) for the last customer. */
    private static void pendingCount(long cpId, long productId, int type, long requestedDate) {
        // Builds an unsent count with quantity 5, the given type and requested date, and the
        // current time as its timestamp.
        CountTransaction count = new CountTransaction();
        count.setCustomer(LinenAssistantApp.getLastCustomer());
        count.setConsumptionPoint(DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(cpId));
        count.setCustomerProductId(productId);
        count.setTransactionType((short) type);
        count.setEnteredQuantity(5);
        count.setRequestedDelDate(requestedDate);
        count.setTransactionTimestamp(System.currentTimeMillis());
        DatabaseHelper.getInstance().getCountTransactionDbManager().create(count);
        Customer customer = LinenAssistantApp.getLastCustomer();
        // Raises the customer's last count transaction number by one for each count stored this
        // way.
        customer.setLastCountTransactionNo(customer.getLastCountTransactionNo() + 1);
        DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
    }

    @Test
    public void pickingACustomerShowsItsSyncStatus() throws Exception {
        loginAndDownload(1001);
        CustomersActivity customers = Robolectric.buildActivity(CustomersActivity.class,
                new Intent().putExtra("webUser", LinenAssistantApp.getCurrentUser())).setup().get();
        ListView list = customers.findViewById(R.id.listCustomers);
        // Position 1 in the customer list is Hospital North, customer 1001, which was just
        // downloaded.
        list.performItemClick(null, 1, 1);
        ChooseSyncActionActivity sync = Robolectric.buildActivity(ChooseSyncActionActivity.class, nextStarted(customers)).setup().get();

        assertEquals("Hospital North", text(sync, R.id.customerName));
        // Counters after downloading 1001: 4 products, 4 departments, 6 product-department links,
        // 2 schedules and no pending counts. Upload stays disabled because there is nothing to
        // send.
        assertEquals("4", text(sync, R.id.tvDownloadedProducts));
        assertEquals("4", text(sync, R.id.tvDownloadedDep));
        assertEquals("6", text(sync, R.id.tvDownloadedProdDep));
        assertEquals("2", text(sync, R.id.tvReplenishmentSchedules));
        assertEquals("0", text(sync, R.id.tvNoCounts));
        assertFalse(text(sync, R.id.lsdDate).equals(sync.getString(R.string.nothingDownloadedYet)));
        assertEquals(sync.getString(R.string.nothingUploadedYet), text(sync, R.id.lsuDate));
        assertTrue(sync.findViewById(R.id.start_inventory_button).isEnabled());
        assertFalse(sync.findViewById(R.id.transactions_upload_button).isEnabled());

        // Customer 1002 was never downloaded in this test, so its screen shows nothing downloaded
        // and start is disabled.
        ChooseSyncActionActivity fresh = syncScreen(1002);
        assertEquals(sync.getString(R.string.nothingDownloadedYet), text(fresh, R.id.lsdDate));
        assertFalse(fresh.findViewById(R.id.start_inventory_button).isEnabled());
    }

    @Test
    public void downloadStoresTheCustomersDataAndShowsTheCounters() throws Exception {
        DevicePreferences prefs = startServer();
        prefs.setMultiread(true);
        prefs.setReceiveFromLaundry(1);
        savePrefs(prefs);
        loginAndDownload(1002);
        ChooseSyncActionActivity sync = syncScreen(1001);

        // Download first asks about stock rotation. Ticking remember and answering yes stores
        // choice 2 in the settings.
        sync.findViewById(R.id.base_data_download_button).performClick();
        Dialog question = question();
        assertEquals(sync.getString(R.string.msgStockRotationDownloadCheck), message(question));
        ((CheckBox) question.findViewById(R.id.txtRememberChoice)).setChecked(true);
        question.findViewById(R.id.btnY).performClick();
        assertEquals(2, LinenAssistantApp.getSettings().getDownloadStockRotationInfo());

        // The download runs in the background, so the test waits for the product counter. With
        // multi-read and receive-from-laundry on, 5 ID codes and 2 delivery notes also arrive, and
        // the note counter is visible.
        waitFor(() -> "4".equals(text(sync, R.id.tvDownloadedProducts)));
        assertEquals("6", text(sync, R.id.tvDownloadedProdDep));
        assertEquals("5", text(sync, R.id.tvNoDownloadedIDCodes));
        assertEquals("2", text(sync, R.id.tvNoDeliveryNotes));
        assertEquals(View.VISIBLE, sync.findViewById(R.id.tvNoDeliveryNotes).getVisibility());
        Customer customer = DatabaseHelper.getInstance().getCustomerDbManager().queryForId(1001L);
        assertTrue(customer.isLastDownloadWIthDaysYN());
        assertEquals(6, DatabaseHelper.getInstance().getConsPointProductDbManager().getConsPointProductsForCustomer(customer).size());
        // The first unique item's buffered ID code and days contain ",12", which shows the days
        // were downloaded with the codes.
        assertTrue(new String(DatabaseHelper.getInstance().getUniqueItemDbManager().getUniqueItemsForCustomerBuffered(customer)
                .get(0).getIdCodeAndDays()).contains(",12"));
        assertTrue(sync.findViewById(R.id.start_inventory_button).isEnabled());
    }

    @Test
    public void downloadPurgesTheDeliveryNotesFromFourDaysBackAndOlder() throws Exception {
        Customer customer = loginAndDownload(1001);
        // Creates notes 3, 4 and 30 days back, numbered 7003, 7004 and 7030. Downloading again
        // keeps only 7003 along with the server's notes 6001 and 6002.
        for (int daysBack : new int[] {3, 4, 30}) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -daysBack);
            PackingNoteHeader note = new PackingNoteHeader(7000 + daysBack);
            note.setCustomer(customer);
            note.setConsumptionPoint(DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(3001L));
            note.setDeliveryDate(CommonUtils.dateToLong(day.getTime()));
            DatabaseHelper.getInstance().getPackingNoteHeaderDBManager().create(note);
        }

        loginAndDownload(1001);

        List<Long> kept = new ArrayList<>();
        for (PackingNoteHeader note : DatabaseHelper.getInstance().getPackingNoteHeaderDBManager().getPackingNotesForCustomer()) {
            kept.add(note.getNoteNumber());
        }
        Collections.sort(kept);
        assertEquals(Arrays.asList(6001L, 6002L, 7003L), kept);
    }

    @Test
    public void uploadSendsThePendingTransactionsAndDownloadWaitsForIt() throws Exception {
        loginAndDownload(1001);
        // A count for tomorrow and one scan are pending. Download refuses with a toast until they
        // have been uploaded.
        pendingCount(0, CommonUtils.startOfDay(System.currentTimeMillis() + DAY));
        DatabaseHelper.getInstance().getScanTransactionDbManager().create(TransactionUtil.createScanTransaction(0, 2001,
                "3034257BF400B7800004CB2F", DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(3001L), 1));
        ChooseSyncActionActivity sync = syncScreen(1001);
        assertEquals("1", text(sync, R.id.tvNoCounts));

        sync.findViewById(R.id.base_data_download_button).performClick();
        assertEquals(sync.getString(R.string.msgUploadTransactionsFirst), lastToast());

        sync.findViewById(R.id.transactions_upload_button).performClick();
        // The upload is done once the last upload label changes. In the count row, CP holds
        // product 2001 and CI holds consumption point 3001; the scan row carries its tag in IC.
        waitFor(() -> !text(sync, R.id.lsuDate).equals(sync.getString(R.string.nothingUploadedYet)));
        assertEquals("2001", server.getUploaded("uploadCountsLA").get(0).get("CP"));
        assertEquals("3001", server.getUploaded("uploadCountsLA").get(0).get("CI"));
        assertEquals("3034257BF400B7800004CB2F", server.getUploaded("uploadScansLA").get(0).get("IC"));
        assertEquals("0", text(sync, R.id.tvNoCounts));
        assertEquals("0", text(sync, R.id.tvNoScans));
        assertFalse(sync.findViewById(R.id.transactions_upload_button).isEnabled());
    }

    @Test
    public void ordersPastTheDeadlineAreUploadedOnlyAfterBothQuestions() throws Exception {
        // With confirm orders set to 2, an order past its deadline raises a second question, about
        // confirming orders automatically.
        DevicePreferences prefs = startServer();
        prefs.setConfirmOrders(2);
        savePrefs(prefs);
        loginAndDownload(1001);
        pendingCount(2, CommonUtils.startOfDay(System.currentTimeMillis() - DAY));
        ChooseSyncActionActivity sync = syncScreen(1001);

        sync.findViewById(R.id.transactions_upload_button).performClick();
        Dialog deadline = question();
        assertEquals(sync.getString(R.string.msgDeadline), message(deadline));
        deadline.findViewById(R.id.btnY).performClick();
        // Waits until the deadline dialog has been replaced, so that question() returns the
        // confirm dialog and not the old one.
        waitFor(() -> ShadowDialog.getLatestDialog() != deadline);
        Dialog confirm = question();
        assertEquals(sync.getString(R.string.msqAutomaticallyConfirmOrder), message(confirm));
        assertTrue(server.getUploaded("uploadCountsLA").isEmpty());
        confirm.findViewById(R.id.btnY).performClick();

        waitFor(() -> !server.getUploaded("uploadCountsLA").isEmpty());
        // Answering yes to confirm makes the upload send arg4 as "true".
        assertEquals("true", server.getUploaded("uploadCountsLA").get(0).get("arg4"));
    }

    @Test
    public void serverRefusalShowsTheErrorDialogWhoseYesCallsCustomerService() throws Exception {
        startServer();
        // Logs in as the user whose customer 1003 has its uploads refused by the server. The
        // download runs first, so the pending count can be stored for that customer.
        CustomersActivity customers = Robolectric.buildActivity(CustomersActivity.class, logIn("carl", "secret3")).setup().get();
        ((ListView) customers.findViewById(R.id.listCustomers)).performItemClick(null, 0, 0);
        ChooseSyncActionActivity download = Robolectric.buildActivity(ChooseSyncActionActivity.class, nextStarted(customers)).setup().get();
        download.findViewById(R.id.base_data_download_button).performClick();
        waitFor(() -> download.findViewById(R.id.start_inventory_button).isEnabled());
        pendingCount(3201, 2201, 0, CommonUtils.startOfDay(System.currentTimeMillis() + DAY));
        ChooseSyncActionActivity sync = syncScreen(1003);

        sync.findViewById(R.id.transactions_upload_button).performClick();
        Dialog error = question();
        assertTrue(message(error).startsWith(sync.getString(R.string.msgNotAllCountsUploaded)));
        assertTrue(message(error).contains("+31205550103"));
        assertEquals("1", text(sync, R.id.tvNoCounts));
        // The error message carries the customer service number. Yes starts an ACTION_CALL intent
        // that dials it, and the count stays pending.
        error.findViewById(R.id.btnY).performClick();

        Intent call = shadowOf(sync).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+31205550103", call.getDataString());
    }

    @Test
    public void startGoesStraightToTheOnlyModule() throws Exception {
        loginAndDownload(1002);
        ChooseSyncActionActivity sync = syncScreen(1002);
        // Customer 1002 has only the stock count module. Start is labelled for it, opens the
        // schedule screen directly, records 1002 as the last prepared customer and flags the
        // screen as opened from sync.
        assertEquals(sync.getString(R.string.btnStartSockCount), text(sync, R.id.start_inventory_button));

        sync.findViewById(R.id.start_inventory_button).performClick();

        assertEquals(SelectCountScheduleActivity.class.getName(), nextStarted(sync).getComponent().getClassName());
        assertEquals(1002, LinenAssistantApp.getLastPreparedCustomer().getCustomerId());
        assertTrue(LinenAssistantApp.isOpenedFromSync());
    }

    @Test
    public void moduleChoiceShowsTheCustomersModulesAndOpensTheChosenOne() throws Exception {
        DevicePreferences prefs = startServer();
        prefs.setMultiread(true);
        savePrefs(prefs);
        loginAndDownload(1001);
        ChooseSyncActionActivity sync = syncScreen(1001);
        // With multi-read on, customer 1001 shows all five module buttons. Choosing inventory from
        // the module choice opens the department screen with the flag showing it was not opened
        // from sync.
        sync.findViewById(R.id.start_inventory_button).performClick();
        ChooseActionActivity choose = Robolectric.buildActivity(ChooseActionActivity.class, nextStarted(sync)).setup().get();

        for (int id : new int[] {R.id.inventory_button, R.id.StockCountOrderButton, R.id.AllocateButton,
                R.id.SendToLaundryButton, R.id.ReceiveFromLaundryButton}) {
            assertEquals(View.VISIBLE, choose.findViewById(id).getVisibility());
        }
        choose.findViewById(R.id.inventory_button).performClick();
        assertEquals(SelectDepartmentActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1001, LinenAssistantApp.getLastCustomer().getCustomerId());
        assertFalse(LinenAssistantApp.isOpenedFromSync());
    }
}
