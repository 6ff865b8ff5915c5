/*
 * Gives every app test a running dispatch server, Robolectric setup and shared helpers.
 * startDispatchServer launches one server process per JVM and publishes its address in system
 * properties that both the tests and the app read, while server() talks to it directly over HTTP.
 * Before each test the ServerErrorProcessor context is set to the current Robolectric application.
 * After each test the static singletons and the updater counter are cleared, so the next test
 * starts from scratch. waitFor is the common sync point: it idles the main looper and polls a
 * condition for up to 15 s.
 */
package com.LanriTra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.ConstantsHolder;
import com.LanriTra.Tools.ServerErrorProcessor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: starts the dispatch stand-in (stubs/dispatch) once per JVM, points the
 * app at it, lets the main looper run while waiting for answers, and resets the app's singletons
 * that a real process creates only once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.TextToast.class)
public abstract class AppTest {

    /**
     * Robolectric's Toast.makeText gives a toast without a view; at the app's target SDK a text
     * toast has one, with the android.R.id.message text the app centres (setGravityCenter).
     */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        /**
         * Replaces Toast.makeText in every test. It builds the shadow's toast, then attaches a
         * TextView with id android.R.id.message holding the same text.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            toast.setView(message);
            return toast;
        }

        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            // Resolves the string resource and delegates, so both overloads get the message view.
            return makeText(context, context.getResources().getString(resId), duration);
        }
    }

    /** Order statuses advance one step per this many milliseconds on the stand-in. */
    static final int STEP_MS = 1500;
    /**
     * Holds the server's base address. It is set by useServer, and its presence tells
     * startDispatchServer that a server already runs in this JVM.
     */
    static final String BASE_PROPERTY = "dispatch.test.base";

    @BeforeClass
    public static void startDispatchServer() throws Exception {
        // Only the first test class in a JVM starts the server; later classes reuse the address
        // already in the property.
        if (System.getProperty(BASE_PROPERTY) == null) useServer(startServer(STEP_MS));
    }

    /** Starts a stand-in with these settings (step, no-car time) and returns its address. */
    static String startServer(int... settings) throws Exception {
        int port;
        // Binds port 0 to get a free port number, then closes the socket so the server process can
        // take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The arguments are the script, the port, then each setting in order: startServer(STEP_MS)
        // passes one setting, the no-car test passes two.
        List<String> command = new ArrayList<>(List.of("node", "stubs/dispatch/server.js", String.valueOf(port)));
        for (int setting : settings) command.add(String.valueOf(setting));
        final Process server = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The shutdown hook destroys the child process when the JVM exits; nothing in the tests
        // stops it earlier.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String base = "http://127.0.0.1:" + port;
        // Polls until the server answers. HttpURLConnection raises FileNotFoundException for a
        // 404, which proves the server is listening, and any other IOException means it is not up
        // yet. The loop gives up at i = 101, after about 10 s of 100 ms sleeps.
        for (int i = 0; ; i++) {
            try {
                new URL(base + "/sms/0").openStream().close();
            } catch (java.io.FileNotFoundException answered) {
                break;
            } catch (java.io.IOException notYet) {
                if (i > 100) throw notYet;
                Thread.sleep(100);
            }
        }
        return base;
    }

    /** Points the tests and the app at the stand-in at this address. */
    static void useServer(String base) {
        // Tests read the base address, and the app gets it through dispatch.api.url with /api/
        // appended.
        System.setProperty(BASE_PROPERTY, base);
        System.setProperty("dispatch.api.url", base + "/api/");
    }

    /** ServerErrorProcessor keeps the context of the process's application: this test's one. */
    @Before
    public void useThisApplication() throws Exception {
        // A static field, so it is set on null; otherwise it would keep the application of the
        // test that first set it.
        field(ServerErrorProcessor.class, "context").set(null, AppDelegate.getContext());
    }

    @After
    public void resetSingletons() throws Exception {
        // Shuts down this test's DBWorker executor and nulls both static instances, so the next
        // test does not reuse them.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field(DBWorker.class, "executor")
                .get(DBWorker.getInstance());
        executor.shutdown();
        field(DBWorker.class, "instance").set(null, null);
        field(AppDelegate.class, "instance").set(null, null);
        field(AppDelegate.class, "dbWorker").set(null, null);
        // An update round cut off by the end of a test would keep the next ones from starting.
        ((java.util.concurrent.atomic.AtomicInteger) field(com.LanriTra.Tools.OrdersUpdater.class, "updaterCounter").get(null)).set(0);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, private ones included,
        // hence setAccessible.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The screen shown in ApplicationActivity's container. */
    static android.app.Fragment top(ApplicationActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The text of this view of the activity. */
    static String text(ApplicationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (requests answer on background threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 15 s deadline. The condition is checked after each idle, about every 20 ms, and a
        // condition that throws fails the test at once.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** Waits until a toast with the given text has been shown. */
    static void waitForToast(int resId) throws Exception {
        final String text = AppDelegate.getContext().getString(resId);
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** A call on the stand-in itself (account set-up, codes sent by SMS, order state). */
    static JSONObject server(String method, String path, String body, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(BASE_PROPERTY) + path).openConnection();
        connection.setRequestMethod(method);
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Error statuses are read from the error stream, so the server's error body is still
        // returned as JSON.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        String text = bytes.toString("UTF-8").trim();
        // A JSON array answer is wrapped as {"list": [...]}, so every call returns a JSONObject.
        return new JSONObject(text.startsWith("[") ? "{\"list\":" + text + "}" : text);
    }

    static String lastCode(String phone) throws Exception {
        // The dispatch server exposes the last code it sent to a phone at /sms/<phone>.
        return server("GET", "/sms/" + phone, null, null).getString("code");
    }

    static String sha512(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, so the 64-byte digest gives a
        // 128-character string.
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Registers the phone on the stand-in (as another device would) and returns its login. */
    static String registerOnServer(String phone, String password) throws Exception {
        // Two calls, as a device would make them: request a code, then register with the code read
        // back through lastCode.
        server("POST", "/api/account/register/sendConfirmCode", "{\"phone\":\"" + phone + "\"}", null);
        server("POST", "/api/account/register", new JSONObject().put("phone", phone)
                .put("confirm_code", lastCode(phone)).put("password", password)
                .put("confirm_password", password).put("user_first_name", "Test").toString(), null);
        return phone;
    }

    /** Stores the credentials as a successful login does. */
    static void storeCredentials(String login, String password) throws Exception {
        SharedPreferences.Editor editor = AppDelegate.getSharedPreferences().edit();
        editor.putString(ConstantsHolder.getLogin(), login);
        // The password is kept as its SHA-512 hex, not as typed.
        editor.putString(ConstantsHolder.getPassword(), sha512(password));
        // commit() writes at once, so the app sees the credentials as soon as this returns.
        editor.commit();
    }

    /** A phone of ten digits not used by another test (the stand-in keeps its accounts). */
    static String newPhone() {
        // nanoTime in microseconds modulo 10^7, padded to seven digits: for example, a remainder
        // of 42317 gives 0500042317. The seven digits cycle every 10 s of nanoTime.
        return "050" + String.format("%07d", (System.nanoTime() / 1000) % 10000000);
    }
}
