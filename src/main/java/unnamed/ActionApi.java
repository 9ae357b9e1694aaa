package unnamed;

import android.net.Uri;

import com.google.android.gms.common.api.Status;

/**
 * Starts and ends the reporting of an {@link Action} through an API client.
 */
@Deprecated
public interface ActionApi {
    ApiResponse<Status> startAction(CompletionListener client, Action action);

    ApiResponse<Status> endAction(CompletionListener client, Action action);

    /**
     * Plain holder with public fields that default to 0 and null until assigned.
     */
    @Deprecated
    final class ActionOptions {
        public int statusCode;
        public Uri startUri;
        public Uri endUri;
    }
}
