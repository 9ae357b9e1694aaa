/*
 * Stand-in for a Google Play services internal (the listener a BasePendingResult tells when it
 * finishes) used by the copies of Play services code in src/main/java/unnamed, which nothing in
 * the app reaches: only the members they call, no behaviour.
 */
package unnamed;

import com.google.android.gms.common.api.internal.BasePendingResult;

public interface RemovalListener {
    void onResultFinished(BasePendingResult<?> result);
}
