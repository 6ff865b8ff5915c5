/*
 * Shows the start screen, with buttons for login, registration, changing the language and calling
 * an operator. Login and registration clicks are handed to the hosting activity through the
 * LoginInterface it must implement, which onAttach checks. The language dialog calls langSet,
 * which switches the default locale and the resources configuration and then reloads the visible
 * texts. The chosen code is kept in languageToLoad and saved to shared preferences in onPause. The
 * call dialog passes a tel: URI to call, which starts a direct dialing intent.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.LoginInterface;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.ConstantsHolder;

import java.util.Locale;

public class FragmentLaunch extends Fragment implements ApiCommunicatorReceiver {
    private Button login;
    private Button registration;
    private Button langChange;
    private Button callButton;
    private TextView launchText;
    private String languageToLoad;
    /**
     * Set in onAttach and null before it, so the click handlers rely on the fragment being
     * attached.
     */
    LoginInterface loginInterfaceHolder;

    public FragmentLaunch() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement LoginInterface fails here with a
            // ClassCastException whose message is the activity's toString, so the fragment cannot
            // be attached to it.
            loginInterfaceHolder = (LoginInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_launch, container, false);
        // Holds the stored language code, or null when none is stored under the
        // ConstantsHolder.getLanguage() key.
        languageToLoad = AppDelegate.getSharedPreferences().getString(ConstantsHolder.getLanguage(), null);
        // findViews must run before setClickListener, because the listeners are set on the fields
        // it assigns.
        findViews(rootView);
        setClickListener();
        // Lets the screen follow the device rotation again on this screen.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        return rootView;
    }

    private void setClickListener() {
        registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginInterfaceHolder.onRegistrationRedirect();
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginInterfaceHolder.onLoginClick();

            }
        });

        langChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCreateDialog();
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callTaxiDialog();

            }
        });

    }

    private void findViews(View rootView) {
        login = (Button) rootView.findViewById(R.id.launch_login_button);
        registration = (Button) rootView.findViewById(R.id.launch_registration_button);
        langChange = (Button) rootView.findViewById(R.id.launch_language_button);
        callButton = (Button) rootView.findViewById(R.id.launch_call_button);
        launchText = (TextView) rootView.findViewById(R.id.launch_text);
    }

    /**
     * Nothing in this class sends a server request, so both receiver callbacks are left empty.
     */
    @Override
    public void receiveResponse(String response, String tag) {

    }

    @Override
    public void receiveError(int errorCode, String errorMessage, String tag) {

    }

    public void onCreateDialog() {
        // A new dialog is built on each click of the language button and is dismissed by any of
        // its three choices.
        final Dialog dialog = new Dialog(getActivity(), R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_lang);
        // The buttons are looked up through the dialog's window, which only holds them after
        // setContentView has run.
        final Button ukr = (Button) dialog.getWindow().findViewById(R.id.dialog_ukrain);
        final Button ru = (Button) dialog.getWindow().findViewById(R.id.dialog_russian);
        final Button eng = (Button) dialog.getWindow().findViewById(R.id.dialog_english);

        ukr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each choice passes a two-letter language code. Because the toast label is read
                // from resources after langSet, it already appears in the new language.
                langSet("uk");
                Toast.makeText(getActivity(), "Мова встановлена " + getResources().getString(R.string._ukrainian), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        ru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                langSet("ru");
                Toast.makeText(getActivity(), "Язык установлен " + getResources().getString(R.string._russian), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        eng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                langSet("en");
                Toast.makeText(getActivity(), "Language set "+ getResources().getString(R.string._english), Toast.LENGTH_SHORT).show();

                dialog.dismiss();
            }
        });


        dialog.show();
    }

    public void langSet(String lang_code) {
        // Starts as the stored language, and onPause writes it back, so a stored choice is kept
        // when none is picked here.
        languageToLoad = lang_code;
        // For example, "uk" gives a locale with only the language set and no country.
        Locale locale = new Locale(lang_code);
        Locale.setDefault(locale);
        // The new Configuration carries only the locale, and updating the activity's resources
        // makes later string lookups use it at once.
        Configuration config = new Configuration();
        config.locale = locale;
        getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
        // Texts already on screen do not change when the configuration changes, so each one is set
        // again from its resource.
        launchText.setText(R.string._launch_text);
        login.setText(R.string._enter);
        registration.setText(R.string._get_registration_caplock);
        langChange.setText(R.string._launch_text_language);
        callButton.setText(R.string._call_operator);
    }
    @Override
    public void onPause() {
        super.onPause();
        // commit writes synchronously, so the choice is stored before the fragment leaves the
        // foreground. A null languageToLoad is passed to putString as it is.
        SharedPreferences.Editor edit = AppDelegate.getSharedPreferences().edit();
        edit.putString(ConstantsHolder.getLanguage(), languageToLoad);
        edit.commit();
    }
    private void callTaxiDialog() {
        // Built anew on each click of the call button, like the language dialog.
        final Dialog dialog = new Dialog(getActivity(), R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_call_operator);
        LinearLayout callMTS = (LinearLayout) dialog.getWindow().findViewById(R.id.call_mts);
        LinearLayout callKievStar = (LinearLayout) dialog.getWindow().findViewById(R.id.call_kievstar);
        LinearLayout callLife = (LinearLayout) dialog.getWindow().findViewById(R.id.call_life);
        LinearLayout callcallback = (LinearLayout) dialog.getWindow().findViewById(R.id.call_callback);
        Button cancel = (Button) dialog.getWindow().findViewById(R.id.call_order_cancel);

        callMTS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row dials its own fixed number, and the dialog is closed whether or not the
                // call starts.
                call("tel:0950000000");
                dialog.dismiss();
            }
        });
        callKievStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call("tel:0970000000");
                dialog.dismiss();

            }
        });
        callLife.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call("tel:0930000000");
                dialog.dismiss();

            }
        });
        callcallback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call("tel:0000");

                dialog.dismiss();

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel only closes the dialog and starts no call.
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    private void call(String phone){
        try {
            // ACTION_CALL dials straight away without opening the dialer, which needs the
            // CALL_PHONE permission. Without it, startActivity throws the SecurityException caught
            // below.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // When no activity handles the intent, or the permission is refused, the stack trace
            // is printed and the user sees nothing.
            e.printStackTrace();
        }

    }

}
