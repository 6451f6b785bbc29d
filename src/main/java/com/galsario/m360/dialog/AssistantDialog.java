/*
 * Dialog that turns either a typed code or a scanned QR code into a list of device URIs and hands
 * them back through a caller-supplied Message. A typed code goes to submitCode, which runs a
 * ServiceTokenTask on the session configured in onCreate. On success, the token's description
 * string is fed to parseScanResult, the same decoder used on the scanner's result in
 * onActivityResult. parseScanResult decrypts the payload, builds one URI per listed interface and
 * reports through resultCallback. resultCallback moves to the UI thread, hides the progress
 * dialog, and then either delivers the list and dismisses or shows an alert. The progress and
 * alert dialogs are found by fragment tag, and the running task is kept in pendingRequest so it
 * can be stopped.
 */
package com.galsario.m360.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.galsario.m3602.DeviceInfo;
import com.galsario.m3602.ServerConfig;
import com.galsario.fulong.FulongSession;
import com.galsario.fulong.http.HttpClient;
import com.galsario.fulong.json.FulongServiceTokenJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ServiceTokenTask;
import com.galsario.fulong.tracking.FulongTracker;
import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.security.AesCipher;
import com.galsario.m360.tx.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssistantDialog extends DialogFragment
{
    public static final String TAG = "DIALOG_ASSITANT";

    /**
     * These tags let hideProgress find the progress dialog again; showAlert adds each alert under
     * ALERT_TAG.
     */
    private static final String PROGRESS_TAG = "DIALOG_PROGRESS";
    private static final String ALERT_TAG    = "DIALOG_ALERT";

    private final Logger log = LoggerFactory.getLogger("ST-M360");


    /**
     * Internal result channel: the scan path and the token-task path both report here, so both end
     * in the same UI-thread handling.
     */
    private interface ResultCallback
    {
        public void onSuccess(List<Uri> list);

        public void onError(String error);
    }

    /**
     * Request code that onActivityResult matches to recognise the scanner's reply.
     */
    private static final int REQUEST_SCAN_QRCODE = 100;
    /**
     * Template for the reply to the caller; on success a copy carrying the URI list is sent. It is
     * saved and restored across recreation.
     */
    private       Message resultMessage;
    /**
     * Set in onCreate, which runs before onCreateView reads it to decide whether to show the QR
     * section.
     */
    private       boolean hasCamera;

    private ImageButton qrCodeButton;

    private ImageButton goButton;

    private EditText codeEdit;

    /**
     * The most recent token task; it is stopped before a new one starts and detached in onDestroy.
     */
    private FulongTask   pendingRequest;
    private FulongSession                   fulongClient;
    /**
     * Static, so it outlives this dialog: once a task reports the token acquired, later tasks in
     * the same process get false as ServiceTokenTask's third argument.
     */
    private static  boolean                 sessionInitialized = false;


    /**
     * Shared by the help, QR and go buttons; every click first hides the soft keyboard using the
     * clicked view's window token.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

            switch (v.getId())
            {
                case R.id.img_go:
                    codeEdit.clearFocus();
                    // Trimmed, so a code of only spaces reaches submitCode as empty and is
                    // rejected there.
                    String code = codeEdit.getText().toString().trim();
                    submitCode(code);
                    break;

                case R.id.img_help:
                    HelpDialog helpDialog = new HelpDialog();
                    helpDialog.show(getFragmentManager(), HelpDialog.TAG);
                    break;

                case R.id.img_qrcode:
                {
                    // Starts the bundled scanner for a result; the reply comes back in
                    // onActivityResult under REQUEST_SCAN_QRCODE.
                    Intent intent = new Intent(getActivity(), CaptureActivity.class);
                    intent.setAction("com.google.zxing.client.android.SCAN");
                    startActivityForResult(intent, REQUEST_SCAN_QRCODE);
                    break;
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

        // Configures the session used by every ServiceTokenTask from submitCode: device identity,
        // license, edition, the service username and password, and the server host.
        fulongClient = new FulongSession(getActivity());
        fulongClient.setUniqueId(DeviceInfo.getUniqueId(getActivity()));
        fulongClient.setApiKey(DeviceInfo.getDeviceDisplayName());
        fulongClient.setLicenseType(FulongSession.LicenseType.SMX);
        fulongClient.setEdition(FulongSession.AppEdition.galsario2);

        // Builds the username by formatting a template, filling a fixed local part into its %s
        // slot.
        StringBuffer bf = new StringBuffer("%s@");
        String user = bf.append("vendor.example").toString();
        String email = String.format(Locale.US, user, "user");
        fulongClient.setUsername(email);

        String pws = "SERVICE_PASSWORD";
        fulongClient.setPassword(pws);

        fulongClient.setHost(ServerConfig.getServerUrl());

        // The tracker is a shared singleton; its enabled flag follows the user's setting each time
        // this dialog is created.
        FulongTracker tracker = FulongTracker.getInstance();
        tracker.setEnabled(new SettingsStore(getActivity()).isTrackingEnabled());
        tracker.getClientInfo().setClientId(DeviceInfo.getUniqueId(getActivity()));
        tracker.getClientInfo().setAppVersion(DeviceInfo.getAppVersionName(getActivity()));
        tracker.getClientInfo().setOsVersion(DeviceInfo.getOsVersion());
        tracker.getClientInfo().setDevType(DeviceInfo.getDeviceDescriptor());

        HttpClient.setLogRequests(false);
        HttpClient.setLogBody(false);

        // Either a front or a back camera is enough to offer QR scanning.
        PackageManager pm = getActivity().getPackageManager();
        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) ||
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        log.trace("");

        // The views are wired here rather than in onCreateView, because getView() only returns the
        // layout after onCreateView has returned it.
        getDialog().setTitle(R.string.dialog_assistant_title);
        getDialog().setCanceledOnTouchOutside(true);

        getView().findViewById(R.id.img_help).setOnClickListener(clickListener);

        qrCodeButton = (ImageButton) getView().findViewById(R.id.img_qrcode);
        qrCodeButton.setOnClickListener(clickListener);

        goButton = (ImageButton) getView().findViewById(R.id.img_go);
        goButton.setOnClickListener(clickListener);

        codeEdit = (EditText) getView().findViewById(R.id.edit_code);
        // Any editor action submits the code through the go button, whatever its actionId;
        // returning true consumes the action.
        codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                v.clearFocus();
                goButton.performClick();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        log.trace("");
        View view = inflater.inflate(R.layout.fragment_dialog_assistant, container, false);

        // Without a camera, the whole QR section is removed from the layout.
        if (!hasCamera)
        {
            view.findViewById(R.id.assist_qrcode_layout).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Not cancelable, so it stays up until hideProgress finds it by PROGRESS_TAG and dismisses it.
     * It is public and static so the framework can recreate it.
     */
    public static class ProgressDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            setCancelable(false);

            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.progress));

            return dialog;
        }
    }

    /**
     * Shows the text that showAlert passes under the "message" argument; the OK button has no
     * listener and only closes the dialog.
     */
    public static class AlertMessageDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_assistant_error_title)
                    .setMessage(message)
                    .setIcon(R.drawable.ic_dialog_alert_holo_light)
                    .setPositiveButton(R.string.dialog_assistant_error_button_ok, null)
                    .create();
        }
    }

    /**
     * Both methods post to the UI thread and hide the progress dialog first.
     */
    private ResultCallback resultCallback = new ResultCallback()
    {
        @Override
        public void onSuccess(final List<Uri> list)
        {
            // If the fragment is already detached, getActivity() returns null and the catch drops
            // the result.
            try
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideProgress();

                        // Message.obtain copies the template's target and what, and obj carries
                        // the URI list. The dialog is dismissed even when no message was set.
                        if (resultMessage != null)
                        {
                            Message msg = Message.obtain(resultMessage);
                            msg.obj = list;
                            msg.sendToTarget();
                        }

                        dismiss();
                    }
                });
            }
            catch (Exception e)
            {
            };
        }

        @Override
        public void onError(final String error)
        {
            try
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideProgress();

                        // An empty error, as sent for a canceled task, only hides the progress and
                        // shows no alert; the dialog stays open for another try.
                        if (!TextUtils.isEmpty(error))
                        {
                            showAlert(error);
                        }
                    }
                });
            }
            catch (Exception e)
            {
            };
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_SCAN_QRCODE:
            {
                log.trace("REQUEST_SCAN_QRCODE");

                // Without result data no scan is parsed, and a parse-failure alert is shown
                // instead.
                if (data != null)
                {
                    String resultString = data.getStringExtra("SCAN_RESULT");
                    String resultFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
                    byte[] resultBytes  = data.getByteArrayExtra("SCAN_RESULT_BYTES");

                    // A true result means parseScanResult has already queued delivery of the list
                    // through resultCallback.
                    if (parseScanResult(resultString))
                    {
                        dismiss();
                    }
                    else
                    {
                        // don't dismiss here. Will handle it through resultCallback.
                    }
                }
                else
                {
                    showAlert(getString(R.string.dialog_assistant_error_parse_failed));
                }

                break;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A token task still running would report to this dialog once it is gone.
        if (pendingRequest != null)
        {
            pendingRequest.setListener(null);
            pendingRequest.stop();
        }
    }

    public void setResultMessage(Message message)
    {
        resultMessage = message;
    }

    /**
     * Keeps the reply Message across recreation, since it is only ever set from outside through
     * setResultMessage.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mMsgResult", resultMessage);
    }

    /**
     * On first creation the bundle is null, and the field keeps whatever setResultMessage stored.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null)
        {
            resultMessage = savedInstanceState.getParcelable("mMsgResult");
        }
    }

    /**
     * Decrypts the payload with a 128-bit AesCipher using the key below, then reads name, port and
     * an interfaces array. Each interface yields one URI whose authority is ip:port, with the mac
     * and name as query parameters; for example, port 7000 and ip X give authority X:7000. Returns
     * true only after onSuccess was called; on any failure it calls onError and returns false.
     */
    private boolean parseScanResult(String qrCode)
    {
        final String all    = "AES_KEY_PLACEHOLDER";
        String json = null;

        try
        {
            json = new AesCipher(all.getBytes(), 128).decrypt(qrCode);
            // An empty decryption result is reported as a parse failure rather than as an invalid
            // QR code.
            if (TextUtils.isEmpty(json))
            {
                resultCallback.onError(getString(R.string.dialog_assistant_error_parse_failed));
                return false;
            }

            List<Uri> accessList = new ArrayList<Uri>();

            JSONObject jsonObject = new JSONObject(json);

            String code= jsonObject.optString("code");
            String wbssession = jsonObject.optString("wbssession");
            String name = (jsonObject.optString("name"));
            // optInt yields 0 when port is missing, which then appears as :0 in every authority.
            int port = jsonObject.optInt("port");
            // optJSONArray returns null when interfaces is missing, so the loop throws and the
            // catch reports an invalid QR code.
            JSONArray interfaces = jsonObject.optJSONArray("interfaces");
            for (int i=0;i<interfaces.length(); i++)
            {
                JSONObject tempJson = interfaces.getJSONObject(i);

                String ip = tempJson.optString("ip");
                String mac = tempJson.optString("mac");

                Uri.Builder builder = new Uri.Builder();
                builder.scheme("airplay");
                // encodedAuthority takes ip:port as given, without escaping it.
                builder.encodedAuthority(ip + ':' + port);
                builder.appendQueryParameter("deviceId", mac);
                builder.appendQueryParameter("name", name);

                Uri url = builder.build();
                accessList.add(url);
            }

            // An empty interfaces array still counts as success and delivers an empty list.
            resultCallback.onSuccess(accessList);

            return true;
        }
        catch (Exception e)
        {
            // Decryption, JSON and missing-array failures all end here as an invalid-QR-code
            // error.
            log.warn("Failed to parse information\n", e);
            resultCallback.onError(getString(R.string.dialog_assistant_error_qrcode_invalid));
            return false;
        }
    }

    private void showProgress()
    {
        ProgressDialogFragment progressDialog= new ProgressDialogFragment();
        progressDialog.show(getFragmentManager(), PROGRESS_TAG);
    }

    /**
     * Does nothing when no fragment carries PROGRESS_TAG, so it may run twice, as in submitCode's
     * success path before resultCallback hides it again. Exceptions are printed, not thrown.
     */
    private void hideProgress()
    {
        try
        {
            DialogFragment progressDialog = (DialogFragment) getFragmentManager().findFragmentByTag(PROGRESS_TAG);
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

     /**
      * Each call adds a new AlertMessageDialog under ALERT_TAG; earlier alerts are not removed.
      */
     private void showAlert(String message)
    {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);

        AlertMessageDialog alertDialog= new AlertMessageDialog();
        alertDialog.setArguments(bundle);
        alertDialog.show(getFragmentManager(), ALERT_TAG);
    }

    /**
     * Stops the previous task before anything else, even when the new code turns out to be empty.
     */
    private void submitCode(String request)
    {
        // Logs only whether a code was given and masks its value.
        log.trace("token:{}", TextUtils.isEmpty(request) ? "" : "***");

        if (pendingRequest != null)
        {
            pendingRequest.stop();
        }

        // An empty code is rejected without contacting the server; onError shows the invalid-code
        // alert.
        if (TextUtils.isEmpty(request))
        {
            resultCallback.onError(getString(R.string.dialog_assistant_error_code_invalid));
        }
        else
        {
            showProgress();

            // The third argument is true until some task in this process has acquired a token.
            pendingRequest = new ServiceTokenTask(fulongClient, request, !sessionInitialized);
            pendingRequest.setListener(new FulongTask.TaskListener()
            {
                @Override
                public void onTaskStateChanged(FulongTask task, int result, boolean completed)
                {
                    String error = null;

                    // The listener can be called before completion, and error stays null for those
                    // intermediate calls. A canceled task also leaves error null, so its
                    // completion only hides the progress.
                    switch (result)
                    {
                        case FulongTask.RESULT_CANCELED:
                            break;

                        case FulongTask.RESULT_SUCCESS:
                            // Token acquisition is recorded even on non-final updates, so later
                            // tasks get false.
                            if (!sessionInitialized)
                            {
                                sessionInitialized = ((ServiceTokenTask) task).isTokenAcquired();
                            }

                            if (completed)
                            {
                                hideProgress();

                                // A token whose info has a non-empty desc is decoded like a
                                // scanned code, and parseScanResult then reports success or error
                                // itself; hence the early return.
                                FulongServiceTokenJson json = ((ServiceTokenTask) task).getToken();
                                if (json != null)
                                {
                                    if (json.getInfo() != null && !TextUtils.isEmpty(json.getInfo().getDesc()))
                                    {
                                        parseScanResult(json.getInfo().getDesc());
                                        return;
                                    }
                                }

                                // A completed success without a usable desc counts as an invalid
                                // code.
                                error = getString(R.string.dialog_assistant_error_code_invalid);
                            }
                            break;

                        // CODE_SPECIAL is reported as an invalid code; any other result is
                        // reported as a backend failure.
                        case ServiceTokenTask.CODE_SPECIAL:
                            error = getString(R.string.dialog_assistant_error_code_invalid);
                            break;

                        default:
                            error = getString(R.string.dialog_assistant_error_backend_failed);
                            break;
                    }

                    // Only a completed task reports; for example, a failed result with completed
                    // false produces nothing yet.
                    if (completed)
                    {
                        resultCallback.onError(error);
                    }
                }
            });

            pendingRequest.start();
        }
    }
}
