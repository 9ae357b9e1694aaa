package unnamed;

/**
 * The serial port of the built-in barcode engine: what it reads goes through PacketParser to the
 * observers of Config.
 */
public class SerialPortControlTsl extends SerialPortControl {
    private final PacketParser parser = new PacketParser();

    @Override
    protected void onReceived(byte[] bytes) {
        parser.process(bytes, Config.getInstance());
    }
}
