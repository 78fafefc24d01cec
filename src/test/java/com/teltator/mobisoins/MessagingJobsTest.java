/*
 * Drives the internal messaging screens end to end under Robolectric: login reaches the planning,
 * its menu opens the mailbox, a ViewPager shows received and sent folders, and messages are read,
 * written, replied to, deleted and polled for. Outcomes are checked on the JSON that server.held
 * returns under "messages", so the tests end by waiting for that data to change. Helpers find a
 * folder's list through its fragment's "type" argument and a row by its title. Several tests first
 * synchronise from the planning menu and wait until the planning fragment has been replaced and
 * resumed before going on.
 */
package com.teltator.mobisoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teltator.mobisoins.entities.MessageInterne;

import com.teltator.mobisoins.services.UpdaterService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.WsStandIn;

/** Internal messaging, run from the app's start against the stand-in. */
public class MessagingJobsTest extends AppTestBase {

    /** The messages the stand-in holds. */
    static JsonArray heldMessages() {
        return server.held("messages");
    }

    /** The message the stand-in holds with that title, or null. */
    static JsonObject heldMessage(String titre) {
        // Linear scan on exact title: the first match wins, so with duplicate titles only the
        // earliest is returned; an element without a string "titre" makes get return null and the
        // call fail.
        for (JsonElement e : heldMessages()) {
            if (titre.equals(e.getAsJsonObject().get("titre").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** From the launcher to the mailbox through the planning menu. */
    MessagerieActivity openMailbox() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        shadowOf(planning).clickMenuItem(R.id.action_messagerie);
        return next(planning, MessagerieActivity.class);
    }

    /**
     * Switches the pager to the page, lets the main looper run, then searches the activity's
     * fragments for the one whose "type" argument matches the page, returning its message list or
     * null when none matches.
     */
    static ListView folder(MessagerieActivity mailbox, int page) {
        android.support.v4.view.ViewPager pager = mailbox.findViewById(R.id.viewPager_mail);
        pager.setCurrentItem(page);
        // Idling lets the pager create and attach the new page's fragment before the fragments are
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        for (android.support.v4.app.Fragment f : mailbox.getSupportFragmentManager().getFragments()) {
            // Page 1 is matched to ENVOYES and every other page to RECUS; the argument is compared
            // through toString, so any serializable type with that text matches.
            if (f.getArguments() != null && f.getArguments().getSerializable("type") != null
                    && f.getArguments().getSerializable("type").toString().equals(page == 1 ? "ENVOYES" : "RECUS")) {
                return f.getView().findViewById(R.id.listview_messages);
            }
        }
        return null;
    }

    /** The row of the message with that title, or -1. */
    static int position(ListView list, String titre) {
        // The adapter null check sits in the loop condition, so a list without an adapter yields
        // -1 instead of throwing; items are cast to MessageInterne.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (titre.equals(((MessageInterne) list.getAdapter().getItem(i)).getTitre())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void job46_mailboxShowsReceivedAndSentTabsAfterASync() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        // The fragment taken before the refresh lets the wait below tell that synchronisation
        // finished and a new planning fragment is showing.
        Object before = planning.planningFragment;
        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        waitFor(() -> planning.planningFragment != before && planning.planningFragment.isResumed());
        shadowOf(planning).clickMenuItem(R.id.action_messagerie);
        MessagerieActivity mailbox = next(planning, MessagerieActivity.class);
        ListView received = folder(mailbox, 0);
        // After the sync, the seeded message must appear in the received folder and must be
        // missing from the sent one.
        assertTrue(position(received, "Mme Dupont") >= 0);
        ListView sent = folder(mailbox, 1);
        assertTrue(position(sent, "Mme Dupont") < 0);
    }

    @Test
    public void job47_readMessageMarksItReadOnServer() {
        MessagerieActivity mailbox = openMailbox();
        ListView received = folder(mailbox, 0);
        int row = position(received, "Mme Dupont");
        // The row view built by the adapter is passed with its position, as a tap hands them to
        // the list's listener.
        received.performItemClick(received.getAdapter().getView(row, null, received), row, row);
        MessageActivity message = next(mailbox, MessageActivity.class);
        assertNotNull(message.findViewById(R.id.fragment_container));
        // The read is reported in the background, so the test polls the server copy's "lu" flag
        // instead of asserting at once.
        waitFor(() -> heldMessage("Mme Dupont").get("lu").getAsBoolean());
    }

    /** Picks in the spinner the row whose view carries that tag, as a tap in its drop-down does. */
    static void choose(Spinner spinner, String tag) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            View row = spinner.getAdapter().getView(i, null, spinner);
            if (tag.equals(row.getTag())) {
                // Calls the listener directly with the freshly built row view; every row with the
                // tag fires, not only the first.
                spinner.getOnItemSelectedListener().onItemSelected(spinner, row, i, i);
            }
        }
    }

    @Test
    public void job48_writeToColleagueAboutPatient() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        Object before = planning.planningFragment;
        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        waitFor(() -> planning.planningFragment != before && planning.planningFragment.isResumed());
        shadowOf(planning).clickMenuItem(R.id.action_messagerie);
        MessagerieActivity mailbox = next(planning, MessagerieActivity.class);
        shadowOf(mailbox).clickMenuItem(R.id.action_new_message);
        MessageActivity message = next(mailbox, MessageActivity.class);
        Spinner recipients = message.findViewById(R.id.form_spinner_liste_personnel);
        Spinner patients = message.findViewById(R.id.form_spinner_liste_patient);
        // The spinners are filled in the background; choosing before their adapters exist would
        // fail on getAdapter().
        waitFor(() -> recipients.getAdapter() != null && patients.getAdapter() != null);
        choose(recipients, "pdurand");
        choose(patients, "M1");
        ((EditText) message.findViewById(R.id.form_msg_objet)).setText("Matériel Mme Dupont");
        ((EditText) message.findViewById(R.id.form_msg_message)).setText("Peux-tu apporter des compresses ?");
        // Sending runs in the background; the wait ends once a message with this title is held on
        // the server.
        shadowOf(message).clickMenuItem(R.id.action_send_message);
        waitFor(() -> heldMessage("Matériel Mme Dupont") != null);
        JsonObject sent = heldMessage("Matériel Mme Dupont");
        // The spinner tags chosen above come back as the recipient and the patient of the sent
        // message.
        assertEquals("pdurand", sent.get("destinataire").getAsString());
        assertEquals("M1", sent.get("patient").getAsString());
    }

    @Test
    public void replyGoesToTheSenderWithItsPatient() {
        // the sender also among the other recipients
        JsonArray others = new JsonArray();
        others.add("pdurand");
        others.add("lbernard");
        // The held message gains extra recipients before the mailbox opens, so the app reads them
        // when showing it.
        heldMessage("Mme Dupont").add("autresDestinataires", others);
        MessagerieActivity mailbox = openMailbox();
        ListView received = folder(mailbox, 0);
        int row = position(received, "Mme Dupont");
        received.performItemClick(received.getAdapter().getView(row, null, received), row, row);
        MessageActivity message = next(mailbox, MessageActivity.class);
        shadowOf(message).clickMenuItem(R.id.action_reply_message_to);
        // Idling lets the reply action fill in the form before the subject and body are typed over
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) message.findViewById(R.id.form_msg_objet)).setText("Re: Mme Dupont");
        ((EditText) message.findViewById(R.id.form_msg_message)).setText("Bien noté, je passe demain.");
        shadowOf(message).clickMenuItem(R.id.action_send_message);
        waitFor(() -> heldMessage("Re: Mme Dupont") != null);
        JsonObject sent = heldMessage("Re: Mme Dupont");
        // The reply goes to the original sender, comes from the logged-in user and keeps the
        // original patient; the other recipients added above are dropped.
        assertEquals("pdurand", sent.get("destinataire").getAsString());
        assertEquals("cmartin", sent.get("expediteur").getAsString());
        assertEquals("M1", sent.get("patient").getAsString());
        assertFalse(sent.get("autresDestinataires").toString().contains("pdurand"));
        // a reply to the author goes to the author alone
        assertFalse(sent.get("autresDestinataires").toString().contains("lbernard"));
    }

    @Test
    public void job49_deleteMessage() {
        MessagerieActivity mailbox = openMailbox();
        ListView received = folder(mailbox, 0);
        int row = position(received, "Mme Dupont");
        // The long press goes straight to the list's listener; the confirmation dialog appears
        // once the looper has run.
        received.getOnItemLongClickListener().onItemLongClick(received, received.getAdapter().getView(row, null, received), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> heldMessage("Mme Dupont") == null);
        // the user no longer sees it: gone from the list, or the list hidden behind its empty view when it was the last
        waitFor(() -> received.getVisibility() != android.view.View.VISIBLE || position(received, "Mme Dupont") < 0);
    }

    @Test
    public void job50_pollingStoresNewMessagesAndNotifies() throws Exception {
        // Messaging notifications are switched on in the default preferences before login, and
        // commit writes them at once, so the later poll can post one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("messagerie_notification", true).commit();
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        // The planning activity itself is one of the application's bound service connections.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(planning));
        Object before = planning.planningFragment;
        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        waitFor(() -> planning.planningFragment != before && planning.planningFragment.isResumed());
        // after the synchronisation, the other caregiver writes to this one
        Thread.sleep(1100);
        JsonObject sent = new JsonObject();
        sent.addProperty("id", 902);
        sent.addProperty("userId", "P2");
        sent.addProperty("expediteur", "pdurand");
        sent.addProperty("destinataire", "cmartin");
        sent.addProperty("titre", "Planning de demain");
        sent.addProperty("message", "Je prends M. Leroy.");
        // Emission time is now, in yyyy-MM-dd HH:mm:ss with the French locale.
        sent.addProperty("dateEmission", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.FRANCE).format(new java.util.Date()));
        heldMessages().add(sent);

        // the service's periodic poll, run twice: the new message, then nothing new
        org.robolectric.android.controller.ServiceController<UpdaterService> controller = Robolectric.buildService(UpdaterService.class).create();
        UpdaterService service = controller.get();
        // The private syncRunnable is read by reflection and run on the test thread instead of
        // waiting for its schedule.
        java.lang.reflect.Field poll = UpdaterService.class.getDeclaredField("syncRunnable");
        poll.setAccessible(true);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts the NEW_MESSAGES_ACTION broadcasts sent so far; the supplier re-reads them at
        // each call, so the waits see new ones.
        java.util.function.LongSupplier broadcasts = () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().filter(i -> UpdaterService.NEW_MESSAGES_ACTION.equals(i.getAction())).count();
        long earlier = broadcasts.getAsLong();
        // After poll n the count must reach earlier + n, so each of the two polls, the second with
        // nothing new, sends one broadcast; with earlier at 0 the waits expect 1, then 2.
        for (int polls = 1; polls <= 2; polls++) {
            ((Runnable) poll.get(service)).run();
            long expected = earlier + polls;
            waitFor(() -> broadcasts.getAsLong() == expected);
        }
        // At least one notification is shown once both polls have run.
        assertTrue(shadowOf(notifications).size() > 0);
        controller.destroy();
        // the planning's mail icon turned to the new-mail one
        shadowOf(Looper.getMainLooper()).idle();
        android.view.MenuItem mail = ((android.support.v7.widget.Toolbar) planning.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_messagerie);
        assertEquals(R.drawable.ic_action_email_new_red, shadowOf(mail.getIcon()).getCreatedFromResId());

        // the notification leads to the mailbox, the new message in the received tab
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // setup() takes the activity through create, start and resume; the received folder then
        // holds both the polled message and the earlier one.
        MessagerieActivity mailbox = Robolectric.buildActivity(MessagerieActivity.class, open).setup().get();
        assertTrue(position(folder(mailbox, 0), "Planning de demain") >= 0);
        assertTrue(position(folder(mailbox, 0), "Mme Dupont") >= 0);
    }

    @Test
    public void messageWithoutRecipientNotSent() {
        MessagerieActivity mailbox = openMailbox();
        shadowOf(mailbox).clickMenuItem(R.id.action_new_message);
        MessageActivity message = next(mailbox, MessageActivity.class);
        // No recipient is chosen before the form is filled and sent.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) message.findViewById(R.id.form_msg_objet)).setText("Sans destinataire");
        ((EditText) message.findViewById(R.id.form_msg_message)).setText("Texte");
        shadowOf(message).clickMenuItem(R.id.action_send_message);
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper has run, the server still holds no message with this title.
        assertEquals(null, heldMessage("Sans destinataire"));
    }
}

