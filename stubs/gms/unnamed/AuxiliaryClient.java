/*
 * Stand-in for a Google Play services internal (the sign-in client) used by the copies of Play
 * services code in src/main/java/unnamed, which nothing in the app reaches: only the members they
 * call, no behaviour.
 */
package unnamed;

interface AuxiliaryClient {
}
