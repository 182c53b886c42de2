/*
 * Lets the user enter a registration code to register the device with one of two backends, chosen
 * by the OSA mode setting. The listener comes from the constructor or, with the no-argument
 * constructor, from the host activity, which must then implement Listener. The button and any
 * keyboard action both run register, which rejects a blank code and starts the request task. On
 * success the keyboard is hidden, a heartbeat alarm is scheduled and the listener is told; on any
 * other result the form is re-enabled.
 */
package com.wellario.modules.bailbonds;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wellario.modules.bailbonds.background.BBAlarmReceiver;
import com.wellario.scapi.HttpResponseException;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragment;
import com.wellario.util.StringUtil;
import com.wellario.util.ViewUtil;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;

public class DeviceRegisterFragment extends SCFragment {
    interface Listener {
        void onDeviceRegistered();
    }

    private View mContentView;
    private View mProgressView;
    private EditText mRegistrationCode;
    private Button mRegisterButton;
    private Listener mListener;

    public DeviceRegisterFragment() {
    }

    /**
     * A null listener is rejected here, so mListener is always set when this constructor is used.
     */
    public DeviceRegisterFragment(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        mListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mListener == null) {
            // A host activity that does not implement Listener causes a ClassCastException here.
            mListener = (Listener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bail_bonds_register_device, container, false);
        mContentView = v.findViewById(R.id.content);
        mProgressView = v.findViewById(R.id.progress);
        mRegistrationCode = (EditText) v.findViewById(R.id.registration_code);
        mRegisterButton = (Button) v.findViewById(R.id.register);
        mRegistrationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                register();
                return true;
            }
        });
        mRegisterButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        return v;
    }

    private void register() {
        // The code is trimmed before the blank check and before it is sent.
        String registrationCode = mRegistrationCode.getText().toString().trim();
        if (StringUtil.isNullOrWhitespace(registrationCode)) {
            showError(getString(R.string.bail_bonds_error_registration_code));
        } else {
            new CaptiraRegisterAsyncTask(this).execute(registrationCode);
        }
    }

    private void setUiInProgress(boolean inProgress) {
        mRegisterButton.setEnabled(!inProgress);
        mProgressView.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(inProgress ? View.GONE : View.VISIBLE);
    }

    private void showError(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
    }

    private class CaptiraRegisterAsyncTask extends ApiRequestAsyncTask<String, Void, String> {
        public CaptiraRegisterAsyncTask(Fragment parentFragment) {
            super(parentFragment);
        }

        @Override
        protected void onPreExecute() {
            setUiInProgress(true);
            super.onPreExecute();
        }

        @Override
        protected String performRequest(String... params) throws IOException, CaptiraApiException,
                XPathExpressionException, JSONException, HttpResponseException, OsaApiException {
            Context context = getActivity();
            if (context == null) {
                return null;
            }

            // OSA failures come back as their message string for processError; Captira errors are
            // thrown out of performRequest instead.
            if (BBUtils.isOsaMode(context)) {
                try {
                    OsaApi api = OsaApi.getInstance(context);
                    api.registerDevice(params[0]);
                } catch (OsaApiException e) {
                    return e.getMessage();
                }
            } else {
                CaptiraApi api = CaptiraApi.getInstance(context);
                api.registerDevice(params[0]);
            }
            // Reached only after either backend's registerDevice returns normally.
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any result other than "ok", null included, re-enables the form; on success it stays
            // in the progress state while the listener takes over.
            if (!"ok".equals(result)) {
                setUiInProgress(false);
            }
            if (result != null) {
                if (result.equals("ok")) {
                    ViewUtil.hideKeyboard(getActivity(), mRegistrationCode);
                    // The heartbeat alarm is scheduled only after a successful registration.
                    BBAlarmReceiver.scheduleHeartbeatAlarm(getActivity());
                    mListener.onDeviceRegistered();
                } else {
                    processError(result);
                }
            }
        }
    }
}
