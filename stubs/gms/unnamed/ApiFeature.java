/*
 * Stand-in for a Google Play services internal (Feature) used by the copies of Play services code
 * in src/main/java/unnamed, which nothing in the app reaches: only the members they call, no
 * behaviour.
 */
package unnamed;

import android.os.Parcelable;

public final class ApiFeature {
    static final Parcelable.Creator<ApiFeature> CREATOR = null;
}
