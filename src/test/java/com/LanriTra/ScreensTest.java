/*
 * Robolectric tests of the logged-in screens: the settings switches and the exit dialog, moving
 * between fragments by drawer, toolbar and back button, and the test screen's calls to a server.
 * The settings and navigation tests begin with login() and open() from LoggedInTest. They drive
 * the activity with clicks, then check shared preferences, the top fragment, toasts and the
 * started intent. The main looper is idled by hand after steps that post work, so the checks see
 * finished fragment transactions and dialog callbacks. The default locale is saved and put back
 * around every test, so a language switch cannot leak into later tests.
 */
package com.LanriTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.LanriTra.Fragments.FragmentAddressSearch;
import com.LanriTra.Fragments.FragmentFavoritesAddress;
import com.LanriTra.Fragments.FragmentHistoryOrders;
import com.LanriTra.Fragments.FragmentOrderTaxi;
import com.LanriTra.Fragments.FragmentPendingOrders;
import com.LanriTra.Fragments.FragmentSettings;
import com.LanriTra.Tools.AppDelegate;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21-23: settings, navigation, the test screen. */
public class ScreensTest extends LoggedInTest {

    /**
     * JUnit makes a new instance for each test, so this holds the locale as it was before that
     * test ran.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void settings() throws Exception {
        login();
        ApplicationActivity activity = open();
        // Drawer entry 4 is the settings screen, as the screens array in navigation() confirms.
        drawer(activity, 4);
        click(activity, R.id.settings_history_line);
        click(activity, R.id.settings_notification_line);
        click(activity, R.id.settings_russian_line);
        assertEquals("Настройки", text(activity, R.id.title_text));
        drawer(activity, 0);
        // These reads default to true, so they pass only if the two clicks stored false.
        assertFalse(AppDelegate.getSharedPreferences().getBoolean("history", true));
        assertFalse(AppDelegate.getSharedPreferences().getBoolean("notification", true));
        assertEquals("ru", AppDelegate.getSharedPreferences().getString("language", ""));

        // No in the exit dialog keeps the user and the settings
        drawer(activity, 4);
        click(activity, R.id.settings_exit_line);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        drawer(activity, 0);
        // The stored login is still the phone that login() used, so No logged nothing out.
        assertEquals(phone, AppDelegate.getSharedPreferences().getString("login", ""));
        assertEquals("ru", AppDelegate.getSharedPreferences().getString("language", ""));
        assertFalse(AppDelegate.getSharedPreferences().getBoolean("history", true));

        drawer(activity, 4);
        click(activity, R.id.settings_exit_line);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted before the logout is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The default of "-" makes these fail if the keys were removed; they must be present and
        // set to empty strings.
        assertEquals("", AppDelegate.getSharedPreferences().getString("login", "-"));
        assertEquals("", AppDelegate.getSharedPreferences().getString("password", "-"));
        // The activity must have started LoginActivity and be finishing itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigation() throws Exception {
        login();
        ApplicationActivity activity = open();
        // Index i is the fragment that drawer entry i must show.
        Class<?>[] screens = {FragmentOrderTaxi.class, FragmentPendingOrders.class, FragmentFavoritesAddress.class,
                FragmentHistoryOrders.class, FragmentSettings.class};
        // Going from 4 down to 0 opens every screen from another one and leaves the order screen
        // on top for the steps below.
        for (int entry = 4; entry >= 0; entry--) {
            drawer(activity, entry);
            assertEquals(screens[entry], top(activity).getClass());
        }
        click(activity, R.id.toolbar_clock_image);
        assertTrue(top(activity) instanceof FragmentPendingOrders);

        drawer(activity, 2);
        click(activity, R.id.favorites_address_button_add);
        assertTrue(top(activity) instanceof FragmentAddressSearch);
        // Idling lets the back-stack pop run before the top fragment is read.
        arrow(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof FragmentFavoritesAddress);

        drawer(activity, 0);
        click(activity, R.id.order_taxi_line1);
        assertTrue(top(activity) instanceof FragmentAddressSearch);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof FragmentOrderTaxi);
        // On the root screen the first back press only shows the toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string._back_pressed), ShadowToast.getTextOfLatestToast());
        // After 2100 ms the earlier press no longer counts, so the next press acts as a first one
        // again and the activity stays; only the press right after it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // created again from its saved state after the process was killed: back still works
        Bundle state = new Bundle();
        // One activity saves its state into the bundle and a second is set up from it, as after
        // the process was killed.
        Robolectric.buildActivity(ApplicationActivity.class).setup().saveInstanceState(state);
        ApplicationActivity restored = Robolectric.buildActivity(ApplicationActivity.class).setup(state).get();
        assertTrue(top(restored) instanceof FragmentOrderTaxi);
        restored.onBackPressed();
        // Back on the restored root still shows the toast instead of finishing.
        assertEquals(activity.getString(R.string._back_pressed), ShadowToast.getTextOfLatestToast());
    }

    /** The toolbar's navigation button (the arrow while it shows). */
    static View arrow(ApplicationActivity activity) {
        // Returns the toolbar's first ImageButton child; a toolbar without one fails the test with
        // an AssertionError.
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    @Test
    public void testScreenShowsTheServersAnswer() throws Exception {
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        activity.findViewById(R.id.run).performClick();
        TextView text = (TextView) activity.findViewById(R.id.tv);
        // The answer arrives off the main thread, so the test polls until the text view is filled.
        waitFor(() -> text.getText().length() > 0);
        // The failure message is the text itself; before the test switches servers, the answer
        // must mention an empty route.
        assertTrue(text.getText().toString(), text.getText().toString().contains("Empty route"));

        // an answer without a body, then a body cut off after the status line: both are errors
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/weborders/cost", exchange -> {
            // The first request gets 204 with length -1, so no body; later ones get 200 promising
            // 100 bytes but receive only the 7 of {"order before the close.
            if (requests.incrementAndGet() == 1) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                exchange.sendResponseHeaders(200, 100);
                exchange.getResponseBody().write("{\"order".getBytes(StandardCharsets.UTF_8));
            }
            exchange.close();
        });
        server.start();
        // The current base URL is kept so the finally block can put it back.
        String shared = System.getProperty(BASE_PROPERTY);
        try {
            useServer("http://127.0.0.1:" + server.getAddress().getPort());
            for (String error : new String[] {"No Content:", "status line is null:"}) {
                // Clearing first makes waitFor wait for the new answer instead of seeing the last
                // one.
                text.setText("");
                activity.findViewById(R.id.run).performClick();
                waitFor(() -> text.getText().length() > 0);
                assertEquals(error, text.getText().toString());
            }
        } finally {
            // This runs even when an assert fails, so later tests use the shared server again;
            // stop(0) closes at once.
            useServer(shared);
            server.stop(0);
        }
    }
}
