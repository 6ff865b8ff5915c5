/*
 * Holds one taxi order's state as plain mutable fields: route points, cost, client and driver
 * contact data, a server status string and a numeric close reason. The setters for the
 * vehicle-class flags (standart, minibus, premium and wagon) keep at most one of them true, while
 * the other option flags are independent of each other. Identity rests on orderId alone, through
 * equals, hashCode and isEquals. clearFieldsOnRecreate wipes only the outcome fields, so the same
 * order object can be placed again.
 */
package com.LanriTra.Models;

import com.LanriTra.Tools.ConstantsHolder;

import java.util.ArrayList;

public class Order {

    private final static String TAG = "Order";

    /**
     * Values for executionStatus. That field is a free String, so nothing enforces these values
     * and any other server text also fits; compare them with equals.
     */
    public final static String WAITING_CAR_SEARCH = "WaitingCarSearch";
    public final static String SEARCHES_FOR_CAR = "SearchesForCar";
    public final static String CAR_FOUND = "CarFound";
    public final static String RUNNING = "Running";
    public final static String EXECUTED = "Executed";
    public final static String CANCELED = "Canceled";

    public boolean userInformaited;

    public boolean userInformaitedUpdatePrice;

    // additional flags
    private boolean standart = true;
    private boolean minibus;
    private boolean premium;
    private boolean wagon;
    private boolean animal;
    private boolean baggage;
    private boolean conditioner;
    private boolean receipt;
    private boolean terminal;
    private boolean reservation;
    private boolean courierDelivery;
    private boolean routeUndefined;
    private boolean isArchive;
    private boolean isDriver;


    /**
     * Codes for closeReason. -2 is both the initial value and the value clearFieldsOnRecreate
     * restores. setCloseReason accepts any int, so a number outside this list passes through
     * unchecked.
     */
    public static final int CLOSE_REASON_NO_DATA = -2;
    public static final int CLOSE_REASON_EXECUTING = -1;
    public static final int CLOSE_REASON_EXECUTED = 0;
    public static final int CLOSE_REASON_CLIENT_DECLINE = 1;
    public static final int CLOSE_REASON_DRIVER_DECLINE = 2;
    public static final int CLOSE_REASON_DISPETCHER_DECLINE = 3;
    public static final int CLOSE_REASON_NO_CAR = 4;
    public static final int CLOSE_REASON_CALCULATED = 5;
    public static final int CLOSE_REASON_CLIENT_CANCELED_BY_TARIF = 6;
    public static final int CLOSE_REASON_CLIENT_CANCELED_BY_TIME = 7;
    public static final int CLOSE_REASON_SOZ_EXECUTED = 8;
    public static final int CLOSE_REASON_SOZ_EXECUTED2 = 9;



    private int addCost;        // дополнительная сумма к заказу (чаевые)
    private int taxiColumnId;   // ссылка на колонку (id колонки в компании)
    private long createdTime;   // время создания заказа

    private int findCarTimeout; // Timeout when we are looking for a car

    private ArrayList<GeoData> route = new ArrayList<>();
    private boolean discountTrip;
    private int closeReason = CLOSE_REASON_NO_DATA; // Close reason
    private String cancelReasonComment = ""; // Canceling comment
    /**
     * String fields start as "" rather than null, so getters and toString give empty text for
     * unset values; the setters can still store null.
     */
    private String clientSubcard = "";
    private String comment = "";
    private String currency = "";
    private String driverPhone = "";
    private String executionStatus = "";
    private String orderCarInfo = "";
    private String orderCost = "";
    private String orderId = "";

    // Time when customer was picked up
    private String pickUpTime = "";

    private String required_time = "";
    private String routeAddressEntrance = "";
    private String userFullname = "";
    private String userPhone = "";

    private int findCarDelay;


    /**
     * Copies the column id from ConstantsHolder once, at creation, so a later change there does
     * not reach existing orders. The route gets six null slots so positions 0 to 5 exist and can
     * be filled with set(index, point) without an IndexOutOfBoundsException. Because of this,
     * size() is 6 even when no point is set, and emptiness must be checked slot by slot.
     */
    public Order(){
        this.taxiColumnId = ConstantsHolder.getCOLUMN_ID();
        route.add(0, null);
        route.add(1, null);
        route.add(2, null);
        route.add(3, null);
        route.add(4, null);
        route.add(5, null);
    }

    public boolean isStandart() {
        return standart;
    }

    /**
     * setStandart(true) clears minibus, premium and wagon. setStandart(false) changes nothing
     * else, so all four class flags can end up false.
     */
    public void setStandart(boolean standart) {
        this.standart = standart;
        if (this.standart) {
            this.minibus = false;
            this.premium = false;
            this.wagon = false;
        }
    }

    public boolean isAnimal() {
        return animal;
    }

    public void setAnimal(boolean animal) {
        this.animal = animal;
    }

    public boolean isBaggage() {
        return baggage;
    }

    public void setBaggage(boolean baggage) {
        this.baggage = baggage;
    }

    public boolean isConditioner() {
        return conditioner;
    }

    public void setConditioner(boolean conditioner) {
        this.conditioner = conditioner;
    }

    public boolean isCourierDelivery() {
        return courierDelivery;
    }

    public void setCourierDelivery(boolean courierDelivery) {
        this.courierDelivery = courierDelivery;
    }

    public boolean isMinibus() {
        return minibus;
    }

    /**
     * Same exclusion rule as setStandart. For example, setPremium(true) then setMinibus(true)
     * leaves only minibus true. A later setMinibus(false) does not bring standart back, so no
     * class is left selected.
     */
    public void setMinibus(boolean minibus) {
        this.minibus = minibus;
        if (this.minibus) {
            this.premium = false;
            this.wagon = false;
            this.standart = false;
        }
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Turning premium on clears the other three class flags; turning it off leaves them as they
     * are.
     */
    public void setPremium(boolean premium) {
        this.premium = premium;
        if (this.premium) {
            this.minibus = false;
            this.wagon = false;
            this.standart = false;
        }
    }

    public boolean isReceipt() {
        return receipt;
    }

    public void setReceipt(boolean receipt) {
        this.receipt = receipt;
    }

    public boolean isReservation() {
        return reservation;
    }

    public void setReservation(boolean reservation) {
        this.reservation = reservation;
    }

    public boolean isRouteUndefined() {
        return routeUndefined;
    }

    public void setRouteUndefined(boolean routeUndefined) {
        this.routeUndefined = routeUndefined;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public void setTerminal(boolean terminal) {
        this.terminal = terminal;
    }

    public boolean isWagon() {
        return wagon;
    }

    /**
     * Turning wagon on clears the other three class flags; turning it off leaves them as they are.
     */
    public void setWagon(boolean wagon) {
        this.wagon = wagon;
        if (this.wagon) {
            this.minibus = false;
            this.premium = false;
            this.standart = false;
        }
    }

    public int getAddCost() {
        return addCost;
    }

    public void setAddCost(int addCost) {
        this.addCost = addCost;
    }

    public int getTaxiColumnId() {
        return taxiColumnId;
    }

    public void setTaxiColumnId(int taxiColumnId) {
        this.taxiColumnId = taxiColumnId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Returns the live list, not a copy, so a caller's edits change this order directly.
     */
    public ArrayList<GeoData> getRoute() {
        return route;
    }

    /**
     * Stores the given reference as is, so the six-slot layout from the constructor is no longer
     * guaranteed afterwards.
     */
    public void setRoute(ArrayList<GeoData> route) {
        this.route = route;
    }

    public String getClientSubcard() {
        return clientSubcard;
    }

    public void setClientSubcard(String clientSubcard) {
        this.clientSubcard = clientSubcard;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOrderCost() {
        return orderCost;
    }

    public void setOrderCost(String orderCost) {
        this.orderCost = orderCost;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getRequired_time() {
        return required_time;
    }

    public void setRequired_time(String required_time) {
        this.required_time = required_time;
    }

    public String getRouteAddressEntrance() {
        return routeAddressEntrance;
    }

    public void setRouteAddressEntrance(String routeAddressEntrance) {
        this.routeAddressEntrance = routeAddressEntrance;
    }

    public String getUserFullname() {
        return userFullname;
    }

    public void setUserFullname(String userFullname) {
        this.userFullname = userFullname;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public boolean isDiscountTrip() {
        return discountTrip;
    }

    public void setDiscountTrip(boolean discountTrip) {
        this.discountTrip = discountTrip;
    }

    /**
     * True if any extra option is set. standart, reservation, routeUndefined, discountTrip and
     * isArchive do not count: an order with only reservation set gives false, while one with
     * premium set gives true.
     */
    public boolean isAnyOptions() {
        return animal || baggage || conditioner || courierDelivery ||
                minibus || premium || receipt || terminal || wagon || isDriver;
    }

    public int getFindCarTimeout() {
        return findCarTimeout;
    }

    public void setFindCarTimeout(int findCarTimeout) {
        this.findCarTimeout = findCarTimeout;
    }

    public int getFindCarDelay() {
        return findCarDelay;
    }

    public void setFindCarDelay(int findCarDelay) {
        this.findCarDelay = findCarDelay;
    }

    public String getOrderCarInfo() {
        return orderCarInfo;
    }

    public void setOrderCarInfo(String orderCarInfo) {
        this.orderCarInfo = orderCarInfo;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public boolean isArchive() {
        return isArchive;
    }

    public void setIsArchive(boolean isArchive) {
        this.isArchive = isArchive;
    }

    public int getCloseReason() {
        return closeReason;
    }

    public void setCloseReason(int closeReason) {
        this.closeReason = closeReason;
    }

    public String getCancelReasonComment() {
        return cancelReasonComment;
    }

    public void setCancelReasonComment(String cancelReasonComment) {
        this.cancelReasonComment = cancelReasonComment;
    }

    public String getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(String executionStatus) {
        this.executionStatus = executionStatus;
    }

    public String getPickUpTime() {
        return pickUpTime;
    }

    public void setPickUpTime(String pickUpTime) {
        this.pickUpTime = pickUpTime;
    }

    public boolean isDriver() {
        return isDriver;
    }

    public void setIsDriver(boolean isDriver) {
        this.isDriver = isDriver;
    }

    /**
     * Compares orderIds with String.equals. Unlike equals, it throws NullPointerException if order
     * is null or if this order's id is null.
     */
    public boolean isEquals(Order order){
        return this.getOrderId().equals(order.getOrderId());
    }

    /**
     * Two orders with the same orderId are equal whatever their other fields hold, so two fresh
     * orders with the default "" id are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Order)) return false;

        Order other = (Order) o;

        return orderId != null ? orderId.equals(other.orderId) : other.orderId == null;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only orderId. Since orderId is mutable, changing it while the
        // order sits in a HashSet or is a HashMap key makes the entry unreachable.
        return orderId != null ? orderId.hashCode() : 0;
    }


    @Override
    public String toString() {
        // Builds multi-line debug text from selected fields. The route is printed with
        // ArrayList.toString, so unset slots show as "null".
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("id: ").append(orderId);
        strBuilder.append("\nUser name: ").append(userFullname);
        strBuilder.append("\nUser phone: ").append(userPhone);
        strBuilder.append("\norder cost: ").append(orderCost);
        strBuilder.append("\ntips: ").append(addCost);
        strBuilder.append("\nRoute: ").append(route.toString());
        strBuilder.append("\nStatus: ").append(executionStatus);
        strBuilder.append("\ncloseReason: ").append(closeReason);
        return strBuilder.toString();
    }

    /**
     * Resets close reason to -2 and clears the cancel comment, driver phone, status and car info.
     * orderId, route, cost, client data, option flags and the userInformaited flags are kept.
     */
    public void clearFieldsOnRecreate() {
        closeReason = CLOSE_REASON_NO_DATA;
        cancelReasonComment = "";
        driverPhone = "";
        executionStatus = "";
        orderCarInfo = "";
    }


}
