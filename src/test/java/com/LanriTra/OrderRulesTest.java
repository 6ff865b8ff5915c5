/*
 * Checks the rules the ordering screens rely on, without opening any screen. A one-thread priority
 * executor is blocked on a gate, so that its queue order can be observed. Search and cost answers
 * from the server are parsed with JsonWorker. A houses adapter is checked for how it sorts and
 * filters. Order's vehicle-class setters are checked to leave only one class set at a time.
 */
package com.LanriTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.LanriTra.Adapter.HousesAdapter;
import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.GeoStreet;
import com.LanriTra.Models.House;
import com.LanriTra.Models.Order;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.CallablePriorityTask;
import com.LanriTra.Tools.DbTask;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.PriorityThreadPoolExecutorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the ordering jobs rest on: database executor, server answers, houses, vehicle class. */
public class OrderRulesTest extends AppTest {

    @Test
    public void theDatabaseExecutorRunsHigherPrioritiesFirstAndEqualOnesInTurn() throws Exception {
        // A single worker thread, so everything after the first task has to wait in the priority
        // queue.
        ThreadPoolExecutor executor = PriorityThreadPoolExecutorFactory.getPriorityExecutor(1);
        CountDownLatch gate = new CountDownLatch(1);
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        // Holds the only thread until the gate opens, so the next four tasks are all queued before
        // any of them runs and get ordered by priority, not by arrival.
        executor.submit(new CallablePriorityTask<Object>(() -> { gate.await(); return null; }, 1));
        executor.submit(new CallablePriorityTask<Object>(() -> ran.add("low 1"), 1));
        // DbTask and CallablePriorityTask share one queue. Priority 5 runs before 1, and tasks of
        // equal priority keep the order they were submitted in, as the expected list shows.
        executor.submit(new DbTask(5) { @Override public void run() { ran.add("high 1"); } });
        executor.submit(new CallablePriorityTask<Object>(() -> ran.add("low 2"), 1));
        executor.submit(new DbTask(5) { @Override public void run() { ran.add("high 2"); } });
        gate.countDown();
        // shutdown still runs the tasks already queued; awaitTermination caps the wait at 5
        // seconds.
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("high 1", "high 2", "low 1", "low 2"), ran);

        // the database worker goes on serving orders after its queue was cleared
        DBWorker.getInstance().clearQueue("");
        // A write and read through AppDelegate right after clearQueue, to show the worker still
        // takes new tasks.
        Order order = new Order();
        order.setOrderId("after clear");
        AppDelegate.createOrderInDb(order);
        assertEquals("after clear", AppDelegate.getOrderById("after clear").getOrderId());
    }

    @Test
    public void geodataAndCostAnswersOfTheServerAreRead() throws Exception {
        // Around the cathedral: three streets (one with two houses in reach), then the cathedral.
        List<GeoData> found = JsonWorker.getGeoData(
                server("GET", "/api/geodata/search/?lat=50.4529&lng=30.5143&r=300", null, null));
        // Three streets come first and the object comes last, so index 1 is a street and index 3
        // is the object with coordinates.
        assertEquals(4, found.size());
        GeoStreet street = (GeoStreet) found.get(1);
        assertEquals("вулиця Ярославів Вал, 1", street.getCanonicalName());
        assertEquals("14", street.getHouses().get(1).getHouseNumber());
        assertEquals(50.4529, found.get(3).getLanLng().latitude, 1e-9);
        assertEquals("Софійський собор", found.get(3).getCanonicalName());
        // A search with no matches gives an empty list.
        assertTrue(JsonWorker.getGeoData(server("GET", "/api/geodata/search/?q=zzz", null, null)).isEmpty());
        // a street without houses is a street with none, and the streets after it are kept
        List<GeoStreet> streets = JsonWorker.getGeoStreets(new JSONObject("{\"geo_streets\":{\"geo_street\":["
                + "{\"name\":\"a\",\"old_name\":\"\",\"locale\":\"uk\"},"
                + "{\"name\":\"b\",\"old_name\":\"\",\"locale\":\"uk\",\"houses\":[]}]}}"));
        // The street without a "houses" key is still read, with an empty house list, and the
        // street after it is still kept.
        assertEquals(2, streets.size());
        assertTrue(streets.get(0).getHouses().isEmpty());

        Order order = new Order();
        // A route marked as undefined gets the minimum fare. The order takes its id from
        // dispatching_order_uid and its cost and currency from the same answer.
        JSONObject answer = server("POST", "/api/weborders/cost",
                "{\"route_undefined\":\"true\",\"route\":[{\"name\":\"Софійський собор\"}]}", null);
        JsonWorker.updateOrderAfterCalculate(order, answer);
        assertEquals(answer.getString("dispatching_order_uid"), order.getOrderId());
        assertEquals("70", order.getOrderCost());
        assertEquals("грн", order.getCurrency());
        assertFalse(order.isDiscountTrip());
    }

    @Test
    public void housesSortByTheirNumbersAndFilterByText() throws Exception {
        ArrayList<House> houses = new ArrayList<>();
        // The numbers are given out of order; the adapter sorts them by their number first and
        // their letter suffix second, so 1b comes before 2 and 10 before 10a before 100.
        for (String number : new String[] {"10a", "100", "2", "10", "9", "1b"}) {
            houses.add(new House(number, "50.45", "30.52"));
        }
        HousesAdapter adapter = new HousesAdapter(AppDelegate.getContext(), houses);
        assertEquals(Arrays.asList("1b", "2", "9", "10", "10a", "100"), numbers(adapter));

        // Filtering runs asynchronously, so the test polls the count. "A" matches "10a", so the
        // match ignores case.
        adapter.getFilter().filter("A");
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("10a", numbers(adapter).get(0));
        // Keeps the three numbers starting with 10, in the same sorted order.
        adapter.getFilter().filter("10");
        waitFor(() -> adapter.getCount() == 3);
        assertEquals(Arrays.asList("10", "10a", "100"), numbers(adapter));
        adapter.getFilter().filter(" ");
        // A blank filter brings back all six houses.
        waitFor(() -> adapter.getCount() == 6);
    }

    private static List<String> numbers(HousesAdapter adapter) {
        List<String> numbers = new ArrayList<>();
        // Reads the rows the adapter currently shows, so after filtering only the matches are
        // listed.
        for (int i = 0; i < adapter.getCount(); i++) numbers.add(((House) adapter.getItem(i)).getHouseNumber());
        return numbers;
    }

    @Test
    public void anOrderHasOneVehicleClassAtATime() {
        Order order = new Order();
        // Each setter called with true clears the other classes, so only the last one set is true.
        order.setPremium(true);
        order.setMinibus(true);
        order.setWagon(true);
        assertTrue(order.isWagon());
        assertFalse(order.isStandart() || order.isPremium() || order.isMinibus());
        // Choosing standard clears wagon, and isAnyOptions then reports false.
        order.setStandart(true);
        assertFalse(order.isWagon() || order.isAnyOptions());
    }
}
