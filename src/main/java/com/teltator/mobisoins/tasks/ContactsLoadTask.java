package com.teltator.mobisoins.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.teltator.mobisoins.entities.Personnel;
import com.teltator.mobisoins.entities.datasources.PersonnelDto;

import java.util.List;

/**
 * Task de chargement des contacts
 */
public final class ContactsLoadTask extends AsyncTask {

    /**
     * The context must be able to show a dialog, since onPreExecute opens one with it.
     */
    private Context context;
    private ProgressDialog progressDialog;
    private ContactsListener listener;

    /**
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // This runs on the UI thread before doInBackground, so the dialog is on screen before
        // loading starts.
        progressDialog = ProgressDialog.show(context, null, "Chargement des contacts");
    }

    /**
     * Chargement des contacts depuis la base de données
     * @param context L'instance du contexte
     * @return La liste des contacts, ou null en cas d'erreur
     */
    private final static List<Personnel> loadContacts(Context context) {

        List<Personnel> personnels = null;

        // The data source gets the application context, not the one passed to the task.
        PersonnelDto dto = new PersonnelDto(context.getApplicationContext());
        dto.open();
        // Closing sits in finally so the data source is closed whether or not the query throws; a
        // thrown exception leaves the result null.
        try {
            personnels = dto.getListContact();
        } catch (Exception e) {
            e.getMessage();
        } finally {
            dto.close();
        }

        return personnels;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Object doInBackground(Object[] objects) {
        return loadContacts(context);
    }

    /**
     * @see android.os.AsyncTask#onPostExecute(Object)
     *
     * @param o La liste des contacts
     */
    @Override
    protected final void onPostExecute(Object o) {
        // The cast is unchecked; doInBackground only returns the result of loadContacts, so this
        // is a List<Personnel> or null.
        List<Personnel> contacts = (List<Personnel>)o;
        super.onPostExecute(contacts);
        // The dialog is dismissed before the listener runs, so the listener never sees it on
        // screen.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
        // The listener is called on the UI thread and receives null when loading failed.
        listener.onContactsLoaded(contacts);
    }

    // CONSTRUCTEUR

    /**
     * @param context L'instance du contexte
     * @param listener Le listener notifié à la fin du chargement
     */
    public ContactsLoadTask(Context context, ContactsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Receives the loaded contacts, or null on failure.
     */
    public interface ContactsListener {
        void onContactsLoaded(List<Personnel> contacts);
    }
}
