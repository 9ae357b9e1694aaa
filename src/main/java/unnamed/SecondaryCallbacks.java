/*
 * Counterpart of PrimaryCallbacks for the secondary client, with every handler holding the
 * CompositeConnection lock. Results land in secondaryResult and trigger updateState, and the
 * extras passed to onConnected are ignored.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** Callbacks of the secondary client of a {@link CompositeConnection}. */
final class SecondaryCallbacks implements ClientCallbacks {

    private CompositeConnection owner;

    SecondaryCallbacks(CompositeConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuspended(int cause, boolean retry) {
        owner.lock.lock();
        try {
            // A set flag means PrimaryCallbacks already passed this suspension to the secondary
            // client, so it is reported once and the flag is reset instead of being sent back.
            if (owner.suspensionForwarded) {
                owner.suspensionForwarded = false;
                owner.reportSuspended(cause, retry);
                return;
            }
            // Hand the suspension on to the primary client once.
            owner.suspensionForwarded = true;
            owner.primaryClient.onConnectionSuspended(cause);
        } finally {
            owner.lock.unlock();
        }
    }

    @Override
    public final void onConnected(@Nullable Bundle connectedExtras) {
        owner.lock.lock();
        try {
            owner.secondaryResult = ConnectResult.SUCCESS;
            owner.updateState();
        } finally {
            owner.lock.unlock();
        }
    }

    @Override
    public final void onFailed(@NonNull ConnectResult connectionResult) {
        owner.lock.lock();
        try {
            owner.secondaryResult = connectionResult;
            owner.updateState();
        } finally {
            owner.lock.unlock();
        }
    }
}
