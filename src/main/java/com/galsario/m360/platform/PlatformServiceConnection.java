/*
 * Runs in the app process and manages the platform subprocess and the connection to its provider.
 * start launches a root subprocess through su with the current SELinux context. Once the
 * subprocess attaches, onAttached binds with the configured action, and onServiceConnected stores
 * the provider proxy. provider is read and written under this object's lock and is cleared when
 * the service disconnects or the subprocess is released. Until it is set, createAudioCapture
 * returns null and isConnected returns false.
 */
package com.galsario.m360.platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.galsario.launcher.AppProcessConfig;
import com.galsario.launcher.DefaultProcessLauncher;
import com.galsario.launcher.PrefixedProcessConfig;
import com.galsario.launcher.ProcessConfig;
import com.galsario.launcher.ProcessLauncher;
import com.galsario.launcher.SubprocessManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformServiceConnection implements ServiceConnection, SubprocessManager.SubprocessListener {

  /**
   * An instance field, not static, so each connection gets its own logger reference under the same
   * name.
   */
  private final Logger LOG = LoggerFactory.getLogger("ST-Streamer");

  private final SubprocessManager subprocess;

  private final String bindAction;

  private IDefaultPlatformProvider provider;

  public PlatformServiceConnection(
          Context ctx,
          Handler handler,
          Class<?> serviceClass,
          String appServiceAction
  ) {
    LOG.trace("");

    String packageName = ctx.getPackageName();
    ProcessLauncher launcher = buildSubprocessLauncher(
            new AppProcessConfig(
                    ctx,
                    serviceClass,
                    packageName
            )
    );
    subprocess = new SubprocessManager(this, handler, launcher);

    // Sent as the bind intent's action once the subprocess attaches.
    bindAction = appServiceAction;
  }

  public synchronized AudioCallback createAudioCapture(
  ) {
    // Each call makes a new capture object bound to the provider as it is at that moment.
    return (null == provider) ? null : new AudioCaptureThread(provider);
  }

  public void start() {
    LOG.trace("+");
    try {
      // A launch IOException is only logged, so the connection stays unconnected and start reports
      // nothing to the caller.
      subprocess.start();
    }
    catch (IOException e) {
      LOG.error("failed to start subprocess", e);
    }
    LOG.trace("-");
  }

  public void stop() {
    LOG.trace("+");
    subprocess.release();
    LOG.trace("-");
  }

  @Override
  public void onAttached(
          SubprocessManager subprocess
  ) {
    Intent intent = new Intent();
    intent.setAction(bindAction);

    // Binding happens only after attachment, so the bind request reaches a running subprocess.
    subprocess.bind(intent, this);
  }

  @Override
  public void onReleased(
          SubprocessManager subprocess
  ) {
    synchronized (this) {
      this.provider = null;
    }
  }

  public void sendIntent(
          Intent intent
  ) {
    subprocess.sendClientBinder(intent);
  }

  @Override
  public void onServiceConnected(
          ComponentName name,
          IBinder binder
  ) {
    synchronized (this) {
      // Wraps the binder in a proxy, or returns the local object when the service is in the same
      // process.
      this.provider = IDefaultPlatformProvider.IDefaultPlatformProviderStub.asInterface(binder);
    }
  }

  @Override
  public void onServiceDisconnected(
          ComponentName name
  ) {
    synchronized (this) {
      this.provider = null;
    }
  }

  private ProcessLauncher buildSubprocessLauncher(ProcessConfig conf) {
    // Stays empty when the context lookup fails, and the empty string is still passed as an
    // argument.
    String selinuxContext = "";

    try {
      selinuxContext = DefaultProcessLauncher.getSelinuxContext();
    }
    catch (IOException e) {
      LOG.error("unable to get current security context", e);
    }

    // Wraps the config with the arguments "su", "-cn", the context and "-c".
    ProcessConfig nconf = new PrefixedProcessConfig(
            conf,
            "su",
            "-cn",
            selinuxContext,
            "-c"
    );

    DefaultProcessLauncher launcher = new DefaultProcessLauncher();
    launcher.setConfig(nconf);
    // The launcher is given uid 0.
    launcher.setUid(0);

    return launcher;
  }

  public synchronized boolean isConnected(
  ) {
    return null != provider;
  }
}
