/*
 * Hosts every screen of the app in one container and keeps its own back stack of fragments,
 * `fragmentStack`, apart from the FragmentManager back stack. Each navigation method replaces the
 * container contents and then pushes onto, clears or trims that stack. Fragments reach back
 * through ApplicationInterface to read and write shared state: the order being built,
 * `fieldNumeric`, `favNumeric`, `duractionCount` and the pending orders list. onCreate builds the
 * toolbar and drawer, restores retained state and requests the user profile, whose reply arrives
 * in receiveResponse. While the activity is resumed, a timer polls pending orders and shows a
 * dialog once for each order that reaches certain statuses.
 */
package com.LanriTra;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.Fragments.FragmentAdditionalOption;
import com.LanriTra.Fragments.FragmentAddressSearch;
import com.LanriTra.Fragments.FragmentFavHistory;
import com.LanriTra.Fragments.FragmentFavoritesAddress;
import com.LanriTra.Fragments.FragmentHistoryOrders;
import com.LanriTra.Fragments.FragmentOrderTaxi;
import com.LanriTra.Fragments.FragmentPendingOrders;
import com.LanriTra.Fragments.FragmentReferalNet;
import com.LanriTra.Fragments.FragmentSearchStreet;
import com.LanriTra.Fragments.FragmentSelectHouse;
import com.LanriTra.Fragments.FragmentSettings;
import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.GeoData;
import com.LanriTra.Models.GeoStreet;
import com.LanriTra.Models.Order;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.ConstantsHolder;
import com.LanriTra.Tools.GPSTracker;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.ServerCommunicator;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the receiver to ServerCommunicator, so server replies come back through
 * receiveResponse and receiveError.
 */
public class ApplicationActivity extends ActionBarActivity implements ApplicationInterface, LocationListener,ApiCommunicatorReceiver{
    private static final String TAG = "ApplicationActivity";

    // Tags
    private static final String ARRDRESS_SEARCH = "addressSearch";
    private static final String ORDER_TAXI = "orderTaxi";
    private static final String CURRENT_ORDERS = "currentOrders";
    private static final String HISTORY_ORDERS = "historyOrders";
    private static final String REFERAL_NET = "referalNet";
    /**
     * Given to FragmentTransaction.replace as the fragment tag, so the settings screen can be
     * looked up by this tag in the FragmentManager.
     */
    private static final String SETTINGS = "settings";

    // Drawer elements
    private String[] menuTitle;

    // Fragments
    private FragmentOrderTaxi orderTaxi;
    /**
     * These root screens are created anew in each onCreate, and the navigation methods compare the
     * top of the stack to them by reference. After a configuration change, the retained stack
     * holds the instances of the previous activity, not these new ones.
     */
    private Fragment currentOrders;
    private Fragment historyOrders;
    private Fragment referalNet;
    private FragmentSettings settingsFragment;

    private ImageView titleImage;
    private Toolbar toolbar;
    private View mCustomView;
    private TextView titleTextView;

    // Fragment manager
    private FragmentManager fragmentManager;

    /**
     * Mirrors what the container shows: the last element is the visible fragment. Many methods
     * call lastElement, which throws NoSuchElementException on an empty Stack, so onCreate must
     * leave at least one fragment in it.
     */
    private Stack<Fragment> fragmentStack = new Stack<Fragment>();

    /**
     * Set from the drawer click position and written to the saved state under "drawerItem".
     */
    private int drawerPosition = 0;

    /**
     * Built by initDrawer. setToolBarArrow, setDrawerSwipe, setDrawerItem and onBackPressed all
     * dereference it.
     */
    private Drawer.Result drawerResult = null;

    /**
     * Index into currentOrder.getRoute() of the route slot being filled. -1 means no slot, and
     * getCurrentRouteCount picks one when favorites open. onBackPressed from the address search
     * writes the selected address into this slot and resets it to -1.
     */
    private int fieldNumeric = -1;

    /**
     * -3 is the value onBackPressed resets this to, together with fieldNumeric. Otherwise
     * fragments set and read it through setFavNumeric and getFavNumeric.
     */
    private int favNumeric = -3;


    /**
     * Set by getCurrentRouteCount to the first empty route slot. onBackPressed commits a selected
     * address only while this is 5 or less, and turns 0 back into 1.
     */
    private int duractionCount = 1;

    /**
     * Shows ring_on or ring_off depending on whether any orders are pending. A tap opens the
     * pending orders screen.
     */
    private ImageView toolbarClock;

    /**
     * Shared by all fragments through getCurrentOrder and setCurrentOrder. It survives
     * configuration changes as element 0 of the retained list.
     */
    private Order currentOrder = new Order();

    /**
     * Started in onStart and stopped in onPause. getLocation reads from it.
     */
    private GPSTracker gps = new GPSTracker(this);

    private TextView orderCountText;

    /**
     * Null until onStart copies it from AppDelegate. initToolBarClock, onResume and the timer call
     * size() on it, so they rely on onStart having run first.
     */
    private ArrayList<Order> pendingOrders;

    /**
     * Stays true for 2000 ms after the first back press on the root order screen. A second press
     * inside that window leaves the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;


    /**
     * Counts down 60 s and ticks every 5 s. onFinish restarts it while orders are pending, so
     * polling runs in 60-second rounds. onPause cancels it.
     */
    private CountDownTimer carFoundDemon;

    private long updateDialogTimeStamp = 0;

    /**
     * Ids of the orders that already produced a car-found dialog in this activity instance, so
     * each order shows the dialog at most once.
     */
    private ArrayList<String> updateDialogId = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The custom toolbar layout is inflated without a parent and added to the Toolbar. The
        // title, icon, clock and counter views are looked up inside it, not in the activity
        // layout.
        mCustomView = LayoutInflater.from(this).inflate(R.layout.toolbar, null);
        titleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
        titleImage = (ImageView) mCustomView.findViewById(R.id.title_icon);
        toolbar.addView(mCustomView);

        toolbarClock = (ImageView) mCustomView.findViewById(R.id.toolbar_clock_image);
        orderCountText = (TextView) mCustomView.findViewById(R.id.order_count);

        /**
         * Navigation Drawer
         */
        menuTitle = getResources().getStringArray(R.array.menu_title);

        // Set Fragment Manager
        fragmentManager = getFragmentManager();

        // Runs before the drawer is built, so resources loaded after this point resolve in the
        // stored language.
        defineLocale();

        // A new activity instance starts with this field null, so the drawer is built on every
        // onCreate, including after rotation.
        if(drawerResult == null){
            initDrawer();
        }

        // Holds the list returned by onRetainCustomNonConfigurationInstance of the previous
        // instance: element 0 is the Order and element 1 is the stack. Both sides must keep this
        // order. It is null on a fresh start.
        ArrayList<Object> objects = (ArrayList<Object>)getLastCustomNonConfigurationInstance();
        if (objects != null) {
            currentOrder = (Order) objects.get(0);
            fragmentStack = (Stack<Fragment>) objects.get(1);
        }

        // Init fragments
        orderTaxi = new FragmentOrderTaxi();
        settingsFragment = new FragmentSettings();
        currentOrders = new FragmentPendingOrders();
        historyOrders = new FragmentHistoryOrders();
        referalNet = new FragmentReferalNet();

        // A fresh start, or a re-creation that retained nothing (after the process was killed),
        // seeds the stack with the order screen. On a config change the retained stack and the
        // saved indexes are used instead.
        if (savedInstanceState == null || objects == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The arguments are enter, exit, popEnter and popExit. An enter of 0 shows the first
            // screen with no entry animation.
            ft.setCustomAnimations(0, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
            ft.replace(R.id.container, orderTaxi);
            fragmentStack.push(orderTaxi);
            ft.commit();
        } else {
            fieldNumeric = savedInstanceState.getInt("fieldNumeric");
            favNumeric = savedInstanceState.getInt("favNumeric");
            duractionCount = savedInstanceState.getInt("duractionCount");
        }

        // Asynchronous. The profile arrives in receiveResponse under the profile request tag.
        ServerCommunicator.getUserProfile(this);

        toolbarClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCurrentOrderClick();
            }
        });

        carFoundDemon = new CountDownTimer(60000,5000) {

            public void onTick(long millisUntilFinished) {
                // getPendingOrders() is read again on each iteration, because setPendingOrders may
                // replace the list between ticks.
                for(int i = 0; i < getPendingOrders().size(); i++) {
                    Log.d(TAG, "DEMON is seeking");
                    String status = getPendingOrders().get(i).getExecutionStatus();
                    // Statuses are compared case-insensitively, so "carfound" and "CarFound" both
                    // match.
                    if(status.equalsIgnoreCase("CarFound") || status.equalsIgnoreCase("Running") || status.equalsIgnoreCase("Executed")){
                        // The dialog is shown only while AppDelegate reports the app as active.
                        // The id is recorded before the dialog is built. Example: an order in
                        // "Running" shows the dialog on one tick, and every later tick skips it.
                        if(AppDelegate.getInstance().isActive() && !updateDialogId.contains(getPendingOrders().get(i).getOrderId())) {
                            updateDialogId.add(getPendingOrders().get(i).getOrderId());
                            onCreateCarFindDialog();
                        }
                    }
                }
            }

            // When the list is empty the timer stays stopped until onResume starts it again.
            public void onFinish() {
                if(getPendingOrders().size() > 0) {
                    carFoundDemon.start();
                }
            }
        };
    }

    /**
     * "Details" opens the pending orders screen unless it is already on top, then closes the
     * dialog. "Cancel" only closes it.
     */
    private void onCreateCarFindDialog(){

        final Dialog dialog = new Dialog(this,R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_find_car);

        Button cancel = (Button) dialog.getWindow().findViewById(R.id.dialog_cancel);
        Button ok = (Button) dialog.getWindow().findViewById(R.id.dialog_details);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!(fragmentStack.lastElement() instanceof FragmentPendingOrders)) {
                    onCurrentOrderClick();
                }
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * onCreate reads these ints back only when retained objects also came through. Otherwise the
     * stack and these fields start from their defaults.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("drawerItem", drawerPosition);
        outState.putInt("fieldNumeric", fieldNumeric);
        outState.putInt("favNumeric", favNumeric);
        outState.putInt("duractionCount", duractionCount);

    }

    /**
     * Keeps the live Order and fragment stack objects across a configuration change, so fragments
     * on the stack survive as instances.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        ArrayList<Object> objects = new ArrayList<Object>();
        objects.add(currentOrder);
        objects.add(fragmentStack);
        return objects;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_application, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar up arrow goes through onBackPressed, so up and back do the same thing.
            case android.R.id.home:
                handled = true;
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Pending orders are reloaded from AppDelegate on each start, and the clock icon is refreshed
     * to match.
     */
    @Override
    protected void onStart() {
        super.onStart();
        pendingOrders = AppDelegate.getPendingOrders();
        gps.startUsingGPS();
        initToolBarClock();
    }


    /**
     * True swaps the drawer toggle for an up arrow whose click runs onBackPressed. False hides the
     * arrow and brings back the drawer indicator.
     */
    @Override
    public void setToolBarArrow(boolean arrow) {
        if(arrow) {
            drawerResult.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            drawerResult.getActionBarDrawerToggle().setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerResult.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // When leaving the address search while a route slot is being edited, the selected address
        // is copied into that slot first. This runs even when the drawer is open. Example:
        // fieldNumeric 2, duractionCount 2 and a selection X give route[2] = X, fieldNumeric -1
        // and favNumeric -3.
        if(fragmentStack.lastElement().getClass() == FragmentAddressSearch.class && fieldNumeric != -1) {


            if (duractionCount <= 5) {
                if (((FragmentAddressSearch) fragmentStack.lastElement()).getSelectedData() != null)
                    currentOrder.getRoute().set(fieldNumeric, ((FragmentAddressSearch) fragmentStack.lastElement()).getSelectedData());
                fieldNumeric = -1;
                favNumeric = -3;


            }


        }

        // The cases are tried in order: close an open drawer; otherwise pop when two or more
        // screens are stacked; otherwise, if the only screen is the order screen, apply the
        // double-press exit. A single screen of any other kind ignores back.
        if(drawerResult.isDrawerOpen()) {
            drawerResult.closeDrawer();
        } else if(fragmentStack.size() >= 2) {
            // Pop animations for going back to the screen now on top.
            ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right, R.animator.hyperspace_out, R.animator.hyperspace_in);
            fragmentStack.pop();
            ft.replace(R.id.container, fragmentStack.lastElement()).commit();
        } else if(fragmentStack.lastElement().getClass() == FragmentOrderTaxi.class) {
            if(doubleBackToExitPressedOnce){
                super.onBackPressed();
                return;
            }
            doubleBackToExitPressedOnce = true;
            showToast(R.string._back_pressed);
            // Clears the flag 2000 ms later on the main thread, matching the window announced by
            // the toast.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }


        // Turns a 0 left behind by a fragment back into 1, the lowest value getCurrentRouteCount
        // assigns.
        if(duractionCount==0)
            duractionCount = 1;
    }

    /**
     * Shows a short toast with its text centered.
     */
    public void showToast(int resId) {
        Toast popUp = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        setGravityCenter(popUp).show();
    }

    /**
     * The message view is looked up by android.R.id.message. If the toast view has no such child,
     * the toast is returned unchanged.
     */
    private Toast setGravityCenter(Toast toast) {
        TextView messageView = (TextView) toast.getView().findViewById(android.R.id.message);
        if (messageView != null) messageView.setGravity(Gravity.CENTER);
        return toast;
    }

    /**
     * Builds the drawer with a header and five items. The click handler maps positions 0 to 4 onto
     * these screens, and any other position opens the order screen.
     */
    public void initDrawer() {
        drawerResult = new Drawer()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggleAnimated(true)
                .withActionBarDrawerToggle(true)
                .withTranslucentStatusBar(false)
                .withHeader(R.layout.drawer_header)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string._order_taxi).withIdentifier(1),
                        new PrimaryDrawerItem().withName(R.string._current_order_taxi),
                        new PrimaryDrawerItem().withName(R.string._favourites_address),
                        new PrimaryDrawerItem().withName(R.string._history_order).withIdentifier(2),
                        new PrimaryDrawerItem().withName(R.string._settings)
                )
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    // Hides the soft keyboard of the focused view so it does not stay over the
                    // opened drawer.
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Hide keyboard when drawer open
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        View focusedView = ApplicationActivity.this.getCurrentFocus();
                        if (focusedView != null) {
                            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                                   @Override
                                                   public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                                                       drawerPosition = position;
                                                       switch (position) {
                                                           case 0:
                                                               onOrderTaxiClick();
                                                               break;
                                                           case 1:
                                                               onCurrentOrderClick();
                                                               break;
                                                           case 2:
                                                               openAllFavorites();
                                                               break;
                                                           case 3:
                                                               onHistoryOrderClick();
                                                               break;
                                                           case 4:
                                                               onSettingsClick();
                                                               break;
                                                           default:
                                                               onOrderTaxiClick();
                                                               break;
                                                       }
                                                   }
                                               }
                )
                .build();
    }

    /**
     * Adds 1 to the position when checking the drawer list row.
     */
    @Override
    public void setDrawerItem(int position) {
        drawerResult.getListView().setItemChecked(position+1,true);
    }

    /**
     * Finishes this activity after starting the login screen, so back from login does not return
     * here.
     */
    @Override
    public void onLogoutClick() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    /**
     * The pattern for root screens: on an empty stack, show it and push it. If another screen is
     * on top, replace the container and reset the stack to just this screen. If it is already on
     * top, nothing is committed.
     */
    @Override
    public void onOrderTaxiClick() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        if (fragmentStack.size() == 0)  {
            fragmentTransaction.replace(R.id.container, orderTaxi);
            fragmentStack.push(orderTaxi);
            fragmentTransaction.commit();
        } else if(fragmentStack.lastElement() != orderTaxi) {
            fragmentTransaction.replace(R.id.container, orderTaxi);
            fragmentStack.removeAllElements();
            fragmentStack.push(orderTaxi);
            fragmentTransaction.commit();
        }
    }

    /**
     * Same root-screen pattern as onOrderTaxiClick, for the pending orders screen.
     */
    @Override
    public void onCurrentOrderClick() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        if (fragmentStack.size() == 0)  {
            fragmentTransaction.replace(R.id.container, currentOrders);
            fragmentStack.push(currentOrders);
            fragmentTransaction.commit();
        } else if(fragmentStack.lastElement() != currentOrders) {
            fragmentTransaction.replace(R.id.container, currentOrders);
            fragmentStack.removeAllElements();
            fragmentStack.push(currentOrders);
            fragmentTransaction.commit();
        }
    }

    /**
     * Same root-screen pattern, for the order history screen.
     */
    private void onHistoryOrderClick() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        if (fragmentStack.size() == 0)  {
            fragmentTransaction.replace(R.id.container, historyOrders);
            fragmentStack.push(historyOrders);
            fragmentTransaction.commit();
        } else if(fragmentStack.lastElement() != historyOrders) {
            fragmentTransaction.replace(R.id.container, historyOrders);
            fragmentStack.removeAllElements();
            fragmentStack.push(historyOrders);
            fragmentTransaction.commit();
        }
    }

    /**
     * Same root-screen pattern, for the referral screen.
     */
    private void onReferalNetClick() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        if (fragmentStack.size() == 0)  {
            fragmentTransaction.replace(R.id.container, referalNet);
            fragmentStack.push(referalNet);
            fragmentTransaction.commit();
        } else if(fragmentStack.lastElement() != referalNet) {
            fragmentTransaction.replace(R.id.container, referalNet);
            fragmentStack.removeAllElements();
            fragmentStack.push(referalNet);
            fragmentTransaction.commit();
        }
    }

    /**
     * Pushes a new instance on top of the current stack without clearing it, so back returns to
     * the screen underneath.
     */
    @Override
    public void onFavHistoryClick() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        FragmentFavHistory fragmentFavHistory = new FragmentFavHistory();
        fragmentTransaction.replace(R.id.container,fragmentFavHistory);
        fragmentStack.push(fragmentFavHistory);
        fragmentTransaction.commit();
    }
    /**
     * Pushes a new options screen on top of the current one, so back returns to it.
     */
    @Override
    public void onAdditionalOptionRedirect() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        Fragment additionalOption = new FragmentAdditionalOption();
        fragmentTransaction.replace(R.id.container,additionalOption);
        fragmentStack.push(additionalOption);
        fragmentTransaction.commit();
    }

    /**
     * Same root-screen pattern, and it also tags the fragment with SETTINGS.
     */
    private void onSettingsClick() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        if (fragmentStack.size() == 0)  {
            fragmentTransaction.replace(R.id.container, settingsFragment, SETTINGS);
            fragmentStack.push(settingsFragment);
            fragmentTransaction.commit();
        } else if(fragmentStack.lastElement() != settingsFragment) {
            fragmentTransaction.replace(R.id.container, settingsFragment, SETTINGS);
            fragmentStack.removeAllElements();
            fragmentStack.push(settingsFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Detaching and then attaching in a single transaction destroys and rebuilds the top
     * fragment's view while keeping the fragment instance.
     */
    @Override
    public void reloadCurrentFragment() {
        Fragment fragment = fragmentStack.lastElement();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.detach(fragment);
        transaction.attach(fragment);
        transaction.commit();
    }

    /**
     * Reuses an address search already on the stack instead of stacking a second one. Example: for
     * [OrderTaxi, AddressSearch, SearchStreet, SelectHouse], the search is found at 1, gets the
     * new data, and the stack is trimmed to [OrderTaxi, AddressSearch].
     */
    @Override
    public void onAddressSearch(GeoData geoData) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        int position = findByClass(FragmentAddressSearch.class);
        FragmentAddressSearch addressSearch;
        fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        if(position == -1) {
            addressSearch = FragmentAddressSearch.newInstance(geoData);
            fragmentStack.push(addressSearch);
        } else {
            addressSearch = (FragmentAddressSearch)fragmentStack.get(position);
            addressSearch.setSelectedData(geoData);
            cleanStackAfter(position);
        }
        fragmentTransaction.replace(R.id.container,addressSearch, ARRDRESS_SEARCH);
        fragmentTransaction.commit();
    }

    /**
     * Pushes a house picker built for the given street on top of the current screen.
     */
    @Override
    public void showSelectHouseFragment(GeoStreet geoStreet) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        FragmentSelectHouse selectHouse = FragmentSelectHouse.newInstance(geoStreet);
        fragmentTransaction.replace(R.id.container, selectHouse);
        fragmentStack.push(selectHouse);
        fragmentTransaction.commit();
    }

    /**
     * Pushes a new street search on top of the current screen.
     */
    @Override
    public void openSearchStreet() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        FragmentSearchStreet searchStreet = new FragmentSearchStreet();
        fragmentTransaction.replace(R.id.container, searchStreet);
        fragmentStack.push(searchStreet);
        fragmentTransaction.commit();
    }

    /**
     * Does nothing on an empty stack or when favorites are already showing. The stack is reset to
     * favorites alone unless favorites are opened from the favorites history screen, in which case
     * they stack so back returns there.
     */
    @Override
    public void openAllFavorites() {
        if (fragmentStack.size()==0 || fragmentStack.lastElement() instanceof FragmentFavoritesAddress){
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        FragmentFavoritesAddress favoritesAddress = new FragmentFavoritesAddress();
        fragmentTransaction.replace(R.id.container, favoritesAddress);
        if (!(fragmentStack.lastElement() instanceof FragmentFavHistory)) {
            fragmentStack.removeAllElements();
        }
        fragmentStack.push(favoritesAddress);
        // With no slot chosen yet, getCurrentRouteCount picks the first empty route slot.
        if(fieldNumeric == -1){
            getCurrentRouteCount();
        }
        fragmentTransaction.commit();
    }

    /**
     * Scans the route from index 1, skipping slot 0, for the first null slot and stores it in
     * fieldNumeric and duractionCount. Example: [A, B, null, null] gives 2. When every slot is
     * filled, fieldNumeric becomes 1 and duractionCount keeps its value.
     */
    @Override
    public void getCurrentRouteCount() {
        int i = 1;
        while(currentOrder.getRoute().size()>i ) {
            if(currentOrder.getRoute().get(i) == null) {
                setFieldNumeric(i);
                duractionCount=i;
                return;
            }
            i ++;
        }
        setFieldNumeric(1);
    }

    @Override
    public CountDownTimer getCarFindDemon() {
        return carFoundDemon;
    }

    /**
     * The title icon appears only while the order screen is on top. On an empty stack it is
     * hidden.
     */
    @Override
    public void setTitle(String title) {
        titleTextView.setText(title);
        if(!fragmentStack.empty() && fragmentStack.lastElement() instanceof FragmentOrderTaxi) {
            titleImage.setVisibility(View.VISIBLE);
        } else {
            titleImage.setVisibility(View.GONE);
        }
    }

    /**
     * False locks the drawer closed, so a swipe cannot open it.
     */
    @Override
    public void setDrawerSwipe(boolean swipe) {
        if(swipe) {
            drawerResult.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerResult.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Reads the language code stored under ConstantsHolder.getLanguage(). An empty value keeps the
     * device locale. A non-empty value becomes the JVM default locale and updates this activity's
     * resource configuration.
     */
    private void defineLocale() {
        String languageToLoad  = AppDelegate.getSharedPreferences().getString(ConstantsHolder.getLanguage(), "");
        if(!languageToLoad.equals("")) {
            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config,
                    getResources().getDisplayMetrics());
        }
    }


    /**
     * Location changes are not handled here. Positions are read on demand through getLocation.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Changes only the bookkeeping stack, not the container. Fragment.equals is identity, so only
     * that exact instance is removed. An unknown fragment is ignored.
     */
    @Override
    public void removeFromStack(Fragment fragment) {
        int position = fragmentStack.indexOf(fragment);
        if(position != -1) {
            fragmentStack.remove(position);
        }
    }


    /**
     * Find fragment in stack by class name
     * @return index of fragment in stack
     */
    public int findByClass(Class<FragmentAddressSearch> fragmentClass) {
        String className = fragmentClass.getSimpleName();
        for (int i = 0; i < fragmentStack.size(); i++) {
            if (className.equals(fragmentStack.get(i).getClass().getSimpleName())) return i;
        }
        return -1;
    }

    /**
     * Remove fragments in stack after specific index
     * @param position Index of fragmentStack
     */
    public void cleanStackAfter(int position) {
        for (int i = fragmentStack.size()-1; i > position; i--) {
            fragmentStack.remove(i);
        }
    }

    @Override
    public int getFieldNumeric() {
        return fieldNumeric;
    }

    @Override
    public void setFieldNumeric(int fieldNumeric) {
        this.fieldNumeric = fieldNumeric;
    }

    @Override
    public Order getCurrentOrder() {
        return currentOrder;
    }

    @Override
    public void setCurrentOrder(Order currentOrder) {
        this.currentOrder = currentOrder;
    }

    /**
     * Only the user profile reply is handled. On a JSON error the trace is printed and the current
     * user stays as it was.
     */
    @Override
    public void receiveResponse(String response, String tag) {
        if (ServerCommunicator.getRequestUserProfileTag().equals(tag)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                AppDelegate.getInstance().setCurrentUser(JsonWorker.getUserFromJson(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void receiveError(int errorCode, String reasonPhrase, String tag) {

    }

    @Override
    public ArrayList<Order> getPendingOrders() {
        return pendingOrders;
    }

    /**
     * Refreshes the clock icon for the new list. The list must be non-null.
     */
    @Override
    public void setPendingOrders(ArrayList<Order> pendingOrders) {
        this.pendingOrders = pendingOrders;
        initToolBarClock();
    }


    /**
     * An empty list shows ring_off on a transparent background. A non-empty list shows ring_on and
     * leaves the background as it is.
     */
    @Override
    public void initToolBarClock() {
        if(pendingOrders.size() == 0) {
            toolbarClock.setImageResource(R.drawable.ring_off);
            toolbarClock.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else {
            toolbarClock.setImageResource(R.drawable.ring_on);
        }
    }

    @Override
    public int getFavNumeric() {
        return favNumeric;
    }

    @Override
    public void setFavNumeric(int favNumeric) {
        this.favNumeric = favNumeric;
        Log.d(TAG, " settting fav Number:  "+favNumeric );
    }

    /**
     * Marks the app inactive and cancels the timer, so no car-found dialog opens while the
     * activity is paused.
     */
    @Override
    protected void onPause() {
        gps.stopUsingGPS();
        AppDelegate.getInstance().setActive(false);
        carFoundDemon.cancel();
        super.onPause();
    }

    /**
     * Restarts polling only when orders are pending. Otherwise the timer stays off until the next
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppDelegate.getInstance().setActive(true);
        if(getPendingOrders().size() > 0) {
            carFoundDemon.start();
        }
    }

    @Override
    public int getDurationCount() {
        return duractionCount;
    }

    @Override
    public void setDurationCount(int duractionCount) {
        this.duractionCount = duractionCount;
    }

    /**
     * Returns the GPSTracker's current location.
     */
    @Override
    public Location getLocation() {
        return gps.getLocation();
    }

    @Override
    public Toolbar getToolBar() {
        return toolbar;
    }

    /**
     * Lets fragments tell whether back would pop to a previous screen.
     */
    @Override
    public int getFragmentStackSize() {
        return fragmentStack.size();
    }



}
