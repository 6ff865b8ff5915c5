/*
 * Binds saved favorite places to expandable rows. A tap on a row shows its buttons: change opens
 * an address search for that place, and order taxi inserts the place into the current order's
 * route before starting the order flow. All navigation and order state live behind the
 * ApplicationInterface passed in, so the adapter only reads and sets values on it in the order the
 * buttons need.
 */
package com.LanriTra.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.GeoData;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;

import java.util.ArrayList;

/**
 * Each row shows a favorite's optional name above its address.
 */
public class FavoritesAdapter extends BaseAdapter {

    private ArrayList<GeoData> favorites;
    private final LayoutInflater inflater;
    private final Context context;
    private ApplicationInterface fragmentHolder;


    public FavoritesAdapter(Context context, ArrayList<GeoData> favorites, ApplicationInterface fragmentHolder) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.favorites = favorites;
        this.fragmentHolder = fragmentHolder;

    }

    private static class Holder{
        ImageView arrow;
        TextView favoritesAddress;
        TextView favoritesName;
        Button change;
        Button orderTaxi;
        RelativeLayout buttons;
    }

    @Override
    public int getCount() {
        return favorites.size();
    }

    @Override
    public Object getItem(int i) {
        return favorites.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        View itemView;
        final Holder holder;
        final GeoData geoData = (GeoData) getItem(position);

        if (rowView == null){
            itemView = inflater.inflate(R.layout.item_favorites, parent, false);
            holder = new Holder();
            holder.favoritesAddress = (TextView) itemView.findViewById(R.id.favorites_item_address);
            holder.favoritesName = (TextView) itemView.findViewById(R.id.favorites_item_name);
            holder.change = (Button) itemView.findViewById(R.id.favorites_item_change);
            holder.orderTaxi = (Button) itemView.findViewById(R.id.favorites_item_order_taxi);
            holder.buttons = (RelativeLayout) itemView.findViewById(R.id.favorites_item_button_line);
            holder.arrow = (ImageView) itemView.findViewById(R.id.favorites_item_arrow);

            itemView.setTag(holder);
        }else {
            itemView = rowView;
            holder = (Holder) itemView.getTag();
        }

        // The default background is set on every bind because a recycled row may still have the
        // selected color from an earlier tap.
        itemView.setBackgroundColor(context.getResources().getColor(R.color.background_blue));

        // An empty favorite name hides the name line and pushes the address down by 30 px; a
        // recycled row gets both back for a name.
        if (!geoData.getFavoritesName().equals("")){
            holder.favoritesName.setText(geoData.getFavoritesName());
            holder.favoritesName.setVisibility(View.VISIBLE);
            holder.favoritesAddress.setPadding(0,0,0,0);
        } else {
            holder.favoritesName.setVisibility(View.GONE);
            holder.favoritesAddress.setPadding(0,30,0,0);
        }

        holder.favoritesAddress.setText(geoData.getName());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button line's visibility is the toggle state: hidden means expand and
                // select, shown means collapse and restore the default background.
                if (holder.buttons.getVisibility() == View.GONE){
                    holder.buttons.setVisibility(View.VISIBLE);
                    itemView.setMinimumHeight(10);
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.background_selected));
                    holder.arrow.setSelected(true);
                } else {
                    holder.buttons.setVisibility(View.GONE);
                    itemView.setMinimumHeight(10);
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.background_blue));
                    holder.arrow.setSelected(false);
                }
            }
        });

        holder.change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favorite's position is stored only when saved favorites load as a non-null
                // list; the address search opens either way.
                ArrayList<GeoData> favorites = AppDelegate.loadFavorites();
                if (favorites != null) {
                    fragmentHolder.setFavNumeric(position);
                }
                fragmentHolder.onAddressSearch(geoData);
            }
        });

        holder.orderTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With fewer than two fragments on the stack, the duration counter is raised by
                // one before ordering.
                if (fragmentHolder.getFragmentStackSize() < 2){
                    fragmentHolder.setDurationCount(fragmentHolder.getDurationCount() + 1);

                }
                // A field index of -1 triggers getCurrentRouteCount before the index is read again
                // below.
                if (fragmentHolder.getFieldNumeric() == -1) {
                    fragmentHolder.getCurrentRouteCount();
                }

                // The route must have at least five slots for get(4). The favorite is written into
                // the route at the current field index only while slot 4 is empty; otherwise the
                // route is left unchanged and the order flow still starts.
                if (fragmentHolder.getCurrentOrder().getRoute().get(4) == null){
                    fragmentHolder.getCurrentOrder().getRoute().set(fragmentHolder.getFieldNumeric(), geoData);
                }
                fragmentHolder.onOrderTaxiClick();
            }
        });


        return itemView;
    }

    /**
     * Only swaps the list reference; callers need notifyDataSetChanged for the rows to redraw.
     */
    public void setDataSet(ArrayList<GeoData> favorites) {
        this.favorites = favorites;
    }
}
