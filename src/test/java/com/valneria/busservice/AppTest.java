/*
 * Base for the app tests. Each test gets its own BackendServer, and busservice.baseUrl points
 * ServiceGenerator at it, so the app's screens and the helpers here talk to the same server. The
 * helpers drive screens as a user would: fill types and clicks, waitFor pumps the main looper
 * until answers have arrived, next launches the activity the app just started, and snackbar reads
 * the message shown. signedIn and prefs set up and inspect the login state the app keeps in shared
 * preferences.
 */
package com.valneria.busservice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import com.valneria.busservice.extra.ApiClient;
import com.valneria.busservice.extra.Config;
import com.valneria.busservice.extra.GenericClass;
import com.valneria.busservice.extra.ServiceGenerator;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against a fresh backend stand-in on this machine, pointed at by busservice.baseUrl.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowStringFilter.class)
public abstract class AppTest {
    /**
     * Replaced before every test, so registrations and bookings never carry over from one test to
     * the next.
     */
    BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer();
        // start's result becomes the base URL that ServiceGenerator reads on its next call.
        System.setProperty("busservice.baseUrl", server.start(0));
    }

    @After
    public void stopServer() {
        // The property is left set, and the next test's startServer overwrites it.
        server.stop();
    }

    /** Registers mobile on the server through its API and signs it in as Login does. */
    String signedIn(String mobile, String password) throws Exception {
        ApiClient api = ServiceGenerator.createService(ApiClient.class);
        api.sendOtp(mobile).execute();
        // server.otp returns the code it issued, which lets this pass the OTP step; the otpid from
        // checkOtp is what register takes as proof.
        String otpid = api.checkOtp(server.otp(mobile), mobile).execute().body().data.get(0).get("otpid").toString();
        String id = api.register("Asha", "asha@example.com", password, mobile, otpid).execute().body().data.get(0).get("id").toString();
        // Uses the same keys Login writes, and commit() saves synchronously, so the next screen
        // built sees them at once.
        prefs().edit().putString("USER_ID", id).putString("USER_NAME", "Asha").putString("EMAIL", "asha@example.com")
                .putString("NO", mobile).putBoolean(Config.IS_LOGIN, true).commit();
        return id;
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the app and the tests share values only because both use
        // Config.PREF_NAME.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Config.PREF_NAME, 0);
    }

    /** What the server answers to userLogin. */
    static GenericClass login(String mobile, String password) throws Exception {
        return ServiceGenerator.createService(ApiClient.class).login(mobile, password).execute().body();
    }

    /** Types each text into the view of the same place in ids, then clicks button. */
    static void fill(Activity activity, int button, int[] ids, String... texts) {
        // texts needs at least ids.length entries or this throws ArrayIndexOutOfBoundsException;
        // extra texts are ignored.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(texts[i]);
        }
        activity.findViewById(button).performClick();
    }

    static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /** Runs the main looper, where the network answers arrive, until condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The looper is idled before the first check so already-posted work runs. After that the
        // loop sleeps 20 ms between idles to give the network thread time to deliver, and the test
        // fails once 10 seconds have passed.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the next activity that the app asked for, as Android would, once it has asked. */
    static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        // peek leaves the intent queued and getNextStartedActivity removes it, so each started
        // activity is taken once and in order.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails if the app started a different screen than the test expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the Snackbar that shows text in activity. */
    static void snackbar(Activity activity, String text) throws InterruptedException {
        waitFor(() -> text.equals(snackbarText(activity.getWindow().getDecorView())));
    }

    static String snackbarText(View view) {
        // Depth-first search of the window's views for the design library's snackbar text view;
        // returns the first text found, or null if there is none.
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            return ((TextView) view).getText().toString();
        }
        // The loop condition also stops views that are not groups from being cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = snackbarText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
