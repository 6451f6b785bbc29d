/*
 * Help dialog for the assistant: it shows the help layout with an underlined link that opens a web
 * page in an external viewer, and hides the title divider when the platform has one.
 */
package com.galsario.m360.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.tx.pro.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpDialog extends DialogFragment
{
    public static final String TAG = "DIALOG_HELP";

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
        // getDialog() is already set here, because onCreateDialog runs before onCreateView.
        getDialog().setTitle(R.string.help_title_assitant);

        View view = inflater.inflate(R.layout.fragment_help_assistant, container, false);
        TextView textView = (TextView) view.findViewById(R.id.help_assist_link);
        // ORs in the underline flag so the existing paint flags are kept.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Uri uri = Uri.parse("http://www.vendor.example/assist");

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the opened activity out of the back stack once the user leaves
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The divider is looked up by name in the platform resources; if no such view is found,
        // nothing is hidden.
        int res = getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(res);
        if (divider != null)
        {
            divider.setVisibility(View.GONE);
        }

        return dialog;
    }
}
