/*
 * Runs a background polling loop that repeatedly fetches pending orders from AppDelegate, hands
 * them to an OrdersUpdater, and turns status changes into a single status-bar notification plus a
 * broadcast. The volatile isRunning flag controls the loop's life, and isPaused blocks new updates
 * until the updater reports back through ordersUpdated. processNotification compares the fresh
 * pending list with notifiedOrders, the list shown last time, to decide what is new. The loop ends
 * itself, and stops the service, once there are no pending orders and nothing left from the
 * previous notification.
 */
package com.LanriTra.Tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.LanriTra.LaunchScreenActivity;
import com.LanriTra.Models.Order;
import com.LanriTra.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Only started, never bound: onBind returns null, so clients talk to it through start intents and
 * the broadcast it sends.
 */
public class UpdaterService extends Service implements OrdersUpdater.OrderUpdaterClient {
    public static final String BROADCAST_ACTION = "com.LanriTra.Tools.OrdersUpdated";
    public static final String ORDERS_COUNT = "orders_count";
    public static final String TAG = "UpdaterService";

    private static final String UPDATER_THREAD = "updater_thread";
    /**
     * Pause between loop passes, in milliseconds, used whether or not a pass ran an update.
     */
    private static final int UPDATE_DELAY = 5000;

    private volatile boolean isRunning;
    /**
     * Set to the result of updateAll and cleared in ordersUpdated, so the loop skips fetching
     * while an update is still outstanding.
     */
    private volatile boolean isPaused;

    private NotificationManager notificationManager;
    /**
     * Orders covered by the last notification decision; created fresh on each loop start and
     * replaced wholesale, never edited in place.
     */
    private List<Order> notifiedOrders;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        isRunning = false;
        isPaused = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // start again.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    /**
     * Guarded by isRunning, so repeated start commands while the loop runs do not spawn a second
     * loop.
     */
    public void start() {
        if (!isRunning){
            isRunning = true;
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName(UPDATER_THREAD);
                    notifiedOrders = new ArrayList<>();
                    // Clears any notification left from an earlier run so the empty notifiedOrders
                    // list matches what is on screen.
                    notificationManager.cancelAll();
                    while (isRunning) {
                        if (!isPaused) {
                            ArrayList<Order> activeOrders = AppDelegate.getPendingOrders();
                            // Both lists must be empty to stop: when the last order disappears,
                            // notifiedOrders still holds it, so one more pass runs and lets
                            // processNotification report the closure before the loop ends.
                            if (activeOrders.size() == 0 && notifiedOrders.size() == 0){
                                Log.d(TAG, "Active order is 0, setting isRunning to false");
                                isRunning = false;
                                // Skips the sleep and falls straight to the loop test, which now
                                // fails.
                                continue;
                            }
                            OrdersUpdater updater = new OrdersUpdater(UpdaterService.this, activeOrders);
                            // A true result holds the loop in a paused state until ordersUpdated
                            // clears it.
                            isPaused = updater.updateAll();
                        }
                        sleep(UPDATE_DELAY);
                    }
                    // Reached after the loop ends, whether because of an empty order list or
                    // because stop cleared isRunning.
                    stopSelf();
                }
            });
            // The loop keeps its thread until it ends; the thread then goes with the executor.
            executorService.shutdown();
        }
    }

    /**
     * Only clears flags; the worker notices within one sleep period and then calls stopSelf.
     */
    public void stop() {
        isRunning = false;
        isPaused = false;
    }

    private void sleep(int sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            // An interrupt just shortens this wait; the loop still checks isRunning on the next
            // pass.
            e.printStackTrace();
        }
    }

    @Override
    public void ordersUpdated(ArrayList<Order> ordersList) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(ORDERS_COUNT, ordersList.size());
        sendBroadcast(intent);
        processNotification();
        isPaused = false;
    }

    private boolean isThreadWithName(String threadName, Set<Thread> threadsSet){
        for (Thread thread : threadsSet) {
            if (thread.getName().equals(threadName)){
                return true;
            }
        }
        return false;
    }

    private void processNotification() {
        List<Order> activeOrders = AppDelegate.getPendingOrders();
        List<Order> ordersToNotify = new ArrayList<>();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        Intent intent = new Intent(this, LaunchScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // Without a NotificationManager nothing is compared, and notifiedOrders keeps its old
        // contents.
        if (notificationManager != null) {
            AppDelegate appDelegate;
            try {
                appDelegate = AppDelegate.getInstance();
            } catch (RejectedExecutionException e) {
                // If getInstance throws this exception, the delegate is created from the
                // application context and fetched again.
                AppDelegate.create(getApplicationContext());
                appDelegate = AppDelegate.getInstance();
            }
            // Closed orders are reported only while the pending screen is not open, checked
            // through the delegate.
            if (!appDelegate.isPendingOpen()) {
                for (Order order : notifiedOrders) {
                    if (!isOrderInList(order, activeOrders)){
                        Order deletedOrder = AppDelegate.getOrderById(order.getOrderId());
                        // An order gone from the pending list is announced only if its close
                        // reason lies in the inclusive range from CLOSE_REASON_DRIVER_DECLINE to
                        // CLOSE_REASON_NO_CAR.
                        if (deletedOrder.getCloseReason() >= Order.CLOSE_REASON_DRIVER_DECLINE && deletedOrder.getCloseReason() <= Order.CLOSE_REASON_NO_CAR) ordersToNotify.add(deletedOrder);
                    }
                }
            }
            for (Order order : activeOrders) {
                // An order counts as changed if it is new or its execution status text differs
                // from what was last shown.
                if (!isOrderInListWithSameStatus(order, notifiedOrders)) ordersToNotify.add(order);
            }
            // With nothing new, the list is still updated, and an empty pending list also removes
            // the visible notification.
            if (ordersToNotify.size() == 0) {
                notifiedOrders = activeOrders;
                if (activeOrders.size() == 0) {
                    notificationManager.cancelAll();
                }
            } else {
                // The title choice depends on counts, for example 3 active orders gives the
                // active-orders title with " (3)", one active order with two changes gives the
                // refreshed title with " (2)", and exactly one change gives a text for that single
                // order.
                if (activeOrders.size() > 1) {
                    builder.setContentTitle(getString(R.string._active_orders) + " (" + activeOrders.size() + ")");
                    builder.setContentText(getString(R.string._order_state_details));
                } else if (ordersToNotify.size() == 1) {
                    Order notifyOrder = ordersToNotify.get(0);
                    int closeReason = notifyOrder.getCloseReason();
                    // The three listed close reasons get fixed texts; any other order shows its
                    // execution status text.
                    if (closeReason == Order.CLOSE_REASON_DRIVER_DECLINE) {
                        builder.setContentTitle(getString(R.string._order_info));
                        builder.setContentText("Отказ водителя");
                    } else if (closeReason == Order.CLOSE_REASON_DISPETCHER_DECLINE) {
                        builder.setContentTitle(getString(R.string._order_info));
                        builder.setContentText("Отмена по вине диспетчера");
                    } else if (closeReason == Order.CLOSE_REASON_NO_CAR) {
                        builder.setContentTitle(getString(R.string._order_info));
                        builder.setContentText("Нет машины");
                    } else {
                        builder.setContentTitle(getString(R.string._order_info));
                        builder.setContentText(getString(getOrderExecutionStatus(notifyOrder)));
                    }
                } else {
                    builder.setContentTitle(getString(R.string._order_status_refreshed) + " (" + ordersToNotify.size() + ")");
                    builder.setContentText(getString(R.string._order_state_details));
                }
                builder.setTicker(getString(R.string._order_status_refreshed));
                builder.setSmallIcon(R.mipmap.evo_taxi_icon);
                builder.setDefaults(Notification.DEFAULT_ALL);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(Notification.PRIORITY_HIGH);
                }
                builder.setContentIntent(pendingIntent);
                builder.setWhen(System.currentTimeMillis());
                Notification notification = builder.build();
                // The notification cannot be swiped away while any order is still searching for a
                // car; otherwise it clears when tapped.
                if (isCarSearching(activeOrders)) {
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                } else {
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                }
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.ledARGB = Color.GREEN;
                // Green light that blinks for 300 ms and stays off for 1000 ms.
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                // A fixed id of 1 makes each new notification replace the previous one.
                notificationManager.notify(1, notification);
                notifiedOrders = activeOrders;
            }
        }
    }

    private boolean isCarSearching(List<Order> orderList) {
        for (Order order : orderList) {
            if (order.getExecutionStatus().equalsIgnoreCase("SearchesForCar")) {
                return true;
            }
        }
        return false;
    }

    private int getOrderExecutionStatus(Order pendingOrder){
        String status = pendingOrder.getExecutionStatus();
        // Maps the execution status, ignoring case, to a string resource; unknown values fall back
        // to _no_status.
        return status.equalsIgnoreCase("WaitingCarSearch") ? R.string._waiting_car_search :
                status.equalsIgnoreCase("SearchesForCar") ? R.string._searches_for_car :
                        status.equalsIgnoreCase("CarFound") ? R.string._car_found :
                                status.equalsIgnoreCase("Running") ? R.string._running :
                                        status.equalsIgnoreCase("Canceled") ? R.string._canceled :
                                                status.equalsIgnoreCase("Executed") ? R.string._executed : R.string._no_status;
    }

    public boolean isOrderInListWithSameStatus(Order order, List<Order> orderList){
        for (Order listOrder : orderList) {
            // Needs both the same order by isEquals and a case-sensitive match on execution
            // status.
            if (listOrder.isEquals(order) && listOrder.getExecutionStatus().equals(order.getExecutionStatus())) return true;
        }
        return false;
    }

    private boolean isOrderInList(Order order, List<Order> orderList) {
        for (Order listOrder: orderList) if (order.isEquals(listOrder)) return true;
        return false;
    }
}
