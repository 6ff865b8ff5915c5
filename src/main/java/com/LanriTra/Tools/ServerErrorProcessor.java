/*
 * Turns negative numeric error codes from the server into short toasts with centered text. A
 * static map, built once at class load, links each known code to a string resource. processError
 * looks up a code, shows its message and returns true, or returns false for codes not in the map
 * so the caller can handle them itself. showToast is also called directly for messages not tied to
 * a server code, such as the no-network toast.
 */
package com.LanriTra.Tools;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.R;

import java.util.HashMap;

public class ServerErrorProcessor {

    private static final String TAG = "ServerErrorProcessor";

    // Errors from server
    private static final int UNKNOWN_ERROR = 0;
    /**
     * UNKNOWN_ERROR (0) and WRONG_REQUESTS_PARAMS (-10) have no entry in the map, so processError
     * returns false for them and shows nothing.
     */
    private static final int LOGIN_ERROR = -2;
    private static final int NO_SUCH_USER = -3;
    private static final int MANY_USERS_MACH_THIS_PHONE = -4;
    private static final int TOO_MANY_REQUESTS = -5;
    private static final int WRONG_REQUESTS_PARAMS = -10;
    private static final int OPERATION_FORBIDDEN = -31;
    private static final int ALREADY_REGISTERED = -32;
    private static final int TOO_MANY_CODE_REQUESTS = -33;
    private static final int WRONG_PHONE_FORMAT = -34;
    private static final int WRONG_CODE = -35;
    private static final int EMPTY_PASSWORD = -36;
    private static final int PASSWORDS_DOESNT_MATCH = -37;
    private static final int TOO_SHORT_OR_LONG_PASSWORD = -38;
    private static final int ALREADY_VERIFIED = -42;


    private static HashMap<Integer, Integer> errorsMap = fillErrorsMap();

    /**
     * The context is captured once when the class loads, so AppDelegate must already hold a
     * context the first time this class is used.
     */
    private static Context context = AppDelegate.getContext();

    /**
     * Check, if errorCode "know" by ServerErrorProcessor, and if true, show Toast
     * @param errorCode
     * @return true, if errorCode parsed, else - false
     */
    public static boolean processError(int errorCode, String tag) {
        boolean status;
        Integer errorCodeMessageId;
        // For example, -35 finds the wrong-code message, shows it and returns true, while -10 is
        // absent and returns false with no toast.
        if(errorsMap.keySet().contains(errorCode)) {
            errorCodeMessageId = errorsMap.get(Integer.valueOf(errorCode));
            showToast(errorCodeMessageId.intValue());
            status = true;
        } else {
            status = false;
        }
        return status;
    }

    public static int getLoginError() {
        return LOGIN_ERROR;
    }

    public static void showToast(int resId) {
        Toast popUp = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        setGravityCenter(popUp).show();
    }

    private static HashMap<Integer, Integer> fillErrorsMap() {
        HashMap<Integer, Integer> errorMap = new HashMap<Integer, Integer>();
        errorMap.put(Integer.valueOf(LOGIN_ERROR), R.string._wrong_login_or_password);
        errorMap.put(Integer.valueOf(NO_SUCH_USER), R.string._user_not_found);
        // Codes -3 and -4 share one message, so the user sees the same text for either code.
        errorMap.put(Integer.valueOf(MANY_USERS_MACH_THIS_PHONE), R.string._user_not_found);
        errorMap.put(Integer.valueOf(TOO_MANY_REQUESTS), R.string._too_many_requests);
        errorMap.put(Integer.valueOf(OPERATION_FORBIDDEN), R.string._operation_forbidden);
        errorMap.put(Integer.valueOf(ALREADY_REGISTERED), R.string._user_already_registered);
        errorMap.put(Integer.valueOf(TOO_MANY_CODE_REQUESTS), R.string._too_many_code_requests);
        errorMap.put(Integer.valueOf(WRONG_PHONE_FORMAT), R.string._wrong_phone_format);
        errorMap.put(Integer.valueOf(WRONG_CODE), R.string._wrong_verification_code);
        errorMap.put(Integer.valueOf(EMPTY_PASSWORD), R.string._enter_password);
        errorMap.put(Integer.valueOf(PASSWORDS_DOESNT_MATCH), R.string._passwords_must_be_equals);
        errorMap.put(Integer.valueOf(TOO_SHORT_OR_LONG_PASSWORD), R.string._too_short_or_too_long_password);
        errorMap.put(Integer.valueOf(ALREADY_VERIFIED), R.string._phone_already_verified);

        return errorMap;
    }

    private static Toast setGravityCenter(Toast toast) {
        // Looks up the toast's standard message view to center its text. If that view is not
        // found, the toast is shown with its default alignment.
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        if( v != null ) { v.setGravity(Gravity.CENTER); }
        return toast;
    }
}
