/*
 * Native entry point of the platform process. It names the process after the package with a
 * ":platform" suffix and starts it through the launcher. It also adjusts the application info so
 * PlatformApplication is the class instantiated.
 */
package com.galsario.m360.platform;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.galsario.launcher.BaseLauncher;

import common.jni.AccessedByNative;

import java.lang.reflect.InvocationTargetException;

public class PlatformMain extends BaseLauncher {

  private static final String TAG = "PlatformMain";

  @AccessedByNative
  public static void main(
          String args[]
  ) throws IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
    Log.d(TAG, "process main start");

    // args[0] must be the package name; PlatformApplication reads the same argument.
    String packageName = args[0];
    String processName = packageName + ":platform";
    new PlatformMain().launch(packageName, processName, args);
  }

  @Override
  protected ApplicationInfo getApplicationInfo(
          String packageName
  ) {
    ApplicationInfo ai = super.getApplicationInfo(packageName);
    // The application info reports the package as "android", while className points at
    // PlatformApplication.
    ai.packageName = "android";
    ai.className = PlatformApplication.class.getName();

    return ai;
  }
}
