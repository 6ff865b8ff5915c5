/*
 * Searches streets and addresses as the user types. An edit with at least two non-space
 * characters, made while online, sends a geodata search through ServerCommunicator, and the answer
 * comes back to this fragment through receiveResponse or receiveError. A good answer is parsed by
 * JsonWorker and replaces the list's contents. Tapping an entry hands it to the host activity,
 * which must implement ApplicationInterface and also supplies the toolbar, drawer and title. The
 * keyboard opens on creation and closes on focus loss, on scrolling and on pause.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.Adapter.GeoDataAdapter;
import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.GeoObject;
import com.LanriTra.Models.GeoStreet;
import com.LanriTra.R;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.ServerCommunicator;
import com.LanriTra.Tools.ServerErrorProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchStreet extends Fragment implements ApiCommunicatorReceiver
{
    /**
     * Query parameters shared by every search request. limit is put once in setListeners and q is
     * overwritten on each qualifying edit, so each request carries the latest text with the same
     * limit.
     */
    private Map<String, String> paramValues = new HashMap<>();

    private EditText streetSearchField;
    private ListView streetsList;
    private GeoDataAdapter adapter;
    private ProgressBar progressbar;
    private ApplicationInterface fragmentHolder;
    private static final String TAG = ".FragmentSearchStreet";
    /**
     * Sent as the limit parameter; it is a string because paramValues holds only strings.
     */
    private static final String MAX_RESULTS_FOREACH_CATEGORY = "15";


    /**
     * A host without ApplicationInterface fails here with a ClassCastException naming the
     * activity, rather than later at its first callback.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            fragmentHolder = (ApplicationInterface) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement ApplicationInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_search_street, container, false);

        // Keeps this instance across configuration changes, so fields such as paramValues survive
        // a rotation even though the view is rebuilt.
        setRetainInstance(true);

        findViews(view);
        setListeners();

        // The list starts empty and is filled only by receiveResponse.
        adapter = new GeoDataAdapter(getActivity(), new ArrayList<GeoData>());
        streetsList.setAdapter(adapter);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Focuses the field and forces the soft keyboard open so typing can start at once; the
        // null check covers a missing input service.
        streetSearchField.requestFocus();

        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null)
        {
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        fragmentHolder.setToolBarArrow(true);
        fragmentHolder.setDrawerSwipe(false);
        return view;
    }

    private void findViews(View view)
    {
        streetSearchField = (EditText) view.findViewById(R.id.search_street_field);
        streetsList = (ListView) view.findViewById(R.id.search_street_list);
        progressbar = (ProgressBar) view.findViewById(R.id.streets_search_progressbar);
        streetSearchField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus) hideKeyboard();
            }
        });
    }

    private void setListeners()
    {

        paramValues.put("limit", MAX_RESULTS_FOREACH_CATEGORY);

        streetSearchField.addTextChangedListener(new TextWatcher()
        {
            String streetName;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Offline edits send nothing and leave the list as it is.
                if (ServerCommunicator.isOnlineCheck())
                {
                    streetName = s.toString().trim();

                    // Needs at least two characters after trimming. " a " becomes "a" and is
                    // skipped, while "ab " becomes "ab" and is sent. Each qualifying keystroke
                    // starts a new request.
                    if (streetName.length() > 1)
                    {
                        paramValues.put("q", streetName);
                        // The progress bar is hidden when the answer or the error arrives.
                        ServerCommunicator.searchGeoData(FragmentSearchStreet.this, paramValues);
                        progressbar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        streetsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // Only two subtypes lead anywhere: a GeoObject goes straight to the host's address
                // search, and a GeoStreet opens house selection. Any other GeoData is ignored.
                GeoData geoData = (GeoData) adapter.getItem(position);

                if (geoData instanceof GeoObject)
                {
                    fragmentHolder.onAddressSearch(geoData);
                }
                else if (geoData instanceof GeoStreet)
                {
                    fragmentHolder.showSelectHouseFragment((GeoStreet) geoData);
                }
            }
        });

        streetsList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Any change of scroll state, including the start of a drag, hides the keyboard so
                // it does not cover the results.
                hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
    }

    @Override
    public void receiveResponse(String response, String tag)
    {
        // Responses with any other tag are ignored, and the progress bar is left as it is.
        if (ServerCommunicator.getGeodataSearchTag().equals(tag))
        {
            try
            {
                JSONObject jsonGeoData = new JSONObject(response);

                ArrayList<GeoData> streets = JsonWorker.getGeoData(jsonGeoData);

                // Replaces the whole data set rather than appending, then scrolls back to the top
                // so the new first matches are visible.
                adapter.setDataSet(streets);
                adapter.notifyDataSetChanged();

                streetsList.smoothScrollToPosition(0);

                progressbar.setVisibility(View.GONE);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error parsing server response with GeoData list");
                e.printStackTrace();
                progressbar.setVisibility(View.GONE);
                showToast(R.string._server_error);
            }
        }
    }

    @Override
    public void receiveError(int errorCode, String reasonPhrase, String tag)
    {
        progressbar.setVisibility(View.GONE);
        // The reason phrase is split at the first colon only, and the text after it is parsed for
        // a server error code. ServerErrorProcessor gets the first chance to handle that code, and
        // the toast appears only when it reports the error as not handled.
        String[] parts = reasonPhrase.split(":", 2);

        try
        {
            int serverErrorCode = JsonWorker.getErrorCode(parts[1]);
            boolean isCaught = ServerErrorProcessor.processError(serverErrorCode, tag);

            if (!isCaught) showToast(R.string._server_error);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            showToast(R.string._server_error);
        }
    }

    private void showToast(int resId)
    {
        Toast popUp = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        setGravityCenter(popUp).show();
    }

    /**
     * Centres the text in the toast's message view when one is found; otherwise the toast is
     * returned unchanged.
     */
    @SuppressWarnings("deprecation")
    private Toast setGravityCenter(Toast toast)
    {
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        if (v != null) v.setGravity(Gravity.CENTER);

        return toast;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Closes the keyboard when leaving the screen so it is not left open over the next one.
        hideKeyboard();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        fragmentHolder.setTitle(getResources().getString(R.string._search_street));
    }

    private void hideKeyboard()
    {
        // When no view has focus, getCurrentFocus returns null; the resulting NullPointerException
        // is swallowed, so the call does nothing.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try
        {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        catch (NullPointerException ignored) {}
    }
}
