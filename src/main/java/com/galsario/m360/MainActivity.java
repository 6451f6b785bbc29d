/*
 * Hosts two fragments in the same content container, a server list and a session view, and swaps
 * between them as the bound AppService reports session state changes. The service's state listener
 * turns each change into a message for a Handler created in onCreate, so uiCallback does its
 * dialog and fragment work on the main thread. The listener is added when the service connects and
 * again in onStart after a stop, and removed in onStop; serviceBound records whether it is
 * currently added. The options menu drives discovery refresh, settings, sharing, feedback mail and
 * exit. On start, a rating or share prompt may be offered once per activity instance, based on
 * stored session counts.
 */
package com.galsario.m360;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.galsario.m360.dialog.RatingDialog;
import com.galsario.m360.dialog.ShareDialogFragment;
import com.galsario.m360.preference.PreferenceViewActivity;
import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.tx.pro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class MainActivity extends FragmentActivity
{
    /**
     * Ids of the managed dialogs built in onCreateDialog; showDialog builds each one on first use
     * and reuses it after that.
     */
    private static final int    DIALOG_PROGRESS              = 100;
    private static final int    DIALOG_PROGRESS_CANCELABLE   = 101;
    private static final int    DIALOG_CONNECT_FAILED        = 102;
    private static final int    DIALOG_CONNECTION_LOST       = 103;
    private static final int    DIALOG_CONNECT_INVALID       = 104;
    private static final int    DIALOG_CONNECTION_REJECTED   = 105;

    /**
     * MSG_SERVER_STATE carries a SessionState in obj and a reason code in arg1; MSG_CONTACT comes
     * back from the rating dialog's result message and opens the feedback mail.
     */
    private static final int    MSG_SERVER_STATE = 0;
    private static final int    MSG_CONTACT      = 1;

    /**
     * Tags let onCreate find fragments the FragmentManager restored after recreation, so they are
     * not added a second time.
     */
    private static final String TAG_SERVERS      = "SERVERS";
    private static final String TAG_SESSION      = "SESSION";

    private final Logger              logger          = LoggerFactory.getLogger("ST-M360");
    private       ServerListFragment  serverListFragment;
    private       MainSessionFragment sessionFragment;
    private       AppService          appService;
    private       Handler             handler;
    /**
     * Each check runs at most once per activity instance, so repeated onStart calls do not show
     * the prompts again.
     */
    private       boolean             ratingChecked   = false;
    private       boolean             shareChecked    = false;
    /**
     * refreshing swaps the refresh menu item for a spinner; refreshRequested limits that to
     * discovery runs started from the menu.
     */
    private       boolean             refreshing      = false;
    private       boolean             refreshRequested = false;
    /**
     * Tracks whether serviceStateListener is registered with appService, so onStart does not add
     * it twice.
     */
    private       boolean             serviceBound     = false;
    private       AppServiceConnection serviceConnection = new AppServiceConnection();

    /**
     * Every showDialog/dismissDialog call is wrapped on its own, because dismissDialog throws if
     * that id was never shown; a failure in one step must not skip the next.
     */
    private Handler.Callback       uiCallback          = new Handler.Callback()
    {
        @Override
        public
        boolean handleMessage( Message msg )
        {
            switch ( msg.what ) {

                case MSG_SERVER_STATE: {
                    final AppService.SessionState state = (AppService.SessionState) msg.obj;
                    // A message with no state is logged and dropped.
                    if ( state == null ) {
                        logger.debug( "UI event EVENT_SERVER_STATE arg invalid" );
                        break;
                    }
                    switch ( state ) {
                        case STARTING:
                            try {
                                // In STARTING, REASON_PASSWORD means the cancelable progress dialog
                                // is taken down rather than shown.
                                if ( msg.arg1 == AppService.REASON_PASSWORD ) {
                                    dismissDialog( DIALOG_PROGRESS_CANCELABLE );
                                } else {
                                    showDialog( DIALOG_PROGRESS_CANCELABLE );
                                }
                            } catch ( Exception ignore ) {
                            }
                            break;

                        // The progress dialog is closed first, then the session page replaces the
                        // list.
                        case STARTED:
                            try {
                                dismissDialog( DIALOG_PROGRESS_CANCELABLE );
                            } catch ( Exception ignore ) {
                            }

                            try {
                                // commit throws IllegalStateException once the activity state is
                                // saved; the page then stays as it is, and only a warning is
                                // logged.
                                FragmentTransaction ft = MainActivity.this.getFragmentManager().beginTransaction();
                                ft.hide( serverListFragment );
                                ft.show( sessionFragment );
                                ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
                                ft.commit();
                            } catch ( IllegalStateException e ) {
                                logger.warn( "Failed to switch to session page {}", e.toString() );
                            }
                            break;

                        // The default branch shows the non-cancelable progress dialog for the rest
                        // of the stop.
                        case STOPPING:
                            // arg1 carries the reason code of the stop
                            switch ( msg.arg1 ) {
                                // A rejected connection drops the cancelable progress first, so
                                // the rejection alert is not hidden behind it.
                                case AppService.REASON_REJECTED:
                                    try {
                                        dismissDialog( DIALOG_PROGRESS_CANCELABLE );
                                    } catch ( Exception ignore ) {
                                    }
                                    try {
                                        showDialog( DIALOG_CONNECTION_REJECTED );
                                    } catch ( Exception ignore ) {
                                    }
                                    break;

                                // A closed session shows nothing; STOPPED still clears any progress
                                // dialog.
                                case AppService.REASON_CLOSED:
                                    break;

                                // A lost connection does not dismiss anything here; the later
                                // STOPPED state clears both progress dialogs.
                                case AppService.REASON_LOST:
                                    try {
                                        showDialog( DIALOG_CONNECTION_LOST );
                                    } catch ( Exception ignore ) {
                                    }
                                    break;

                                // Both progress variants are cleared because either may be up; the
                                // invalid-connection alert is shown after that.
                                case AppService.REASON_FAILED:
                                    try {
                                        dismissDialog( DIALOG_PROGRESS );
                                    } catch ( Exception ignore ) {
                                    }
                                    try {
                                        dismissDialog( DIALOG_PROGRESS_CANCELABLE );
                                    } catch ( Exception ignore ) {
                                    }
                                    try {
                                        showDialog( DIALOG_CONNECT_INVALID );
                                    } catch ( Exception ignore ) {
                                    }
                                    break;

                                default:
                                    try {
                                        showDialog( DIALOG_PROGRESS );
                                    } catch ( Exception ignore ) {
                                    }
                                    break;
                            }
                            break;

                        // Clears whichever progress dialog is up, then returns to the server list
                        // with the close transition.
                        case STOPPED:
                            try {
                                dismissDialog( DIALOG_PROGRESS_CANCELABLE );
                            } catch ( Exception ignore ) {
                            }
                            try {
                                dismissDialog( DIALOG_PROGRESS );
                            } catch ( Exception ignore ) {
                            }
                            try {
                                FragmentTransaction ft = MainActivity.this.getFragmentManager().beginTransaction();
                                ft.hide( sessionFragment );
                                ft.show( serverListFragment );
                                ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_CLOSE );
                                ft.commit();
                            } catch ( IllegalStateException e ) {
                                logger.warn( "Failed to switch back to server list page {}", e.toString() );
                            }
                            break;
                    }


                    break;
                }

                case MSG_CONTACT:
                    sendFeedback();
                    break;

                default:
                    logger.warn( "Unsupported UI event {}", msg.what );
                    break;
            }
            // Returning true marks every message as handled, including unsupported ones.
            return true;
        }
    };

    /**
     * Packs the state into obj and the reason into arg1; for example, onStateChanged(STOPPING,
     * REASON_LOST) becomes what=MSG_SERVER_STATE, arg1=REASON_LOST, handled later on the main
     * thread.
     */
    private AppService.StateListener serviceStateListener = new AppService.StateListener()
    {
        @Override
        public
        void onStateChanged( AppService.SessionState state, int arg1 )
        {
            logger.trace( "s:{}", state );
            handler.obtainMessage( MSG_SERVER_STATE, arg1, 0, state ).sendToTarget();
        }
    };

    /**
     * Reacts only after a menu refresh: START sets refreshing, and any other action clears it.
     * invalidateOptionsMenu then calls onPrepareOptionsMenu, which swaps the spinner in or out.
     */
    private ServerListFragment.ActionListener actionListener = new ServerListFragment.ActionListener()
    {
        @Override
        public
        void onAction( Action action )
        {
            if ( refreshRequested ) {
                refreshing = Action.START == action;
                invalidateOptionsMenu();
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected
    void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        logger.trace( "" );
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled( false );
        actionBar.setDisplayShowHomeEnabled( true );
        actionBar.setDisplayUseLogoEnabled( true );
        handler = new Handler( uiCallback );
        // Both fragments go into android.R.id.content and overlap; only show/hide decides which
        // one is visible.
        final FragmentManager      fm = getFragmentManager();
        final FragmentTransaction  ft = fm.beginTransaction();

        serverListFragment = (ServerListFragment) fm.findFragmentByTag( TAG_SERVERS );
        if ( serverListFragment == null ) {
            serverListFragment = new ServerListFragment();
            ft.add( android.R.id.content, serverListFragment, TAG_SERVERS );
        }
        // The listener is set on every creation, including on a restored fragment, so it refers to
        // this activity's field.
        serverListFragment.setListener( actionListener );
        sessionFragment = (MainSessionFragment) fm.findFragmentByTag( TAG_SESSION );
        if ( sessionFragment == null ) {
            sessionFragment = new MainSessionFragment();
            ft.add( android.R.id.content, sessionFragment, TAG_SESSION );
        }

        // Each creation starts with the list visible and the session page hidden.
        ft.show( serverListFragment );
        ft.hide( sessionFragment );
        ft.commit();
        // BIND_AUTO_CREATE creates the service if needed; binding is asynchronous, so appService
        // stays null until onServiceConnected, and every use checks for null.
        bindService(new Intent(this, AppService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected
    void onDestroy()
    {
        super.onDestroy();
        logger.trace( "" );
        // Cleared before unbinding so the progress dialog's Cancel button does nothing after
        // destruction; onStop has already removed the listener.
        appService = null;
        unbindService( serviceConnection );
    }

    @Override
    protected
    void onStart()
    {
        super.onStart();
        logger.trace( "" );
        // The rating prompt wins; the share prompt is checked only when no rating dialog was
        // shown.
        if ( !checkRating() ) {
            checkShare();
        }

        // On the first start the service is usually still connecting, so onServiceConnected adds
        // the listener; this branch re-adds it after an onStop.
        if (appService!=null && !serviceBound){
            appService.addStateListener(serviceStateListener);
            serviceBound = true;
        }

    }

    @Override
    protected
    void onStop()
    {
        super.onStop();
        logger.trace( "" );
        // While stopped, no state messages are produced; the UI catches up only on changes after
        // the next onStart.
        if ( appService != null ) {
            appService.removeStateListener( serviceStateListener );
            serviceBound = false;
        }
    }

    @Override
    public
    boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.main, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public
    boolean onPrepareOptionsMenu( Menu menu )
    {
        // The test item is always hidden, because selecting it throws.
        menu.findItem( R.id.menu_test ).setVisible( false );
        menu.findItem( R.id.menu_share ).setVisible( true );
        menu.findItem( R.id.menu_refresh ).setVisible( true );
        // While refreshing, a progress action view replaces the icon. Once that ends,
        // refreshRequested is reset so later discovery actions do not drive the spinner.
        if ( refreshing ) {
            menu.findItem( R.id.menu_refresh ).setActionView( R.layout.actionbar_refresh_progress );
        } else {
            menu.findItem( R.id.menu_refresh ).setActionView( null );
            refreshRequested = false;
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public
    boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() ) {
            case R.id.menu_test:
                throw new UnsupportedOperationException();

            case R.id.menu_refresh:
                serverListFragment.restartDiscovery();
                refreshRequested = true;
                break;
            case R.id.menu_setting:
                startActivity( new Intent( this, PreferenceViewActivity.class ) );
                break;
            case R.id.menu_share:
                ShareDialogFragment.share( this );
                break;
            case R.id.menu_contact:
                sendFeedback();
                break;
            case R.id.menu_exit:
                // Asks the service to close through a PendingIntent carrying ACTION_CLOSE, then
                // finishes the activity even if sending failed.
                final Intent intent = new Intent( this, AppService.class ).setAction( AppService.ACTION_CLOSE );
                PendingIntent pi = PendingIntent.getService( this, 0, intent, 0 );
                try {
                    pi.send();
                } catch ( PendingIntent.CanceledException e ) {
                    e.printStackTrace();
                }
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public
    void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        logger.trace( "" );
    }

    @Override
    protected
    Dialog onCreateDialog( int id, Bundle args )
    {
        // Stays null for any id without a case.
        Dialog dialog = null;
        logger.trace( "id:{} args:{}", id, args );
        switch ( id ) {
            case DIALOG_PROGRESS: {
                final ProgressDialog progress = new ProgressDialog( this );
                dialog = progress;
                progress.setIndeterminate( true );
                progress.setMessage( getString( R.string.progress ) );
                progress.setCancelable( false );
            }
            break;

            case DIALOG_PROGRESS_CANCELABLE: {
                final ProgressDialog progress = new ProgressDialog( this );
                dialog = progress;
                progress.setIndeterminate( true );
                progress.setMessage( getString( R.string.progress ) );
                // Back cannot dismiss this variant; the only way out for the user is Cancel, which
                // asks a connected service to stop.
                progress.setCancelable( false );
                progress.setButton( DialogInterface.BUTTON_NEGATIVE, getString( android.R.string.cancel ), new DialogInterface.OnClickListener()
                {

                    public
                    void onClick( DialogInterface dialog, int which )
                    {
                        logger.trace( "NEGATIVE" );
                        if ( appService != null ) {
                            appService.stop();
                        }
                    }
                } );
            }

            break;

            case DIALOG_CONNECT_FAILED: {
                // Each alert's OK button only logs; the dialog closes itself on click.
                dialog = new AlertDialog.Builder( this ).setTitle( R.string.dialog_connect_failed_title ).setMessage( R.string.dialog_connect_failed_content ).setPositiveButton( R.string.dialog_connect_failed_button_ok, new DialogInterface.OnClickListener()
                {
                    public
                    void onClick( DialogInterface dialog, int whichButton )
                    {
                        logger.trace( "POSITIVE" );
                    }
                } ).create();
            }
            break;

            case DIALOG_CONNECTION_LOST: {
                dialog = new AlertDialog.Builder( this ).setTitle( R.string.dialog_connection_lost_title ).setMessage( R.string.dialog_connection_lost_content ).setPositiveButton( R.string.dialog_connection_lost_button_ok, new DialogInterface.OnClickListener()
                {
                    public
                    void onClick( DialogInterface dialog, int whichButton )
                    {
                        logger.trace( "POSITIVE" );
                    }
                } ).create();
            }
            break;

            case DIALOG_CONNECT_INVALID: {
                dialog = new AlertDialog.Builder( this ).setTitle( R.string.dialog_connect_failed_title ).setMessage( R.string.dialog_connect_invalid_content ).setPositiveButton( R.string.dialog_connect_failed_button_ok, new DialogInterface.OnClickListener()
                {
                    public
                    void onClick( DialogInterface dialog, int whichButton )
                    {
                        logger.trace( "POSITIVE" );
                    }
                } ).create();
            }
            break;
            case DIALOG_CONNECTION_REJECTED: {
                dialog = new AlertDialog.Builder( this ).setTitle( R.string.dialog_connection_reject_title ).setMessage( R.string.dialog_connection_reject_content ).setPositiveButton( R.string.dialog_connection_reject_button_ok, new DialogInterface.OnClickListener()
                {
                    public
                    void onClick( DialogInterface dialog, int whichButton )
                    {
                        logger.trace( "POSITIVE" );
                    }
                } ).create();
            }
            break;
        }
        return dialog;
    }

    private
    boolean checkRating()
    {
        logger.trace( "ratingChecked:{}", ratingChecked );
        boolean isRatingShown = false;
        SettingsStore settingsStore = new SettingsStore( this );
        // Shown when the session count is at least five times the stored factor; for example,
        // factor 2 needs 10 sessions, so count 9 shows nothing and count 10 shows the dialog.
        if ( !ratingChecked && settingsStore.isRatingEnabled() ) {
            final int count  = settingsStore.getSessionCount();
            final int factor = settingsStore.getRatingLaterFactor();

            logger.trace( "count:{} factor:{}", count, factor );
            if ( count >= ( factor * 5 ) ) {
                // The dialog gets a MSG_CONTACT message bound to the handler as its result, which
                // leads to sendFeedback.
                new RatingDialog().setResultMessage( handler.obtainMessage( MSG_CONTACT ) ).show( getFragmentManager(), RatingDialog.TAG );
                isRatingShown = true;
            }
        }
        // Marked as checked even when the dialog is disabled or not due, so it is not checked
        // again in this instance.
        ratingChecked = true;
        return isRatingShown;
    }

    private
    boolean checkShare()
    {
        logger.trace( "shareChecked:{}", shareChecked );
        boolean isShareShown = false;
        final SettingsStore settingsStore = new SettingsStore( this );
        if ( !shareChecked && settingsStore.isShareEnabled() ) {
            final int count = settingsStore.getSessionCount();
            logger.trace( "count:{}", count );
            // Strictly more than 10 sessions: a count of 11 shows the share dialog, 10 does not.
            if ( count > 10 ) {
                new ShareDialogFragment().show( getFragmentManager(), ShareDialogFragment.DIALOG_SHARE_TAG );
                isShareShown = true;
            }
        }
        shareChecked = true;
        return isShareShown;
    }

    /**
     * First tries a direct ACTION_SENDTO to a mail app. If starting it throws, for example because
     * no app handles it, it falls back to a chooser over ACTION_SEND; a second failure is only
     * printed.
     */
    private void sendFeedback()
    {
        try {
        	startActivity(createFeedbackIntent(Intent.ACTION_SENDTO));
        }catch(Exception e) {
            e.printStackTrace();
        	try {
        		startActivity(Intent.createChooser(createFeedbackIntent(Intent.ACTION_SEND), getString(R.string.contact_chooser_title)));
        	}catch(Exception ex) {
        		ex.printStackTrace();
        	}
        }
    }
    
    /**
     * Builds the mail: a subject stamped with the local time, a body listing app version, device
     * and locale, and the app's log file as an attachment.
     */
    private Intent createFeedbackIntent(String action) {
    	if(TextUtils.isEmpty(action)) {
    		throw new IllegalArgumentException("Must provide valid action");
    	}
		// Hyphens stand in for colons in the time part of the subject stamp; Locale.US keeps the
		// digits ASCII.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH-mm-ss", Locale.US );

		String timestamp = sdf.format( new Date() );
		String subject   = String.format( Locale.US, "[Mirroring360 Feedback] %1$s", timestamp );
		StringBuffer bodyBuf = new StringBuffer();

		// This placeholder stays in the body when the package lookup throws NameNotFoundException.
		String app = "*e.g. Mirroring360 Sender v*.*.*.*";
		try {
			PackageInfo  pkgInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
			getPackageManager().getApplicationInfo( getPackageName(), 0 );

			app = String.format( Locale.US, "Mirroring360 Sender v%1$s r%2$s", pkgInfo.versionName, pkgInfo.versionCode );
		} catch ( PackageManager.NameNotFoundException e ) {
		}

		bodyBuf.append( String.format( Locale.US, "[App Version]: %1$s\n", app ) );

		// Joins manufacturer, model, OS release, product, device and hardware from Build into one
		// line.
		String device    = Build.MANUFACTURER+" "+ Build.MODEL+"/"+ Build.VERSION.RELEASE+" "
		                   + Build.PRODUCT+" ("+ Build.DEVICE+" - "+ Build.HARDWARE+")";

		bodyBuf.append( String.format( Locale.US, "[Android Device]: %1$s\n", device ) );
		bodyBuf.append( String.format( Locale.US, "[Locale]: %1$s-%2$s\n", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry() ) );

		bodyBuf.append( "------------------------------------------------\n" );
		bodyBuf.append( "Please help to describe the issue(s) or feature(s):\n" );
		bodyBuf.append( "\n" );

		Intent sendIntent = new Intent(action);
		sendIntent.setType( "message/rfc822" );
		sendIntent.setData(Uri.parse("mailto:feedback@support.example"));
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@support.example" }); 
		sendIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
		sendIntent.putExtra( Intent.EXTRA_TEXT, bodyBuf.toString() );
		// The log is attached from the root of external storage, under AppContext.logFileName.
		sendIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File( Environment.getExternalStorageDirectory().getAbsolutePath(), AppContext.logFileName ) ) );
		// NO_HISTORY keeps the mail activity out of the back stack once the user leaves it.
		sendIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );		
		
		return sendIntent;
    }
    /**
     * The cast to AppService.LocalBinder works only for a service in the same process. The
     * listener is added right away, which covers the first start.
     */
    private class AppServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            appService = ((AppService.LocalBinder)service).getService();
            appService.addStateListener(serviceStateListener);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is dropped; serviceBound keeps its value until the next onStop.
            appService = null;
        }
    }
}
