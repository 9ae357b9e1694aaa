/*
 * Adapts a CompletionListener.ConnectedListener to ClientConnectionListener, passing the
 * onConnected bundle to onConnected and the suspension cause to onSuspended unchanged;
 * ServiceClient wraps its connected listener in it.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;

final class ConnectionCallbacksAdapter implements ClientConnectionListener {

    private CompletionListener.ConnectedListener callbacks;

    ConnectionCallbacksAdapter(CompletionListener.ConnectedListener connectionCallbacks) {
        this.callbacks = connectionCallbacks;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        this.callbacks.onSuspended(cause);
    }

    @Override
    public final void onConnected(@Nullable Bundle bundle) {
        this.callbacks.onConnected(bundle);
    }
}
