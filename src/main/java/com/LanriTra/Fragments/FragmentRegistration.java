/*
 * Collects a phone number and, in registration mode, a nickname and a password entered twice, then
 * asks the server for a confirmation code. A checkbox row switches between registering and
 * skipping registration, hiding the password rows in the latter mode. The Next button validates
 * the fields and calls ServerCommunicator with this fragment as receiver. receiveResponse then
 * either hands a Bundle to the host's code-confirmation step or, after registration completes,
 * stores the login and hashed password in shared preferences and opens the main application.
 * Errors are decoded from the reason phrase and reported as toasts unless ServerErrorProcessor
 * handles them.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.LoginInterface;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.ConstantsHolder;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.ObservableSms;
import com.LanriTra.Tools.PhoneNumberRetriever;
import com.LanriTra.Tools.ServerCommunicator;
import com.LanriTra.Tools.ServerErrorProcessor;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

/**
 * Implements registration process
 */
public class FragmentRegistration extends Fragment implements ApiCommunicatorReceiver, Observer {

    /**
     * Password length bounds enforced by checkFieldsBeforeRegister; both ends are inclusive (7 to
     * 30 characters).
     */
    private static final int MIN_PASSWORD_LENGTH = 7;
    private static final int MAX_PASSWORD_LENGTH = 30;
    public static final String TEXT_FRAGMENT = "Registration";
    private static final String TAG = "FragmentRegistration";

    private EditText phoneNumberField;
    private EditText passwordField;
    private EditText reapetPassword;
    private EditText nickName;
    private Button nextButton;
    private ImageView arrow;
    private LinearLayout regLine;
    /**
     * True while registration mode is selected; flipped by the regLine click and read both when
     * sending the code request and when building the confirmation Bundle.
     */
    private boolean isRegistration = true;
    private RelativeLayout passwordLine;
    private RelativeLayout reapedLine;
    private ImageView checkBox;
    private TextView passwordCounter;
    private TextView repeatPasswordCounter;
    /**
     * Running character counts for the two password fields, kept by their TextWatchers rather than
     * read from the text, and reset to zero in onCreateView.
     */
    private int counter;
    private int repeatCounter;
    private ImageView nameImage;
    private ImageView passImage;
    private ImageView phoneImage;
    LoginInterface fragmentHolder;

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        try {
            // Any host that does not implement LoginInterface fails at attach time with a
            // ClassCastException naming the activity.
            fragmentHolder = (LoginInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration, container, false);
        String phoneNumber = PhoneNumberRetriever.tryGetPhoneNumber(getActivity());
        counter = 0;
        repeatCounter = 0;
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Tablets leave the soft input mode unspecified; phones resize the window so the form
        // stays visible above the keyboard.
        if (getResources().getBoolean(R.bool.isTablet)) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        findViews(view);
        setClickListeners();
        // Marks the checkbox to match the initial isRegistration value of true.
        checkBox.setSelected(true);
        nickName.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Forces the keyboard open for the focused nickname field; onPause closes it again
            // through hideKeyboard.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        // The phone field is prefilled only when the retriever returns a number with the "+380"
        // prefix; otherwise the layout's initial text stays.
        if(phoneNumber != null && phoneNumber.startsWith("+380")){
            phoneNumberField.setText(phoneNumber);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void receiveResponse(String response, String tag) {
        // Normalises the typed number by removing every "+" and one leading "38", for example
        // "+381234" becomes "381234" and then "1234". The server request itself sent the number
        // with only the "+" removed.
        String phone = phoneNumberField.getText().toString().replaceAll("\\+", "");
        if (phone.startsWith("38")) {
            phone = phone.substring(2);
        }
        // The response to a code request builds the Bundle for the confirmation step. In
        // registration mode it carries both passwords; in skip mode it carries only the skip
        // action.
        if(ServerCommunicator.getRequestCodeTag().equals(tag)) {
            Bundle bundle = new Bundle();
            if(isRegistration) {
                bundle.putString("action", FragmentConfirmCode.getActionRegister());
                bundle.putString("password", passwordField.getText().toString());
                bundle.putString("confirm_password", reapetPassword.getText().toString());
            } else {
                bundle.putString("action", FragmentConfirmCode.getActionSkipRegistration());
            }
            bundle.putString("phone", phone);
            bundle.putString("user_first_name", nickName.getText().toString());
            fragmentHolder.onCheckCode(bundle);
        } else if(ServerCommunicator.getRegistrationTag().equals(tag)) {
            try {
                SharedPreferences.Editor editor = AppDelegate.getSharedPreferences().edit();
                editor.putString(ConstantsHolder.getLogin(), phone);
                editor.putString(ConstantsHolder.getPassword(), ServerCommunicator.getSHA512(passwordField.getText().toString()));
                editor.commit();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                Toast popUp = Toast.makeText(getActivity(), R.string._error_saving_user_info, Toast.LENGTH_SHORT);
                setGravityCenter(popUp).show();
            }
            fragmentHolder.startApplicationActivity();
            getActivity().finish();
        }
    }

    @Override
    public void receiveError(int code, String reasonPhrase, String tag) {
        // Splits the reason phrase at the first colon only, and treats the remainder as JSON
        // holding the error code. A generic server-error toast appears when ServerErrorProcessor
        // returns false or the JSON cannot be parsed.
        String[] parts = reasonPhrase.split(":", 2);
        try {
            int errorCode = JsonWorker.getErrorCode(parts[1]);
            if(!ServerErrorProcessor.processError(errorCode, tag)) {
                showToast(R.string._server_error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showToast(R.string._server_error);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Detaches from the ObservableSms singleton on the first notification, ignoring its
        // payload, so later notifications do not reach this fragment.
        ObservableSms.getInstance().deleteObserver(this);
    }

    private void findViews(View view) {
        phoneNumberField = (EditText) view.findViewById(R.id.registration_phone_number);
        nickName = (EditText) view.findViewById(R.id.registration_nickname);
        passwordField = (EditText) view.findViewById(R.id.registration_password);
        reapetPassword = (EditText) view.findViewById(R.id.registration_reaped_password);
        nextButton = (Button) view.findViewById(R.id.registration_button_next);
        arrow = (ImageView) view.findViewById(R.id.registration_arrow);
        regLine = (LinearLayout) view.findViewById(R.id.registration_line_registr);
        passwordLine = (RelativeLayout) view.findViewById(R.id.registration_ll1);
        reapedLine = (RelativeLayout) view.findViewById(R.id.registration_ll2);
        checkBox = (ImageView) view.findViewById(R.id.registration_chechbox);
        passwordCounter = (TextView) view.findViewById(R.id.registration_password_counter);
        repeatPasswordCounter = (TextView) view.findViewById(R.id.registration_password_counter_reapet);
        nameImage = (ImageView) view.findViewById(R.id.image_name);
        passImage = (ImageView) view.findViewById(R.id.registration_password_image);
        phoneImage = (ImageView) view.findViewById(R.id.image_phone);
        // Places the cursor at index 4; setSelection throws if the field holds fewer than four
        // characters at this point, so the layout's initial text must be at least that long.
        phoneNumberField.setSelection(4);
    }

    private void setClickListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless the online check passes and the phone field is non-blank;
                // the password checks apply only in registration mode.
                if (ServerCommunicator.isOnlineCheck()) {
                    if (checkPhoneField()) {
                        Map<String, String> bodyParams = new HashMap<>();
                        bodyParams.put("phone", phoneNumberField.getText().toString().replaceAll("\\+", ""));
                        if(isRegistration) {
                            if (checkFieldsBeforeRegister()) {
                                ServerCommunicator.requestConfirmationCodeRegistration(FragmentRegistration.this,
                                        bodyParams);
                            }
                        } else {
                            ServerCommunicator.requestConfirmationCodeSkippingRegistration(FragmentRegistration.this,
                                    bodyParams);
                        }
                    }
                }
            }
        });
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.onBackPressed();
            }
        });
        regLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the mode, mirrors it on the checkbox and hides both password rows when
                // skipping registration. Typed passwords are kept and are ignored while the rows
                // are hidden.
                isRegistration = !isRegistration;
                checkBox.setSelected(isRegistration);
                if (isRegistration) {
                    passwordLine.setVisibility(View.VISIBLE);
                    reapedLine.setVisibility(View.VISIBLE);
                } else {
                    passwordLine.setVisibility(View.GONE);
                    reapedLine.setVisibility(View.GONE);
                }
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Adds the net change of each edit: typing one character adds 1, and pasting 5
                // characters over a 2-character selection adds 3. The "/7" suffix matches
                // MIN_PASSWORD_LENGTH, and the label is cleared when the count returns to zero.
                counter += count - before;
                if (counter != 0) {
                    passwordCounter.setText(counter + "/7");
                } else {
                    passwordCounter.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        reapetPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same net-change counting as the password field, for the repeated password.
                repeatCounter += count - before;
                if (repeatCounter != 0) {
                    repeatPasswordCounter.setText(repeatCounter + "/7");
                } else {
                    repeatPasswordCounter.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        phoneNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                phoneImage.setSelected(hasFocus);
            }
        });

        nickName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                nameImage.setSelected(hasFocus);
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                passImage.setSelected(hasFocus);
            }
        });
    }

    private void showToast(int id) {
        Toast popUp = Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT);
        setGravityCenter(popUp).show();
    }

    /**
     * Centres the toast's message text when the default view has a message TextView, and returns
     * the same toast so calls can chain into show().
     */
    private Toast setGravityCenter(Toast popUp) {
        TextView v = (TextView) popUp.getView().findViewById(android.R.id.message);
        if( v != null) v.setGravity(Gravity.CENTER);
        return popUp;
    }

    private boolean checkPhoneField() {
        if (phoneNumberField.getText().toString().trim().length() == 0) {
            Toast popUp = Toast.makeText(getActivity(), R.string._enter_your_phone_number, Toast.LENGTH_SHORT);
            setGravityCenter(popUp).show();
            return false;
        }
        return true;
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast. The password
     * must be non-blank after trimming, its untrimmed length must be between 7 and 30, and it must
     * equal the repeat field exactly. For example, "abc" fails the length check, while seven
     * spaces fail the blank check first.
     */
    private boolean checkFieldsBeforeRegister() {
        if (phoneNumberField.getText().toString().trim().length() == 0) {
            Toast popUp = Toast.makeText(getActivity(), R.string._enter_your_phone_number, Toast.LENGTH_SHORT);
            setGravityCenter(popUp).show();
            return false;
        } else if (passwordField.getText().toString().trim().length() == 0) {
            Toast popUp = Toast.makeText(getActivity(), R.string._enter_password, Toast.LENGTH_SHORT);
            setGravityCenter(popUp).show();
            return false;
        } else if (passwordField.getText().toString().length() < MIN_PASSWORD_LENGTH
                || passwordField.getText().toString().length() > MAX_PASSWORD_LENGTH) {
            Toast popUp = Toast.makeText(getActivity(), R.string._too_short_or_too_long_password, Toast.LENGTH_SHORT);
            setGravityCenter(popUp).show();
            return false;
        } else if (!passwordField.getText().toString().equals(reapetPassword.getText().toString())) {
            Toast popUp = Toast.makeText(getActivity(), R.string._passwords_must_be_equals, Toast.LENGTH_SHORT);
            setGravityCenter(popUp).show();
            return false;
        }
        return true;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the phone field's window token, which is valid for the whole form window, to hide
        // the keyboard opened in onCreateView.
        imm.hideSoftInputFromWindow(phoneNumberField.getWindowToken(), 0);
    }
}
