package com.teltator.mobisoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.teltator.mobisoins.libs.AutoLogoutTimer;
import com.teltator.mobisoins.sync.DatabaseHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.WsStandIn;

/**
 * Starts the web-service stand-in (port 443 of the loopback address that target/standin-hosts gives its host names,
 * as the app's addresses have no port) and the app from its launcher,
 * pointed at the stand-in through the app's own settings. Conscrypt stays off: the JDK's TLS serves the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {

    protected static WsStandIn server;

    /** Each test starts from the seeded server data and, as a fresh install, without the previous test's singletons. */
    @Before
    public void startServer() throws Exception {
        dropProcessSingletons();
        server = new WsStandIn().start(443);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        dropProcessSingletons();
    }

    /**
     * Process-wide singletons outlive a test, while each test gets a new application and data directory: the
     * database helper (bound to the previous test's files) and the inactivity timer (bound to its screen) are dropped.
     */
    static void dropProcessSingletons() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((DatabaseHelper) helper.get(null)).close();
            helper.set(null, null);
        }
        Field instance = AutoLogoutTimer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object timer = instance.get(null);
        if (timer != null) {
            ((android.os.CountDownTimer) timer).cancel();
            instance.set(null, null);
        }
    }

    @Before
    public void pointAppAtStandIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        setNetwork(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_custom_ws_address", true)
                .putString("ws_address_to_use", "www.acme-hosting.example")
                .putString("database_to_use", "demo")
                .putString("ws_timeout", "20000")
                .putBoolean("use_mdm", true)
                .commit();
    }

    /** Wi-Fi on, or no network at all. */
    protected static void setNetwork(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The launcher activity, started with the launcher intent that the manifest declares. */
    protected LoginActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the login and password and presses the connect button, as a user does. */
    protected static void typeLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.user_email)).setText(user);
        ((EditText) login.findViewById(R.id.user_password)).setText(password);
        login.findViewById(R.id.connect).performClick();
    }

    /** From the launcher, logs in online as the given seeded user and opens the planning screen it leads to. */
    protected PlanningActivity loginToPlanning(String user, String password) {
        LoginActivity login = launch();
        typeLogin(login, user, password);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, PlanningActivity.class);
    }

    /** The activity that the given one started last, created and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(String.valueOf(intent), type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
