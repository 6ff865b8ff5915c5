/*
 * Lets the user pick one house of a street and passes the result on. newInstance stores the
 * street; onAttach takes the host activity as the ApplicationInterface; onCreateView lists the
 * street's original houses and filters them as the user types. A tap replaces the street's houses
 * with a one-house list and hands the street to the host's onAddressSearch. The view also turns
 * the toolbar into a back arrow and stops the drawer from being swiped open.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.LanriTra.Adapter.HousesAdapter;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.GeoStreet;
import com.LanriTra.Models.House;
import com.LanriTra.R;

import java.util.ArrayList;

/**
 * House choice for a street found by the street search. The chosen house goes back to the host
 * as the street narrowed to that house.
 */
public class FragmentSelectHouse extends Fragment {

    private GeoStreet street;
    private HousesAdapter adapter;
    private ApplicationInterface fragmentHolder;

    /**
     * The street is set on the field directly, so it must be given here before the view is
     * created; onCreateView reads it with no null check.
     */
    public static FragmentSelectHouse newInstance(GeoStreet street) {
        FragmentSelectHouse fragment = new FragmentSelectHouse();
        fragment.street = street;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that isn't an ApplicationInterface fails at attach time with a message naming the
        // activity.
        try {
            fragmentHolder = (ApplicationInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ApplicationInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_house, container, false);
        EditText houseField = (EditText) view.findViewById(R.id.select_house_field);
        ListView housesList = (ListView) view.findViewById(R.id.select_house_list);

        // The list always starts from getOriginHouses, so the houses a former pick left in the
        // street don't narrow the choice.
        adapter = new HousesAdapter(getActivity(), street.getOriginHouses());
        housesList.setAdapter(adapter);

        houseField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the field, reruns the adapter's filter with the
                // whole current text.
                adapter.getFilter().filter(s);
            }
        });

        housesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The pick replaces the street's houses, so the street object given to newInstance
                // is changed in place before the host receives it.
                ArrayList<House> chosen = new ArrayList<>();
                chosen.add((House) adapter.getItem(position));
                street.setHouses(chosen);
                fragmentHolder.onAddressSearch(street);
            }
        });

        fragmentHolder.setToolBarArrow(true);
        fragmentHolder.setDrawerSwipe(false);
        return view;
    }
}
