/*
 * Drives consumable orders and a patient's document tree end to end under Robolectric, checking
 * outcomes in the JSON that server.held returns under "commandes" and "files". Caregiver orders
 * open from the planning menu; patient orders and documents open from the patient file, reached by
 * adding a visit, picking the patient in the dialog and choosing a drawer entry. Helpers find
 * views by walking adapters, fragment trees and view trees, and the main looper is idled after
 * clicks so dialogs and fragments exist before the next step. Offline cases turn the network off
 * with setNetwork, keep the order on the device and check what the server holds after the network
 * returns.
 */
package com.teltator.mobisoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teltator.mobisoins.dialogs.CommandeItemDialog;
import com.teltator.mobisoins.dialogs.PatientDialog;
import com.teltator.mobisoins.entities.Commande;
import com.teltator.mobisoins.fragments.CommandeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.WsStandIn;

/** Consumables orders and patient documents, run from the app's start against the stand-in. */
public class OrdersAndDocumentsJobsTest extends AppTestBase {

    /** Logs in and synchronises from the planning menu. */
    PlanningActivity synchronisedPlanning() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        Object before = planning.planningFragment;
        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        // the imported data shown: the planning fragment replaced
        waitFor(() -> planning.planningFragment != before && planning.planningFragment.isResumed());
        return planning;
    }

    /** Logs in, synchronises, adds a visit to the patient (menu, patient list) and opens the drawer entry titled so. */
    DossierActivity openPatientFile(String nomPrenom, int drawerTitle) {
        PlanningActivity planning = synchronisedPlanning();
        // Adding a visit opens the patient dialog under the tag "dialog"; idling lets it show
        // before its list is read.
        shadowOf(planning).clickMenuItem(R.id.action_add_seance);
        shadowOf(Looper.getMainLooper()).idle();
        ListView patients = ((PatientDialog) planning.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.liste_patients);
        // Clicks every row whose first text equals the name; with one match the patient file opens
        // for that patient.
        for (int i = 0; i < patients.getAdapter().getCount(); i++) {
            View row = patients.getAdapter().getView(i, null, patients);
            if (nomPrenom.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
                patients.performItemClick(row, i, i);
            }
        }
        // The patient file is started in the background, so the test waits for a started intent
        // before next takes it.
        waitFor(() -> shadowOf(planning).peekNextStartedActivity() != null);
        DossierActivity dossier = next(planning, DossierActivity.class);
        ListView drawer = dossier.findViewById(R.id.listDrawer);
        // Drawer entries are matched by the text of the string resource, not by position.
        String title = dossier.getString(drawerTitle);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                drawer.performItemClick(row, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return dossier;
    }

    /** What the stand-in now holds under the given name. */
    static JsonArray held(String name) {
        return server.held(name);
    }

    /**
     * Returns the first held order whose field key equals value as a string and whose numero
     * differs from numeroOtherThan; orders without key are skipped, and every order must have a
     * numero, or get("numero") returns null and the call throws.
     */
    static JsonObject heldOrder(String key, String value, String numeroOtherThan) {
        for (JsonElement e : held("commandes")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && value.equals(o.get(key).getAsString()) && !numeroOtherThan.equals(o.get("numero").getAsString())) {
                return o;
            }
        }
        return null;
    }

    static void clickDialogButton(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Support and framework AlertDialogs are unrelated classes, so the latest dialog is cast
        // to whichever it is; any other dialog type throws ClassCastException.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the list row at position and picks the context menu action with that title. */
    static void contextAction(ListView list, int position, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts the rows now laid out, so it matches the adapter position only while
        // the list is scrolled to its top.
        list.getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is a framework AlertDialog whose list items are MenuItems; every item
        // with a matching title is clicked.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((android.view.MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the order list shown now (rebuilt when the editor closes) has an order with that id. */
    static boolean shownOrder(android.app.Activity activity, int id) {
        ListView list = activity.findViewById(R.id.commandes_liste);
        // A missing list makes the loop end at once and return false instead of throwing.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (((Commande) list.getAdapter().getItem(i)).getId() == id) {
                return true;
            }
        }
        return false;
    }

    static CommandeFragment editor(android.support.v4.app.FragmentActivity activity) {
        // First CommandeFragment in a depth-first walk of all fragments, nested ones included;
        // null if none.
        for (android.support.v4.app.Fragment f : all(activity.getSupportFragmentManager())) {
            if (f instanceof CommandeFragment) {
                return (CommandeFragment) f;
            }
        }
        return null;
    }

    /**
     * Depth-first: each fragment is followed by all its child fragments, recursively.
     */
    static List<android.support.v4.app.Fragment> all(android.support.v4.app.FragmentManager manager) {
        List<android.support.v4.app.Fragment> out = new ArrayList<>();
        for (android.support.v4.app.Fragment f : manager.getFragments()) {
            out.add(f);
            out.addAll(all(f.getChildFragmentManager()));
        }
        return out;
    }

    @Test
    public void job22_caregiverOrderMadeOfflineReachesTheServerAtTheNextSync() {
        PlanningActivity planning = synchronisedPlanning();
        shadowOf(planning).clickMenuItem(R.id.action_commandes_soignant);
        CommandesSoignantActivity orders = next(planning, CommandesSoignantActivity.class);
        // Order 701 must show before and again after the update action, so the list holds it both
        // times.
        waitFor(() -> shownOrder(orders, 701));
        shadowOf(orders).clickMenuItem(R.id.action_update);
        waitFor(() -> shownOrder(orders, 701));

        // From here the app sees no network, so validating the order keeps it on the device.
        setNetwork(false);
        orders.findViewById(R.id.commandes_btn_addcommande).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CommandeFragment editor = editor(orders);
        editor.getView().findViewById(R.id.commande_add_btn_add_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The item dialog is looked up in the editor's fragment manager under the tag "dialog".
        CommandeItemDialog item = (CommandeItemDialog) editor.getFragmentManager().findFragmentByTag("dialog");
        AutoCompleteTextView search = item.getDialog().findViewById(R.id.commande_search_consommable);
        // The suggestions are shown and the looper idled so the adapter is filled before row 0 is
        // built.
        search.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // the caregiver's consumable picked from the suggestions (the listener reads the row view)
        View row = search.getAdapter().getView(0, null, new android.widget.FrameLayout(orders));
        search.getOnItemClickListener().onItemClick(null, row, 0, 0);
        ((EditText) item.getDialog().findViewById(R.id.commande_add_item_quantite)).setText("4");
        // Confirms the item; validating the order then raises its own confirmation, confirmed just
        // below.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        editor.getView().findViewById(R.id.commande_add_btn_valider).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Exactly one caregiver order is waiting on the device to be sent.
        assertEquals(1, localOrdersToSend());

        setNetwork(true);
        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        // Both must hold: the server has a caregiver order for P1 other than the seeded CS-701,
        // and nothing is left waiting on the device.
        waitFor(() -> heldOrder("soignantId", "P1", "CS-701") != null && localOrdersToSend() == 0);
        JsonObject sent = heldOrder("soignantId", "P1", "CS-701");
        // The quantity typed as "4" arrives as the integer 4 in the first item.
        assertEquals(4, sent.getAsJsonArray("items").get(0).getAsJsonObject().get("quantite").getAsInt());
    }

    /** The caregiver orders kept on the device until the next sync. */
    static int localOrdersToSend() {
        // A fresh DAO is opened for the count and closed in finally, even when the query throws.
        com.teltator.mobisoins.entities.datasources.CommandeDto dto =
                new com.teltator.mobisoins.entities.datasources.CommandeDto(org.robolectric.RuntimeEnvironment.getApplication());
        dto.open();
        try {
            return dto.getListCommandeSoignantToSend().size();
        } finally {
            dto.close();
        }
    }

    @Test
    public void job38_patientOrdersRefreshedAndServerOrderDeleted() {
        DossierActivity dossier = openPatientFile("DUPONT Jeanne", R.string.slidingmenu_item_commandes);
        ListView list = dossier.findViewById(R.id.commandes_liste);
        waitFor(() -> shownOrder(dossier, 702));
        // Scans for order 702's row; the wait above ensures it is there, else the loop would run
        // past the adapter's end.
        int row = 0;
        while (((Commande) list.getAdapter().getItem(row)).getId() != 702) {
            row++;
        }
        contextAction(list, row, dossier.getString(R.string.btn_supprimer));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !shownOrder(dossier, 702));
        // The empty exclusion matches any order whose numero is not empty, so no held order for M1
        // may remain.
        assertNull(heldOrder("maladeId", "M1", ""));
    }

    @Test
    public void job39_patientOrderCreatedFromModel() {
        DossierActivity dossier = openPatientFile("DUPONT Jeanne", R.string.slidingmenu_item_commandes);
        waitFor(() -> shownOrder(dossier, 702));
        dossier.findViewById(R.id.commandes_btn_addcommande).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Adding an order first opens a dialog with a spinner of model orders.
        android.app.Dialog models = ShadowDialog.getLatestDialog();
        Spinner spinner = models.findViewById(R.id.spinner_modeles);
        // Every spinner entry is checked, and the one with id 801 is selected.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Commande) spinner.getItemAtPosition(i)).getId() == 801) {
                spinner.setSelection(i);
            }
        }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        CommandeFragment editor = editor(dossier);
        editor.getView().findViewById(R.id.commande_add_btn_valider).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The && keeps the second lookup from running while the first is still null; the list must
        // show the new order under the id the server gave it.
        waitFor(() -> heldOrder("maladeId", "M1", "CP-702") != null
                && shownOrder(dossier, heldOrder("maladeId", "M1", "CP-702").get("id").getAsInt()));
        JsonObject sent = heldOrder("maladeId", "M1", "CP-702");
        // Nothing was edited after picking the model, so the quantity 3 comes from it, and the
        // copy sent is not itself a model.
        assertEquals(3, sent.getAsJsonArray("items").get(0).getAsJsonObject().get("quantite").getAsInt());
        assertFalse(sent.get("modele").getAsBoolean());
        // the app lists it under the server's number, not its temporary one
        ListView list = dossier.findViewById(R.id.commandes_liste);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Commande shown = (Commande) list.getAdapter().getItem(i);
            // The shown numero is the failure message, so a failing row names itself.
            assertFalse(shown.getNumero(), shown.getNumero().startsWith(dossier.getString(R.string.commande_add_commande_temp_number_prefix)));
        }
    }

    /** The shown text view with exactly that text, or null. */
    static TextView shownText(View root, String text) {
        // Depth-first over the view tree, returning the first TextView whose text matches exactly.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                TextView found = shownText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The tree node view (holding the click listener) around a view of it. */
    static View nodeOf(View v) {
        // Climbs parents until one has a click listener; with none up to the root, the cast or the
        // next call fails.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Taps the tree node that shows the text. */
    static void tapNode(View root, String text) {
        // A text that is not shown gives null, and nodeOf then throws NullPointerException.
        nodeOf(shownText(root, text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job40_documentTreeListsPatientFilesByTheme() {
        DossierActivity dossier = openDocuments();
        View tree = dossier.findViewById(R.id.treeview_container);
        // The theme node is expanded first, so its files appear in the tree.
        tapNode(tree, "Ordonnances");
        assertNotNull(shownText(tree, "ordonnance.txt"));
    }

    @Test
    public void job41_documentDownloadedSavedAndOffered() throws Exception {
        DossierActivity dossier = openDocuments();
        View tree = dossier.findViewById(R.id.treeview_container);
        tapNode(tree, "Ordonnances");
        tapNode(tree, "ordonnance.txt");
        // The download is expected in the app's files folder under a name made of service, patient
        // and file name.
        java.io.File saved = new java.io.File(dossier.getFilesDir(), "S1_M1_ordonnance.txt");
        // Waits for both the saved file and a started activity, the chooser checked below.
        waitFor(() -> saved.exists() && shadowOf(dossier).peekNextStartedActivity() != null);
        assertEquals("Ordonnance du Dr Bernard : pansement tous les deux jours.",
                new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(dossier).getNextStartedActivity().getAction());
        // the transfer's notification, under the file's id
        android.app.NotificationManager notifications = (android.app.NotificationManager) dossier.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(951));
    }

    /** From the document tree: add image, gallery, a picture picked; the title dialog then open. */
    static android.app.Dialog pickPicture(DossierActivity dossier) throws Exception {
        dossier.findViewById(R.id.send_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView actions = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row at index 1 of the add-image actions is clicked, which starts a pick for a
        // result.
        actions.performItemClick(actions.getAdapter().getView(1, null, actions), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The pick intent is read back so the result can be delivered against that same request.
        android.content.Intent pick = shadowOf(dossier).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_PICK, pick.getAction());
        // An 8 by 8 PNG written to the cache serves as the picked picture.
        java.io.File picture = new java.io.File(dossier.getCacheDir(), "plaie.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult hands the file URI to the activity as a finished pick does, and the title
        // dialog opens.
        shadowOf(dossier).receiveResult(pick, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The theme row picked from the spinner's drop-down (the listener reads the row view). */
    static void chooseTheme(Spinner themes, int position) {
        // The listener gets the row view built by the adapter, since it reads that view.
        themes.getOnItemSelectedListener().onItemSelected(themes, themes.getAdapter().getView(position, null, themes), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job42_photoUploadedAndListed() throws Exception {
        DossierActivity dossier = openDocuments();
        View tree = dossier.findViewById(R.id.treeview_container);
        android.app.Dialog send = pickPicture(dossier);
        ((EditText) send.findViewById(R.id.file_title)).setText("Plaie jambe");
        Spinner themes = send.findViewById(R.id.spinner_themes);
        for (int i = 0; i < themes.getCount(); i++) {
            // Theme id 2 is chosen by walking every spinner entry.
            if (((com.teltator.mobisoins.entities.ThemeGed) themes.getItemAtPosition(i)).getId() == 2) {
                chooseTheme(themes, i);
            }
        }
        ((android.app.AlertDialog) send).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the tree reloaded: the theme now counts one file
        waitFor(() -> held("files").size() == 2 && shownText(tree, "Photos") != null
                && "1".equals(((TextView) nodeOf(shownText(tree, "Photos")).findViewById(R.id.pin_count)).getText().toString()));
        // One file was already held before the upload, so the upload is the second element.
        JsonObject uploaded = held("files").get(1).getAsJsonObject();
        assertEquals("Plaie_jambe.jpg", uploaded.get("fileName").getAsString());
        // Content is MIME base64; its first two bytes are checked against the JPEG start-of-image
        // marker.
        byte[] photo = java.util.Base64.getMimeDecoder().decode(uploaded.get("content").getAsString());
        assertTrue(photo.length > 2 && photo[0] == (byte) 0xFF && photo[1] == (byte) 0xD8); // the picture, re-encoded as JPEG
        assertEquals("M1", uploaded.get("patientId").getAsString());
        tapNode(tree, "Photos");
        assertNotNull(shownText(tree, "Plaie_jambe.jpg"));
    }

    @Test
    public void photoWithoutPicturesFolder_isOfferedToTheCameraFromTheCache() throws Exception {
        // Without a pictures folder the photo is a temporary file, which Android keeps in the app's cache.
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The provider's folders are cached statically, which outlives a test's folders here.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        android.net.Uri uri = android.support.v4.content.FileProvider.getUriForFile(context,
                context.getPackageName() + ".provider", new java.io.File(context.getCacheDir(), "IMG_1.jpg"));
        // getUriForFile throws IllegalArgumentException for a file outside the provider's paths,
        // so a content URI shows the cache folder is among them.
        assertEquals("content", uri.getScheme());
    }

    /** DUPONT Jeanne's documents, once their tree has loaded. */
    private DossierActivity openDocuments() {
        DossierActivity dossier = openPatientFile("DUPONT Jeanne", R.string.slidingmenu_item_ged);
        // The documents count as loaded once the tree shows the "Ordonnances" theme.
        waitFor(() -> shownText(dossier.findViewById(R.id.treeview_container), "Ordonnances") != null);
        return dossier;
    }

    /** A title whose letters the file name can't keep, such as Cyrillic ones, still sends the picture, under a name made from the time. */
    @Test
    public void photoTitledInCyrillicIsUploadedUnderATimeName() throws Exception {
        DossierActivity dossier = openDocuments();
        android.app.Dialog send = pickPicture(dossier);
        ((EditText) send.findViewById(R.id.file_title)).setText("Фото");
        Spinner themes = send.findViewById(R.id.spinner_themes);
        // The last theme in the spinner is picked.
        chooseTheme(themes, themes.getCount() - 1);
        ((android.app.AlertDialog) send).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> held("files").size() == 2);
        String name = held("files").get(1).getAsJsonObject().get("fileName").getAsString();
        // The received name is the failure message.
        assertTrue(name, name.startsWith("IMG_") && name.endsWith(".jpg"));
    }

    @Test
    public void uploadWithoutTitleRefused() throws Exception {

        DossierActivity dossier = openDocuments();
        android.app.Dialog send = pickPicture(dossier);
        Spinner themes = send.findViewById(R.id.spinner_themes);
        // A theme is chosen, but the title stays empty.
        chooseTheme(themes, themes.getCount() - 1);
        ((android.app.AlertDialog) send).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dossier.getString(R.string.error_empty_filename), ShadowToast.getTextOfLatestToast());
        // The server still holds only the file it had before.
        assertEquals(1, held("files").size());
    }

    @Test
    public void serverOrderEditedAndSentAgain() {
        DossierActivity dossier = openPatientFile("DUPONT Jeanne", R.string.slidingmenu_item_commandes);
        waitFor(() -> shownOrder(dossier, 702));
        ListView list = dossier.findViewById(R.id.commandes_liste);
        int row = 0;
        while (((Commande) list.getAdapter().getItem(row)).getId() != 702) {
            row++;
        }
        // Opens the order in the editor through the context menu's edit action.
        contextAction(list, row, dossier.getString(R.string.btn_modifier));
        EditText comment = editor(dossier).getView().findViewById(R.id.commande_add_comment);
        comment.setText("Pansements et compresses");
        editor(dossier).getView().findViewById(R.id.commande_add_btn_valider).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Polls until the first held M1 order carries the new comment; the unchanged id 702 then
        // shows it was updated rather than added.
        waitFor(() -> "Pansements et compresses".equals(heldOrder("maladeId", "M1", "").get("description").getAsString()));
        assertEquals(702, heldOrder("maladeId", "M1", "").get("id").getAsInt());
    }

    @Test
    public void localOrderMadeOfflineDeletedLocally() {
        DossierActivity dossier = openPatientFile("DUPONT Jeanne", R.string.slidingmenu_item_commandes);
        waitFor(() -> shownOrder(dossier, 702));
        // Offline from here, so the order built below stays on the device.
        setNetwork(false);
        dossier.findViewById(R.id.commandes_btn_addcommande).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = ShadowDialog.getLatestDialog().findViewById(R.id.spinner_modeles);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Commande) spinner.getItemAtPosition(i)).getId() == 801) {
                spinner.setSelection(i);
            }
        }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        editor(dossier).getView().findViewById(R.id.commande_add_btn_valider).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ListView list = dossier.findViewById(R.id.commandes_liste);
        int row = 0;
        // Stops at the first row whose id is negative, taken as the order just made offline.
        while (((Commande) list.getAdapter().getItem(row)).getId() >= 0) {
            row++;
        }
        int local = ((Commande) list.getAdapter().getItem(row)).getId();
        contextAction(list, row, dossier.getString(R.string.btn_supprimer));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(shownOrder(dossier, local));
        // Deleted on the device: the order is gone from the list, and the server holds no M1 order
        // other than CP-702.
        assertNull(heldOrder("maladeId", "M1", "CP-702"));
    }

    /** A packaging whose reply leaves out the optional fields takes their defaults. */
    @Test
    public void packagingReplyWithoutOptionalFieldsTakesTheDefaults() {
        // Built by hand with only Id, Libelle and Quantite, so Ordre, Archive and the consumable
        // id are absent from the reply.
        org.ksoap2.serialization.SoapObject packaging = new org.ksoap2.serialization.SoapObject("", "Conditionnement");
        packaging.addProperty("Id", "3");
        packaging.addProperty("Libelle", "Boîte de 20");
        packaging.addProperty("Quantite", "20");
        org.ksoap2.serialization.SoapObject reply = new org.ksoap2.serialization.SoapObject("", "Conditionnements");
        reply.addProperty("Conditionnement", packaging);

        com.teltator.mobisoins.entities.Conditionnement read = new com.teltator.mobisoins.libs.SoapEntityList<>(
                com.teltator.mobisoins.entities.Conditionnement.class).fromSoapObject(reply).get(0);
        // Quantite is parsed from text to 20; the absent fields read as 0, false and -1.
        assertEquals(20, read.getQuantite());
        assertEquals(0, read.getOrdre());
        assertFalse(read.isArchive());
        assertEquals(-1, read.getConsommableId());
    }

    @Test
    public void orderWithoutItemRefused() {
        // No synchronisation runs here; order 701 shows even so.
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        shadowOf(planning).clickMenuItem(R.id.action_commandes_soignant);
        CommandesSoignantActivity orders = next(planning, CommandesSoignantActivity.class);
        waitFor(() -> shownOrder(orders, 701));
        orders.findViewById(R.id.commandes_btn_addcommande).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Validating an order that has no item shows a toast instead of sending.
        editor(orders).getView().findViewById(R.id.commande_add_btn_valider).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(orders.getString(R.string.commande_add_contains_no_item), ShadowToast.getTextOfLatestToast());
        // The server holds no caregiver order for P1 besides CS-701.
        assertNull(heldOrder("soignantId", "P1", "CS-701"));
    }
}
