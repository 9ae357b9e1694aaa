/*
 * Stand-in for a Google Play services internal (the pair of a listener's register and unregister
 * methods) used by the copies of Play services code in src/main/java/unnamed, which nothing in the
 * app reaches: only the members they call, no behaviour.
 */
package unnamed;

final class RegistrationPair {
    ListenerApiCall<fp.c, ?> unregister;
    Registration register;

    interface Registration {
        void release();
    }
}
