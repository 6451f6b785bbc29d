/*
 * Builds the About settings screen from a preference XML resource, shows the installed version
 * name in the version entry's summary, and makes the privacy entry open a web page in an outside
 * viewer. The privacy entry stays on the screen only when some installed activity can handle that
 * view intent; otherwise it is removed. The two nested fragments each show a bundled HTML asset in
 * a WebView and set the action bar title for their page.
 */
package com.galsario.m360.preference;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galsario.m360.tx.pro.R;

import common.Keep;

@Keep
public class FragmentAbout extends PreferenceFragment {

    private static final String ABOUT_VERSION_KEY   = "preference_about_version";
    private static final String PRIVACY_POLICY_KEY  = "preference_privacy_policy";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any findPreference call, because both keys are looked up on the
        // screen this resource inflates.
        addPreferencesFromResource(R.xml.preference_about);
        try {
            // Flags of 0 ask for no extra package data, since only versionName is read. Any
            // exception from here to the end of the try block is caught below and skips the rest
            // of the privacy setup, but the title at the end is still set.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            Preference versionPref = getPreferenceScreen().findPreference(ABOUT_VERSION_KEY);
            versionPref.setSummary(getResources().getString(R.string.about_version_summary,pInfo.versionName));


            final Preference privacy = getPreferenceScreen().findPreference(PRIVACY_POLICY_KEY);

            final Intent privacyIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.product.example/home/privacy"));
            // With NO_HISTORY the viewer activity is finished once the user leaves it, so it does
            // not stay in the back stack.
            privacyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // resolveActivity returns null when no installed app handles the intent, and in that
            // case the entry is removed rather than left dead.
            boolean canResolve = privacyIntent.resolveActivity(getActivity().getPackageManager()) != null;
            if (canResolve) {
                privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // A failed launch is only logged. Returning true marks the click as
                            // handled either way.
                            startActivity(privacyIntent);
                        } catch (Exception oe) {
                            oe.printStackTrace();
                        }
                        return true;
                    }
                });
            } else {
                getPreferenceScreen().removePreference(privacy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getActivity().getActionBar().setTitle(R.string.settings_header_about);
    }

    @Keep
    public static class AcknowledgementFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_settings_acknowledgement, container, false);
            // Forces software rendering for the whole inflated view, which includes the WebView
            // drawn on a transparent background below.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            WebView webView = (WebView) view.findViewById(R.id.webview);
            // Size 12 applies only to text whose HTML sets no size of its own.
            webView.getSettings().setDefaultFontSize(12);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.loadUrl("file:///android_asset/acknowledgements.html");

            getActivity().getActionBar().setTitle(R.string.about_acknowledgements_title);
            return view;
        }
    }

    @Keep
    public static class TermsOfUseFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_settings_terms_of_use, container, false);
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            WebView webView = (WebView) view.findViewById(R.id.terms_webview);
            webView.getSettings().setDefaultFontSize(12);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.loadUrl("file:///android_asset/terms_of_use.html");

            getActivity().getActionBar().setTitle(R.string.about_terms_title);
            return view;
        }
    }
}
