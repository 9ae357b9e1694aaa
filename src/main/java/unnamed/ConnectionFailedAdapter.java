/*
 * Adapts a CompletionListener.FailedListener to ClientFailureListener by handing each failed
 * ConnectResult unchanged to onFailed; ServiceClient wraps its failure listener this way.
 */
package unnamed;

import android.support.annotation.NonNull;

final class ConnectionFailedAdapter implements ClientFailureListener {

    private CompletionListener.FailedListener failureCallbacks;

    ConnectionFailedAdapter(CompletionListener.FailedListener connectionFailedListener) {
        this.failureCallbacks = connectionFailedListener;
    }

    @Override
    public final void onConnectionFailed(@NonNull ConnectResult result) {
        this.failureCallbacks.onFailed(result);
    }
}
