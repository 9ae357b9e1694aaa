package abs.la.activity;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.Customer;
import abs.la.dao.LAResponse;
import abs.la.dao.WebUser;
import abs.la.dao.WebUserCustomer;
import abs.la.dao.WebUserDepartment;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.j256.ormlite.misc.TransactionManager;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.transport.HttpResponseException;

import unnamed.AppLog;
import unnamed.ConnectionTestTask;
import unnamed.CrashHandler;
import unnamed.CustomerDataTask;
import unnamed.CustomerListAdapter;
import unnamed.ResultCallback;
import unnamed.TaskRunner;
import unnamed.ToastHelper;

/**
 * Lists the customers linked to the web user passed in the "webUser" extra, refreshes them from
 * the web service, and opens the sync choice for the tapped customer. Back is swallowed, so this
 * screen is left only by tapping a customer or by logging out.
 */
public class CustomersActivity extends Activity {
	private final static String TAG = CustomersActivity.class.getName();

	private CustomerListAdapter customersAdapter;
	private ListView customersListView;
	private AutoCompleteTextView searchView;

	private TextWatcher searchWatcher;

	private TaskRunner requestExecutor;

	private WebUser webUser;

	/**
	 * Replaces the web user's customer links with those in the response and inserts or updates
	 * each customer row. All of it runs in one ORMLite transaction, so an SQLException rolls back
	 * every change; it is then only logged. The in-memory list is replaced before the transaction,
	 * so it changes even when the save fails.
	 */
	private void saveCustomers(final WebUser newWebUser) {

		// Assign customers to web user
		webUser.setCustomers(newWebUser.getCustomers());
		final ArrayList<Customer> customers = newWebUser.getCustomers();

		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance()
					.getConnectionSource(), new Callable<Void>() {

				// Deletes first and then recreates, so a customer that is missing from the
				// response loses its link. An empty list leaves the user with no linked customers.
				public Void executeTransaction() {
					DatabaseHelper.getInstance()
							.getWebUserCustomerDbManager()
							.deleteWebUserCustomers(webUser);
					// Clears the cache so the deleted link objects are not handed back by later
					// queries.
					DatabaseHelper.getInstance()
							.getWebUserCustomerDbManager().clearObjectCache();
					for (Customer c : customers) {
						WebUserCustomer wuc = new WebUserCustomer();
						wuc.setWebUser(webUser);
						wuc.setCustomerId(c.getCustomerId());
						wuc.setImportedTimestamp(System.currentTimeMillis());

						DatabaseHelper.getInstance()
								.getWebUserCustomerDbManager().create(wuc);

						Customer existingCustomer = DatabaseHelper
								.getInstance().getCustomerDbManager()
								.queryForId(c.getCustomerId());
						// A stored row exists, so the local sync counters and timestamps are
						// copied onto the incoming object. Without this, the update would
						// overwrite them with whatever the response carried.
						if (existingCustomer != null) {
							// keep the locally stored counters and timestamps
							c.setLastCountTransactionNo(existingCustomer
									.getLastCountTransactionNo());
							c.setLastScanTransactionNo(existingCustomer
									.getLastScanTransactionNo());
							c.setLastRetrievedNoIDCodes(existingCustomer
									.getLastRetrievedNoIDCodes());
							c.setLastRetrievedNoOfDepartments(existingCustomer
									.getLastRetrievedNoOfDepartments());
							c.setLastRetrievedNoOfProducts(existingCustomer
									.getLastRetrievedNoOfProducts());
							c.setLastRetrievedNoPLPD(existingCustomer
									.getLastRetrievedNoPLPD());
							c.setReplSchedCount(existingCustomer
									.getReplSchedCount());

							c.setLastOccupLevelNo(existingCustomer
									.getLastOccupLevelNo());
							c.setLastProdSeqNo(existingCustomer
									.getLastProdSeqNo());
							c.setLastDeliveryNotesNo(existingCustomer
									.getLastDeliveryNotesNo());
							c.setLastDeliveredIDCodesNo(existingCustomer
									.getLastDeliveredIDCodesNo());

							c.setTimestampLastDownload(existingCustomer
									.getTimestampLastDownload());
							c.setTimestampLastUpload(existingCustomer
									.getTimestampLastUpload());

							DatabaseHelper.getInstance()
									.getCustomerDbManager().update(c);
						} else {
							DatabaseHelper.getInstance()
									.getCustomerDbManager().create(c);
						}
					}
					return null;
				}

				@Override
				public Void call() throws Exception {
					// The work lives in a plain method and call() only delegates to it.
					return executeTransaction();
				}
			});
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
		}
	}

	private void setupItemClickListener() {
		customersListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(CustomersActivity.this,
								ChooseSyncActionActivity.class);

						// The web user id is set on the customer because the next screen receives
						// only the customer extra.
						Customer customer = customersAdapter.getCustomer(position);
						customer.setWebUserID(webUser.getWebUserId());

						intent.putExtra("customer", customer);
						startActivity(intent);
						// Finishes after starting the next screen. The back key is blocked here,
						// so this screen is rebuilt from scratch when it is needed again.
						CustomersActivity.this.finish();

						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);

					}
				});
	}

	/**
	 * Same delete-then-recreate pattern as saveCustomers, keyed on the web user from the response.
	 * Each department is re-pointed at that user before insert.
	 */
	private void saveDepartments(final WebUser newWebUser) {

		final ArrayList<WebUserDepartment> departments = newWebUser
				.getDepartments();

		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance()
					.getConnectionSource(), new Callable<Void>() {

				public Void executeTransaction() {
					DatabaseHelper.getInstance()
							.getWebUserDepartmentDbManager()
							.deleteWebUserDepartments(newWebUser);
					DatabaseHelper.getInstance()
							.getWebUserDepartmentDbManager().clearObjectCache();

					for (WebUserDepartment department : departments) {
						department.setWebUser(newWebUser);
						DatabaseHelper.getInstance()
								.getWebUserDepartmentDbManager().create(
										department);
					}
					return null;
				}

				@Override
				public Void call() throws Exception {
					return executeTransaction();
				}
			});
		} catch (SQLException e) {
			AppLog.logError(TAG, "", e);
		}
	}

	/**
	 * Builds the adapter from the web user's customers. They are read from the DB only when the
	 * list is null; an empty list is kept as it is.
	 */
	private void loadCustomers() {
		List<Customer> customers = new ArrayList<Customer>();
		ArrayList<Customer> wuCustomers = webUser.getCustomers();

		if (wuCustomers == null) {
			// Not set on the web user, load the linked customers from the DB
			wuCustomers = (ArrayList<Customer>) DatabaseHelper.getInstance()
					.getCustomerDbManager().getCustomersForWebUser(webUser);
			webUser.setCustomers(wuCustomers);
		}

		// Sorts the web user's own list in place and then copies it, so the adapter holds a
		// separate list. Customer names must be non-null, or compareTo throws.
		Collections.sort(wuCustomers, new Comparator<Customer>() {

			@Override
			public int compare(Customer lhs, Customer rhs) {
				// Sort by customer name
				return lhs.getCustomerName().compareTo(rhs.getCustomerName());
			}
		});

		customers.addAll(wuCustomers);

		customersAdapter = new CustomerListAdapter(this, customers);
		customersListView.setAdapter(customersAdapter);

		// Refresh the list on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				customersAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Probes the service before a refresh. The refresh runs only when the result is exactly "OK";
	 * any other string shows the connectivity toast. A null exception in onError shows nothing.
	 */
	private void testConnection() {
		final ConnectionTestTask requestTask = new ConnectionTestTask(this);
		try {
			SoapObject request = requestTask.createRequest();
			requestExecutor.runTask(requestTask, request, getResources()
					.getString(R.string.msgCheckDataConectivity),
					new ResultCallback<String>() {
						@Override
						public void onError(Exception exception) {
							if (exception instanceof ConnectException) {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										R.string.CODE_DEVICE_CONNECTIVITY);
							} else if (exception instanceof SocketTimeoutException) {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										R.string.CODE_TEST_CONN_TIMEOUT);
							} else if (exception instanceof HttpResponseException) {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										getString(R.string.CODE_SERVICE_UNAVAILABLE)
												+ " "
												+ getString(R.string.httpError)
												+ exception.getMessage());
							} else if (exception != null) {
								// The rest
								AppLog.logError(
										SettingsActivity.class.getName(),
										exception.getMessage(), exception);

								ToastHelper.showBottomToast(
										getApplicationContext(),
										getString(R.string.CODE_SERVICE_UNAVAILABLE));
							}
						}

						@Override
						public void onSuccess(String result) {
							AppLog.logDebugException(
									SettingsActivity.class.getName(), result,
									null);
							if (result.equals("OK")) {
								// refresh on success of testing connection
								refreshCustomers();
							} else
								ToastHelper
										.showBottomToast(
												getApplicationContext(),
												R.string.CODE_DEVICE_CONNECTIVITY);
						}
					});
		} catch (Exception e) {
			AppLog.logError(SettingsActivity.class.getName(), "", e);
		}
	}

	/**
	 * Requests fresh customer and department data for the current web user.
	 */
	private void refreshCustomers() {
		AppLog.logDebugException(TAG, "actionRefresh", null);

		CustomerDataTask requestTask = new CustomerDataTask(CustomersActivity.this,
				"refreshCustomersDataLA");
		try {
			// On WS call, get the web user DTO
			String versionCode = LinenAssistantApp
					.getVersionCode(CustomersActivity.this);

			// No customer is passed, so -1 is used as customer id
			SoapObject request = requestTask.buildRequest(versionCode,
					webUser.getWebUserId(), -1L);

			requestExecutor.runTask(requestTask, request, getResources()
					.getString(R.string.loadingCust),
					new ResultCallback<LAResponse>() {
						@Override
						public void onSuccess(LAResponse result) {
							WebUser newWebUser = result.getWebUser();

							// Order matters: saveCustomers puts the new list on webUser, so
							// loadCustomers below uses it and does not reload from the DB.
							saveCustomers(newWebUser);
							saveDepartments(newWebUser);

							loadCustomers();
						}

						@Override
						public void onError(Exception exception) {
							if (exception instanceof ConnectException) {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										R.string.CODE_DEVICE_CONNECTIVITY);
							} else if (exception instanceof SocketTimeoutException) {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										R.string.CODE_CONN_TIMEOUT);
							} else if (exception instanceof HttpResponseException) {
								ToastHelper.showBottomToast(
										getApplicationContext(),
										getString(R.string.CODE_SERVICE_UNAVAILABLE)
												+ " "
												+ getString(R.string.httpError)
												+ exception.getMessage());
							} else if (exception != null) {
								// The rest
								AppLog.logError(TAG, exception.getMessage(),
										exception);
								ToastHelper.showBottomToast(
										getApplicationContext(),
										getString(R.string.CODE_SERVICE_UNAVAILABLE));
							}
						}
					});
		} catch (Exception e) {
			AppLog.logError(TAG, "", e);
		}
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing login screen and drops every activity above it.
	 */
	private void logout() {
		// Return to log in screen
		Intent loginIntent = new Intent(getApplicationContext(),
				LogInActivity.class);
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(loginIntent);

		// destroy the current activity
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_customers);

			// Must be read before loadCustomers, which dereferences webUser.
			webUser = (WebUser) getIntent().getSerializableExtra("webUser");

			customersListView = (ListView) findViewById(R.id.listCustomers);

			setupItemClickListener();
			loadCustomers();

			// Installed only after the screen is set up. Errors during setup are logged, and the
			// finally block still logs "Started".
			Thread.currentThread().setUncaughtExceptionHandler(
					new CrashHandler());

		} catch (Exception e) {
			AppLog.logError(TAG, "Failed to start CustomersActivity", e);
		} finally {
			AppLog.logDebugException(TAG, "Started CustomersActivity", null);
		}
	}

	/**
	 * Initialize the contents of the Activity's standard options menu. You
	 * should place your menu items in to <var>menu</var>.
	 * 
	 * <p>
	 * This is only called once, the first time the options menu is displayed.
	 * To update the menu every time it is displayed, see
	 * {@link #onPrepareOptionsMenu}.
	 * 
	 * @param menu
	 *            The options menu in which you place your items.
	 * 
	 * @return You must return true for the menu to be displayed; if you return
	 *         false it will not be shown.
	 * 
	 * @see #onPrepareOptionsMenu
	 * @see #onOptionsItemSelected
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_customers_menu, menu);

		menu.findItem(R.id.action_seach).setOnActionExpandListener(
				new MenuItem.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						// The search field exists only while the action view is expanded, so it is
						// looked up on each expand.
						searchView = (AutoCompleteTextView) item
								.getActionView().findViewById(R.id.actvSearch);

						searchView.removeTextChangedListener(searchWatcher);
						searchWatcher = new TextWatcher() {

							@Override
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {
								customersAdapter.getFilter().filter(s);
							}

							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {
							}

							@Override
							public void afterTextChanged(Editable s) {
							}
						};
						searchView.addTextChangedListener(searchWatcher);
						searchView.requestFocus();
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
								.toggleSoftInput(
										InputMethodManager.SHOW_FORCED, 1);
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						searchView = (AutoCompleteTextView) item
								.getActionView().findViewById(R.id.actvSearch);
						searchView.setText("");
						// Clears the filter text so the adapter stops filtering by the last query.
						customersAdapter.getFilter().filter(null);

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

						return true;
					}
				});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the user cannot leave without choosing a customer or logging out.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called whenever an item in your options menu is selected. The default
	 * implementation simply returns false to have the normal processing happen
	 * (calling the item's Runnable or sending a message to its Handler as
	 * appropriate). You can use this method for any items for which you would
	 * like to do processing without those other facilities.
	 * 
	 * <p>
	 * Derived classes should call through to the base class for it to perform
	 * the default menu handling.
	 * 
	 * @param item
	 *            The menu item that was selected.
	 * 
	 * @return boolean Return false to allow normal menu processing to proceed,
	 *         true to consume it here.
	 * 
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		switch (item.getItemId()) {
		case R.id.action_refresh:
			// A refresh always goes through the connection test first.
			testConnection();
			result = true;
			break;
		case R.id.action_logout:
			logout();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Prepare the Screen's standard options menu to be displayed. This is
	 * called right before the menu is shown, every time it is shown. You can
	 * use this method to efficiently enable/disable items or otherwise
	 * dynamically modify the contents.
	 * 
	 * <p>
	 * The default implementation updates the system menu items based on the
	 * activity's state. Deriving classes should be sure to call through to the
	 * base class to have the system items properly configured.
	 * 
	 * @param menu
	 *            The options menu as last shown or first initialized by
	 *            onCreateOptionsMenu().
	 * 
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns true without calling super, so the menu is always shown.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Created on the first resume and kept across later pause/resume cycles. Menu actions
		// arrive only after resume, so they never see it null.
		if (requestExecutor == null) {
			requestExecutor = new TaskRunner();
		}
	}
}
