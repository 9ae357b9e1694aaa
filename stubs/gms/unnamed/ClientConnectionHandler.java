/*
 * Stand-in for a Google Play services internal (the per-API connection of GoogleApiManager, as
 * ClientBuilder names it) used by the copies of Play services code in src/main/java/unnamed, which
 * nothing in the app reaches: only the members they call, no behaviour.
 */
package unnamed;

final class ClientConnectionHandler<O> {
}
