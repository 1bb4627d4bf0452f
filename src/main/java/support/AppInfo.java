package support;

import android.content.Context;

/**
 * What the application knows of itself: its name, store ids, version, package and platform.
 */
public class AppInfo {
    private final Context context;
    private final String appName, marketId, versionName, packageName, platform, displayName, accountId, fileProviderAuthority;

    public AppInfo(Context context, String appName, String marketId, String versionName, String packageName,
                   String platform, String displayName, String accountId, String fileProviderAuthority) {
        this.context = context;
        this.appName = appName;
        this.marketId = marketId;
        this.versionName = versionName;
        this.packageName = packageName;
        this.platform = platform;
        this.displayName = displayName;
        this.accountId = accountId;
        this.fileProviderAuthority = fileProviderAuthority;
    }

    public String getVersionName() {
        return versionName;
    }
}
