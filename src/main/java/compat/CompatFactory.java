/*
 * Static factory that returns a new bridge on each call and caches nothing.
 */
package compat;

import compat.activity.ActivityThreadBridge;
import compat.activity.ServiceBridge;
import compat.pm.PackageBridge;

/**
 * Hands out the bridges onto the hidden framework APIs.
 */
public final class CompatFactory {

    private CompatFactory() {
    }

    /**
     * A fresh instance holds no thread yet, so installCurrentThread must run on this same object
     * before bindApplication.
     */
    public static ActivityThreadBridge getThreadBridge() {
        return new ActivityThreadBridge();
    }

    public static PackageBridge getPackageBridge() {
        return new PackageBridge();
    }

    public static ServiceBridge getServiceBridge() {
        return new ServiceBridge();
    }
}
