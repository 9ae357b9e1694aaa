/*
 * Callbacks the Watchdog uses for a silent reader or a failed ping.
 */
package unnamed;

public interface WatchdogListener
{
  void onNotResponding();
  void onPingFailed();
}
