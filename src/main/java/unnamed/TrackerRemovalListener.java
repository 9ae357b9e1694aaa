/*
 * Removes a finished result from its tracker's pending set, so the tracker stops handling results
 * that have completed.
 */
package unnamed;

import com.google.android.gms.common.api.internal.BasePendingResult;

final class TrackerRemovalListener implements RemovalListener {

    private PendingResultTracker owner;
    TrackerRemovalListener(final PendingResultTracker owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onResultFinished(BasePendingResult<?> result)
    {
        this.owner.pendingResults.remove(result);
    }
}
