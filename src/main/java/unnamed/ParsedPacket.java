package unnamed;

/**
 * Data container carrying a parsed packet result.
 *
 * <p>Instances are created by FrameDecoder and passed to its callbacks.
 * Each field holds a pre-extracted piece of a packet so callers do not need
 * to re-parse raw bytes.</p>
 */
public class ParsedPacket {

    public String id = "";
    public String tag = "";
    public String value = "";
    public byte rate = 0;
    public String level = "";
    public String label = "";
    public int index;
    public byte type = 0;

    /**
     * Holds the pair of values decoded from a 7-byte status frame.
     */
    public static class IdRange {
        public int start = 0;
        public int end = 0;
    }

    /**
     * Holds a timed value measurement.
     */
    public static class TimedValue {
        public int kind = 0;
        public int first = 0;
        public int second = 0;
        public int total = 0;
        public byte flag = 0;
    }
}
