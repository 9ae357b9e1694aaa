/*
 * Feeds the primary client's events into the shared CompositeConnection, each handler holding its
 * lock. Results are stored in primaryResult, and updateState recomputes the combined state. A
 * suspension is either passed to an already connected secondary client or reported. The
 * suspensionForwarded flag is shared with SecondaryCallbacks, so a suspension crossing between the
 * two clients is reported once instead of being passed back.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** Callbacks of the primary client of a {@link CompositeConnection}. */
final class PrimaryCallbacks implements ClientCallbacks {

    private CompositeConnection owner;

    PrimaryCallbacks(CompositeConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuspended(int cause, boolean retry) {
        owner.lock.lock();
        try {
            if ((!owner.suspensionForwarded) && (owner.secondaryResult != null) && (owner.secondaryResult.isSuccess())) {
                // The secondary client has connected: hand the suspension on to it once.
                owner.suspensionForwarded = true;
                owner.secondaryClient.onConnectionSuspended(cause);
                return;
            }
            // Reached when the secondary has not connected, or when the flag is already set, as it
            // is after SecondaryCallbacks forwarded a suspension; clearing it readies the flag for
            // the next one.
            owner.suspensionForwarded = false;
            owner.reportSuspended(cause, retry);
        } finally {
            owner.lock.unlock();
        }
    }

    @Override
    public final void onConnected(@Nullable Bundle connectedExtras) {
        owner.lock.lock();
        try {
            // The extras are stored before the success is recorded and updateState runs.
            CompositeConnection.saveConnectionHint(owner, connectedExtras);
            owner.primaryResult = ConnectResult.SUCCESS;
            owner.updateState();
        } finally {
            owner.lock.unlock();
        }
    }

    @Override
    public final void onFailed(@NonNull ConnectResult connectionResult) {
        owner.lock.lock();
        try {
            owner.primaryResult = connectionResult;
            owner.updateState();
        } finally {
            owner.lock.unlock();
        }
    }
}
