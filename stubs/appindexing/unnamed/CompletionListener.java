/*
 * Stand-in for Google App Indexing (play-services-appindexing, which no registry here serves): a
 * plain no-op; nothing is sent and no result is used.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

public class CompletionListener {

    public void connect() {
    }

    public void disconnect() {
    }

    /* The rest is for the copies of Play services code (see stubs/gms). */

    public void onComplete(PendingCallDispatcher dispatcher) {
    }

    public interface ConnectedListener {
        void onConnected(Bundle bundle);

        void onSuspended(int cause);
    }

    public interface FailedListener {
        void onFailed(ConnectResult result);
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(ApiMethod<?> api) {
            return this;
        }

        public CompletionListener build() {
            return new CompletionListener();
        }
    }
}
