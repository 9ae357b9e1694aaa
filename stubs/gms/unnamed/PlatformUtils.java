/*
 * Stand-in for a Google Play services internal (PlatformVersion) used by the copies of Play
 * services code in src/main/java/unnamed, which nothing in the app reaches: only the members they
 * call, no behaviour.
 */
package unnamed;

import android.os.Build;

final class PlatformUtils {
    static boolean supportsLargeTransactions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }
}
