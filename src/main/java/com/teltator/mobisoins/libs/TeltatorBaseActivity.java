/*
 * A base activity that handles session checks, the auto-logout timer, permissions and messaging
 * updates for the app's screens. onCreate registers three notification channels on Android O and
 * later, and asks for location and storage permissions that are not yet granted on Android M and
 * later. onResume either logs out when the app is no longer initialized, or starts the shared
 * inactivity countdown. It also reads the messaging and consumables flags from the current
 * service. When messaging is on, it binds UpdaterService and registers a receiver for new-message
 * broadcasts, and onStop undoes both. User interaction restarts the countdown. logout and
 * showResultSnackbar give subclasses a common exit path and error display.
 */
package com.teltator.mobisoins.libs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.LoginActivity;
import com.teltator.mobisoins.PlanningActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.services.UpdaterService;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.util.ArrayList;
import java.util.List;

public abstract class TeltatorBaseActivity extends AppCompatActivity implements ServiceConnection {
    /**
     * Refreshed in each onResume where the session is valid; it gates both the binding in onResume
     * and the unbinding in onStop.
     */
    protected boolean hasMessagerie;
    protected boolean hasConsommables;
    /**
     * Obtained from AutoLogoutTimer.getInstance in onResume; it stays null on the login screen and
     * before the first valid resume.
     */
    protected AutoLogoutTimer inactivityTimer;
    private TeltatorApplication app;
    private MessageReceiver messageReceiver;
    /**
     * Guards against binding twice and against calling unbindService without a binding, which
     * throws IllegalArgumentException.
     */
    private boolean serviceBound = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes inflated views through the Iconics library's context
        // wrapper.
        super.attachBaseContext(com.mikepenz.iconics.context.IconicsContextWrapper.wrap(newBase));
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // The login screen never restarts the countdown. Cancelling then starting the shared
        // instance resets it to its full length on each touch or key event.
        if (inactivityTimer != null && !(this instanceof LoginActivity)) {
            AutoLogoutTimer timer = inactivityTimer;
            // Relance du compte à rebours d'inactivité
            if (AutoLogoutTimer.instance != null && timer.hasTimeout()) {
                AutoLogoutTimer.instance.cancel();
                AutoLogoutTimer.instance.start();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Notification channels exist only from API 26. Each subclass's onCreate calls this with
        // the same three ids, and re-creating an existing channel performs no new creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                createNotificationChannel("com.teltator.mobisoins.GENERAL", "Notifications générales", notificationManager);
                createNotificationChannel("com.teltator.mobisoins.TRANSFERT", "Notifications de transfert", notificationManager);
                createNotificationChannel("com.teltator.mobisoins.MESSAGERIE", "Notifications de messagerie", notificationManager);
            }
        }

        // Runtime permissions start at API 23; only the missing ones are requested, and an empty
        // list shows no dialog. The request code is 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permList = new ArrayList<>();

            // On demande les deux permissions
            addIfNotGranted(permList, Manifest.permission.ACCESS_FINE_LOCATION);
            addIfNotGranted(permList, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permList.size() > 0)
                ActivityCompat.requestPermissions(this, permList.toArray(new String[permList.size()]), 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        app = (TeltatorApplication) getApplication();

        boolean sessionValid = true;
        if (!(this instanceof LoginActivity)) {
            // When the app lost its state, the user is told to reconnect and sent through logout,
            // which finishes this activity. sessionValid stays false so the feature flags below
            // are not read from an empty app.
            if (AppUtils.isNotInitialized(app)) {
                Toast.makeText(this, R.string.reconnect, Toast.LENGTH_SHORT).show();
                logout();
                sessionValid = false; // App n'était plus initialisé
            } else {
                inactivityTimer = AutoLogoutTimer.getInstance(this);
                AutoLogoutTimer timer = inactivityTimer;
                // The active flag ensures the countdown is started once, not on every resume. A
                // later screen resuming finds active true and leaves the running countdown alone.
                if (AutoLogoutTimer.instance != null && !timer.active && timer.hasTimeout()) {
                    AutoLogoutTimer.instance.start();
                    timer.active = true;
                }
            }
        }

        if (sessionValid) {
            // Both flags are false when there is no current service.
            hasMessagerie = app.currentService != null && app.currentService.isMessagerie();
            hasConsommables = app.currentService != null && app.currentService.isConsommables();
        }

        if (hasMessagerie) {
            // serviceBound is set when bindService succeeds, so onStop unbinds even before a connection is reported.
            if (!serviceBound) {
                // BIND_AUTO_CREATE creates the service if needed. A false return leaves
                // serviceBound false, so onStop skips unbinding.
                serviceBound = bindService(new Intent(this, UpdaterService.class), this, Context.BIND_AUTO_CREATE);
            }

            if (messageReceiver == null)
                messageReceiver = new MessageReceiver();

            // Registered on each onResume while messaging is on, and paired with the unregister in
            // onStop.
            IntentFilter filter = new IntentFilter();
            filter.addAction(UpdaterService.NEW_MESSAGES_ACTION);
            registerReceiver(messageReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hasMessagerie) {
            if (serviceBound) {
                unbindService(this);
                serviceBound = false;
            }

            if (messageReceiver != null) {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered; catching it lets onStop finish.
                    unregisterReceiver(messageReceiver);
                } catch (IllegalArgumentException e) {
                    e.getMessage();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binding stays active until onStop unbinds it.
        serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // The binding remains registered after the service process dies, so serviceBound is kept
        // and onStop still unbinds.
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(String id, String name, NotificationManager notificationManager) {
        // Default importance with lights, blue light color and vibration. Private lockscreen
        // visibility hides the notification's content on a secure lock screen.
        NotificationChannel channel = new NotificationChannel(id, name,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
    }

    private void addIfNotGranted(List<String> list, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            list.add(permission);
        }
    }

    /**
     * Cancels the inactivity timer first. From the planning screen, it clears the session and
     * starts login with CLEAR_TOP, CLEAR_TASK and NEW_TASK. From any other screen except login,
     * it returns to the planning screen with EXIT=true and CLEAR_TOP. In every case this activity
     * finishes.
     */
    public final void logout() {
        // The countdown is cancelled before any navigation, whichever branch follows.
        stopInactivityTimer();

        // Affichage de l'activité d'origine
        Intent intent;
        if (!(this instanceof LoginActivity)) {
            if (this instanceof PlanningActivity) {
                ((TeltatorApplication) getApplication()).clearSession();
                intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent = new Intent(this, PlanningActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // CLEAR_TOP returns to the existing planning screen and removes the activities
                // above it; EXIT is the extra that screen receives.
                intent.putExtra("EXIT", true);
            }
            startActivity(intent);
        }
        finish();
    }

    private void stopInactivityTimer() {
        if (inactivityTimer != null) {
            inactivityTimer.cancelTimer();
        }
    }

    /**
     * Affiche un SnackBar avec un bouton Retry ou Cancel selon que le message provient d'un WebService ou autre
     *
     * @param error erreur à afficher
     */
    protected final void showResultSnackbar(final TimeoutError error) {
        if (error == null) return;

        // Without a request, or for a silent one, the action only dismisses; otherwise it offers a
        // retry.
        final boolean cancelAction = error.request == null || error.request.silent;

        // A timed-out error stays on screen until the user acts; other errors use the long
        // duration. The snackbar needs a view with id coordinator in the subclass layout.
        Snackbar.make(findViewById(R.id.coordinator), error.toString(), error.timedOut ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG)
                .setAction(cancelAction ? android.R.string.cancel : R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Si objet na pas été fourni ou incomplet, ou si opération canceled
                        if (cancelAction || error.request == null)
                            return;

                        // Retry runs a new WsServiceTask with the same request object.
                        new WsServiceTask(error.request).execute();
                    }
                })
                .setActionTextColor(ContextCompat.getColor(this, R.color.teltator_blue))
                .show();
    }

    public class MessageReceiver extends BroadcastReceiver {
        public MessageReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared case-insensitively, and only BaseActivity subclasses react by
            // showing the message icon.
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(UpdaterService.NEW_MESSAGES_ACTION)) {

                if (TeltatorBaseActivity.this instanceof BaseActivity)
                    ((BaseActivity) TeltatorBaseActivity.this).setMessageIcon(true);
            }
        }
    }
}
