/*
 * Stand-in for the device's native serial port and what is wired to it: the built-in ORCA50 UHF
 * module (dev/ttyS4) and its barcode engine (dev/ttyS1). Commands written to it are taken and not
 * answered. Test hooks: at(path) gives the port last opened on a path; tag(epc[, rssi]) makes the
 * UHF module report a read of that tag, barcode(code) makes the barcode engine send that code.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialPort {
    private static final Map<String, SerialPort> ports = new ConcurrentHashMap<>();
    private final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

    public SerialPort(String path, int baudrate) throws IOException {
        ports.put(path, this);
    }

    /**
     * Blocks until the device sends something, then gives what it sent.
     */
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                try {
                    byte[] chunk = incoming.take();
                    int count = Math.min(length, chunk.length);
                    System.arraycopy(chunk, 0, buffer, offset, count);
                    return count;
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        };
    }

    public OutputStream getOutputStream() {
        return OutputStream.nullOutputStream();
    }

    public static SerialPort at(String path) {
        return ports.get(path);
    }

    public void tag(String epc) {
        tag(epc, 92);
    }

    /**
     * A real-time inventory frame (command 0x89) from reader 1: antenna 1, PC 3000, the EPC and the
     * RSSI level (92 unless given).
     */
    public void tag(String epc, int rssi) {
        byte[] data = new byte[epc.length() / 2 + 4];
        data[1] = 0x30;
        System.arraycopy(HexFormat.of().parseHex(epc), 0, data, 3, epc.length() / 2);
        data[data.length - 1] = (byte) rssi;
        incoming.add(ReaderFactory.frame((byte) 1, (byte) 0x89, data));
    }

    /**
     * The code between STX (0x02) and ETX (0x03).
     */
    public void barcode(String code) {
        incoming.add(("\u0002" + code + "\u0003").getBytes());
    }
}
