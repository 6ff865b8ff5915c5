/*
 * Hosts the sign-in flow in one fragment container. It starts on the launch fragment and swaps in
 * the login, registration, forgotten password, code confirmation and password change fragments as
 * they call back through LoginInterface. Each swap is added to the back stack, so Back returns one
 * screen at a time and closes the activity only from the first screen. The activity also keeps a
 * phone number that the fragments read and write, which starts as the "+380" prefix.
 */
package com.LanriTra;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import com.LanriTra.Fragments.FragmentChangePassword;
import com.LanriTra.Fragments.FragmentConfirmCode;
import com.LanriTra.Fragments.FragmentForgetPassword;
import com.LanriTra.Fragments.FragmentLaunch;
import com.LanriTra.Fragments.FragmentLogin;
import com.LanriTra.Fragments.FragmentRegistration;
import com.LanriTra.Interfaces.LoginInterface;
import com.LanriTra.Models.User;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.ConstantsHolder;

import java.util.Locale;

public class LoginActivity extends Activity implements
        LoginInterface {

    private Fragment loginFragment;
    private Fragment registrationFragment;
    private Fragment confirmCodeFragment;
    private Fragment changePasswordFragment;
    private Fragment forgetPasswordFragment;
    private Fragment launchFragment;
    /**
     * Returned by getPhoneNumber until a fragment calls setPhoneNumber.
     */
    private String phoneNumber = "+380";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        defineLocale();
        // On first creation only the launch fragment is shown. The others are built ahead of time,
        // except the password change fragment, which is created on first use.
        if (savedInstanceState == null) {
            registrationFragment = new FragmentRegistration();
            loginFragment = new FragmentLogin();
            forgetPasswordFragment = new FragmentForgetPassword();
            launchFragment = new FragmentLaunch();
            confirmCodeFragment = new FragmentConfirmCode();
            FragmentManager manager = getFragmentManager();
            manager.beginTransaction()
                    .replace(R.id.login_container, launchFragment, "launch")
                    .commit();

        } else {
            // After recreation the fragments are looked up by tag. The replace calls in this class
            // pass no tag, so these lookups can return null. In that case the click handlers
            // create new instances.
            registrationFragment = getFragmentManager()
                    .findFragmentByTag("registration");
            loginFragment = getFragmentManager().findFragmentByTag("login");
            forgetPasswordFragment = getFragmentManager().findFragmentByTag(
                    "forgetpass");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoginClick() {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The four animators are the enter, exit, pop-enter and pop-exit animations, so going back
        // plays the slide pair.
        transaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        // Created once and then reused, so returning to the login screen shows the same instance.
        if (loginFragment == null) {
            loginFragment = new FragmentLogin();
        }
        transaction.replace(R.id.login_container, loginFragment);
        // Adding to the back stack lets onBackPressed undo this replace.
        transaction.addToBackStack("login");
        transaction.commit();
    }

    @Override
    public void onRegistrationRedirect() {
        FragmentManager manager = getFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);

        if (registrationFragment == null) {
            registrationFragment = new FragmentRegistration();
        }
        transaction.replace(R.id.login_container, registrationFragment);

        transaction.addToBackStack("registration");

        transaction.commit();
    }

    @Override
    public void onForgetPasswordClick() {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        if (forgetPasswordFragment == null) {
            forgetPasswordFragment = new FragmentForgetPassword();
        }
        transaction.replace(R.id.login_container, forgetPasswordFragment);
        transaction.addToBackStack("forget");

        transaction.commit();

    }


    @Override
    public void onCheckCode(Bundle args) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);

        // The first use passes the arguments through newInstance. Later uses replace the arguments
        // on the instance being reused.
        if (confirmCodeFragment == null) {
            confirmCodeFragment = FragmentConfirmCode.newInstance(args);
        } else {
            confirmCodeFragment.setArguments(args);
        }

        transaction.replace(R.id.login_container, confirmCodeFragment);
        transaction.addToBackStack("confirm");
        transaction.commit();


    }

    @Override
    public void startApplicationActivity() {
        // Builds the current user from the login stored in preferences, with an empty first field.
        // The password is not read here.
        SharedPreferences preferences = AppDelegate.getSharedPreferences();
        String login = preferences.getString(ConstantsHolder.getLogin(), "");
        Intent intent = new Intent(this, ApplicationActivity.class);
        AppDelegate.getInstance().setCurrentUser(new User("", login));
        // This activity is not finished, so it stays on the task's stack under
        // ApplicationActivity.
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = this.getFragmentManager();
        // Each press pops one replace. With nothing left to pop, the launch fragment is showing
        // and the activity closes.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();

        } else {
            this.finish();
        }


    }

    @Override
    public void onChangePasswordClick(Bundle args) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);

        if (changePasswordFragment == null) {
            changePasswordFragment = FragmentChangePassword.newInstance(args);
        } else {
            changePasswordFragment.setArguments(args);
        }

        transaction.replace(R.id.login_container, changePasswordFragment);
        transaction.addToBackStack("change");
        // Commits even after the activity's state has been saved, without throwing. The
        // transaction can then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    // Метод определения языка из настроек
    private void defineLocale() {

        SharedPreferences appPreference = AppDelegate.getSharedPreferences();
        String languageToLoad = appPreference.getString(ConstantsHolder.getLanguage(), "");

        // An empty value means no language was saved, so the system locale is kept.
        if (!languageToLoad.equals("")) {

            Locale locale = new Locale(languageToLoad);
            // setDefault changes the process-wide default locale. updateConfiguration then makes
            // this activity's resources resolve strings in that language.
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.locale = locale;

            getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        }
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
