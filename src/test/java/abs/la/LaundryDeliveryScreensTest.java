/*
 * Tests the laundry send and receive screens and the delivery-note flow, each starting from the
 * module choice screen built by chooseAction. A button tap only queues the next screen's intent,
 * and open turns that intent into a live activity, so each step needs the screen before it. The
 * receiveFromLaundry preference sets where the receive button leads: 0 goes straight to
 * ReceiveFromLaundryActivity, 1 to a note list filtered by date, and 2 to a note-number field.
 * Assertions read back stored scans and packing-note items through the shared DatabaseHelper
 * singleton, and the chosen notes through LinenAssistantApp.
 */
package abs.la;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.la.activity.ChooseActionActivity;
import abs.la.activity.delivery.ScanReceivedProductsActivity;
import abs.la.activity.delivery.SelectDeliveryActivity;
import abs.la.activity.laundryscanning.ReceiveFromLaundryActivity;
import abs.la.activity.laundryscanning.SendToLaundryActivity;
import abs.la.dao.DeliveryNote;
import abs.la.dao.DeliveryNoteLine;
import abs.la.dao.DevicePreferences;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/**
 * Sending linen to and receiving it from the laundry, and receiving deliveries against their
 * notes, with a TSL reader stand-in (type 0) and the delivery notes of the stand-in server.
 */
public class LaundryDeliveryScreensTest extends AppTestBase {
    /**
     * Two tag codes from the downloaded data of customer 1001. The send test maps SHEET to product
     * 2001 and TUNIC to 2003. The last test shows that only SHEET belongs to delivery note 6001.
     */
    private static final String SHEET = "3034257BF400B7800004CB2F", TUNIC = "3034257BF400B7800004CB32";
    /**
     * Controllers created by open, collected so stopScreens can tear them down after each test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Set by chooseAction, which every test calls before tap, because tap clicks its buttons.
     */
    private ChooseActionActivity choose;

    @After
    public void stopScreens() {
        // Drives each screen through pause, stop and destroy in Android's own teardown order, so
        // their lifecycle callbacks run before the next test.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /** Logs in, downloads customer 1001 with a Bluetooth TSL reader and opens the module choice. */
    private void chooseAction(int receiveMode, int deliveryNoteReader) throws Exception {
        // The preferences from startServer are changed and saved before loginAndDownload, so both
        // the download and the choice screen read the changed values.
        DevicePreferences prefs = startServer();
        prefs.setMultiread(true);
        prefs.setBlueToothDeviceAddress("00:11:22:33:44:55");
        // Selects the screen the receive button opens (0, 1 or 2, as used by the tests below).
        prefs.setReceiveFromLaundry(receiveMode);
        // Reader type for delivery notes; with 2 a barcode read on the selection screen is taken
        // as the note number.
        prefs.setBarcodeReaderTypeDN(deliveryNoteReader);
        savePrefs(prefs);
        loginAndDownload(1001);
        // Bluetooth is switched on in the shadow adapter so that screens opened later find it
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        choose = Robolectric.buildActivity(ChooseActionActivity.class).setup().get();
    }

    /** Taps a button of the module choice and starts the screen it opens. */
    private <T extends Activity> T tap(int button, Class<T> screen) {
        // Under Robolectric the click only records the started intent; no activity is created
        // until open builds it.
        choose.findViewById(button).performClick();
        return open(screen, choose);
    }

    private <T extends Activity> T open(Class<T> screen, Activity from) {
        // nextStarted(from) yields the intent the previous screen started, so the new screen
        // receives the same extras the app passed; setup runs create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen, nextStarted(from)).setup();
        started.add(controller);
        return controller.get();
    }

    private static void pressBack(Activity screen) {
        // Only a key-down event is sent; the receive test expects the discard question to appear
        // after this single event.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void sendToLaundryStoresScansOfType5() throws Exception {
        // Mode 0 makes both laundry buttons open their scanning screens directly.
        chooseAction(0, 0);
        SendToLaundryActivity send = tap(R.id.SendToLaundryButton, SendToLaundryActivity.class);

        reader(send).tag(SHEET);
        reader(send).tag(TUNIC);
        // The scans are stored after the tag reads return, so the test waits for both rows before
        // looking at the screen.
        waitFor(() -> scans().size() == 2);
        // Idling the main looper applies pending UI updates, so the count and list show both tags
        // before the save.
        shadowOf(getMainLooper()).idle();
        shadowOf(send).clickMenuItem(R.id.action_saveCount);

        assertTrue(send.isFinishing());
        // Sending to the laundry stores transaction type 5; receiving, in the next tests, stores
        // type 4.
        assertEquals(5, scans().get(0).getTransactionType());
        assertEquals(2001, scans().get(0).getCustomerProductId());
        assertEquals(2003, scans().get(1).getCustomerProductId());
        assertEquals("2", text(send, R.id.noOfProductsScanned));
        assertEquals(2, ((ListView) send.findViewById(R.id.listProducts)).getAdapter().getCount());
        // After the two tags are saved, the customer's last scan transaction number reads 2.
        assertEquals(2, LinenAssistantApp.getLastCustomer().getLastScanTransactionNo());
    }

    @Test
    public void receiveFromLaundryStoresScansOfType4AndBackDiscardsThem() throws Exception {
        chooseAction(0, 0);
        ReceiveFromLaundryActivity receive = tap(R.id.ReceiveFromLaundryButton, ReceiveFromLaundryActivity.class);

        reader(receive).tag(SHEET);
        waitFor(() -> scans().size() == 1);
        assertEquals(4, scans().get(0).getTransactionType());

        // Back with an unsaved scan asks first. Answering yes finishes the screen and deletes the
        // stored scan, as the following asserts check.
        pressBack(receive);
        assertEquals(receive.getString(R.string.msgDiscardScans), message(question()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnY).performClick();
        assertTrue(receive.isFinishing());
        assertTrue(scans().isEmpty());
    }

    @Test
    public void dateToggleAndCheckBoxesPickTheNotesThatReachTheScanScreen() throws Exception {
        // Mode 1 opens the note list by date; the default list starts with note 6001.
        chooseAction(1, 0);
        SelectDeliveryActivity select = tap(R.id.ReceiveFromLaundryButton, SelectDeliveryActivity.class);
        ListView notes = select.findViewById(R.id.listDeliveryNotes);
        assertEquals(6001, notes.getAdapter().getItemId(0));

        ViewGroup toggle = select.findViewById(R.id.toggleButton);
        assertEquals(select.getString(R.string.txtYesterday), ((TextView) toggle.getChildAt(0)).getText().toString());
        // The first toggle child is labelled yesterday, and tapping it replaces the list so note
        // 6002 comes first.
        toggle.getChildAt(0).performClick();
        assertEquals(6002, notes.getAdapter().getItemId(0));
        select.findViewById(R.id.chKDeliveryNotes).performClick();
        select.findViewById(R.id.start_scan_button).performClick();

        // The chosen notes reach the scan screen through the app-wide list in LinenAssistantApp,
        // which the scan screen reads for its note and department labels.
        ScanReceivedProductsActivity scan = open(ScanReceivedProductsActivity.class, select);
        assertEquals(6002, LinenAssistantApp.getDeliveryNotes().get(0).getNoteNumber());
        assertEquals("6002", text(scan, R.id.txtDeliveryNote));
        assertEquals("Ward B", text(scan, R.id.txtDepartmentName));
    }

    @Test
    public void scannedNoteNumberOpensTheScanScreenWithThatNote() throws Exception {
        // With mode 2 and reader type 2, a barcode read on the selection screen picks the note and
        // starts the scan screen without a further tap.
        chooseAction(2, 2);
        SelectDeliveryActivity select = tap(R.id.ReceiveFromLaundryButton, SelectDeliveryActivity.class);

        reader(select).barcode("6001");

        assertEquals(ScanReceivedProductsActivity.class.getName(), nextStarted(select).getComponent().getClassName());
        List<DeliveryNote> chosen = LinenAssistantApp.getDeliveryNotes();
        assertEquals(1, chosen.size());
        assertEquals(6001, chosen.get(0).getNoteNumber());
    }

    @Test
    public void scanningReceivedItemsMarksThemAndShowsTheProgress() throws Exception {
        // Reader type 1 with mode 2: the note is picked here by tapping the first row of the list.
        chooseAction(2, 1);
        SelectDeliveryActivity select = tap(R.id.ReceiveFromLaundryButton, SelectDeliveryActivity.class);
        shadowOf((ListView) select.findViewById(R.id.listDeliveryNotes)).performItemClick(0);
        ScanReceivedProductsActivity scan = open(ScanReceivedProductsActivity.class, select);

        reader(scan).tag(SHEET);
        TextView progress = scan.findViewById(R.id.txtPercentage);
        // The progress label is updated after the tag is processed, so the test waits until it
        // shows 8% rather than asserting at once.
        waitFor(() -> "8%".equals(progress.getText().toString()));

        assertEquals(4, scans().get(0).getTransactionType());
        // The matched packing-note item is flagged as scanned, besides the scan row stored with
        // type 4.
        assertTrue(DatabaseHelper.getInstance().getPackingNoteItemDBManager().getPackingNoteItem(SHEET).isScannedYN());
        ListView lines = scan.findViewById(R.id.listReceivedProducts);
        DeliveryNoteLine sheets = (DeliveryNoteLine) lines.getAdapter().getItem(0);
        // The sheet line of note 6001 expects 2 items, and one of them has been scanned.
        assertEquals(2, sheets.getExceptedQty());
        assertEquals(1, sheets.getScannedQty());
        shadowOf(scan).clickMenuItem(R.id.action_saveScan);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void noteChoiceRefusesAnEmptySelectionLettersAndAnUnknownNumber() throws Exception {
        // Mode 1 first: starting a scan with no note ticked is refused with a question dialog.
        chooseAction(1, 1);
        SelectDeliveryActivity byDate = tap(R.id.ReceiveFromLaundryButton, SelectDeliveryActivity.class);
        byDate.findViewById(R.id.start_scan_button).performClick();
        assertEquals(byDate.getString(R.string.msgNoDeliveryNoteSelected), message(question()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnY).performClick();

        // The same choice screen is tapped again after the mode is saved, so the receive button
        // reads the preference at tap time.
        DevicePreferences prefs = LinenAssistantApp.loadDevicePreferences();
        prefs.setReceiveFromLaundry(2);
        savePrefs(prefs);
        SelectDeliveryActivity byNumber = tap(R.id.ReceiveFromLaundryButton, SelectDeliveryActivity.class);
        EditText number = byNumber.findViewById(R.id.editScanDeliveryNote);
        // Each key is sent as down and up. The field drops the letters A and B and keeps the
        // digits, which leaves "12".
        for (int key : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2}) {
            number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("12", number.getText().toString());
        // A trailing newline submits the number; note 6099 does not exist, so the no-note question
        // appears.
        number.setText("6099\n");
        assertEquals(byNumber.getString(R.string.noDeliveryNote), message(question()));

        // Neither refusal may start the scan screen.
        assertNull(shadowOf(byDate).getNextStartedActivity());
        assertNull(shadowOf(byNumber).getNextStartedActivity());
    }

    @Test
    public void emptyOrCarriageReturnEndedNoteNumberIsTakenWithoutACrash() throws Exception {
        chooseAction(2, 1);
        SelectDeliveryActivity select = tap(R.id.ReceiveFromLaundryButton, SelectDeliveryActivity.class);
        EditText number = select.findViewById(R.id.editScanDeliveryNote);
        // Pressing done on an empty field gives the same no-note question instead of failing.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(select.getString(R.string.noDeliveryNote), message(question()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnY).performClick();

        // A carriage return before the newline is tolerated, and note 6001 is accepted.
        number.setText("6001\r\n");
        assertEquals(ScanReceivedProductsActivity.class.getName(), nextStarted(select).getComponent().getClassName());
        assertEquals(6001, LinenAssistantApp.getDeliveryNotes().get(0).getNoteNumber());
    }

    @Test
    public void tagsOfOtherNotesCountNothingAndBackCanUndoTheScans() throws Exception {
        chooseAction(2, 1);
        SelectDeliveryActivity select = tap(R.id.ReceiveFromLaundryButton, SelectDeliveryActivity.class);
        ((EditText) select.findViewById(R.id.editScanDeliveryNote)).setText("6001\n");
        ScanReceivedProductsActivity scan = open(ScanReceivedProductsActivity.class, select);

        // TUNIC is not on note 6001, so only SHEET is stored. The test waits for that single row,
        // and the tunic item stays unflagged.
        reader(scan).tag(TUNIC);
        reader(scan).tag(SHEET);
        waitFor(() -> scans().size() == 1);
        assertEquals(SHEET, scans().get(0).getIdCode());
        assertFalse(DatabaseHelper.getInstance().getPackingNoteItemDBManager().getPackingNoteItem(TUNIC).isScannedYN());

        // Calling onBackPressed directly reaches the same discard question as the key event used
        // above.
        scan.onBackPressed();
        assertEquals(scan.getString(R.string.msgDiscardScans), message(question()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnY).performClick();
        assertTrue(scan.isFinishing());
        assertTrue(scans().isEmpty());
        // Discarding also clears the item's scanned flag and sets the line's scanned count of note
        // 6001 back to 0.
        assertFalse(DatabaseHelper.getInstance().getPackingNoteItemDBManager().getPackingNoteItem(SHEET).isScannedYN());
        assertEquals(0, DatabaseHelper.getInstance().getPackingNoteLineDBManager().getDeliveryNoteLineList(List.of("6001"))
                .get(0).getScannedQty());
    }
}
