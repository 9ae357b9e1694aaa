package unnamed;

/**
 * Told by SoapTask when its background work starts and ends.
 */
public interface TaskListener {
    void showProgress();
    void hideProgress();
}
