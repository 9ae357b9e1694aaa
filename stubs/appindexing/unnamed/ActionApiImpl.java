/*
 * Stand-in for Google App Indexing (play-services-appindexing, which no registry here serves): a
 * plain no-op; nothing is sent and no result is used.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public final class ActionApiImpl implements ActionApi {
    @Override
    public ApiResponse<Status> startAction(CompletionListener client, Action action) {
        return null;
    }

    @Override
    public ApiResponse<Status> endAction(CompletionListener client, Action action) {
        return null;
    }
}
