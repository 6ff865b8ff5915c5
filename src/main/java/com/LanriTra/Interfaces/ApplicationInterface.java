/*
 * Contract the main application activity offers its fragments: navigation and back-stack handling,
 * toolbar and drawer control, shared counters, the current and pending orders, a car-search
 * countdown timer and the device location. Fragments share state such as the current order through
 * these getters and setters on the host. The interface only declares the methods, so the rules for
 * state and call order belong to the implementing activity.
 */
package com.LanriTra.Interfaces;

import android.app.Fragment;
import android.location.Location;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;

import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.GeoStreet;
import com.LanriTra.Models.Order;

import java.util.ArrayList;

public interface ApplicationInterface {

	public void removeFromStack(Fragment f);
	public int getFragmentStackSize();
	public void onCurrentOrderClick();
	public void onOrderTaxiClick();
	public void onAdditionalOptionRedirect();
	public void onLogoutClick();
	public void onFavHistoryClick();
    public void openSearchStreet();
    public void openAllFavorites();
    public void showSelectHouseFragment(GeoStreet street);
	public void onAddressSearch(GeoData address);
    public Toolbar getToolBar();
	public void onBackPressed();
	public void setDrawerSwipe(boolean flag);
    public void setToolBarArrow(boolean flag);
	public void setTitle(String title);
	public void setFieldNumeric(int numeric);
	public int getFieldNumeric();
	public void setFavNumeric(int favNumeric);
	public int getFavNumeric();
	public CountDownTimer getCarFindDemon();
	public void setCurrentOrder(Order order);
	public Order getCurrentOrder();
	public void reloadCurrentFragment();
	public void setDrawerItem(int item);
    public void setPendingOrders(ArrayList<Order> pendingOrders);
    public ArrayList<Order> getPendingOrders();
	public void setDurationCount(int count);
	public int getDurationCount();
	public void initToolBarClock();
	public void getCurrentRouteCount();
	public Location getLocation();
}
