package abs.la;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.LAResponse;
import abs.la.dao.WebUser;
import abs.la.db.DatabaseHelper;

import android.app.Activity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.LoginDataTask;
import unnamed.TransactionNoCache;
import unnamed.TransactionUtil;
import unnamed.UploadTask;

public class SoapLayerTest extends AppTestBase {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private LAResponse login(String user, String password) throws Exception {
        LoginDataTask task = new LoginDataTask(activity);
        return run(task, task.buildLoginRequest(LinenAssistantApp.getVersionCode(activity), user, password));
    }

    @Test
    public void loginAnswersTheWebUserWithCustomersDepartmentsAndTagFilters() throws Exception {
        LAResponse response = login("ANNA", "secret");

        assertEquals("OK", response.getErrorCode());
        WebUser user = response.getWebUser();
        assertEquals(101, user.getWebUserId());
        assertEquals(2, user.getCustomers().size());
        assertEquals(5, user.getDepartments().size());
        assertEquals("3034", user.getUhfTagFilters().get(0).getScanPrefixFilter());
    }

    @Test
    public void loginRefusalsReachTheApp() throws Exception {
        assertEquals("AUTH_FAILED", login("ANNA", "wrong").getErrorCode());
        assertEquals("ERR_SRV_VERSION", login("OLDSRV", "secret").getErrorCode());
        assertEquals("WU002", login("INACTIVE", "secret").getErrorCode());
    }

    @Test
    public void customerDownloadIsStoredWithItsCountersAndPreparesTheTagLookup() throws Exception {
        loginAndDownload(1001);

        DatabaseHelper db = DatabaseHelper.getInstance();
        assertEquals(4, db.getConsumptionPointDbManager().countOf());
        assertEquals(2, db.getReplenishmentScheduleDbManager().countOf());
        assertTrue(db.getRepScheduleDayDbManager().countOf() > 0);
        assertEquals(5, db.getRepScheduleDistDbManager().countOf());
        assertEquals(6, db.getConsPointProductDbManager().countOf());
        assertEquals(2, db.getPackingNoteHeaderDBManager().countOf());
        Customer stored = db.getCustomerDbManager().queryForId(1001L);
        assertEquals(4, stored.getLastRetrievedNoOfProducts());
        assertEquals(4, stored.getLastRetrievedNoOfDepartments());
        assertEquals(6, stored.getLastRetrievedNoPLPD());
        assertEquals(5, stored.getLastRetrievedNoIDCodes());
        assertEquals(2, stored.getLastDeliveryNotesNo());
        assertTrue(stored.getTimestampLastDownload() > 0);

        assertEquals(Long.valueOf(2001), TransactionNoCache.getInstance().getNo("3034257BF400B7800004CB2F"));
    }

    @Test
    public void uploadSendsPendingCountsAndScansToTheServer() throws Exception {
        LinenAssistantApp.setLoggedInWebUser(login("ANNA", "secret").getWebUser());
        Customer customer = customer(1001);
        LinenAssistantApp.saveLastCustomer(customer);
        ConsumptionPoint point = new ConsumptionPoint(3001);
        point.setCustomer(customer);
        DatabaseHelper.getInstance().getConsumptionPointDbManager().create(point);
        CustomerProduct product = new CustomerProduct();
        product.setCustomerProductId(2001);
        TransactionUtil.recordCountTransaction(product, 1, point, null);
        DatabaseHelper.getInstance().getScanTransactionDbManager().create(
                TransactionUtil.createScanTransaction(1, 2001, "3034257BF400B7800004CB2F", point, 5));

        UploadTask counts = new UploadTask(activity, "uploadCountsLA");
        assertEquals("OK", run(counts, counts.createUploadRequest(DatabaseHelper.getInstance().getCountTransactionDbManager()
                .getCountTransactionsForCustomer(customer, 0), null, null, null, true)).getErrorCode());
        UploadTask scans = new UploadTask(activity, "uploadScansLA");
        assertEquals("OK", run(scans, scans.createUploadRequest(null, DatabaseHelper.getInstance().getScanTransactionDbManager()
                .getScanTransactionsForCustomer(customer, 0), null, null, false)).getErrorCode());

        Map<String, String> count = server.getUploaded("uploadCountsLA").get(0);
        assertEquals("2001", count.get("CP"));
        assertEquals("3001", count.get("CI"));
        assertEquals("true", count.get("arg4"));
        assertEquals("3034257BF400B7800004CB2F", server.getUploaded("uploadScansLA").get(0).get("IC"));
    }
}
