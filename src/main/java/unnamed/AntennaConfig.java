/*
 * Holds one antenna's GPO, status, read time and write time.
 */
package unnamed;

/**
 * One antenna's entry in a GET_ANTENNA_CONFIGURATION reply.
 */
public class AntennaConfig {
    private byte gpo;
    private byte status;
    private int readTime;
    private int writeTime;

    public AntennaConfig(byte gpo, byte status, int readTime, int writeTime) {
        this.gpo = gpo;
        this.status = status;
        this.readTime = readTime;
        this.writeTime = writeTime;
    }

    @Override
    public String toString() {
        // Prints the four values as name=value pairs for logging.
        return "gpo=" + gpo + ", status=" + status + ", readTime=" + readTime + ", writeTime=" + writeTime;
    }
}
