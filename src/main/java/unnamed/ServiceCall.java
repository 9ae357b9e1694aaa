package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;

/**
 * dispatch throws DeadObjectException when the remote side is gone.
 */
public abstract class ServiceCall {
  public abstract void dispatch(ApiCallbackSource<?> source) throws DeadObjectException;

  private int statusCode;

  public ServiceCall(int statusCode) {
    this.statusCode = statusCode;
  }

  // Turns a remote failure into an error status carrying its message.
  private static Status toStatus(RemoteException remoteException) {
    StringBuilder message = new StringBuilder();
    // The prefix is added only when the platform supports it, so an oversized transaction stays
    // recognisable in the message.
    if (PlatformUtils.supportsLargeTransactions() && remoteException instanceof TransactionTooLargeException) {
      message.append("TransactionTooLargeException: ");
    }
    // A null message is appended as the text "null".
    message.append(remoteException.getLocalizedMessage());
    // Status code 8 is used for every remote failure.
    return new Status(8, message.toString());
  }

  /**
   * Delivers the given {@link Status}.
   *
   * @param status the {@link Status} to be delivered
   */

  public abstract void deliverStatus( @NonNull Status status);

  /**
   * Delivers the given result.
   *
   * @param result the result to be delivered
   */
  public abstract void deliverResult( @NonNull ResultData result, boolean fromUser);

}
