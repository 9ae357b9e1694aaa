package abs.la.activity.stockrotation;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity.UhfTagReaderType;
import abs.la.customviews.CircularProgressBar;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.DevicePreferences;
import abs.la.dao.ScanTransaction;
import abs.la.dao.TagProperty;
import abs.la.db.DatabaseHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.AppLog;
import unnamed.BeepPlayer;
import unnamed.BluetoothConnection2;
import unnamed.BluetoothDeviceActivity;
import unnamed.CommonUtils;
import unnamed.DeviceConnection;
import unnamed.ErrorReporter;
import unnamed.FrameDecoder;
import unnamed.InitCommand;
import unnamed.ParsedPacket;
import unnamed.ReaderFactory;
import unnamed.RfidScanner;
import unnamed.WeakHandler;

/**
 * Activity for find tags by signal strength algorithm.
 */
public class TagFinderActivity extends BluetoothDeviceActivity {
    /** The constant TAG. Used for obtaining some general info about the running application through the
     * application log.*/
    private static final String TAG = TagFinderActivity.class.getName();

    /** Id of the selected customer product */
    private long customerProductId = -1L;

    /** The found transactions. Used for storing found transactions from the data base, that is all transactions for given
     * customer product and consumption point.*/
    protected List<ScanTransaction> foundTransactions = new ArrayList<>();

    /** The reader 2. Used for reader interface.*/
    private RfidScanner reader2;

    /** The is connecting. Used for denoting that the device is connecting to an external source or not.*/
    private boolean isConnecting = false;

    /**
     * Reader thread started for type 3 readers in multiread mode.
     */
    private ReconnectThread inventoryThread;

    /** The antenna power. Used for information regarding the device antenna power, how far it can scan.*/
    private int antennaPower = 30;

    /** The total tag count. Used for counting current total tag count.*/
    protected int totalTagCount;

    /** The tag count. Used for counting only current filtered tag count.*/
    protected int tagCount;

    /** The average rssi. Used for calculating the average rssi value.*/
    private int averageRssi = 0;

    /** The rssi sum. Used for calculating the sum of all rssi values, that were scanned.*/
    private int rssiSum = 0;

    private int strongTagCount;
    private int goodTagCount;
    private int fairTagCount;
    private int weakTagCount;
    private int poorTagCount;
    private int faintTagCount;

    /**
     * Set by ClearingThread after a second without reads and reset on every read. While it is set,
     * RssiDisplayThread does not refresh.
     */
    private boolean clearPending;
    private long lastRefreshTime;
    /**
     * ClearingThread keeps running while this list is non-empty.
     */
    protected ArrayList<String> pendingEpcs = new ArrayList<>();
    protected ArrayList<ScanTransaction> scanTransactions = new ArrayList<>();

    /** The devicePreferences. Used for configuring the desired preferences for the device (i.e antennaPower).*/
    private DevicePreferences devicePreferences;

    /** The customerProduct. Used for recognizing the customerProduct (i.e productDescription & sizeDescription).
     */
    private CustomerProduct customerProduct;

    /** The customer. Used for recognizing the customer (i.e Days at customer).*/
    private Customer customer;

    /** The consumptionPoint. Used for showing the department and consumption point names.*/
    private ConsumptionPoint consumptionPoint;

    /** The beeper2. Used as a beeper for letting the user know how strong the signal of the found tags is.*/
    private BeepPlayer beeper2;

    /**
     * rssiLock orders refreshes against clears. readLock wakes RssiDisplayThread, clearLock wakes
     * ClearingThread, and beepLock wakes BeepingThread.
     */
    private Object rssiLock = new Object();
    private Object readLock = new Object();
    private Object clearLock = new Object();
    private Object beepLock = new Object();

    private ClearingThread clearingThread;
    private RssiDisplayThread rssiThread;
    private BeepingThread beepingThread;

    /**
     * Widgets displayed inside this activity, for interacting with the user.
     */
    private TextView departmentNameText;
    private TextView consumptionPointText;
    private TextView productDescText;
    private TextView tagsAndDaysText;
    private ImageView connectivityIcon;
    private TextView workingIndicatorText;
    private TextView rssiTags6Text;
    private TextView rssiTags5Text;
    private TextView rssiTags4Text;
    private TextView rssiTags3Text;
    private TextView rssiTags2Text;
    private TextView rssiTags1Text;
    private TextView foundCountText;
    private ProgressBar rssiBar6;
    private ProgressBar rssiBar5;
    private ProgressBar rssiBar4;
    private ProgressBar rssiBar3;
    private ProgressBar rssiBar2;
    private ProgressBar rssiBar1;
    private CircularProgressBar totalProgressBar;
    private TextView totalText;
    private TextView antennaPowerText;

    /** The power seek bar. Bar used for indicating the antenna power level of the device.*/
    private SeekBar powerSeekBar;

    private Handler readHandler;

    /**
     * Handler holding the activity by weak reference.
     */
    private final WeakHandler<TagFinderActivity> readCallbackHandler = new WeakHandler<TagFinderActivity>(this) {
        @Override
        public void onMessage(Message msg, TagFinderActivity activity) {
            String value;
            int count;

            // Type 4 readers deliver ParsedPacket objects through readerCallback. Other readers
            // send text with what == 2.
            if (msg.obj instanceof ParsedPacket) {
                ParsedPacket packet = (ParsedPacket) msg.obj;

                // RssiDisplayThread is woken only when 500 ms have passed since the last refresh,
                // matching its refresh interval.
                synchronized (readLock) {
                    if (System.currentTimeMillis() - lastRefreshTime > 500L) {
                        readLock.notifyAll();
                    }
                }

                synchronized (beepLock) {
                    beepLock.notifyAll();
                }

                // A read cancels a pending clear and restarts the one-second idle timer watched by
                // ClearingThread.
                clearPending = false;
                timestamp = System.currentTimeMillis();

                // Whitespace is stripped from the EPC before matching.
                value = packet.value.replaceAll("\\s+","");

                // The reader level string is halved and offset with integer division, so "70"
                // gives 70 / 2 - 100 = -65 and "71" also gives -65. A null or empty level yields
                // 0, which fits no band in updateRssiDisplay, so such a read is stored but never
                // counted.
                if (packet.level != null && !packet.level.isEmpty())
                    count = Integer.parseInt(packet.level) / 2 - 100;
                else
                    count = 0;

                Log.d("RSSI", count + "");

                // Only tags that hasScanned accepts against foundTransactions are stored.
                if (hasScanned(value, foundTransactions)) {
                    TagProperty props = new TagProperty(count, CommonUtils.nowAsLong());
                    putTagProperty(value, props);
                }
            } else {
                switch (msg.what) {
                    case 1:
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                        break;
                    case 2:
                        String text = (String) msg.obj;
                        // Only "EPC:" lines count as tag reads. Other text is ignored.
                        if (text != null && text.startsWith("EPC:")) {
                            synchronized (readLock) {
                                if (System.currentTimeMillis() - lastRefreshTime > 500L) {
                                    readLock.notifyAll();
                                }
                            }

                            synchronized (beepLock) {
                                beepLock.notifyAll();
                            }

                            clearPending = false;
                            timestamp = System.currentTimeMillis();

                            value = parseTagValue(text);
                            count = parseCount(text);
                            if (hasScanned(value, foundTransactions)) {
                                TagProperty props = new TagProperty(count, CommonUtils.nowAsLong());
                                putTagProperty(value, props);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /** The connectivityReceiver. Used for receiving information about the device connectivity.*/
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getConnection().isConnected()) {
                reader2.startReading();
                reader2.startInventory();
            }
        }
    };

    /**
     * Shows the chosen antenna power and applies it to the reader when the user lets go of the seek bar.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The bar starts at 0 and the shown power is 2 higher. With max 28 the range is 2 to
            // 30 dBm; with max 31 (reader type 4) it is 2 to 33 dBm.
            updateAntennaPowerLabel(progress + 2);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateAntennaPowerLabel(seekBar.getProgress() + 2);
            if (LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() == UhfTagReaderType.toCode(UhfTagReaderType.ORCA50)) {
                setAntennaPower(antennaPower);
            } else if (reader2 != null) {
                reader2.getInventoryConfig().setAntennaPower(antennaPower);
                reader2.startInventory();
            }
            // Stored as progress + 2, the same value as antennaPower. loadScreenData subtracts 2 again
            // when restoring the bar.
            devicePreferences.setAntennaPower(seekBar.getProgress() + 2);
            DatabaseHelper.getInstance().getDevicePreferencesDbManager().update(devicePreferences);
        }
    };

    private FrameDecoder readerCallback = new FrameDecoder() {
        /**
         * Called when a full frame has been received from the reader.
         *
         * @param packet received packet.
         */
        @Override
        protected void onParsedPacket(ParsedPacket packet) {
            Message msg = Message.obtain();
            msg.obj = packet;
            readHandler.sendMessage(msg);
        }
    };

    /**
     * Binds the layout's widgets to their fields.
     */
    private void bindViews() {
        departmentNameText = (TextView) findViewById(R.id.txtDepartmentName);
        consumptionPointText = (TextView) findViewById(R.id.txtConsumptionPoint);
        productDescText = (TextView) findViewById(R.id.txtProductDescAndSize);
        tagsAndDaysText = (TextView) findViewById(R.id.txtTagsAndDaysAtCustomer);
        connectivityIcon = (ImageView) findViewById(R.id.connectivityIndicator);
        workingIndicatorText = (TextView) findViewById(R.id.txtWorkingIndicator);
        foundCountText = (TextView) findViewById(R.id.txtOfFound);

        rssiBar6 = (ProgressBar) findViewById(R.id.progressBar6);
        rssiBar5 = (ProgressBar) findViewById(R.id.progressBar5);
        rssiBar4 = (ProgressBar) findViewById(R.id.progressBar4);
        rssiBar3 = (ProgressBar) findViewById(R.id.progressBar3);
        rssiBar2 = (ProgressBar) findViewById(R.id.progressBar2);
        rssiBar1 = (ProgressBar) findViewById(R.id.progressBar1);

        rssiTags6Text = (TextView) findViewById(R.id.txtRSSITags6);
        rssiTags5Text = (TextView) findViewById(R.id.txtRSSITags5);
        rssiTags4Text = (TextView) findViewById(R.id.txtRSSITags4);
        rssiTags3Text = (TextView) findViewById(R.id.txtRSSITags3);
        rssiTags2Text = (TextView) findViewById(R.id.txtRSSITags2);
        rssiTags1Text = (TextView) findViewById(R.id.txtRSSITags1);

        totalText = (TextView) findViewById(R.id.txtTotal);
        totalProgressBar = (CircularProgressBar) findViewById(R.id.progressBarTotal);
        antennaPowerText = (TextView) findViewById(R.id.txtAntennaPower);
        powerSeekBar = (SeekBar) findViewById(R.id.powerSeekBar);
    }

    /**
     * Sets new antenna power value based on given progress of the seek bar
     *
     * @param progress new power value.
     */
    private void updateAntennaPowerLabel(int progress) {
        this.antennaPower = progress;
        this.antennaPowerText.setText((antennaPower + " dBm"));
    }

    /**
     * Registers the antenna power seek bar listener.
     */
    private void registerSeekBarListener() {
        powerSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Loads the selected product, consumption point and matching transactions and fills the screen with them.
     */
    private void loadScreenData() {
        Intent intent = getIntent();

        // Without this extra, customerProductId stays -1.
        if (intent.hasExtra("customerProductID"))
            this.customerProductId = ((Long) intent.getSerializableExtra("customerProductID")).longValue();
        if (intent.hasExtra("CP")) {
            this.consumptionPoint = ((ConsumptionPoint) intent.getSerializableExtra("CP"));
        }

        customer = LinenAssistantApp.getLastCustomer();
        // The manager logs a database error itself and then returns null.
        foundTransactions = DatabaseHelper.getInstance().getScanTransactionDbManager()
                .getScanTransactionsForCustomerProductAndType(customerProductId,
                        customer.getLossForPoolDays(), consumptionPoint.getConsumptionPointId(), 1);

        customerProduct = DatabaseHelper.getInstance().getCustomerProductDbManager().queryForId(customerProductId);

        departmentNameText.setText(consumptionPoint.getDepartmentName());
        consumptionPointText.setText(consumptionPoint.getConsPointName());
        productDescText.setText(customerProduct.getProductDescription() + " " + customerProduct.getSizeDescription());

        // The heading shows the same lossForPoolDays value that is passed to the query.
        tagsAndDaysText.setText(Html.fromHtml(getResources().getString(R.string.txtFound) + " <font color=\"#0099cc\">" +
                foundTransactions.size() + "</font> " + getResources().getString(R.string.txtTags) + " \u2265 " +
                customer.getLossForPoolDays() + " " + getResources().getString(R.string.txtDaysAtCustomer).toLowerCase()));

        foundCountText.setText(Html.fromHtml(getResources().getString(R.string.txtOf) + " <font color=\"#0099cc\">" +
                foundTransactions.size() + "</font> " + getResources().getString(R.string.txtFound2)));

        this.devicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();

        // setMax must run before the stored power is applied, because ProgressBar clamps progress
        // to the current max. The move to the max inside initPowerSeekBarRange is then overwritten.
        initPowerSeekBarRange();

        this.powerSeekBar.setProgress(this.devicePreferences.getAntennaPower() - 2);

        if (bluetoothAdapter.isEnabled()) {
            // Bluetooth state drives the icon and warning only for reader types other than 4.
            if (LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50))
                connectivityIcon.setVisibility(View.VISIBLE);
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                connectivityIcon.setVisibility(View.GONE);
                if (LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50))
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgBluetooth),
                            Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Connects the configured reader and starts the clearing thread.
     */
    private void connectReader() {
        // Reader type 4 needs no Bluetooth address.
        if (LinenAssistantApp.loadDevicePreferences().getBlueToothDeviceAddress() != null
                && !LinenAssistantApp.loadDevicePreferences().getBlueToothDeviceAddress().trim().equals("")
                || LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() == UhfTagReaderType.toCode(UhfTagReaderType.ORCA50)) {
            switch (LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType()) {
                case 0:
                case 1:
                case 2:
                    BluetoothConnection2 connection = getConnection();
                    connection.sendCommand(new InitCommand());
                    connection.connect();
                    reader2 = new RfidScanner();
                    reader2.setReader(getConnection());
                    reader2.setHandler(readCallbackHandler);
                    reader2.setEnabled(true);
                    // falls through
                case 3:
                    // Reader types 0 to 2 also reach attachReader, after reader2 is set up on the
                    // Bluetooth connection.
                    attachReader();
                    break;
                case 4:
                    // readHandler must be set before initRfidReader installs readerCallback,
                    // because every decoded frame is posted to readHandler.
                    readHandler = readCallbackHandler;
                    openOrcaPort();
                    initRfidReader();
                    break;
                default:
                    break;
            }

            scanTransactions.clear();

            // Only in multiread mode are a connection task or reconnect thread started here.
            // stopReader likewise tears down only in that mode.
            if (LinenAssistantApp.loadDevicePreferences().isMultiread()) {
                if (usesLegacyUhf() && bluetoothAdapter.isEnabled()) {
                    connectSavedDevice();
                    new ConnectTask().execute(new Void[0]);
                } else if (LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() == UhfTagReaderType.toCode(UhfTagReaderType.EMRKP00603)) {
                    inventoryThread = new ReconnectThread(TAG);
                    inventoryThread.start();
                }
            }

            // A new clearing thread is started on every onStart. onDestroy stops the current one.
            clearingThread = new ClearingThread();
            clearingThread.start();
        }
    }

    /**
     * Stops reading, clears the collected data and releases the reader.
     */
    private void stopReader() {
        LinenAssistantApp.setReaderStopping(true);
        if (LinenAssistantApp.loadDevicePreferences().isMultiread()) {
            if (reader2 != null)
                reader2.setEnabled(false);
            if (DeviceConnection.isConnected())
                unregisterDeviceReceiver();
            if (inventoryThread != null) {
                // The stop flag is set before lock is notified, so the woken thread sees it. join
                // waits for the thread to end before the field is cleared.
                inventoryThread.setStopRequested(true);
                synchronized (lock) {
                    lock.notifyAll();
                }
                try {
                    inventoryThread.join();
                } catch (InterruptedException e) {
                    AppLog.logError(TAG, e.getMessage(), e);
                }
                inventoryThread = null;
            }

            // Clearing pendingEpcs lets ClearingThread leave its loop once stopped.
            pendingEpcs.clear();
            scanTransactions.clear();
            tagData.clear();
            pendingEpcs.clear();

            if (LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50)) {
                // A connected link is released through clearDevice; a link still connecting is
                // closed on a separate DisconnectThread.
                if (getConnection().getState() == BluetoothConnection2.ConnectionState.CONNECTED) {
                    clearDevice();
                } else if (getConnection().getState() == BluetoothConnection2.ConnectionState.CONNECTING) {
                    new DisconnectThread().start();
                }
            }
        }
    }

    /**
     * Sets the power seek bar range for the reader type and moves it to the maximum.
     */
    private void initPowerSeekBarRange() {
        // Reader type 4 gets a max of 31 (2 to 33 dBm), and other readers get 28 (2 to 30 dBm).
        powerSeekBar.setMax((LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50)) ? 28 : 31);
        powerSeekBar.setProgress(powerSeekBar.getMax());
    }

    /**
     * Clears the displayed counts and the average rssi.
     */
    private void resetCounts() {
        averageRssi = 0;
        rssiTags6Text.setText("0");
        rssiTags5Text.setText("0");
        rssiTags4Text.setText("0");
        rssiTags3Text.setText("0");
        rssiTags2Text.setText("0");
        rssiTags1Text.setText("0");
        totalText.setText("0");
        rssiBar6.setProgress(1);
        rssiBar5.setProgress(1);
        rssiBar4.setProgress(1);
        rssiBar3.setProgress(1);
        rssiBar2.setProgress(1);
        rssiBar1.setProgress(1);
        totalProgressBar.setProgress(0f);
    }

    /**
     * Groups the recently seen tags by signal strength and updates the display.
     */
    private void updateRssiDisplay() {
        this.strongTagCount = 0;
        this.goodTagCount = 0;
        this.fairTagCount = 0;
        this.weakTagCount = 0;
        this.poorTagCount = 0;
        this.faintTagCount = 0;
        this.tagCount = 0;
        this.rssiSum = 0;

        long now = CommonUtils.nowAsLong();
        for (Map.Entry<String, TagProperty> entry : getTagProperties().entrySet()) {
            // Only tags read within 4 units of nowAsLong count toward the bands. Older entries
            // stay in the map and still count in totalTagCount.
            if (now - entry.getValue().getScanTimestamp() <= 4L) {
                // Bands, with the upper bound exclusive: strong (-55, 0), good (-61, -55], fair
                // (-65, -61], weak (-69, -65], poor (-73, -69], and faint for -73 and below. A
                // value of 0 or above matches no band and is neither counted nor summed. For
                // example, -58 is good.
                if (entry.getValue().getValueRSSI() > -55 && entry.getValue().getValueRSSI() < 0) {
                    strongTagCount++;
                    tagCount++;
                    rssiSum += entry.getValue().getValueRSSI();
                } else if (entry.getValue().getValueRSSI() <= -55 && entry.getValue().getValueRSSI() > -61) {
                    goodTagCount++;
                    tagCount++;
                    rssiSum += entry.getValue().getValueRSSI();
                } else if (entry.getValue().getValueRSSI() <= -61 && entry.getValue().getValueRSSI() > -65) {
                    fairTagCount++;
                    tagCount++;
                    rssiSum += entry.getValue().getValueRSSI();
                } else if (entry.getValue().getValueRSSI() <= -65 && entry.getValue().getValueRSSI() > -69) {
                    weakTagCount++;
                    tagCount++;
                    rssiSum += entry.getValue().getValueRSSI();
                } else if (entry.getValue().getValueRSSI() <= -69 && entry.getValue().getValueRSSI() > -73) {
                    poorTagCount++;
                    tagCount++;
                    rssiSum += entry.getValue().getValueRSSI();
                } else if (entry.getValue().getValueRSSI() <= -73) {
                    faintTagCount++;
                    tagCount++;
                    rssiSum += entry.getValue().getValueRSSI();
                }
            }
        }
        totalTagCount = getTagProperties().size();

        if (tagCount > 0) {
            // Integer division truncates toward zero, so -58 and -73 sum to -131 and average -65.
            // When no tag is recent, averageRssi keeps its last value until resetCounts sets it to
            // 0.
            averageRssi = rssiSum / tagCount;
            // Only one beeping thread is started, on the first refresh that counts a tag. It keeps
            // running until onDestroy.
            if (beepingThread == null) {
                beepingThread = new BeepingThread();
                beepingThread.start();
            }
        }

        rssiTags6Text.setText("" + strongTagCount);
        rssiTags5Text.setText("" + goodTagCount);
        rssiTags4Text.setText("" + fairTagCount);
        rssiTags3Text.setText("" + weakTagCount);
        rssiTags2Text.setText("" + poorTagCount);
        rssiTags1Text.setText("" + faintTagCount);
        totalText.setText("" + tagCount);

        if (totalTagCount > 0) {
            // Progress is recent tags as a percentage of foundTransactions, e.g. 3 of 12 gives 25.
            totalProgressBar.setProgress(tagCount * 100 / foundTransactions.size());

            // Each band bar shows the band's share of all stored tags, not only recent ones, with
            // a floor of 1. One tag of 150 gives 0 and is shown as 1. resetCounts uses the same
            // minimum.
            rssiBar6.setProgress(((strongTagCount * 100 / totalTagCount) > 1) ? (strongTagCount * 100 / totalTagCount) : 1);
            rssiBar5.setProgress(((goodTagCount * 100 / totalTagCount) > 1) ? (goodTagCount * 100 / totalTagCount) : 1);
            rssiBar4.setProgress(((fairTagCount * 100 / totalTagCount) > 1) ? (fairTagCount * 100 / totalTagCount) : 1);
            rssiBar3.setProgress(((weakTagCount * 100 / totalTagCount) > 1) ? (weakTagCount * 100 / totalTagCount) : 1);
            rssiBar2.setProgress(((poorTagCount * 100 / totalTagCount) > 1) ? (poorTagCount * 100 / totalTagCount) : 1);
            rssiBar1.setProgress(((faintTagCount * 100 / totalTagCount) > 1) ? (faintTagCount * 100 / totalTagCount) : 1);
        }

        // Each refresh wakes ClearingThread so it re-checks the one-second idle timeout. Besides
        // onDestroy, this is its only wake-up.
        synchronized (clearLock) {
            clearLock.notify();
        }
    }

    private void initRfidReader() {
        try {
            reader = ReaderFactory.createReader();
            reader.setReaderCallback(readerCallback);
        } catch (Exception e) {
            AppLog.logError(TAG, "", e);
        }
    }

    public void setAntennaPower(int power) {
        // Seek bar values of 2 to 33 fit in a byte without wrapping. payload then holds this single
        // value.
        byte value = (byte) power;
        reader.setAntennaPower(config.address, value);
        config.payload = new byte[] { value };
    }

    @Override
    protected void pollReader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call toggles the icon and the connecting label, so repeated polling makes
                // them blink.
                if (isConnecting) {
                    connectivityIcon.setVisibility(View.VISIBLE);
                    workingIndicatorText.setText(getResources().getString(R.string.lblConnecting));
                    workingIndicatorText.setVisibility(View.VISIBLE);
                    isConnecting = false;
                } else {
                    workingIndicatorText.setText("");
                    connectivityIcon.setVisibility(View.GONE);
                    workingIndicatorText.setVisibility(View.INVISIBLE);
                    isConnecting = true;
                }
            }
        });
    }

    @Override
    protected void onConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Scanning stays paused from connection until onReady.
                scanPaused = true;
                connectivityIcon.setVisibility(View.VISIBLE);
                workingIndicatorText.setText(getResources().getString(R.string.lblConnected));
                workingIndicatorText.setVisibility(View.VISIBLE);
                sendStartCommand();
                sendStopCommand();
            }
        });
    }

    @Override
    protected void onReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanPaused = false;
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        beeper2 = new BeepPlayer();
        setContentView(R.layout.activity_tag_finder);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Views must be bound after setContentView and before the seek bar listener is registered.
        bindViews();
        registerSeekBarListener();
    }

    /** Stops the worker threads and releases the beeper. */
    @Override protected  void onDestroy() {
        super.onDestroy();

        if (clearingThread != null) {
            // Each flag is set before its lock is notified, so a waiting thread wakes and sees it.
            // The threads are not joined.
            clearingThread.setStopRequested(true);
            synchronized (clearLock) {
                clearLock.notifyAll();
            }
            clearingThread = null;
        }

        if (beepingThread != null) {
            beepingThread.setStopRequested(true);
            synchronized (beepLock) {
                beepLock.notifyAll();
            }
            beepingThread = null;
        }


        if (rssiThread != null) {
            rssiThread.setStopRequested(true);
            synchronized (readLock) {
                readLock.notifyAll();
            }
            rssiThread = null;
        }

        beeper2.release();
    }

    /**
     * Stops listening for reader state changes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver);
    }

    /**
     * Reloads the screen data and listens for reader state changes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LinenAssistantApp.setReaderStopping(false);
        loadScreenData();
        LocalBroadcastManager.getInstance(this).registerReceiver(connectivityReceiver,
                new IntentFilter("TSLAsciiCommanderStateChangedNotification"));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // onStart runs before onResume, so the display thread starts and the reader connects
        // before loadScreenData reloads foundTransactions. Until then, reads are matched against the list
        // from the previous onResume, or against the empty initial list.
        rssiThread = new RssiDisplayThread();
        rssiThread.start();

        // Connects the reader so that scanning for RFID tags starts.
        connectReader();
    }

    @Override
    public void onStop() {
        // Reading is stopped before the base class stop logic runs.
        stopReader();
        // onStart starts new display and clearing threads, so the current ones are stopped here.
        if (rssiThread != null) {
            rssiThread.setStopRequested(true);
            synchronized (readLock) {
                readLock.notifyAll();
            }
            rssiThread = null;
        }
        if (clearingThread != null) {
            clearingThread.setStopRequested(true);
            synchronized (clearLock) {
                clearLock.notifyAll();
            }
            clearingThread = null;
        }
        // The stopped clearing thread no longer resets the beep level, so it is reset here.
        averageRssi = 0;
        super.onStop();
    }

    /**
     * Posts updateRssiDisplay to the UI thread at most twice a second.
     */
    class RssiDisplayThread extends Thread {

        private volatile boolean stopRequested;

        public RssiDisplayThread() {
            super("RSSIDISPLAY THREAD");
        }

        public void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }

        @Override
        public void run() {
            try {
                while (!stopRequested) {
                    boolean idle = false;
                    synchronized (rssiLock) {
                        // Refreshes happen at most every 500 ms and never while a clear is
                        // pending. The thread waits on readLock only while a clear is pending or
                        // no tag has been read yet (timestamp 0). Tag reads notify readLock once
                        // 500 ms have passed since the last refresh.
                        if (System.currentTimeMillis() - lastRefreshTime > 500L && !clearPending) {
                            lastRefreshTime = System.currentTimeMillis();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateRssiDisplay();
                                }
                            });
                        } else {
                            idle = true;
                        }
                    }
                    // The wait happens after rssiLock is released, so a queued clear is not blocked.
                    if (idle) {
                        synchronized (readLock) {
                            if (clearPending || timestamp == 0L)
                                readLock.wait();
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logError(TAG, "", e);
            }
        }
    }

    /**
     * Clears the display after one second without tag reads.
     */
    class ClearingThread extends Thread {

        private boolean stopRequested;

        public ClearingThread() {
            super("CLEARING THREAD");
        }

        public void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }

        @Override
        public void run() {
            try {
                do {
                    // No tag was read for more than a second: clear the display.
                    if (System.currentTimeMillis() - timestamp > 1000L && timestamp != 0L) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (rssiLock) {
                                    // This runs inside rssiLock, so RssiDisplayThread cannot post
                                    // a refresh between the flag being set and the counts being
                                    // cleared. The flag then holds off refreshes until the next
                                    // tag read resets it.
                                    clearPending = true;
                                    resetCounts();
                                }
                            }
                        });
                    }

                    synchronized (clearLock) {
                        clearLock.wait();
                    }
                } while (!stopRequested || !pendingEpcs.isEmpty());
            } catch (InterruptedException e) {
                Log.d("Clear thread ", e.getMessage());
            }
        }
    }

    /**
     * A thread that plays the beep for signal strength algorithm
     */
    class BeepingThread extends Thread {

        private volatile boolean stopRequested;

        public BeepingThread() {
            super("BEEPING THREAD");
        }

        public void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }

        @Override
        public void run() {

            while (!stopRequested) {
                // averageRssi only returns to 0 through resetCounts, so beeping repeats every 250
                // ms until the display is cleared. After that the thread waits on beepLock for the
                // next tag read.
                if (averageRssi != 0) {
                    // -61 to -1 plays 3, -62 plays 1, -63 to -69 plays 0, and -70 and below plays
                    // 2.
                    if ( averageRssi >= -61 && averageRssi < 0) {
                        beeper2.play(3);
                    } else if (averageRssi > -63 && averageRssi <= -61) {
                        beeper2.play(1);
                    } else if (averageRssi > -70 && averageRssi <= -63) {
                        beeper2.play(0);
                    } else if (averageRssi <= -70) {
                        beeper2.play(2);
                    }

                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                        ErrorReporter.report(e);
                    }
                } else {
                    try {
                        synchronized(beepLock) {
                            beepLock.wait();
                        }
                    } catch (InterruptedException e) {
                        AppLog.logError(TAG, "BeepingThread", e);
                    }
                }
            }

        }

    }

}
