/*
 * Lists the stored order history, or shows an empty-state view with an order-taxi button when
 * there is none. The history comes from AppDelegate and goes to HistoryAdapter, along with the
 * holder and this fragment. Each onCreateView also starts an OrdersUpdater over the pending
 * orders, with this fragment as its client. initViews re-reads the history and redoes only the
 * empty-or-list visibility switch.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;

import com.LanriTra.Adapter.HistoryAdapter;
import com.LanriTra.ApplicationActivity;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.Order;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.OrdersUpdater;

import java.util.ArrayList;

public class FragmentHistoryOrders extends Fragment implements OrdersUpdater.OrderUpdaterClient {

	private static final String TAG = FragmentHistoryOrders.class.getSimpleName();
	private ApplicationInterface fragmentHolder;
	private ListView listView;
	private ScrollView emptyListView;
	private ArrayList<Order> historyList;
	private HistoryAdapter adapter;
	private Button orderTaxi;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fragmentHolder = (ApplicationActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history_orders, container,false);	
		setRetainInstance(true);
		findViews(view);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		historyList = AppDelegate.getHistoryOrders();
		adapter = new HistoryAdapter(getActivity(), historyList, fragmentHolder, this);
		listView.setAdapter(adapter);	
		
		fragmentHolder.setDrawerSwipe(true);
		fragmentHolder.setDrawerItem(3);
		fragmentHolder.setToolBarArrow(false);
		fragmentHolder.setTitle(getResources().getString(R.string._history_order));	
		// A new updater is built on every onCreateView. Its callback, ordersUpdated, has an empty
		// body here.
		new OrdersUpdater(this, AppDelegate.getPendingOrders()).updateAll();
		// An empty history hides the list and shows the empty view; otherwise the reverse, so
		// exactly one of the two is visible.
		if (historyList.size() == 0) {
			emptyListView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyListView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		orderTaxi.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fragmentHolder.onOrderTaxiClick();				
			}
		});
		return view;
	}
	
	/**
	 * Relies on findViews having run, since it touches both views. It does not call setAdapter
	 * again.
	 */
	public void initViews() {
		historyList = AppDelegate.getHistoryOrders();
		if (historyList.size() == 0) {
			emptyListView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyListView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	
	private void findViews(View view) {
		listView = (ListView) view.findViewById(R.id.history_list_view);
		emptyListView = (ScrollView) view.findViewById(R.id.history_empty_list_rl);
		orderTaxi = (Button) view.findViewById(R.id.history_order_taxi_button);
	}
	
	/**
	 * Left empty, so results from updateAll cause no change in this fragment.
	 */
	@Override
	public void ordersUpdated(ArrayList<Order> updatedOrders) {
	}
}
