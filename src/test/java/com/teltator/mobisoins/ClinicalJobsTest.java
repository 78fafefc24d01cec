/*
 * These Robolectric tests drive the patient-file screens end to end. Each test logs in, refreshes
 * the planning from its menu, opens the first visit's patient file, then clicks drawer entries,
 * fills AlertDialogs and presses their buttons. Results are checked in two places: the local
 * database, read through the app's DTO classes, and the JSON arrays the server holds, which grow
 * when the app sends data. Loading and sending run off the main thread, so the tests idle the main
 * looper after clicks and poll with waitFor until the expected state appears. Every test opens its
 * own patient file rather than sharing one across tests.
 */
package com.teltator.mobisoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teltator.mobisoins.charts.ConstanteChart;
import com.teltator.mobisoins.entities.Constante;
import com.teltator.mobisoins.entities.Evaluation;
import com.teltator.mobisoins.entities.SeanceTraitement;
import com.teltator.mobisoins.entities.Transmission;
import com.teltator.mobisoins.entities.datasources.ConstanteDto;
import com.teltator.mobisoins.entities.datasources.EvaluationDto;
import com.teltator.mobisoins.entities.datasources.SeanceTraitementDto;
import com.teltator.mobisoins.entities.datasources.TransmissionDto;
import com.teltator.mobisoins.fragments.SuiviFragment;
import com.teltator.mobisoins.fragments.TransmissionsFragment2;
import com.teltator.mobisoins.fragments.TransmissionsListFragment;
import com.teltator.mobisoins.sync.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.WsStandIn;

/** The patient file's clinical jobs (transmissions, vital signs, evaluations, follow-ups, treatments). */
public class ClinicalJobsTest extends AppTestBase {

    /** Views under root carrying the given tag key. */
    static List<View> tagged(View root, int key) {
        // The walk is depth-first and pre-order: the root is checked before its children, so
        // earlier results are nearer the top of the tree. A view without the tag still has its
        // children searched.
        List<View> out = new ArrayList<>();
        if (root.getTag(key) != null) {
            out.add(root);
        }
        // Only ViewGroups have children, so a leaf view ends the recursion with at most itself in
        // the list.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(tagged(((ViewGroup) root).getChildAt(i), key));
            }
        }
        return out;
    }

    /** Login, synchronisation from the planning's menu, then a click on patient M1's visit: the patient file. */
    protected DossierActivity openPatientFile() {
        // Uses the default nurse account, whose first visit is the one for patient M1 that the DTO
        // helpers below read.
        return openPatientFile("infirmiere", "secret");
    }

    /** The same for the given user: the patient file of the first visit of the user's planning. */
    protected DossierActivity openPatientFile(String user, String password) {
        // The refresh runs off the main thread. The wait polls until some view in the window
        // carries the event-data tag, which means visits have been drawn. The lookup is repeated
        // on the next line because the wait does not return the views.
        PlanningActivity planning = loginToPlanning(user, password);
        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        waitFor(() -> !tagged(planning.getWindow().getDecorView(), R.id.tag_event_data).isEmpty());
        // get(0) takes the first tagged view in pre-order, which is the first visit drawn.
        tagged(planning.getWindow().getDecorView(), R.id.tag_event_data).get(0).performClick();
        // Idling lets the click's queued work, including the activity start, run before next()
        // looks for the started DossierActivity.
        shadowOf(Looper.getMainLooper()).idle();
        return next(planning, DossierActivity.class);
    }

    /** Clicks the drawer entry with the given title. */
    protected static void openEntry(DossierActivity dossier, int title) {
        // Each row is built fresh from the adapter (convertView null), so titles can be read even
        // for rows not laid out on screen. The match is an exact comparison with the resource
        // string, and the click passes the row index as both position and id.
        ListView drawer = dossier.findViewById(R.id.listDrawer);
        String wanted = dossier.getString(title);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (wanted.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                drawer.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no title matched, so a missing entry fails the test at once rather
        // than at a later findViewById.
        throw new AssertionError("no drawer entry " + wanted);
    }

    /** The patient's transmissions as the app's DAO reads them from the local database. */
    static List<Transmission> localTransmissions(boolean social) {
        // The DTO is opened for a single read and closed in finally, so the connection is released
        // even when the read throws. The flag splits the two kinds: job29 finds its social entry
        // only with true, and the targeted list with false stays empty.
        TransmissionDto dto = new TransmissionDto(RuntimeEnvironment.getApplication());
        dto.open();
        try {
            return dto.getListByPatientId("M1", social);
        } finally {
            dto.close();
        }
    }

    /** What the stand-in holds under the given name. */
    static JsonArray held(String name) {
        // The tests change this array directly (job32 adds and removes evaluations) and expect the
        // app's next refresh to see those changes. They also read its size before an action and
        // wait for it to grow by one.
        return server.held(name);
    }

    /** Patient M1's weights (type 1) in the local database. */
    static List<Constante> localConstantes() {
        // Reads only type 1 values for M1. Tests compare this list's size before and after a
        // refused entry, and search it for the id the server gave to a sent value.
        ConstanteDto dto = new ConstanteDto(RuntimeEnvironment.getApplication());
        dto.open();
        try {
            return dto.getList("M1", 1);
        } finally {
            dto.close();
        }
    }

    /** Patient M1's evaluations in the local database. */
    static List<Evaluation> localEvaluations() {
        // Same open, read, close pattern as the other DTO helpers. Offline records are picked out
        // of this list by their negative ids.
        EvaluationDto dto = new EvaluationDto(RuntimeEnvironment.getApplication());
        dto.open();
        try {
            return dto.getEvaluationsByPatientId("M1");
        } finally {
            dto.close();
        }
    }

    /**
     * Casts the dialog Robolectric saw last, so it must be called right after the step that shows
     * an AlertDialog; any other dialog kind would throw ClassCastException.
     */
    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Covers the newer targeted-transmission screen: create, open the record, add a result, then
     * push to the server.
     */
    @Test
    public void job28_targetedTransmissionCreatedThenCompletedWithAResultAndSent() {
        DossierActivity dossier = openPatientFile();
        openEntry(dossier, R.string.slidingmenu_item_transciblees);
        assertTrue(shown(dossier, TransmissionsListFragment.class));

        // The form's first spinner entry is chosen as target, and idling lets the spinner's
        // selection handling run before the text is typed.
        dossier.findViewById(R.id.transmissions_cible_btn_addcible).performClick();
        AlertDialog form = latestAlert();
        ((Spinner) form.findViewById(R.id.form_transmission_cible)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.form_transmission_texte)).setText("Douleur au genou");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Transmission> saved = localTransmissions(false);
        assertEquals(1, saved.size());
        // A record written on the device gets a negative id here, unlike ids that come from the
        // server such as 801.
        assertTrue(saved.get(0).getId() < 0);
        assertEquals("Douleur au genou", saved.get(0).getDonnees().get(0).getTexte());

        ListView list = dossier.findViewById(R.id.transmissions_list_donnees);
        // Clicking the row opens a two-item choice list; position 1 leads to the results view,
        // whose add button then opens the result dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // the transmission's actions or results: its results
        ListView choice = latestAlert().getListView();
        assertEquals(2, choice.getAdapter().getCount());
        choice.performItemClick(choice.getAdapter().getView(1, null, choice), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        dossier.findViewById(R.id.transmission_details_btn_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog result = latestAlert();
        ((EditText) result.findViewById(R.id.dialog_transmission_edit_texte)).setText("Douleur apaisée à 10h");
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Transmission edited = localTransmissions(false).get(0);
        assertEquals("Douleur apaisée à 10h", edited.getResultats().get(0).getTexte());
        // A fresh PlanningActivity is built so its refresh menu sends local changes. The wait
        // searches the server's transmissions JSON as text for the result, so it passes whichever
        // record carries it.
        PlanningActivity planning = Robolectric.buildActivity(PlanningActivity.class).setup().get();
        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        waitFor(() -> held("transmissions").toString().contains("Douleur apaisée à 10h"));
    }

    @Test
    public void transmissionsBeforeWs184AreCreatedAndEditedInTheOlderScreen() {
        DossierActivity dossier = openPatientFile("ancienne", "soins");
        openEntry(dossier, R.string.slidingmenu_item_transciblees);
        assertTrue(shown(dossier, TransmissionsFragment2.class));

        dossier.findViewById(R.id.transmissions_cible_btn_addcible).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = latestAlert();
        ((EditText) form.findViewById(R.id.dialog_transmission_edit_texte)).setText("Escarre au talon");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Escarre au talon", localTransmissions(false).get(0).getDonnees().get(0).getTexte());

        ListView list = dossier.findViewById(R.id.transmissions_list_donnees);
        View row = list.getAdapter().getView(0, null, list);
        // The long-click listener is called directly with an adapter-built row, which opens the
        // edit dialog for row 0 without needing the list to be laid out.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = latestAlert();
        ((EditText) edit.findViewById(R.id.dialog_transmission_edit_texte)).setText("Escarre au talon droit, stade 1");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Transmission> saved = localTransmissions(false);
        // After the edit there is still one record with a negative id and one list row, so the
        // edit updates the record in place rather than adding a second one.
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getId() < 0);
        assertEquals("Escarre au talon droit, stade 1", saved.get(0).getDonnees().get(0).getTexte());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void transmissionsBeforeWs184AreRefreshedAfterConfirmation() {
        DossierActivity dossier = openPatientFile("ancienne", "soins");
        openEntry(dossier, R.string.slidingmenu_item_transciblees);

        // On this screen the update menu first asks for confirmation. The refresh starts only
        // after the positive button, and the wait polls until the list shows the single server
        // record.
        shadowOf(dossier).clickMenuItem(R.id.action_update);
        shadowOf(Looper.getMainLooper()).idle();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((ListView) dossier.findViewById(R.id.transmissions_list_donnees)).getAdapter().getCount() == 1);

        // The list now holds the server's record 801, and no social transmissions were loaded
        // alongside it.
        assertEquals(801, localTransmissions(false).get(0).getId());
        assertTrue(localTransmissions(true).isEmpty());
    }

    @Test
    public void job29_socialTransmissionWrittenWithoutTarget() {
        DossierActivity dossier = openPatientFile();
        openEntry(dossier, R.string.slidingmenu_item_transmissions_sociales);

        dossier.findViewById(R.id.transmissions_cible_btn_addcible).performClick();
        AlertDialog form = latestAlert();
        // The social form hides the target spinner entirely, so the entry is saved with text only.
        assertEquals(View.GONE, form.findViewById(R.id.form_transmission_cible).getVisibility());
        ((EditText) form.findViewById(R.id.form_transmission_texte)).setText("Voisine passe chaque soir");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Transmission> saved = localTransmissions(true);
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).isSociale());
        assertEquals("Voisine passe chaque soir", saved.get(0).getDonnees().get(0).getTexte());
        // The social entry does not appear among targeted transmissions, so the two lists stay
        // apart in storage.
        assertTrue(localTransmissions(false).isEmpty());
    }

    @Test
    public void job30_refreshTransmissionsFromServer() {
        DossierActivity dossier = openPatientFile();
        openEntry(dossier, R.string.slidingmenu_item_transciblees);

        // No confirmation is clicked here, unlike on the older screen. The wait needs both the
        // loaded rows and a toast, so the refresh has finished and reported before the assertions
        // run.
        shadowOf(dossier).clickMenuItem(R.id.action_update);
        waitFor(() -> !localTransmissions(false).isEmpty() && ShadowToast.getTextOfLatestToast() != null);

        List<Transmission> loaded = localTransmissions(false);
        assertEquals(1, loaded.size());
        assertEquals(801, loaded.get(0).getId());
        assertEquals("Se plaint du dos la nuit", loaded.get(0).getDonnees().get(0).getTexte());
        // The server record brings its data and its actions together, and the list adapter shows
        // the same single record.
        assertEquals("Position latérale", loaded.get(0).getActions().get(0).getTexte());
        assertTrue(localTransmissions(true).isEmpty());
        ListView list = dossier.findViewById(R.id.transmissions_list_donnees);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void job31_vitalSignsChartThenValueAddedAndSent() {
        DossierActivity dossier = openPatientFile();
        openEntry(dossier, R.string.slidingmenu_item_constantes);
        ViewGroup chart = dossier.findViewById(R.id.constantes_container);
        // The container's first child must be an inner class of ConstanteChart, so the chart has
        // been drawn before any value is added.
        assertEquals(ConstanteChart.class, chart.getChildAt(0).getClass().getEnclosingClass());

        dossier.findViewById(R.id.btn_ajout_constantes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = latestAlert();
        ((EditText) form.findViewById(R.id.dialog_constante_saisie_edittext_1)).setText("71.24");
        // The count is taken before the click, so once the array grows by one, the new object sits
        // at index onServer.
        int onServer = held("constantes").size();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> held("constantes").size() == onServer + 1);

        JsonObject sent = held("constantes").get(onServer).getAsJsonObject();
        assertEquals("M1", sent.get("maladeId").getAsString());
        assertEquals(71.24, sent.get("value").getAsDouble(), 0.001);
        // The local row is looked up by the id the server gave the sent object, which shows that
        // the app stores the server's id back into the database.
        waitFor(() -> localConstantes().stream().anyMatch(c -> c.getId() == sent.get("id").getAsInt()));
    }

    @Test
    public void vitalSignOutOfTheTypesBoundsIsRefused() {
        DossierActivity dossier = openPatientFile();
        AlertDialog form = newConstanteForm(dossier);
        ((EditText) form.findViewById(R.id.dialog_constante_saisie_edittext_1)).setText("300");
        int local = localConstantes().size();
        int onServer = held("constantes").size();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(dossier.getString(R.string.error_inserting_constante_value), ShadowToast.getTextOfLatestToast());
        assertEquals(local, localConstantes().size());
        assertEquals(onServer, held("constantes").size());
    }

    /** A value that is no number, such as a lone ".", is refused with a message; the screen carries on. */
    @Test
    public void vitalSignThatIsNoNumberIsRefused() {
        DossierActivity dossier = openPatientFile();
        AlertDialog form = newConstanteForm(dossier);
        ((EditText) form.findViewById(R.id.dialog_constante_saisie_edittext_1)).setText(".");
        int local = localConstantes().size();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // This message differs from the bounds error above: unparsable input and out-of-range
        // input are reported apart.
        assertEquals(dossier.getString(R.string.error_inserting_constante), ShadowToast.getTextOfLatestToast());
        assertEquals(local, localConstantes().size());
    }

    /** The vital signs screen's form for a new value. */
    static AlertDialog newConstanteForm(DossierActivity dossier) {
        // Opens the vital signs entry each time, so callers start from a freshly shown screen.
        openEntry(dossier, R.string.slidingmenu_item_constantes);
        dossier.findViewById(R.id.btn_ajout_constantes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return latestAlert();
    }

    /** The evaluations list (shown once its fragment has read the database on its own thread). */
    static ListView evaluationsList(DossierActivity dossier) {
        openEntry(dossier, R.string.slidingmenu_item_evaluations);
        // The add button exists only once the fragment's view is built after its load, so its
        // presence is the signal to go on.
        waitFor(() -> dossier.findViewById(R.id.evaluation_btn_add) != null);
        return dossier.findViewById(R.id.evaluations_list);
    }

    /** Answers the rubrique at the given row of the evaluation form with the possible answer at the given position. */
    static void answer(DossierActivity dossier, int row, int choice) {
        // Clicking the rubrique row opens the answers dialog. The answer is clicked through the
        // list's already laid-out child at that index, so the idle above must have let the list
        // draw its rows.
        ViewGroup rubriques = dossier.findViewById(R.id.layout_evaluation_rubriques_list);
        rubriques.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latestAlert();
        ListView choices = dialog.findViewById(R.id.lv_reponses);
        choices.performItemClick(choices.getChildAt(choice), choice, choice);
        // Pressing the positive button confirms the chosen answer, and idling updates the form
        // before the next rubrique is answered.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new evaluation form of the first type (spinner's initial choice) for patient M1. */
    static void newEvaluation(DossierActivity dossier) {
        evaluationsList(dossier);
        dossier.findViewById(R.id.evaluation_btn_add).performClick();
        // The first evaluation type has exactly two rubriques, which is why the tests answer rows
        // 0 and 1. Waiting for both rows means the form has finished loading.
        waitFor(() -> dossier.findViewById(R.id.layout_evaluation_rubriques_list) != null
                && ((ViewGroup) dossier.findViewById(R.id.layout_evaluation_rubriques_list)).getChildCount() == 2);
    }

    @Test
    public void job32_evaluationsListedThenRefreshedFromServer() {
        DossierActivity dossier = openPatientFile();
        ListView list = evaluationsList(dossier);
        int shown = list.getAdapter().getCount();
        assertTrue(shown >= 1);

        JsonObject other = held("evaluations").get(0).getAsJsonObject().deepCopy();
        other.addProperty("id", 752);
        other.addProperty("date", "2026-12-02 10:00:00");
        other.addProperty("personnelLibelle", "DURAND Paul");
        for (JsonElement answer : other.getAsJsonArray("reponsesReelles")) {
            answer.getAsJsonObject().addProperty("id", answer.getAsJsonObject().get("id").getAsInt() + 10);
        }
        held("evaluations").add(other);
        shadowOf(dossier).clickMenuItem(R.id.action_update);
        waitFor(() -> list.getAdapter().getCount() == shown + 1);
        assertTrue(localEvaluations().stream().anyMatch(e -> e.getId() == 752));

        // An evaluation the server no longer holds goes with its answers; the one it still holds keeps its own.
        held("evaluations").remove(held("evaluations").size() - 1);
        shadowOf(dossier).clickMenuItem(R.id.action_update);
        waitFor(() -> list.getAdapter().getCount() == shown);
        // Reads the answers table directly with the app's key and lists each row's evaluation id;
        // the cursor is closed once read.
        android.database.Cursor answers = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase(TeltatorApplication.getAppKey()).rawQuery("SELECT evaluation_id FROM Reponses_reelles", null);
        List<Integer> answered = new ArrayList<>();
        while (answers.moveToNext()) {
            answered.add(answers.getInt(0));
        }
        answers.close();
        // Exactly two answer rows remain, both for evaluation 751, so the removed copy's answers
        // went with it.
        assertEquals(java.util.Arrays.asList(751, 751), answered);
    }

    @Test
    public void job33_evaluationCreatedScoredAndValidatedByServer() {
        // Position 1 is chosen in both rubriques. With those answers the score sent is 5.0, and
        // job33's offline twin gets 2.0 when only the second rubrique's answer moves to position
        // 0.
        DossierActivity dossier = openPatientFile();
        newEvaluation(dossier);
        answer(dossier, 0, 1);
        answer(dossier, 1, 1);
        int onServer = held("evaluations").size();
        dossier.findViewById(R.id.btn_evaluation_submit).performClick();
        waitFor(() -> held("evaluations").size() == onServer + 1);

        JsonObject sent = held("evaluations").get(onServer).getAsJsonObject();
        assertEquals("DOUL", sent.get("typeEvaluationId").getAsString());
        assertEquals(5.0, sent.get("score").getAsDouble(), 0.001);
        assertEquals(2, sent.getAsJsonArray("reponsesReelles").size());
        // Waits for the local database to hold the evaluation under the id the server gave it.
        waitFor(() -> localEvaluations().stream().anyMatch(e -> e.getId() == sent.get("id").getAsInt()));
    }

    @Test
    public void evaluationWrittenOfflineStaysEditable() {
        DossierActivity dossier = openPatientFile();
        // With the network off, submitting still reports success and stores the evaluation locally
        // with a negative id.
        setNetwork(false);
        newEvaluation(dossier);
        answer(dossier, 0, 1);
        answer(dossier, 1, 1);
        dossier.findViewById(R.id.btn_evaluation_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dossier.getString(R.string.evaluation_insertion_ok), ShadowToast.getTextOfLatestToast());
        Evaluation written = localEvaluations().stream().filter(e -> e.getId() < 0).findFirst().get();
        assertEquals(5.0, written.getScore(), 0.001);

        ListView list = dossier.findViewById(R.id.evaluations_list);
        // Finds the row whose item has the offline id and clicks it to reopen that evaluation's
        // form.
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (((Evaluation) list.getAdapter().getItem(row)).getId() == written.getId()) {
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Changing only the second rubrique from position 1 to position 0 moves the score from 5.0
        // to 2.0.
        answer(dossier, 1, 0);
        dossier.findViewById(R.id.btn_evaluation_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Evaluation edited = localEvaluations().stream().filter(e -> e.getId() == written.getId()).findFirst().get();
        assertEquals(2.0, edited.getScore(), 0.001);
        // Only one negative-id evaluation remains, so resubmitting an offline evaluation updates
        // it rather than adding a second one.
        assertEquals(1, localEvaluations().stream().filter(e -> e.getId() < 0).count());
    }

    @Test
    public void evaluationWithAnUnansweredRubriqueIsRefused() {
        // With one of the two rubriques unanswered, submitting shows an error. Nothing reaches the
        // server and no local record is created.
        DossierActivity dossier = openPatientFile();
        newEvaluation(dossier);
        answer(dossier, 0, 1);
        int onServer = held("evaluations").size();
        dossier.findViewById(R.id.btn_evaluation_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(dossier.getString(R.string.error_evaluation_missing_answers), ShadowToast.getTextOfLatestToast());
        assertEquals(onServer, held("evaluations").size());
        assertTrue(localEvaluations().stream().noneMatch(e -> e.getId() < 0));
    }

    /** The patient information tabs, on the follow-up tab of the given title as a user selects it. */
    static View followUpTab(DossierActivity dossier, String title) {
        // Every tab whose text equals the title is selected in turn. After idling, the visible
        // SuiviFragment is searched one level down, among the child fragments of each top-level
        // fragment, and the first match's view is returned.
        openEntry(dossier, R.string.slidingmenu_item_info);
        TabLayout tabs = dossier.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment shown : dossier.getSupportFragmentManager().getFragments()) {
            for (Fragment page : shown.getChildFragmentManager().getFragments()) {
                if (page instanceof SuiviFragment && page.getUserVisibleHint()) {
                    return page.getView();
                }
            }
        }
        throw new AssertionError("no page shown");
    }

    /** Whether a fragment of the given type is among the shown fragments or their children. */
    static boolean shown(DossierActivity dossier, Class<? extends Fragment> type) {
        // Only child fragments of the top-level fragments are checked, not the top-level fragments
        // themselves, and a match must also report isVisible.
        for (Fragment shown : dossier.getSupportFragmentManager().getFragments()) {
            for (Fragment child : shown.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child) && child.isVisible()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Casts to TextView, so the id must name a text view under root.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void job34_followUpLatestThenOlderOneFetchedFromServer() {
        DossierActivity dossier = openPatientFile();
        View page = followUpTab(dossier, "Suivi médecin");
        assertEquals("Poursuite du traitement antalgique", text(page, R.id.suivi_value));

        shadowOf(dossier).clickMenuItem(R.id.action_search);
        shadowOf(Looper.getMainLooper()).idle();
        ListView history = ShadowDialog.getLatestDialog().findViewById(R.id.list_suivis);
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        waitFor(() -> text(page, R.id.suivi_value).startsWith("Bilan"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.suivi_back).getVisibility());

        // Outside HAD, the physician's follow-ups keep their own title.
        com.teltator.mobisoins.dialogs.SuiviDialog.newInstance(new ArrayList<>(), com.teltator.mobisoins.entities.enumerations.TypeSuivi.MEDECIN, false)
                .show(dossier.getSupportFragmentManager(), "dialog_suivis");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Suivis médecin", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
    }

    @Test
    public void job35_followUpAddedAndSent() {
        DossierActivity dossier = openPatientFile();
        View page = followUpTab(dossier, "Suivi infirmier");
        page.findViewById(R.id.btn_ajout_suivi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = latestAlert();
        ((EditText) form.findViewById(R.id.edit_dialog_suivi_pbini)).setText("Douleurs en baisse, traitement allégé");
        int onServer = held("entretiens").size();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> held("entretiens").size() == onServer + 1);

        JsonObject sent = held("entretiens").get(onServer).getAsJsonObject();
        assertEquals("Douleurs en baisse, traitement allégé", sent.get("data").getAsString());
        assertTrue(sent.get("suiviInfirmier").getAsBoolean());
        assertEquals("Douleurs en baisse, traitement allégé", text(page, R.id.suivi_value));
    }

    /** Patient M3's treatment session of the given id in the local database. */
    static SeanceTraitement localSeance(int id) {
        // Looks a session up by id alone, with the same open, read, close pattern as the other DTO
        // helpers.
        SeanceTraitementDto dto = new SeanceTraitementDto(RuntimeEnvironment.getApplication());
        dto.open();
        try {
            return dto.get(id);
        } finally {
            dto.close();
        }
    }

    /**
     * A linear search of the held array: the first element with the id wins, and null is returned
     * when none matches.
     */
    static JsonObject heldById(String name, int id) {
        for (JsonElement e : held(name)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The treatments entry of the HAD nurse's patient file, then a click on the session with the given label. */
    static AlertDialog validationDialog(DossierActivity dossier, String libelle) {
        // Rows are built from the adapter and compared by their exact label text. The matching row
        // is clicked and the dialog it opens is returned; an unknown label throws.
        openEntry(dossier, R.string.slidingmenu_item_traitements);
        ListView sessions = dossier.findViewById(R.id.traitements_liste);
        for (int row = 0; row < sessions.getAdapter().getCount(); row++) {
            View view = sessions.getAdapter().getView(row, null, sessions);
            if (libelle.equals(text(view, R.id.traitement_libelle))) {
                sessions.performItemClick(view, row, row);
                shadowOf(Looper.getMainLooper()).idle();
                return latestAlert();
            }
        }
        throw new AssertionError("no session " + libelle);
    }

    @Test
    public void job36_treatmentAdministrationAndVerificationValidatedAndSent() {
        // The first session is validated as administered. The server's record 721 then names P3 as
        // administrator, and locally the session is no longer to be treated.
        DossierActivity dossier = openPatientFile("had", "soins");
        AlertDialog dialog = validationDialog(dossier, "Paracétamol 1 g");
        ((CheckBox) dialog.findViewById(R.id.traitement_administration_chk_yes)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> heldById("seancesTraitement", 721).has("administrationOK")
                && heldById("seancesTraitement", 721).get("administrationOK").getAsBoolean());

        assertEquals("P3", heldById("seancesTraitement", 721).get("administrateurId").getAsString());
        waitFor(() -> !localSeance(721).isATraiter() && Boolean.TRUE.equals(localSeance(721).getAdministrationOK()));

        // This session was already administered by P1, so its dialog hides the administration
        // part. Only the verification is signed, and the server keeps P1 and the administration
        // time alongside verifier P3.
        dialog = validationDialog(dossier, "Morphine 10 mg");
        assertEquals(View.GONE, dialog.findViewById(R.id.traitement_administration_container).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.traitement_verification_chk_yes)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> heldById("seancesTraitement", 723).has("verificationOK"));
        assertEquals("P3", heldById("seancesTraitement", 723).get("verificateurId").getAsString());
        // the administration, by another nurse, is left as she signed it
        assertEquals("P1", heldById("seancesTraitement", 723).get("administrateurId").getAsString());
        assertTrue(heldById("seancesTraitement", 723).get("dateAdministration").getAsString().endsWith(" 09:31:00"));
    }

    @Test
    public void treatmentRefusalNeedsItsMotif() {
        // Refusing without a motif shows the toast, and neither the local session nor the server
        // record gets an administrationOK value.
        DossierActivity dossier = openPatientFile("had", "soins");
        AlertDialog dialog = validationDialog(dossier, "Lovenox 4000 UI");
        ((CheckBox) dialog.findViewById(R.id.traitement_administration_chk_no)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("le motif de refus est obligatoire", ShadowToast.getTextOfLatestToast());
        assertEquals(null, localSeance(722).getAdministrationOK());
        assertFalse(heldById("seancesTraitement", 722).has("administrationOK"));

        // the dialog stays open with what was entered, and the motif can be chosen there
        assertTrue(dialog.isShowing());
        ((Spinner) dialog.findViewById(R.id.traitement_motifs_refus_administration)).setSelection(1);
        // With motif 1 selected in the still-open dialog, the send goes through as a refusal
        // carrying that motif id; waitFor is needed because sending runs off the main thread.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> heldById("seancesTraitement", 722).has("administrationOK"));
        JsonObject sent = heldById("seancesTraitement", 722);
        assertFalse(sent.get("administrationOK").getAsBoolean());
        assertEquals(1, sent.get("motifRefusAdministrationId").getAsInt());
    }

    @Test
    public void job37_medicationFollowUpListed() {
        // For the "hadest" account the medications entry lists two items, and the first row's text
        // begins with the expected label.
        DossierActivity dossier = openPatientFile("hadest", "soins");
        openEntry(dossier, R.string.slidingmenu_item_medicaments);
        ListView list = dossier.findViewById(R.id.list_items);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertTrue(text(first, android.R.id.text1).startsWith("Kardégic 75 mg"));
    }
}
