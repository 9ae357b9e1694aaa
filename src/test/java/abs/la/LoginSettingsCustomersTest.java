/*
 * Tests the splash, login, settings and customers screens against the server from AppTestBase,
 * started by startServer where a test needs it. Logins go through the real screen, and their
 * results are checked in the shared DatabaseHelper tables, in toasts and in the intent the screen
 * starts next. Some tests stop the server mid-test and clear the field to cover offline login and
 * connection errors. The settings screen is opened with an access-mode extra (1 view, 2 edit), and
 * saving is checked by dropping the cached preferences and reading them back.
 */
package abs.la;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.la.activity.CustomersActivity;
import abs.la.activity.LogInActivity;
import abs.la.activity.SettingsActivity;
import abs.la.activity.SplashScreenActivity;
import abs.la.dao.DevicePreferences;
import abs.la.dao.WebUser;
import abs.la.db.DatabaseHelper;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginSettingsCustomersTest extends AppTestBase {

    /**
     * setup runs create, start and resume, so the menu and the remembered credentials are in place
     * when this returns.
     */
    private static LogInActivity loginScreen() {
        return Robolectric.buildActivity(LogInActivity.class).setup().get();
    }

    /** Types the credentials into the login screen and taps the login button. */
    private static void logIn(LogInActivity login, String user, String password, boolean remember) {
        ((EditText) login.findViewById(R.id.editUserName)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        ((CheckBox) login.findViewById(R.id.saveLoginCheckBox)).setChecked(remember);
        // Online checks answer later, so callers wait for the toast, while an empty user name is
        // refused at once.
        login.findViewById(R.id.btnLogin).performClick();
    }

    private CustomersActivity customersScreen() {
        // The inherited two-argument logIn returns the intent that starts the customers screen
        // after a login.
        return Robolectric.buildActivity(CustomersActivity.class, logIn("anna", "secret")).setup().get();
    }

    private static SettingsActivity settingsScreen(int accessMode) {
        // PARAM_ACCESS_MODE is the extra the login screen sets: 1 opens the settings read-only, 2
        // opens them for editing.
        Intent intent = new Intent().putExtra("PARAM_ACCESS_MODE", accessMode);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void splashOpensTheLoginAfterOneSecond() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advancing the clock one second runs the splash's delayed switch to the login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LogInActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onlineLoginStoresTheUserAndOpensTheCustomers() throws Exception {
        startServer();
        LogInActivity login = loginScreen();
        logIn(login, "anna", "secret", false);

        assertEquals(CustomersActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        DatabaseHelper db = DatabaseHelper.getInstance();
        // The server's data gives this user id 101, and the typed name is stored upper-cased.
        WebUser user = db.getWebUserDbManager().queryForId(101L);
        assertEquals("ANNA", user.getUsername());
        // Two customers are linked to the user, and one UHF tag filter is downloaded.
        assertEquals(2, db.getCustomerDbManager().getCustomersForWebUser(user).size());
        assertEquals(1, db.getUHFTagFilterDbManager().countOf());
        // The remember box was left clear, so the stored flag is "N".
        assertEquals("N", db.getLastUserPropertiesDbManager().getPropertyValue("rememberme"));
    }

    @Test
    public void rememberedCredentialsAreFilledInNextTime() throws Exception {
        startServer();
        LogInActivity login = loginScreen();
        logIn(login, "anna", "secret", true);
        // Taking the started intent leaves the queue empty for the asserts that follow.
        nextStarted(login);

        LogInActivity next = loginScreen();
        assertEquals("ANNA", ((EditText) next.findViewById(R.id.editUserName)).getText().toString());
        assertEquals("secret", ((EditText) next.findViewById(R.id.editPassword)).getText().toString());
    }

    @Test
    public void rememberedUserLogsInOfflineWithoutTheServer() throws Exception {
        startServer();
        LogInActivity login = loginScreen();
        logIn(login, "anna", "secret", true);
        nextStarted(login);
        // The server is stopped and the field cleared, so the next login cannot reach it.
        server.stop();
        server = null;

        LogInActivity offline = loginScreen();
        // Only the button is pressed, because the fields are filled from the remembered
        // credentials. The login then succeeds offline and passes the stored user with its two
        // customers.
        offline.findViewById(R.id.btnLogin).performClick();
        Intent customers = shadowOf(offline).getNextStartedActivity();
        assertEquals(CustomersActivity.class.getName(), customers.getComponent().getClassName());
        assertEquals(2, ((WebUser) customers.getSerializableExtra("webUser")).getCustomers().size());
    }

    @Test
    public void loginRefusalsAreShown() throws Exception {
        LogInActivity login = loginScreen();
        // No server is running yet, so this refusal comes from the local check on the empty user
        // name.
        logIn(login, "", "secret", false);
        assertEquals(login.getString(R.string.CODE_LOGIN_EMPTY_USER), lastToast());

        startServer();
        logIn(login, "anna", "wrong", false);
        waitFor(() -> login.getString(R.string.CODE_LOGIN_INVALID_WEB_USER).equals(lastToast()));
        logIn(login, "inactive", "secret", false);
        waitFor(() -> login.getString(R.string.CODE_USER_NOT_ACTIVE).equals(lastToast()));
        // The server data has separate users that trigger the inactive and server-version replies.
        logIn(login, "oldsrv", "secret", false);
        waitFor(() -> login.getString(R.string.CODE_INCORRECT_SERVER_VERSION).equals(lastToast()));

        server.stop();
        server = null;
        logIn(login, "anna", "secret", false);
        // With the server gone, the login reports a connectivity error and the screen stays open.
        waitFor(() -> login.getString(R.string.CODE_DEVICE_CONNECTIVITY).equals(lastToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void settingsOpenInViewModeOrInEditModeWithThePassword() throws Exception {
        startServer();
        LogInActivity first = loginScreen();
        logIn(first, "anna", "secret", false);
        nextStarted(first);

        LogInActivity login = loginScreen();
        shadowOf(login).clickMenuItem(R.id.action_settings);
        // The settings menu shows its password dialog through the main looper, so the looper is
        // idled before the dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming without switching to edit mode starts the settings in view mode (1).
        dialog.findViewById(R.id.btnQYes).performClick();
        Intent viewMode = shadowOf(login).getNextStartedActivity();
        assertEquals(1, viewMode.getIntExtra("PARAM_ACCESS_MODE", 0));

        shadowOf(login).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioEditMode).performClick();
        ((EditText) dialog.findViewById(R.id.passwordSettings)).setText("0000");
        dialog.findViewById(R.id.btnQYes).performClick();
        // A wrong password only shows a toast and leaves the dialog open, so the same dialog is
        // used for the second try.
        assertEquals(login.getString(R.string.msgInvalidPassword), lastToast());

        ((EditText) dialog.findViewById(R.id.passwordSettings)).setText("1234");
        dialog.findViewById(R.id.btnQYes).performClick();
        // The right password starts the settings in edit mode (2) and closes the login screen.
        assertEquals(2, shadowOf(login).getNextStartedActivity().getIntExtra("PARAM_ACCESS_MODE", 0));
        assertTrue(login.isFinishing());
    }

    @Test
    public void settingsTabsAreSavedAsTheDevicePreferences() {
        DevicePreferences stored = new DevicePreferences();
        stored.setReceiveFromLaundry(1);
        stored.setBarcodeReaderTypeDN(3);
        // These stored values are what the settings screen loads on create, before the fields
        // below are edited.
        savePrefs(stored);
        SettingsActivity settings = settingsScreen(2);
        ((EditText) settings.findViewById(R.id.editHost)).setText("localhost");
        ((EditText) settings.findViewById(R.id.editPort)).setText("9090");
        ((android.widget.Switch) settings.findViewById(R.id.switchDebugMode)).setChecked(true);

        shadowOf(settings).clickMenuItem(R.id.action_saveSettings);

        // Clearing the app's preferences object makes the following reads return what the save
        // wrote, not the instance the screen held.
        LinenAssistantApp.setDevicePreferences(null);
        assertEquals("localhost", LinenAssistantApp.getSettings().getHostIP());
        assertEquals(9090, LinenAssistantApp.getSettings().getPortNumber());
        assertTrue(LinenAssistantApp.getSettings().isDebugMode());
        // The server URL is built from the host and port entered on the connection tab.
        assertEquals("http://localhost:9090/absws4mobileapps/absws4mobile?wsdl", LinenAssistantApp.getServerUrl());
        assertEquals(LogInActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectionTestReachesTheServerEnteredInTheConnectionTab() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports for the port
        // field.
        server = stubs.server.StandInServer.start(0, new File("stubs/server/data.xml"));
        SettingsActivity settings = settingsScreen(2);
        ((EditText) settings.findViewById(R.id.editHost)).setText("localhost");
        ((EditText) settings.findViewById(R.id.editPort)).setText(String.valueOf(server.getPort()));

        shadowOf(settings).clickMenuItem(R.id.action_testConnection);

        waitFor(() -> settings.getString(R.string.CODE_TEST_CONNECTION_OK).equals(lastToast()));
    }

    @Test
    public void adminTabExportsTheDatabaseEncrypted() {
        // The export writes into the Download folder, which is created first; the last assert
        // reads the first file there.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        SettingsActivity settings = settingsScreen(2);
        settings.findViewById(R.id.btnExportDatabase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("pw");
        dialog.findViewById(R.id.btnExport).performClick();

        // Only the start of the message is compared, because the message continues past the
        // saved-text string.
        assertTrue(message(question()).startsWith(settings.getString(R.string.msgDatabaseSaved)));
        assertTrue(downloads.listFiles()[0].length() > 0);
    }

    @Test
    public void adminTabClearsTheLocalData() {
        // A local customer is created so the clear has a row to remove.
        customer(1);
        SettingsActivity settings = settingsScreen(2);
        settings.findViewById(R.id.btnClearData).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnY).performClick();

        assertEquals(0, DatabaseHelper.getInstance().getCustomerDbManager().countOf());
    }

    @Test
    public void yesToTheNoReaderWarningSavesTheSettingsAndKeepsTheData() {
        customer(1);
        SettingsActivity settings = settingsScreen(2);
        ((EditText) settings.findViewById(R.id.editHost)).setText("localhost");
        ((EditText) settings.findViewById(R.id.editPort)).setText("9090");
        ((android.widget.Switch) settings.findViewById(R.id.switchMultiReadYN)).setChecked(true);

        shadowOf(settings).clickMenuItem(R.id.action_saveSettings);
        Dialog warning = question();
        assertEquals(settings.getString(R.string.msgWarningBluetoothDevice), message(warning));
        warning.findViewById(R.id.btnY).performClick();

        // Answering yes saves the settings, keeps the customer and returns to the login.
        assertEquals(1, DatabaseHelper.getInstance().getCustomerDbManager().countOf());
        LinenAssistantApp.setDevicePreferences(null);
        assertTrue(LinenAssistantApp.getSettings().isMultiread());
        assertEquals(LogInActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void customersAreListedAndSearchedByName() throws Exception {
        startServer();
        CustomersActivity customers = customersScreen();
        ListView list = customers.findViewById(R.id.listCustomers);
        assertEquals(2, list.getAdapter().getCount());

        MenuItem search = shadowOf(customers).getOptionsMenu().findItem(R.id.action_seach);
        // The search box lives in the expanded action view of the search item.
        search.expandActionView();
        ((AutoCompleteTextView) search.getActionView().findViewById(R.id.actvSearch)).setText("north");
        // Filtering is applied through the main looper, so the list shows one match only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void refreshReloadsTheCustomersFromTheServer() throws Exception {
        startServer();
        CustomersActivity customers = customersScreen();
        // The user's customer links are deleted so that only the refresh can bring the count back
        // to 2.
        DatabaseHelper.getInstance().getWebUserCustomerDbManager().deleteAllRecords();

        shadowOf(customers).clickMenuItem(R.id.action_refresh);

        waitFor(() -> DatabaseHelper.getInstance().getWebUserCustomerDbManager().countOf() == 2);
        assertEquals(2, ((ListView) customers.findViewById(R.id.listCustomers)).getAdapter().getCount());
    }

    @Test
    public void logoutReturnsToTheLogin() throws Exception {
        startServer();
        CustomersActivity customers = customersScreen();
        // Logging out starts the login and finishes the customers screen.
        shadowOf(customers).clickMenuItem(R.id.action_logout);
        assertEquals(LogInActivity.class.getName(), shadowOf(customers).getNextStartedActivity().getComponent().getClassName());
        assertTrue(customers.isFinishing());
    }
}
