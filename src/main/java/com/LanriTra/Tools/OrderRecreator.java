/*
 * Re-submits an order with extra tips through a chain of server calls, each answered through
 * receiveResponse or receiveError and told apart by its tag. recreateOrderWithPrice stores the
 * tips and asks to cancel the current order. The cancel reply leads to a price request, the price
 * reply leads to a create request, and the create reply saves the order. The order object and
 * newTips carry state between these steps, so a second call before the chain ends would overwrite
 * the tips. The client hears the outcome under RECREATION_TAG or RECREATION_FAIL_TAG.
 */
package com.LanriTra.Tools;

import android.content.Intent;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Models.Order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cancels given order if possible and than create new with the same data but extra tips.
 */
public class OrderRecreator implements ApiCommunicatorReceiver {

    /**
     * Tag for the client's receiveError when the price or create step fails; the error code is 0.
     */
    public static final String RECREATION_FAIL_TAG = "recreation_fail_tag";
    /**
     * Tag for the success reply, whose result is a JSON object holding the new order id under
     * "id".
     */
    public static final String RECREATION_TAG = "recreation_tag";
    private ApiCommunicatorReceiver client;
    private Order order;
    /**
     * Tips from the latest recreateOrderWithPrice call, added to the order's add cost once the
     * cancel step is answered.
     */
    private int newTips;

    public OrderRecreator(Order order, ApiCommunicatorReceiver client) {
        this.client = client;
        this.order = order;
    }

    /**
     * Cancels given order and create a new again with provided tips.
     */
    public void recreateOrderWithPrice(int addedTips) {
        newTips = addedTips;
        ServerCommunicator.cancelOrder(this, order.getOrderId());
    }

    @Override
    public void receiveResponse(String result, String tag) {
        // A cancel success and a cancel error both go on to onCanceled, so the chain continues in
        // either case.
        if (ServerCommunicator.getCancelOrderRequestTag().equals(tag)) {
            onCanceled();

        } else if (ServerCommunicator.getOrderCalculationTag().equals(tag)) {
            try {
                JSONObject jsonData = new JSONObject(result);
                // Replaces the order id with the calculation's dispatching_order_uid; a missing
                // required field throws and ends the chain through recreationFail.
                JsonWorker.updateOrderAfterCalculate(order, jsonData);
                updateOrderUserName(order);
                ServerCommunicator.createOrder(this, order);

            } catch (JSONException e) {
                e.printStackTrace();
                recreationFail();
            }

        } else if (ServerCommunicator.getOrderCreationTag().equals(tag)) {
            try {
                JSONObject jsonData = new JSONObject(result);
                JsonWorker.updateOrderAfterCreate(order, jsonData);
                // Runs after the new id and timeouts are set and before the order is written to
                // the database.
                order.clearFieldsOnRecreate();
                AppDelegate.createOrderInDb(order);
                recreationSuccess();

            } catch (JSONException e) {
                e.printStackTrace();
                recreationFail();
            }

        }
    }

    @Override
    public void receiveError(int errorCode, String errorDescription, String tag) {
        if (ServerCommunicator.getCancelOrderRequestTag().equals(tag)) {
            onCanceled();

        } else if (ServerCommunicator.getOrderCalculationTag().equals(tag)) {
            recreationFail();

        } else if (ServerCommunicator.getOrderCreationTag().equals(tag)) {
            recreationFail();

        }
    }

    private void onCanceled() {
        // Looks up the stored copy by the old id before the calculation step replaces it. For
        // example, an add cost of 10 plus 5 new tips gives 15.
        AppDelegate.cancelOrder(AppDelegate.getOrderById(order.getOrderId()));
        order.setAddCost(order.getAddCost() + newTips);
        ServerCommunicator.getOrderCost(this, order);
    }

    private void updateOrderUserName(Order order) {
        String userName = AppDelegate.getInstance().getCurrentUser().getFirstName();
        String userPhone = AppDelegate.getInstance().getCurrentUser().getPhoneNumber();
        // An empty first name falls back to the phone number.
        if ("".equals(userName)) {
            userName = userPhone;
        }
        order.setUserFullname(userName);
    }

    private void recreationSuccess() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", order.getOrderId());
            client.receiveResponse(jsonObject.toString(), RECREATION_TAG);
            AppDelegate.getContext().startService(new Intent(AppDelegate.getContext(), UpdaterService.class));
        } catch (JSONException e) {
            // A JSON failure is still reported under RECREATION_TAG, with error code 1, and the
            // service is not started.
            client.receiveError(1, "notification fail new id is:" + order.getOrderId(), RECREATION_TAG);
            e.printStackTrace();
        }
    }


    private void recreationFail() {
        client.receiveError(0, "recreation fail:", RECREATION_FAIL_TAG);
    }
}
