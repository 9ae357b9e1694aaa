/*
 * Opens and manages the app's single SQLite database through ORMLite. A process-wide helper
 * instance creates the 24 entity tables on first open, wipes and recreates them whenever the
 * schema version changes, and turns on foreign keys for each writable connection. Callers reach
 * tables through typed DAO managers that the helper creates on first request and keeps in fields
 * for its lifetime; most of them cache loaded objects. clearAllCache and clearAllTables reset
 * those caches and rows together, while dropAllTables removes the schema itself. getInstance or
 * init must run before any getter, and releaseHelper closes the database and discards the shared
 * instance.
 */
package abs.la.db;

import abs.la.LinenAssistantApp;
import abs.la.dao.ConsPointProduct;
import abs.la.dao.ConsPointStatus;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CountTransaction;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.DevicePreferences;
import abs.la.dao.Global;
import abs.la.dao.LastUserProperties;
import abs.la.dao.LogDb;
import abs.la.dao.OccupationLevelTransaction;
import abs.la.dao.PackingNoteHeader;
import abs.la.dao.PackingNoteItem;
import abs.la.dao.PackingNoteLine;
import abs.la.dao.ProductSeqChangeTransaction;
import abs.la.dao.RepScheduleDay;
import abs.la.dao.RepScheduleDist;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.dao.ScanTransaction;
import abs.la.dao.UHFTagFilter;
import abs.la.dao.UniqueItem;
import abs.la.dao.WebUser;
import abs.la.dao.WebUserCustomer;
import abs.la.dao.WebUserDepartment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import unnamed.AppLog;

/**
 * Extends ORMLite's Android open helper, which supplies the connectionSource field used by the
 * clear and drop methods and the getConnectionSource() used by each DAO getter. SQLiteOpenHelper
 * calls onCreate, onUpgrade and onOpen from here when the database is first opened.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Raising this value makes the next open call onUpgrade, which wipes every table. For example,
	 * a device holding version 15 that opens with 16 gets onUpgrade(15, 16), and all 24 tables
	 * come back empty.
	 */
	public static final int DATABASE_VERSION = 16; // increment the version if changes are made to database tables
	public static final String DATABASE_NAME = "linenAssistDB";
	/**
	 * Shared instance set by init or getInstance and cleared by releaseHelper. Whichever of init
	 * and getInstance runs first decides the context the helper is built with.
	 */
	private static DatabaseHelper helperInstance;
	/**
	 * Each DAO field below stays null until its getter first succeeds, then holds that DAO for the
	 * life of this helper. A failed creation leaves the field null, so the next call to that
	 * getter tries again.
	 */
	private LogDbManager logDbDAO = null;
	private UniqueItemDBManager uniqueItemDbDAO = null;
	private WebUserDBManager webUserDbDAO = null;
	private WebUserCustomerDBManager webUserCustomerDbDAO = null;
	private WebUserDepartmentDBManager webUserDepartmentDbDAO = null;
	private CustomerDBManager customerDbDAO = null;
	private ConsumptionPointDBManager consPointDbDAO = null;
	private ConsPointProductDBManager consPointProductDbDAO = null;
	private CountTransactionDBManager countTransactionDbDAO = null;
	private CustomerProductDBManager customerProductDbDAO = null;
	private ScanTransactionDBManager scanTransactionDbDAO = null;
	private DevicePreferencesDBManager devicePreferencesDbDAO = null;
	private LastUserPropertiesDBManager lastUserPropertiesDbDAO = null;
	private ConsPointStatusDBManager consPointStatusDbDAO = null;
	private UHFTagFilterDBManager uhfTagFilterDbDAO = null;
	private ReplenishmentScheduleDBManager replenishmentScheduleDbDAO = null;
	private RepScheduleDistDBManager repScheduleDistDbDAO = null;
	private RepScheduleDayDBManager repScheduleDayDbDAO = null;
	private OccupationLevelTransactionDBManager occupancyLevelTransactionDbDAO = null;
	private ProductSeqChangeTransactionDBManager productSeqTransactionDbDAO = null;
	private PackingNoteHeaderDBManager packingNoteHeaderDbDAO = null;
	private PackingNoteLineDBManager packingNoteLineDbDAO = null;
	private PackingNoteItemDBManager packingNoteItemDbDAO = null;
	private GlobalDBManager globalDbDAO = null;

	/**
	 * A null cursor factory selects the default. The version passed here is what SQLiteOpenHelper
	 * compares with the version stored in the file to decide between onCreate and onUpgrade.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Builds the helper lazily from the context held by LinenAssistantApp when init has not been
	 * called. Later calls return the same object until releaseHelper clears it.
	 */
	public static DatabaseHelper getInstance() {
		if (helperInstance == null) {
			helperInstance = new DatabaseHelper(LinenAssistantApp.getAppContext());
		}
		return helperInstance;
	}

	/**
	 * Creates the helper with the given context only when none exists yet. A second call, or a
	 * call after getInstance, leaves the existing helper and its context in place.
	 */
	public static void init(Context context) {
		if (helperInstance == null) {
			helperInstance = new DatabaseHelper(context);
		}
	}

	/**
	 * Empties the per-DAO object caches so later lookups load rows again instead of returning
	 * objects loaded earlier. Each getter creates its DAO on demand, so this call also
	 * instantiates all 23 DAOs it names. The DevicePreferences DAO is never touched here, and DAOs
	 * created with caching off have nothing to clear.
	 */
	public void clearAllCache()
	{
		AppLog.logDebugException("DatabaseHelper", "Clear all cache", null);
		getLogDbManager().clearObjectCache();
		getCustomerDbManager().clearObjectCache();
		getWebUserDbManager().clearObjectCache();
		getWebUserCustomerDbManager().clearObjectCache();
		getWebUserDepartmentDbManager().clearObjectCache();
		getUniqueItemDbManager().clearObjectCache();
		getCustomerProductDbManager().clearObjectCache();
		getConsumptionPointDbManager().clearObjectCache();
		getConsPointProductDbManager().clearObjectCache();
		getCountTransactionDbManager().clearObjectCache();
		getScanTransactionDbManager().clearObjectCache();
		getLastUserPropertiesDbManager().clearObjectCache();
		getConsPointStatusDbManager().clearObjectCache();
		getUHFTagFilterDbManager().clearObjectCache();
		getReplenishmentScheduleDbManager().clearObjectCache();
		getRepScheduleDistDbManager().clearObjectCache();
		getRepScheduleDayDbManager().clearObjectCache();
		getOccupancyLevelDbManager().clearObjectCache();
		getProductSeqChangeDbManager().clearObjectCache();
		getPackingNoteHeaderDBManager().clearObjectCache();
		getPackingNoteLineDBManager().clearObjectCache();
		getPackingNoteItemDBManager().clearObjectCache();
		getGlobalDbManager().clearObjectCache();
	}

	public void clearAllTables() throws SQLException {
		// Caches are cleared first so no DAO keeps handing out objects whose rows are about to be
		// deleted.
		clearAllCache();
		// clearTable deletes every row but keeps the table and its schema. DevicePreferences is
		// absent from this list, so its rows survive a full clear. If one call throws, the tables
		// listed before it are already empty and the rest are untouched, and the SQLException
		// reaches the caller.
		TableUtils.clearTable(connectionSource, LogDb.class);
		TableUtils.clearTable(connectionSource, Customer.class);
		TableUtils.clearTable(connectionSource, WebUser.class);
		TableUtils.clearTable(connectionSource, WebUserCustomer.class);
		TableUtils.clearTable(connectionSource, WebUserDepartment.class);
		TableUtils.clearTable(connectionSource, UniqueItem.class);
		TableUtils.clearTable(connectionSource, CustomerProduct.class);
		TableUtils.clearTable(connectionSource, ConsumptionPoint.class);
		TableUtils.clearTable(connectionSource, ConsPointProduct.class);
		TableUtils.clearTable(connectionSource, CountTransaction.class);
		TableUtils.clearTable(connectionSource, ScanTransaction.class);
		TableUtils.clearTable(connectionSource, LastUserProperties.class);
		TableUtils.clearTable(connectionSource, ConsPointStatus.class);
		TableUtils.clearTable(connectionSource, UHFTagFilter.class);
		TableUtils.clearTable(connectionSource, ReplenishmentSchedule.class);
		TableUtils.clearTable(connectionSource, RepScheduleDist.class);
		TableUtils.clearTable(connectionSource, RepScheduleDay.class);
		TableUtils.clearTable(connectionSource, OccupationLevelTransaction.class);
		TableUtils.clearTable(connectionSource, ProductSeqChangeTransaction.class);
		TableUtils.clearTable(connectionSource, PackingNoteHeader.class);
		TableUtils.clearTable(connectionSource, PackingNoteLine.class);
		TableUtils.clearTable(connectionSource, PackingNoteItem.class);
		TableUtils.clearTable(connectionSource, Global.class);
	}

	/**
	 * Unlike clearAllTables, this removes all 24 tables, DevicePreferences included, and leaves
	 * the DAO object caches as they are.
	 */
	public void dropAllTables() throws SQLException {
		// The true argument makes drop errors, such as a table that does not exist, be ignored
		// rather than thrown. Running this on a partly created schema therefore still drops
		// whatever tables do exist.
		TableUtils.dropTable(connectionSource, LogDb.class, true);
		TableUtils.dropTable(connectionSource, Customer.class, true);
		TableUtils.dropTable(connectionSource, WebUser.class, true);
		TableUtils.dropTable(connectionSource, WebUserCustomer.class, true);
		TableUtils.dropTable(connectionSource, WebUserDepartment.class, true);
		TableUtils.dropTable(connectionSource, UniqueItem.class, true);
		TableUtils.dropTable(connectionSource, CustomerProduct.class, true);
		TableUtils.dropTable(connectionSource, ConsumptionPoint.class, true);
		TableUtils.dropTable(connectionSource, ConsPointProduct.class, true);
		TableUtils.dropTable(connectionSource, CountTransaction.class, true);
		TableUtils.dropTable(connectionSource, ScanTransaction.class, true);
		TableUtils.dropTable(connectionSource, DevicePreferences.class, true);
		TableUtils.dropTable(connectionSource, LastUserProperties.class, true);
		TableUtils.dropTable(connectionSource, ConsPointStatus.class, true);
		TableUtils.dropTable(connectionSource, UHFTagFilter.class, true);
		TableUtils.dropTable(connectionSource, ReplenishmentSchedule.class, true);
		TableUtils.dropTable(connectionSource, RepScheduleDist.class, true);
		TableUtils.dropTable(connectionSource, RepScheduleDay.class, true);
		TableUtils.dropTable(connectionSource, OccupationLevelTransaction.class, true);
		TableUtils.dropTable(connectionSource, ProductSeqChangeTransaction.class, true);
		TableUtils.dropTable(connectionSource, PackingNoteHeader.class, true);
		TableUtils.dropTable(connectionSource, PackingNoteLine.class, true);
		TableUtils.dropTable(connectionSource, PackingNoteItem.class, true);
		TableUtils.dropTable(connectionSource, Global.class, true);
	}

	/**
	 * Returns the ConsPointProduct DAO, created on the first call and reused afterwards. Object
	 * caching is switched on, so repeated lookups of the same id return the same instance until
	 * clearAllCache runs. Returns null if creation failed.
	 */
	public ConsPointProductDBManager getConsPointProductDbManager() {
		if (consPointProductDbDAO == null) {
			try {
				// DaoManager keeps its own DAO per connection source and class, so this yields the
				// same object as any other createDao call for ConsPointProduct. The cast succeeds
				// only when the entity class declares ConsPointProductDBManager as its DAO class;
				// otherwise the ClassCastException falls into the second catch below.
				consPointProductDbDAO = (ConsPointProductDBManager) DaoManager.createDao(getConnectionSource(), ConsPointProduct.class);
				// The field is assigned before this call, so if enabling the cache throws, the DAO
				// is still kept and returned, only without a cache.
				consPointProductDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				// Failures are only logged. The caller receives the still-null field, and the next
				// call attempts creation again.
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getConsPointProductDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getConsPointProductDbManager", e);
			}
		}
		return consPointProductDbDAO;
	}

	/**
	 * Returns the ConsPointStatus DAO with object caching on, built lazily in the same way as the
	 * other getters and reset by clearAllCache.
	 */
	public ConsPointStatusDBManager getConsPointStatusDbManager() {
		if (consPointStatusDbDAO == null) {
			try {
				consPointStatusDbDAO = (ConsPointStatusDBManager) DaoManager.createDao(getConnectionSource(), ConsPointStatus.class);
				consPointStatusDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getConsPointStatusDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getConsPointStatusDbManager", e);
			}
		}
		return consPointStatusDbDAO;
	}

	/**
	 * Returns the consumption point DAO, stored in consPointDbDAO, with object caching enabled.
	 */
	public ConsumptionPointDBManager getConsumptionPointDbManager() {
		if (consPointDbDAO == null) {
			try {
				consPointDbDAO = (ConsumptionPointDBManager) DaoManager.createDao(getConnectionSource(), ConsumptionPoint.class);
				consPointDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getConsumptionPointDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getConsumptionPointDbManager", e);
			}
		}
		return consPointDbDAO;
	}

	/**
	 * Returns the count transaction DAO, created once with object caching on.
	 */
	public CountTransactionDBManager getCountTransactionDbManager() {
		if (countTransactionDbDAO == null) {
			try {
				countTransactionDbDAO = (CountTransactionDBManager) DaoManager.createDao(getConnectionSource(), CountTransaction.class);
				countTransactionDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getCountTransactionDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getCountTransactionDbManager", e);
			}
		}
		return countTransactionDbDAO;
	}

	/**
	 * Returns the customer DAO, created once with object caching on and reset by clearAllCache.
	 */
	public CustomerDBManager getCustomerDbManager() {
		if (customerDbDAO == null) {
			try {
				customerDbDAO = (CustomerDBManager) DaoManager.createDao(getConnectionSource(), Customer.class);
				customerDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getCustomerDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getCustomerDbManager", e);
			}
		}
		return customerDbDAO;
	}

	/**
	 * Caching is off for CustomerProduct, so every query builds fresh objects, and the
	 * clearAllCache call on this DAO has nothing to remove.
	 */
	public CustomerProductDBManager getCustomerProductDbManager() {
		if (customerProductDbDAO == null) {
			try {
				customerProductDbDAO = (CustomerProductDBManager) DaoManager.createDao(getConnectionSource(), CustomerProduct.class);
				customerProductDbDAO.setObjectCache(false);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getCustomerProductDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getCustomerProductDbManager", e);
			}
		}
		return customerProductDbDAO;
	}

	/**
	 * This is the only DAO that clearAllCache never reaches, and its table is skipped by
	 * clearAllTables. Device preferences therefore persist through a full data clear and are lost
	 * only through dropAllTables or a version change.
	 */
	public DevicePreferencesDBManager getDevicePreferencesDbManager() {
		if (devicePreferencesDbDAO == null) {
			try {
				devicePreferencesDbDAO = (DevicePreferencesDBManager) DaoManager.createDao(getConnectionSource(), DevicePreferences.class);
				devicePreferencesDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getDevicePreferencesDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getDevicePreferencesDbManager", e);
			}
		}
		return devicePreferencesDbDAO;
	}

	/**
	 * Global rows are read without an object cache, so each query returns new objects built from
	 * the current row values.
	 */
	public GlobalDBManager getGlobalDbManager() {
		if (globalDbDAO == null) {
			try {
				globalDbDAO = (GlobalDBManager) DaoManager.createDao(getConnectionSource(), Global.class);
				globalDbDAO.setObjectCache(false);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getGlobalDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getGlobalDbManager", e);
			}
		}
		return globalDbDAO;
	}

	/**
	 * Returns the last-user-properties DAO, created once with object caching on.
	 */
	public LastUserPropertiesDBManager getLastUserPropertiesDbManager() {
		if (lastUserPropertiesDbDAO == null) {
			try {
				lastUserPropertiesDbDAO = (LastUserPropertiesDBManager) DaoManager.createDao(getConnectionSource(), LastUserProperties.class);
				lastUserPropertiesDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getLastUserPropertiesDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getLastUserPropertiesDbManager", e);
			}
		}
		return lastUserPropertiesDbDAO;
	}

	/**
	 * Returns the log table DAO, created once with object caching on; clearAllCache resets it
	 * first.
	 */
	public LogDbManager getLogDbManager() {
		if (logDbDAO == null) {
			try {
				logDbDAO = (LogDbManager) DaoManager.createDao(getConnectionSource(), LogDb.class);
				logDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getLogDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getLogDbManager", e);
			}
		}
		return logDbDAO;
	}

	/**
	 * The getter name says occupancy while the DAO is OccupationLevelTransactionDBManager; it is
	 * created once with caching on.
	 */
	public OccupationLevelTransactionDBManager getOccupancyLevelDbManager() {
		if (occupancyLevelTransactionDbDAO == null) {
			try {
				occupancyLevelTransactionDbDAO = (OccupationLevelTransactionDBManager) DaoManager.createDao(getConnectionSource(), OccupationLevelTransaction.class);
				occupancyLevelTransactionDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getOccupancyLevelDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getOccupancyLevelDbManager", e);
			}
		}
		return occupancyLevelTransactionDbDAO;
	}

	/**
	 * Failures here are logged with an empty message, so the log line carries only the class name
	 * and the exception.
	 */
	public PackingNoteHeaderDBManager getPackingNoteHeaderDBManager() {
		if (packingNoteHeaderDbDAO == null) {
			try {
				packingNoteHeaderDbDAO = (PackingNoteHeaderDBManager) DaoManager.createDao(getConnectionSource(), PackingNoteHeader.class);
				packingNoteHeaderDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "", e);
			}
		}
		return packingNoteHeaderDbDAO;
	}

	/**
	 * Packing note items, like packing note lines, are loaded without object caching, unlike the
	 * packing note headers above.
	 */
	public PackingNoteItemDBManager getPackingNoteItemDBManager() {
		if (packingNoteItemDbDAO == null) {
			try {
				packingNoteItemDbDAO = (PackingNoteItemDBManager) DaoManager.createDao(getConnectionSource(), PackingNoteItem.class);
				packingNoteItemDbDAO.setObjectCache(false);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "", e);
			}
		}
		return packingNoteItemDbDAO;
	}

	/**
	 * Packing note lines have caching off, so separate queries return separate objects for the
	 * same row.
	 */
	public PackingNoteLineDBManager getPackingNoteLineDBManager() {
		if (packingNoteLineDbDAO == null) {
			try {
				packingNoteLineDbDAO = (PackingNoteLineDBManager) DaoManager.createDao(getConnectionSource(), PackingNoteLine.class);
				packingNoteLineDbDAO.setObjectCache(false);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "", e);
			}
		}
		return packingNoteLineDbDAO;
	}

	/**
	 * Returns the product sequence change DAO, created once with object caching on.
	 */
	public ProductSeqChangeTransactionDBManager getProductSeqChangeDbManager() {
		if (productSeqTransactionDbDAO == null) {
			try {
				productSeqTransactionDbDAO = (ProductSeqChangeTransactionDBManager) DaoManager.createDao(getConnectionSource(), ProductSeqChangeTransaction.class);
				productSeqTransactionDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getProductSeqChangeDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getProductSeqChangeDbManager", e);
			}
		}
		return productSeqTransactionDbDAO;
	}

	/**
	 * Returns the replenishment schedule day DAO, created once with caching on.
	 */
	public RepScheduleDayDBManager getRepScheduleDayDbManager() {
		if (repScheduleDayDbDAO == null) {
			try {
				repScheduleDayDbDAO = (RepScheduleDayDBManager) DaoManager.createDao(getConnectionSource(), RepScheduleDay.class);
				repScheduleDayDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getRepScheduleDayDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getRepScheduleDayDbManager", e);
			}
		}
		return repScheduleDayDbDAO;
	}

	/**
	 * Returns the replenishment schedule distribution DAO, created once with caching on.
	 */
	public RepScheduleDistDBManager getRepScheduleDistDbManager() {
		if (repScheduleDistDbDAO == null) {
			try {
				repScheduleDistDbDAO = (RepScheduleDistDBManager) DaoManager.createDao(getConnectionSource(), RepScheduleDist.class);
				repScheduleDistDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getRepScheduleDistDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getRepScheduleDistDbManager", e);
			}
		}
		return repScheduleDistDbDAO;
	}

	/**
	 * Returns the replenishment schedule DAO, created once with caching on.
	 */
	public ReplenishmentScheduleDBManager getReplenishmentScheduleDbManager() {
		if (replenishmentScheduleDbDAO == null) {
			try {
				replenishmentScheduleDbDAO = (ReplenishmentScheduleDBManager) DaoManager.createDao(getConnectionSource(), ReplenishmentSchedule.class);
				replenishmentScheduleDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getReplenishmentScheduleDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getReplenishmentScheduleDbManager", e);
			}
		}
		return replenishmentScheduleDbDAO;
	}

	/**
	 * Returns the scan transaction DAO, created once with caching on.
	 */
	public ScanTransactionDBManager getScanTransactionDbManager() {
		if (scanTransactionDbDAO == null) {
			try {
				scanTransactionDbDAO = (ScanTransactionDBManager) DaoManager.createDao(getConnectionSource(), ScanTransaction.class);
				scanTransactionDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getScanTransactionDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getScanTransactionDbManager", e);
			}
		}
		return scanTransactionDbDAO;
	}

	/**
	 * Returns the UHF tag filter DAO, created once with caching on.
	 */
	public UHFTagFilterDBManager getUHFTagFilterDbManager() {
		if (uhfTagFilterDbDAO == null) {
			try {
				uhfTagFilterDbDAO = (UHFTagFilterDBManager) DaoManager.createDao(getConnectionSource(), UHFTagFilter.class);
				uhfTagFilterDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getUHFTagFilterDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getUHFTagFilterDbManager", e);
			}
		}
		return uhfTagFilterDbDAO;
	}

	/**
	 * Unique items are read without caching, so objects from separate queries are separate
	 * instances even for the same row.
	 */
	public UniqueItemDBManager getUniqueItemDbManager() {
		if (uniqueItemDbDAO == null) {
			try {
				uniqueItemDbDAO = (UniqueItemDBManager) DaoManager.createDao(getConnectionSource(), UniqueItem.class);
				uniqueItemDbDAO.setObjectCache(false);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getUniqueItemDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getUniqueItemDbManager", e);
			}
		}
		return uniqueItemDbDAO;
	}

	/**
	 * Returns the DAO for web user to customer links, created once with caching on.
	 */
	public WebUserCustomerDBManager getWebUserCustomerDbManager() {
		if (webUserCustomerDbDAO == null) {
			try {
				webUserCustomerDbDAO = (WebUserCustomerDBManager) DaoManager.createDao(getConnectionSource(), WebUserCustomer.class);
				webUserCustomerDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getWebUserCustomerDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getWebUserCustomerDbManager", e);
			}
		}
		return webUserCustomerDbDAO;
	}

	/**
	 * Returns the web user DAO, created once with caching on.
	 */
	public WebUserDBManager getWebUserDbManager() {
		if (webUserDbDAO == null) {
			try {
				webUserDbDAO = (WebUserDBManager) DaoManager.createDao(getConnectionSource(), WebUser.class);
				webUserDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getWebUserDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getWebUserDbManager", e);
			}
		}
		return webUserDbDAO;
	}

	/**
	 * Returns the DAO for web user to department links, created once with caching on.
	 */
	public WebUserDepartmentDBManager getWebUserDepartmentDbManager() {
		if (webUserDepartmentDbDAO == null) {
			try {
				webUserDepartmentDbDAO = (WebUserDepartmentDBManager) DaoManager.createDao(getConnectionSource(), WebUserDepartment.class);
				webUserDepartmentDbDAO.setObjectCache(true);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during getWebUserDepartmentDbManager", e);
			} catch (Exception e) {
				AppLog.logError(DatabaseHelper.class.getName(), "exception during getWebUserDepartmentDbManager", e);
			}
		}
		return webUserDepartmentDbDAO;
	}

	/**
	 * Runs once when the database file is first created, and again from onUpgrade after
	 * dropAllTables. SQLiteOpenHelper runs it inside a transaction, so the rethrown
	 * RuntimeException rolls back any tables already created, and the version is not recorded.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// createTable fails on a table that already exists, which is why onUpgrade drops
			// everything before calling this.
			TableUtils.createTable(connectionSource, LogDb.class);
			TableUtils.createTable(connectionSource, Customer.class);
			TableUtils.createTable(connectionSource, WebUser.class);
			TableUtils.createTable(connectionSource, WebUserCustomer.class);
			TableUtils.createTable(connectionSource, WebUserDepartment.class);
			TableUtils.createTable(connectionSource, UniqueItem.class);
			TableUtils.createTable(connectionSource, CustomerProduct.class);
			TableUtils.createTable(connectionSource, ConsumptionPoint.class);
			TableUtils.createTable(connectionSource, ConsPointProduct.class);
			TableUtils.createTable(connectionSource, CountTransaction.class);
			TableUtils.createTable(connectionSource, ScanTransaction.class);
			TableUtils.createTable(connectionSource, DevicePreferences.class);
			TableUtils.createTable(connectionSource, LastUserProperties.class);
			TableUtils.createTable(connectionSource, ConsPointStatus.class);
			TableUtils.createTable(connectionSource, UHFTagFilter.class);
			TableUtils.createTable(connectionSource, ReplenishmentSchedule.class);
			TableUtils.createTable(connectionSource, RepScheduleDist.class);
			TableUtils.createTable(connectionSource, RepScheduleDay.class);
			TableUtils.createTable(connectionSource, OccupationLevelTransaction.class);
			TableUtils.createTable(connectionSource, ProductSeqChangeTransaction.class);
			TableUtils.createTable(connectionSource, PackingNoteHeader.class);
			TableUtils.createTable(connectionSource, PackingNoteLine.class);
			TableUtils.createTable(connectionSource, PackingNoteItem.class);
			TableUtils.createTable(connectionSource, Global.class);
		} catch (android.database.SQLException ex) {
			AppLog.logError(DatabaseHelper.class.getName(), "Can't create database", ex);
			throw new RuntimeException(ex);
		} catch (Exception e) {
			// TableUtils reports failures as java.sql.SQLException, which lands here. It is logged
			// and rethrown, so opening or upgrading the database fails.
			AppLog.logError(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * SQLiteOpenHelper calls this each time it opens the database, after onCreate or onUpgrade has
	 * finished.
	 */
	@Override
	public void onOpen(android.database.sqlite.SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	/**
	 * SQLiteOpenHelper calls this when the stored version is lower than DATABASE_VERSION. A higher
	 * stored version goes to onDowngrade instead.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// No migration path: all tables are dropped and recreated.
		if (oldVersion != newVersion) {
			try {
				// The drop must come first because createTable in onCreate fails on tables that
				// already exist.
				dropAllTables();
				onCreate(database, connectionSource);
			} catch (SQLException e) {
				AppLog.logError(DatabaseHelper.class.getName(), "SQLexception during onUpgrade", e);
			}
		}
	}

	/**
	 * Acts on the shared instance, not necessarily on this object. It closes that helper's
	 * database and clears the static field, so the next getInstance or init builds a new helper
	 * whose DAO fields start out null.
	 */
	public void releaseHelper() {
		if (helperInstance != null) {
			helperInstance.close();
			helperInstance = null;
		}
	}
}
