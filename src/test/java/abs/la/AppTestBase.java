package abs.la;

import static org.robolectric.Shadows.shadowOf;

import abs.la.activity.LogInActivity;
import abs.la.dao.Customer;
import abs.la.dao.LAResponse;
import abs.la.dao.DevicePreferences;
import abs.la.dao.ScanTransaction;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;
import unnamed.BluetoothConnection2;
import unnamed.CustomerDataTask;
import unnamed.DatabaseUpdateTask;
import unnamed.InventoryRetrieveTask;
import unnamed.ResultCallback;
import unnamed.RetrieveParams;
import unnamed.SoapTask;
import unnamed.TaskRunner;
import unnamed.UpdateParams;

/**
 * Robolectric makes a new LinenAssistantApp (and data folder) for every test, but the app's
 * statics (the database helper, ORMLite's shared object cache) live on: they are let go after each
 * test so the next app starts empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final long DAY = 24L * 3600 * 1000;
    protected StandInServer server;

    @After
    public void releaseStatics() {
        if (server != null) {
            server.stop();
        }
        DatabaseHelper.getInstance().close();
        DatabaseHelper.getInstance().releaseHelper();
        BaseDaoImpl.clearAllInternalObjectCaches();
        DaoManager.clearCache();
        LinenAssistantApp.setDevicePreferences(null);
        LinenAssistantApp.setSyncHelper(null);
    }

    /** Starts the stand-in server on a free port and stores device preferences pointing at it. */
    protected DevicePreferences startServer() throws Exception {
        server = StandInServer.start(0, new File("stubs/server/data.xml"));
        DevicePreferences prefs = new DevicePreferences();
        prefs.setHostIP("localhost");
        prefs.setPortNumber(server.getPort());
        prefs.setCustomPath("");
        prefs.setAntennaPower(30);
        savePrefs(prefs);
        return prefs;
    }

    /** Stores the device preferences; the app reads them afresh. */
    protected static void savePrefs(DevicePreferences prefs) {
        DatabaseHelper.getInstance().getDevicePreferencesDbManager().createOrUpdate(prefs);
        LinenAssistantApp.setDevicePreferences(null);
    }

    /**
     * Logs ANNA in through the login screen (starting the stand-in server if needed), then
     * downloads the customer's data with the app's own download and store tasks, as the sync
     * screen does, and prepares its work (InventoryRetrieveTask). The customer becomes the last
     * and the last prepared customer.
     */
    protected Customer loginAndDownload(long customerId) throws Exception {
        if (server == null) {
            startServer();
        }
        logIn("anna", "secret");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Customer customer = DatabaseHelper.getInstance().getCustomerDbManager().queryForId(customerId);
        LinenAssistantApp.saveLastCustomer(customer);
        LinenAssistantApp.saveLastPreparedCustomer(customer);
        UpdateParams params = new UpdateParams();
        params.setCustomer(customer);
        params.setCustomerProducts(download(activity, "customerRetrieveProductsDataLA", customerId).getCustomerProducts());
        params.setConsumptionPoints(download(activity, "customerRetrieveDepartmentDataLA", customerId).getConsumptionPoints());
        LAResponse schedules = download(activity, "customerRetrieveReplSchedDataLA", customerId);
        params.setReplenishmentSchedules(schedules.getReplenishmentSchedules());
        params.setRepScheduleDists(schedules.getRepSchedDept());
        params.setConsPointProducts(download(activity, "customerRetrievePLPDDataLA", customerId).getConsPointProduct());
        params.setUniqueItems(download(activity, "customerRetrieveUIDataLA", customerId).getUniqueItems());
        params.setPackingNoteHeaders(download(activity, "customerRetrieveDeliveryDataLA", customerId).getPackingNoteHeaders());
        run(new DatabaseUpdateTask(activity), params);
        run(new InventoryRetrieveTask(activity, ""), new RetrieveParams(customer, activity));
        return customer;
    }

    /** Logs the user in through the login screen and hands back the screen it opens (the customers). */
    protected static Intent logIn(String user, String password) {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editUserName)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return nextStarted(login);
    }

    protected static LAResponse download(Activity activity, String op, long customerId) {
        CustomerDataTask task = new CustomerDataTask(activity, op);
        LAResponse response = run(task, task.buildRequest(LinenAssistantApp.getVersionCode(activity),
                LinenAssistantApp.getCurrentUser().getWebUserId(), customerId));
        if (!"OK".equals(response.getErrorCode())) {
            throw new AssertionError(op + " answered " + response.getErrorCode());
        }
        return response;
    }

    protected static Customer customer(long id) {
        Customer customer = new Customer();
        customer.setCustomerId(id);
        customer.setCustomerNumber(id);
        customer.setCustomerName("Customer " + id);
        customer.setCustomerAddressString("Street " + id);
        DatabaseHelper.getInstance().getCustomerDbManager().create(customer);
        return customer;
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the screen starts its next activity and hands back the intent. */
    protected static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The text of the last toast the app showed (ToastHelper's own view). */
    protected static String lastToast() {
        return ShadowToast.getLatestToast() == null ? ""
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtToastMessage)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for a question dialog (one with a message) and hands it back. */
    protected static Dialog question() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtMessageYesNo) != null);
        return ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.txtMessageYesNo)).getText().toString();
    }

    /** The app's reader connection, which the TSL stand-in feeds with reads. */
    protected static BluetoothConnection2 reader(Activity screen) {
        return ((LinenAssistantApp) screen.getApplication()).getAppHelper();
    }

    protected static List<ScanTransaction> scans() {
        return DatabaseHelper.getInstance().getScanTransactionDbManager().queryForAll();
    }

    /** Runs a task as the screens do, through TaskRunner, and hands back its result. */
    @SuppressWarnings("unchecked")
    protected static <P, T> T run(SoapTask<P, T> task, P params) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        new TaskRunner().runTask(task, params, "", new ResultCallback<T>() {
            @Override
            public void onSuccess(T result) {
                outcome.set(result);
            }

            @Override
            public void onError(Exception e) {
                outcome.set(e != null ? e : new Exception("no result"));
            }
        });
        waitFor(() -> outcome.get() != null);
        if (outcome.get() instanceof Exception) {
            throw new AssertionError((Exception) outcome.get());
        }
        return (T) outcome.get();
    }
}
