package unnamed;

/**
 * One frame of the built-in UHF module: header (0xA0), reader address, command and data. The
 * length and checksum bytes of the serial frame are not kept.
 */
public class RawFrame {
    private final byte header;
    private final byte address;
    private final byte command;
    private final byte[] data;

    public RawFrame(byte header, byte address, byte command, byte[] data) {
        this.header = header;
        this.address = address;
        this.command = command;
        this.data = data;
    }

    public byte getHeader() {
        return header;
    }

    public byte getAddress() {
        return address;
    }

    public byte getCommand() {
        return command;
    }

    public byte[] getData() {
        return data;
    }
}
