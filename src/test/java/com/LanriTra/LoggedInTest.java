/*
 * Base class for screen tests that need a signed-in user, with the steps those tests share. login
 * registers a new phone number with a password and stores the same credentials in the app. open
 * starts ApplicationActivity and returns only once the app has a current user. placeOrder prices
 * an order and then creates it, waiting each time for the tagged answer. The remaining helpers tap
 * the map, the drawer and views, then let the main looper run. login must come first, because
 * placeOrder reads the phone field that it sets.
 */
package com.LanriTra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Models.GeoObject;
import com.LanriTra.Models.GeoStreet;
import com.LanriTra.Models.House;
import com.LanriTra.Models.Order;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.ServerCommunicator;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** A user registered on the stand-in with stored credentials, and the steps the screens share. */
/* A tall screen, so that lists lay out all their rows. */
@Config(qualifiers = "h2000dp")
public abstract class LoggedInTest extends AppTest {

    /**
     * Phone number that login registered; null until login runs, and placeOrder puts it on the
     * order as the user's phone.
     */
    String phone;

    /**
     * Registers and stores the same password, so the credentials the app finds at start match an
     * account that exists on the server.
     */
    void login() throws Exception {
        phone = registerOnServer(newPhone(), "secret77");
        storeCredentials(phone, "secret77");
    }

    /** ApplicationActivity as after a login: the profile request sets the current user. */
    ApplicationActivity open() throws Exception {
        // setupActivity takes the activity through resume, but the profile answer arrives later,
        // so the next line polls until AppDelegate holds a user.
        ApplicationActivity activity = Robolectric.setupActivity(ApplicationActivity.class);
        waitFor(() -> AppDelegate.getInstance().getCurrentUser() != null);
        return activity;
    }

    /** Answers of the app's own requests, by tag. */
    static class Answers implements ApiCommunicatorReceiver {
        /**
         * Keyed by request tag, so a later answer with the same tag replaces the earlier one.
         * Errors are put under the same tag, so a failed request also ends a wait on containsKey.
         */
        final Map<String, String> got = new HashMap<>();
        public void receiveResponse(String response, String tag) { got.put(tag, response); }
        public void receiveError(int code, String reason, String tag) { got.put(tag, reason); }
    }

    /** Prices and creates an order on the stand-in as the order screen does, and stores it locally. */
    Order placeOrder() throws Exception {
        Order order = new Order();
        // The route is filled with set, not add, so Order must already hold at least two route
        // slots; point 0 is a street carrying one house with its coordinates.
        ArrayList<House> houses = new ArrayList<>(List.of(new House("22", "50.4505", "30.5243")));
        order.getRoute().set(0, new GeoStreet("вулиця Хрещатик", "", "uk", houses));
        order.getRoute().set(1, new GeoObject("Центральний автовокзал", "uk", "50.406", "30.517"));
        order.setUserFullname("Test");
        order.setUserPhone(phone);
        Answers answers = new Answers();
        // Pricing comes first: its answer is written into the order, and the order is then sent
        // for creation.
        ServerCommunicator.getOrderCost(answers, order);
        // The request answers asynchronously, so the test polls until the calculation tag appears
        // before parsing its text as JSON.
        waitFor(() -> answers.got.containsKey(ServerCommunicator.getOrderCalculationTag()));
        JsonWorker.updateOrderAfterCalculate(order, new JSONObject(answers.got.get(ServerCommunicator.getOrderCalculationTag())));
        ServerCommunicator.createOrder(answers, order);
        waitFor(() -> answers.got.containsKey(ServerCommunicator.getOrderCreationTag()));
        JsonWorker.updateOrderAfterCreate(order, new JSONObject(answers.got.get(ServerCommunicator.getOrderCreationTag())));
        // Writes the created order to the local database, where the app's own lists of orders can
        // read it.
        AppDelegate.createOrderInDb(order);
        return order;
    }

    /** The order as the stand-in sees it. */
    static JSONObject onServer(String orderId) throws Exception {
        // The "password" preference holds the stored hash used to build the authorization header;
        // it is empty when no credentials are stored.
        String hash = AppDelegate.getSharedPreferences().getString("password", "");
        return server("GET", "/api/weborders/" + orderId, null, ServerCommunicator.getAuthorizationHeader(hash));
    }

    /** A tap on the address screen's map at this point (the map shows its camera at the centre). */
    static void tapMap(ApplicationActivity activity, double lat, double lng) {
        MapView map = (MapView) activity.findViewById(R.id.mapview);
        CameraPosition camera = map.getMap().getCameraPosition();
        // Width in pixels of the whole world at this zoom: 256 per tile, doubled for each zoom
        // step, times the screen density. At zoom 17 and density 1 that is 33,554,432 px per 360°,
        // so 0.001° of longitude is about 93 px.
        double scale = 256 * Math.pow(2, camera.zoom) * activity.getResources().getDisplayMetrics().density;
        float x = (float) (map.getWidth() / 2f + (lng - camera.target.longitude) / 360 * scale);
        // Latitude is not linear on the map, so both points go through mercator. One world height
        // spans 2π in those units, and a point south of the camera target gets a positive offset,
        // which moves it down the screen.
        float y = (float) (map.getHeight() / 2f + (mercator(camera.target.latitude) - mercator(lat)) / (2 * Math.PI) * scale);
        long now = SystemClock.uptimeMillis();
        // Only an up event is sent, with its down time equal to its event time.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Mercator y of a latitude, ln tan(45° + lat/2), written through the sine; 0 at the equator.
     * At ±90° the divisor or the log's argument is zero, so the result is infinite.
     */
    private static double mercator(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    /** A tap on the drawer's entry (0 order, 1 pending, 2 favourites, 3 history, 4 settings). */
    static void drawer(ApplicationActivity activity, int entry) {
        // The drawer's ListView is found by searching under the slider layout, not by its own id.
        ListView list = listIn((ViewGroup) activity.findViewById(com.mikepenz.materialdrawer.R.id.slider_layout));
        // Rows are taken with getChildAt, which only sees rows that have been laid out. Row 0 is
        // skipped, so entry 0 is clicked at position 1.
        list.performItemClick(list.getChildAt(entry + 1), entry + 1, entry + 1);
        // Idling the main looper runs the work the click posted, such as fragment changes, before
        // the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first ListView found. It returns null
     * when there is none, and drawer then fails on the null list.
     */
    private static ListView listIn(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) return (ListView) child;
            ListView found = child instanceof ViewGroup ? listIn((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    static void click(ApplicationActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs everything the click posted before returning, unlike a bare performClick.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        // Casts the found view, so the id must name a TextView or one of its subclasses.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
