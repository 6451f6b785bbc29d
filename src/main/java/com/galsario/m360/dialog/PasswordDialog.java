/*
 * Dialog that asks for a password and reports the outcome through two Message templates set by the
 * caller. OK sends a copy of okMessage whose obj is the entered text, then dismisses. The cancel
 * button, or canceling the dialog, sends a copy of cancelMessage. The OK button is enabled only
 * while the field is non-empty, rechecked after each text change, and the editor action follows
 * the same rule.
 */
package com.galsario.m360.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galsario.m360.tx.pro.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordDialog extends DialogFragment
{
    public static final String TAG = "DIALOG_PASSWORD";

    private final Logger log = LoggerFactory.getLogger("ST-M360");

    /**
     * Set by the caller before showing; either may be null, in which case the matching action only
     * closes the dialog.
     */
    private Message okMessage;
    private Message cancelMessage;

    private Button   okButton;
    private Button   cancelButton;
    private EditText passwordEdit;
    private TextView errorText;
    private TextView contentText;

    /**
     * Attached only to the password field, which is why the cast to EditText holds. When the field
     * loses focus while empty, an inline error is set on it.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            log.trace("");

            if (!hasFocus)
            {
                EditText edit = (EditText) v;
                if (edit.getId() == R.id.edit_password)
                {
                    if (TextUtils.isEmpty(edit.getText().toString()))
                    {
                        edit.setError(edit.getResources().getString(R.string.dialog_password_error_password_empty));
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        log.trace("");

        setStyle(STYLE_NO_TITLE, R.style.TransparentHoloLightDialog);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        log.trace("");

        // updateOkButtonState reads both the field and the OK button, so it must follow these
        // lookups; with an empty field, OK starts disabled.
        errorText = (TextView) getView().findViewById(R.id.text_error);
        contentText = (TextView) getView().findViewById(R.id.text_content);
        passwordEdit = (EditText) getView().findViewById(R.id.edit_password);
        okButton = (Button) getView().findViewById(R.id.btn_ok);
        cancelButton = (Button) getView().findViewById(R.id.btn_cancel);
        updateOkButtonState();

        getDialog().setTitle(R.string.dialog_password_title);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                log.trace("");
                if (okMessage != null)
                {
                    Message msg = Message.obtain(okMessage);
                    // obj carries the password as a String; the dialog dismisses whether or not a
                    // message was set.
                    msg.obj = passwordEdit.getText().toString();
                    msg.sendToTarget();
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                log.trace("");
                // dismiss() does not trigger onCancel, so this path sends cancelMessage only once.
                if (cancelMessage != null)
                {
                    Message msg = Message.obtain(cancelMessage);
                    msg.sendToTarget();
                }
                dismiss();
            }
        });

        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setOnFocusChangeListener(focusListener);
        passwordEdit.addTextChangedListener(new TextWatcherAdapter()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                updateOkButtonState();
            }
        });
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                log.trace("");
                // Hides the keyboard and clears focus before submitting; the focus loss also runs
                // focusListener's empty check.
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
                // performClick ignores the disabled state, so an empty password is not sent.
                return okButton.isEnabled() && okButton.performClick();
            }
        });

        // Initial state: the content text is shown and the error text is hidden.
        contentText.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        log.trace("");
        View view = inflater.inflate(R.layout.fragment_dialog_password, container, false);

        return view;
    }

    /**
     * Runs when the dialog is canceled rather than dismissed, for example by the back key, and
     * sends the cancel reply.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        log.trace("");

        if (cancelMessage != null)
        {
            Message msg = Message.obtain(cancelMessage);
            msg.sendToTarget();
        }
    }

    public void setOkMessage(Message msg)
    {
        okMessage = msg;
    }

    public void setCancelMessage(Message msg)
    {
        cancelMessage = msg;
    }

    /**
     * Starts from true and ANDs in each condition; a non-empty password is the only one. Returns
     * the resulting state.
     */
    private boolean updateOkButtonState()
    {
        boolean enable = true;

        enable &= !TextUtils.isEmpty(passwordEdit.getText().toString());

        okButton.setEnabled(enable);

        return enable;
    }
}
