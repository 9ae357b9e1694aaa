package unnamed;

/**
 * Prints a caught throwable's stack trace.
 */
public class ErrorReporter {
    public static void report(Throwable throwable) {
        throwable.printStackTrace();
    }
}
