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
import abs.la.dao.CountTransaction;
import abs.la.dao.CustomerProduct;
import abs.la.dao.DevicePreferences;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CommonUtils;

/** The stock count screens: schedule, department, product list, count and order. */
public class StockCountScreensTest extends AppTestBase {

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void click(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void pickingADayAndScheduleOpensItsDepartments() throws Exception {
        loginAndDownload(1001);
        ChooseActionActivity choose = start(ChooseActionActivity.class, new Intent());
        choose.findViewById(R.id.StockCountOrderButton).performClick();
        SelectCountScheduleActivity schedules = start(SelectCountScheduleActivity.class, nextStarted(choose));

        schedules.findViewById(R.id.btnChangeDay).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog days = ShadowDialog.getLatestDialog();
        ListView dayList = days.findViewById(R.id.dayList);
        shadowOf(dayList).performItemClick(1);
        click(schedules, R.id.listCountSchedules, 0);

        Intent next = nextStarted(schedules);
        assertEquals(SelectDepartmentForStockCountActivity.class.getName(), next.getComponent().getClassName());
        ReplenishmentSchedule schedule = (ReplenishmentSchedule) next.getSerializableExtra("replenishmentSchedule");
        assertEquals(4001, schedule.getReplenishmentScheduleId());
        assertTrue(CommonUtils.getIsoDayOfWeek(schedule.getSelectedDate()) % 2 == 1);
    }

    /** The schedule as the schedule screen hands it on for a day (4001, counted on the given day). */
    private static Intent scheduleFor(Date day) throws Exception {
        ReplenishmentSchedule schedule = DatabaseHelper.getInstance().getReplenishmentScheduleDbManager().queryForId(4001L);
        schedule.setSelectedDayForReplenishment(CommonUtils.getIsoDayOfWeek(day));
        schedule.setSelectedDate(day);
        return new Intent().putExtra("replenishmentSchedule", schedule);
    }

    @Test
    public void pickingADepartmentStoresTheOccupancyAndOpensItsProducts() throws Exception {
        loginAndDownload(1001);
        SelectDepartmentForStockCountActivity departments = start(SelectDepartmentForStockCountActivity.class, scheduleFor(new Date()));
        click(departments, R.id.listDepartments, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog occupancy = ShadowDialog.getLatestDialog();
        android.widget.EditText percent = occupancy.findViewById(R.id.etPercentOccupation);
        assertEquals("100", percent.getText().toString());
        percent.setText("85");
        occupancy.findViewById(R.id.btnY).performClick();

        Intent next = nextStarted(departments);
        assertEquals(ProductsStockCountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3001, ((abs.la.dao.ConsumptionPoint) next.getSerializableExtra("CP")).getConsumptionPointId());
        abs.la.dao.OccupationLevelTransaction stored = DatabaseHelper.getInstance().getOccupancyLevelDbManager()
                .getOccupancyLevelTransactionForDepartment(LinenAssistantApp.getLastCustomer(), 11, 0);
        assertEquals(85.0, stored.getOccupationLevel(), 0);
        assertEquals(1, DatabaseHelper.getInstance().getCustomerDbManager().queryForId(1001L).getLastOccupLevelNo());
    }

    /** Logs in with device preferences set by the test and downloads customer 1001. */
    private void download(java.util.function.Consumer<DevicePreferences> settings) throws Exception {
        DevicePreferences prefs = startServer();
        settings.accept(prefs);
        DatabaseHelper.getInstance().getDevicePreferencesDbManager().createOrUpdate(prefs);
        LinenAssistantApp.setDevicePreferences(null);
        loginAndDownload(1001);
    }

    /** The extras the department screen passes; like it, empties the app's product cache first. */
    private static Intent productsOf(long cpId, Date day) throws Exception {
        LinenAssistantApp.setCustomerProducts(null);
        return scheduleFor(day).putExtra("CP", DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(cpId));
    }

    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void draggingAProductStoresTheNewOrder() throws Exception {
        download(prefs -> prefs.setProductSequenceChangesAllowed(true));
        ProductsStockCountActivity products = start(ProductsStockCountActivity.class, productsOf(3001, new Date()));
        ListView list = products.findViewById(R.id.listProducts);
        assertEquals(2, list.getCount());
        assertEquals(2001, list.getItemIdAtPosition(0));

        shadowOf(products).clickMenuItem(R.id.action_changeProductSeq);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View first = list.getChildAt(0);
        list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 2001);
        touch(list, MotionEvent.ACTION_MOVE, first.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_MOVE, first.getHeight() * 1.5f);
        touch(list, MotionEvent.ACTION_UP, first.getHeight() * 1.5f);

        assertEquals(2002, list.getItemIdAtPosition(0));
        assertEquals(1, DatabaseHelper.getInstance().getProductSeqChangeDbManager().getProductSeqChangeTransactionNo(
                LinenAssistantApp.getLastCustomer(), 0));
        assertEquals(2002, DatabaseHelper.getInstance().getCustomerProductDbManager().getProductsForStockCount(
                DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(3001L), 1, 0, false).get(0).getCustomerProductId());

        products.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(((DynamicRecyclingView) list).isDragAllowed());
        assertFalse(products.isFinishing());
    }

    /** Next Monday: schedule 4001 counts on Mondays, norm 20 for bed sheets and 40 for towels at 3001. */
    private static Date monday() {
        Date day = new Date();
        do {
            day = new Date(day.getTime() + 24L * 3600 * 1000);
        } while (CommonUtils.getIsoDayOfWeek(day) != 1);
        return day;
    }

    /** The hand towels (2002) at Ward A linen room (3001) are ordered instead of counted. */
    private static void towelsOrdered() throws Exception {
        DatabaseHelper.getInstance().getConsPointProductDbManager().executeRaw(
                "update conspointproduct set orderingMethod = 2 where customerproduct_id = 2002");
    }

    /** The one count of the product at 3001 stored for the selected day. */
    private static CountTransaction stored(long productId, Date day) {
        CustomerProduct product = new CustomerProduct();
        product.setCustomerProductId(productId);
        try {
            return DatabaseHelper.getInstance().getCountTransactionDbManager().getCountTransactionForStockCount(
                    LinenAssistantApp.getLastCustomer(), DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(3001L),
                    CommonUtils.startOfDay(day.getTime()), product, 2);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void countingAProductStoresTheCountAndNextOpensTheOrderedOne() throws Exception {
        download(prefs -> prefs.setShowNormStockLevel(true));
        towelsOrdered();
        ProductsStockCountActivity products = start(ProductsStockCountActivity.class, productsOf(3001, monday()));
        click(products, R.id.listProducts, 0);
        CountProductsStockCountActivity count = start(CountProductsStockCountActivity.class, nextStarted(products));
        assertEquals("Bed sheet", text(count, R.id.productName));
        assertEquals("20", text(count, R.id.txtNormLevelValue));

        ((EditText) count.findViewById(R.id.editNoProdOnStock)).setText("15");
        assertEquals("5", text(count, R.id.txtOrderValue));
        count.findViewById(R.id.btnNext).performClick();

        CountTransaction sheets = stored(2001, monday());
        assertEquals(15, sheets.getEnteredQuantity());
        assertEquals(20, sheets.getNormStockQty());
        assertEquals("-", sheets.getOverruleStandardDelQty());
        Intent next = nextStarted(count);
        assertEquals(OrderProductsStockCountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("position", 0));
        assertTrue(count.isFinishing());
    }

    @Test
    public void orderingAProductStoresTheOrderAndPreviousOpensTheCountedOne() throws Exception {
        download(prefs -> prefs.setOrderChoice(2));
        towelsOrdered();
        ProductsStockCountActivity products = start(ProductsStockCountActivity.class, productsOf(3001, monday()));
        click(products, R.id.listProducts, 1);
        OrderProductsStockCountActivity order = start(OrderProductsStockCountActivity.class, nextStarted(products));
        assertEquals("Hand towel", text(order, R.id.productName));
        assertTrue(((RadioButton) order.findViewById(R.id.rbExtra)).isChecked());

        ((EditText) order.findViewById(R.id.editOrder)).setText("5");
        ((RadioButton) order.findViewById(R.id.rbLess)).setChecked(true);
        order.findViewById(R.id.btnPrevious).performClick();

        CountTransaction towels = stored(2002, monday());
        assertEquals(-5, towels.getEnteredQuantity());
        assertEquals("N", towels.getOverruleStandardDelQty());
        assertEquals(CountProductsStockCountActivity.class.getName(), nextStarted(order).getComponent().getClassName());
    }

    @Test
    public void scannedTagsAreCountedAndSavingMarksTheDepartment() throws Exception {
        download(prefs -> {
            prefs.setMultiread(true);
            prefs.setStockCountScan(true);
        });
        ActivityController<ProductsStockCountActivity> screen = Robolectric.buildActivity(ProductsStockCountActivity.class,
                productsOf(3001, monday())).setup();
        ProductsStockCountActivity products = screen.get();
        ((LinenAssistantApp) products.getApplication()).getAppHelper().tag("3034257BF400B7800004CB2F");
        waitFor(() -> stored(2001, monday()) != null && stored(2001, monday()).getScannedQuantity() == 1);
        assertEquals("1", text(products, R.id.noOfProductsScanned));
        assertEquals(2, DatabaseHelper.getInstance().getScanTransactionDbManager().getScanTransaction("3034257BF400B7800004CB2F")
                .getTransactionType());

        shadowOf(products).clickMenuItem(R.id.action_saveCount);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnY).performClick();
        assertEquals(2, DatabaseHelper.getInstance().getConsPointStatusDbManager().getConsPointStatusByDate(
                DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(3001L), 2,
                CommonUtils.startOfDay(monday().getTime())).getStatus());
        assertTrue(products.isFinishing());
        screen.pause().stop().destroy();
    }
}
