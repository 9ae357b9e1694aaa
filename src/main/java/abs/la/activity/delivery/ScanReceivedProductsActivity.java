/*
 * Lets the user scan RFID tags of received products against the packing items of the delivery
 * notes held by LinenAssistantApp, and records each accepted tag in the database. Tag reads reach
 * the reader handler, pass the user's tag filters, are matched to a packing item and go into
 * scannedItems. ScanningThread moves them to pendingItems, and ValidatingThread raises the line
 * count, marks the item scanned and writes a ScanTransaction in one database transaction, then has
 * the UI thread reload the list and progress bar. Both threads exist only for multiread devices:
 * onStart starts them and onStop drains and joins them. The back key offers to undo this screen's
 * scans, while the save menu item keeps them.
 */
package abs.la.activity.delivery;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity.UhfTagReaderType;
import abs.la.dao.DeliveryNote;
import abs.la.dao.DeliveryNoteLine;
import abs.la.dao.PackingNoteItem;
import abs.la.dao.PackingNoteLine;
import abs.la.dao.ScanTransaction;
import abs.la.dao.UHFTagFilter;
import abs.la.db.DatabaseHelper;

import android.app.FragmentManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import unnamed.AppLog;
import unnamed.BluetoothConnection2;
import unnamed.BluetoothDeviceActivity;
import unnamed.DeliveryNoteLineAdapter;
import unnamed.DeviceConnection;
import unnamed.FrameDecoder;
import unnamed.InitCommand;
import unnamed.ParsedPacket;
import unnamed.ReaderFactory;
import unnamed.RfidScanner;
import unnamed.TransactionUtil;
import unnamed.WeakHandler;
import unnamed.YesNoDialog;

/**
 * Uses inherited reader, lock, scanPaused, tagData and bluetoothAdapter members, and gets the
 * discard dialog's answer through onYes and onNo.
 */
public class ScanReceivedProductsActivity extends BluetoothDeviceActivity implements YesNoDialog.YesNoListener{

	private static final String LOG_TAG = ScanReceivedProductsActivity.class.getName();

	private ProgressBar progressBar;

	private TextView percentageText;

	private ListView receivedProductsList;

	private DeliveryNoteLineAdapter adapter;

	private List<DeliveryNote> deliveryNotes;

	private List<DeliveryNoteLine> deliveryNoteLines;

	private List<ScanTransaction> scanTransactions;

	private View connectivityIndicator;

	private boolean indicatorVisible = false;

	/**
	 * Epoch milliseconds of the last beep, written only by the reader handler and read for both
	 * the 100 ms beep limit and the 500 ms wake-up check in handleScannedId.
	 */
	protected long lastSoundMillis = 0;

	/**
	 * Matched items waiting for ValidatingThread, filled only by enqueueItem; its monitor guards
	 * every change.
	 */
	protected List<PackingNoteItem> pendingItems = new ArrayList<PackingNoteItem>();
	
	/**
	 * Matched items added on the UI thread by handleScannedId and taken in order by
	 * ScanningThread; its monitor is also the wake-up signal for that thread.
	 */
	protected List<PackingNoteItem> scannedItems = new ArrayList<PackingNoteItem>();

	protected ReconnectThread scanReaderThread;

	protected ScanningThread scanningThread;

	protected ValidatingThread validatingThread;

	/**
	 * Single permit, held by enqueueItem around each add.
	 */
	protected Semaphore queueLock = new Semaphore(1);

	/**
	 * Searched by handleScannedId and replaced on every reloadLines.
	 */
	protected List<PackingNoteItem> packingNoteItems;

	/**
	 * Set once in initViews and used as the lower bound of the pending-scan query.
	 */
	private long startTime;

	/**
	 * Note numbers as strings, filled once by addNoteNumbers; both queries in loadPackingData use
	 * them as their key.
	 */
	List<String> noteNumbers = new ArrayList<String>();
	
	/**
	 * Assigned only in the reader type 4 branch of onStart, before initRfidReader registers
	 * readerListener, so the listener always has a target.
	 */
	private Handler handler;
	
	private RfidScanner rfidScanner;

	/**
	 * Does no tag work in the reader callback itself; each packet is wrapped as a Message and
	 * handled later by the handler's onMessage.
	 */
	private FrameDecoder readerListener = new FrameDecoder() {
		@Override
		protected void onParsedPacket(ParsedPacket packet) {
			final Message msg = Message.obtain();
			msg.obj = packet;
			handler.sendMessage(msg);
		}
	};


	private void addNoteNumbers() {
		for (DeliveryNote deliveryNote : deliveryNotes) {
			noteNumbers.add(String.valueOf(deliveryNote.getNoteNumber()));
		}
	}

	/**
	 * Builds the adapter on the first call and afterwards swaps in the new line list, so the
	 * ListView keeps one adapter.
	 */
	private void updateAdapter() {
		if(adapter == null) {
			adapter = new DeliveryNoteLineAdapter(getApplicationContext(), this, deliveryNoteLines);
			receivedProductsList.setAdapter(adapter);
		}else { 
			adapter.setLines(deliveryNoteLines);
			adapter.notifyDataSetChanged();
		}
	}

	private void checkPendingScans() {
		// Finds this customer's type-4 scans stamped since startTime. Those are the scans made in
		// this screen, since createScanTransaction uses the type from getScanType. If there are any,
		// ask whether to discard them; otherwise leave the screen.
		scanTransactions = DatabaseHelper.getInstance().getScanTransactionDbManager().
				getScanTransactionsForCustomerAndType(LinenAssistantApp.getLastCustomer(), 4,
						0, startTime);
		if(scanTransactions != null && !scanTransactions.isEmpty()) {
			showDiscardScansDialog();
		} else {
			finish();
		}
	}
	/**
	 * A failure is only logged, so onStart carries on without this reader path.
	 */
	private void initRfidReader() {
			try {
				reader = ReaderFactory.createReader();
				reader.setReaderCallback(readerListener);
			} catch (Exception e) {
				AppLog.logError(LOG_TAG, "", e);
			}
		}

	/**
	 * Finds the packing item by the scan's id code, sets its scanned flag and saves it. It returns
	 * null and writes nothing when no item has that code; onYes calls it with false to undo a
	 * scan.
	 */
	@Nullable
	private PackingNoteItem setItemScanned(ScanTransaction sc, boolean scanned) {
		final PackingNoteItem packingNoteItem = DatabaseHelper.getInstance().
				getPackingNoteItemDBManager().getPackingNoteItem(sc.getIdCode());
		if(packingNoteItem == null) {
			return null;
		}
		packingNoteItem.setScannedYN(scanned);
		DatabaseHelper.getInstance().getPackingNoteItemDBManager().updateScannedValue(packingNoteItem);
		return packingNoteItem;
	}

	/**
	 * Returns false only when it changed and saved the line's PDA count. It returns true when
	 * nothing changed because no line matches the item's note and product, or the count already
	 * equals the expected quantity on an increment. Example: expected 3 and scanned 3 returns
	 * true; expected 3 and scanned 2 saves 3 and returns false. A decrement applies whenever the
	 * line exists.
	 */
	private boolean updateLineQuantity(PackingNoteItem ppi, boolean increment) {
		final PackingNoteLine packingNoteLine = DatabaseHelper.getInstance().getPackingNoteLineDBManager().
				getPackingNoteLine(ppi.getNoteNumber(), ppi.getCustomerProduct());
		if(packingNoteLine != null) {
			if(increment && packingNoteLine.getExpectedQty() == packingNoteLine.getScannedQtyPDA()) {
				return true;
			}
			if(increment) {
				packingNoteLine.setScannedQtyPDA(packingNoteLine.getScannedQtyPDA() + 1);
			} else {
				packingNoteLine.setScannedQtyPDA(packingNoteLine.getScannedQtyPDA() - 1);
			}
			DatabaseHelper.getInstance().getPackingNoteLineDBManager().updateScannedQty(packingNoteLine);
			return false;
		}
		return true;
	}

	private void initViews() {

		deliveryNotes = LinenAssistantApp.getDeliveryNotes();

		startTime = System.currentTimeMillis();

		// addNoteNumbers iterates deliveryNotes before the null check below, so the app must
		// already hold a non-null list here.
		addNoteNumbers();

		final TextView noteNumberText = (TextView) findViewById(R.id.txtDeliveryNote);

		final TextView departmentText = (TextView) findViewById(R.id.txtDepartmentName);

		final TextView consumptionPointText = (TextView) findViewById(R.id.txtConsumptionPointName);

		progressBar = (ProgressBar) findViewById(R.id.receivedProductsProgressBar);
		progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textColorGreen), PorterDuff.Mode.MULTIPLY);
		percentageText = (TextView) findViewById(R.id.txtPercentage);
		receivedProductsList = (ListView) findViewById(R.id.listReceivedProducts);
		connectivityIndicator = findViewById(R.id.conectivityIndicator);
		// The indicator starts visible only for a multiread, non-ORCA50 reader with Bluetooth on;
		// pollReader toggles it afterwards.
		if(LinenAssistantApp.loadDevicePreferences().isMultiread() &&
				bluetoothAdapter.isEnabled() && LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50)) {
			connectivityIndicator.setVisibility(View.VISIBLE);
		} else {
			connectivityIndicator.setVisibility(View.INVISIBLE);
		}

		departmentText.setVisibility(View.VISIBLE);
		consumptionPointText.setVisibility(View.VISIBLE);

		// allSameDepartment and allSameConsumptionPoint read get(0), so they are only called when
		// there is more than one note.
		if (deliveryNotes != null && !deliveryNotes.isEmpty())
		{
			if (deliveryNotes.size() > 1 )
			{
				noteNumberText.setText(getString(R.string.txtMultipleDeliveryNotes));
				if (allSameDepartment())
				{
					departmentText.setText(deliveryNotes.get(0).getDepartmentName());
				}
				else
				{
					departmentText.setVisibility(View.GONE);
				}
				if (allSameConsumptionPoint())
				{
					consumptionPointText.setText(deliveryNotes.get(0).getConsumptionPointName());
				}
				else
				{
					consumptionPointText.setVisibility(View.GONE);
				}
			} else
			{
				noteNumberText.setText(String.valueOf(deliveryNotes.get(0).getNoteNumber()));
				departmentText.setText(deliveryNotes.get(0).getDepartmentName());
				consumptionPointText.setText(deliveryNotes.get(0).getConsumptionPointName());
			}
		}

		// Same reader condition as above, but with Bluetooth off, so the user is told to enable
		// it.
		if(LinenAssistantApp.loadDevicePreferences().isMultiread() &&
				!bluetoothAdapter.isEnabled() && LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50)) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgBluetooth), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Counts the notes whose consumption point name equals the first note's, the first included,
	 * and returns true only when the count equals the list size. Example: names A, A, B give 2 of
	 * 3, so false. Each name is compared with equals, so each must be non-null.
	 */
	private boolean allSameConsumptionPoint()
	{
		boolean sameConsumptionPoint = false;
		String consumptionPointName = deliveryNotes.get(0).getConsumptionPointName();
		int sameConsumPointCount = 0;

		for (DeliveryNote x : deliveryNotes)
		{
			sameConsumPointCount = (x.getConsumptionPointName().equals(consumptionPointName)) ? ++sameConsumPointCount : sameConsumPointCount;
		}

		if (sameConsumPointCount == deliveryNotes.size())
		{
			sameConsumptionPoint = true ;
		}
		return sameConsumptionPoint;
	}

	/**
	 * Same count-and-compare as allSameConsumptionPoint, applied to department names.
	 */
	private boolean allSameDepartment()
	{
		boolean sameDepartment = false;
		String departmentName = deliveryNotes.get(0).getDepartmentName();
		int sameDepartmentCount = 0;

		for (DeliveryNote x : deliveryNotes)
		{
			sameDepartmentCount = (x.getDepartmentName().equals(departmentName)) ? ++sameDepartmentCount : sameDepartmentCount;
		}

		if (sameDepartmentCount == deliveryNotes.size())
		{
			sameDepartment = true;
		}
		return sameDepartment;
	}

	/**
	 * Both lists are reloaded from the database, so changes saved by ValidatingThread show up on
	 * the next call.
	 */
	private void loadPackingData() {
		deliveryNoteLines = DatabaseHelper.getInstance().getPackingNoteLineDBManager().
				getDeliveryNoteLineList(noteNumbers);
		packingNoteItems =  DatabaseHelper.getInstance().getPackingNoteItemDBManager().
				retrievePackingNoteItems(noteNumbers);
	}

	/**
	 * Sums scanned and expected quantities over every line and shows the ratio as a whole
	 * percentage, or 0% when there are no lines.
	 */
	private void updateProgress() {
		double expectedQuantity = 0, scannedQuantity = 0;
		int percentage;
		if (deliveryNoteLines != null && deliveryNoteLines.size() >0)
		{
			for (DeliveryNoteLine item : deliveryNoteLines)
			{
				scannedQuantity += item.getScannedQty();
				expectedQuantity += item.getExceptedQty();						
			}

			// The cast truncates: 7 scanned of 9 expected gives 77.7, shown as 77%. With 0 of 0
			// the ratio is NaN and the int cast yields 0.
			percentage = (int) ((scannedQuantity/expectedQuantity) * 100);
			progressBar.setProgress(percentage);
			percentageText.setText( percentage + "%");
		} else {
			progressBar.setProgress(0);
			percentageText.setText( "0" + "%");
		}
	}

	@Override
	public void onYes() {
		try {
			// Undoes every pending scan in one database transaction. Each item is reset to
			// unscanned and its line count lowered; the scan record is deleted only when the line
			// was changed. An exception inside is logged and rethrown. The transaction then
			// rolls back, and finish is skipped.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), 
					new Callable<Void>() {

				public Void discardScanTransactions() {
					try {
						for(ScanTransaction st : scanTransactions) {
							final PackingNoteItem packingNoteItem = setItemScanned(st, false);
							if(packingNoteItem != null) {
								if(!updateLineQuantity(packingNoteItem, false)) {
									DatabaseHelper.getInstance().getScanTransactionDbManager().delete(st);
								}
							}
						}
						// Every exit path that leaves the screen calls this first: onYes, onNo and
						// the save menu item.
						TransactionUtil.updateLastScanTransactionNo();
						finish();
					} catch (Exception e) {
						AppLog.logError(LOG_TAG, "", e);
						throw new RuntimeException(e);
					}
					return null;
				}

				@Override
				public Void call() throws Exception {
					return discardScanTransactions();
				}
			});
		} catch (SQLException e) {
			AppLog.logError(LOG_TAG, e.getMessage(), e);
		}
		
		
	}

	/**
	 * Keeps the scans already written and closes the screen.
	 */
	@Override
	public void onNo() {
		TransactionUtil.updateLastScanTransactionNo();
		finish();
	}

	/**
	 * Touches views, so it must run on the UI thread; ValidatingThread posts it with
	 * runOnUiThread, and onResume calls it directly.
	 */
	protected void reloadLines() {
		loadPackingData();
		updateAdapter();
		updateProgress();
	}
	
	/**
	 * Null items are ignored. The item is added under the pendingItems monitor, and waiters on
	 * that monitor are woken.
	 */
	protected void enqueueItem(PackingNoteItem packingNoteItem) {
		if(packingNoteItem != null) {
			try {
				queueLock.acquire();
				synchronized (pendingItems) {
					pendingItems.add(packingNoteItem);
					pendingItems.notifyAll();
				}
			} catch (InterruptedException e) {
				AppLog.logError(LOG_TAG, e.getMessage(), e);
			} finally {
				queueLock.release();
			}
		}
	}
	
	/**
	 * Ids are processed only when LinenAssistantApp.hasIdCodeLength accepts their length. A
	 * matched item is handed to scannedItems; nothing is written to the database here.
	 */
	protected void handleScannedId(String scannedId) {

		if(LinenAssistantApp.hasIdCodeLength(scannedId.length()) ) {
			List<UHFTagFilter> tagFilters = LinenAssistantApp.getLastLoggedInWebUser().getUhfTagFilters();
			// With no filters the id is used unchanged. Otherwise the first filter whose prefix
			// the id starts with is applied, and later filters are not tried.
			if(tagFilters != null && tagFilters.size() > 0) {
				boolean filterFound = false;
				Iterator<UHFTagFilter> iterator = tagFilters.iterator();
				while(!filterFound && iterator.hasNext()) {
					final UHFTagFilter tagFilter = iterator.next();

					if(scannedId.startsWith(tagFilter.getScanPrefixFilter() )) {
						final String replacePrefix = tagFilter.getReplacePrefix();
						final String replaceWith = tagFilter.getReplaceWith();
						if(replacePrefix != null && replaceWith != null) {
							// replaceFirst treats replacePrefix as a regular expression and
							// replaces its first match anywhere in the id, not only at the start.
							scannedId = scannedId.replaceFirst(
									replacePrefix, 
									replaceWith);
						}
						filterFound = true;
					}
				}
				// An id that matches none of the filters is dropped.
				if(!filterFound) return;
			}
			boolean found = false;
			PackingNoteItem packingNoteItem = null;
			// Linear search over the items loaded for the selected notes. packingNoteItems stays
			// null until reloadLines has run in onResume.
			Iterator<PackingNoteItem> iterator = packingNoteItems.iterator();
			while(!found && iterator.hasNext()) {
				final PackingNoteItem tag = iterator.next();
				if (tag.getIdCode().equals(scannedId))
				{
					found = true;
					packingNoteItem = tag;
				}
			}
			if(found) {
				synchronized (scannedItems) {
					scannedItems.add(packingNoteItem);
					// The beep for this read happens after this call, so lastSoundMillis still
					// holds the previous beep. Example: last beep at 1000 and this read at 1300
					// gives 300, so there is no notify, and the thread picks the item up when its
					// 500 ms wait ends.
					if(System.currentTimeMillis() - lastSoundMillis > 500) {
						scannedItems.notifyAll();
					}
				}
			}
		}
	}
	
	/**
	 * The user's answer comes back through onYes or onNo.
	 */
	protected void showDiscardScansDialog() {
		android.app.FragmentManager fm = getFragmentManager();
		final YesNoDialog dialog = new YesNoDialog();
		final Bundle args = new Bundle();
		args.putString("PARAM_TITLE", getString(R.string.titleWarning));
		args.putString("PARAM_MESSAGE", getString(R.string.msgDiscardScans));
		args.putString("PARAM_SECOND_BTN_MSG", getString(R.string.btnNo));
		dialog.setArguments(args);
		dialog.show(fm, "");
	}

	/**
	 * Stamps the current time and the type from getScanType, so checkPendingScans, which queries
	 * type 4 since startTime, finds this record. No consumption point is set.
	 */
	protected void createScanTransaction(PackingNoteItem item) {
		final ScanTransaction st = new ScanTransaction();
		st.setIdCode(item.getIdCode());
		st.setConsumptionPoint(null);
		st.setCustomer(LinenAssistantApp.getLastCustomer());
		st.setTransactionType((short)getScanType());
		st.setScanTimestamp(System.currentTimeMillis());
		st.setCustomerProductId(item.getCustomerProduct().getCustomerProductId());
		DatabaseHelper.getInstance().getScanTransactionDbManager().create(st);
	}
	
	/**
	 * Each call flips the indicator between visible and invisible, so repeated calls make it
	 * blink; indicatorVisible holds the state to show next.
	 */
	@Override
	protected void pollReader() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(indicatorVisible) {
					connectivityIndicator.setVisibility(View.VISIBLE);
					indicatorVisible = false;
				} else {
					connectivityIndicator.setVisibility(View.INVISIBLE);
					indicatorVisible = true;
				}
			}
		});
		
	}
	
	/**
	 * Pauses scanning and sends a start then a stop command on the UI thread; onReady clears the
	 * pause.
	 */
	@Override
	protected void onConnected() {
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				scanPaused = true;
				connectivityIndicator.setVisibility(View.VISIBLE);
				sendStartCommand();
				sendStopCommand();
			}
		});
	}
	
	@Override
	protected void onReady() {
		scanPaused = false;
	}
	
	/**
	 * Routes three message kinds: a ParsedPacket in obj, what 1 which wakes threads waiting on
	 * lock, and what 2 carrying a String.
	 */
	protected WeakHandler createReaderHandler() {

		return new WeakHandler<ScanReceivedProductsActivity>(this) {
			// Reads for which isTagKnown returns true are skipped entirely, with no matching and
			// no beep. Other ids are matched, may beep, and are then passed to addTag.
			private void handleScan(String scannedId) {
					if(!isTagKnown(scannedId)) {
						handleScannedId(scannedId);
						// Limits beeps to one per 100 ms. lastSoundMillis is also read by
						// handleScannedId for its 500 ms wake-up check.
						if(LinenAssistantApp.loadDevicePreferences().isSoundNotification() && System.currentTimeMillis() - lastSoundMillis > 100) {
							playBeep();
							lastSoundMillis = System.currentTimeMillis();
						}
						addTag(scannedId);
					}				
			}
			
			@Override
			public void onMessage(Message msg, ScanReceivedProductsActivity activity) {
				if(msg.obj instanceof ParsedPacket) {
					ParsedPacket pp = (ParsedPacket) msg.obj;
					// All whitespace is removed from the packet value before matching against item
					// id codes.
					final String scannedId = pp.value.replaceAll("\\s+", "");
					handleScan(scannedId);
				} else {
					switch (msg.what) {
					case 1:
						System.err.println("STATE CHANGED");
						synchronized (lock) {
							lock.notifyAll();
						}
						break;

					case 2:
						final String data = (String) msg.obj;
						// Only strings starting with "EPC:" are treated as tag reads; other data
						// is ignored.
						if(data != null && data.startsWith("EPC:")) {
							final String scannedId = parseTagValue(data);
							handleScan(scannedId);
						}
						break;
					default:
						break;
					}
				}
			}
		};
	}
	
/**
 * Must stay equal to the literal 4 that checkPendingScans queries, or the discard prompt would
 * miss this screen's scans.
 */
public int getScanType() {
	return 4;
}

/**
 * Replaces the default back behavior; the screen closes only through finish in checkPendingScans,
 * onYes or onNo.
 */
@Override
public void onBackPressed() {
	checkPendingScans();
}

/**
 * initViews runs here, so startTime is the time the screen was created, not resumed.
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_scan_received_products);

	initViews();

}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.activity_scan_received_products_menu, menu);
	return super.onCreateOptionsMenu(menu);
}

@Override
protected void onDestroy() {
	super.onDestroy();
	unregisterDeviceReceiver();
}


@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	
			// Leaves without the discard prompt, so every scan made here stays saved.
			case R.id.action_saveScan: {
				TransactionUtil.updateLastScanTransactionNo();
				finish();
			}
			return true;

	default:
		return super.onOptionsItemSelected(item);
	}
}

/**
 * Clears the stopping flag set in onStop and reloads the lines from the database each time the
 * screen returns.
 */
@Override
protected void onResume() {
	super.onResume();
	LinenAssistantApp.setReaderStopping(false);

	reloadLines();
}

@Override
public void onStart() {
	super.onStart();

	// Reader setup runs only when a non-blank Bluetooth address is saved or the reader type is
	// ORCA50.
	if((LinenAssistantApp.loadDevicePreferences().getBlueToothDeviceAddress() != null && 
			!LinenAssistantApp.loadDevicePreferences().getBlueToothDeviceAddress().trim().equals(""))
			|| LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() == UhfTagReaderType.toCode(UhfTagReaderType.ORCA50)) {
		switch (LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType()) {
		case 0:
		case 1:
		case 2:
			BluetoothConnection2 connection = getConnection();
			connection.sendCommand(new InitCommand());
			connection.connect();
			rfidScanner = new RfidScanner();
			rfidScanner.setReader(getConnection());
			rfidScanner.setHandler(createReaderHandler());
			rfidScanner.setEnabled(true);
			// falls through: reader types 0-2 also attach the reader
		case 3:
			attachReader();
			break;

		// Type 4 uses a port opened by openOrcaPort, and its reads arrive through readerListener
		// instead of the Bluetooth connection.
		case 4:
			handler = createReaderHandler();
			openOrcaPort();
			initRfidReader();
			break;
		default:
			break;
		} 
		// Drops items left from an earlier start before any new worker thread runs.
		pendingItems.clear();
		if(LinenAssistantApp.loadDevicePreferences().isMultiread()) {
			if(usesLegacyUhf() && bluetoothAdapter.isEnabled()) {
				connectSavedDevice();
				new ConnectTask().execute();
			}else if(LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() == UhfTagReaderType.toCode(UhfTagReaderType.EMRKP00603)) {
				scanReaderThread = new ReconnectThread(LOG_TAG);
				scanReaderThread.start();
			}
		}
		// The scanning thread gets maximum priority so reads move quickly, and the validating
		// thread, which does the database work, gets minimum priority.
		if(LinenAssistantApp.loadDevicePreferences().isMultiread()) {
			validatingThread = new ValidatingThread();
			validatingThread.setPriority(Thread.MIN_PRIORITY);
			validatingThread.start();
			scanningThread = new ScanningThread();
			scanningThread.setPriority(Thread.MAX_PRIORITY);
			scanningThread.start();
		}
	}


}

/**
 * Before joining, each thread's stop flag is set and its monitor notified, so a waiting thread
 * wakes and sees the flag. These joins block the UI thread until the threads have drained their
 * queues.
 */
@Override
public void onStop() {
	LinenAssistantApp.setReaderStopping(true);
	if(LinenAssistantApp.loadDevicePreferences().isMultiread()) {
		if(rfidScanner != null) {
			rfidScanner.setEnabled(false);
		}
		if(DeviceConnection.isConnected()) {
			unregisterDeviceReceiver();
		}
		if (scanReaderThread != null){
			scanReaderThread.setStopRequested(true);
			synchronized (lock) {
				lock.notifyAll();
			}
			try {
				scanReaderThread.join();
			} catch (InterruptedException e) {
				AppLog.logError(LOG_TAG, e.getMessage(), e);
			}
			scanReaderThread = null;
		}
		// ScanningThread is stopped before ValidatingThread. It keeps looping until scannedItems
		// is empty, and ValidatingThread then processes everything handed over before it exits
		// too.
		if(scanningThread != null) {
			scanningThread.setStopRequested(true);
			try {
				synchronized (scannedItems) {
					scannedItems.notifyAll();
				}
				scanningThread.join();
			} catch (InterruptedException e) {
			}
			scanningThread = null;
		}
		if(validatingThread != null) {
			validatingThread.setStopRequested(true);
			try {
				synchronized (pendingItems) {
					pendingItems.notifyAll();
				}
				validatingThread.join();
			} catch (InterruptedException e) {
			}
			validatingThread = null;
		}
		// These run after the joins, so no worker thread still touches the lists.
		scannedItems.clear();
		pendingItems.clear();
		tagData.clear();
		
		// Non-ORCA50 readers are cleared when connected, and disconnected on a separate thread
		// while still connecting.
		if(LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50)) {
			if (getConnection().getState() == BluetoothConnection2.ConnectionState.CONNECTED){
				clearDevice();
			} else if (getConnection().getState() == BluetoothConnection2.ConnectionState.CONNECTING){
				DisconnectThread dt = new DisconnectThread();
				dt.start();
			}
		}
	}
	super.onStop();
}

/**
 * Moves items one at a time from scannedItems to pendingItems. It waits at most 500 ms when the
 * list is empty, so it also polls when no notify arrives.
 */
public class ScanningThread extends Thread {
	protected boolean stopRequested;
	
	public ScanningThread() {
		super("SCANNING THREAD");
	}
	
	public void setStopRequested(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}
	
	@Override
	public void run() {
		boolean hasItems = false;
		while(true) {
			synchronized (scannedItems) {
				hasItems = scannedItems.size() > 0;
				if(hasItems) {
					// Locks pendingItems inside the scannedItems monitor, in that order. The
					// handover therefore waits while ValidatingThread holds pendingItems during
					// its transaction.
					enqueueItem(scannedItems.get(0));
					scannedItems.remove(0);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							scanPaused = false;
						}
					});
				} else {
					try {
						scannedItems.wait(500);
					} catch (InterruptedException e) {
						AppLog.logError(LOG_TAG, e.getMessage(), e);
					}
				}
			}
			// Exits only when a stop is requested and the list is empty, so remaining items are
			// still handed over.
			if(stopRequested && scannedItems.isEmpty())	break;
		}
	}
}
/**
 * Applies pending items to the database in batches, one transaction per batch.
 */
public class ValidatingThread extends Thread {
	protected boolean stopRequested;

	public ValidatingThread() {
		super("VALIDATE AND PROCESS THREAD");
	}
	
	/**
	 * Only an item whose line count was actually raised is marked scanned and gets a scan record.
	 * Example: on a line with expected 5 and scanned 5, the item is dropped without any record.
	 * The item's own scanned flag is not checked.
	 */
	protected void validateItem(PackingNoteItem item) {
		if(!updateLineQuantity(item, true)) {
			item.setScannedYN(true);
			DatabaseHelper.getInstance().getPackingNoteItemDBManager().updateScannedValue(item);
			createScanTransaction(item);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					reloadLines();
				}
			});
		}
	}
	
	public void setStopRequested(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}

	@Override
	public void run() {
		try {
			boolean hasPendingItems;
			while(true) {
				// Reads the size without the lock and sleeps 100 ms when empty, then enters the
				// transaction whether or not items arrived.
				hasPendingItems = pendingItems.size() > 0;
				if(!hasPendingItems) {
					Thread.sleep(100);
				}
				// Holding the pendingItems monitor for the whole transaction keeps enqueueItem
				// from adding while the batch is drained.
				synchronized (pendingItems) {
					try {
						TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), 
								new Callable<Void>() {

									public Void processPendingItems() {
										while(pendingItems.size() > 0) {
											validateItem(pendingItems.get(0));
											pendingItems.remove(0);
										}
										return null;
									}

									@Override
									public Void call() throws Exception {
										return processPendingItems();
									}
								}
						);
					} catch (SQLException e) {
						AppLog.logError(LOG_TAG, e.getMessage(), e);
					}
				}
				// An InterruptedException from the sleep leaves the loop through the outer catch
				// and ends the thread.
				if(stopRequested && pendingItems.isEmpty()) break;
			}
		} catch (InterruptedException e) {
			AppLog.logError(LOG_TAG, "Validate and process thread interrupted", e);
		}
	}
}
}
