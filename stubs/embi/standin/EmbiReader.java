/*
 * Stand-in for the Embi RFID reader (reader type 3) at the far end of the app's Bluetooth link.
 * As the Robolectric shadow of BluetoothDevice (named in src/test/resources/robolectric.properties)
 * it gives the app's insecure RFCOMM socket a socket with piped streams, and then answers the frames
 * the app writes to it as the reader does: START_INVENTORY_v2 with the tags given to it,
 * GET_FIRMWARE_VERSION with 1.0, every other command (stop, erase tag list, settings) with an empty
 * reply. Test hook: give(epc...) sets the tags that the next inventory reports.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import unnamed.ByteUtils2;
import unnamed.Command;

@Implements(BluetoothDevice.class)
public class EmbiReader extends ShadowBluetoothDevice {
    private static final List<String> tags = new CopyOnWriteArrayList<>();

    public static void give(String... epcs) {
        tags.addAll(Arrays.asList(epcs));
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        Thread reader = new Thread(() -> serve(link.getOutputStreamSink(), link.getInputStreamFeeder()), "EMBI READER");
        reader.setDaemon(true);
        reader.start();
        return socket;
    }

    /**
     * Requests are 0xAA, command, length (2 bytes), data and CRC (2 bytes); a reply has a status
     * byte (0 = OK) after the command.
     */
    private static void serve(InputStream requests, OutputStream replies) {
        try {
            while (true) {
                int header = requests.read();
                if (header < 0) {
                    return;
                }
                if (header != 0xAA) {
                    continue;
                }
                int command = requests.read();
                int length = requests.read() << 8 | requests.read();
                requests.readNBytes(length + 2);
                byte[] data = replyData(command);
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(new byte[] {(byte) 0xAA, (byte) command, 0, (byte) (data.length >> 8), (byte) data.length});
                frame.write(data);
                replies.write(ByteUtils2.appendCrc16(frame.toByteArray()));
                replies.flush();
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    private static byte[] replyData(int command) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (command == Command.START_INVENTORY_v2.getCode()) {
            data.write(tags.size());
            for (String epc : tags) {
                byte[] bytes = HexFormat.of().parseHex(epc);
                data.write(bytes.length);
                data.writeBytes(bytes);
            }
            tags.clear();
        } else if (command == Command.GET_FIRMWARE_VERSION.getCode()) {
            data.write(1);
            data.write(0);
        }
        return data.toByteArray();
    }
}
