/*
 * Stand-in for a Google Play services internal (GmsClientSupervisor) used by the copies of Play
 * services code in src/main/java/unnamed, which nothing in the app reaches: only the members they
 * call, no behaviour.
 */
package unnamed;

import android.content.Context;

abstract class ServiceSupervisor {
    static ServiceSupervisor getInstance(Context context) {
        return null;
    }
}
