/*
 * Evaluation screen of a patient file: a PermissionFragment guarded by the EVALUATIONS permission
 * that sets a title, then loads the evaluation types and the patient's evaluations from the local
 * database on a background thread. Once loading ends it places an EvaluationsListFragment in
 * R.id.evaluations_container from the UI thread. rootView is set in onCreateView and used by
 * initData, so initData depends on the view having been created first.
 */
package com.teltator.mobisoins.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Evaluation;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.TypeEvaluation;
import com.teltator.mobisoins.entities.datasources.EvaluationDto;
import com.teltator.mobisoins.entities.datasources.TypeEvaluationDto;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.PermissionFragment;
import com.teltator.mobisoins.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.acra.ACRA;

public class EvaluationsFragment extends PermissionFragment {
    private View rootView;
    Patient patient;
    List<Evaluation> evaluations;
    private TextView titleView;
    Service service;
    List<TypeEvaluation> typeEvaluations;
    ProgressDialog progressDialog;

    public EvaluationsFragment() {
    }

    @Override
    public Permission getPermission() {
        // Permission is derived from the EVALUATIONS entry of UserPermissions through the base
        // class helper.
        return buildPermission(UserPermissions.EVALUATIONS);
    }

    @Override
    public void initViews() {
        setContentLayoutId(R.layout.fragment_evaluations);

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        patient = ((DossierActivity) activity).patient;
        service = ((DossierActivity) activity).getService();
        titleView = (TextView) rootView.findViewById(R.id.evaluations_title);
        String title = null;
        if (!StringUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setText(getResources().getString(
                    R.string.evaluations_title,
                    patient.getNomPrenom()));
        }

        // Starts from the patient's in-memory list; the background thread replaces it with the
        // database result.
        evaluations = patient.getEvaluations();
        final Context context = getContext();
        progressDialog = ProgressDialog.show(context,null,
                getString(R.string.progressdialog_loading));
        // The database reads run off the UI thread while the progress dialog stays on screen.
        Thread thread = new Thread(){
            @Override
            public void run() {
                TypeEvaluationDto typeEvaluationDto = new TypeEvaluationDto(context);
                typeEvaluationDto.open();
                try {
                    // Types are filtered by the service when one is set; otherwise every type is
                    // loaded.
                    if (service != null) {
                        typeEvaluations = typeEvaluationDto.getList(service.getId());
                    } else {
                        typeEvaluations = typeEvaluationDto.getList();
                    }
                } catch (SQLException e) {
                    typeEvaluationDto.close();
                    ACRA.getErrorReporter().handleException(e);
                }
                EvaluationDto evaluationDto = new EvaluationDto(context);
                evaluationDto.open();
                try {
                    evaluations = evaluationDto.getEvaluationsByPatientId(patient.getId());
                } catch (SQLException e) {
                    e.getMessage();
                    ACRA.getErrorReporter().handleException(e);
                } finally {
                    evaluationDto.close();
                    // The patient's list is overwritten only with a non-empty result, so an empty
                    // or failed read keeps what the patient already had.
                    if (evaluations != null && evaluations.size() > 0) {
                        patient.setEvaluations(evaluations);
                    }
                }
                // Afficher listFragment une fois terminé, unless the screen was left during the
                // load: a detached fragment has no activity to show it in.
                final FragmentActivity host = getActivity();
                if (host == null) {
                    return;
                }
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, since the fragment may be removed
                        // between posting the runnable and running it.
                        if (!isAdded()) {
                            return;
                        }
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        getChildFragmentManager().beginTransaction()
                                .replace(R.id.evaluations_container, new EvaluationsListFragment(), "evaluations_container")
                                .commit();
                    }
                });
            }
        };thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

   @Override
    public void onDetach() {
        super.onDetach();

        // Clear the support Fragment's internal field "mChildFragmentManager" through reflection
        try {
            // mChildFragmentManager is a private field of the support Fragment class; after
            // detaching it is set to null through reflection, and a missing field or denied access
            // is rethrown as a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            new StringBuilder("EvaluationsFragment.onDetach --> NoSuchFielException: ").append(e);
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            new StringBuilder("EvaluationsFragment.onDetach --> IllegalAccessException: ").append(e);
            throw new RuntimeException(e);
    }
}
}
