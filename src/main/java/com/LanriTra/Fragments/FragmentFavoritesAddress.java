/*
 * Shows the saved home and work addresses plus a list of other favourite addresses, and turns taps
 * into address searches through the hosting activity. onCreateView first binds the views, then
 * registers the listeners, then loads the addresses from AppDelegate, and only then builds the
 * list adapter over the loaded favourites. Before some searches, a marker goes to setFavNumeric:
 * -2 for home, -1 for work, and the current favourites count when adding a new entry. Tapping the
 * home or work row expands or collapses that row's buttons.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.Adapter.FavoritesAdapter;
import com.LanriTra.ApplicationActivity;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.GeoData;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;

import java.util.ArrayList;

public class FragmentFavoritesAddress extends Fragment{

	public static final String TAG = FragmentFavoritesAddress.class.getSimpleName();
	
	/**
	 * Set in onAttach and used by every listener and by onCreateView, so it must not be read
	 * before the fragment is attached.
	 */
	ApplicationInterface fragmentHolder;
	private Button orderHome, changeHome;
	private Button orderWork, changeWork;
	private RelativeLayout homeButtons, homeLine;
	private RelativeLayout workButtons, workLine;
	private ListView listView;
	private ImageView buttonAdd, homeArrow, workArrow;
	private TextView work, home;
	private ArrayList<GeoData> favArray;
	private FavoritesAdapter adapter;
	private GeoData workAddress;
	private GeoData homeAddress;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must be an ApplicationActivity; any other activity fails here with a
			// ClassCastException whose message is the activity's toString.
			fragmentHolder = (ApplicationActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorites_address,container, false);
		setRetainInstance(true);
		findViews(view);
		clickListener(view);
		
		// Must come after findViews, because it writes into the home and work text views. It must
		// also come before the adapter is built, because favArray is only assigned here.
		getAddresses();
		
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		View footer = getActivity().getLayoutInflater().inflate(R.layout.footer, null);
		adapter = new FavoritesAdapter(getActivity(), favArray, fragmentHolder);
		// The footer is added before setAdapter and is marked not selectable, so taps on it never
		// reach the item listener.
		listView.addFooterView(footer, null,false);
		listView.setAdapter(adapter);
		
		// With two or fewer fragments on the holder's stack, drawer swiping is on and the toolbar
		// arrow is hidden. With three or more, the arrow is shown and swiping is off.
		if(fragmentHolder.getFragmentStackSize() <= 2) { 
			fragmentHolder.setDrawerSwipe(true);
			fragmentHolder.setToolBarArrow(false);
		} else {			
			fragmentHolder.setToolBarArrow(true);
			fragmentHolder.setDrawerSwipe(false);
		}
		
		fragmentHolder.setDrawerItem(2);
		
		return view;
	}
	
	/**
	 * When a stored home or work address is null, its text view keeps whatever text the layout
	 * gave it.
	 */
	private void getAddresses() {
		homeAddress = AppDelegate.loadHomeAddress();
		workAddress = AppDelegate.loadWorkAddress();
		favArray = AppDelegate.loadFavorites();
		
		if(workAddress != null) {
			work.setText(workAddress.getName());
		}
		if(homeAddress != null) {
			home.setText(homeAddress.getName());
		}
	}
	
	private void clickListener(final View view) {
		// Each tap flips the button strip between GONE and VISIBLE. The arrow's selected state and
		// the row background colour follow the strip, so the three always change together.
		homeLine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(homeButtons.getVisibility() == View.GONE){
					homeButtons.setVisibility(View.VISIBLE);
					homeArrow.setSelected(true);
					view.findViewById(R.id.favorites_address_home).setBackgroundColor(getResources().getColor(R.color.background_selected));
				} else {
					homeButtons.setVisibility(View.GONE);
					homeArrow.setSelected(false);
					view.findViewById(R.id.favorites_address_home).setBackgroundColor(getResources().getColor(R.color.background_blue));
				}
			}
		});

		// A missing home address only shows a toast. Otherwise the search starts with the stored
		// address, and the -2 marker is set after that call.
		orderHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(homeAddress != null){
					fragmentHolder.onAddressSearch(homeAddress);
					fragmentHolder.setFavNumeric(-2);
				}else{
					Toast.makeText(getActivity(), getString(R.string.address_not_specified), Toast.LENGTH_SHORT).show();																			
				}
			}	
		});

		// Unlike the order button, this sets the marker first. It then opens the search with no
		// preset address.
		changeHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentHolder.setFavNumeric(-2);
				fragmentHolder.onAddressSearch(null);
			}			
		});
		
		workLine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				if(workButtons.getVisibility() == View.GONE){
					workButtons.setVisibility(View.VISIBLE);
					workArrow.setSelected(true);
					view.findViewById(R.id.favorites_address_work).setBackgroundColor(getResources().getColor(R.color.background_selected));
				} else {
					workButtons.setVisibility(View.GONE);
					workArrow.setSelected(false);
					view.findViewById(R.id.favorites_address_work).setBackgroundColor(getResources().getColor(R.color.background_blue));
				}
			}
		
		});
		
		orderWork.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(workAddress != null){	
					fragmentHolder.onAddressSearch(workAddress);
					fragmentHolder.setFavNumeric(-1);
				}else{
					Toast.makeText(getActivity(), getString(R.string.address_not_specified), Toast.LENGTH_SHORT).show();																					
				}
			}
		});

		changeWork.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentHolder.setFavNumeric(-1);
				fragmentHolder.onAddressSearch(null);
			}
		});
		
		// The position indexes favArray directly. This works because the list has no header and
		// the footer is not selectable.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				fragmentHolder.onAddressSearch(favArray.get(position));
			}	
		});
		
		// Reads the favourites from storage again instead of using favArray, and treats null as an
		// empty list. With three saved favourites the marker is 3, the next free index; with none
		// it is 0.
		buttonAdd.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				ArrayList<GeoData> favList = AppDelegate.loadFavorites();
				if(favList == null){
					favList = new ArrayList<GeoData>();
				}
				fragmentHolder.setFavNumeric(favList.size());

				fragmentHolder.onAddressSearch(null);
			}
		});
	}
	
	private void findViews(View view) {
		homeLine = (RelativeLayout) view.findViewById(R.id.favorites_home_text_line);
		homeButtons = (RelativeLayout) view.findViewById(R.id.favorites_home_button_line);
		workLine = (RelativeLayout) view.findViewById(R.id.favorites_work_text_line);
		workButtons = (RelativeLayout) view.findViewById(R.id.favorites_work_button_line);
		work = (TextView) view.findViewById(R.id.favorites_address_work_address);
		home = (TextView) view.findViewById(R.id.favorites_address_home_address);
		orderHome = (Button) view.findViewById(R.id.favorites_home_order_taxi);
		changeHome = (Button) view.findViewById(R.id.favorites_home_change);
		orderWork = (Button) view.findViewById(R.id.favorites_work_order_taxi);
		changeWork = (Button) view.findViewById(R.id.favorites_work_change);
		listView = (ListView) view.findViewById(R.id.favorites_listview);
		buttonAdd = (ImageView) view.findViewById(R.id.favorites_address_button_add);
		homeArrow = (ImageView) view.findViewById(R.id.favorites_home_arrow);
		workArrow = (ImageView) view.findViewById(R.id.favorites_work_arrow);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The title is set on each resume rather than once in onCreateView, so it is restored
		// whenever the fragment comes back to the foreground.
		fragmentHolder.setTitle(getResources().getString(R.string._favourites_address));
	}

}
