/*
 * Feeds a ListView of the user's pending taxi orders and lets each row cancel the order, add tips
 * or call a driver or operator. getView fills a recycled row from an Order, draws a progress bar
 * from the order's status and timings, and can raise the add-tips dialog when a search has run too
 * long. Cancel and recreate requests go to ServerCommunicator or OrderRecreator with this adapter
 * as receiver, so their answers come back through receiveResponse or receiveError, routed by
 * request tag. The flags isOrderRecreating and deletingOrder and the fields positionOfCancelOrder
 * and deletingOrderId must be set before a request is sent, since the callbacks read them to pick
 * a branch. A per-row timestamp array owned by the fragment (getUpdateTime) is shared through
 * AdapterInterface and reset to 0 whenever a row's search phase ends.
 */
package com.LanriTra.Adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.Fragments.FragmentPendingOrders;
import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.Order;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.OrderRecreator;
import com.LanriTra.Tools.ServerCommunicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for pending orders ListView. Creates list of orders, performs reorder process, changes order's price,
 * cancel oder operations.
 */
public class CurrentOrderAdapter1 extends BaseAdapter implements ApiCommunicatorReceiver {
    private static final String TAG = "CurrentOrderAdapter";

    private final LayoutInflater inflater;
    /**
     * Backs getCount and getItem; it is swapped for AppDelegate.getPendingOrders() after each
     * cancel or recreate, so rows always reflect the stored orders after a refresh.
     */
    private ArrayList<Order> pendingOrders;
    private Context context;
    /**
     * The pending-orders fragment; besides header and footer refreshes it owns the long[] of
     * search-start times indexed by row position that getView and the callbacks read and reset.
     */
    private AdapterInterface adapterInterface;
    /**
     * Kept in step with the list after a cancel so that the toolbar clock is rebuilt from the new
     * orders.
     */
    private ApplicationInterface fragmentHolder;
    /**
     * One progress dialog is shared by every cancel and recreate flow; onCreateCancelDialog makes
     * it non-cancelable, and that setting stays for later flows that show it.
     */
    private ProgressDialog progressDialog;
    /**
     * True from the moment a recreate starts until a success or failure callback clears it;
     * receiveError uses it to choose which recovery to run.
     */
    private boolean isOrderRecreating;
    /**
     * Row index of the order being canceled or recreated; callbacks reset
     * getUpdateTime()[positionOfCancelOrder] with it, so it must be set before the request goes
     * out.
     */
    private int positionOfCancelOrder = 0;
    /**
     * Set only by the cancel button of the add-tips dialog, which has already canceled the order
     * locally; it makes receiveError finish that delete instead of offering the manual-cancel
     * dialog.
     */
    private boolean deletingOrder;
    /**
     * Id of the order most recently asked to be canceled, looked up again through
     * AppDelegate.getOrderById when a cancel fails or is confirmed by hand.
     */
    private String deletingOrderId;
    /**
     * Five-second timer started by the add-tips dialog's cancel path; it refreshes the list and
     * hides the progress dialog whatever the server answers.
     */
    private CountDownTimer progressDialogTimer;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS");

    /**
     * Creates the adapter for the given activity and list of pending orders.
     */
    public CurrentOrderAdapter1(Activity activity, ArrayList<Order> pendingOrders,
                                FragmentPendingOrders fragmentPendingOrders, ApplicationInterface fragmentHolder) {
        this.inflater = LayoutInflater.from(activity);
        this.pendingOrders = pendingOrders;
        this.context = activity;
        this.adapterInterface = fragmentPendingOrders;
        this.fragmentHolder = fragmentHolder;
        isOrderRecreating = false;
        // Built once here and reused by every cancel and recreate flow, so only one progress
        // dialog can be on screen at a time.
        progressDialog = new ProgressDialog(activity);
        // The add-tips dialog is built once here so that onCreatePriceUpdateDialog can check
        // isShowing and never stack a second copy over the first.
        updateDialog = new Dialog(activity, R.style.Base_Theme_AppCompat_Dialog);
    }

    @Override
    public int getCount() {
        return this.pendingOrders.size();
    }

    @Override
    public Object getItem(int i) {
        return this.pendingOrders.get(i);
    }

    public Order getOrder(int i) {
        return (Order) getItem(i);
    }

    /**
     * Only swaps the backing list; the caller has to call notifyDataSetChanged for the ListView to
     * redraw.
     */
    public void setPendingOrders(ArrayList<Order> pendingOrders) {
        this.pendingOrders = pendingOrders;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Order, position and currentTime are captured by the click listeners below, which are
        // rebound on every call because a recycled row may now show another order.
        final Order pendingOrder = getOrder(position);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long orderCreateAt = pendingOrder.getCreatedTime();
        // Milliseconds per percent of progress. With a find-car timeout of 60 it is 1200 ms, so 50
        // % is reached after 60 s, which matches the timeout*1000 check used further down.
        long timeOut = pendingOrder.getFindCarTimeout()*20;
        Log.d(TAG,"time getRequired_time: "+pendingOrder.getRequired_time());
        final Holder holder;
        // Row views are looked up once per inflated row and kept in a Holder set as the view's
        // tag; recycled rows read them back from that tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_current_order1, parent, false);
            holder = new Holder();
            holder.direction1 = (TextView) convertView.findViewById(R.id.item_current_order_dist_a);
            holder.direction2 = (TextView) convertView.findViewById(R.id.item_current_order_dist_b);
            holder.date = (TextView) convertView.findViewById(R.id.item_current_order_date);
            holder.count = (TextView) convertView.findViewById(R.id.item_current_order_count);
            holder.carInfo = (TextView) convertView.findViewById(R.id.item_current_order_car);
            holder.line0 = (LinearLayout) convertView.findViewById(R.id.item_current_order_line0);
            holder.line1 = (RelativeLayout) convertView.findViewById(R.id.item_current_order_line1);
            holder.callDriver = (LinearLayout) convertView.findViewById(R.id.item_current_order_line_call_driver);
            holder.callOperator = (TextView) convertView.findViewById(R.id.item_current_order_call_operator);
            holder.retainComments = (LinearLayout) convertView.findViewById(R.id.item_current_order_line_retain_comment);
            holder.cancelOrder = (LinearLayout) convertView.findViewById(R.id.item_current_order_line_cancel_order);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.item_current_order_progressbar);
            holder.orderStatus = (TextView) convertView.findViewById(R.id.item_current_order_status);
            holder.arrow = (ImageView) convertView.findViewById(R.id.penging_order_item_arrow);
            holder.price = (TextView) convertView.findViewById(R.id.item_current_order_price);
            holder.plus = (ImageView) convertView.findViewById(R.id.item_current_order_add);
            holder.minus = (ImageView) convertView.findViewById(R.id.item_current_order_minus);
            holder.tips = (TextView) convertView.findViewById(R.id.item_current_order_tips);
            holder.confirm = (Button) convertView.findViewById(R.id.pending_order_button_confirm);
            holder.tvPercent = (TextView) convertView.findViewById(R.id.item_current_order_percent);
            holder.linePorgressbar = (ProgressBar) convertView.findViewById(R.id.item_current_order_line_progressbar);
            holder.tipsAmount = 0;
            holder.oldTipsAmount = 0;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // A row recycled for another order starts that order's tips from 0.
        if (!pendingOrder.getOrderId().equals(holder.orderId)) {
            holder.tipsAmount = 0;
            holder.orderId = pendingOrder.getOrderId();
        }

        // An empty cost string hides the price line entirely instead of showing a label with no
        // amount.
        if(pendingOrder.getOrderCost().length()==0){
            holder.price.setVisibility(View.GONE);
        }else {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(String.format("%s: %s %s", context.getResources().getString(R.string._price), pendingOrder.getOrderCost(), pendingOrder.getCurrency()));
        }

        //Колір прогресбара статусу замовлення
        holder.progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // Встановлюмо статус виконання замовлення
        holder.orderStatus.setText(getOrderExecutionStatus(pendingOrder));
        // Both branches read the first route point, so the route must hold at least one point; an
        // undefined route shows only A and a "not specified" B.
        if (!pendingOrder.isRouteUndefined()) {
            holder.direction1.setText(String.format("A: %s", pendingOrder.getRoute().get(0).getCanonicalName()));
            holder.direction2.setText(String.format("B: %s", pendingOrder.getRoute().get(pendingOrder.getRoute().size() - 1).getCanonicalName()));
        } else {
            holder.direction1.setText(String.format("A: %s", pendingOrder.getRoute().get(0).getCanonicalName()));
            holder.direction2.setText(String.format("B: %s", context.getString(R.string.not_specified)));
        }
        holder.count.setText(String.format("%d", (position + 1)));
        // An empty required time or the literal text "null" means the order is for the nearest
        // time.
        if (!pendingOrder.getRequired_time().equals("") && !(pendingOrder.getRequired_time().equals("null"))) {
            holder.date.setText(prepareDateTime(pendingOrder.getRequired_time()));
        } else {
            holder.date.setText(context.getResources().getString(R.string._nearest_time));
        }
        // Car info, the formatted driver phone and the call-driver button appear only once a car
        // is attached; the empty string and "null" both count as none.
        if (!pendingOrder.getOrderCarInfo().equals("") && !(pendingOrder.getOrderCarInfo().equals("null"))) {
            holder.carInfo.setText(String.format("%s\n%s", pendingOrder.getOrderCarInfo(), preparePhoneString(pendingOrder.getDriverPhone())));
            holder.callDriver.setVisibility(View.VISIBLE);
        } else {
            holder.carInfo.setText("");
            holder.callDriver.setVisibility(View.GONE);
        }
        if (holder.line1.getVisibility() == View.VISIBLE) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.background_blue));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.background_blue));
        }

        holder.callDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-digits are stripped first, then a prefix is added. For example "050 123 45
                // 67" becomes "0501234567" and then "+380501234567"; "80501234567" becomes
                // "+380501234567". A number that already starts with a country code passes through
                // unchanged.
                String phoneNumber = pendingOrder.getDriverPhone().replaceAll("\\D", "");
                if (phoneNumber.startsWith("0")) {
                    phoneNumber = "+38" + phoneNumber;
                }
                if (phoneNumber.startsWith("8")) {
                    phoneNumber = "+3" + phoneNumber;
                }
                createCallDialog(phoneNumber);
            }
        });

        holder.callOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callTaxiDialog();
            }
        });

        holder.retainComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        holder.cancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateCancelDialog(pendingOrder, position);
            }
        });
        // Tips live in the Holder, so they survive redraws of the same row but are reset when the
        // row is reused for another order (see the order-id check above).
        holder.tips.setText(String.format("%s %s", holder.tipsAmount, pendingOrder.getCurrency()));
        holder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap adds 5; selecting the confirm button marks that there is an unsent
                // change.
                holder.tipsAmount += 5;
                holder.tips.setText(String.format("%s %s", holder.tipsAmount, pendingOrder.getCurrency()));
               holder.confirm.setSelected(true);
            }
        });
        holder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only steps down while at least 5 remain, so the amount never drops below zero.
                if (holder.tipsAmount >= 5) {
                    holder.tipsAmount -= 5;
                    holder.tips.setText(String.format("%s %s", holder.tipsAmount, pendingOrder.getCurrency()));
                    holder.confirm.setSelected(true);
                }
            }
        });
        holder.confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A confirm with less than 5 in tips does nothing; otherwise the user is asked
                // before the order is recreated with the new price.
                if (holder.tipsAmount >= 5) {
                    createUpdateDialog(holder.tipsAmount, pendingOrder);
                }

            }
        });

        // Elapsed time since creation, expressed in percent; statuses below override or clamp it.
        int progress = (int)( ( currentTime - orderCreateAt) / timeOut);
        String status = pendingOrder.getExecutionStatus();
        // A car found, a running order or an executed order is shown as complete, and its
        // search-start slot is cleared so that a later search starts timing afresh.
        if(status.equalsIgnoreCase("CarFound") ||status.equalsIgnoreCase("Running")){
            progress = 100;
            adapterInterface.getUpdateTime()[position] = 0;
        }else if(status.equalsIgnoreCase("Executed")){
            progress = 100;
            adapterInterface.getUpdateTime()[position] = 0;
        }else if(  status.equalsIgnoreCase("WaitingCarSearch")){
            if(progress>49)
                progress=49;
        }else if(status.equalsIgnoreCase("SearchesForCar") ){
            if(adapterInterface.getUpdateTime()[position] == 0){
                adapterInterface.getUpdateTime()[position] = currentTime ;
            }
            progress = (int)((currentTime-adapterInterface.getUpdateTime()[position]) / timeOut) + 50;
            if(progress>=100) progress = 99;

        } else if (status.equalsIgnoreCase("Canceled") || status.equalsIgnoreCase("Executed")) {
            if (progress >= 100) progress = 100;
            pendingOrders = AppDelegate.getPendingOrders();
            notifyDataSetChanged();

        }
        // The bar always shows at least 1 %, even for a zero or negative elapsed time.
        if(progress<=0) progress = 1;
        holder.linePorgressbar.setProgress(progress);
        holder.tvPercent.setText(String.format("%s%%",progress));
        // Raises the add-tips dialog once the search has lasted at least the find-car timeout in
        // seconds and more than 45 s have passed since the last such prompt; the stamp is moved on
        // even if the dialog is already showing.
        if ((status.equalsIgnoreCase("SearchesForCar") ||
                status.equalsIgnoreCase("WaitingCarSearch")) && (currentTime-orderCreateAt >= pendingOrder.getFindCarTimeout()*1000 &&
                (currentTime - updatePriceDialogTimeStamp) > 45*1000)){
            onCreatePriceUpdateDialog(context.getString(R.string.dialog_text_event1),"",pendingOrder);
            updatePriceDialogTimeStamp = currentTime;

        }
        return convertView;
    }
    // Starts at the screen's opening, so that a close seen by the open screen shows its dialog and
    // the add-tips dialog waits 45 s from here.
    private long updatePriceDialogTimeStamp = Calendar.getInstance().getTimeInMillis();
    private static final int EVENT1 = 1 ;
    private static final int EVENT2 = 2 ;
/*
* Timer update_Footer
* */
    private void initFooter() {
        // Waits 2.5 s, ticking every second with nothing to do, before asking the fragment to
        // rebuild its footer; this gives the recreate request time to start.
        CountDownTimer footerTimer = new CountDownTimer(2500, 1000) {
            @Override
            public void onTick(long l) {

            }
            @Override
            public void onFinish() {
                adapterInterface.initFooter();

            }
        };
        footerTimer.start();
    }
    /**
     * Confirms a tip raise from the row's own controls; it makes a fresh dialog for each call,
     * unlike the shared add-tips dialog.
     */
    private void createUpdateDialog(final int tips, final Order order) {
        final Dialog updateDialog = new Dialog(context, R.style.Base_Theme_AppCompat_Dialog);
        updateDialog.setContentView(R.layout.dialog_update_price);
        final Button cancel = (Button) updateDialog.getWindow().findViewById(R.id.dialog_cancel);
        final Button update = (Button) updateDialog.getWindow().findViewById(R.id.dialog_update);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOrderRecreating = true;
                progressDialog.setMessage(context.getString(R.string.recreating_order));
                progressDialog.show();
                // Finds the order's current row by id, so callbacks reset the right search-start
                // slot; with duplicate ids the last match wins.
                for (int i = 0; i < pendingOrders.size(); i++) {
                    if (order.getOrderId().equals(pendingOrders.get(i).getOrderId())) {
                        positionOfCancelOrder = i;
                    }
                }
                // The recreator reports back through this adapter's receiveResponse and
                // receiveError.
                new OrderRecreator(order, CurrentOrderAdapter1.this).recreateOrderWithPrice(tips);
                updateDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDialog.dismiss();
            }
        });
        updateDialog.show();
    }

    //Повертає номер ресурса назви статусу для елемента зі списком замовлення
    private int getOrderExecutionStatus(Order pendingOrder) {
        // The status is compared without regard to case, and any value not listed maps to the
        // no-status string.
        String status = pendingOrder.getExecutionStatus();
        if (status.equalsIgnoreCase("WaitingCarSearch")) {
            return R.string._waiting_car_search;
        } else if (status.equalsIgnoreCase("SearchesForCar")) {
            return R.string._searches_for_car;
        } else if (status.equalsIgnoreCase("CarFound")) {
            return R.string._car_found;
        } else if (status.equalsIgnoreCase("Running")) {
            return R.string._running;
        } else if (status.equalsIgnoreCase("Canceled")) {
            return R.string._canceled;
        } else if (status.equalsIgnoreCase("Executed")) {
            return R.string._executed;
        } else {
            return R.string._no_status;
        }
    }

    /**
     * Offers fixed numbers to reach the dispatcher; each choice dials at once and closes the
     * dialog.
     */
    private void callTaxiDialog() {
        final Dialog dialog = new Dialog(context, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_call_operator);

        LinearLayout callkievStar = (LinearLayout) dialog.getWindow().findViewById(R.id.call_kievstar);
        LinearLayout callLife = (LinearLayout) dialog.getWindow().findViewById(R.id.call_life);
        LinearLayout callMTS = (LinearLayout) dialog.getWindow().findViewById(R.id.call_mts);
        LinearLayout callcallback = (LinearLayout) dialog.getWindow().findViewById(R.id.call_callback);
        Button cancel = (Button) dialog.getWindow().findViewById(R.id.call_order_cancel);
        callMTS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call("tel:0950000000");
                dialog.dismiss();
            }
        });
        callkievStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call("tel:0970000000");
                dialog.dismiss();
            }
        });
        callLife.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call("tel:0930000000");
                dialog.dismiss();
            }
        });
        callcallback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call("tel:1234");
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Reuses the cancel-order layout as a yes/no prompt showing the number, and only dials on OK.
     */
    private void createCallDialog(String phoneNumber) {
        final Dialog dialog = new Dialog(context, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_cancel_order);
        TextView dialogText = (TextView) dialog.getWindow().findViewById(R.id.dialog_text);
        Button cancel = (Button) dialog.getWindow().findViewById(R.id.cancel_order_cancel);
        Button ok = (Button) dialog.getWindow().findViewById(R.id.cancel_order_ok);
        String text = AppDelegate.getContext().getResources().getString(R.string._call_number) + "\n" + phoneNumber;
        final String finalUrl = "tel:" + phoneNumber;
        dialogText.setText(text);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call(finalUrl);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Inserts from the highest index down so the earlier inserts do not move the later positions.
     * For "380501234567" the result is "+380 50 123 4567". The input needs at least 8 characters,
     * or insert throws.
     */
    private String preparePhoneString(String driverPhone) {
        StringBuilder builder = new StringBuilder(driverPhone);
        builder.insert(8, " ");
        builder.insert(5, " ");
        builder.insert(3, " ");
        builder.insert(0, "+");
        return builder.toString();
    }

    private void cancelOrder(Order order) {
        // The answer comes back to receiveResponse or receiveError under the cancel-order tag.
        ServerCommunicator.cancelOrder(this, order.getOrderId());
    }

    /**
     * The order being rebuilt during a recreate; the calculation and creation answers update it in
     * place, and it is set back to null once the new order is stored.
     */
    private Order recreatingOrder;

    @Override
    public void receiveResponse(String response, String tag) {
        // A positive order_client_cancel_result means the server canceled the order; zero or a
        // missing field shows a failure dialog instead.
        if (ServerCommunicator.getCancelOrderRequestTag().equals(tag)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                final String orderId = jsonObject.optString("dispatching_order_uid", "");
                int cancelResult = jsonObject.optInt("order_client_cancel_result", 0);
                progressDialog.dismiss();
                deletingOrder = false;
                if (cancelResult > 0) {
                    AppDelegate.cancelOrder(AppDelegate.getOrderById(orderId));
                    pendingOrders = AppDelegate.getPendingOrders();
                    notifyDataSetChanged();
                    Toast.makeText(context, context.getResources().getString(R.string._order_is_canseled), Toast.LENGTH_SHORT).show();
                    fragmentHolder.setPendingOrders(pendingOrders);
                    fragmentHolder.initToolBarClock();
                    // Once the last order is gone the fragment reloads its header to match the
                    // empty list.
                    if(pendingOrders.size()==0){
                        adapterInterface.headerReload();
                    }
                    adapterInterface.getUpdateTime()[positionOfCancelOrder] = 0;
                } else {
                    onCreateCustomDialog(context.getString(R.string._order_isnt_canseled));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error while deleting order, response is: " + response);
                e.printStackTrace();
                progressDialog.dismiss();
            }
        } else if (ServerCommunicator.getCancelOrderRequestTag().equals(tag)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                final String orderId = jsonObject.optString("dispatching_order_uid", "");
                int cancelResult = jsonObject.optInt("order_client_cancel_result", 0);
                progressDialog.dismiss();
                if (cancelResult > 0) {
                    AppDelegate.cancelOrder(AppDelegate.getOrderById(orderId));
                    ServerCommunicator.getOrderCost(this, recreatingOrder);
                    pendingOrders = AppDelegate.getPendingOrders();
                    notifyDataSetChanged();
                    isOrderRecreating = false;
                } else
                    onCreateCustomDialog(context.getString(R.string.cannot_recreate_order));
            } catch (JSONException e) {
                Log.e(TAG, "Error while deleting order, response is: " + response);
                e.printStackTrace();
            }
        } else if (ServerCommunicator.getOrderCalculationTag().equals(tag)) {
            JSONObject jsonData = null;
            try {
                jsonData = new JSONObject(response);
                JsonWorker.updateOrderAfterCalculate(recreatingOrder, jsonData);
                updateOrderUserName(recreatingOrder);
                ServerCommunicator.createOrder(this, recreatingOrder);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            isOrderRecreating = false;
        } else if (ServerCommunicator.getOrderCreationTag().equals(tag)) {
            try {
                JSONObject jsonData = new JSONObject(response);
                JsonWorker.updateOrderAfterCreate(recreatingOrder, jsonData);
                AppDelegate.createOrderInDb(recreatingOrder);
                recreatingOrder = null;
                isOrderRecreating = false;
                pendingOrders = AppDelegate.getPendingOrders();
                notifyDataSetChanged();
                progressDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("recreation_tag".equals(tag)) {
            isOrderRecreating = false;
            pendingOrders = AppDelegate.getPendingOrders();
            notifyDataSetChanged();
            progressDialog.dismiss();
            adapterInterface.getUpdateTime()[positionOfCancelOrder] = 0;
        }
    }

    @Override
    public void receiveError(int errorCode, String reasonPhrase, String tag) {
        // Every error clears the search-start slot of the last canceled or recreated row before a
        // branch is picked.
        adapterInterface.getUpdateTime()[positionOfCancelOrder] = 0;
        // A failed cancel from the row's cancel button, when no recreation or price-dialog delete
        // is running, offers to mark the order canceled locally instead. The price-dialog delete
        // ends with its answer.
        if (ServerCommunicator.getCancelOrderRequestTag().equals(tag) && !isOrderRecreating && !deletingOrder) {
            progressDialog.dismiss();
            Toast.makeText(context, context.getResources().getString(R.string._order_is_canseled_error), Toast.LENGTH_SHORT).show();
            onCreateFinalCancelDialog();
        } else if (deletingOrder && ServerCommunicator.getCancelOrderRequestTag().equals(tag)) {
            AppDelegate.cancelOrder(AppDelegate.getOrderById(deletingOrderId));
            deletingOrder = false;
        } else if ((("recreation_fail_tag".equals(tag) && isOrderRecreating) || deletingOrder)) {
            Toast.makeText(context, context.getResources().getString(R.string.cannot_recreate_order), Toast.LENGTH_SHORT).show();
            AppDelegate.cancelOrder(AppDelegate.getOrderById(deletingOrderId));
            deletingOrder = false;
            progressDialog.dismiss();
        } else if (isOrderRecreating) {
            progressDialog.dismiss();
            try {
                reasonPhrase = reasonPhrase.substring(reasonPhrase.indexOf(":") + 1);
                JSONObject jsonObject = new JSONObject(reasonPhrase);
                final String orderId = jsonObject.optString("dispatching_order_uid", "");
                AppDelegate.cancelOrder(AppDelegate.getOrderById(orderId));
                ServerCommunicator.getOrderCost(this, recreatingOrder);
                pendingOrders = AppDelegate.getPendingOrders();
                notifyDataSetChanged();
            } catch (JSONException e) {
                Log.e(TAG, "Error while deleting order, response is: " + reasonPhrase);
                e.printStackTrace();
            }
        }
        // The recreate flag is cleared after any error, whichever branch ran.
        isOrderRecreating = false;
    }

    private String prepareDateTime(String dateTime) {
        // Replaces every "T" in the string, turning "yyyy-MM-ddTHH:mm" into "yyyy-MM-dd HH:mm".
        return dateTime.replace("T", " ");
    }

    /**
     * ACTION_CALL dials at once and needs the CALL_PHONE permission. ActivityNotFoundException
     * and a refused permission's SecurityException are caught here.
     */
    private void call(String finalUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(finalUrl));
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a confirmation before canceling; the order's position and id are stored first so the
     * cancel callbacks can find them.
     */
    public void onCreateCancelDialog(final Order order, final int position) {
        final Dialog dialog = new Dialog(context, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_cancel_order);

        Button cancel = (Button) dialog.getWindow().findViewById(R.id.cancel_order_cancel);
        Button ok = (Button) dialog.getWindow().findViewById(R.id.cancel_order_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                positionOfCancelOrder = position;
                deletingOrderId = order.getOrderId();
                cancelOrder(order);
                dialog.dismiss();
                progressDialog.setMessage(context.getString(R.string.canceling_order));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shown after a failed server cancel; OK marks the order canceled locally only. Moving the
     * timestamp also holds off the add-tips dialog for 45 s.
     */
    public void onCreateFinalCancelDialog() {
        final Dialog dialog = new Dialog(context, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_cancel_order);
        TextView dialogText = (TextView) dialog.getWindow().findViewById(R.id.dialog_text);
        Button cancel = (Button) dialog.getWindow().findViewById(R.id.cancel_order_cancel);
        Button ok = (Button) dialog.getWindow().findViewById(R.id.cancel_order_ok);
        dialogText.setText(R.string._set_order_as_canceled);
        updatePriceDialogTimeStamp = Calendar.getInstance().getTimeInMillis();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDelegate.cancelOrder(AppDelegate.getOrderById(deletingOrderId));
                pendingOrders = AppDelegate.getPendingOrders();
                // With no orders left, the header is reloaded and the toolbar clock is rebuilt a
                // second later.
                if(pendingOrders.size()==0){
                    adapterInterface.headerReload();
                    initClock();
                }
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void initClock() {
        // Defers the toolbar update by one second, ticking once with nothing to do, then passes
        // the current list to the fragment holder.
        CountDownTimer clockReinit = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                fragmentHolder.setPendingOrders(pendingOrders);
                fragmentHolder.initToolBarClock();
            }
        };
        clockReinit.start();
    }

    /**
     * A single-button message dialog used for cancel and recreate failures.
     */
    private void onCreateCustomDialog(String msg) {
        final Dialog dialog = new Dialog(context, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_custom_order);
        Button ok = (Button) dialog.getWindow().findViewById(R.id.custom_order_ok);
        TextView text = (TextView) dialog.getWindow().findViewById(R.id.custom_order_text);
        text.setText(msg);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Tips chosen in the add-tips dialog; reset to 0 each time that dialog is set up and changed
     * in steps of 5.
     */
    private int tipsAmount = 0;
    private final int MULTIPLIER_3_SEC_UPDATE = 20;
    final Dialog  updateDialog;


    /**
     * Rebuilds the content of the shared add-tips dialog and rebinds its buttons to the given
     * order. OK recreates the order with the chosen tips; Cancel drops the order both locally and
     * on the server.
     */
    public void onCreatePriceUpdateDialog(String textMsg, String titleMsg, final Order order) {

        updateDialog.setContentView(R.layout.dialog_update_price_add_tips);
        tipsAmount = 0;
        Button cancel = (Button) updateDialog.getWindow().findViewById(R.id.dialog_cancel);
        Button ok = (Button) updateDialog.getWindow().findViewById(R.id.dialog_update);
        TextView text = (TextView) updateDialog.getWindow().findViewById(R.id.dialog_update_text);
        final TextView title = (TextView) updateDialog.getWindow().findViewById(R.id.dialog_update_title);
        final TextView tips = (TextView) updateDialog.getWindow().findViewById(R.id.dialog_update_order_tips);
        final TextView price = (TextView) updateDialog.getWindow().findViewById(R.id.dialog_update_order_price);
        final ImageView plus = (ImageView) updateDialog.getWindow().findViewById(R.id.dialog_update_order_add);
        final ImageView minus = (ImageView) updateDialog.getWindow().findViewById(R.id.dialog_update_order_minus);
        text.setText(textMsg);
        if (titleMsg.length() == 0) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(titleMsg);
        }
        price.setText(String.format("%s %s", order.getOrderCost(), order.getCurrency()));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOrderRecreating = true;
                progressDialog.setMessage(context.getString(R.string.recreating_order));
                progressDialog.show();
                // Finds the order's row by id before recreating, for the same reason as in
                // createUpdateDialog.
                for (int i = 0; i < pendingOrders.size(); i++) {
                    if (order.getOrderId().equals(pendingOrders.get(i).getOrderId())) {
                        positionOfCancelOrder = i;
                    }
                }
                new OrderRecreator(order, CurrentOrderAdapter1.this).recreateOrderWithPrice(tipsAmount);
                // The footer refresh runs 2.5 s later, after the recreate has been sent.
                initFooter();
                updateDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < pendingOrders.size(); i++) {
                    if (order.getOrderId().equals(pendingOrders.get(i).getOrderId())) {
                        positionOfCancelOrder = i;
                    }
                }
                progressDialog.setMessage( context.getString(R.string.wait_pls));
                progressDialog.show();
                updatePriceDialogTimeStamp = Calendar.getInstance().getTimeInMillis();
                // The flag and id are set before the request goes out, since the error callback
                // may read them as soon as it arrives.
                deletingOrder = true;
                deletingOrderId = order.getOrderId();
                // The local cancel happens before the server's answer, so the row goes away even
                // if the request fails.
                AppDelegate.cancelOrder(order);
                ServerCommunicator.cancelOrder(CurrentOrderAdapter1.this, order.getOrderId());
                // Refreshes the list and header after 5 s whether or not the server has answered.
                progressDialogTimer = new CountDownTimer(5000, 3000) {
                    @Override
                    public void onTick(long l) {
                    }
                    @Override
                    public void onFinish() {
                        notifyDataSetChanged();
                        adapterInterface.getUpdateTime()[positionOfCancelOrder] = 0;
                        adapterInterface.headerReload();
                        progressDialog.dismiss();
                    }
                };
                progressDialogTimer.start();
                updateDialog.dismiss();
            }
        });
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipsAmount = tipsAmount + 5;
                tips.setText(String.format("+ %s %s", tipsAmount, order.getCurrency()));
            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with the row controls, the amount only steps down while at least 5 remain, so
                // it stays non-negative.
                if (tipsAmount >= 5) {
                    tipsAmount = tipsAmount - 5;
                    tips.setText(String.format("+ %s %s", tipsAmount, order.getCurrency()));
                }
            }
        });
        // Skipped while the dialog is already open; when shown, it plays the default notification
        // sound and vibrates for 500 ms, and any error from the ringtone is caught so the
        // vibration still runs.
        if(!updateDialog.isShowing() && updatePriceDialogTimeStamp > MULTIPLIER_3_SEC_UPDATE*1000){
            updateDialog.show();
            updatePriceDialogTimeStamp = Calendar.getInstance().getTimeInMillis();
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }
    }

    /**
     * Caches one row's views along with per-row state: the tips being edited and the id of the
     * order the row last showed.
     */
    private static class Holder {

        TextView direction1;
        TextView direction2;
        TextView date;
        TextView orderStatus;
        TextView count;
        TextView carInfo;
        LinearLayout retainComments;
        TextView callOperator;
        LinearLayout callDriver;
        LinearLayout cancelOrder;
        ProgressBar progressBar;
        LinearLayout line0;
        RelativeLayout line1;
        ImageView arrow;

        TextView price;
        ImageView plus;
        ImageView minus;
        TextView tips;
        Button confirm;
        int tipsAmount;
        int oldTipsAmount;
        String orderId;
        TextView tvPercent;
        ProgressBar linePorgressbar;

    }

    /**
     * Implemented by the pending-orders fragment. getUpdateTime must return an array with one slot
     * per row position, holding 0 or the time its search phase was first seen.
     */
    public interface AdapterInterface {
        void initFooter();
         void hideHeader(boolean val);
        void headerReload();
        long[] getUpdateTime();
        }


    /**
     * Uses the current user's first name, or the phone number when the name is an empty string, as
     * the full name sent with a recreated order.
     */
    private void updateOrderUserName(Order order) {
        String userName = AppDelegate.getInstance().getCurrentUser().getFirstName();
        String userPhone =  AppDelegate.getInstance().getCurrentUser().getPhoneNumber();
        if ("".equals(userName)) {
            userName = userPhone;
        }
        order.setUserFullname(userName);
    }
}
