package abs.la;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.la.activity.ChooseSyncActionActivity;
import abs.la.activity.inventory.CountProductActivity;
import abs.la.activity.inventory.ProductsActivity;
import abs.la.activity.inventory.SelectDepartmentActivity;
import abs.la.activity.stockrotation.StockRotationCheckActivity;
import abs.la.activity.stockrotation.TagFinderActivity;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CountTransaction;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.DevicePreferences;
import abs.la.dao.ScanTransaction;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.EmbiReader;
import unnamed.DeviceConnection;
import unnamed.ProductListAdapter;
import unnamed.SerialPort;
import unnamed.TransactionUtil;

/**
 * The inventory screens: department choice, scanning and counting a department, counting one
 * product, the stock-rotation check and the tag finder, with reads given to the reader stand-ins.
 */
public class InventoryScreensTest extends AppTestBase {
    /**
     * A tag code that the downloaded data maps to customer product 2001; several tests expect one
     * scan of it under that id.
     */
    private static final String SHEET = "3034257BF400B7800004CB2F";
    /**
     * Controllers in the order their screens were started, so started.get(0) is the first screen a
     * test opened, such as the department list behind a products screen.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Logs in, downloads customer 1001 and stores device preferences set up by the caller. */
    private DevicePreferences prefs(int uhfType, int barcodeType) throws Exception {
        // Multiread is on unless a test uses the three-argument form to turn it off.
        return prefs(true, uhfType, barcodeType);
    }

    private DevicePreferences prefs(boolean multiread, int uhfType, int barcodeType) throws Exception {
        // startServer already stored preferences, but the reader types are added to the same
        // object and stored again so the app reads them afresh.
        DevicePreferences prefs = startServer();
        prefs.setMultiread(multiread);
        prefs.setUhfTagReaderType(uhfType);
        prefs.setBarcodeReaderType(barcodeType);
        prefs.setBlueToothDeviceAddress("00:11:22:33:44:55");
        savePrefs(prefs);
        // Runs after the server is set, so loginAndDownload skips startServer, which would store
        // new preferences without these reader types.
        loginAndDownload(1001);
        return prefs;
    }

    /**
     * Reads the downloaded department from the database each time, so callers get the stored row
     * rather than an object shared with a screen.
     */
    private static ConsumptionPoint cp(long id) {
        return DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(id);
    }

    /**
     * Starts a screen; the reader threads of scanning screens end when it is stopped after the test,
     * and the app's shared product list and sync mode are let go.
     */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume, so its views and menus exist
        // before the test touches them.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    @After
    public void stopScreens() {
        // Stops screens in the order they were started; stopping them is what ends the reader
        // threads of scanning screens.
        started.forEach(controller -> controller.pause().stop().destroy());
        // The app holds these in statics that outlive the test, so they are cleared here like the
        // base class clears its own.
        LinenAssistantApp.setCustomerProducts(null);
        LinenAssistantApp.setOpenedFromSync(false);
    }

    /** Opens Ward A linen room (3001) from the department list, as the user does. */
    private ProductsActivity products() {
        // Row 1 of the department list is 3001, as departmentIsPickedByTapSearchOrWedgeScan also
        // checks.
        SelectDepartmentActivity departments = start(SelectDepartmentActivity.class, new Intent());
        shadowOf((ListView) departments.findViewById(R.id.listDepartments)).performItemClick(1);
        // Robolectric only records the started intent, so the products screen is built from it
        // here.
        return start(ProductsActivity.class, nextStarted(departments));
    }

    /** Waits for the question dialog and hands it back after checking its message. */
    private static Dialog question(Activity screen, int messageId) {
        // The message check makes sure the dialog is the expected question and not an earlier one
        // still showing.
        Dialog dialog = question();
        assertEquals(screen.getString(messageId), message(dialog));
        return dialog;
    }

    @Test
    public void departmentIsPickedByTapSearchOrWedgeScan() throws Exception {
        // Barcode reader type 1 takes codes typed into the wedge field; no tag reader is used
        // here.
        prefs(0, 1);
        SelectDepartmentActivity screen = start(SelectDepartmentActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.listDepartments);
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(list).performItemClick(1);
        assertEquals(3001, ((ConsumptionPoint) nextStarted(screen).getSerializableExtra("CP")).getConsumptionPointId());

        // The menu id is used as it stands.
        MenuItem search = shadowOf(screen).getOptionsMenu().findItem(R.id.action_seach);
        search.expandActionView();
        ((TextView) search.getActionView().findViewById(R.id.actvSearch)).setText("ward b");
        // Waits because the filtered count only changes after the main looper runs, which waitFor
        // idles.
        waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        assertEquals(3003, ((ConsumptionPoint) nextStarted(screen).getSerializableExtra("CP")).getConsumptionPointId());

        EditText wedge = screen.findViewById(R.id.editScanDepartmentID);
        // The trailing newline submits the code: D999 matches no department and only shows a
        // toast, while D100 opens 3001.
        wedge.setText("D999\n");
        assertEquals(screen.getString(R.string.noScanCodeDepartment), lastToast());
        wedge.setText("D100\n");
        assertEquals(3001, ((ConsumptionPoint) nextStarted(screen).getSerializableExtra("CP")).getConsumptionPointId());
        // A scanner types the next codes at the cursor, ending each with a carriage return and line feed.
        wedge.getText().insert(wedge.getSelectionStart(), "D999\r\n");
        wedge.getText().insert(wedge.getSelectionStart(), "D100\r\n");
        // The unknown D999 typed first does not keep the following D100 from opening its
        // department.
        assertEquals(3001, ((ConsumptionPoint) nextStarted(screen).getSerializableExtra("CP")).getConsumptionPointId());
    }

    @Test
    public void tslTagsAreCountedAndSavingMarksTheDepartmentDone() throws Exception {
        // Tag reader type 1 is the TSL reader, fed through the app's reader connection.
        prefs(1, 1);
        ProductsActivity screen = products();

        reader(screen).tag(SHEET);
        reader(screen).tag("3034257BF400B7800004CB30");
        // Reads are handled off the main thread, so the test waits for both scans to be stored.
        waitFor(() -> scans().size() == 2);
        assertEquals(2001, scans().get(1).getCustomerProductId());
        assertEquals(2, product(screen, 2001).getQuantity());
        assertEquals("2", text(screen, R.id.noOfProductsScanned));
        // The count transaction is written apart from the scans, hence its own wait: one row for
        // product 2001 with both tags counted.
        waitFor(() -> DatabaseHelper.getInstance().getCountTransactionDbManager().queryForAll().size() == 1);
        assertEquals(2, DatabaseHelper.getInstance().getCountTransactionDbManager().queryForAll().get(0).getScannedQuantity());

        shadowOf(screen).clickMenuItem(R.id.action_saveCount);
        // Answering yes marks today's status of department 3001 and closes the products screen.
        question(screen, R.string.msgMarkDepartment).findViewById(R.id.btnY).performClick();
        assertEquals(2, DatabaseHelper.getInstance().getConsPointStatusDbManager().getTodayConsPointStatus(cp(3001), 1).getStatus());
        assertTrue(screen.isFinishing());

        // Uploading from the department list sends both scans; the first upload carries SHEET in
        // its IC field, the first tag read.
        shadowOf(started.get(0).get()).clickMenuItem(R.id.action_upload);
        waitFor(() -> server.getUploaded("uploadScansLA").size() == 2);
        assertEquals(SHEET, server.getUploaded("uploadScansLA").get(0).get("IC"));
    }

    @Test
    public void unknownTagsGoToTheUnknownProductOthersAreRefusedAndDiscardDeletesTheScans() throws Exception {
        prefs(1, 1);
        ProductsActivity screen = products();

        // Of these three reads only the first becomes a scan, stored under the unknown product
        // -1001.
        reader(screen).tag("3034257BF400B78000000001");
        reader(screen).tag("3034257BF400");
        reader(screen).tag("E2003411B802011803C50B01");
        waitFor(() -> scans().size() == 1);
        assertEquals(-1001, scans().get(0).getCustomerProductId());
        assertEquals(1, product(screen, -1001).getQuantity());
        assertEquals("1", text(screen, R.id.noOfProductsScanned));

        shadowOf(screen).clickMenuItem(R.id.action_cancelCount);
        // Answering yes deletes the stored scans and closes the screen.
        question(screen, R.string.msgDiscardScansAndCounts).findViewById(R.id.btnY).performClick();
        assertTrue(scans().isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void countingOneProductStoresItsCountAndMovesToTheNextOrPrevious() throws Exception {
        // The list's first row opens the count screen for one product.
        prefs(false, 1, 1); // single read: every product is counted by hand
        ProductsActivity list = products();
        shadowOf((ListView) list.findViewById(R.id.listProducts)).performItemClick(0);
        CountProductActivity screen = start(CountProductActivity.class, nextStarted(list));
        EditText quantity = screen.findViewById(R.id.editNoProd);
        Button next = screen.findViewById(R.id.btnNext);

        // Trace: 3 is entered for the first product, Next moves to Hand towel and turns into Save,
        // 7 is entered, Previous shows the stored 3, and the second Next after that saves and
        // closes.
        quantity.setText("3");
        next.performClick();
        assertEquals("Hand towel", text(screen, R.id.productName));
        assertEquals(screen.getString(R.string.save), next.getText().toString());
        quantity.setText("7");
        screen.findViewById(R.id.btnPrevious).performClick();
        assertEquals("3", quantity.getText().toString());
        next.performClick();
        next.performClick();

        assertTrue(screen.isFinishing());
        List<CountTransaction> counts = DatabaseHelper.getInstance().getCountTransactionDbManager().queryForAll();
        assertEquals(List.of(3L, 7L), counts.stream().map(CountTransaction::getEnteredQuantity).toList());
        assertEquals(2002, counts.get(1).getCustomerProductId());
        assertEquals(1, counts.get(1).getTransactionType());
        assertEquals(7, product(list, 2002).getQuantity());
    }

    /** Stores type-1 scans of bed sheets at Ward A linen room, 12, 3 and 40 days at the customer. */
    private static void agedScans() {
        // The three scans get tag codes ending in 30, 31 and 32, which the tag finder test reads
        // again.
        int[] days = {12, 3, 40};
        for (int i = 0; i < days.length; i++) {
            ScanTransaction scan = TransactionUtil.createScanTransaction(1, 2001, "3034257BF400B7800004CB" + (i + 30), cp(3001), 0);
            scan.setDays(days[i]);
            DatabaseHelper.getInstance().getScanTransactionDbManager().create(scan);
        }
    }

    @Test
    public void stockRotationShowsTheProductsUnderAndOverTheChosenDays() throws Exception {
        prefs(1, 1);
        agedScans();
        StockRotationCheckActivity screen = start(StockRotationCheckActivity.class, new Intent().putExtra("CP", cp(3001)));
        ListView list = screen.findViewById(R.id.listStockRotation);
        // With the stored threshold two scans fall under it and one over; after 10 days, 3 falls
        // under while 12 and 40 fall over, giving "1 2".
        assertEquals("2 1", row(list));

        SeekBar days = screen.findViewById(R.id.seekBar);
        days.setProgress(10);
        // setProgress alone applies nothing; the listener acts when the touch ends, showing the
        // day toast and storing the days on the last customer.
        shadowOf(days).getOnSeekBarChangeListener().onStopTrackingTouch(days);

        assertEquals("1 2", row(list));
        assertEquals(screen.getString(R.string.msgNumberOfDays) + 10, ShadowToast.getTextOfLatestToast());
        assertEquals(10, LinenAssistantApp.getLastCustomer().getLossForPoolDays());
        // Tapping the row opens the tag finder with the product id as a Long and the department.
        shadowOf(list).performItemClick(0);
        Intent finder = nextStarted(screen);
        assertEquals(2001L, finder.getSerializableExtra("customerProductID"));
        assertEquals(3001, ((ConsumptionPoint) finder.getSerializableExtra("CP")).getConsumptionPointId());
    }

    /** The first row's quantities under and over the days. */
    private static String row(ListView list) {
        // A null convertView makes the adapter build a fresh row.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.txtLessThanQty)).getText() + " " + ((TextView) row.findViewById(R.id.txtGreaterThanQty)).getText();
    }

    @Test
    public void tagFinderCountsTheOldTagsItHearsPerSignalBand() throws Exception {
        prefs(4, 1);
        agedScans();
        Customer customer = LinenAssistantApp.getLastCustomer();
        // With 10 days stored, the finder counts the scans aged 12 and 40 days and leaves out the
        // 3-day one, so the header reads 2.
        customer.setLossForPoolDays(10);
        DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
        TagFinderActivity screen = start(TagFinderActivity.class, new Intent().putExtra("customerProductID", 2001L).putExtra("CP", cp(3001)));
        assertEquals(screen.getString(R.string.txtFound) + " 2 " + screen.getString(R.string.txtTags) + " \u2265 10 "
                + screen.getString(R.string.txtDaysAtCustomer).toLowerCase(), text(screen, R.id.txtTagsAndDaysAtCustomer));

        // The finder refreshes while reads keep coming, as when the user walks with the reader.
        waitFor(() -> {
            // Reads are given again on each poll; the second argument sets signal strength, and
            // the 3-day tag ending in 31 is heard but never counted.
            SerialPort.at("dev/ttyS4").tag("3034257BF400B7800004CB30", 92);
            SerialPort.at("dev/ttyS4").tag("3034257BF400B7800004CB31", 92);
            SerialPort.at("dev/ttyS4").tag("3034257BF400B7800004CB32", 60);
            return text(screen, R.id.txtTotal).equals("2");
        });
        // The two old tags, heard at 92 and 60, fall into different signal bands, leaving band 4
        // at 0.
        assertEquals("1", text(screen, R.id.txtRSSITags6));
        assertEquals("1", text(screen, R.id.txtRSSITags2));
        assertEquals("0", text(screen, R.id.txtRSSITags4));

        SeekBar power = screen.findViewById(R.id.powerSeekBar);
        // Progress 18 shows as 20 dBm and is stored as the antenna power in the device
        // preferences.
        power.setProgress(18);
        shadowOf(power).getOnSeekBarChangeListener().onStopTrackingTouch(power);
        assertEquals("20 dBm", text(screen, R.id.txtAntennaPower));
        assertEquals(20, DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences().getAntennaPower());
    }

    // Each reader's reads reach a real scanning screen through the app's own reader code: wedge
    // barcodes and TSL (type 1) tags above, TSL and ORCA barcodes, Embi and ORCA tags here.

    @Test
    public void tslBarcodeOpensTheDepartmentAndBackReturnsToTheSyncScreen() throws Exception {
        // Barcode reader type 3 is the TSL barcode reader, fed through reader(screen).barcode.
        prefs(0, 3);
        LinenAssistantApp.setOpenedFromSync(true);
        SelectDepartmentActivity screen = start(SelectDepartmentActivity.class, new Intent());

        reader(screen).barcode("D200");
        assertEquals(3003, ((ConsumptionPoint) nextStarted(screen).getSerializableExtra("CP")).getConsumptionPointId());
        // Simulates returning from the products screen; because the app was opened from sync, back
        // then opens the sync action screen.
        started.get(0).pause().stop().restart().resume(); // back from the products screen
        screen.onBackPressed();
        assertEquals(ChooseSyncActionActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void orcaBarcodeOpensTheDepartment() throws Exception {
        prefs(4, 5);
        SelectDepartmentActivity screen = start(SelectDepartmentActivity.class, new Intent());

        // ORCA barcodes arrive on dev/ttyS1, while ORCA tags use dev/ttyS4.
        SerialPort.at("dev/ttyS1").barcode("D100");
        assertEquals(3001, ((ConsumptionPoint) nextStarted(screen).getSerializableExtra("CP")).getConsumptionPointId());
    }

    @Test
    public void embiTagsAreScannedAfterTheStartButton() throws Exception {
        prefs(3, 1);
        // Bluetooth is enabled before the products screen opens, so the Embi reader can connect
        // before reads are given.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ProductsActivity screen = products();
        waitFor(DeviceConnection::isConnected);

        EmbiReader.give(SHEET);
        screen.findViewById(R.id.startStopButtonRfid).performClick();
        waitFor(() -> scans().size() == 1);
        assertEquals(2001, scans().get(0).getCustomerProductId());
    }

    @Test
    public void orcaTagsAreScanned() throws Exception {
        prefs(4, 1);
        products();

        SerialPort.at("dev/ttyS4").tag(SHEET);
        waitFor(() -> scans().size() == 1);
        assertEquals(2001, scans().get(0).getCustomerProductId());
    }

    private static CustomerProduct product(ProductsActivity screen, long id) {
        // Searches the adapter's full product list, and findFirst().get() throws when the id is
        // absent, failing the test.
        ProductListAdapter adapter = (ProductListAdapter) ((ListView) screen.findViewById(R.id.listProducts)).getAdapter();
        return adapter.getAllProducts().stream().filter(p -> p.getCustomerProductId() == id).findFirst().get();
    }
}
