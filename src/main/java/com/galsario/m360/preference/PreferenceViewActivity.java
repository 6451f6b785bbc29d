/*
 * Hosts the settings headers loaded from an XML resource, under an action bar whose home button
 * acts as back. It limits the fragments that headers or intent extras may launch to classes in its
 * own package. Nested classes such as FragmentAbout.AcknowledgementFragment have names that start
 * with the outer class name, so they pass the same prefix test.
 */
package com.galsario.m360.preference;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.galsario.m360.tx.pro.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceViewActivity extends PreferenceActivity {
    private final static boolean ENABLED = true;
    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        ActionBar actionBar = getActionBar();
        // Shows the up affordance on the home button; the press it triggers is handled in
        // onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setTitle(R.string.menu_setting);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.trace("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.trace("");
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        logger.trace("");
        // Fills target with the headers listed in the XML resource. PreferenceActivity calls this
        // method to build its header list.
        loadHeadersFromResource(R.xml.preference_header, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (fragmentName == null) {
            return false;
        }
        String ownName = PreferenceViewActivity.class.getName();
        // For "com.galsario.m360.preference.PreferenceViewActivity" the prefix is
        // "com.galsario.m360.preference.", including the trailing dot.
        String packagePrefix = ownName.substring(0, ownName.lastIndexOf('.') + 1);
        // ENABLED is the constant true, so the result rests on the prefix test alone.
        return ENABLED && fragmentName.startsWith(packagePrefix);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is treated as back, so it pops the current fragment or finishes the activity.
                onBackPressed();
                handled = true;
                break;
        }

        // Returning false for other items leaves them to the rest of the menu handling.
        return handled;
    }
}
