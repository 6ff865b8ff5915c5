/*
 * Splash screen that first applies the saved language, then shows a center-cropped background
 * image. After a short timer it either opens the login screen or logs in with the stored
 * credentials. A successful login reply opens ApplicationActivity. Any error reply opens
 * LoginActivity. Both paths finish this activity so it does not stay behind them.
 */
package com.LanriTra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Models.User;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.ConstantsHolder;
import com.LanriTra.Tools.ServerCommunicator;
import com.LanriTra.Tools.ServerErrorProcessor;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.HashMap;
import java.util.Locale;

public class LaunchScreenActivity extends Activity implements ApiCommunicatorReceiver {

    private CountDownTimer timerEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);
        defineLocale(AppDelegate.getSharedPreferences());

        SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) this.findViewById(R.id.image_launch);


        // Center crop scales the image until it fills the view, cutting off whatever overflows.
        imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);

        imageView.setImage(ImageSource.resource(R.drawable.background));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs for 1800 ms with 100 ms ticks that are ignored. A new timer is started on every
        // onResume and cancelled in onPause, so only the last one calls enterApp.
        timerEnd = new CountDownTimer(1800, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                enterApp();
            }
        };
        timerEnd.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the pending enterApp when the screen leaves the foreground, so nothing navigates
        // from the background.
        timerEnd.cancel();
    }

    @Override
    public void receiveResponse(String responseString, String tag) {
        // Replies under any other tag are ignored.
        if (ServerCommunicator.getLoginTag().equals(tag)) {
            startApplicationActivity();
        }
    }

    @Override
    public void receiveError(int errorCode, String errorMessage, String tag) {
        // Only login errors are reported through ServerErrorProcessor, but every error, whatever
        // its tag, leads to the login screen.
        if (ServerCommunicator.getLoginTag().equals(tag)) {
            ServerErrorProcessor.processError(ServerErrorProcessor.getLoginError(), tag);
        }
        startLoginActivity();
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void startApplicationActivity() {
        Intent intent = new Intent(this, ApplicationActivity.class);
        startActivity(intent);
        finish();
    }

    private void enterApp() {
        SharedPreferences sharedPreferences = AppDelegate.getSharedPreferences();
        String user = sharedPreferences.getString(ConstantsHolder.getLogin(), "");
        String password = sharedPreferences.getString(ConstantsHolder.getPassword(), "");
        HashMap<String, String> map = new HashMap<>();
        // The offline check comes first, so an offline device goes to the login screen even when
        // credentials are stored.
        if (!ServerCommunicator.isOnlineCheck()) {
            startLoginActivity();
        } else if ("".equals(user) || "".equals(password)) {
            startLoginActivity();
        } else {
            map.put("Login", user);
            map.put("Password", password);
            // The current user is set before the server answers, so it stays set even if the login
            // then fails.
            AppDelegate.getInstance().setCurrentUser(new User("", user));
            ServerCommunicator.login(this, map);
        }
    }

    // Метод определения языка из настроек
    private  void defineLocale (SharedPreferences pref) {
        // The empty default means no language was saved, and the system locale is left as it is.
        String languageToLoad  = pref.getString(ConstantsHolder.getLanguage(), "");
        Log.d("1488", " default local: " + languageToLoad);

        if (!languageToLoad.equals("")) {

            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.locale = locale;

            getResources()
                    .updateConfiguration(config, getResources().getDisplayMetrics());

            Log.d("1488", " default local: " + languageToLoad);
        }
    }
}
