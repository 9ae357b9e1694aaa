/*
 * Stand-in for a type of the TSL ASCII reader library (no registry serves it), with the members
 * the app calls. The stand-in reader does not use the settings.
 */
package unnamed;

public class BarcodeOptions implements ReaderCommand, ReaderEventHandler {
    private BarcodeListener listener;

    public void setActive(boolean active) {
    }

    public void setBarcodeOption(OptionValue barcodeOption) {
    }

    public void setListener(BarcodeListener listener) {
        this.listener = listener;
    }

    BarcodeListener getListener() {
        return listener;
    }
}
