/*
 * Removes a listener registration by its key and completes a Boolean task: the stored unregister
 * call runs against the client, or the task gets false when the key has no registration.
 */
package unnamed;

import android.support.annotation.NonNull;

public final class ListenerUnregisterCall extends RegistrationTask<Boolean>
{

    private if_<?> registrationKey;

    public ListenerUnregisterCall(if_<?> registrationKey, TaskCompletionSource<Boolean> completionSource)
    {
        super(4, completionSource);
        this.registrationKey = registrationKey;
    }

    @Override
    public final void onConnectionChanged(@NonNull ResultData result, boolean connected) {}

    @Override
    public final void unregisterListener(ApiCallbackSource<?> source)
    {
        // Lookup and removal happen in one step, so a second call with the same key finds nothing
        // and yields false.
        RegistrationPair hmap = (RegistrationPair) source.getRegistrations().remove(this.registrationKey);
        if (hmap != null) {
            hmap.unregister.execute(source.getClient(), completionSource);
            hmap.register.release();
        } else
            completionSource.trySetResult(false);

     }
}
