/*
 * Connects a barcode or RFID reader according to the saved device preferences, turns scanned codes
 * into a consumption point lookup, and drives the upload of data after scanning. In onStart a
 * Bluetooth reader is connected and an RfidScanner reports through the handler from
 * createBarcodeHandler, or for the ORCA50 type an observer is attached to the object from
 * Config.getInstance; onStop tears down each path. Both scan sources end in
 * selectConsumptionPointByCode, which calls the empty protected hook onConsumptionPointFound or
 * shows a toast. Uploads start through startUpload or the dialog callbacks, and a message set with
 * showMessage is held until onSyncComplete shows it.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity;
import abs.la.dao.ConsumptionPoint;
import abs.la.db.DatabaseHelper;

import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ScanActivity extends BluetoothDeviceActivity
		implements MessageDialog.Listener, ConfirmCancelDialog.ConfirmCancelListener, ConfirmOrdersDialog.ConfirmOrdersListener, SyncListener
{

	protected RfidScanner barcodeScanner;
	protected View statusView;
	private String pendingMessage = null;
    protected boolean statusHidden = false;
    protected ReconnectThread readerThread;
	protected TaskRunner taskRunner;

	protected List<ConsumptionPoint> consumptionPoints;

	/**
	 * Linear search for the first point whose scan ID equals the code; scannedCode must not be
	 * null and consumptionPoints must be set, or the loop throws.
	 */
	protected void selectConsumptionPointByCode(final String scannedCode)
	{
		boolean found = false;
		for (ConsumptionPoint consumptionPoint : consumptionPoints)
		{
			if (scannedCode.equals(consumptionPoint.getScanIDCode()))
			{
				onConsumptionPointFound(consumptionPoint);
				found = true;
				break;
			}
		}

		if (found == false)
		{
			// The toast is posted to the UI thread since this method may be called off it, as from
			// the Observer's update.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ToastHelper.showCenteredToast(ScanActivity.this, getResources().getString(R.string.noScanCodeDepartment));
				}
			});
		}
	}

	/**
	 * Empty hook for a match; it runs on whatever thread called selectConsumptionPointByCode.
	 */
	protected void onConsumptionPointFound(ConsumptionPoint consumptionPoint)
	{

	}

	@Override
	public void showMessage(String message)
	{
		// Only the latest message is kept; it is shown when onSyncComplete next runs.
		pendingMessage = message;
	}

	private void showPendingMessage()
	{
		if (pendingMessage != null)
		{
			FragmentManager fragMgr = getFragmentManager();
			MessageBoxDialog messageBox = new MessageBoxDialog();

			Bundle bundle = new Bundle();
			bundle.putString("PARAM_TITLE", getString(R.string.titleInfo));
			bundle.putString("PARAM_MESSAGE", pendingMessage);
			messageBox.setArguments(bundle);

			messageBox.show(fragMgr, "");
			// Cleared after showing so the same message is not shown again on the next sync.
			pendingMessage = null;
		}
	}

	public void showWarning(String message)
	{
		FragmentManager fragMgr = getFragmentManager();
		ConfirmCancelDialog messageBox = new ConfirmCancelDialog();

		Bundle bundle = new Bundle();
		bundle.putString("PARAM_TITLE", getString(R.string.titleWarning));
		bundle.putString("PARAM_MESSAGE", message);
		messageBox.setArguments(bundle);

		messageBox.show(fragMgr, "");
	}

	private void showAutoConfirmDialog()
	{
		FragmentManager fragMgr = getFragmentManager();
		ConfirmOrdersDialog messageBox = new ConfirmOrdersDialog();

		String dialogMessage = getString(R.string.msqAutomaticallyConfirmOrder);

		Bundle bundle = new Bundle();

		bundle.putString("PARAM_TITLE", getString(R.string.titleQuestion));
		bundle.putString("PARAM_MESSAGE", dialogMessage);

		messageBox.setArguments(bundle);
		messageBox.show(fragMgr, "");

	}

	@Override
	public void onYes2()
	{
		// Dials the customer service number of the last logged-in web user with ACTION_CALL, which
		// on Android needs the CALL_PHONE permission.
		final String phoneNumber = "tel:" + LinenAssistantApp.getLastLoggedInWebUser().getCustServicePhone();

		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse(phoneNumber));
		startActivity(callIntent);
	}

	@Override
	public void onNo2()
	{

	}

	/**
	 * A new DataUploader is built on every call. It uses the taskRunner created in onResume.
	 */
	private void upload(boolean confirmOrders)
	{
		DataUploader loader = new DataUploader(this, taskRunner, LinenAssistantApp.getLastPreparedCustomer());
		loader.checkConnectivity(confirmOrders);
	}

	/**
	 * Alternately hides and shows the status view.
	 */
	@Override
	protected void pollReader()
	{
		// The toggle runs on the UI thread, and within this class statusHidden is changed only
		// there, so repeated calls make the status view blink.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (statusHidden)
				{
					statusView.setVisibility(View.VISIBLE);
					statusHidden = false;
				}
				else
				{
					statusView.setVisibility(View.INVISIBLE);
					statusHidden = true;
				}
			}
		});
	}

	@Override
	protected void onConnected()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				statusView.setVisibility(View.VISIBLE);
				sendStartCommand();
			}
		});
	}

	@Override
	protected void onReady()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{

			}
		});
	}

	protected void attachBarcodeEngine()
	{
		// Any failure, including from Config.getInstance, is swallowed, which can leave connector
		// null; onPause and onStop check for that.
		try
		{
			connector = Config.getInstance();
			connector.addObserver(dataObserver);
			// Disabled while attached; onPause enables it again.
			connector.setEnabled(false);

		}
		catch (Exception ignore)
		{
		}
	}

	@Override
	public void onConfirm()
	{
		upload(true);
	}

	@Override
	public void onCancel()
	{
		upload(false);
	}

	@Override
	public void onSyncComplete()
	{
		try
		{
			// If updating the timestamps throws, the pending message is not shown and stays for
			// the next sync.
			LinenAssistantApp.updateUploadTimestamps();
			showPendingMessage();
		}
		catch (SQLException e)
		{
			AppLog.logError(this.getClass().getName(), "", e);
		}
	}

	@Override
	public void onConfirm2()
	{
		startUpload();
	}

	@Override
	public void onCancel2()
	{

	}

	/**
	 * In confirm mode 2, ask about automatic confirmation only when the customer has matching
	 * transactions. Otherwise upload, confirming the orders only in mode 0.
	 */
	public void startUpload()
	{
		if (LinenAssistantApp.loadDevicePreferences().getConfirmOrders() == 2)
		{

			// If the query fails, count stays 0 and the upload starts instead of asking.
			int count = 0;
			try
			{
				// Only the size of the returned list is used.
				count = DatabaseHelper.getInstance().getCountTransactionDbManager()
						.getCountTransactionsForCustomer(LinenAssistantApp.getLastPreparedCustomer(), 0, 2).size();
			}
			catch (SQLException e)
			{
				AppLog.logError(this.getClass().getName(), "", e);
			}
			if (count > 0)
			{
				showAutoConfirmDialog();
			}
			else
			{

				upload(LinenAssistantApp.loadDevicePreferences().getConfirmOrders() == 0);
			}
		}
		else
		{
			upload(LinenAssistantApp.loadDevicePreferences().getConfirmOrders() == 0);
		}
	}

	protected WeakHandler<ScanActivity> createBarcodeHandler()
	{
		return new WeakHandler<ScanActivity>(this)
		{

			@Override
			public void onMessage(Message message, ScanActivity scanActivity)
			{
                try
                {
                    // Only what 2 is handled; any other message is ignored.
                    switch (message.what)
                    {
                        case 2:
                        {
							final String barCode = (String) message.obj;
							// && binds tighter than ||, so a barcode starting with BC: is accepted
							// when preferences are missing, or when the reader type is neither
							// INTEGRATED nor NONE.
							if (barCode != null && (LinenAssistantApp.loadDevicePreferences() == null
									|| LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType
										.toCode(SettingsActivity.BarcodeReaderType.INTEGRATED)
									&& LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType
										.toCode(SettingsActivity.BarcodeReaderType.NONE))
									&& barCode.startsWith("BC:"))
							{
								String tagData = ScanActivity.this.parseTagValue(barCode);
								selectConsumptionPointByCode(tagData);
								AppLog.logDebugException(getClass().getName(), tagData, null);
							}
                            break;
						}
						default:
							break;
					}
                }
                catch (Exception e)
                {
					AppLog.logError(ScanActivity.class.getName(), "", e);
				}
			}
		};
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// connector is set by attachBarcodeEngine on the ORCA50 path; on pause it is enabled
		// again.
		if (connector != null)
		{
			connector.setEnabled(true);
		}
	}

	Observer dataObserver = new Observer()
	{

		@Override
		public void update(Observable obs, Object data)
		{
			// Only byte[] payloads are handled; the bytes are decoded with the charset ByteUtils
			// detects for them and used as a scan code.
			if (data instanceof byte[])
			{
				byte[] packet = (byte[]) data;

                try
				{
					final String message = new String(ByteStrings.copyRange(packet, 0, packet.length),
							ByteUtils.detectCharset(ByteStrings.copyRange(packet, 0, packet.length)));
					selectConsumptionPointByCode(message);
                }
                catch (IOException e)
                {
					AppLog.logError(ScanActivity.class.getName(), "", e);
				}
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// A fresh TaskRunner is made on each resume and later used by upload.
		disableBarcodeReader();
		taskRunner = new TaskRunner();
	}

	/**
	 * Called by the system when returning to this activity from another
	 * activity. The bluetooth connection is reopened if needed.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// A non-blank device address and a reader type other than ORCA50 select the Bluetooth
		// path; without an address and with another type nothing is connected.
		if (LinenAssistantApp.loadDevicePreferences().getBlueToothDeviceAddress() != null &&
				!LinenAssistantApp.loadDevicePreferences().getBlueToothDeviceAddress().trim().equals("") &&
				LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.ORCA50))
		{

                        BluetoothConnection2 conn = getConnection();
                        // InitCommand is handed to the connection before connect is called.
                        conn.sendCommand(new InitCommand());
			conn.connect();
			barcodeScanner = new RfidScanner();
			// The scanner reads from the same connection object and reports through the handler
			// built by createBarcodeHandler.
			barcodeScanner.setReader(getConnection());
			barcodeScanner.setHandler(createBarcodeHandler());
			barcodeScanner.setEnabled(true);

                        // For TSL readers with Bluetooth switched on, the saved device is also
                        // connected and a ConnectTask is started.
                        if (isBarcodeReaderTsl() && bluetoothAdapter.isEnabled())
                        {
                                connectSavedDevice();
                                new ConnectTask().execute();
                        }
                }
                else if (LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() == SettingsActivity.BarcodeReaderType
                                .toCode(SettingsActivity.BarcodeReaderType.ORCA50))
                {
			// The ORCA50 type opens the TSL port and attaches the observer instead of a Bluetooth
			// scanner.
			openTslPort();
			attachBarcodeEngine();
		}

	}

	/**
	 * When this activity stops, some cleanup processes take place if needed. A
	 * DisconnectThread is created to close the bluetooth socket independently.
	 */
	@Override
	public void onStop()
	{
                // Same gate as onStart, so this cleanup runs only on the Bluetooth path.
                if (LinenAssistantApp.loadDevicePreferences().getBlueToothDeviceAddress() != null &&
                        !LinenAssistantApp.loadDevicePreferences().getBlueToothDeviceAddress().trim().equals("") &&
                        LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.ORCA50))
                {

                        if (barcodeScanner != null) barcodeScanner.setEnabled(false);

                        // Reader thread and connection cleanup apply only to external reader
                        // types, not INTEGRATED or NONE.
                        if (LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType
				.toCode(SettingsActivity.BarcodeReaderType.INTEGRATED) && LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.NONE)) {
			LinenAssistantApp.setReaderStopping(true);
			if (readerThread != null)
			{
				// The stop flag is set before notifyAll on lock so a thread waiting there wakes
				// and can see it, and join then waits for the thread to finish before the
				// reference is dropped.
				readerThread.setStopRequested(true);
				synchronized (lock)
				{
					lock.notifyAll();
				}
				try
				{
					readerThread.join();
				}
				catch (InterruptedException ex)
				{
					AppLog.logError(this.getClass().getName(), ex.getMessage(), ex);
				}
				readerThread = null;
			}

			// A connected reader is cleared here directly, while one still connecting is closed on
			// a separate DisconnectThread.
			if (getConnection().getState() == BluetoothConnection2.ConnectionState.CONNECTED)
			{
				clearDevice();
			}
			else if (getConnection().getState() == BluetoothConnection2.ConnectionState.CONNECTING)
			{
				(new DisconnectThread()).start();
			}
		}
		}
		// The ORCA50 observer added by attachBarcodeEngine in onStart is removed again.
		if (connector != null)
		{
			connector.deleteObserver(dataObserver);
		}
		super.onStop();
	}
}
