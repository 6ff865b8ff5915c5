/*
 * Shows the current user's pending orders in a list whose footer either invites a first order or
 * offers to add another, and lets the user order a taxi from that footer. onCreateView builds the
 * list and its adapter from AppDelegate.getPendingOrders() and starts UpdaterService. Its
 * broadcasts reach a receiver that is registered in onResume and unregistered in onPause. Each
 * refresh re-reads the pending orders, updates the adapter, the counter and the host activity,
 * then compares them with the previous snapshot so that orders closed by driver decline or for
 * lack of a car raise a dialog through the adapter.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LanriTra.Adapter.CurrentOrderAdapter1;
import com.LanriTra.ApplicationActivity;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.Order;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.UpdaterService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Show all pending orders of current user.
 * Can make new order
 */
public class FragmentPendingOrders extends Fragment implements CurrentOrderAdapter1.AdapterInterface {

    /**
     * The tag string differs from the class name but is used as is for logging.
     */
    private static final String TAG = "FragmentCurrentOrder";
    /**
     * Host activity, set in onAttach; used for drawer, toolbar, title, taxi-order navigation and
     * sharing the pending list.
     */
    ApplicationInterface fragmentHolder;
    private CurrentOrderAdapter1 adapter;
    private ListView listView;
    private View header;
    private View footer;
    private View footer2;
    private TextView counter;
    private RelativeLayout relativeHeader;
    /**
     * Shared with the adapter through getUpdateTime, which hands out this same array instance, so
     * values the adapter writes into it persist here.
     */
    private long[] updateAt = new long[] { 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    private BroadcastReceiver broadcastReceiver;
    private String[] ordersID = new String[0];
    private long currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
    private long updatePriceDialogTimeStamp = 0;
    /**
     * Snapshot of the pending list from the previous refresh; fillOrderList compares its size with
     * the new list to detect orders that disappeared.
     */
    private ArrayList<Order> oldOrderList = new ArrayList<>();


    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        try {
            fragmentHolder = (ApplicationActivity) activity;
        } catch (ClassCastException e) {
            // Rethrows with only the activity's description, so attaching this fragment to any
            // activity that is not an ApplicationActivity fails at once.
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_current_order, container, false);
        // Header and footer are inflated without a parent because the ListView adopts them; the
        // header view is only shown or hidden by hideHeader.
        header = getActivity().getLayoutInflater().inflate(R.layout.item_pending_order_header,null);
        footer = getActivity().getLayoutInflater().inflate(R.layout.item_pending_order_footer,null);
        findViews(view,header);
        adapter = new CurrentOrderAdapter1(getActivity(), AppDelegate.getPendingOrders(), this, fragmentHolder);

        // Must run after findViews and the adapter assignment, since it touches relativeHeader and
        // may call the adapter.
        initFooter();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // The string "footer" becomes the footer's data item, which the item click listener reads
        // back through HeaderViewListAdapter.getItem to recognise a footer tap. The footer is
        // added before setAdapter so the ListView wraps the adapter in a HeaderViewListAdapter.
        listView.addFooterView(footer, "footer", true);
        listView.setFooterDividersEnabled(false);
        listView.setHeaderDividersEnabled(false);
        counter.setText(String.format("%d", AppDelegate.getPendingOrders().size()));
        listView.setAdapter(adapter);
        fragmentHolder.setDrawerSwipe(true);
        fragmentHolder.setDrawerItem(1);

        clickListener();
        fragmentHolder.setTitle(getResources().getString(R.string._current_order_taxi));

        // Create a Broadcast Receiver
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received broadcast from UpdaterService");
                headerReload();
                ArrayList<Order> currentOrders = AppDelegate.getPendingOrders();
                adapter.setPendingOrders(currentOrders);
                adapter.notifyDataSetChanged();
                fragmentHolder.setPendingOrders(currentOrders);
                // Runs after the adapter and host are updated, so close-reason dialogs are raised
                // against the refreshed list.
                fillOrderList(currentOrders);
            }
        };

        getActivity().startService(new Intent(getActivity(), UpdaterService.class));
        return view;
    }

    /**
     * Switches the footer between two states. With no pending orders it shows the empty-state
     * header, the order button and the "no pending orders" text, and pushes the empty list to the
     * adapter. Otherwise it hides those and shows only the add button.
     */
    public void initFooter() {
        final ArrayList<Order> orderList = AppDelegate.getPendingOrders();
        if (orderList.size() == 0) {
            relativeHeader.setVisibility(View.VISIBLE);
            footer.findViewById(R.id.pending_order_button).setVisibility(View.VISIBLE);
            footer.findViewById(R.id.pending_order_button_add).setVisibility(View.INVISIBLE);
            footer.findViewById(R.id.pending_order_tv).setVisibility(View.VISIBLE);
            ((TextView) footer.findViewById(R.id.pending_order_tv)).setText(getString(R.string._no_pendiong_order));
            adapter.setPendingOrders(orderList);
            adapter.notifyDataSetChanged();
        } else {
            relativeHeader.setVisibility(View.GONE);
            footer.findViewById(R.id.pending_order_button).setVisibility(View.GONE);
            footer.findViewById(R.id.pending_order_button_add).setVisibility(View.VISIBLE);
            footer.findViewById(R.id.pending_order_tv).setVisibility(View.GONE);
        }
    }

    private void clickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HeaderViewListAdapter hvlAdapter = (HeaderViewListAdapter) listView.getAdapter();
                // For the footer position, getItem returns the "footer" data string given to
                // addFooterView, so only that row starts a new order.
                if (hvlAdapter.getItem(position).toString().equals("footer")) {
                    fragmentHolder.onOrderTaxiClick();
                }
            }
        });
        // Also listens on the footer view itself, so a tap on it starts an order whether or not
        // the list reports it as an item click.
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.onOrderTaxiClick();
            }
        });
    }

    private void findViews (View view, View header) {
        listView = (ListView) view.findViewById(R.id.current_order_list);
        counter = (TextView) view.findViewById(R.id.pending_order_count);
        relativeHeader = (RelativeLayout) view.findViewById(R.id.pending_header);
    }

    @Override
    public void onStart () {
        super.onStart();
        fragmentHolder.getToolBar().setBackgroundColor(getResources().getColor(R.color.red));
    }

    @Override
    public void onPause () {
        // Undoes the portrait lock set in onResume and restores the yellow toolbar chosen by
        // onStart's red override.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        fragmentHolder.getToolBar().setBackgroundColor(getResources().getColor(R.color.action_bar_yellow));
        // Unregister the receiver
        getActivity().unregisterReceiver(broadcastReceiver);
        // Tells AppDelegate the pending screen is no longer visible; onResume sets it back to
        // true.
        AppDelegate.getInstance().setPendingOpen(false);
        super.onPause();
    }

    @Override
    public void hideHeader (final boolean hide) {
        if (hide) {
            header.setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void headerReload () {
        counter.setText(String.format("%d", AppDelegate.getPendingOrders().size()));
        initFooter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public long[] getUpdateTime () {
        return updateAt;
    }

    @Override
    public void onResume () {
        super.onResume();
        // Locks portrait while visible; onPause releases it.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ArrayList<Order> currentOrders = AppDelegate.getPendingOrders();
        fragmentHolder.setPendingOrders(currentOrders);
        fragmentHolder.initToolBarClock();
        IntentFilter filter = new IntentFilter("com.LanriTra.Tools.OrdersUpdated");
        // Registers for the UpdaterService broadcast action; the pairing with unregisterReceiver
        // in onPause must be kept, or the receiver leaks or is unregistered twice.
        getActivity().registerReceiver(broadcastReceiver, filter);
        adapter.notifyDataSetChanged();
        // Also runs on every resume, so orders that closed while the fragment was paused still
        // produce their dialogs.
        fillOrderList(currentOrders);
        AppDelegate.getInstance().setPendingOpen(true);
        Log.d(TAG, "1333 orders: " + currentOrders.size());
    }

    /**
     * Only a shrinking list triggers the close-reason check. For example, a snapshot of 3 orders
     * and a new list of 2 sends all 3 old orders to showCloseReasonDialogs, while a new list of 3
     * or 4 just replaces the snapshot. Both branches end with the snapshot replaced by the new
     * list.
     */
    private void fillOrderList(ArrayList<Order> currentOrders) {
        if(currentOrders.size() < oldOrderList.size()){
            Log.d(TAG, "fillOrderList 1");
            showCloseReasonDialogs(currentOrders, oldOrderList);
        } else if(currentOrders.size() >= oldOrderList.size()){
            Log.d(TAG, "fillOrderList 3");
            oldOrderList = currentOrders;
        }
    }

    private void showCloseReasonDialogs(ArrayList<Order> currentOrders, ArrayList<Order> oldOrderList) {
        for (int i = 0; i < oldOrderList.size(); i++) {
            Log.d(TAG, "fillOrderList close reson: " + oldOrderList.get(i).getCloseReason());
            // The decision uses the order freshly looked up by id in AppDelegate, not the stale
            // copy in the snapshot whose reason is only logged. Old orders with any other close
            // reason get no dialog.
            int closeReason = AppDelegate.getOrderById(oldOrderList.get(i).getOrderId()).getCloseReason();
            if(closeReason == Order.CLOSE_REASON_DRIVER_DECLINE){
                adapter.onCreatePriceUpdateDialog(getString(R.string.dialog_text_event2),
                        getString(R.string.dialog_text_event_title2),
                        oldOrderList.get(i));
            } else if(closeReason == Order.CLOSE_REASON_NO_CAR) {
                adapter.onCreatePriceUpdateDialog(
                        getString(R.string.dialog_text_event1),
                        "",
                        oldOrderList.get(i));
            }
        }
        // Replaces the snapshot so the same closed orders are not reported again on the next
        // refresh.
        this.oldOrderList = currentOrders;
    }
}
