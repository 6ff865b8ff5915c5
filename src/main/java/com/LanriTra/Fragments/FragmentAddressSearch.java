/*
 * Shows a map-based address picker that fills a street field, house number and optional entrance
 * from a selected GeoData, and then either passes the choice into the current order or saves it as
 * a favourite, home or work address. A selection comes from the holder activity, from newInstance,
 * or from a map tap: the tap records mapClickLocation and sends a coordinates search to
 * ServerCommunicator, and receiveResponse parses the reply and keeps the result nearest the tap.
 * Behaviour branches on two numbers read from the ApplicationInterface holder, getFavNumeric and
 * getFieldNumeric, so the holder must have set them before this view is created. The fields
 * selectedData and oldData are shared by the button handlers and onResume, which recomputes the
 * button labels and toolbar title from them.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.ApplicationActivity;
import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.GeoObject;
import com.LanriTra.Models.GeoStreet;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.ServerCommunicator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAddressSearch extends Fragment implements ApiCommunicatorReceiver {

    private static final String TAG = "FragmentAddresSearch";

    /**
     * Shared-preference keys that the delete button overwrites with an empty string to clear the
     * stored home or work address.
     */
    private static final String HOME_FIELD = "home";
    private static final String WORK_FIELD = "work";

    private TextView streetTextField;
    private TextView homeNumberField;
    private EditText entranceField;
    private Button ok;
    private Button delete;
    private RelativeLayout addreessField;
    private GoogleMap map;
    private LatLng mapClickLocation;
    private Animation fadeIn;
    private Animation fadeOut;
    private RelativeLayout progreesBar;
    private RelativeLayout favHistoryButton;
    private RelativeLayout homeField;
    private ImageView favButton;
    private MapView mapView;
    /**
     * Camera zoom used by centerMapOnLocation: 14 by default, replaced by the zoom integer
     * resource in onCreateView when getFieldNumeric is not 0, and set to 17 once the user taps the
     * map.
     */
    private float zoom = 14f;
    /**
     * Address shown and acted on; set before the view exists by newInstance, or later by
     * selectNearestFromArray, and set to null after it is stored as a favourite.
     */
    private GeoData selectedData;
    private Location myLocation;
    /**
     * Snapshot of selectedData used in the home and work flows; when it equals selectedData the OK
     * button proceeds to the order instead of asking to save again.
     */
    private GeoData oldData;

    ApplicationInterface fragmentHolder;

    /**
     * Stores the selection in a field rather than in arguments; onCreateView sets retain-instance,
     * so the same object and its selectedData are kept across configuration changes.
     */
    public static FragmentAddressSearch newInstance(GeoData selectedData) {
        FragmentAddressSearch fragment = new FragmentAddressSearch();
        fragment.setSelectedData(selectedData);
        return fragment;
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The holder must be ApplicationActivity; any other activity rethrows ClassCastException
        // with the activity's string as its message.
        try {
            fragmentHolder = (ApplicationActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address_search, container, false);
        fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_back);
        fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha);
        this.setRetainInstance(true);
        // A field number of 0 keeps the default zoom of 14; any other value takes the zoom
        // resource.
        if (fragmentHolder.getFieldNumeric() != 0) {
            zoom =getResources().getInteger(R.integer.zoom);
        }
        // In the home (-2) and work (-1) flows the initial selection is taken as already
        // confirmed, so a first OK press with unchanged data goes straight to the order.
        if (fragmentHolder.getFavNumeric() == -1 || fragmentHolder.getFavNumeric() == -2) {
            oldData = selectedData;
        }
        Log.d(TAG, "fragmentHolder.getFavNumeric(): " + fragmentHolder.getFavNumeric());
        // Views and the map must exist before clickListener, which attaches listeners to all of
        // them, including map.
        findViews(view);
        initMap(view, savedInstanceState);
        clickListener();
        setHasOptionsMenu(true);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        entranceField.setEnabled(false);

        fragmentHolder.setToolBarArrow(true);
        myLocation = fragmentHolder.getLocation();
        fragmentHolder.setDrawerSwipe(false);

        // With no selection yet, the fields stay empty and onResume centres the map on myLocation
        // instead.
        if (selectedData != null) {
            initViews();
        }

        return view;
    }

    /**
     * Fills the text fields from selectedData; a GeoObject shows only its name, while a GeoStreet
     * also shows its first house, so its house list must have at least one entry.
     */
    private void initViews() {
        if (selectedData instanceof GeoObject) {
            GeoObject geoObject = (GeoObject) selectedData;
            streetTextField.setText(geoObject.getName());
            homeNumberField.setText("");
        } else if (selectedData instanceof GeoStreet) {
            GeoStreet geoStreet = (GeoStreet) selectedData;
            streetTextField.setText(geoStreet.getName());
            homeNumberField.setText(String.format("%s: %s", getResources().getString(R.string._house), geoStreet.getHouses().get(0).getHouseNumber()));
            // The entrance can only be edited for a street when the field number is 0 or below;
            // the OK handler stores it only when the number is exactly 0.
            if (fragmentHolder.getFieldNumeric() <= 0) {
                entranceField.setEnabled(true);
            }
        }
    }

    private void initMap(View view, Bundle savedInstanceState) {
        try {
            mapView = (MapView) view.findViewById(R.id.mapview);
            // MapView needs its lifecycle calls forwarded; onCreate must come first, and onResume
            // is called here so the map draws at once.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();
            map = mapView.getMap();

            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.setMyLocationEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.setPadding(0, 0, 0, 0);

            // Initialises the maps library before CameraUpdateFactory is used for the default
            // camera at zoom 12.
            MapsInitializer.initialize(this.getActivity());
            LatLng defaultCenter = new LatLng(50.45, 30.52);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultCenter, 12));

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Animates to the target with north up and no tilt, at whatever zoom currently holds.
     */
    private void centerMapOnLocation(LatLng location) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(location)
                .zoom(zoom)
                .bearing(0)
                .tilt(0)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void clickListener() {
        addreessField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentHolder.openSearchStreet();
            }
        });
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng fromClickLatLng) {
                // Fades in the progress overlay, which receiveResponse fades out again when the
                // reply arrives.
                progreesBar.startAnimation(fadeIn);
                zoom = 17;
                Map<String, String> paramValues = new HashMap<>();
                // Kept so selectNearestFromArray can measure distances from this exact tap point.
                mapClickLocation = fromClickLatLng;
                paramValues.put("lat", String.valueOf(fromClickLatLng.latitude));
                paramValues.put("lng", String.valueOf(fromClickLatLng.longitude));
                ServerCommunicator.searchGeoDataByCoordinates(FragmentAddressSearch.this, paramValues);
            }
        });
        // Returning true consumes marker taps, so the map's default marker behaviour does not run.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A typed entrance is written to the current order only for a street selection and
                // field number 0; an empty entrance leaves the order's value untouched.
                if (selectedData != null && selectedData instanceof GeoStreet) {
                    if (fragmentHolder.getFieldNumeric() == 0) {
                        if (!entranceField.getText().toString().equals("")) {
                            fragmentHolder.getCurrentOrder().setRouteAddressEntrance(entranceField.getText().toString());
                        }
                    }
                }

                // A non-negative fav number indexes the favourites list, so the OK button opens
                // the naming dialog to save or replace that entry.
                if (fragmentHolder.getFavNumeric() >= 0) {
                    onCreateDialogAddFav();
                }

                if (fragmentHolder.getFavNumeric() == -2) { // Home
                    // First press with new or changed data records it in oldData and calls
                    // onResume, which then shows OK and hides delete; a second press with the same
                    // data writes it into the order's route and moves on to ordering. The home
                    // address is saved on every press with a selection.
                    if (selectedData != null) {
                        if (oldData != null) {
                            if (oldData.equals(selectedData)){
                                if (fragmentHolder.getFieldNumeric() == -1) {
                                    fragmentHolder.getCurrentRouteCount();
                                }
                                // The route slot at the current field number is overwritten only
                                // while the route's entry at index 4 is null.
                                if ((fragmentHolder.getCurrentOrder().getRoute().get(4)) == null) {
                                    fragmentHolder.getCurrentOrder().getRoute().set(fragmentHolder.getFieldNumeric(), selectedData);
                                }
                                if (selectedData != null) {
                                    fragmentHolder.setFavNumeric(-3);
                                }
                                fragmentHolder.onOrderTaxiClick();
                            } else {
                                oldData = selectedData;
                                onResume();
                            }
                        } else {
                            oldData = selectedData;
                            onResume();
                        }
                        AppDelegate.saveHomeAddress(selectedData);
                    }
                } else if (fragmentHolder.getFavNumeric() == -1) { // Work
                    if (selectedData != null) {
                        if (oldData != null) {
                            if (oldData.equals(selectedData)){
                                if (fragmentHolder.getFieldNumeric() == -1) {
                                    fragmentHolder.getCurrentRouteCount();
                                }
                                if ((fragmentHolder.getCurrentOrder().getRoute().get(4)) == null) {
                                    fragmentHolder.getCurrentOrder().getRoute().set(fragmentHolder.getFieldNumeric(), selectedData);
                                }
                                if (selectedData != null) {
                                    fragmentHolder.setFavNumeric(-3);
                                }
                                fragmentHolder.onOrderTaxiClick();
                            } else {
                                oldData = selectedData;
                                onResume();
                            }
                        } else {
                            oldData = selectedData;
                            onResume();
                        }
                        AppDelegate.saveWorkAddress(selectedData);
                    }
                } else if (fragmentHolder.getFavNumeric() == -3){
                    fragmentHolder.onBackPressed();
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the favourite at the current index; an index past the end is ignored, so
                // no toast is shown and the list is not re-saved.
                if (fragmentHolder.getFavNumeric() >= 0) {
                    ArrayList<GeoData> favList = AppDelegate.loadFavorites();
                    if (favList == null) {
                        favList = new ArrayList<>();
                    }
                    try {
                        // getFavNumeric returns an int, so this is remove by index, not by object.
                        favList.remove(fragmentHolder.getFavNumeric());
                        AppDelegate.saveFavorites(favList);
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string._success_fav_deleted),
                                Toast.LENGTH_SHORT).show();
                    } catch (IndexOutOfBoundsException ignore) {
                    }
                }
                if (fragmentHolder.getFavNumeric() == -2) {
                    AppDelegate.getSharedPreferences().edit().putString(HOME_FIELD, "").apply();
                }
                if (fragmentHolder.getFavNumeric() == -1) {
                    AppDelegate.getSharedPreferences().edit().putString(WORK_FIELD, "").apply();
                }
                // Resets the fav number to -3 only when something is selected, then returns to the
                // favourites list either way.
                if (selectedData != null) {
                    fragmentHolder.setFavNumeric(-3);
                }
                fragmentHolder.openAllFavorites();
            }
        });
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding at the end of the fade leaves the overlay invisible after each response.
                progreesBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        favHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentHolder.onFavHistoryClick();
            }
        });
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCreateDialogAddFav();
            }
        });
        homeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // House selection opens only for a street; for an object or no selection the tap
                // does nothing.
                if (selectedData instanceof GeoStreet) {
                    fragmentHolder.showSelectHouseFragment((GeoStreet) selectedData);
                }
            }
        });
    }

    /**
     * Asks for a name and stores selectedData in favourites under it; the duplicate check relies
     * on GeoData equality, and a matching entry only shows a toast.
     */
    public void onCreateDialogAddFav() {
        final Dialog dialog = new Dialog(getActivity(), R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_add_fav);
        @SuppressWarnings("ConstantConditions")
        final EditText field = (EditText) dialog.getWindow().findViewById(R.id.add_fav_field);
        @SuppressWarnings("ConstantConditions")
        Button ok = (Button) dialog.getWindow().findViewById(R.id.add_fav_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View view) {
                if (selectedData != null) {
                    ArrayList<GeoData> favList = AppDelegate.loadFavorites();
                    if (favList == null) {
                        favList = new ArrayList<>();
                    }
                    if (!favList.contains(selectedData)) {
                        selectedData.setFavoritesName(field.getText().toString());
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string._success_fav_added),
                                Toast.LENGTH_SHORT).show();

                        // An in-range index replaces that favourite; an index of -1, -2 or one
                        // past the end appends. With three favourites, index 1 replaces the second
                        // entry, while index 3 adds a fourth.
                        if (fragmentHolder.getFavNumeric() >= 0 && favList.size() > fragmentHolder.getFavNumeric()) {
                            favList.set(fragmentHolder.getFavNumeric(), selectedData);
                            // The selection is cleared after storing, and the holder's fav number
                            // is reset before the list screen opens.
                            selectedData = null;
                            fragmentHolder.setFavNumeric(-3);
                            fragmentHolder.openAllFavorites();
                        } else {
                            favList.add(selectedData);
                            fragmentHolder.setFavNumeric(-3);
                            selectedData = null;
                            fragmentHolder.openAllFavorites();
                        }
                        AppDelegate.saveFavorites(favList);
                    } else {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string._already_exist_fav),
                                Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                    // Reached only in the already-exists case, since both storing branches set -3;
                    // the reset and onResume refresh the labels.
                    if (fragmentHolder.getFavNumeric() != -3) {
                        fragmentHolder.setFavNumeric(-3);
                        onResume();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Looks up every view used elsewhere; the map itself is taken in initMap.
     */
    private void findViews(View rootView) {
        addreessField = (RelativeLayout) rootView.findViewById(R.id.address_search_line1);
        homeField = (RelativeLayout) rootView.findViewById(R.id.address_search_home_line);
        streetTextField = (TextView) rootView.findViewById(R.id.address_search_field);
        homeNumberField = (TextView) rootView.findViewById(R.id.address_search_home);
        ok = (Button) rootView.findViewById(R.id.address_search_ok_button);
        delete = (Button) rootView.findViewById(R.id.address_search_del_button);
        progreesBar = (RelativeLayout) rootView.findViewById(R.id.address_search_progressbar);
        favHistoryButton = (RelativeLayout) rootView.findViewById(R.id.address_search_line3);
        favButton = (ImageView) rootView.findViewById(R.id.address_search_fav);
        entranceField = (EditText) rootView.findViewById(R.id.address_search_porch);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is resumed before any marker or camera change is made in setupViews or
        // centerMapOnLocation.
        mapView.onResume();
        if (selectedData != null) {
            setupViews();
        } else if (myLocation != null) {
            centerMapOnLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
        }
        // Values of -2 and above, meaning home, work or a favourite index, show Save, Delete and
        // the editing title; -3 and below show OK and the address search title.
        if (fragmentHolder.getFavNumeric() >= -2) {
            ok.setText(getResources().getString(R.string._save));
            delete.setVisibility(View.VISIBLE);
            fragmentHolder.setTitle(getResources().getString(R.string._editing));
        } else {
            fragmentHolder.setTitle(getResources().getString(R.string._address_search));
            delete.setVisibility(View.GONE);
            ok.setText(getResources().getString(R.string._ok2));
        }
        ArrayList<GeoData> favList = AppDelegate.loadFavorites();
        if (favList == null) {
            favList = new ArrayList<>();
        }
        // A fav number equal to the list size points one past the last favourite, so the title
        // reads as a new address; with two favourites, index 2 matches.
        if (favList.size() == fragmentHolder.getFavNumeric()) {
            fragmentHolder.setTitle(getResources().getString(R.string._new_address));
        }
        // Runs last, so in the home and work flows it overrides the titles above: unchanged data
        // shows OK, changed data shows Save.
        if (oldData != null) {
            if (oldData.equals(selectedData)) {
                ok.setText(getResources().getString(R.string._ok2));
                delete.setVisibility(View.GONE);
                fragmentHolder.setTitle(getResources().getString(R.string._address_search));
            } else {
                ok.setText(getResources().getString(R.string._save));
                delete.setVisibility(View.VISIBLE);
                fragmentHolder.setTitle(getResources().getString(R.string._editing));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each map lifecycle call follows the fragment's own matching call.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Hides the keyboard when leaving so it does not stay open over the next screen.
        hideKeyboard();
    }

    public void setSelectedData(GeoData selectedData) {
        this.selectedData = selectedData;
    }

    @Override
    public void receiveResponse(String responce, String tag) {
        // Only coordinates-search replies are parsed; a JSON error is printed and leaves the
        // selection as it was.
        if (ServerCommunicator.getCoordinatesSearchTag().equals(tag)) {
            JSONObject jsonData;
            try {
                jsonData = new JSONObject(responce);
                ArrayList<GeoData> geoDatas = JsonWorker.getGeoData(jsonData);
                selectNearestFromArray(geoDatas);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The progress bar is faded out after every response, whatever its tag. fadeOut hides it
        // when the animation ends.
        progreesBar.startAnimation(fadeOut);
        // In the home and work flows the labels depend on whether the new selection equals
        // oldData, so they are recomputed.
        if (fragmentHolder.getFavNumeric() == -1 || fragmentHolder.getFavNumeric() == -2) {
            onResume();
        }
    }

    /**
     * Errors are ignored, so after a failed search the progress overlay is not faded out here.
     */
    @Override
    public void receiveError(int errorCode, String errorMessage, String tag) {
    }

    /**
     * select nearest object from current location clicked by user from geoData arrayList
     *
     * @param geoDatas ArrayList from server
     */
    private void selectNearestFromArray(ArrayList<GeoData> geoDatas) {
        // Keeps the result with the smallest straight-line distance in metres from the tap; the
        // strict comparison keeps the first of equal results, and an empty list leaves
        // nearestObject null and shows a toast.
        GeoData nearestObject = null;
        Float minDistance = Float.MAX_VALUE;
        // Both Location objects are reused; dataLocation is overwritten for each result.
        Location selectedLocation = new Location("");
        Location dataLocation = new Location("");
        selectedLocation.setLatitude(mapClickLocation.latitude);
        selectedLocation.setLongitude(mapClickLocation.longitude);
        for (GeoData geoData : geoDatas) {
            LatLng coordinates = geoData.getLanLng();
            dataLocation.setLatitude(coordinates.latitude);
            dataLocation.setLongitude(coordinates.longitude);
            if ((selectedLocation.distanceTo(dataLocation) < minDistance)) {
                nearestObject = geoData;
                minDistance = selectedLocation.distanceTo(dataLocation);
            }
        }
        if (nearestObject != null) {
            setSelectedData(nearestObject);
            setupViews();
        } else {
            showToast(R.string._no_nearest_objects);
        }
    }

    /**
     * The text fields are refreshed only while the fragment is visible, but the map is always
     * updated.
     */
    private void setupViews() {
        LatLng latLng = selectedData.getLanLng();
        if (isVisible()) {
            initViews();
        }
        // Clearing first leaves a single marker, at the current selection.
        map.clear();
        centerMapOnLocation(latLng);
        map.addMarker(new MarkerOptions()
                .position(latLng));
    }

    public GeoData getSelectedData() {
        return selectedData;
    }

    /**
     * A NullPointerException while building the toast is dropped, so a toast with no activity to
     * show in is skipped instead of crashing.
     */
    public void showToast(int messID) {
        try {
            Toast popUp = Toast.makeText(getActivity(), messID, Toast.LENGTH_SHORT);
            setGravityCenter(popUp).show();
        } catch (NullPointerException ignore) {
        }
    }

    /**
     * Centres the message text when the toast's message view is found; otherwise the toast is
     * returned unchanged.
     */
    private Toast setGravityCenter(Toast toast) {
        @SuppressWarnings("ConstantConditions")
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        if(v!=null) v.setGravity(Gravity.CENTER);
        return toast;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // With no focused view, getCurrentFocus returns null and the resulting exception is
            // dropped, leaving the keyboard as it is.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignore) {
        }
    }
}
