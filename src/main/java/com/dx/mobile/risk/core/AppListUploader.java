/*
 * Work unit, run off the caller's thread (the tests poll for its result), that turns a package
 * list into one name-to-version map. It reports that map through the shared RiskSdkImpl.instance
 * as the appList event, stamped with the time of the run rather than the time of construction. Any
 * failure is only logged, so it never escapes to the thread running it.
 */
package com.dx.mobile.risk.core;

import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Uploads the app list to the native side as one event, mapping each package to its version. */
public class AppListUploader implements Runnable {
    public static final String EVENT = "appList";
    private final List<PackageInfo> apps;

    public AppListUploader(List<PackageInfo> apps) {
        this.apps = apps;
    }

    @Override
    public void run() {
        try {
            Map<String, String> params = new HashMap<>();
            for (PackageInfo info : apps) {
                // A package listed twice keeps the version seen last, because HashMap.put
                // overwrites.
                params.put(info.packageName, info.versionName);
            }
            RiskSdkImpl.instance.reportEvent(EVENT, params, System.currentTimeMillis());
        } catch (Throwable e) {
            Log.w("AppListUploader", "fail to upload the app list", e);
        }
    }
}
