/*
 * Lets the user pick a car class, extra services and a pickup time for the order held by the host
 * activity, and shows the order's price. onCreateView binds the views and copies the order's flags
 * into boolean fields and checkbox images through initViews. It then proposes a time about 15
 * minutes ahead, unless the order already has one. Each option click toggles its field, writes it
 * to the order and calls recalculateOrder, which asks ServerCommunicator for a cost that comes
 * back through receiveResponse. The date dialog, the time dialog and the nearest-time line write a
 * required time string to the order and rerun initViews, and OK can store the flags in
 * SharedPreferences as defaults for orders that have none.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.LanriTra.ApplicationActivity;
import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.Order;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.ServerCommunicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ApiCommunicatorReceiver so that the fragment can be passed to ServerCommunicator as
 * the receiver of the cost request.
 */
public class FragmentAdditionalOption extends Fragment implements ApiCommunicatorReceiver {
    private static final String TAG = ".FrAdditionalOption";
    /**
     * Added to the server's cost before it is displayed, whenever the driver option is on.
     */
    private static final int DRIVER_PRICE = 200;
    /**
     * The host activity seen through its interface; every read and write of the order goes through
     * its getCurrentOrder.
     */
    ApplicationInterface fragmentHolder;
    public Activity activity;
    /**
     * Each option has a row that takes clicks, a selector image whose selected state follows the
     * option, a checkbox image, and an info icon that opens a text dialog.
     */
    private RelativeLayout standartLine, wagonLine, microbusLine, premuimLine, airLine, loadLine, animalLine, deliveryLine, billLine, terminalLine, driverLine;
    private ImageView standartSelector, wagonSelector, microbusSelector, premiumSelector, airSelector, loadSelector, animalSelector, deliverySelector, billSelector, terminalSelector, driverSelector;
    private ImageView standartChechbox, wagonCheckbox, microbusCheckbox, premiumCheckbox, airCheckbox, loadCheckbox, animalCheckbox, deliveryCheckbox, billCheckbox, terminalCheckbox, driverCheckBox;
    private ImageView standartInfo, wagonInfo, microbusInfo, premiumInfo, airInfo, loadInfo, animalInfo, deliveryInfo, billInfo, terminalInfo, driverInfo;
    private ImageView rememberCheckbox;
    private RelativeLayout rememberLine, setTime, nearestTime, whenDriveLine;
    private TextView nearestTimeText;
    private TextView date, time, orderPrice;
    private Button okButton;

    /**
     * Mirror of the order's flags, kept in step with the checkbox images. The click handlers read
     * these to decide what to clear, and OK saves them. remember starts false with each new
     * fragment, so defaults are saved only when the user ticks it on this screen.
     */
    private boolean standart, wagon, microbus, premium, air, load, bill, delivery, animal, terminal, remember, driver;

    /**
     * Formats chosen times into the order's required time as year-month-day, a literal T, then
     * hours:minutes:seconds. The substring positions used elsewhere rely on this layout.
     */
    private SimpleDateFormat sdf;
    /**
     * Both pickers stay null until their dialog is first opened, and afterwards keep the last
     * dialog's picker. This lets one dialog's OK handler combine its own value with what was
     * chosen in the other dialog.
     */
    private DatePicker datePicker;
    /**
     * Set to the time the view was created and reset when the date dialog opens. It is the "now"
     * against which proposed and chosen times are measured.
     */
    private Calendar calendar;
    private TimePicker timePicker;
    /**
     * Preference keys for the remembered options. initViews reads and the OK handler writes the
     * same keys, so both must change together.
     */
    private static final String STANDART_KEY = "standart";
    private static final String WAGON_KEY = "wagon";
    private static final String MICROBUS_KEY = "microbus";
    private static final String PREMIUM_KEY = "premium";
    private static final String CONDITIONER_KEY = "conditioner";
    private static final String BAGGAGE_KEY = "baggage";
    private static final String ANIMAL_KEY = "animal";
    private static final String DELIVERY = "delivery";
    private static final String BILL_KEY = "bill";
    private static final String DRIVER_KEY = "driver";
    private static final String TERMINAL_KEY = "terminal";

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
        try {
            // The host must be an ApplicationActivity; any other activity makes attach fail with a
            // ClassCastException whose message is the activity's string form.
            fragmentHolder = (ApplicationActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_additional_option, container, false);
        // Views must be bound before initViews and clickListener use the fields.
        findViews(view);
        // initViews runs only when an order exists; otherwise the checkboxes keep their layout
        // state.
        if (fragmentHolder.getCurrentOrder() != null) {
            initViews();
        }
        clickListener();
        setHasOptionsMenu(true);
        // Lets the screen follow the device orientation, shows a back arrow in the toolbar and
        // blocks opening the drawer by swipe while this screen is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        fragmentHolder.setToolBarArrow(true);
        fragmentHolder.setDrawerSwipe(false);
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The proposal below is built from this moment rather than from the clock at each later
        // click.
        calendar = Calendar.getInstance();
        // A non-empty required time is shown as stored. The time is cut from the end of the
        // string: with the sdf layout the last eight characters are HH:mm:ss, and dropping the
        // last three leaves HH:mm. The date is rebuilt as day.month.year from fixed positions.
        if (fragmentHolder.getCurrentOrder().getRequired_time().length() != 0) {
            String requiredTime = fragmentHolder.getCurrentOrder().getRequired_time();
            time.setText(requiredTime.substring(requiredTime.length() - 8, requiredTime.length() - 3));
            Log.d(TAG, "1488 date: " + requiredTime);
            date.setText(requiredTime.substring(8, 10) + "." + requiredTime.substring(5, 7) + "." + requiredTime.substring(0, 4));
            date.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
            time.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
        } else {
            // An empty required time means no time has been chosen yet. The nearest-time label is
            // highlighted, and a time about 15 minutes ahead is shown without being written to the
            // order.
            nearestTimeText.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            // The day shown, moved on when the proposed time passes midnight; calendar stays.
            Calendar day = (Calendar) calendar.clone();

            // Adds 15 minutes. At 14:50, min is 50, so the hour becomes 15 and min becomes 50 - 45
            // = 5, giving 15:05. At 23:50 the hour wraps to 0 and the shown day moves forward. At
            // 14:20, min becomes 35.
            if (min >= 45) {
                if (hour >= 23) {
                    hour = 0;
                    day.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    hour = hour + 1;
                }
                min = min - 45;
            } else {
                min = min + 15;
            }
            if (min < 0) {
                min = 15 + min;
            }
            String tempMin;
            // Minutes and hours are zero-padded to two digits so the time text keeps the HH:mm
            // shape that the date dialog later parses by position.
            if (min < 10) {
                tempMin = 0 + "" + min;
            } else {
                tempMin = min + "";
            }
            String tempHour;
            if (hour < 10) {
                tempHour = 0 + "" + hour;
            } else {
                tempHour = hour + "";
            }
            String tempMonth;
            // Calendar months start at 0, so one is added before padding; the day of month is not
            // padded.
            if (day.get(Calendar.MONTH) + 1 < 10) {
                tempMonth = 0 + "" + (day.get(Calendar.MONTH) + 1);
            } else {
                tempMonth = (day.get(Calendar.MONTH) + 1) + "";
            }
            time.setText(tempHour + ":" + tempMin);
            date.setText(day.get(Calendar.DAY_OF_MONTH) + "." + tempMonth + "." + day.get(Calendar.YEAR));
        }
        return view;
    }

    /**
     * Reads the option flags from the current order into the fields and images, shows the price
     * and, if the order is a reservation, shows its date and time. When the order has no option
     * set, it first fills the order from the saved defaults, where only standart defaults to true.
     */
    private void initViews() {
        final Order order = fragmentHolder.getCurrentOrder();
        if (!order.isAnyOptions()) {
            SharedPreferences sharedPreferences = AppDelegate.getSharedPreferences();
            order.setStandart(sharedPreferences.getBoolean(STANDART_KEY, true));
            order.setWagon(sharedPreferences.getBoolean(WAGON_KEY, false));
            order.setMinibus(sharedPreferences.getBoolean(MICROBUS_KEY, false));
            order.setPremium(sharedPreferences.getBoolean(PREMIUM_KEY, false));
            order.setAnimal(sharedPreferences.getBoolean(ANIMAL_KEY, false));
            order.setBaggage(sharedPreferences.getBoolean(BAGGAGE_KEY, false));
            order.setReceipt(sharedPreferences.getBoolean(BILL_KEY, false));
            order.setConditioner(sharedPreferences.getBoolean(CONDITIONER_KEY, false));
            order.setCourierDelivery(sharedPreferences.getBoolean(DELIVERY, false));
            order.setIsDriver(sharedPreferences.getBoolean(DRIVER_KEY, false));
            order.setTerminal(sharedPreferences.getBoolean(TERMINAL_KEY, false));
        }

        // checkBoxSelector draws the opposite of what it is given, so passing the negated flag
        // draws the flag itself. For example, a true terminal passes false and gets the ticked
        // image.
        terminal = order.isTerminal();
        terminalSelector.setSelected(terminal);
        checkBoxSelector(terminalCheckbox, !terminal);
        standart = order.isStandart();
        standartSelector.setSelected(standart);
        checkBoxSelector(standartChechbox, !standart);
        wagon = order.isWagon();
        wagonSelector.setSelected(wagon);
        checkBoxSelector(wagonCheckbox, !wagon);
        microbus = order.isMinibus();
        microbusSelector.setSelected(microbus);
        checkBoxSelector(microbusCheckbox, !microbus);
        air = order.isConditioner();
        airSelector.setSelected(air);
        checkBoxSelector(airCheckbox, !air);

        premium = order.isPremium();
        premiumSelector.setSelected(premium);
        checkBoxSelector(premiumCheckbox, !premium);
        // Premium includes the conditioner. air is cleared in both the field and the order, its
        // checkbox turns gray, and its row stops taking clicks until another class is picked.
        if (premium) {
            airSelector.setSelected(!air);
            air = false;
            airCheckbox.setImageResource(R.drawable.checkbox_selected_gray);
            fragmentHolder.getCurrentOrder().setConditioner(air);
            airLine.setFocusable(false);
            airLine.setClickable(false);
        }
        load = order.isBaggage();
        loadSelector.setSelected(load);
        checkBoxSelector(loadCheckbox, !load);
        animal = order.isAnimal();
        animalSelector.setSelected(animal);
        checkBoxSelector(animalCheckbox, !animal);
        delivery = order.isCourierDelivery();
        deliverySelector.setSelected(delivery);
        checkBoxSelector(deliveryCheckbox, !delivery);
        bill = order.isReceipt();
        billSelector.setSelected(bill);
        checkBoxSelector(billCheckbox, !bill);

        driver = order.isDriver();
        driverSelector.setSelected(driver);
        checkBoxSelector(driverCheckBox, !driver);
        // Without the driver option, the server's cost is shown with the order's currency. With
        // it, the cost is parsed and DRIVER_PRICE is added, so a cost of 350 shows as 550. A cost
        // that is not a whole number shows 200 alone, labelled with the currency string resource.
        if (!fragmentHolder.getCurrentOrder().isDriver()) {
            orderPrice.setText(fragmentHolder.getCurrentOrder().getOrderCost() + " " + fragmentHolder.getCurrentOrder().getCurrency());
        } else {
            Integer price;
            try{price = Integer.valueOf(fragmentHolder.getCurrentOrder().getOrderCost()) + DRIVER_PRICE;
        } catch (NumberFormatException e){
    price = DRIVER_PRICE;
}
        orderPrice.setText(price+" "+getActivity().getResources().

                getString(R.string._currency));
    }
        // For a reservation, the nearest-time label is dimmed when a time is set and highlighted
        // when not.
        if(fragmentHolder.

    getCurrentOrder()

    .

    isReservation()

    )

    {
        if (fragmentHolder.getCurrentOrder().getRequired_time().length() != 0) {
            nearestTimeText.setTextColor(getActivity().getResources().getColor(R.color.white));
        } else {
            nearestTimeText.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
        }
        // Date and time are cut from the required time by position: characters 11 to 16 are HH:mm,
        // 8 to 10 the day, 5 to 7 the month and 0 to 4 the year. A string too short for these
        // positions leaves the texts as they were.
        try {
            String dateOrder = fragmentHolder.getCurrentOrder().getRequired_time();
            String timeOrder = dateOrder.substring(11, 16);
            date.setText(dateOrder.substring(8, 10) + "." + dateOrder.substring(5, 7) + "." + dateOrder.substring(0, 4));
            time.setText(timeOrder);
        }catch(
    StringIndexOutOfBoundsException e)

    {
    }
}
        }

/**
 * Shows a date picker dialog. On OK, the chosen day is combined with a time and, if later than
 * calendar, becomes the order's required time and marks the order as a reservation.
 */
public void onCreateDialogDate(){
final Dialog dialog=new Dialog(getActivity(), R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.date_dialog);
        datePicker=(DatePicker)dialog.getWindow().findViewById(R.id.datePicker);
        // The minimum date comes from calendar as it was before the reset below, so days before
        // the fragment opened cannot be picked.
        datePicker.setMinDate(calendar.getTimeInMillis());
final Button ok=(Button)dialog.getWindow().findViewById(R.id.datePicker_ok);
final Button cancel=(Button)dialog.getWindow().findViewById(R.id.datePicker_no);
        // calendar is moved to the current moment, which both dialogs' OK checks then compare
        // against.
        calendar=Calendar.getInstance();
    int year=calendar.get(Calendar.YEAR);
    int month=calendar.get(Calendar.MONTH);
    int day=calendar.get(Calendar.DAY_OF_MONTH);
        datePicker.updateDate(year,month,day);
        cancel.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        dialog.dismiss();
        }
        });
        ok.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
final Calendar selectedDate=Calendar.getInstance();
        String tempMonth;
        // getMonth is zero-based, so values of 9 and above are October or later and need no
        // leading zero.
        if(datePicker.getMonth()>=9)tempMonth=""+(datePicker.getMonth()+1);else tempMonth=0+""+(datePicker.getMonth()+1);


        // If the time dialog was opened earlier, its picker gives the hour and minute. Otherwise
        // the time text is parsed as HH:mm, with hours at characters 0 to 2 and minutes at 3 to 5.
        if (timePicker!=null)
        {
            selectedDate.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth(),timePicker.getCurrentHour(),timePicker.getCurrentMinute(),0);
        }
        else
            {
              String tempTime=time.getText().toString();
              selectedDate.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth(),Integer.valueOf(tempTime.substring(0,2)),Integer.valueOf(tempTime.substring(3,5)),0);
           }

        // Only a chosen date and time after calendar are accepted. Anything earlier leaves the
        // dialog open and the order unchanged.
        if((calendar).before(selectedDate)){
        dialog.dismiss();
    // The date text is written here, but initViews below rewrites both texts from the stored
    // required time.
    date.setText(datePicker.getDayOfMonth()+"."+tempMonth+"."+datePicker.getYear());

   fragmentHolder.getCurrentOrder().setReservation(true);
   fragmentHolder.getCurrentOrder().setRequired_time(sdf.format(selectedDate.getTime()));
   // Rerunning initViews redraws the options and, since the order is now a reservation, shows the
   // stored date and time; date and time are then highlighted as the chosen time.
   initViews();
   date.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
   time.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
        }
        }
        });
       dialog.show();
        }

/**
 * Shows a 24-hour time picker preset about 15 minutes past calendar. On OK the time is combined
 * with the chosen date, or with calendar's day, and stored as the date dialog does.
 */
public void onCreateDialogTime(){
final Dialog dialog=new Dialog(getActivity(),R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.date_dialog2);
        timePicker=(TimePicker)dialog.getWindow().findViewById(R.id.timePicker);
final Button ok=(Button)dialog.getWindow().findViewById(R.id.datePicker_ok);
final Button cancel=(Button)dialog.getWindow().findViewById(R.id.datePicker_no);
// The parts of calendar are copied into final locals because the anonymous OK handler can only use
// final locals. They also keep the day as it was when the dialog opened.
final int hour=calendar.get(Calendar.HOUR_OF_DAY);
final int min=calendar.get(Calendar.MINUTE);
final int year=calendar.get(Calendar.YEAR);
final  int month=calendar.get(Calendar.MONTH);
final int day=calendar.get(Calendar.DAY_OF_MONTH);
        int count=0;
        timePicker.setIs24HourView(true);
        // Proposes a time about 15 minutes ahead: 10:20 becomes 10:35 and 10:50 becomes 11:05.
        // count marks the late-evening case so the OK handler moves today forward one day when no
        // date was chosen.
        if(min>=45){
        if(hour>=23){
        count=1;
         }
        timePicker.setCurrentHour(hour+1);
        timePicker.setCurrentMinute(min-45);
        }else{
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(min+15);
        }
final int finalCount=count;
        cancel.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        dialog.dismiss();
        }
        });
        ok.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
final Calendar selectedDate=Calendar.getInstance();
        // datePicker is non-null only after the date dialog has been opened, and its day is the
        // one chosen. Otherwise the day is taken from calendar as captured when this dialog
        // opened, moved on past midnight.
        if(datePicker!=null){
        selectedDate.set(datePicker.getYear(),
        datePicker.getMonth(),
        datePicker.getDayOfMonth(),
        timePicker.getCurrentHour(),
        timePicker.getCurrentMinute(),0);
        }else{
        // Calendar.set under its default lenient mode rolls a day past the month's end into the
        // next month, so the last day plus one becomes the 1st.
        selectedDate.set(year,month,day+finalCount,timePicker.getCurrentHour(),timePicker.getCurrentMinute(),0);
        }
        // Compared against calendar as last reset by the date dialog or, if that dialog was never
        // opened, as captured when the view was created.
        if((calendar).before(selectedDate)){
        dialog.dismiss();
        fragmentHolder.getCurrentOrder().setReservation(true);
        fragmentHolder.getCurrentOrder().setRequired_time(sdf.format(selectedDate.getTime()));
        initViews();
        date.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
        time.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
        }
        }
        });
        dialog.show();
        }
/**
 * Attaches click handlers to every option row, the time controls, the remember row, OK and each
 * info icon. Every option handler ends with recalculateOrder so that the shown price follows the
 * selection.
 */
private void clickListener(){
        // Standard, wagon, minibus and premium are exclusive. Tapping an unselected class selects
        // it and clears whichever of the other three is set; tapping the selected class does
        // nothing.
        standartLine.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        if(standart==false){
        // The selector gets !standart because the field still holds the old value;
        // checkBoxSelector then returns the toggled value, which is true here.
        standartSelector.setSelected(!standart);
        standart=checkBoxSelector(standartChechbox,standart);
        if(microbus==true){
        microbus=false;
        checkBoxSelector(microbusCheckbox,!microbus);
        microbusSelector.setSelected(microbus);
        }
        if(premium==true){
        premium=false;
        checkBoxSelector(premiumCheckbox,!premium);
        premiumSelector.setSelected(premium);
        // Leaving premium frees the conditioner: passing true draws an empty checkbox and returns
        // false, and the row takes clicks again.
        air=checkBoxSelector(airCheckbox,true);
        airSelector.setSelected(air);
        airLine.setFocusable(true);
        airLine.setClickable(true);
        }
        if(wagon==true){
        wagon=false;
        checkBoxSelector(wagonCheckbox,wagon==false);
        wagonSelector.setSelected(wagon);
        }
        fragmentHolder.getCurrentOrder().setStandart(standart);
        recalculateOrder();
        }
        }
        });
        wagonLine.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        if(wagon==false){
        wagonSelector.setSelected(!wagon);
        wagon=checkBoxSelector(wagonCheckbox,wagon);
        if(microbus==true){
        microbus=false;
        checkBoxSelector(microbusCheckbox,!microbus);
        microbusSelector.setSelected(microbus);
        }
        if(premium==true){
        premium=false;
        checkBoxSelector(premiumCheckbox,!premium);
        premiumSelector.setSelected(premium);
        air=checkBoxSelector(airCheckbox,true);
        airSelector.setSelected(air);
        airLine.setFocusable(true);
        airLine.setClickable(true);
        }
        if(standart==true){
        standart=false;
        standartSelector.setSelected(standart);
        checkBoxSelector(standartChechbox,standart==false);
        standartSelector.setSelected(standart);
        }
        fragmentHolder.getCurrentOrder().setWagon(wagon);
        recalculateOrder();
        }
        }
        });
        microbusLine.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        if(microbus==false){
        microbusSelector.setSelected(!microbus);
        microbus=checkBoxSelector(microbusCheckbox,microbus);
        if(premium==true){
        premium=false;
        checkBoxSelector(premiumCheckbox,!premium);
        premiumSelector.setSelected(premium);
        air=checkBoxSelector(airCheckbox,true);
        airSelector.setSelected(air);
        airLine.setFocusable(true);
        airLine.setClickable(true);
        }
        if(wagon==true){
        wagon=false;
        checkBoxSelector(wagonCheckbox,!wagon);
        wagonSelector.setSelected(wagon);
        }
        if(standart==true){
        standart=false;
        checkBoxSelector(standartChechbox,standart==false);
        standartSelector.setSelected(standart);
        }
        fragmentHolder.getCurrentOrder().setMinibus(microbus);
        recalculateOrder();
        }
        }
        });
        // Selecting premium clears the other classes and then locks the conditioner off, as
        // initViews does.
        premuimLine.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        if(premium==false){
        premiumSelector.setSelected(!premium);
        premium=checkBoxSelector(premiumCheckbox,premium);
        if(wagon==true){
        wagon=false;
        checkBoxSelector(wagonCheckbox,!wagon);
        wagonSelector.setSelected(wagon);
        }
        if(microbus==true){
        microbus=false;
        checkBoxSelector(microbusCheckbox,!microbus);
        microbusSelector.setSelected(microbus);
        }
        if(standart==true){
        standart=false;
        checkBoxSelector(standartChechbox,!standart);
        standartSelector.setSelected(standart);
        }
        if(premium==true){
        air=false;
        airSelector.setSelected(!air);
        airCheckbox.setImageResource(R.drawable.checkbox_selected_gray);
        fragmentHolder.getCurrentOrder().setConditioner(air);
        airLine.setFocusable(false);
        airLine.setClickable(false);
        }
        fragmentHolder.getCurrentOrder().setPremium(premium);
        recalculateOrder();
        }
        }
        });
        // The extra options toggle freely. The selector gets the new value, checkBoxSelector flips
        // the field and the image, and the order and price follow.
        airLine.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        airSelector.setSelected(!air);
        air=checkBoxSelector(airCheckbox,air);
        fragmentHolder.getCurrentOrder().setConditioner(air);
        recalculateOrder();
        }
        });
        loadLine.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        loadSelector.setSelected(!load);
        load=checkBoxSelector(loadCheckbox,load);
        fragmentHolder.getCurrentOrder().setBaggage(load);
        recalculateOrder();
        }
        });
        animalLine.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        animalSelector.setSelected(!animal);
        animal=checkBoxSelector(animalCheckbox,animal);
        fragmentHolder.getCurrentOrder().setAnimal(animal);
        recalculateOrder();
        }
        });
        deliveryLine.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        deliverySelector.setSelected(!delivery);
        delivery=checkBoxSelector(deliveryCheckbox,delivery);
        fragmentHolder.getCurrentOrder().setCourierDelivery(delivery);
        recalculateOrder();
        }
        });
        billLine.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        billSelector.setSelected(!bill);
        bill=checkBoxSelector(billCheckbox,bill);
        fragmentHolder.getCurrentOrder().setReceipt(bill);
        recalculateOrder();
        }
        });
        driverLine.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        driverSelector.setSelected(!driver);
        driver=checkBoxSelector(driverCheckBox,driver);
        fragmentHolder.getCurrentOrder().setIsDriver(driver);
        recalculateOrder();
        }
        });
        terminalLine.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        terminalSelector.setSelected(!terminal);
        terminal=checkBoxSelector(terminalCheckbox,terminal);
        fragmentHolder.getCurrentOrder().setTerminal(terminal);
        recalculateOrder();
        }
        });
        // Sets the order to the proposed nearest time, computed from calendar with the same
        // 15-minute rule as onCreateView. count is 1 only when the proposal passes midnight, and
        // it moves the stored day forward by one.
        nearestTime.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
final Calendar selectedDate=Calendar.getInstance();
        int hour=calendar.get(Calendar.HOUR_OF_DAY);
        int min=calendar.get(Calendar.MINUTE);
        int count=0;

        if(min>=45){
        if(hour>=23){
        hour=0;
        count=1;
        }else{
        hour=hour+1;
        }
        min=min-45;
        }else{
        min=min+15;
        }
        if(min<0){
        min=15+min;
        }
        String tempMin;
        if(min<10){
        tempMin=0+""+min;
        }else{
        tempMin=min+"";
        }
        String tempHour;
        if(hour<10){
        tempHour=0+""+hour;
        }else{
        tempHour=hour+"";
        }
        String tempMonth;
        if(calendar.get(Calendar.MONTH)+1<10){
        tempMonth=0+""+(calendar.get(Calendar.MONTH)+1);
        }else{
        tempMonth=(calendar.get(Calendar.MONTH)+1)+"";
        }
        time.setText(tempHour+":"+tempMin);
        date.setText(calendar.get(Calendar.DAY_OF_MONTH)+"."+tempMonth+"."+calendar.get(Calendar.YEAR));
        // The stored time is rebuilt from the padded texts, so a proposal of 00:05 made at 23:50
        // gives hour 0 on the following day.
        selectedDate.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)+count,Integer.valueOf(tempHour),Integer.valueOf(tempMin),0);
        fragmentHolder.getCurrentOrder().setReservation(true);
        fragmentHolder.getCurrentOrder().setRequired_time(sdf.format(selectedDate.getTime()));
        // initViews dims the nearest-time label because a required time now exists. The colors set
        // after it undo that and dim the date and time instead, marking "nearest" as the choice.
        initViews();
        nearestTimeText.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
        date.setTextColor(getActivity().getResources().getColor(R.color.white));
        time.setTextColor(getActivity().getResources().getColor(R.color.white));
        }
        });
        rememberLine.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        // Toggles whether OK stores the current options as defaults.
        if(remember==false){
        rememberCheckbox.setImageResource(R.drawable.checkbox_selected);
        remember=true;
        }else{
        rememberCheckbox.setImageResource(R.drawable.checkbox);
        remember=false;
        }
        }
        });
        time.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateDialogTime();
        }
        });
        date.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateDialogDate();
        }
        });
        okButton.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        // Saves every flag under the keys initViews reads, then leaves the screen through the
        // host's back handling whether or not anything was saved. apply writes to storage in the
        // background.
        if(remember==true){
        //save
        SharedPreferences sharedPreferences=AppDelegate.getSharedPreferences();
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putBoolean(STANDART_KEY,standart);
        editor.putBoolean(WAGON_KEY,wagon);
        editor.putBoolean(MICROBUS_KEY,microbus);
        editor.putBoolean(PREMIUM_KEY,premium);
        editor.putBoolean(ANIMAL_KEY,animal);
        editor.putBoolean(BAGGAGE_KEY,load);
        editor.putBoolean(BILL_KEY,bill);
        editor.putBoolean(CONDITIONER_KEY,air);
        editor.putBoolean(DELIVERY,delivery);
        editor.putBoolean(DRIVER_KEY,driver);
        editor.putBoolean(TERMINAL_KEY,terminal);
        editor.apply();
        }
        fragmentHolder.onBackPressed();
        }
        });
        // Each info icon opens the same dialog, filled with its option's explanation string.
        driverInfo.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateInfoDialog(getActivity().getResources().getString(R.string._driver_info));
        }
        });
        standartInfo.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateInfoDialog(getActivity().getResources().getString(R.string._standart_info));
        }
        });
        wagonInfo.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateInfoDialog(getActivity().getResources().getString(R.string._wagon_info));
        }
        });
        microbusInfo.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateInfoDialog(getActivity().getResources().getString(R.string._microbus_info));
        }
        });
        premiumInfo.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateInfoDialog(getActivity().getResources().getString(R.string._premium_info));
        }
        });
        airInfo.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateInfoDialog(getActivity().getResources().getString(R.string._air_info));
        }
        });
        loadInfo.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateInfoDialog(getActivity().getResources().getString(R.string._load_salon_info));
        }
        });
        animalInfo.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateInfoDialog(getActivity().getResources().getString(R.string._animal_info));
        }
        });
        deliveryInfo.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateInfoDialog(getActivity().getResources().getString(R.string._delivery_man_info));
        }
        });
        billInfo.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateInfoDialog(getActivity().getResources().getString(R.string._bill_info));
        }
        });
        terminalInfo.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        onCreateInfoDialog(getActivity().getResources().getString(R.string._terminal_info));
        }
        });
        }

/**
 * Binds every view field from the inflated layout; it must run before initViews or clickListener
 * touch them.
 */
private void findViews(View view){
        wagonSelector=(ImageView)view.findViewById(R.id.additional_option_unversal_selector);
        microbusSelector=(ImageView)view.findViewById(R.id.additional_option_microbus_selector);
        premiumSelector=(ImageView)view.findViewById(R.id.additional_option_premium_selector);
        airSelector=(ImageView)view.findViewById(R.id.additional_option_air_selector);
        loadSelector=(ImageView)view.findViewById(R.id.additional_option_load_selector);
        animalSelector=(ImageView)view.findViewById(R.id.additional_option_animal_selector);
        deliverySelector=(ImageView)view.findViewById(R.id.additional_option_delivery_selector);
        billSelector=(ImageView)view.findViewById(R.id.additional_option_bill_selector);
        terminalSelector=(ImageView)view.findViewById(R.id.additional_option_terminal_selector);
        standartSelector=(ImageView)view.findViewById(R.id.additional_option_standart_selector);
        driverSelector=(ImageView)view.findViewById(R.id.additional_option_driver_selector);
        wagonCheckbox=(ImageView)view.findViewById(R.id.option_wagon_checkbox);
        premiumCheckbox=(ImageView)view.findViewById(R.id.option_premium_checkbox);
        microbusCheckbox=(ImageView)view.findViewById(R.id.option_microbus_checkbox);
        loadCheckbox=(ImageView)view.findViewById(R.id.option_load_checkbox);
        animalCheckbox=(ImageView)view.findViewById(R.id.option_animal_checkbox);
        airCheckbox=(ImageView)view.findViewById(R.id.option_air_checkbox);
        deliveryCheckbox=(ImageView)view.findViewById(R.id.option_delivery_checkbox);
        billCheckbox=(ImageView)view.findViewById(R.id.option_bill_checkbox);
        rememberCheckbox=(ImageView)view.findViewById(R.id.additional_option_remember_checkbox);
        standartChechbox=(ImageView)view.findViewById(R.id.option_standart_checkbox);
        driverCheckBox=(ImageView)view.findViewById(R.id.option_driver_checkbox);
        terminalCheckbox=(ImageView)view.findViewById(R.id.option_terminal_checkbox);

        wagonInfo=(ImageView)view.findViewById(R.id.option_wagon_info);
        premiumInfo=(ImageView)view.findViewById(R.id.option_premium_info);
        microbusInfo=(ImageView)view.findViewById(R.id.option_microbus_info);
        loadInfo=(ImageView)view.findViewById(R.id.option_load_info);
        animalInfo=(ImageView)view.findViewById(R.id.option_animal_info);
        airInfo=(ImageView)view.findViewById(R.id.option_air_info);
        deliveryInfo=(ImageView)view.findViewById(R.id.option_delivery_info);
        billInfo=(ImageView)view.findViewById(R.id.option_bill_info);
        standartInfo=(ImageView)view.findViewById(R.id.option_standart_info);
        driverInfo=(ImageView)view.findViewById(R.id.option_driver_info);
        terminalInfo=(ImageView)view.findViewById(R.id.option_terminal_info);

        wagonLine=(RelativeLayout)view.findViewById(R.id.option_wagon);
        microbusLine=(RelativeLayout)view.findViewById(R.id.option_microbus);
        premuimLine=(RelativeLayout)view.findViewById(R.id.option_premium);
        airLine=(RelativeLayout)view.findViewById(R.id.option_air);
        loadLine=(RelativeLayout)view.findViewById(R.id.option_load);
        animalLine=(RelativeLayout)view.findViewById(R.id.option_animal);
        deliveryLine=(RelativeLayout)view.findViewById(R.id.option_delivery);
        billLine=(RelativeLayout)view.findViewById(R.id.option_bill);
        standartLine=(RelativeLayout)view.findViewById(R.id.option_standart);
        rememberLine=(RelativeLayout)view.findViewById(R.id.additional_option_remember_line);
        setTime=(RelativeLayout)view.findViewById(R.id.addition_option_set_time);
        driverLine=(RelativeLayout)view.findViewById(R.id.option_driver);
        terminalLine=(RelativeLayout)view.findViewById(R.id.option_terminal);


        nearestTime=(RelativeLayout)view.findViewById(R.id.additional_option_time_line);
        nearestTimeText=(TextView)view.findViewById(R.id.additional_options_nearest_time_text);
        orderPrice=(TextView)view.findViewById(R.id.additional_option_price);
        date=(TextView)view.findViewById(R.id.addition_option_date);
        time=(TextView)view.findViewById(R.id.addition_option_time);
        okButton=(Button)view.findViewById(R.id.addition_option_ok_button);
        }
/**
 * Draws the opposite of select and returns it: true draws an empty box and returns false, while
 * false draws a ticked box and returns true. Handlers pass the current flag to toggle it, and
 * initViews passes the negated flag to draw it as it is.
 */
private boolean checkBoxSelector(ImageView imageView,boolean select){
        if(select==true){
        imageView.setImageResource(R.drawable.checkbox);
        select=false;
        }else{
        imageView.setImageResource(R.drawable.checkbox_selected);
        select=true;
        }
        return select;
        }

/**
 * Asks the server for a new cost only once the route has a start and either a destination or a
 * flag saying the route is undefined; otherwise the shown price stays.
 */
private void recalculateOrder(){
final ArrayList<GeoData> route=fragmentHolder.getCurrentOrder().getRoute();
        if(route.get(0)!=null&&(route.get(1)!=null||fragmentHolder.getCurrentOrder().isRouteUndefined())){
        ServerCommunicator.getOrderCost(this,fragmentHolder.getCurrentOrder());
        }
        }

@Override
public void receiveResponse(String response,String tag){
        // Handles only replies tagged as cost calculations. The JSON updates the order through
        // JsonWorker, then the price is shown as in initViews. A reply that is not valid JSON is
        // logged and the price is left as it was.
        if(ServerCommunicator.getOrderCalculationTag().equals(tag)){
        try{
final JSONObject jsonData=new JSONObject(response);
        JsonWorker.updateOrderAfterCalculate(fragmentHolder.getCurrentOrder(),jsonData);
        if(!fragmentHolder.getCurrentOrder().isDriver())
        orderPrice.setText(fragmentHolder.getCurrentOrder().getOrderCost()+" "+fragmentHolder.getCurrentOrder().getCurrency());
        else{
// Adds DRIVER_PRICE. Here the price is labelled with the order's
// currency and not the string resource used in initViews.
final Integer price=Integer.valueOf(fragmentHolder.getCurrentOrder().getOrderCost())+DRIVER_PRICE;
       orderPrice.setText(price+" "+fragmentHolder.getCurrentOrder().getCurrency());
              }
        }catch(JSONException e){
        e.printStackTrace();
        }
        }
        }

@Override
public void receiveError(int errorCode,String reasonPhrase,String tag){
        // A failed request is only logged; the order and the shown price stay as they were.
        Log.e(TAG,"Error connection, error code: "+errorCode+", reason frase: "+reasonPhrase+", TAG: "+tag);
        }

@Override
public void onResume(){
        super.onResume();
        // The title is set on each resume, so it is restored when the user comes back to this
        // screen.
        fragmentHolder.setTitle(getResources().getString(R.string._additional_option));
        }

/**
 * Shows a dialog with the given text and an OK button that closes it.
 */
private void onCreateInfoDialog(String text){
        final Dialog dialog=new Dialog(getActivity(),R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.info_dialog);
final Button ok=(Button)dialog.getWindow().findViewById(R.id.info_dialog_ok);
final TextView textView=(TextView)dialog.getWindow().findViewById(R.id.dialog_info_tv);
        textView.setText(text);
        ok.setOnClickListener(new View.OnClickListener(){
@Override
public void onClick(View v){
        dialog.dismiss();
        }
        });
        dialog.show();
        }

        }
