/*
 * Builds three ongoing notifications once in init(): idle, busy and paused. It then swaps them
 * under a single notification id as a session changes state. show() posts the idle one, and the
 * set/refresh methods replace it. hide() and release() cancel the app's notifications. Two flags
 * gate these calls. visible is set by show() and cleared by hide() and release(). busy is set by
 * setBusy() and cleared by setIdle(), hide() and release(). Each method returns early when its
 * flag shows nothing to change. Tapping the body opens MainActivity, and the buttons send actions
 * to AppService.
 */
package com.galsario.m360;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galsario.m360.tx.pro.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationHelper {

    private final Logger log = LoggerFactory.getLogger("ST-M360");

    /**
     * One id for every state, so each notify() replaces the notification already shown instead of
     * adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    private Notification idleNotification;
    private Notification busyNotification;
    private Notification pausedNotification;
    private NotificationManager manager;
    private boolean visible;
    private boolean busy;

    /**
     * Must run before the other methods. Until then manager is null, and the show/set methods post
     * nothing.
     */
    public void init(Context context) {
        Intent openIntent = new Intent(context, MainActivity.class);

        openIntent.setAction(Intent.ACTION_VIEW);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent intentClose = new Intent(context, AppService.class).setAction(AppService.ACTION_CLOSE);
        Intent intentPause = new Intent(context, AppService.class).setAction(AppService.ACTION_PAUSE);
        Intent intentResume = new Intent(context, AppService.class).setAction(AppService.ACTION_RESUME);

        // All four use request code 0 and no flags. The three service intents differ in action, so
        // they still give three distinct PendingIntents.
        PendingIntent openPending = PendingIntent.getActivity(context, 0, openIntent, 0);
        PendingIntent closePending = PendingIntent.getService(context, 0, intentClose, 0);
        PendingIntent pausePending = PendingIntent.getService(context, 0, intentPause, 0);
        PendingIntent resumePending = PendingIntent.getService(context, 0, intentResume, 0);

        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentIntent(openPending);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.notify_idle));
        builder.setOngoing(true);
        builder.setWhen(0);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.logo_m360_tx_off);
        builder.addAction(R.drawable.ic_menu_close, context.getString(R.string.notify_button_close), closePending);
        idleNotification = builder.build();


        builder = new Notification.Builder(context);
        builder.setContentIntent(openPending);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.notify_busy));
        builder.setOngoing(true);
        builder.setWhen(0);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.ic_notify_busy);
        builder.addAction(R.drawable.ic_menu_pause, context.getString(R.string.notify_button_pause), pausePending);
        builder.addAction(R.drawable.ic_menu_close, context.getString(R.string.notify_button_close), closePending);
        // Busy and paused share the same text and icon. They differ only in offering Pause or
        // Resume next to Close.
        busyNotification = builder.build();

        builder = new Notification.Builder(context);
        builder.setContentIntent(openPending);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.notify_busy));
        builder.setOngoing(true);
        builder.setWhen(0);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.ic_notify_busy);
        builder.addAction(R.drawable.ic_menu_resume, context.getString(R.string.notify_button_resume), resumePending);
        builder.addAction(R.drawable.ic_menu_close, context.getString(R.string.notify_button_close), closePending);
        pausedNotification = builder.build();


        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        busy = false;
    }

    /**
     * Returns early when already busy, so repeated calls do not re-post. Use refreshBusy() to
     * force a re-post.
     */
    public void setBusy() {
        if (busy) {
            return;
        }

        busy = true;

        if ((manager != null) && (busyNotification != null)) {
            manager.notify(NOTIFICATION_ID, busyNotification);
        }
    }

    /**
     * Does not clear busy, so while paused, refreshBusy() and setIdle() still act.
     */
    public void setPaused() {
        if (!busy) {
            return;
        }
        if ((manager != null) && (pausedNotification != null)) {
            manager.notify(NOTIFICATION_ID, pausedNotification);
        }
    }

    /**
     * Re-posts the busy notification even though busy is already set, for example to replace the
     * paused one after a resume.
     */
    public void refreshBusy() {
        if (!busy) {
            return;
        }
        if ((manager != null) && (busyNotification != null)) {
            manager.notify(NOTIFICATION_ID, busyNotification);
        }
    }

    public void setIdle() {
        if (!busy) {
            return;
        }

        busy = false;

        if ((manager != null) && (idleNotification != null)) {
            manager.notify(NOTIFICATION_ID, idleNotification);
        }
    }

    /**
     * Always posts the idle notification, whatever the busy flag holds.
     */
    public void show() {
        if (visible) {
            return;
        }

        visible = true;

        if ((manager != null) && (idleNotification != null)) {
            manager.notify(NOTIFICATION_ID, idleNotification);
        }
    }

    public void hide() {
        if (!visible) {
            return;
        }

        visible = false;
        busy = false;
        if (manager != null) {
            // cancelAll() removes every notification this app has posted, not only
            // NOTIFICATION_ID.
            manager.cancelAll();
        }
    }

    /**
     * Drops the manager and the idle and busy notifications, so init() is needed again before
     * anything can be posted.
     */
    public void release() {
        visible = false;
        busy = false;
        manager.cancelAll();
        manager = null;
        idleNotification = null;
        busyNotification = null;
    }

    /**
     * Returns busy only when both visible and busy are set. Otherwise it returns the idle one,
     * which is null before init() and after release().
     */
    public Notification getNotification() {
        if (visible) {
            return busy ? busyNotification : idleNotification;
        }
        return idleNotification;
    }
}
