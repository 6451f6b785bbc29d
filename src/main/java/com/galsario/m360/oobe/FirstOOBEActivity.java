/*
 * Runs a three-page intro in a ViewPager, with one dot indicator per page. The adapter's count
 * sets both the pages and the dots, and the page listener enables the dot matching the selected
 * page. Back steps to the previous page and leaves the activity only from page 0. The last page
 * shows the terms in a WebView, a tracking checkbox and two buttons. Button2 clears the first-run
 * setting and opens MainActivity, and either button finishes the intro.
 */
package com.galsario.m360.oobe;

import android.app.ActionBar;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsario.m360.MainActivity;
import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.tx.pro.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstOOBEActivity extends FragmentActivity {
	private static final boolean DEBUG_MODE			= false;

	private ViewPager pager;
	private ViewPager.OnPageChangeListener pageListener;
	private PagerAdapter adapter;
	private LinearLayout indicatorLayout;
	/**
	 * Holds one dot per page in page order, so a page position indexes its dot directly.
	 */
	private List<View> indicators = new ArrayList<View>();
	
	private final Logger log = LoggerFactory.getLogger("ST-M360");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is hidden and the logo is shown in its place.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);

		setContentView(R.layout.activity_oobe);
		
		pageListener	= new PageChangeListener();
		
		// The adapter must exist before setupIndicators, which sizes the dots from getCount().
		adapter = new PagerAdapter(getSupportFragmentManager());
		
		pager = (ViewPager) findViewById(R.id.oobe_view_pager);
    	pager.setAdapter(adapter);
    	pager.setOnPageChangeListener(pageListener);
    	
    	indicatorLayout	= (LinearLayout) findViewById(R.id.oobe_indicator_layout);
    	setupIndicators();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// On page 0 the default Back handling runs; on any other page it moves back one, e.g. from
		// page 2 to page 1.
		if(pager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
	}
	
	private void setupIndicators() {
		// Clearing first keeps the list and layout from collecting duplicate dots if this runs
		// again.
		indicators.clear();
		indicatorLayout.removeAllViews();
		
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// LayoutParams margins are in pixels, not dp.
		layoutParams.leftMargin			= 2;
		layoutParams.rightMargin		= 2;
		layoutParams.gravity			= Gravity.CENTER;
		
		for(int i = 0; i < adapter.getCount(); ++ i) {
			final ImageView view = new ImageView(this);
			
			view.setImageResource(R.drawable.oobe_indicator_selector);
			
			indicators.add(view);
			indicatorLayout.addView(view, layoutParams);		
		}
		
		// With fewer than two pages the dots are hidden; with the current three they show.
		indicatorLayout.setVisibility(adapter.getCount() < 2 ? View.GONE : View.VISIBLE);
	
		// Page 0 is shown first, so its dot starts enabled.
		updateIndicator(0);
	}
	
	/**
	 * Disables every dot, then enables the one at index; an out-of-range index is logged instead
	 * of thrown and leaves every dot disabled.
	 */
	private void updateIndicator(int index) {
		for(View view : indicators) {
			view.setEnabled(false);
		}
		try {
			indicators.get(index).setEnabled(true);
		} catch(IndexOutOfBoundsException e) {
			log.error("Find indicator failed", e);
		}
	}

	private class PagerAdapter extends FragmentPagerAdapter {
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			// Page count. setupIndicators reads it too, so the indicators stay in step, but getItem(int)
			// must return a fragment for every index below it.
			return 3;
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			
			switch(position) {
			case 0:
				fragment = new FirstPageFragment();
				break;
			case 1:
				fragment = new SecondPageFragment();
				break;
			case 2:
				fragment = new ThirdPageFragment();
				break;
			default:
				fragment = null;
				break;
			}
			return fragment;
		}
	}
	
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			updateIndicator(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	public static class FirstPageFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view	= inflater.inflate(R.layout.fragment_oobe_1st, container, false);
			
			// The app name is passed as HTML inside the format argument, and Html.fromHtml turns
			// the whole string into bold black styled text.
			Spanned rawTitle	= Html.fromHtml(getString(R.string.oobe_1st_title, 
					"<font color='#000000'><b>" + getString(R.string.app_name) + "</b></font>"));
			
			UiModeManager uiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);
			// The swipe hint is the default; the press hint is used in television UI mode or when
			// the device reports no touchscreen feature.
			int resId = R.string.oobe_1st_swipe;
			if(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				resId = R.string.oobe_1st_press;
			} else if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)){
				resId = R.string.oobe_1st_press;
			}
			Spanned rawContent	= Html.fromHtml(getString(R.string.oobe_1st_content, 
					"<font color='#74706A'><b><i>" + getString(resId) + "</i></b></font>"));
			((TextView) view.findViewById(R.id.oobe_1st_title)).setText(rawTitle);
			((TextView) view.findViewById(R.id.oobe_1st_content)).setText(rawContent);
			
			return view;
		}
	}

	public static class SecondPageFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view	= inflater.inflate(R.layout.fragment_oobe_2nd, container, false);
			
			// Only the target text is colored, and it is inserted as the second format argument
			// after the app name.
			String targetHtml	= "<font color='#E75042'>" + getString(R.string.oobe_2nd_target) + "</font>";
			Spanned rawTitle	= Html.fromHtml(getString(R.string.oobe_2nd_title, getString(R.string.app_name), targetHtml));

			((TextView) view.findViewById(R.id.oobe_2nd_title)).setText(rawTitle);
			
			return view;
		}
	}
	
	public static class ThirdPageFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view	= inflater.inflate(R.layout.fragment_oobe_3rd, container, false);

			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
			WebView webView = (WebView) view.findViewById(R.id.oobe_webview);
			webView.getSettings().setDefaultFontSize(12);
			// The layout behind the text shows through.
			webView.setBackgroundColor(Color.TRANSPARENT);
			
			// Loads the terms text bundled in the app's assets.
			webView.loadUrl("file:///android_asset/terms_of_use.txt");
			
			CheckBox checkBox	= (CheckBox) view.findViewById(R.id.oobe_checkbox);
			// The listener is attached after setChecked(true), so the initial check triggers no
			// callback, and the tracking setting is written only when the user toggles the box.
			checkBox.setChecked(true);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					new SettingsStore(getActivity()).setTrackingEnabled(isChecked);
				}
			});
			
			view.findViewById(R.id.oobe_button1).setOnClickListener(buttonClickListener);
			view.findViewById(R.id.oobe_button2).setOnClickListener(buttonClickListener);
			
			return view;
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Gives button2 focus each time the page resumes.
			getView().findViewById(R.id.oobe_button2).requestFocus();
		}
		
		private View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// only button2 completes the intro and opens the main screen; any button closes it
				switch(v.getId()) {
				case R.id.oobe_button2: {
					// The first-run flag is cleared before leaving, so FirstActivity opens
					// MainActivity on later launches.
					new SettingsStore(getActivity()).setFirstRun(false);
					final Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  								
					startActivity(intent);
					break;
				}
				default:
					break;
				}
				// Any button closes the intro; button1 leaves first run set, so the intro is
				// chosen again on the next launch.
				getActivity().finish();
			}
		};
	}	
}
