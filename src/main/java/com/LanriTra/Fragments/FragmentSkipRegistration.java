/*
 * Lets a user skip registration by confirming a phone number with a code. The host activity must
 * implement LoginInterface, and findViews and setListeners wire the layout so the two buttons can
 * send requests through ServerCommunicator. Server replies come back through receiveResponse or
 * receiveError and are matched by request tag. A successful approval hands control to the host's
 * startApplicationActivity and finishes the activity. While a code request is pending, the
 * fragment observes ObservableSms so that an incoming code fills the code field; it unregisters on
 * the first delivery or when it is destroyed.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.LoginInterface;
import com.LanriTra.R;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.ObservableSms;
import com.LanriTra.Tools.PhoneNumberRetriever;
import com.LanriTra.Tools.ServerCommunicator;
import com.LanriTra.Tools.ServerErrorProcessor;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

public class FragmentSkipRegistration extends Fragment  implements ApiCommunicatorReceiver, Observer {


    private static final String TAG = "SkipRegistration";
    private EditText phoneNumberField;
    private EditText nickName;
    private EditText activatedCode;
    private Button skip;
    private Button getCodeButton;

    /**
     * Host activity captured in onAttach; it is used to start the application activity once the
     * phone is approved.
     */
    private LoginInterface loginInterfaceHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any other activity fails at once with ClassCastException, so a wrongly
        // hosted fragment fails at attach time rather than when approval succeeds.
        if (activity instanceof LoginInterface) {
            loginInterfaceHolder = (LoginInterface) activity;
        } else {
            throw new ClassCastException("Activity must implement LoginInterface");
        }
    }

    public FragmentSkipRegistration() {

	}

    public static FragmentSkipRegistration newInstance(String text) {
        FragmentSkipRegistration fragment = new FragmentSkipRegistration();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_skip_registration, container, false);
        String currentPhone = PhoneNumberRetriever.tryGetPhoneNumber(getActivity());
        // findViews must run before setListeners and the prefill below, because both use the view
        // fields it assigns.
        findViews(rootView);
        setListeners();
        // Hands the choice of screen orientation back to the system while this screen is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Only a number with the +380 prefix is prefilled; anything else leaves the layout's own
        // text in the field.
        if (currentPhone.startsWith("+380")) {
            phoneNumberField.setText(currentPhone);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        InputMethodManager imm =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard closed when the screen appears; phoneNumberField only supplies
        // the window token.
        imm.hideSoftInputFromWindow(phoneNumberField.getWindowToken(), 0);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void receiveResponse(String result, String requestTag) {
        // Responses are told apart by tag. A code request shows a confirmation toast, a phone
        // approval opens the application and finishes this activity, and any other tag is ignored.
        if (ServerCommunicator.getRequestCodeTag().equals(requestTag)) {
            Log.d(TAG, result);
            Toast popUp = Toast.makeText(getActivity(), R.string._verification_code_sent, Toast.LENGTH_SHORT);
            setGravityCenter(popUp).show();
        } else if (ServerCommunicator.getApprovePhoneTag().equals(requestTag)) {
            Log.d(TAG, result);
            loginInterfaceHolder.startApplicationActivity();
            getActivity().finish();
        }

    }

    @Override
    public void receiveError(int statusCode, String status, String requestTag) {
        // Splits at the first colon only, so "400:{...}" gives "{...}" in error[1] even when the
        // JSON holds colons. A status without a colon leaves no error[1], and the resulting
        // ArrayIndexOutOfBoundsException is not caught here.
        String[] error = status.split(":", 2);
        try {
            int code = JsonWorker.getErrorCode(error[1]);
            // ServerErrorProcessor gets the first chance to handle the code for this request; the
            // generic server-error toast appears only when it returns false or when the JSON
            // cannot be parsed.
            boolean errorHandled = ServerErrorProcessor.processError(code, requestTag);
            if (!errorHandled) {
                showToast(R.string._server_error);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showToast(R.string._server_error);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // data is the code delivered by ObservableSms; removing the observer right afterwards
        // means only the first code per request fills the field.
        activatedCode.setText((String) data);
        ObservableSms.getInstance().deleteObserver(this);
    }

    private void findViews(View rootView) {
        phoneNumberField = (EditText) rootView.findViewById(R.id.skip_phone_number);
        nickName = (EditText) rootView.findViewById(R.id.skip_nickname);
        activatedCode = (EditText) rootView.findViewById(R.id.skip_activation_code);
        skip = (Button) rootView.findViewById(R.id.skip_button_skip);
        getCodeButton = (Button) rootView.findViewById(R.id.skip_button_get_activation_code);
        // Places the cursor at index 4 of the layout's initial text, which must be at least four
        // characters long or EditText throws.
        phoneNumberField.setSelection(4);
    }

    private void setListeners() {
        getCodeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The phone check runs first, so an empty field shows its toast without the
                // connectivity check running.
                if (checkPhoneField() && ServerCommunicator.isOnlineCheck()) {
                    HashMap<String, String> params = new HashMap<>();
                    // Plus signs are stripped before sending, e.g. "+380501234567" becomes
                    // "380501234567".
                    String phoneNumber = phoneNumberField.getText().toString().replaceAll("\\+","");
                    params.put("phone", phoneNumber);
                    // The observer is registered before the request so that a code arriving
                    // quickly is still caught. Repeated clicks add no duplicates, because
                    // Observable skips an observer it already holds.
                    ObservableSms.getInstance().addObserver(FragmentSkipRegistration.this);
                    ServerCommunicator.requestConfirmationCodeSkippingRegistration(FragmentSkipRegistration.this, params);
                    Log.d(TAG, "send request: " + phoneNumber);
                }
            }
        });

        skip.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks short-circuit in order, so only the first missing field's toast is
                // shown, and the online check runs only when both fields are filled.
                if (checkPhoneField() && checkVerificationCodeField() && ServerCommunicator.isOnlineCheck()) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("phone", phoneNumberField.getText().toString().replaceAll("\\+",""));
                    params.put("confirm_code", activatedCode.getText().toString());
                    ServerCommunicator.approvePhone(FragmentSkipRegistration.this, params);
                    Log.d(TAG, "send phone approval");
                }
            }
        });
    }

    private void showToast(int resourceId) {
        Toast popUp = Toast.makeText(getActivity(), resourceId, Toast.LENGTH_SHORT);
        setGravityCenter(popUp).show();
    }

    private Toast setGravityCenter(Toast toast) {
        // Centers the message only when the toast's view has the standard message TextView; it
        // returns the same toast so that show() can be chained.
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        if (v != null)
            v.setGravity(Gravity.CENTER);
        return toast;
    }

    private boolean checkPhoneField() {
        // Whitespace-only input counts as empty because of trim.
        if (phoneNumberField.getText().toString().trim().length() == 0) {
            Toast popUp = Toast.makeText(getActivity(), R.string._enter_your_phone_number, Toast.LENGTH_SHORT);
            setGravityCenter(popUp).show();
            return false;
        } else {
            return true;
        }
    }

    private boolean checkVerificationCodeField() {
        if (activatedCode.getText().toString().trim().length() == 0) {
            Toast popUp = Toast.makeText(getActivity(), R.string._enter_verification_code, Toast.LENGTH_SHORT);
            setGravityCenter(popUp).show();
            return false;
        } else {
            return true;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(phoneNumberField.getWindowToken(), 0);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard whenever the screen leaves the foreground.
        hideKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A code that never came leaves no observer behind.
        ObservableSms.getInstance().deleteObserver(this);
    }
}
