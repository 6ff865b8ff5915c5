package com.LanriTra.Tools;

import android.util.Log;

import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.GeoObject;
import com.LanriTra.Models.GeoStreet;
import com.LanriTra.Models.House;
import com.LanriTra.Models.Order;
import com.LanriTra.Models.User;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that parse server JSON into model objects and serialize models back into JSON.
 */
public class JsonWorker {
    private static final String TAG = "JsonWorker";

    public static String getErrorMessage(String jsonString) throws JSONException {
        // Text that is not valid JSON throws JSONException; a missing "Message" key gives an empty
        // string.
        JSONObject jsonData = new JSONObject(jsonString);
        return jsonData.optString("Message", "");
    }

    public static int getErrorCode(String jsonString) throws JSONException {
        // A missing or non-numeric "Id" gives 0.
        JSONObject jsonData = new JSONObject(jsonString);
        return jsonData.optInt("Id",0);
    }

    /**
     * {@link GeoStreet} and {@link GeoObject}s union
     *
     * @param jsonData
     * @return empty ({@code size() == 0}) {@code ArrayList<GeoData>} if response doesn't contain any info
     * @throws JSONException
     */
    public static ArrayList<GeoData> getGeoData(JSONObject jsonData) throws JSONException {
        // Streets are added before objects, so the result is never interleaved by type.
        ArrayList<GeoData> geoDatas = new ArrayList<>();
        geoDatas.addAll(getGeoStreets(jsonData));
        geoDatas.addAll(getGeoObjects(jsonData));
        return geoDatas;
    }

    public static ArrayList<GeoStreet> getGeoStreets(JSONObject jsonResponse) throws JSONException {
        ArrayList<GeoStreet> streets = new ArrayList<>();
        try {
            // A missing "geo_streets" or "geo_street" key throws JSONException, which is not
            // caught here and reaches the caller.
            JSONArray jsonStreets = jsonResponse.getJSONObject("geo_streets").getJSONArray("geo_street");
            int length = jsonStreets.length();
            for (int i = 0; i < length; i++) {
                // optJSONObject gives null for a non-object entry, which is skipped.
                JSONObject jsonStreet = jsonStreets.optJSONObject(i);
                if (jsonStreet != null) streets.add(getGeoStreet(jsonStreet));
            }
        } catch (NullPointerException e) {
        }
        return streets;
    }

    /**
     * Creates GeoStreet object with provided information.
     *
     * @param jsonStreet - json GeoStreet object.
     * @return created GeoStreet object.
     * @throws JSONException id error occurred during reading info from JSON object
     */
    public static GeoStreet getGeoStreet(JSONObject jsonStreet) throws JSONException {
        // "name", "old_name" and "locale" are required, and any one missing throws JSONException.
        // "favoritesName" is optional and defaults to empty.
        String name = jsonStreet.getString("name");
        String oldName = jsonStreet.getString("old_name");
        String favoritesName = jsonStreet.optString("favoritesName", "");
        String locale = jsonStreet.getString("locale");

        ArrayList<House> houses = getHouses(jsonStreet.optJSONArray("houses"));

        GeoStreet geoStreet = new GeoStreet(name, oldName, locale, houses);
        geoStreet.setFavoritesName(favoritesName);

        return geoStreet;
    }

    public static ArrayList<GeoObject> getGeoObjects(JSONObject jsonResponse) throws JSONException {
        ArrayList<GeoObject> geoObjects = new ArrayList<>();
        try {
            // A missing key throws JSONException to the caller. A non-object entry is skipped.
            JSONArray jsonGeoObjects = jsonResponse.getJSONObject("geo_objects").getJSONArray("geo_object");
            int length = jsonGeoObjects.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonGeoObjects.optJSONObject(i);
                if (jsonObject != null) geoObjects.add(getGeoObject(jsonObject));
            }
        } catch (NullPointerException e) {
        }
        return geoObjects;
    }

    /**
     * Creates GeoObject object with provided information.
     *
     * @param jsonObject - json GeoObject object.
     * @return created GeoObject object.
     * @throws JSONException id error occurred during reading info from JSON object
     */
    public static GeoObject getGeoObject(JSONObject jsonObject) throws JSONException {
        // "name", "lat", "lng" and "locale" are required, and coordinates are read as strings.
        // "favoritesName" is optional.
        String name = jsonObject.getString("name");
        String favoritesName = jsonObject.optString("favoritesName", "");
        String lat = jsonObject.getString("lat");
        String lng = jsonObject.getString("lng");
        String locale = jsonObject.getString("locale");

        GeoObject geoObject = new GeoObject(name, locale, lat, lng);
        geoObject.setFavoritesName(favoritesName);

        return geoObject;
    }

    /**
     * Updates provided order with information.
     *
     * @param orderInfo - json order information received from server.
     * @return updated {@link Order} object.
     * @throws JSONException id error occurred during reading info from JSON object
     */
    public static Order updateOrderAfterCalculate(Order order, JSONObject orderInfo) throws JSONException {
        // Mutates and returns the same order. "dispatching_order_uid", "order_cost" and "currency"
        // are required, while "discount_trip" defaults to false.
        order.setOrderId(orderInfo.getString("dispatching_order_uid"));
        order.setOrderCost(orderInfo.getString("order_cost"));
        order.setCurrency(orderInfo.getString("currency"));
        order.setDiscountTrip(orderInfo.optBoolean("discount_trip", false));
        return order;
    }

    /**
     * Updates provided order with information.
     *
     * @param response - json order information received from server.
     * @return updated {@link Order} object.
     * @throws JSONException id error occurred during reading info from JSON object
     */
    public static Order updateOrderAfterCreate(Order order, JSONObject response) throws JSONException {
        // The id returned by creation replaces the order's previous id. Both timeouts are required
        // integers.
        order.setOrderId(response.getString("dispatching_order_uid"));
        order.setFindCarTimeout(response.getInt("find_car_timeout"));
        order.setFindCarDelay(response.getInt("find_car_delay"));
        return order;
    }


    /**
     * Updates exists in DB orderList information.
     *
     * @param ordersList - local orderList list which has to be updated.
     * @param response   - json order information received from server.
     * @return ordersList updated {@link Order} object.
     * @throws JSONException id error occurred during reading info from JSON object
     */
    public static ArrayList<Order> updateAfterClientHistoryGet(ArrayList<Order> ordersList, JSONArray response) throws JSONException {

        // Only orders already in ordersList are updated; response entries with no matching local
        // order are ignored. Local orders missing from the response are left unchanged.
        int length = response.length();

        for (int i = 0; i < length; i++) {
            // Each entry must be a JSON object, or the cast throws ClassCastException.
            JSONObject orderData = (JSONObject) response.get(i);

            // Dashes are stripped before matching, so a local order matches only if its stored id
            // has no dashes. For example, "ab-12" matches a local id "ab12".
            String orderId = orderData.optString("dispatching_order_uid", "").replace("-", "");

            Order order = findOrderInList(orderId, ordersList);
            if (order != null) {

                String requiredTime = orderData.optString("required_time", "");
                // org.json returns a JSON null from optString as the text "null", so it is turned
                // into an empty time here.
                if ("null".equals(requiredTime)) {
                    requiredTime = "";
                }

                order.setExecutionStatus(orderData.optString("execution_status", ""));
                order.setRequired_time(requiredTime);
            }

        }
        return ordersList;

    }

    /**
     * Updates provided order with information.
     *
     * @param orderInfo - json order information received from server.
     * @param order     - local order which has to be updated.
     * @return updated {@link Order} object.
     */
    public static Order updateAfterReceiveOrderInfo(Order order, JSONObject orderInfo) {
        String driverPhone = orderInfo.optString("driver_phone", "");
        String pickUpTime = orderInfo.optString("required_time", "");
        String cancelComment = orderInfo.optString("cancel_reason_comment", "");

        // A JSON null arrives as the text "null" and is stored as an empty pick-up time.
        if ("null".equals(pickUpTime)) {
            pickUpTime = "";
        }

        driverPhone = prepareDriverPhone(driverPhone);

        order.setOrderCost(orderInfo.optString("order_cost", ""));
        order.setCurrency(orderInfo.optString("currency", ""));
        order.setOrderCarInfo(orderInfo.optString("order_car_info", ""));
        order.setDriverPhone(driverPhone);
        order.setPickUpTime(pickUpTime);
        // A missing close_reason becomes -2. Codes 0, 8 and 9 mark the order Executed, and 1–4, 6
        // and 7 mark it Canceled. Any other code, including 5 and -2, leaves the execution status
        // as it was.
        order.setCloseReason(orderInfo.optInt("close_reason", Order.CLOSE_REASON_NO_DATA));
        if (order.getCloseReason() == Order.CLOSE_REASON_EXECUTED
                || order.getCloseReason() == Order.CLOSE_REASON_SOZ_EXECUTED
                || order.getCloseReason() == Order.CLOSE_REASON_SOZ_EXECUTED2){
            order.setExecutionStatus("Executed");
        } else if (order.getCloseReason() == Order.CLOSE_REASON_CLIENT_DECLINE
                || order.getCloseReason() == Order.CLOSE_REASON_DRIVER_DECLINE
                || order.getCloseReason() == Order.CLOSE_REASON_DISPETCHER_DECLINE
                || order.getCloseReason() == Order.CLOSE_REASON_NO_CAR
                || order.getCloseReason() == Order.CLOSE_REASON_CLIENT_CANCELED_BY_TARIF
                || order.getCloseReason() == Order.CLOSE_REASON_CLIENT_CANCELED_BY_TIME){
            order.setExecutionStatus("Canceled");
        }
        order.setCancelReasonComment(cancelComment);
        order.setIsArchive(orderInfo.optBoolean("order_is_archive", false));
        return order;

    }

    /**
     * Creates User object with provided information.
     *
     * @param jsonUser - json User object.
     * @return created User.
     */
    public static User getUserFromJson(JSONObject jsonUser) {

        // Missing keys give empty strings, not null.
        String phoneNumber = jsonUser.optString("user_phone");
        String firstName = jsonUser.optString("user_first_name");

        return new User(firstName, phoneNumber);
    }

    /**
     * Serialize {@link GeoData} to json object.
     */
    public static JSONObject getGeoDataAsJson(GeoData geoData) throws JSONException {
        // Anything that is not a GeoStreet is cast to GeoObject, so any other GeoData subtype
        // throws ClassCastException.
        boolean isStreet = geoData instanceof GeoStreet;
        JSONObject jsonGeoData = new JSONObject();
        // The "isStreet" flag is what getSingleGeoData reads to pick the parser, so the two
        // methods must keep this shape in step.
        jsonGeoData.put("isStreet", isStreet);
        if (isStreet) {
            jsonGeoData.put("data", getGeoStreetAsJson((GeoStreet) geoData));
        } else {
            jsonGeoData.put("data", getGeoObjectAsJson((GeoObject) geoData));
        }
        return jsonGeoData;
    }

    /**
     * Serialize route points to json array, stopping at the first null point.
     */
    public static JSONArray getRouteAsJson(ArrayList<GeoData> route) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // Serialization stops at the first null, and later points are dropped. For example, [A,
        // null, B] becomes [A].
        for (int i = 0, length = route.size(); (i < length) && route.get(i) != null; ++i) {
            jsonArray.put(getGeoDataAsJson(route.get(i)));
        }
        return jsonArray;
    }

    public static ArrayList<GeoData> getRouteFromJsonArray(JSONArray jsonRoute) throws JSONException {
        ArrayList<GeoData> route = new ArrayList<>();
        for (int i = 0, length = jsonRoute.length(); i < length; ++i) {
            // Every element must be an object in the form written by getGeoDataAsJson.
            JSONObject point = jsonRoute.getJSONObject(i);
            route.add(getSingleGeoData(point));
        }
        return route;
    }

    public static String getGeoDataListAsString(ArrayList<GeoData> favorites) throws JSONException {
        JSONObject jsonFavorites = new JSONObject();
        // Writes the same "geo_streets"/"geo_street" and "geo_objects"/"geo_object" nesting that
        // getGeoData reads. Items that are neither streets nor objects are dropped, and after a
        // round trip all streets come before all objects.
        jsonFavorites.put("geo_streets", new JSONObject().put("geo_street", getStreetsAsJsonArray(favorites)));
        jsonFavorites.put("geo_objects", new JSONObject().put("geo_object", getObjectsAsJsonArray(favorites)));
        return jsonFavorites.toString();
    }

    public static GeoData getSingleGeoData(JSONObject jsonGeoData) throws JSONException {
        GeoData geoData;
        // A missing "isStreet" or "data" key throws JSONException.
        if (jsonGeoData.getBoolean("isStreet")) {
            geoData = getGeoStreet((JSONObject) jsonGeoData.get("data"));
        } else {
            geoData = getGeoObject((JSONObject) jsonGeoData.get("data"));
        }
        return geoData;
    }

    /**
     * Creates {@code ArrayList<House>} object from json to represent info about houses.
     *
     * @param jsonHouses - json array which contains info about houses.
     * @return {@code ArrayList<House>} of houses.
     * @throws JSONException id error occurred during reading info from JSON object
     */
    private static ArrayList<House> getHouses(JSONArray jsonHouses) throws JSONException {

        // Entries that are not JSON objects are skipped, and a street without houses has none.

        ArrayList<House> houses = new ArrayList<>();

        int length = jsonHouses == null ? 0 : jsonHouses.length();
        for (int i = 0; i < length; i++) {
            // optJSONObject gives null for non-object entries, and the check skips them.
            JSONObject house = jsonHouses.optJSONObject(i);
            if (house != null) {
                houses.add(getHouse(house));
            }
        }
        return houses;
    }

    /**
     * Creates house object from json house number and coordinates.
     *
     * @param jsonHouse - json object that contains information about the house.
     * @return created {@link House} object.
     * @throws JSONException - if a required field is missing.
     */
    private static House getHouse(JSONObject jsonHouse) throws JSONException {
        // All three fields are required, and any missing one throws JSONException.
        String houseNumber = jsonHouse.getString("house");
        String lat = jsonHouse.getString("lat");
        String lng = jsonHouse.getString("lng");

        return new House(houseNumber, lat, lng);
    }

    /**
     * Creates {@code JSONObject} from {@link GeoStreet} object.
     *
     * @param geoStreet object to serialize.
     * @return{@code JSONObject} with the same parameters as @{code geoStreet}.
     * @throws JSONException - if error occurred during creation of jsonHouse for each house in list.
     */
    private static JSONObject getGeoStreetAsJson(GeoStreet geoStreet) throws JSONException {
        JSONObject jsonGeoStreet = new JSONObject();
        jsonGeoStreet.put("name", geoStreet.getName());
        jsonGeoStreet.put("old_name", geoStreet.getOldName());
        jsonGeoStreet.put("favoritesName", geoStreet.getFavoritesName());
        jsonGeoStreet.put("locale", geoStreet.getLocale());
        jsonGeoStreet.put("houses", getHousesAsJsonArray(geoStreet.getHouses()));
        return jsonGeoStreet;
    }

    private static JSONArray getHousesAsJsonArray(ArrayList<House> houses) throws JSONException {
        JSONArray jsonHouses = new JSONArray();
        int housesAmount = houses.size();
        for (int i = 0; i < housesAmount; ++i) {
            jsonHouses.put(getHouseAsJson(houses.get(i)));
        }
        return jsonHouses;
    }

    /**
     * Creates jsonHouse from @{code house}.
     */
    private static JSONObject getHouseAsJson(House house) throws JSONException {
        JSONObject jsonHouse = new JSONObject();
        jsonHouse.put("house", house.getHouseNumber());
        jsonHouse.put("lat", house.getCoordinates().getLat());
        jsonHouse.put("lng", house.getCoordinates().getLng());
        return jsonHouse;
    }

    /**
     * Creates {@code JSONObject} from {@link GeoObject} object.
     *
     * @param geoObject object to serialize.
     * @return{@code JSONObject} with the same parameters as @{code geoObject}.
     * @throws JSONException - if error occurred at JSONObqect creation.
     */
    private static JSONObject getGeoObjectAsJson(GeoObject geoObject) throws JSONException {
        JSONObject jsonGeoObject = new JSONObject();
        jsonGeoObject.put("name", geoObject.getName());
        jsonGeoObject.put("favoritesName", geoObject.getFavoritesName());
        jsonGeoObject.put("lat", geoObject.getCoordinates().getLat());
        jsonGeoObject.put("lng", geoObject.getCoordinates().getLng());
        jsonGeoObject.put("locale", geoObject.getLocale());
        return jsonGeoObject;
    }

    /**
     * Retrieves streets form the list and serialize them into {@code JsonArray}
     */
    private static JSONArray getStreetsAsJsonArray(ArrayList<GeoData> favorites) throws JSONException {
        JSONArray geoStreets = new JSONArray();
        int favoritesAmount = favorites.size();
        for (int i = 0; i < favoritesAmount; i++) {
            GeoData geoData = favorites.get(i);
            if (geoData instanceof GeoStreet) {
                geoStreets.put(getGeoStreetAsJson((GeoStreet) geoData));
            }
        }
        return geoStreets;
    }

    /**
     * Retrieves objects form the list and serialize them into {@code JsonArray}
     */
    private static JSONArray getObjectsAsJsonArray(ArrayList<GeoData> favorites) throws JSONException {
        JSONArray geoObjects = new JSONArray();
        int favoritesAmount = favorites.size();
        for (int i = 0; i < favoritesAmount; i++) {
            GeoData geoData = favorites.get(i);
            if (geoData instanceof GeoObject) {
                geoObjects.put(getGeoObjectAsJson((GeoObject) geoData));
            }
        }
        return geoObjects;
    }

    private static Order findOrderInList(String orderId, ArrayList<Order> ordersList) {
        Iterator<Order> iterator = ordersList.iterator();
        while (iterator.hasNext()) {
            Order currentOrder = iterator.next();
            // Uses the first order whose id equals orderId, or null if there is none.
            if (orderId.equals(currentOrder.getOrderId())) {
                return currentOrder;
            }
        }

        return null;
    }

    /**
     * Excludes any characters except numbers in the driver_mobile returned from server.
     * Adds country code if required.
     * Gets local number start with 0.
     * Return empty string, if string is wrong.
     * Just to make sure that dialer works correctly.
     *
     * @param serverDriverPhone - phone number from server response
     * @return corrected phone number.
     */
    private static String prepareDriverPhone(String serverDriverPhone) {
        // Strips every non-digit, so "+38 (050) 123" becomes "38050123".
        String driverPhone = serverDriverPhone.replaceAll("\\D", "");
        // Digits already starting with "38" are kept as they are. A number starting with "0" gets
        // "38" in front, so "0501234567" becomes "380501234567". Any other non-empty number is
        // replaced by an empty string.
        if ((!driverPhone.equals("")) && (!driverPhone.startsWith("38"))) {
            if (driverPhone.startsWith("0")) {
                driverPhone = "38" + driverPhone;
            } else {
                Log.e(TAG, "Server return wrong driver phone format: " + serverDriverPhone);
                driverPhone = "";
            }
        }
        return driverPhone;
    }
}
