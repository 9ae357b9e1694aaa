/*
 * Base for calls that act on a client and report a Boolean outcome.
 */
package unnamed;

public abstract class ListenerApiCall<A extends fp.c, L>
{
    protected abstract void execute(A client, TaskCompletionSource<Boolean> completionSource);
}
