/*
 * Logs each exception that no thread caught, with the thread's name, the exception message and the
 * exception itself.
 */
package unnamed;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        AppLog.logError("LAUncaughtExceptionHandler", "There was an uncaught exception int thread " + t.getName() +
                " with message " + e.getMessage(), e);
    }
}
