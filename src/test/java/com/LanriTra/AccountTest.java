/*
 * Robolectric tests that drive the launch and login screens the way a user would. Each test
 * presses buttons and fills fields through the click, type and shown helpers, which work on the
 * fragment in login_container and run the main looper's queued work. Results are checked in the
 * next started activity, in toasts, in the stored preferences and in direct server calls. The base
 * class supplies newPhone, registerOnServer, lastCode, server and the waitFor helpers, and the
 * ObservableSms observers are cleared after each test.
 */
package com.LanriTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.LanriTra.Fragments.FragmentChangePassword;
import com.LanriTra.Fragments.FragmentConfirmCode;
import com.LanriTra.Fragments.FragmentForgetPassword;
import com.LanriTra.Fragments.FragmentLogin;
import com.LanriTra.Fragments.FragmentRegistration;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.ConstantsHolder;
import com.LanriTra.Tools.ObservableSms;
import com.LanriTra.Tools.ServerCommunicator;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-8 of the job list: start, account screens, SMS code, language, call the operator. */
public class AccountTest extends AppTest {

    @After
    public void dropSmsObservers() {
        // The process-wide observable outlives this test's screens, which Robolectric never stops.
        ObservableSms.getInstance().deleteObservers();
    }

    @Test
    public void start() throws Exception {
        Activity launch = launch();
        assertTrue(((SubsamplingScaleImageView) launch.findViewById(R.id.image_launch)).hasImage());
        // With nothing stored, the launcher's one start goes to the login screen.
        assertEquals(LoginActivity.class.getName(), next(launch));
        // paused and resumed within the delay, the splash still enters the app once
        ActivityController<LaunchScreenActivity> resumed = Robolectric.buildActivity(LaunchScreenActivity.class).setup();
        resumed.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(LoginActivity.class.getName(), next(resumed.get()));
        // next already used up the one start, so null here shows the pause and resume queued no
        // second start.
        assertNull(shadowOf(resumed.get()).getNextStartedActivity());

        String phone = registerOnServer(newPhone(), "secret77");
        // With valid stored credentials the launcher goes straight into the app.
        storeCredentials(phone, "secret77");
        assertEquals(ApplicationActivity.class.getName(), next(launch()));

        // A stored password the server refuses sends the launcher back to login with the
        // wrong-login toast.
        storeCredentials(phone, "other777");
        assertEquals(LoginActivity.class.getName(), next(launch()));
        waitForToast(R.string._wrong_login_or_password);

        ConnectivityManager connectivity = (ConnectivityManager)
                AppDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the launcher also stops at login, with the no-network toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(LoginActivity.class.getName(), next(launch()));
        waitForToast(R.string._no_network);
    }

    @Test
    public void logIn() throws Exception {
        String phone = registerOnServer(newPhone(), "secret77");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        click(activity, R.id.launch_login_button);
        assertTrue(shown(activity) instanceof FragmentLogin);
        // The field gets the number with the "+38" prefix, while assertStored below expects the
        // bare number as the stored login.
        type(activity, R.id.login_phone_number, "+38" + phone);
        click(activity, R.id.login_button_login);
        // An empty password is refused with its own toast before the wrong one is tried.
        waitForToast(R.string._enter_password);
        type(activity, R.id.login_password_password, "wrong77");
        click(activity, R.id.login_button_login);
        waitForToast(R.string._wrong_login_or_password);
        type(activity, R.id.login_password_password, "secret77");
        click(activity, R.id.login_button_login);
        waitFor(activity::isFinishing);
        assertStored(phone, "secret77");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplicationActivity.class.getName(), next.getComponent().getClassName());
        // The app is built from the very intent the login started, so anything it carries reaches
        // the app screen.
        Robolectric.buildActivity(ApplicationActivity.class, next).setup();
        // Waits until the current user is filled in, then checks its phone is the bare number.
        waitFor(() -> "Test".equals(AppDelegate.getInstance().getCurrentUser().getFirstName()));
        assertEquals(phone, AppDelegate.getInstance().getCurrentUser().getPhoneNumber());
    }

    @Test
    public void registerWithPassword() throws Exception {
        String phone = newPhone();
        // the screen turned once before (the activity is created again from its saved state)
        LoginActivity activity = registration(
                Robolectric.buildActivity(LoginActivity.class).setup().recreate().get(), phone);
        type(activity, R.id.registration_password, "secret77");
        // The repeat differs in its last character only, so the mismatch toast must appear.
        type(activity, R.id.registration_reaped_password, "secret78");
        click(activity, R.id.registration_button_next);
        waitForToast(R.string._passwords_must_be_equals);
        type(activity, R.id.registration_reaped_password, "secret77");
        click(activity, R.id.registration_button_next);
        waitFor(() -> shown(activity) instanceof FragmentConfirmCode);
        // A code no one issued is refused with the wrong-code toast.
        type(activity, R.id.confirm_code_field, "0000");
        click(activity, R.id.confirm_code_next_button);
        waitForToast(R.string._wrong_verification_code);
        // lastCode gives the code the server side issued for this phone.
        type(activity, R.id.confirm_code_field, lastCode(phone));
        click(activity, R.id.confirm_code_next_button);
        waitFor(activity::isFinishing);
        assertStored(phone, "secret77");
        assertEquals(ApplicationActivity.class.getName(), next(activity));
        // A login made straight on the server with the SHA-512 hash of the password returns the
        // first name "Ann", the nickname registration() typed, so registration sent both.
        assertEquals("Ann", server("POST", "/api/account", new JSONObject().put("Login", phone)
                .put("Password", sha512("secret77")).toString(), null).getString("user_first_name"));
    }

    @Test
    public void confirmPhoneWithoutPassword() throws Exception {
        String phone = newPhone();
        LoginActivity activity = registration(phone);
        // Switches the screen to phone-only registration, which hides both password blocks.
        click(activity, R.id.registration_line_registr);
        assertEquals(View.GONE, shown(activity).getView().findViewById(R.id.registration_ll1).getVisibility());
        assertEquals(View.GONE, shown(activity).getView().findViewById(R.id.registration_ll2).getVisibility());
        click(activity, R.id.registration_button_next);
        waitFor(() -> shown(activity) instanceof FragmentConfirmCode);
        type(activity, R.id.confirm_code_field, lastCode(phone));
        click(activity, R.id.confirm_code_next_button);
        waitFor(activity::isFinishing);
        assertEquals(ApplicationActivity.class.getName(), next(activity));
        // Once the phone is confirmed, asking for another code gets Id -42, which the error table
        // below maps to _phone_already_verified.
        assertEquals(-42, server("POST", "/api/approvedPhones/sendConfirmCode",
                "{\"phone\":\"" + phone + "\"}", null).getInt("Id"));
    }

    @Test
    public void restorePassword() throws Exception {
        String phone = registerOnServer(newPhone(), "secret77");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        click(activity, R.id.launch_login_button);
        // A fresh number that was never registered gets the user-not-found toast.
        type(activity, R.id.login_phone_number, "+38" + newPhone());
        click(activity, R.id.login_forget_password);
        assertTrue(shown(activity) instanceof FragmentForgetPassword);
        click(activity, R.id.forget_password_button_change_password);
        waitForToast(R.string._user_not_found);
        type(activity, R.id.forget_password_phone_number, "+38" + phone);
        click(activity, R.id.forget_password_button_change_password);
        waitFor(() -> shown(activity) instanceof FragmentConfirmCode);
        type(activity, R.id.confirm_code_field, lastCode(phone));
        click(activity, R.id.confirm_code_next_button);
        waitFor(() -> shown(activity) instanceof FragmentChangePassword);
        type(activity, R.id.change_password_field, "newpass7");
        type(activity, R.id.change_password_reaped_password_field, "newpass7");
        click(activity, R.id.change_password_button_change_password);
        waitFor(activity::isFinishing);
        // The new password's hash replaces the old one in the preferences.
        assertStored(phone, "newpass7");
        assertEquals(ApplicationActivity.class.getName(), next(activity));
    }

    @Test
    public void codeFromIncomingSms() throws Exception {
        String phone = newPhone();
        LoginActivity activity = registration(phone);
        click(activity, R.id.registration_line_registr);
        click(activity, R.id.registration_button_next);
        waitFor(() -> shown(activity) instanceof FragmentConfirmCode);
        String code = lastCode(phone);
        // Raised like the system's SMS broadcast: SmsReceiver joins the PDU bodies and keeps the
        // digits, so "Your code: " followed by the code yields the code alone.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {deliverPdu("Your code: " + code)});
        sms.putExtra("format", "3gpp");
        activity.sendBroadcast(sms);
        // Nothing is clicked here: the confirmation screen fills in the code from the SMS and
        // sends it itself, which is why the activity finishes.
        waitFor(activity::isFinishing);
        assertEquals(code, ((EditText) shown(activity).getView().findViewById(R.id.confirm_code_field))
                .getText().toString());
        assertEquals(ApplicationActivity.class.getName(), next(activity));

        // a wrong code from an SMS is refused, and the right one can then be sent by hand
        String other = newPhone();
        LoginActivity again = registration(other);
        click(again, R.id.registration_line_registr);
        click(again, R.id.registration_button_next);
        waitFor(() -> shown(again) instanceof FragmentConfirmCode);
        // Reusing the intent replaces its pdus extra, so this broadcast carries only the wrong
        // code.
        sms.putExtra("pdus", new Object[] {deliverPdu("Your code: 0000")});
        again.sendBroadcast(sms);
        waitForToast(R.string._wrong_verification_code);
        // After the refused code the next button is enabled again, so the right code can still be
        // sent by hand.
        assertTrue(shown(again).getView().findViewById(R.id.confirm_code_next_button).isEnabled());
        type(again, R.id.confirm_code_field, lastCode(other));
        click(again, R.id.confirm_code_next_button);
        waitFor(again::isFinishing);
    }

    @Test
    public void language() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        click(login.get(), R.id.launch_language_button);
        // Choosing the Ukrainian entry changes the texts at once and shows a confirming toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ukrain).performClick();
        assertEquals("Замовте таксі в кілька дотиків", text(login.get(), R.id.launch_text));
        assertEquals("РЕЄСТРАЦІЯ", text(login.get(), R.id.launch_registration_button));
        assertEquals("Мова встановлена українська", ShadowToast.getTextOfLatestToast());
        // The chosen language is written to the preferences by the time the screen pauses.
        login.pause();
        assertEquals("uk", storedLanguage());

        ActivityController<ApplicationActivity> app = Robolectric.buildActivity(ApplicationActivity.class).setup();
        // Drawer entry 4 of the app screen opens the settings, where the Russian line is picked.
        LoggedInTest.drawer(app.get(), 4);
        app.get().findViewById(R.id.settings_russian_line).performClick();
        idle();
        assertEquals("Настройки", ((TextView) app.get().findViewById(R.id.title_text)).getText().toString());
        app.pause();
        assertEquals("ru", storedLanguage());

        // the next start, in a process that has the device's language (English) again
        Locale.setDefault(Locale.US);
        RuntimeEnvironment.setQualifiers("en-rUS");
        ConnectivityManager connectivity = (ConnectivityManager)
                AppDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No network again, so the launcher stops at login; its toast coming out in Russian shows
        // the stored language was applied at start, although the device is English.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        next(launch());
        assertEquals("Нет подключения к сети", ShadowToast.getTextOfLatestToast());
        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class).setup();
        // A new login screen shows the Russian text too, and pausing it keeps "ru".
        assertEquals("Закажите такси в несколько касаний", text(again.get(), R.id.launch_text));
        again.pause();
        assertEquals("ru", storedLanguage());
    }

    @Test
    public void callTheOperator() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        click(activity, R.id.launch_call_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking a number starts an ACTION_CALL for it and closes the dialog.
        dialog.findViewById(R.id.call_mts).performClick();
        assertCall(activity, "tel:0950000000");
        assertFalse(dialog.isShowing());
        click(activity, R.id.launch_call_button);
        dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and starts nothing.
        dialog.findViewById(R.id.call_order_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ApplicationActivity app = Robolectric.setupActivity(ApplicationActivity.class);
        // The order screen's network button opens a call dialog of its own with other numbers.
        app.findViewById(R.id.order_taxi_network_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.call_kievstar).performClick();
        assertCall(app, "tel:0975550100");
    }

    // ---- rules the jobs rest on

    @Test
    public void serverErrorCodesShowTheirMessages() throws Exception {
        // Registering a phone the server already holds gets the already-registered toast.
        LoginActivity activity = registration(registerOnServer(newPhone(), "secret77"));
        type(activity, R.id.registration_password, "secret77");
        type(activity, R.id.registration_reaped_password, "secret77");
        click(activity, R.id.registration_button_next);
        waitForToast(R.string._user_already_registered);

        FragmentRegistration screen = (FragmentRegistration) shown(activity);
        // Each row pairs a server error Id with the toast it must show; -3 and -4 share
        // user_not_found. For example, a 400 body with Id -35 shows _wrong_verification_code.
        int[][] messages = {{-2, R.string._wrong_login_or_password}, {-3, R.string._user_not_found},
                {-4, R.string._user_not_found}, {-5, R.string._too_many_requests},
                {-31, R.string._operation_forbidden}, {-32, R.string._user_already_registered},
                {-33, R.string._too_many_code_requests}, {-34, R.string._wrong_phone_format},
                {-35, R.string._wrong_verification_code}, {-36, R.string._enter_password},
                {-37, R.string._passwords_must_be_equals}, {-38, R.string._too_short_or_too_long_password},
                {-42, R.string._phone_already_verified}, {-10, R.string._server_error}};
        for (int[] message : messages) {
            // The body has the shape receiveError gets for a 400: the status text, then the
            // server's JSON with its Id.
            screen.receiveError(400, "Bad Request:{\"Id\":" + message[0] + ",\"Message\":\"x\"}",
                    ServerCommunicator.getRequestCodeTag());
            assertEquals("code " + message[0], activity.getString(message[1]), ShadowToast.getTextOfLatestToast());
        }
        // Status 0 with text that holds no JSON falls back to the generic server error.
        screen.receiveError(0, "status line is null:", ServerCommunicator.getRequestCodeTag());
        assertEquals(activity.getString(R.string._server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneFieldsKeepTheCountryPrefix() throws Exception {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager)
                AppDelegate.getContext().getSystemService(Context.TELEPHONY_SERVICE));
        // A device line number that starts with "+380" is copied into the login field.
        telephony.setLine1Number("+380671112233");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        click(activity, R.id.launch_login_button);
        assertEquals("+380671112233", text(activity, R.id.login_phone_number));
        EditText field = shown(activity).getView().findViewById(R.id.login_phone_number);
        // An empty text, a bare "+38" and a number without the prefix are each turned back into
        // "+380", with the cursor at 4, right after the prefix.
        for (String typed : new String[] {"", "+38", "0671112233"}) {
            field.setText(typed);
            assertEquals("+380", field.getText().toString());
            assertEquals(4, field.getSelectionStart());
        }
        // A device number without "+380" isn't copied: the registration field shows only the
        // prefix.
        telephony.setLine1Number("0671112233");
        click(activity, R.id.login_button_registration);
        assertEquals("+380", text(activity, R.id.registration_phone_number));
    }

    @Test
    public void registrationChecksThePasswords() throws Exception {
        LoginActivity activity = registration(newPhone());
        // Thirty characters; thirty + "a" is 31.
        String thirty = "abcdefghij" + "abcdefghij" + "abcdefghij";
        // The two arrays pair by index with messages. Blank and six-space passwords ask for a
        // password; 6 and 31 characters are out of range; 7 and 30 characters pass the length
        // check and fail only on the differing repeat.
        String[] passwords = {"", "      ", "abcdef", thirty + "a", "abcdefg", thirty};
        String[] repeats = {"", "      ", "abcdef", thirty + "a", "abcdefh", ""};
        int[] messages = {R.string._enter_password, R.string._enter_password,
                R.string._too_short_or_too_long_password, R.string._too_short_or_too_long_password,
                R.string._passwords_must_be_equals, R.string._passwords_must_be_equals};
        for (int i = 0; i < passwords.length; i++) {
            type(activity, R.id.registration_password, passwords[i]);
            type(activity, R.id.registration_reaped_password, repeats[i]);
            click(activity, R.id.registration_button_next);
            assertEquals("'" + passwords[i] + "'", activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // No pair was accepted, so the registration screen is still shown.
        assertTrue(shown(activity) instanceof FragmentRegistration);
    }

    static void assertCall(Activity activity, String number) {
        // Takes, and so uses up, the next started activity of the given one.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(number, call.getDataString());
    }

    static String storedLanguage() {
        // Gives "" when no language has been stored yet.
        return AppDelegate.getSharedPreferences().getString(ConstantsHolder.getLanguage(), "");
    }

    /** The drawer's list (row 0 is its header). */
    static void idle() {
        // Runs the main looper's tasks that are due now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher after its delay; the started activity is read with next(). */
    static Activity launch() {
        Activity launch = Robolectric.setupActivity(LaunchScreenActivity.class);
        // Moves the main looper's clock on by 1900 ms, running every task posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        return launch;
    }

    /** Waits for the activity the given one starts and gives its class name. */
    static String next(Activity activity) throws Exception {
        // peek leaves the start queued and get then takes it, so each call uses up exactly one
        // start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The registration screen, opened from the launch screen, with phone and name filled in. */
    static LoginActivity registration(String phone) {
        return registration(Robolectric.setupActivity(LoginActivity.class), phone);
    }

    static LoginActivity registration(LoginActivity activity, String phone) {
        click(activity, R.id.launch_registration_button);
        assertTrue(shown(activity) instanceof FragmentRegistration);
        // The phone is always typed with the "+38" prefix before it.
        type(activity, R.id.registration_phone_number, "+38" + phone);
        type(activity, R.id.registration_nickname, "Ann");
        return activity;
    }

    static void assertStored(String login, String password) throws Exception {
        // The preferences must hold the bare login and the SHA-512 hash of the password.
        assertEquals(login, AppDelegate.getSharedPreferences().getString(ConstantsHolder.getLogin(), ""));
        assertEquals(sha512(password), AppDelegate.getSharedPreferences().getString(ConstantsHolder.getPassword(), ""));
    }

    static Fragment shown(Activity activity) {
        // Idling first applies pending fragment changes and posted work, so the current fragment
        // is found.
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.login_container);
    }

    static void click(Activity activity, int id) {
        // Idling after the click lets the work it posts run before the test goes on.
        shown(activity).getView().findViewById(id).performClick();
        idle();
    }

    /**
     * Doesn't idle; the next click or shown call runs whatever the text change posted.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) shown(activity).getView().findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) shown(activity).getView().findViewById(id)).getText().toString();
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) from "1234" with the text in UCS2. */
    static byte[] deliverPdu(String text) {
        // UTF-16BE takes 2 bytes per character here: "Your code: 0000" has 15 characters, so 30
        // bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The fixed header ends with a single length byte, so a body must stay within 255 bytes,
        // 127 such characters.
        pdu.writeBytes(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08,
                0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00, (byte) body.length});
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }
}
