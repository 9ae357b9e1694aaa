/*
 * Stand-in for the TSL ASCII reader library's connection (a Bluetooth RFID / barcode reader
 * device), which no registry serves.
 */
package unnamed;

public class BluetoothConnection2 {
}
