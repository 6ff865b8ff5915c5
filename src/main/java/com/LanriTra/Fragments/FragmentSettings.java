/*
 * Shows the settings screen: toggles for history and notifications, a choice of Ukrainian, Russian
 * or English, and a logout entry. onCreateView loads the stored values from AppDelegate's
 * SharedPreferences into fields. Clicks change only those fields and the row images, and onPause
 * writes all three back, so a change is kept only once the fragment pauses. A language click
 * switches the locale at once and asks the host to reload the current fragment. Logout asks for
 * confirmation, clears the stored credentials and hands over to the host.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.LanriTra.ApplicationActivity;
import com.LanriTra.Interfaces.ApplicationInterface;
import com.LanriTra.Models.Order;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.ConstantsHolder;
import com.LanriTra.Tools.OrdersUpdater;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings({ "FieldCanBeLocal", "deprecation" })
public class FragmentSettings extends Fragment implements OrdersUpdater.OrderUpdaterClient
{
    // Stored in onAttach; exitDialog uses it to build the dialog and read its strings.
    public Activity activity;
    private LinearLayout historyLine;
    private LinearLayout notificationLine;
    private LinearLayout ukraineLine;
    private LinearLayout russianLine;
    private LinearLayout englishLine;
    private LinearLayout exitLine;
    private ImageView notificationCheckBox;
    private ImageView historyCheckBox;
    private ImageView ukraineCheckBox;
    private ImageView russianCheckBox;
    private ImageView englishCheckBox;
    // Working copies of the three stored settings: loaded in onCreateView, changed by clicks and
    // written back in onPause.
    private boolean notification;
    private boolean history;
    private String languageToLoad;
    private String NOTIFICATION = "notification";
    private String HISTORY = "history";
    private String LANGUAGE = "language";
    private String LOGIN = "login";
    private String PASSWORD = "password";
    // Drawer item handed to the host just before a language reload; onCreateView itself selects
    // item 4.
    private int drawerPosition = 1;

    private static final String TAG = "com.evotaxi.Fragments.FragmentSettings";

    ApplicationInterface fragmentHolder;

    // Keeps the activity for exitDialog and requires it to be an ApplicationActivity. Any other
    // host fails at attach with a ClassCastException carrying the activity's text.
    @Override
    public void onAttach(Activity activity)
    {
        this.activity = activity;
        super.onAttach(activity);
        try
        {
            fragmentHolder = (ApplicationActivity) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        findViews(view);
        clickListener();
        // The three selectors need findViews to have run, since they set images on the found
        // views. clickListener only registers handlers, which cannot fire before this method
        // returns.
        historySelector();
        notificationSelector();
        languageSelector();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        fragmentHolder.setDrawerSwipe(true);
        fragmentHolder.setDrawerItem(4);

        // Starts an update of the pending orders each time the view is built, with this fragment
        // as the client. Its ordersUpdated callback does nothing with the result.
        new OrdersUpdater(this, AppDelegate.getPendingOrders()).updateAll();

        return view;
    }

    private void clickListener()
    {
        historyLine.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the row flips the flag and its checkbox image together; nothing is saved
                // until onPause.
                if (!history)
                {
                    historyCheckBox.setImageResource(R.drawable.checkbox_selected);
                    history = true;

                }
                else
                {
                    historyCheckBox.setImageResource(R.drawable.checkbox);
                    history = false;
                }
            }
        });

        notificationLine.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same toggle as history, for notifications.
                if (!notification)
                {
                    notificationCheckBox.setImageResource(R.drawable.checkbox_selected);
                    notification = true;

                }
                else
                {
                    notificationCheckBox.setImageResource(R.drawable.checkbox);
                    notification = false;
                }
            }
        });


        // Marks only Ukrainian as selected and makes uk the process default locale. It then
        // updates the activity's resource configuration, so strings loaded afterwards are in that
        // language. The host then selects drawerPosition and reloads the current fragment to
        // redraw it with the new strings. The choice reaches preferences only through onPause.
        ukraineLine.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ukraineCheckBox.setSelected(true);
                russianCheckBox.setSelected(false);
                englishCheckBox.setSelected(false);
                languageToLoad = "uk";
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
                fragmentHolder.setDrawerItem(drawerPosition);
                fragmentHolder.reloadCurrentFragment();
            }
        });

        // As above, for Russian (ru).
        russianLine.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ukraineCheckBox.setSelected(false);
                russianCheckBox.setSelected(true);
                englishCheckBox.setSelected(false);
                languageToLoad = "ru";
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
                fragmentHolder.setDrawerItem(drawerPosition);
                fragmentHolder.reloadCurrentFragment();
            }
        });

        // As above, for English (en).
        englishLine.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ukraineCheckBox.setSelected(false);
                russianCheckBox.setSelected(false);
                englishCheckBox.setSelected(true);
                languageToLoad = "en";
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
                fragmentHolder.setDrawerItem(drawerPosition);
                fragmentHolder.reloadCurrentFragment();
            }
        });

        exitLine.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitDialog();
            }
        });
    }

    private void historySelector()
    {
        SharedPreferences prefs = AppDelegate.getSharedPreferences();
        // A missing value counts as true, so history starts enabled when nothing has been stored.
        history = prefs.getBoolean(ConstantsHolder.getHistory(), true);

        if (history) {
            historyCheckBox.setImageResource(R.drawable.checkbox_selected);
        }
        else
        {
            historyCheckBox.setImageResource(R.drawable.checkbox);
        }
    }


    private void notificationSelector()
    {
        SharedPreferences prefs = AppDelegate.getSharedPreferences();
        // Notifications likewise count as enabled when no value is stored.
        notification = prefs.getBoolean(ConstantsHolder.getNotification(), true);

        if (notification) {
            notificationCheckBox.setImageResource(R.drawable.checkbox_selected);
        }
        else
        {
            notificationCheckBox.setImageResource(R.drawable.checkbox);
        }
    }

    // The current default language wins over the stored choice. If it is uk, ru or anything
    // containing en, that row is marked; only otherwise is the stored value used. For example,
    // default de with stored ru marks Russian; default uk marks Ukrainian whatever is stored;
    // default de with nothing stored marks no row. A language click calls Locale.setDefault, so
    // the reloaded screen finds the chosen language in the first branch.
    private void languageSelector()
    {
        SharedPreferences prefs = AppDelegate.getSharedPreferences();
        // Read here even when not used for marking, so that onPause writes the same value back if
        // no language is clicked.
        languageToLoad = prefs.getString(ConstantsHolder.getLanguage(), "");
        String defaulLang = Locale.getDefault().getLanguage();

        if (defaulLang.contains("en") || defaulLang.equals("ru") || defaulLang.equals("uk")) //если локаль определена
        {
            if (defaulLang.equals("uk"))
            {
                ukraineCheckBox.setImageResource(R.drawable.radiobutton_s);
            }
            if (defaulLang.equals("ru"))
            {
                russianCheckBox.setImageResource(R.drawable.radiobutton_s);
            }
            if (defaulLang.contains("en"))
            {
                englishCheckBox.setImageResource(R.drawable.radiobutton_s);
            }
        }
        else
        {
            if (languageToLoad.equals("uk"))
            {
                ukraineCheckBox.setImageResource(R.drawable.radiobutton_s);
            }
            if (languageToLoad.equals("ru"))
            {
                russianCheckBox.setImageResource(R.drawable.radiobutton_s);
            }
            if (languageToLoad.equals("en"))
            {
                englishCheckBox.setImageResource(R.drawable.radiobutton_s);
            }
        }
    }

    private void findViews(View view)
    {
        historyCheckBox = (ImageView) view.findViewById(R.id.settings_checkbox_show_history);
        notificationCheckBox = (ImageView) view.findViewById(R.id.settings_checkbox_show_notification);
        ukraineCheckBox = (ImageView) view.findViewById(R.id.settings_checkbox_ukraine);
        russianCheckBox = (ImageView) view.findViewById(R.id.settings_checkbox_russian);
        englishCheckBox = (ImageView) view.findViewById(R.id.settings_checkbox_english);
        ukraineLine = (LinearLayout) view.findViewById(R.id.settings_ukraine_line);
        russianLine = (LinearLayout) view.findViewById(R.id.settings_russian_line);
        englishLine = (LinearLayout) view.findViewById(R.id.settings_english_line);
        exitLine = (LinearLayout) view.findViewById(R.id.settings_exit_line);
        historyLine = (LinearLayout) view.findViewById(R.id.settings_history_line);
        notificationLine = (LinearLayout) view.findViewById(R.id.settings_notification_line);
    }

    // Yes resets the working fields to their defaults: no language, and history and notifications
    // on. A following onPause therefore stores those values rather than the user's settings. The
    // login and password are then cleared with a synchronous commit before the host's logout runs.
    private void exitDialog()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getResources().getString(R.string._exit));
        alertDialog.setMessage(activity.getResources().getString(R.string._exit_message));
        alertDialog.setPositiveButton(activity.getResources().getString(R.string._yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                SharedPreferences.Editor editor = AppDelegate.getSharedPreferences().edit();
                languageToLoad = "";
                history = true;
                notification = true;

                // Credentials are cleared only on Yes; No leaves everything as it was.
                editor.putString(ConstantsHolder.getLogin(), "");
                    editor.putString(ConstantsHolder.getPassword(), "");
                    editor.commit();
                fragmentHolder.onLogoutClick();
            }
        });
        alertDialog.setNegativeButton(activity.getResources().getString(R.string._no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Отмена
            }
        });
        alertDialog.show();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // commit writes synchronously, so the values are stored before onPause returns. An empty
        // languageToLoad is stored as an empty language.
        SharedPreferences.Editor editor = AppDelegate.getSharedPreferences().edit();
        editor.putBoolean(ConstantsHolder.getNotification(), notification);
        editor.putBoolean(ConstantsHolder.getHistory(), history);
        editor.putString(ConstantsHolder.getLanguage(), languageToLoad);
        editor.commit();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The title is read from the current resources on every resume, so it follows a language
        // change once the fragment is reloaded.
        fragmentHolder.setTitle(getResources().getString(R.string._settings));
    }

    @Override
    public void ordersUpdated(ArrayList<Order> ordersList) {

    }
}
