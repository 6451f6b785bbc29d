/*
 * Starts an application inside the current process and then serves its main thread. launch
 * prepares the main looper and hands the raw arguments to SubprocessService. It installs an
 * activity thread through the compat bridge and binds the application using ApplicationInfo looked
 * up for name and a locale-only Configuration. It then blocks in the looper. Subclasses can
 * override createConfiguration and getApplicationInfo to change what is bound.
 */
package com.galsario.launcher;

import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import compat.CompatFactory;
import compat.activity.ActivityThreadBridge;

public abstract class BaseLauncher {

    public void launch(String name, String niceName, String[] args)
            throws IllegalAccessException, InstantiationException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {

        // prepareMainLooper throws IllegalStateException if the process already has a main looper,
        // so launch can run at most once per process.
        Looper.prepareMainLooper();

        SubprocessService.setArgs(args);

        ActivityThreadBridge threadBridge = CompatFactory.getThreadBridge();
        threadBridge.installCurrentThread(false);

        ApplicationInfo appInfo = getApplicationInfo(name);
        Configuration config = createConfiguration();
        Bundle instrumentationArgs = new Bundle();

        // When niceName is null, the process name falls back to the application's package name.
        threadBridge.bindApplication((niceName != null) ? niceName : appInfo.packageName, appInfo, config, instrumentationArgs);

        // Looper.loop blocks on this thread until the looper quits, so launch does not return
        // while the application runs.
        Looper.loop();
    }

    protected Configuration createConfiguration() {
        Configuration config = new Configuration();
        config.locale = Locale.getDefault();
        return config;
    }

    protected ApplicationInfo getApplicationInfo(String name) {
        return CompatFactory.getPackageBridge().getApplicationInfo(name, 0, 0);
    }
}
