/*
 * Releases a pending result's hold on a remote binder, either when the result finishes or when the
 * binder dies; both callbacks run the same release step. Result, registry and binder are held
 * through weak references, so the watcher keeps none of them alive and skips any that are already
 * collected.
 */
package unnamed;

import android.os.IBinder;

import com.google.android.gms.common.api.internal.BasePendingResult;

import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

final class BinderDeathWatcher implements IBinder.DeathRecipient, RemovalListener {

    private final WeakReference<WeakRegistry> callbacksRef;
    private final WeakReference<BasePendingResult<?>> resultRef;
    private final WeakReference<IBinder> binderRef;

    private BinderDeathWatcher(BasePendingResult<?> result, WeakRegistry registry, IBinder binder)
    {
        this.callbacksRef = new WeakReference<>(registry);
        this.resultRef = new WeakReference<>(result);
        this.binderRef = new WeakReference<>(binder);
    }

    /**
     * Only the result and binder are kept; the registry reference is built from null.
     */
    BinderDeathWatcher(BasePendingResult result, WeakRegistry registry, IBinder binder, TrackerRemovalListener listener)
    {
        this(result, null, binder);
    }

    private final void releaseBinder()
    {
        ApiResponse result = this.resultRef.get();
        WeakRegistry registry = this.callbacksRef.get();
        if (!(registry == null || result == null)) {
            registry.onEvent(result.c());
        }
        IBinder binder = this.binderRef.get();
        if (binder != null) {
            try {
                // unlinkToDeath throws NoSuchElementException when this recipient was never
                // linked, as when the tracker attaches a watcher without linking it.
                binder.unlinkToDeath(this, 0);
            } catch (NoSuchElementException e) {
                // the binder was not linked or is already gone
            }
        }
    }

    @Override
    public final void onResultFinished(BasePendingResult<?> result)
    {
        releaseBinder();
    }

    @Override
    public final void binderDied()
    {
        releaseBinder();
    }
}
