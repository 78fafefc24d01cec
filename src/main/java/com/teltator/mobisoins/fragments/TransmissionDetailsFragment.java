/*
 * Shows one transmission from the fragment arguments: its latest result, the list of its actions,
 * and buttons to add an action or add or edit the result. The nested ActionResultDialog creates,
 * views, edits or deletes an action, a transmission result or an action's result, and saves
 * through the DTOs. Every dialog opened here targets this fragment with request code 2. When the
 * dialog finishes, it calls onActivityResult, which refreshes the result area and reloads the
 * adapter from the shared transmission. A result labelled "resolu" (ignoring case) with a
 * non-negative id is treated as read-only. A negative id marks a local, unsynchronized record, and
 * only such a record may be edited by long press or deleted.
 */
package com.teltator.mobisoins.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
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
import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.acra.ACRA;

/**
 * Must be hosted as a child of a TransmissionsFragment inside a DossierActivity, because
 * onActivityCreated casts both without checking.
 */
public final class TransmissionDetailsFragment extends BaseFragment {

    // Entités
    /**
     * Utilisateur connecté.
     */
    private Utilisateur utilisateur;
    /**
     * Entité transmission à afficher.
     */
    private Transmission transmission;
    // Widgets
    /**
     * Liste des actions liées à cette transmission.
     */
    private ListView actionsList;
    /**
     * Bouton d'ajout d'une action.
     */
    private Button addActionButton;
    /**
     * Bouton d'ajout d'un résultat.
     */
    private Button addResultButton;
    /**
     * Adapteur servant à alimenter la liste d'actions.
     */
    private TransmissionActionsAdapter adapter;
    /**
     * Zone de texte affichant un message si la liste d'actions est vide.
     */
    private TextView actionsMessage;
    /**
     * Root view kept from onCreateView so that onActivityCreated and refreshResult can look up
     * widgets after inflation; it is null before onCreateView runs.
     */
    private View view;
    /**
     * Parent fragment that supplies the permission checks canCreate and canUpdate and the title
     * update; it is only set in onActivityCreated, so listeners that read it rely on that having
     * run.
     */
    private TransmissionsFragment host;
    /**
     * Constructeur.
     */
    public TransmissionDetailsFragment() {
    }

    /**
     * Constructeur de classe.
     *
     * @param extras Arguments à utiliser pour construire l'instance.
     * @return Une nouvelle instance de fragment.
     */
    public static TransmissionDetailsFragment newInstance(Bundle extras) {
        // The extras must hold a parcelable under "transmission", because onCreateView reads that
        // key with no null check; setArguments keeps the bundle across fragment recreation.
        TransmissionDetailsFragment fragment = new TransmissionDetailsFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lecture de la transmission passée en argument
        this.transmission = getArguments().getParcelable("transmission");

        // Inflater le layout
        View rootView = inflater.inflate(R.layout.fragment_transmissions_details, container, false);
        // Stored because widget lookup is deferred to onActivityCreated, which runs after this
        // method returns.
        this.view = rootView;
        return rootView;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Passage de l'utilisateur
        this.utilisateur = ((DossierActivity) this.activity).user;
        // Both casts throw ClassCastException if the activity is not a DossierActivity or the
        // parent fragment is not a TransmissionsFragment.
        this.host = ((TransmissionsFragment) getParentFragment());

        // The title comes from the transmission's target label, so getCible() must not return null
        // here.
        this.host.updateTitle(this.transmission.getCible().getLibelle());

        // Initialiser les widgets
        this.actionsList = ((ListView) this.view
                .findViewById(R.id.transmission_details_actionslist));
        this.addResultButton = ((Button) this.view
                .findViewById(R.id.transmission_details_btn_addresult));
        this.addActionButton = ((Button) this.view
                .findViewById(R.id.transmission_details_btn_addaction));
        this.actionsMessage = ((TextView) this.view
                .findViewById(R.id.transmission_details_actions_message));

        // Mettre à jour les vues
        refreshViews();

        // refreshViews has just set visibility from the result alone; this block sets it again
        // with the host's permission checks applied, so it must run after refreshViews.
        final LinearLayout resultatContainer = (LinearLayout) this.view
                .findViewById(R.id.transmission_details_resultat_container);
        final LinearLayout buttonsContainer = (LinearLayout) this.view
                .findViewById(R.id.transmission_details_buttons_container);
        // Captured as final because the click listeners below close over it; it reflects the
        // latest result as it was when the fragment was created, not after later edits.
        final Resultat dernierResultat = this.transmission.getDernierResultat();

        // With no result, the result area is hidden and the buttons depend only on canCreate;
        // otherwise the result is shown and its state decides the buttons.
        if (dernierResultat != null) {
            // Si le resultat est resolu, cacher les boutons
            if (dernierResultat.getLibelle().equalsIgnoreCase("resolu")
                    && dernierResultat.getId() >= 0) {
                // Resolved and synchronized: for example, a label "Resolu" with id 12 hides both
                // buttons, while "Resolu" with id -3 (not yet synchronized) keeps them visible.
                buttonsContainer.setVisibility(View.GONE);
            } else {
                buttonsContainer.setVisibility(View.VISIBLE);
                // A result already exists, so the second button edits it instead of adding a new
                // one.
                this.addResultButton
                        .setText(getString(R.string.transmission_details_btn_editresult));

                // On check les droits de modifications
                if(!host.canUpdate()){
                    // Each button is hidden separately: edit needs canUpdate and add-action needs
                    // canCreate, so a user may see only one of them.
                    addResultButton.setVisibility(View.GONE);
                }
                if(!host.canCreate()){
                    addActionButton.setVisibility(View.GONE);
                }
            }

            // The result area is visible even when resolved, so the locked result can still be
            // read.
            resultatContainer.setVisibility(View.VISIBLE);

            // Affecter les données
            TextView resultatRstd = (TextView) this.view
                    .findViewById(R.id.transmission_details_resultat_rstd);
            TextView resultatInfos = (TextView) this.view
                    .findViewById(R.id.transmission_details_resultat_infos);
            TextView resultatTexte = (TextView) this.view
                    .findViewById(R.id.transmission_details_resultat_texte);

            // Copies the label, infos and free text of the latest result into the three fixed text
            // views of the layout.
            resultatRstd.setText(dernierResultat.getLibelle());
            resultatInfos.setText(dernierResultat.getInfos());
            resultatTexte.setText(dernierResultat.getTexte());

            // Tapping the result area opens the result dialog in edit or read-only mode; the
            // permission is recomputed on each tap from host.canUpdate().
            resultatContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts from the host permission and is forced to false when the captured
                    // result is resolved and synchronized, so the dialog opens without OK or
                    // delete buttons.
                    boolean canUpdate=host.canUpdate();
                    if(dernierResultat.getLibelle().equalsIgnoreCase("resolu") && dernierResultat.getId()>=0){
                        canUpdate=false;
                    }
                    // A result can only be opened once the transmission has at least one action;
                    // with none, a toast is shown and no dialog opens.
                    if (transmission.getActions().size() > 0) {
                        // This four-argument factory stores canUpdate explicitly; the dialog can
                        // still lower it to false if the result is resolved.
                        ActionResultDialog dialog = ActionResultDialog.newInstance(utilisateur,
                                transmission, transmission.getDernierResultat(),canUpdate);
                        // Request code 2 is the only code onActivityResult reacts to, and every
                        // dialog opened by this fragment uses it.
                        dialog.setTargetFragment(TransmissionDetailsFragment.this, 2);
                        dialog.show(getFragmentManager(), "dialog_result");
                    } else {
                        // Same empty-actions guard and message as the add/edit result button
                        // below.
                        Toast.makeText(activity, "Il n'y a pas d'action pour cette transmission", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // On fait disparaitre ce container
            resultatContainer.setVisibility(View.GONE);

            // Without a result, whether the buttons show depends only on canCreate; canUpdate is
            // not consulted here.
            if(host.canCreate()) {
                buttonsContainer.setVisibility(View.VISIBLE);
            }
            else{
                buttonsContainer.setVisibility(View.GONE);
            }
        }

        // The two-argument factory sets no action to update, so the dialog opens in creation mode
        // with isUpdate false.
        this.addActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lancer l'éditeur
                ActionResultDialog dialog = ActionResultDialog.newInstance(
                        TransmissionDetailsFragment.this.utilisateur, transmission);
                dialog.setTargetFragment(TransmissionDetailsFragment.this, 2);
                dialog.show(getFragmentManager(), "dialog_action");
            }
        });

        // Passes the latest result, which may be null: null makes the dialog create a new result,
        // and a non-null value makes it edit that result.
        this.addResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the actions at click time, so actions added since the fragment opened
                // count toward the guard.
                if (transmission.getActions().size() > 0) {
                    // Lancer l'éditeur
                    ActionResultDialog dialog = ActionResultDialog.newInstance(
                            TransmissionDetailsFragment.this.utilisateur, transmission,
                            transmission.getDernierResultat());
                    dialog.setTargetFragment(TransmissionDetailsFragment.this, 2);
                    dialog.show(getFragmentManager(), "dialog_result");
                } else {
                    Toast.makeText(activity, "Il n'y a pas d'action pour cette transmission", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // On crée l'adapter
        this.adapter = new TransmissionActionsAdapter(this.activity, this.transmission.getActions());
        // The adapter copies the action list at construction, so later changes to the transmission
        // only appear after onActivityResult reloads it.
        this.actionsList.setAdapter(this.adapter);

        // The item click that opens an action's result is only attached when WsVersion.isAtLeast
        // returns true for this version string; otherwise a tap on an action does nothing.
        if (WsVersion.isAtLeast("1.79.9.13")) {
            // Le clic déclenche le dialog qui permet d'ajouter ou de modifier un résultat
            this.actionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItemAtPosition goes through TransmissionActionsAdapter.getItem, which
                    // returns the Action at that position of the adapter's copy.
                    Action action = (Action) parent.getItemAtPosition(position);
                    if (action != null) {
                        Resultat resultat = action.getResultat();
                        // An action that already has a result can always be opened (for viewing at
                        // least); opening an empty action to add a result requires canCreate,
                        // otherwise a denial toast is shown.
                        if (resultat != null || host.canCreate()) {
                            // Editing needs canUpdate and a transmission that is not locked: with
                            // a latest result "resolu" and id 7, this is false even if the host
                            // allows updates; with id -2 or no result, it follows canUpdate.
                            boolean canUpdate = host.canUpdate()
                                    && (dernierResultat == null
                                    || !dernierResultat.getLibelle().equalsIgnoreCase("resolu")
                                    || dernierResultat.getId() < 0);
                            // The five-argument factory pairs the tapped action with its own
                            // result (possibly null), so the dialog works on the action's result
                            // rather than the transmission's.
                            ActionResultDialog dialog = ActionResultDialog.newInstance(
                                    utilisateur, transmission, action, resultat, canUpdate);
                            dialog.setTargetFragment(TransmissionDetailsFragment.this, 2);
                            dialog.show(getFragmentManager(), "dialog_result");
                        } else {
                            // Shown when the action has no result yet and the user may not create
                            // one.
                            Toast.makeText(activity, R.string.action_denied, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        // Si on maintient l'élément appuyé, on peut modifier l'action
        this.actionsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	// A long press is a request to edit the action itself, so the update permission is
            	// checked first.
            	if(host.canUpdate()){
                    // Modification non possible si l'action ou le résultat lié sont des entitées
                    // non sychronisées.
                    Action action = (Action) actionsList.getItemAtPosition(position);
                    // Only actions with a negative id (local, not yet synchronized) open in edit
                    // mode; a synchronized action gets a toast instead.
                    if (action.getId() < 0) {
                        ActionResultDialog dialog = ActionResultDialog.newInstance(
                                utilisateur, transmission, action);
                        dialog.setTargetFragment(TransmissionDetailsFragment.this, 2);
                        dialog.show(getFragmentManager(), "dialog_result");
                    } else {
                        Toast.makeText(activity, getString(R.string.transmission_edit_not_possible),
                                Toast.LENGTH_SHORT).show();
                    }
            	}
            	else{
            		Toast.makeText(activity, R.string.action_denied, Toast.LENGTH_SHORT).show();
            	}

                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    /**
     * Gestion de l'affichage du dernier résultat.
     * <p>
     * Il peut n'y avoir aucun résultat à afficher. Dans ce cas, afficher la partie "boutons" du
     * layout. S'il y a un résultat, il peut être un résultat modifiable (afficher alors seulement
     * les boutons d'ajout d'action et modification du résultat) ou bien être résolu (afficher dans
     * ce cas le résultat mais pas les boutons)
     * </p>
     */
    private void refreshResult() {

        final LinearLayout resultatContainer = (LinearLayout) this.view
                .findViewById(R.id.transmission_details_resultat_container);
        final LinearLayout buttonsContainer = (LinearLayout) this.view
                .findViewById(R.id.transmission_details_buttons_container);
        final Resultat dernierResultat = this.transmission.getDernierResultat();

        // Unlike the check in onActivityCreated, this one first tests the label with
        // TextUtils.isEmpty, so a null or empty label counts as not resolved instead of being
        // passed to equalsIgnoreCase.
        if (dernierResultat != null) {
            // Si le resultat est resolu, cacher les boutons
            if (!TextUtils.isEmpty(dernierResultat.getLibelle()) && dernierResultat.getLibelle().equalsIgnoreCase("resolu")
                    && dernierResultat.getId() >= 0) {
                // Only the label and visibility are set here; the host permission checks are
                // applied only in onActivityCreated.
                buttonsContainer.setVisibility(View.GONE);
            } else {
                buttonsContainer.setVisibility(View.VISIBLE);
                this.addResultButton
                        .setText(getString(R.string.transmission_details_btn_editresult));
            }

            resultatContainer.setVisibility(View.VISIBLE);

            // Affecter les données
            TextView resultatRstd = (TextView) this.view
                    .findViewById(R.id.transmission_details_resultat_rstd);
            TextView resultatInfos = (TextView) this.view
                    .findViewById(R.id.transmission_details_resultat_infos);
            TextView resultatTexte = (TextView) this.view
                    .findViewById(R.id.transmission_details_resultat_texte);

            resultatRstd.setText(dernierResultat.getLibelle());
            resultatInfos.setText(dernierResultat.getInfos());
            resultatTexte.setText(dernierResultat.getTexte());
        } else {
            // On fait disparaitre ce container
            this.addResultButton
                    .setText(getString(R.string.transmission_details_btn_addresult));
            // With no result, the second button goes back to its "add result" label and the
            // buttons are shown, whatever the host permissions.
            buttonsContainer.setVisibility(View.VISIBLE);
            resultatContainer.setVisibility(View.GONE);
        }

        // Requests a redraw of the whole root so the visibility and text changes above are
        // displayed.
        this.view.invalidate();
    }

    /**
     * Mettre à jour les vues
     */
    private void refreshViews() {
        // Updates the result area first, then the empty-list message, both from the transmission
        // held by this fragment.
        refreshResult();
        // The message is visible only when the transmission has no actions; for example, after the
        // last local action is deleted, the message appears again.
        this.actionsMessage.setVisibility(this.transmission.getActions().isEmpty() ? View.VISIBLE
                : View.GONE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onActivityResult (int, int,
     * Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the code set on every dialog, and only RESULT_OK triggers a refresh;
        // the dialog sends RESULT_OK after save and delete, even when saving reported an error.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                refreshViews();
                List<Action> actions = this.transmission.getActions();
                // The adapter holds its own list, so it is cleared and refilled from the
                // transmission before notifyDataSetChanged; notifying alone would not show added
                // or removed actions.
                this.adapter.actions.clear();
                this.adapter.actions.addAll(actions);
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /*
     * Une instance statique du viewHolder pour l'adapteur
     */
    public static final class ActionViewHolder {
        /**
         * Holds the widgets of one action row, looked up once per inflated view and reused through
         * the view tag when the row is recycled.
         */
        TextView infos;
        TextView texte;
        LinearLayout standardsContainer;
        TextView badge;
    }

    /**
     * Adapteur servant à monter les actions dans une transmission.
     */
    final class TransmissionActionsAdapter extends BaseAdapter {
        /**
         * Filled by copying in the constructor and replaced wholesale by onActivityResult; it is
         * package-visible so the fragment can refill it.
         */
        List<Action> actions = new ArrayList<>();
        private Context context;

        public TransmissionActionsAdapter(Context context, List<Action> actions) {
            this.context = context;

            // Copies element by element, so adding to or removing from the transmission's list
            // does not change what the adapter shows until it is reloaded.
            for (Action action : actions) {
                this.actions.add(action);
            }
        }

        @Override
        public int getCount() {
            return this.actions.size();
        }

        @Override
        public Object getItem(int position) {
            return getActionAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable across reloads.
            return position;
        }

        /**
         * Récupérer une action donnée dans la liste.
         *
         * @param position Position dans la liste.
         * @return Une instance d'action.
         */
        private Action getActionAt(int position) {
            return this.actions.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            final ActionViewHolder holder;

            // Créer la vue si elle n'existe pas encore.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(this.context);

                // Inflated with a null parent, so the root layout parameters of the item layout
                // are not applied from a parent.
                v = vi.inflate(R.layout.list_item_transmissions_detail, null);

                holder = new ActionViewHolder();

                holder.infos = (TextView) v
                        .findViewById(R.id.transmission_detail_action_infos);
                holder.texte = (TextView) v
                        .findViewById(R.id.transmission_detail_action_texte);
                holder.standardsContainer = (LinearLayout) v
                        .findViewById(R.id.transmission_detail_action_astd_container);
                holder.badge = (TextView) v
                        .findViewById(R.id.transmission_detail_action_badge);
                // The holder is stored on the view so that a recycled convertView reaches its
                // widgets without repeated findViewById calls.
                v.setTag(holder);
            } else {
                // Vue existe déjà, donc mettre à jour les widgets.
                holder = (ActionViewHolder) v.getTag();
            }

            // Récupérer l'action
            Action action = getActionAt(position);

            // Mettre à jour les widgets
            holder.infos.setText(action.getInfos());
            holder.texte.setText(action.getTexte());
            // A recycled row still holds the standard lines of the action it showed before, so
            // they are removed before the current ones are added.
            holder.standardsContainer.removeAllViews();

            // One TextView per standard action, built from the formatted resource with the
            // capitalized label; for example, three standards produce three lines in the
            // container.
            for (ActionStandard astd : action.getActionsStd()) {
                TextView standardText = new TextView(this.context);
                standardText.setText(getResources().getString(
                        R.string.transmission_standard_element_texte,
                        StringUtils.capitalize(astd.getLibelle())));
                standardText.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                holder.standardsContainer.addView(standardText);
            }

            // The badge shows only when the action already carries a result.
            holder.badge.setVisibility(action.getResultat() != null ? View.VISIBLE
                    : View.GONE);

            return v;
        }
    }

    /**
     * Dialog servant à saisir une action ou la modifier.
     */
    public static final class ActionResultDialog extends DialogFragment {

        // Code et Arguments
        private int type;
        // Widgets
        private TextView titleView;
        /**
         * Container for the standard elements: radio rows for results, or checkable rows for
         * action standards; it is filled in onActivityCreated.
         */
        private LinearLayout elementsContainer;
        /**
         * Free-text input read by the OK handler as the text of the action or result being saved.
         */
        private EditText textInput;
        // Entités
        private Utilisateur user;
        private Transmission transmission;
        /**
         * Action whose result is being entered; only the five-argument factory sets it, and the OK
         * and delete handlers for that type use it without a null check.
         */
        private Action action;
        /**
         * Action being edited; it is non-null only when the factory with actionToBeUpdated was
         * used, and then isUpdate is true.
         */
        private Action updatableAction;
        /**
         * Result being edited or viewed; it may be null when the caller had no result, which makes
         * the dialog create one.
         */
        private Resultat updatableResult;
        /**
         * Set as a side effect of ResultStandardAdapter.getView and then by radio clicks; the
         * result save paths read its id and label.
         */
        private ResultatStandard selectedResultStd;
        /**
         * Current set of checked action standards; it is prefilled from the edited action before
         * the rows are built, toggled by clicks, and passed to the action on save.
         */
        private final List<ActionStandard> selectedActionStds = new ArrayList<>();
        // Datasources
        private ActionDto actionDto;
        /**
         * Result datasource, used for the local id counter and for deleting unsynchronized
         * results; it is created in onActivityCreated.
         */
        private ResultatDto resultDto;
        /**
         * Persists the whole transmission after each change; it is opened and closed around every
         * update.
         */
        private TransmissionDto transmissionDto;
        /**
         * Inflated in onCreateDialog and read by onActivityCreated, which relies on onCreateDialog
         * running first.
         */
        private View dialogView;
        // Adapteurs
        private ActionStandardAdapter actionStdAdapter;
        private ResultStandardAdapter resultStdAdapter;
        /**
         * True when an existing action or result was passed in; it selects the update branches and
         * the edit/view title, and enables the delete button.
         */
        private boolean isUpdate = false;
        /**
         * False turns the dialog read-only (only Cancel); it is set from the arguments and forced
         * to false for a resolved, synchronized result.
         */
        private boolean canUpdate = true;

        /**
         * Constructeur.
         */
        public ActionResultDialog() {
        }

        /**
         * Factory à utiliser pour construire une nouvelle action.
         *
         * @param user User to be assigned to the resulting action.
         * @return Une nouvelle instance de dialogue.
         */
        public static ActionResultDialog newInstance(Utilisateur user, Transmission transm) {
            // Creation mode for an action: no "updatableAction" key is stored, so onCreateDialog
            // leaves isUpdate false.
            ActionResultDialog dialog = new ActionResultDialog();

            Bundle args = new Bundle();
            args.putParcelable("utilisateur", user);
            args.putParcelable("transmission", transm);
            args.putInt("type", TypeAction.ACTION.getId());

            dialog.setArguments(args);

            return dialog;
        }

        /**
         * Factory servant à construire une instance de dialogue spécifique à la modification
         * d'une action.
         *
         * @param user User to be assigned to the resulting action.
         * @param transmission Transmission à laquelle est reliée l'action.
         * @param actionToBeUpdated Action à modifier.
         * @return Une nouvelle instance de dialogue.
         */
        public static ActionResultDialog newInstance(Utilisateur user,
                                                     Transmission transmission,
                                                     Action actionToBeUpdated) {
            // Same type as the creation factory, plus the action to edit; a non-null action turns
            // on isUpdate.
            ActionResultDialog dialog = new ActionResultDialog();

            Bundle args = new Bundle();
            args.putParcelable("utilisateur", user);
            args.putParcelable("transmission", transmission);
            args.putInt("type", TypeAction.ACTION.getId());
            args.putParcelable("updatableAction", actionToBeUpdated);

            dialog.setArguments(args);

            return dialog;
        }

        /**
         * Factory de nouveau résultat.
         *
         * @param user Utilisateur connecté.
         * @param transm Transmission à laquelle est lié le nouveau résultat.
         * @param updatableResult Résultat à modifier.
         * @return Une nouvelle instance de dialogue.
         */
        public static ActionResultDialog newInstance(Utilisateur user, Transmission transm,
                                                     Resultat updatableResult) {
            // Does not store "canUpdate", so onCreateDialog falls back to true, then lowers it if
            // the result is resolved and synchronized.
            ActionResultDialog dialog = new ActionResultDialog();

            Bundle args = new Bundle();
            args.putParcelable("utilisateur", user);
            args.putParcelable("transmission", transm);
            args.putInt("type", TypeAction.RESULTAT.getId());
            args.putParcelable("updatableResultat", updatableResult);

            dialog.setArguments(args);

            return dialog;
        }

        /**
         * Builds through the three-argument factory, then adds the permission to the same argument
         * bundle before the dialog is shown.
         */
        public static ActionResultDialog newInstance(Utilisateur user, Transmission transm,
				Resultat updatableResult,boolean canUpdate) {
        	final ActionResultDialog dialog = newInstance(user, transm, updatableResult);
        	dialog.getArguments().putBoolean("canUpdate", canUpdate);
        	return (dialog);
		}

		/**
		 * Factory de nouveau résultat lié à une action.
		 *
		 * @param user
		 *            Utilisateur connecté.
		 * @param transm
		 *            Transmission à laquelle est lié le nouveau résultat.
		 * @param action
		 *            Action à laquelle est lié ce résultat.
		 * @param result
		 *            Résultat à modifier.
		 * @return Une nouvelle instance de dialogue.
		 */
		public static ActionResultDialog newInstance(Utilisateur user, Transmission transm, Action action, Resultat result,
				boolean canUpdate) {
			// Stores the action, its result (null for creation) and the permission; the type
			// stored here is the one used by the action-result branches and excluded from the
			// delete button.
			ActionResultDialog dialog = new ActionResultDialog();
			// Création du bundle
			Bundle args = new Bundle();
			// Ajout de l'utilisateur
			args.putParcelable("utilisateur", user);
			// Ajout de la transmission
			args.putParcelable("transmission", transm);
			// Ajout de l'action
			args.putParcelable("action", action);
			// Ajout du type
			args.putInt("type", TypeAction.RESULTAT_ACTION.getId());
			// Ajout du résultat à mettre à jour
			args.putParcelable("updatableResultat", result);
			// Ajout d'un booleen pour savoir si l'on peut modifier ce résultat
			args.putBoolean("canUpdate", canUpdate);
			// Ajout du bundle au dioalogue
			dialog.setArguments(args);
			return dialog;
		}

		/*
         * (non-Javadoc)
         * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
         */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Receives the string resource of the title, chosen below from isUpdate and canUpdate.
			int titleId;

			// Reads every argument before the buttons are built, because the title, the buttons
			// and their handlers depend on type, isUpdate and canUpdate.
			if (getArguments() != null) {
				this.user = getArguments().getParcelable("utilisateur");
				this.transmission = getArguments().getParcelable("transmission");
				this.type = getArguments().getInt("type");

				// Dispatches on the literal type ids: case 0 reads an action to edit, cases 1 and
				// 2 read an action, a result and the permission; any other id leaves the defaults.
				switch (this.type) {
				case 0:
					// Si l'action à mettre à jour n'est pas vide, on montre que
					// c'est une action existante qui est à mettre à jour.
					this.updatableAction = getArguments().getParcelable("updatableAction");
					// A present action switches to edit mode; without it the dialog creates a new
					// action.
					if (this.updatableAction != null) {
						this.isUpdate = true;
					}
					break;
				case 1:
				case 2:
					this.action = getArguments().getParcelable("action");
					this.updatableResult = getArguments().getParcelable("updatableResultat");
					// Defaults to true when the key is missing, as with the three-argument
					// factory.
					this.canUpdate = getArguments().getBoolean("canUpdate", true);
					if (this.updatableResult != null) {
						this.isUpdate = true;
						// Overrides the caller: for example, an updatable result "RESOLU" with id
						// 4 always opens read-only, but with id -1 it stays editable if allowed.
						if (this.updatableResult.getLibelle().equalsIgnoreCase("resolu")
								&& this.updatableResult.getId() >= 0) {
							this.canUpdate = false;
						}
					}
					break;
				default:
					break;
				}
			}

			// Déterminer le titre à utiliser pour la dialog
			titleId = R.string.dialog_action_result_title;

			// Three possible titles: plain for creation, an edition title for an editable existing
			// item, and a viewing title when editing is not allowed.
			if (this.isUpdate) {
				titleId = this.canUpdate ? R.string.dialog_action_result_title_edition
						: R.string.dialog_action_result_title_visu;
			}

			// Créer le dialog builder
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			// Titre de la dialog
			// Selon le type (action/résultat), le titre doit changer
			alert.setTitle(StringUtils.capitalize(getResources().getString(titleId,
					TypeAction.getById(this.type).getLibelle())));

			// Inflate the view
			// Le layout d'alerte sera toujours le même
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// Inflated with a null parent because the AlertDialog builder attaches it with
			// setView.
			this.dialogView = inflater.inflate(R.layout.dialog_action_result, null);

			alert.setView(this.dialogView);

			// OK and delete are only added when editing is allowed; a read-only dialog has Cancel
			// alone.
			if (this.canUpdate) {
				// Setup the positive button
				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Each branch sets error and errorMessage on failure; the toast and the
						// callback to the target fragment follow after the switch.
						boolean error = false; // booléen servant à déterminer s'il y a une erreur lors
						// du save de l'action.
						String errorMessage = null; // Message d'erreur à afficher
						// Lors du save, la transmission doit être marquée
						// "modifiée"
						ActionResultDialog.this.transmission.setFlag(true);

						// The transmission is flagged as modified before any branch runs, so even
						// a failed save leaves the flag set in memory.
						switch (ActionResultDialog.this.type) {
						case 0:
							if (!ActionResultDialog.this.isUpdate) {
								// The new action gets the next local id from nextActionId and the
								// current time, with the checked standards and the typed text.
								Action action = new Action(nextActionId(),
										ActionResultDialog.this.transmission.getId(),
										ActionResultDialog.this.user, GregorianCalendar.getInstance().getTime(),
										ActionResultDialog.this.selectedActionStds,
										ActionResultDialog.this.textInput.getText().toString());

								// Ajout de l'action à la liste des actions de la
								// transmission
								ActionResultDialog.this.transmission.addAction(action);
								// The DTO is opened before the update and closed in finally, so a
								// failed update still releases the datasource.
								transmissionDto.open();

								try {
									ActionResultDialog.this.transmissionDto
											.update(ActionResultDialog.this.transmission);
								} catch (Exception e) {
									error = true;
									errorMessage = String.format(
											"Erreur lors de l'ajout d'une action pour la transmission #%d",
											ActionResultDialog.this.transmission.getId());
									// Any exception is reported to ACRA and turned into a toast;
									// the new action stays in the transmission's in-memory list.
									ACRA.getErrorReporter().handleException(e);
								} finally {
									transmissionDto.close();
								}
							} else {
								// Edits the passed action in place: modifier id and name, a
								// timestamp formatted "yyyy-MM-dd HH:mm:ss", the standards and the
								// text.
								Action action = ActionResultDialog.this.updatableAction;
								action.setModifiantId(ActionResultDialog.this.user.getId());
								action.setModifiantNomPrenom(ActionResultDialog.this.user.getNomPrenom());
								action.setDatetimeModification(DateUtils.formatDate(GregorianCalendar.getInstance()
										.getTime(), "yyyy-MM-dd HH:mm:ss"));
								// Passes the dialog's selected list itself, which the code keeps
								// building until the dialog closes.
								action.setActionsStd(ActionResultDialog.this.selectedActionStds);
								action.setTexte(ActionResultDialog.this.textInput.getText().toString());

								// Replaces the action inside the transmission before saving,
								// because the DTO persists the transmission, not the action alone.
								ActionResultDialog.this.transmission.updateAction(action);

								ActionResultDialog.this.transmissionDto.open();

								try {
									ActionResultDialog.this.transmissionDto.update(transmission);
								} catch (Exception e) {
									error = true;
									errorMessage = String.format(
											"Erreur lors de la mise à jour de l'action #%d", action.getId());
									ACRA.getErrorReporter().handleException(e);
								} finally {
									ActionResultDialog.this.transmissionDto.close();
								}

							}
							break;
						case 1:
							if (!ActionResultDialog.this.isUpdate) {
								// A transmission-level result with a new local id from
								// nextResultId; selectedResultStd supplies the chosen standard.
								Resultat resultat = new Resultat(nextResultId(),
										ActionResultDialog.this.transmission.getId(),
										ActionResultDialog.this.user, GregorianCalendar.getInstance().getTime(),
										ActionResultDialog.this.selectedResultStd,
										ActionResultDialog.this.textInput.getText().toString());

								// Added to the transmission in memory, then saved through the
								// transmission DTO.
								ActionResultDialog.this.transmission.addResultat(resultat);
								ActionResultDialog.this.transmissionDto.open();

								try {
									ActionResultDialog.this.transmissionDto
											.update(ActionResultDialog.this.transmission);
								} catch (Exception e) {
									error = true;
									errorMessage = String.format(
											"Erreur lors de l'ajout d'un résultat pour la transmission #%d",
											ActionResultDialog.this.transmission.getId());
									ACRA.getErrorReporter().handleException(e);
								} finally {
									ActionResultDialog.this.transmissionDto.close();
								}
							} else {
								// Edits the passed result in place; selectedResultStd must be
								// non-null here, because its id and label are read directly.
								Resultat updatableResult = ActionResultDialog.this.updatableResult;
								updatableResult.setModifiantId(ActionResultDialog.this.user.getId());
								updatableResult.setModifiantNomPrenom(ActionResultDialog.this.user.getNomPrenom());
								// Both the standard id and the label are copied from the chosen
								// standard, so the fragment's "resolu" test sees the new label on
								// refresh.
								updatableResult.setResultatsStdId(ActionResultDialog.this.selectedResultStd.getId());
								updatableResult.setTexte(ActionResultDialog.this.textInput.getText().toString());
								updatableResult.setDatetimeModification(DateUtils.formatDate(GregorianCalendar.getInstance()
										.getTime(), "yyyy-MM-dd HH:mm:ss"));
								updatableResult.setLibelle(ActionResultDialog.this.selectedResultStd.getLibelle());

								// The edited result is written back into the transmission before
								// the transmission is saved.
								ActionResultDialog.this.transmission.updateResultat(updatableResult);
								ActionResultDialog.this.transmissionDto.open();

								try {
									ActionResultDialog.this.transmissionDto.update(transmission);
								} catch (Exception e) {
									error = true;
									errorMessage = String.format(
											"Erreur lors de la mise à jour du résultat #%d",
											updatableResult.getId());
									ACRA.getErrorReporter().handleException(e);
								} finally {
									ActionResultDialog.this.transmissionDto.close();
								}
							}
							break;
						case 2:
							// Il faut updater l'action concernée avec le
							// résultat
							if (!ActionResultDialog.this.isUpdate) {
								// Si le résultat n'existe pas encore, en créer
								// un nouveau
								Resultat resultat = new Resultat(Resultat.TypeResultat.ACTION, nextResultId(),
										ActionResultDialog.this.action.getId(), ActionResultDialog.this.user,
										GregorianCalendar.getInstance().getTime(),
										ActionResultDialog.this.selectedResultStd, ActionResultDialog.this.textInput
												.getText().toString());

								// Lier cette action à un résultat
								ActionResultDialog.this.action.setResultat(resultat);

								// The action is saved first with its new result; the transmission
								// is only saved afterwards, in the step that checks the error
								// flag.
								ActionResultDialog.this.actionDto.open();
								try {
									ActionResultDialog.this.actionDto.update(ActionResultDialog.this.action);
								} catch (Exception e) {
									error = true;
									errorMessage = String.format(
											"Erreur lors de l'ajout d'un résultat pour l'action #%d",
											ActionResultDialog.this.action.getId());
									ACRA.getErrorReporter().handleException(e);
								} finally {
									ActionResultDialog.this.actionDto.close();
								}

							} else {
								// Si le résultat existe déjà, il faut le MaJ
								Resultat updatableResult = ActionResultDialog.this.updatableResult;
								updatableResult.setModifiantId(ActionResultDialog.this.user.getId());
								updatableResult.setModifiantNomPrenom(ActionResultDialog.this.user.getNomPrenom());
								updatableResult.setResultatsStdId(ActionResultDialog.this.selectedResultStd.getId());
								updatableResult.setTexte(ActionResultDialog.this.textInput.getText().toString());
								updatableResult.setDatetimeModification(DateUtils.formatDate(GregorianCalendar
										.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
								updatableResult.setLibelle(ActionResultDialog.this.selectedResultStd.getLibelle());

								// Lier l'action au nouveau résultat
								ActionResultDialog.this.action.setResultat(updatableResult);
								ActionResultDialog.this.actionDto.open();

								try {
									ActionResultDialog.this.actionDto.update(ActionResultDialog.this.action);
								} catch (Exception e) {
									error = true;
									errorMessage = String.format(
											"Erreur lors de la mis à jour de résultat #%d",
											updatableResult.getId());
									ACRA.getErrorReporter().handleException(e);
								} finally {
									ActionResultDialog.this.actionDto.close();
								}
							}

							// Skipped when saving the action failed, so the transmission is not
							// saved for a half-applied change.
							if (!error) {
								// Lier la mise à jour à la transmission
								ActionResultDialog.this.transmissionDto.open();
								try {
									ActionResultDialog.this.transmissionDto
											.update(ActionResultDialog.this.transmission);
								} catch (Exception e) {
									error = true;
									errorMessage = String.format(
											"Erreur lors de la mise à jour de la transmission #%d",
											ActionResultDialog.this.transmission.getId());
									ACRA.getErrorReporter().handleException(e);
								} finally {
									ActionResultDialog.this.transmissionDto.close();
								}
							}

							break;
						default:
							break;
						}
						// Afficher un message d'erreur
						if (error) {
							// Only the message of the step that failed last is shown; errorMessage
							// stays null when error is false.
							Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
						}

						// Retour dans le callback
						Fragment targetFragment = getTargetFragment();
						// Notifies the fragment that opened the dialog with RESULT_OK whether or
						// not an error occurred; getTargetFragment must be set by the caller, as
						// every caller here does with code 2.
						targetFragment
								.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null /* No intent to pass */);
					}
				});

				// Delete is offered only for an existing item and never for the action-result
				// type, so the result of an action cannot be deleted from here.
				if (this.isUpdate && this.type != TypeAction.RESULTAT_ACTION.getId()) {
					alert.setNeutralButton(R.string.btn_supprimer, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (ActionResultDialog.this.type) {
							case 0:

								// Only local actions (negative id) are deleted; for a synchronized
								// action nothing is removed, but the target is still notified.
								if (ActionResultDialog.this.updatableAction != null
										&& ActionResultDialog.this.updatableAction.getId() < 0) {
									// Si l'action est une donnée non synchronisée, il est possible
									// de la supprimer.
									ActionResultDialog.this.actionDto.open();

									try {
										// Deleted from storage first, then removed from the
										// transmission; if the delete throws, the action stays in
										// the list.
										ActionResultDialog.this.actionDto
												.delete(ActionResultDialog.this.updatableAction);
										ActionResultDialog.this.transmission
												.removeAction(ActionResultDialog.this.updatableAction);
									} catch (Exception e) {
										Toast.makeText(
												getActivity(),
												getString(R.string.error_deleting_action),
												Toast.LENGTH_SHORT).show();
										ACRA.getErrorReporter().handleException(e);
									} finally {
										ActionResultDialog.this.actionDto.close();
									}
								}

								break;
							case 1:

								// Same rule for transmission results: only a negative id allows
								// deletion.
								if (ActionResultDialog.this.updatableResult != null
										&& ActionResultDialog.this.updatableResult.getId() < 0) {
									ActionResultDialog.this.resultDto.open();

									// Si le résultat n'est pas encore synchronisé, on peut le
									// supprimer.
									try {
										ActionResultDialog.this.resultDto
												.delete(ActionResultDialog.this.updatableResult);
										ActionResultDialog.this.transmission
												.removeResultat(ActionResultDialog.this.updatableResult);
									} catch (Exception e) {
										Toast.makeText(getActivity(),
												getString(R.string.error_deleting_result),
												Toast.LENGTH_SHORT).show();
										ACRA.getErrorReporter().handleException(e);
									} finally {
										ActionResultDialog.this.resultDto.close();
									}
								}

								break;

							case 2:

								// Deletes the action's result and unlinks it from the action; only
								// the result DTO is written.
								if (ActionResultDialog.this.updatableResult != null
										&& ActionResultDialog.this.updatableResult.getId() < 0) {
									// On peut supprimer le résultat
									ActionResultDialog.this.resultDto.open();
									try {
										ActionResultDialog.this.resultDto
												.delete(ActionResultDialog.this.updatableResult);
										// Runs only after a successful delete, so a failure leaves
										// the action still linked to its result.
										ActionResultDialog.this.action.setResultat(null);
									} catch (Exception e) {
										Toast.makeText(getActivity(),
												getString(R.string.error_deleting_result),
												Toast.LENGTH_SHORT).show();
										ACRA.getErrorReporter().handleException(e);
									} finally {
										ActionResultDialog.this.resultDto.close();
									}
								}

								break;

							default:
								// Rien à faire
								break;
							}

							// The target refreshes after any delete attempt, including when
							// nothing was deleted.
							Fragment targetFragment = getTargetFragment();
							targetFragment
									.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null /* No intent to pass */);
						}
					});
				}
			}

			// Setup the negative button a.k.a cancel
			alert.setNegativeButton(android.R.string.cancel, null);

			// Créer le dialog
			Dialog aboutDialog = alert.create();
			// Keeps the soft keyboard hidden when the dialog opens; it appears only when the user
			// taps the text field.
			aboutDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			return aboutDialog;
		}

        /*
         * (non-Javadoc)
         *
         * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Runs after onCreateDialog, so type, isUpdate and dialogView are already set when the
            // widgets and lists are built.
            super.onActivityCreated(savedInstanceState);

            // Les listes se rempliront en fonction du type d'objet à modifier
            this.elementsContainer = (LinearLayout) this.dialogView
                    .findViewById(R.id.dialog_transmission_elements_std_container);
            this.textInput = (EditText) this.dialogView
                    .findViewById(R.id.dialog_transmission_edit_texte);
            this.titleView = (TextView) this.dialogView
                    .findViewById(R.id.dialog_transmission_elements_std_title);

            // The heading of the element list names the type through the label of
            // TypeAction.getById.
            this.titleView.setText(getResources().getString(
                    R.string.dialog_transmission_elements_std_title,
                    TypeAction.getById(this.type).getLibelle()));

            // Only an unknown type sets this flag; standards that fail to load are handled inside
            // loadResultStandards instead.
            boolean error = false; // booléen servant à déterminer s'il y a une erreur lors du
            // chargement
            // Créer la source de données
            this.actionDto = new ActionDto(getActivity().getApplicationContext());
            // All three DTOs are created here with the application context, so the button
            // handlers, which run later, find them ready.
            this.resultDto = new ResultatDto(getActivity().getApplicationContext());
            this.transmissionDto = new TransmissionDto(getActivity().getApplicationContext());

            // Pré-remplir les renseignements avant la modification
            if (this.isUpdate) {
                // The prefill comes before the rows are built, because ActionStandardAdapter
                // checks rows from selectedActionStds while building them.
                switch (this.type) {
                    case 0:
                        if (this.updatableAction != null) {
                            this.textInput.setText(this.updatableAction.getTexte());
                            // Copies the edited action's standards into the selection, so they
                            // start checked and are kept if the user changes only the text.
                            this.selectedActionStds.addAll(this.updatableAction.getActionsStd());
                        }
                        break;
                    case 1:
                    case 2:
                        if (this.updatableResult != null) {
                            this.textInput.setText(this.updatableResult.getTexte());
                        }
                        break;
                    default:
                        break;
                }
            }

            this.titleView.setVisibility(View.VISIBLE);
            this.elementsContainer.setVisibility(View.VISIBLE);
            // Clears any children left from an earlier pass before adding the new element views.
            this.elementsContainer.removeAllViews();

            // Affecter les objets standard à la liste
            // Les éléments standard à charger dépendent du type transmis
            switch (this.type) {
                case 1:
                case 2:
                    // Returns an empty list when loading fails, which takes the branch below that
                    // hides the heading and the container.
                    List<ResultatStandard> result_adapter_items = loadResultStandards();

                    // An empty list hides both the heading and the list instead of showing an
                    // empty group.
                    if (result_adapter_items.size() > 0) {
                        this.resultStdAdapter = new ResultStandardAdapter(getActivity(),
                                result_adapter_items, this.type);

                        if (this.resultStdAdapter.getCount() > 0) {

                            // Each radio row is added to a single vertical RadioGroup filled in
                            // order by position.
                            RadioGroup group = new RadioGroup(getActivity());
                            group.setOrientation(RadioGroup.VERTICAL);
                            group.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));

                            // Créer la vue
                            for (int i = 0; i < this.resultStdAdapter.getCount(); i++) {
                                View item = this.resultStdAdapter.getView(i, null, null);
                                // The view id is set to the position, so ids run 0, 1, 2… inside
                                // the group.
                                item.setId(i);
                                // A click stores the standard at that position as
                                // selectedResultStd.
                                item.setOnClickListener(new ElementClickListener(i));
                                group.addView(item);
                            }

                            this.elementsContainer.addView(group);
                        }
                    } else {
                        this.titleView.setVisibility(View.GONE);
                        this.elementsContainer.setVisibility(View.GONE);
                    }
                    break;

                case 0:
                    // Action standards come from the transmission's target, not from a datasource,
                    // so no load error is possible here.
                    List<ActionStandard> actionstandard_items = this.transmission.getCible()
                            .getActionsStd();

                    if (actionstandard_items.size() > 0) {
                        this.actionStdAdapter = new ActionStandardAdapter(getActivity(),
                                actionstandard_items);
                        if (this.actionStdAdapter.getCount() > 0) {
                            for (int i = 0; i < this.actionStdAdapter.getCount(); i++) {
                                // Each row is built once through getView with no recycling; the
                                // click listener toggles its check and the selection list.
                                View item = this.actionStdAdapter.getView(i, null, null);

                                item.setOnClickListener(new ElementClickListener(i));

                                this.elementsContainer.addView(item);
                            }
                        }
                    } else {
                        this.titleView.setVisibility(View.GONE);
                        this.elementsContainer.setVisibility(View.GONE);
                    }

                    break;
                default:
                    // Reached only for a type id other than 0, 1 or 2; the dialog is then not
                    // shown as a dialog.
                    error = true;
                    break;
            }

            // Shows the loading error and calls setShowsDialog(false), which stops the fragment
            // from showing its dialog.
            if (error) {
                Toast.makeText(getActivity(), getString(R.string.error_loading_elements_std),
                        Toast.LENGTH_SHORT).show();
                // Ne pas continuer, fermer le dialog
                setShowsDialog(false);
            }
        }

        /**
         * Charger la liste des résultats standards.
         *
         * @return Une liste des résultats standards.
         */
        private List<ResultatStandard> loadResultStandards() {
            // Starts as an empty list so that a failed load returns empty, never null.
            List<ResultatStandard> standards = new ArrayList<>();
            ResultatStandardDto datasource = new ResultatStandardDto(getActivity()
                    .getApplicationContext());
            datasource.open();

            try {
                // The datasource is opened above and closed in finally, even when getList throws.
                standards = datasource.getList();
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.error_loading_resultats_std),
                        Toast.LENGTH_SHORT).show();
                ACRA.getErrorReporter().handleException(e);
            } finally {
                datasource.close();
            }

            return standards;
        }

        /**
         * Identifiant local (négatif) de la prochaine action non synchronisée.
         */
        private int nextActionId() {
            // Stays 0 if getLastId throws, which then yields -1.
            int next_id = 0;

            this.actionDto.open();

            try {
                // getLastId gives the current last action id; the new id is one below it.
                next_id = this.actionDto.getLastId();
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
            } finally {
                this.actionDto.close();
            }

            // Pre-decrement: if the last id is -3, the next is -4; if it is 5, the result is 4.
            return --next_id;
        }

        /**
         * Identifiant local (négatif) du prochain résultat non synchronisé.
         */
        private int nextResultId() {
            // Same scheme for results, using the result datasource.
            int next_id = 0;

            this.resultDto.open();

            try {
                next_id = this.resultDto.getLastId();
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
            } finally {
                this.resultDto.close();
            }

            // For example, a last result id of -1 gives -2, and a failed read gives -1.
            return --next_id;
        }

        /**
         * Binds one element row to its position; what a click does depends on the dialog type.
         */
        final class ElementClickListener implements View.OnClickListener {

            private int position;

            public ElementClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(final View v) {
                switch (ActionResultDialog.this.type) {
                    case 0:
                        ActionStandard item = ActionResultDialog.this.actionStdAdapter
                                .getActionStandard(this.position);
                        // Si l'élément est déjà sélectionné, le déselectionner
                        CheckedTextView checkedTextView = (CheckedTextView) v
                                .findViewById(android.R.id.text1);
                        // Toggles the row: the checked state and the list entry always change
                        // together, so the list matches what is on screen.
                        if (checkedTextView.isChecked()) {
                            checkedTextView.setSelected(false);
                            checkedTextView.setChecked(false);

                            // The contains checks keep the list free of duplicates if the row
                            // state and the list ever disagree.
                            if (ActionResultDialog.this.selectedActionStds.contains(item)) {
                                ActionResultDialog.this.selectedActionStds.remove(item);
                            }
                        } else {
                            checkedTextView.setSelected(true);
                            checkedTextView.setChecked(true);
                            if (!ActionResultDialog.this.selectedActionStds.contains(item)) {
                                ActionResultDialog.this.selectedActionStds.add(item);
                            }
                        }
                        break;

                    // For results, only the chosen standard is recorded here; the radio state is
                    // left to the widgets.
                    case 1:
                    case 2:
                        // Mémoriser le résultat standard choisi
                        ActionResultDialog.this.selectedResultStd = ActionResultDialog.this.resultStdAdapter
                                .getResultStandard(this.position);
                        break;

                    default:
                        // Pas d'autre type pour le moment
                        break;
                }
            }
        }

        /**
         * Adapteur servant à mettre en place les résultats standards pour un résultat ou une action
         */
        final class ResultStandardAdapter extends BaseAdapter {

            /**
             * Rows and the RadioGroup are built from this list in order, and positions index into
             * it.
             */
            private List<ResultatStandard> resultStandards;
            private Context context;
            /**
             * The dialog type; 2 matches against the action's result, any other value against the
             * transmission's latest result.
             */
            private int mode;

            public ResultStandardAdapter(Context context, List<ResultatStandard> results, int mode) {
                this.context = context;
                this.resultStandards = results;
                this.mode = mode;
            }

            @Override
            public int getCount() {
                return this.resultStandards.size();
            }

            @Override
            public Object getItem(int position) {
                return getResultStandard(position);
            }

            @Override
            public long getItemId(int position) {
                // Unlike TransmissionActionsAdapter, the id here is the standard's own id rather
                // than its position.
                return getResultStandard(position).getId();
            }

            /**
             * Récupère un résultat standard à partir de sa position dans la liste.
             *
             * @param position Position du résultat standard dans la liste.
             * @return un résultat standard.
             */
            public ResultatStandard getResultStandard(int position) {
                return this.resultStandards.get(position);
            }

            /*
             * (non-Javadoc)
             * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                RadioButton resultat_view;
                ResultatStandard resultStandard;

                // Créer la vue si elle n'existe pas encore.
                if (v == null) {
                    LayoutInflater vi = LayoutInflater.from(this.context);

                    // Inflated with a null parent; the layout must contain a RadioButton with the
                    // id android.R.id.text1.
                    v = vi.inflate(R.layout.list_item_radio_resultat_standard, null);
                }

                // Récupérer le résultat standard
                resultStandard = getResultStandard(position);

                // Mettre à jour les widgets
                resultat_view = (RadioButton) v.findViewById(android.R.id.text1);
                // Shows the capitalized standard label on the radio button.
                resultat_view.setText(StringUtils.capitalize(resultStandard.getLibelle()));
                // getView also sets selectedResultStd: position 0 is checked by default, and a
                // standard whose id matches the current result is checked too; since rows are
                // built in order, a match at position 3 replaces the default from position 0.
                switch (this.mode) {
                    // Compares with the standard id stored on the action's own result, so editing
                    // an action's result preselects its current standard.
                    case 2:
                        // C'est le résultat de l'action qu'il faut modifier.
                        if (ActionResultDialog.this.action.getResultat() != null
                                && ActionResultDialog.this.action.getResultat().getResultatsStdId() == resultStandard.getId()) {
                            resultat_view.setChecked(true);
                            ActionResultDialog.this.selectedResultStd = resultStandard;
                        } else if (position == 0) {
                            // Par défaut,
                            resultat_view.setChecked(true);
                            ActionResultDialog.this.selectedResultStd = resultStandard;
                        }
                        break;
                    // Compares with the transmission's latest result, even when the dialog is
                    // editing a different result.
                    default:
                        // C'est le résultat de la transmission qu'il faut modifier.
                        if (ActionResultDialog.this.transmission.getDernierResultat() != null
                                && ActionResultDialog.this.transmission.getDernierResultat()
                                .getResultatsStdId() == resultStandard.getId()) {
                            resultat_view.setChecked(true);
                            ActionResultDialog.this.selectedResultStd = resultStandard;
                        } else if (position == 0) {
                            // Par défaut,
                            resultat_view.setChecked(true);
                            ActionResultDialog.this.selectedResultStd = resultStandard;
                        }
                        break;
                }

                // Tags the button with its standard so the row's object is reachable from the
                // view.
                resultat_view.setTag(resultStandard);

                return v;
            }
        }

        /**
         * Adapteur pour afficher les infos des actions standard dans le dialog de saisie d'action.
         */
        final class ActionStandardAdapter extends BaseAdapter {

            private List<ActionStandard> actionStandards;
            private Context context;

            public ActionStandardAdapter(Context context, List<ActionStandard> actions) {
                this.context = context;
                this.actionStandards = actions;
            }

            @Override
            public int getCount() {
                return this.actionStandards.size();
            }

            @Override
            public Object getItem(int position) {
                return getActionStandard(position);
            }

            @Override
            public long getItemId(int position) {
                // The item id is the standard's id, not its position.
                return getActionStandard(position).getId();
            }

            /**
             * Récupérer une action standard donnée dans la liste.
             *
             * @param position Position dans la liste.
             * @return Une instance d'action standard.
             */
            public ActionStandard getActionStandard(int position) {
                return this.actionStandards.get(position);
            }

            /*
             * (non-Javadoc)
             * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                CheckedTextView astd_view;
                ActionStandard actionStandard;

                // Créer la vue si elle n'existe pas encore.
                if (v == null) {
                    LayoutInflater vi = LayoutInflater.from(this.context);

                    v = vi.inflate(R.layout.list_item_element_standard, null);
                }

                // Récupérer l'action standard
                actionStandard = getActionStandard(position);

                // Mettre à jour les widgets
                astd_view = (CheckedTextView) v.findViewById(android.R.id.text1);
                astd_view.setText(StringUtils.capitalize(actionStandard.getLibelle()));
                astd_view.setTag(actionStandard);

                // Checks rows that are in the selection, which was prefilled before the rows were
                // built; a recycled view is never unchecked here.
                if (ActionResultDialog.this.selectedActionStds.size() > 0
                        && ActionResultDialog.this.selectedActionStds.contains(actionStandard)) {
                    // Only sets checked; rows outside the selection keep the checked state their
                    // layout starts with.
                    astd_view.setChecked(true);
                }

                return v;
            }
        }
    }
}
