package support;

import android.content.Context;

/**
 * Stand-in for the maker's analytics tracker, which is not rebuilt: it records nothing and sends nothing.
 */
public class Tracker {
    public Tracker(Context context, String trackingId, String appName, String appVersion, String platform) {
    }
}
