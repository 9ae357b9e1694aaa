/*
 * Stand-in for Google App Indexing (play-services-appindexing, which no registry here serves): a
 * plain no-op; nothing is sent and no result is used.
 */
package unnamed;

public final class ApiMethod<O> {

    /* Api's nested types, for the copies of Play services code (see stubs/gms). */

    public interface Options {
    }

    public interface Client {
    }

    public interface ClientFactory<C, P> {
    }
}
