/*
 * Shows an upgrade prompt as a standard AlertDialog. The positive button opens a store listing for
 * the licensor package, and the store is chosen from the distributor reported by AppContext. The
 * negative button only logs. AlertDialog buttons dismiss the dialog themselves, and the lifecycle
 * overrides only trace.
 */
package com.galsario.m360.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galsario.m360.AppContext;
import com.galsario.m360.tx.pro.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeDialogFragment extends DialogFragment {
	public static final String DIALOG_UPGRADE_TAG = "DIALOG_UPGRADE";
	
	private final Logger log = LoggerFactory.getLogger("ST-M360");

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.trace("");
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		log.trace("");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String tmp = getString(R.string.upgrade_message, 5);
		return new AlertDialog.Builder(getActivity())  
	        .setTitle(R.string.app_name)
	        .setMessage(tmp)  
	        .setPositiveButton(R.string.upgrade_button_yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	log.trace("POSITIVE");
	            	goToStore();
	            }
	        })
	        .setNegativeButton(R.string.upgrade_button_no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	log.trace("NEGATIVE");
	            }
	        }).create();  

	}
	
	private void goToStore() {
		
		// Only AMAZON and GOOGLE are handled; any other distributor value leaves the switch
		// without opening anything.
		switch(AppContext.getDistributor(getActivity())) {
		case AMAZON:
			try {  
            	Intent intent = new Intent();  
            	intent.setAction(Intent.ACTION_VIEW);  
            	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);  
				// Amazon has a single web link attempt, and a failure is only printed.
				intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + "com.galsario.m360.licensor"));
				startActivity(intent);
			}catch(Exception e){  
				e.printStackTrace();
			}
			break;		
			
		case GOOGLE: {
				// The market: scheme targets an installed store app; if none can handle it,
				// startActivity throws and the catch below retries over http.
				Intent	intent	= new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.galsario.m360.licensor"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);  

				try {
					startActivity(intent);
				} catch (Exception e) {
					// no market app available, fall back to the web store
					try {
						// The fallback reuses the same intent, so the NO_HISTORY flag carries over
						// and only the data URI changes.
						intent.setAction(Intent.ACTION_VIEW);  
						intent.setData(Uri.parse("http://" + "market.android.com/details?id=" + "com.galsario.m360.licensor"));
						startActivity(intent);
					} catch (Exception e2) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}
}
