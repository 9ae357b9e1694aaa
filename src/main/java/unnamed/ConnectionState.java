/*
 * Enumerates link states: disconnected, idle, error, or connected with a continuous RFID or
 * barcode operation running.
 */
package unnamed;

public enum ConnectionState
{
  DISCONNECTED, CONNECTED_CONTINUOUS_RFID_OPERATION_ON, CONNECTED_CONTINUOUS_BARCODE_OPERATION_ON, CONNECTED_IDLE, ERROR;
}
