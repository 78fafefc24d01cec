package com.teltator.mobisoins.webservice;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.teltator.mobisoins.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Execution concurrente de WebServices.
 */
public final class WsTaskBatch implements ResultCallback<Object>, LoadingIndicator {
    /**
     * HashSet, so tasks start in no particular order, not in the order added.
     */
    private Set<WsServiceTask> tasks;
    /**
     * taskCount counts addTask calls, doneCount deliveries; the listener fires only when they
     * match.
     */
    private int taskCount = 0;
    private int doneCount = 0;
    /**
     * Keyed by method name: two tasks for the same method overwrite one entry while both still
     * count.
     */
    private Map<String, Object> results;

    private WeakReference<ResultListener<Object>> listenerRef;

    private ResultListener<Object> getListener() {
        if (this.listenerRef != null) {
            return this.listenerRef.get();
        } else {
            return null;
        }
    }

    /** Callback lie au loading. */
    private LoadingIndicator indicator;

    /** Dialogue de loading. */
    private WeakReference<ProgressDialog> dialogRef;

    private ProgressDialog getDialog() {
        if (this.dialogRef != null) {
            return this.dialogRef.get();
        } else {
            return null;
        }
    }

    private WeakReference<Context> contextRef;

    private Context getContext() {
        if (contextRef != null) {
            return contextRef.get();
        } else {
            return null;
        }
    }

    /**
     * Les identifiants de connexion au WebService.
     */
    private Credentials credentials;

    /**
     * Indique si le dialogue de loading doit s'afficher avec un titre.
     */
    private boolean showTitle;

    /**
     * Indique si le dialogue de loading peut etre annule.
     */
    private boolean cancelable;

    /**
     * Constructeur avec dialogue de loading sans titre et non annulable.
     */
    public WsTaskBatch(final Credentials credentials, final Context context,
            final ResultListener<Object> listener) {
        this.contextRef = new WeakReference<Context>(context);
        this.tasks = new HashSet<WsServiceTask>();
        this.results = new HashMap<String, Object>();
        this.listenerRef = new WeakReference<ResultListener<Object>>(listener);

        // The batch is its own loading indicator.
        this.indicator = this;
        this.credentials = credentials;
        this.showTitle = false;
        this.cancelable = false;
    }

    /**
     * Cree une nouvelle tache en fonction des parametres et l'ajoute au batch.
     * 
     * @param methodName Le nom du service distant
     * @param serviceParams Les parametres du service web a executer
     */
    public void addTask(final String methodName,
            final LinkedHashMap<String, String> serviceParams) {
        // Passing the batch makes the task silent and lets its timeout cancel its siblings.
        WsServiceTask task =
                new WsServiceTask(this.getContext(), this, this.credentials, methodName,
                        serviceParams, this);
        tasks.add(task);
        taskCount++;
    }

    /**
     * Execute en parallele toutes les taches.
     */
    @SuppressLint("NewApi")
    public void executeAll() {
        // With no tasks the listener is called at once with the empty results and no dialog shows.
        if (tasks == null || tasks.isEmpty()) {
            if (this.getListener() != null) {
                this.getListener().onResult(results);
            }
            return;
        }
        indicator.show();

        if (tasks != null && tasks.size() > 0) {
            for (WsServiceTask task : tasks) {
                // From Honeycomb on, execute() runs tasks serially; the thread-pool executor is
                // needed for parallel runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }
    }

    /**
     * Annule toutes les taches contenues dans le batch.
     */
    public void cancelAll() {
        if (tasks != null && tasks.size() > 0) {
            for (WsServiceTask task : tasks) {
                // Each cancelled task delivers null through onCancelled, so doneCount still
                // reaches taskCount.
                task.cancel(true);
            }
        }
        indicator.hide();
    }

    /**
     * Recoit un resultat du WS concerne.
     * 
     * @param result Resultat du WS
     */
    @Override
    public void deliver(final Object result) {

        // Called from AsyncTask main-thread callbacks, so the counters are touched by one thread.
        doneCount++;

        // Assumes the KeyValueEntry built by WsServiceTask.deliverResult.
        KeyValueEntry entry = (KeyValueEntry) result;
        if (entry != null) {
            results.put(entry.key, entry.getValue());
        }

        // The listener receives the same map instance the batch keeps filling.
        if (taskCount == doneCount) {
            indicator.hide();

            if (this.getListener() != null) {
                this.getListener().onResult(results);
            }
        }
    }

    @Override
    public void show() {
        // A fresh dialog on each show; none when the context is gone.
        ProgressDialog dialog =
                this.getContext() == null ? null :
                        new ProgressDialog(this.getContext());
        if (dialog != null) {
            dialog.setTitle(this.showTitle ?
                    this.getContext().getString(R.string.progress_title) : null);
            dialog.setMessage(this.getContext().getString(R.string.alert_message_default));

            if (this.cancelable) {
                dialog.setCancelable(false);

                dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                        this.getContext() != null ?
                                this.getContext().getApplicationContext().getString(android.R.string.cancel) :
                                "Annuler", new CancelClickListener(this));

                dialog.setOnCancelListener(new CancelListener(this));
            }
        }

        if (dialog != null) {
            // Held weakly, so getDialog can later return null.
            dialogRef = new WeakReference<ProgressDialog>(dialog);
        }

        if (this.getDialog() != null) {
            this.getDialog().show();
        }
    }

    @Override
    public void hide() {
        if (this.getDialog() != null && this.getDialog().isShowing()) {
            try {
                this.getDialog().dismiss();
            } catch (IllegalArgumentException e) {
                // Thrown when the dialog's window is no longer attached; ignored.
                e.getMessage();
            }
        }
    }
}
