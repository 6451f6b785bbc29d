/*
 * Shows the app's share prompt as a themed dialog built from a custom layout, and provides a
 * static share(Context) that can also be called without the dialog. The dialog is created in
 * onCreateDialog, which hides the platform title divider. onCreateView inflates the body, and
 * onActivityCreated then wires its views. Both buttons store the share setting as false before
 * dismissing, and OK also launches a plain-text share chooser. The chooser's message carries a
 * store link that depends on the distributor reported by AppContext.
 */
package com.galsario.m360.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.AppContext;
import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.tx.pro.R;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareDialogFragment extends DialogFragment {
	public static final String DIALOG_SHARE_TAG = "DIALOG_SHARE";
	
	private final Logger log = LoggerFactory.getLogger("ST-M360");

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.trace("");
			
		// setStyle only takes effect if called before onCreateDialog runs, so it belongs in
		// onCreate.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.StAlertDialogTheme);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		log.trace("");
		

		// By onActivityCreated both onCreateDialog and onCreateView have run, so getDialog() and
		// getView() are available here.
		getDialog().setTitle(R.string.app_name);
		getDialog().setCanceledOnTouchOutside(true);
		
		// Declared final so both click listeners below can capture the same store.
		final SettingsStore settingsStore = new SettingsStore(getActivity());
		
		final TextView lblContent = (TextView) getView().findViewById(R.id.share_content);
		lblContent.setText(getString(R.string.share_message, getString(R.string.app_name)));
		
		View btnCancel = getView().findViewById(R.id.share_btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.trace("NEGATIVE");
				// Cancel stores the same false value as OK, so either answer records that the
				// prompt was handled.
				settingsStore.setShareEnabled(false);
				dismiss();
			}
		});
		View btnOk = getView().findViewById(R.id.share_btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.trace("POSITIVE");
								
				settingsStore.setShareEnabled(false);
				// Uses the dialog's context while the dialog is still showing, before dismiss().
				share(getDialog().getContext());
				
				dismiss();
			}
		});
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.trace("");
		
		return inflater.inflate(R.layout.fragment_dialog_share, container, false);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// getIdentifier resolves the platform id by name at runtime and returns 0 when no such
		// resource exists.
		final int dividerId = getResources().getIdentifier("android:id/titleDivider", null, null);
		
		// hide the platform title divider if the dialog has one
		View divider = dialog.findViewById(dividerId);
		if(divider != null) {
			divider.setVisibility(View.GONE);
		}
		
		return dialog;
	}

	public static void share(Context context) {
		final String appName = context.getResources().getString(R.string.app_name);
		final String appStoreUrl = buildStoreUrl(context);
		// The format receives the app name and the store URL; Locale.US keeps the formatting
		// independent of the device locale.
		final String shareMessage = String.format(Locale.US, context.getString(R.string.share_this_content), appName, appStoreUrl);
		final String shareTitle = String.format(Locale.US, context.getString(R.string.share_this_chooser_title), appName);
		
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.US, context.getString(R.string.share_this_subject), appName));
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		
	    // createChooser wraps the send intent so the system shows an app picker titled with
	    // shareTitle instead of opening a default handler.
	    Intent chooserIntent = Intent.createChooser(shareIntent, shareTitle);
	    context.startActivity(chooserIntent);	    
	}
	
	private static String buildStoreUrl(Context context) {
		String ret;
		
		switch(AppContext.getDistributor(context)) {
		case AMAZON:
			ret = "http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
			break;
			
		case GOOGLE:
		default:
			ret =  "http://market.android.com/details?id=" + context.getPackageName();
			break;
		}
		return ret;
	}
}
