/*
 * Stand-in for a Google Play services internal (the GoogleApiClient that joins a client and its
 * sign-in client) used by the copies of Play services code in src/main/java/unnamed, which nothing
 * in the app reaches: only the members they call, no behaviour.
 */
package unnamed;

import android.os.Bundle;

import java.util.concurrent.locks.Lock;

abstract class CompositeConnection {
    Lock lock;
    ConnectResult primaryResult;
    ConnectResult secondaryResult;
    boolean suspensionForwarded;
    ClientConnectionListener primaryClient;
    ClientConnectionListener secondaryClient;

    abstract void reportSuspended(int cause, boolean retry);

    abstract void updateState();

    static void saveConnectionHint(CompositeConnection connection, Bundle hint) {
    }
}
