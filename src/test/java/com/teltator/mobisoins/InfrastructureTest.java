/*
 * Checks three layers under the app's screens against a Robolectric application: a SOAP call
 * through WsServiceTask delivered to a callback, a row written by PatientDto and read back with
 * raw SQL through DatabaseHelper's SQLCipher database, and round trips of patients, plannings with
 * their events and transmissions through their DTOs. Before each test, DatabaseHelper's static
 * instance is cleared so the helper is rebuilt for that test's application. The call helper blocks
 * on waitFor until the callback has fired, so each test reads its results in plain sequence.
 */
package com.teltator.mobisoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.Transmission;
import com.teltator.mobisoins.entities.datasources.PatientDto;
import com.teltator.mobisoins.entities.datasources.PlanningDto;
import com.teltator.mobisoins.entities.datasources.TransmissionDto;
import com.teltator.mobisoins.sync.DatabaseHelper;
import com.teltator.mobisoins.webservice.Credentials;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.LinkedHashMap;

/** The SOAP path of WsServiceTask, the SQLCipher stand-in and the schema of create.sql under the DAOs. */
public class InfrastructureTest extends AppTestBase {

    /**
     * JUnit builds a new test instance for every test method, so this field always holds the
     * application of the test now running.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The helper is a process-wide singleton: each test's application gets its own. */
    @Before
    public void freshDatabaseHelper() {
        // Because this runs before every test, each DatabaseHelper.getInstance call below builds
        // its helper from the current application.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    }

    /** The task holds its callback weakly, as the app's screens are held elsewhere: the test holds it here. */
    private ResultCallback<Object> callback;

    /** Runs one WsServiceTask call as the app does and returns what it delivers. */
    private Object call(String login, String password, String method, LinkedHashMap<String, String> params) {
        // A one-slot array lets the lambda write a result, since it can only capture effectively
        // final locals; the slot stays null until delivery, which is what waitFor polls.
        Object[] delivered = new Object[1];
        // Each call replaces the previous callback; the earlier call has already delivered by
        // then, because call returns only after its result arrived.
        callback = result -> delivered[0] = result;
        new WsServiceTask(app, callback, new Credentials(app, login, password), method, params).execute();
        waitFor(() -> delivered[0] != null);
        // The delivered value must be a KeyValueEntry; its value is either the SOAP reply or, when
        // the call fails, the SoapFault, as the second call in the first test shows.
        return ((KeyValueEntry) delivered[0]).getValue();
    }

    @Test
    public void wsServiceTaskReadsNestedSoapObjectAndFault() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("build", "1");
        // The same parameters are sent in both calls; with the right password the reply is a user
        // object whose Affectations hold services.
        Object user = call("infirmiere@demo", "secret", "Login", params);
        // Walks user, then Affectations, then the first affectation, then Service; each cast
        // throws ClassCastException if the reply is flatter than this.
        SoapObject affectation = (SoapObject) ((SoapObject) ((SoapObject) user).getProperty("Affectations")).getProperty(0);
        assertEquals("SSIAD Centre", ((SoapObject) affectation.getProperty("Service")).getPropertyAsString("Serv_nom"));

        // Same login with another password: the delivered value is now a SoapFault, and its
        // faultstring carries the server's message.
        Object fault = call("infirmiere@demo", "faux", "Login", params);
        assertEquals("Identifiant ou mot de passe incorrect", ((SoapFault) fault).faultstring);
    }

    @Test
    public void sqlcipherStandInReadsRowWrittenByDao() {
        Patient patient = patient("M9", "DURAND Paul");
        // The row is written through the DAO, so the raw query below relies on the DAO's own table
        // and column names, Malades and nom_prenom.
        new PatientDto(app).insert(patient);

        // Opened with the application's key; reading the DAO's row here shows both use the same
        // SQLCipher database.
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getReadableDatabase(TeltatorApplication.getAppKey());
        Cursor cursor = db.rawQuery("SELECT nom_prenom FROM Malades WHERE id = ?", new String[] {"M9"});
        assertTrue(cursor.moveToFirst());
        assertEquals("DURAND Paul", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void createSqlSchemaHoldsPatientPlanningWithEventsAndTransmission() {
        PatientDto patients = new PatientDto(app);
        patients.insert(patient("M8", "LEROY Anne"));
        assertEquals("LEROY Anne", patients.get("M8").getNomPrenom());

        // The planning is built with the same planning id and user id that event() sets on every
        // event, so the events below belong to it.
        Planning planning = new Planning(20260105, "P1", 1);
        planning.setEvenements(Arrays.asList(event(501, "08:00"), event(502, "09:30")));
        PlanningDto plannings = new PlanningDto(app);
        plannings.insert(planning);
        Planning read = plannings.get(20260105, "P1");
        // Both events come back with the planning, and each carries patient M8 as set in event().
        assertEquals(2, read.getEvenements().size());
        assertEquals("M8", read.getEvenements().get(0).getMaladeId());

        Transmission transmission = new Transmission();
        transmission.setId(77);
        transmission.setCibleId(3);
        transmission.setMaladeId("M8");
        transmission.setServiceId("S1");
        transmission.setDate("2026-01-05 10:00:00");
        TransmissionDto transmissions = new TransmissionDto(app);
        transmissions.insert(transmission);
        // Read back by the id 77 set above; a null here would mean the row was not found by that
        // id.
        Transmission stored = transmissions.get(77);
        assertNotNull(stored);
        assertEquals("M8", stored.getMaladeId());
        assertEquals(3, stored.getCibleId());
    }

    /**
     * Only id, name and service S1 are set; every other field keeps the Patient default.
     */
    private static Patient patient(String id, String name) {
        Patient patient = new Patient();
        patient.setId(id);
        patient.setNomPrenom(name);
        patient.setServiceId("S1");
        return patient;
    }

    /**
     * Every event is tied to patient M8, service S1, planning 20260105 and user P1, matching the
     * planning inserted in the schema test; only the id and the time differ, and the time gains
     * seconds, so "09:30" ends a timestamp as 09:30:00.
     */
    private static Evenement event(int id, String time) {
        Evenement event = new Evenement();
        event.setId(id);
        event.setServiceId("S1");
        event.setPlanningId(20260105);
        event.setUserId("P1");
        event.setMaladeId("M8");
        event.setLibelle("Toilette");
        event.setDate("2026-01-05 " + time + ":00");
        event.setTypeEvenementId(1);
        event.setTypePersonnelSeance(1);
        event.setEtat(1);
        return event;
    }
}
