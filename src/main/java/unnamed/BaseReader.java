package unnamed;

import android.os.Handler;
import android.os.Message;

/**
 * A reader and a handler must be set before use, since nothing here checks the reader for null.
 */
public class BaseReader {
    protected BluetoothConnection2 reader = null;
    protected Handler handler = null; // initialize it with null
    protected boolean active = false;
    protected double offset = -1;

    public void setHandler(Handler h) {
        handler = h;
    } // upon calling, the handler will be given a value

    // set the message from the scanner to be sent to the handler
    protected void sendMessage(String msg) {
        if (handler != null) {
            // Every message uses the what code 2 with the text as obj, so the receiving handler
            // must match on that code.
            Message message = handler.obtainMessage(2, msg);
            handler.sendMessage(message);
        }
    }

    public void setReader(BluetoothConnection2 val) {
        reader = val;
    }

    public BluetoothConnection2 getReader() {
        return reader;
    }
}
