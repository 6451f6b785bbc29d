/*
 * Shows a live session: the connected device's name, an elapsed-time label that ticks each second,
 * and buttons to go to the home screen or stop the session. onCreate binds to AppService.
 * SessionConnection then stores the service and registers stateListener, and onDestroy undoes
 * both. On STARTED, the listener posts messages to a Handler: one shows an upgrade dialog after
 * three seconds when the service is unlicensed, the other redraws the duration and posts itself
 * again each second. STOPPED removes both messages. A stop tapped before the service has connected
 * is remembered and carried out once it connects.
 */
package com.galsario.m360;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.dialog.AudioHelpDialog;
import com.galsario.m360.dialog.UpgradeDialogFragment;
import com.galsario.m360.recent.dao.AirplayServer;
import com.galsario.m360.tx.pro.R;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainSessionFragment
        extends Fragment {

    /**
     * Created in onCreate on the main thread, so messageCallback runs on the UI thread and may
     * touch views directly.
     */
    private Handler handler;
    private AppService service;
    private TextView deviceNameView;
    private TextView durationView;
    private final Logger log = LoggerFactory.getLogger("ST-M360");
    private SessionConnection connection;

    private final static int MSG_SHOW_UPGRADE = 1;
    private final static int MSG_UPDATE_DURATION = 2;

    /**
     * Built in the constructor so the same instance is passed to bindService in onCreate and to
     * unbindService in onDestroy.
     */
    public MainSessionFragment() {
        connection = new SessionConnection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BuildConfig.TRACE_ENABLED) {
            log.trace("");
        }

        // Must exist before bindService, because the service can report STARTED as soon as it
        // connects, and stateListener then posts to this handler.
        handler = new Handler(messageCallback);
        // BIND_AUTO_CREATE starts the service if it is not running. The service reference arrives
        // later, asynchronously, in SessionConnection.onServiceConnected.
        getActivity().bindService(new Intent(getActivity(), AppService.class),
                connection, Context.BIND_AUTO_CREATE);
        // Needed so the host calls onPrepareOptionsMenu, which hides the refresh item on this
        // screen.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (BuildConfig.TRACE_ENABLED) {
            log.trace("");
        }

        View fragView = inflater.inflate(R.layout.fragment_main_session, container, false);
        fragView.findViewById(R.id.session_btn_minimize).setOnClickListener(clickListener);
        fragView.findViewById(R.id.session_btn_stop).setOnClickListener(clickListener);

        deviceNameView = (TextView) fragView.findViewById(R.id.session_device_name);

        TextView viewHowto = (TextView) fragView.findViewById(R.id.session_audio_howto);
        // The layout may not contain the how-to text, so links and the help dialog are set up only
        // when it is present.
        if (null != viewHowto) {
            Linkify.addLinks(viewHowto, Linkify.ALL);
            viewHowto.setAutoLinkMask(Linkify.ALL);
            viewHowto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioHelpDialog dialog = new AudioHelpDialog();
                    dialog.show(getFragmentManager(), AudioHelpDialog.TAG);
                }
            });
        }

        durationView = (TextView) fragView.findViewById(R.id.session_duration);

        return fragView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (BuildConfig.TRACE_ENABLED) {
            log.trace("");
        }
        // The listener is removed before service is cleared. The binding is released whether or
        // not the service is connected now.
        if (null != service) {
            service.removeStateListener(stateListener);
            service = null;
        }
        getActivity().unbindService(connection);

        // Without this, the duration message would keep posting itself every second after the
        // fragment is gone.
        handler.removeMessages(MSG_SHOW_UPGRADE);
        handler.removeMessages(MSG_UPDATE_DURATION);
    }

    private  Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SHOW_UPGRADE: {
                    // show() throws IllegalStateException once the activity has saved its state.
                    // In that case the upgrade dialog is simply skipped.
                    try {
                        UpgradeDialogFragment dialog = new UpgradeDialogFragment();
                        dialog.show(getFragmentManager(), UpgradeDialogFragment.DIALOG_UPGRADE_TAG);
                    } catch (IllegalStateException ex) {
                        //ignore
                    }
                    break;
                }
                case MSG_UPDATE_DURATION: {
                    long duration = 0;
                    if (null != service) {
                        duration = service.getElapsedTime();
                    }

                    String timeStr;
                    if (duration > 0) {
                        // Rounds milliseconds to the nearest second. For example, 3725600 ms
                        // becomes (3725600 + 500) / 1000 = 3726 s. That gives sec 6, min 2, hour
                        // 1, shown as "01:02:06".
                        duration = (duration + 500) / 1000;
                        long sec = duration % 60;
                        long min = (duration / 60) % 60;
                        // Hours are not wrapped, so past 99 hours the field grows beyond two
                        // digits.
                        long hour = duration / 3600;
                        timeStr = String.format(Locale.US,
                                "%02d:%02d:%02d", hour, min, sec);
                    } else {
                        timeStr = "00:00:00";
                    }

                    durationView.setText(getResources().getString(R.string.session_duration,
                            timeStr));
                    // Keeps the refresh loop alive. It stops only when STOPPED or onDestroy
                    // removes MSG_UPDATE_DURATION.
                    handler.sendEmptyMessageDelayed(MSG_UPDATE_DURATION, 1000);
                    break;
                }
                default:
                    log.warn("Unsupported UI event {}", msg.what);
                    break;
            }
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The refresh item is hidden while a session screen is shown.
        menu.findItem(R.id.menu_refresh).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (BuildConfig.TRACE_ENABLED) {
            log.trace("id:{}", item.getItemId());
        }

        boolean consumed = true;
        switch (item.getItemId()) {
            // The test item is consumed without doing anything; every other item goes to the
            // superclass.
            case R.id.menu_test:
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;

        }
        return consumed;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.session_btn_minimize: {
                    log.info("Minimize UI");
                    // Sends the user to the launcher. The session and its service keep running.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
                case R.id.session_btn_stop: {
                    log.info("Stop session");
                    connection.stopSession();
                    break;
                }
            }
        }
    };

    /**
     * Keeps the bound service in the fragment's service field and queues a stop request that
     * arrives before the binding is ready.
     */
    private class SessionConnection
            implements ServiceConnection {

        /**
         * Set when stopSession() runs before the service is bound. onServiceConnected reads it and
         * then performs the stop.
         */
        private boolean stopPending = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on AppService returning its LocalBinder, which holds only for a
            // service in the same process.
            MainSessionFragment.this.service = ((AppService.LocalBinder) service)
                    .getService();
            MainSessionFragment.this.service.addStateListener(stateListener);

            if (stopPending) {
                stopSession();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainSessionFragment.this.service = null;
        }

        public void stopSession() {
            // The inner class has no service field of its own, so this reads the fragment's
            // bound-service field.
            if (null != service) {
                service.close();
                stopPending = false;
            } else {
                stopPending = true;
            }
        }
    }

    private AppService.StateListener stateListener = new AppService.StateListener() {
        @Override
        public void onStateChanged(AppService.SessionState state, int stateData) {
            if (BuildConfig.TRACE_ENABLED) {
                log.trace("s:{}", state);
            }

            switch (state) {
                case STARTED: {

                    // For a STARTED session, the session data is expected to be the AirplayServer
                    // that was connected to.
                    final AirplayServer server = (AirplayServer) service.getSessionData();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deviceNameView.setText(server.getName());
                        }
                    });

                    if (!service.isLicensed()) {
                        // Unlicensed sessions get the upgrade dialog three seconds after starting.
                        handler.sendEmptyMessageDelayed(MSG_SHOW_UPGRADE, 3000);
                    }
                    // Sent with no delay, so the label shows right away and then refreshes every
                    // second.
                    handler.sendEmptyMessage(MSG_UPDATE_DURATION);
                    break;
                }
                case STOPPED: {
                    handler.removeMessages(MSG_SHOW_UPGRADE);
                    handler.removeMessages(MSG_UPDATE_DURATION);
                    break;
                }
            }
        }
    };
}
