/*
 * Help dialog that shows the audio how-to layout under its own title and hides the platform's
 * title divider when one exists.
 */
package com.galsario.m360.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsario.m360.tx.pro.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioHelpDialog extends DialogFragment
{
    public static final String TAG = "DIALOG_HELP_REQUIREMENT";

    private final Logger log = LoggerFactory.getLogger("ST-M360");
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        log.trace("");

        setStyle(STYLE_NORMAL, R.style.StAlertDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getDialog() is non-null here because DialogFragment builds the dialog in onCreateDialog
        // before it asks for the view.
        getDialog().setTitle(R.string.help_title_audio);
        return inflater.inflate(R.layout.fragment_audio_howto, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The divider is looked up by name in the platform resources; the null check covers
        // platforms that have no view by that name.
        int res = getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(res);
        if (divider != null)
        {
            divider.setVisibility(View.GONE);
        }

        return dialog;
    }
}
