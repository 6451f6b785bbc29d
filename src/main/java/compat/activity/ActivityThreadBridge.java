package compat.activity;

import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Gives a bare process (app_process) an ActivityThread and binds an application to it, as the
 * system does for an app process. Reflection onto the hidden android.app.ActivityThread.
 */
public class ActivityThreadBridge {

    private final Class<?> threadClass = findClass("android.app.ActivityThread");
    private Object thread;

    /**
     * Takes the process's current ActivityThread or, when there is none, creates one and installs
     * it as current with the given system flag.
     */
    public void installCurrentThread(boolean system)
            throws IllegalAccessException, InstantiationException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        thread = threadClass.getMethod("currentActivityThread").invoke(null);
        if (thread == null) {
            Constructor<?> constructor = threadClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            thread = constructor.newInstance();
            setField(threadClass, null, "sCurrentActivityThread", thread);
            setField(threadClass, thread, "mSystemThread", system);
        }
    }

    /**
     * Binds the application directly on the calling (main looper) thread, with the bind data a
     * system bindApplication would carry. installCurrentThread must have run first.
     */
    public void bindApplication(String processName, ApplicationInfo appInfo, Configuration config,
                                Bundle instrumentationArgs)
            throws IllegalAccessException, InstantiationException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        Class<?> dataClass = findClass("android.app.ActivityThread$AppBindData");
        Constructor<?> constructor = dataClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object data = constructor.newInstance();

        Object compatInfo = findClass("android.content.res.CompatibilityInfo")
                .getField("DEFAULT_COMPATIBILITY_INFO").get(null);
        setField(dataClass, data, "processName", processName);
        setField(dataClass, data, "appInfo", appInfo);
        setField(dataClass, data, "config", config);
        setField(dataClass, data, "instrumentationArgs", instrumentationArgs);
        setField(dataClass, data, "compatInfo", compatInfo);
        setField(dataClass, data, "disabledCompatChanges", new long[0]);
        setField(dataClass, data, "mLoggableCompatChanges", new long[0]);

        Method bind = threadClass.getDeclaredMethod("handleBindApplication", dataClass);
        bind.setAccessible(true);
        bind.invoke(thread, data);
    }

    private static void setField(Class<?> owner, Object target, String name, Object value)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Class<?> findClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(name + " not available", e);
        }
    }
}
