/*
 * Drives the stock count screens under Robolectric. Each test logs in and downloads a customer
 * from the test server. It then starts each screen with the intent the screen before it produced,
 * and checks what lands in the database, which intent is started next, and which toasts and
 * dialogs appear. Helpers build the intents the screens expect: scheduleFor sets a schedule's
 * chosen weekday and date, and productsOf adds a consumption point after clearing the app's cached
 * products. Dates come from next(), which steps forward a day at a time, so monday() and tuesday()
 * always fall after today. stored() reads back the count row for a product, point and day, and
 * most assertions rely on it.
 */
package abs.la;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.la.activity.ChooseActionActivity;
import abs.la.activity.adapters.draganddrop.DynamicRecyclingView;
import abs.la.activity.stockcount.CountProductsStockCountActivity;
import abs.la.activity.stockcount.OrderProductsStockCountActivity;
import abs.la.activity.stockcount.ProductsStockCountActivity;
import abs.la.activity.stockcount.SelectCountScheduleActivity;
import abs.la.activity.stockcount.SelectDepartmentForStockCountActivity;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CountTransaction;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.DevicePreferences;
import abs.la.dao.OccupationLevelTransaction;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.sql.SQLException;
import java.util.Date;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CommonUtils;

/** The stock count screens: schedule, department, product list, count and order. */
public class StockCountScreensTest extends AppTestBase {
    /**
     * Runs Robolectric's setup on the built screen, taking it through create, start and resume.
     * Its views are then ready for clicks and text checks when it is returned.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Goes through the list's shadow, so the list's item click listener fires with the row's view,
     * position and id, just as a tap would.
     */
    private static void click(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        shadowOf(list).performItemClick(position);
    }

    /**
     * The last customer's stock count schedule as the schedule screen hands it on for a day (counted on
     * the given day): 4001 for Hospital North, 4201 for Care Home South.
     */
    private static Intent scheduleFor(Date day) throws Exception {
        // Customer 1001 maps to schedule 4001 and every other last customer to 4201. This only
        // fits tests whose last download was customer 1001 or 1002.
        long id = LinenAssistantApp.getLastCustomer().getCustomerId() == 1001 ? 4001L : 4201L;
        ReplenishmentSchedule schedule = DatabaseHelper.getInstance().getReplenishmentScheduleDbManager().queryForId(id);
        // Sets both the ISO weekday and the date. For example, next Monday gives day 1 together
        // with that Monday's date, as the schedule screen hands them on.
        schedule.setSelectedDayForReplenishment(CommonUtils.getIsoDayOfWeek(day));
        schedule.setSelectedDate(day);
        return new Intent().putExtra("replenishmentSchedule", schedule);
    }

    /** Logs in with device preferences set by the test and downloads the customer. */
    private void download(long customerId, Consumer<DevicePreferences> settings) throws Exception {
        // The server start returns the preferences. The callback changes them, and they are saved
        // before login, so both the download and the screens opened later see the changed values.
        DevicePreferences prefs = startServer();
        settings.accept(prefs);
        savePrefs(prefs);
        loginAndDownload(customerId);
    }

    /**
     * Shortcut for customer 1001.
     */
    private void download(Consumer<DevicePreferences> settings) throws Exception {
        download(1001, settings);
    }

    /** The extras the department screen passes; like it, empties the app's product cache first. */
    private static Intent productsOf(long cpId, Date day) throws Exception {
        // With the cache emptied, the products screen must load the list for this consumption
        // point rather than reuse one left by an earlier screen.
        LinenAssistantApp.setCustomerProducts(null);
        return scheduleFor(day).putExtra("CP", DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(cpId));
    }

    private static void touch(View view, int action, float y) {
        // Each event is placed at x 10 and the given y, with zero down and event times. Drag tests
        // move rows only by multiples of the row height on y.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /** The next day after today with the given ISO day of the week (1 = Monday). */
    private static Date next(int isoDay) {
        Date day = new Date();
        // The do-while steps at least one day before checking, so today is never returned. If
        // today is Monday, next(1) gives the Monday a week later.
        do {
            day = new Date(day.getTime() + DAY);
        } while (CommonUtils.getIsoDayOfWeek(day) != isoDay);
        return day;
    }

    /** Next Monday: schedule 4001 counts on Mondays, norm 20 for bed sheets and 40 for towels at 3001. */
    private static Date monday() {
        return next(1);
    }

    /**
     * Next Tuesday: schedule 4201 counts on Tuesdays; at First floor cupboard (3102) bed sheets (2101)
     * are counted, norm 10, and aprons (2103) are ordered.
     */
    private static Date tuesday() {
        return next(2);
    }

    private static CountTransaction stored(long cpId, long productId) {
        return stored(cpId, productId, monday());
    }

    /** The one stock count of the product at the consumption point stored for the day. */
    private static CountTransaction stored(long cpId, long productId, Date day) {
        // The lookup is given a blank product that carries only the id being checked.
        CustomerProduct product = new CustomerProduct();
        product.setCustomerProductId(productId);
        try {
            // The day is turned into its start, so any time on that day finds the same row. A SQL
            // failure becomes an AssertionError, so callers, including waitFor lambdas, need no
            // throws clause. Returns null when no count is stored, which the cancel test relies
            // on.
            return DatabaseHelper.getInstance().getCountTransactionDbManager().getCountTransactionForStockCount(
                    LinenAssistantApp.getLastCustomer(), DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(cpId),
                    CommonUtils.startOfDay(day.getTime()), product, 2);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Downloads with multi-read stock count scanning on and opens Ward B's (3003) products for Monday. */
    private ActivityController<ProductsStockCountActivity> scanningAtWardBOnMonday() throws Exception {
        // Turns on multi-read and stock count scanning, so the products screen takes tags from the
        // test reader.
        download(prefs -> {
            prefs.setMultiread(true);
            prefs.setStockCountScan(true);
        });
        // Returns the controller rather than the activity, so a test can take the screen through
        // pause, stop and destroy when it ends.
        return Robolectric.buildActivity(ProductsStockCountActivity.class, productsOf(3003, monday())).setup();
    }

    private static Dialog dialog() {
        // Dialogs can be shown after a delay, so this polls until the latest dialog exists and is
        // showing, and only then returns it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Goes from the module choice to the schedule screen and picks the second day in the
     * change-day dialog. It then picks the first schedule and checks both the day label and the
     * schedule handed to the department screen.
     */
    @Test
    public void pickingADayAndScheduleOpensItsDepartments() throws Exception {
        loginAndDownload(1001);
        ChooseActionActivity choose = start(ChooseActionActivity.class, new Intent());
        choose.findViewById(R.id.StockCountOrderButton).performClick();
        SelectCountScheduleActivity schedules = start(SelectCountScheduleActivity.class, nextStarted(choose));

        schedules.findViewById(R.id.btnChangeDay).performClick();
        ListView days = dialog().findViewById(R.id.dayList);
        Date day = (Date) days.getItemAtPosition(1);
        shadowOf(days).performItemClick(1);
        assertEquals(CommonUtils.formatDayName(day), text(schedules, R.id.txtDay));
        click(schedules, R.id.listCountSchedules, 0);

        Intent next = nextStarted(schedules);
        assertEquals(SelectDepartmentForStockCountActivity.class.getName(), next.getComponent().getClassName());
        ReplenishmentSchedule schedule = (ReplenishmentSchedule) next.getSerializableExtra("replenishmentSchedule");
        assertEquals(4001, schedule.getReplenishmentScheduleId());
        assertEquals(day, schedule.getSelectedDate());
        // The chosen weekday must be 1, 3 or 5. The check looks for its single digit in the string
        // "135".
        assertTrue("135".contains(String.valueOf(schedule.getSelectedDayForReplenishment())));
    }

    @Test
    public void pickingADepartmentStoresTheOccupancyAndOpensItsProducts() throws Exception {
        loginAndDownload(1001);
        SelectDepartmentForStockCountActivity departments = start(SelectDepartmentForStockCountActivity.class, scheduleFor(new Date()));
        click(departments, R.id.listDepartments, 0);
        Dialog occupancy = dialog();
        EditText percent = occupancy.findViewById(R.id.etPercentOccupation);
        // The occupancy dialog opens at 100 percent. Typing 85 and confirming stores 85 and opens
        // the first department's products, at consumption point 3001.
        assertEquals("100", percent.getText().toString());
        percent.setText("85");
        occupancy.findViewById(R.id.btnY).performClick();

        Intent next = nextStarted(departments);
        assertEquals(ProductsStockCountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3001, ((ConsumptionPoint) next.getSerializableExtra("CP")).getConsumptionPointId());
        // Reads back the occupancy for department 11 with 0 as the last argument. After this first
        // entry, the customer's last occupancy number is 1.
        OccupationLevelTransaction stored = DatabaseHelper.getInstance().getOccupancyLevelDbManager()
                .getOccupancyLevelTransactionForDepartment(LinenAssistantApp.getLastCustomer(), 11, 0);
        assertEquals(85.0, stored.getOccupationLevel(), 0);
        assertEquals(1, DatabaseHelper.getInstance().getCustomerDbManager().queryForId(1001L).getLastOccupLevelNo());
    }

    @Test
    public void draggingAProductStoresTheNewOrder() throws Exception {
        // The preferences allow product sequence changes, so the change-order menu item can switch
        // the list into drag mode.
        download(prefs -> prefs.setProductSequenceChangesAllowed(true));
        ProductsStockCountActivity products = start(ProductsStockCountActivity.class, productsOf(3001, new Date()));
        ListView list = products.findViewById(R.id.listProducts);
        assertEquals(2, list.getCount());
        assertEquals(2001, list.getItemIdAtPosition(0));

        shadowOf(products).clickMenuItem(R.id.action_changeProductSeq);
        // Idling the main looper lets the menu action finish before the touch events are sent.
        shadowOf(Looper.getMainLooper()).idle();
        View first = list.getChildAt(0);
        // A long click on the first row, product 2001, starts the drag. Moving to half and then
        // one and a half row heights carries it past the second row, and the up event drops it
        // there, which swaps the two products.
        list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 2001);
        touch(list, MotionEvent.ACTION_MOVE, first.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_MOVE, first.getHeight() * 1.5f);
        touch(list, MotionEvent.ACTION_UP, first.getHeight() * 1.5f);

        assertEquals(2002, list.getItemIdAtPosition(0));
        // The swap writes one sequence change transaction. It also makes 2002 the first product in
        // the stored stock count order for consumption point 3001.
        assertEquals(1, DatabaseHelper.getInstance().getProductSeqChangeDbManager().getProductSeqChangeTransactionNo(
                LinenAssistantApp.getLastCustomer(), 0));
        assertEquals(2002, DatabaseHelper.getInstance().getCustomerProductDbManager().getProductsForStockCount(
                DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(3001L), 1, 0, false).get(0).getCustomerProductId());

        // Back while dragging only leaves drag mode, and the screen stays open.
        products.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(((DynamicRecyclingView) list).isDragAllowed());
        assertFalse(products.isFinishing());
    }

    @Test
    public void countingAProductStoresTheCountAndNextOpensTheOrderedOne() throws Exception {
        // Customer 1002 with the norm level shown, counting at 3102 on Tuesday.
        download(1002, prefs -> prefs.setShowNormStockLevel(true));
        ProductsStockCountActivity products = start(ProductsStockCountActivity.class, productsOf(3102, tuesday()));
        click(products, R.id.listProducts, 0);
        CountProductsStockCountActivity count = start(CountProductsStockCountActivity.class, nextStarted(products));
        assertEquals("Bed sheet", text(count, R.id.productName));
        assertEquals("10", text(count, R.id.txtNormLevelValue));

        ((EditText) count.findViewById(R.id.editNoProdOnStock)).setText("6");
        // The order value is the norm minus the counted quantity: 10 − 6 = 4.
        assertEquals("4", text(count, R.id.txtOrderValue));
        count.findViewById(R.id.btnNext).performClick();

        CountTransaction sheets = stored(3102, 2101, tuesday());
        assertEquals(6, sheets.getEnteredQuantity());
        assertEquals(10, sheets.getNormStockQty());
        // The plain count stores "-" as its overrule flag, while an order uses "N" (see the
        // ordering test).
        assertEquals("-", sheets.getOverruleStandardDelQty());
        Intent next = nextStarted(count);
        assertEquals(OrderProductsStockCountActivity.class.getName(), next.getComponent().getClassName());
        // Next opens the order screen at list position 1, the aprons, and finishes the count
        // screen.
        assertEquals(1, next.getIntExtra("position", 0));
        assertTrue(count.isFinishing());
    }

    @Test
    public void orderingAProductStoresTheOrderPreviousOpensTheCountedOneAndUploadSendsIt() throws Exception {
        // Order choice 2 gives the order screen extra and less radio buttons, with extra checked
        // when it opens.
        download(1002, prefs -> prefs.setOrderChoice(2));
        SelectDepartmentForStockCountActivity departments = start(SelectDepartmentForStockCountActivity.class, scheduleFor(tuesday()));
        // The department at position 1 on Tuesday's schedule leads to 3102. There, row 1 (aprons,
        // 2103) opens the order screen rather than a count screen.
        click(departments, R.id.listDepartments, 1);
        ProductsStockCountActivity products = start(ProductsStockCountActivity.class, nextStarted(departments));
        click(products, R.id.listProducts, 1);
        OrderProductsStockCountActivity order = start(OrderProductsStockCountActivity.class, nextStarted(products));
        assertEquals("Apron", text(order, R.id.productName));
        assertTrue(((RadioButton) order.findViewById(R.id.rbExtra)).isChecked());

        ((EditText) order.findViewById(R.id.editOrder)).setText("5");
        ((RadioButton) order.findViewById(R.id.rbLess)).setChecked(true);
        // With less checked, the typed 5 is stored as −5 with the flag "N". Previous then opens
        // the count screen for the product before it.
        order.findViewById(R.id.btnPrevious).performClick();

        CountTransaction aprons = stored(3102, 2103, tuesday());
        assertEquals(-5, aprons.getEnteredQuantity());
        assertEquals("N", aprons.getOverruleStandardDelQty());
        assertEquals(CountProductsStockCountActivity.class.getName(), nextStarted(order).getComponent().getClassName());
        // Upload from the department screen sends the row. Its CP field carries the product id
        // 2103, and its EQ field carries the signed quantity.
        shadowOf(departments).clickMenuItem(R.id.action_upload);
        waitFor(() -> !server.getUploaded("uploadCountsLA").isEmpty());
        assertEquals("2103", server.getUploaded("uploadCountsLA").get(0).get("CP"));
        assertEquals("-5", server.getUploaded("uploadCountsLA").get(0).get("EQ"));
    }

    @Test
    public void scannedTagsAreCountedAndSavingMarksTheDepartmentAndCountsTheUnscanned() throws Exception {
        ActivityController<ProductsStockCountActivity> screen = scanningAtWardBOnMonday();
        ProductsStockCountActivity products = screen.get();
        // The tag is stored in the background, so the test polls until product 2001 at 3003 has a
        // scanned quantity of 1 before checking the counter.
        reader(products).tag("3034257BF400B7800004CB2F");
        waitFor(() -> stored(3003, 2001) != null && stored(3003, 2001).getScannedQuantity() == 1);
        assertEquals("1", text(products, R.id.noOfProductsScanned));
        // The scan row is stored with transaction type 2.
        assertEquals(2, DatabaseHelper.getInstance().getScanTransactionDbManager().getScanTransaction("3034257BF400B7800004CB2F")
                .getTransactionType());

        // Saving asks first. Answering yes writes a count of 0 for product 2003, which was not
        // scanned, and sets Ward B's status for Monday to 2. It then finishes the screen.
        shadowOf(products).clickMenuItem(R.id.action_saveCount);
        dialog().findViewById(R.id.btnY).performClick();
        assertEquals(0, stored(3003, 2003).getEnteredQuantity());
        assertEquals(2, DatabaseHelper.getInstance().getConsPointStatusDbManager().getConsPointStatusByDate(
                DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(3003L), 2,
                CommonUtils.startOfDay(monday().getTime())).getStatus());
        assertTrue(products.isFinishing());
        // Ends the screen's lifecycle, so the scanning screen does not outlive the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void orderEnteredAgainWithoutRadiosKeepsItsTypedSign() throws Exception {
        // With order choice 0 there are no radio buttons, so the sign typed in the field is the
        // order's sign.
        download(1002, prefs -> prefs.setOrderChoice(0));
        ProductsStockCountActivity products = start(ProductsStockCountActivity.class, productsOf(3102, tuesday()));
        click(products, R.id.listProducts, 1);
        OrderProductsStockCountActivity order = start(OrderProductsStockCountActivity.class, nextStarted(products));
        ((EditText) order.findViewById(R.id.editOrder)).setText("-5");
        order.findViewById(R.id.btnNext).performClick();
        assertEquals(-5, stored(3102, 2103, tuesday()).getEnteredQuantity());

        // Reopening the order shows the stored −5 as text. Typing 5 without a sign then stores +5,
        // so the old negative sign is not carried over.
        click(products, R.id.listProducts, 1);
        order = start(OrderProductsStockCountActivity.class, nextStarted(products));
        assertEquals("-5", text(order, R.id.editOrder));
        ((EditText) order.findViewById(R.id.editOrder)).setText("5");
        order.findViewById(R.id.btnNext).performClick();
        assertEquals(5, stored(3102, 2103, tuesday()).getEnteredQuantity());
    }

    @Test
    public void aScannedProductCountedApartGetsOneCopyCountedOnce() throws Exception {
        ActivityController<ProductsStockCountActivity> screen = scanningAtWardBOnMonday();
        ProductsStockCountActivity products = screen.get();
        ListView list = products.findViewById(R.id.listProducts);
        int listed = list.getAdapter().getCount();
        // Scanning this tag adds product 2003 to the list as a separate copy row at the end. The
        // wait needs both one scan and exactly one more row.
        reader(products).tag("3034257BF400B7800004CB33");
        waitFor(() -> scans().size() == 1 && list.getAdapter().getCount() == listed + 1);
        // The fixed pause lets background work still running settle before the copy row is
        // inspected.
        Thread.sleep(300);

        CustomerProduct copy = (CustomerProduct) list.getAdapter().getItem(listed);
        assertEquals(2003, copy.getCustomerProductId());
        assertTrue(copy.isCopy());
        // One tag gives a copy of product 2003 with quantity 1, so the scan is counted once.
        assertEquals(1, copy.getQuantity());
        screen.pause().stop().destroy();
    }

    @Test
    public void negativeCountsOnlyWhenTheCustomerAllowsThem() throws Exception {
        // Customer 1001 at 3001 on Monday, where bed sheets have norm 20.
        download(prefs -> prefs.setShowNormStockLevel(true));
        ProductsStockCountActivity products = start(ProductsStockCountActivity.class, productsOf(3001, monday()));
        click(products, R.id.listProducts, 0);
        CountProductsStockCountActivity count = start(CountProductsStockCountActivity.class, nextStarted(products));
        EditText quantity = count.findViewById(R.id.editNoProdOnStock);
        // While the customer does not allow negative counts, −3 is refused with a toast and the
        // field is cleared.
        quantity.setText("-3");
        assertEquals(count.getString(R.string.msgPleaseEnterACorrectNo2), lastToast());
        assertEquals("", quantity.getText().toString());

        Customer customer = LinenAssistantApp.getLastCustomer();
        // Once the customer is updated to allow negative counts, −3 is kept and the order becomes
        // 20 − (−3) = 23. The save menu then stores −3.
        customer.setAllowNegStockCountYN(true);
        DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
        quantity.setText("-3");
        assertEquals("23", text(count, R.id.txtOrderValue));
        shadowOf(count).clickMenuItem(R.id.action_saveCount);
        assertEquals(-3, stored(3001, 2001).getEnteredQuantity());
    }

    @Test
    public void occupancyAboveTheRangeIsRefused() throws Exception {
        loginAndDownload(1001);
        SelectDepartmentForStockCountActivity departments = start(SelectDepartmentForStockCountActivity.class, scheduleFor(new Date()));
        // The department at position 2 is read back as department 12.
        click(departments, R.id.listDepartments, 2);
        EditText percent = dialog().findViewById(R.id.etPercentOccupation);
        // Appending 0 to "100" would give 1000, above the maximum of 999. The input is refused
        // with a toast and the text stays at 100.
        percent.append("0");
        assertEquals(departments.getString(R.string.msgMaxValue) + " 999", lastToast());
        assertEquals("100", percent.getText().toString());

        // 150 lies within the 999 limit even though it is above 100, so it is stored as entered.
        percent.setText("150");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnY).performClick();
        assertEquals(150.0, DatabaseHelper.getInstance().getOccupancyLevelDbManager()
                .getOccupancyLevelTransactionForDepartment(LinenAssistantApp.getLastCustomer(), 12, 0).getOccupationLevel(), 0);
    }

    @Test
    public void typedCodeOpensItsProductOrTellsItIsNotInTheList() throws Exception {
        // Scanning a product by size makes the products screen accept typed product codes. The
        // trailing newline submits each code.
        download(prefs -> prefs.setScanProductFmSize(true));
        ProductsStockCountActivity products = start(ProductsStockCountActivity.class, productsOf(3001, monday()));
        EditText code = products.findViewById(R.id.txtIDCodeScanProduct);
        // An unknown code gives a toast that names it, and no screen is started.
        code.setText("TOWEL;STD;XL\n");
        assertEquals("TOWEL;STD;XL " + products.getString(R.string.msgScannedProductNotFound), lastToast());
        assertEquals(null, shadowOf(products).peekNextStartedActivity());

        // The lowercase code still finds hand towels (2002), so the match ignores case.
        code.setText("towel;std;m\n");
        CountProductsStockCountActivity count = start(CountProductsStockCountActivity.class, nextStarted(products));
        assertEquals("Hand towel", text(count, R.id.productName));
        ((EditText) count.findViewById(R.id.editNoProdOnStock)).setText("7");
        // Save stores 7 and finishes the count screen.
        count.findViewById(R.id.btnSave).performClick();
        assertEquals(7, stored(3001, 2002).getEnteredQuantity());
        assertTrue(count.isFinishing());
    }

    @Test
    public void countsPastTheOrderDeadlineAskBeforeUploading() throws Exception {
        loginAndDownload(1001);
        // A type 2 count with a requested delivery date of yesterday's start, written directly to
        // the database.
        CountTransaction late = new CountTransaction();
        late.setCustomer(LinenAssistantApp.getLastCustomer());
        late.setConsumptionPoint(DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(3001L));
        late.setCustomerProductId(2001);
        late.setTransactionType((short) 2);
        late.setEnteredQuantity(5);
        late.setRequestedDelDate(CommonUtils.startOfDay(System.currentTimeMillis() - DAY));
        DatabaseHelper.getInstance().getCountTransactionDbManager().create(late);
        SelectDepartmentForStockCountActivity departments = start(SelectDepartmentForStockCountActivity.class, scheduleFor(new Date()));

        shadowOf(departments).clickMenuItem(R.id.action_upload);
        Dialog question = question();
        assertEquals(departments.getString(R.string.msgDeadline), message(question));
        // Answering no uploads nothing. The second upload, answered yes, sends quantity 5 and sets
        // the customer's last upload time.
        question.findViewById(R.id.btnN).performClick();
        assertTrue(server.getUploaded("uploadCountsLA").isEmpty());

        shadowOf(departments).clickMenuItem(R.id.action_upload);
        dialog().findViewById(R.id.btnY).performClick();
        waitFor(() -> LinenAssistantApp.getLastCustomer().getTimestampLastUpload() > 0);
        assertEquals("5", server.getUploaded("uploadCountsLA").get(0).get("EQ"));
    }

    @Test
    public void cancellingAfterCountingAsksAndDiscardsTheCounts() throws Exception {
        loginAndDownload(1001);
        // Keeping the controller lets the test pause and resume the products screen after
        // counting, as returning from the count screen does.
        ActivityController<ProductsStockCountActivity> screen = Robolectric.buildActivity(ProductsStockCountActivity.class,
                productsOf(3001, monday())).setup();
        ProductsStockCountActivity products = screen.get();
        click(products, R.id.listProducts, 1);
        CountProductsStockCountActivity count = start(CountProductsStockCountActivity.class, nextStarted(products));
        ((EditText) count.findViewById(R.id.editNoProdOnStock)).setText("12");
        count.findViewById(R.id.btnNext).performClick();
        assertEquals(12, stored(3001, 2002).getEnteredQuantity());
        screen.pause().resume();

        // Cancel asks whether to discard scans and counts. Yes deletes the stored count, so
        // stored() returns null, and finishes the screen.
        shadowOf(products).clickMenuItem(R.id.action_cancelCount);
        Dialog question = question();
        assertEquals(products.getString(R.string.msgDiscardScansAndCounts), message(question));
        question.findViewById(R.id.btnY).performClick();
        assertEquals(null, stored(3001, 2002));
        assertTrue(products.isFinishing());
    }

    @Test
    public void scanningADepartmentCodeOpensItsProducts() throws Exception {
        // Barcode reader type 1 is set before the download. With it, D999 gives the no-department
        // toast and D200 opens consumption point 3003.
        download(prefs -> prefs.setBarcodeReaderType(1));
        SelectDepartmentForStockCountActivity departments = start(SelectDepartmentForStockCountActivity.class, scheduleFor(new Date()));
        EditText code = departments.findViewById(R.id.editScanDepartmentID);
        code.setText("D999\n");
        assertEquals(departments.getString(R.string.noScanCodeDepartment), lastToast());

        code.setText("D200\n");
        assertEquals(3003, ((ConsumptionPoint) nextStarted(departments).getSerializableExtra("CP")).getConsumptionPointId());
    }
}
