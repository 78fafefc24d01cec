/*
 * Lists the current patient's evaluations in reverse of Evaluation's natural order, and opens
 * EvaluationDetailFragment for a new or tapped one inside the parent EvaluationsFragment's
 * container. On resume the list is read from the patient and bound through EvaluationAdapter,
 * which colors each score by whether the evaluation has a server id. The update menu action sends
 * GetEvaluations for the patient and shows a progress dialog. deliver parses the reply, and
 * saveEvaluations then fills missing types and writes the list to the local database on a
 * background thread, updates the patient and the evaluations field, and refreshes the list on the
 * UI thread. The progress dialog is closed by deliver on errors or empty results, and by the save
 * thread otherwise.
 */
package com.teltator.mobisoins.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Evaluation;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.datasources.EvaluationDto;
import com.teltator.mobisoins.entities.datasources.TypeEvaluationDto;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.acra.ACRA;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public final class EvaluationsListFragment extends BaseFragment implements ResultCallback<Object> {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView because the child views are looked up later, in onActivityCreated.
        rootView = inflater.inflate(R.layout.fragment_evaluations_list, container, false);
        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is a child of EvaluationsFragment and detail screens are swapped into the
        // parent's container through its child fragment manager, so the parent must exist and be
        // an EvaluationsFragment.
        fragmentManager = getParentFragment().getChildFragmentManager();

        host = (EvaluationsFragment) getParentFragment();
        patient = ((DossierActivity) activity).patient;
        addButton = (Button) rootView.findViewById(R.id.evaluation_btn_add);
        listView = (ListView) rootView.findViewById(R.id.evaluations_list);
        messageView = (TextView) rootView.findViewById(R.id.evaluations_list_message);
        evaluationDto = new EvaluationDto(((DossierActivity) activity).getApplicationContext());

        // The parent decides whether the user may create evaluations; without that right the add
        // button takes no space.
        if (host.canCreate()) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reads the patient's in-memory list on every resume, so returning from a detail screen
        // through the back stack rebuilds the list.
        evaluations = patient.getEvaluations();
        refreshList();

        // Set here rather than in onActivityCreated, so each resume installs a fresh listener.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View currentView) {
                // addToBackStack lets Back return from the detail screen to this list.
                fragmentManager.beginTransaction().replace(R.id.evaluations_container, EvaluationDetailFragment.newInstance())
                        .addToBackStack("evaluations_list").commit();
            }
        });
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The item may be absent from the current menu, hence the null check; it is shown only
        // when the parent grants access.
        final MenuItem item = menu.findItem(R.id.action_update);
        if (item != null) {
            item.setVisible(host.canAccess());
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_update:
                boolean onLine = AppUtils.isNetworkAvailable((DossierActivity) activity, false);
                if (onLine) {
                    final String patient_id = patient.getId();

                    String str_json = null;
                    LinkedHashMap<String, String> data;
                    // With an empty patient id no request is made and no progress dialog appears,
                    // yet the item still counts as handled.
                    if (!TextUtils.isEmpty(patient_id)) {
                        //appel du web service GetEvaluations
                        List<String> ids;
                        // The service takes a JSON array of ids, so a single id is sent as a
                        // one-element JSON array of strings.
                        ids = Collections.singletonList(patient_id);
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        str_json = gson.toJson(ids);

                        data = new LinkedHashMap<String, String>();
                        data.put("data", str_json);

                        // this is passed as the callback, so the reply arrives in deliver.
                        WsServiceTask task = new WsServiceTask((DossierActivity) activity, this, getApplicationInstance().credentials, "GetEvaluations", data);
                        // The dialog stays up until hideProgress or refreshList dismisses it,
                        // either from deliver or from the save thread.
                        progressDialog = ProgressDialog.show(getContext(), null, "Mise à jour des évaluations");
                        task.execute();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.error_need_valid_connection, Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the item handled in every case, including offline.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void deliver(Object value) {
        KeyValueEntry resultAsKeyValue = (KeyValueEntry) value;
        String methodName = resultAsKeyValue.key;

        if (methodName.equals("GetEvaluations")) {

            // Local list, separate from the evaluations field, which only the save thread
            // replaces.
            List<Evaluation> evaluations = null;
            String faultString = null;
            // Stays true unless a non-empty list was handed to saveEvaluations; in that case the
            // save thread closes the progress dialog instead.
            boolean displayError = true;

            if (resultAsKeyValue.getValue() instanceof SoapPrimitive) {
                SoapPrimitive soapPrimitive = (SoapPrimitive) resultAsKeyValue.getValue();
                com.google.gson.Gson gson = new com.google.gson.Gson();
                Type listType = new com.google.gson.reflect.TypeToken<ArrayList<Evaluation>>() {}.getType();
                try {
                    // An empty JSON array leaves displayError true and faultString null, so the
                    // dialog closes without a toast.
                    evaluations = gson.fromJson(soapPrimitive.toString(), listType);
                    if (evaluations != null && evaluations.size() > 0) {
                        displayError = false;
                        saveEvaluations(evaluations);
                    }
                } catch (IllegalStateException | com.google.gson.JsonParseException e) {
                    // Malformed JSON gives the generic data error message.
                    faultString = getActivity().getApplicationContext().getString(R.string.error_data_json);
                }

            } else if (resultAsKeyValue.getValue() instanceof SoapObject) {
                SoapObject resultGetEvents = (SoapObject) resultAsKeyValue.getValue();
                // Structured SOAP replies are converted by SoapEntityList into Evaluation objects.
                List<Evaluation> list = new SoapEntityList<Evaluation>(Evaluation.class)
                        .fromSoapObject(resultGetEvents);
                if (list.size() > 0) {
                    saveEvaluations(list);
                    displayError = false;
                }
            } else if (resultAsKeyValue.getValue() instanceof SoapFault) {
                // A SOAP fault's text, or a plain string result, becomes the toast message as is.
                faultString = ((SoapFault) resultAsKeyValue.getValue()).faultstring;
            } else if (resultAsKeyValue.getValue() instanceof String) {
                faultString = (String) resultAsKeyValue.getValue();
            }

            if (displayError) {
                hideProgress();

                if (!TextUtils.isEmpty(faultString)) {
                    Toast.makeText((DossierActivity) activity, faultString, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Other method names only close the dialog.
            hideProgress();
        }
    }

    /**
     * Adapter over a copy of the list it is given; rows are recycled through EvaluationViewHolder.
     */
    public final class EvaluationAdapter extends BaseAdapter {

        private Context context;
        private List<Evaluation> evaluations = new ArrayList<>();

        /**
         * Copies the references into its own list, so later sorting or replacement of the
         * fragment's list does not change rows already bound.
         */
        EvaluationAdapter(Context context, List<Evaluation> evaluations) {
            this.context = context;
            for (Evaluation eval : evaluations) {
                this.evaluations.add(eval);
            }
        }

        @Override
        public final int getCount() {
            return evaluations.size();
        }

        @Override
        public final Object getItem(int position) {
            return getEvaluation(position);
        }

        public final Evaluation getEvaluation(int position) {
            return evaluations.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The click handler finds rows by position, so the id is not used and stays constant.
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            EvaluationsListFragment.EvaluationViewHolder holder;

            // A fresh row is inflated and its child views cached in a holder stored as the tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_evaluation, parent, false);

                holder = new EvaluationsListFragment.EvaluationViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.item_evaluation_nom);
                holder.authorView = (TextView) convertView.findViewById(R.id.item_evaluation_auteur);
                holder.scoreView = (TextView) convertView.findViewById(R.id.item_evaluation_score);
                holder.reevalDateView = (TextView) convertView.findViewById(R.id.item_evaluation_date_reevaluation);
                // Captured from the fresh layout before any recoloring, so a recycled row that was
                // turned black can get its original colors back.
                holder.defaultTextColors = holder.scoreView.getTextColors();

                convertView.setTag(holder);

            } else {
                holder = (EvaluationsListFragment.EvaluationViewHolder) convertView.getTag();
            }

            Evaluation evaluation = getEvaluation(position);
            // The score is rounded half up for display, e.g. 7.5 shows as 8 and 7.49 as 7.
            int score = (int) Math.round(evaluation.getScore());

            // Negative ids mark evaluations not yet synchronized with the server
            if (evaluation.getId() < 0) {
                // Both branches set background and text color, since a recycled row may carry the
                // other state.
                holder.scoreView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.teltator_gray));
                holder.scoreView.setTextColor(Color.BLACK);
            } else {
                holder.scoreView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.teltator_blue));
                holder.scoreView.setTextColor(holder.defaultTextColors);
            }
            holder.scoreView.setText(String.valueOf(score));

            // An evaluation without a loaded type throws here; the row then shows an empty name
            // instead of failing.
            try {
                holder.nameView.setText(evaluation.getTypeEvaluation().getLibelle());
            } catch (NullPointerException ex) {
                holder.nameView.setText("");
                new StringBuilder("ID: ").append(evaluation.getId());
                ex.getMessage();
            }

            // [NC] is shown when the author label is empty.
            String personnelLabel = !StringUtils.isEmpty(evaluation.getPersonnelLibelle()) ?
                    evaluation.getPersonnelLibelle() : "[NC]";
            // The resource string combines the evaluation date and the author label.
            String authorDate = getString(R.string.evaluation_list_item_auteur,
                    DateUtils.formatDateOnly(evaluation.getDate()), personnelLabel);
            if (!TextUtils.isEmpty(authorDate)) {
                holder.authorView.setText(authorDate);
            }

            String reevalDate = evaluation.getDateReevaluation();
            // The re-evaluation line is hidden when empty; setting GONE explicitly matters because
            // a recycled row may have shown one.
            if (!TextUtils.isEmpty(reevalDate)) {
                holder.reevalDateView.setVisibility(View.VISIBLE);
                holder.reevalDateView.setText(getString(R.string.evaluation_list_item_date_reeval,
                        DateUtils.formatDateOnly(evaluation.getDateReevaluation()))
                );
            } else {
                holder.reevalDateView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Child views of one list row plus the score's original text colors, stored as the row's tag.
     */
    public final class EvaluationViewHolder {
        TextView nameView;
        TextView authorView;
        TextView scoreView;
        TextView reevalDateView;
        ColorStateList defaultTextColors;
    }

    /**
     * List shown by the adapter; read from the patient on resume and replaced by the save thread
     * after an update.
     */
    List<Evaluation> evaluations = new ArrayList<Evaluation>();
    private View rootView;
    private ListView listView;
    private TextView messageView;
    private Button addButton;
    private EvaluationsFragment host;
    private Patient patient;
    private android.support.v4.app.FragmentManager fragmentManager;
    /**
     * Shown while GetEvaluations runs; null until the first update.
     */
    private ProgressDialog progressDialog;
    private EvaluationDto evaluationDto;

    /**
     * Sorts the field in place in reverse of Evaluation's natural order, so Evaluation must be
     * Comparable; a null or empty list is returned unchanged.
     */
    private List<Evaluation> getSortedEvaluations() {
        if (evaluations != null && evaluations.size() > 0) {
            Collections.sort(evaluations, Collections.reverseOrder());
        }
        return evaluations;
    }

    /**
     * Actualise la liste des évaluations en mémoire
     */
    private void refreshList() {
        // Each call sorts the same list again, so the adapter below receives the already sorted
        // list.
        if (getSortedEvaluations() != null && getSortedEvaluations().size() > 0) {
            messageView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            final EvaluationsListFragment.EvaluationAdapter adapter =
                    new EvaluationsListFragment.EvaluationAdapter(activity, getSortedEvaluations());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The tapped evaluation is passed as a Parcelable in the detail fragment's
                    // arguments.
                    Evaluation evaluation = adapter.getEvaluation(position);
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("evaluation", evaluation);
                    EvaluationDetailFragment newFragment =
                            EvaluationDetailFragment.newInstanceWithArguments(arguments);
                    fragmentManager.beginTransaction()
                            .replace(R.id.evaluations_container, newFragment)
                            .addToBackStack("evaluations_list")
                            .commit();
                }
            });
        } else {
            // With no evaluations the message view takes the list's place.
            messageView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // Also closes the progress dialog, since the save thread ends by calling refreshList.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void saveEvaluations(final List<Evaluation> evaluations) {
        // Database work runs on a plain thread; every view change is posted back through
        // runOnUiThread.
        Thread t = new Thread() {
            public final void run() {
                if (evaluations != null && evaluations.size() > 0) {

                    // Evaluations received without their type get it from the local type table by
                    // id, so rows can show the type name.
                    TypeEvaluationDto typeDto = new TypeEvaluationDto(getApplicationInstance());
                    typeDto.open();
                    try {
                        // A lookup error stops the loop and is swallowed, leaving the remaining
                        // types null, while finally still closes the table.
                        for (Evaluation evaluation : evaluations) {
                            if (evaluation.getTypeEvaluation() == null) {
                                evaluation.setTypeEvaluation(typeDto.get(evaluation.getTypeEvaluationId()));
                            }
                        }
                    } catch (net.sqlcipher.SQLException ex) {
                        ex.getMessage();
                    } finally {
                        typeDto.close();
                    }

                    EvaluationDto dto = new EvaluationDto(((DossierActivity) activity).getApplicationContext());
                    boolean saved = true;
                    dto.open();
                    try {
                        // The whole list is inserted in one call; a database error is reported
                        // through ACRA and switches the toast to the error message.
                        dto.insertList(evaluations);
                    } catch (SQLException e) {
                        e.getMessage();
                        ACRA.getErrorReporter().handleException(e);
                        saved = false;
                    } finally {
                        dto.close();
                    }
                    // Final copy so the UI runnable can read the outcome.
                    final boolean inserted = saved;

                    // The patient and the field take the received list even when the insert
                    // failed, so the screen shows the server data either way.
                    patient.updateEvaluations(evaluations);
                    EvaluationsListFragment.this.evaluations = evaluations;
                    ((DossierActivity) activity).runOnUiThread(new Runnable() {
                        public final void run() {
                            hideProgress();
                            // The fragment may have been detached while the thread ran, so the
                            // toast needs a live activity and isAdded; refreshList runs
                            // regardless.
                            if ((DossierActivity) activity != null && isAdded()) {
                                Toast.makeText((DossierActivity) activity,
                                        inserted ? ((DossierActivity) activity).getResources().getQuantityString(R.plurals.load_transmissions_msg,
                                                evaluations.size(), evaluations.size()) :
                                                getString(R.string.error_load_transmissions), Toast.LENGTH_SHORT).show();
                            }
                            refreshList();
                        }
                    });

                } else {
                    // An empty list only closes the dialog.
                    hideProgress();
                }
            }
        };
        t.start();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
