/*
 * Offers shortcuts for choosing an address: a text search, the current location, saved home and
 * work addresses, and the full favourites list. Every choice is passed to the hosting activity
 * through ApplicationInterface, with setFavNumeric called with -3, -2 or -1 depending on the
 * button. For the current location, it takes the better of the last GPS and network fixes and
 * sends its coordinates to the server. The response is parsed into GeoData items, and the one
 * nearest in straight-line distance goes to onAddressSearch. While shown, it turns on the toolbar
 * arrow, turns off the drawer swipe and sets the screen title on every resume.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.ApplicationActivity;
import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.GeoData;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.ServerCommunicator;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFavHistory extends Fragment implements ApiCommunicatorReceiver {
    private CardView addressButton;
    private CardView myLocationButton;
    private RelativeLayout workLine;
    private RelativeLayout homeLine;
    private RelativeLayout allFavorites;

    private TextView workField;
    private TextView homeField;
    private String workAddress;
    private String homeAddress;

    /**
     * Set by the my-location click before the coordinate request, and read again in
     * selectNearestFromArray when the response arrives.
     */
    private Location mylocation;

    /**
     * Assigned in onAttach and used for every navigation and toolbar call.
     */
    ApplicationInterface fragmentHolder;

    private static final String TAG = "FragmentFavHistory";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not ApplicationActivity fails here with a ClassCastException whose
            // message is the activity's description.
            fragmentHolder = (ApplicationActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fav_history, container, false);
        // Keeps this instance across configuration changes, so fields such as mylocation survive
        // while the views are rebuilt here.
        setRetainInstance(true);

        findViews(view);
        clickListener();
        getAddresses();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        fragmentHolder.setToolBarArrow(true);
        fragmentHolder.setDrawerSwipe(false);

        return view;
    }

    private void findViews(View view) {
        addressButton = (CardView) view.findViewById(R.id.fav_history_address);
        myLocationButton = (CardView) view.findViewById(R.id.fav_history_mylocation);
        workLine = (RelativeLayout) view.findViewById(R.id.fav_history_work_line);
        homeLine = (RelativeLayout) view.findViewById(R.id.fav_history_home_line);
        workField = (TextView) view.findViewById(R.id.fav_history_work_address);
        homeField = (TextView) view.findViewById(R.id.fav_history_home_address);
        allFavorites = (RelativeLayout) view.findViewById(R.id.fav_history_fav_history_line);
    }

    private void clickListener() {
        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.openSearchStreet();
            }
        });
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mylocation = getBestLocation();
                // -3 is passed whether or not a location is found.
                fragmentHolder.setFavNumeric(-3);
                if (mylocation != null) {
                    Map<String, String> paramValues = new HashMap<>();
                    paramValues.put("lat", String.valueOf(mylocation.getLatitude()));
                    paramValues.put("lng", String.valueOf(mylocation.getLongitude()));
                    // The result comes back to receiveResponse under the coordinates-search tag.
                    ServerCommunicator.searchGeoDataByCoordinates(FragmentFavHistory.this, paramValues);
                }
                else
                    showToast(R.string._no_location_defined);

            }
        });
        allFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fragmentHolder.openAllFavorites();
            }
        });

        // With a saved home address, the search runs before setFavNumeric; without one,
        // setFavNumeric runs first and null is passed as the address.
        homeLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppDelegate.loadHomeAddress() != null) {
                    fragmentHolder.onAddressSearch(AppDelegate.loadHomeAddress());
                    fragmentHolder.setFavNumeric(-2);
                } else{
                    fragmentHolder.setFavNumeric(-2);
                    fragmentHolder.onAddressSearch(null);
                }
            }
        });

        // Same pattern as the home line, using -1 and the saved work address.
        workLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(AppDelegate.loadWorkAddress() != null) {
                    fragmentHolder.onAddressSearch(AppDelegate.loadWorkAddress());
                    fragmentHolder.setFavNumeric(-1);
                }else{
                    fragmentHolder.setFavNumeric(-1);
                    fragmentHolder.onAddressSearch(null);
                }
            }
        });
    }

    /**
     * Fills a field only when its address has been saved; otherwise the layout's own text stays.
     */
    public void getAddresses() {
        if (AppDelegate.loadHomeAddress() != null) {
            homeField.setText(AppDelegate.loadHomeAddress().getCanonicalName());
        }
        if (AppDelegate.loadWorkAddress() != null) {
            workField.setText(AppDelegate.loadWorkAddress().getCanonicalName());
        }
    }


    /**
     * For example, a GPS fix 5 s old and a network fix 10 s old are both stale, and GPS is newer,
     * so GPS wins. A GPS fix 5 s old against a network fix 0.5 s old gives the network fix.
     */
    private Location getBestLocation() {
        Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
        Location networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);
        // if we have only one location available, the choice is easy
        if (gpslocation == null) {
            return networkLocation;
        }
        if (networkLocation == null) {
            return gpslocation;
        }

        // A fix older than one second before now counts as stale.
        long old = System.currentTimeMillis() - 1000;
        boolean gpsIsOld = gpslocation.getTime() < old;
        boolean networkIsOld = networkLocation.getTime() < old;

        // a fresh GPS fix wins; a stale one only if the network fix is stale and older
        if (!gpsIsOld) {
            return gpslocation;
        } else if (networkIsOld && gpslocation.getTime() > networkLocation.getTime()) {
            return gpslocation;
        } else {
            return networkLocation;
        }
    }

    /**
     * Returns null when the provider is disabled, when the manager rejects the provider name
     * (logged), or when it has no last-known fix.
     */
    private Location getLocationByProvider(String provider) {
        Location location = null;
        LocationManager locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            if (locationManager.isProviderEnabled(provider)) {
                location = locationManager.getLastKnownLocation(provider);
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Cannot acces Provider " + provider);
        }
        return location;
    }

    private void selectNearestFromArray(ArrayList<GeoData> geoDatas) {
        // The provider names are left empty; these Location objects exist only for distanceTo, and
        // destLoc is reused for each candidate.
        Location geoLoc = new Location("");
        Location destLoc = new Location("");
        // Starting at the largest float means the first candidate always becomes the nearest.
        Float distance = Float.MAX_VALUE;
        GeoData nearest = null;
        geoLoc.setLatitude(mylocation.getLatitude());
        geoLoc.setLongitude(mylocation.getLongitude());
        for (GeoData geoData : geoDatas) {
            LatLng latlng = geoData.getLanLng();
            destLoc.setLatitude(latlng.latitude);
            destLoc.setLongitude(latlng.longitude);
            // Strict less-than keeps the earlier entry on ties; distances are in metres. An empty
            // list leaves nearest null and shows the "no nearest objects" toast.
            if (geoLoc.distanceTo(destLoc) < distance) {
                nearest = geoData;
                distance = geoLoc.distanceTo(destLoc);
            }
        }
        if (nearest != null) {
            fragmentHolder.onAddressSearch(nearest);
        } else
            showToast(R.string._no_nearest_objects);

    }

    @Override
    public void receiveResponse(String response, String tag) {
        // A response that does not parse is only printed, and no toast is shown.
        if (ServerCommunicator.getCoordinatesSearchTag().equals(tag)) {
            try {
                JSONObject jsonData = new JSONObject(response);
                ArrayList<GeoData> geoDatas = JsonWorker.getGeoData(jsonData);
                selectNearestFromArray(geoDatas);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void receiveError(int errorCode, String reasonPhrase, String tag) {

    }

    public void showToast(int resId) {
        Toast popUp = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        setGravityCenter(popUp).show();
    }

    private Toast setGravityCenter(Toast toast) {
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        if (v != null) v.setGravity(Gravity.CENTER);
        return toast;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is restored whenever this screen is shown again.
        fragmentHolder.setTitle(getResources().getString(R.string._history_favorites_lower));
    }
}
