/*
 * Builds the Help screen from a preference XML resource, and nests three fragments for its
 * sub-pages. Each fragment sets the action bar title for its own page when its view is created.
 * Two of them underline clickable text views and open web pages in an outside activity, using a
 * view intent flagged to stay out of the back stack.
 */
package com.galsario.m360.preference;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.tx.pro.R;

import common.Keep;

@Keep
public class FragmentHelp extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_help);

        // There is no null check here, so the hosting activity must have an action bar;
        // PreferenceViewActivity sets one up.
        getActivity().getActionBar().setTitle(R.string.settings_header_help);
    }

    @Keep
    public static class RequirementFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_help_requirement, container, false);

            getActivity().getActionBar().setTitle(R.string.help_title_requirement);
            return view;
        }

    }

    @Keep
    public static class AssistantFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_help_assistant, container, false);

            TextView txt = (TextView) view.findViewById(R.id.help_assist_link);
            // OR-ing the underline flag into the current flags keeps the paint flags already set
            // on the view.
            txt.setPaintFlags(txt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.product.example/assist"));
                    // NO_HISTORY keeps the browser page out of the back stack once the user leaves
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
            });

            getActivity().getActionBar().setTitle(R.string.help_title_assitant);
            return view;
        }
    }

    @Keep
    public static class HowItWorksFragment extends Fragment {
        /**
         * A single listener serves all three links and chooses the target from the clicked view's
         * id.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the target for any id not matched in the switch, and help_pc has no case
                // of its own, so it lands here.
                Uri uri = Uri.parse("http://www.product.example/");
                switch (view.getId()) {
                    case R.id.help_firetv:
                        uri = Uri.parse("http://www.amazon.com/dp/B00OLMZIZK");
                        break;
                    case R.id.help_android:
                        uri = Uri.parse("https://play.google.com/store/apps/details?id=com.galsario.m360");
                        break;
                }
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_help_working, container, false);

            // The same three steps repeat for each link: find the view, underline it, and attach
            // the shared listener. Each id used must exist in this layout.
            TextView link = (TextView) view.findViewById(R.id.help_firetv);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setOnClickListener(clickListener);

            link = (TextView) view.findViewById(R.id.help_pc);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setOnClickListener(clickListener);

            link = (TextView) view.findViewById(R.id.help_android);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setOnClickListener(clickListener);

            getActivity().getActionBar().setTitle(R.string.help_title_working);
            return view;
        }
    }

}
