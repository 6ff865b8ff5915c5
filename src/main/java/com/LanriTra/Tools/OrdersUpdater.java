package com.LanriTra.Tools;

import android.util.Log;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Models.Order;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update given list of orders with information from web service.
 * Use {@link #updateAll()} to start updating orders
 *
 * IMPORTANT! Only one updater may run at a time.
 */

public class OrdersUpdater implements ApiCommunicatorReceiver {

    /**
     * The list is updated in place, and the same instance is passed to ordersUpdated.
     */
    private ArrayList<Order> ordersList;
    private int updateCounter;
    /**
     * Captured at construction, so orders added to the list later are not visited.
     */
    private int ordersSize;
    private OrderUpdaterClient client;
    private static final String TAG = "OrdersUpdater";
    /**
     * Shared by all instances. It is 1 while an update runs and drops back to 0 only when
     * updateOneOrder finishes the last order.
     */
    private static AtomicInteger updaterCounter = new AtomicInteger();

    public OrdersUpdater(OrderUpdaterClient client, ArrayList<Order> ordersList) {
        this.client = client;
        this.ordersList = ordersList;
        ordersSize = ordersList.size();
        updateCounter = 0;
    }

    //At first, retrieves order list information from web service, then updates every order info.
    @Override
    public void receiveResponse(String result, String tag) {
        if (ServerCommunicator.getRequestUserHistoryTag().equals(tag)) {
            try {
                JSONArray jsonResponse = new JSONArray(result);
                JsonWorker.updateAfterClientHistoryGet(ordersList, jsonResponse);
                updateOneOrder();
            } catch (JSONException e) {
                e.printStackTrace();
                // As after a failed history request, the per-order updates still run.
                updateOneOrder();
            }

        } else if (ServerCommunicator.getRequestOrderInfoTag().equals(tag)) {
            try {
                JSONObject jsonData = new JSONObject(result);
                // updateCounter points at the order whose info request is waiting for a response.
                // Requests go out one at a time.
                Order order = ordersList.get(updateCounter);
                JsonWorker.updateAfterReceiveOrderInfo(order, jsonData);
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing order update: " + ordersList.get(updateCounter).getOrderId());
                e.printStackTrace();
            }
            // The counter advances even when parsing fails, so one bad order does not stop the
            // rest.
            ++updateCounter;
            updateOneOrder();
        }
    }

    @Override
    public void receiveError(int errorCode, String errorDescription, String tag) {
        if (ServerCommunicator.getRequestUserHistoryTag().equals(tag)) {
            Log.e(TAG, "Error updating orders");
            // A failed history request still goes on to the per-order updates.
            updateOneOrder();
        } else if (ServerCommunicator.getRequestOrderInfoTag().equals(tag)) {
            Log.e(TAG, "Error updating order: " + ordersList.get(updateCounter).getOrderId());
            // Skips the failed order and moves on to the next one.
            ++updateCounter;
            updateOneOrder();
        }
    }

    /**
     * Starts orders update process.
     * If there is another active updater, this method return false and this updater does nothing.
     *
     * @return {@code true} if update process started.
     */
    public boolean updateAll(){
        if (updaterCounter.get() == 0) {
            updaterCounter.incrementAndGet();
            ServerCommunicator.getClientOrderHistory(this);
            return true;
        } else {
            Log.e(TAG, "1133 there is more than one updater, try again later" );
            return false;
        }
    }

    private void updateOneOrder() {
        // With an empty list, this goes straight to saving and notifying the client.
        if (updateCounter < ordersSize) {
            ServerCommunicator.getOrderInfo(this, ordersList.get(updateCounter).getOrderId());
        } else {
            Log.d(TAG, "1133 call ordersUpdated");
            // The orders are saved before the lock is released and the client is notified.
            AppDelegate.saveAllOrders(ordersList);
            updaterCounter.decrementAndGet();
            client.ordersUpdated(ordersList);
        }
    }

    public interface OrderUpdaterClient {
        void ordersUpdated(ArrayList<Order> orders);
    }
}
