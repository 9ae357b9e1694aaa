/*
 * Splits a byte stream into whole frames and hands each one to a FrameDispatcher. readFrames,
 * reached through call, discards bytes until the 0xAA header, reads four more prefix bytes, and
 * takes the last two of them as a big-endian length. It then reads that many bytes plus two more.
 * Each finished frame is dispatched on the reading thread. End of stream between frames returns
 * null; end of stream inside a frame throws EOFException.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FrameReaderTask implements Callable {
    public static final String TAG;
    /**
     * Checked at the top of each frame and in the header scan; a frame that is already being read
     * is finished and dispatched before readFrames returns null.
     */
    private boolean running;
    private InputStream input;
    private FrameDispatcher dispatcher;
    /**
     * Static, so it is shared by all tasks; the start message is logged only when it is non-null.
     */
    private static ResponseParser logger;

    public FrameReaderTask(InputStream input, FrameDispatcher dispatcher) {
        this.input = input;
        this.dispatcher = dispatcher;
        running = true;
    }

    /**
     * Blocks inside input.read, so it needs its own thread; running is only seen between reads.
     */
    public String readFrames() throws IOException {
        if (logger != null) {
            logger.parseCount("TaskWhile.call : Started.");
        }

        while(running) {
            List<Byte> resultBytes = new ArrayList<>();

            // Skip input until the 0xAA frame header
            int tmpByte;
            // read returns 0 to 255 or -1. 0xAA arrives as 170, and the (byte) cast turns it into
            // -86 for this comparison.
            for(tmpByte = input.read(); tmpByte != -1 && (byte)tmpByte != -86 && running; tmpByte = input.read()) {
                ;
            }
            // The stream ended cleanly between frames, so the task ends with a null result instead
            // of an exception.
            if (tmpByte == -1) {
                return null;
            }

            // The two bytes after the header come before the length pair. From here on,
            // readFrameByte is used, because a frame cut short cannot be completed.
            resultBytes.add((byte)tmpByte);
            resultBytes.add((byte)readFrameByte());
            resultBytes.add((byte)readFrameByte());
            tmpByte = readFrameByte();
            resultBytes.add((byte)tmpByte);
            int tmpByte2 = readFrameByte();
            resultBytes.add((byte)tmpByte2);
            // Big-endian payload length plus two trailing bytes
            int rawLength = (tmpByte << 8 & '\uff00');
            rawLength |= tmpByte2 & 255;
            rawLength += 2;

            for(int i = 0; i < rawLength; ++i) {
                tmpByte = readFrameByte();
                resultBytes.add((byte)tmpByte);
            }

            // Unboxes the list into a byte array of 5 prefix bytes, plus the length, plus 2.
            byte[] rawBytes = new byte[resultBytes.size()];

            for(int i = 0; i < rawBytes.length; ++i) {
                rawBytes[i] = (Byte)resultBytes.get(i);
            }

            // With FrameDispatcherImpl this only queues the frame, so reading resumes at once. The
            // array is handed over without copying, and each pass builds a new list.
            dispatcher.dispatchFrame(rawBytes);
        }

        return null;
    }

    /**
     * Unlike the header scan, any end of stream here means a truncated frame, so this throws
     * instead of returning -1.
     */
    private int readFrameByte() throws IOException {
        int b = input.read();
        if (b == -1) {
            throw new EOFException("Stream ended inside a frame");
        }
        return b;
    }

    @Override
    public Object call() throws IOException {
        return readFrames();
    }

    static {
        // Resolves to "FrameReaderTask", the class's simple name.
        TAG = FrameReaderTask.class.getSimpleName();
    }
}
