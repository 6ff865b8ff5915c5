/*
 * Holds process-wide app state and is the single access point for stored addresses, orders and a
 * server clock offset. create must run once, before anything else, because every preference method
 * reads the static context it stores, and a second call throws. Addresses and favorites pass
 * through JsonWorker into one private SharedPreferences file. Order reads and writes go through
 * the shared DBWorker, and getPendingOrders and getHistoryOrders split its full list by execution
 * status. The current user and the active and pending-open flags are instance fields on the
 * singleton returned by getInstance.
 */
package com.LanriTra.Tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.LanriTra.DBWorker;
import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.Order;
import com.LanriTra.Models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

//Singleton for App Life Cycle
public class AppDelegate {

    private static final String TAG = "Tools.AppDelegate";

    /**
     * Application context passed to create; it is null until then, so preference access before
     * create fails.
     */
    private static Context context;
    private static AppDelegate instance;
    /**
     * Cached worker set by create; getDbWorker fetches it again if it is still null.
     */
    private static DBWorker dbWorker;
    private boolean isActive;
    private boolean isPendingOpen = false;
    private User currentUser;

    private static final String HOME_FIELD = "home";
    private static final String WORK_FIELD = "work";
    private static final String FAVORITES_FIELD = "favorites";
    private static final String PREFERENCES_FILENAME = "EvoTaxi";
    /**
     * Preference key for the millisecond offset written by setTimeShift.
     */
    private static final String TIME_SHIFT = "time_shift";

    //Empty constructor
    private AppDelegate() {}

    /**
     * Builds the singleton and stores the context. It throws RejectedExecutionException if called
     * again, so it must run exactly once per process.
     */
    public static void create(Context ctx) {

        if (instance != null) {
            throw new RejectedExecutionException(AppDelegate.class.getName() + " cannot be created again.");
        }

        instance = new AppDelegate();
        context  = ctx;
        dbWorker = DBWorker.getInstance();
    }

    /**
     * Throws instead of creating the instance lazily, so callers depend on create having run
     * first.
     */
    public static AppDelegate getInstance() {
        if (instance != null) {
            return instance;
        }
        else throw new RejectedExecutionException(AppDelegate.class.getName() + " not init.");
    }

    /**
     * Serializes the address to JSON and writes it asynchronously with apply. A JSON failure only
     * prints the trace and leaves the previous value in place.
     */
    public static void saveHomeAddress(GeoData geoData) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(HOME_FIELD, JsonWorker.getGeoDataAsJson(geoData).toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void saveWorkAddress(GeoData geoData) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(WORK_FIELD, JsonWorker.getGeoDataAsJson(geoData).toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole list is stored under one key, replacing any earlier favorites.
     */
    public static void saveFavorites(ArrayList<GeoData> geoDataList) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(FAVORITES_FIELD, JsonWorker.getGeoDataListAsString(geoDataList));
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static GeoData loadHomeAddress() {

        GeoData geoData = null;

        try {
            SharedPreferences prefs = getSharedPreferences();
            // With no saved value, the empty default string makes the JSONObject constructor
            // throw, so the method returns null rather than an empty address.
            JSONObject jsonObject = new JSONObject(prefs.getString(HOME_FIELD, ""));
            geoData = JsonWorker.getSingleGeoData(jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to load home address");
            e.printStackTrace();
        }

        return geoData;
    }

    public static GeoData loadWorkAddress() {

        GeoData geoData = null;

        try {
            SharedPreferences prefs = getSharedPreferences();
            JSONObject jsonObject = new JSONObject(prefs.getString(WORK_FIELD, ""));
            geoData = JsonWorker.getSingleGeoData(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return geoData;
    }

    public static ArrayList<GeoData> loadFavorites() {

        // Starts empty so that a missing or unreadable entry yields an empty list, never null.
        ArrayList<GeoData> geoDataList = new ArrayList<GeoData>();

        try {
            SharedPreferences prefs = getSharedPreferences();
            JSONObject jsonObject = new JSONObject(prefs.getString(FAVORITES_FIELD, ""));
            geoDataList = JsonWorker.getGeoData(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return geoDataList;
    }

    public static SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }

    public static Context getContext() {
        return context;
    }

    public static ArrayList<Order> getPendingOrders() {

        ArrayList<Order> resultOrdersList = new ArrayList<>();

        ArrayList<Order> allOrdersList = getAllOrders();

        for (Order order : allOrdersList) {

            String orderStatus = order.getExecutionStatus();

            // A null status matches none of these, so such an order appears in neither the pending
            // nor the history list. An empty status counts as pending.
            if ("WaitingCarSearch".equals(orderStatus) ||
                    "SearchesForCar".equals(orderStatus) ||
                    "CarFound".equals(orderStatus) ||
                    "Running".equals(orderStatus) ||
                    "".equals(orderStatus))
            {
                resultOrdersList.add(order);
            }
        }
        return resultOrdersList;
    }
    public static ArrayList<Order> getHistoryOrders() {

        ArrayList<Order> resultOrdersList = new ArrayList<>();

        ArrayList<Order> allOrdersList = getAllOrders();

        for (Order order : allOrdersList) {

            String orderStatus = order.getExecutionStatus();

            if ("Executed".equals(orderStatus) ||
                    "Canceled".equals(orderStatus))
            {
                resultOrdersList.add(order);
            }
        }
        return resultOrdersList;
    }

    public static void createOrderInDb(Order order) {
        // Stamps the creation time in epoch milliseconds just before insertion, overwriting any
        // value set earlier.
        order.setCreatedTime(System.currentTimeMillis());
        getDbWorker().createOrder(order);
    }

    //Save orders to db
    public static void saveAllOrders(ArrayList<Order> ordersList) {
        getDbWorker().saveAllOrders(ordersList);
    }

    public static void cancelOrder(Order order) {
        if (order != null) {
            // The status is changed on the object before the worker receives it; a null order is
            // ignored.
            order.setExecutionStatus("Canceled");
            getDbWorker().cancelOrderById(order);
        }
    }

    public static void deleteOrder(String orderId) {
        getDbWorker().deleteOrderById(orderId);
    }

    public static Order getOrderById(String orderId) {
        return getDbWorker().getOrderById(orderId);
    }

    private static ArrayList<Order> getAllOrders() {
        return getDbWorker().getAllOrders();
    }

    public static DBWorker getDbWorker() {
        // Covers callers that reach the database while the field is still null.
        if (dbWorker == null) {
            dbWorker = DBWorker.getInstance();
        }
        return dbWorker;
    }

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

    //Stores the shift between local time and the given created time
    public void setTimeShift(String createdTime) {
        Log.d(TAG, "time shift: " + createdTime);
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (createdTime != null) {
            try {
                // The pattern has no zone, so the text is read in the device's default time zone.
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                // Local time is read before parsing. For example, a local time of 12:00:05.000 and
                // server text ending T12:00:00.000 give a shift of 5000 ms, which is positive when
                // the device clock is ahead.
                long localTime = Calendar.getInstance().getTimeInMillis();
                Date date = formatter.parse(createdTime);
                long serverTime = date.getTime();
                long timeShift = localTime - serverTime;
                editor.putLong(TIME_SHIFT, timeShift);
                editor.apply();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // A null time resets the shift to zero.
            editor.putLong(TIME_SHIFT, 0);
            editor.apply();
        }
    }

    public long getTimeShift() {
        SharedPreferences prefs = getSharedPreferences();
        // Returns 0 when no shift was ever stored.
        return prefs.getLong(TIME_SHIFT, 0);
    }

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

    public boolean isPendingOpen() {
        return isPendingOpen;
    }

    public void setPendingOpen(boolean isPendingOpen) {
        this.isPendingOpen = isPendingOpen;
    }
}
