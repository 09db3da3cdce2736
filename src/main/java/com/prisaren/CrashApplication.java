/*
 * Application subclass that initializes the CrashHandler singleton with the application context
 * when the process starts. Each remaining method writes one static field of CrashHandler, so a
 * value set from a subclass's onCreate after super.onCreate is written after init has run.
 */
package com.prisaren;

import android.app.Application;

import com.prisaren.components.CrashHandler;

public class CrashApplication extends Application {
    
    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(getApplicationContext());
    }
    
    
    /**
     * set the class of restart app
     * @param mainClass
     */
    public void setRestartClass(Class<?> mainClass) {
        // Writes the static field directly, so the last caller's class wins.
        CrashHandler.sMainClass = mainClass;
    }
    
    protected void setVersion(String version) {
        CrashHandler.sVersion = version;
    }
    
    protected void setUploadApi(String api) {
        CrashHandler.sUploadApi = api;
    }
    
    protected void setLocalSavePath(String path) {
        CrashHandler.sLocalSavePath = path;
    }
    
    protected void enableSaveCloud(boolean enable) {
        CrashHandler.sIsSaveCloud = enable;
    }
    
    protected void enableSaveLocal(boolean enable) {
        CrashHandler.sIsSaveLocal = enable;
    }
    
    protected void enableToast(boolean enable) {
        CrashHandler.sIsToast = enable;
    }
}
