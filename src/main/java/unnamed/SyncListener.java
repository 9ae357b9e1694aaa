package unnamed;

/**
 * Must be implemented by the activity given to DataUploader, which casts to this interface without
 * a check.
 */
public interface SyncListener
{
    /**
     *
     * @param message - message that the user should see
     */
    void showMessage(String message);

    /**
     * Called after all counts, scans etc are uploaded
     */
    void onSyncComplete();
}
