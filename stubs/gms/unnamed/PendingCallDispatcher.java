/*
 * Stand-in for a Google Play services internal (the TransformedResult that runs a ResultTransform
 * (here ApiOperation)) used by the copies of Play services code in src/main/java/unnamed, which
 * nothing in the app reaches: only the members they call, no behaviour.
 */
package unnamed;

import android.os.Handler;

import java.lang.ref.WeakReference;

abstract class PendingCallDispatcher {
    ApiOperation<ApiRequest, ?> client;
    Handler handler;
    WeakReference<CompletionListener> listenerRef;

    abstract void releaseRequest(ApiRequest request);
}
