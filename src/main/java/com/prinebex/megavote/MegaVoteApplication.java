/*
 * Keeps a static reference to the application so code without a Context can call getAppContext,
 * and configures the inherited crash reporter at startup with the app version and an upload
 * endpoint, with local and cloud saving turned off.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.content.pm.PackageManager;

import com.prisaren.CrashApplication;

public class MegaVoteApplication extends CrashApplication {

    /**
     * Set in onCreate; getAppContext returns null before that.
     */
    private static MegaVoteApplication mApplication = null;

    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = this;

        try {
            setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            setUploadApi("http://crash-reports.example/crash/upload.php");
            enableSaveLocal(false);
            enableSaveCloud(false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static Context getAppContext() {
        return mApplication;
    }
}
