/*
 * Runs the login screen, where the user enters a phone number that keeps a +380 prefix and a
 * password. On a login click, checkFields and an online check must pass. The password is then
 * hashed with SHA-512 and sent with the phone number, plus signs removed, through
 * ServerCommunicator.login, with this fragment as the receiver. On success, receiveResponse stores
 * the login and the hash in shared preferences, asks the activity to start the application
 * activity and finishes the current one. Registration, back and forgotten-password clicks are
 * passed to the activity through LoginInterface.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Fragment;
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
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.LoginInterface;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.ConstantsHolder;
import com.LanriTra.Tools.PhoneNumberRetriever;
import com.LanriTra.Tools.ServerCommunicator;
import com.LanriTra.Tools.ServerErrorProcessor;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class FragmentLogin extends Fragment implements ApiCommunicatorReceiver {
    private Button login;
    private Button registration;
    private EditText passwordfield;
    private EditText phoneNumberField;
    private ImageView arrow;
    private ImageView passImage;
    private ImageView phoneImage;
    private TextView forgetPassword;
    private TextView passwordCounter;
    /**
     * Running length of the password, built from the change deltas the text watcher reports.
     * onCreateView sets it to zero.
     */
    private int counter;
    LoginInterface loginInterfaceHolder;
    /**
     * Set by the login click just before the request and read in receiveResponse, so it holds the
     * hash of the last password submitted.
     */
    private String passwordHash;

    public FragmentLogin() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            loginInterfaceHolder = (LoginInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // Either null or a number read from the device. Only a number starting with +380 is put
        // into the field.
        String myPhoneNumber = PhoneNumberRetriever.tryGetPhoneNumber(getActivity());
        counter = 0;
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // ADJUST_PAN moves the window so the focused field stays visible above the soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        findViews(rootView);
        setClickListener();

        // For example, "+380501234567" fills the field, while "0501234567" is ignored. The prefix
        // watcher is already registered, and this text contains +380, so the watcher leaves it
        // alone.
        if (myPhoneNumber != null && myPhoneNumber.startsWith("+380")) {
            phoneNumberField.setText(myPhoneNumber);
        }


        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the soft keyboard when the screen is left, so it does not stay open over the next
        // screen.
        hideKeyboard();
    }

    @Override
    public void receiveResponse(String response, String tag) {

        SharedPreferences.Editor editor = AppDelegate.getSharedPreferences().edit();
        // For example, "+380501234567" becomes "380501234567", and the check below cuts it to
        // "0501234567". The stored login therefore lacks the leading 38 that was sent to the
        // server.
        String phoneNumber = phoneNumberField.getText().toString().replaceAll("\\+", "");
        if (phoneNumber.startsWith("38")) {
            phoneNumber = phoneNumber.substring(2);
        }
        editor.putString(ConstantsHolder.getLogin(), phoneNumber);
        editor.putString(ConstantsHolder.getPassword(), passwordHash);
        editor.apply();
        // Finishing after starting the application activity removes this activity, so Back does
        // not return to the login screen.
        loginInterfaceHolder.startApplicationActivity();
        getActivity().finish();

    }

    @Override
    public void receiveError(int errorCode, String errorMessage, String tag) {
        // Errors for the login tag go to ServerErrorProcessor. Any other tag shows two short
        // toasts, with the code and then the message.
        if (ServerCommunicator.getLoginTag().equals(tag)) {
            ServerErrorProcessor.processError(ServerErrorProcessor.getLoginError(), tag);
        } else {
            Toast.makeText(getActivity(), "errorCode: " + errorCode, Toast.LENGTH_SHORT).show();
            Toast.makeText(getActivity(), "reasonPhrase: " + errorMessage, Toast.LENGTH_SHORT).show();

        }
    }

    private void setClickListener() {
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The activity receives the field's current text, +380 prefix included, before
                // navigating to the forgotten-password screen.
                loginInterfaceHolder.setPhoneNumber(phoneNumberField.getText().toString());
                loginInterfaceHolder.onForgetPasswordClick();
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The && short-circuits, so the online check is skipped when a field is empty.
                if (checkFields() && ServerCommunicator.isOnlineCheck()) {
                    try {
                        HashMap<String, String> params = new HashMap<>();
                        String phoneNumber = phoneNumberField.getText().toString().replaceAll("\\+", "");

                        // The raw, untrimmed password text is hashed, and only the hash is kept
                        // and sent.
                        passwordHash = ServerCommunicator.getSHA512(passwordfield.getText().toString());
                        params.put("Login", phoneNumber);
                        params.put("Password", passwordHash);
                        ServerCommunicator.login(FragmentLogin.this, params);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string._hardware_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginInterfaceHolder.onRegistrationRedirect();
            }
        });

        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginInterfaceHolder.onBackPressed();
            }
        });

        passwordfield.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count minus before is the length change of one edit. Typing "abc" raises the
                // counter to 3 and shows "3/7"; deleting all of it brings it back to 0, which
                // clears the label.
                counter = counter + (count - before);
                if (counter != 0) {
                    passwordCounter.setText(counter + "/7");
                } else {
                    passwordCounter.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordfield.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The icon's selected state follows the field's focus, so a state-dependent
                // drawable can mark the active field.
                if (hasFocus) {
                    passImage.setSelected(true);
                } else passImage.setSelected(false);
            }
        });
        phoneNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneImage.setSelected(true);
                } else phoneImage.setSelected(false);
            }
        });

        phoneNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // keeps the country prefix in the field
            @Override
            public void afterTextChanged(Editable s) {
                // If an edit removes the prefix, for example leaving "+38", the field is reset to
                // just "+380" with the cursor after it. The setText call fires this watcher again,
                // but the new text contains +380, so it stops there.
                if (!s.toString().contains("+380")) {
                    phoneNumberField.setText("+380");
                    phoneNumberField.setSelection(4);
                }
            }
        });

    }

    private void findViews(View rootView) {
        login = (Button) rootView.findViewById(R.id.login_button_login);
        registration = (Button) rootView.findViewById(R.id.login_button_registration);
        passwordfield = (EditText) rootView.findViewById(R.id.login_password_password);
        phoneNumberField = (EditText) rootView.findViewById(R.id.login_phone_number);
        arrow = (ImageView) rootView.findViewById(R.id.login_arrow);
        passImage = (ImageView) rootView.findViewById(R.id.login_password_image);
        phoneImage = (ImageView) rootView.findViewById(R.id.login_phone_image);
        forgetPassword = (TextView) rootView.findViewById(R.id.login_forget_password);
        passwordCounter = (TextView) rootView.findViewById(R.id.login_password_counter);
        // Places the cursor after the four characters of the +380 prefix.
        phoneNumberField.setSelection(4);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The phone field's window token identifies the window whose keyboard is hidden.
        inputMethodManager.hideSoftInputFromWindow(phoneNumberField.getWindowToken(), 0);
    }

    private boolean checkFields() {
        boolean isCorrect = false;
        // trim makes a field that holds only spaces count as empty. The phone field is checked
        // first, so only one toast is shown per click.
        if (phoneNumberField.getText().toString().trim().length() == 0) {
            showToast(R.string._enter_your_phone_number);
        } else if (passwordfield.getText().toString().trim().length() == 0) {
            showToast(R.string._enter_password);
        } else isCorrect = true;
        return isCorrect;
    }

    private void showToast(int resId) {
        Toast popUp = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        setGravityCenter(popUp).show();
    }

    private Toast setGravityCenter(Toast toast) {
        // android.R.id.message is the text view of the platform's default toast layout. If it is
        // not found, the toast is shown without centered text.
        TextView popUpText = (TextView) toast.getView().findViewById(android.R.id.message);
        if (popUpText != null) popUpText.setGravity(Gravity.CENTER);
        return toast;
    }
}
