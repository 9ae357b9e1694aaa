/*
 * Runs one request on a worker thread and posts the outcome to the owner's handler: message 0
 * carries the response, message 1 carries a RuntimeException.
 */
package unnamed;

import android.support.annotation.WorkerThread;

import com.google.android.gms.common.api.internal.BasePendingResult;

final class PendingCallTask implements Runnable {

    private PendingCallDispatcher owner;
    private ApiRequest request;

    PendingCallTask(final PendingCallDispatcher owner, final ApiRequest request)
    {
        this.owner = owner;
        this.request = request;
    }

    @Override
    @WorkerThread
    public final void run()
    {
        try {
            BasePendingResult.a.set(true);
            final ApiResponse response = owner.client.execute(this.request);
            owner.handler.sendMessage(owner.handler.obtainMessage(0, response));
        } catch (RuntimeException runtimeException) {
            owner.handler.sendMessage(owner.handler.obtainMessage(1, runtimeException));
        } finally {
            BasePendingResult.a.set(false);
            owner.releaseRequest(this.request);
            CompletionListener listener = (CompletionListener) owner.listenerRef.get();
            if (listener != null) {
                listener.onComplete(owner);
            }
        }
    }
}
