/*
 * Stand-in for the TSL ASCII reader library's connection to a Bluetooth RFID / barcode reader
 * (no registry serves it). It connects at once and is then ready; commands are taken and not
 * answered. Test hooks: tag(epc) and barcode(code) deliver a read of the reader to the handlers
 * registered for tags and barcodes, on the caller's thread.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.tsl.TagData;

public class BluetoothConnection2 {

    public enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    private final List<ReaderEventHandler> handlers = new CopyOnWriteArrayList<>();
    private ConnectionState state = ConnectionState.DISCONNECTED;

    public BluetoothConnection2(Context context) {
    }

    public void connect() {
        state = ConnectionState.CONNECTED;
    }

    public void connect(BluetoothDevice device) {
        state = ConnectionState.CONNECTED;
    }

    public void disconnect() {
        state = ConnectionState.DISCONNECTED;
    }

    public ConnectionState getState() {
        return state;
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    public boolean isReady() {
        return isConnected();
    }

    public void sendCommand(ReaderCommand command) {
    }

    public void execute(ReaderCommand command) {
    }

    public void register(ReaderEventHandler handler) {
        handlers.add(handler);
    }

    public void unregister(ReaderEventHandler handler) {
        handlers.remove(handler);
    }

    public void tag(String epc) {
        for (ReaderEventHandler handler : handlers) {
            if (isConnected() && handler instanceof InputOptions) {
                ((InputOptions) handler).getListener().onTag(new TagData(epc, -50), false);
            }
        }
    }

    public void barcode(String code) {
        for (ReaderEventHandler handler : handlers) {
            if (isConnected() && handler instanceof BarcodeOptions) {
                ((BarcodeOptions) handler).getListener().onBarcode(code);
            }
        }
    }
}
