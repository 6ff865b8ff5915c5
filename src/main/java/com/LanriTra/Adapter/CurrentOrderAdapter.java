/*
 * Binds a list of pending taxi orders to expandable list rows and handles the actions on each row:
 * calling the driver, calling an operator line, and cancelling the order. getView fills a cached
 * Holder per row and attaches click listeners that capture that row's Order. Cancelling works in
 * steps: onCreateDialog stores deletingOrderId and sends the request through ServerCommunicator
 * with this adapter as receiver. receiveResponse then removes the order through AppDelegate on
 * success, while receiveError offers onCreateFinalCancelDialog to mark it cancelled locally using
 * the stored id. After either path, pendingOrders is replaced by AppDelegate's list, and the
 * fragment and fragmentHolder are told to reload.
 */
package com.LanriTra.Adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.CountDownTimer;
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
import com.LanriTra.Tools.ServerCommunicator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the ApiCommunicatorReceiver for the cancel request, so server replies come back to
 * this adapter rather than the fragment.
 */
public class CurrentOrderAdapter extends BaseAdapter implements ApiCommunicatorReceiver {

    private static final String TAG = "CurrentOrderAdapter";

    private final LayoutInflater inflater;
    private Context context;
    private ArrayList<Order> pendingOrders;
    private AdapterInterface adapterInterface;
    private ApplicationInterface fragmentHolder;
    /**
     * Id of the order last confirmed for cancellation; the error path reads it later to mark that
     * same order cancelled locally.
     */
    private String deletingOrderId;

    public CurrentOrderAdapter(Activity context, ArrayList<Order> pendingOrders, FragmentPendingOrders fragmentPendingOrders, ApplicationInterface fragmentHolder) {
        this.inflater = LayoutInflater.from(context);
        this.pendingOrders = pendingOrders;
        this.context = context;
        // The cast throws ClassCastException unless the passed fragment implements
        // AdapterInterface.
        this.adapterInterface = (AdapterInterface) fragmentPendingOrders;
        this.fragmentHolder = fragmentHolder;
    }

    /**
     * Callbacks to the owning fragment: hideHeader follows row expand and collapse, and
     * headerReload runs after an order is removed.
     */
    public interface AdapterInterface {
        void hideHeader(boolean b);
        void headerReload();
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups; it is stored on
     * the row through setTag.
     */
    private static class Holder {
        TextView direction1;
        TextView direction2;
        TextView date;
        TextView count;
        TextView carInfo;
        LinearLayout line0;
        RelativeLayout line1;


        LinearLayout callDriver;
        TextView callOperator;

        LinearLayout retainComments;
        LinearLayout cancelOrder;
        ImageView arrow;
        ProgressBar progressBar;
        TextView orderStatus;
        TextView price;
    }

    @Override
    public int getCount() {
        return pendingOrders.size();
    }

    @Override
    public Object getItem(int position) {
        return pendingOrders.get(position);
    }

    public Order getOrder(int position) {
        return (Order) getItem(position);
    }

    /**
     * Only swaps the list reference; the list redraws after notifyDataSetChanged, as
     * receiveResponse does.
     */
    public void setPendingOrders(ArrayList<Order> pendingOrders) {
        this.pendingOrders = pendingOrders;
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        View itemView;
        final Order pendingOrder = getOrder(position);
        final Holder holder;

        // A null rowView means a fresh row must be inflated and its views looked up; otherwise the
        // Holder saved in the tag is reused.
        if (rowView == null) {
            itemView = inflater.inflate(R.layout.item_current_order, parent, false);
            holder = new Holder();

            holder.direction1 = (TextView) itemView.findViewById(R.id.item_current_order_dist_a);
            holder.direction2 = (TextView) itemView.findViewById(R.id.item_current_order_dist_b);
            holder.date = (TextView) itemView.findViewById(R.id.item_current_order_date);
            holder.count = (TextView) itemView.findViewById(R.id.item_current_order_count);
            holder.carInfo = (TextView) itemView.findViewById(R.id.item_current_order_car);
            holder.line0 = ((LinearLayout) itemView.findViewById(R.id.item_current_order_line0));
            holder.line1 = ((RelativeLayout) itemView.findViewById(R.id.item_current_order_line1));
            holder.callDriver = ((LinearLayout) itemView.findViewById(R.id.item_current_order_line_call_driver));
            holder.callOperator = (TextView) itemView.findViewById(R.id.item_current_order_call_operator);
            holder.retainComments = ((LinearLayout) itemView.findViewById(R.id.item_current_order_line_retain_comment));
            holder.cancelOrder = ((LinearLayout) itemView.findViewById(R.id.item_current_order_line_cancel_order));
            holder.progressBar = (ProgressBar) itemView.findViewById(R.id.item_current_order_progressbar);
            holder.orderStatus = (TextView) itemView.findViewById(R.id.item_current_order_status);
            holder.arrow = (ImageView) itemView.findViewById(R.id.penging_order_item_arrow);
            holder.price = (TextView) itemView.findViewById(R.id.item_current_order_price);

            itemView.setTag(holder);
        }else{
            itemView = rowView;
            holder = (Holder) itemView.getTag();
        }

        // An empty cost hides the price line; otherwise it shows as "<price label>: <cost>
        // <currency>". The visibility is set in both branches because a recycled row may carry the
        // previous order's state.
        if (pendingOrder.getOrderCost().length() == 0){
            holder.price.setVisibility(View.GONE);
        } else {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(String.format("%s: %s %s", context.getResources().getString(R.string._price),
                    pendingOrder.getOrderCost(), pendingOrder.getCurrency()));
        }

        holder.progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);



        // The status is resolved to a string resource id, so setText takes the int overload.
        holder.orderStatus.setText(getOrderExecutionStatus(pendingOrder));

        // With a defined route, A is the first stop and B the last. Otherwise only the first stop
        // is shown and B reads the "not specified" text, so the route needs at least one element
        // either way.
        if (!pendingOrder.isRouteUndefined()) {
            holder.direction1.setText(String.format("A: %s", pendingOrder.getRoute().get(0).getCanonicalName()));
            holder.direction2.setText(String.format("B: %s", pendingOrder.getRoute().get(pendingOrder.getRoute().size()-1).getCanonicalName()));
        } else {
            holder.direction1.setText(String.format("A: %s", pendingOrder.getRoute().get(0).getCanonicalName()));
            holder.direction2.setText(String.format("B: %s", context.getString(R.string.not_specified)));
        }
        // The row counter is 1-based: position 0 shows "1".
        holder.count.setText(String.format("%d", position + 1));

        // The server value may be empty or the literal text "null"; both fall back to the
        // nearest-time label.
        if ( !pendingOrder.getRequired_time().equals("") && !pendingOrder.getRequired_time().equals("null")){
            holder.date.setText(prepareDateTime(pendingOrder.getRequired_time()));
        } else {
            holder.date.setText(context.getResources().getString(R.string._nearest_time));
        }

        // With no car info, as empty or "null", the call-driver action is hidden. Otherwise the
        // car info is shown above the driver phone, formatted by preparePhoneString.
        if (pendingOrder.getOrderCarInfo().equals("") || pendingOrder.getOrderCarInfo().equals("null")){
            holder.carInfo.setText("");
            holder.callDriver.setVisibility(View.GONE);
        } else {
            holder.carInfo.setText(String.format("%s\n%s", pendingOrder.getOrderCarInfo(), preparePhoneString(pendingOrder.getDriverPhone())));
            holder.callDriver.setVisibility(View.VISIBLE);
        }



        // Tapping the top line toggles the detail line. Collapsing sets the lighter red
        // background, tells the fragment hideHeader(true) and selects the arrow; expanding does
        // the opposite.
        holder.line0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.line1.getVisibility() == View.VISIBLE){
                    holder.line1.setVisibility(View.GONE);
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.red));
                    adapterInterface.hideHeader(true);
                    holder.arrow.setSelected(true);
                } else {
                    holder.line1.setVisibility(View.VISIBLE);
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.dark_red));
                    adapterInterface.hideHeader(false);
                    holder.arrow.setSelected(false);

                }
                itemView.setMinimumHeight(10);
            }
        });

        // A recycled row keeps the detail-line visibility from its last toggle, so the background
        // is chosen from that state, not reset.
        if (holder.line1.getVisibility() == View.VISIBLE) {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.dark_red));
        } else {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.red));
        }

        holder.callDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber;
                // Every non-digit is stripped first, so spaces, dashes and a leading "+" are gone
                // before the prefix checks.
                phoneNumber = pendingOrder.getDriverPhone().replaceAll("\\D","");

                // Bring local numbers to the international format
                if (phoneNumber.startsWith("0")) phoneNumber = "+38" + phoneNumber;
                // Applies only to numbers that still start with 8. A number already given "+38"
                // above starts with "+" and is skipped. For example "0501234567" becomes
                // "+380501234567", and "80501234567" becomes "+380501234567".
                if (phoneNumber.startsWith("8")) phoneNumber = "+3" + phoneNumber;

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
                onCreateDialog( pendingOrder);
            }
        });
        return itemView;
    }

    /**
     * Matches the server status text case-insensitively to a display string id. Any other value,
     * including an empty one, maps to _no_status.
     */
    private int getOrderExecutionStatus(Order pendingOrder) {
        String stat = pendingOrder.getExecutionStatus();

        if (stat.equalsIgnoreCase("WaitingCarSearch")) {
            return R.string._waiting_car_search;
        } else if (stat.equalsIgnoreCase("SearchesForCar")) {
            return R.string._searches_for_car;
        } else if (stat.equalsIgnoreCase("CarFound")) {
            return R.string._car_found;
        } else if (stat.equalsIgnoreCase("Running")) {
            return R.string._running;
        } else if (stat.equalsIgnoreCase("Canceled")) {
            return R.string._canceled;
        } else if (stat.equalsIgnoreCase("Executed")) {
            return R.string._executed;
        } else return R.string._no_status;
    }

    /**
     * Shows a dialog with four fixed operator lines; each option dials its number through call and
     * closes the dialog, and cancel only closes it.
     */
    private void callTaxiDialog(){
        final Dialog dialog = new Dialog(context, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_call_operator);
        LinearLayout callMTS = (LinearLayout) dialog.getWindow().findViewById(R.id.call_mts);
        LinearLayout callKievStar = (LinearLayout) dialog.getWindow().findViewById(R.id.call_kievstar);
        LinearLayout callLife = (LinearLayout) dialog.getWindow().findViewById(R.id.call_life);
        LinearLayout callcallback = (LinearLayout) dialog.getWindow().findViewById(R.id.call_callback);
        Button cancel = (Button) dialog.getWindow().findViewById(R.id.call_order_cancel);

        callMTS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call("tel:0950000000");
                dialog.dismiss();
            }
        });

        callKievStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call("tel:0970000000");
                dialog.dismiss();
            }
        });

        callLife.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call("tel:0930000000");
                dialog.dismiss();
            }
        });

        callcallback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call("tel:0000");
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Reuses the cancel-order dialog layout as a call confirmation: the text becomes the call
     * prompt plus the number, and OK dials "tel:" plus the number.
     */
    private void createCallDialog(String phoneNumber){
        final Dialog dialog = new Dialog(context, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_cancel_order);
        TextView dialogText = (TextView) dialog.getWindow().findViewById(R.id.dialog_text);
        Button cancel = (Button) dialog.getWindow().findViewById(R.id.cancel_order_cancel);
        Button ok = (Button) dialog.getWindow().findViewById(R.id.cancel_order_ok);
        final String finalUrl;


        String message = AppDelegate.getContext().getResources().getString(R.string._call_number);
        message = message + "\n" + phoneNumber;
         finalUrl = "tel:" + phoneNumber;



        dialogText.setText(message);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            call(finalUrl);
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Inserts spaces from the highest index down so earlier insert positions are not shifted, then
     * prefixes "+". For example "123456789012" becomes "123 45 678 9012" and then "+123 45 678
     * 9012". The input needs at least eight characters for the first insert.
     */
    private String preparePhoneString(String driverPhone) {
        StringBuilder stringBuilder = new StringBuilder(driverPhone);
        stringBuilder.insert(8, " ");
        stringBuilder.insert(5, " ");
        stringBuilder.insert(3, " ");
        stringBuilder.insert(0, "+");
        return stringBuilder.toString();
    }

    private void cancelOrder(Order order){
        // The reply arrives asynchronously in receiveResponse or receiveError, matched by the
        // cancel request tag.
        ServerCommunicator.cancelOrder(this, order.getOrderId());
    }

    @Override
    public void receiveResponse(String response, String tag) {

        // Only replies carrying the cancel request tag are handled; others are ignored.
        if (ServerCommunicator.getCancelOrderRequestTag().equals(tag)){
            try {
                JSONObject jsonObject = new JSONObject(response);
                String orderId = jsonObject.optString("dispatching_order_uid", "");
                // A missing result field counts as 0, so only a positive result removes the order;
                // otherwise nothing changes and no message is shown.
                int cancelResult = jsonObject.optInt("order_client_cancel_result", 0);
                if (cancelResult > 0){
                    AppDelegate.cancelOrder(AppDelegate.getOrderById(orderId));
                    // The adapter now takes AppDelegate's updated list, and the same list is
                    // handed to fragmentHolder so both share it.
                    pendingOrders = AppDelegate.getPendingOrders();
                    notifyDataSetChanged();
                    Toast.makeText(context, context.getResources().getString(R.string._order_is_canseled), Toast.LENGTH_SHORT).show();
                    adapterInterface.headerReload();
                    fragmentHolder.setPendingOrders(pendingOrders);
                    fragmentHolder.initToolBarClock();
                }
            } catch (JSONException e) {
                Log.d(TAG, "Error while deleting order, response is: " + response);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void receiveError(int errorCode, String reasonPhrase, String tag) {
        // Fires for any failed request with no check of the tag, and follows the error toast with
        // the offer to mark deletingOrderId's order cancelled locally.
        Toast.makeText(context,context.getResources().getString(R.string._order_is_canseled_error) , Toast.LENGTH_SHORT).show();
        onCreateFinalCancelDialog();

    }

    private String prepareDateTime(String required_time) {
        // Replaces every "T", not just the first, so a date-time like "<date>T<time>" shows with a
        // space between the two parts.
        return required_time.replace("T", " " );
    }

    private void call(String url){
        try {
            // ACTION_CALL dials immediately and needs the CALL_PHONE permission. A missing
            // handler activity and a refused permission are caught.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
            context.startActivity(intent);

        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The OK button records the order id before sending the request, so receiveError can find the
     * order if the server call fails.
     */
    public void onCreateDialog(final Order order) {

        final Dialog dialog = new Dialog(context, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_cancel_order);
        Button cancel = (Button) dialog.getWindow().findViewById(R.id.cancel_order_cancel);
        Button ok = (Button) dialog.getWindow().findViewById(R.id.cancel_order_ok);


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deletingOrderId = order.getOrderId();
                cancelOrder(order);

                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void onCreateFinalCancelDialog() {

        final Dialog dialog = new Dialog(context, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_cancel_order);
        TextView dialogText = (TextView) dialog.getWindow().findViewById(R.id.dialog_text);
        Button cancel = (Button) dialog.getWindow().findViewById(R.id.cancel_order_cancel);
        Button ok = (Button) dialog.getWindow().findViewById(R.id.cancel_order_ok);
        dialogText.setText(R.string._set_order_as_canceled);


        // Cancels the order locally through AppDelegate without a server reply, reloads the header
        // and list, and schedules the fragmentHolder update through initClock.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppDelegate.cancelOrder(AppDelegate.getOrderById(deletingOrderId));
                pendingOrders = AppDelegate.getPendingOrders();
                adapterInterface.headerReload();
                notifyDataSetChanged();
                initClock();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * A single one-second countdown with no tick work: onFinish passes the current pendingOrders
     * to fragmentHolder and restarts its toolbar clock, one second after the local cancel.
     */
    private void initClock(){
        CountDownTimer countDownTimer;
        countDownTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                fragmentHolder.setPendingOrders(pendingOrders);
                fragmentHolder.initToolBarClock();

            }
        };

        countDownTimer.start();
    }

}
