/*
 * Confirms a phone number with an SMS code for one of three flows, chosen by the "action"
 * argument: skipping registration, registering, or restoring a password. The code is either typed
 * in and sent with the next button, or delivered by ObservableSms, in which case update fills the
 * field, disables the button and submits it at once. proceedConfirmation picks the server call for
 * the action, and receiveResponse branches on the reply tag. Approve and register replies open the
 * application activity, and a register reply also saves the credentials first. A check-code reply
 * passes phone and code on to the change-password screen, and the get-code button asks the server
 * to send a new SMS.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.LanriTra.Tools.ObservableSms;
import com.LanriTra.Tools.ServerCommunicator;
import com.LanriTra.Tools.ServerErrorProcessor;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

public class FragmentConfirmCode extends Fragment implements ApiCommunicatorReceiver, Observer {

    private Button getCodeButton;
    private EditText codeField;
    private TextView textView;
    private ImageView arrow;
    private Button nextButton;
    /**
     * Arguments bundle kept from parseBundle; besides "phone" and "action", the register flow
     * reads "password", "confirm_password" and "user_first_name" from it.
     */
    private Bundle extras;

    /**
     * Must equal one of the three ACTION constants; any other value makes both proceedConfirmation
     * and the get-code button send nothing.
     */
    private String action;

    /**
     * Exposed through the static getters below so that callers can put a matching "action" value
     * into the arguments.
     */
    private static final String ACTION_SKIP_REGISTRATION = "skip_registration";
    private static final String ACTION_REGISTER = "register";
    private static final String ACTION_RESTORE_PASS = "restore_pass";
    private LoginInterface loginInterfaceHolder;
    public static FragmentConfirmCode newInstance(Bundle bundle) {
        FragmentConfirmCode fragmentConfirmCode = new FragmentConfirmCode();
        fragmentConfirmCode.setArguments(bundle);
        return fragmentConfirmCode;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loginInterfaceHolder = (LoginInterface) activity;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_code, container, false);
        findViews(view);

        parseBundle();
        setOnClickListener();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so codes are picked up only while the screen is
        // shown, again after it comes back.
        ObservableSms.getInstance().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart, so an SMS that arrives while the screen is stopped does not trigger
        // a submission.
        ObservableSms.getInstance().deleteObserver(this);
    }

    @Override
    public void receiveResponse(String response, String tag) {
        // The approve-phone flow saves no credentials before handing off.
        if(tag.equals(ServerCommunicator.getApprovePhoneTag())) {
            loginInterfaceHolder.startApplicationActivity();
            getActivity().finish();
        }
        else if(ServerCommunicator.getRegistrationTag().equals(tag)){
            try {
                SharedPreferences.Editor editor = AppDelegate.getSharedPreferences().edit();
                editor.putString(ConstantsHolder.getLogin() , extras.getString("phone"));
                // Stores the SHA-512 hash of the password from the arguments, not the plain text.
                editor.putString(ConstantsHolder.getPassword() , ServerCommunicator.getSHA512(extras.getString("password")));
                editor.apply();
            }catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                Toast popUp = Toast.makeText(getActivity(), R.string._error_saving_user_info, Toast.LENGTH_SHORT);
                setGravityCenter(popUp).show();
            }
            loginInterfaceHolder.startApplicationActivity();
            getActivity().finish();
        }
        else if(ServerCommunicator.getCheckCodeTag().equals(tag)){
            // Builds the two keys FragmentChangePassword reads; the code is taken from the field
            // as it is when the reply arrives.
            Bundle bundle = new Bundle();
            bundle.putString("phone", extras.getString("phone"));
            bundle.putString("confirm_code", codeField.getText().toString());
            loginInterfaceHolder.onChangePasswordClick(bundle);
        }
        else if(ServerCommunicator.getRequestCodeTag().equals(tag)){
            // A reply to a code request only confirms that the SMS was sent.
            showToast(R.string._sms_sent);
        }
    }

    @Override
    public void receiveError(int errorCode, String reasonPhrase, String tag) {
        // A code from an SMS that failed can be corrected and sent by hand.
        nextButton.setEnabled(true);
        String[] data = reasonPhrase.split(":", 2);
        try {
            int serverErrorCode = JsonWorker.getErrorCode(data[1]);
            if(!ServerErrorProcessor.processError(serverErrorCode,tag))
                showToast(R.string._server_error);
        }
        catch(JSONException e) {
            e.printStackTrace();
            showToast(R.string._server_error);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Unregisters before submitting, so a second SMS cannot start another submission until
        // onStart registers the fragment again.
        String confirmCode = (String) data;
        ObservableSms.getInstance().deleteObserver(this);
        codeField.setText(confirmCode);
        // Blocks a manual submit while the automatic one is pending; receiveError turns the button
        // back on.
        nextButton.setEnabled(false);
        proceedConfirmation();

    }

    /**
     * Reads the code from codeField, so update sets the field before calling this. Phone and code
     * are always sent, and the register flow adds three more values from the arguments.
     */
    private void proceedConfirmation(){
        Map<String, String> bodyParams = new HashMap<>();

        bodyParams.put("phone", extras.getString("phone"));
        bodyParams.put("confirm_code", codeField.getText().toString());
        if (ACTION_SKIP_REGISTRATION.equals(action)) {

            ServerCommunicator.approvePhone(this, bodyParams);

        }
        else if (ACTION_REGISTER.equals(action)){
            bodyParams.put("password", extras.getString("password"));
            bodyParams.put("confirm_password", extras.getString("confirm_password"));
            bodyParams.put("user_first_name", extras.getString("user_first_name"));

            ServerCommunicator.registerPhone(this, bodyParams);

        }
        else if (ACTION_RESTORE_PASS.equals(action)) {

            ServerCommunicator.restorePassCheckCode(this, bodyParams);

        }
    }

    public static String getActionSkipRegistration() {
        return ACTION_SKIP_REGISTRATION;
    }

    public static String getActionRegister() {
        return ACTION_REGISTER;
    }

    public static String getActionRestorePass() {
        return ACTION_RESTORE_PASS;
    }

    private void parseBundle(){
        extras = this.getArguments();

        action = extras.getString("action");

        // Appends " +38" and the phone to the text from the freshly inflated layout, so a
        // recreated view does not repeat it.
        textView.setText(textView.getText() + " +38" + extras.getString("phone"));
    }

    private void setOnClickListener(){

        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loginInterfaceHolder.onBackPressed();
            }
        });

        // Asks the server to send a new code, using the endpoint that matches the current action.
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> bodyParams = new HashMap<>();
                bodyParams.put("phone", extras.getString("phone"));
                if (ACTION_SKIP_REGISTRATION.equals(action)) {
                    ServerCommunicator.requestConfirmationCodeSkippingRegistration(FragmentConfirmCode.this, bodyParams);
                }
                else if(ACTION_REGISTER.equals(action)){
                    ServerCommunicator.requestConfirmationCodeRegistration(FragmentConfirmCode.this, bodyParams);
                }
                else if(ACTION_RESTORE_PASS.equals(action)){
                    ServerCommunicator.requestConfirmationCodeRestorePass(FragmentConfirmCode.this, bodyParams);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is ignored, but non-blank input is sent untrimmed.
                if (codeField.getText().toString().trim().length() > 0) {
                    proceedConfirmation();
                }
            }
        });
    }

    private void findViews(View view){
        getCodeButton = (Button) view.findViewById(R.id.confirm_code_button);
        codeField = (EditText) view.findViewById(R.id.confirm_code_field);
        textView = (TextView) view.findViewById(R.id.confirm_code_text);
        arrow = (ImageView) view.findViewById(R.id.confirm_code_arrow);
        nextButton = (Button) view.findViewById(R.id.confirm_code_next_button);
    }

    private void showToast(int resId){
        Toast popUp = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        setGravityCenter(popUp).show();
    }

    private Toast setGravityCenter(Toast toast){
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        if( v != null) v.setGravity(Gravity.CENTER);
        return toast;
    }
}
