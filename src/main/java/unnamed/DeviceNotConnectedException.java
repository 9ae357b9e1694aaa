/*
 * Checked exception with a fixed message for a failed device connection.
 */
package unnamed;

public class DeviceNotConnectedException extends Exception {
    public DeviceNotConnectedException() {
        super("Was not able to connect to the device!");
    }
}
