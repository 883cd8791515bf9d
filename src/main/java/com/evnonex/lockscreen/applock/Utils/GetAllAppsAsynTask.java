/*
 * Builds, off the main thread, one AppInfo for each launcher activity. Each entry gets its label,
 * package name, version name and code, and icon. A package with two launcher activities therefore
 * appears twice. Entries from the package "com.evnonex.lockscreen" are left out, and any entry
 * whose lookup throws is skipped. The list is the task's result.
 */
package com.evnonex.lockscreen.applock.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.evnonex.lockscreen.applock.Data.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Get all apps using async task.
 */


public class GetAllAppsAsynTask extends AsyncTask<Void, Void, List<AppInfo>> {
    /**
     * Used only to get the PackageManager, and held for the task's lifetime.
     */
    private Context context;


    /**
     * Instantiates a new Get all apps using async task.
     *
     * @param context the context
     */
    public GetAllAppsAsynTask(Context context) {

        this.context = context;

    }

    @Override
    protected List<AppInfo> doInBackground(Void... voids) {
        PackageManager packageManager = context.getPackageManager();
        List<AppInfo> installedApps = new ArrayList<>();

        // MAIN plus LAUNCHER matches the activities the home screen lists.
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(i, 0);
        if (availableActivities != null) {
            if (!availableActivities.isEmpty()) {
                for (ResolveInfo ri : availableActivities) {
                    // A failure, e.g. a package removed during the scan, skips only that entry.
                    try {
                        // This is an exact match, so packages that merely start with this name are
                        // still listed.
                        if (!ri.activityInfo.packageName.contentEquals("com.evnonex.lockscreen")) {
                            AppInfo app = new AppInfo();
                            app.setName(ri.loadLabel(packageManager).toString());
                            app.setPackageName(ri.activityInfo.packageName);
                            // getPackageInfo can throw NameNotFoundException if the package is
                            // removed mid-scan. The catch below then drops that entry.
                            app.setVersionName(packageManager.getPackageInfo(ri.activityInfo.packageName, 0).versionName);
                            app.setVersionCode(packageManager.getPackageInfo(ri.activityInfo.packageName, 0).versionCode);
                            app.setIcon(ri.activityInfo.loadIcon(packageManager));
                            installedApps.add(app);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        // This is an empty list, never null, when nothing resolves.
        return installedApps;
    }




}
