/*
 * Shows the servers found on the local network in a list, above a grid of recently used servers,
 * and starts or ends a mirroring session through a bound AppService when one of them is tapped.
 * Discovery callbacks from NsdDiscovery go straight into DiscoveredServerAdapter. That adapter
 * merges records by lower-cased name and refreshes any matching recent entry in RecentServerStore.
 * Events from the service, dialogs, device probes and discovery restarts are turned into Messages
 * for one Handler, so they are handled on the thread that created it in onCreate. A server with an
 * airplay port first needs screen-capture consent; onActivityResult then starts the session and
 * records the launch. onCreate builds the handler, adapters, discovery, receiver and service
 * binding, onCreateView wires the views to them, and onDestroy releases them.
 */
package com.galsario.m360;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galsario.m360.bonjour.BonjourDiscovery;
import com.galsario.m360.bonjour.NsdDiscovery;
import com.galsario.m360.dialog.AssistantDialog;
import com.galsario.m360.dialog.HelpDialog;
import com.galsario.m360.dialog.PasswordDialog;
import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.recent.RecentServerStore;
import com.galsario.m360.recent.dao.AirplayServer;
import com.galsario.m360.security.SecurityController;
import com.galsario.m360.tx.pro.R;
import com.galsario.network.NetworkUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerListFragment extends Fragment {
    private final Logger log = LoggerFactory.getLogger("ST-M360");

    private static final boolean DEBUG_LOG = false;
    private static final boolean DEBUG_TRACE = false;

    /**
     * Message.what codes dispatched by handlerCallback; each case below reads arg1 and obj in its
     * own way.
     */
    private static final int EVENT_SERVER_STATE = 1;
    private static final int EVENT_PASSWORD_RESULT = 2;
    private static final int EVENT_DIALOG_CODE = 3;
    private static final int EVENT_LICENSE_VISIBLE = 4;
    private static final int EVENT_CONNECT_TIMEOUT = 5;
    private static final int EVENT_DISCOVERY_ACTION = 6;

    private static final int SERVER_STATE_STOPPED = 1;
    private static final int SERVER_STATE_RUNNING = 2;

    /**
     * Values carried in arg1 of EVENT_DISCOVERY_ACTION and mapped to ActionListener.Action.START
     * and STOP.
     */
    private static final int ACTION_START = 1;
    private static final int ACTION_STOP = 2;

    /**
     * Request code that onActivityResult matches for the screen-capture consent activity.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 100;

    /**
     * Set only on API 21 and up, and each use checks it for null, so below API 21 no
     * screen-capture consent is requested and no video session starts.
     */
    private MediaProjectionManager projectionManager;

    private ListView displayList;

    private GridView recentGrid;
    private RecentGridAdapter recentAdapter;
    private DiscoveredServerAdapter discoveredAdapter;

    private SecurityController securityManager;
    private String serverName;

    /**
     * Server the next session targets. A tap, a successful probe or a STARTED state sets it, and
     * onActivityResult reads it once consent returns.
     */
    private AirplayServer selectedServer;

    private Handler handler;

    private BonjourDiscovery discovery;
    private RecentServerStore recentStore;

    /**
     * Null until onServiceConnected runs, and again after a disconnect or onDestroy.
     */
    private AppService service;

    private StickyLinearLayout stickyLayout;
    private ScrollView emptyView;
    private LinearLayout licenseView;

    private boolean headerPinned;

    /**
     * At most this many recents are loaded in onCreate, and recentList only grows while it holds
     * fewer than this.
     */
    private int recentLimit = 4;
    /**
     * In-memory recents matched by device id against discovered servers and probe answers. It is a
     * separate list from recentAdapter's rows, which can grow past recentLimit.
     */
    private List<AirplayServer> recentList;

    /**
     * Receives discovery START and STOP actions from the handler; when null, those messages are
     * dropped.
     */
    private ActionListener listener;

    /**
     * The cast to AppService.LocalBinder only works for a service running in this process.
     * Registering serviceListener here routes every session state change into the handler.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServerListFragment.this.service = ((AppService.LocalBinder) service).getService();
            ServerListFragment.this.service.addStateListener(serviceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; later code that checks service for null then skips
            // its calls.
            ServerListFragment.this.service = null;
        }
    };

    /**
     * Runs on the handler's thread and returns true for every message, so the Handler's own
     * handleMessage is never reached.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_SERVER_STATE:
                    // serviceListener puts the SessionState in obj and the reason code in arg1.
                    AppService.SessionState s = (AppService.SessionState) msg.obj;
                    if (s == null) {
                        log.debug("UI event EVENT_SERVER_STATE arg invalid");
                        break;
                    }

                    switch (s) {
                        case STARTING:
                            // A STARTING state with REASON_PASSWORD shows the password prompt. OK
                            // comes back as EVENT_PASSWORD_RESULT arg1 1 and cancel as arg1 2.
                            if (msg.arg1 == AppService.REASON_PASSWORD) {
                                PasswordDialog dialog = new PasswordDialog();
                                // show password input
                                dialog.setOkMessage(handler.obtainMessage(EVENT_PASSWORD_RESULT, 1, 0));
                                dialog.setCancelMessage(handler.obtainMessage(EVENT_PASSWORD_RESULT, 2, 0));
                                dialog.show(getFragmentManager(), PasswordDialog.TAG);
                            }
                            break;
                        // Takes the running session's data as the selected server, so
                        // selectedServer matches the session the service reports as started.
                        case STARTED:
                            selectedServer = (AirplayServer) service.getSessionData();
                            break;
                    }
                    break;

                // With arg1 1, obj is read as the password string; with arg1 2 the session is
                // closed. Both do nothing while the service is unbound.
                case EVENT_PASSWORD_RESULT:
                    if (msg.arg1 == 1) {
                        if (service != null) {
                            service.setPassword((String) msg.obj);
                        }
                    } else if (msg.arg1 == 2) {
                        if (service != null) {
                            service.close();
                        }
                    }
                    break;

                case EVENT_DIALOG_CODE:
                    List<Uri> targets = (List<Uri>) msg.obj;
                    log.trace("EVENT_DIALOG_CODE targets:{}", targets);
                    if (targets != null) {
                        ConnectCallback callback = new ConnectCallback();
                        for (Uri uri : targets) {
                            DeviceProber prober = new DeviceProber(callback);
                            prober.setMacAddress(uri.getQueryParameter("deviceId"));
                            prober.setDeviceId(uri.getQueryParameter("name"));
                            prober.probe(uri.getHost(), serverName, uri.getPort());
                        }
                        // If no probe answers within 5000 ms, EVENT_CONNECT_TIMEOUT closes the
                        // progress dialog and shows the failure dialog. ConnectCallback cancels
                        // this message on success.
                        handler.sendEmptyMessageDelayed(EVENT_CONNECT_TIMEOUT, 5000);
                        showProgressDialog();
                    }
                    break;

                // arg1 1 hides the license view and arg1 2 shows it; any other value is ignored.
                case EVENT_LICENSE_VISIBLE:
                    switch (msg.arg1) {
                        case 1:
                            licenseView.setVisibility(View.GONE);
                            break;
                        case 2:
                            licenseView.setVisibility(View.VISIBLE);
                            break;
                    }
                    break;

                case EVENT_CONNECT_TIMEOUT:
                    dismissProgressDialog();
                    new ConnectFailedDialog().show(getFragmentManager(), TAG_CONNECT_FAILED_DIALOG);
                    break;

                // Forwarded only when a listener is set; any arg1 other than ACTION_START counts
                // as STOP.
                case EVENT_DISCOVERY_ACTION:
                    if (listener != null)
                        listener.onAction(msg.arg1 == ACTION_START ? ActionListener.Action.START : ActionListener.Action.STOP);
                    break;

                default:
                    log.warn("Unsupported UI event {}", msg.what);
                    break;
            }
            return true;
        }
    };

    /**
     * Notified on the handler's thread when a discovery refresh starts and when it is due to end.
     */
    public interface ActionListener {
        enum Action {
            START, STOP
        }

        void onAction(Action action);
    }

    /**
     * Order matters: the handler exists before any message is built for it, and stale recents are
     * pruned before up to recentLimit are loaded. The recent adapter is sorted by launch count
     * before it is shown. The receiver registration and service binding made here are undone in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("");

        handler = new Handler(handlerCallback);

        recentStore = new RecentServerStore(this.getActivity());
        recentStore.removeStale();
        // Copied into an ArrayList so onActivityResult can append to it.
        recentList = new ArrayList<AirplayServer>(recentStore.loadRecent(recentLimit));
        recentAdapter = new RecentGridAdapter(this.getActivity());
        recentAdapter.addAll(recentList);
        recentAdapter.sortByUsage();
        // These observer calls can run before onCreateView. While getView() is still null,
        // updateRecentVisibility swallows the resulting NullPointerException.
        recentAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateRecentVisibility();
            }

            @Override
            public void onInvalidated() {
                updateRecentVisibility();
            }
        });

        discoveredAdapter = new DiscoveredServerAdapter(getActivity());
        discoveredAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateListVisibility();
            }

            @Override
            public void onInvalidated() {
                updateListVisibility();
            }
        });

        // Discovery reports straight into discoveredAdapter. The adapter posts its row changes
        // with runOnUiThread, because the callbacks may arrive on another thread.
        discovery = new NsdDiscovery(getActivity());

        discovery.setListener(discoveredAdapter);

        // MediaProjection is only available from API 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            projectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // In the shown code, discovery is started only by networkReceiver and by restartDiscovery.
        getActivity().registerReceiver(networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // BIND_AUTO_CREATE is the static Context constant, read here through an instance.
        getActivity().bindService(new Intent(getActivity(), AppService.class), serviceConnection, ServerListFragment.this.getActivity().BIND_AUTO_CREATE);
    }

    /**
     * Both the recent grid and the discovered list use itemClickListener, which reads the tapped
     * server from the view tag that each adapter's getView sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.trace("");

        View rootView = inflater.inflate(R.layout.fragment_main_server, container, false);

        recentGrid = (GridView) rootView.findViewById(R.id.main_recent_grid);
        recentGrid.setAdapter(recentAdapter);
        recentGrid.setOnItemClickListener(itemClickListener);

        stickyLayout = (StickyLinearLayout) rootView.findViewById(R.id.main_sticky_layout);

        View recentLayout = rootView.findViewById(R.id.main_recent_layout);
        // The recent section is the sticky header; the scroll listeners below allow it to expand
        // only when the content under it is scrolled to its top.
        stickyLayout.setHeader(recentLayout);

        displayList = (ListView) rootView.findViewById(R.id.main_display_list);
        displayList.setAdapter(discoveredAdapter);
        displayList.setOnItemClickListener(itemClickListener);
        displayList.setFooterDividersEnabled(false);

        displayList.setOnScrollListener(new ListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checked only when scrolling stops, so the header's expand flag changes once per
                // gesture rather than on every frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    View child = view.getChildAt(0);
                    if (child != null) {
                        // Estimates the pixel offset from the list's top as if all rows were as
                        // tall as the first visible one. For example, first position 0 with top 0
                        // gives 0 and allows expanding; first position 2, height 80 and top -10
                        // gives 170 and blocks it.
                        int absY = view.getFirstVisiblePosition()
                                * child.getHeight() - child.getTop();
                        stickyLayout.setInterceptExpand(absY == 0);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

            private String stateName(int scrollState) {
                String name = "UNKNOWN_STATE";

                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        name = "SCROLL_STATE_IDLE";
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        name = "SCROLL_STATE_TOUCH_SCROLL";
                        break;
                    case SCROLL_STATE_FLING:
                        name = "SCROLL_STATE_FLING";
                        break;
                }

                return name;
            }
        });

        ViewStub emptyStub = (ViewStub) rootView.findViewById(R.id.main_empty_view);

        // The empty view is inflated immediately and shows while the discovered adapter is empty.
        emptyStub.setLayoutResource(R.layout.fragment_main_empty);
        // Inflated right away so that updateListVisibility can switch between it and the list from
        // the first call.
        emptyView = (ScrollView) emptyStub.inflate();
        updateListVisibility();

        // While the empty view shows, its scrollY replaces the list offset in deciding whether the
        // header may expand.
        emptyView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                stickyLayout.setInterceptExpand(emptyView.getScrollY() == 0);
            }
        });

        TextView helpLink = (TextView) emptyView.findViewById(R.id.empty_link);
        // OR-ing in the underline flag keeps the flags the text view already has.
        helpLink.setPaintFlags(helpLink.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        helpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpDialog dialog = new HelpDialog();
                dialog.show(getFragmentManager(), HelpDialog.TAG);
            }
        });

        licenseView = (LinearLayout) rootView.findViewById(R.id.main_license);
        // Hidden until an EVENT_LICENSE_VISIBLE message with arg1 2 arrives.
        licenseView.setVisibility(View.GONE);

        // The dialog sends back the prepared EVENT_DIALOG_CODE message with its URI list as obj;
        // onStart re-targets it if the dialog outlives this fragment.
        rootView.findViewById(R.id.main_assistant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssistantDialog dialog = new AssistantDialog();
                dialog.setResultMessage(handler.obtainMessage(EVENT_DIALOG_CODE));
                dialog.show(getFragmentManager(), AssistantDialog.TAG);
            }
        });

        return rootView;
    }

    /**
     * The observer calls made in onCreate ran before a view existed, so the recent title and
     * separator are set here once it does.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log.trace("");
        updateRecentVisibility();
    }

    /**
     * Releases what onCreate set up. The discovery listener is detached before stop, so late
     * callbacks no longer reach the adapter, and the state listener is removed before unbinding.
     * The security controller is released only if one was set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log.trace("");
        discovery.setListener(null);
        discovery.stop();

        if (service != null) {
            service.removeStateListener(serviceListener);
            service = null;
        }
        getActivity().unbindService(serviceConnection);

        if (securityManager != null) {
            securityManager.release();
            securityManager = null;
        }

        if (recentStore != null) {
            recentStore.close();
        }

        getActivity().unregisterReceiver(networkReceiver);
    }

    /**
     * Runs on every start, so a changed device name or network is picked up on return. serverName
     * is the name later passed to each DeviceProber.
     */
    @Override
    public void onStart() {
        super.onStart();
        log.trace("");

        updateBanner();

        SettingsStore store = new SettingsStore(getActivity());
        serverName = store.getDeviceName();

        // An assistant dialog restored after recreation kept a message for the old fragment's
        // handler, or none once parcelled: it gets one for this fragment's handler.
        AssistantDialog assistant = (AssistantDialog) getFragmentManager().findFragmentByTag(AssistantDialog.TAG);
        if (assistant != null) {
            assistant.setResultMessage(handler.obtainMessage(EVENT_DIALOG_CODE));
        }
    }

    /**
     * Acts only on REQUEST_SCREEN_CAPTURE with RESULT_OK. The session starts only if a projection
     * is obtained and the service is bound. The recent list is updated in either case, but only
     * when the selected server has a device id.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.trace("requestCode:{} resultCode:{}", requestCode, resultCode);

        switch (requestCode) {
            case REQUEST_SCREEN_CAPTURE:
                if (Activity.RESULT_OK == resultCode) {
                    // The projection comes from the consent result; the session then uses the
                    // selected server's address and both its airplay and raop ports.
                    if (projectionManager != null) {
                        MediaProjection projection =
                                projectionManager.getMediaProjection(resultCode, data);
                        if (projection != null) {
                            if (service != null) {
                                service.startSession(projection, selectedServer.getAddress(),
                                        selectedServer, selectedServer.getAirplayPort(), selectedServer.getRaopPort());
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(selectedServer.getDeviceId())) {
                        AirplayServer exist = recentStore.findByDeviceId(selectedServer.getDeviceId());
                        // Auto-notify is turned off so that add and sort produce one redraw.
                        // ArrayAdapter.notifyDataSetChanged turns auto-notify back on.
                        recentAdapter.setNotifyOnChange(false);
                        // A known device gets one more launch and a fresh last-seen time. A new
                        // one is stored with 1 launch, added to the grid and marked online at
                        // once.
                        if (exist != null) {
                            exist.setLaunches(exist.getLaunches() + 1);
                            exist.setLastAppear(System.currentTimeMillis());
                            recentStore.update(exist);
                        } else {
                            selectedServer.setLaunches(1);
                            selectedServer.setLastAppear(System.currentTimeMillis());
                            recentStore.insert(selectedServer);
                            // recentList only grows below recentLimit. With the limit at 4 and
                            // four entries already present, the new server appears in the grid but
                            // is not matched by later discovery updates.
                            if (recentList.size() < recentLimit)
                                recentList.add(selectedServer);
                            recentAdapter.add(selectedServer);
                            recentAdapter.markOnline(selectedServer.getAddress());
                        }
                        recentAdapter.sortByUsage();
                        recentAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Restarts discovery on the current local address and tells the listener that a refresh is
     * running.
     */
    public void restartDiscovery() {
        log.trace("");
        discovery.stop();
        discovery.start(NetworkUtil.getLocalAddress(getActivity()));
        // START is posted, so it reaches the listener after the caller has asked for the spinner;
        // STOP ends the refresh 5000 ms later.
        handler.removeMessages(EVENT_DISCOVERY_ACTION);
        // The removeMessages call above drops a STOP still pending from an earlier restart. For
        // example, restarts at 0 ms and 3000 ms give one STOP at 8000 ms instead of one at 5000
        // ms.
        handler.obtainMessage(EVENT_DISCOVERY_ACTION, ACTION_START, 0).sendToTarget();
        handler.sendMessageDelayed(handler.obtainMessage(EVENT_DISCOVERY_ACTION, ACTION_STOP, 0), 5000);
    }

    private void updateBanner() {
        InetAddress addr = NetworkUtil.getLocalAddress(getActivity());
        String addrStr = "";
        if (addr != null) {
            addrStr = addr.getHostAddress();
        }

        String bannerStr = addrStr;
        NetworkInfo info = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    String ssid = NetworkUtil.getWifiSsid(getActivity());
                    ssid = ssid.replace("\"", "").trim();
                    bannerStr = bannerStr + String.format(Locale.US, " (%s)", ssid);
                    break;
            }
        }

        ((TextView) getView().findViewById(R.id.main_banner)).setText(bannerStr);
        // The address row is hidden when no local address was found, leaving only the SSID part if
        // on Wi-Fi.
        getView().findViewById(R.id.main_address).setVisibility(TextUtils.isEmpty(addrStr) ? View.GONE : View.VISIBLE);
    }

    /**
     * The title and separator show only while the grid has at least one server.
     */
    private void updateRecentVisibility() {
        try {
            getView().findViewById(R.id.main_recent_title).setVisibility((recentAdapter.getCount() > 0) ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.main_recent_separator).setVisibility((recentAdapter.getCount() > 0) ? View.VISIBLE : View.GONE);
        } catch (NullPointerException e) {
            // catch this exception avoid crash
        }
    }

    /**
     * Exactly one of the empty view and the list is visible, depending on whether any server has
     * been discovered.
     */
    private void updateListVisibility() {
        if (discoveredAdapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            displayList.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            displayList.setVisibility(View.GONE);
        }
    }

    /**
     * The tag lets dismissProgressDialog find this dialog again.
     */
    private void showProgressDialog() {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.show(getFragmentManager(), TAG_PROGRESS_DIALOG);
    }

    /**
     * Any exception from the lookup or from dismiss is printed and not rethrown, so a dialog that
     * has already gone does not stop the caller.
     */
    private void dismissProgressDialog() {
        try {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG);
            if (dialog != null)
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one row per lower-cased service name, so records of the two types with the same name
     * merge into one server. serverMap is changed on the discovery callback's thread, while each
     * adapter change is posted to the UI thread.
     */
    private final class DiscoveredServerAdapter extends ArrayAdapter<AirplayServer> implements BonjourDiscovery.Listener {
        private Map<String, AirplayServer> serverMap = new HashMap<String, AirplayServer>();
        private Comparator<AirplayServer> nameComparator = new NameComparator();

        public DiscoveredServerAdapter(Context context) {
            super(context, R.layout.fragment_main_server_list_item);
        }

        @Override
        public void clear() {
            // Forgotten with the rows, so a server found again is added again.
            serverMap.clear();
            super.clear();
        }

        /**
         * Shows the video icon when the airplay port is non-zero and the audio icon when the raop
         * port is non-zero. The server is stored as the view tag for itemClickListener.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                view = inflater.inflate(R.layout.fragment_main_server_list_item, null);
            }

            AirplayServer item = getItem(position);

            ImageView iconView = (ImageView) view.findViewById(R.id.item_icon);

            View videoIcon = view.findViewById(R.id.item_icon_video);
            videoIcon.setVisibility(item.getAirplayPort() != 0 ? View.VISIBLE : View.GONE);

            View audioIcon = view.findViewById(R.id.item_icon_audio);
            audioIcon.setVisibility(item.getRaopPort() != 0 ? View.VISIBLE : View.GONE);

            TextView titleView = (TextView) view.findViewById(R.id.item_title);
            titleView.setText(item.getName());

            view.setTag(item);
            return view;
        }

        /**
         * The name is looked up case-insensitively, and names never added are ignored. Because
         * rows are keyed by name only, losing either type's record removes the whole merged row.
         */
        @Override
        public void onServiceLost(String name, String type) {
            log.debug("name:{} type:{}", name, type);
            String key = name.toLowerCase(Locale.US);
            if (serverMap.containsKey(key)) {
                final AirplayServer removed = serverMap.remove(key);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            remove(removed);
                        } catch (Exception e) {
                            log.error("Failed to remove item from Adapter ", e);
                        }
                    }
                });
            }
        }

        /**
         * The device id is upper-cased before the merge, so both record types give the same id
         * string for the comparisons in upsertServer.
         */
        @Override
        public void onAirPlayDevice(BonjourDiscovery.AirPlayDeviceInfo device) {
            String name = device.name;
            String type = device.type;
            log.debug("name:{} type:{}", name, type);
            upsertServer(type, name, device.deviceId.toUpperCase(Locale.US), device.address.getHostAddress(), device.port, device.auth);
        }

        @Override
        public void onRaopDevice(BonjourDiscovery.RaopDeviceInfo device) {
            String name = device.name;
            String type = device.type;
            log.debug("name:{} type:{}", name, type);

            upsertServer(type, name, device.deviceId.toUpperCase(Locale.US), device.address.getHostAddress(), device.port, device.auth);
        }

        /**
         * A name not yet seen creates a server whose port goes to raop or airplay according to the
         * type string, with "raop" checked first. The other port is filled in from a recent with
         * the same device id; for example, a raop record on 5000 plus a recent with airplay 7000
         * shows both icons. A name already seen has its fields overwritten, with only that type's
         * port set. Any matching recent is then marked online and stored again if it differs.
         */
        private void upsertServer(String type, String name, String macString, String address, int port, boolean auth) {
            String key = name.toLowerCase(Locale.US);
            final AirplayServer added;

            if (!serverMap.containsKey(key)) {
                log.debug("create type:{} item:{} address:{} port:{}",
                        type, key, address, port);

                AirplayServer server = new AirplayServer();
                server.setName(name);

                if (type.contains("raop"))
                    server.setRaopPort(port);
                else if (type.contains("airplay"))
                    server.setAirplayPort(port);

                server.setDeviceId(macString);
                server.setAddress(address);
                server.setAuth(auth);
                server.setLaunches(0);

                AirplayServer exist = null;
                for (AirplayServer iter : recentList) {
                    if (iter.getDeviceId().equals(macString)) {
                        exist = iter;
                        break;
                    }
                }

                if (exist != null) {
                    if (server.getRaopPort() == 0)
                        server.setRaopPort(exist.getRaopPort());
                    if (server.getAirplayPort() == 0)
                        server.setAirplayPort(exist.getAirplayPort());
                }

                // The map is updated on the calling thread before the UI post runs, so a second
                // record for the same name that arrives meanwhile takes the update branch.
                serverMap.put(key, server);

                added = server;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // add and sort would each notify; with auto-notify off, the single
                            // notifyDataSetChanged redraws once.
                            setNotifyOnChange(false);
                            add(added);
                            sort(nameComparator);
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            log.error("Failed to add new item into Adapter ", e);
                        }
                    }
                });
            } else {
                log.debug("update type:{} item:{} address:{} port:{}", type, key, address, port);
                added = serverMap.get(key);
                added.setName(name);

                if (type.contains("raop"))
                    added.setRaopPort(port);
                else if (type.contains("airplay"))
                    added.setAirplayPort(port);

                added.setDeviceId(macString);
                added.setAddress(address);
                added.setAuth(auth);

                // The name may now differ in case or wording, which changes the case-sensitive
                // name order, so the rows are re-sorted.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sort(nameComparator);
                    }
                });
            }

            log.debug("item:{} addr:{} raop:{} airplay:{}",
                    key, added.getAddress(), added.getRaopPort(), added.getAirplayPort());

            // Only the first recent with the same device id is synced. Its grid cell is marked
            // online by the found server's address.
            for (AirplayServer iter : recentList) {
                if (iter.getDeviceId().equals(added.getDeviceId())) {
                    recentAdapter.markOnline(added.getAddress());

                    // A port of 0 on the found server never counts as a difference. When another
                    // field differs, though, both ports are copied as they stand, and lastAppear
                    // is refreshed only on such an update.
                    if (!iter.getAddress().equals(added.getAddress()) ||
                            !iter.getName().equals(added.getName()) ||
                            (added.getAirplayPort() > 0 && iter.getAirplayPort() != added.getAirplayPort()) ||
                            (added.getRaopPort() > 0 && iter.getRaopPort() != added.getRaopPort()) ||
                            iter.isAuth() != added.isAuth()) {

                        // need update
                        iter.setAddress(added.getAddress());
                        iter.setLastAppear(System.currentTimeMillis());
                        iter.setName(added.getName());
                        iter.setAuth(added.isAuth());
                        iter.setRaopPort(added.getRaopPort());
                        iter.setAirplayPort(added.getAirplayPort());
                        recentStore.update(iter);

                    }
                    break;
                }
            }
        }
    }

    /**
     * Recents sorted by launch count. A cell shows the on icon when its address is in
     * displayedNames, and the off icon otherwise.
     */
    private final class RecentGridAdapter extends ArrayAdapter<AirplayServer> {
        private List<String> displayedNames = new ArrayList<String>();
        private List<String> pendingNames = new ArrayList<String>();
        private Comparator<AirplayServer> usageComparator = new UsageComparator();
        /**
         * Decoded once in the constructor and shared by every cell.
         */
        private final Bitmap onIcon;
        private final Bitmap offIcon;

        public RecentGridAdapter(Context context) {
            super(context, R.layout.fragment_main_server_grid_item);
            onIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_server_on);
            offIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_server_off);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                view = inflater.inflate(R.layout.fragment_main_server_grid_item, null);
            }

            AirplayServer item = getItem(position);

            ImageView iconView = (ImageView) view.findViewById(R.id.item_icon);
            iconView.setImageBitmap(displayedNames.contains(item.getAddress()) ? onIcon : offIcon);

            View videoIcon = view.findViewById(R.id.item_icon_video);
            videoIcon.setVisibility(item.getAirplayPort() != 0 ? View.VISIBLE : View.GONE);

            View audioIcon = view.findViewById(R.id.item_icon_audio);
            audioIcon.setVisibility(item.getRaopPort() != 0 ? View.VISIBLE : View.GONE);

            TextView titleView = (TextView) view.findViewById(R.id.item_title);
            titleView.setText(item.getName());

            view.setTag(item);
            return view;
        }

        /**
         * Called with server addresses in the shown code. Null or empty values are ignored and
         * duplicates are not added again. A redraw is posted only when an address is newly
         * displayed.
         */
        public void markOnline(String name) {
            if (!TextUtils.isEmpty(name)) {
                if (!pendingNames.contains(name))
                    pendingNames.add(name);
                if (!displayedNames.contains(name)) {
                    displayedNames.add(name);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RecentGridAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        /**
         * Starts a new pending round; the displayed set is left as it is until applyPending runs.
         */
        public void clearPending() {
            pendingNames.clear();
        }

        /**
         * Replaces the displayed set with the pending one. Addresses marked since the last
         * clearPending stay on and all others turn off, followed by one posted redraw.
         */
        public void applyPending() {
            displayedNames.clear();
            displayedNames.addAll(pendingNames);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecentGridAdapter.this.notifyDataSetChanged();
                }
            });
        }

        /**
         * Called after each add and on load, since auto-sorting is not part of ArrayAdapter.
         */
        public void sortByUsage() {
            sort(usageComparator);
        }
    }

    /**
     * Taps are ignored until the service is bound. While a session is active, any tap closes it.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (service == null)
                return;

            AirplayServer selected = (AirplayServer) view.getTag();

            if (!service.isActive()) {
                selectedServer = selected;
                // A server with an airplay port asks for capture consent, and the session starts
                // in onActivityResult. An audio-only server starts at once with no projection and
                // airplay port 0. A server with neither port does nothing.
                if (ServerListFragment.hasVideo(selectedServer)) {
                    if (projectionManager != null) {
                        Intent intent = projectionManager.createScreenCaptureIntent();
                        startActivityForResult(intent, REQUEST_SCREEN_CAPTURE);
                    }
                } else if (ServerListFragment.hasAudio(selectedServer)) {
                    if (service != null) {
                        service.startSession(null, selectedServer.getAddress(),
                                selectedServer, 0, selectedServer.getRaopPort());
                    }
                }
            } else {
                service.close();
            }
        }
    };

    /**
     * Uses case-sensitive String.compareTo, so "Zeta" sorts before "alpha".
     */
    private class NameComparator implements Comparator<AirplayServer> {
        @Override
        public int compare(AirplayServer lhs, AirplayServer rhs) {
            return compareByName(lhs, rhs);
        }

        public int compareByName(AirplayServer lhs, AirplayServer rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /**
     * Sorts by launches, highest first. For example, comparing 2 with 5 returns 3, so the server
     * with 5 launches comes first.
     */
    private class UsageComparator implements Comparator<AirplayServer> {
        @Override
        public int compare(AirplayServer lhs, AirplayServer rhs) {
            return compareByUsage(lhs, rhs);
        }

        public int compareByUsage(AirplayServer lhs, AirplayServer rhs) {
            return rhs.getLaunches() - lhs.getLaunches();
        }
    }

    /**
     * Turns each state report into an EVENT_SERVER_STATE message, so the switch in handlerCallback
     * handles it on the handler's thread whatever thread reports it.
     */
    private AppService.StateListener serviceListener = new AppService.StateListener() {
        @Override
        public void onStateChanged(AppService.SessionState state, int arg1) {
            log.trace("s:{}", state);
            handler.obtainMessage(EVENT_SERVER_STATE, arg1, 0, state).sendToTarget();
        }
    };

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // The local address discovery was last started for; null before the first broadcast and
        // after the network is lost.
        private String lastAddress;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                log.debug("Network connectivity changed, updating UI");
                updateBanner();

                ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNet = connManager.getActiveNetworkInfo();
                if (activeNet != null) {
                    InetAddress addr = NetworkUtil.getLocalAddress(getActivity());
                    String newAddress = addr == null ? null : addr.getHostAddress();

                    if (lastAddress == null || (newAddress != null && !lastAddress.equals(newAddress))) {
                        lastAddress = newAddress;
                        // clear also empties serverMap, so servers found after the restart are
                        // added as new rows.
                        if (discoveredAdapter.getCount() > 0) {
                            discoveredAdapter.clear();
                        }
                        discovery.stop();
                        discovery.start(addr);
                    }
                } else {
                    // With no active network, the discovered list is emptied, and resetting
                    // lastAddress makes the next connection restart discovery.
                    discoveredAdapter.clear();
                    lastAddress = null;
                }
            }
        }

        private void logBundle(Bundle bundle) {
            if (bundle == null) {
                log.trace("bundle empty");
            } else {
                for (String key : bundle.keySet()) {
                    log.trace("bundle [{}]:{}",
                            key, bundle.get(key));
                }
            }
        }
    };

    /**
     * Both tests accept null and need a port above 0.
     */
    private static boolean hasAudio(AirplayServer aps) {
        return aps != null && aps.getRaopPort() > 0;
    }

    private static boolean hasVideo(AirplayServer aps) {
        return aps != null && aps.getAirplayPort() > 0;
    }

    /**
     * Indeterminate and not cancelable, so it closes only through dismissProgressDialog, when a
     * probe answers or the timeout fires.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.progress));
            dialog.setCancelable(false);
            return dialog;
        }
    }

    /**
     * One instance serves all probers from one assistant result. A response code of 0 is ignored,
     * which leaves the timeout to report failure.
     */
    private class ConnectCallback implements DeviceProber.ProbeListener {
        /**
         * Set by the first non-zero answer; it is read and written only on the handler's thread,
         * so later answers return early.
         */
        private boolean handled = false;

        /**
         * The prober reports on its own thread; the answer is handled on the handler's thread,
         * after the progress dialog that it dismisses has been added.
         */
        @Override
        public void onProbeResult(final DeviceProber prober, final int responseCode, final String responsePhrase) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectResult(prober, responseCode, responsePhrase);
                }
            });
        }

        @SuppressLint("NewApi")
        private void onConnectResult(DeviceProber prober, int responseCode, String responsePhrase) {
            log.trace("handled:{} address:{} responseCode:{} responseMessage:<{}>",
                    handled,
                    prober.getHost(),
                    responseCode,
                    responsePhrase);

            if ( handled )
                return;

            // A non-zero code ends the wait: the progress dialog is closed and the pending timeout
            // cancelled.
            if (responseCode != 0) {
                handled = true;
                dismissProgressDialog();
                handler.removeMessages(EVENT_CONNECT_TIMEOUT);

                // dummy airplay device
                if (!service.isActive()) {
                    // With no session active, the selected server is built from the probe with the
                    // fixed raop port 47000. Capture consent is then requested, and
                    // onActivityResult starts the session and records it.
                    selectedServer = new AirplayServer();
                    selectedServer.setAddress(prober.getHost());
                    selectedServer.setName(prober.getDeviceId());
                    selectedServer.setDeviceId(prober.getMacAddress());
                    selectedServer.setAirplayPort(prober.getPort());
                    selectedServer.setRaopPort(47000);

                    if (projectionManager != null) {
                        Intent intent = projectionManager.createScreenCaptureIntent();
                        startActivityForResult(intent, REQUEST_SCREEN_CAPTURE);
                    }
                }

                // Only the in-memory recent with the matching device id is changed here; nothing
                // is written to RecentServerStore.
                for (AirplayServer iter : recentList) {
                    if (iter.getDeviceId().equals(prober.getMacAddress())) {
                        iter.setAddress(prober.getHost());
                        iter.setName(prober.getDeviceId());
                        iter.setAirplayPort(prober.getPort());
                        iter.setRaopPort(47000);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fragment-manager tags used to show and find the progress and failure dialogs.
     */
    private static final String TAG_PROGRESS_DIALOG = "DIALOG_PROGRESS";
    private static final String TAG_CONNECT_FAILED_DIALOG = "DIALOG_CONNECT_FAILED";

    /**
     * Shown by EVENT_CONNECT_TIMEOUT. The OK button has no listener, so it only closes the dialog.
     */
    public static class ConnectFailedDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_connect_failed_title)
                    .setMessage(R.string.dialog_connect_failed_content)
                    .setPositiveButton(R.string.dialog_connect_failed_button_ok, null)
                    .create();
        }
    }
}
