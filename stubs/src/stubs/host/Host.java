package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.galsario.m360.AppContext;
import com.galsario.m360.AppService;

import java.net.InetAddress;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Stand-in for the part of Android's system that Robolectric leaves out, shared by the start and
 * the tests: it creates AppService and hands it its binder and start intents, answers the
 * screen-capture consent with a projection, launches the app's activities that others start and
 * hands their results back, feeds NSD with the receivers' services as an mDNS network would, and
 * gives the licensor app's binder. Intents for other apps are only recorded.
 */
public class Host {
    public static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";
    static final String LICENSOR_PACKAGE = "com.galsario.m360.licensor";

    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app sent to other apps (store, mail, share chooser), oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    /** Whether the user grants the screen-capture consent. */
    public boolean grantCapture = true;
    /** The projection of the last granted consent. */
    public ProjectionStandIn projection;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Intent> startedBy = new LinkedHashMap<>();
    private final Map<String, NsdServiceInfo> published = new LinkedHashMap<>();
    private final Set<Object> delivered = new HashSet<>();
    private ServiceController<AppService> service;
    private int startId;

    public Host() {
        // Every device has an Android ID; the app derives its device id from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0e7d13a4b8");
        // The phones this app targets have a camera (the assistant's QR scan).
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // On a device the external storage root is /mnt/sdcard, where AppContext writes its log.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppContext.storageDir));
        Intent licensor = new Intent(LICENSOR_PACKAGE + ".ILicensorService").setPackage(LICENSOR_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(licensor,
                new ComponentName(LICENSOR_PACKAGE, LICENSOR_PACKAGE + ".LicensorService"), new RefusingLicensor());
    }

    /** The app's service, created on first use as a bind with BIND_AUTO_CREATE would. */
    public AppService service() {
        if (service == null) {
            Intent intent = new Intent(app, AppService.class);
            service = Robolectric.buildService(AppService.class, intent).create();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, AppService.class), service.get().onBind(intent));
        }
        return service.get();
    }

    /** Starts an activity as the launcher or `am start` does; null starts the launcher activity. */
    public Activity start(String className) throws ClassNotFoundException {
        Intent intent;
        if (className == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent().setClassName(app, className);
        }
        return launch(intent);
    }

    /** Recreates the top activity as a configuration change does: its state saved, then restored. */
    public void recreate() {
        stack.get(stack.size() - 1).recreate();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws ClassNotFoundException {
        service();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        // The system hands a new registration the sticky connectivity broadcast from the main thread
        // (Robolectric would call it inside registerReceiver, before the registering fragment has views).
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return controller.get();
    }

    /** Runs what is due on the main thread and does the system's part for it, until nothing is left. */
    public void pump() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (intent.getComponent() != null && AppService.class.getName().equals(intent.getComponent().getClassName())) {
                    service();
                    service.withIntent(intent).startCommand(0, ++startId);
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                busy = true;
                route(intent);
            }
            busy |= finishActivities();
            busy |= feedNsd();
        }
    }

    /** Lets time pass as it does on a device, running what falls due. */
    public void advance(long millis) {
        long step = 50;
        for (long t = 0; t < millis; t += step) {
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            pump();
        }
    }

    /** Lets time pass until the condition holds, 20 s at most; returns whether it holds. */
    public boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            advance(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * Ends the app's session and runs its last screen changes, so that none of them reaches the
     * next test after Robolectric has reset the main looper.
     */
    public void endSession() {
        service().stop();
        await(() -> !service().isActive());
        advance(200);
    }

    private void route(Intent intent) {
        Activity caller = top();
        Intent consent = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        if (intent.getComponent() != null && intent.getComponent().equals(consent.getComponent())) {
            Intent data = null;
            if (grantCapture) {
                projection = new ProjectionStandIn();
                Bundle extras = new Bundle();
                extras.putBinder(EXTRA_MEDIA_PROJECTION, projection);
                data = new Intent().putExtras(extras);
            }
            shadowOf(caller).receiveResult(intent, grantCapture ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            return;
        }
        if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            try {
                Activity started = launch(intent);
                startedBy.put(started, intent);
                return;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        outside.add(intent);
    }

    private boolean finishActivities() {
        boolean finished = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            finished = true;
            stack.remove(i);
            boolean wasTop = i == stack.size();
            controller.pause().stop().destroy();
            Intent request = startedBy.remove(activity);
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (request != null) {
                    try {
                        shadowOf(below.get()).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // started without a request for a result
                    }
                }
                below.start().resume();
            }
        }
        if (stack.isEmpty() && service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        return finished;
    }

    /** Installs another app whose activity opens the intent, so the package manager resolves it. */
    public void installApp(Intent intent, String packageName, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Joins a Wi-Fi network of this name with the loopback address, and broadcasts the connectivity change. */
    public void wifi(String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties props = new LinkProperties();
        props.addLinkAddress(new LinkAddress(InetAddress.getLoopbackAddress(), 8));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), props);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Announces a service on the mDNS network: name, type such as _airplay._tcp, port and TXT fields. */
    public void publish(String name, String type, int port, Map<String, String> txt) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type + ".");
        info.setHost(InetAddress.getLoopbackAddress());
        info.setPort(port);
        for (Map.Entry<String, String> entry : txt.entrySet()) {
            info.setAttribute(entry.getKey(), entry.getValue());
        }
        published.put(name + type, info);
    }

    /** Takes a service off the network; listening apps hear it is lost. */
    public void unpublish(String name, String type) {
        NsdServiceInfo info = published.remove(name + type);
        if (info == null) {
            return;
        }
        for (NsdManager.DiscoveryListener listener : discoveryListeners(type)) {
            if (delivered.remove(List.of(listener, info))) {
                listener.onServiceLost(found(info));
            }
        }
    }

    private ShadowNsdManager nsd() {
        return shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
    }

    /** The app's discovery listeners for a type; Robolectric gives null for a type never discovered (so for resolves). */
    private List<NsdManager.DiscoveryListener> discoveryListeners(String type) {
        List<NsdManager.DiscoveryListener> listeners = nsd().getDiscoveryListeners(type);
        return listeners == null ? List.of() : listeners;
    }

    private static NsdServiceInfo found(NsdServiceInfo info) {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(info.getServiceName());
        found.setServiceType(info.getServiceType());
        return found;
    }

    private boolean feedNsd() {
        boolean fed = false;
        Set<Object> listening = new HashSet<>();
        for (NsdServiceInfo info : published.values()) {
            String type = info.getServiceType().substring(0, info.getServiceType().length() - 1);
            for (NsdManager.DiscoveryListener listener : discoveryListeners(type)) {
                List<Object> key = List.of(listener, info);
                listening.add(key);
                if (delivered.add(key)) {
                    fed = true;
                    listener.onServiceFound(found(info));
                }
            }
            List<NsdManager.ResolveListener> resolving = nsd().getResolveListeners(found(info));
            for (NsdManager.ResolveListener listener : resolving == null ? List.<NsdManager.ResolveListener>of() : resolving) {
                if (delivered.add(List.of(listener, info))) {
                    fed = true;
                    listener.onServiceResolved(info);
                }
            }
        }
        // A stopped discovery forgets what it heard and resolved; a new one hears it again.
        if (delivered.removeIf(key -> ((List<?>) key).get(0) instanceof NsdManager.DiscoveryListener && !listening.contains(key))) {
            delivered.removeIf(key -> ((List<?>) key).get(0) instanceof NsdManager.ResolveListener);
        }
        return fed;
    }
}
