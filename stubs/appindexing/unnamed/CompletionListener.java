/*
 * Stand-in for Google App Indexing (play-services-appindexing, which no registry here serves): a
 * plain no-op; nothing is sent and no result is used.
 */
package unnamed;

import android.content.Context;

public class CompletionListener {

    public void connect() {
    }

    public void disconnect() {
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
