package abs.la;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.WebUser;
import abs.la.db.DatabaseHelper;

import android.database.Cursor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DataLayerTest extends AppTestBase {

    @Test
    public void appStartCreatesEveryTableOfTheSchema() {
        Set<String> tables = new HashSet<>();
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }

        assertTrue(tables.containsAll(Arrays.asList("logdb", "Customer", "WebUser", "WebUserCustomer",
                "WebUserDepartment", "UniqueItem", "CustomerProduct", "ConsumptionPoint", "ConsPointProduct",
                "CountTransaction", "ScanTransaction", "DevicePreferences", "LastUserProperties", "ConsPointStatus",
                "UHFTagFilter", "ReplenishmentSchedule", "RepScheduleDist", "RepScheduleDay",
                "OccupationLevelTransaction", "ProductSeqChangeTransaction", "PackingNoteHeader",
                "PackingNoteLine", "PackingNoteItem", "Global")));
    }

    @Test
    public void lastCustomersUserAndConsumptionPointAreSavedAndReadBack() {
        assertNull(LinenAssistantApp.getLastLoggedInWebUser());
        Customer first = customer(1);
        Customer second = customer(2);
        ConsumptionPoint point = new ConsumptionPoint(7);
        point.setCustomer(first);
        point.setDepartmentName("Ward A");
        DatabaseHelper.getInstance().getConsumptionPointDbManager().create(point);
        WebUser user = new WebUser();
        user.setWebUserId(3);
        user.setUsername("ANNA");
        user.setLaundryCode("L1");
        user.setPlantCode("P1");
        user.setLinenAssistantVersion("1");
        user.setIdCodeLength("16");
        user.setPdaSettingsPassword("1234");
        DatabaseHelper.getInstance().getWebUserDbManager().create(user);

        LinenAssistantApp.saveLastCustomer(first);
        LinenAssistantApp.saveLastPreparedCustomer(second);
        LinenAssistantApp.setLoggedInWebUser(user);
        LinenAssistantApp.saveLastSelectedConsumptionPoint(point);

        assertEquals(1, LinenAssistantApp.getLastCustomer().getCustomerId());
        assertEquals(2, LinenAssistantApp.getLastPreparedCustomer().getCustomerId());
        assertEquals("ANNA", LinenAssistantApp.getLastLoggedInWebUser().getUsername());
        assertEquals(3, LinenAssistantApp.getCurrentUser().getWebUserId());
        assertTrue(LinenAssistantApp.hasIdCodeLength(16) && LinenAssistantApp.hasIdCodeLength(24));
        assertEquals("Ward A", LinenAssistantApp.getLastSelectedConsumptionPoint().getDepartmentName());
    }

    @Test
    public void updateUploadTimestampsStoresBothCustomers() throws Exception {
        LinenAssistantApp.saveLastPreparedCustomer(customer(1));
        LinenAssistantApp.saveLastCustomer(customer(2));

        LinenAssistantApp.updateUploadTimestamps();

        DatabaseHelper.getInstance().getCustomerDbManager().clearObjectCache();
        assertTrue(DatabaseHelper.getInstance().getCustomerDbManager().queryForId(1L).getTimestampLastUpload() > 0);
        assertTrue(DatabaseHelper.getInstance().getCustomerDbManager().queryForId(2L).getTimestampLastUpload() > 0);
    }
}
