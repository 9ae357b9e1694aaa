/*
 * Stand-in for a Google Play services internal (the callbacks of either client of that composite
 * connection) used by the copies of Play services code in src/main/java/unnamed, which nothing in
 * the app reaches: only the members they call, no behaviour.
 */
package unnamed;

import android.os.Bundle;

interface ClientCallbacks {
    void onSuspended(int cause, boolean retry);

    void onConnected(Bundle connectedExtras);

    void onFailed(ConnectResult result);
}
