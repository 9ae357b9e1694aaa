/*
 * Writes log entries to Android logcat and, through the database helper's log manager, to a LogDb
 * row stamped with the current time and, when a user is logged in, that user's web user ID. Errors
 * always go to both places. Plain debug messages reach the database only when settings exist and
 * debug mode is on. Debug messages that carry an exception are skipped entirely otherwise, logcat
 * included.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.dao.LogDb;
import abs.la.db.DatabaseHelper;

import android.util.Log;

public class AppLog {

    /**
     * Joins only this throwable's own frames, each followed by CRLF, and returns an empty string
     * for null; callers show a cause only through its toString.
     */
    private static String stackTraceOf(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        StringBuilder stackString = new StringBuilder();
        StackTraceElement[] stackElements = throwable.getStackTrace();
        for (StackTraceElement element : stackElements) {
            stackString.append(element).append("\r\n");
        }

        return stackString.toString();
    }

    public static void logDebug(String tag, String debugMessage) {
        Log.d(tag, debugMessage);
        // Settings are checked for null first, so calls made before settings load still reach
        // logcat but write no row.
        if (LinenAssistantApp.getSettings() != null && LinenAssistantApp.getSettings().isDebugMode()) {
            LogDb log = new LogDb();
            log.setTag(tag);
            log.setMessage(debugMessage);
            log.setTimestamp(System.currentTimeMillis());
            if (LinenAssistantApp.getCurrentUser() != null)
                log.setWebUserID(LinenAssistantApp.getCurrentUser().getWebUserId());

            DatabaseHelper.getInstance().getLogDbManager().create(log);
        }

    }

    public static void logDebugException(String tag, String debugMessage, Throwable debugException) {
        if (LinenAssistantApp.getSettings() != null && LinenAssistantApp.getSettings().isDebugMode()) {
            // A missing throwable is replaced by a new Exception so the details can be built; its
            // null message and cause give details starting "LEVEL DEBUG: null --- null --- ",
            // followed by this method's call stack.
            if (debugException == null) {
                debugException = new Exception();
            }
            Log.d(tag, debugMessage, debugException);
            LogDb log = new LogDb();
            log.setTag(tag);
            log.setMessage(debugMessage);
            log.setDetails("LEVEL DEBUG: " + debugException.getMessage() + " --- " + (debugException.getCause() + " --- " + stackTraceOf(debugException)));
            log.setTimestamp(System.currentTimeMillis());
            if (LinenAssistantApp.getCurrentUser() != null)
                log.setWebUserID(LinenAssistantApp.getCurrentUser().getWebUserId());

            DatabaseHelper.getInstance().getLogDbManager().create(log);
        }

    }

    /**
     * Logs to logcat and to database
     */
    public static void logError(String tag, String errorMessage, Throwable exception) {
        // Same replacement as in logDebugException, so a null exception still produces a row whose
        // details start "LEVEL ERROR: null --- null --- ".
        if (exception == null) {
            exception = new Exception();
        }
        Log.e(tag, errorMessage, exception);
        LogDb log = new LogDb();
        log.setTag(tag);
        log.setMessage(errorMessage);
        log.setDetails("LEVEL ERROR: " + exception.getMessage() + " --- " + (exception.getCause() + " --- " + stackTraceOf(exception)));
        log.setTimestamp(System.currentTimeMillis());
        if (LinenAssistantApp.getCurrentUser() != null)
            log.setWebUserID(LinenAssistantApp.getCurrentUser().getWebUserId());

        DatabaseHelper.getInstance().getLogDbManager().create(log);

    }

}
