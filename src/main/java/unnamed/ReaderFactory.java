package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;

/**
 * The built-in UHF module (reader type 4) on its serial port. Commands go out as frames of header
 * 0xA0, length, reader address, command, data and checksum; frames read from the port are handed
 * to the callback as RawFrames. There is one reader, shared by every screen.
 */
public class ReaderFactory extends Observable {
    private static final String TAG = ReaderFactory.class.getName();
    private static final byte HEADER = (byte) 0xA0;
    private static final byte SET_OUTPUT_POWER = 0x76;
    private static final byte SET_BEEPER_MODE = 0x7A;
    private static final ReaderFactory instance = new ReaderFactory();

    private OutputStream output;
    private byte[] pending = new byte[0];

    public static ReaderFactory createReader() {
        return instance;
    }

    /**
     * Replaces the callback that gets the frames read from the module.
     */
    public void setReaderCallback(Observer callback) {
        deleteObservers();
        addObserver(callback);
    }

    public void setAntennaPower(byte readerId, byte power) {
        send(frame(readerId, SET_OUTPUT_POWER, power));
    }

    public void setSound(byte readerId, byte mode) {
        send(frame(readerId, SET_BEEPER_MODE, mode));
    }

    /**
     * The length byte counts the bytes after it; the checksum makes all bytes add up to 0.
     */
    static byte[] frame(byte address, byte command, byte... data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = HEADER;
        frame[1] = (byte) (data.length + 3);
        frame[2] = address;
        frame[3] = command;
        System.arraycopy(data, 0, frame, 4, data.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }

    void setOutput(OutputStream output) {
        this.output = output;
    }

    private void send(byte[] frame) {
        try {
            output.write(frame);
        } catch (IOException e) {
            AppLog.logError(TAG, "", e);
        }
    }

    /**
     * Takes bytes as they are read from the port. Bytes before a header are skipped, and an
     * unfinished frame waits for the next bytes.
     */
    synchronized void receive(byte[] bytes) {
        byte[] buffer = new byte[pending.length + bytes.length];
        System.arraycopy(pending, 0, buffer, 0, pending.length);
        System.arraycopy(bytes, 0, buffer, pending.length, bytes.length);
        int start = 0;
        while (start < buffer.length) {
            if (buffer[start] != HEADER) {
                start++;
                continue;
            }
            if (start + 1 >= buffer.length || start + 2 + (buffer[start + 1] & 0xFF) > buffer.length) {
                break;
            }
            int length = buffer[start + 1] & 0xFF;
            setChanged();
            notifyObservers(new RawFrame(HEADER, buffer[start + 2], buffer[start + 3],
                    ByteStrings.copyRange(buffer, start + 4, start + 1 + length)));
            start += length + 2;
        }
        pending = ByteStrings.copyRange(buffer, start, buffer.length);
    }
}
