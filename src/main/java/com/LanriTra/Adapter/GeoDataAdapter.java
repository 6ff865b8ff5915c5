/*
 * Shows each GeoData of a list as one row, built from the platform's single-text list item. The
 * list handed to the constructor or to setDataSet is the one read on every call, so rows follow
 * that list. getView fills the text of the row from the item's getName.
 */
package com.LanriTra.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.LanriTra.Models.GeoData;

import java.util.ArrayList;

/**
 * Rows of the street search: the name of each street or object found.
 */
public class GeoDataAdapter extends BaseAdapter {

    /**
     * The list is held as it is passed in; getCount and getItem read it live, so a null list makes
     * them throw.
     */
    private ArrayList<GeoData> geoData;
    private LayoutInflater inflater;

    public GeoDataAdapter(Context context, ArrayList<GeoData> geoData) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.geoData = geoData;
    }

    /**
     * Only replaces the list; the rows change on the next count or getView pass of the list view.
     */
    public void setDataSet(ArrayList<GeoData> geoData) {
        this.geoData = geoData;
    }

    @Override
    public int getCount() {
        return geoData.size();
    }

    @Override
    public Object getItem(int position) {
        return geoData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        View row;
        // A recycled row already carries its Holder as tag, so the TextView lookup runs once per
        // inflated row, not once per bind.
        if (convertView == null) {
            row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            holder = new Holder();
            holder.name = (TextView) row.findViewById(android.R.id.text1);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (Holder) row.getTag();
        }
        holder.name.setText(((GeoData) getItem(position)).getName());
        return row;
    }

    private class Holder {
        TextView name;
    }
}
