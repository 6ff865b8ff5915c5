/*
 * Stores orders as rows of a SQLite table and reads them back, with every column name taken from
 * DBHelper. fillContentValues and getOrderFromCursor mirror each other: booleans are stored as 1
 * or 0, numbers as they are, and the route as a JSON array string built and parsed by JsonWorker.
 * Create and update share fillContentValues and differ only in that create also writes the order
 * id. The read methods pass each row through getOrderFromCursor, and getAllOrders limits the rows
 * to the current user's phone number when a user exists.
 */
package com.LanriTra.Dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.Order;
import com.LanriTra.Models.User;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.DBHelper;
import com.LanriTra.Tools.JsonWorker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Класс для записи/чтения заказов
 */
public class OrderDao {
	
	private static final String TAG = "OrderDao";

	/**
	 * Handle supplied by the caller and used for every query. This class never opens or closes it.
	 */
	private SQLiteDatabase db;

	public OrderDao(SQLiteDatabase db) {
		this.db = db;
	}
	
	/**
	 * The order id goes only into inserts. If the route fails to serialize, a JSONException stops
	 * the insert and only a log entry remains.
	 */
	public void createOrder(Order order) {
		ContentValues cv = new ContentValues();
		try {
			cv.put(DBHelper.getOrderId(), order.getOrderId());
            fillContentValues(cv, order);
            db.insert(DBHelper.getOrderTableName(), null, cv);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to create Order in DB");
			e.printStackTrace();
		}
    }
	
	public void updateOrder(Order order) {
		ContentValues cv = new ContentValues();
		try {
			fillContentValues(cv, order);
            // Matches rows by order id and rewrites every other column. If no row has the id,
            // nothing changes. The id column itself is never rewritten, because fillContentValues
            // does not include it.
            db.update(DBHelper.getOrderTableName(), cv, DBHelper.getOrderId() + " = ?", new String[]{order.getOrderId()});
		} catch (JSONException e) {
			Log.e(TAG, "Failed to update Order in DB");
			e.printStackTrace();
		}
	}
	
	public Order getOrderById(String orderId) {
		Order result = null;
		Cursor c = db.query(DBHelper.getOrderTableName(), null, DBHelper.getOrderId() + " = ?", new String[]{orderId}, null, null, null);
		// Returns null when no row has the id. If several rows share it, only the first is read.
		if (c != null && c.moveToFirst()) {
			result = getOrderFromCursor(c);
		}
		if (c != null) c.close();
		return result;
	}

	public ArrayList<Order> getAllOrders() {
		ArrayList<Order> orders = new ArrayList<Order>();
		User currentUser = AppDelegate.getInstance().getCurrentUser();
		Cursor c;
		if (currentUser != null){
			String userPhone = currentUser.getPhoneNumber();
			// Keeps only the last 10 characters of the phone number, and the query then matches
			// any stored phone ending in them. For example, a 12-character number with a
			// two-character prefix still matches a row stored with a different prefix but the same
			// last 10 characters. The user's phone must not be null.
			if (userPhone.length() > 10)
				userPhone = userPhone.substring(userPhone.length()-10);
			// Rows are sorted by the required-time column, ascending.
			c = db.query(DBHelper.getOrderTableName(), null, DBHelper.getOrderUserPhone() + " LIKE ?", new String[]{"%" + userPhone }, null, null, DBHelper.getOrderRequiredTime() );
		} else {
			// Without a current user, every stored order is returned.
			c = db.query(DBHelper.getOrderTableName(), null, null, null, null, null, DBHelper.getOrderRequiredTime() );
		}
		// Reads every row from the first to the last. An empty result gives an empty list, never
		// null.
		if (c != null && c.moveToFirst()) {
			boolean hasNext = true;
			while(hasNext) {
				orders.add(getOrderFromCursor(c));
				hasNext = c.moveToNext();
			}
		}
		if (c != null) c.close();
		return orders;
	}
	
	/**
	 * Removes every row with this id. An unknown id removes nothing.
	 */
	public void deleteOrder(String orderId) {
		db.delete(DBHelper.getOrderTableName() , DBHelper.getOrderId() + " = ?", new String[]{orderId});
	}
	
	/**
	 * Parses the stored route text as a JSON array and converts it through JsonWorker. Text that
	 * is not a JSON array throws a JSONException to the caller.
	 */
	private ArrayList<GeoData> getRouteFromDb(Cursor c) throws JSONException {
		String stringRoute = c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderRoute()));
		JSONArray jsonRoute = new JSONArray(stringRoute);
		return JsonWorker.getRouteFromJsonArray(jsonRoute);
	}
	
	/**
	 * Each getColumnIndexOrThrow fails if its column is missing from the table. A nonzero integer
	 * reads as true, which mirrors the 1 or 0 written by fillContentValues.
	 */
	private Order getOrderFromCursor(Cursor c) {
		Order order = new Order();
		order.setAnimal(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsAnimal())) != 0);
		order.setBaggage(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsBaggage())) != 0);
		order.setConditioner(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsConditioner())) != 0);
		order.setCourierDelivery(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsCourierDelivery())) != 0);
		order.setDiscountTrip(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsDiscountTrip())) != 0);
		order.setMinibus(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsMinibus())) != 0);
		order.setIsArchive(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsArchive())) != 0);
		order.setIsDriver(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsDriver())) != 0);
		order.setPremium(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsPremium())) != 0);
		order.setReceipt(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsReceipt())) != 0);
		order.setReservation(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsReservation())) != 0);
		order.setRouteUndefined(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsRouteUndefined())) != 0);
		order.setStandart(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsStandart())) != 0);
		order.setTerminal(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsTerminal())) != 0);
		order.setWagon(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderIsWagon())) != 0);
		order.setAddCost(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderAddCost())));
		order.setCloseReason(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderCloseReason())));
		order.setFindCarTimeout(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderFindCarTimeout())));
		order.setFindCarDelay(c.getInt(c.getColumnIndexOrThrow(DBHelper.getOrderFindCarDelay())));
    	order.setCreatedTime(c.getLong(c.getColumnIndexOrThrow(DBHelper.getOrderCreatedTime())));
    	try {
    		order.setRoute(getRouteFromDb(c));
    	} catch (JSONException e){
    		Log.e(TAG, "Could not read route from DB. Setting empty route");
    		e.printStackTrace();
    		// An unreadable route becomes a list of six null slots, so code that writes route
    		// slots by index still finds six to fill. The list is attached before its slots are
    		// added, and the order sees them because it holds the same list.
    		ArrayList<GeoData> route = new ArrayList<GeoData>();
        	order.setRoute(route);
        	route.add(0, null);
        	route.add(1, null);
        	route.add(2, null);
        	route.add(3, null);
        	route.add(4, null);
        	route.add(5, null);
    	}
    	order.setCancelReasonComment(c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderCancelReasonComment())));
    	order.setComment(c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderComment())));
    	order.setCurrency(c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderCurrency())));
    	order.setDriverPhone(c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderDriverPhone())));
    	order.setExecutionStatus(c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderExecutionStatus())));
    	order.setOrderCarInfo(c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderCarInfo())));
    	order.setOrderCost(c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderCost())));
    	// The order id is read back from its own column, which only createOrder writes.
    	order.setOrderId(c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderId())));
    	order.setPickUpTime(c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderPickUpTime())));
    	order.setRequired_time(c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderRequiredTime())));
    	order.setRouteAddressEntrance(c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderRouteAddressEntrance())));
    	order.setUserPhone(c.getString(c.getColumnIndexOrThrow(DBHelper.getOrderUserPhone())));
		
		return order;
	}
	
	/**
	 * Writes every column except the order id. Any column added here must also be read in
	 * getOrderFromCursor, or it will be lost on reload.
	 */
	private void fillContentValues(ContentValues cv, Order order) throws JSONException {
		cv.put(DBHelper.getOrderIsAnimal(), order.isAnimal() ? 1 : 0);
		cv.put(DBHelper.getOrderIsBaggage(), order.isBaggage() ? 1 : 0);
		cv.put(DBHelper.getOrderIsConditioner(), order.isConditioner() ? 1 : 0);
		cv.put(DBHelper.getOrderIsCourierDelivery(), order.isCourierDelivery() ? 1 : 0);
		cv.put(DBHelper.getOrderIsDiscountTrip(), order.isDiscountTrip() ? 1 : 0);
		cv.put(DBHelper.getOrderIsMinibus(), order.isMinibus() ? 1 : 0);
		cv.put(DBHelper.getOrderIsArchive(), order.isArchive() ? 1 : 0);
		cv.put(DBHelper.getOrderIsDriver(), order.isDriver() ? 1 : 0);
		cv.put(DBHelper.getOrderIsPremium(), order.isPremium() ? 1 : 0);
		cv.put(DBHelper.getOrderIsReceipt(), order.isReceipt() ? 1 : 0);
		cv.put(DBHelper.getOrderIsReservation(), order.isReservation() ? 1 : 0);
		cv.put(DBHelper.getOrderIsRouteUndefined(), order.isRouteUndefined() ? 1 : 0);
		cv.put(DBHelper.getOrderIsStandart(), order.isStandart() ? 1 : 0);
		cv.put(DBHelper.getOrderIsTerminal(), order.isTerminal() ? 1 : 0);
		cv.put(DBHelper.getOrderIsWagon(), order.isWagon() ? 1 : 0);
		cv.put(DBHelper.getOrderAddCost(), order.getAddCost());
		cv.put(DBHelper.getOrderCloseReason(), order.getCloseReason());
		cv.put(DBHelper.getOrderFindCarTimeout(), order.getFindCarTimeout());
		cv.put(DBHelper.getOrderFindCarDelay(), order.getFindCarDelay());
		cv.put(DBHelper.getOrderCreatedTime(), order.getCreatedTime());
		// The only step that can throw a JSONException. When it does, the caller skips its insert
		// or update.
		cv.put(DBHelper.getOrderRoute(), JsonWorker.getRouteAsJson(order.getRoute()).toString());
		cv.put(DBHelper.getOrderCancelReasonComment(), order.getCancelReasonComment());
		cv.put(DBHelper.getOrderComment(), order.getComment());
		cv.put(DBHelper.getOrderCurrency(), order.getCurrency());
		cv.put(DBHelper.getOrderDriverPhone(), order.getDriverPhone());
		cv.put(DBHelper.getOrderExecutionStatus(), order.getExecutionStatus());
		cv.put(DBHelper.getOrderCarInfo(), order.getOrderCarInfo());
		cv.put(DBHelper.getOrderCost(), order.getOrderCost());
		cv.put(DBHelper.getOrderPickUpTime(), order.getPickUpTime());
		cv.put(DBHelper.getOrderRequiredTime(), order.getRequired_time());
		cv.put(DBHelper.getOrderRouteAddressEntrance(), order.getRouteAddressEntrance());
		cv.put(DBHelper.getOrderUserPhone(), order.getUserPhone());
	}
}
