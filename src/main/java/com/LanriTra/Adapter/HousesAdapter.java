/*
 * Shows house numbers in a list view and narrows them by what the user types. The constructor
 * sorts the houses and keeps the full sorted list as the source for every filter pass. The Filter
 * builds the matching subset on a worker thread, then on the UI thread swaps it into the displayed
 * list and notifies the view.
 */
package com.LanriTra.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.LanriTra.Models.House;
import com.LanriTra.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Адаптер списка домов с фильтрацией по номеру дома
 */
public class HousesAdapter extends BaseAdapter implements Filterable {

    /**
     * The list currently displayed. The filter replaces it with each result.
     */
    private ArrayList<House> houses;
    /**
     * The full list that every filter pass searches. It is never replaced, so clearing the query
     * brings back every house.
     */
    private ArrayList<House> allHouses;
    private LayoutInflater inflater;
    private Context context;

    public HousesAdapter(Context context, ArrayList<House> houses) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.houses = houses;
        // Sorts the caller's list in place with the alphanumeric comparator, so the caller's list
        // is reordered too. Both fields then point at this one sorted list.
        Collections.sort(this.houses, new House.AlphanumComparator());
        this.allHouses = houses;
    }

    @Override
    public int getCount() {
        return houses.size();
    }

    @Override
    public Object getItem(int position) {
        return houses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        View row;
        House house = (House) getItem(position);
        if (convertView == null) {
            row = inflater.inflate(R.layout.item_house, parent, false);
            holder = new Holder();
            holder.houseNumber = (TextView) row.findViewById(R.id.house_item_name);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (Holder) row.getTag();
        }
        holder.houseNumber.setText(house.getHouseNumber());
        return row;
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter object. All of them read allHouses and write houses.
        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<House> filteredResult = getFilteredResults(constraint);
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredResult;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so the displayed list is replaced only there, followed at
                // once by a refresh.
                houses = (ArrayList<House>) results.values;
                notifyDataSetChanged();
            }

            private ArrayList<House> getFilteredResults(CharSequence constraint) {
                ArrayList<House> result = new ArrayList<>();
                // A null or all-whitespace query returns the full list object itself. Otherwise
                // the match is a case-insensitive substring test on the untrimmed query. For
                // example, "1a" matches house numbers "11A" and "1a/2", while " 1" matches only
                // numbers that contain a space before a 1.
                if (constraint != null && constraint.toString().trim().length() > 0) {
                    String filterQuery = constraint.toString().toLowerCase();
                    for (House house : allHouses) {
                        if (house.getHouseNumber().toLowerCase().contains(filterQuery)) {
                            result.add(house);
                        }
                    }
                } else {
                    result = allHouses;
                }
                return result;
            }
        };

        return filter;
    }

    private class Holder {
        TextView houseNumber;
    }
}
