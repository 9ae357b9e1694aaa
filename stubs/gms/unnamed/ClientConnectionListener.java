/*
 * Stand-in for a Google Play services internal (BaseGmsClient.BaseConnectionCallbacks) used by the
 * copies of Play services code in src/main/java/unnamed, which nothing in the app reaches: only
 * the members they call, no behaviour.
 */
package unnamed;

import android.os.Bundle;

interface ClientConnectionListener {
    void onConnectionSuspended(int cause);

    void onConnected(Bundle bundle);
}
