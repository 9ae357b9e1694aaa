/*
 * Stand-in for a Google Play services internal (Api under its ProGuard name: c = AnyClient, d =
 * AnyClientKey, f = Client) used by the copies of Play services code in src/main/java/unnamed,
 * which nothing in the app reaches: only the members they call, no behaviour.
 */
package unnamed;

import android.os.IBinder;

final class fp {
    interface c {
    }

    static final class d<C> {
    }

    interface f {
        IBinder h();
    }
}
