/*
 * Robolectric tests that drive PlanningActivity after a login and a menu synchronisation, checking
 * the day list, sending and fetching data, patient loading, event dialogs, finalising the day,
 * directions and other caregivers' plannings. Every test starts from synced(), then acts through
 * menu items, row clicks and dialog buttons, and checks either the local database through the DTO
 * classes or the JSON that the inherited `server` holds. Work that runs off the main thread is
 * awaited with waitFor, and work posted to the main thread is run by idling the main looper before
 * fragments, dialogs or toasts are read. The dialog helper finds its fragment under the tag
 * "dialog", and held() reads the private `data` field of WsStandIn by reflection.
 */
package com.teltator.mobisoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teltator.mobisoins.dialogs.EvenementDialog;
import com.teltator.mobisoins.dialogs.PatientDialog;
import com.teltator.mobisoins.dialogs.SeanceInfoDialog;
import com.teltator.mobisoins.entities.Constante;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.adapters.EvenementAdapter;
import com.teltator.mobisoins.entities.datasources.ConstanteDto;
import com.teltator.mobisoins.entities.datasources.DbMarkerDto;
import com.teltator.mobisoins.entities.datasources.EvenementDto;
import com.teltator.mobisoins.entities.datasources.PatientDto;
import com.teltator.mobisoins.entities.datasources.PlanningDto;
import com.teltator.mobisoins.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import standin.WsStandIn;

/** The planning screen and the synchronisation, from a login against the stand-in. */
public class PlanningJobsTest extends AppTestBase {

    @Test
    public void job11_seeDayPlanning_listsTheDayEventsFromTheLocalDatabase() {
        PlanningActivity planning = synced();
        // A second activity is built after the sync, so its list comes from what the sync wrote to
        // the local database rather than from the first activity's state.
        planning = Robolectric.buildActivity(PlanningActivity.class).setup().get();
        ListView list = planning.planningFragment.getListView();
        // Three events are expected: row 0 is a patient visit and row 2 is the non-patient
        // meeting.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("DUPONT Jeanne", rowText(list, 0, R.id.item_evenement_libelle));
        assertEquals("Réunion d'équipe", rowText(list, 2, R.id.item_evenement_libelle));
    }

    @Test
    public void job12_synchronise_sendsPendingDataImportsReplyAndAdvancesMarkers() throws Exception {
        PlanningActivity planning = synced();
        Context context = planning.getApplicationContext();
        // Leaves a constant with id -1 for patient M1, so the synchronisation has something to
        // send.
        pendingConstante(context);

        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        // The send is finished once nothing is left to send locally; the reply may still be
        // arriving, so the checks below read what it wrote.
        waitFor(() -> dao(new ConstanteDto(context), d -> d.getListToSend().isEmpty()));

        assertTrue(held().getAsJsonArray("constantes").toString().contains("\"maladeId\":\"M1\""));
        assertNotNull(dao(new DbMarkerDto(context), d -> d.getMarkers().getLastSynchro()));
        // The day's planning is read by the key todayId() and the user "P1", the same key the sync
        // writes under.
        assertEquals(3, dao(new PlanningDto(context), d -> d.get(todayId(), "P1").getEvenements().size()).intValue());
    }

    @Test
    public void job13_afterSync_refreshesClinicalDataOfSentPatients() {
        PlanningActivity planning = synced();
        Context context = planning.getApplicationContext();
        pendingConstante(context);

        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        // Waits both for constant 7001 from the server and for an M1 constant of value 38.2 with
        // an id above 1000, which the test counts as the sent row (id -1) returned by the server.
        waitFor(() -> dao(new ConstanteDto(context), d -> d.get(7001) != null
                && d.getList("M1").stream().anyMatch(c -> c.getId() > 1000 && Math.abs(c.getValue() - 38.2) < 0.001)));
        // 61.5 is compared within 0.001, because the value is a double.
        assertEquals(61.5, dao(new ConstanteDto(context), d -> d.get(7001).getValue()), 0.001);
    }

    @Test
    public void job14_pendingDataIndicator_followsTheDataToSend() {
        PlanningActivity planning = synced();
        TeltatorApplication app = (TeltatorApplication) planning.getApplication();
        // Right after the sync nothing waits to be sent, so the flag is false and the plain sync
        // icon is shown.
        assertFalse(app.dataPending);
        assertEquals(R.drawable.ic_action_sync, syncIcon(planning));
        // the team meeting done, then the day finalised, offline: both wait to be sent
        EvenementDto events = new EvenementDto(planning);
        events.open();
        // Event 503 is the team meeting; state 2 is written straight to the database while the DTO
        // is open, before it is closed.
        Evenement done = events.get(503);
        done.setEtat(2);
        events.update(done);
        events.close();
        // Finalising the day asks for confirmation first, so the positive button of the newest
        // dialog has to be clicked.
        planning.planningFragment.getView().findViewById(R.id.btn_send_new_planning).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A fresh activity recomputes the pending flag and its toolbar icon from the database.
        PlanningActivity shown = Robolectric.buildActivity(PlanningActivity.class).setup().get();
        waitFor(() -> app.dataPending);
        assertEquals(R.drawable.ic_action_sync_pending, syncIcon(shown));

        shadowOf(shown).clickMenuItem(R.id.action_refresh_data);
        // Waits until the server's reply has moved event 503 to state 9 and the latest dialog has
        // closed, so that the flag and icon checks below see the finished sync.
        waitFor(() -> dao(new EvenementDto(shown), d -> d.get(503) != null && d.get(503).getEtat() == 9)
                && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(app.dataPending);
        assertEquals(R.drawable.ic_action_sync, syncIcon(shown));
        // what the server accepted came back processed: a second sync has none of it to send
        assertTrue(dao(new PlanningDto(shown), d -> d.getListToSend("P1")).isEmpty());
        assertTrue(dao(new EvenementDto(shown), d -> d.getEvenementsRealises("P1")).isEmpty());
    }

    @Test
    public void job15_loadPatients_writesTheServerPatientsLocally() throws Exception {
        PlanningActivity planning = synced();
        // Changing M2's phone on the server before loading shows that the local value can only
        // have come from the server.
        patientOnServer("M2").addProperty("tel", "0149999999");

        shadowOf(planning).clickMenuItem(R.id.action_load_data);
        PatientDialog dialog = dialog(planning, PatientDialog.class);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast text is the only sign that the load finished, and it counts the two patients.
        waitFor(() -> "2 patients chargés".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0149999999", dao(new PatientDto(planning), d -> d.get("M2", "S1").getTel()));
    }

    @Test
    public void job16_startPatientVisit_opensTheFileOnTheSeanceScreen() {
        PlanningActivity planning = synced();
        shadowOf(planning).clickMenuItem(R.id.action_add_seance);
        PatientDialog dialog = dialog(planning, PatientDialog.class);
        ListView patients = dialog.getDialog().findViewById(R.id.liste_patients);
        // The row view comes from the adapter with a null convertView, and the id is the adapter's
        // id for position 0.
        patients.performItemClick(patients.getAdapter().getView(0, null, patients), 0, patients.getAdapter().getItemId(0));

        waitFor(() -> shadowOf(planning).peekNextStartedActivity() != null);
        Intent visit = shadowOf(planning).peekNextStartedActivity();
        assertEquals(DossierActivity.class.getName(), visit.getComponent().getClassName());
        assertEquals("M1", ((com.teltator.mobisoins.entities.Patient) visit.getParcelableExtra("patient")).getId());
        assertNotNull(visit.getParcelableExtra("planning"));
        DossierActivity dossier = next(planning, DossierActivity.class);
        // Runs the pending fragment transaction, so the content fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dossier.getSupportFragmentManager().findFragmentByTag("ContentFragment"));
    }

    @Test
    public void job17_addNonPatientEvent_isStoredAndValidatedByTheServer() throws Exception {
        PlanningActivity planning = synced();
        AlertDialog dialog = newEventDialog(planning, "Réunion d'équipe");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Three events were held before, so a fourth means the new event reached the server.
        waitFor(() -> heldEvents("P1").size() == 4);
        // Type 7, an id above 1000 and state 9 together mark the local copy that the server
        // validated.
        waitFor(() -> eventsOfToday(planning).stream()
                .anyMatch(e -> e.getTypeEvenementId() == 7 && e.getId() > 1000 && e.getEtat() == 9));
    }

    @Test
    public void job18_validateEventFromPlanning_marksItTreated() throws Exception {
        PlanningActivity planning = synced();
        ListView list = planning.planningFragment.getListView();
        // Row 2 is the meeting; the click goes to a freshly inflated row view, not to a view on
        // screen.
        row(list, 2).performClick();
        EvenementDialog dialog = dialog(planning, EvenementDialog.class);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> dao(new EvenementDto(planning), d -> d.get(503).getEtat()) == 9);
        // Index 2 of the server's events is the same meeting, now in state 9.
        assertEquals(9, heldEvents("P1").get(2).getAsJsonObject().get("etat").getAsInt());
    }

    @Test
    public void job19_finaliseDayPlanning_setsItDone() {
        PlanningActivity planning = synced();
        View send = planning.planningFragment.getView().findViewById(R.id.btn_send_new_planning);
        // The finalise button has to be visible before the click, or the test would pass without
        // acting.
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // State 2 marks the finalised day.
        assertEquals(2, dao(new PlanningDto(planning), d -> d.get(todayId(), "P1").getEtat()).intValue());
    }

    @Test
    public void job20_directionsToPatient_opensMapsWithTheAddress() {
        PlanningActivity planning = synced();
        LocationManager locations = (LocationManager) planning.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        // Enables GPS and gives it a last known position at 48.85, 2.35 as the trip's start point.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Registers a maps activity so that an ACTION_VIEW intent can resolve to something.
        shadowOf(planning.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));

        ListView list = planning.planningFragment.getListView();
        // The long-click listener is called directly with row 0, position 0 and id 0.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);

        Intent maps = shadowOf(planning).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The start is formatted with six decimals (48.85 becomes 48.850000), and spaces in the
        // patient's address become '+'.
        assertEquals("http://maps.google.com/maps?saddr=48.850000,2.350000&daddr=12+rue+des+Lilas+75011+Paris",
                maps.getData().toString());
    }

    @Test
    public void job21_otherCaregiversPlannings_showsTheirVisits() {
        PlanningActivity planning = synced();
        shadowOf(planning).clickMenuItem(R.id.action_plannings_soignant);
        PlanningsPersonnelActivity others = next(planning, PlanningsPersonnelActivity.class);
        ListView users = others.findViewById(R.id.list_working_user);
        // The list is filled asynchronously, so the wait covers both a missing adapter and an
        // incomplete count.
        waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 2);

        for (int i = 0; i < 2; i++) {
            View row = users.getAdapter().getView(i, null, users);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().contains("Durand")) {
                // Clicks every row whose label contains "Durand", passing the position as the id.
                users.performItemClick(row, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Fragment info = others.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(info instanceof SeanceInfoDialog);
    }

    // ------------------------------------------------------------ rules the jobs rest on

    @Test
    public void eventWithInvalidMileage_isRefusedAndNotSaved() {
        PlanningActivity planning = synced();
        AlertDialog dialog = newEventDialog(planning, "Pause");
        View mileage = dialog.findViewById(R.id.layout_kilometrage);
        // Opens the mileage entry dialog, which becomes the latest dialog.
        mileage.performClick();
        android.app.Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.edit_text)).setText("150");
        ((android.support.v7.app.AlertDialog) entry).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // 150 is refused with this toast, and the event count stays at three.
        assertEquals(planning.getString(R.string.error_kilometrage_non_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(3, eventsOfToday(planning).size());
    }

    @Test
    public void unplannedEventAddedWithoutSync_canBeDeletedOnline() {
        PlanningActivity planning = synced();
        // With auto sync off, the new event stays local with a negative id.
        PreferenceManager.getDefaultSharedPreferences(planning).edit().putBoolean("pref_auto_sync", false).commit();
        newEventDialog(planning, "Réunion d'équipe").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, eventsOfToday(planning).size());

        ListView list = planning.planningFragment.getListView();
        // Keeps the last row with a negative id; if none exists, -1 stays and row() fails.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((EvenementAdapter) list.getAdapter()).getRealItem(i).getId() < 0) {
                position = i;
            }
        }
        // Auto sync is turned back on before the deletion, so the deletion is carried out online.
        PreferenceManager.getDefaultSharedPreferences(planning).edit().putBoolean("pref_auto_sync", true).commit();
        row(list, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An unplanned event counts as done: its edition is confirmed first.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EvenementDialog edit = dialog(planning, EvenementDialog.class);
        ((AlertDialog) edit.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, eventsOfToday(planning).size());
        // The adapter has to drop the row too, not only the database.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void runningEvent_isPromptedAndItsVisitReopensOnTheSeanceScreen() {
        PlanningActivity planning = synced();
        EvenementDto events = new EvenementDto(planning);
        events.open();
        Evenement running = events.get(501);
        // Marking event 501 as running is what makes the next activity show its prompt.
        running.setEnCours(true);
        events.update(running);

        PlanningActivity shown = Robolectric.buildActivity(PlanningActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent visit = shadowOf(shown).getNextStartedActivity();
        assertEquals(DossierActivity.class.getName(), visit.getComponent().getClassName());
        // The fragment extra carries the seance screen to open for the running visit.
        assertTrue(visit.getSerializableExtra("fragment") instanceof com.teltator.mobisoins.fragments.SeanceFragment);
        assertEquals(501, ((Evenement) visit.getParcelableExtra("evenement")).getId());
    }

    // ------------------------------------------------------------ helpers

    /** Logs in, synchronises from the menu and waits for the day's planning to be shown. */
    private PlanningActivity synced() {
        // loginToPlanning is inherited.
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        // The null checks run first so that getView() and planning are never read too early; no
        // dialog may be showing, so the sync's dialogs are closed before a test clicks.
        waitFor(() -> planning.planningFragment != null && planning.planningFragment.getView() != null
                && planning.planningFragment.planning.getEvenements().size() == 3
                && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return planning;
    }

    private AlertDialog newEventDialog(PlanningActivity planning, String type) {
        shadowOf(planning).clickMenuItem(R.id.action_add_event_hp);
        EvenementDialog dialog = dialog(planning, EvenementDialog.class);
        Spinner types = dialog.getDialog().findViewById(R.id.choix_type_evenement);
        // If several items match, the last one is selected; if none matches, the spinner keeps its
        // default.
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (type.equals(types.getAdapter().getItem(i).toString())) {
                types.setSelection(i);
            }
        }
        // Lets the selection listener run, so the dialog adapts to the chosen type before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    private static <T extends DialogFragment> T dialog(PlanningActivity planning, Class<T> type) {
        // Runs any pending commit first; otherwise the fragment would not be found yet.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = planning.getSupportFragmentManager().findFragmentByTag("dialog");
        // On failure the message shows the fragment found and the latest toast, since a toast
        // often appears instead of a dialog.
        assertTrue(String.valueOf(fragment) + " / " + ShadowToast.getTextOfLatestToast(), type.isInstance(fragment));
        return type.cast(fragment);
    }

    /** The icon the planning's toolbar shows on its synchronise item. */
    private static int syncIcon(PlanningActivity planning) {
        // Idling applies any pending menu refresh, so the icon matches the current pending flag.
        shadowOf(Looper.getMainLooper()).idle();
        android.view.MenuItem sync = ((android.support.v7.widget.Toolbar) planning.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_refresh_data);
        // The drawable's source resource id is compared with R.drawable ids.
        return shadowOf(sync.getIcon()).getCreatedFromResId();
    }

    private static View row(ListView list, int position) {
        // A null convertView inflates a new row on each call, so the view's state is whatever
        // getView sets.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void pendingConstante(Context context) {
        ConstanteDto dto = new ConstanteDto(context);
        dto.open();
        // The date is formatted "yyyy-MM-dd HH:mm:ss" at the current time, so the row belongs to
        // today.
        dto.insert(new Constante(-1, 2, "M1", "P1", DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"), 38.2, "fièvre", null));
        dto.close();
    }

    private static List<Evenement> eventsOfToday(Context context) {
        return dao(new EvenementDto(context), d -> d.getList(todayId()));
    }

    private static int todayId() {
        // Truncating to midnight gives the same day key for any time of day; it indexes both
        // plannings and events.
        return DateUtils.toDateInt(DateUtils.truncateToDay(new Date()));
    }

    private static <D extends com.teltator.mobisoins.libs.BaseDao<?>, R> R dao(D dto, Function<D, R> read) {
        // The DAO is opened before the read and closed in finally, even if the read throws; the
        // returned value is used after the close.
        dto.open();
        try {
            return read.apply(dto);
        } finally {
            dto.close();
        }
    }

    /** What the stand-in holds (its data, seeded then fed by the app). */
    private static JsonObject held() {
        try {
            // `data` is private, so it is read by reflection from the inherited `server`.
            Field data = WsStandIn.class.getDeclaredField("data");
            data.setAccessible(true);
            return (JsonObject) data.get(server);
        } catch (ReflectiveOperationException ex) {
            // Reflection failures become an AssertionError, so the test fails instead of having to
            // declare checked exceptions.
            throw new AssertionError(ex);
        }
    }

    /** The events of the day's planning the stand-in holds for the user. */
    private static com.google.gson.JsonArray heldEvents(String user) {
        // Returns the events of the first planning whose userId matches; if none matches, the test
        // fails with the user's name.
        for (JsonElement p : held().getAsJsonArray("plannings")) {
            if (user.equals(p.getAsJsonObject().get("userId").getAsString())) {
                return p.getAsJsonObject().getAsJsonArray("evenements");
            }
        }
        throw new AssertionError(user);
    }

    private static JsonObject patientOnServer(String id) {
        // Returns the live JSON object, so changes to it change what the server holds.
        for (JsonElement p : held().getAsJsonArray("patients")) {
            if (id.equals(p.getAsJsonObject().get("id").getAsString())) {
                return p.getAsJsonObject();
            }
        }
        throw new AssertionError(id);
    }
}
