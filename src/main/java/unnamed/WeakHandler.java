/*
 * Handler that reaches its target only through a weak reference, so queued messages do not keep it
 * alive; once the target is collected, messages are dropped without calling onMessage.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> reference;

    public WeakHandler(T reference) {
        this.reference = new WeakReference<T>(reference);
    }

    @Override
    public final void handleMessage(Message message) {
        T ref = reference.get();
        if (ref != null) {
            onMessage(message, ref);
        }
    }

    public abstract void onMessage(Message message, T ref);
}
