/*
 * Robolectric tests that walk through the allocation screens on the downloaded data of customer
 * 1001. Each step clicks a control and takes the intent the screen started. It checks that the
 * intent targets the expected class and builds the next screen from that intent. At the end, each
 * test reads the stored count transactions and consumption point statuses back from the database.
 * Login, download, started intents, toasts, dialog messages and the DAY constant come from the
 * base class. The flows table pairs the plain, add extra and return buttons with transaction types
 * 3, 6 and 7.
 */
package abs.la;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.la.activity.ChooseActionActivity;
import abs.la.activity.reallocation.AllocateProductAddExtraActivity;
import abs.la.activity.reallocation.AllocateProductPARLevelActivity;
import abs.la.activity.reallocation.AllocateProductReturnedActivity;
import abs.la.activity.reallocation.AllocateProductStockedActivity;
import abs.la.activity.reallocation.ProductsAllocationActivity;
import abs.la.activity.reallocation.ProductsAllocationAddExtraActivity;
import abs.la.activity.reallocation.ProductsAllocationReturnActivity;
import abs.la.activity.reallocation.SelectAllocationActionActivity;
import abs.la.activity.reallocation.SelectAllocationScheduleActionActivity;
import abs.la.activity.reallocation.SelectDestinationDepartmentAllocationNoScheduleActivity;
import abs.la.activity.reallocation.SelectDestinationDepartmentForAllocationActivity;
import abs.la.activity.reallocation.SelectSourceDepartmentForAllocationActivity;
import abs.la.dao.ConsPointStatus;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CountTransaction;
import abs.la.dao.CustomerProduct;
import abs.la.dao.DevicePreferences;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CommonUtils;

/** The allocation screens (scheduled, without schedule, add extra, return) on customer 1001's data. */
public class AllocationScreensTest extends AppTestBase {
    /**
     * Fails unless the intent targets the expected class, then runs the screen through its full
     * setup with that intent, as the platform would when starting it.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A view of a screen or a dialog. */
    private static <V extends View> V view(Object screen, int id) {
        // Dialog and Activity share no common findViewById, so the object is cast by its runtime
        // type. The result is cast to whatever view type the caller expects.
        return screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
    }

    private static void tap(Object screen, int listId, int position) {
        ListView list = view(screen, listId);
        // Robolectric does not lay out list rows, so they are populated before the click. The
        // click passes the row view, its position and the adapter's id, as a real tap would.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** Types a quantity on an allocation screen and moves on (saves on the last product). */
    private static void enter(Activity screen, String quantity) {
        ((EditText) screen.findViewById(R.id.editNoProd)).setText(quantity);
        screen.findViewById(R.id.btnNext).performClick();
    }

    /** Opens the destination choice of a flow without schedule from the allocation choice. */
    private static SelectDestinationDepartmentAllocationNoScheduleActivity destinations(Activity choice, int button) {
        // The choice screen finishes when a flow button is pressed, so callers build a new choice
        // screen for each flow.
        choice.findViewById(button).performClick();
        return open(SelectDestinationDepartmentAllocationNoScheduleActivity.class, nextStarted(choice));
    }

    /** The row of a consumption point in a department list. */
    private static int row(Activity screen, long consumptionPointId) {
        ListView list = screen.findViewById(R.id.listDepartments);
        int position = 0;
        // The loop has no end check, so the id must be present in the list.
        while (((ConsumptionPoint) list.getItemAtPosition(position)).getConsumptionPointId() != consumptionPointId) {
            position++;
        }
        return position;
    }

    /**
     * Returns null when no status has been stored yet for that consumption point and transaction
     * type.
     */
    private static ConsPointStatus status(long consumptionPointId, int type) throws Exception {
        return DatabaseHelper.getInstance().getConsPointStatusDbManager().queryBuilder().where()
                .eq("consPointId", consumptionPointId).and().eq("transactionType", type).queryForFirst();
    }

    /** Waits for the question shown on leaving a product list. */
    private static Dialog question(Activity screen) {
        Dialog dialog = question();
        assertEquals(screen.getString(R.string.msgNotAllProductsAreAllocated) + "\n" + screen.getString(R.string.msgMarkDepartmentAllocationDone),
                message(dialog));
        return dialog;
    }

    private static List<CountTransaction> counts(int type) throws Exception {
        // The column is matched with a short value, so the int type is narrowed first.
        return DatabaseHelper.getInstance().getCountTransactionDbManager().queryForEq("transactionType", (short) type);
    }

    /** Logs in, downloads customer 1001 and opens the allocation choice from the module choice. */
    private SelectAllocationActionActivity allocationChoice() throws Exception {
        loginAndDownload(1001);
        ChooseActionActivity choose = Robolectric.buildActivity(ChooseActionActivity.class).setup().get();
        choose.findViewById(R.id.AllocateButton).performClick();
        return open(SelectAllocationActionActivity.class, nextStarted(choose));
    }

    @Test
    public void allocationChoiceOpensTheFlowOfEachButton() throws Exception {
        SelectAllocationActionActivity choice = allocationChoice();
        assertEquals("Hospital North", text(choice, R.id.customerName));
        assertTrue(choice.findViewById(R.id.scheduleddepartments_button).isEnabled());

        // Return goes straight to the destination choice without a schedule and passes the action
        // as an extra. The choice screen closes itself.
        choice.findViewById(R.id.return_button).performClick();
        Intent next = nextStarted(choice);
        assertEquals(SelectDestinationDepartmentAllocationNoScheduleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Return", next.getStringExtra("action"));
        assertTrue(choice.isFinishing());

        // The choice screen reads the last saved customer when it is built, so saving 1009 and
        // building a new screen is enough to check the scheduled button for that customer.
        LinenAssistantApp.saveLastCustomer(customer(1009));
        SelectAllocationActionActivity unscheduled = Robolectric.buildActivity(SelectAllocationActionActivity.class).setup().get();
        assertFalse(unscheduled.findViewById(R.id.scheduleddepartments_button).isEnabled());
    }

    @Test
    public void scheduledAllocationStoresTheCountsAndMarksTheDepartmentDone() throws Exception {
        SelectAllocationActionActivity choice = allocationChoice();
        choice.findViewById(R.id.scheduleddepartments_button).performClick();
        SelectAllocationScheduleActionActivity schedules = open(SelectAllocationScheduleActionActivity.class, nextStarted(choice));
        // the last Monday, when bed sheets have a PAR level of 10 at Ward A linen room
        schedules.findViewById(R.id.txtDay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The ISO day of the week runs from 1 for Monday to 7 for Sunday, so (iso + 6) % 7 is the
        // number of days back to the last Monday. On a Wednesday (3) it is 2, and on a Monday it
        // is 0. The same number is the row in the day list, which runs backwards from today.
        int monday = (CommonUtils.getIsoDayOfWeek(new Date()) + 6) % 7;
        tap(ShadowDialog.getLatestDialog(), R.id.dayList, monday);
        // The day label shows the short weekday name of the date that many days back.
        assertEquals(new SimpleDateFormat("E").format(new Date(System.currentTimeMillis() - monday * DAY)), text(schedules, R.id.txtDay));
        tap(schedules, R.id.listAllocateSchedules, 0);
        SelectDestinationDepartmentForAllocationActivity destinations = open(SelectDestinationDepartmentForAllocationActivity.class, nextStarted(schedules));
        assertEquals("Central store - Central store", text(destinations, R.id.lblSourceDepartmentDescription));

        destinations.findViewById(R.id.changeSourceDepartmentImage).performClick();
        Intent pick = shadowOf(destinations).getNextStartedActivityForResult().intent;
        SelectSourceDepartmentForAllocationActivity sources = open(SelectSourceDepartmentForAllocationActivity.class, pick);
        tap(sources, R.id.listDepartments, row(sources, 3003));
        // The result is handed back by hand with RESULT_CANCELED and still switches the source to
        // 3003. So the destination screen takes the source from the result intent whatever the
        // result code is.
        shadowOf(destinations).receiveResult(pick, Activity.RESULT_CANCELED, shadowOf(sources).getResultIntent());
        assertEquals("Ward B - Ward B linen room", text(destinations, R.id.lblSourceDepartmentDescription));

        tap(destinations, R.id.listDepartments, row(destinations, 3001));
        ProductsAllocationActivity products = open(ProductsAllocationActivity.class, nextStarted(destinations));
        tap(products, R.id.listProducts, 0);
        AllocateProductPARLevelActivity parLevel = open(AllocateProductPARLevelActivity.class, nextStarted(products));
        assertEquals("10", text(parLevel, R.id.txtParLevelValue));
        enter(parLevel, "4");
        AllocateProductStockedActivity stocked = open(AllocateProductStockedActivity.class, nextStarted(parLevel));
        assertEquals("Hand towel", text(stocked, R.id.productName));
        enter(stocked, "5");
        assertTrue(stocked.isFinishing());
        products.onBackPressed();

        // Two products were entered: the first through the PAR level screen and then the stocked
        // screen, and Hand towel through the stocked screen only.
        List<CountTransaction> counts = counts(3);
        assertEquals(2, counts.size());
        for (CountTransaction count : counts) {
            assertEquals(3001, count.getConsumptionPoint().getConsumptionPointId());
            assertEquals(3003, count.getFromConsPointId());
            assertEquals(4002, count.getReplenishmentSchedule().getReplenishmentScheduleId());
        }
        // The first count stores the 4 typed on the PAR level screen as the norm stock quantity
        // and the PAR level 10 as the standard delivery. Its entered quantity is 10 - 4 = 6. The
        // second count keeps the 5 typed as its entered quantity.
        assertEquals(6, counts.get(0).getEnteredQuantity());
        assertEquals(4, counts.get(0).getNormStockQty());
        assertEquals(10, counts.get(0).getStandardDelivQty());
        assertEquals(5, counts.get(1).getEnteredQuantity());
        // Status 2 is the value stored when the department is done, the same value the Y answer
        // stores in the question test.
        assertEquals(2L, status(3001, 3).getStatus());
        assertTrue(products.isFinishing());
    }

    @Test
    public void allocationWithoutScheduleAddExtraAndReturnStoreTheirCountsForTheChosenDay() throws Exception {
        allocationChoice();
        Object[][] flows = {
            {R.id.alldeprtments_button, ProductsAllocationActivity.class, AllocateProductStockedActivity.class, 3},
            {R.id.addextraemergency_button, ProductsAllocationAddExtraActivity.class, AllocateProductAddExtraActivity.class, 6},
            {R.id.return_button, ProductsAllocationReturnActivity.class, AllocateProductReturnedActivity.class, 7}};
        // the last Tuesday, when no product has a PAR level
        int tuesday = (CommonUtils.getIsoDayOfWeek(new Date()) + 5) % 7;
        for (Object[] flow : flows) {
            SelectDestinationDepartmentAllocationNoScheduleActivity destinations = destinations(
                    Robolectric.buildActivity(SelectAllocationActionActivity.class).setup().get(), (int) flow[0]);
            destinations.findViewById(R.id.calendarIcon).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            tap(ShadowDialog.getLatestDialog(), R.id.dayList, tuesday);
            tap(destinations, R.id.listDepartments, row(destinations, 3001));
            Activity products = open((Class<? extends Activity>) flow[1], nextStarted(destinations));
            tap(products, R.id.listProducts, 0);
            Activity allocate = open((Class<? extends Activity>) flow[2], nextStarted(products));
            enter(allocate, "3");
            // After the first quantity, the same screen moves on to Hand towel instead of starting
            // a new activity, so one instance takes both quantities and then finishes.
            assertEquals("Hand towel", text(allocate, R.id.productName));
            enter(allocate, "2");
            assertTrue(allocate.isFinishing());
            products.onBackPressed();

            List<CountTransaction> counts = counts((int) flow[3]);
            assertEquals(2, counts.size());
            for (CountTransaction count : counts) {
                assertEquals(3001, count.getConsumptionPoint().getConsumptionPointId());
                // No source is chosen in these flows, and each stores 3004 as the source.
                assertEquals(3004, count.getFromConsPointId());
                // The requested delivery date is the start of the chosen Tuesday, counted the same
                // number of days back as the row tapped in the day list.
                assertEquals(CommonUtils.startOfDay(System.currentTimeMillis() - tuesday * DAY), count.getRequestedDelDate());
            }
            // Only the sum is checked, so the test does not depend on the order in which the two
            // rows come back.
            assertEquals(3 + 2, counts.get(0).getEnteredQuantity() + counts.get(1).getEnteredQuantity());
            // Each flow reaches status 2 for its own transaction type. Each type is checked
            // separately, so the status rows of the three flows do not mix.
            assertEquals(2L, status(3001, (int) flow[3]).getStatus());
        }
    }

    @Test
    public void aScannedDepartmentCodeMustMatchADestination() throws Exception {
        DevicePreferences prefs = startServer();
        // The preferences returned by startServer are changed and saved before any screen is
        // built, so the screens are built with reader type 1.
        prefs.setBarcodeReaderType(1);
        savePrefs(prefs);
        SelectDestinationDepartmentAllocationNoScheduleActivity destinations = destinations(allocationChoice(), R.id.alldeprtments_button);
        EditText scan = destinations.findViewById(R.id.editScanDepartmentID);

        // D999 matches no department: a toast appears and no screen starts. D100 matches
        // consumption point 3001 and opens its products with source 3004.
        scan.setText("D999");
        scan.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(destinations.getString(R.string.noScanCodeDepartment), lastToast());
        assertTrue(shadowOf(destinations).getNextStartedActivity() == null);
        scan.setText("D100");
        scan.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent products = nextStarted(destinations);
        assertEquals(3001, ((ConsumptionPoint) products.getSerializableExtra("selectedDestConsumptionPoint")).getConsumptionPointId());
        assertEquals(3004, ((ConsumptionPoint) products.getSerializableExtra("selectedSourceConsumptionPoint")).getConsumptionPointId());
    }

    @Test
    public void leavingWithProductsNotAllocatedAsksWhetherTheDepartmentIsDone() throws Exception {
        SelectDestinationDepartmentAllocationNoScheduleActivity destinations = destinations(allocationChoice(), R.id.alldeprtments_button);
        tap(destinations, R.id.listDepartments, row(destinations, 3001));
        Intent toProducts = nextStarted(destinations);
        ProductsAllocationActivity products = open(ProductsAllocationActivity.class, toProducts);
        tap(products, R.id.listProducts, 1);
        AllocateProductStockedActivity stocked = open(AllocateProductStockedActivity.class, nextStarted(products));
        enter(stocked, "2");

        products.onBackPressed();
        Dialog question = question(products);
        // btnC cancels: the screen stays open and no status is stored. btnN stores status 1 and
        // closes the screen. btnY, after reopening, stores 2.
        question.findViewById(R.id.btnC).performClick();
        assertFalse(products.isFinishing());
        assertTrue(status(3001, 3) == null);
        products.onBackPressed();
        question(products).findViewById(R.id.btnN).performClick();
        assertTrue(products.isFinishing());
        assertEquals(1L, status(3001, 3).getStatus());

        // Reopening with the same intent shows the 2 entered earlier on the second product, read
        // back from what was stored.
        ProductsAllocationActivity again = open(ProductsAllocationActivity.class, toProducts);
        ListView list = again.findViewById(R.id.listProducts);
        assertEquals(2L, ((CustomerProduct) list.getItemAtPosition(1)).getQuantity());
        again.onBackPressed();
        question(again).findViewById(R.id.btnY).performClick();
        assertEquals(2L, status(3001, 3).getStatus());
    }

    @Test
    public void clearingAnExtraQuantityErasesItsTransaction() throws Exception {
        loginAndDownload(1001);
        // The add extra product list is opened directly with its source, destination and requested
        // date extras, so the choice and destination screens are skipped.
        Intent toProducts = new Intent(RuntimeEnvironment.getApplication(), ProductsAllocationAddExtraActivity.class)
                .putExtra("selectedSourceConsumptionPoint", DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(3004L))
                .putExtra("selectedDestConsumptionPoint", DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(3001L))
                .putExtra("requestedDate", CommonUtils.startOfDay(System.currentTimeMillis()));
        ProductsAllocationAddExtraActivity products = open(ProductsAllocationAddExtraActivity.class, toProducts);
        tap(products, R.id.listProducts, 0);
        AllocateProductAddExtraActivity extra = open(AllocateProductAddExtraActivity.class, nextStarted(products));
        EditText quantity = extra.findViewById(R.id.editNoProd);
        quantity.setText("3");
        extra.findViewById(R.id.btnNext).performClick();
        // Going back shows the 3 saved for this product. Clearing the field and pressing Next
        // again must erase that transaction.
        extra.findViewById(R.id.btnPrevious).performClick();
        assertEquals("3", quantity.getText().toString());
        quantity.setText("");
        extra.findViewById(R.id.btnNext).performClick();

        // Exactly one add extra count remains, and the test identifies it by its customer product
        // id.
        List<CountTransaction> counts = counts(6);
        assertEquals(1, counts.size());
        assertEquals(2002, counts.get(0).getCustomerProductId());
    }
}
