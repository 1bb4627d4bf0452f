package support;

import android.content.Context;

/**
 * What the application knows of itself. Of its name, store ids, version, package, platform and file
 * provider, only the version is asked for.
 */
public class AppInfo {
    private final String versionName;

    public AppInfo(Context context, String appName, String marketId, String versionName, String packageName,
                   String platform, String displayName, String accountId, String fileProviderAuthority) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }
}
