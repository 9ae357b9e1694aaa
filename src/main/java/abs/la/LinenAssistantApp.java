/*
 * Keeps process-wide state for the app in static fields (logged-in user, device preferences, sync
 * objects, cached product and delivery-note lists) and persists "last used" selections as
 * name/value rows through the Global table. Each saver looks up the property row by name, creates
 * it if absent, writes the id as text and calls createOrUpdate inside an ORMLite transaction; the
 * matching getter parses that text back with Long.parseLong and loads the entity by id. onCreate
 * must run DatabaseHelper.init before any of these static helpers call
 * DatabaseHelper.getInstance(). Device preferences are cached on first use by getServerUrl or
 * getSettings, while loadDevicePreferences always rereads them.
 */
package abs.la;

import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.DeliveryNote;
import abs.la.dao.DevicePreferences;
import abs.la.dao.Global;
import abs.la.dao.WebUser;
import abs.la.db.DatabaseHelper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import unnamed.AppLog;
import unnamed.CommonUtils;
import unnamed.Credentials;
import unnamed.BluetoothConnection2;
import unnamed.SyncPayload;

/**
 * Lombok strips the leading "f" from field names, so the generated accessors are
 * getCustomerProducts(), isReaderStopping() and so on. The static fields get static accessors.
 */
@Accessors(prefix = "f")
public class LinenAssistantApp extends MultiDexApplication {

	private static final String TAG = LinenAssistantApp.class.getName();
	/**
	 * Only setLoggedInWebUser assigns this, and only with a non-null user, so once set it is never
	 * cleared by this class.
	 */
	private static WebUser fLoggedInWebUser = null;
	/**
	 * Cache filled lazily by getServerUrl and getSettings; loadDevicePreferences and
	 * setDevicePreferences overwrite it directly.
	 */
	private static DevicePreferences fDevicePreferences;
	@Setter
	private static SyncPayload fSyncSettings = null;
	@Getter
	private static Credentials fSyncHelper;
	@Setter
	@Getter
	private static List<CustomerProduct> fCustomerProducts = null;
	@Setter
	@Getter
	private static List<DeliveryNote> fDeliveryNotes = null;
	@Setter
	@Getter
	private static boolean fReaderStopping;
	@Getter
	private static boolean fOpenedFromSync = false;
	/**
	 * Rebuilt on each non-null login from the user's comma-separated length list and queried by
	 * hasIdCodeLength.
	 */
	private static HashSet<Integer> idCodeLengths = new HashSet<Integer>();
	@Getter
	private static Context fAppContext;
	/**
	 * Static although reached through instance accessors, so every instance of the application
	 * class shares one connection object.
	 */
	private static BluetoothConnection2 fAppHelper = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context is stored before the database is initialised so static code can
		// use it without an Activity.
		fAppContext = getApplicationContext();
		DatabaseHelper.init(LinenAssistantApp.this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		AppLog.logError(TAG, "Low memory - generating heap dump", null);

		// Cached database objects are dropped before the heap dump is written.
		DatabaseHelper.getInstance().clearAllCache();

		CommonUtils.createHeapDump(getApplicationContext());
	}

	public BluetoothConnection2 getAppHelper() {
		return fAppHelper;
	}

	public void setAppHelper(BluetoothConnection2 aAppHelper) {
		fAppHelper = aAppHelper;
	}

	public static String getServerUrl() {
		String result = null;

		if (fDevicePreferences == null) {
			loadDevicePreferences();
		}
		if (fDevicePreferences != null) {
			// Build the URL from the device preferences
			StringBuilder sb = new StringBuilder();
			sb.append(fDevicePreferences.isSecureConnection() ? "https://" : "http://");
			sb.append(fDevicePreferences.getHostIP());
			sb.append(":");
			sb.append(fDevicePreferences.getPortNumber());
			sb.append("/");
			// An empty custom path falls back to the default service path segment.
			sb.append(fDevicePreferences.getCustomPath().equals("") ? "absws4mobileapps" : fDevicePreferences.getCustomPath());
			sb.append("/absws4mobile?wsdl");
			result = sb.toString().replaceAll("\\s+", "");
		}

		return result;
	}

	/**
	 * Returns an empty string when the package lookup fails; the error is only logged.
	 */
	public static String getVersionName(Context context) {
		String result = "";
		try {
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.logError(TAG, "Error getting internal version", e);
		}
		return result;
	}

	public static String getVersionCode(Context context) {
		String result = "";
		try {
			// The integer versionCode is returned as text, or "" when the package cannot be found.
			result = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.logError(TAG, "Error getting version", e);
		}
		return result;
	}

	/**
	 * A null consumption point writes nothing and leaves the stored property unchanged.
	 */
	public static void saveLastSelectedConsumptionPoint(final ConsumptionPoint consumptionPoint) {
		if (consumptionPoint != null) {
			try {
				TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() {
						Global global = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("lastSelectedConsumptionPoint");
						if (global == null) {
							global = new Global();
							global.setPropertyName("lastSelectedConsumptionPoint");
						}
						// The id is stored as text; getLastSelectedConsumptionPoint parses it back
						// with Long.parseLong.
						global.setPropertyValue(String.valueOf(consumptionPoint != null ? consumptionPoint.getConsumptionPointId() : null));
						DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(global);

						return null;
					}
				});
			} catch (Exception e) {
				// Failures inside the transaction are logged and swallowed, so the caller cannot
				// tell whether the value was saved.
				AppLog.logError(TAG, "", e);
			}
		}
	}

	/**
	 * Read back by getLastCustomer and written whenever ChooseActionActivity starts an action.
	 */
	public static void saveLastCustomer(final Customer customer) {
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() {
					Global global = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("lastCustomer");
					if (global == null) {
						global = new Global();
						global.setPropertyName("lastCustomer");
					}
					global.setPropertyValue(String.valueOf(customer != null ? customer.getCustomerId() : null));
					DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(global);

					return null;
				}
			});
		} catch (Exception e) {
			AppLog.logError(TAG, "", e);
		}
	}

	/**
	 * The stored property text is parsed as a long and used as the customer primary key.
	 */
	public static Customer getLastCustomer() {
		long customerId = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("lastCustomer"));

		return (DatabaseHelper.getInstance().getCustomerDbManager().queryForId(customerId));
	}

	/**
	 * The null check keeps an earlier stored prepared customer when no customer is given.
	 */
	public static void saveLastPreparedCustomer(final Customer customer) {
		if (customer != null) {
			try {
				TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() {
						Global global = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("lastPreparedCustomer");
						if (global == null) {
							global = new Global();
							global.setPropertyName("lastPreparedCustomer");
						}
						global.setPropertyValue(String.valueOf(customer != null ? customer.getCustomerId() : null));
						DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(global);

						return null;
					}
				});
			} catch (Exception e) {
				AppLog.logError(TAG, "", e);
			}
		}
	}

	public static Customer getLastPreparedCustomer() {
		long customerId = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("lastPreparedCustomer"));

		return DatabaseHelper.getInstance().getCustomerDbManager().queryForId(customerId);
	}

	/**
	 * The device preferences, read from the database on first use like getServerUrl does.
	 */
	public static DevicePreferences getSettings() {
		if (fDevicePreferences == null) {
			loadDevicePreferences();
		}
		return fDevicePreferences;
	}

	/**
	 * The web user of this session, set at login (online or offline).
	 */
	public static WebUser getCurrentUser() {
		return fLoggedInWebUser;
	}

	public static void setDevicePreferences(DevicePreferences aDevicePreferences) {
		fDevicePreferences = aDevicePreferences;
	}

	/**
	 * A null user changes nothing: the field, the stored property and the ID code lengths all keep
	 * their previous values.
	 */
	public static void setLoggedInWebUser(final WebUser aWebUser) {
		if (aWebUser != null) {
			fLoggedInWebUser = aWebUser;
			try {
				TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() {
						Global global = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("lastLoggedInWebUser");
						if (global == null) {
							global = new Global();
							global.setPropertyName("lastLoggedInWebUser");
						}
						global.setPropertyValue(String.valueOf(aWebUser != null ? aWebUser.getWebUserId() : null));
						DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(global);

						return null;
					}
				});
			} catch (Exception e) {
				AppLog.logError(TAG, "", e);
			}

			// When the user has no length list, the set stays empty after this clear, so
			// hasIdCodeLength then returns false for every length.
			idCodeLengths.clear();
			if (aWebUser.getIdCodeLength() != null) {
				// Example: "10,12" gives {10, 12, 24}; "10,x" logs the bad entry and gives {10,
				// 24}; " 12" with a space also fails Integer.valueOf and is skipped.
				String lengths[] = aWebUser.getIdCodeLength().split(",");
				if (lengths != null) {
					for (String length : lengths) {
						try {
							idCodeLengths.add(Integer.valueOf(length));
						} catch (NumberFormatException nfe) {
							AppLog.logDebugException(TAG, "Error converting ID code " + length, nfe);
						}
					}
				}
				// 24 is added whenever the user has any length list at all. The set is cleared
				// above, so lengths from earlier logins do not stay.
				idCodeLengths.add(24);
			}
		} // if web user is not null ...
	}

	/**
	 * Loads the user whose id was stored by setLoggedInWebUser.
	 */
	public static WebUser getLastLoggedInWebUser() {
		long webUserId = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("lastLoggedInWebUser"));
		WebUser webUser = DatabaseHelper.getInstance().getWebUserDbManager().queryForId(webUserId);
		if (webUser != null) {
			try {
				// A refresh failure is only logged; the user is still returned with the filters
				// attached.
				DatabaseHelper.getInstance().getWebUserDbManager().refresh(webUser);
			} catch (SQLException sqle) {
				AppLog.logError(TAG, "", sqle);
			}
			// Every stored UHF tag filter row is attached, as returned by queryForAll.
			webUser.setUhfTagFilters(DatabaseHelper.getInstance().getUHFTagFilterDbManager().queryForAll());
		}
		return webUser;
	}

	public static ConsumptionPoint getLastSelectedConsumptionPoint() {
		long consumptionPointId = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("lastSelectedConsumptionPoint"));

		return DatabaseHelper.getInstance().getConsumptionPointDbManager().queryForId(consumptionPointId);
	}

	/**
	 * Always reads from the database and replaces the cached preferences, unlike getSettings,
	 * which reads only when the cache is empty.
	 */
	public static DevicePreferences loadDevicePreferences() {
		fDevicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();

		return fDevicePreferences;
	}

	public static void setSyncSettings(SyncPayload aSyncSettings) {
		fSyncSettings = aSyncSettings;
	}

	public static void setSyncHelper(Credentials aSyncHelper) {
		fSyncHelper = aSyncHelper;
	}

	public static void setCustomerProducts(List<CustomerProduct> products) {
		fCustomerProducts = products;
	}

	public static void setOpenedFromSync(boolean aOpenedFromSync) {
		fOpenedFromSync = aOpenedFromSync;
	}

	/**
	 * Depends on the set built by the last non-null setLoggedInWebUser call.
	 */
	public static boolean hasIdCodeLength(int length) {
		return idCodeLengths.contains(length);
	}

	/**
	 * Null or blank input returns false.
	 */
	public static boolean isVersionSupported(String aVersionCode) {
		boolean result = false;

		if ((aVersionCode != null) && (!aVersionCode.trim().isEmpty())) {
			// All non-digit characters are removed before parsing. For example, "9.01.03" becomes
			// 90103, "9.1.3" becomes 913 and is rejected, and "9.01.00" becomes 90100, which is
			// accepted.
			int version = Integer.parseInt(aVersionCode.replaceAll("[^\\d]", ""));
			// Only 90100 and values of 90103 or higher are accepted, so 90101 and 90102 return
			// false.
			if ((version >= 90103) || (version == 90100)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Both customers are loaded as separate objects and each gets its own System.currentTimeMillis
	 * value, so the two stamps can differ slightly.
	 */
	public static void updateUploadTimestamps() throws SQLException {
		Customer customerLast = getLastPreparedCustomer();
		customerLast.setTimestampLastUpload(System.currentTimeMillis());
		Customer customer = getLastCustomer();
		customer.setTimestampLastUpload(System.currentTimeMillis());
		// The two updates run without a transaction; any SQLException is passed to the caller, and
		// if it comes from the second update the first has already been written.
		DatabaseHelper.getInstance().getCustomerDbManager().update(customerLast);
		DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
	}

}
