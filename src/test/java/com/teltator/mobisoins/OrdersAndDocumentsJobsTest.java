package com.teltator.mobisoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltator.mobisoins.dialogs.PatientDialog;

import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.fragments.CommandesFragment2;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** Issue 10: consumables orders and patient documents, run from the app's start against the stand-in. */
public class OrdersAndDocumentsJobsTest extends AppTestBase {

    /** Logs in, synchronises, adds a visit to the patient (menu, patient list) and opens the drawer entry titled so. */
    DossierActivity openPatientFile(String nomPrenom, int drawerTitle) {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        shadowOf(planning).clickMenuItem(R.id.action_refresh_data);
        waitFor(() -> planning.plannings != null && !planning.plannings.isEmpty() && planning.planningFragment != null
                && planning.planningFragment.isResumed());
        shadowOf(planning).clickMenuItem(R.id.action_add_seance);
        shadowOf(Looper.getMainLooper()).idle();
        ListView patients = ((PatientDialog) planning.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.liste_patients);
        for (int i = 0; i < patients.getAdapter().getCount(); i++) {
            View row = patients.getAdapter().getView(i, null, patients);
            if (nomPrenom.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
                patients.performItemClick(row, i, i);
            }
        }
        waitFor(() -> shadowOf(planning).peekNextStartedActivity() != null);
        DossierActivity dossier = next(planning, DossierActivity.class);
        ListView drawer = dossier.findViewById(R.id.listDrawer);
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

    @Test
    public void probe() {
        ShadowLog.stream = System.out;
        DossierActivity dossier = openPatientFile("DUPONT Jeanne", R.string.slidingmenu_item_commandes);
        System.out.println("FRAGMENTS " + dossier.getSupportFragmentManager().getFragments());
    }
}
