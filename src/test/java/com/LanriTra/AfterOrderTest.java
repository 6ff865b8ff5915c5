/*
 * Drives the logged-in app through what happens after an order is placed, against the local
 * dispatch server, which moves order statuses on by itself on a timer. Each test logs in, opens
 * ApplicationActivity and places orders with helpers from LoggedInTest. It then opens the
 * pending-orders list through the toolbar ring with pending(). Tests that need status updates must
 * call startUpdater() after pending(), because it takes the service start that opening that screen
 * recorded, and stopUpdater() destroys that service after the test. row(), adapter() and cancel()
 * find and drive one order's row, and waitFor() idles the main looper until stored or server-side
 * state catches up.
 */
package com.LanriTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.LanriTra.Adapter.CurrentOrderAdapter1;
import com.LanriTra.Fragments.FragmentOrderTaxi;
import com.LanriTra.Fragments.FragmentPendingOrders;
import com.LanriTra.Models.GeoObject;
import com.LanriTra.Models.Order;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.UpdaterService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16-19: pending orders following the server, cancel, raising the price, history. */
public class AfterOrderTest extends LoggedInTest {

    /**
     * Set only by startUpdater(). JUnit builds a new instance per test, so it is null in every
     * test that never starts the updater.
     */
    private ServiceController<UpdaterService> service;

    @After
    public void stopUpdater() {
        // Destroys the service built in startUpdater() so it does not outlive this test. JUnit
        // runs this subclass @After before AppTest.resetSingletons, so the service is gone before
        // the singletons it may use are cleared.
        if (service != null) service.destroy();
    }

    /** The pending-orders screen opened with the toolbar ring. */
    static ListView pending(ApplicationActivity activity) {
        // Asserting the fragment here makes a failed switch fail at this point, not later as a
        // missing list.
        click(activity, R.id.toolbar_clock_image);
        assertTrue(top(activity) instanceof FragmentPendingOrders);
        // The list carries footer views (the empty-list text and button), which is why its adapter
        // is wrapped in a HeaderViewListAdapter; see adapter().
        return (ListView) activity.findViewById(R.id.current_order_list);
    }

    /** Runs the update service that the pending screen started; its notifications. */
    ShadowNotificationManager startUpdater(ApplicationActivity activity) {
        // Takes the next service start recorded by the shadow application, which is the one that
        // opening the pending screen made, so pending() must run first. Each call consumes one
        // recorded intent.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Builds the service from that exact intent and delivers one start command with flags 0
        // and start id 1; the controller is kept in the field for teardown.
        service = Robolectric.buildService(UpdaterService.class, started).create().startCommand(0, 1);
        // Reads the notification manager through the service's own context, so the returned shadow
        // sees what the service posts; tests poll its size().
        return shadowOf((NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The shown row of the order with this id. */
    static View row(ListView list, String orderId) {
        // Only laid-out rows are searched: child i shows adapter position firstVisible + i. An
        // order scrolled off screen is not found, and the method throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            // Footer positions hold non-Order items, and the instanceof check skips them.
            if (item instanceof Order && ((Order) item).getOrderId().equals(orderId)) return list.getChildAt(i);
        }
        throw new AssertionError("no row for order " + orderId);
    }

    /** A stored order that the stand-in does not know, so its cancel request fails. */
    Order unknownOrder(Order like) {
        // Copies only the first route point of the given order into a new order. The id was never
        // issued by the dispatch server, so a cancel request for it fails there.
        Order unknown = new Order();
        unknown.getRoute().set(0, like.getRoute().get(0));
        unknown.setOrderId("0123456789abcdef");
        unknown.setUserPhone(phone);
        unknown.setFindCarTimeout(4);
        // Stored only in the app's database, yet it shows up in the pending list next to the real
        // orders.
        AppDelegate.createOrderInDb(unknown);
        return unknown;
    }

    static CurrentOrderAdapter1 adapter(ListView list) {
        // Unwraps the footer wrapper to reach the app's own adapter, whose getOrder and
        // onCreatePriceUpdateDialog the tests call directly. The cast fails unless the list is the
        // pending screen's.
        return (CurrentOrderAdapter1) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Row -> cancel -> confirm. */
    static void cancel(ListView list, Order order) {
        // row() throws if the order's row is not shown. The OK click goes to whatever dialog
        // opened last, so no other dialog may open between the two clicks.
        row(list, order.getOrderId()).findViewById(R.id.item_current_order_line_cancel_order).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_order_ok).performClick();
    }

    @Test
    public void pendingOrdersFollowTheServer() throws Exception {
        login();
        // setup() runs create through resume, but the user is loaded on another thread, so the
        // next line waits for it before ordering.
        ActivityController<ApplicationActivity> controller = Robolectric.buildActivity(ApplicationActivity.class).setup();
        ApplicationActivity activity = controller.get();
        waitFor(() -> AppDelegate.getInstance().getCurrentUser() != null);
        Order order = placeOrder();
        // Takes the activity through a stop and restart after the order exists, so the pending
        // screen below is opened from a restarted activity.
        controller.pause().stop().restart().start().resume();
        ListView list = pending(activity);
        assertEquals("A: вулиця Хрещатик, 22", text(row(list, order.getOrderId()), R.id.item_current_order_dist_a));

        // The round that starts now finds the car found (the stand-in moves the order on by itself).
        waitFor(() -> "CarFound".equals(onServer(order.getOrderId()).getString("execution_status")));
        // Started only once the server reports CarFound, so the service's first round already sees
        // that status and posts exactly one notification.
        ShadowNotificationManager notifications = startUpdater(activity);
        waitFor(() -> notifications.size() == 1);
        // Reads the notification posted under id 1; the row's status text must equal its content
        // text.
        ShadowNotification shown = shadowOf(notifications.getNotification(1));
        assertEquals("Order information", shown.getContentTitle());
        View row = row(list, order.getOrderId());
        assertEquals(shown.getContentText(), text(row, R.id.item_current_order_status));
        assertTrue(text(row, R.id.item_current_order_car).startsWith(onServer(order.getOrderId()).getString("order_car_info")));
        // Advances the main looper clock by five seconds so delayed messages run, among them the
        // one that shows the car-found dialog read next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dialog carFound = ShadowDialog.getLatestDialog();
        // Pressing details must close that dialog.
        carFound.findViewById(R.id.dialog_details).performClick();
        assertFalse(carFound.isShowing());

        // The list is empty once the adapter's count equals its footer count, that is, once the
        // updater has dropped the executed order.
        waitFor(() -> list.getAdapter().getCount() == list.getFooterViewsCount());
        assertEquals("Executed", AppDelegate.getOrderById(order.getOrderId()).getExecutionStatus());
        // the counter and the empty-list footer follow the update
        assertEquals("0", text(activity.getWindow().getDecorView(), R.id.pending_order_count));
        assertEquals(View.VISIBLE, list.findViewById(R.id.pending_order_tv).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.pending_order_button).getVisibility());
        ImageView ring = (ImageView) activity.findViewById(R.id.toolbar_clock_image);
        // getCreatedFromResId tells which drawable the ring was last set from; with zero pending
        // orders it must be ring_off.
        assertEquals(R.drawable.ring_off, shadowOf(ring.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aDriverDeclineIsNotifiedWhileThePendingScreenIsClosed() throws Exception {
        login();
        ApplicationActivity activity = open();
        Order order = placeOrder();
        // Opened only so that the updater's service gets started; drawer item 0 then replaces the
        // pending screen before the decline.
        pending(activity);
        ShadowNotificationManager notifications = startUpdater(activity);
        drawer(activity, 0);
        waitFor(() -> "CarFound".equals(onServer(order.getOrderId()).getString("execution_status")));
        // POSTs the decline straight to the dispatch server's own route, with no body and no
        // authorization.
        server("POST", "/decline/" + order.getOrderId(), null, null);
        // The size check alone could be met by an earlier status notice, so the content text is
        // matched too.
        waitFor(() -> notifications.size() == 1
                && "Отказ водителя".equals(shadowOf(notifications.getNotification(1)).getContentText()));
        // The stored order's close reason must be taken from the server's answer.
        assertEquals(2, AppDelegate.getOrderById(order.getOrderId()).getCloseReason());
    }

    @Test
    public void aDriverDeclineOnTheOpenPendingScreenShowsItsDialog() throws Exception {
        login();
        ApplicationActivity activity = open();
        Order order = placeOrder();
        // Waiting for CarFound on the server and then in the app's stored copy means the updater
        // has already seen the found car when the decline arrives.
        waitFor(() -> "CarFound".equals(onServer(order.getOrderId()).getString("execution_status")));
        pending(activity);
        startUpdater(activity);
        waitFor(() -> "CarFound".equals(AppDelegate.getOrderById(order.getOrderId()).getExecutionStatus()));
        server("POST", "/decline/" + order.getOrderId(), null, null);
        // Several dialogs can open in turn; finding the title view picks out the update dialog
        // rather than an earlier one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update_title) != null);
        assertEquals("Driver declined", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_update_title));
    }

    @Test
    public void cancelAPendingOrder() throws Exception {
        login();
        ApplicationActivity activity = open();
        // Four orders cover the outcomes. found already has a car, so the server refuses its
        // cancel. fresh is still searching, so its cancel succeeds. dropped is cancelled from the
        // tips dialog, and unknown exists only locally.
        Order found = placeOrder();
        waitFor(() -> "CarFound".equals(onServer(found.getOrderId()).getString("execution_status")));
        Order fresh = placeOrder();
        Order dropped = placeOrder();
        Order unknown = unknownOrder(fresh);
        ListView list = pending(activity);

        cancel(list, fresh);
        waitForToast(R.string._order_is_canseled);
        assertEquals("Canceled", AppDelegate.getOrderById(fresh.getOrderId()).getExecutionStatus());
        assertEquals("Canceled", onServer(fresh.getOrderId()).getString("execution_status"));

        // A refused cancel opens a message dialog and leaves the stored status as the empty
        // string.
        cancel(list, found);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.custom_order_text) != null);
        assertEquals("The order could not be canceled",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.custom_order_text));
        assertEquals("", AppDelegate.getOrderById(found.getOrderId()).getExecutionStatus());

        // the add-tips dialog's cancel, once answered, leaves a failed row cancel asking first
        int toasts = ShadowToast.shownToastCount();
        // Opens the adapter's price-update dialog for dropped directly. Its cancel button cancels
        // the order on the server and ends with a toast, counted against the number taken just
        // before.
        adapter(list).onCreatePriceUpdateDialog("", "", dropped);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Canceled", onServer(dropped.getOrderId()).getString("execution_status"));
        // After that dialog cancel, a failed row cancel still shows the error toast and then a
        // second dialog whose OK cancels locally.
        cancel(list, unknown);
        waitForToast(R.string._order_is_canseled_error);
        // OK on that second dialog marks the order Canceled in storage only; the server never knew
        // the order.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_order_ok).performClick();
        assertEquals("Canceled", AppDelegate.getOrderById(unknown.getOrderId()).getExecutionStatus());
    }

    @Test
    public void raiseThePriceOfASearchingOrder() throws Exception {
        login();
        ApplicationActivity activity = open();
        Order order = placeOrder();
        Order unknown = unknownOrder(order);
        ListView list = pending(activity);
        View row = row(list, order.getOrderId());
        // Each press moves the tips by 5: add, add gives 10, and minus brings it back to 5, the
        // value checked below.
        row.findViewById(R.id.item_current_order_add).performClick();
        row.findViewById(R.id.item_current_order_add).performClick();
        row.findViewById(R.id.item_current_order_minus).performClick();
        assertEquals("5 " + order.getCurrency(), text(row, R.id.item_current_order_tips));
        // a row's view bound again to another order shows that order's tips
        View added = adapter(list).getView(0, null, list);
        added.findViewById(R.id.item_current_order_add).performClick();
        assertEquals("0 " + adapter(list).getOrder(1).getCurrency(),
                text(adapter(list).getView(1, added, list), R.id.item_current_order_tips));
        // Confirm opens the update dialog. Its update button cancels the old order and places a
        // copy carrying the added cost.
        row.findViewById(R.id.pending_order_button_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update).performClick();

        // the list holds two orders before the raise too: wait until the raised one replaced it
        waitFor(() -> AppDelegate.getPendingOrders().size() == 2
                && "Canceled".equals(AppDelegate.getOrderById(order.getOrderId()).getExecutionStatus()));
        // Index 1 is the replacement, because unknown was stored before it.
        Order again = AppDelegate.getPendingOrders().get(1);
        assertEquals(5, again.getAddCost());
        assertEquals("Canceled", AppDelegate.getOrderById(order.getOrderId()).getExecutionStatus());
        assertEquals("Canceled", onServer(order.getOrderId()).getString("execution_status"));
        // Trace: an order cost of N on the server becomes N + 5 for the copy, the one net step
        // added above.
        assertEquals(Integer.parseInt(order.getOrderCost()) + 5, onServer(again.getOrderId()).getInt("order_cost"));

        // after a raise, a failed cancel still offers the local one
        cancel(list, unknown);
        waitForToast(R.string._order_is_canseled_error);
    }

    @Test
    public void addTipsDialogAfterTheFindCarTimeout() throws Exception {
        login();
        ApplicationActivity activity = open();
        Order order = placeOrder();
        // Marks the stored order as searching and saves it as the only stored order, so the row
        // drawn below is one still looking for a car.
        order.setExecutionStatus("SearchesForCar");
        AppDelegate.saveAllOrders(new ArrayList<>(List.of(order)));
        ListView list = pending(activity);
        // a row drawn past the find-car timeout and 45 s after the screen opened brings the dialog
        BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Real sleeps, because the checks compare wall-clock time. The first wait is the find-car
        // timeout in seconds × 1000 + 500 ms, the second is 45.5 s. Each redraw followed by an
        // idle lets the adapter test the elapsed time again.
        for (long wait : new long[] {order.getFindCarTimeout() * 1000 + 500, 45500}) {
            Thread.sleep(wait);
            adapter.notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Two adds give 10, which is checked later as the replacement's added cost.
        dialog.findViewById(R.id.dialog_update_order_add).performClick();
        dialog.findViewById(R.id.dialog_update_order_add).performClick();
        dialog.findViewById(R.id.dialog_update).performClick();
        // Done when the only pending order has a new id, meaning the old one was replaced.
        waitFor(() -> AppDelegate.getPendingOrders().size() == 1
                && !AppDelegate.getPendingOrders().get(0).getOrderId().equals(order.getOrderId()));
        assertEquals(10, AppDelegate.getPendingOrders().get(0).getAddCost());
    }

    @Test
    public void noCarFoundOffersTheOrderAgainAtAHigherPrice() throws Exception {
        // Keeps the shared server's address so the finally block can point later tests back at it.
        String shared = System.getProperty(BASE_PROPERTY);
        // longer steps, so that three orders of another client keep the three drivers busy
        // until this order has searched past its find-car timeout and given up
        useServer(startServer(4000, 9000));
        try {
            // A second account whose orders are posted straight to the server's weborders route,
            // with only a phone and a two-point route.
            String other = registerOnServer(newPhone(), "secret77");
            login();
            ApplicationActivity activity = open();
            for (int i = 0; i < 3; i++) {
                server("POST", "/api/weborders", "{\"user_phone\":\"" + other + "\",\"route\":"
                        + "[{\"name\":\"вулиця Хрещатик\",\"number\":\"22\"},{\"name\":\"Центральний автовокзал\"}]}", null);
            }
            Order order = placeOrder();
            pending(activity);
            startUpdater(activity);
            waitFor(() -> "SearchesForCar".equals(onServer(order.getOrderId()).getString("execution_status")));
            // Waits for the server to close the order with close reason 4 before expecting the
            // app's dialog.
            waitFor(() -> onServer(order.getOrderId()).getInt("close_reason") == 4);
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog text must be the app's dialog_text_event1 string.
            assertEquals(AppDelegate.getContext().getString(R.string.dialog_text_event1),
                    text(dialog.getWindow().getDecorView(), R.id.dialog_update_text));
            // One add, so the new order costs exactly 5 more than the old one.
            dialog.findViewById(R.id.dialog_update_order_add).performClick();
            dialog.findViewById(R.id.dialog_update).performClick();
            waitFor(() -> AppDelegate.getPendingOrders().size() == 1);
            Order again = AppDelegate.getPendingOrders().get(0);
            assertEquals(Integer.parseInt(order.getOrderCost()) + 5, onServer(again.getOrderId()).getInt("order_cost"));
        } finally {
            // Runs even when the test fails. The extra server keeps running until its shutdown
            // hook kills it at JVM exit.
            useServer(shared);
        }
    }

    @Test
    public void history() throws Exception {
        login();
        ApplicationActivity activity = open();
        // Two placed and cancelled orders give the history its two rows.
        AppDelegate.cancelOrder(placeOrder());
        AppDelegate.cancelOrder(placeOrder());
        // a further stop of the current order does not outlive the repeat of a shorter route
        activity.getCurrentOrder().getRoute().set(2, new GeoObject("Софійський собор", "uk", "50.4529", "30.5143"));
        // Drawer item 3 opens the history list.
        drawer(activity, 3);
        ListView list = (ListView) activity.findViewById(R.id.history_list_view);
        assertEquals(2, list.getChildCount());
        assertEquals("Центральний автовокзал", text(list.getChildAt(1), R.id.item_history_order_dist_b));
        // The row is clicked before its repeat button is pressed.
        list.getChildAt(0).performClick();
        list.getChildAt(0).findViewById(R.id.item_history_order_line_repeat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof FragmentOrderTaxi);
        assertEquals("вулиця Хрещатик, 22", text(activity.getWindow().getDecorView(), R.id.order_taxi_mylocation_field));
        assertEquals("Центральний автовокзал", text(activity.getWindow().getDecorView(), R.id.order_taxi_mydirection_field1));
        // Repeating the two-point order must clear the third stop that was set on the current
        // order above.
        assertNull(activity.getCurrentOrder().getRoute().get(2));

        // Reopened so the list is built again with fresh row views.
        drawer(activity, 3);
        ListView shown = (ListView) activity.findViewById(R.id.history_list_view);
        // Kept so that its removal from storage can be checked after the delete.
        Order deleted = (Order) shown.getItemAtPosition(0);
        shown.getChildAt(0).findViewById(R.id.item_history_order_line_del_order).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete this order from the history?", text(confirm.getWindow().getDecorView(), R.id.dialog_text));
        confirm.findViewById(R.id.cancel_order_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown.getChildCount());
        assertNull(AppDelegate.getOrderById(deleted.getOrderId()));
    }
}
