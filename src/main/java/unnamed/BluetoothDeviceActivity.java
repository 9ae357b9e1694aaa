/*
 * Base activity for screens that drive a Bluetooth RFID reader and, on some devices, serial ports
 * toggled by GPIO pins. onCreate gets the Bluetooth adapter, creates the app-wide connection
 * helper if it is missing, and prepares the start and stop commands and the beeper. onStart and
 * onStop report a view action and clear the per-visit tag sets. The inner threads and tasks
 * connect, poll, reconnect or disconnect the reader in the background, taking turns through the
 * lock monitor. Reader responses come back through onResult, which updates inventoryRunning and
 * the indicator views. Subclasses override hooks such as pollReader, onConnected, onReady and
 * onTagsReceived.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity;
import abs.la.activity.SettingsActivity.UhfTagReaderType;
import abs.la.dao.ScanTransaction;
import abs.la.dao.TagProperty;
import abs.la.util.EmbiBroadcastReceiver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvanor.tools.ModuleManager;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BluetoothDeviceActivity extends Activity implements TickListener, ResultListener {

    protected ReaderFactory reader;
    protected Config connector;

    // Member fields
    protected BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice remoteDevice = null;
    protected boolean scanPaused;
    /**
     * Monitor shared by the reconnect passes: each pass holds it and may wait on it for up to 1000
     * ms, so a notify on this object elsewhere ends that wait early.
     */
    protected Object lock = new Object();
    /**
     * EPCs added by addTag and checked by isTagKnown; cleared in both onStart and onStop.
     */
    private HashSet<String> uniqueTags = new HashSet<>();

    /**
     * Created in onCreate as an insertion-ordered map; cleared in onStart and after a successful
     * ERASE_TAG_LIST response.
     */
    protected Map<String, String> tagData;
    /**
     * Keyed by EPC through putTagProperty; a ConcurrentHashMap, so it can be written from reader
     * callbacks and read from the UI thread, but it rejects null keys and values.
     */
    private Map<String, TagProperty> tagProperties = new ConcurrentHashMap<>();


    /**
     * Static, so all instances share it: the receiver is registered once per process until
     * unregisterDeviceReceiver clears the flag.
     */
    private static boolean receiverRegistered;


    /**
     * Both ports are static and opened at 115200 baud by openOrcaPort and openTslPort.
     */
    private static SerialPortControl orcaPort = new SerialPortControlImpl();
    private static SerialPortControl tslPort = new SerialPortControlTsl();

    protected long timestamp;
    protected DeviceState config = DeviceState.getInstance();

    private Button startStopButton;
    private RelativeLayout inventoryLayout;
    private ImageView redIndicator;
    private ImageView greenIndicator;
    private LinearLayout startLayout;
    private LinearLayout stopLayout;

    /**
     * Set by any START_INVENTORY_v2 response and cleared by a successful STOP_OPERATION response
     * or by stopAndResetReader; it picks the toggle direction and the indicator colour.
     */
    private boolean inventoryRunning;
    private ToneGenerator beeper;
    private static EmbiBroadcastReceiver receiver;
    private CompletionListener apiClient;

    /* ************************************************************************
    ************************* Private Routines ********************************
    * **************************************************************************
    */


    /**
     * Builds the view action that is reported to {@link ApiRegistry#actionApi} when the
     * activity starts and stops.
     */
    private Action buildViewAction() {
        // A new Action is built on each call, so onStart and onStop each report their own
        // instance.
        Thing currentThing = new Thing.ThingBuilder()
                .setName("TSLBluetoothDevice Page") // Define a title for the content shown.
                        .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                            .build();

        return new Action.ActionBuilder("http://schema.org/ViewAction")
            .setObject(currentThing)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                    .build();
    }


    /**
     * Shows a message and closes the activity shortly afterwards
     * @param message the text to show
     */
    private void showMessageAndExit( String message ) {
        Toast.makeText(BluetoothDeviceActivity.this, message, Toast.LENGTH_LONG).show();
        //kill the activity after a short sleep
        Timer timer = new Timer();
        // The Timer task runs on a background thread about 1.8 s later and finishes the activity
        // whatever the user does in between.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                BluetoothDeviceActivity.this.finish();
            }
        }, 1800);
    }

    /**
     * Attempts to connect to a bluetooth device with the given address
     */
    private void connectToDevice(String address, boolean show_dialog)
            throws DeviceNotConnectedException {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and this method
        // does not catch it.
        this.remoteDevice = bluetoothAdapter.getRemoteDevice(address);
        if(remoteDevice == null || !bluetoothAdapter.isEnabled())
            throw new DeviceNotConnectedException();

        getConnection().connect(remoteDevice);

        // Give the connection 0.5 seconds to connect, then poll the reader twice if it is not ready yet
        try {
            // At most about one second of sleeping. An interrupt skips any remaining wait, but
            // readiness is still checked at the end.
            Thread.sleep(500);
            if(!getConnection().isReady()) {
                pollReader();
                Thread.sleep(500);
                pollReader();
            }
        }
        catch(InterruptedException e) {}

        // The last check decides. In reconnectOnce a not-ready reader leads to a 10 ms sleep and
        // another attempt from run's loop.
        if(!getConnection().isReady())
            throw new DeviceNotConnectedException();
    }

    /**
     * Set in onCreate only when a Bluetooth adapter exists; otherwise they stay null.
     */
    private AlignOptions startCommand,stopCommand;

    private void updateIndicators(boolean makeGreen)
    {

        // Acts only for the EMRKP00603 reader type, the only type for which initInventoryViews
        // looks up these views. Connected: green means running and red means stopped.
        // Disconnected: red is shown whatever makeGreen says.
        if(LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() == UhfTagReaderType.toCode(UhfTagReaderType.EMRKP00603))
        {
            if(DeviceConnection.isConnected())
            {
                redIndicator.setVisibility(makeGreen ? View.GONE : View.VISIBLE);
                stopLayout.setVisibility(makeGreen ? View.GONE : View.VISIBLE);
                greenIndicator.setVisibility(makeGreen ? View.VISIBLE : View.GONE);
                startLayout.setVisibility(makeGreen ? View.VISIBLE : View.GONE);
            }
            else
            {
                greenIndicator.setVisibility( View.GONE);
                startLayout.setVisibility(View.GONE);
                redIndicator.setVisibility( View.VISIBLE);
                stopLayout.setVisibility( View.VISIBLE);

            }
        }
    }

    /**
     * Runs on the reconnect thread once the type 3 loop is told to stop. A running inventory is
     * first stopped and marked so. Then the reader is reset and the connector restarted.
     */
    private void stopAndResetReader()
    {
        // finish does not return early, so even if stopInventory found no connector and finished
        // the activity, eraseTagList and the connector restart still run.
        if(inventoryRunning)
        {
            stopInventory();
            // Cleared at once, without waiting for the STOP_OPERATION response that onResult would
            // handle.
            inventoryRunning = false;
        }
        eraseTagList();

        DeviceConnection.setDisconnectListener( this );
        DeviceConnection.startConnector();
        DeviceConnection.reset();
        onReady();
    }

    /**
     * Starts the reader's inventory
     */
    private void startInventory() {
        // A NullPointerException anywhere in this call chain counts as a lost reader: connection
        // state is cleared, responses stop coming here and the activity finishes. stopInventory and
        // eraseTagList do the same.
        try {


            // inventoryRunning is not set here; it becomes true only when the START_INVENTORY_v2
            // response reaches onResult.
            DeviceConnection.getConnector().getApi().startInventory2();

        } catch (InstantiationException | ReaderException e) {
            AppLog.logError("BluetoothDeviceActivity", "", e);
        } catch (NullPointerException e) {
            AppLog.logError("BluetoothDeviceActivity", "", e);
            DeviceConnection.setConnected(false);
            DeviceConnection.reset();
            DeviceConnection.setResponseListener(null);
            finish();
        }
    }

    /**
     * Stops the reader's inventory
     */
    private void stopInventory() {
        try {
            // The running flag is cleared only when a successful STOP_OPERATION response arrives
            // in onResult.
            DeviceConnection.getConnector().getApi().stopOperation();

        } catch (InstantiationException | ReaderException e) {
            AppLog.logError("BluetoothDeviceActivity", "", e);
        } catch (NullPointerException e) {
            AppLog.logError("BluetoothDeviceActivity", "", e);
            DeviceConnection.setConnected(false);
            DeviceConnection.reset();
            DeviceConnection.setResponseListener(null);
            finish();
        }
    }

    /**
     * Erases the reader's tag list
     */
    private void eraseTagList() {
        try {
            // tagData is cleared only when a successful ERASE_TAG_LIST response arrives in
            // onResult.
            DeviceConnection.getConnector().getApi().eraseTagList();

        } catch (InstantiationException | ReaderException e) {
            AppLog.logError("BluetoothDeviceActivity", "", e);
        } catch (NullPointerException e) {
            AppLog.logError("BluetoothDeviceActivity", "", e);
            DeviceConnection.setConnected(false);
            DeviceConnection.reset();
            DeviceConnection.setResponseListener(null);
            finish();
        }
    }

    /**
     * Does nothing while disconnected. With inventory running the button stops it, otherwise
     * starts it.
     */
    private void toggleInventory() {
        // inventoryRunning follows the reader's responses, so a second tap before the first
        // response arrives sends the same command again.
        if (DeviceConnection.isConnected()) {
            if( inventoryRunning )
                stopInventory();
            else
                startInventory();
        }
    }

    private void registerDeviceReceiver() {
        // Registered on the application context, so it outlives this activity and stays registered
        // until unregisterDeviceReceiver runs.
        if(!receiverRegistered)
        {
            receiver = new EmbiBroadcastReceiver();
            getApplicationContext().registerReceiver(receiver, receiver.getActionFilter());
            receiverRegistered = true;
        }
    }

    /* ************************************************************************
       ************************* Public Routines ********************************
       * **************************************************************************
       */
    /**
     * Clears the device to prepare for a new connection
     */
    protected void clearDevice() {
        // The helper is app-wide, so this disconnects the reader for every screen that uses it.
        remoteDevice = null;
        getConnection().disconnect();
    }

    /**
     * Indicates if the UHF tag reader type is 0, 1 or 2. Used for code clarity
     * @return true if that's the case
     */
    protected boolean usesLegacyUhf(){
        // Codes 0–2 are also the types that ReconnectThread.run handles with reconnectOnce when
        // multiread is on. Preferences are loaded again for each comparison.
        return (LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() == 0 ||
                LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() == 1 ||
                LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() == 2);
    }

    @Override
    public void onTick(long timeRemaining) {}

    @Override
    public void onResult(CommandResponse response) {
        // A null response changes no state, but the indicators are still refreshed below.
        if(response != null) {
            // A start response sets the running flag without checking isSuccess; tags are passed
            // on only when the array is non-empty.
            if (response.getCommand() == Command.START_INVENTORY_v2.getCode()) {
                this.inventoryRunning = true;
                if (response.getTagDtoArray() != null && response.getTagDtoArray().length > 0)
                {
                    onTagsReceived(response.getTagDtoArray());
                }
            }
            else if (response.getCommand() == Command.STOP_OPERATION.getCode() && response.isSuccess()){
                this.inventoryRunning = false;
            }
            else if (response.getCommand() == Command.ERASE_TAG_LIST.getCode() && response.isSuccess()){
                tagData.clear();
            }
        }

        updateIndicators(inventoryRunning );
    }

    /**
     * ConcurrentHashMap throws NullPointerException for a null epc or property.
     */
    protected void putTagProperty(String epc, TagProperty property) {
        tagProperties.put(epc, property);
    }

    /**
     * Called from onResult only with a non-empty array.
     */
    protected void onTagsReceived( TagData[] tagData ){}

    /**
     * Linear scan that stops at the first match; an empty list gives false.
     */
    protected boolean hasScanned(String idcode, List<ScanTransaction> trans)
    {
        boolean found = false;
        for(ScanTransaction tr : trans)
            if(tr.getIdCode().equals(idcode))
            {
                found = true;
                break;
            }
        return found;
    }

    /**
     * True for the three TSL model codes, checked against the main barcode reader setting.
     */
    protected boolean isBarcodeReaderTsl()
    {
        return (LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() == SettingsActivity.BarcodeReaderType.toCode(
                SettingsActivity.BarcodeReaderType.TSL1128) ||
                LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() == SettingsActivity.BarcodeReaderType.toCode(
                        SettingsActivity.BarcodeReaderType.TSL1153) ||
                LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() == SettingsActivity.BarcodeReaderType.toCode(
                        SettingsActivity.BarcodeReaderType.TSL1166));

    }

    /**
     * Same three TSL codes, checked against the DN barcode reader setting.
     */
    protected boolean isBarcodeReaderTslDn()
    {
        return (LinenAssistantApp.loadDevicePreferences().getBarcodeReaderTypeDN() == SettingsActivity.BarcodeReaderType.toCode(
                SettingsActivity.BarcodeReaderType.TSL1128) ||
                LinenAssistantApp.loadDevicePreferences().getBarcodeReaderTypeDN() == SettingsActivity.BarcodeReaderType.toCode(
                        SettingsActivity.BarcodeReaderType.TSL1153) ||
                LinenAssistantApp.loadDevicePreferences().getBarcodeReaderTypeDN() == SettingsActivity.BarcodeReaderType.toCode(
                        SettingsActivity.BarcodeReaderType.TSL1166));

    }

    /**
     * No-op hook. It is called from connectToDevice, the reconnect loops, ConnectTask and
     * DiscoveryTask, so overrides mostly run off the UI thread.
     */
    protected void pollReader(){}

    /**
     * Splits on runs of whitespace and returns the second token: "EP 3000ABCD" gives "3000ABCD", a
     * single token gives null, and " A B" gives "A" because the leading space yields an empty
     * first token.
     */
    protected String parseTagValue(String reply) {
        String[] results = reply.split("\\s+");
        return results.length > 1 ? results[1] : null;
    }

    /**
     * Called by ConnectTask on the UI thread once the helper is both ready and CONNECTED.
     */
    protected void onConnected(){}

    /**
     * Reads the fourth whitespace token: "a b c 12" gives 12. Fewer than four tokens, the literal
     * "null" or a non-number all give 0.
     */
    protected int parseCount(String reply)
    {
        String[] results = reply.split("\\s+");
        int count = 0;
        try {
            if(results.length > 3) {
                if(results[3] != null && !"null".equals(results[3]))
                    count = Integer.parseInt(results[3]);
            }
        } catch (NumberFormatException nfe) { }
        return count;
    }

    /**
     * Called at the end of stopAndResetReader, on the reconnect thread.
     */
    protected void onReady(){}

    /**
     * A duplicate EPC leaves the set unchanged.
     */
    protected void addTag(String epc) {
        if(!uniqueTags.contains(epc))
            uniqueTags.add(epc);
    }

    /**
     * An EPC already in the set counts as known, and then the stop command is sent unless the
     * reader type is ORCA50. If sending fails, the exception is logged and true is still returned.
     */
    protected boolean isTagKnown(String tagRead)
    {
        boolean contains_tag = true;
        try
        {
            contains_tag = uniqueTags.contains(tagRead);
            if(contains_tag && LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50))
                getConnection().sendCommand( stopCommand );
        }
        catch(Exception ex) { AppLog.logDebugException(BluetoothDeviceActivity.class.getName(), "", ex); }
        return contains_tag;
    }

    /**
     * The helper lives on the application object, so all activities share one connection; it can
     * be null until onCreate creates it.
     */
    protected BluetoothConnection2 getConnection() {
        return ((LinenAssistantApp)getApplication()).getAppHelper();
    }

    protected void playBeep()
    {
        // beeper exists only when onCreate found a Bluetooth adapter, and until onDestroy releases
        // it. Plays DTMF 1 for 100 ms.
        if(beeper != null)
            beeper.startTone( ToneGenerator.TONE_DTMF_1, 100 );
    }

    /* ************************************************************************
       *************************** Activity Routines ****************************
       * ***********************************************************************
       */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without an adapter, the helper, commands and beeper are not created, but the API client
        // and tagData still are.
        super.onCreate(savedInstanceState);
        // Get a handle to the Bluetooth adapter
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(bluetoothAdapter != null)
        {
            if(getConnection() == null)
            {
                try {
                    ((LinenAssistantApp)getApplication()).setAppHelper(new BluetoothConnection2(getApplicationContext()));
                }
                catch(Exception ex)
                {
                    // The toast shows and the activity finishes 1.8 s later; the rest of onCreate
                    // still runs meanwhile.
                    showMessageAndExit( "Unable to create AsciiCommander!" );
                }
            }
            startCommand = new AlignOptions();
            startCommand.setDither(Dither.ON);
            startCommand.setVolume(Level.ON);
            startCommand.setBandwidth(Level.ON);
            startCommand.setTiming(Timing.SHORT);

            stopCommand = new AlignOptions();
            stopCommand.setVolume(Level.OFF);
            stopCommand.setBandwidth(Level.OFF);
            // Volume 100 is ToneGenerator's maximum.
            beeper = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        }

        // Applies only to the thread running onCreate, the UI thread.
        Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());

        // Create the API client.
        apiClient = new CompletionListener.Builder(this)
                .addApi(ApiRegistry.primaryApi)
                .build();

        // Must exist before onStart, which clears it; the lifecycle always calls onCreate first.
        tagData = new LinkedHashMap<>();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Lowers the GPIO pins that openOrcaPort and openTslPort raise.
        ModuleManager.getInstance().setGpioPin1(false);
        ModuleManager.getInstance().setGpioPin0(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client connects before the start action is reported through it.
        apiClient.connect();
        uniqueTags.clear();
        tagProperties.clear();
        tagData.clear();
        ApiRegistry.actionApi.startAction(apiClient, buildViewAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unlike onStart, tagData is not cleared here.
        ApiRegistry.actionApi.endAction(apiClient, buildViewAction());
        uniqueTags.clear();
        tagProperties.clear();
        apiClient.disconnect();
    }

    @Override
    protected void onDestroy()
    {
        // Nulled after release so playBeep skips it.
        if(beeper != null)
        {
            beeper.release();
            beeper = null;
        }
        super.onDestroy();
    }


    protected void sendStartCommand()
    {
        try
        {
            // When the reader is not ready, the command is dropped without notice.
            if(getConnection().isReady()) {
                getConnection().sendCommand( startCommand );
            }
        }
        catch(UnsupportedOperationException ex)
        {
            AppLog.logDebugException(BluetoothDeviceActivity.class.getName(), "", ex);
        }
    }

    protected void sendStopCommand()
    {
        try
        {
            if(getConnection().isReady()) {
                getConnection().sendCommand( stopCommand );
            }
        }
        catch(UnsupportedOperationException ex) { AppLog.logDebugException(BluetoothDeviceActivity.class.getName(), "", ex);  }
    }

    /**
     * Clears only the DeviceConnection flags; the remote device and the helper are left as they
     * are.
     */
    @Override
    public void reset()
    {
        DeviceConnection.setConnected(false);
        DeviceConnection.setReady(false);
    }

    /**
     * A reconnecting thread for the reader devices
     */
    public class ReconnectThread extends Thread {

        /**
         * volatile so the loop sees setStopRequested from another thread without taking the lock.
         */
        private volatile boolean stopRequested;

        public ReconnectThread(String rdrName) {
            super("RECONNECTING SCANNER THREAD " + rdrName);
        }

        /**
         * When the connection is already ready, this returns at once without waiting, so run's
         * loop calls it again straight away.
         */
        private void reconnectOnce()
        {
            synchronized(lock)
            {
                if(!getConnection().isReady())
                {
                    try {
                        connectToDevice( LinenAssistantApp.loadDevicePreferences()
                                .getBlueToothDeviceAddress(), false);
                        pollReader();
                        // Checked first so a pending stop does not cost another second; a stop set
                        // after this check waits out the full second unless lock is notified.
                        if(!stopRequested)
                            lock.wait(1000);
                    }
                    catch (DeviceNotConnectedException e) {
                        try {
                            Thread.sleep(10);
                        } catch(InterruptedException ie) {}
                    }
                    catch (InterruptedException ie) {
                    }
                }
            }
        }

        /**
         * Each attempt made while the adapter is enabled and the reader is not connected starts
         * another DiscoveryTask, which polls the reader for about a second.
         */
        private void reconnectWithDiscovery()
        {

            synchronized (lock)
            {
                // The saved address is read again on each pass, so a changed preference takes
                // effect on the next pass.
                remoteDevice = bluetoothAdapter.getRemoteDevice( LinenAssistantApp.loadDevicePreferences().getBlueToothDeviceAddress() );
                if (bluetoothAdapter.isEnabled())
                {
                    if(!DeviceConnection.isConnected())
                        new DiscoveryTask().execute("");
                    if(remoteDevice != null && !DeviceConnection.isConnected())
                    {
                        DeviceConnection.setDevice(remoteDevice);
                        try {
                            DeviceConnection.connect();
                            pollReader();
                        } catch (ReaderException ae) {
                            // A ReaderException marks the reader disconnected; any other exception
                            // is only logged.
                            DeviceConnection.setConnected(false);
                        } catch (Exception ex) {
                            AppLog.logDebugException("", "", ex);
                        }
                    }
                }
                // Every pass waits, connected or not and with the adapter on or off, so the loop
                // never spins.
                if(!stopRequested)
                {
                    try {
                        lock.wait(1000);
                    } catch (InterruptedException ie) {}
                }
            }
        }

        /**
         * After true is set, the current pass finishes, including any wait of up to 1 s, and then
         * run disconnects or resets.
         */
        public void setStopRequested(boolean stopRequested)
        {
            this.stopRequested = stopRequested;
        }

        @Override
        public void run() {
            // With multiread on, types 0–2 use reconnectOnce and type 3 uses discovery; any other
            // type returns without connecting. With multiread off, reconnectOnce is used for every
            // type.
            if(LinenAssistantApp.loadDevicePreferences().isMultiread())
            {
                switch(LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType())
                {
                    case 0:
                    case 1:
                    case 2:
                        // do-while makes at least one attempt even if a stop was already
                        // requested.
                        do { reconnectOnce(); } while(!stopRequested);
                         getConnection().disconnect();
                         break;
                    case 3:
                        while (!stopRequested) reconnectWithDiscovery();
                        stopAndResetReader();
                        break;
                    default:
                        break;
                }
            }
            else
            {
                do { reconnectOnce(); } while(!stopRequested);
                getConnection().disconnect();
            }
        }
    }

    /**
     * Waits up to five seconds for the reader connection while showing a progress dialog
     */
    public class ConnectTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog dialog;
        /**
         * Fixed when the task object is built, not when it runs, so any delay before execute
         * counts against the 5 s.
         */
        private long deadline = System.currentTimeMillis() + (1000 * 5); //5 seconds

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(BluetoothDeviceActivity.this,
                    getResources().getString(R.string.txtTSLConnecting),
                    getResources().getString(R.string.lblConnecting));
        }


        @Override
        protected Void doInBackground(Void... arg0) {
            Void v = null;
            try {
                // Stops as soon as the helper is ready or CONNECTED, or at the deadline; at 500 ms
                // per pass that is about ten polls.
                do {
                    pollReader();
                    Thread.sleep(500);
                } while (!((LinenAssistantApp)getApplication()).getAppHelper().isReady() &&
                        ((LinenAssistantApp)getApplication()).getAppHelper().getState() !=
                                BluetoothConnection2.ConnectionState.CONNECTED &&
                        System.currentTimeMillis() < deadline);

                Thread.sleep(200);
            }catch(InterruptedException ex) {AppLog.logError("BluetoothDeviceActivity", "", ex);}
            catch(Exception ex) {AppLog.logError("BluetoothDeviceActivity", "", ex);}
            return v;
        }

        @Override
        protected void onPostExecute(Void v) {
            dialog.dismiss();
            // Needs both ready and CONNECTED, while the loop stops on either one, so a helper that
            // is CONNECTED but not ready ends the wait and shows the check-status toast.
            if(((LinenAssistantApp)getApplication()).getAppHelper().isReady() &&
                    ((LinenAssistantApp)getApplication()).getAppHelper().getState() ==
                            BluetoothConnection2.ConnectionState.CONNECTED) {
                onConnected();
            }
            else  {
                Toast.makeText( getApplicationContext(),
                        getResources().getString(R.string.txtCheckStatus),
                        Toast.LENGTH_LONG ).show();
            }
        }
    }

    /**
     * Spins without sleeping while the reader-stopping flag is set. It disconnects as soon as the
     * helper reports CONNECTED, or in the last 200 ms of its 5.3 s window, and does nothing once
     * the flag clears.
     */
    public class DisconnectThread extends Thread {
        private boolean disconnected;
        private long deadline = System.currentTimeMillis() + 5300;

        public DisconnectThread() {
            super( "DISCONNECTING THREAD" );
        }

        @Override
        public void run() {
            while (LinenAssistantApp.isReaderStopping() && System.currentTimeMillis() < deadline  && !disconnected  ) {
                if( ( (LinenAssistantApp) getApplication() ).getAppHelper().getState() == BluetoothConnection2.ConnectionState.CONNECTED ) {
                    clearDevice();
                    disconnected = true;
                }
                if( LinenAssistantApp.isReaderStopping() && !disconnected && (deadline - System.currentTimeMillis() <= 200) ) {
                    clearDevice();
                    disconnected = true;
                }
            }
        }
    }

    class DiscoveryTask extends AsyncTask<String, String, String> {
        /**
         * Private, so only code in this file creates it, as reconnectWithDiscovery does on each
         * pass while disconnected.
         */
        private DiscoveryTask() {}

        @Override
        protected String doInBackground(String... params) {
            // Returns at once when there is no adapter or it is off. Discovery starts only when
            // not ready and not already running. If not yet connected, it then polls twice over
            // about one second and returns.
            if( bluetoothAdapter != null && bluetoothAdapter.isEnabled() )
            {
                if (!DeviceConnection.isReady() && !bluetoothAdapter.isDiscovering())
                    bluetoothAdapter.startDiscovery();

                if ( !DeviceConnection.isConnected() )
                {
                    // Cleared so that subclass polling is not held back while discovery runs.
                    scanPaused = false;
                    try {
                        pollReader();
                        Thread.sleep(500);
                        pollReader();
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        AppLog.logDebugException("BluetoothDeviceActivity", "", ie);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Sets up the inventory layout and its start/stop button.
     */
    protected void initInventoryViews()
    {
        // Must run after the subclass has set a layout containing these ids, otherwise
        // findViewById returns null.
        inventoryLayout = (RelativeLayout) findViewById(R.id.relativeInventoryLayout);
        inventoryLayout.setVisibility(View.GONE);

        if(LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() == UhfTagReaderType.toCode(UhfTagReaderType.EMRKP00603))
        {
            inventoryLayout.setVisibility(View.VISIBLE);
            startStopButton = (Button) findViewById(R.id.startStopButtonRfid);
            redIndicator = (ImageView) findViewById(R.id.image_indicateur_rouge_rfid);
            greenIndicator = (ImageView) findViewById(R.id.image_indicateur_vert_rfid);
            startLayout = (LinearLayout) findViewById(R.id.linearStartLayout);
            stopLayout = (LinearLayout) findViewById(R.id.linearStopLayout);
            startStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleInventory();
                }
            });
            // Starts on red until a reader response arrives.
            updateIndicators( false );
        }
    }


    protected void unregisterDeviceReceiver()
    {
        // Uses the same application context the receiver was registered on.
        if(getApplicationContext() != null && receiverRegistered) {
            getApplicationContext().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    protected void attachReader()
    {
        // Listeners are set right after init so responses and disconnects reach this activity's
        // onResult and reset.
        DeviceConnection.init( getApplicationContext(), this );
        DeviceConnection.setDisconnectListener( this );
        DeviceConnection.setResponseListener( this );

        updateIndicators( false );

        registerDeviceReceiver();
    }

    protected Map<String, TagProperty> getTagProperties()
    {
        return tagProperties;
    }

    protected void disableBarcodeReader()
    {
        // For any barcode type other than NONE or INTEGRATED, this clears the reader-stopping flag
        // that DisconnectThread loops on.
        if(LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType.toCode(SettingsActivity.BarcodeReaderType.NONE) &&
                LinenAssistantApp.loadDevicePreferences().getBarcodeReaderType() != SettingsActivity.BarcodeReaderType.toCode(
                        SettingsActivity.BarcodeReaderType.INTEGRATED))
        {
            LinenAssistantApp.setReaderStopping(false);
        }
    }

    protected void openOrcaPort()
    {
        // GPIO pin 0 is raised only after the port opens; a pin failure is reported and not
        // rethrown.
        if(orcaPort.open("dev/ttyS4", 115200))
        {
            try
            {
                ModuleManager.getInstance().setGpioPin0(true);
            }
            catch(Exception e)
            {
                ErrorReporter.report(e);
            }
        }
        else
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.txtOrcaConnection), Toast.LENGTH_SHORT).show();

    }

    protected void openTslPort()
    {
        // Same steps as openOrcaPort, with port ttyS1 and GPIO pin 1; a failure shows the same
        // message string.
        if(tslPort.open("dev/ttyS1", 115200))
        {
            try
            {
                ModuleManager.getInstance().setGpioPin1(true);
            }
            catch(Exception e)
            {
                ErrorReporter.report(e);
            }
        }
        else
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.txtOrcaConnection), Toast.LENGTH_SHORT).show();

    }

    protected void connectSavedDevice()
    {
        // Unlike connectToDevice, this skips the adapter-enabled check and does not wait for the
        // reader to become ready.
        this.remoteDevice = bluetoothAdapter.getRemoteDevice(LinenAssistantApp.loadDevicePreferences()
                .getBlueToothDeviceAddress());

        if(remoteDevice != null)
            getConnection().connect(remoteDevice);
    }

}
