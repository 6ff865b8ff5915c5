/*
 * Exposes fixed string keys and one column index through static getters, so other code shares the
 * same literals. The values live in private constants and never change at run time, and the column
 * index getter returns 0.
 */
package com.LanriTra.Tools;

public class ConstantsHolder {

    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String NOTIFICATION = "notification";
    private static final String HISTORY = "history";
    private static final String LANGUAGE = "language";
    private static final String APP_ID = "android";
    private static final int COLUMN_ID = 0;

    public static String getLogin() {
        return LOGIN;
    }
    public static String getPassword() {
        return PASSWORD;
    }
    public static String getNotification() {
        return NOTIFICATION;
    }
    public static String getHistory() {
        return HISTORY;
    }
    public static String getLanguage() {
        return LANGUAGE;
    }
    public static String getAppId() {
        return APP_ID;
    }
    public static int getCOLUMN_ID() { return COLUMN_ID; }
}
