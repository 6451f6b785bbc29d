/*
 * Fetches an ApplicationInfo without a Context by calling the static
 * ActivityThread.getPackageManager and then IPackageManager.getApplicationInfo reflectively; any
 * reflection failure becomes an IllegalStateException naming the package.
 */
package compat.pm;

import android.content.pm.ApplicationInfo;

/**
 * Reads package information through the hidden IPackageManager of ActivityThread, which needs no
 * Context.
 */
public class PackageBridge {

    public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
        try {
            Object manager = Class.forName("android.app.ActivityThread")
                    .getMethod("getPackageManager").invoke(null);
            // getMethod matches exact parameter types, so the lookup names long.class and the int
            // flags are widened to long to fit it.
            return (ApplicationInfo) Class.forName("android.content.pm.IPackageManager")
                    .getMethod("getApplicationInfo", String.class, long.class, int.class)
                    .invoke(manager, packageName, (long) flags, userId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("getApplicationInfo " + packageName, e);
        }
    }
}
