/*
 * Stand-in for Google App Indexing (play-services-appindexing, which no registry here serves): a
 * plain no-op; nothing is sent and no result is used.
 */
package unnamed;

public interface ApiResponse<R> {
    /** The result's id (ProGuard name), for the copies of Play services code (see stubs/gms). */
    Integer c();
}
