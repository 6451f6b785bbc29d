package compat.activity;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Starts services through the hidden IActivityManager, as the shell's "am startservice" does.
 */
public class ServiceBridge {

    /**
     * Returns the started service's component, or null when it was not found.
     */
    public ComponentName startService(Intent intent, String resolvedType, String callingPackage,
                                      int userId) throws ReflectiveOperationException {
        Object manager = Class.forName("android.app.ActivityManager")
                .getMethod("getService").invoke(null);
        return (ComponentName) Class.forName("android.app.IActivityManager")
                .getMethod("startService", Class.forName("android.app.IApplicationThread"),
                        Intent.class, String.class, boolean.class, String.class, String.class,
                        int.class)
                .invoke(manager, null, intent, resolvedType, false, callingPackage, null, userId);
    }
}
