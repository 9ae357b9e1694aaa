/*
 * Holds the reader connection as process-wide static state: the chosen device, the connection
 * flags, the firmware version and two listeners. init must run first, because it creates the
 * timeout handler and the message handler that getConnector binds to the connector. connect opens
 * a session, configures sound and antenna power, and posts a 10-second timeout. The reader then
 * reports back through handleMessage. Command responses go on to handleResponse and the response
 * listener. Status and disconnect messages clear the connecting and connected flags and reset the
 * disconnect listener.
 */
package unnamed;

import abs.la.LinenAssistantApp;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;

public class DeviceConnection {
    private static final String TAG = DeviceConnection.class.getName();
    private static TickListener disconnectListener;
    private static String deviceName = "";
    private static int deviceId = -1;
    private static Object device = null;
    private static ResultListener responseListener;
    private static boolean connected = false;
    private static boolean ready = false;
    private static boolean connecting = false;
    private static boolean initialized = false;
    private static boolean antennaSet = false;
    private static ReaderConnector connector;
    private static String firmwareVersionText;
    private static Float firmwareVersion;
    public static CommandResponse lastResponse;
    private static Handler handler;
    private static Runnable timeoutRunnable;

    public static void setDisconnectListener(TickListener disconnectListener) {
        DeviceConnection.disconnectListener = disconnectListener;
    }

    public static void setResponseListener(ResultListener responseListener) {
        DeviceConnection.responseListener = responseListener;
    }

    public static void setDevice(BluetoothDevice device) {
        DeviceConnection.device = device;
    }

    private static WeakHandler<Activity> activityHandler;

    public static void init(Context context, Activity instance) {
        // Every message the connector posts here goes to handleMessage; the activity argument is
        // not used.
        activityHandler = new WeakHandler<Activity>(instance) {
            @Override
            public void onMessage(Message msg, Activity activity) {
                DeviceConnection.handleMessage(msg);
            }
        };

        handler = new Handler();
    }

    /**
     * The connector is created once, on first call, and binds activityHandler as it stands at that
     * moment. So init must have run before the first call, and a later init does not rebind an
     * existing connector.
     */
    public static ReaderConnector getConnector() {
        if (connector == null) {
            connector = new ReaderConnector(activityHandler);
        }
        return connector;
    }

    /**
     * HIGH_LEVEL_MESSAGE carries a CommandResponse in obj. STATUS_MESSAGE carries a
     * ConnectionState.
     */
    public static void handleMessage(Message msg) {
        AppLog.logDebug(TAG, ReaderMessageType.HIGH_LEVEL_MESSAGE.getValue() + " " + ReaderMessageType.STATUS_MESSAGE.getValue());
        AppLog.logDebug(TAG, "" + msg.what + " " + msg.arg1 + " " + msg.arg2);
        // A command response is stored in lastResponse before it is handled. handleResponse clears
        // it again only when a response listener is set.
        if (ReaderMessageType.HIGH_LEVEL_MESSAGE.getValue() == msg.what) {
            lastResponse = (CommandResponse)msg.obj;
            handleResponse((CommandResponse) msg.obj);
        } else if (ReaderMessageType.STATUS_MESSAGE.getValue() == msg.what) {
            AppLog.logDebug(TAG, "" + msg.obj);
            // Reaching idle ends the connecting phase: the pending timeout is removed and a fresh
            // Handler replaces the old one.
            if (ConnectionState.CONNECTED_IDLE == msg.obj) {
                handler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
                handler = new Handler();
                connecting = false;

            } else if (ConnectionState.DISCONNECTED == msg.obj && disconnectListener != null) {
                // This branch is reached only when a disconnect listener is set. Without one, a
                // DISCONNECTED status changes no state, and the same holds for DEVICE_DISCONNECTED
                // below.
                handler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
                handler = new Handler();
                connecting = false;
                connected = false;
                AppLog.logDebug(TAG, "disconnection1");
                disconnectListener.reset();
            }
        } else if (ReaderMessageType.DEVICE_DISCONNECTED.getValue() == msg.what && disconnectListener != null) {
            // There is no removeCallbacks here, but connecting is set to false. A timeout runnable
            // that is still pending therefore finds it false and skips onTick.
            timeoutRunnable = null;
            handler = new Handler();
            connecting = false;
            connected = false;
            AppLog.logDebug(TAG, "disconnection2");
            disconnectListener.reset();
        }
    }

    public static void handleResponse(CommandResponse response) {
        if (response.isSuccess()) {
            // Only a successful firmware-version reply with at least one string marks the reader
            // connected and sets the firmware fields.
            if (response.getCommand() == Command.GET_FIRMWARE_VERSION.getCode()) {
                if (response.getStringArrayData() != null && response.getStringArrayData().length > 0) {
                    connected = true;
                    // Set the firmware version global variable.
                    firmwareVersionText = response.getStringArrayData()[0];
                    // Keeps only the major and minor parts. "2.13.5" splits into 2, 13 and 5 and
                    // gives 2.13; "3" gives 3.0. A text made only of dots splits to nothing and
                    // leaves firmwareVersion null. A non-numeric part makes Float.valueOf throw
                    // NumberFormatException.
                    String[] parts = firmwareVersionText.split("[.]");
                    firmwareVersion = null;
                    if (parts.length > 0) {
                        firmwareVersion = Float.valueOf((parts.length > 1) ? parts[0] + "." + parts[1] : parts[0] + ".0");
                    }
                    String deviceName2 = getDeviceName2();
                    AppLog.logDebug(TAG, "device: " + deviceName2 + " - Firmware version: " + firmwareVersion);
                }
            }
        }

        // When no listener is set, lastResponse stays set, so the reply remains readable through
        // the public field.
        if (responseListener != null) {
            responseListener.onResult(response);
            lastResponse = null;
        }
    }

    public static void setConnected(boolean connected) {
        DeviceConnection.connected = connected;
    }

    public static Object getDevice() {
        return device;
    }

    public static void setReady(boolean ready) {
        DeviceConnection.ready = ready;
    }

    /**
     * If openSession throws ReaderException, the method exits before the timeout is posted, with
     * connecting still true. connected is set to true as soon as openSession returns, before any
     * reply arrives.
     */
    public static void connect() throws ReaderException {
        connected = false;
        connecting = true;
        // The runnable checks connecting when it runs, so an idle or disconnect message that
        // arrives first turns it into a no-op.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    disconnectListener.onTick(10000L);
                }
            }
        };
        getConnector().openSession((BluetoothDevice)device, false, false);

        connected = true;
        configureReader();

        setAntennaPower();

        // After 10000 ms onTick fires, but only if the connection is still in the connecting phase.
        handler.postDelayed(timeoutRunnable, 10000L);
    }

    /**
     * Calls closeSession on the connector. A ReaderException resets the disconnect listener. A
     * NullPointerException clears the connected flag, the device and the response listener. An
     * InstantiationException is only logged.
     */
    public static void startConnector() {
        try {
            getConnector().closeSession();
        } catch (InstantiationException e) {
            AppLog.logError(TAG, "", e);
        } catch (ReaderException e) {
            AppLog.logError(TAG, "", e);
            disconnectListener.reset();
        } catch (NullPointerException e) {
            AppLog.logError(TAG, "", e);
            setConnected(false);

            reset();

            setResponseListener(null);
        }
    }

    public static void reset () {
        device = null;
        deviceName = "";
        deviceId = -1;
    }

    /**
     * Returns "EMST" only when no device object is held, deviceName is non-empty and deviceId is
     * not -1. Every other path ends with "UITES".
     */
    public static String getDeviceName2() {
        String deviceStr = "";
        if (getDevice() instanceof BluetoothDevice) {
            deviceStr = ((BluetoothDevice)getDevice()).getName();
        } else if (getDevice() instanceof UsbDevice) {
            deviceStr = ((UsbDevice)getDevice()).getDeviceName();
        } else if (getDevice() == null && !deviceName.equals("") && deviceId != -1) {
            deviceStr = "EMST";
            return deviceStr;
        }

        deviceStr = "UITES";
        return deviceStr;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isReady() {
        return ready;
    }

    private static void configureReader() {
        try {
            getConnector().getApi().setConfigSound(3);
        } catch (InstantiationException e) {
            AppLog.logError(TAG, "", e);
        } catch (ReaderException e) {
            AppLog.logError(TAG, "", e);
        }
    }

    private static void setAntennaPower() {
        try {
            // The antenna power is read from the stored device preferences each time this runs.
            getConnector().getApi().setConfiguration(LinenAssistantApp.loadDevicePreferences().getAntennaPower(), 0, 0, 0, 0); // Set the antenna power level
        } catch (InstantiationException e) {
            AppLog.logError(TAG, "", e);
        } catch (ReaderException e) {
            AppLog.logError(TAG, "", e);
        }
    }

}
