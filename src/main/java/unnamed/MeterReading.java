package unnamed;

/**
 * A tag operation result decoded by FrameDecoder and passed to its onReading callback.
 */
public class MeterReading {
    public String id = "";
    public String tag = "";
    public String value = "";
    public String extra = "";
    public int extraLength;
    public byte rate = 0;
    public int index;
    public byte type = 0;
}
