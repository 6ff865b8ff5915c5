/*
 * Runs the order screen of ApplicationActivity end to end against the server. open registers a
 * user and can feed the device a GPS location before the activity starts. It holds back async
 * tasks started during setup, then waits for the user and the pickup. The helpers click views and
 * poll until a given fragment is on top and resumed. Expected prices come from asking the server
 * the cost of the same route. The time-dependent test moves the default TimeZone so the clock
 * reads a chosen time, and restoreTimeZone puts it back after each test. The phone that open
 * registers is used to check an order on the server.
 */
package com.LanriTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.LanriTra.Fragments.FragmentAdditionalOption;
import com.LanriTra.Fragments.FragmentAddressSearch;
import com.LanriTra.Fragments.FragmentOrderTaxi;
import com.LanriTra.Fragments.FragmentPendingOrders;
import com.LanriTra.Fragments.FragmentSearchStreet;
import com.LanriTra.Fragments.FragmentSelectHouse;
import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.House;
import com.LanriTra.Models.Order;
import com.LanriTra.Tools.AppDelegate;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9-15: the order screen of ApplicationActivity against the dispatch stand-in. */
public class OrderingTest extends AppTest {

    private static final String PASSWORD = "secret77";
    /**
     * Taken when the test instance is built, before any test changes the default zone, so
     * restoreTimeZone can undo any number of changes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by open; used to build the Basic authorization for reading an order back from the
     * server.
     */
    private String phone;

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * A registered user with stored credentials opens the order screen; with a fix, the device
     * stands at Khreshchatyk 22 of the stand-in's map.
     */
    private ApplicationActivity open(boolean fix) throws Exception {
        phone = registerOnServer(newPhone(), PASSWORD);
        storeCredentials(phone, PASSWORD);
        if (fix) {
            // The position is stamped with the current time, so the app sees a fresh location.
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(50.4505);
            location.setLongitude(30.5243);
            location.setTime(System.currentTimeMillis());
            LocationManager manager = (LocationManager) AppDelegate.getContext().getSystemService(Context.LOCATION_SERVICE);
            // The GPS provider is enabled before the location is simulated.
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(manager).simulateLocation(location);
        }
        // On a device the screen is shown in the same step as it resumes, before any answer can
        // arrive; Robolectric runs the looper between the two, so answers wait until it is shown.
        List<Runnable> held = new ArrayList<>();
        // While the activity is set up, async tasks are collected in held instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ApplicationActivity activity = Robolectric.setupActivity(ApplicationActivity.class);
        // The normal executor is restored first, so tasks started later run as usual. The held
        // tasks are then replayed in the order they were submitted, on the serial executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        waitFor(() -> AppDelegate.getInstance().getCurrentUser() != null);
        // With a GPS location, open also waits until route point 0 has been filled from it, so
        // tests start with a pickup.
        if (fix) waitFor(() -> activity.getCurrentOrder().getRoute().get(0) != null);
        return activity;
    }

    private static void showing(ApplicationActivity activity, Class<?> screen) throws Exception {
        // Checks that the top fragment is resumed as well as of the right class, since a fragment
        // can be on top before its views are ready.
        waitFor(() -> screen.isInstance(top(activity)) && top(activity).isResumed());
    }

    private static String string(int id) {
        return AppDelegate.getContext().getString(id);
    }

    private static void click(ApplicationActivity activity, int id) {
        // Unlike LoggedInTest.click, the looper is not idled here; callers wait with showing or
        // waitForText.
        activity.findViewById(id).performClick();
    }

    private static void waitForText(ApplicationActivity activity, int id, String expected) throws Exception {
        waitFor(() -> expected.equals(text(activity, id)));
    }

    /** Clicks the row whose text is the given one in a list the app has filled. */
    private static void clickRow(ListView list, String row) throws Exception {
        // Polls until the adapter holds a row with exactly this name and a listener handles the
        // click. performItemClick returns false when no listener is set, so the poll then goes on.
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                // Rows are read as House in the house list and as GeoData otherwise; any other
                // item type would fail the cast.
                String name = item instanceof House ? ((House) item).getHouseNumber() : ((GeoData) item).getName();
                if (name.equals(row)) return list.performItemClick(null, i, i);
            }
            return false;
        });
    }

    /** From the address screen: street search, the named row and its house, back to the address screen. */
    private static void search(ApplicationActivity activity, String query, String row, String house) throws Exception {
        click(activity, R.id.address_search_line1);
        showing(activity, FragmentSearchStreet.class);
        ((EditText) activity.findViewById(R.id.search_street_field)).setText(query);
        clickRow((ListView) activity.findViewById(R.id.search_street_list), row);
        // A row with no house to choose, such as an object, goes straight back to the address
        // screen, so the house step is skipped.
        if (house != null) {
            showing(activity, FragmentSelectHouse.class);
            clickRow((ListView) activity.findViewById(R.id.select_house_list), house);
        }
        showing(activity, FragmentAddressSearch.class);
    }

    /** Adds a destination through the address screen's street search and returns to the order screen. */
    private static void addDestination(ApplicationActivity activity, String query, String row, String house) throws Exception {
        click(activity, R.id.order_taxi_line3);
        showing(activity, FragmentAddressSearch.class);
        search(activity, query, row, house);
        click(activity, R.id.address_search_ok_button);
        showing(activity, FragmentOrderTaxi.class);
    }

    /** The cost the stand-in gives for a route of {name, number?} points. */
    private static String cost(JSONObject... points) throws Exception {
        // Sends only the route, so the quote has no options or tips; getString returns the cost as
        // text, such as "70".
        JSONObject body = new JSONObject().put("route", new JSONArray(Arrays.asList(points)));
        return server("POST", "/api/weborders/cost", body.toString(), null).getString("order_cost");
    }

    private static JSONObject point(String name, String number) throws Exception {
        JSONObject point = new JSONObject().put("name", name);
        // Points without a number, such as objects, leave the key out.
        return number == null ? point : point.put("number", number);
    }

    private static String uah(Object amount) {
        // Matches the app's price text: the amount, a space, then the currency resource, for
        // example 70 becomes "70 " followed by that string.
        return amount + " " + string(R.string._currency);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A full tap: down and then up 50 ms later at the same point, unlike LoggedInTest.tapMap,
        // which sends a lone up event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Job 9
    @Test
    public void pickupComesFromTheDeviceLocation() throws Exception {
        ApplicationActivity activity = open(true);
        // The pickup is shown as the street, a comma, then the house, both taken from the GPS
        // location.
        assertEquals("вулиця Хрещатик, 22", text(activity, R.id.order_taxi_mylocation_field));

        click(activity, R.id.order_taxi_mylocation_button);
        showing(activity, FragmentAddressSearch.class);
        waitForText(activity, R.id.address_search_field, "вулиця Хрещатик");
        // The house label is the house resource, then ": ", then the number.
        assertEquals(string(R.string._house) + ": 22", text(activity, R.id.address_search_home));
    }

    @Test
    public void withoutAFixThePickupAsksForAnAddress() throws Exception {
        ApplicationActivity activity = open(false);
        assertEquals(string(R.string._set_address), text(activity, R.id.order_taxi_mylocation_field));

        click(activity, R.id.order_taxi_mylocation_button);
        // Without a location the app shows a toast and still opens the address screen.
        assertTrue(ShadowToast.showedToast(string(R.string._no_location_defined_select_address)));
        showing(activity, FragmentAddressSearch.class);
    }

    // Job 10
    @Test
    public void addressesAreFoundByStreetSearch() throws Exception {
        ApplicationActivity activity = open(false);
        click(activity, R.id.order_taxi_line1);
        showing(activity, FragmentAddressSearch.class);
        // The object row has no house, so search passes null.
        search(activity, "вокзал", "Вокзал «Дарниця»", null);
        assertEquals("Вокзал «Дарниця»", text(activity, R.id.address_search_field));
        click(activity, R.id.address_search_ok_button);
        showing(activity, FragmentOrderTaxi.class);
        assertEquals("Вокзал «Дарниця»", text(activity, R.id.order_taxi_mylocation_field));

        click(activity, R.id.order_taxi_line3);
        showing(activity, FragmentAddressSearch.class);
        click(activity, R.id.address_search_line1);
        showing(activity, FragmentSearchStreet.class);
        EditText field = (EditText) activity.findViewById(R.id.search_street_field);
        // After this short query the progress bar stays hidden.
        field.setText("Х ");
        assertEquals(View.GONE, activity.findViewById(R.id.streets_search_progressbar).getVisibility());
        field.setText("хрещ");
        clickRow((ListView) activity.findViewById(R.id.search_street_list), "вулиця Хрещатик");
        showing(activity, FragmentSelectHouse.class);
        ((EditText) activity.findViewById(R.id.select_house_field)).setText("2");
        ListView houses = (ListView) activity.findViewById(R.id.select_house_list);
        waitFor(() -> houses.getAdapter().getCount() == 2);
        assertEquals("22", ((House) houses.getAdapter().getItem(1)).getHouseNumber());
        houses.performItemClick(null, 1, 1);
        showing(activity, FragmentAddressSearch.class);
        assertEquals("вулиця Хрещатик", text(activity, R.id.address_search_field));
        assertEquals(string(R.string._house) + ": 22", text(activity, R.id.address_search_home));
        // Going back from the address screen keeps the chosen address as the first destination.
        activity.onBackPressed();
        showing(activity, FragmentOrderTaxi.class);
        assertEquals("вулиця Хрещатик, 22", text(activity, R.id.order_taxi_mydirection_field1));
    }

    // Job 11
    @Test
    public void tappingTheMapSelectsTheNearestAddress() throws Exception {
        ApplicationActivity activity = open(false);
        click(activity, R.id.order_taxi_line1);
        showing(activity, FragmentAddressSearch.class);
        MapView map = (MapView) activity.findViewById(R.id.mapview);

        // A tap at the corner finds nothing nearby: the app shows a toast and the address stays
        // empty.
        tap(map, 0, 0);
        waitForToast(R.string._no_nearest_objects);
        assertEquals("", text(activity, R.id.address_search_field));

        // A tap at the centre lands on the camera target. The nearest address is a street with
        // house 1, and the camera then moves to it at zoom 17.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        waitForText(activity, R.id.address_search_field, "вулиця Богдана Хмельницького");
        assertEquals(string(R.string._house) + ": 1", text(activity, R.id.address_search_home));
        CameraPosition camera = map.getMap().getCameraPosition();
        assertEquals(50.4475, camera.target.latitude, 1e-9);
        assertEquals(17f, camera.zoom, 0f);
        click(activity, R.id.address_search_ok_button);
        showing(activity, FragmentOrderTaxi.class);
        assertEquals("вулиця Богдана Хмельницького, 1", text(activity, R.id.order_taxi_mylocation_field));
    }

    // Job 12
    @Test
    public void priceFollowsTheDestinations() throws Exception {
        ApplicationActivity activity = open(true);
        JSONObject pickup = point("вулиця Хрещатик", "22");
        JSONObject street = point("вулиця Льва Толстого", "31");
        JSONObject object = point("Софійський собор", null);

        addDestination(activity, "толст", "вулиця Льва Толстого", "31");
        // The expected price is what the server quotes for the same pickup and destination.
        waitForText(activity, R.id.order_taxi_price, uah(cost(pickup, street)));
        addDestination(activity, "собор", "Софійський собор", null);
        assertEquals("Софійський собор", text(activity, R.id.order_taxi_mydirection_field2));
        waitForText(activity, R.id.order_taxi_price, uah(cost(pickup, street, object)));

        // Deleting the first destination moves the second one up, hides the second line and prices
        // the route again.
        click(activity, R.id.order_taxi_del_button1);
        assertEquals("Софійський собор", text(activity, R.id.order_taxi_mydirection_field1));
        assertEquals(View.GONE, activity.findViewById(R.id.order_taxi_line_direction2).getVisibility());
        waitForText(activity, R.id.order_taxi_price, uah(cost(pickup, object)));
    }

    @Test
    public void driveInCityPricesFromTheMinimumAndTheDriverAddsItsSurcharge() throws Exception {
        ApplicationActivity activity = open(true);
        // With no route the price shows "from" and the minimum of 70, and the options price shows
        // the empty placeholder.
        click(activity, R.id.order_taxi_line_without_route);
        waitForText(activity, R.id.order_taxi_price, string(R.string.from) + " " + uah(70));
        assertEquals(string(R.string._null_uah), text(activity, R.id.fragment_order_taxi_params_price));

        click(activity, R.id.order_taxi_car_button);
        showing(activity, FragmentAdditionalOption.class);
        click(activity, R.id.option_driver);
        // The driver option adds 200 to the 70 minimum, giving 270; the order screen later shows
        // the same surcharge as "+200".
        waitForText(activity, R.id.additional_option_price, "270 грн");
        click(activity, R.id.addition_option_ok_button);
        showing(activity, FragmentOrderTaxi.class);
        waitForText(activity, R.id.order_taxi_price, string(R.string.from) + " " + uah(270));
        waitForText(activity, R.id.fragment_order_taxi_params_price, "+200 грн");
    }

    // Job 13
    @Test
    public void optionsKeepOneVehicleClassAndAreRememberedForTheNextOrder() throws Exception {
        // The device's clock reads 12:46:00 now, so the nearest time (15 minutes on) is 13:01.
        int sinceMidnightUtc = (int) (System.currentTimeMillis() % 86400000);
        // The offset is the wanted time of day minus the current UTC time of day, so local time
        // equals 12:46:00 at this instant. For example, at 08:00 UTC: 45,960,000 − 28,800,000 =
        // 17,160,000 ms, a zone at +4:46.
        TimeZone.setDefault(new SimpleTimeZone((12 * 60 + 46) * 60000 - sinceMidnightUtc, "test"));
        ApplicationActivity activity = open(true);
        click(activity, R.id.order_taxi_line_without_route);
        click(activity, R.id.order_taxi_car_button);
        showing(activity, FragmentAdditionalOption.class);
        Order order = activity.getCurrentOrder();

        click(activity, R.id.option_air);
        waitForText(activity, R.id.additional_option_price, "80 грн");
        // Premium turns the air conditioner off and changes the price.
        click(activity, R.id.option_premium);
        assertFalse(order.isConditioner());
        waitForText(activity, R.id.additional_option_price, "126 грн");
        click(activity, R.id.option_wagon);
        // A second click on the class already chosen leaves it chosen, so wagon stays the only
        // class.
        click(activity, R.id.option_wagon);
        assertTrue(order.isWagon());
        assertFalse(order.isPremium() || order.isStandart() || order.isMinibus());
        click(activity, R.id.option_load);
        click(activity, R.id.option_terminal);
        waitForText(activity, R.id.additional_option_price, "104 грн");

        // Turning the reservation on sets the required time to the nearest allowed time.
        // substring(11, 16) cuts HH:mm out of the yyyy-MM-ddTHH:mm:ss form.
        click(activity, R.id.additional_option_time_line);
        assertTrue(order.isReservation());
        assertEquals("13:01", order.getRequired_time().substring(11, 16));
        assertEquals("13:01", text(activity, R.id.addition_option_time));
        click(activity, R.id.addition_option_time);
        Dialog time = ShadowDialog.getLatestDialog();
        TimePicker clock = (TimePicker) time.findViewById(R.id.timePicker);
        // 10:00 today is already past, so OK is refused and the dialog stays open.
        clock.setCurrentHour(10);
        time.findViewById(R.id.datePicker_ok).performClick();
        assertTrue(time.isShowing());
        // 14:30 is later than now, so OK is accepted and the time field updates.
        clock.setCurrentHour(14);
        clock.setCurrentMinute(30);
        time.findViewById(R.id.datePicker_ok).performClick();
        assertEquals("14:30", text(activity, R.id.addition_option_time));
        click(activity, R.id.addition_option_date);
        Dialog date = ShadowDialog.getLatestDialog();
        DatePicker day = (DatePicker) date.findViewById(R.id.datePicker);
        // Moves the picker one day forward before confirming.
        day.updateDate(day.getYear(), day.getMonth(), day.getDayOfMonth() + 1);
        date.findViewById(R.id.datePicker_ok).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The required time joins tomorrow's date with the 14:30 chosen before.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'14:30:00").format(tomorrow.getTime()), order.getRequired_time());
        // at 15:00, today with the time 14:30 is past: the date dialog refuses it
        TimeZone.setDefault(new SimpleTimeZone(15 * 3600000 - (int) (System.currentTimeMillis() % 86400000), "test"));
        // The clock now reads 15:00, as the comment above says; the refused OK leaves the dialog
        // open and the order's time unchanged.
        click(activity, R.id.addition_option_date);
        Dialog today = ShadowDialog.getLatestDialog();
        today.findViewById(R.id.datePicker_ok).performClick();
        assertTrue(today.isShowing());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'14:30:00").format(tomorrow.getTime()), order.getRequired_time());
        // The no button closes the date dialog without changing the order.
        today.findViewById(R.id.datePicker_no).performClick();

        // With remember switched on, OK writes the chosen class and options to the preferences.
        // The unchosen classes are read with a default of true, so those checks pass only if false
        // was actually stored.
        click(activity, R.id.additional_option_remember_line);
        click(activity, R.id.addition_option_ok_button);
        showing(activity, FragmentOrderTaxi.class);
        SharedPreferences preferences = AppDelegate.getSharedPreferences();
        assertTrue(preferences.getBoolean("wagon", false) && preferences.getBoolean("baggage", false)
                && preferences.getBoolean("terminal", false));
        assertFalse(preferences.getBoolean("standart", true) || preferences.getBoolean("premium", true));

        // A new activity builds its order from the remembered options.
        ApplicationActivity next = Robolectric.setupActivity(ApplicationActivity.class);
        // At 23:52 the nearest time, 00:07, falls on the next day.
        TimeZone.setDefault(new SimpleTimeZone(Math.floorMod((23 * 60 + 52) * 60000
                - (int) (System.currentTimeMillis() % 86400000) + 43200000, 86400000) - 43200000, "test"));
        click(next, R.id.order_taxi_car_button);
        showing(next, FragmentAdditionalOption.class);
        Calendar nextDay = Calendar.getInstance();
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        // Because the nearest time crosses midnight, the date field opens on the next day in
        // d.MM.yyyy form.
        assertEquals(new SimpleDateFormat("d.MM.yyyy").format(nextDay.getTime()), text(next, R.id.addition_option_date));
        Order nextOrder = next.getCurrentOrder();
        // Wagon, baggage and terminal come back from the preferences; standard and the air
        // conditioner stay off.
        assertTrue(nextOrder.isWagon() && nextOrder.isBaggage() && nextOrder.isTerminal());
        assertFalse(nextOrder.isStandart() || nextOrder.isConditioner());
        click(next, R.id.additional_option_time_line);
        // 23:52 plus 15 minutes is 00:07, stored with the next day's date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'00:07:00").format(nextDay.getTime()), nextOrder.getRequired_time());
        // a day chosen in the date dialog stays the day of a time chosen after 23:45
        click(next, R.id.addition_option_date);
        Dialog pickDay = ShadowDialog.getLatestDialog();
        ((DatePicker) pickDay.findViewById(R.id.datePicker)).updateDate(nextDay.get(Calendar.YEAR),
                nextDay.get(Calendar.MONTH), nextDay.get(Calendar.DAY_OF_MONTH));
        // The next day is picked explicitly in the date dialog.
        pickDay.findViewById(R.id.datePicker_ok).performClick();
        click(next, R.id.addition_option_time);
        Dialog pickTime = ShadowDialog.getLatestDialog();
        ((TimePicker) pickTime.findViewById(R.id.timePicker)).setCurrentHour(10);
        ((TimePicker) pickTime.findViewById(R.id.timePicker)).setCurrentMinute(0);
        pickTime.findViewById(R.id.datePicker_ok).performClick();
        // A time of 10:00 picked after that keeps the chosen day and does not move to another day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'10:00:00").format(nextDay.getTime()), nextOrder.getRequired_time());
    }

    // Job 14
    @Test
    public void tipsAddToThePriceAndZeroClearsThem() throws Exception {
        ApplicationActivity activity = open(true);
        click(activity, R.id.order_taxi_line_without_route);
        waitForText(activity, R.id.order_taxi_price, string(R.string.from) + " " + uah(70));

        // Tips of 30 are set first, then 0, through the same dialog.
        for (String tips : new String[] {"30", "0"}) {
            click(activity, R.id.order_taxi_tip);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.tips)).setText(tips);
            dialog.findViewById(R.id.dialog_ok_button).performClick();
            assertFalse(dialog.isShowing());
            if (tips.equals("30")) {
                assertEquals(string(R.string._tip_button) + " " + uah(30), text(activity, R.id.order_taxi_tip));
                // The 30 in tips is added to the 70 minimum, giving 100.
                waitForText(activity, R.id.order_taxi_price, string(R.string.from) + " " + uah(100));
            }
        }
        // Zero tips put back the plain tip label, clear addCost and return the price to 70.
        assertEquals(string(R.string._tip), text(activity, R.id.order_taxi_tip));
        assertEquals(0, activity.getCurrentOrder().getAddCost());
        waitForText(activity, R.id.order_taxi_price, string(R.string.from) + " " + uah(70));
    }

    // Job 15
    @Test
    public void driveCreatesTheOrderStoresItAndShowsItPending() throws Exception {
        ApplicationActivity activity = open(true);
        addDestination(activity, "собор", "Софійський собор", null);
        // The expected price is the server's quote for the route plus the 25 in tips, as text.
        String priced = String.valueOf(Integer.parseInt(cost(point("вулиця Хрещатик", "22"), point("Софійський собор", null))) + 25);
        click(activity, R.id.order_taxi_tip);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.tips)).setText("25");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
        waitForText(activity, R.id.order_taxi_price, uah(priced));
        View drive = activity.findViewById(R.id.order_taxi_drive_button);
        // The test waits until the drive button is enabled before clicking it.
        waitFor(drive::isEnabled);
        drive.performClick();

        waitForToast(R.string._order_successful);
        showing(activity, FragmentPendingOrders.class);
        List<Order> pending = AppDelegate.getPendingOrders();
        assertEquals(1, pending.size());
        Order stored = pending.get(0);
        assertEquals(priced, stored.getOrderCost());
        assertEquals(25, stored.getAddCost());
        assertEquals("Софійський собор", stored.getRoute().get(1).getName());
        // Basic authorization built from the phone and the SHA-512 of the password, joined by a
        // colon and Base64-encoded.
        String authorization = "Basic " + Base64.getEncoder().encodeToString(
                (phone + ":" + sha512(PASSWORD)).getBytes(StandardCharsets.UTF_8));
        JSONObject onServer = server("GET", "/api/weborders/" + stored.getOrderId(), null, authorization);
        // A newly created order waits for a car on the server.
        assertEquals("WaitingCarSearch", onServer.getString("execution_status"));
        ImageView ring = (ImageView) activity.findViewById(R.id.toolbar_clock_image);
        // With an order pending, the toolbar clock shows the ring_on drawable.
        assertEquals(R.drawable.ring_on, shadowOf(ring.getDrawable()).getCreatedFromResId());
        // the next order starts without the last one's tips
        activity.onOrderTaxiClick();
        showing(activity, FragmentOrderTaxi.class);
        // The tips button is back to its l_tips label.
        assertEquals(string(R.string.l_tips), text(activity, R.id.order_taxi_tip));

        // an order whose answer comes after the user left the screen is stored all the same
        addDestination(activity, "собор", "Софійський собор", null);
        View again = activity.findViewById(R.id.order_taxi_drive_button);
        waitFor(again::isEnabled);
        again.performClick();
        // The clock is tapped right after drive, so the creation answer may arrive after the order
        // screen is gone; the poll still expects a second pending order.
        click(activity, R.id.toolbar_clock_image);
        waitFor(() -> AppDelegate.getPendingOrders().size() == 2);
    }
}
