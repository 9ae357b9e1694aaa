package unnamed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.google.android.gms.common.api.Status;

/**
 * Work for an API call that is done on a worker thread.
 */

public abstract class ApiOperation<R extends ApiRequest, S extends ApiRequest> {

  /**
   * Call this method on a worker thread.
   *
   * @param request the request to process
   * @return the response, or {@code null}
   */
  @WorkerThread
  @Nullable
  public abstract ApiResponse<S> execute(@NonNull R request );

  /**
   * Returns the status to report; by default the given status unchanged.
   *
   * @param status the current status
   * @return the new status
   */
  @NonNull
  public Status translateStatus(@NonNull Status status) {
    // Subclasses override this to replace the status before it is reported.
    return status;
  }
}
