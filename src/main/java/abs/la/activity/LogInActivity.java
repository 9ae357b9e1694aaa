/*
 * Drives the login screen, which signs a user in either against the server or, when the stored
 * flags allow, against the local database. On start it binds the views and hides the 'remember me'
 * box if device preferences forbid it. It then pre-fills the last saved username and decrypted
 * password, and attaches the click and Enter-key listeners. A click validates the input, then
 * reads the stored "shouldloginonline" flag and the credentials loaded at start to choose a route.
 * The online route runs a connection test, then the login request. On success it stores the web
 * user, customers, departments and UHF tag filters, then opens CustomersActivity. The offline
 * route rebuilds the user's customers from local tables before opening the same screen.
 */
package abs.la.activity;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.DevicePreferences;
import abs.la.dao.LAResponse;
import abs.la.dao.LastUserProperties;
import abs.la.dao.UHFTagFilter;
import abs.la.dao.WebUser;
import abs.la.dao.WebUserCustomer;
import abs.la.dao.WebUserDepartment;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.transport.HttpResponseException;

import unnamed.AppLog;
import unnamed.ConnectionTestTask;
import unnamed.CrashHandler;
import unnamed.DeviceUuidProvider;
import unnamed.LoginDataTask;
import unnamed.PasswordCipher;
import unnamed.ResultCallback;
import unnamed.ServerEnvironment;
import unnamed.SettingsPasswordDialog;
import unnamed.TaskRunner;
import unnamed.ToastHelper;

public class LogInActivity extends Activity {

	/**
	 * Log tag for every entry from this activity except those in checkServerConnection, which log
	 * under SettingsActivity's class name.
	 */
	private static final String TAG = LogInActivity.class.getName();

	private Button loginButton;
	private EditText userNameField;
	private EditText passwordField;
	private CheckBox rememberCheckBox;

	private TextView appVersionView;
	/**
	 * Created lazily in onResume and shared by the connection test and the login request. Both
	 * calls assume onResume has already run, which holds for button clicks because they arrive
	 * after the activity resumes.
	 */
	private TaskRunner requestExecutor;
	/**
	 * Filled once by loadLastLogin from stored properties, with the password decrypted. The click
	 * handler compares the typed, trimmed values against these two fields to decide whether
	 * offline login is allowed.
	 */
	private String lastUserName;
	private String lastPassword;

	private LinearLayout logoLayout;
	private ImageView customLogoView;

	/**
	 * Stamps the app's version code onto the user, then inserts or updates the user row inside a
	 * transaction. A SQLException is only logged, so the caller's later save steps still run.
	 */
	private void saveWebUser(final WebUser webUser) {

		webUser.setLinenAssistantVersion(LinenAssistantApp
				.getVersionCode(this));

		try {
			// callInTransaction invokes call(), which delegates to runTransaction(). Any
			// SQLException thrown inside is reported here and swallowed.
			TransactionManager.callInTransaction(DatabaseHelper
					.getInstance().getConnectionSource(),
					new Callable<Void>() {
						public Void runTransaction() {
							DatabaseHelper.getInstance()
									.getWebUserDbManager()
									.createOrUpdate(webUser);
							return null;
						}

						@Override
						public Void call() {
							return runTransaction();
						}
					});

		} catch (SQLException e) {
			AppLog.logError(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Maps the server's error code to a toast and returns true only for "OK". A null response
	 * shows the unexpected-error toast, a null code returns false with no toast, and an
	 * unrecognised code also ends in false with no message. The caller treats true as the only
	 * signal to persist data and leave the screen.
	 */
	private boolean handleLoginResponse(LAResponse response) {
		if (response == null) {
			ToastHelper.showBottomToast(getApplicationContext(),
					R.string.CODE_UNEXPECTED);
			return false;
		} else if (response.getErrorCode() == null) {
			// error code is null
			return false;
		} else if (response.getErrorCode().equals("OK")) {
			return true;
		} else {

			// No return here, so "998" falls through the remaining checks. None of them match, so
			// it ends at the final return false.
			if (response.getErrorCode().equals("998")) {
				ToastHelper.showCenteredToast(getApplicationContext(),
						R.string.CODE_INCORRECT_SERVER_VERSION);
			}

			// The only failing code shown as a bottom toast and the only one that returns early.
			if (response.getErrorCode().equals("ERR_SRV_VERSION")) {
				ToastHelper.showBottomToast(getApplicationContext(),
						R.string.CODE_INCORRECT_SERVER_VERSION);
				return false;
			}

			if (response.getErrorCode().equals("1002")) {
				ToastHelper.showCenteredToast(getApplicationContext(),
						R.string.CODE_LOGIN_INVALID_SYS_USER);
			}

			if (response.getErrorCode().equals("1003")) {
				ToastHelper.showCenteredToast(getApplicationContext(),
						R.string.CODE_SYSTEM_USER_INACTIVE);
			}

			if (response.getErrorCode().equals("1001")) {
				ToastHelper.showCenteredToast(getApplicationContext(),
						R.string.CODE_WORKSTATION_WRONG);
			}

			// Three different server codes share one invalid-user message.
			if (response.getErrorCode().equals("WU001")
					|| response.getErrorCode().equals("WU005")
					|| response.getErrorCode().equals("AUTH_FAILED")) {
				ToastHelper.showCenteredToast(getApplicationContext(),
						R.string.CODE_LOGIN_INVALID_WEB_USER);
			}

			if (response.getErrorCode().equals("WU002")) {
				ToastHelper.showCenteredToast(getApplicationContext(),
						R.string.CODE_USER_NOT_ACTIVE);
			}

			if (response.getErrorCode().equals("WU003")) {
				ToastHelper.showCenteredToast(getApplicationContext(),
						R.string.CODE_USER_READONLY);
			}

			if (response.getErrorCode().equals("WU004")) {
				ToastHelper.showCenteredToast(getApplicationContext(),
						R.string.CODE_USER_NO_CUSTOMERS);
			}
			if (response.getErrorCode().equals("GENERICERROR")) {
				ToastHelper.showCenteredToast(getApplicationContext(),
						R.string.CODE_UNEXPECTED);
			}

			if (response.getErrorCode().equals("1000")) {
				ToastHelper.showCenteredToast(getApplicationContext(),
						R.string.CODE_WRONG_CONFIURATION);
			}

			return false;
		}

	}

	/**
	 * Expects values the click handler has already trimmed. For example, a username of three
	 * spaces becomes "" and fails with the empty-user toast.
	 */
	private boolean validateCredentials(String username, String password) {
		Context ctx = getApplicationContext();

		boolean success = true;

		// Credentials validation
		if (username.equals("") || password.equals("")) {
			ToastHelper.showBottomToast(ctx,
					R.string.CODE_LOGIN_EMPTY_USER);
			success = false;
		}

		return success;
	}

	/**
	 * Must run after setContentView, because every field here is looked up in that layout.
	 */
	private void bindViews() {
		this.loginButton = (Button) findViewById(R.id.btnLogin);
		this.userNameField = (EditText) findViewById(R.id.editUserName);
		this.passwordField = (EditText) findViewById(R.id.editPassword);
		this.rememberCheckBox = (CheckBox) findViewById(R.id.saveLoginCheckBox);
		this.passwordField = (EditText) findViewById(R.id.editPassword);
		this.appVersionView = (TextView) findViewById(R.id.txtAppVersion);
		// The capital-letters input flag matches the click handler, which uppercases the username,
		// and saveLastUserProperties, which stores it uppercased.
		this.userNameField
				.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		this.logoLayout = (LinearLayout) findViewById(R.id.logo);
		this.customLogoView = (ImageView) findViewById(R.id.logoCustom);

		if (!"ABS".equals("ABS")) {
			logoLayout.setVisibility(View.GONE);
			customLogoView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Replaces this user's customer links with the server's list inside one transaction. For each
	 * customer it adds a link row stamped with the import time, then updates or inserts the
	 * customer itself.
	 */
	private void saveWebUserCustomers(final WebUser webUser) {

		final ArrayList<Customer> customers = webUser.getCustomers();

		try {
			TransactionManager.callInTransaction(DatabaseHelper
					.getInstance().getConnectionSource(),
					new Callable<Void>() {
						public Void runTransaction() {

							// remove existing records
							DatabaseHelper
									.getInstance()
									.getWebUserCustomerDbManager()
									.deleteWebUserCustomers(webUser);

							DatabaseHelper
									.getInstance()
									.getWebUserCustomerDbManager()
									.clearObjectCache();

							// save each web user customer to database
							for (Customer customer : customers) {
								WebUserCustomer newWebUserCustomer = new WebUserCustomer();
								newWebUserCustomer.setWebUser(webUser);
								newWebUserCustomer
										.setCustomerId(customer
												.getCustomerId());
								newWebUserCustomer
										.setImportedTimestamp(System
												.currentTimeMillis());
								DatabaseHelper
										.getInstance()
										.getWebUserCustomerDbManager()
										.create(newWebUserCustomer);

								// If customer does not exist as POJO
								// yet,
								// insert it,
								// else update parameters.

								Customer obtainedCustomer = DatabaseHelper
										.getInstance()
										.getCustomerDbManager()
										.queryForId(customer.getCustomerId());

								// For a customer already stored locally, the local transaction
								// counters, retrieval counts and upload/download timestamps are
								// copied onto the incoming object before update. This way a fresh
								// server copy does not reset progress kept on the device.
								if (obtainedCustomer != null) {

									customer.setLastCountTransactionNo(obtainedCustomer.getLastCountTransactionNo());
									customer.setLastScanTransactionNo(obtainedCustomer.getLastScanTransactionNo());
									customer.setLastRetrievedNoIDCodes(obtainedCustomer.getLastRetrievedNoIDCodes());
									customer.setLastRetrievedNoOfDepartments(obtainedCustomer.getLastRetrievedNoOfDepartments());
									customer.setLastRetrievedNoOfProducts(obtainedCustomer.getLastRetrievedNoOfProducts());
									customer.setLastRetrievedNoPLPD(obtainedCustomer.getLastRetrievedNoPLPD());
									customer.setReplSchedCount(obtainedCustomer.getReplSchedCount());
									customer.setLastOccupLevelNo(obtainedCustomer.getLastOccupLevelNo());
									customer.setLastProdSeqNo(obtainedCustomer.getLastProdSeqNo());
									customer.setLastDeliveryNotesNo(obtainedCustomer.getLastDeliveryNotesNo());
									customer.setLastDeliveredIDCodesNo(obtainedCustomer.getLastDeliveredIDCodesNo());
									customer.setTimestampLastDownload(obtainedCustomer.getTimestampLastDownload());
									customer.setTimestampLastUpload(obtainedCustomer.getTimestampLastUpload());
									
									DatabaseHelper
											.getInstance()
											.getCustomerDbManager()
											.update(customer);
								} else {

									DatabaseHelper
											.getInstance()
											.getCustomerDbManager()
											.create(customer);
									// insert a placeholder customer product
									// with product code and size code = '???'
									CustomerProduct unknownProduct = new CustomerProduct();
									// A new customer gets one placeholder product whose id is the
									// negated customer id. For example, customer 42 gets product
									// -42, so each customer's placeholder has its own id.
									unknownProduct.setCustomerProductId(-(customer.getCustomerId()));
									unknownProduct.setCustomer(customer);
									unknownProduct.setProductId(-1L);
									unknownProduct.setSizeId(-1L);
									unknownProduct.setFinishingMethodId(-1L);
									unknownProduct.setProductCode("???");
									unknownProduct.setSizeCode("???");
									unknownProduct.setFinMethodCode("???");
									unknownProduct.setProductDescription(getResources().getString(R.string.unknownProduct));
									unknownProduct.setFinMethodDescription("-");
									unknownProduct.setSizeDescription("-");
									unknownProduct.setTypeOfMerchandise(1L);
									unknownProduct.setSizeSequenceNr(999999L);
									unknownProduct.setUniquelyCodedYN("Y");
									unknownProduct.setOnSiteInventory("Y");
									DatabaseHelper.getInstance().getCustomerProductDbManager().create(unknownProduct);
								}
							}
							return null;
						}

						@Override
						public Void call() {
							return runTransaction();
						}
					});

		} catch (SQLException e) {
			AppLog.logError(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Thin wrapper; every online login goes through the connection test first.
	 */
	private void checkConnectionThenLogin(final String username,
			String password) {
		checkServerConnection(username, password);
	}

	/**
	 * Shows the app version, then pre-fills both fields from stored properties. The remember flag
	 * is applied only when the box is visible, so hideRememberCheckBoxIfNotAllowed must run first.
	 * The declared crypto exceptions come from decrypting the stored password.
	 */
	private void loadLastLogin() throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		this.appVersionView.setText(getString(R.string.txtAppVersion) + " "
				+ LinenAssistantApp.getVersionName(this));

		// Try to auto-set last user credentials
		lastUserName = DatabaseHelper
				.getInstance()
				.getLastUserPropertiesDbManager()
				.getPropertyValue("lastusername");
		lastPassword = PasswordCipher
				.decrypt(DatabaseHelper
						.getInstance()
						.getLastUserPropertiesDbManager()
						.getPropertyValue("lastpassword"));

		// The fields are filled only when both values are present. A stored username with no
		// password leaves both fields empty.
		if (lastUserName != null && lastPassword != null) {
			userNameField.setText(lastUserName);
			passwordField.setText(lastPassword);
		}

		// Carry over previous rememberMe flag
		String rememberMeFlag = DatabaseHelper
				.getInstance()
				.getLastUserPropertiesDbManager()
				.getPropertyValue("rememberme");

		if (rememberCheckBox.getVisibility() != View.GONE) {
			// Load 'Remember me' setting
			if (rememberMeFlag == null || rememberMeFlag.equals("")) {
				// First time - set as checked
				rememberCheckBox.setChecked(true);
			} else {
				// A stored value other than "", "Y" or "N" leaves the box in its layout default.
				if (rememberMeFlag.equals("Y")) {
					rememberCheckBox.setChecked(true);
				} else if (rememberMeFlag.equals("N")) {
					rememberCheckBox.setChecked(false);
				}
			}
		}
	}

	/**
	 * Replaces this user's departments inside one transaction: delete the old rows, then create
	 * each received department.
	 */
	private void saveWebUserDepartments(final WebUser webUser) {

		final ArrayList<WebUserDepartment> departments = webUser
				.getDepartments();

		try {
			TransactionManager.callInTransaction(DatabaseHelper
					.getInstance().getConnectionSource(),
					new Callable<Void>() {
						public Void runTransaction() {

							// remove existing records
							DatabaseHelper
									.getInstance()
									.getWebUserDepartmentDbManager()
									.deleteWebUserDepartments(webUser);

							DatabaseHelper
									.getInstance()
									.getWebUserDepartmentDbManager()
									.clearObjectCache();

							// save each web user department to database
							for (WebUserDepartment department : departments) {
								// Links each department back to its owner before insert, so the
								// rows can be deleted by user on the next login.
								department.setWebUser(webUser);

								DatabaseHelper
										.getInstance()
										.getWebUserDepartmentDbManager()
										.create(department);
							}
							return null;
						}

						@Override
						public Void call() {
							return runTransaction();
						}
					});

		} catch (SQLException e) {
			AppLog.logError(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Builds the SOAP login request from the version code and credentials. It then runs the
	 * request on requestExecutor, showing the login message while it waits. The callback either
	 * persists the result and navigates, or turns the failure into a toast.
	 */
	private void loginOnline(final String username, final String password) {

		AppLog.logDebugException(TAG, "loginAction", null);

		SoapObject request = null;
		LoginDataTask loginTask = new LoginDataTask(this);

		try {
			request = loginTask.buildLoginRequest(
					LinenAssistantApp.getVersionCode(this), username,
					password);
			requestExecutor.runTask(loginTask, request, getResources()
					.getString(R.string.msgLogin),
					new ResultCallback<LAResponse>() {

						@Override
						public void onSuccess(LAResponse response) {

							if (handleLoginResponse(response)) {
								WebUser loggedInWebUser = response
										.getWebUser();
								try {
									// The order is user, customers, departments, filters, then
									// login properties, and each step uses its own transaction.
									// The DB saves log their own SQLExceptions; this catch mainly
									// covers the encryption exceptions from
									// saveLastUserProperties. Navigation continues even if a step
									// failed.
									saveWebUser(loggedInWebUser);
									saveWebUserCustomers(loggedInWebUser);
									saveWebUserDepartments(loggedInWebUser);
									saveUhfTagFilters(loggedInWebUser);
									saveLastUserProperties();
								} catch (Exception e) {
									AppLog.logError(TAG, e.getMessage(), e);
								}
								// Make WebUser instance globally accesible
								// to the
								// entire application
								LinenAssistantApp
										.setLoggedInWebUser(loggedInWebUser);

								Intent intent = new Intent(
										LogInActivity.this,
										CustomersActivity.class);
								intent.putExtra("webUser", loggedInWebUser);
								startActivity(intent);
								// Finishing removes the login screen, so Back from
								// CustomersActivity does not return here.
								finish();
								overridePendingTransition(
										R.anim.slide_in_left,
										R.anim.slide_out_left);
							}
						}

						@Override
						public void onError(Exception e) {
							// ConnectException, timeout and HTTP errors each get their own
							// message. Any other non-null exception is logged and shown as service
							// unavailable, while a null exception shows nothing.
							if (e instanceof ConnectException) {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										R.string.CODE_DEVICE_CONNECTIVITY);
							} else if (e instanceof SocketTimeoutException) {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										R.string.CODE_CONN_TIMEOUT);
							} else if (e instanceof HttpResponseException) {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										getString(R.string.CODE_SERVICE_UNAVAILABLE)
												+ " "
												+ getString(R.string.httpError)
												+ e.getMessage());
							} else if (e != null) {
								AppLog.logError(TAG, e.getMessage(), e);
								ToastHelper.showBottomToast(
										getApplicationContext(),
										getString(R.string.CODE_SERVICE_UNAVAILABLE));
							}
						}
					});

		} catch (Exception e1) {
			// Reached if building the request or starting the task throws; it is only logged, with
			// no toast.
			AppLog.logError(TAG, e1.getMessage(), e1);
		}

	}

	/**
	 * Runs in onCreate before loadLastLogin, because loadLastLogin skips the remember flag once
	 * the box is hidden.
	 */
	private void hideRememberCheckBoxIfNotAllowed() {
		try {
			DevicePreferences prefs = LinenAssistantApp
					.loadDevicePreferences();
			boolean rememberNotAllowed = false;
			if (prefs != null) {
				// When remembering is not allowed, the box is hidden. With no stored preferences the
				// box stays visible. Any exception while loading hides it.
				rememberNotAllowed = !prefs.isRememberCredentialsAllowed();
			}
			if (rememberNotAllowed)
				this.rememberCheckBox.setVisibility(View.GONE);

		} catch (Exception e) {
			this.rememberCheckBox.setVisibility(View.GONE);
			AppLog.logError(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Deletes every stored UHF tag filter, not just this user's, then inserts the logged-in user's
	 * filters in the same transaction.
	 */
	private void saveUhfTagFilters(final WebUser loggedInWebUser) {

		final List<UHFTagFilter> uhfTagFilters = loggedInWebUser
				.getUhfTagFilters();

		try {

			TransactionManager.callInTransaction(DatabaseHelper
					.getInstance().getConnectionSource(),
					new Callable<Void>() {
						public Void runTransaction() {
							DatabaseHelper.getInstance()
									.getUHFTagFilterDbManager()
									.deleteAllRecords();

							DatabaseHelper
									.getInstance()
									.getUHFTagFilterDbManager()
									.clearObjectCache();

							for (UHFTagFilter uhfTagFilter : uhfTagFilters) {
								DatabaseHelper
										.getInstance()
										.getUHFTagFilterDbManager()
										.create(uhfTagFilter);
							}

							return null;
						}

						@Override
						public Void call() {
							return runTransaction();
						}
					});
		} catch (SQLException e) {
			AppLog.logError(TAG, e.getMessage(), e);
		}

	}

	/**
	 * Sends a connectivity test on requestExecutor and calls loginOnline only when the reply is
	 * exactly "OK". Any other reply shows the connectivity toast.
	 */
	private void checkServerConnection(final String username,
			final String password) {
		SoapObject request = null;
		ConnectionTestTask testTask = new ConnectionTestTask(this);

		try {
			request = testTask.createRequest();

			requestExecutor.runTask(testTask, request, getResources()
					.getString(R.string.msgCheckDataConectivity),
					new ResultCallback<String>() {

						@Override
						public void onError(Exception e) {
							if (e instanceof ConnectException) {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										R.string.CODE_DEVICE_CONNECTIVITY);
							} else if (e instanceof SocketTimeoutException) {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										R.string.CODE_TEST_CONN_TIMEOUT);
							} else if (e instanceof HttpResponseException) {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										getString(R.string.CODE_SERVICE_UNAVAILABLE)
												+ " "
												+ getString(R.string.httpError)
												+ e.getMessage());
							} else if (e != null) {
								AppLog.logError(SettingsActivity.class
										.getName(), e.getMessage(), e);

								ToastHelper.showBottomToast(
										getApplicationContext(),
										getString(R.string.CODE_SERVICE_UNAVAILABLE));
							} else {
								AppLog.logError(SettingsActivity.class
										.getName(), "GENERAL ERROR", null);

								ToastHelper.showBottomToast(
										getApplicationContext(),
										getString(R.string.CODE_SERVICE_UNAVAILABLE));
							}
						}

						@Override
						public void onSuccess(String response) {
							AppLog.logDebugException(
									SettingsActivity.class.getName(),
									response, null);

							if (response.equals("OK")) {
								loginOnline(username, password);
							} else {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										R.string.CODE_DEVICE_CONNECTIVITY);
							}
						}
					});
		} catch (Exception e) {
			AppLog.logError(SettingsActivity.class.getName(), e.getMessage(),
					e);
		}

	}

	/**
	 * Attaches the click and Enter-key listeners. Must run after bindViews, because it uses the
	 * bound fields.
	 */
	private void setListeners() {
		this.loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimming and uppercasing here match how saveLastUserProperties stores the
				// username. This lets the comparison with lastUserName succeed for the same user,
				// whatever case they type.
				final String username = userNameField.getText().toString()
						.trim().toUpperCase();
				final String password = passwordField.getText().toString()
						.trim();

				if (validateCredentials(username, password)) {

					String shouldLoginOnline = DatabaseHelper
							.getInstance()
							.getLastUserPropertiesDbManager()
							.getPropertyValue("shouldloginonline");

					// Offline login is chosen only when the flag is set and not "Y", and both
					// typed values equal the loaded ones. For example, with flag "N", stored user
					// "JOHN" and the same password, typing "john" logs in offline; a different
					// password goes online.
					if (shouldLoginOnline == null
							|| "Y".equals(shouldLoginOnline)) {
						checkConnectionThenLogin(username, password);
					} else if (username.equals(lastUserName)
							&& password.equals(lastPassword)) {
						loginOffline(username, password);
					} else {
						checkConnectionThenLogin(username, password);
					}
				}

			}
		});

		this.passwordField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter triggers the click, so one press logs in once.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						loginButton.performClick();
					}
				}
				// Returning false lets the key event continue to default handling.
				return false;
			}
		});
	}

	/**
	 * Logs in from local tables only. The username must exist and have at least one customer link.
	 * The password has already been matched by the caller against the stored value.
	 */
	private void loginOffline(String username, String password) {

		// Try to log in using local db

		WebUser localWebUser = DatabaseHelper.getInstance()
				.getWebUserDbManager().getWebUserByUsername(username);

		try {
			if (localWebUser != null) {

				localWebUser.setLastLogonTimestamp(System
						.currentTimeMillis());

				// Looks up link rows by the web user foreign key column to find which customers
				// this user may use.
				List<WebUserCustomer> localWebUserCustomers = DatabaseHelper
						.getInstance().getWebUserCustomerDbManager()
						.queryForEq("webuser_id", localWebUser);

				// If successful, update timestamp and go to customers
				// screen
				if (localWebUserCustomers != null
						&& localWebUserCustomers.size() > 0) {

					// Rebuilds the customer list from the customer table, looking up each linked
					// customer by id.
					localWebUser.setCustomers(new ArrayList<Customer>());

					for (WebUserCustomer webUserCustomer : localWebUserCustomers) {
						// retrieve customer data

						Customer localCustomer = DatabaseHelper
								.getInstance()
								.getCustomerDbManager()
								.queryForId(
										Long.valueOf(webUserCustomer.getCustomerId()));

						localWebUser.getCustomers().add(localCustomer);
					}

					try {
						// Re-saves the remember-me state, so unchecking the box during an offline
						// login still clears the stored credentials.
						saveLastUserProperties();
					} catch (SQLException e) {
						AppLog.logError(TAG, e.getMessage(), e);
					}

					// Make WebUser instance globally accesible to the
					// entire application
					LinenAssistantApp.setLoggedInWebUser(localWebUser);

					Intent intent = new Intent(LogInActivity.this,
							CustomersActivity.class);
					intent.putExtra("webUser", localWebUser);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);

				} else {
					ToastHelper.showCenteredToast(getApplicationContext(),
							R.string.CODE_USER_NO_CUSTOMERS);
				}
			} else {
				// An unknown local username gets the invalid-user message and a log entry.
				ToastHelper.showCenteredToast(getApplicationContext(),
						R.string.CODE_LOGIN_INVALID_SYS_USER);
				AppLog.logError(TAG,
						"Web user null in offline login", null);
			}
		} catch (Exception e) {
			AppLog.logError(TAG, e.getMessage(),
					e);
		}
	}

	/**
	 * Writes the remember-me outcome in one transaction. When checked, it stores the uppercased
	 * username, the encrypted password, rememberme "Y" and shouldloginonline "N", which enables
	 * offline login next time. When unchecked, it deletes the username and password entries and
	 * sets shouldloginonline "Y" and rememberme "N".
	 */
	private void saveLastUserProperties()
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, SQLException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		final LastUserProperties userNameProp = new LastUserProperties();
		userNameProp.setPropertyName("lastusername");
		final LastUserProperties passwordProp = new LastUserProperties();
		passwordProp.setPropertyName("lastpassword");
		final LastUserProperties rememberProp = new LastUserProperties();
		rememberProp.setPropertyName("rememberme");

		if (rememberCheckBox.isChecked()) {

			// Persist credentials only if user checked 'remember me'

			userNameProp.setPropertyValue(userNameField.getText().toString().trim().toUpperCase());

			passwordProp.setPropertyValue(PasswordCipher.encrypt(passwordField
					.getText().toString().trim()));

			rememberProp.setPropertyValue("Y");

			TransactionManager.callInTransaction(DatabaseHelper
					.getInstance().getConnectionSource(),
					new Callable<Void>() {
						public Void runTransaction() {
							DatabaseHelper.getInstance()
									.getLastUserPropertiesDbManager()
									.createOrUpdate(userNameProp);

							DatabaseHelper.getInstance()
									.getLastUserPropertiesDbManager()
									.createOrUpdate(passwordProp);

							// "N" allows the next click with the same credentials to skip the
							// server.
							final LastUserProperties shouldLoginOnline = new LastUserProperties();
							shouldLoginOnline
									.setPropertyName("shouldloginonline");
							shouldLoginOnline
									.setPropertyValue("N");
							DatabaseHelper
									.getInstance()
									.getLastUserPropertiesDbManager()
									.createOrUpdate(shouldLoginOnline);

							DatabaseHelper.getInstance()
									.getLastUserPropertiesDbManager()
									.createOrUpdate(rememberProp);

							return null;
						}

						@Override
						public Void call() {
							return runTransaction();
						}
					});
		} else {

			// User didn't check 'remember me', just delete
			// username and password, setting ShouldLoginOnline
			// to YES

			TransactionManager.callInTransaction(DatabaseHelper
					.getInstance().getConnectionSource(),
					new Callable<Void>() {
						public Void runTransaction() {
							DatabaseHelper.getInstance()
									.getLastUserPropertiesDbManager()
									.delete(userNameProp);

							DatabaseHelper.getInstance()
									.getLastUserPropertiesDbManager()
									.delete(passwordProp);

							final LastUserProperties shouldLoginOnline = new LastUserProperties();
							shouldLoginOnline
									.setPropertyName("shouldloginonline");
							shouldLoginOnline
									.setPropertyValue("Y");

							// The "N" written here is what loadLastLogin reads to leave the box
							// unchecked on the next start.
							rememberProp.setPropertyValue("N");

							DatabaseHelper
									.getInstance()
									.getLastUserPropertiesDbManager()
									.createOrUpdate(shouldLoginOnline);

							DatabaseHelper.getInstance()
									.getLastUserPropertiesDbManager()
									.createOrUpdate(rememberProp);
							return null;
						}

						@Override
						public Void call() {
							return runTransaction();
						}
					});
		}

	}

	/**
	 * Writes a full default preferences record, with server host and port taken from the "ABS"
	 * environment and a UUID for this device.
	 */
	private void createDefaultPreferences() {

		// create default preferences when none or incomplete ones are stored

		DevicePreferences ls = LinenAssistantApp.loadDevicePreferences();
		// Defaults are written when preferences are missing, the host is null or empty, or the
		// port is not positive. For example, a stored port of 0 replaces the whole record.
		if (ls == null || ls.getHostIP() == null || ls.getHostIP().isEmpty()
				|| ls.getPortNumber() <= 0) {
			DevicePreferences defState = new DevicePreferences();
			defState.setHostIP(ServerEnvironment
					.getUrlByName("ABS"));
			defState.setPortNumber(ServerEnvironment
					.getPortByName("ABS"));
			defState.setCustomWebPath(false);
			defState.setSecureConnection(false);
			defState.setDebugMode(false);
			defState.setAppVersion(LinenAssistantApp
					.getVersionCode(this));
			defState.setDbVersion(String
					.valueOf(16));
			DeviceUuidProvider uuid = new DeviceUuidProvider(
					getApplicationContext());
			defState.setUuid(uuid.getUuid().toString());
			defState.setAntennaPower(30);
			defState.setSoundNotification(true);
            defState.setMultiread(false);
            defState.setAutoDownloadUpload(false);
			defState.setRememberCredentialsAllowed(true);
			defState.setProductSequenceChangesAllowed(false);
			defState.setShowNormStockLevel(false);
			defState.setScanProductFmSize(false);
			defState.setCustomURL(false);
			DatabaseHelper.getInstance().getDevicePreferencesDbManager()
					.createOrUpdate(defState);
		}
	}

	/**
	 * Sets up the screen in a fixed order: layout, views, checkbox visibility, stored login,
	 * listeners, crash handler. Any exception is logged as a start failure, and the finally block
	 * always logs the start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_log_in);

			bindViews();
			hideRememberCheckBoxIfNotAllowed();
			// Nested so that a failure to read or decrypt stored credentials still lets
			// setListeners run.
			try {
				loadLastLogin();
			} catch (Exception e) {
				AppLog.logError(TAG, e.getMessage(), e);
			}
			setListeners();

			if (!"ABS".equals("ABS")) {
				createDefaultPreferences();
			}
			// Installs CrashHandler on the thread running onCreate, which is the UI thread.
			Thread.currentThread().setUncaughtExceptionHandler(
					new CrashHandler());
		} catch (Exception e) {
			AppLog.logError(TAG, "Failed to start LogInActivity",
					e);
		} finally {
			AppLog.logDebugException(TAG, "Started LogInActivity", null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_login_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The settings item opens settings directly when the stored settings password is null,
	 * including when the query fails. Otherwise it shows the password dialog. Returns true to mark
	 * the item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:

			// get the password. If the password is blank, access without password,
            // if it is there, request it.
			String password = null;
			try {
				password = DatabaseHelper.getInstance()
						.getWebUserDbManager().getPDASettingsPassword();
			} catch (SQLException e) {
				AppLog.logError(TAG,
						e.getMessage(), e);
			}

			if (password == null) {
				Intent intent = new Intent(this, SettingsActivity.class);
				// Access mode 2 is passed as is for SettingsActivity to read.
				intent.putExtra("PARAM_ACCESS_MODE", 2);
				startActivity(intent);
                // Finishes the login screen when opening settings directly.
                finish();
			} else {
				FragmentManager fm = getFragmentManager();
				SettingsPasswordDialog dialog = new SettingsPasswordDialog();
				Bundle bundle = new Bundle();
				bundle.putString("PARAM_TITLE",
						getString(R.string.txtSettingsMode));
				dialog.setArguments(bundle);
				// The dialog is shown with an empty tag and a title taken from the settings-mode
				// string.
				dialog.show(fm, "");
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Always returns true, so the options menu is always shown.
		return true;
	}

	/**
	 * Creates requestExecutor only once; later resumes reuse the same runner.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (requestExecutor == null) {
			requestExecutor = new TaskRunner();
		}
	}

}
