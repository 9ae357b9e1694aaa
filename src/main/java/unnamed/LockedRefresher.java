/*
 * Lets CompositeConnection.updateState run as a Runnable that takes the owner's lock itself and
 * unlocks in finally, so an exception cannot leave the lock held.
 */
package unnamed;

/** Runs {@link CompositeConnection#updateState()} while holding the connection's lock. */
final class LockedRefresher implements Runnable {

    private CompositeConnection owner;

    LockedRefresher(CompositeConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.lock.lock();
        try {
            owner.updateState();
        } finally {
            owner.lock.unlock();
        }
    }
}
