/*
 * Settings screen with four pager pages, showing the device preferences record that the app stores
 * and uses. The edited values live in this activity's fields, which have public setters and
 * getters. Validation and saving read those fields only after asking each page to save or apply
 * its changes. Saving runs validateSettings, then validateBluetoothDevice, then
 * saveDevicePreferences, which builds one DevicePreferences record, replaces the stored one and
 * publishes it to LinenAssistantApp. Back, cancel and a successful save all leave through
 * navigateToLogIn. The menu also tests the server connection with a SOAP request, a background
 * task exports the database file encrypted with a password, and the two nested enums map reader
 * models to the integer codes stored in the preferences.
 */
package abs.la.activity;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.BlueToothDevice;
import abs.la.dao.DevicePreferences;
import abs.la.db.DatabaseHelper;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.j256.ormlite.dao.Dao;
import com.calvanor.tools.ModuleManager;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.transport.HttpResponseException;

import unnamed.AppLog;
import unnamed.CrashHandler;
import unnamed.CommonUtils;
import unnamed.DeviceUuidProvider;
import unnamed.FileEncryptor;
import unnamed.MainPagerAdapter;
import unnamed.MessageBoxDialog;
import unnamed.ConnectionTestTask;
import unnamed.PreferencesTab;
import unnamed.ReaderFactory;
import unnamed.ResultCallback;
import unnamed.SerialPortControl;
import unnamed.SerialPortControlImpl;
import unnamed.ServerEnvironment;
import unnamed.SettingsFragment;
import unnamed.TaskRunner;
import unnamed.ToastHelper;
import unnamed.UhfSettingsFragment;
import unnamed.WebServiceHelper;
import unnamed.YesNoDialog;
import unnamed.DeviceState;

/**
 * Implements YesNoDialog.YesNoListener so the answer to the Bluetooth warning, and to any other
 * yes/no dialog shown on this activity, arrives in onYes or onNo.
 */
public class SettingsActivity extends FragmentActivity implements
		YesNoDialog.YesNoListener {

	private static final String TAG = SettingsActivity.class.getName();
	/**
	 * The value 1 hides the save and cancel menu items in onPrepareOptionsMenu. onCreate
	 * overwrites it from the PARAM_ACCESS_MODE extra whenever the intent has extras, and
	 * Bundle.getInt gives 0 when that key is absent, so those items then show.
	 */
	private int accessMode = 1;
	private UhfTagReaderType uhfTagReaderType = UhfTagReaderType.NONE;
	/**
	 * Used until setAntennaPower is called; both applyDevicePreferences and buildDevicePreferences
	 * write this value into the stored record.
	 */
	private int antennaPower = 30;

	/**
	 * barcodeReaderTypeDN is stored apart from barcodeReaderType, and only barcodeReaderType takes
	 * part in validateSettings.
	 */
	private BarcodeReaderType barcodeReaderType = BarcodeReaderType.NONE;
	private BarcodeReaderType barcodeReaderTypeDN = BarcodeReaderType.NONE;
	public DeviceState deviceState = DeviceState.getInstance();

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that provides a
	 * fragment for each of the sections.
	 */
	MainPagerAdapter pagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager viewPager;

	// serialport
	public static SerialPortControl serialPortControl = new SerialPortControlImpl();
	/**
	 * Rebuilt on every onStart; if ReaderFactory.createReader throws, it keeps its previous value,
	 * which is null the first time.
	 */
	public ReaderFactory readerFactory;
	// Device preferences
	private DevicePreferences devicePreferences;

	// Runs the web service calls
	private TaskRunner taskRunner;

	// Tag of the Bluetooth warning dialog, which stays found by it until it is answered or cancelled
	private static final String BLUETOOTH_WARNING = "bluetoothWarning";

	// Internal data members
	private String host;
	/**
	 * Kept as text: testConnection parses it with Integer.parseInt, and buildDevicePreferences
	 * parses it with a fallback.
	 */
	private String port;
	private boolean customWebPath;
	private boolean secureConnection;
	private String customPath;
	private BlueToothDevice bluetoothDevice;
	private boolean debugMode;
	private boolean soundNotification;
	private boolean multiread;
	private boolean autoDownloadUpload;
	private boolean rememberCredentialsAllowed;
	private boolean productSequenceChangesAllowed;
	private boolean showNormStockLevel;
	private boolean stockCountScan;
	private boolean customUrl;
	private boolean scanProductFmSize;
	/**
	 * orderChoice through receiveFromLaundry are only stored and copied into DevicePreferences;
	 * nothing in this class reads their values.
	 */
	private int orderChoice;
	private int confirmOrders;
	private int downloadStockRotationInfo;
	private int receiveFromLaundry;
	private boolean physicalKeyboard;

	/**
	 * Opens LogInActivity, clearing any activities above it in the task, and finishes this screen.
	 * Back, cancel and successful saves all end here. So with an ORCA50 reader and an available
	 * serial port, antenna power and sound setting are written to the database even when the user
	 * cancels.
	 */
	private void navigateToLogIn() {
		if (serialPortControl.isAvailable()
				&& this.getUhfTagReaderType() == UhfTagReaderType.ORCA50) {
			applyDevicePreferences();
		}
		Intent intent = new Intent(this.getApplicationContext(),
				LogInActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Updates only antenna power and sound notification on the stored record and leaves every
	 * other stored field as it was. A missing record is replaced by a new one holding just these
	 * two values. The device page is saved before the getters are read. The loaded record also
	 * replaces the devicePreferences field, so a later buildDevicePreferences starts from it.
	 */
	private void applyDevicePreferences() {
		UhfSettingsFragment uhfSettingsFragment = (UhfSettingsFragment) pagerAdapter
				.getItem(2);
		uhfSettingsFragment.saveSettings();

		devicePreferences = DatabaseHelper.getInstance()
				.getDevicePreferencesDbManager().getDevicePreferences();
		if (devicePreferences == null) {
			devicePreferences = new DevicePreferences();
		}
		devicePreferences.setAntennaPower(getAntennaPower());

		devicePreferences.setSoundNotification(isSoundNotification());

		Dao.CreateOrUpdateStatus status;
		status = DatabaseHelper.getInstance()
				.getDevicePreferencesDbManager()
				.createOrUpdate(devicePreferences);

		// LinenAssistantApp gets the new object only when the DAO reports exactly one changed row;
		// otherwise it keeps its previous preferences.
		if (status != null && status.getNumLinesChanged() == 1) {
			LinenAssistantApp.setDevicePreferences(devicePreferences);
		}
	}

	private boolean canSaveSettings() {
		return validateSettings(true);
	}

	/**
	 * Saves all four pages, then requires a non-blank host and port whatever the custom URL switch
	 * says, and sends the ConnectionTestTask request through taskRunner, which onResume creates.
	 * Results come back only as toasts; nothing is stored.
	 */
	private void testConnection() {
		AppLog.logDebugException(SettingsActivity.class.getName(),
				"callTestWebService", null);

		SettingsFragment settingsTab = (SettingsFragment) pagerAdapter
				.getItem(0);
		PreferencesTab preferencesTab = (PreferencesTab) pagerAdapter.getItem(1);
		UhfSettingsFragment uhfSettingsFragment = (UhfSettingsFragment) pagerAdapter
				.getItem(2);
		WebServiceHelper adminTasksTab = (WebServiceHelper) pagerAdapter
				.getItem(3);
		settingsTab.saveSettings();
		preferencesTab.applyChanges();
		uhfSettingsFragment.saveSettings();
		adminTasksTab.applyChanges();
		if (getHost() == null || getHost().trim().equals("")) {
			ToastHelper.showBottomToast(getApplicationContext(),
					R.string.msgEmptyHostIP);
		} else if (getPort() == null || getPort().trim().equals("")) {
			ToastHelper.showBottomToast(getApplicationContext(),
					R.string.msgEmptyPort);
		} else {
			CommonUtils.hideKeyboard(this);
			ConnectionTestTask ctt = new ConnectionTestTask(this);
			ctt.setHost(getHost());
			ctt.setPort(Integer.parseInt(getPort()));
			ctt.setPath(getCustomPath());
			ctt.setSecure(secureConnection);
			SoapObject soapReq = null;
			// Exceptions from building the request or starting the task are logged and the user
			// sees no toast.
			try {
				soapReq = ctt.createRequest();
				
				taskRunner.runTask(ctt, soapReq,
						getResources().getString(R.string.loading),
						new ResultCallback<String>() {
							@Override
							public void onError(final Exception ex) {
								// Checked from most to least specific: refused connection,
								// timeout, HTTP error status with its message appended, then
								// anything else, which is also logged. A null exception shows
								// nothing.
								if (ex instanceof ConnectException) {
									ToastHelper
											.showBottomToast(
													getApplicationContext(),
													R.string.CODE_DEVICE_CONNECTIVITY);
								} else if (ex instanceof SocketTimeoutException) {
									ToastHelper
											.showBottomToast(
													getApplicationContext(),
													R.string.CODE_TEST_CONN_TIMEOUT);
								} else if (ex instanceof HttpResponseException) {
									ToastHelper
											.showBottomToast(
													getApplicationContext(),
													getString(R.string.CODE_SERVICE_UNAVAILABLE)
															+ " "
															+ getString(R.string.httpError)
															+ ex.getMessage());
								} else {
									if (ex != null) {
										AppLog.logError(
												SettingsActivity.class
														.getName(),
												ex.getMessage(), ex);
										ToastHelper
												.showBottomToast(
														getApplicationContext(),
														getString(R.string.CODE_SERVICE_UNAVAILABLE));
									}
								}
							}

							@Override
							public void onSuccess(String result) {
								AppLog.logDebugException(
										SettingsActivity.class.getName(),
										result, null);									
								// Only the exact reply "OK" counts as success; any other text,
								// such as "ok" or "OK ", shows the not-OK toast.
								if (result.equals("OK")) {
									ToastHelper.showBottomToast(
											getApplicationContext(),
											getString(R.string.CODE_TEST_CONNECTION_OK));
								} else {
									ToastHelper.showBottomToast(
											getApplicationContext(),
											getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
								}
							}
						});
			} catch (Exception ex) {
				AppLog.logError(SettingsActivity.class.getName(),
						ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Applies only with multiread on and a known, non-ORCA50 UHF reader. A missing device, a blank
	 * address, or a device named like the "none" entry raises a yes/no warning instead of saving.
	 * The answer reaches onYes, which saves anyway, or onNo.
	 */
	private boolean validateBluetoothDevice() {
		boolean result = true;

		// Example: multiread on, reader TSL1153 and a device with a non-blank address but named
		// like txtNone still warn, because the name test runs once the address tests pass. With
		// reader ORCA50 no device is needed.
		if (isMultiread() && getUhfTagReaderType() != null
				&& !getUhfTagReaderType().equals(UhfTagReaderType.ORCA50)
				&& (getBluetoothDevice() == null
						|| getBluetoothDevice().getAddress() == null
						|| getBluetoothDevice().getAddress().trim().equals("") || getBluetoothDevice()
						.getName().equals(getResources().getString(R.string.txtNone)))) {
			// Returning false stops the save in onOptionsItemSelected; the save then happens only
			// if the user answers yes.
			result = false;
			FragmentManager fm = getFragmentManager();
			YesNoDialog yesNoDialog = new YesNoDialog();
			String msg = getString(R.string.msgWarningBluetoothDevice);
			Bundle bundle = new Bundle();
			bundle.putString("PARAM_TITLE",
					getString(R.string.titleWarning));
			bundle.putString("PARAM_MESSAGE", msg);
			yesNoDialog.setArguments(bundle);
			yesNoDialog.show(fm, BLUETOOTH_WARNING);
		}

		return result;
	}

	private void initReaderFactory() {
		try {
			readerFactory = ReaderFactory.createReader();
		} catch (Exception ex) {
			AppLog.logError(TAG, "", ex);
		}
	}

	/**
	 * Builds LinenAssistantAndroid_v<first>_<second>_<dateKey>_<time digits> from the version name
	 * and the current date and time, and makes sure the Download folder exists. Example: version
	 * "3.2.7" at time text "14:05:09" gives ..._v3_2_<dateKey>_140509. A version name without a
	 * dot, or a time without two colons, throws ArrayIndexOutOfBoundsException, which
	 * exportDatabase turns into the not-saved dialog.
	 */
	private String buildExportFileName() {
		StringBuilder fileName = new StringBuilder("");
		fileName.append("LinenAssistantAndroid");
		fileName.append("_");
		String versionName = LinenAssistantApp
				.getVersionName(LinenAssistantApp.getAppContext());
		String[] splittedVn = versionName.split("\\.");
		fileName.append("v").append(splittedVn[0]).append("_")
				.append(splittedVn[1]);
		fileName.append("_");
		fileName.append(CommonUtils.dateToKey(new Date()));
		fileName.append("_");
		String time = CommonUtils.formatTimeSeconds(new Date());
		String[] splittedTime = time.split("\\:");
		fileName.append(splittedTime[0]).append(splittedTime[1])
				.append(splittedTime[2]);

		File fileDownload = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/Download");
		// Only a thrown exception is logged here; the file name is returned whether or not the
		// folder now exists.
		if (!fileDownload.exists()) {
			try {
				fileDownload.mkdir();
			} catch (Exception ex) {
				AppLog.logDebugException("FO", "File creation failed for "
						+ fileDownload, ex);
			}
		}

		return fileName.toString();
	}

	/**
	 * Encrypts the open database's file with pass into Download/<name> on external storage and
	 * reports the full path in an info dialog. Any failure, including one from
	 * buildExportFileName, shows the not-saved dialog instead. It runs on the worker thread of
	 * ExportDatabaseTask.
	 */
	private void exportDatabase(String pass) {
		try {
			String dbName = DatabaseHelper.getInstance().getReadableDatabase()
					.getPath();
			String fileName = buildExportFileName();

			FileEncryptor.encryptFile(dbName, Environment.getExternalStorageDirectory().getPath() + "/Download/" + fileName, pass, TAG);
			
			showInfoDialog(getString(R.string.msgDatabaseSaved) + " \n\n PATHS: \n\n" + Environment.getExternalStorageDirectory().getPath() + "/Download/" + fileName);
		} catch (Exception ex) {
			showInfoDialog(getString(R.string.msgDatabaseNotSaved));
		}
	}

	/**
	 * Shows a MessageBoxDialog with the info title and msg as its body.
	 */
	private void showInfoDialog(String msg) {
		FragmentManager fm = getFragmentManager();
		MessageBoxDialog dialog = new MessageBoxDialog();
		Bundle bundle = new Bundle();
		bundle.putString("PARAM_TITLE", getString(R.string.titleInfo));
		bundle.putString("PARAM_MESSAGE", msg);
		dialog.setArguments(bundle);
		dialog.show(fm, "");
	}

	/**
	 * Wraps exportDatabase in an AsyncTask. The progress dialog opens on the UI thread before the
	 * export, the export runs on a worker thread with the first argument as password, and
	 * onPostExecute dismisses the dialog on the UI thread. exportDatabaseInBackground starts it
	 * with one password.
	 */
	public class ExportDatabaseTask extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog;

		protected ExportDatabaseTask() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(SettingsActivity.this,
					getResources().getString(R.string.txtExportingDB),
					getResources().getString(R.string.lblExporting));
		}

		@Override
		protected Void doInBackground(String... passwords) {
			// passwords[0] travels on as a one-element varargs array and is unwrapped again in the
			// inner exportDatabase.
			return exportDatabase(passwords[0]);
		}

		protected Void exportDatabase(String... passwords) {
			SettingsActivity.this.exportDatabase(passwords[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgress(result);
		}

		protected void dismissProgress(Void result) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Asks every page to apply or save its changes, then checks the rules in a fixed order. It
	 * returns false at the first broken rule and shows that rule's toast only when showMsgs is
	 * true. Host and port are required only with a custom URL, and the custom path only with a
	 * custom web path. Scan-product-by-size and multiread may not both be on. An external barcode
	 * reader (not NONE or INTEGRATED) together with a non-ORCA50 UHF reader needs a Bluetooth
	 * address.
	 */
	private boolean validateSettings(boolean showMsgs) {
		SettingsFragment settingsTab = (SettingsFragment) pagerAdapter
				.getItem(0);
		PreferencesTab preferencesTab = (PreferencesTab) pagerAdapter
				.getItem(1);
		UhfSettingsFragment uhfSettingsFragment = (UhfSettingsFragment) pagerAdapter
				.getItem(2);
		WebServiceHelper adminTasksTab = (WebServiceHelper) pagerAdapter
				.getItem(3);
		preferencesTab.applyChanges();
		uhfSettingsFragment.saveSettings();
		adminTasksTab.applyChanges();
		settingsTab.saveSettings();

		// Example: custom URL on with host "   " fails here after trim; with custom URL off, a
		// blank host passes.
		if (isCustomUrl()
				&& (getHost() == null || getHost().trim().equals(""))) {
			if (showMsgs) {
				ToastHelper.showBottomToast(getApplicationContext(),
						R.string.msgEmptyHostIP);
			}
			return false;
		}

		if (isCustomUrl()
				&& (getPort() == null || getPort().trim().equals(""))) {
			if (showMsgs) {
				ToastHelper.showBottomToast(getApplicationContext(),
						R.string.msgEmptyPort);
			}
			return false;
		}

		if (isCustomWebPath()
				&& (getCustomPath() == null || getCustomPath().trim().equals(
						""))) {
			if (showMsgs) {
				ToastHelper.showBottomToast(getApplicationContext(),
						R.string.msgEmptyCustomPath);
			}
			return false;
		}

		if (isScanProductFmSize() && isMultiread()) {
			if (showMsgs) {
				ToastHelper.showBottomToast(getApplicationContext(),
						R.string.msgMultiReadScanProduct);
			}
			return false;
		}

		// Example: barcode TSL1128, UHF TSL1166 and a device with a blank address fail here; the
		// same setup with UHF ORCA50, or with barcode INTEGRATED, passes.
		if (getBarcodeReaderType() != null
				&& !getBarcodeReaderType().equals(BarcodeReaderType.NONE)
				&& !getBarcodeReaderType().equals(BarcodeReaderType.INTEGRATED)
				&& getUhfTagReaderType() != null
				&& !getUhfTagReaderType().equals(UhfTagReaderType.ORCA50)
				&& (getBluetoothDevice() == null
						|| getBluetoothDevice().getAddress() == null || getBluetoothDevice()
						.getAddress().trim().equals(""))) {
			if (showMsgs) {
				ToastHelper.showBottomToast(getApplicationContext(),
						R.string.msgBCReaderID);
			}
			return false;
		}
		return true;
	}

	public boolean isStockCountScan() {
		return stockCountScan;
	}

	public boolean isCustomUrl() {
		return customUrl;
	}

	/**
	 * A "yes" to the Bluetooth warning saves the settings and leaves. A "yes" to any other
	 * dialog clears all database tables. Failures are only logged.
	 */
	@Override
	public void onYes() {
		if (getFragmentManager().findFragmentByTag(BLUETOOTH_WARNING) != null) {
			// Same save-and-leave sequence as the save menu item. The field checks are not
			// repeated, since the warning is only shown after they passed.
			saveDevicePreferences();
			navigateToLogIn();
			ToastHelper.showCenteredToast(getApplicationContext(),
					R.string.msgAllConfigSaved);
			return;
		}
		try {
			DatabaseHelper.getInstance().clearAllTables();
		} catch (Exception ex) {
			AppLog.logError(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public void onNo() {
		// Nothing
	}

	/**
	 * Get reference to UhfSettingsFragment and saves its content
	 * 
	 * @return UhfSettingFragment current stored settings
	 */
	public UhfSettingsFragment getUhfSettingsFragment() {
		UhfSettingsFragment frag = (UhfSettingsFragment) pagerAdapter.getItem(2);
		frag.saveSettings();
		return frag;
	}

	/** Get reference to SettingsFragment and saves its content */
	public SettingsFragment getSettingsFragment() {
		SettingsFragment frag = (SettingsFragment) pagerAdapter.getItem(0);
		frag.saveSettings();
		return frag;
	}

	/**
	 * On API 23 and later, opens the serial device at 115200 baud and sets GPIO pin 0 when open
	 * reports success. Any exception is swallowed, leaving the pin as it was. onStart calls this,
	 * and onPause clears the pin.
	 */
	protected void initSerialPort() {
		if (Build.VERSION.SDK_INT >= 23) {
			try {
				if (serialPortControl.open("dev/ttyS4", 115200)) {
					ModuleManager.getInstance().setGpioPin0(true);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Copies every field into devicePreferences, reusing the object already held (for example one
	 * loaded by applyDevicePreferences) or else a new one. It returns the record as Object, which
	 * saveDevicePreferences casts back.
	 */
	public Object buildDevicePreferences() {
		// Stays -999 when the port text cannot be parsed, for example null, "" or "80a"; the
		// failure is only logged.
		int port = -999;
		if (devicePreferences == null) {
			devicePreferences = new DevicePreferences();
		}
		String hostIP = getHost();
		try {
			port = Integer.parseInt(getPort());
		} catch (NumberFormatException ex) {
			AppLog.logDebugException(TAG, ex.getMessage(), ex);
		} catch (Exception ex) {
			AppLog.logDebugException(TAG, ex.getMessage(), ex);
		}
		
		// Because "ABS".equals("ABS") is true, this condition is false, so the entered host and
		// parsed port are stored whatever isCustomUrl returns.
		devicePreferences.setHostIP(!isCustomUrl() && !"ABS".equals("ABS") ? ServerEnvironment
				.getUrlByName("ABS") : hostIP);
		devicePreferences.setPortNumber(!isCustomUrl() && !"ABS".equals("ABS") ? ServerEnvironment
				.getPortByName("ABS") : port);
		
		devicePreferences.setCustomWebPath(isCustomWebPath());
		devicePreferences.setSecureConnection(isSecureConnection());
		devicePreferences.setCustomPath(getCustomPath());
		devicePreferences.setDebugMode(isDebugMode());
		devicePreferences.setAppVersion(LinenAssistantApp
				.getVersionCode(SettingsActivity.this));
		devicePreferences
				.setDbVersion(String.valueOf(16));
		devicePreferences.setUuid(new DeviceUuidProvider(getApplicationContext())
				.getUuid().toString());
		// toCode switches on the enum, so a null reader type would throw NullPointerException;
		// both reader fields start as NONE.
		devicePreferences.setUhfTagReaderType(UhfTagReaderType
				.toCode(getUhfTagReaderType()));
		// Without a Bluetooth device, the stored address is null.
		devicePreferences.setBlueToothDeviceAddress(getBluetoothDevice() != null
				? getBluetoothDevice().getAddress()
				: null);
		devicePreferences.setBarcodeReaderType(BarcodeReaderType
				.toCode(getBarcodeReaderType()));
		devicePreferences.setAntennaPower(getAntennaPower());
		devicePreferences.setSoundNotification(isSoundNotification());
		devicePreferences.setMultiread(isMultiread());
		devicePreferences.setAutoDownloadUpload(isAutoDownloadUpload());
		devicePreferences.setRememberCredentialsAllowed(isRememberCredentialsAllowed());
		devicePreferences.setProductSequenceChangesAllowed(isProductSequenceChangesAllowed());
		devicePreferences.setShowNormStockLevel(isShowNormStockLevel());
		devicePreferences.setScanProductFmSize(isScanProductFmSize());
		
		devicePreferences.setOrderChoice(getOrderChoice());
		devicePreferences.setConfirmOrders(getConfirmOrders());

		devicePreferences.setDownloadStockRotationInfo(getDownloadStockRotationInfo());
		devicePreferences.setReceiveFromLaundry(getReceiveFromLaundry());
		devicePreferences.setBarcodeReaderTypeDN(BarcodeReaderType
				.toCode(getBarcodeReaderTypeDN()));
		devicePreferences.setPhysicalKeyboard(isPhysicalKeyboard());
		devicePreferences.setStockCountScan(isStockCountScan());
		devicePreferences.setCustomURL(isCustomUrl());
		
		return devicePreferences;
	}

	public void setAntennaPower(int antennaPower) {
		this.antennaPower = antennaPower;
	}

	public void setBarcodeReaderType(BarcodeReaderType barcodeReaderType) {
		this.barcodeReaderType = barcodeReaderType;
	}

	public void setUhfTagReaderType(UhfTagReaderType uhfTagReaderType) {
		this.uhfTagReaderType = uhfTagReaderType;
	}

	public void setBluetoothDevice(BlueToothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setCustomWebPath(boolean customWebPath) {
		this.customWebPath = customWebPath;
	}

	/**
	 * Deletes every stored preferences record before writing the rebuilt one, so after a
	 * successful write the table holds only this record. The app-wide copy changes only when
	 * exactly one row is reported changed.
	 */
	public void saveDevicePreferences() {
		devicePreferences = (DevicePreferences) buildDevicePreferences();

		DatabaseHelper.getInstance().getDevicePreferencesDbManager()
				.deleteAllRecords();

		Dao.CreateOrUpdateStatus status;
		status = DatabaseHelper.getInstance()
				.getDevicePreferencesDbManager()
				.createOrUpdate(devicePreferences);

		if (status != null && status.getNumLinesChanged() == 1) {
			LinenAssistantApp.setDevicePreferences(devicePreferences);
		}
	}

	public void setOrderChoice(int orderChoice) {
		this.orderChoice = orderChoice;
	}

	public void setBarcodeReaderTypeDN(BarcodeReaderType barcodeReaderTypeDN) {
		this.barcodeReaderTypeDN = barcodeReaderTypeDN;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setSecureConnection(boolean secureConnection) {
		this.secureConnection = secureConnection;
	}

	public String getHost() {
		return host;
	}

	public void setConfirmOrders(int confirmOrders) {
		this.confirmOrders = confirmOrders;
	}

	public void setCustomPath(String customPath) {
		this.customPath = customPath;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public String getPort() {
		return port;
	}

	public void setDownloadStockRotationInfo(int downloadStockRotationInfo) {
		this.downloadStockRotationInfo = downloadStockRotationInfo;
	}

	/**
	 * Returns at once; the outcome appears later as an info dialog.
	 */
	public void exportDatabaseInBackground(String pass) {
		new ExportDatabaseTask().execute(pass);
	}

	public void setSoundNotification(boolean soundNotification) {
		this.soundNotification = soundNotification;
	}

	public void setReceiveFromLaundry(int receiveFromLaundry) {
		this.receiveFromLaundry = receiveFromLaundry;
	}

	public void setMultiread(boolean multiread) {
		this.multiread = multiread;
	}

	public boolean isCustomWebPath() {
		return customWebPath;
	}

	public void setRememberCredentialsAllowed(boolean rememberCredentialsAllowed) {
		this.rememberCredentialsAllowed = rememberCredentialsAllowed;
	}

	public boolean isSecureConnection() {
		return secureConnection;
	}

	public String getCustomPath() {
		return customPath;
	}

	public void setProductSequenceChangesAllowed(
			boolean productSequenceChangesAllowed) {
		this.productSequenceChangesAllowed = productSequenceChangesAllowed;
	}

	public UhfTagReaderType getUhfTagReaderType() {
		return uhfTagReaderType;
	}

	public void setShowNormStockLevel(boolean showNormStockLevel) {
		this.showNormStockLevel = showNormStockLevel;
	}

	public BlueToothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setScanProductFmSize(boolean scanProductFmSize) {
		this.scanProductFmSize = scanProductFmSize;
	}

	public int getAntennaPower() {
		return antennaPower;
	}

	public void setPhysicalKeyboard(boolean physicalKeyboard) {
		this.physicalKeyboard = physicalKeyboard;
	}

	public BarcodeReaderType getBarcodeReaderType() {
		return barcodeReaderType;
	}

	public void setAutoDownloadUpload(boolean autoDownloadUpload) {
		this.autoDownloadUpload = autoDownloadUpload;
	}

	public void setStockCountScan(boolean stockCountScan) {
		this.stockCountScan = stockCountScan;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public int getAccessMode() {
		return accessMode;
	}

	public void setCustomUrl(boolean customUrl) {
		this.customUrl = customUrl;
	}

	public boolean isSoundNotification() {
		return soundNotification;
	}

	public boolean isMultiread() {
		return multiread;
	}

	/**
	 * Builds the four-page pager and matching action bar tabs, links tabs and pages both ways,
	 * reads the access mode and installs CrashHandler. Everything sits in one try, so a failure
	 * part-way is logged and leaves the screen partly set up. The finally block logs the start
	 * message in both cases.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_settings_tabs_main);

			// Create the adapter that will return a fragment for each of the
			// sections of the settings screen.
			pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

			// Set up the ViewPager with the sections adapter.
			viewPager = (ViewPager) findViewById(R.id.pager);
			viewPager.setAdapter(pagerAdapter);
			// Keeps up to three pages on each side of the current one, so with four pages all of
			// them stay alive while switching tabs.
			viewPager.setOffscreenPageLimit(3);
			final ActionBar actionBar = getActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// When a tab is selected, show the corresponding page.
			ActionBar.TabListener tabListener = new ActionBar.TabListener() {

				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction tabfragmenttransaction) {
				}
				

				@Override
				public void onTabSelected(ActionBar.Tab tab,
						FragmentTransaction tabfragmenttransaction) {
					// Tabs are added in page order, so a tab's position is its page index: tab 2
					// shows page 2.
					viewPager.setCurrentItem(tab.getPosition());					
				}

				@Override
				public void onTabUnselected(ActionBar.Tab tab,
						FragmentTransaction tabfragmenttransaction) {
				}
			};
			// Add 4 tabs, specifying the tab's text and TabListener
			actionBar.addTab(actionBar
					.newTab()
					.setText(
							getResources()
									.getString(R.string.tabPreferences))
					.setTabListener(tabListener));
			actionBar.addTab(actionBar
					.newTab()
					.setText(
							getResources().getString(R.string.tabConnection))
					.setTabListener(tabListener));
			actionBar.addTab(actionBar
					.newTab()
					.setText(getResources().getString(R.string.tabDevice))
					.setTabListener(tabListener));
			actionBar.addTab(actionBar
					.newTab()
					.setText(
							getResources().getString(R.string.tabAdminTasks))
					.setTabListener(tabListener));

			viewPager
					.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							// When swiping between pages, select the
							// corresponding tab.
							int pos = position > 3 ? 1 : position;
							getActionBar().setSelectedNavigationItem(pos);
						}
					});

			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				accessMode = bundle.getInt("PARAM_ACCESS_MODE");
			}
			
			// Set on the thread running onCreate, which is the main thread.
			Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());
		} catch (Exception ex) {
			AppLog.logError(TAG, "Failed to start SettingsActivity", ex);
		} finally {
			AppLog.logDebugException(TAG, "Started SettingsActivity", null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// Back never closes the screen directly; like the cancel item, it goes through
		// navigateToLogIn without calling saveDevicePreferences.
		case KeyEvent.KEYCODE_BACK: {
			navigateToLogIn();
			result = true;
			break;
		}
		default: {
			result = super.onKeyDown(keyCode, event);
		}
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = true;
		switch (id) {
		case R.id.action_testConnection: {
			testConnection();
			break;
		}
		case R.id.action_cancelSettings: {
			navigateToLogIn();
			break;
		}
		case R.id.action_saveSettings: {
			// && keeps the order: the field checks run first, and the Bluetooth warning appears
			// only when they all pass. While the warning is open, saving waits for onYes.
			if (canSaveSettings() && validateBluetoothDevice()) {				
				saveDevicePreferences();
				navigateToLogIn();
				ToastHelper.showCenteredToast(getApplicationContext(),
						R.string.msgAllConfigSaved);
			}
			break;
		}
		default: {
			result = super.onOptionsItemSelected(item);
		}
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears GPIO pin 0, which initSerialPort sets after a successful open.
		ModuleManager.getInstance().setGpioPin0(false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItemSave = menu.findItem(R.id.action_saveSettings);
		MenuItem menuItemCancel = menu.findItem(R.id.action_cancelSettings);

		// In mode 1, save and cancel are hidden, so the back key is the way to leave.
		if (accessMode == 1) {
			menuItemSave.setVisible(false);
			menuItemCancel.setVisible(false);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Created once and kept across pauses; testConnection needs it.
		if (taskRunner == null) {
			taskRunner = new TaskRunner();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to the screen opens the serial port again and rebuilds
		// readerFactory.
		initSerialPort();
		initReaderFactory();
	}

	public boolean isRememberCredentialsAllowed() {
		return rememberCredentialsAllowed;
	}

	public boolean isProductSequenceChangesAllowed() {
		return productSequenceChangesAllowed;
	}

	public boolean isShowNormStockLevel() {
		return showNormStockLevel;
	}

	public boolean isScanProductFmSize() {
		return scanProductFmSize;
	}

	public int getOrderChoice() {
		return orderChoice;
	}

	public int getConfirmOrders() {
		return confirmOrders;
	}

	public int getDownloadStockRotationInfo() {
		return downloadStockRotationInfo;
	}

	public boolean isPhysicalKeyboard() {
		return physicalKeyboard;
	}

	public boolean isAutoDownloadUpload() {
		return autoDownloadUpload;
	}

	public int getReceiveFromLaundry() {
		return receiveFromLaundry;
	}

	public BarcodeReaderType getBarcodeReaderTypeDN() {
		return barcodeReaderTypeDN;
	}

	/**
	 * Indicates the barcode reader type
	 * 
	 */
	public enum BarcodeReaderType {
		NONE, INTEGRATED, TSL1128, TSL1153, TSL1166, ORCA50;

		/** Converts BarcodeReaderType to integer */
		public static int toCode(BarcodeReaderType brType) {
			int result;
			// A null brType throws NullPointerException here, because the enum switch reads its
			// ordinal. NONE reaches the default branch and gives 0, so the codes follow the
			// declared order from 0 to 5.
			switch (brType) {
			case INTEGRATED: {
				result = 1;
				break;
			}
			case TSL1128: {
				result = 2;
				break;
			}
			case TSL1153: {
				result = 3;
				break;
			}
			case TSL1166: {
				result = 4;
				break;
			}
			case ORCA50: {
				result = 5;
				break;
			}
			default: {
				result = 0;
			}
			}
			return result;
		}

		/** Converts integer to BarcodeReaderType */
		public static BarcodeReaderType fromCode(int code) {
			BarcodeReaderType brt;
			switch (code) {
			case 0: {
				brt = BarcodeReaderType.NONE;
				break;
			}
			case 1: {
				brt = BarcodeReaderType.INTEGRATED;
				break;
			}
			case 2: {
				brt = BarcodeReaderType.TSL1128;
				break;
			}
			case 3: {
				brt = BarcodeReaderType.TSL1153;
				break;
			}
			case 4: {
				brt = BarcodeReaderType.TSL1166;
				break;
			}
			case 5: {
				brt = BarcodeReaderType.ORCA50;
				break;
			}
			// Any code outside 0 to 5, for example 9 or -1, reads as NONE.
			default: {
				brt = BarcodeReaderType.NONE;
			}
			}
			return brt;
		}
	}

	/**
	 * Indicate the UHF reader type
	 * 
	 */
	public enum UhfTagReaderType {
		NONE, TSL1128, TSL1153, TSL1166, EMRKP00603, ORCA50;

		/**
		 * Converts the UhfTagReaderType to an integer
		 * 
		 * @return 0 for TSL1128 and NONE, 1 for TSL1153, 2 for TSL1166 3 for
		 *         EMRKP00603 4 for ORCA50
		 */
		public static int toCode(UhfTagReaderType uhfTagReaderType) {
			int result;
			// A null argument throws NullPointerException here.
			switch (uhfTagReaderType) {
			case TSL1153: {
				result = 1;
				break;
			}
			case TSL1166: {
				result = 2;
				break;
			}
			case EMRKP00603: {
				result = 3;
				break;
			}
			case ORCA50: {
				result = 4;
				break;
			}
			default: {
				result = 0;
				break;
			}
			}
			return result;
		}

		/**
		 * Converts an integer to a UhfTagReaderType:
		 * 
		 * @return 0 for TSL1128, 1 for TSL1153, 2 for TSL1166 3 for EMRKP00603 4
		 *         for ORCA50
		 */
		public static UhfTagReaderType fromCode(int code) {
			UhfTagReaderType uhfTagReaderType;
			switch (code) {
			case 0: {
				uhfTagReaderType = UhfTagReaderType.TSL1128;
				break;
			}
			case 1: {
				uhfTagReaderType = UhfTagReaderType.TSL1153;
				break;
			}
			case 2: {
				uhfTagReaderType = UhfTagReaderType.TSL1166;
				break;
			}
			case 3: {
				uhfTagReaderType = UhfTagReaderType.EMRKP00603;
				break;
			}
			case 4: {
				uhfTagReaderType = UhfTagReaderType.ORCA50;
				break;
			}
			// Codes outside 0 to 4, for example 5 or -1, give NONE.
			default: {
				uhfTagReaderType = UhfTagReaderType.NONE;
				break;
			}
			}
			return uhfTagReaderType;
		}
	}

}
