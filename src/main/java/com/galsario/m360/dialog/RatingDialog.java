/*
 * Dialog that asks the user to rate the app and records the answer in SettingsStore. The first
 * button opens the store listing, trying the store app's URI first and falling back to a web page.
 * The second raises the "later" factor and notifies the caller through resultMessage, and the
 * third only declines. Each button turns rating off before dismissing, while a touch outside
 * closes the dialog without changing settings.
 */
package com.galsario.m360.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsario.m360.AppContext;
import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.tx.pro.R;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatingDialog extends DialogFragment
{
    public static final String TAG = "DIALOG_RATING";

    private final Logger log = LoggerFactory.getLogger("ST-M360");

    /**
     * Optional template, sent only when the user picks the second button.
     */
    private Message resultMessage;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        log.trace("");

        setStyle(STYLE_NORMAL, R.style.StAlertDialogTheme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        log.trace("");

        getDialog().setTitle(R.string.rating_title);
        getDialog().setCanceledOnTouchOutside(true);

        String pname = getActivity().getPackageName();
        String marketlink = "market://details?id=" + pname;
        String weblink = "http://play.google.com/store/apps/details?id=" + pname;
        AppContext.Distributor distributor = AppContext.getDistributor(getActivity());
        // Only AMAZON replaces the links, and any other distributor keeps the defaults. The web
        // link fills the ASIN constant into the %s slot.
        switch (distributor)
        {
            case AMAZON:
            {
                String amazonAppId = "YOUR_AMAZON_ASIN";
                marketlink = "amzn://apps/android?p=" + pname;
                weblink = String.format(Locale.US,
                        "http://www.amazon.com/review/create-review/ref=cm_cr_dp_wr_but_right?ie=UTF8&nodeID=2350149011&asin=%s&store=mobile-apps",
                        amazonAppId);
                break;
            }
        }

        final Uri marketUri = Uri.parse(marketlink);
        // webUri is null only for an empty web link, and then no fallback is tried.
        final Uri webUri = TextUtils.isEmpty(weblink) ? null : Uri.parse(weblink);
        final SettingsStore settings = new SettingsStore(getActivity());

        getView().findViewById(R.id.rating_btn1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                log.trace("POSITIVE");

                // NO_HISTORY keeps the store or browser activity out of the back stack once the
                // user leaves it.
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // If no activity can handle the store URI, startActivity throws and the same
                // intent is retried with the web URI; a second failure is only printed.
                try
                {
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    if (webUri != null)
                    {
                        intent.setData(webUri);
                        try
                        {
                            startActivity(intent);
                        }
                        catch (Exception e2)
                        {
                            e2.printStackTrace();
                        }
                    }
                }
                // Rating is turned off even when neither link could be opened.
                settings.setRatingEnabled(false);
                dismiss();
            }
        });

        getView().findViewById(R.id.rating_btn2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                log.trace("NEUTRAL");

                // The caller is notified after dismiss, and only when a message was set.
                settings.incrementRatingLaterFactor();
                settings.setRatingEnabled(false);
                dismiss();

                if (resultMessage != null)
                {
                    Message msg = Message.obtain(resultMessage);
                    msg.sendToTarget();
                }
            }
        });

        getView().findViewById(R.id.rating_btn3).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                log.trace("NEGATIVE");
                settings.setRatingEnabled(false);
                dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        log.trace("");

        return inflater.inflate(R.layout.fragment_dialog_rating, container, false);
    }

    /**
     * The divider is looked up by name in the platform resources; if no such view is found,
     * nothing is hidden.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        int res = getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(res);
        if (divider != null)
        {
            divider.setVisibility(View.GONE);
        }

        return dialog;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public RatingDialog setResultMessage(Message message)
    {
        resultMessage = message;

        return this;
    }
}
