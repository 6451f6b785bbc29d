/*
 * Runs the launch splash screen. onStart schedules the logo animation 1600 ms later, and onStop
 * cancels it if it has not started yet. When the animation ends, or cannot start, goNext hides the
 * logo and checks AppContext's result. INVALID shows a warning whose only button closes the
 * activity. Otherwise it opens the intro on first run, or MainActivity, and finishes.
 */
package com.galsario.m360.oobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galsario.m360.AppContext;
import com.galsario.m360.MainActivity;
import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.tx.pro.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstActivity extends Activity {
	private static final boolean DEBUG_MODE			= false;
	
	/**
	 * While DEBUG_MODE is false this is false; if set true, the intro is shown on every launch
	 * regardless of the first-run setting.
	 */
	private static final boolean FORCE_INTRO	= false || DEBUG_MODE;	
	
	private final Logger log = LoggerFactory.getLogger("ST-M360");

	/**
	 * Created while the activity is being built, so posted tasks run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	private Animation logoAnimation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);
		
		logoAnimation = AnimationUtils.loadAnimation(FirstActivity.this.getApplicationContext(), R.anim.splash_scale);
		logoAnimation.setAnimationListener(animationListener);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each start posts the task again, so leaving and returning restarts the full 1600 ms
		// delay.
		handler.postDelayed(startLogoTask, 1600);
	}
	@Override
	protected void onStop() {
		super.onStop();		
		// Removes only the pending start; an animation that is already running is not stopped here
		// and can still call goNext when it ends.
		handler.removeCallbacks(startLogoTask);
	}

	
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			goNext();
		}
	};
	
	private Runnable startLogoTask = new Runnable() {
		@Override
		public void run() {
			try {
				final View view = findViewById(R.id.first_logo);
				view.startAnimation(logoAnimation);
			} catch(Exception e) {
				// A missing logo view or a failing startAnimation skips the splash and navigates
				// at once.
				log.warn("Can not start animation, jump directly", e);
					
				goNext();
			}
		}
	};
	
	private void goNext() {
		try {
			findViewById(R.id.first_logo).setVisibility(View.GONE);
		} catch(Exception e) {
			e.printStackTrace();
		}
			
		if(AppContext.CheckResult.INVALID==AppContext.getCheckResult(getApplicationContext())) {
			// The dialog's only button dismisses it and finishes the activity, so no further
			// screen is opened in this case.
			new AlertDialog.Builder(this)
				.setTitle(R.string.cracked_warn_title)
				.setMessage(R.string.cracked_warn_content)
				.setNegativeButton(R.string.cracked_warn_cancel, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(android.content.DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    FirstActivity.this.finish();
	                }
	            })
				.create()
				.show();
		} else {
			final Context context = getApplicationContext();
			
		    // isFirstRun picks the intro until the intro stores first run as false.
		    final Class<?> nextClazz = (FORCE_INTRO || new SettingsStore(context).isFirstRun() ? FirstOOBEActivity.class : MainActivity.class);
				
			final Intent intent = new Intent(FirstActivity.this, nextClazz);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  

			startActivity(intent);
			
			// Finishing removes the splash so Back from the next screen does not return to it.
			finish();
		}
	}
}
