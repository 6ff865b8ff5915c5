/*
 * Unit tests of the rules the order screens rely on: how the server's close reason sets an order's
 * final status, how the update round ends, how stored orders split between pending and history and
 * between users, and whether addresses survive being saved and read back. stored writes a test
 * order to the database, and ids reduces a list of orders to their ids for comparison. The static
 * helper assertSame compares two GeoData by kind, names, locale, favourite name, coordinates and
 * houses.
 */
package com.LanriTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.GeoObject;
import com.LanriTra.Models.GeoStreet;
import com.LanriTra.Models.House;
import com.LanriTra.Models.Order;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.OrdersUpdater;
import com.LanriTra.Tools.ServerCommunicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs after ordering rest on. */
public class AfterOrderRulesTest extends AppTest {

    static Order stored(String id, String status, String userPhone) {
        Order order = new Order();
        // A new Order's route already has a slot at index 0, so set replaces it instead of adding.
        order.getRoute().set(0, new GeoObject("Центральний автовокзал", "uk", "50.406", "30.517"));
        order.setOrderId(id);
        order.setExecutionStatus(status);
        order.setUserPhone(userPhone);
        AppDelegate.createOrderInDb(order);
        return order;
    }

    static List<String> ids(List<Order> orders) {
        List<String> ids = new ArrayList<>();
        for (Order order : orders) ids.add(order.getOrderId());
        return ids;
    }

    @Test
    public void closeReasonDecidesTheFinalStatus() throws Exception {
        // The status for close_reason r is expected[r + 2]; -2 stands for no close_reason at all.
        // For example, r = 0 gives "Executed", r = -1 and r = 5 keep "Running", and r = 1 gives
        // "Canceled".
        String[] expected = {"Running", "Running", "Executed", "Canceled", "Canceled", "Canceled", "Canceled",
                "Running", "Canceled", "Canceled", "Executed", "Executed"};
        for (int reason = -2; reason <= 9; reason++) {
            Order order = new Order();
            order.setExecutionStatus("Running");
            JSONObject info = new JSONObject().put("execution_status", "Running");
            if (reason != -2) info.put("close_reason", reason);
            JsonWorker.updateAfterReceiveOrderInfo(order, info);
            assertEquals("close_reason " + reason, expected[reason + 2], order.getExecutionStatus());
        }
    }

    @Test
    public void anUnreadableHistoryStillEndsTheUpdateRound() {
        List<ArrayList<Order>> updated = new ArrayList<>();
        OrdersUpdater updater = new OrdersUpdater(updated::add, new ArrayList<>());
        // The round starts; the updater given only "<html>" as the history must still call its
        // listener once.
        assertTrue(updater.updateAll());
        updater.receiveResponse("<html>", ServerCommunicator.getRequestUserHistoryTag());
        assertEquals(1, updated.size());
        // A new updater can start a round again, so the unreadable answer didn't leave a round
        // open.
        assertTrue(new OrdersUpdater(updated::add, new ArrayList<>()).updateAll());
    }

    @Test
    public void pendingAndHistorySplit() {
        // The empty status gives the id "id", which must be counted among the pending orders.
        String[] statuses = {"WaitingCarSearch", "SearchesForCar", "CarFound", "Running", "", "Executed", "Canceled"};
        for (String status : statuses) stored("id" + status, status, "0501234567");
        assertEquals(List.of("idWaitingCarSearch", "idSearchesForCar", "idCarFound", "idRunning", "id"),
                ids(AppDelegate.getPendingOrders()));
        assertEquals(List.of("idExecuted", "idCanceled"), ids(AppDelegate.getHistoryOrders()));
    }

    @Test
    public void onlyTheCurrentUsersOrdersAreListed() throws Exception {
        stored("own", "", "0501234567");
        // The same user's number is stored once without and once with the country code; both must
        // be listed for that user.
        stored("ownWithCode", "", "380501234567");
        stored("other", "", "0671234567");
        AppDelegate.getInstance().setCurrentUser(JsonWorker.getUserFromJson(new JSONObject().put("user_phone", "380501234567")));
        assertEquals(List.of("own", "ownWithCode"), ids(AppDelegate.getPendingOrders()));
        // A user number with "+" still matches the order stored without the code, and the first
        // user's orders drop out.
        AppDelegate.getInstance().setCurrentUser(JsonWorker.getUserFromJson(new JSONObject().put("user_phone", "+380671234567")));
        assertEquals(List.of("other"), ids(AppDelegate.getPendingOrders()));
    }

    @Test
    public void addressesSurviveTheirJsonRoundTrips() throws Exception {
        // Two houses, so the round trip must keep their order and count.
        ArrayList<House> houses = new ArrayList<>(List.of(new House("5", "50.4405", "30.5205"), new House("72", "50.428", "30.5175")));
        GeoStreet street = new GeoStreet("вулиця Велика Васильківська", "вулиця Червоноармійська", "uk", houses);
        street.setFavoritesName("Home");
        GeoObject object = new GeoObject("Центральний автовокзал", "uk", "50.406", "30.517");
        object.setFavoritesName("Bus");
        AppDelegate.saveFavorites(new ArrayList<>(List.of(street, object)));
        AppDelegate.saveHomeAddress(street);
        AppDelegate.saveWorkAddress(object);
        Order order = new Order();
        // The new Order's route has two slots; the size check below expects exactly those two
        // back.
        order.getRoute().set(0, street);
        order.getRoute().set(1, object);
        order.setOrderId("route");
        AppDelegate.createOrderInDb(order);

        List<GeoData> favourites = AppDelegate.loadFavorites();
        assertSame(street, favourites.get(0));
        assertSame(object, favourites.get(1));
        assertSame(street, AppDelegate.loadHomeAddress());
        assertSame(object, AppDelegate.loadWorkAddress());
        List<GeoData> route = AppDelegate.getOrderById("route").getRoute();
        assertEquals(2, route.size());
        assertSame(street, route.get(0));
        assertSame(object, route.get(1));
    }

    /** Same kind, names, houses and coordinates (favourite name included). */
    static void assertSame(GeoData expected, GeoData actual) {
        // Only house numbers and house latitudes are compared for houses; the point itself is
        // checked by both coordinates, with no tolerance.
        assertEquals(expected.getClass(), actual.getClass());
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getLocale(), actual.getLocale());
        assertEquals(expected.getFavoritesName(), actual.getFavoritesName());
        assertEquals(expected.getLanLng().latitude, actual.getLanLng().latitude, 0);
        assertEquals(expected.getLanLng().longitude, actual.getLanLng().longitude, 0);
        if (expected instanceof GeoStreet) {
            GeoStreet street = (GeoStreet) expected, other = (GeoStreet) actual;
            assertEquals(street.getOldName(), other.getOldName());
            assertEquals(street.getHouses().size(), other.getHouses().size());
            for (int i = 0; i < street.getHouses().size(); i++) {
                assertEquals(street.getHouses().get(i).getHouseNumber(), other.getHouses().get(i).getHouseNumber());
                assertEquals(street.getHouses().get(i).getLatLng().latitude, other.getHouses().get(i).getLatLng().latitude, 0);
            }
        }
    }
}
