/*
 * Reads tag codes from the UHF or Bluetooth reader chosen in settings and turns them into scan and
 * count transactions in the database. Codes arrive through the reader handler or onTagsReceived,
 * and both paths pass through queueScannedTag into pendingScans, whose monitor guards the list and
 * carries the wait/notify signals. ScanningThread hands each pending code to the onScanValidated
 * hook, and ValidateThread saves transactionQueue through saveTransaction inside one database
 * transaction per pass. onStart wires the reader and, in multiread mode, starts both threads;
 * onStop stops, wakes and joins them in turn, then clears the shared lists.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity.UhfTagReaderType;
import abs.la.activity.stockcount.ProductsStockCountActivity;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CountTransaction;
import abs.la.dao.CustomerProduct;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.dao.ScanTransaction;
import abs.la.dao.UHFTagFilter;
import abs.la.db.DatabaseHelper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

/**
 * Tags flow from the reader into pendingScans via queueScannedTag. ScanningThread hands them to
 * onScanValidated one at a time, and ValidateThread writes transactionQueue to the database.
 */
public class ScanActivity2 extends BluetoothDeviceActivity {

	/**
	 * Static, so it is shared by every instance; while true, pollReader changes no views and the
	 * handler drops "EPC:" messages, though ParsedPacket messages are still handled.
	 */
	public static boolean paused;
	protected ConsumptionPoint consumptionPoint;
	protected ReplenishmentSchedule replenishmentSchedule;
	/**
	 * Set on every received code; scanOne hands out pending codes only after more than 1000 ms
	 * pass with no new code.
	 */
	protected long lastScanTime = 0;
	/**
	 * Limits beeps to one per 100 ms; queueScannedTag also notifies the scanning thread only when
	 * more than 500 ms have passed since the last beep.
	 */
	protected long lastSoundTime = 0;
	protected List<String> pendingScans = new ArrayList<String>();
	protected int scanCount = 0;
	/**
	 * Set by queueScannedTag outside the products activity and cleared on the UI thread by scanOne
	 * once pendingScans is empty, so refreshProductList runs once per burst.
	 */
	protected boolean needsRefresh = false;
	/**
	 * ValidateThread takes entries from the head under this list's monitor and removes each one
	 * only after saveTransaction returns for it.
	 */
	protected List<ScanTransaction> transactionQueue = new ArrayList<ScanTransaction>();
	/**
	 * One permit, held by scanOne around each onScanValidated call.
	 */
	protected Semaphore queueLock = new Semaphore(1);
	protected TextView statusText;
	protected TextView countText;

	/**
	 * -1 means not yet set; saveTransaction records the time of the first scan that updates an
	 * existing scan transaction.
	 */
	protected long firstScanTime = -1;
	protected View connectionView;

	/**
	 * Flipped on each pollReader call, so the connecting status alternates between shown and
	 * hidden.
	 */
	protected boolean connecting = false;
	protected RfidScanner readerController;
	protected ReconnectThread reconnectThread;
	protected ValidateThread validateThread;

	protected ScanningThread scanningThread;
	/**
	 * Assigned in onStart only for reader type 4; readerCallback posts parsed packets to it.
	 */
	protected Handler scanHandler;

	private static final String TAG = ScanActivity2.class.getName();

	/**
	 * Hook called from onResume and, through the UI thread, from scanOne; empty here.
	 */
	protected void refreshProductList() {
	}

	private boolean isStockCountActivity() {
		return this instanceof ProductsStockCountActivity;
	}

	private boolean isProductsActivity() {
		return this instanceof LaundryScanningItemsGenericActivity;
	}

	/**
	 * A ParsedPacket message has its whitespace stripped before handling; otherwise what 1 wakes
	 * threads waiting on lock, and what 2 carries a string that is used only when it starts with
	 * "EPC:" and paused is false.
	 */
	protected WeakHandler createReaderHandler() {
		return new WeakHandler<ScanActivity2>(this) {

			// Skips codes that isTagKnown reports; addTag records the code even when
			// queueScannedTag rejected it, so a rejected code is not offered again.
			private void handleScanned(String epc) {
				if (!isTagKnown(epc)) {
					lastScanTime = System.currentTimeMillis();

					queueScannedTag(epc);

					if (LinenAssistantApp.getSettings().isSoundNotification() && System.currentTimeMillis() - lastSoundTime > 100) {
						playBeep();
						lastSoundTime = System.currentTimeMillis();
					}
					addTag(epc);
				}
			}

			@Override
			public void onMessage(Message msg, ScanActivity2 subject) {
				if (msg.obj instanceof ParsedPacket) {
					ParsedPacket packet = (ParsedPacket) msg.obj;
					lastScanTime = System.currentTimeMillis();
					// Bỏ hết các kí tự khoảng trắng trong mã nhận được rồi đẩy xuống
					String idcode = packet.value.replaceAll("\\s+", "");
					handleScanned(idcode);
				} else {
					switch (msg.what) {
					case 1:
						System.err.println("STATE CHANGED");
						synchronized (lock) {
							lock.notifyAll();
						}
						break;
					case 2:
						String epc = (String) msg.obj;
						if (epc != null) {
							if (!paused && epc.startsWith("EPC:")) {
								handleScanned(parseTagValue(epc));
							}
						}
						break;
					}
				}
			}
		};
	}

	/**
	 * A code is dropped unless its length passes hasIdCodeLength and it is all upper-case
	 * alphanumeric. With filters, the first filter whose scan prefix matches wins, and its replace
	 * prefix, used as a regex, is replaced once; if no filter matches, the code is dropped.
	 * Example: prefix "AB", replace "AB", with "X" turns "AB12" into "X12". With no filters, the
	 * code is kept as is.
	 */
	protected void queueScannedTag(String epc) {
		if (LinenAssistantApp.hasIdCodeLength(epc.length()) && CommonUtils.isUpperCaseAlphanumeric(epc)) // Check so luong ky tự giống loginuser và check xem có chứa ky tự đặc biệt
																								// không
		{
			String correctedIdCode = epc;
			List<UHFTagFilter> uhfTagFilters = LinenAssistantApp.getLastLoggedInWebUser().getUhfTagFilters();
			if (uhfTagFilters != null && uhfTagFilters.size() > 0) {
				boolean skipScan = true;
				Iterator<UHFTagFilter> iterator = uhfTagFilters.iterator();
				while (skipScan && iterator.hasNext()) {
					UHFTagFilter uhfTagFilter = iterator.next();
					String replace = uhfTagFilter.getReplacePrefix();
					String replaceWith = uhfTagFilter.getReplaceWith();
					if (correctedIdCode.startsWith(uhfTagFilter.getScanPrefixFilter())) {
						if (replace != null && replaceWith != null) {
							correctedIdCode = correctedIdCode.replaceFirst(replace, replaceWith);
						}
						skipScan = false;
					}
				}
				if (skipScan) {
					return;
				}
			}
			// Adding and notifying happen under the list's monitor; when no notify is sent, the
			// scanning thread still sees the code when its 1000 ms wait times out.
			synchronized (pendingScans) {
				pendingScans.add(correctedIdCode);
				runOnUiThread(new Runnable() {

					public void run() {
						statusText.setText(getString(R.string.lblReading));
						statusText.setVisibility(View.VISIBLE);
					}
				});
				if (System.currentTimeMillis() - lastSoundTime > 500) {
					pendingScans.notifyAll();
				}
			}
			// Makes scanOne call refreshProductList once the pending list has drained.
			if (!isProductsActivity())
				this.needsRefresh = true;
			// Counts every accepted code, including repeats, because nothing here deduplicates.
			scanCount++;
			runOnUiThread(new Runnable() {

				public void run() {
					countText.setText(String.valueOf(scanCount));
				}
			});
		}
	}

	/**
	 * Without addFound, only the first product with a negative id moves to the end. With addFound,
	 * the sort is by count timestamp, then size sequence number, both compared as numbers.
	 */
	protected void sortProducts(List<CustomerProduct> products, boolean addFound) {
		if (products != null) {
			if (!addFound) {
				for (int i = 0; i < products.size(); i++) {
					if (products.get(i).getCustomerProductId() < 0) {
						CustomerProduct product = products.get(i);
						products.remove(i);
						products.add(product);
						break;
					}
				}
			} else {
				// The raw Comparator casts both elements, so the list must hold only
				// CustomerProduct objects; with equal timestamps, size sequence numbers 1 and 2
				// place the number 1 first.
				Collections.sort(products, new Comparator() {

					public int compare(Object object1, Object object2) {
						CustomerProduct dto1 = (CustomerProduct) object1;
						CustomerProduct dto2 = (CustomerProduct) object2;
						int result = Long.compare(dto1.getCountTimestamp(), dto2.getCountTimestamp());
						return result != 0 ? result : Long.compare(dto1.getSizeSequenceNr(), dto2.getSizeSequenceNr());
					}
				});
			}
		}
	}

	/**
	 * Hook run by ScanningThread while it holds the pendingScans monitor and, from scanOne,
	 * queueLock; empty here.
	 */
	protected void onScanValidated(String epc) {
	}

	/**
	 * Null entries are skipped, and the tagData map keyed by EPC lets each EPC through once until
	 * onStop clears it; the EPC is stored even if queueScannedTag rejects it.
	 */
	@Override
	protected void onTagsReceived(TagData[] tagData) {
		for (TagData tData : tagData) {
			if (tData != null) {
				String epc = tData.getEpc();
				if (!this.tagData.containsKey(epc)) {
					String key = tData.getEpc();

					queueScannedTag(epc);

					if (LinenAssistantApp.getSettings().isSoundNotification() && System.currentTimeMillis() - lastSoundTime > 100) {
						playBeep();
						lastSoundTime = System.currentTimeMillis();
					}
					this.tagData.put(key, key);
				}
			}
		}
	}

	/**
	 * If creating the reader fails, the error is logged and the callback is not installed.
	 */
	protected void attachUhfModule() {
		try {
			reader = ReaderFactory.createReader();
			reader.setReaderCallback(readerCallback);
		} catch (Exception ex) {
			AppLog.logError(TAG, "", ex);
		}
	}

	@Override
	protected void pollReader() {
		// Called repeatedly, this alternates between showing the connection view with "connecting"
		// and hiding both; the first call hides them because connecting starts false.
		runOnUiThread(new Runnable() {

			public void run() {
				if (!paused) {
					if (connecting) {
						connectionView.setVisibility(View.VISIBLE);
						statusText.setText(getResources().getString(R.string.lblConnecting));
						statusText.setVisibility(View.VISIBLE);
						connecting = false;
					} else {
						connectionView.setVisibility(View.GONE);
						statusText.setVisibility(View.INVISIBLE);
						connecting = true;
					}
				}
			}
		});
	}

	public class ValidateThread extends Thread {

		private boolean stopRequested;

		public ValidateThread() {
			super("VALIDATE AND PROCESS THREAD");
		}

		/**
		 * Stores or updates the scan transaction, then creates or increments the matching count
		 * transaction. Outside LaundryScanningItemsGenericActivity, a product whose on-site inventory flag is "N"
		 * gets no count transaction.
		 */
		private void saveTransaction(ScanTransaction transaction) throws SQLException {
			/*
			 * If a transaction is present for this barcode, update it, otherwise create a new entry
			 */
			boolean alreadyScanned = true;
			// A new id code creates the scan transaction and marks alreadyScanned false; a known
			// one is updated with the last customer, the consumption point and the current time.
			if (DatabaseHelper.getInstance().getScanTransactionDbManager().getScanTransaction(transaction.getIdCode()) == null) {
				DatabaseHelper.getInstance().getScanTransactionDbManager().create(transaction);
				alreadyScanned = false;
			} else {
				if (firstScanTime == -1) {
					firstScanTime = System.currentTimeMillis();
				}
				DatabaseHelper.getInstance().getScanTransactionDbManager().updateScanTransaction(transaction, LinenAssistantApp.getLastCustomer(),
						consumptionPoint, System.currentTimeMillis());
			}
			CustomerProduct dummy = new CustomerProduct();
			dummy.setCustomerProductId(transaction.getCustomerProductId());
			CountTransaction countTransaction = null;
			// The products activity looks up the count by customer, product and scan type; other
			// screens first refresh dummy from the database to read its flags, then include the
			// consumption point in the lookup.
			if (isProductsActivity())
				countTransaction = DatabaseHelper.getInstance().getCountTransactionDbManager()
						.getCountTransaction(LinenAssistantApp.getLastCustomer(), dummy, getScanType());
			else {
				DatabaseHelper.getInstance().getCustomerProductDbManager().refresh(dummy);
				countTransaction = DatabaseHelper.getInstance().getCountTransactionDbManager()
						.getCountTransaction(LinenAssistantApp.getLastCustomer(), consumptionPoint, dummy, getScanType());
				// Returning here leaves the scan transaction saved but creates or increments no
				// count transaction.
				if ("N".equals(dummy.isOnSiteInventory())) {
					return;
				}
			}
			if (countTransaction == null) {
				CountTransaction ct = new CountTransaction();
				ct.setCustomer(LinenAssistantApp.getLastCustomer());
				ct.setConsumptionPoint(consumptionPoint);
				ct.setCustomerProductId(transaction.getCustomerProductId());
				// The scanned quantity is set to 1 only for the products activity or a uniquely
				// coded product; otherwise it stays at its default.
				if (isProductsActivity() || "Y".equals(dummy.isUniquelyCodedYN()))
					ct.setScannedQuantity(1L);
				ct.setTransactionTimestamp(System.currentTimeMillis());
				// Stock counts are type 2, export status 0, dated to the start of the selected
				// day; other counts use getScanType() and export status 1.
				if (isStockCountActivity()) {
					ct.setTransactionType((short) 2);
					ct.setRequestedDelDate(CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate().getTime()));
					ct.setExportStatus(0);
				} else {
					ct.setTransactionType((short) getScanType());
					ct.setExportStatus(1);
				}
				DatabaseHelper.getInstance().getCountTransactionDbManager().create(ct);
			} else {
				// && binds before ||: the products activity increments only for a new id code, and
				// other screens increment only for uniquely coded products. For example, a
				// repeated code in the products activity adds nothing.
				if (isProductsActivity() && !alreadyScanned || !isProductsActivity() && "Y".equals(dummy.isUniquelyCodedYN())) {
					DatabaseHelper.getInstance().getCountTransactionDbManager()
							.increaseScannedCountTransaction(countTransaction, System.currentTimeMillis());
				}
			}
		}

		public void setStopRequested(boolean stopRequested) {
			this.stopRequested = stopRequested;
		}

		/**
		 * stopRequested is set by onStop to ask for exit. The loop ends only when it is set and the
		 * queue is empty.
		 */
		public void run() {
			// Each pass sleeps 100 ms if the queue is empty, then drains it in one
			// callInTransaction under the queue's monitor. SQLException is logged and the loop
			// goes on, while an interrupt during sleep ends the thread.
			try {
				while (true) {
					if (transactionQueue.isEmpty()) {
						sleep(100);
					}
					synchronized (transactionQueue) {
						try {
							TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {

								public Void processQueue() throws SQLException {
									while (transactionQueue.size() > 0) {
										saveTransaction(transactionQueue.get(0));
										transactionQueue.remove(0);
									}
									return null;
								}

								@Override
								public Void call() throws SQLException {
									return processQueue();
								}
							});
						} catch (SQLException e) {
							AppLog.logError(TAG, "", e);
						}
					}
					if (stopRequested && transactionQueue.isEmpty()) {
						break;
					}
				}
			} catch (InterruptedException e) {
				AppLog.logError(TAG, "Validate and process thread interrupted", e);
			}
		}
	}

	public class ScanningThread extends Thread {

		private boolean stopRequested;

		public ScanningThread() {
			super("SCANNING THREAD");
		}

		private void refreshCountText() {
			// Clears scanPaused and shows the processing label; it changes views, so it is only
			// posted with runOnUiThread.
			scanPaused = false;
			statusText.setText(getResources().getString(R.string.lblProcessing));
			statusText.setVisibility(View.VISIBLE);
		}

		private void updateCountVisibility() {
			statusText.setVisibility(scanPaused ? View.VISIBLE : View.INVISIBLE);
		}

		/**
		 * Runs with the pendingScans monitor held by run. For example, with a code queued at t=0
		 * and none after, a check at 600 ms waits and one at 1100 ms takes the head. If
		 * onScanValidated throws, the head is not removed and is retried on the next pass.
		 */
		private void scanOne() {
			if (pendingScans.size() > 0 && System.currentTimeMillis() - lastScanTime > 1000) {
				try {
					queueLock.acquire();
					onScanValidated(pendingScans.get(0));
					pendingScans.remove(0);
				} catch (Exception ex) {
					AppLog.logError(TAG, "", ex);
				} finally {
					queueLock.release();
				}
				runOnUiThread(new Runnable() {

					public void run() {
						refreshCountText();
					}
				});
			} else {
				try {
					// Once the list is empty, the UI thread refreshes the product list if needed
					// and updates the status visibility.
					if (pendingScans.size() == 0) {
						runOnUiThread(new Runnable() {

							public void run() {
								if (needsRefresh) {
									needsRefresh = false;
									refreshProductList();
								}
								updateCountVisibility();
							}
						});
					}
					// Releases the monitor for up to 1000 ms so queueScannedTag can add scans.
					pendingScans.wait(1000);
				} catch (InterruptedException e) {
					AppLog.logError(TAG, "", e);
				}
			}
		}

		/**
		 * Used by the products activity: there is no 1000 ms quiet period and no queueLock, so the
		 * head is handed on at once, and an empty list waits up to 500 ms. The parameter is the
		 * same list that run passes in.
		 */
		private void scanList(List<String> pendingScans) {
			if (pendingScans.size() > 0) {
				onScanValidated(pendingScans.get(0));
				pendingScans.remove(0);
				runOnUiThread(new Runnable() {

					public void run() {
						refreshCountText();
					}
				});
			} else {
				try {
					if (pendingScans.size() == 0) {
						runOnUiThread(new Runnable() {

							public void run() {
								updateCountVisibility();
							}
						});
					}
					pendingScans.wait(500);
				} catch (InterruptedException e) {
					AppLog.logError(TAG, e.getMessage(), e);
				}
			}
		}

		public void setStopRequested(boolean stopRequested) {
			this.stopRequested = stopRequested;
		}

		/**
		 * The monitor is taken again on every iteration, and after a stop request the loop
		 * continues until pendingScans is empty, so every queued code reaches onScanValidated
		 * before the thread ends.
		 */
		public void run() {
			do {
				synchronized (pendingScans) {
					if (isProductsActivity())
						scanList(pendingScans);
					else
						scanOne();
				}
			} while (!stopRequested || !pendingScans.isEmpty());
		}
	}

	@Override
	protected void onConnected() {
		// On the UI thread, sets scanPaused, shows the connected status, then sends the start
		// command followed by the stop command.
		runOnUiThread(new Runnable() {
			public void run() {
				scanPaused = true;
				connectionView.setVisibility(View.VISIBLE);
				statusText.setText(getResources().getString(R.string.lblConnected));
				statusText.setVisibility(View.VISIBLE);
				sendStartCommand();
				sendStopCommand();
			}
		});
	}

	@Override
	protected void onReady() {
		runOnUiThread(new Runnable() {
			public void run() {
				scanPaused = false;
			}
		});
	}

	/**
	 * Default scan type, used both for count lookups and as the type of new non-stock count
	 * transactions; subclasses override it.
	 */
	protected int getScanType() {
		return 0;
	}

	protected void onCreate(Bundle state) {
		super.onCreate(state);
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterDeviceReceiver();
	}

	/**
	 * Forwards parsed packets to scanHandler, which onStart sets before attachUhfModule
	 * installs this callback.
	 */
	private FrameDecoder readerCallback = new FrameDecoder() {

		@Override
		protected void onParsedPacket(ParsedPacket packet) {
			// what stays 0 and obj is a ParsedPacket, so the handler takes its packet branch by
			// type check.
			Message m = Message.obtain();
			m.obj = packet;
			scanHandler.sendMessage(m);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the stopping flag that onStop sets.
		LinenAssistantApp.setReaderStopping(false);
		refreshProductList();
	}

	public void onStart() {
		super.onStart();
		// && binds before ||: readers start when an address is set or the type is ORCA50 outside
		// stock counting, or whenever stock-count scanning is enabled. For example, a stock-count
		// screen with an address but that setting off starts nothing.
		if (((LinenAssistantApp.getSettings().getBlueToothDeviceAddress() != null && !LinenAssistantApp.getSettings().getBlueToothDeviceAddress().trim().equals(""))
				|| LinenAssistantApp.getSettings().getUhfTagReaderType() == UhfTagReaderType.toCode(UhfTagReaderType.ORCA50))
				&& !isStockCountActivity() || LinenAssistantApp.getSettings().isStockCountScan()) {
			// Types 0 to 2 connect over Bluetooth, send the init command and set up RfidScanner
			// with a new handler, then fall into attachReader. Type 3 only attaches. Type 4 sets
			// scanHandler before attachUhfModule installs the callback that uses it.
			switch (LinenAssistantApp.getSettings().getUhfTagReaderType()) {
			case 0:
			case 1:
			case 2:
				BluetoothConnection2 connection = getConnection();
				connection.sendCommand(new InitCommand());
				connection.connect();
				readerController = new RfidScanner();
				readerController.setReader(getConnection());
				readerController.setHandler(createReaderHandler());
				readerController.setEnabled(true);
				// falls through: these readers are attached as well
			case 3:
				attachReader();
				break;
			case 4:
				scanHandler = createReaderHandler();
				openOrcaPort();
				attachUhfModule();
				break;
			default:
				break;
			}
			// Discards leftover transactions before the threads start.
			transactionQueue.clear();

			if (LinenAssistantApp.getSettings().isMultiread()) {
				// The legacy path connects the saved device and runs ConnectTask; the EMRKP00603
				// type instead starts a ReconnectThread.
				if (usesLegacyUhf() && bluetoothAdapter.isEnabled()) {
					connectSavedDevice();
					ConnectTask task = new ConnectTask();
					task.execute();
				} else if (LinenAssistantApp.getSettings().getUhfTagReaderType() == UhfTagReaderType.toCode(UhfTagReaderType.EMRKP00603)) {
					this.reconnectThread = new ReconnectThread(TAG);
					this.reconnectThread.start();
				}
			}
			if (LinenAssistantApp.getSettings().isMultiread()) {
				// validateThread holds the database writer at lowest priority; scanningThread, which
				// feeds it, runs at highest.
				this.validateThread = new ValidateThread();
				this.validateThread.setPriority(Thread.MIN_PRIORITY);
				this.validateThread.start();
				this.scanningThread = new ScanningThread();
				this.scanningThread.setPriority(Thread.MAX_PRIORITY);
				this.scanningThread.start();
			}
		}
	}

	/**
	 * In multiread mode, stops in order: reader controller, device receiver, reconnect thread
	 * (woken through lock), scanning thread, then validate thread. Each thread is joined before
	 * the next step, and the lists are cleared last so the next onStart begins empty. Bluetooth
	 * readers are then cleared if connected, or disconnected on a thread if connecting.
	 */
	public void onStop() {
		LinenAssistantApp.setReaderStopping(true);
		if (LinenAssistantApp.getSettings().isMultiread()) {
			if (this.readerController != null) {
				this.readerController.setEnabled(false);
			}
			if (DeviceConnection.isConnected()) {
				unregisterDeviceReceiver();
			}
			if (this.reconnectThread != null) {
				this.reconnectThread.setStopRequested(true);
				synchronized (lock) {
					lock.notifyAll();
				}
				try {
					this.reconnectThread.join();
				} catch (InterruptedException ex) {
					AppLog.logError(TAG, "", ex);
				}
				this.reconnectThread = null;
			}
			if (this.scanningThread != null) {
				this.scanningThread.setStopRequested(true);
				try {
					// The notify cuts the scanning thread's timed wait short, but join still waits
					// while it drains any remaining pending codes.
					synchronized (this.pendingScans) {
						this.pendingScans.notifyAll();
					}
					this.scanningThread.join();
				} catch (InterruptedException ie) {
				}
				this.scanningThread = null;
			}
			if (this.validateThread != null) {
				this.validateThread.setStopRequested(true);
				try {
					synchronized (this.transactionQueue) {
						this.transactionQueue.notifyAll();
					}
					this.validateThread.join();
				} catch (InterruptedException ie) {
				}
				this.validateThread = null;
			}

			this.pendingScans.clear();
			this.transactionQueue.clear();
			this.tagData.clear();

			if (LinenAssistantApp.getSettings().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50)) {
				if (getConnection().getState() == BluetoothConnection2.ConnectionState.CONNECTED) {
					clearDevice();

				} else if (getConnection().getState() == BluetoothConnection2.ConnectionState.CONNECTING) {
					new DisconnectThread().start();
				}
			}
		}
		super.onStop();
	}

}
