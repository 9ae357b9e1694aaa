/*
 * Tracks pending results for a set of API clients and settles them when the connection goes away.
 * Results enter through addPendingResult, which attaches a shared listener that removes them once
 * they finish; the set is a synchronized weak-keyed set, so results no longer referenced elsewhere
 * also drop out. onConnectionLost hands each result still waiting on a live client binder to a
 * BinderDeathWatcher, and cancelAll passes a connection-lost status to every tracked result.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class PendingResultTracker {

    public static final Status connectionLostStatus = new Status(8, "The connection to Google Play services was lost");
    private static final BasePendingResult<?>[] emptyResultArray = new BasePendingResult[0];

    /**
     * Both loops copy this set with toArray first; the synchronized wrapper makes that copy
     * atomic, so listener callbacks that remove entries while a loop runs do not disturb the
     * iteration.
     */
    final Set<BasePendingResult<?>> pendingResults = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<BasePendingResult<?>, Boolean>()));

    private final Map<fp.d<?>, fp.f> clientMap;
    private final RemovalListener removalListener = new TrackerRemovalListener(this);

    public PendingResultTracker(Map<fp.d<?>, fp.f> clientKeyClientMap)
    {
        this.clientMap = clientKeyClientMap;
    }

    public final void onConnectionLost()
    {
        BasePendingResult<?>[] results = this.pendingResults.toArray(emptyResultArray);
        int resultsLength = results.length;
        int idx = 0;
        while (idx < resultsLength) {
            BasePendingResult pendingResult = results[idx];
            pendingResult.a((RemovalListener) null);
            if (pendingResult.c() == null) {
                if (pendingResult.e()) {
                    this.pendingResults.remove(pendingResult);
                }
            } else {
                pendingResult.a((PendingResultCallback) null);
                // The client map must hold an entry for every tracked result's key; a missing
                // entry makes get return null and this line throw.
                IBinder serviceBinder = this.clientMap.get(((ApiPendingResultHolder) pendingResult).getClientKey()).h();
                if (pendingResult.d()) {
                    pendingResult.a(new BinderDeathWatcher(pendingResult, null, serviceBinder, null));
                } else if (serviceBinder == null || !serviceBinder.isBinderAlive()) {
                    pendingResult.a((RemovalListener) null);
                    pendingResult.a();
                    final WeakRegistry weakRegistry = null;
                    if (weakRegistry != null) {
                        weakRegistry.onEvent(pendingResult.c());
                    }
                } else {
                    BinderDeathWatcher watcher = new BinderDeathWatcher(pendingResult, null, serviceBinder, null);
                    pendingResult.a(watcher);
                    try {
                        // linkToDeath throws RemoteException when the binder has already died,
                        // which then takes the same path as a dead binder.
                        serviceBinder.linkToDeath(watcher, 0);
                    } catch (RemoteException e) {
                        pendingResult.a();
                        final WeakRegistry weakRegistry = null;
                        if (weakRegistry != null) {
                            weakRegistry.onEvent(pendingResult.c());
                        }
                    }
                }
                this.pendingResults.remove(pendingResult);
            }
            idx++;
        }
    }

    final void addPendingResult(BasePendingResult<? extends ApiRequest> pendingResult)
    {
        this.pendingResults.add(pendingResult);
        pendingResult.a(this.removalListener);
    }

    public final void cancelAll()
    {
        BasePendingResult[] pendingResultArray = this.pendingResults.toArray(emptyResultArray);
        int length = pendingResultArray.length;
        int i = 0;
        while (i < length) {
            pendingResultArray[i].a(connectionLostStatus);
            i++;
        }
    }
}
