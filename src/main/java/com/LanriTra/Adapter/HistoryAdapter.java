/*
 * Backs the trip-history list: each row shows an order's first and last route address and its
 * required time, and a tap on the row shows or hides a panel of actions. The repeat action copies
 * the chosen order into the holder's current order and hands control to the holder, as the note on
 * that listener explains. The delete action asks for confirmation, then removes the order through
 * AppDelegate, reloads the list from AppDelegate and asks the fragment to rebuild its views.
 */
package com.LanriTra.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.LanriTra.Fragments.FragmentHistoryOrders;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.Order;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;

import java.util.ArrayList;

/**
 * Адаптер для ListView истории поездок.
 */
public class HistoryAdapter extends BaseAdapter {
    private static final String TAG = "HistoryAdapter";

    /**
     * Row layouts are inflated with this inflater. The context is used to read colors and strings
     * and to build the confirmation dialog.
     */
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Not final because a confirmed deletion swaps it for a freshly loaded list. getCount and
     * getItem read whichever list is current.
     */
    private ArrayList<Order> historyList;
    /**
     * Supplies the order being edited and receives the request to place it. Only the repeat action
     * uses it.
     */
    private ApplicationInterface fragmentHolder;

    /**
     * After a deletion its initViews is called so the screen can react to the shorter list.
     */
    private FragmentHistoryOrders fragment;

    public HistoryAdapter(Context context, ArrayList<Order> historyList, ApplicationInterface fragmentHolder, FragmentHistoryOrders fragment) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.historyList = historyList;
        this.fragmentHolder = fragmentHolder;
        this.fragment = fragment;
    }


    @Override
    public int getCount() {
        return historyList.size();
    }

    @Override
    public Object getItem(int position) {
        return historyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is reloaded after a
        // deletion.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        final View row;
        final Order order = (Order) getItem(position);
        // A new row is inflated only when the list view has none to recycle. The view lookups are
        // cached in a Holder stored as the row's tag, so a recycled row skips findViewById.
        if (convertView == null) {
            row = inflater.inflate(R.layout.item_history_order, parent, false);
            holder = new Holder();
            holder.addressFrom = (TextView) row.findViewById(R.id.item_history_order_dist_a);
            holder.addressTo = (TextView) row.findViewById(R.id.item_history_order_dist_b);
            holder.date = (TextView) row.findViewById(R.id.item_history_order_date);
            holder.compaint = (LinearLayout) row.findViewById(R.id.item_history_order_complain);
            holder.orderTaxi = (LinearLayout) row.findViewById(R.id.item_history_order_line_repeat);
            holder.delOrder = (LinearLayout) row.findViewById(R.id.item_history_order_line_del_order);
            holder.buttons = (LinearLayout) row.findViewById(R.id.item_history_order_line1);
            holder.arrow = (ImageView) row.findViewById(R.id.history_item_arrow);
            holder.closeReason = (TextView) row.findViewById(R.id.item_history_order_close_reason);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (Holder) row.getTag();
        }
        // The blue background is set on every bind. A recycled row may still carry the selected
        // color from its expanded state.
        row.setBackgroundColor(context.getResources().getColor(R.color.background_blue));
        // Requires a non-empty route whose first and last entries are non-null. With a
        // single-point route, both fields show the same address.
        holder.addressFrom.setText(order.getRoute().get(0).getCanonicalName());
        holder.addressTo.setText(order.getRoute().get(order.getRoute().size() - 1).getCanonicalName());

        // Final copies of the holder and row, which the click listener below can capture.
        final Holder itemHolder = holder;
        final View itemView = row;
        // A stored time of "" or the literal text "null" is treated as no time and shows the
        // nearest-time string. Any other value is shown with each "T" replaced by a space. The
        // value itself must not be null, since equals is called on it.
        if (!order.getRequired_time().equals("") && !order.getRequired_time().equals("null")) {
            holder.date.setText(prepareDateTime(order.getRequired_time()));
        } else{
            holder.date.setText((this.context.getResources().getString(R.string._nearest_time)));
        }


        // Each tap flips between two states. In the first, the action panel is hidden, the
        // background is blue and the arrow is unselected. In the second, the panel is visible, the
        // background uses the selected color and the arrow is selected. The panel's current
        // visibility decides which way the flip goes.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemHolder.buttons.getVisibility() == View.GONE) {
                    itemHolder.buttons.setVisibility(View.VISIBLE);
                    itemView.setMinimumHeight(10);
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.background_selected));
                    itemHolder.arrow.setSelected(true);
                } else {
                    itemHolder.buttons.setVisibility(View.GONE);
                    itemView.setMinimumHeight(10);
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.background_blue));
                    itemHolder.arrow.setSelected(false);
                }
            }
        });
        // Copies the old order into the current order in place and starts ordering. Each route
        // slot is written by index, so the current route must have at least as many slots as the
        // old one; the slots past the old route are emptied. Discount trip, reservation and
        // required time are not copied, so the current order keeps its own values.
        holder.orderTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int length = order.getRoute().size();
                Order newOrder = fragmentHolder.getCurrentOrder();
                for (int i = 0; i < length; i++) {
                    newOrder.getRoute().set(i, order.getRoute().get(i));
                }
                for (int i = length; i < newOrder.getRoute().size(); i++) {
                    newOrder.getRoute().set(i, null);
                }
                newOrder.setAnimal(order.isAnimal());
                newOrder.setBaggage(order.isBaggage());
                newOrder.setConditioner(order.isConditioner());
                newOrder.setCourierDelivery(order.isCourierDelivery());
                newOrder.setMinibus(order.isMinibus());
                newOrder.setIsDriver(order.isDriver());
                newOrder.setPremium(order.isPremium());
                newOrder.setReceipt(order.isReceipt());
                newOrder.setRouteUndefined(order.isRouteUndefined());
                newOrder.setStandart(order.isStandart());
                newOrder.setTerminal(order.isTerminal());
                newOrder.setWagon(order.isWagon());
                newOrder.setAddCost(order.getAddCost());
                newOrder.setClientSubcard(order.getClientSubcard());
                newOrder.setComment(order.getComment());
                newOrder.setRouteAddressEntrance(order.getRouteAddressEntrance());

                fragmentHolder.onOrderTaxiClick();
            }
        });
        // Deletion goes through a confirmation dialog rather than removing the order at once.
        holder.delOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateFinalCancelDialog(order.getOrderId());
            }
        });
        // The close-reason text is always hidden, whatever the order holds.
        holder.closeReason.setVisibility(View.GONE);
        return row;
    }

    /**
     * Builds and shows the delete-confirmation dialog for one order id. Cancel only dismisses it.
     */
    public void onCreateFinalCancelDialog(final String deletingOrderId) {
        final Dialog dialog = new Dialog(context, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_cancel_order);
        TextView dialogText = (TextView) dialog.getWindow().findViewById(R.id.dialog_text);
        Button cancel = (Button) dialog.getWindow().findViewById(R.id.cancel_order_cancel);
        Button ok = (Button) dialog.getWindow().findViewById(R.id.cancel_order_ok);
        dialogText.setText(R.string.delete_order_from_db);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is deleted first and the list reloaded from AppDelegate before
                // notifyDataSetChanged. That way getCount and getView already see the shorter list
                // when the view refreshes.
                AppDelegate.deleteOrder(deletingOrderId);
                historyList = AppDelegate.getHistoryOrders();
                notifyDataSetChanged();
                fragment.initViews();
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
     * Cache of one row's subviews, kept as the row's tag so getView fills a recycled row without
     * looking up its views again.
     */
    private static class Holder {
        TextView addressFrom;
        TextView addressTo;
        TextView date;
        LinearLayout compaint;
        LinearLayout orderTaxi;
        LinearLayout delOrder;
        LinearLayout buttons;
        ImageView arrow;
        TextView closeReason;
    }

    /**
     * Replaces every "T" in the text with a space, so a date and a time joined by "T" come out
     * separated by a space.
     */
    private String prepareDateTime(String dateTime)
    {
        return dateTime.replace("T", " ");
    }
}
