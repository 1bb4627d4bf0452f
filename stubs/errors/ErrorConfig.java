package errors;

import android.content.Context;

/**
 * Replacement for the maker's crash-report settings: only the application context is kept.
 */
public class ErrorConfig {
    final Context context;

    private ErrorConfig(Context context) {
        this.context = context;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ErrorConfig build() {
            return new ErrorConfig(context);
        }
    }
}
