/*
 * Stores the device's settings as a single row type in the DevicePreferences table, with an id
 * that ORMLite generates. The fields are package-private, so same-package code can read them
 * directly as well as through the accessors. The int constants form three groups of codes 0 to 2.
 * Nothing in this class checks stored ints against them, so any int can be saved and read back.
 */
package abs.la.dao;

import abs.la.db.DevicePreferencesDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * DAO lookups for this table return a DevicePreferencesDBManager.
 */
@DatabaseTable(daoClass = DevicePreferencesDBManager.class, tableName = "DevicePreferences")
public class DevicePreferences {
	/**
	 * Codes inside each group do not follow declaration order; for example,
	 * DOWN_STOCK_ROTATION_ASK is 0 while ALWAYS is 2. Code that stores or compares these values
	 * should use the constant names, not their position in the list.
	 */
	public static final int CONFIRM_ORDER_ASK_UPON_EXPORT = 2;
	public static final int CONFIRM_ORDER_IMMEDIATLY = 0;
	public static final int CONFIRM_ORDER_VIA_WEB_PORTAL = 1;
	public static final int DOWN_STOCK_ROTATION_ALWAYS = 2;
	public static final int DOWN_STOCK_ROTATION_ASK = 0;
	public static final int DOWN_STOCK_ROTATION_NEVER = 1;
	public static final int RL_DO_NOT_RECEIVE_DN = 0;
	public static final int RL_MANUALLY_SELECT_DN = 1;
	public static final int RL_SINGLE_DN_PER_SCAN = 2;

	/**
	 * Every column is declared nullable, but most fields are primitives. A new instance therefore
	 * holds 0 or false rather than null, and 0 is a defined code in each constant group above.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
	int antennaPower;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String appVersion;

	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean autoDownloadUpload;

	@DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
	int barcodeReaderType;

	@DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
	int barcodeReaderTypeDN;

	/**
	 * Stored as free text with no format check.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String blueToothDeviceAddress;

	@DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
	int confirmOrders;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String customPath;

	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean customURL;

	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean customWebPath;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String dbVersion;

	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean debugMode;

	@DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
	int downloadStockRotationInfo;

	/**
	 * The host and port are stored in separate columns, and nothing here validates either one.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String hostIP;

	/**
	 * ORMLite assigns this value when the row is created. Until then it is 0, and setId lets a
	 * caller target an existing row.
	 */
	@DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
	long id;

	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean multiread;

	@DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
	int orderChoice;

	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean physicalKeyboard;
	/**
	 * Any int is accepted, including values outside the usual port range.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
	int portNumber;

	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean productSequenceChangesAllowed;
	@DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
	int receiveFromLaundry;

	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean rememberCredentialsAllowed;

	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean scanProductFmSize;

	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean secureConnection;
	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean showNormStockLevel;
	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean soundNotification;

	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean stockCountScan;
	@DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
	int uhfTagReaderType;
	/**
	 * Only stored here; nothing in this class generates it.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String uuid;

	/**
	 * ORMLite needs this no-argument constructor to build instances when reading rows.
	 */
	public DevicePreferences() {
	}

	/**
	 * Getters return the stored values as they are, with no fallback defaults.
	 */
	public int getAntennaPower() {
		return antennaPower;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public int getBarcodeReaderType() {
		return barcodeReaderType;
	}

	public int getBarcodeReaderTypeDN() {
		return barcodeReaderTypeDN;
	}

	public String getBlueToothDeviceAddress() {
		return blueToothDeviceAddress;
	}

	public int getConfirmOrders() {
		return confirmOrders;
	}

	public String getCustomPath() {
		return customPath;
	}

	public String getDbVersion() {
		return dbVersion;
	}

	public int getDownloadStockRotationInfo() {
		return downloadStockRotationInfo;
	}

	public String getHostIP() {
		return hostIP;
	}

	public long getId() {
		return id;
	}

	public int getOrderChoice() {
		return orderChoice;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public int getReceiveFromLaundry() {
		return receiveFromLaundry;
	}

	public int getUhfTagReaderType() {
		return uhfTagReaderType;
	}

	public String getUuid() {
		return uuid;
	}

	public boolean isAutoDownloadUpload() {
		return autoDownloadUpload;
	}

	public boolean isCustomURL() {
		return customURL;
	}

	public boolean isCustomWebPath() {
		return customWebPath;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public boolean isMultiread() {
		return multiread;
	}

	public boolean isPhysicalKeyboard() {
		return physicalKeyboard;
	}

	public boolean isProductSequenceChangesAllowed() {
		return productSequenceChangesAllowed;
	}

	public boolean isRememberCredentialsAllowed() {
		return rememberCredentialsAllowed;
	}

	public boolean isScanProductFmSize() {
		return scanProductFmSize;
	}

	public boolean isSecureConnection() {
		return secureConnection;
	}

	public boolean isShowNormStockLevel() {
		return showNormStockLevel;
	}

	public boolean isSoundNotification() {
		return soundNotification;
	}

	public boolean isStockCountScan() {
		return stockCountScan;
	}

	/**
	 * Setters store values without range or format checks, so validation has to happen before
	 * these calls.
	 */
	public void setAntennaPower(int antennaPower) {
		this.antennaPower = antennaPower;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setAutoDownloadUpload(boolean autoDownloadUpload) {
		this.autoDownloadUpload = autoDownloadUpload;
	}

	public void setBarcodeReaderType(int barcodeReaderType) {
		this.barcodeReaderType = barcodeReaderType;
	}

	public void setBarcodeReaderTypeDN(int barcodeReaderTypeDN) {
		this.barcodeReaderTypeDN = barcodeReaderTypeDN;
	}

	public void setBlueToothDeviceAddress(String blueToothDeviceAddress) {
		this.blueToothDeviceAddress = blueToothDeviceAddress;
	}

	public void setConfirmOrders(int confirmOrders) {
		this.confirmOrders = confirmOrders;
	}

	public void setCustomPath(String customPath) {
		this.customPath = customPath;
	}

	public void setCustomURL(boolean customURL) {
		this.customURL = customURL;
	}

	public void setCustomWebPath(boolean customWebPath) {
		this.customWebPath = customWebPath;
	}

	public void setDbVersion(String dbVersion) {
		this.dbVersion = dbVersion;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public void setDownloadStockRotationInfo(int downloadStockRotationInfo) {
		this.downloadStockRotationInfo = downloadStockRotationInfo;
	}

	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}

	/**
	 * Changing the id makes later updates address a different row.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public void setMultiread(boolean multiread) {
		this.multiread = multiread;
	}

	public void setOrderChoice(int orderChoice) {
		this.orderChoice = orderChoice;
	}

	public void setPhysicalKeyboard(boolean physicalKeyboard) {
		this.physicalKeyboard = physicalKeyboard;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public void setProductSequenceChangesAllowed(boolean productSequenceChangesAllowed) {
		this.productSequenceChangesAllowed = productSequenceChangesAllowed;
	}

	public void setReceiveFromLaundry(int receiveFromLaundry) {
		this.receiveFromLaundry = receiveFromLaundry;
	}

	public void setRememberCredentialsAllowed(boolean rememberCredentialsAllowed) {
		this.rememberCredentialsAllowed = rememberCredentialsAllowed;
	}

	public void setScanProductFmSize(boolean scanProductFmSize) {
		this.scanProductFmSize = scanProductFmSize;
	}

	public void setSecureConnection(boolean secureConnection) {
		this.secureConnection = secureConnection;
	}

	public void setShowNormStockLevel(boolean showNormStockLevel) {
		this.showNormStockLevel = showNormStockLevel;
	}

	public void setSoundNotification(boolean soundNotification) {
		this.soundNotification = soundNotification;
	}

	public void setStockCountScan(boolean stockCountScan) {
		this.stockCountScan = stockCountScan;
	}

	public void setUhfTagReaderType(int uhfTagReaderType) {
		this.uhfTagReaderType = uhfTagReaderType;
	}

	/**
	 * Any string is kept, including null, since the uuid column is nullable.
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
