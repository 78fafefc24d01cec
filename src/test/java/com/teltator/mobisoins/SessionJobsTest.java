/*
 * Drives the app's session behaviour end to end under Robolectric, each test starting from
 * LoginActivity through the AppTestBase helpers against the standin.WsStandIn server kept in the
 * shared static server field. Each test checks the session fields on TeltatorApplication, default
 * preferences, the latest toast and the next started activity. The main looper is idled after each
 * UI action so posted or delayed work actually runs before assertions. Tests that stop the server
 * or take its port rebuild it in a finally block, so later tests still find a server on port 443.
 * synchronizeFromMenu is shared with SettingsJobsTest.
 */
package com.teltator.mobisoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.UtilisateurDto;
import com.teltator.mobisoins.utils.CryptoUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The session jobs, each from the launcher against the stand-in. */
public class SessionJobsTest extends AppTestBase {

    /**
     * Casts the Robolectric application so tests can read the session fields currentUser,
     * currentService and credentials directly.
     */
    private static TeltatorApplication app() {
        return (TeltatorApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the locally stored user row by its key: the SHA-1 hex, from CryptoUtils.sha1Hex with
     * its second argument, of "LOGIN@PASSWORD@", both parts upper-cased in AppConfig.locale. For
     * example, "infirmiere" and "secret" give "INFIRMIERE@SECRET@" before hashing.
     */
    private static Utilisateur storedUser(String login, String password) {
        UtilisateurDto dto = new UtilisateurDto(app());
        // The DTO must be opened before get, and it is closed in finally so the database handle is
        // released even when get throws.
        dto.open();
        try {
            return dto.get(CryptoUtils.sha1Hex(String.format("%s@%s@", login.toUpperCase(AppConfig.locale),
                    password.toUpperCase(AppConfig.locale)), "vendor.example"));
        } finally {
            dto.close();
        }
    }

    /** The options menu, which the screens' toolbar holds. */
    private static android.view.Menu menu(android.app.Activity activity) {
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    // ---------------------------------------------------------------- job 1

    @Test
    public void job1_logInOnline() {
        // loginToPlanning goes all the way from the login screen to PlanningActivity, so every
        // assertion below sees a finished online login.
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");

        assertEquals("P1", app().currentUser.getId());
        assertEquals("S1", app().currentService.getId());
        // An online login also writes the user to the local database under the hashed key; job2's
        // offline login depends on this row.
        assertEquals("infirmiere", storedUser("infirmiere", "secret").getLogin());
        // savedLogin is what job2 later finds prefilled in R.id.user_email.
        assertEquals("infirmiere", PreferenceManager.getDefaultSharedPreferences(app()).getString("savedLogin", null));
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("last_connection", null));
        assertNotNull(planning.findViewById(R.id.planning_container));
    }

    @Test
    public void loginWithWrongPasswordShowsServerMessage() {
        LoginActivity login = launch();
        typeLogin(login, "infirmiere", "wrong");
        // The server's refusal arrives asynchronously, so the test waits for a toast instead of
        // just idling once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast shows the server's own message text, not an app string resource.
        assertEquals("Identifiant ou mot de passe incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(app().currentUser);
    }

    @Test
    public void loginWithEmptyPasswordIsRefusedByTheApp() {
        LoginActivity login = launch();
        // A password made of a single space counts as missing, so the app refuses it before any
        // request; one idle is enough and credentials are never set.
        typeLogin(login, "infirmiere", " ");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(login.getString(R.string.error_missing_username_password), ShadowToast.getTextOfLatestToast());
        assertNull(app().credentials);
    }

    // ---------------------------------------------------------------- job 2

    @Test
    public void job2_logInOffline() {
        // The online login stores the user and savedLogin, and clearSession drops only the
        // in-memory session. With the network off and the server stopped, a successful login can
        // come only from local data.
        loginToPlanning("infirmiere", "secret");
        app().clearSession();
        setNetwork(false);
        server.stop();
        try {
            LoginActivity login = launch();
            assertEquals("infirmiere", ((android.widget.EditText) login.findViewById(R.id.user_email)).getText().toString());
            typeLogin(login, "infirmiere", "secret");
            shadowOf(Looper.getMainLooper()).idle();

            next(login, PlanningActivity.class);
            assertEquals("P1", app().currentUser.getId());
        } finally {
            // Runs in finally so the following tests get a running server even when an assertion
            // above fails.
            restartServer();
        }
    }

    @Test
    public void offlineLoginWithWrongPasswordIsRefused() {
        // Only the network is switched off here; the server keeps running, and the local password
        // check rejects "wrong" with error_impossible_connection.
        loginToPlanning("infirmiere", "secret");
        app().clearSession();
        setNetwork(false);
        LoginActivity login = launch();
        typeLogin(login, "infirmiere", "wrong");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(login.getString(R.string.error_impossible_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(app().currentUser);
    }

    @Test
    public void firstLoginOfflineIsRefused() {
        // No earlier online login happened, so there is no local user to check against, and the
        // app answers with error_first_connection.
        setNetwork(false);
        LoginActivity login = launch();
        typeLogin(login, "infirmiere", "secret");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(login.getString(R.string.error_first_connection), ShadowToast.getTextOfLatestToast());
    }

    /** A fresh stand-in on the same address and port, after a test stopped it. */
    private static void restartServer() {
        // Stops the server again before building a new WsStandIn on port 443. Any failure becomes
        // an AssertionError so the calling test fails instead of carrying on without a server.
        try {
            server.stop();
            server = new standin.WsStandIn().start(443);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    // ---------------------------------------------------------------- jobs 3, 4

    private LoginActivity loginAsAide() {
        // This login has several services, so instead of moving on, LoginActivity shows a fragment
        // tagged "service"; the wait ends when that fragment exists.
        LoginActivity login = launch();
        typeLogin(login, "aide", "soins");
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("service") != null);
        return login;
    }

    @Test
    public void job3_chooseServiceAtLogin() {
        LoginActivity login = loginAsAide();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog)
                ((LoginActivity.ServiceSelectionDialog) login.getSupportFragmentManager().findFragmentByTag("service")).getDialog();
        // The server offers exactly two services to this login.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // The test does not rely on the adapter's order: it takes index 0 if that item's label is
        // "SSIAD Nord", otherwise index 1.
        int nord = "SSIAD Nord".equals(((com.teltator.mobisoins.entities.Service) dialog.getListView().getAdapter().getItem(0))
                .getLibelle()) ? 0 : 1;
        // Clicks with a real item view; choosing "SSIAD Nord" must lead to PlanningActivity with
        // service S2.
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(nord, null, dialog.getListView()),
                nord, nord);
        shadowOf(Looper.getMainLooper()).idle();

        next(login, PlanningActivity.class);
        assertEquals("S2", app().currentService.getId());
    }

    @Test
    public void job4_changeServiceFromMenu() {
        LoginActivity login = loginAsAide();
        android.support.v7.app.AlertDialog choice = (android.support.v7.app.AlertDialog)
                ((LoginActivity.ServiceSelectionDialog) login.getSupportFragmentManager().findFragmentByTag("service")).getDialog();
        // Picks whichever service is first (null view, position 0); the test records the chosen id
        // afterwards instead of assuming it.
        choice.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        PlanningActivity planning = next(login, PlanningActivity.class);
        String first = app().currentService.getId();

        // The change-service item is visible here because this user has more than one service.
        assertTrue(menu(planning).findItem(R.id.action_change_service).isVisible());
        shadowOf(planning).clickMenuItem(R.id.action_change_service);
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Relies on the menu's dialog listing S1 at index 0 and S2 at index 1. If the first choice
        // was S1, index 1 is clicked and S2 is expected; otherwise index 0 is clicked and S1 is
        // expected.
        int other = "S1".equals(first) ? 1 : 0;
        dialog.getListView().performItemClick(null, other, other);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("S1".equals(first) ? "S2" : "S1", app().currentService.getId());
    }

    // ---------------------------------------------------------------- job 6

    @Test
    public void job6_logOutFromMenu() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        shadowOf(planning).clickMenuItem(R.id.action_disconnect);
        // Advances the looper clock by 300 ms so work posted with a delay inside that window runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertTrue(planning.isFinishing());
        assertNull(app().currentUser);
        Intent intent = shadowOf(planning).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK empties the back stack, so Back from the login screen cannot
        // return to the planning.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void quitFromAnotherScreenGoesBackThroughPlanning() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        // Quitting from another screen does not log out directly. That screen finishes and starts
        // PlanningActivity with EXIT=true, and the planning clears the session and opens
        // LoginActivity.
        shadowOf(planning).clickMenuItem(R.id.action_messagerie);
        MessagerieActivity messagerie = next(planning, MessagerieActivity.class);
        shadowOf(messagerie).clickMenuItem(R.id.action_quit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertTrue(messagerie.isFinishing());
        Intent back = shadowOf(messagerie).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("EXIT", false));
        // Builds a PlanningActivity from the intent that was sent, to check what the planning does
        // when it receives EXIT.
        PlanningActivity exiting = org.robolectric.Robolectric.buildActivity(PlanningActivity.class, back).setup().get();
        assertTrue(exiting.isFinishing());
        assertNull(app().currentUser);
        assertEquals(LoginActivity.class.getName(), shadowOf(exiting).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- job 7

    @Test
    public void job7_autoLogoutAfterInactivity() {
        // The delay is stored as a string of milliseconds: "300000" is 5 minutes. It is committed
        // before login so the inactivity timer starts with it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_auto_logout", "300000").commit();
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");

        // Trace: 240 s idle, then a touch, then another 240 s. Only 240 s have passed since the
        // touch, which is under 300 s, so the user is still logged in. Without the reset, the 480
        // s total would already have logged the user out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(240000));
        // A plain ACTION_DOWN at (10, 10) with zero down time, event time and meta state; any
        // touch on the screen counts as activity.
        planning.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(240000));
        assertNotNull(app().currentUser);

        // 61 s more makes 301 s since the touch, just past the 300 s limit, so the logout has
        // fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
        assertTrue(planning.isFinishing());
        assertNull(app().currentUser);
        assertEquals(LoginActivity.class.getName(), shadowOf(planning).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- job 8

    @Test
    public void job8_screenWithoutSessionGoesBackToLogin() {
        // Opens the planning directly with no login, so currentUser is null and the screen must
        // send the user back to log in.
        PlanningActivity planning = org.robolectric.Robolectric.buildActivity(PlanningActivity.class).setup().get();

        assertEquals(planning.getString(R.string.reconnect), ShadowToast.getTextOfLatestToast());
        assertTrue(planning.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(planning).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- job 9

    @Test
    public void job9_offlineTitle() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        setNetwork(false);
        // The screen re-reads the network state only when it gets CONNECTIVITY_ACTION, so the
        // broadcast is needed after setNetwork.
        app().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(planning.getString(R.string.app_name) + " (hors-ligne)", planning.getTitle().toString());
        // While offline, the title gets a " (hors-ligne)" suffix and the refresh item is hidden.
        assertTrue(!menu(planning).findItem(R.id.action_refresh_data).isVisible());

        setNetwork(true);
        app().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(planning.getString(R.string.app_name), planning.getTitle().toString());
    }

    /** Synchronises from the planning menu and waits until the received data is imported (its progress dialog gone). */
    static void synchronizeFromMenu(PlanningActivity planning) {
        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        // The appearance of the last_synchro preference marks that the data arrived. Only after
        // that is the latest dialog taken as the import's progress dialog, and it closing marks
        // the end of the import.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app()).contains("last_synchro"));
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    /** The snackbar text view and its action, found under the screen's coordinator. */
    private static android.widget.TextView snackbarView(android.app.Activity activity, int id) {
        // The snackbar's text and its action share a parent, so the action is looked up through
        // the parent of snackbar_text. The result is null while no snackbar is shown.
        android.view.View bar = activity.findViewById(android.support.design.R.id.snackbar_text);
        return bar == null ? null : (android.widget.TextView) ((android.view.View) bar.getParent()).findViewById(id);
    }

    @Test
    public void job9_timeoutSnackbarWithRetry() throws Exception {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        // The day's sync brings the staff and their types that the screen lists.
        synchronizeFromMenu(planning);
        // 1500 ms, so the request to the silent server below fails fast.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("ws_timeout", "1500").commit();
        // A server that takes the connection and never answers.
        server.stop();
        java.net.ServerSocket silent = new java.net.ServerSocket(443, 50,
                java.net.InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")));
        PlanningsPersonnelActivity screen;
        try {
            shadowOf(planning).clickMenuItem(R.id.action_plannings_soignant);
            screen = next(planning, PlanningsPersonnelActivity.class);
            // Advances the looper by the same 1500 ms as ws_timeout so the timeout can fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            waitFor(() -> snackbarView(screen, android.support.design.R.id.snackbar_text) != null);
        } finally {
            // Closed in finally so port 443 is free for the new WsStandIn at the retry.
            silent.close();
        }
        assertEquals("Erreur réseau : délai dépassé", snackbarView(screen, android.support.design.R.id.snackbar_text).getText().toString());
        android.widget.TextView retry = snackbarView(screen, android.support.design.R.id.snackbar_action);
        assertEquals(screen.getString(R.string.retry), retry.getText().toString());

        // The retry runs against a live server, so the list fills and the empty-list message is
        // hidden.
        server = new standin.WsStandIn().start(443);
        retry.performClick();
        android.widget.ListView list = screen.findViewById(R.id.list_working_user);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.working_user_msg).getVisibility());
    }

    // ---------------------------------------------------------------- job 10

    @Test
    public void job10_notificationChannelsAndPermissionRequestsAtStart() {
        // Both permissions are denied before launch, so the login screen must ask for them at
        // start.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = launch();

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("com.teltator.mobisoins.GENERAL"));
        assertNotNull(manager.getNotificationChannel("com.teltator.mobisoins.TRANSFERT"));
        assertNotNull(manager.getNotificationChannel("com.teltator.mobisoins.MESSAGERIE"));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        // Both permissions are expected in one request with code 1, location first.
        assertEquals(1, request.requestCode);
        assertEquals(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                java.util.Arrays.asList(request.requestedPermissions));
    }
}
