/*
 * Screen for ordering a taxi: the user fills a route of one pickup and up to four destinations,
 * sees the server's price, and sends the order. The route is the ArrayList<GeoData> of the
 * holder's current Order; slot 0 is the pickup, slots 1 to 4 are destinations, and null marks an
 * empty slot. Addresses are chosen on the holder's search screen, after setFieldNumeric names the
 * slot to fill. Server replies come back through receiveResponse and are sorted by tag: a
 * coordinates search fills the pickup, a cost calculation sets the price and then asks for the
 * cost without options, and an order creation stores the order. The firstStart value decides
 * whether a found pickup is written into slot 0 or sent to address search.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.ApplicationActivity;
import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.Order;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.OrdersUpdater;
import com.LanriTra.Tools.ServerCommunicator;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives ServerCommunicator replies as an ApiCommunicatorReceiver; its
 * OrdersUpdater.OrderUpdaterClient callback has an empty body here.
 */
public class FragmentOrderTaxi extends Fragment implements ApiCommunicatorReceiver, OrdersUpdater.OrderUpdaterClient {
	private final static String TAG = "FragmentOrderTaxi"; // Tag for loggering
	/**
	 * Flat surcharge for orders where isDriver() is true, added to both the shown cost and the
	 * options delta; a server cost of "350" is shown as 550.
	 */
	private final static int DRIVER_PRICE = 200;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public FragmentOrderTaxi() {
	}

	// Views
	private RelativeLayout directionRL1, duractionRL2, duractionRL3,
			duractionRL4, myLocationRl, addDuraction, additinalOption2, driveInCity,
			orLine, additionalButton, priceRl, orderState, commentLine;
	private ImageView point1, point2, point3, myLocationButton, favButton1,
			favButton2, favButton3, favButton4, inCityCheckbox, delButton1,
			delButton2, delButton3, delButton4, air, delivery, load, animal,
			standart, bill;
	private LinearLayout driveButton;
	private TextView directionField, direction2, direction3, direction4, price,
			myLocationField, paramsPrice, minTarif, orderStateText, orderStateCount;
	private ScrollView scrollViewLine2;
	private Button tipButton, allServiceButton, referalNetButton,
			callOperatorButton;
	private EditText commentField;
	/**
	 * Cached reference to the current order's route list; it is reassigned in onResume,
	 * removeDestination and selectNearestFromArray, and receiveResponse reads it when a cost reply
	 * arrives, so onResume must have set it first.
	 */
	private ArrayList<GeoData> route;

	// Objects
	private ApplicationInterface fragmentHolder;
	private Activity activity;
	/**
	 * Read only once, in onCreateView. selectNearestFromArray dereferences it, which is reached
	 * only after a coordinates search, and each code path that starts such a search first checks
	 * that this is non-null.
	 */
	private Location mylocation;
	/**
	 * Two separate instances from the same resource, one for each of the two views animated
	 * together in animationOfPrice.
	 */
	private Animation slide, slide1;

	// Values
	private Integer tip = 0, firstStart = 0;

	/**
	 * Keeps the host activity and casts it to the concrete ApplicationActivity, which serves as
	 * the ApplicationInterface for every later call.
	 */
	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
		try {
			// The cast is to ApplicationActivity itself, so a host of any other class fails here
			// even if it implements ApplicationInterface; the rethrown exception carries the
			// activity's toString as its message.
			fragmentHolder = (ApplicationActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	/**
	 * Order of steps matters: the location is read before setMyAddress uses it, and findViews must
	 * run before clickListener or any code that touches a view field.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_order_taxi,
				container, false);
		mylocation = fragmentHolder.getLocation();
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// A retained instance keeps fields such as tip and firstStart across configuration changes
		// instead of rebuilding the fragment.
		setRetainInstance(true);
		findViews(view);
		clickListener();
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Selected here means normal route mode. When the user switches on the "drive in city"
		// mode, the view is unselected and given the checked drawable, so the selected state is
		// the inverse of the drawn check.
		inCityCheckbox.setSelected(true);
		fragmentHolder.setToolBarArrow(false);
		fragmentHolder.setDrawerSwipe(true);
		fragmentHolder.setDrawerItem(0);
		// Stays disabled until a cost reply in receiveResponse enables it.
		driveButton.setEnabled(false);
		slide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fromdown);
		slide1 = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fromdown);
		// Runs last because it may write to myLocationField, which findViews has only just
		// assigned.
		setMyAddress();
		return view;
	}

	/**
	 * Acts only while firstStart is 0; both branches set it to 1, so further calls do nothing
	 * until onResume resets it when slot 0 is empty. With a known location it starts a
	 * reverse-geocoding request whose reply reaches selectNearestFromArray; without one it shows
	 * the "set address" prompt.
	 */
	private void setMyAddress() {
		if (mylocation != null && firstStart == 0) {
			Map<String, String> paramValues = new HashMap<>();
			// Marks the pickup slot as the one a chosen address will fill.
			fragmentHolder.setFieldNumeric(0);
			firstStart = 1;
			paramValues.put("lat", String.valueOf(mylocation.getLatitude()));
			paramValues.put("lng", String.valueOf(mylocation.getLongitude()));
			ServerCommunicator.searchGeoDataByCoordinates(this, paramValues);
		}
		if (mylocation == null && firstStart == 0) {
			firstStart = 1;
			myLocationField.setText(R.string._set_address);
		}
	}

	/**
	 * Shows and slides in the drive button and price row, and puts a "calculating" placeholder
	 * into the price until a cost reply replaces it. onResume calls this whenever slot 1 is set,
	 * so the animation replays on each resume.
	 */
	public void animationOfPrice() {
		driveButton.setVisibility(View.VISIBLE);
		priceRl.setVisibility(View.VISIBLE);
		driveButton.startAnimation(slide);
		priceRl.startAnimation(slide1);
		price.setText(getActivity().getResources().getString(R.string._calculate));
	}

	// Processing with event
	private void clickListener() {
		// With a known location, firstStart 2 makes the nearest reverse-geocoded address open in
		// address search for confirmation instead of going straight into slot 0; without a
		// location, an empty search opens for the pickup.
		myLocationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mylocation != null) {
					firstStart = 2;
					fragmentHolder.setFieldNumeric(0);
					Map<String, String> paramValues = new HashMap<>();
					paramValues.put("lat", String.valueOf(mylocation.getLatitude()));
					paramValues.put("lng", String.valueOf(mylocation.getLongitude()));
					ServerCommunicator.searchGeoDataByCoordinates(FragmentOrderTaxi.this, paramValues);
				} else {
					showToast(R.string._no_location_defined_select_address);
					fragmentHolder.onAddressSearch(null);
					fragmentHolder.setFieldNumeric(0);
				}
			}
		});

		// Checks the fragment's cached route, but reads and saves the holder's current-order
		// route; after onResume both are the same list. The duplicate check uses GeoData equality
		// through contains, and the star turns selected in both branches.
		favButton1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (route.get(1) != null) {
					ArrayList<GeoData> favList = AppDelegate.loadFavorites();
					if (favList == null) {
						favList = new ArrayList<GeoData>();
					}
					if (!favList.contains(fragmentHolder.getCurrentOrder()
							.getRoute().get(1))) {
						// Only the first destination gets a naming dialog. The call returns what
						// the field holds when the dialog opens, and that is the name saved now.
						String name = FragmentOrderTaxi.this
								.onCreateDialogAddFav();
						fragmentHolder.getCurrentOrder().getRoute().get(1)
								.setFavoritesName(name);
						favList.add(fragmentHolder.getCurrentOrder().getRoute()
								.get(1));
						AppDelegate.saveFavorites(favList);
						Toast.makeText(getActivity(),
								FragmentOrderTaxi.this.getResources()
										.getString(R.string._success_fav_added),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								FragmentOrderTaxi.this.getActivity(),
								FragmentOrderTaxi.this.getResources().getString(
										R.string._already_exist_fav),
								Toast.LENGTH_SHORT).show();
					}
					favButton1.setImageResource(R.drawable.image_star_selected);
				}
			}
		});
		// Same flow as the first star but for slot 2, and without a naming dialog; the third and
		// fourth stars below repeat it for slots 3 and 4.
		favButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (route.get(2) != null) {
					ArrayList<GeoData> favList = AppDelegate.loadFavorites();
					if (favList == null) {
						favList = new ArrayList<GeoData>();
					}
					if (!favList.contains(fragmentHolder.getCurrentOrder()
							.getRoute().get(2))) {
						favList.add(fragmentHolder.getCurrentOrder().getRoute()
								.get(2));
						AppDelegate.saveFavorites(favList);
						Toast.makeText(
								FragmentOrderTaxi.this.getActivity(),
								FragmentOrderTaxi.this.getResources().getString(
										R.string._success_fav_added),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								FragmentOrderTaxi.this.getActivity(),
								FragmentOrderTaxi.this.getResources().getString(
										R.string._already_exist_fav),
								Toast.LENGTH_SHORT).show();
					}
					favButton2.setImageResource(R.drawable.image_star_selected);
				}
			}
		});
		favButton3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (route.get(3) != null) {
					ArrayList<GeoData> favList = AppDelegate.loadFavorites();
					if (favList == null) {
						favList = new ArrayList<GeoData>();
					}
					if (!favList.contains(fragmentHolder.getCurrentOrder()
							.getRoute().get(3))) {
						favList.add(fragmentHolder.getCurrentOrder().getRoute()
								.get(3));
						AppDelegate.saveFavorites(favList);
						Toast.makeText(
								FragmentOrderTaxi.this.getActivity(),
								FragmentOrderTaxi.this.getResources().getString(
										R.string._success_fav_added),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								FragmentOrderTaxi.this.getActivity(),
								FragmentOrderTaxi.this.getResources().getString(
										R.string._already_exist_fav),
								Toast.LENGTH_SHORT).show();
					}
					favButton3.setImageResource(R.drawable.image_star_selected);
				}
			}
		});
		favButton4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (route.get(4) != null) {
					ArrayList<GeoData> favList = AppDelegate.loadFavorites();
					if (favList == null) {
						favList = new ArrayList<GeoData>();
					}
					if (!favList.contains(fragmentHolder.getCurrentOrder()
							.getRoute().get(4))) {
						favList.add(fragmentHolder.getCurrentOrder().getRoute()
								.get(4));
						AppDelegate.saveFavorites(favList);
						Toast.makeText(
								FragmentOrderTaxi.this.getActivity(),
								FragmentOrderTaxi.this.getResources().getString(
										R.string._success_fav_added),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								FragmentOrderTaxi.this.getActivity(),
								FragmentOrderTaxi.this.getResources().getString(
										R.string._already_exist_fav),
								Toast.LENGTH_SHORT).show();
					}
					favButton4.setImageResource(R.drawable.image_star_selected);
				}
			}
		});
		// Opens the additional-options screen; allServiceButton below does the same.
		additionalButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				fragmentHolder.onAdditionalOptionRedirect();
			}
		});
		// With a pickup already set, firstStart 2 sends any coordinates reply that arrives later
		// to address search rather than overwriting slot 0.
		myLocationRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (route.get(0) != null) {
					firstStart = 2;
					fragmentHolder.onAddressSearch(route.get(0));
				} else {
					fragmentHolder.onAddressSearch(null);
				}
				fragmentHolder.setFieldNumeric(0);
			}
		});
		// Each destination row opens address search pre-filled with its slot's data, or empty when
		// the slot is null, and then tells the holder which slot (1 to 4) the result fills.
		directionRL1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (route.get(1) != null) {
					fragmentHolder.onAddressSearch(route.get(1));
				} else {
					fragmentHolder.onAddressSearch(null);
				}
				fragmentHolder.setFieldNumeric(1);
			}
		});
		duractionRL2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (route.get(2) != null) {
					fragmentHolder.onAddressSearch(route.get(2));
				} else {
					fragmentHolder.onAddressSearch(null);
				}
				fragmentHolder.setFieldNumeric(2);
			}
		});

		duractionRL3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (route.get(3) != null) {
					fragmentHolder.onAddressSearch(route.get(3));
				} else {
					fragmentHolder.onAddressSearch(null);
				}
				fragmentHolder.setFieldNumeric(3);
			}
		});
		duractionRL4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (route.get(4) != null) {
					fragmentHolder.onAddressSearch(route.get(4));
				} else {
					fragmentHolder.onAddressSearch(null);
				}
				fragmentHolder.setFieldNumeric(4);
			}
		});
		// Same gate as recalculateOrder: a pickup is required, plus either a first destination or
		// undefined-route mode.
		driveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<GeoData> route = fragmentHolder.getCurrentOrder()
						.getRoute();
				if (route.get(0) != null
						&& (route.get(1) != null || fragmentHolder
						.getCurrentOrder().isRouteUndefined())) {
					FragmentOrderTaxi.this.callCreateOrderRequest();
				}
			}
		});
		tipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreateDialogTips();
			}
		});
		// The holder's duration count picks the next slot to fill. For example, a count of 2 opens
		// search for slot 2 and then becomes 3. At 4 the add row hides because slot 4 is the last.
		// The count is incremented even in the default case, where no search opens.
		addDuraction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (fragmentHolder.getDurationCount()) {
					case 1:
						fragmentHolder.onAddressSearch(null);
						fragmentHolder.setFieldNumeric(1);
						break;
					case 2:
						fragmentHolder.onAddressSearch(null);
						fragmentHolder.setFieldNumeric(2);
						break;
					case 3:
						fragmentHolder.onAddressSearch(null);
						fragmentHolder.setFieldNumeric(3);
						break;
					case 4:
						fragmentHolder.onAddressSearch(null);
						fragmentHolder.setFieldNumeric(4);
						addDuraction.setVisibility(View.GONE);
						break;
					default:
						break;
				}
				fragmentHolder.setDurationCount(fragmentHolder.getDurationCount() + 1);
				Log.d(TAG, "1488 FILED NUMERIC: " + fragmentHolder.getFieldNumeric());
			}
		});
		// The first destination's text is reset here, while the other rows are simply hidden by
		// the onResume that removeDestination runs.
		delButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				directionField.setText(getResources().getString(
						R.string._direction_location));
				removeDestination(1);
			}
		});
		delButton2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				removeDestination(2);
			}
		});
		delButton3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				removeDestination(3);
			}
		});
		delButton4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeDestination(4);
			}
		});
		allServiceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentHolder.onAdditionalOptionRedirect();
			}
		});
		referalNetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				onCreateInfoDialog(getString(R.string.soon_be_available));

			}
		});
		callOperatorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentOrderTaxi.this.callTaxiDialog();
			}
		});
		// Hides the soft keyboard as soon as the comment field loses focus.
		commentField.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// code to execute when EditText loses focus
					hideKeyboard(commentField);
				}
			}
		});
		// Toggles undefined-route ("drive in city") mode on the current order. Switching it on
		// hides the add-destination row, shows the comment, options and minimum tariff, and
		// requests a price only if a pickup exists. Switching it off restores the route rows
		// through a direct onResume call, then disables the drive button until the next cost
		// reply.
		driveInCity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inCityCheckbox.isSelected()) {
					inCityCheckbox.setSelected(false);
					inCityCheckbox
							.setImageResource(R.drawable.checkbox_selected);
					addDuraction.setVisibility(View.GONE);
					additinalOption2.setVisibility(View.VISIBLE);
					commentLine.setVisibility(View.VISIBLE);
					minTarif.setText(getString(R.string._min_tarif));
					minTarif.setVisibility(View.VISIBLE);
					orLine.setVisibility(View.GONE);
					animationOfPrice();
					fragmentHolder.getCurrentOrder().setRouteUndefined(true);
					if (fragmentHolder.getCurrentOrder().getRoute().get(0) != null) {
						recalculateOrder();
					}
				} else {
					inCityCheckbox.setSelected(true);
					inCityCheckbox.setImageResource(R.drawable.checkbox);
					addDuraction.setVisibility(View.VISIBLE);
					orLine.setVisibility(View.VISIBLE);
					additinalOption2.setVisibility(View.GONE);
					commentLine.setVisibility(View.GONE);
					minTarif.setVisibility(View.GONE);
					fragmentHolder.getCurrentOrder().setRouteUndefined(false);
					onResume();
					driveButton.setEnabled(false);
				}
			}
		});
		// Opens the holder's view of the current orders.
		orderState.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentHolder.onCurrentOrderClick();
			}
		});
	}

	/**
	 * Removing a slot shifts the later ones down, and appending null keeps the list length
	 * unchanged, which onResume needs because it reads up to slot 4; trimToSize changes only
	 * capacity. For example, [A,B,C,D,null] with position 1 becomes [A,C,D,null,null]. The
	 * duration count never drops below 1.
	 */
	private void removeDestination(int position) {
		route = fragmentHolder.getCurrentOrder().getRoute();
		route.remove(position);
		route.trimToSize();
		route.add(route.size(), null);
		fragmentHolder.getCurrentOrder().setRoute(route);
		if (fragmentHolder.getDurationCount() > 1) {
			fragmentHolder.setDurationCount(fragmentHolder.getDurationCount() - 1);
		}
		onResume();
	}

	/**
	 * Fills in the user's name and phone and sends the order; a reply with the creation tag is
	 * handled even while the fragment is hidden. An empty first name is replaced by the phone
	 * number, and a null one is kept.
	 */
	private void callCreateOrderRequest() {
		String userName = AppDelegate.getInstance().getCurrentUser()
				.getFirstName();
		String userPhone = AppDelegate.getInstance().getCurrentUser()
				.getPhoneNumber();
		if ("".equals(userName))
			userName = userPhone;

		// Undefined-route mode is taken again from the inverse checkbox state, so the order
		// matches what is on screen.
		fragmentHolder.getCurrentOrder().setRouteUndefined(
				!inCityCheckbox.isSelected());
		// Prefixes are stacked. The driver prefix is added last, so a comment "x" becomes
		// "<driver> <drive in city> x".
		if (!inCityCheckbox.isSelected()) {
			commentField.setText(AppDelegate.getContext().getString(
					R.string._drive_in_city)
					+ " " + commentField.getText().toString());
		}
		if (fragmentHolder.getCurrentOrder().isDriver()) {
			commentField.setText(AppDelegate.getContext().getString(
					R.string._driver)
					+ " " + commentField.getText().toString());
		}
		fragmentHolder.getCurrentOrder().setComment(
				commentField.getText().toString());
		// The field is cleared and the duration count reset to 1 so that the next order starts
		// blank.
		commentField.setText("");
		fragmentHolder.getCurrentOrder().setUserFullname(userName);
		fragmentHolder.getCurrentOrder().setUserPhone(userPhone);
		fragmentHolder.setDurationCount(1);
		ServerCommunicator.createOrder(this, fragmentHolder.getCurrentOrder());
	}

	/**
	 * Every view field used by clickListener, onResume and initViews is assigned here. An id
	 * missing from the layout makes findViewById return null, which fails later at first use.
	 */
	@SuppressWarnings("ResourceType")
	private void findViews(View view) {
		myLocationButton = (ImageView) view.findViewById(R.id.order_taxi_mylocation_button);
		favButton1 = (ImageView) view.findViewById(R.id.order_taxi_fav_button1);
		favButton2 = (ImageView) view.findViewById(R.id.order_taxi_fav_button2);
		favButton3 = (ImageView) view.findViewById(R.id.order_taxi_fav_button3);
		favButton4 = (ImageView) view.findViewById(R.id.order_taxi_fav_button4);
		point1 = (ImageView) view.findViewById(R.id.order_taxi_point1);
		point2 = (ImageView) view.findViewById(R.id.order_taxi_point2);
		point3 = (ImageView) view.findViewById(R.id.order_taxi_point3);
		inCityCheckbox = (ImageView) view.findViewById(R.id.order_taxi_in_city_checkbox);
		driveButton = (LinearLayout) view.findViewById(R.id.order_taxi_drive_button);
		commentLine = (RelativeLayout) view.findViewById(R.id.order_taxi_comment_line);
		tipButton = (Button) view.findViewById(R.id.order_taxi_tip);
		allServiceButton = (Button) view.findViewById(R.id.order_taxi_car_button);
		referalNetButton = (Button) view.findViewById(R.id.order_taxi_referal_button);
		callOperatorButton = (Button) view.findViewById(R.id.order_taxi_network_button);
		additionalButton = (RelativeLayout) view.findViewById(R.id.order_taxi_line_additional_option);
		priceRl = (RelativeLayout) view.findViewById(R.id.order_taxi_price_rl);
		addDuraction = (RelativeLayout) view.findViewById(R.id.order_taxi_line3);
		directionRL1 = (RelativeLayout) view.findViewById(R.id.order_taxi_line_direction1);
		duractionRL2 = (RelativeLayout) view.findViewById(R.id.order_taxi_line_direction2);
		duractionRL3 = (RelativeLayout) view.findViewById(R.id.order_taxi_line_direction3);
		duractionRL4 = (RelativeLayout) view.findViewById(R.id.order_taxi_line_direction4);
		myLocationRl = (RelativeLayout) view.findViewById(R.id.order_taxi_line1);
		additinalOption2 = (RelativeLayout) view.findViewById(R.id.order_taxi_line_additional_option2);
		orLine = (RelativeLayout) view.findViewById(R.id.order_taxi_or_line);
		driveInCity = (RelativeLayout) view.findViewById(R.id.order_taxi_line_without_route);
		orderState = (RelativeLayout) view.findViewById(R.id.order_taxi_line_order_state);
		directionField = (TextView) view.findViewById(R.id.order_taxi_mydirection_field1);
		direction2 = (TextView) view.findViewById(R.id.order_taxi_mydirection_field2);
		direction3 = (TextView) view.findViewById(R.id.order_taxi_mydirection_field3);
		direction4 = (TextView) view.findViewById(R.id.order_taxi_mydirection_field4);
		price = (TextView) view.findViewById(R.id.order_taxi_price);
		myLocationField = (TextView) view.findViewById(R.id.order_taxi_mylocation_field);
		paramsPrice = (TextView) view.findViewById(R.id.fragment_order_taxi_params_price);
		minTarif = (TextView) view.findViewById(R.id.order_taxi_min_tarif);
		orderStateText = (TextView) view.findViewById(R.id.order_taxi_state);
		orderStateCount = (TextView) view.findViewById(R.id.order_taxi_clock);
		delButton1 = (ImageView) view.findViewById(R.id.order_taxi_del_button1);
		delButton2 = (ImageView) view.findViewById(R.id.order_taxi_del_button2);
		delButton3 = (ImageView) view.findViewById(R.id.order_taxi_del_button3);
		delButton4 = (ImageView) view.findViewById(R.id.order_taxi_del_button4);
		air = (ImageView) view.findViewById(R.id.order_taxi_air_selector);
		delivery = (ImageView) view.findViewById(R.id.order_taxi_delivery_selector);
		load = (ImageView) view.findViewById(R.id.order_taxi_load_selector);
		animal = (ImageView) view.findViewById(R.id.order_taxi_animal_selector);
		standart = (ImageView) view.findViewById(R.id.order_taxi_standart_selector);
		bill = (ImageView) view.findViewById(R.id.order_taxi_bill_selector);
		scrollViewLine2 = (ScrollView) view.findViewById(R.id.order_taxi_scroll2);
		commentField = (EditText) view.findViewById(R.id.order_taxi_comment_field);

	}

	// Initialise all views
	private void initViews() {
		// Redraws the screen after an order is created, when the holder already has a fresh Order;
		// it reads only slots 0 and 1 and finishes by requesting a price.
		ArrayList<GeoData> route = fragmentHolder.getCurrentOrder().getRoute();
		if (route.get(0) != null) {
			myLocationField.setText(route.get(0).getCanonicalName());
		} else {
			myLocationField.setText(R.string._your_location);
		}
		if (route.get(1) != null) {
			directionField.setText(route.get(1).getCanonicalName());
			scrollViewLine2.setVisibility(View.GONE);
			orLine.setVisibility(View.GONE);
			driveInCity.setVisibility(View.GONE);
		} else {
			// With no first destination, all destination rows, the price and the drive button
			// hide, and the quick-service scroll row and add row show.
			directionField.setText(R.string._direction_location);
			orLine.setVisibility(View.VISIBLE);
			driveInCity.setVisibility(View.VISIBLE);
			addDuraction.setVisibility(View.GONE);
			point1.setVisibility(View.GONE);
			point2.setVisibility(View.GONE);
			point3.setVisibility(View.GONE);
			additinalOption2.setVisibility(View.GONE);
			directionRL1.setVisibility(View.GONE);
			duractionRL2.setVisibility(View.GONE);
			duractionRL3.setVisibility(View.GONE);
			duractionRL4.setVisibility(View.GONE);
			driveButton.setVisibility(View.GONE);
			priceRl.setVisibility(View.GONE);
			commentLine.setVisibility(View.GONE);
			scrollViewLine2.setVisibility(View.VISIBLE);
			addDuraction.setVisibility(View.VISIBLE);
		}
		// Undefined-route mode overrides the route layout: it hides the add row and shows the
		// comment and options.
		if (fragmentHolder.getCurrentOrder().isRouteUndefined()) {
			inCityCheckbox.setSelected(false);
			inCityCheckbox.setImageResource(R.drawable.checkbox_selected);
			addDuraction.setVisibility(View.GONE);
			orLine.setVisibility(View.GONE);
			commentLine.setVisibility(View.VISIBLE);
			additinalOption2.setVisibility(View.VISIBLE);
		} else {
			minTarif.setVisibility(View.GONE);
		}
		// Shows the active-orders row with the pending count appended to its label, or hides the
		// row when there are none.
		if (fragmentHolder.getPendingOrders().size() > 0) {
			orderState.setVisibility(View.VISIBLE);
			orderStateText.setText(getActivity().getResources().getString(R.string._activity_orders) + fragmentHolder.getPendingOrders().size());
		} else {
			orderState.setVisibility(View.GONE);
		}
		recalculateOrder();
	}

	// Dialog to choose tips or write its down
	public void onCreateDialogTips() {
		// Dialog for the tip. Empty, whitespace-only or "0" input sets the tip to 0 and the plain
		// label. Other text is parsed with Integer.valueOf; for example, "50" gives addCost 50, a
		// label "<tip> 50 <currency>", and a new price request.
		final Dialog dialog = new Dialog(getActivity(), R.style.Base_Theme_AppCompat_Dialog);
		dialog.setContentView(R.layout.tips_dialog);
		Button dialogOk = (Button) dialog.getWindow().findViewById(R.id.dialog_ok_button);
		final EditText tipsField = (EditText) dialog.getWindow().findViewById(R.id.tips);
		dialogOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = tipsField.getText().toString();
				if (text.trim().length() != 0 && !text.equals("0")) {
					tip = Integer.valueOf(tipsField.getText().toString());
					tipButton.setText(getActivity().getResources().getString(
							R.string._tip_button)
							+ " " + String.valueOf(tip) + " "
							+ getActivity().getResources().getString(R.string._currency));

				} else {
					tip = 0;
					tipButton.setText(getActivity().getResources().getString(
							R.string._tip));

				}
				fragmentHolder.getCurrentOrder().setAddCost(tip);
				recalculateOrder();
				hideKeyboard(tipsField);
				dialog.dismiss();
			}
		});
		// Opens with the keyboard shown so the amount can be typed at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Hides the keyboard using the window token of the given field.
	 */
	private void hideKeyboard(EditText field) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		fragmentHolder.setTitle(getResources()
				.getString(R.string.app_login_title));
		fragmentHolder.getCurrentRouteCount();
		route = fragmentHolder.getCurrentOrder().getRoute();
		route.trimToSize();
		fragmentHolder.getCurrentOrder().setRoute(route);
		// Reloads the pending orders from AppDelegate before the active-orders row below is drawn
		// from them.
		fragmentHolder.setPendingOrders(AppDelegate.getPendingOrders());
		fragmentHolder.initToolBarClock();
		addDuraction.setVisibility(View.VISIBLE);
		if (route.get(0) != null) {
			myLocationField.setText(route.get(0).getCanonicalName());
		} else {
			// An empty pickup resets firstStart so that setMyAddress tries to resolve the location
			// again.
			firstStart = 0;
			setMyAddress();
		}
		if (route.get(1) != null) {
			directionField.setText(route.get(1).getCanonicalName());
			directionRL1.setVisibility(View.VISIBLE);
			point1.setVisibility(View.VISIBLE);
			point2.setVisibility(View.VISIBLE);
			point3.setVisibility(View.VISIBLE);
			additionalButton.setVisibility(View.VISIBLE);
			additinalOption2.setVisibility(View.VISIBLE);
			delButton1.setVisibility(View.VISIBLE);
			commentLine.setVisibility(View.VISIBLE);
			scrollViewLine2.setVisibility(View.GONE);
			orLine.setVisibility(View.GONE);
			driveInCity.setVisibility(View.GONE);
			// Replays the price animation and shows the placeholder price; the recalculateOrder
			// call below then fills in the real value.
			animationOfPrice();
		} else {
			orLine.setVisibility(View.VISIBLE);
			driveInCity.setVisibility(View.VISIBLE);
			directionRL1.setVisibility(View.GONE);
			point1.setVisibility(View.GONE);
			point2.setVisibility(View.GONE);
			point3.setVisibility(View.GONE);
			delButton1.setVisibility(View.GONE);
			additinalOption2.setVisibility(View.GONE);
			commentLine.setVisibility(View.GONE);
			scrollViewLine2.setVisibility(View.VISIBLE);
			driveButton.setEnabled(false);
		}
		if (route.get(2) != null) {
			direction2.setText(route.get(2).getCanonicalName());
			duractionRL2.setVisibility(View.VISIBLE);
		} else {
			duractionRL2.setVisibility(View.GONE);
		}
		if (route.get(3) != null) {
			direction3.setText(route.get(3).getCanonicalName());
			duractionRL3.setVisibility(View.VISIBLE);
		} else {
			duractionRL3.setVisibility(View.GONE);
		}
		// Filling slot 4 hides the add row, since there is no fifth destination.
		if (route.get(4) != null) {
			direction4.setText(route.get(4).getCanonicalName());
			duractionRL4.setVisibility(View.VISIBLE);
			addDuraction.setVisibility(View.GONE);
		} else {
			duractionRL4.setVisibility(View.GONE);
		}
		// Restores the tip label when the fragment resumes with a tip kept from before, for
		// example in a retained instance.
		if (tip != 0) {
			tipButton.setText(String.format("%s %d %s", getActivity().getResources().getString(R.string._tip_button), tip,
					getActivity().getResources().getString(R.string._currency)));
		}
		// Undefined-route mode overrides the layout above and always shows the price area, even
		// with no destination.
		if (fragmentHolder.getCurrentOrder().isRouteUndefined()) {
			inCityCheckbox.setSelected(false);
			inCityCheckbox.setImageResource(R.drawable.checkbox_selected);
			addDuraction.setVisibility(View.GONE);
			orLine.setVisibility(View.GONE);
			commentLine.setVisibility(View.VISIBLE);
			additinalOption2.setVisibility(View.VISIBLE);
			minTarif.setText(getString(R.string._min_tarif));
			minTarif.setVisibility(View.VISIBLE);
			animationOfPrice();
		} else {
			minTarif.setVisibility(View.GONE);
		}
		recalculateOrder();
		// The option icons mirror the order's flags, which the additional-options screen can
		// change while this fragment is in the background.
		air.setSelected(fragmentHolder.getCurrentOrder().isConditioner());
		delivery.setSelected(fragmentHolder.getCurrentOrder().isCourierDelivery());
		load.setSelected(fragmentHolder.getCurrentOrder().isBaggage());
		animal.setSelected(fragmentHolder.getCurrentOrder().isAnimal());
		standart.setSelected(fragmentHolder.getCurrentOrder().isStandart());
		bill.setSelected(fragmentHolder.getCurrentOrder().isReceipt());
		if (fragmentHolder.getPendingOrders().size() > 0) {
			orderState.setVisibility(View.VISIBLE);
			orderStateText.setText(String.format("%s%d", getActivity().getResources().getString(R.string._activity_orders),
					fragmentHolder.getPendingOrders().size()));

			orderStateCount.setText(String.format("%d",	fragmentHolder.getPendingOrders().size()));
		} else {
			orderState.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests a price only when a pickup exists together with either a first destination or
	 * undefined-route mode. The reply arrives in receiveResponse; otherwise the price is cleared
	 * and the drive button and price row are hidden.
	 */
	private void recalculateOrder() {
		ArrayList<GeoData> route = fragmentHolder.getCurrentOrder().getRoute();
		if (route.get(0) != null
				&& (route.get(1) != null || fragmentHolder.getCurrentOrder()
				.isRouteUndefined())) {
			ServerCommunicator.getOrderCost(this, fragmentHolder
					.getCurrentOrder());
		} else {
			price.setText("");
			paramsPrice.setText(getResources().getString(R.string._null_uah));
			driveButton.setVisibility(View.GONE);
			priceRl.setVisibility(View.GONE);
		}
	}

	/**
	 * Linear scan by Location.distanceTo in meters. The start value Float.MAX_VALUE means the
	 * first entry is always taken; for distances 120, 40 and 300 the second entry wins. An empty
	 * list leaves nearestObject null, and nothing happens.
	 */
	private void selectNearestFromArray(ArrayList<GeoData> geoDatas) {
		GeoData nearestObject = null;
		Float minDistance = Float.MAX_VALUE;
		Location selectedLocation = new Location("");
		Location dataLocation = new Location("");
		selectedLocation.setLatitude(mylocation.getLatitude());
		selectedLocation.setLongitude(mylocation.getLongitude());

		for (GeoData geoData : geoDatas) {
			LatLng coordinates = geoData.getLanLng();
			dataLocation.setLatitude(coordinates.latitude);
			dataLocation.setLongitude(coordinates.longitude);
			if (selectedLocation.distanceTo(dataLocation) < minDistance) {
				nearestObject = geoData;
				minDistance = selectedLocation.distanceTo(dataLocation);
			}
		}
		if (nearestObject != null) {
			// Mode 2 comes from a user tap: the address goes to search for confirmation and the
			// mode drops back to 1. Otherwise it becomes the pickup directly, and onResume redraws
			// the screen and requests a price.
			if (firstStart == 2) {
				fragmentHolder.onAddressSearch(nearestObject);
				firstStart = 1;
			} else {
				route = fragmentHolder.getCurrentOrder().getRoute();
				route.set(0, nearestObject);
				fragmentHolder.getCurrentOrder().setRoute(route);
				onResume();
			}
		}
	}

	@Override
	public void receiveResponse(String response, String tag) {
		// Responses that arrive while the fragment is hidden are dropped, so view updates never
		// run against a screen that isn't shown; the created order is stored all the same.
		if (isVisible() || ServerCommunicator.getOrderCreationTag().equals(tag)) {
			// A reverse-geocoding reply: its candidates are parsed and the one nearest the device
			// becomes the pickup.
			if (ServerCommunicator.getCoordinatesSearchTag().equals(tag)) {
				try {
					JSONObject jsonData = new JSONObject(response);
					ArrayList<GeoData> geoDatas = JsonWorker
							.getGeoData(jsonData);
					selectNearestFromArray(geoDatas);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (ServerCommunicator.getOrderCalculationTag().equals(tag)) {
				// A full cost reply: the order is updated first, and then the price text is built
				// from its cost.
				try {
					JSONObject jsonData = new JSONObject(response);
					JsonWorker.updateOrderAfterCalculate(fragmentHolder.getCurrentOrder(), jsonData);
					price.setText(String.format("%s %s",
							fragmentHolder.getCurrentOrder().getOrderCost(),
							getActivity().getResources().getString(R.string._currency)));
					if (!fragmentHolder.getCurrentOrder().isDriver()) {
						price.setText(String.format("%s %s",
								fragmentHolder.getCurrentOrder().getOrderCost(),
								getActivity().getResources().getString(R.string._currency)));
					} else {
						// The cost must be an integer string here; for example, "350" plus the
						// surcharge shows "550 <currency>".
						Integer priceint = Integer.valueOf(fragmentHolder.getCurrentOrder().getOrderCost()) + DRIVER_PRICE;
						price.setText(String.format("%d %s",
								priceint,
								getActivity().getResources().getString(R.string._currency)));
					}
					// In undefined-route mode the price is only a minimum, so the "from" word is
					// put in front of it.
					if (fragmentHolder.getCurrentOrder().isRouteUndefined()) {
						price.setText(String.format("%s %s",
								AppDelegate.getContext().getString(R.string.from),
								price.getText().toString()));
					}
					// Enables ordering except when normal route mode has no first destination.
					// This reads the cached route field.
					if (!(route.get(1) == null && inCityCheckbox.isSelected())) {
						driveButton.setEnabled(true);
					}
					Log.d(TAG, "1488, receiveResponse: " + firstStart);
					// With any options chosen, a second request fetches the cost without them so
					// their share can be shown.
					if (fragmentHolder.getCurrentOrder().isAnyOptions()) {
						ServerCommunicator
								.getOrderCostWithoutOptions(this,
										fragmentHolder.getCurrentOrder());
					} else {
						paramsPrice.setText(getResources().getString(
								R.string._null_uah));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (ServerCommunicator.getOrderCalculationNoOptionsTag()
					.equals(tag)) {
				// The options share is the full cost minus the option-free cost, truncated to int;
				// for example, 420 and 350 give +70, or +270 for a driver order. Cost text that
				// does not parse falls back to the zero-amount label.
				try {
					JSONObject jsonData = new JSONObject(response);
					double fullOrderPrice = Double.valueOf(fragmentHolder
							.getCurrentOrder().getOrderCost());
					double clearOrderPrice = Double.valueOf(jsonData
							.optString("order_cost"));
					int optionsPrice = (int) (fullOrderPrice - clearOrderPrice);
					if (fragmentHolder.getCurrentOrder().isDriver()){
						optionsPrice = optionsPrice + DRIVER_PRICE;
					}
					paramsPrice.setText(String.format("+%s %s", String.valueOf(optionsPrice),
							fragmentHolder.getCurrentOrder().getCurrency()));
					paramsPrice.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					paramsPrice.setText(getResources().getString(
							R.string._null_uah));
				}
			} else if (ServerCommunicator.getOrderCreationTag().equals(tag)) {
				// Updates the order from the creation reply before processOrderCreating stores it.
				try {
					JSONObject jsonData = new JSONObject(response);
					JsonWorker.updateOrderAfterCreate(fragmentHolder.getCurrentOrder(), jsonData);
					processOrderCreating();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Order of steps: drop empty trailing slots, store the order in the database, reload the
	 * pending list, replace the current order with a new one, and clear the tip. Then it redraws
	 * if attached, opens the current orders, and takes the time shift from the first pending
	 * order.
	 */
	private void processOrderCreating() {
		trimCurrentOrder();
		AppDelegate.createOrderInDb(fragmentHolder.getCurrentOrder());
		fragmentHolder.setPendingOrders(AppDelegate.getPendingOrders());
		fragmentHolder.setCurrentOrder(new Order());
		tip = 0;
		// A screen left meanwhile has no views to redraw; it draws the new order when shown again.
		if (isAdded()) {
			showToast(R.string._order_successful);
			initViews();
		}
		fragmentHolder.onCurrentOrderClick();
		if (AppDelegate.getPendingOrders().size() != 0){

			AppDelegate.getInstance().setTimeShift(AppDelegate.getPendingOrders().get(0).getRequired_time());
		}
		// The car search starts only when exactly one order is pending, that is, for the first
		// one.
		if (fragmentHolder.getPendingOrders().size() == 1) {
			fragmentHolder.getCarFindDemon().start();
		}
	}

	/**
	 * Removes null slots from the end down to index 2, keeping slots 0 and 1 even when null, as
	 * undefined-route orders need. For example, [A,B,null,D,null] becomes [A,B,D].
	 */
	private void trimCurrentOrder() {
		ArrayList<GeoData> route = fragmentHolder.getCurrentOrder().getRoute();
		for (int i = route.size() - 1;i > 1;i--) {
			if (route.get(i) == null) route.remove(i);
		}
	}

	@Override
	public void receiveError(int errorCode, String reasonPhrase, String tag) {
		Log.d(TAG, "errorCode: " + errorCode + "\nreasonPrase: " + reasonPhrase
				+ "\ntag: " + tag);
	}

	@Override
	public void ordersUpdated(ArrayList<Order> ordersList) {
	}

	/**
	 * The dialog does not block. The OK handler finds the saved entry by indexOf on the slot 1
	 * object, which relies on GeoData equality, and writes the typed name into that entry.
	 */
	public String onCreateDialogAddFav() {
		final Dialog dialog = new Dialog(getActivity(),
				R.style.Base_Theme_AppCompat_Dialog);
		dialog.setContentView(R.layout.dialog_add_fav);
		final EditText field = (EditText) dialog.getWindow().findViewById(
				R.id.add_fav_field);
		Button ok = (Button) dialog.getWindow().findViewById(R.id.add_fav_ok);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog does not wait: the destination was saved with the empty name at
				// once, and the name typed here replaces it.
				ArrayList<GeoData> favList = AppDelegate.loadFavorites();
				GeoData destination = fragmentHolder.getCurrentOrder().getRoute().get(1);
				destination.setFavoritesName(field.getText().toString());
				favList.set(favList.indexOf(destination), destination);
				AppDelegate.saveFavorites(favList);
				dialog.dismiss();
			}
		});
		dialog.show();
		// This is the field's text at the moment the dialog is shown, not what the user types
		// later.
		return field.getText().toString();
	}

	/**
	 * Short toast whose text is centered by setGravityCenter.
	 */
	public void showToast(int resId) {
		Toast popUp = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
		setGravityCenter(popUp).show();
	}

	/**
	 * Centers the toast's text if the platform message TextView is found; otherwise the toast is
	 * returned unchanged.
	 */
	private Toast setGravityCenter(Toast toast) {
		TextView v = (TextView) toast.getView()
				.findViewById(android.R.id.message);
		if (v != null)
			v.setGravity(Gravity.CENTER);
		return toast;
	}

	/**
	 * Each of the four rows dials its own fixed number through call and then closes the dialog;
	 * cancel only closes it.
	 */
	private void callTaxiDialog() {
		final Dialog dialog = new Dialog(getActivity(),
				R.style.Base_Theme_AppCompat_Dialog);
		dialog.setContentView(R.layout.dialog_call_operator);
		LinearLayout callMTS = (LinearLayout) dialog.getWindow().findViewById(R.id.call_mts);
		LinearLayout callKievStar = (LinearLayout) dialog.getWindow().findViewById(R.id.call_kievstar);
		LinearLayout callLife = (LinearLayout) dialog.getWindow().findViewById(R.id.call_life);
		LinearLayout callcallback = (LinearLayout) dialog.getWindow().findViewById(R.id.call_callback);
		Button cancel = (Button) dialog.getWindow().findViewById(R.id.call_order_cancel);

		callMTS.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				call("tel:0955550100");
				dialog.dismiss();
			}
		});
		callKievStar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				call("tel:0975550100");
				dialog.dismiss();
			}
		});
		callLife.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				call("tel:0935550100");
				dialog.dismiss();
			}
		});
		callcallback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				call("tel:5550");
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * ACTION_CALL dials at once instead of opening the dialer. A missing handler or a refused
	 * permission is logged, not shown to the user.
	 */
	private void call(String finalUrl) {
		try {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(finalUrl));
			getActivity().startActivity(intent);
		} catch (ActivityNotFoundException | SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the given text in a simple dialog that closes on OK.
	 */
	private void onCreateInfoDialog(String text) {
		final Dialog dialog = new Dialog(getActivity(), R.style.Base_Theme_AppCompat_Dialog);
		dialog.setContentView(R.layout.info_dialog);
		Button ok = (Button) dialog.getWindow().findViewById(R.id.info_dialog_ok);
		TextView textView = (TextView) dialog.getWindow().findViewById(R.id.dialog_info_tv);
		textView.setText(text);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
