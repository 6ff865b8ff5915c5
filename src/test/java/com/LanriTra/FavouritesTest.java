/*
 * Exercises the favourites screen end to end: the home and work slots, adding, moving, renaming
 * and deleting list entries, and starring an address from the order screen. pick() taps the map
 * and waits until the address screen holds new selected data. add() chains the add button, pick
 * and the naming dialog through name(), and favourite() reads one row of the list. The steps share
 * one test because later ones rely on entries that earlier ones stored.
 */
package com.LanriTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.LanriTra.Fragments.FragmentAddressSearch;
import com.LanriTra.Fragments.FragmentFavoritesAddress;
import com.LanriTra.Fragments.FragmentOrderTaxi;
import com.LanriTra.Models.GeoData;
import com.LanriTra.Tools.AppDelegate;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 20: home and work addresses, the favourites list and the star on the order screen. */
public class FavouritesTest extends LoggedInTest {

    /** Picks the address at this point on the address screen's map. */
    static void pick(ApplicationActivity activity, double lat, double lng) throws Exception {
        FragmentAddressSearch search = (FragmentAddressSearch) top(activity);
        // Compared by reference, so it is done once the fragment holds a new GeoData object, even
        // for the same place.
        GeoData before = search.getSelectedData();
        tapMap(activity, lat, lng);
        waitFor(() -> search.getSelectedData() != before);
    }

    /** Names the address in the dialog that saving a favourite opens. */
    static void name(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.add_fav_field)).setText(name);
        dialog.findViewById(R.id.add_fav_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds the address at this point to the list under the name. */
    static void add(ApplicationActivity activity, double lat, double lng, String name) throws Exception {
        click(activity, R.id.favorites_address_button_add);
        pick(activity, lat, lng);
        click(activity, R.id.address_search_ok_button);
        name(name);
    }

    static View favourite(ApplicationActivity activity, int position) {
        // Counts laid-out children, so it matches the list index only while the list is
        // unscrolled.
        return ((ListView) activity.findViewById(R.id.favorites_listview)).getChildAt(position);
    }

    @Test
    public void favourites() throws Exception {
        login();
        ApplicationActivity activity = open();
        drawer(activity, 2);
        // The work slot is still empty, so ordering a taxi to it only shows address_not_specified.
        click(activity, R.id.favorites_work_text_line);
        click(activity, R.id.favorites_work_order_taxi);
        waitForToast(R.string.address_not_specified);

        add(activity, 50.4505, 30.5243, "Office");
        waitForToast(R.string._success_fav_added);
        // Same point as Office, so the save is refused as a duplicate whatever its name.
        add(activity, 50.4505, 30.5243, "Again");
        waitForToast(R.string._already_exist_fav);
        drawer(activity, 2);
        add(activity, 50.452, 30.515, "Gym");
        assertEquals("Office", text(favourite(activity, 0), R.id.favorites_item_name));
        assertEquals("вулиця Хрещатик", text(favourite(activity, 0), R.id.favorites_item_address));
        assertEquals("Gym", text(favourite(activity, 1), R.id.favorites_item_name));
        // The row is clicked before its change button is pressed.
        favourite(activity, 0).performClick();
        favourite(activity, 0).findViewById(R.id.favorites_item_change).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Moves Office to a new point while keeping its name; the stored canonical name checked
        // below shows the move.
        pick(activity, 50.4458, 30.512);
        click(activity, R.id.address_search_ok_button);
        name("Office");
        // Row 1 is Gym; deleting it from its address screen leaves Office as the only entry.
        favourite(activity, 1).findViewById(R.id.favorites_item_change).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.address_search_del_button);
        waitForToast(R.string._success_fav_deleted);
        assertEquals(1, AppDelegate.loadFavorites().size());
        assertEquals("Office", AppDelegate.loadFavorites().get(0).getFavoritesName());
        assertEquals("вулиця Богдана Хмельницького, 32", AppDelegate.loadFavorites().get(0).getCanonicalName());

        click(activity, R.id.favorites_work_change);
        pick(activity, 50.452, 30.515);
        click(activity, R.id.address_search_ok_button);
        assertEquals("вулиця Володимирська, 33", AppDelegate.loadWorkAddress().getCanonicalName());
        drawer(activity, 2);
        click(activity, R.id.favorites_home_change);
        pick(activity, 50.4505, 30.5243);
        click(activity, R.id.address_search_ok_button);
        assertEquals("вулиця Хрещатик, 22", AppDelegate.loadHomeAddress().getCanonicalName());
        // A second OK takes the home address to the order screen as the first destination.
        click(activity, R.id.address_search_ok_button);
        assertTrue(top(activity) instanceof FragmentOrderTaxi);
        assertEquals("вулиця Хрещатик, 22", text(activity, R.id.order_taxi_mydirection_field1));
        // The star next to the first destination saves it, and the naming dialog then stores it as
        // Home at list index 1, after Office.
        click(activity, R.id.order_taxi_fav_button1);
        waitForToast(R.string._success_fav_added);
        name("Home");
        assertEquals("вулиця Хрещатик, 22", AppDelegate.loadFavorites().get(1).getCanonicalName());
        assertEquals("Home", AppDelegate.loadFavorites().get(1).getFavoritesName());

        // a row that showed a favourite without a name shows the name of the next one bound to it
        ArrayList<GeoData> favourites = AppDelegate.loadFavorites();
        // Home gets an empty name; row 1's view is then rebound to position 0 and must show
        // Office's name again.
        favourites.get(1).setFavoritesName("");
        AppDelegate.saveFavorites(favourites);
        drawer(activity, 2);
        ListView list = (ListView) activity.findViewById(R.id.favorites_listview);
        View recycled = list.getAdapter().getView(0, favourite(activity, 1), list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.favorites_item_name).getVisibility());
        assertEquals("Office", text(recycled, R.id.favorites_item_name));

        drawer(activity, 2);
        // The home slot shows only the street, while the stored canonical name checked earlier
        // also has the house number.
        assertEquals("вулиця Хрещатик", text(activity, R.id.favorites_address_home_address));
        // Ordering a taxi to Office puts its moved address in the second destination field.
        favourite(activity, 0).findViewById(R.id.favorites_item_order_taxi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof FragmentOrderTaxi);
        assertEquals("вулиця Богдана Хмельницького, 32", text(activity, R.id.order_taxi_mydirection_field2));
        drawer(activity, 2);
        click(activity, R.id.favorites_home_change);
        // Deleting the home slot clears it and returns to the favourites screen, with the work
        // address left in place.
        click(activity, R.id.address_search_del_button);
        assertNull(AppDelegate.loadHomeAddress());
        assertTrue(top(activity) instanceof FragmentFavoritesAddress);
        assertEquals("вулиця Володимирська", text(activity, R.id.favorites_address_work_address));
    }
}
