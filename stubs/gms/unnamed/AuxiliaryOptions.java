/*
 * Stand-in for a Google Play services internal (SignInOptions) used by the copies of Play services
 * code in src/main/java/unnamed, which nothing in the app reaches: only the members they call, no
 * behaviour.
 */
package unnamed;

final class AuxiliaryOptions {
}
