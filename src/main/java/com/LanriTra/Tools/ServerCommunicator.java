/*
 * Builds HTTP requests for the account, approvedPhones, geodata, weborders, clients and time
 * resources and hands each one to the shared ApiCommunicator instance. Each request carries a
 * resource, a path, optional query parameters, optional headers, an optional body and a string
 * tag. The tag travels with the request so that the ApiCommunicatorReceiver can tell which call a
 * response belongs to, and the public getters expose the same tag constants for that comparison.
 * The geodata, weborders, clients and time calls attach a Basic Authorization header built from
 * the login and password values stored in shared preferences, so those values should be saved
 * before these calls are made. Order requests flatten an Order into a body map with
 * fillOrderBodyParams, and pricing and creation also add the vehicle and extra options with
 * fillOrderOptionsParams.
 */
package com.LanriTra.Tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.GeoStreet;
import com.LanriTra.Models.Order;
import com.LanriTra.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunicator {

    /**
     * Name of the header that carries the Basic credentials. The no-argument
     * getAuthorizationHeader() overload also returns it.
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String TAG = "ServerCommunicator";
    /**
     * REQUEST_CODE_TAG is shared by all three send-confirm-code calls, so a receiver cannot tell
     * those three apart by tag alone.
     */
    private static final String REQUEST_CODE_TAG = "request confirmation code";
    private static final String APPROVE_PHONE_TAG = "approve phone";
    private static final String REGISTRATION_TAG = "registration";
    private static final String LOGIN_TAG = "login";
    private static final String GEODATA_SEARCH_TAG = "streets search";
    private static final String COORDINATES_SEARCH_TAG = "coordinates search";
    private static final String REQUEST_USER_PROFILE_TAG = "request user profile";
    private static final String ORDER_CALCULATION_TAG = "order calculation";
    private static final String ORDER_CALCULATION_NO_OPTIONS_TAG = "order calculation no options";
    private static final String ORDER_CREATION_TAG = "order creation";
    private static final String REQUEST_USER_HISTORY_TAG = "request user history";
    private static final String REQUEST_ORDER_INFO_TAG = "request order info";
    private static final String CANCEL_ORDER_REQUEST_TAG = "cancel order request tag";
    private static final String CHECK_CODE_TAG = "code check";
    private static final String RESTORE_PASSWORD_TAG = "restore password";
    private static final String SERVER_TIME_TAG = "server_time";
    /**
     * Sent as the "r" query parameter by searchGeoDataByCoordinates. It is kept as a string
     * because query parameter maps hold only strings.
     */
    private static final String GEODATA_SEARCH_RADIUS = "300";

    /**
     * Returns true when the active network is connected or connecting, and false when there is no
     * active network at all (getActiveNetworkInfo returned null). It uses the application context
     * from AppDelegate, so it can be called without an Activity.
     */
    public static boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) AppDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Makes the same check as isOnline and also shows the no-network toast when offline, so a
     * caller can guard a request with one call and simply return on false.
     */
    public static boolean isOnlineCheck() {
        boolean status = isOnline();
        if(!status) {
            ServerErrorProcessor.showToast(R.string._no_network);
        }
        return status;
    }

    /**
     * Requests a confirmation code through the approvedPhones resource. Unlike the account calls,
     * it sends explicit JSON Accept and Content-Type headers, and it sends no Authorization
     * header.
     */
    public static void requestConfirmationCodeSkippingRegistration(ApiCommunicatorReceiver receiver,
                                                                   Map<String, String> bodyParams) {
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Accept", "application/json");
        headerParams.put("Content-Type", "application/json; charset=utf-8");
        ApiCommunicator.sharedInstance().receivePost(receiver, "approvedPhones", "sendConfirmCode",
                null, headerParams, bodyParams, REQUEST_CODE_TAG);
    }

    /**
     * Posts the body to the root path of approvedPhones (empty path) with the same JSON headers as
     * the code request, and reports under APPROVE_PHONE_TAG.
     */
    public static void approvePhone(ApiCommunicatorReceiver receiver, Map<String, String> bodyParams) {
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Accept", "application/json");
        headerParams.put("Content-Type", "application/json; charset=utf-8");
        ApiCommunicator.sharedInstance().receivePost(receiver, "approvedPhones", "",
                null, headerParams, bodyParams, APPROVE_PHONE_TAG);
    }

    /**
     * The account calls pass null for both query parameters and headers, so the body map is their
     * only input and no credentials header is sent.
     */
    public static void requestConfirmationCodeRegistration(ApiCommunicatorReceiver receiver,
                                                           Map<String, String> bodyParams) {
        ApiCommunicator.sharedInstance().receivePost(receiver, "account", "register/sendConfirmCode",
                null, null, bodyParams, REQUEST_CODE_TAG);
    }

    public static void registerPhone(ApiCommunicatorReceiver receiver, Map<String, String> bodyParams) {
        ApiCommunicator.sharedInstance().receivePost(receiver, "account", "register", null, null,
                bodyParams, REGISTRATION_TAG);
    }

    /**
     * Posts to the root path of the account resource and reports under LOGIN_TAG. The stored
     * credentials are not attached here.
     */
    public static void login(ApiCommunicatorReceiver receiver, Map<String, String> bodyParams) {
        ApiCommunicator.sharedInstance().receivePost(receiver, "account", "", null, null,
                bodyParams, LOGIN_TAG);
    }

    /**
     * The restore flow has three steps: request a code here, check it under CHECK_CODE_TAG, then
     * post the new password to "restore".
     */
    public static void requestConfirmationCodeRestorePass(ApiCommunicatorReceiver receiver,
                                                           Map<String, String> bodyParams) {
        ApiCommunicator.sharedInstance().receivePost(receiver, "account", "restore/sendConfirmCode",
                null, null , bodyParams, REQUEST_CODE_TAG);
    }

    public static void restorePassCheckCode(ApiCommunicatorReceiver receiver,
                                            Map<String, String> bodyParams) {
        ApiCommunicator.sharedInstance().receivePost(receiver, "account", "restore/checkConfirmCode",
                null, null, bodyParams, CHECK_CODE_TAG);
    }

    public static void restorePassword(ApiCommunicatorReceiver receiver, Map<String, String> bodyParams) {
        ApiCommunicator.sharedInstance().receivePost(receiver, "account", "restore", null, null,
                bodyParams, RESTORE_PASSWORD_TAG);
    }

    /**
     * Writes fixed search options into the caller's own paramValues map before sending. The map
     * must therefore be mutable, it keeps these entries afterwards, and any "limit" the caller set
     * is overwritten with 100.
     */
    public static void searchGeoData(ApiCommunicatorReceiver receiver, Map<String, String> paramValues) {
        Map<String, String> headerParams = new HashMap<String, String>();
        // Reads the value stored under the key from ConstantsHolder.getPassword() and falls back
        // to an empty string when nothing is stored. The header is still built in that case.
        String hashedPassword = AppDelegate.getSharedPreferences().getString(ConstantsHolder.getPassword(), "");
        paramValues.put("transliteration", "true");
        paramValues.put("qwertySwitcher", "true");
        paramValues.put("limit", "100");
        headerParams.put(AUTHORIZATION_HEADER,
                getAuthorizationHeader(hashedPassword));
        ApiCommunicator.sharedInstance().receiveGet(receiver, "geodata", "search", paramValues,
                headerParams, GEODATA_SEARCH_TAG);
    }

    /**
     * Uses the same endpoint as searchGeoData but adds a radius and uses a different tag, so a
     * receiver can tell a coordinate lookup from a text search. The caller supplies the
     * coordinates in paramValues, and this method also mutates that map.
     */
    public static void searchGeoDataByCoordinates(ApiCommunicatorReceiver receiver,
                                                  Map<String, String> paramValues) {
        Map<String, String> headerParams = new HashMap<String, String>();
        String hashedPassword = AppDelegate.getSharedPreferences().getString(ConstantsHolder.getPassword(), "");
        paramValues.put("r", GEODATA_SEARCH_RADIUS);
        headerParams.put(AUTHORIZATION_HEADER,
                getAuthorizationHeader(hashedPassword));
        ApiCommunicator.sharedInstance().receiveGet(receiver, "geodata", "search", paramValues,
                headerParams, COORDINATES_SEARCH_TAG);
    }

    /**
     * Prices an order with its options. The body is built before anything is sent, so a route with
     * fewer than two entries makes fillOrderBodyParams throw IllegalArgumentException and no
     * request is posted.
     */
    public static void getOrderCost(ApiCommunicatorReceiver receiver, Order order) {
        Map<String, String> headerParams = new HashMap<String, String>();
        Map<String, Object> bodyParams = new HashMap<String, Object>();
        headerParams.put(AUTHORIZATION_HEADER, getAuthorizationHeader(AppDelegate.getSharedPreferences().
                getString(ConstantsHolder.getPassword(), "")));
        // The order, history and order-info calls also send the app id header. The profile, cancel
        // and time calls do not send it.
        headerParams.put("X-WO-API-APP-ID", ConstantsHolder.getAppId());
        fillOrderBodyParams(bodyParams, order);
        fillOrderOptionsParams(bodyParams, order);
        ApiCommunicator.sharedInstance().receivePost(receiver, "weborders", "cost",
                null, headerParams, bodyParams, ORDER_CALCULATION_TAG);
    }

    /**
     * Identical to getOrderCost except that fillOrderOptionsParams is skipped and the response
     * comes back under its own tag.
     */
    public static void getOrderCostWithoutOptions(ApiCommunicatorReceiver receiver, Order order) {
        Map<String, String> headerParams = new HashMap<String, String>();
        Map<String, Object> bodyParams = new HashMap<String, Object>();
        headerParams.put(AUTHORIZATION_HEADER, getAuthorizationHeader(AppDelegate.getSharedPreferences().
                getString(ConstantsHolder.getPassword(), "")));
        headerParams.put("X-WO-API-APP-ID", ConstantsHolder.getAppId());
        fillOrderBodyParams(bodyParams, order);
        ApiCommunicator.sharedInstance().receivePost(receiver, "weborders", "cost",
                null, headerParams, bodyParams, ORDER_CALCULATION_NO_OPTIONS_TAG);
    }

    /**
     * Posts to the root path of weborders with the same body as getOrderCost, so the created order
     * carries the same fields and options that were priced.
     */
    public static void createOrder(ApiCommunicatorReceiver receiver, Order order) {
        Map<String, String> headerParams = new HashMap<String, String>();
        Map<String, Object> bodyParams = new HashMap<String, Object>();
        headerParams.put(AUTHORIZATION_HEADER, getAuthorizationHeader(AppDelegate.getSharedPreferences().
                getString(ConstantsHolder.getPassword(), "")));
        headerParams.put("X-WO-API-APP-ID", ConstantsHolder.getAppId());
        fillOrderBodyParams(bodyParams, order);
        fillOrderOptionsParams(bodyParams, order);
        ApiCommunicator.sharedInstance().receivePost(receiver, "weborders", "",
                null, headerParams, bodyParams, ORDER_CREATION_TAG);
    }

    public static void getClientOrderHistory(ApiCommunicatorReceiver receiver) {
        Map<String, String> paramValues = new HashMap<String, String>();
        Map<String, String> headerParams = new HashMap<String, String>();
        String password = AppDelegate.getSharedPreferences().getString(ConstantsHolder.getPassword(), "");
        paramValues.put("executionStatus", "*");
        headerParams.put(AUTHORIZATION_HEADER, getAuthorizationHeader(password));
        headerParams.put("X-WO-API-APP-ID", ConstantsHolder.getAppId());
        ApiCommunicator.sharedInstance().receiveGet(receiver, "clients", "ordershistory", paramValues,
                headerParams, REQUEST_USER_HISTORY_TAG);
    }

    public static void getOrderInfo(ApiCommunicatorReceiver receiver, String orderID) {
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put(AUTHORIZATION_HEADER, getAuthorizationHeader(AppDelegate.getSharedPreferences().
                getString(ConstantsHolder.getPassword(), "")));
        headerParams.put("X-WO-API-APP-ID", ConstantsHolder.getAppId());
        // The order id itself is used as the path under weborders.
        ApiCommunicator.sharedInstance().receiveGet(receiver, "weborders", orderID,
                null, headerParams, REQUEST_ORDER_INFO_TAG);
    }

    public static void getUserProfile(ApiCommunicatorReceiver receiver) {
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put(AUTHORIZATION_HEADER, getAuthorizationHeader(AppDelegate.getSharedPreferences().
                getString(ConstantsHolder.getPassword(), "")));
        ApiCommunicator.sharedInstance().receiveGet(receiver, "clients", "profile",
                null, headerParams, REQUEST_USER_PROFILE_TAG);
    }

    /**
     * Cancels the order with a PUT to weborders/cancel/<orderId>, with no body and no query
     * parameters.
     */
    public static void cancelOrder(ApiCommunicatorReceiver receiver, String orderId) {
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put(AUTHORIZATION_HEADER, getAuthorizationHeader(AppDelegate.getSharedPreferences().
                getString(ConstantsHolder.getPassword(), "")));
        ApiCommunicator.sharedInstance().receivePut(receiver, "weborders", "cancel/" + orderId,
                null, headerParams, CANCEL_ORDER_REQUEST_TAG);
    }

    public static void getServerTime(ApiCommunicatorReceiver receiver) {
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put(AUTHORIZATION_HEADER, getAuthorizationHeader(AppDelegate.getSharedPreferences().
                getString(ConstantsHolder.getPassword(), "")));
        ApiCommunicator.sharedInstance().receiveGet(receiver, "time", "",
                null, headerParams, SERVER_TIME_TAG);
    }

    // ---------------------------------------------- PRIVATE METHODS --------------------------------------------------

    private static void fillOrderBodyParams(Map<String, Object> bodyParams, Order order) {
        // Name, phone, subcard and taxi column id are always put. Required time, comment and
        // entrance are left out when they equal the empty string.
        bodyParams.put("user_full_name", order.getUserFullname());
        bodyParams.put("user_phone", order.getUserPhone());
        // The reservation flag is sent as the string "true" or "false", not as a JSON boolean.
        bodyParams.put("reservation", Boolean.toString(order.isReservation()));
        if(!"".equals(order.getRequired_time())) {
            bodyParams.put("required_time", order.getRequired_time());
        }
        if(!"".equals(order.getComment())) {
            bodyParams.put("comment", order.getComment());
        }
        // A false flag is sent only by leaving the key out, so the body never contains
        // "route_undefined": "false".
        if(order.isRouteUndefined()) {
            bodyParams.put("route_undefined", "true");
        }
        // The route must have at least two entries. With one or zero entries the method throws,
        // and the exception leaves the calling method before its receivePost runs.
        if(order.getRoute().size() > 1) {
            bodyParams.put("route", getJsonRepresentationOfRoute(order.getRoute()));
        } else {
            throw new IllegalArgumentException("There is few point on route");
        }
        if(!"".equals(order.getRouteAddressEntrance())) {
            bodyParams.put("route_address_entrance_from", order.getRouteAddressEntrance());
        }
        bodyParams.put("client_sub_card", order.getClientSubcard());
        // Extra cost is sent only when it is positive: 25 becomes "25", while 0 and negative
        // values are left out.
        if(order.getAddCost() > 0) {
            bodyParams.put("add_cost", Integer.toString(order.getAddCost()));
        }
        bodyParams.put("taxiColumnId", order.getTaxiColumnId());
    }

    private static void fillOrderOptionsParams(Map<String, Object> bodyParams, Order order) {
        // Vehicle class is exclusive and only the first true flag in the order minibus, premium,
        // wagon is sent. For example, an order marked both premium and wagon sends only "premium":
        // "true".
        if(order.isMinibus()) {
            bodyParams.put("minibus", "true");
        } else if(order.isPremium()) {
            bodyParams.put("premium", "true");
        } else if(order.isWagon()) {
            bodyParams.put("wagon", "true");
        }
        // The remaining options are independent of each other. Each true flag adds its own key
        // with the string "true".
        if(order.isBaggage()) {
            bodyParams.put("baggage", "true");
        }
        if(order.isAnimal()) {
            bodyParams.put("animal", "true");
        }
        if(order.isConditioner()) {
            bodyParams.put("conditioner", "true");
        }
        if(order.isCourierDelivery()) {
            bodyParams.put("courier_delivery", "true");
        }
        if(order.isTerminal()) {
            bodyParams.put("terminal", "true");
        }
        if(order.isReceipt()) {
            bodyParams.put("receipt", "true");
        }
    }

    /**
     * Converts the route to a JSON array in list order and skips null entries, so [A, null, B]
     * yields two points. The size check in fillOrderBodyParams counts entries before this
     * filtering.
     */
    private static JSONArray getJsonRepresentationOfRoute(ArrayList<GeoData> dataList) {
        int length = dataList.size();
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i < length; i++) {
            if(dataList.get(i) != null) {
                jsonArray.put(getJsonPoint(dataList.get(i)));
            }
        }
        return jsonArray;
    }

    /**
     * Every point has a name. A GeoStreet point also gets the house number of its first house, so
     * a street with an empty house list throws at get(0).
     */
    private static JSONObject getJsonPoint(GeoData routePoint) {
        JSONObject point = new JSONObject();
        try {
            point.put("name", routePoint.getName());
            if(routePoint instanceof GeoStreet) {
                point.put("number", ((GeoStreet)routePoint).getHouses().get(0).getHouseNumber());
            }
        } catch (JSONException e) {
            Log.d(TAG, "Can't add point to route");
            e.printStackTrace();
        }
        return point;
    }

    /**
     * Hashes the password with SHA-512 and returns the 64-byte digest as 128 lowercase hex
     * characters.
     */
    public static String getSHA512(String password) throws NoSuchAlgorithmException{
        MessageDigest md = MessageDigest.getInstance("SHA-512");

        md.update(password.getBytes());

        return convertByteToHex(md.digest());
    }

    /**
     * Builds the HTTP Basic value: "Basic " followed by the Base64 of login:password. The login is
     * read from shared preferences, and the argument is used exactly as given.
     */
    public static String getAuthorizationHeader(String hashedPassword) {
        return "Basic " + convertToBase64(hashedPassword);
    }

    private static String convertToBase64(String password) {
        String res = null;
        // A missing login falls back to an empty string, so the encoded text becomes ":password".
        String login = AppDelegate.getSharedPreferences().getString(ConstantsHolder.getLogin(), "");
        try {
            // NO_WRAP keeps the Base64 output on one line, since a line break inside a header
            // value would split the header.
            res = Base64.encodeToString((login + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);

        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Error while converting string to base64");
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Converts each byte to exactly two hex digits and keeps leading zeros, so the output length
     * is twice the input length.
     */
    private static String convertByteToHex(byte[] data){
        StringBuilder buf = new StringBuilder();
        for(int i = 0; i < data.length; i++) {
            // The & 0xFF step turns a negative byte into the range 0..255. Adding 0x100 then
            // forces three hex digits, so substring(1) keeps exactly two. For example, 0x0A gives
            // 266 = "10a" → "0a", and -1 gives 255 + 256 = 511 = "1ff" → "ff".
            int paddedByte = (data[i] & 0xFF) + 0x100;
            buf.append(Integer.toString(paddedByte, 16).substring(1));
        }
        return buf.toString();
    }

    /**
     * The tag getters let a receiver compare the tag of an incoming response with the tag used
     * when the request was sent.
     */
    public static String getRequestCodeTag() {
        return REQUEST_CODE_TAG;
    }

    public static String getApprovePhoneTag() {
        return APPROVE_PHONE_TAG;
    }

    public static String getRegistrationTag() {
        return REGISTRATION_TAG;
    }

    public static String getCheckCodeTag() {
        return CHECK_CODE_TAG;
    }

    public static String getLoginTag() {
        return LOGIN_TAG;
    }

    public static String getRestorePasswordTag() {
        return RESTORE_PASSWORD_TAG;
    }

    /**
     * Returns the header name, not a header value. The one-argument overload builds the value.
     */
    public static String getAuthorizationHeader() { return AUTHORIZATION_HEADER;}

    public static String getGeodataSearchTag() {
        return GEODATA_SEARCH_TAG;
    }

    public static String getCoordinatesSearchTag() {
        return COORDINATES_SEARCH_TAG;
    }

    public static String getRequestUserProfileTag() {
        return REQUEST_USER_PROFILE_TAG;
    }

    public static String getOrderCalculationTag() {
        return ORDER_CALCULATION_TAG;
    }

    public static String getOrderCalculationNoOptionsTag() {
        return ORDER_CALCULATION_NO_OPTIONS_TAG;
    }

    public static String getOrderCreationTag() {
        return ORDER_CREATION_TAG;
    }

    public static String getRequestUserHistoryTag() {
        return REQUEST_USER_HISTORY_TAG;
    }

    public static String getRequestOrderInfoTag() {
        return REQUEST_ORDER_INFO_TAG;
    }

    public static String getCancelOrderRequestTag() {
        return CANCEL_ORDER_REQUEST_TAG;
    }

    public static String getServerTimeTag() {
        return SERVER_TIME_TAG;
    }
}
