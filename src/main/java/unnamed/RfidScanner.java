/*
 * Sets up three option sets for the reader: an inventory configuration, a tag listener that turns
 * each tag into text, and a barcode listener. Both listeners pass their text to
 * BaseReader.sendMessage, which forwards it to the handler as message what 2. setReader must be
 * called before setEnabled or the start methods, all of which use getReader().
 */
package unnamed;

import java.util.Locale;

import unnamed.tsl.TagData;

public class RfidScanner extends BaseReader {
    private InputOptions inventoryConfig;

    /** Reports EPC, PC, RSSI, CRC and TID of each read tag **/
    private InputOptions epcConfig;

    /** Reports read barcodes **/
    private BarcodeOptions barcodeConfig;

    private boolean enabled;

    public RfidScanner() {
        inventoryConfig = new InputOptions();
        inventoryConfig.setQuaternary(OptionValue.ENABLED);
        inventoryConfig.setPrimary(OptionValue.ENABLED);
        inventoryConfig.setTertiary(OptionValue.ENABLED);

        // report every read tag
        epcConfig = new InputOptions();
        epcConfig.setActive(true);
        epcConfig.setListener(new TagListener() {
            @Override
            public void onTag(TagData tag, boolean fromLm) {
                // TID bytes become hex text, or an empty string when the tag has none.
                String tid = (tag.getTid() == null) ? "" : ByteUtils2.toHexString(tag.getTid());
                // Build a string that will contain information about the RSSI, PC, CRC
                String epcInfo = String.format(Locale.US, "\nRSSI: %d  PC: %04X  CRC: %04X", tag.getRssi(), tag.getPc(), tag.getCrc());
                // Send a message with the EPC, the previous string and the TID
                sendMessage("EPC: " + tag.getEpc() + epcInfo + "\nTID: " + tid);
            }
        });

        // report every read barcode
        barcodeConfig = new BarcodeOptions();
        barcodeConfig.setActive(true);
        barcodeConfig.setBarcodeOption(OptionValue.ENABLED);
        barcodeConfig.setListener(new BarcodeListener() {
            @Override
            public void onBarcode(String s) {
                sendMessage("BC: " + s);
            }
        });
    }

    public InputOptions getInventoryConfig() {
        return inventoryConfig;
    }

    /**
     * The parameter is the new state. Listeners are registered or removed only when it differs
     * from the current one, so repeated calls never register them twice.
     */
    public void setEnabled(boolean old) {
        boolean previous = enabled;
        enabled = old;
        if (previous != enabled) {
            if (enabled) {
                getReader().register((ReaderEventHandler) epcConfig);
                getReader().register((ReaderEventHandler) barcodeConfig);
            } else {
                getReader().unregister(epcConfig);
                getReader().unregister(barcodeConfig);
            }
        }
    }


    /**
     * Does nothing when the reader is not connected; each call sends a new FeatureOptions.
     */
    public void startReading() {
        if (getReader().isConnected()) {
            getReader().execute((ReaderCommand) new FeatureOptions());
        }
    }

    public void startInventory() {
        if (getReader().isConnected()) {
            // The auxiliary option stays set on the shared inventoryConfig, which
            // getInventoryConfig also exposes, so caller changes carry into every later run.
            inventoryConfig.setAuxiliary(OptionValue.ENABLED);
            getReader().execute((ReaderCommand) inventoryConfig);
        }
    }
}
