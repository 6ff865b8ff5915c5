/*
 * Lets the user set a new password at the end of the restore flow, using the "phone" and
 * "confirm_code" values from the fragment arguments. A tap on the next button validates both
 * fields locally and, when the device is online, sends phone, code and both passwords through
 * ServerCommunicator.restorePassword with this fragment as the receiver. On a response carrying
 * the restore tag, it stores the phone and the SHA-512 hash of the new password in the app's
 * shared preferences. It then asks the host, through LoginInterface, to start the application
 * activity and finishes the current one; errors are turned into toasts via ServerErrorProcessor.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.LoginInterface;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.ConstantsHolder;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.ServerCommunicator;
import com.LanriTra.Tools.ServerErrorProcessor;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class FragmentChangePassword extends Fragment implements ApiCommunicatorReceiver {
    private Button nextButton;
    private ImageView arrow;

    /**
     * Inclusive bounds checked on the untrimmed text, so 7 or 30 characters pass while 6 or 31
     * fail.
     */
    private static final int MIN_PASSWORD_LENGTH = 7;
    private static final int MAX_PASSWORD_LENGTH = 30;

    private EditText passwordField;
    private EditText repeatPasswordField;

    private LoginInterface loginInterfaceHolder;
    /**
     * The bundle must hold "phone" and "confirm_code"; both are read again when the request is
     * built, and "phone" is also saved as the login on success.
     */
    public static Fragment newInstance(Bundle bundle) {
        FragmentChangePassword fragmentChangePassword = new FragmentChangePassword();
        fragmentChangePassword.setArguments(bundle);
        return fragmentChangePassword;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement LoginInterface; back
        // navigation and the hand-off after success both go through this reference.
        loginInterfaceHolder = (LoginInterface) activity;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        findViews(view);
        parseBundle();
        setListeners();
        // Lets the screen follow the device's orientation while this fragment is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        return view;
    }
    private void parseBundle(){
        this.getArguments();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the password field's window token, so it relies on findViews having run in
        // onCreateView.
        hideKeyboard();
    }

    private void findViews(View view){
        nextButton = (Button) view.findViewById(R.id.change_password_button_change_password);
        arrow = (ImageView) view.findViewById(R.id.change_password_arrow);
        passwordField = (EditText) view.findViewById(R.id.change_password_field);
        repeatPasswordField = (EditText) view.findViewById(R.id.change_password_reaped_password_field);
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
    }

    private void setListeners(){
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of the &&, checkFields and its toasts run only after isOnlineCheck
                // returns true.
                if(ServerCommunicator.isOnlineCheck() && checkFields()) {
                    Map<String, String> bodyParams = new HashMap<>();
                    bodyParams.put("phone", getArguments().getString("phone"));
                    bodyParams.put("confirm_code", getArguments().getString("confirm_code"));
                    bodyParams.put("password", passwordField.getText().toString());
                    bodyParams.put("confirm_password", repeatPasswordField.getText().toString());
                    // The outcome returns to this fragment through receiveResponse or
                    // receiveError.
                    ServerCommunicator.restorePassword(FragmentChangePassword.this, bodyParams);
                }
            }
        });

        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginInterfaceHolder.onBackPressed();
            }
        });
    }

    /**
     * Only the first failing rule shows a toast. The empty test trims but the length test does
     * not, so "   abcd   " (10 characters) counts as long enough.
     */
    private boolean checkFields(){
        boolean checkCorrect = false;

        if (passwordField.getText().toString().trim().length() == 0) {
            showToast(R.string._enter_password);
        }
        else if (!(passwordField.getText().toString().length() >= MIN_PASSWORD_LENGTH && passwordField.getText().toString().length() <= MAX_PASSWORD_LENGTH)) {
            showToast(R.string._too_short_or_too_long_password);
        }
        else if (!(passwordField.getText().toString().equals(repeatPasswordField.getText().toString()))) {
            showToast(R.string._passwords_must_be_equals);
        }
        else checkCorrect = true;

        return checkCorrect;
    }

    private void showToast(int resId){
        Toast popUp = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        setGravityCenter(popUp).show();
    }

    private Toast setGravityCenter(Toast toast){
        // Centers the text only when the toast view has the standard message TextView; otherwise
        // the toast is shown unchanged.
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        if( v != null) v.setGravity(Gravity.CENTER);
        return toast;
    }

    @Override
    public void receiveResponse(String response, String tag) {
        // Responses with any other tag are ignored.
        if (ServerCommunicator.getRestorePasswordTag().equals(tag)) {
            try {
                SharedPreferences.Editor editor = AppDelegate.getSharedPreferences().edit();
                editor.putString(ConstantsHolder.getLogin(), getArguments().getString("phone"));
                // The hash is taken from the field's current text, not from the request map.
                editor.putString(ConstantsHolder.getPassword(), ServerCommunicator.getSHA512(passwordField.getText().toString()));
                editor.apply();
            }catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                showToast(R.string._error_saving_user_info);
            }
            loginInterfaceHolder.startApplicationActivity();
            getActivity().finish();
        }
    }

    @Override
    public void receiveError(int errorCode, String reasonPhrase, String tag) {
        // The limit of 2 splits only at the first colon, so colons inside the JSON part stay
        // intact; for example, "x:{a:b}" gives data[1] = "{a:b}".
        String[] data = reasonPhrase.split(":", 2);
        try {
            int serverErrorCode = JsonWorker.getErrorCode(data[1]);
            // processError returns false when it did not handle the code itself; only then is the
            // generic server-error toast shown.
            if(!ServerErrorProcessor.processError(serverErrorCode,tag))
                showToast(R.string._server_error);
        }
        catch(JSONException e) {
            e.printStackTrace();
            showToast(R.string._server_error);
        }
    }
}
