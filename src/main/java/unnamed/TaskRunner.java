/*
 * Starts a SoapTask after setting its progress message and result callback; the task's dialog is
 * kept in a field that each run overwrites.
 */
package unnamed;

import android.app.ProgressDialog;

public final class TaskRunner {
    private static final String tag = TaskRunner.class.getName();
    
    private ProgressDialog progressDialog;

    
    public <T, P> void runTask(SoapTask<P, T> task, P params, String message, ResultCallback<T> callback) {
        progressDialog = task.getProgressDialog();
        if(progressDialog != null) {
            progressDialog.setMessage(message);
        }
        task.setCallback(callback);
        // The callback must be set before execute, because onPostExecute reads it once and then
        // clears it.
        task.execute(params);
    }
}
