package unnamed;

/**
 * The serial port of the built-in UHF module: commands from ReaderFactory go out on it, and the
 * frames read from it go to ReaderFactory.
 */
public class SerialPortControlImpl extends SerialPortControl {
    @Override
    public boolean open(String path, int baudrate) {
        boolean opened = super.open(path, baudrate);
        if (opened) {
            ReaderFactory.createReader().setOutput(port.getOutputStream());
        }
        return opened;
    }

    @Override
    protected void onReceived(byte[] bytes) {
        ReaderFactory.createReader().receive(bytes);
    }
}
