/*
 * Shows either the actions or the results of one transmission in a list, chosen by the "type"
 * argument, and lets the user add, edit or delete them through the nested ActionResultDialog.
 * Long-pressing an item or pressing the add button first asks the parent TransmissionsFragment
 * through canUpdate, then opens the dialog with this fragment as target and request code 2. The
 * dialog builds its form from the target's standard actions or from standard results loaded
 * through ResultatStandardDto. It changes the transmission and saves it through TransmissionDto,
 * or deletes the item through ActionDto or ResultatDto, then calls this fragment's
 * onActivityResult. That callback refreshes the empty-list message and reloads the adapter from
 * the transmission's lists.
 */
package com.teltator.mobisoins.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Action;
import com.teltator.mobisoins.entities.ActionStandard;
import com.teltator.mobisoins.entities.Resultat;
import com.teltator.mobisoins.entities.ResultatStandard;
import com.teltator.mobisoins.entities.Transmission;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.ActionDto;
import com.teltator.mobisoins.entities.datasources.ResultatDto;
import com.teltator.mobisoins.entities.datasources.ResultatStandardDto;
import com.teltator.mobisoins.entities.datasources.TransmissionDto;
import com.teltator.mobisoins.entities.enumerations.TypeAction;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.libs.ItemListAdapter;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.acra.ACRA;

/**
 * Must be a child of a TransmissionsFragment; every view field below is filled in
 * onActivityCreated, not in onCreateView, so all of them are null until the activity has been
 * created.
 */
public final class TransmissionDetailsFragment2 extends BaseFragment {

    /**
     * Root view inflated in onCreateView and kept so that onActivityCreated can look up its
     * children after the activity exists.
     */
    private View view;
    private Utilisateur user;
    private ListView listView;
    private Button addButton;
    private TextView emptyMessageView;
    private TextView listTitleView;
    private ItemListAdapter adapter;
    private Transmission transmission;
    /**
     * List mode: equal to TypeAction.ACTION's id for actions, and any other value means results;
     * it drives the labels, the adapter, the empty message and the refresh in onActivityResult.
     */
    private int type;
    private TransmissionsFragment host;

    /**
     * The bundle is expected to carry a "transmission" parcelable and a "type" int, which
     * onActivityCreated reads back.
     */
    public static TransmissionDetailsFragment2 newInstance(Bundle arguments) {
        TransmissionDetailsFragment2 fragment = new TransmissionDetailsFragment2();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the framework attaches the returned view to
        // container itself.
        view = inflater.inflate(R.layout.fragment_transmissions_details_84, container, false);

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When there are no arguments, transmission stays null and type stays 0; getInt also gives
        // 0 when only the type key is missing.
        if(getArguments() != null) {
            transmission = getArguments().getParcelable("transmission");
            type = getArguments().getInt("type");
        }

        // The hosting activity must be a DossierActivity; its user is passed to every dialog
        // opened here and becomes the author or editor of the saved item.
        user = ((DossierActivity)activity).user;

        // This fragment must be a child of TransmissionsFragment. The host is given the target's
        // label, and its canUpdate decides whether adding or editing is allowed.
        host = (TransmissionsFragment) getParentFragment();
        host.updateTitle(transmission.getCible().getLibelle());

        // These lookups rely on the view inflated in onCreateView, which always runs before
        // onActivityCreated.
        listView = (ListView) view.findViewById(R.id.transmission_details_list);
        addButton = (Button) view.findViewById(R.id.transmission_details_btn_add);
        emptyMessageView = (TextView) view.findViewById(R.id.transmission_details_elements_message);
        listTitleView = (TextView) view.findViewById(R.id.transmission_details_list_libelle);


        // Runs before the texts are set, but it only changes visibility, so the message text
        // chosen below is what shows when the list is empty.
        updateEmptyMessage();

        // Each branch builds an adapter over a copy of the transmission's list, so later changes
        // to the transmission appear only after setItems is called in onActivityResult.
        if(type == TypeAction.ACTION.getId()) {
            emptyMessageView.setText(R.string.transmission_details_action_message);
            addButton.setText(R.string.transmission_details_btn_addaction);
            listTitleView.setText(R.string.transmission_details_actions_libelle);

            adapter = new ActionListAdapter(activity, transmission.getActions());
        }
        else {
            emptyMessageView.setText(R.string.transmission_details_resultat_message);
            addButton.setText(R.string.transmission_details_btn_addresult);
            listTitleView.setText(R.string.transmission_details_resultats_libelle);

            adapter = new ResultatListAdapter(activity, transmission.getResultats());
        }

        // Both adapter classes extend BaseAdapter, so the cast holds; the field keeps the
        // ItemListAdapter type so that onActivityResult can call setItems without knowing the
        // mode.
        listView.setAdapter((ListAdapter) adapter);

        // Permettre éditer/supprimer l'item de la liste
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long resId) {

                // The host is asked on every long press rather than once, so a change in its
                // canUpdate answer takes effect without rebuilding the list.
                if(host.canUpdate()) {
                    Object item = parent.getItemAtPosition(position);

                    if(type == TypeAction.ACTION.getId()) {
                        Action action = (Action) item;
                        // Negative ids are what nextTempActionId hands out, so only items carrying
                        // such an id open the editor; an id of zero or above shows the
                        // not-possible toast instead.
                        if(action.getId() < 0) {
                            ActionResultDialog dialog = ActionResultDialog.newInstanceForAction(user, transmission, action);
                            // Request code 2 is the only code onActivityResult reacts to, and the
                            // dialog sends it back through getTargetRequestCode.
                            dialog.setTargetFragment(TransmissionDetailsFragment2.this, 2);
                            dialog.show(getFragmentManager(), "dialog_result");
                        }
                        else {
                            Toast.makeText(activity, getString(R.string.transmission_edit_not_possible), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Resultat resultat = (Resultat) item;
                        // Same rule as for actions: only a result with a negative id can be opened
                        // for editing.
                        if(resultat.getId() < 0) {
                            ActionResultDialog dialog = ActionResultDialog.newInstanceForResultat(user, transmission, resultat);
                            dialog.setTargetFragment(TransmissionDetailsFragment2.this, 2);
                            dialog.show(getFragmentManager(), "dialog_result");
                        }
                        else {
                            Toast.makeText(activity, getString(R.string.transmission_edit_not_possible), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else {
                    Toast.makeText(activity, R.string.action_denied, Toast.LENGTH_SHORT).show();
                }

                // Returning true in every branch consumes the long press, whether the dialog
                // opened or a toast was shown.
                return true;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                if(host.canUpdate()) {
                    // newInstanceForType stores no item, so the dialog opens in add mode for the
                    // current list type.
                    ActionResultDialog dialog = ActionResultDialog.newInstanceForType(user, transmission, type);
                    dialog.setTargetFragment(TransmissionDetailsFragment2.this, 2);
                    dialog.show(getFragmentManager(), "dialog_ajout");
                }
                else {
                    Toast.makeText(activity, R.string.action_denied, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Met à jour la visibilité du message indiquant l'absence d'éléments
     */
    private void updateEmptyMessage() {
        // Reads the transmission's lists at call time, so the message follows their current size:
        // an empty list shows it, and a single item hides it.
        if(type == TypeAction.ACTION.getId()) {
            emptyMessageView.setVisibility(transmission.getActions().isEmpty() ? View.VISIBLE : View.GONE);
        }
        else {
            emptyMessageView.setVisibility(transmission.getResultats().isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dialogue d'ajout ou de modification d'une action ou d'un résultat
     *
     */
    public static final class ActionResultDialog extends DialogFragment {
        private View dialogView;
        private EditText textInput;
        private LinearLayout elementsContainer;
        private Utilisateur user;
        private Transmission transmission;
        private Action updatableAction;
        private Resultat updatableResultat;
        private ActionStandardAdapter actionAdapter;
        private ResultatStandardAdapter resultatAdapter;
        /**
         * Standard actions ticked in the form; it is seeded from the edited action before the rows
         * are built, then toggled by ElementClickListener and handed to the saved action.
         */
        private final List<ActionStandard> selectedActions = new ArrayList<ActionStandard>();
        /**
         * The single chosen standard result; it is set from the edited result's stored id, by a
         * row click, or by ResultatStandardAdapter picking row 0 when nothing is chosen yet.
         */
        private ResultatStandard selectedResultatStd;
        private TextView titleView;

        /**
         * editing enables the delete button and the edit titles; canUpdate, when false, removes
         * the OK button and picks the view-only title.
         */
        private boolean editing = false;
        private boolean canUpdate = true;

        /**
         * Created in onActivityCreated, which runs after onCreateDialog, so the button listeners
         * can use them but onCreateDialog itself must not.
         */
        private ActionDto actionDataSource;
        private ResultatDto resultatDataSource;
        private TransmissionDto transmissionDataSource;

        private int type;

        /**
         * No item is stored, so onCreateDialog leaves editing false and the dialog adds a new
         * element of typeArg.
         */
        public static ActionResultDialog newInstanceForType(Utilisateur userArg,
                                                            Transmission transmissionArg,
                                                            int typeArg) {
            ActionResultDialog fragment = new ActionResultDialog();
            Bundle bundle = new Bundle();

            bundle.putParcelable("utilisateur", userArg);
            bundle.putParcelable("transmission", transmissionArg);
            bundle.putInt("type", typeArg);
            fragment.setArguments(bundle);

            return fragment;
        }

        /**
         * Stores the action type id together with the action, which puts the dialog in edit mode
         * for that action.
         */
        public static ActionResultDialog newInstanceForAction(Utilisateur userArg,
                                                              Transmission transmissionArg,
                                                              Action actionArg) {
            ActionResultDialog fragment = new ActionResultDialog();
            Bundle bundle = new Bundle();

            bundle.putParcelable("utilisateur", userArg);
            bundle.putParcelable("transmission", transmissionArg);
            bundle.putInt("type", TypeAction.ACTION.getId());
            bundle.putParcelable("updatableAction", actionArg);
            fragment.setArguments(bundle);

            return fragment;
        }

        /**
         * Stores the result type id together with the result, which puts the dialog in edit mode
         * for that result.
         */
        public static ActionResultDialog newInstanceForResultat(Utilisateur userArg,
                                                                Transmission transmissionArg,
                                                                Resultat resultatArg) {
            ActionResultDialog fragment = new ActionResultDialog();
            Bundle bundle = new Bundle();

            bundle.putParcelable("utilisateur", userArg);
            bundle.putParcelable("transmission", transmissionArg);
            bundle.putInt("type", TypeAction.RESULTAT.getId());
            bundle.putParcelable("updatableResultat", resultatArg);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {

            // Without arguments every field keeps its default: type 0, editing false, canUpdate
            // true, and user and transmission null.
            if(getArguments() != null) {
                user = getArguments().getParcelable("utilisateur");
                transmission = getArguments().getParcelable("transmission");
                type = getArguments().getInt("type");

                // The literal cases must equal the ids TypeAction gives actions and results, as
                // stored by the factories; a type that matches neither case leaves editing false.
                switch (type) {
                    case 0:
                        updatableAction = getArguments().getParcelable("updatableAction");
                        if (updatableAction != null) editing = true;
                        editing = (updatableAction != null);

                        break;
                    case 1:
                        updatableResultat = getArguments().getParcelable("updatableResultat");
                        // Defaults to true when the key is absent, which is the case for all three
                        // factories above.
                        canUpdate = getArguments().getBoolean("canUpdate", true);
                        if (updatableResultat != null) editing = true;

                        break;
                }
            }

            int title;

            // Three possible titles: the add title when not editing, the edition title when
            // editing with rights, and the view-only title when editing without them.
            if(!editing) {
                title = R.string.dialog_action_result_title;
            }
            else {
                if(canUpdate) {
                    title = R.string.dialog_action_result_title_edition;
                } else {
                    title = R.string.dialog_action_result_title_visu;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The chosen string takes the type's label as its format argument and is then
            // capitalized, so one resource serves both actions and results.
            builder.setTitle(StringUtils.capitalize(getResources().getString(title, TypeAction.getById(type).getLibelle())));

            // Inflated with a null parent because the AlertDialog provides the container; the view
            // is kept so that onActivityCreated can fill it.
            dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_action_result, null);

            builder.setView(dialogView);

            // On n'affiche pas le bouton de validation si l'utilisateur n'a pas le droit de modifier
            if(canUpdate) {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String  message = null;
                        boolean error   = false;

                        // Set before the switch, so the flag is set even when type matches neither
                        // case and nothing else changes.
                        transmission.setFlag(true);

                        switch (type) {
                            case 0:
                                if(!editing) {
                                    // A new action takes a negative id from nextTempActionId, the
                                    // current time, the ticked standard actions and the typed
                                    // text; afterwards the whole transmission is saved, not only
                                    // the action.
                                    Action action = new Action(
                                            nextTempActionId(),
                                            transmission.getId(),
                                            user,
                                            GregorianCalendar.getInstance().getTime(),
                                            selectedActions,
                                            textInput.getText().toString());

                                    transmission.addAction(action);

                                    // open and close bracket every data-source call, and close
                                    // sits in finally so the source is released whether update
                                    // succeeds or throws.
                                    transmissionDataSource.open();
                                    try {
                                        transmissionDataSource.update(transmission);
                                    } catch (Exception e) {
                                        // On failure the message is only built here and shown
                                        // after the switch; the action has already been added to
                                        // the transmission in memory, so it stays in the list.
                                        message = String.format("Erreur lors de l'ajout d'une action pour la transmission #%d", transmission.getId());
                                        error = true;
                                        ACRA.getErrorReporter().handleException(e);
                                    } finally {
                                        transmissionDataSource.close();
                                    }
                                }
                                else {
                                    // The edited action is changed in place: editor id and name, a
                                    // modification time formatted to the second, the current
                                    // selection and the text.
                                    Action action = updatableAction;
                                    action.setModifiantId(user.getId());
                                    action.setModifiantNomPrenom(user.getNomPrenom());
                                    action.setDatetimeModification(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
                                    action.setActionsStd(selectedActions);
                                    action.setTexte(textInput.getText().toString());

                                    // The updated action is put back into the transmission before
                                    // saving, since the save writes the transmission as a whole.
                                    transmission.updateAction(action);

                                    transmissionDataSource.open();
                                    try {
                                        transmissionDataSource.update(transmission);
                                    } catch(Exception e) {
                                        message = String.format("Erreur lors de la mise à jour de l'action #%d", action.getId());
                                        error = true;
                                        ACRA.getErrorReporter().handleException(e);
                                    } finally {
                                        transmissionDataSource.close();
                                    }
                                }
                                break;
                            case 1:
                                if(!editing) {
                                    // A new result takes a negative id from nextTempResultatId,
                                    // the current time, the chosen standard result and the typed
                                    // text.
                                    Resultat resultat = new Resultat(
                                            nextTempResultatId(),
                                            transmission.getId(),
                                            user,
                                            GregorianCalendar.getInstance().getTime(),
                                            selectedResultatStd,
                                            textInput.getText().toString());

                                    transmission.addResultat(resultat);

                                    transmissionDataSource.open();
                                    try {
                                        transmissionDataSource.update(transmission);
                                    } catch (Exception e) {
                                        message = String.format("Erreur lors de l'ajout d'un résultat pour la transmission #%d", transmission.getId());
                                        error = true;
                                        ACRA.getErrorReporter().handleException(e);
                                    } finally {
                                        transmissionDataSource.close();
                                    }
                                }
                                else {
                                    // selectedResultatStd supplies both the standard id and the
                                    // label copied onto the result, so a standard result must be
                                    // chosen before a result is edited.
                                    Resultat resultat = updatableResultat;
                                    resultat.setModifiantId(user.getId());
                                    resultat.setModifiantNomPrenom(user.getNomPrenom());
                                    resultat.setResultatsStdId(selectedResultatStd.getId());
                                    resultat.setTexte(textInput.getText().toString());
                                    resultat.setDatetimeModification(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
                                    resultat.setLibelle(selectedResultatStd.getLibelle());

                                    transmission.updateResultat(resultat);

                                    transmissionDataSource.open();
                                    try {
                                        transmissionDataSource.update(transmission);
                                    } catch(Exception e) {
                                        message = String.format("Erreur lors de la mise à jour du résultat #%d", resultat.getId());
                                        error = true;
                                        ACRA.getErrorReporter().handleException(e);
                                    } finally {
                                        transmissionDataSource.close();
                                    }
                                }
                                break;
                        }

                        // One toast covers every failure; message is null only when error is
                        // false, so the toast never shows null text.
                        if(error) Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                        // The target is notified with RESULT_OK even after a failed save, so the
                        // list refreshes from whatever the transmission now holds.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                });
            }

            // The delete button exists only in edit mode, and even then the id checks below decide
            // whether anything is deleted.
            if(editing) {
                builder.setNeutralButton(R.string.btn_supprimer, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch(type) {
                            case 0:
                                // Ne pas supprimer une action enregistrée
                                if (updatableAction != null && updatableAction.getId() < 0) {
                                    // The row is deleted in storage before it is removed from the
                                    // transmission; if delete throws, removeAction is skipped and
                                    // the action stays in the list.
                                    actionDataSource.open();
                                    try {
                                        actionDataSource.delete(updatableAction);
                                        transmission.removeAction(updatableAction);
                                    } catch (Exception e) {
                                        Toast.makeText(getActivity(), getString(R.string.error_deleting_action), Toast.LENGTH_SHORT).show();
                                        ACRA.getErrorReporter().handleException(e);
                                    } finally {
                                        actionDataSource.close();
                                    }
                                }
                                break;
                            case 1:
                                // Ne pas supprimer un résultat enregistré
                                if (updatableResultat != null && updatableResultat.getId() < 0) {
                                    // Same order as for actions: if the storage delete throws, the
                                    // result is not removed from the transmission.
                                    resultatDataSource.open();
                                    try {
                                        resultatDataSource.delete(updatableResultat);
                                        transmission.removeResultat(updatableResultat);
                                    } catch (Exception e) {
                                        Toast.makeText(getActivity(), getString(R.string.error_deleting_result), Toast.LENGTH_SHORT).show();
                                        ACRA.getErrorReporter().handleException(e);
                                    } finally {
                                        resultatDataSource.close();
                                    }
                                }
                                break;
                        }

                        // Called even when the id check skipped the delete, so the list refreshes
                        // in every case.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                });
            }

            // A null listener only closes the dialog: the transmission is left untouched and the
            // target gets no callback.
            builder.setNegativeButton(android.R.string.cancel, null);

            Dialog dialog = builder.create();
            // Keeps the soft keyboard closed when the dialog opens, even though the form contains
            // a text field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            return dialog;
        }

        /**
         * Runs after onCreateDialog, so dialogView already exists; it binds the inputs, creates
         * the data sources, restores any edited selection and builds the rows of standard
         * elements.
         */
        @Override
        public final void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            elementsContainer = (LinearLayout) dialogView.findViewById(R.id.dialog_transmission_elements_std_container);
            textInput = (EditText) dialogView.findViewById(R.id.dialog_transmission_edit_texte);
            titleView = (TextView) dialogView.findViewById(R.id.dialog_transmission_elements_std_title);
            // The type's label is passed as the format argument of the section title, as for the
            // dialog title.
            titleView.setText(getResources().getString(R.string.dialog_transmission_elements_std_title, TypeAction.getById(type).getLibelle()));

            actionDataSource     = new ActionDto(getActivity().getApplicationContext());
            resultatDataSource   = new ResultatDto(getActivity().getApplicationContext());
            transmissionDataSource = new TransmissionDto(getActivity().getApplicationContext());

            // The selection is restored before the rows are built, because the adapters read
            // selectedActions and selectedResultatStd while creating each row.
            if(editing) {
                switch (type) {
                    case 0:
                        if (updatableAction != null) {
                            textInput.setText(updatableAction.getTexte());
                            selectedActions.addAll(updatableAction.getActionsStd());
                        }
                        break;
                    case 1:
                        if (updatableResultat != null) {
                            textInput.setText(updatableResultat.getTexte());

                            // Matched by id, not by object, because the list is freshly loaded.
                            // For example, a result whose stored standard id is 3 selects the
                            // loaded entry with id 3; if none matches, the selection stays null
                            // and the adapter later falls back to row 0.
                            List<ResultatStandard> resultatStds = loadResultatsStd();
                            if (resultatStds != null && resultatStds.size() > 0) {
                                for (ResultatStandard resultatStd : resultatStds) {
                                    if (resultatStd.getId() == updatableResultat.getResultatsStdId()) {
                                        selectedResultatStd = resultatStd;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                }
            }

            boolean knownType = true;

            titleView.setVisibility(View.VISIBLE);
            elementsContainer.setVisibility(View.VISIBLE);
            // Clears rows left from an earlier call so that each standard element appears only
            // once.
            elementsContainer.removeAllViews();

            switch (type) {
                case 0:

                    // Standard actions come from the transmission's target, while standard results
                    // are loaded from storage in the other case.
                    List<ActionStandard> actionsStandards = transmission.getCible().getActionsStd();

                    if (actionsStandards.size() > 0) {
                        actionAdapter = new ActionStandardAdapter(getActivity(), actionsStandards);

                        if (actionAdapter.getCount() > 0) {

                            // Rows go straight into the LinearLayout rather than a ListView, so
                            // getView runs once per item with no recycled view, and each row keeps
                            // its own position in its click listener.
                            for (int i=0; i<actionAdapter.getCount(); i++) {
                                View item = actionAdapter.getView(i, null, null);
                                item.setOnClickListener(new ElementClickListener(i));
                                elementsContainer.addView(item);
                            }
                        }
                    } else {
                        // Masquer l'éventuelle liste des actions standards
                        titleView.setVisibility(View.GONE);
                        elementsContainer.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    List<ResultatStandard> resultatStandards = loadResultatsStd();
                    if (resultatStandards.size() > 0) {
                        resultatAdapter = new ResultatStandardAdapter(getActivity(), resultatStandards, type);

                        if (resultatAdapter.getCount() > 0) {
                            // Result rows go into a vertical RadioGroup that fills the width, one
                            // row per standard result.
                            RadioGroup radioGroup = new RadioGroup(getActivity());
                            radioGroup.setOrientation(LinearLayout.VERTICAL);
                            radioGroup.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));

                            for (int i=0; i<resultatAdapter.getCount(); i++) {
                                View item = resultatAdapter.getView(i, null, null);
                                // Each row's position becomes its view id, so rows in the group
                                // have distinct ids from 0 up to count minus 1.
                                item.setId(i);
                                item.setOnClickListener(new ElementClickListener(i));
                                radioGroup.addView(item);
                            }

                            elementsContainer.addView(radioGroup);
                        }
                    } else {
                        // Masquer l'éventuelle liste des résultats standards
                        titleView.setVisibility(View.GONE);
                        elementsContainer.setVisibility(View.GONE);
                    }
                    break;
                default:
                    knownType = false;
                    break;
            }

            // Type d'élément inconnu : afficher un message d'erreur
            if(!knownType) {
                // With no element type to show, the dialog closes right after the toast.
                Toast.makeText(getActivity(), getString(R.string.error_loading_elements_std), Toast.LENGTH_SHORT).show();

                dismiss();
            }
        }

        /**
         * Charger les résultats standards à partir du datasource
         *
         * @return liste de résultats standards, vide en cas d'erreur
         */
        private List<ResultatStandard> loadResultatsStd() {
            // Starts as an empty list, so an exception in getList still returns an empty list
            // rather than null.
            List<ResultatStandard> resultatStdList = new ArrayList<ResultatStandard>();

            // A fresh data source is opened and closed on each call, so callers need no open
            // source of their own.
            ResultatStandardDto dataSource = new ResultatStandardDto(getActivity().getApplicationContext());
            dataSource.open();
            try {
                resultatStdList = dataSource.getList();
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.error_loading_resultats_std), Toast.LENGTH_SHORT).show();
                ACRA.getErrorReporter().handleException(e);
            }
            finally {
                dataSource.close();
            }

            return resultatStdList;
        }

        /**
         * Calcul le prochain identifiant d'action temporaire
         *
         * @return identifiant d'action temporaire
         */
        private int nextTempActionId() {
            // Returns one below the last id the action source reports. For example, a last id of
            // -4 gives -5, and if getLastId throws, nextId stays 0 and the result is -1.
            int nextId = 0;
            actionDataSource.open();
            try {
                nextId = actionDataSource.getLastId();
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
            }
            finally {
                actionDataSource.close();
            }

            return nextId - 1;
        }

        /**
         * Calcul le prochain identifian de résultat temporaire
         *
         * @return identifinat de résultat temporaire
         */
        private int nextTempResultatId() {
            // Same rule for results: a last id of -2 gives -3, and a failed lookup gives -1.
            int nextId = 0;
            resultatDataSource.open();
            try {
                nextId = resultatDataSource.getLastId();
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
            }
            finally {
                resultatDataSource.close();
            }

            return nextId - 1;
        }

        /**
         * Listener déclenché au clic d'un élément standard
         */
        final class ElementClickListener implements View.OnClickListener {

            /**
             * Index into the adapter that built the row, fixed when the row was created.
             */
            private int position;

            public ElementClickListener(int position) {
                this.position = position;
            }

            @Override
            public final void onClick(View view) {
                // Reads the dialog's type field, so the listener acts in the dialog's current
                // mode.
                switch (type) {
                    case 0:
                        ActionStandard actionStandard = actionAdapter.getActionStandard(position);

                        // The CheckedTextView inside the clicked row is found by
                        // android.R.id.text1; its checked state, not the list, decides whether
                        // this click adds or removes.
                        CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
                        if (checkedTextView.isChecked()) {
                            checkedTextView.setSelected(false);
                            checkedTextView.setChecked(false);

                            // The contains checks keep the list free of duplicates and skip
                            // removing what is absent; both rely on ActionStandard equality.
                            if (selectedActions.contains(actionStandard)) {
                                selectedActions.remove(actionStandard);
                            }
                        } else {
                            checkedTextView.setSelected(true);
                            checkedTextView.setChecked(true);

                            if (!selectedActions.contains(actionStandard)) {
                                selectedActions.add(actionStandard);
                            }
                        }
                        break;
                    case 1:
                        // Only the chosen value is stored here; the radio buttons' checked state
                        // is left to the views.
                        selectedResultatStd = resultatAdapter.getResultatStandard(position);

                        break;
                }
            }
        }

        /**
         * Adaptateur de données (actions standards) des éléments standards de la transmission
         */
        final class ActionStandardAdapter extends BaseAdapter {

            private Context context;
            private List<ActionStandard> items;

            public ActionStandardAdapter(Context context,
                                         List<ActionStandard> items) {
                this.context = context;
                this.items   = items;
            }

            @Override
            public final int getCount() {
                return items.size();
            }

            public final ActionStandard getActionStandard(int position) {
                return items.get(position);
            }

            @Override
            public final long getItemId(int position) {
                // Uses the standard action's own id as the item id, unlike the list adapters,
                // which use positions.
                return getActionStandard(position).getId();
            }

            @Override
            public final Object getItem(int position) {
                return getActionStandard(position);
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Inflated without a parent because the caller adds the row to its container
                    // itself.
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_element_standard, null);
                }

                ActionStandard actionStandard = getActionStandard(position);

                CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                text.setText(StringUtils.capitalize(actionStandard.getLibelle()));
                text.setTag(actionStandard);

                // Only checks rows that are in the selection and never unchecks, which is enough
                // because every row is built fresh with a null convertView.
                if (selectedActions.size() > 0) {
                    if (selectedActions.contains(actionStandard)) {
                        text.setChecked(true);
                    }
                }

                return convertView;
            }
        }

        /**
         * Adaptateur de données (résultats standards) des éléments standards de la transmission
         */
        final class ResultatStandardAdapter extends BaseAdapter {

            private Context context;
            private List<ResultatStandard> items;
            private int type;

            public ResultatStandardAdapter(Context context,
                                         List<ResultatStandard> items,
                                         int type) {
                this.context = context;
                this.items   = items;
                this.type    = type;
            }

            @Override
            public final int getCount() {
                return items.size();
            }

            public final ResultatStandard getResultatStandard(int position) {
                return items.get(position);
            }

            @Override
            public final long getItemId(int position) {
                return getResultatStandard(position).getId();
            }

            @Override
            public final Object getItem(int position) {
                return getResultatStandard(position);
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_radio_resultat_standard, null);
                }

                ResultatStandard resultatSandard = getResultatStandard(position);

                RadioButton radioButton = (RadioButton) convertView.findViewById(android.R.id.text1);

                radioButton.setText(StringUtils.capitalize(resultatSandard.getLibelle()));

                // With a selection present, a button is checked only when the ids match. Otherwise
                // row 0 is checked and becomes the selection, so a new result has a default
                // standard result as soon as the rows are built.
                if (selectedResultatStd != null) {
                    boolean check = (selectedResultatStd.getId() == resultatSandard.getId());
                    radioButton.setChecked(check);
                }
                // Aucun résultat sélectionné : sélectionner le premier par défaut
                else if (position == 0)
                {
                    radioButton.setChecked(true);
                    selectedResultatStd = resultatSandard;
                }

                radioButton.setTag(resultatSandard);

                return convertView;
            }
        }
    }

    /**
     * Liste des actions de la transmission
     *
     */
    final class ActionListAdapter extends BaseAdapter implements ItemListAdapter<Action> {
        private List<Action> items = new ArrayList<Action>();
        private Context context;

        ActionListAdapter(Context context,
                         List<Action> items) {
            this.context = context;
            this.items.addAll(items);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        private Action getAction(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Returns the position rather than the action's id, so item ids follow list order and
            // change when items are added or removed.
            return position;
        }

        @Override
        public final Object getItem(int position) {
            return getAction(position);
        }

        @Override
        public final void setItems(List<Action> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ActionViewHolder holder;

            // A new row gets its child views cached in a holder stored as the row's tag; a
            // recycled row reuses that holder and skips the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_transmissions_detail, null);

                holder = new ActionViewHolder();
                holder.infosView = (TextView) convertView.findViewById(R.id.transmission_detail_action_infos);
                holder.texteView = (TextView) convertView.findViewById(R.id.transmission_detail_action_texte);
                holder.stdContainer = (LinearLayout) convertView.findViewById(R.id.transmission_detail_action_astd_container);
                holder.badgeView = (TextView) convertView.findViewById(R.id.transmission_detail_action_badge);
                convertView.setTag(holder);
            } else {
                holder = (ActionViewHolder) convertView.getTag();
            }

            Action action = getAction(position);

            holder.infosView.setText(action.getInfos());

            holder.texteView.setText(action.getTexte());

            // The container is cleared first because a recycled row still holds the
            // standard-action views of the item it showed before.
            holder.stdContainer.removeAllViews();
            for (ActionStandard e : action.getActionsStd()) {
                TextView textView = new TextView(context);
                // Each standard action becomes its own full-width line, with its capitalized label
                // inserted into a formatted string resource.
                String text = getResources().getString(R.string.transmission_standard_element_texte, StringUtils.capitalize(e.getLibelle()));
                textView.setText(text);
                textView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                holder.stdContainer.addView(textView);
            }

            // The badge shows only for actions that carry a result.
            holder.badgeView.setVisibility(action.getResultat() == null ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }

    /**
     * Liste des résultats de la transmission
     *
     */
    final class ResultatListAdapter extends BaseAdapter implements ItemListAdapter<Resultat> {
        private List<Resultat> items   = new ArrayList<Resultat>();
        private Context        context;

        ResultatListAdapter(Context context,
                         List<Resultat> items) {
            this.context = context;
            this.items.addAll(items);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        private Resultat getResultat(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final Object getItem(int position) {
            return getResultat(position);
        }

        @Override
        public final void setItems(List<Resultat> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ResultatViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_transmissions_resultat, null);

                holder = new ResultatViewHolder();
                holder.infosView = (TextView) convertView.findViewById(R.id.transmission_resultat_infos);
                holder.texteView = (TextView) convertView.findViewById(R.id.transmission_resultat_texte);
                holder.etatView  = (TextView) convertView.findViewById(R.id.transmission_resultat_etat);
                convertView.setTag(holder);
            } else {
                holder = (ResultatViewHolder) convertView.getTag();
            }

            Resultat resultat = getResultat(position);

            holder.infosView.setText(resultat.getInfos());
            holder.texteView.setText(resultat.getTexte());
            // The state column shows the result's label, which editing copies from the chosen
            // standard result.
            holder.etatView.setText(resultat.getLibelle());

            return convertView;
        }
    }

    /**
     * ViewHolder d'items de la liste des actions de la transmission
     */
    public static final class ActionViewHolder {
        TextView infosView;
        TextView texteView;
        LinearLayout stdContainer;
        TextView badgeView;
    }

    /**
     * ViewHolder d'items de la liste des résultats de la transmission
     */
    public static final class ResultatViewHolder {
        TextView infosView;
        TextView texteView;
        TextView etatView;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2, used for every dialog launched here, together with RESULT_OK
        // triggers a refresh; the dialog's cancel button sends no callback at all.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK)
        {
            updateEmptyMessage();

            if(type == TypeAction.ACTION.getId()) {
                // The adapter copies the list again, so the displayed rows match the
                // transmission's current actions or results.
                adapter.setItems(transmission.getActions());
            }
            else {
                adapter.setItems(transmission.getResultats());
            }
        }
    }
}
