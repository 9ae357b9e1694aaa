package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A serial port of the device and the thread that reads it. Each implementation passes on the
 * bytes read to what is on the other end of its port.
 */
public abstract class SerialPortControl {
    private static final String TAG = SerialPortControl.class.getName();

    protected SerialPort port;

    /**
     * Opens the port once and starts reading it; false when it can't be opened.
     */
    public boolean open(String path, int baudrate) {
        if (port != null) {
            return true;
        }
        try {
            port = new SerialPort(path, baudrate);
        } catch (IOException e) {
            AppLog.logError(TAG, "Unable to open " + path, e);
            return false;
        }
        final InputStream input = port.getInputStream();
        Thread reader = new Thread("SERIAL " + path) {
            @Override
            public void run() {
                byte[] buffer = new byte[256];
                try {
                    for (int count = input.read(buffer); count > 0; count = input.read(buffer)) {
                        onReceived(Arrays.copyOf(buffer, count));
                    }
                } catch (IOException e) {
                    AppLog.logError(TAG, "", e);
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public boolean isAvailable() {
        return port != null;
    }

    protected abstract void onReceived(byte[] bytes);
}
