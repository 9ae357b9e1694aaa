/*
 * Stand-in for a Google Play services internal (the per-API connection of GoogleApiManager) used
 * by the copies of Play services code in src/main/java/unnamed, which nothing in the app reaches:
 * only the members they call, no behaviour.
 */
package unnamed;

import java.util.Map;

interface ApiCallbackSource<O> {
    Map<if_<?>, RegistrationPair> getRegistrations();

    fp.c getClient();
}
