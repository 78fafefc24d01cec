/*
 * Runs end-to-end Robolectric tests that drive the patient file (DossierActivity) as a user would:
 * login, service choice, planning synchronisation, and a click on the patient's planned visit. A
 * chain of helpers carries control through these steps. loginToPlanning and synchronize fill the
 * planning, and clickVisit rebuilds DossierActivity from the intent the planning starts.
 * clickDrawer, tab and the dialog helpers then move inside the file. Results are checked in two
 * places: storedEvent reads the event from the device database, and heldEvent looks it up among
 * the events the test server holds. For NFC, FakeNdefTag answers the platform's tag service
 * through a dynamic proxy, and holdTag replays a foreground-dispatch discovery; nfcOn has to run
 * before the app starts.
 */
package com.teltator.mobisoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.DateGridFragment;
import com.teltator.mobisoins.dialogs.SeanceInfoDialog;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.datasources.EvenementDto;
import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.fragments.CareHistoryFragment;
import com.teltator.mobisoins.fragments.DefaultInfosFragment;
import com.teltator.mobisoins.fragments.EntourageFragment;
import com.teltator.mobisoins.fragments.HadInfosFragment;
import com.teltator.mobisoins.fragments.InfosMedicalesFragment;
import com.teltator.mobisoins.fragments.InfosPagerFragment;
import com.teltator.mobisoins.fragments.IntervenantsFragment;
import com.teltator.mobisoins.fragments.PlanDeSoinsContainerFragment;
import com.teltator.mobisoins.fragments.SeanceFragment;
import com.teltator.mobisoins.fragments.SuiviFragment;
import com.teltator.mobisoins.sync.DatabaseHelper;
import com.teltator.nfc.nfchelper.NFC;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The patient file (DossierActivity) opened from the planning, as a user does it. */
public class PatientFileJobsTest extends AppTestBase {

    // ------------------------------------------------------------------ helpers

    /** Login, synchronisation from the planning menu, then a click on the row of the patient's visit. */
    private DossierActivity openPatientFile(String user, String password, String patientName) {
        // Chains the two-argument login with the synchronise-and-click path, so the patient file
        // opens with the visit list of the default service.
        return openPatientFile(loginToPlanning(user, password), patientName);
    }

    /** Login of a user with several services, choosing the one with the given name in the login's service dialog. */
    private PlanningActivity loginToPlanning(String user, String password, String serviceName) {
        LoginActivity login = launch();
        typeLogin(login, user, password);
        // The cast below needs the service DialogFragment to exist, so the test waits for its tag
        // to appear before reading the dialog.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("service") != null);
        AlertDialog dialog = (AlertDialog)
                ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("service")).getDialog();
        ListView services = dialog.getListView();
        // Every row whose libelle equals the name is clicked, since the loop has no break. If no
        // row matches, nothing is clicked and the login stays on the service dialog.
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            if (((Service) services.getAdapter().getItem(i)).getLibelle().equals(serviceName)) {
                services.performItemClick(services.getAdapter().getView(i, null, services), i, i);
            }
        }
        // Idling runs the work posted by the item click before next() looks for the started
        // planning.
        shadowOf(Looper.getMainLooper()).idle();
        return next(login, PlanningActivity.class);
    }

    /**
     * Only the activity is kept; tests that later deliver new intents or recreate the screen use
     * openPatientFileController instead.
     */
    private DossierActivity openPatientFile(PlanningActivity planning, String patientName) {
        return openPatientFileController(planning, patientName).get();
    }

    /** Synchronisation from the planning's menu, then a click on the row of the patient's visit. */
    private ActivityController<DossierActivity> openPatientFileController(PlanningActivity planning, String patientName) {
        // Order matters: clickVisit only searches rows that already exist, so the synchronisation
        // has to fill the list first.
        synchronize(planning);
        return clickVisit(planning, patientName);
    }

    /** The planning's synchronisation menu, until the day's visits are listed. */
    private static void synchronize(PlanningActivity planning) {
        // The wait ends only once the planning fragment, its adapter and at least one row all
        // exist, so a day with no visits never satisfies it.
        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        waitFor(() -> planning.planningFragment != null && planning.planningFragment.getListAdapter() != null
                && planning.planningFragment.getListAdapter().getCount() > 0);
    }

    /** A click on the planning row of the patient's visit opens the patient file. */
    private static ActivityController<DossierActivity> clickVisit(PlanningActivity planning, String patientName) {
        ListView list = planning.planningFragment.getListView();
        // populateItems lays the rows out as children of the list; without it getChildCount can be
        // zero and no visit is found.
        shadowOf(list).populateItems();
        View row = null;
        // The match uses contains and keeps the last hit. For example, a search for "DUPONT" would
        // also accept a later row labelled "DUPONTEL".
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView libelle = list.getChildAt(i).findViewById(R.id.item_evenement_libelle);
            if (libelle != null && libelle.getText().toString().contains(patientName)) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull("no planned visit for " + patientName, row);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric the click only records the start request. The test reads that intent
        // and builds DossierActivity itself, with setup taking it through create and resume.
        Intent intent = shadowOf(planning).getNextStartedActivity();
        // The message prints the intent, so a failure names whatever was started instead.
        assertEquals(String.valueOf(intent), DossierActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DossierActivity.class, intent).setup();
    }

    /**
     * Titles come from adapter views built on demand rather than from on-screen children, so
     * entries outside the visible area still count, in adapter order.
     */
    private static List<String> drawerTitles(DossierActivity dossier) {
        ListView drawer = dossier.findViewById(R.id.listDrawer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Clicks the drawer entry with the given title, as a user does. */
    private static void clickDrawer(DossierActivity dossier, String title) {
        ListView drawer = dossier.findViewById(R.id.listDrawer);
        // indexOf gives the first entry with that title. A missing title gives -1, and the
        // assertion then lists the titles that do exist.
        int position = drawerTitles(dossier).indexOf(title);
        assertTrue(title + " not in " + drawerTitles(dossier), position >= 0);
        // The position doubles as the item id passed to the click listener.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment content(DossierActivity dossier) {
        // The drawer swaps the screen's main fragment under the "ContentFragment" tag, which is
        // how the tests see which entry is showing.
        return dossier.getSupportFragmentManager().findFragmentByTag("ContentFragment");
    }

    /** The page fragment the pager shows at the given tab, after the user selects it. */
    private static Fragment tab(InfosPagerFragment pager, int position) {
        ViewPager viewPager = pager.getView().findViewById(R.id.viewPager);
        // The page is selected without smooth scrolling, and the idle lets the pager settle before
        // the adapter is asked for the fragment at that position.
        viewPager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return (Fragment) viewPager.getAdapter().instantiateItem(viewPager, position);
    }

    /**
     * which is one of DialogInterface's BUTTON_ constants. The latest dialog has to be a support
     * AlertDialog, or the cast fails.
     */
    private static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the open patient file: the drawer's visit entry, then the start of the visit as the screen asks. */
    private static SeanceFragment startVisit(DossierActivity dossier) {
        // Opening the visit entry shows a start dialog; its positive button starts the visit,
        // which leaves the stored event marked as in progress (see job25).
        clickDrawer(dossier, "Séance");
        SeanceFragment seance = (SeanceFragment) content(dossier);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return seance;
    }

    /** Types the kilometres through the field's own dialog, as a user does. */
    private static void typeKilometres(SeanceFragment seance, String km) {
        // The kilometre row opens a dialog with an edit_text field; the value only counts once
        // that dialog's positive button is pressed.
        seance.getView().findViewById(R.id.layout_kilometrage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(km);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The data source is closed in finally, so a failing get still releases it.
     */
    private static Evenement storedEvent(DossierActivity dossier, int id) {
        EvenementDto dto = new EvenementDto(dossier);
        dto.open();
        try {
            return dto.get(id);
        } finally {
            dto.close();
        }
    }

    /** The event the server now holds as validated by the app, or null. */
    private static JsonObject heldEvent(int id) {
        // Returns the first held event whose id matches. Tests rely on the null result to prove
        // that nothing was sent.
        for (JsonElement e : server.held("evenements")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Taps the calendar cell of the given day, in the month grid that holds it. */
    private static void tapDay(CaldroidFragment calendar, DateTime day) {
        // Month pages are searched in getFragments order, and the first grid whose date list holds
        // the day gets the tap. If no grid holds it, the method ends with an AssertionError.
        for (DateGridFragment page : calendar.getFragments()) {
            GridView grid = page.getGridView();
            List<DateTime> days = ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList();
            for (int i = 0; i < days.size(); i++) {
                if (days.get(i).isSameDayAs(day)) {
                    grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no cell for " + day);
    }

    // ------------------------------------------------------------------ NFC

    /**
     * Test-side stand-in of an NFC Forum tag: the platform's Tag and Ndef classes run unchanged over this in-memory
     * tag service (INfcTag), which keeps the NDEF message written to the tag.
     */
    static final class FakeNdefTag implements InvocationHandler {
        /**
         * The NDEF message the tag currently holds, where null means an empty tag. ndefWrite
         * replaces it, and ndefRead and each new discovery report it.
         */
        NdefMessage content;

        /**
         * A null text builds an empty tag. Otherwise the tag gets one MIME record of NFC.MIME_TYPE
         * whose payload is the UTF-8 bytes, so "M1" becomes a two-byte payload.
         */
        FakeNdefTag(String text) {
            content = text == null ? null : new NdefMessage(new NdefRecord[] {NdefRecord.createMime(NFC.MIME_TYPE,
                    text.getBytes(StandardCharsets.UTF_8))});
        }

        /** The tag as the platform hands it over on each discovery: its NDEF content cached in the extras. */
        Tag discover() throws Exception {
            // The extras are rebuilt on every call, so each discovery caches the message written
            // by the previous operation.
            Bundle ndef = new Bundle();
            ndef.putParcelable("ndefmsg", content);
            ndef.putInt("ndefmaxlength", 512);
            ndef.putInt("ndefcardstate", 2 /* NDEF_MODE_READ_WRITE */);
            ndef.putInt("ndeftype", 2 /* TYPE_2 */);
            // Every INfcTag call made by the platform's Tag and Ndef code lands in invoke below.
            INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, this);
            // The tag declares a single technology, paired with the extras bundle above and with
            // this proxy as its service.
            Tag tag = new Tag(new byte[] {0x04, 0x12, 0x34, 0x56}, new int[] {6 /* NDEF */}, new Bundle[] {ndef}, 1, 0L, service);
            // Robolectric's ShadowBasicTagTechnology.connect() only flags the connection; the platform's connect()
            // would also record the connected technology on the tag, which Ndef's reads and writes check
            tag.setConnectedTechnology(6);
            return tag;
        }

        /** The text of the tag's MIME record, or null when the tag holds none. */
        String text() {
            // Only the first record is read. A null message or a non-MIME first record both give
            // null, which job43 expects after an erase.
            NdefRecord record = content == null ? null : content.getRecords()[0];
            return record == null || record.getTnf() != NdefRecord.TNF_MIME_MEDIA ? null : new String(record.getPayload(), StandardCharsets.UTF_8);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Calls are told apart by name only, so overloads of one name get the same answer.
            switch (method.getName()) {
                case "ndefWrite":
                    // The second argument carries the message to store; the returned 0 is read as
                    // a successful status.
                    content = (NdefMessage) args[1];
                    return 0;
                case "ndefRead":
                    return content;
                // Presence, NDEF and writability checks always pass, so Ndef never treats this tag
                // as removed or read-only.
                case "isNdef":
                case "isPresent":
                case "ndefIsWritable":
                case "isTagUpToDate":
                    return true;
                case "asBinder":
                    return null;
                default:
                    // Other int-returning calls get 0 and all the rest get null. A proxy cannot
                    // return null for a primitive boolean, so any further boolean method that Ndef
                    // calls needs its own case above.
                    return method.getReturnType() == int.class ? 0 : null;
            }
        }
    }

    /** NFC hardware present and switched on, before the app starts. */
    private static void nfcOn() {
        // Three layers are switched on: the adapter's hardware flag, the package manager's NFC
        // feature, and the adapter's enabled state.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /**
     * Holds the tag to the device: as the platform's foreground dispatch does, the intent registered by the screen is
     * filled in with the discovery and delivered to the screen as a new intent.
     */
    private static void holdTag(ActivityController<?> screen, FakeNdefTag tag, String action) throws Exception {
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        // Delivery is only valid once this screen has enabled foreground dispatch; otherwise the
        // assertion fails before any tag is handed over.
        assertEquals(screen.get(), nfc.getEnabledActivity());
        // The registered intent is copied, so the extras added below do not build up on it across
        // repeated holds.
        Intent intent = new Intent(shadowOf(nfc.getIntent()).getSavedIntent());
        assertEquals(screen.get().getClass().getName(), intent.getComponent().getClassName());
        // Only an NDEF discovery carries the MIME type and the cached messages; a TAG_DISCOVERED
        // intent carries just the tag itself.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            intent.setType(NFC.MIME_TYPE);
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {tag.content});
        }
        intent.setAction(action).putExtra(NfcAdapter.EXTRA_TAG, tag.discover());
        // newIntent hands the discovery to the running screen as a new intent, the way foreground
        // dispatch reaches a resumed activity.
        screen.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the visit from the patient file; the next time the app opens the planning it prompts for the visit under way,
     * which the user reopens (the patient file then opens on the visit screen).
     */
    private ActivityController<DossierActivity> reopenVisitUnderWay(String patientName) {
        // The visit is left in progress on purpose; launching the app again then brings up the
        // prompt about it.
        startVisit(openPatientFile("infirmiere", "secret", patientName));
        // the session is still open: the launcher goes straight back to the planning
        PlanningActivity planning = next(launch(), PlanningActivity.class);
        // The first AlertDialog still showing is taken as the prompt. Its positive button reopens
        // the visit, and the planning records the start of DossierActivity.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()));
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).findFirst()
                .map(d -> ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(planning).getNextStartedActivity();
        assertEquals(DossierActivity.class.getName(), intent.getComponent().getClassName());
        // The rebuilt screen opens on the visit itself, which is why callers can cast the content
        // straight to SeanceFragment.
        return Robolectric.buildActivity(DossierActivity.class, intent).setup();
    }

    /**
     * Reads the standard message view of the latest dialog, which is where the NFC results and tag
     * contents are shown.
     */
    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void job23_openPatientFileFromPlanningAndNavigateDrawer() {
        // The patient listed as DUPONT carries id M1, and the file first opens on the information
        // pager.
        DossierActivity dossier = openPatientFile("infirmiere", "secret", "DUPONT");
        assertEquals("M1", dossier.patient.getId());
        assertTrue(content(dossier) instanceof InfosPagerFragment);
        // containsAll ignores order and extra entries; drawerEntriesFollowUserRights checks the
        // exact list instead.
        assertTrue(drawerTitles(dossier).containsAll(Arrays.asList("Accueil", "Informations", "Plans de soins", "Séance",
                "Historique des séances", "Transmissions ciblées", "Transmissions sociales", "Constantes", "Évaluations",
                "Commandes", "Documents")));

        clickDrawer(dossier, "Plans de soins");
        assertTrue(content(dossier) instanceof PlanDeSoinsContainerFragment);
        assertEquals("Plans de soins", dossier.getSupportActionBar().getTitle());

        // The home entry does not swap content: it finishes the file and starts the planning.
        clickDrawer(dossier, "Accueil");
        assertTrue(dossier.isFinishing());
        assertEquals(PlanningActivity.class.getName(), shadowOf(dossier).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job24_patientInformationTabs() {
        DossierActivity dossier = openPatientFile("infirmiere", "secret", "DUPONT");
        InfosPagerFragment pager = (InfosPagerFragment) content(dossier);
        ViewPager viewPager = pager.getView().findViewById(R.id.viewPager);
        // This patient's service has 13 information pages, with the HAD page at index 7. Compare
        // the non-HAD service below, which has seven.
        assertEquals(13, viewPager.getAdapter().getCount());
        assertEquals("Had", viewPager.getAdapter().getPageTitle(7));
        assertTrue(tab(pager, 0) instanceof DefaultInfosFragment);
        assertTrue(tab(pager, 1) instanceof EntourageFragment);
        assertTrue(tab(pager, 2) instanceof IntervenantsFragment);
        assertTrue(tab(pager, 7) instanceof HadInfosFragment);
        assertTrue(tab(pager, 12) instanceof SuiviFragment);
    }

    @Test
    public void job25_recordAndValidateVisit() {
        DossierActivity dossier = openPatientFile("infirmiere", "secret", "DUPONT");
        SeanceFragment seance = startVisit(dossier);
        // Confirming the start dialog has already marked event 501 as in progress in the local
        // database.
        assertTrue(storedEvent(dossier, 501).isEnCours());
        typeKilometres(seance, "12");
        // the transport time, through the field's time picker
        seance.getView().findViewById(R.id.layout_temps_transport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time 0 h 20 is what the server later receives as a tempsTransport value ending in "
        // 00:20:00".
        picker.updateTime(0, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the planned care item is ticked as done
        ListView soins = seance.getView().findViewById(R.id.listview_details_soins);
        // Ticking row 0 marks that care item as done, which reaches the server as details[0] with
        // soinId 1 in the Réalisé state.
        soins.performItemClick(soins.getAdapter().getView(0, null, soins), 0, soins.getAdapter().getItemId(0));
        ((EditText) seance.getView().findViewById(R.id.edit_comment_seance)).setText("Toilette faite");
        seance.getView().findViewById(R.id.btnValider).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the service uses NFC badges: the badge dialog offers to validate without one
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> content(dossier) instanceof InfosPagerFragment);

        Evenement stored = storedEvent(dossier, 501);
        // The visit as a whole becomes Traité locally, while its care item is sent as Réalisé.
        assertEquals(Etat.Traité.GetId(), stored.getEtat());
        assertEquals(12.0, stored.getNbkm(), 0.001);
        assertEquals("Toilette faite", stored.getNotes());
        JsonObject sent = heldEvent(501);
        assertEquals(12.0, sent.get("nbkm").getAsDouble(), 0.001);
        assertTrue(sent.get("tempsTransport").getAsString().endsWith(" 00:20:00"));
        JsonObject soin = sent.getAsJsonArray("details").get(0).getAsJsonObject();
        assertEquals(1, soin.get("soinId").getAsInt());
        assertEquals(Etat.Réalisé.GetId(), soin.get("etat").getAsInt());
    }

    @Test
    public void job26_carePlanListDetailAndVisitFromPlan() {
        DossierActivity dossier = openPatientFile("infirmiere", "secret", "DUPONT");
        clickDrawer(dossier, "Plans de soins");
        Fragment container = content(dossier);
        ListView plans = container.getView().findViewById(R.id.plandesoins_liste);
        // The patient has a single care plan, and tapping it loads the detail into the container's
        // child fragment manager under "fragToLoad".
        assertEquals(1, plans.getAdapter().getCount());
        View row = plans.getAdapter().getView(0, null, plans);
        assertEquals("Acte par Infirmier", ((TextView) row.findViewById(R.id.item_plan_libelle)).getText().toString());
        plans.performItemClick(row, 0, plans.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();

        Fragment detail = container.getChildFragmentManager().findFragmentByTag("fragToLoad");
        assertEquals("Pansement de l'ulcère de la jambe gauche",
                ((TextView) detail.getView().findViewById(R.id.plandesoins_descriptif_value)).getText().toString());
        // Creating a visit from the plan switches the content to the visit screen. Its start
        // dialog is then confirmed, and the plan's one care item is listed.
        detail.getView().findViewById(R.id.btn_plandesoins_create_event).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(dossier) instanceof SeanceFragment);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ListView soins = content(dossier).getView().findViewById(R.id.listview_details_soins);
        assertEquals(1, soins.getAdapter().getCount());
    }

    @Test
    public void job27_careHistoryCalendar() {
        DossierActivity dossier = openPatientFile("infirmiere", "secret", "DUPONT");
        clickDrawer(dossier, "Historique des séances");
        CareHistoryFragment history = (CareHistoryFragment) content(dossier);
        CaldroidFragment calendar = (CaldroidFragment) history.getFragmentManager().findFragmentById(R.id.calendar1);
        // Today is taken in the default time zone, the same zone the calendar's DateTime cells use
        // for isSameDayAs.
        DateTime today = DateTime.today(TimeZone.getDefault());
        // the days with visits, as the server answers, are highlighted
        waitFor(() -> ((Map<?, ?>) calendar.getCaldroidData().get(CaldroidFragment._BACKGROUND_FOR_DATETIME_MAP)).keySet().stream()
                .anyMatch(day -> ((DateTime) day).isSameDayAs(today)));

        // Tapping a highlighted day opens the SeanceInfoDialog under the "dialog" tag once its
        // data arrives.
        tapDay(calendar, today);
        waitFor(() -> history.getFragmentManager().findFragmentByTag("dialog") != null);
        SeanceInfoDialog dialog = (SeanceInfoDialog) history.getFragmentManager().findFragmentByTag("dialog");
        ExpandableListView seances = dialog.getDialog().findViewById(R.id.info_seance_listv);
        int visitsToday = 0;
        // The expected count comes from the server's own plannings: events without maladeId are
        // skipped, and only M1 events whose date text starts with today's YYYY-MM-DD are counted.
        for (JsonElement planning : server.held("plannings")) {
            for (JsonElement e : planning.getAsJsonObject().getAsJsonArray("evenements")) {
                JsonObject event = e.getAsJsonObject();
                if (event.has("maladeId") && "M1".equals(event.get("maladeId").getAsString())
                        && event.get("date").getAsString().startsWith(today.format("YYYY-MM-DD"))) {
                    visitsToday++;
                }
            }
        }
        assertEquals(visitsToday, seances.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void job43_nfcPatientTagReadWriteErase() throws Exception {
        nfcOn();
        ActivityController<DossierActivity> screen = openPatientFileController(loginToPlanning("infirmiere", "secret"), "DUPONT");
        DossierActivity dossier = screen.get();
        // The menu is rebuilt and the looper idled so that optionsMenu reflects NFC being on
        // before the item's visibility is checked.
        dossier.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dossier.optionsMenu.findItem(R.id.action_nfc).isVisible());

        // An empty tag first receives the patient id, so a read gives back "M1" and an erase then
        // has something to remove.
        FakeNdefTag tag = new FakeNdefTag(null);
        shadowOf(dossier).clickMenuItem(R.id.action_nfc_write);
        holdTag(screen, tag, NfcAdapter.ACTION_TAG_DISCOVERED);
        assertEquals(dossier.getString(R.string.nfc_write_success), latestDialogMessage());
        assertEquals("M1", tag.text());

        shadowOf(dossier).clickMenuItem(R.id.action_nfc_read);
        holdTag(screen, tag, NfcAdapter.ACTION_TAG_DISCOVERED);
        assertEquals("M1", latestDialogMessage());

        shadowOf(dossier).clickMenuItem(R.id.action_nfc_erase);
        // Because the tag is not empty, the erase asks for confirmation before writing.
        holdTag(screen, tag, NfcAdapter.ACTION_TAG_DISCOVERED);
        // the tag is not empty: the user confirms
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(dossier.getString(R.string.nfc_erase_success), latestDialogMessage());
        assertNull(tag.text());
    }

    @Test
    public void job44_nfcBadgeValidatesVisit() throws Exception {
        nfcOn();
        ActivityController<DossierActivity> screen = reopenVisitUnderWay("DUPONT");
        SeanceFragment seance = (SeanceFragment) content(screen.get());
        seance.getView().findViewById(R.id.btnValider).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A badge holding M1 matches the open patient, so the visit is validated, saved as Traité
        // and sent.
        holdTag(screen, new FakeNdefTag("M1"), NfcAdapter.ACTION_TAG_DISCOVERED);
        waitFor(() -> content(screen.get()) instanceof InfosPagerFragment);
        assertEquals(Etat.Traité.GetId(), storedEvent(screen.get(), 501).getEtat());
        assertNotNull(heldEvent(501));
    }

    @Test
    public void job45_nfcTagReadOnPlanning() throws Exception {
        nfcOn();
        LoginActivity login = launch();
        typeLogin(login, "infirmiere", "secret");
        // The planning is built from the recorded intent with its own controller, because holdTag
        // needs a controller to deliver new intents.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<PlanningActivity> planning = Robolectric.buildActivity(PlanningActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        FakeNdefTag tag = new FakeNdefTag("M2");
        // An NDEF discovery on the planning shows the tag's text in a dialog.
        holdTag(planning, tag, NfcAdapter.ACTION_NDEF_DISCOVERED);
        assertEquals("Contenu Tag: M2", latestDialogMessage());

        // the NFC administrator formats a tag from the planning's menu
        shadowOf(planning.get()).clickMenuItem(R.id.action_format_tag_nfc);
        holdTag(planning, tag, NfcAdapter.ACTION_TAG_DISCOVERED);
        assertEquals(planning.get().getString(R.string.nfc_erase_success), ShadowToast.getTextOfLatestToast());
        assertNull(tag.text());
    }

    // ------------------------------------------------------------------ rules of the patient file

    /** A service with mandatory kilometres refuses a visit validated without them; nothing is saved or sent. */
    @Test
    public void visitWithoutMandatoryKilometresIsRefused() {
        // MOREAU's visit 602 belongs to the SSIAD Nord service, whose rules make kilometres
        // mandatory.
        DossierActivity dossier = openPatientFile(loginToPlanning("aide", "soins", "SSIAD Nord"), "MOREAU");
        SeanceFragment seance = startVisit(dossier);
        seance.getView().findViewById(R.id.btnValider).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dossier.getString(R.string.error_kilometrage), ShadowToast.getTextOfLatestToast());
        assertTrue(content(dossier) instanceof SeanceFragment);
        // The refused validation leaves the event in progress, and nothing reaches the server.
        assertTrue(storedEvent(dossier, 602).isEnCours());
        assertNull(heldEvent(602));

        // a typed "0" is no kilometres either
        typeKilometres(seance, "0");
        // The toast is reset so that the assertion reads the toast from this second validation and
        // not the earlier one.
        ShadowToast.reset();
        seance.getView().findViewById(R.id.btnValider).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dossier.getString(R.string.error_kilometrage), ShadowToast.getTextOfLatestToast());
        assertNull(heldEvent(602));
    }

    /** Without the rights of the other modules, the aide-soignant's drawer offers only the visit entries. */
    /** In badge mode, a badge written for another patient validates nothing. */
    @Test
    public void badgeOfAnotherPatientIsRefused() throws Exception {
        nfcOn();
        ActivityController<DossierActivity> screen = reopenVisitUnderWay("DUPONT");
        content(screen.get()).getView().findViewById(R.id.btnValider).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // M2 is another patient's id, so the visit of M1 stays open and in progress.
        holdTag(screen, new FakeNdefTag("M2"), NfcAdapter.ACTION_TAG_DISCOVERED);
        assertEquals(screen.get().getString(R.string.dossier_nfc_error_patient), ShadowToast.getTextOfLatestToast());
        assertTrue(content(screen.get()) instanceof SeanceFragment);
        assertTrue(storedEvent(screen.get(), 501).isEnCours());
    }

    /** Without network, a visit marked "non réalisée" is kept on the device, noted as such, and not sent. */
    @Test
    public void visitValidatedOfflineIsKeptOnDevice() {
        DossierActivity dossier = openPatientFile(loginToPlanning("aide", "soins", "SSIAD Centre"), "LEROY");
        SeanceFragment seance = startVisit(dossier);
        // The network is cut after the visit started and before it is marked not done and
        // validated.
        setNetwork(false);
        seance.getView().findViewById(R.id.seance_non_realisee).performClick();
        seance.getView().findViewById(R.id.btnValider).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // the service's badge dialog: validate without a badge

        assertEquals(dossier.getString(R.string.seance_validation_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(content(dossier) instanceof InfosPagerFragment);
        Evenement stored = storedEvent(dossier, 601);
        assertEquals(Etat.Réalisé.GetId(), stored.getEtat());
        // The local record is stored as Réalisé, and its notes start with the not-done prefix; the
        // event is not sent to the server.
        assertTrue(stored.getNotes().startsWith(dossier.getString(R.string.prefix_comment_evenement_non_realise)));
        assertNull(heldEvent(601));
    }

    /** A non-HAD service on externalised treatments (WS ≥ 1.84) has no extra-information tab: seven tabs. */
    @Test
    public void informationTabsOfNonHadServiceWithExternalisedTreatments() {
        DossierActivity dossier = openPatientFile(loginToPlanning("aide", "soins", "SSIAD Nord"), "MOREAU");
        InfosPagerFragment pager = (InfosPagerFragment) content(dossier);
        ViewPager viewPager = pager.getView().findViewById(R.id.viewPager);
        // This service has seven information pages, with medical information at index 3 and
        // follow-up at index 4.
        assertEquals(7, viewPager.getAdapter().getCount());
        assertTrue(tab(pager, 3) instanceof InfosMedicalesFragment);
        assertTrue(tab(pager, 4) instanceof SuiviFragment);
    }

    /** Opened without network, the patient file offers neither the care history nor the documents (online only). */
    @Test
    public void drawerOfflineLeavesOutOnlineEntries() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        synchronize(planning);
        // The network is cut after the synchronisation but before the click, so the patient file
        // is built offline.
        setNetwork(false);
        List<String> titles = drawerTitles(clickVisit(planning, "DUPONT").get());
        assertTrue(titles.contains("Séance"));
        assertFalse(titles.contains("Historique des séances"));
        assertFalse(titles.contains("Documents"));
    }

    /** A visit screen rebuilt after the app lost its session, as after its process ended, leaves through the planning's exit. */
    @Test
    public void visitReopenedWithoutSessionLeavesForTheExit() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        synchronize(planning);
        // The visit intent is kept, the session is cleared, and the same intent is then replayed
        // into a new DossierActivity.
        Intent visit = clickVisit(planning, "DUPONT").getIntent();
        ((TeltatorApplication) planning.getApplication()).clearSession();
        DossierActivity dossier = Robolectric.buildActivity(DossierActivity.class, visit).setup().get();
        assertEquals(dossier.getString(R.string.reconnect), ShadowToast.getTextOfLatestToast());
        assertTrue(dossier.isFinishing());
        Intent exit = shadowOf(dossier).getNextStartedActivity();
        assertEquals(PlanningActivity.class.getName(), exit.getComponent().getClassName());
        // The exit goes through the planning with the EXIT extra set to true, after a reconnect
        // toast.
        assertTrue(exit.getBooleanExtra("EXIT", false));
    }

    /** Recreated offline on an entry that only exists online, the patient file falls back to its information. */
    @Test
    public void drawerRebuiltOfflineKeepsTheOpenEntry() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        synchronize(planning);
        ActivityController<DossierActivity> screen = clickVisit(planning, "DUPONT");
        clickDrawer(screen.get(), "Documents");
        // The wait for the document tree confirms that the online entry really loaded before the
        // network is cut and the screen recreated.
        waitFor(() -> ((android.view.ViewGroup) screen.get().findViewById(R.id.treeview_container)).getChildCount() > 0);
        setNetwork(false);
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Informations", screen.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void drawerEntriesFollowUserRights() {
        // The list is compared exactly, so the order and the number of entries allowed by this
        // user's rights both matter.
        DossierActivity dossier = openPatientFile(loginToPlanning("aide", "soins", "SSIAD Centre"), "LEROY");
        assertEquals(Arrays.asList("Accueil", "Informations", "Plans de soins", "Séance", "Historique des séances"),
                drawerTitles(dossier));
    }
}
