/*
 * Keeps the scanning screens' in-memory product lists in step with the stored scan, count and
 * consumption-point status records. Every record written here is tied to the customer from
 * LinenAssistantApp.getLastCustomer(). Transaction type 1 works on today's date. Type 2 works on
 * the replenishment schedule's selected date, cut to the start of the day, so type 2 callers need
 * a non-null schedule. A scan updates the product list through findOrAddProduct or
 * addScannedProduct, and the count records through updateScanTransaction2. saveConsPointStatus
 * stores the point's status and closes the screen.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.ConsPointStatus;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CountTransaction;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.dao.ScanTransaction;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.widget.BaseAdapter;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class TransactionUtil {

    /**
     * Picks the first list entry whose id is negative or equals the negated customer id; for
     * customer 42 that includes product -42. If found, its quantity goes up by one. If not, row
     * -42 is loaded, set to quantity 1, marked scanned and appended, and the adapter is told to
     * redraw. Returns null when neither the list nor the database has the product.
     */
    public static CustomerProduct findOrAddProduct(List<CustomerProduct> customerProducts,
            BaseAdapter customProductAdapter) {
        CustomerProduct customerProduct = null;
        for (CustomerProduct currentCustomerProduct : customerProducts) {
            if (currentCustomerProduct.getCustomerProductId() >= 0
                    && currentCustomerProduct.getCustomerProductId() != -LinenAssistantApp.getLastCustomer().getCustomerId()) {
                continue;  // not a new product
            }
            customerProduct = currentCustomerProduct;
            break;
        }

        if (customerProduct == null) {
            customerProduct = DatabaseHelper.getInstance().getCustomerProductDbManager().queryForId(-LinenAssistantApp.getLastCustomer().getCustomerId());
            if (customerProduct != null) {
                customerProduct.setQuantity(1);
                customerProduct.setCurrentlyScanned(true);
                customerProduct.setScanned(true);
                customerProducts.add(customerProduct);
                customProductAdapter.notifyDataSetChanged();
            }
        } else {
            customerProduct.setQuantity(customerProduct.getQuantity() + 1);
        }

        return customerProduct;
    }

    @NonNull
    public static ScanTransaction createScanTransaction(int transactionType, long customerProductId, String idCode,
            ConsumptionPoint consumptionPoint, long scanTimestamp) {
        // Only builds the object and saves nothing, so the caller must persist it. The type is
        // cast to short.
        ScanTransaction scanTransaction = new ScanTransaction();
        scanTransaction.setIdCode(idCode);
        scanTransaction.setConsumptionPoint(consumptionPoint);
        scanTransaction.setCustomer(LinenAssistantApp.getLastCustomer());
        scanTransaction.setTransactionType((short)transactionType);
        scanTransaction.setScanTimestamp(scanTimestamp);
        scanTransaction.setCustomerProductId(customerProductId);
        return scanTransaction;
    }

    public static void updateLastScanTransactionNo() {
        // Reads the number from the scan transaction manager and writes it into the customer, then
        // updates the customer row so the stored customer matches.
        int scanTransactionNo = DatabaseHelper.getInstance().getScanTransactionDbManager().getScanTransactionNo(LinenAssistantApp.getLastCustomer(), 0);
        LinenAssistantApp.getLastCustomer().setLastScanTransactionNo(scanTransactionNo);
        DatabaseHelper.getInstance().getCustomerDbManager().update(LinenAssistantApp.getLastCustomer());
    }

    public static void recordCountTransaction(final CustomerProduct customerProduct,
            final int transactionType, final ConsumptionPoint consumptionPoint,
            final ReplenishmentSchedule replenishmentSchedule)
            throws SQLException {
        // The new count row and the customer's incremented lastCountTransactionNo are written in
        // one database transaction, so a failure in either rolls back both.
        TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
            new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    CountTransaction countTransaction = new CountTransaction();
                    countTransaction.setCustomer(LinenAssistantApp.getLastCustomer());
                    countTransaction.setConsumptionPoint(consumptionPoint);
                    countTransaction.setCustomerProductId(customerProduct.getCustomerProductId());
                    countTransaction.setTransactionType((short)transactionType);
                    countTransaction.setTransactionTimestamp(System.currentTimeMillis());
                    // Only type 2 carries a requested delivery date, taken from the schedule. A
                    // null schedule here throws, and the transaction rolls back.
                    if (transactionType == 2) {
                        long requestedDate = replenishmentSchedule.getSelectedDate().getTime();
                        countTransaction.setRequestedDelDate(CommonUtils.startOfDay(requestedDate));
                    }
                    countTransaction.setExportStatus(0);
                    DatabaseHelper.getInstance().getCountTransactionDbManager().create(countTransaction);
                    Customer customer = LinenAssistantApp.getLastCustomer();
                    customer.setLastCountTransactionNo(customer.getLastCountTransactionNo() + 1);
                    DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
                    return null;
                }
        });
    }

    /**
     * Moves the scan transaction to the current consumption point and adjusts the
     * count transactions of the old and the current consumption point.
     */
    public static void updateScanTransaction2(ScanTransaction scanTransaction, int transactionType,
            ConsumptionPoint currentConsPoint, ReplenishmentSchedule replenishmentSchedule) throws SQLException {
        // Captured before the update, so the old point is still known if updateScanTransaction
        // moves the scan.
        long oldConsPointId = scanTransaction.getConsumptionPoint().getConsumptionPointId();

        DatabaseHelper.getInstance().getScanTransactionDbManager().updateScanTransaction(
                scanTransaction, LinenAssistantApp.getLastCustomer(), currentConsPoint, System.currentTimeMillis());

        // A throwaway product that carries only the id and serves as the lookup key for count
        // transactions.
        CustomerProduct customerProductTemp = new CustomerProduct();
        customerProductTemp.setCustomerProductId(scanTransaction.getCustomerProductId());

        // Looked up before the old point is adjusted. For example, a scan moving from point 3 to
        // point 5 decrements point 3's count if one exists. It then increments point 5's count, or
        // creates one with scanned quantity 1. A scan that stays on point 5 only creates a count
        // when none exists.
        CountTransaction currentCountTransaction = DatabaseHelper.getInstance().getCountTransactionDbManager().getCountTransaction(
                LinenAssistantApp.getLastCustomer(), currentConsPoint, customerProductTemp, transactionType);

        if (oldConsPointId != currentConsPoint.getConsumptionPointId()) {
            ConsumptionPoint oldConsPoint = DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(oldConsPointId);

            CountTransaction oldCountTransaction = DatabaseHelper.getInstance().getCountTransactionDbManager().getCountTransaction(
                    LinenAssistantApp.getLastCustomer(), oldConsPoint, customerProductTemp, transactionType);

            if (oldCountTransaction != null) {
                DatabaseHelper.getInstance().getCountTransactionDbManager().decreaseScannedCountTransaction(
                        oldCountTransaction, System.currentTimeMillis());
            }
        }
        if (currentCountTransaction == null) {
            createCountTransaction(scanTransaction, transactionType, currentConsPoint, replenishmentSchedule);
        } else if (oldConsPointId != currentConsPoint.getConsumptionPointId()){
            DatabaseHelper.getInstance().getCountTransactionDbManager().increaseScannedCountTransaction(
                    currentCountTransaction, System.currentTimeMillis());
        }
    }

    /**
     * Updates the on-screen list for a scan. A listed product with either flag set to "N" is left
     * untouched, and the method returns. A listed product gains one only when the consumption
     * point changed. An unlisted product is loaded by id and appended with quantity 1 and the
     * added flag, unless it is missing or flagged "N". Null flags count as allowed, because
     * "N".equalsIgnoreCase(null) is false.
     */
    public static void addScannedProduct(ScanTransaction scanTransaction,
            List<CustomerProduct> customerProducts, Long oldConsumptionPointId, ConsumptionPoint newConsPoint) {
        boolean found = false;
        CustomerProduct customerProduct = null;
        for (CustomerProduct customerProductTemp : customerProducts) {
            if (customerProductTemp.getCustomerProductId() == scanTransaction.getCustomerProductId()) {
                if ("N".equalsIgnoreCase(customerProductTemp.isUniquelyCodedYN()) ||
                        "N".equalsIgnoreCase(customerProductTemp.isOnSiteInventory())) {
                    return;
                } else {
                    customerProduct = customerProductTemp;
                    found = true;
                }
                break;
            }
        }
        if (!found) {
            customerProduct = DatabaseHelper.getInstance().getCustomerProductDbManager().queryForId(scanTransaction.getCustomerProductId());
            if (customerProduct != null && !"N".equalsIgnoreCase(customerProduct.isUniquelyCodedYN()) &&
                    !"N".equalsIgnoreCase(customerProduct.isOnSiteInventory())) {
                customerProducts.add(customerProduct);
                customerProduct.setScanned(true);
                customerProduct.setCurrentlyScanned(true);
                customerProduct.setQuantity(1);
                customerProduct.setAdded(true);
            }
        } else if (oldConsumptionPointId != newConsPoint.getConsumptionPointId()) {
            // Reached only for a product found in the list. oldConsumptionPointId is unboxed in
            // the comparison above, so a null value throws NullPointerException.
            customerProduct.setQuantity(customerProduct.getQuantity() + 1);
            customerProduct.setScanned(true);
            customerProduct.setCurrentlyScanned(true);
        }
    }

    public static void saveConsPointStatus(Activity activity, long status, int transactionType,
            ConsumptionPoint consumptionPoint, ReplenishmentSchedule replenishmentSchedule)
            throws SQLException {
        ConsPointStatus consPointStatus = null;
        // Type 1 looks up today's status and type 2 the one for the selected day. Any other type
        // finds none and always creates a new record.
        if (transactionType == 1) {
            consPointStatus = DatabaseHelper.getInstance().getConsPointStatusDbManager().getTodayConsPointStatus(consumptionPoint, transactionType);
        } else if (transactionType == 2) {
            consPointStatus = DatabaseHelper.getInstance().getConsPointStatusDbManager().getConsPointStatusByDate(consumptionPoint, transactionType,
                    CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate().getTime()));
        }

        if (consPointStatus == null) {
            consPointStatus = new ConsPointStatus();
            consPointStatus.setCustomer(LinenAssistantApp.getLastCustomer());
            consPointStatus.setConsPointId(consumptionPoint.getConsumptionPointId());
            consPointStatus.setTransactionType(transactionType);
            consPointStatus.setTransactionDate(System.currentTimeMillis());
            // For any type other than 1 or 2, the selected date stays unset.
            if (transactionType == 1) {
                consPointStatus.setSelectedDate(System.currentTimeMillis());
            } else if (transactionType == 2) {
                consPointStatus.setSelectedDate(CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate().getTime()));
            }
            consPointStatus.setStatus(status);
            DatabaseHelper.getInstance().getConsPointStatusDbManager().create(consPointStatus);
        } else {
            consPointStatus.setTransactionDate(System.currentTimeMillis());
            consPointStatus.setStatus(status);
            DatabaseHelper.getInstance().getConsPointStatusDbManager().update(consPointStatus);
        }
        // Clears the app's cached product list, then closes the screen. The slide animation is set
        // right after finish so that it applies to that exit.
        LinenAssistantApp.setCustomerProducts((List<CustomerProduct>)null);
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Records a count for each multiread, uniquely coded product that is unscanned, has quantity 0
     * and an ordering method other than 2. Each product gets its own transaction, so earlier ones
     * stay committed if a later one fails. Type 2 needs the schedule; other types may pass null.
     */
    public static void autoCountProducts(List<CustomerProduct> customerProducts,
            int transactionType, ConsumptionPoint consumptionPoint, ReplenishmentSchedule replenishmentSchedule)
            throws SQLException {
        for (CustomerProduct customerProduct : customerProducts) {
            // The conditions are checked left to right, so the device preferences are loaded only
            // for quantity-0 products flagged "Y".
            if (customerProduct.getQuantity() == 0
                    && "Y".equalsIgnoreCase(customerProduct.isUniquelyCodedYN())
                    && LinenAssistantApp.loadDevicePreferences().isMultiread()
                    && !customerProduct.isScanned()
                    && customerProduct.getOrderingMethod() != 2) {
                recordCountTransaction(customerProduct, transactionType, consumptionPoint, replenishmentSchedule);
            }
        }
    }

    /**
     * Returns true for an empty list. Entries with a null flag never count, so a list holding only
     * null flags also gives true.
     */
    public static boolean noUniquelyCodedProducts(List<CustomerProduct> customerProducts) {
        for (CustomerProduct customerProduct : customerProducts) {
            if (customerProduct.isUniquelyCodedYN() != null && customerProduct.isUniquelyCodedYN().equalsIgnoreCase("Y")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Writes one count row with scanned quantity 1. Type 2 gets the requested date and export
     * status 0, and type 1 gets export status 1. Any other type leaves both unset.
     */
    private static void createCountTransaction(ScanTransaction scanTransaction, int transactionType,
            ConsumptionPoint newConsPoint, ReplenishmentSchedule replenishmentSchedule) {
        CountTransaction newCountTransaction = new CountTransaction();
        newCountTransaction.setCustomer(LinenAssistantApp.getLastCustomer());
        newCountTransaction.setConsumptionPoint(newConsPoint);
        newCountTransaction.setCustomerProductId(scanTransaction.getCustomerProductId());
        newCountTransaction.setScannedQuantity(1);
        newCountTransaction.setTransactionTimestamp(System.currentTimeMillis());
        newCountTransaction.setTransactionType((short)transactionType);
        if (transactionType == 2) {
            newCountTransaction.setRequestedDelDate(CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate().getTime()));
            newCountTransaction.setExportStatus(0);
        } else if (transactionType == 1) {
            newCountTransaction.setExportStatus(1);
        }
        DatabaseHelper.getInstance().getCountTransactionDbManager().create(newCountTransaction);
    }

    /**
     * Mirrors noUniquelyCodedProducts for the "N" flag: empty lists and null flags give true.
     */
    public static boolean noNonUniquelyCodedProducts(List<CustomerProduct> customerProducts) {
        for (CustomerProduct customerProduct : customerProducts) {
            if (customerProduct.isUniquelyCodedYN() != null && customerProduct.isUniquelyCodedYN().equalsIgnoreCase("N")) {
                return false;
            }
        }

        return true;
    }

}
