/*
 * Stand-in for the TSL ASCII reader library's transponder data (no registry serves it): one tag
 * read, as handed to a TagListener.
 */
package unnamed.tsl;

public class TagData {
    private final String epc;
    private final int rssi;

    public TagData(String epc, int rssi) {
        this.epc = epc;
        this.rssi = rssi;
    }

    public String getEpc() {
        return epc;
    }

    public int getRssi() {
        return rssi;
    }

    public int getPc() {
        return 0x3000;
    }

    public int getCrc() {
        return 0;
    }

    /**
     * The stand-in reader reads no TID.
     */
    public byte[] getTid() {
        return null;
    }
}
