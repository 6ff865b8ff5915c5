/*
 * Defines and creates the local SQLite table that stores taxi orders, one row per order, and gives
 * SQLiteOpenHelper the database file name and schema version. The framework calls onCreate when
 * the file has no table yet and onUpgrade when the stored version is lower than the one given to
 * the constructor. Column names are kept in private constants and exposed by static getters, so
 * code that builds queries uses exactly the strings in the CREATE TABLE statement. Boolean order
 * options are integer columns, and most descriptive values, including cost and times, are text.
 */
package com.LanriTra.Tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Each constructor only forwards to SQLiteOpenHelper. The database file is opened lazily, when a
 * readable or writable database is first requested.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = ".DBHelper";

    /**
     * File name under the app's database directory; changing it starts a fresh, empty database.
     */
    private static final String DB_NAME = "TaxiOrders.db";
    /**
     * Raising this number makes the framework call onUpgrade on existing installs, which discards
     * every stored order.
     */
    private static final int DB_VERSION = 2;

    private static final String ORDER_TABLE_NAME = "order_table";
    private static final String ORDER_ID = "order_id";
    private static final String ORDER_IS_ANIMAL = "order_is_animal";
    private static final String ORDER_IS_BAGGAGE = "order_is_baggage";
    private static final String ORDER_IS_CONDITIONER = "order_is_conditioner";
    private static final String ORDER_IS_COURIER_DELIVERY = "order_is_courier_delivery";
    private static final String ORDER_IS_DISCOUNT_TRIP = "order_is_discount_trip";
    private static final String ORDER_IS_MINIBUS = "order_is_minibus";
    private static final String ORDER_IS_ARCHIVE = "order_is_archive";
    private static final String ORDER_IS_DRIVER = "order_is_driver";
    private static final String ORDER_IS_PREMIUM = "order_is_premium";
    private static final String ORDER_IS_RECEIPT = "order_is_receipt";
    private static final String ORDER_IS_RESERVATION = "order_is_reservation";
    private static final String ORDER_IS_ROUTE_UNDEFINED = "order_is_route_undefined";
    private static final String ORDER_IS_STANDART = "order_is_standart";
    private static final String ORDER_IS_TERMINAL = "order_is_terminal";
    private static final String ORDER_IS_WAGON = "order_is_wagon";
    private static final String ORDER_ADD_COST = "order_add_cost";
    private static final String ORDER_CLOSE_REASON = "order_close_reason";
    private static final String ORDER_FIND_CAR_TIMEOUT = "order_find_car_timeout";
    private static final String ORDER_FIND_CAR_DELAY = "order_find_car_delay";
    private static final String ORDER_CREATED_TIME = "order_created_time";
    private static final String ORDER_ROUTE = "order_route";
    private static final String ORDER_CANCEL_REASON_COMMENT = "order_cancel_reason_comment";
    private static final String ORDER_COMMENT = "order_comment";
    private static final String ORDER_CURRENCY = "order_currency";
    private static final String ORDER_DRIVER_PHONE = "order_driver_phone";
    private static final String ORDER_EXECUTION_STATUS = "order_execution_status";
    private static final String ORDER_CAR_INFO = "order_car_info";
    private static final String ORDER_COST = "order_cost";
    private static final String ORDER_PICK_UP_TIME = "order_pick_up_time";
    private static final String ORDER_REQUIRED_TIME = "order_required_time";
    private static final String ORDER_ROUTE_ADDRESS_ENTRANCE = "order_route_address_entrance";
    private static final String ORDER_USER_PHONE = "order_user_phone";

    /**
     * Takes the context from AppDelegate, so AppDelegate.create must have run first; otherwise the
     * helper receives a null context.
     */
    public DBHelper() {
        super(AppDelegate.getContext(), DB_NAME, null, DB_VERSION);
    }
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    /**
     * Lets the caller choose another file name and version. onUpgrade then runs whenever the
     * stored version is lower than this one.
     */
    public DBHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.d(TAG, "--- onCreate database ---");

        // order_id is a text primary key, so no two rows can share an id. The option flags are
        // integer columns, and created time is an integer column, matching the millisecond long
        // that AppDelegate stamps on new orders.
        String commandString = "CREATE TABLE " + getOrderTableName() + " (" +
                getOrderId() + " text primary key, " +
                getOrderIsAnimal() + " integer, " +
                getOrderIsBaggage() + " integer, " +
                getOrderIsConditioner() + " integer, " +
                getOrderIsCourierDelivery() + " integer, " +
                getOrderIsDiscountTrip() + " integer, " +
                getOrderIsMinibus() + " integer, " +
                getOrderIsArchive() + " integer, " +
                getOrderIsDriver() + " integer, " +
                getOrderIsPremium() + " integer, " +
                getOrderIsReceipt() + " integer, " +
                getOrderIsReservation() + " integer, " +
                getOrderIsRouteUndefined() + " integer, " +
                getOrderIsStandart() + " integer, " +
                getOrderIsTerminal() + " integer, " +
                getOrderIsWagon() + " integer, " +
                getOrderAddCost() + " integer, " +
                getOrderCloseReason() + " integer, " +
                getOrderFindCarTimeout() + " integer, " +
                getOrderFindCarDelay() + " integer, " +
                getOrderCreatedTime() + " integer, " +
                getOrderRoute() + " text, " +
                getOrderCancelReasonComment() + " text, " +
                getOrderComment() + " text, " +
                getOrderCurrency() + " text, " +
                getOrderDriverPhone() + " text, " +
                getOrderExecutionStatus() + " text, " +
                getOrderCarInfo() + " text, " +
                getOrderCost() + " text, " +
                getOrderPickUpTime() + " text, " +
                getOrderRequiredTime() + " text, " +
                getOrderRouteAddressEntrance() + " text, " +
                getOrderUserPhone() + " text);";

        // This statement builds only the order table; any new table would need its own statement
        // here and handling in onUpgrade.
        db.execSQL(commandString);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "--- onUpgrade database ---");
        // Drops the table without migrating rows, whatever oldVersion and newVersion are, then
        // rebuilds the current schema through onCreate. Every upgrade therefore ends with an empty
        // order table.
        db.execSQL("DROP TABLE IF EXISTS " + getOrderTableName() + ";");
        onCreate(db);
    }

    /**
     * The table and column name getters return the constants above. Change a name only in its
     * constant so the CREATE statement and all queries stay in step; an existing database keeps
     * the old name until DB_VERSION is raised.
     */
    public static String getOrderTableName() {
        return ORDER_TABLE_NAME;
    }
    public static String getOrderId() {
        return ORDER_ID;
    }
    public static String getOrderIsAnimal() {
        return ORDER_IS_ANIMAL;
    }
    public static String getOrderIsBaggage() {
        return ORDER_IS_BAGGAGE;
    }
    public static String getOrderIsConditioner() {
        return ORDER_IS_CONDITIONER;
    }
    public static String getOrderIsCourierDelivery() {
        return ORDER_IS_COURIER_DELIVERY;
    }
    public static String getOrderIsDiscountTrip() {
        return ORDER_IS_DISCOUNT_TRIP;
    }
    public static String getOrderIsMinibus() {
        return ORDER_IS_MINIBUS;
    }
    public static String getOrderIsArchive() {
        return ORDER_IS_ARCHIVE;
    }
    public static String getOrderIsDriver() {
        return ORDER_IS_DRIVER;
    }
    public static String getOrderIsPremium() {
        return ORDER_IS_PREMIUM;
    }
    public static String getOrderIsReceipt() {
        return ORDER_IS_RECEIPT;
    }
    public static String getOrderIsReservation() {
        return ORDER_IS_RESERVATION;
    }
    public static String getOrderIsRouteUndefined() {
        return ORDER_IS_ROUTE_UNDEFINED;
    }
    public static String getOrderIsTerminal() {
        return ORDER_IS_TERMINAL;
    }
    public static String getOrderIsWagon() {
        return ORDER_IS_WAGON;
    }
    public static String getOrderAddCost() {
        return ORDER_ADD_COST;
    }
    public static String getOrderCloseReason() {
        return ORDER_CLOSE_REASON;
    }
    public static String getOrderFindCarTimeout() {
        return ORDER_FIND_CAR_TIMEOUT;
    }
    public static String getOrderFindCarDelay() {
        return ORDER_FIND_CAR_DELAY;
    }
    public static String getOrderCreatedTime() {
        return ORDER_CREATED_TIME;
    }
    public static String getOrderRoute() {
        return ORDER_ROUTE;
    }
    public static String getOrderCancelReasonComment() {
        return ORDER_CANCEL_REASON_COMMENT;
    }
    public static String getOrderComment() {
        return ORDER_COMMENT;
    }
    public static String getOrderCurrency() {
        return ORDER_CURRENCY;
    }
    public static String getOrderDriverPhone() {
        return ORDER_DRIVER_PHONE;
    }
    public static String getOrderExecutionStatus() {
        return ORDER_EXECUTION_STATUS;
    }
    public static String getOrderCarInfo() {
        return ORDER_CAR_INFO;
    }
    public static String getOrderCost() {
        return ORDER_COST;
    }
    public static String getOrderPickUpTime() {
        return ORDER_PICK_UP_TIME;
    }
    public static String getOrderRequiredTime() {
        return ORDER_REQUIRED_TIME;
    }
    public static String getOrderRouteAddressEntrance() {
        return ORDER_ROUTE_ADDRESS_ENTRANCE;
    }
    public static String getOrderIsStandart() {
        return ORDER_IS_STANDART;
    }
    public static String getOrderUserPhone() {
        return ORDER_USER_PHONE;
    }

    /**
     * Exposes the version and file name that the first two constructors pass to SQLiteOpenHelper.
     */
    public static int getDbVersion() {
        return DB_VERSION;
    }
    public static String getDbName() {
        return DB_NAME;
    }
}
