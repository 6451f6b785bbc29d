/*
 * Application class for the platform process. onCreate builds the provider and sends an attach
 * intent to the app package's AppService through the subprocess launcher, for the current user.
 * When an intent with the bind action later arrives, getServiceBinder hands out the provider
 * binder; any other action gets null.
 */
package com.galsario.m360.platform;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.galsario.launcher.SubprocessService;
import com.galsario.m360.AppService;

public class PlatformApplication extends Application {

  public static final String ACTION_BIND_PLATFORM_PROVIDER = "com.galsario.m360.BIND_PLATFORM_PROVIDER";
  public static final String ACTION_ATTACH_SUBPROCESS = "com.galsario.m360.ATTACH_SUBPROCESS";

  /**
   * A {@link SubprocessService} for later binding
   */
  private final SubprocessService subprocessLauncher = new SubprocessService() {
    @Override
    protected IBinder getServiceBinder(
            Intent intent
    ) {
      IBinder binder;
      switch (intent.getAction()) {
        case ACTION_BIND_PLATFORM_PROVIDER:
          // Still null if this is asked before onCreate has assigned the provider.
          binder = platformProvider;
          break;
        default:
          binder = null;
          break;
      }
      return binder;
    }
  };

  private PlatformProviderImpl platformProvider;

  @Override
  public void onCreate() {
    super.onCreate();

    // The first launch argument is the app's package name, as PlatformMain's main passes it.
    String packageName = SubprocessService.getArgs()[0];
    platformProvider = new PlatformProviderImpl();

    Intent intent = new Intent();
    intent.setAction(ACTION_ATTACH_SUBPROCESS);
    intent.setClassName(packageName, AppService.class.getName());
    // -2: the current user
    subprocessLauncher.launchForUser(this, intent, -2);
  }
}
