package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable snapshot of the state reported by the connected device.
 * Fields are populated as responses are decoded from incoming frames.
 * There is only one device state object, shared through {@link #getInstance()}.
 */
public class DeviceState {

    /** Address of the device that sent the last response; -1 means not set. */
    public byte address = -1;

    /** First byte of a 114 pair response. */
    public byte sequence = 0;

    /** Second byte of a 114 pair response. */
    public byte channel = 0;

    @Deprecated
    public byte legacyLevel = 0;

    /** Operating mode. */
    public byte mode = 0;

    /** Beeper setting last sent to the reader (1 on, 0 off). */
    public byte soundMode = 0;

    /** Unit-of-measure code. */
    public byte unitCode = 0;

    /** Raw 4-byte or 1-byte payload of a level response. */
    public byte[] payload = null;

    /** Device status code. */
    public byte status = 0;

    @Deprecated
    public byte legacyFlag = 0;

    /** Device model identifier. */
    public byte model = 0;

    /** Revision number. */
    public byte revision = 0;

    /** Build number. */
    public byte build = 0;

    public byte extra = 0;

    public boolean enabled = false;

    /** Minimum value. */
    public byte minValue = 0;

    /** Maximum value. */
    public byte maxValue = 0;

    public byte step = 0;

    public byte delay = 0;

    /** Threshold byte. */
    public byte threshold = 0;

    /** Byte returned by a -114 configuration response. */
    public byte command = 0;

    /** Device serial (12 bytes). */
    public byte[] serial = new byte[12];

    /** Option byte from a 126 response. */
    public byte option = 0;

    @Deprecated
    public byte legacyOption = 0;

    /** 24-bit frequency offset. */
    public int offset = 0;

    /** Scale factor used in the frequency conversion. */
    public byte scale = 0;

    /** Divisor byte from the clock response. */
    public byte divisor = 0;

    /** Flag byte in range [0xD0, 0xD3]. */
    public byte flags = 0;

    /** Identity label reported by the device. */
    public String label = null;

    /** Log entries collected from list frames. */
    public List<LogEntry> entries = new ArrayList<>();

    /** Singleton instance for accessing the device state. */
    private static final DeviceState INSTANCE = new DeviceState();

    /**
     * Private constructor to prevent instantiation.
     */
    private DeviceState() {
    }

    /**
     * Returns the singleton instance of {@link DeviceState}.
     */
    public static DeviceState getInstance() {
        return INSTANCE;
    }

    /**
     * One log entry parsed from a list frame payload.
     */
    public static class LogEntry {

        public byte id;
        public byte count;
        public byte kind;
        public byte first;
        public byte second;
        public byte third;
        public byte fourth;
        public byte[] body;
        public byte checksum;

        public LogEntry(byte[] data) {
            // Destructures the byte array into fields.
            id = data[0];
            count = data[1];
            kind = data[2];
            first = data[3];
            second = data[4];
            third = data[5];
            fourth = data[6];

            // Copies the remaining bytes as the body without the last byte.
            body = new byte[data.length - 8];
            System.arraycopy(data, 7, body, 0, body.length);
            checksum = data[data.length - 1];
        }
    }
}
