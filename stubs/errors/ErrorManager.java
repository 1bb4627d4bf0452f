package errors;

import android.util.Log;

/**
 * Replacement for the maker's crash-report service, which is not rebuilt: an uncaught exception is
 * logged and then handed on to the handler that was there before, so the process still ends as usual.
 */
public class ErrorManager {
    private static final ErrorManager instance = new ErrorManager();

    public static ErrorManager getInstance() {
        return instance;
    }

    public void init(ErrorConfig config) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Log.e(config.context.getPackageName(), "Uncaught exception in " + thread.getName(), error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
