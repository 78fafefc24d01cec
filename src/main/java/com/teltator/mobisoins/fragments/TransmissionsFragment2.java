/*
 * Shows a patient's transmissions for the current service as a list, using the social or the
 * regular list according to the parent TransmissionsFragment, and lets the user add, edit or
 * delete them through CibleDialog. The dialog writes to the local database, updates the patient in
 * memory, then calls onActivityResult with request code 1, which reloads the list from the
 * patient. The update menu action calls the GetAllTransmissions web service. deliver parses the
 * JSON reply and hands the list to LoadTransmissionsThread, whose RefreshRunnable later closes the
 * progress dialog and reloads the list. The adapter keeps its own copy of the items, so a change
 * is visible only after reloadTransmissions.
 */
package com.teltator.mobisoins.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog.Builder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Cible;
import com.teltator.mobisoins.entities.Donnee;
import com.teltator.mobisoins.entities.DonneeStandard;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Transmission;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.CibleDto;
import com.teltator.mobisoins.entities.datasources.DonneeDto;
import com.teltator.mobisoins.entities.datasources.TransmissionDto;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import net.sqlcipher.SQLException;

import org.acra.ACRA;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapPrimitive;

public final class TransmissionsFragment2 extends BaseFragment implements ResultCallback<Object> {
    
    /**
     * Created in onActivityCreated; reloadTransmissions and updateEmptyMessage depend on it being
     * set.
     */
    private TransmissionAdapter adapter;
    private List<Transmission>  transmissions; // A liste of transmissions.
    private Utilisateur         user;
    /**
     * Package-level, together with patient, so LoadTransmissionsThread can read the ids it needs
     * for its database query.
     */
    Service                     service;
    Patient                     patient;
    // Parent TransmissionsFragment.
    TransmissionsFragment host;
    
    /**
     * The parent fragment's child manager, which the details fragment is committed through.
     */
    private FragmentManager fragmentManager;
    
    private Button     addButton;    // Button to add a transmission.
    private ListView   listView;     // The scrolling list.
    private TextView   messageView;  // Text displayed when there are no transmissions to show.
    
    /**
     * Stays null until the first update request; dismissProgress checks for that before
     * dismissing.
     */
    private ProgressDialog progressDialog;
    
    /**
     * Stores the patient, user and service under fixed keys. onActivityCreated in this class reads
     * these values from the DossierActivity, not from the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("patient", patient);
        outState.putParcelable("user", user);
        outState.putParcelable("service", service);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transmissions_list, container, false);
    }
    
    /**
     * Requires a DossierActivity and a parent that is a TransmissionsFragment, because both are
     * cast without checks. The order matters: host must be set before its social flag chooses the
     * list, and transmissions must be set before updateEmptyMessage, which falls back to that list
     * while adapter is still null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        fragmentManager = getParentFragment().getChildFragmentManager();
        listView = (ListView) getView().findViewById(R.id.transmissions_list_donnees);
        addButton = (Button) getView().findViewById(R.id.transmissions_cible_btn_addcible);
        
        patient = ((DossierActivity) activity).patient;
        user = ((DossierActivity) activity).user;
        service = ((DossierActivity) activity).getService();
        host = (TransmissionsFragment) getParentFragment();
        host.updateTitle(null);
        
        // A social parent changes the list label and the add button text and shows the patient's
        // social transmissions.
        if (host.social) {
            TextView txtLibelle = (TextView) getView()
                    .findViewById(R.id.transmission_cible_liste_libelle);
            txtLibelle.setText(R.string.transmission_sociale_liste_libelle);
            addButton.setText(R.string.transmission_sociale_btn_add);
            
            transmissions = patient.getTransmissionsSociales();
        } else {
            transmissions = patient.getTransmissions();
        }
        
        messageView = (TextView) getView().findViewById(R.id.transmissions_list_message);
        // Runs before the adapter exists, so the check uses the raw transmissions list.
        updateEmptyMessage();
        
        // The adapter copies the list, so later changes to the patient's lists appear only after
        // replaceItems.
        adapter = new TransmissionAdapter(activity, transmissions);
        listView.setAdapter(adapter);
        
        // Only regular transmissions open a details view on tap. Social rows have no tap action.
        if (!host.social) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                        long arg3) {
                    Transmission o = (Transmission) listView
                            .getItemAtPosition(arg2);
                    
                    // A transmission without a cible has nothing to show in details, so the user
                    // gets a toast instead.
                    if (o.getCible() != null) {
                        Bundle args = new Bundle();
                        args.putParcelable("transmission", o);
                        
                        TransmissionDetailsFragment ff = TransmissionDetailsFragment
                                .newInstance(args);
                        // Adding to the back stack under trans_list lets the back key return from
                        // the details to this list.
                        fragmentManager.beginTransaction().replace(R.id.transmissions_container, ff,
                                "fragToLoad").addToBackStack("trans_list").commit();
                    } else {
                        Toast.makeText(activity,
                                R.string.error_cible_inconnue_transmission,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        
        // Set listeners for the entire row to get the single Transmission
        // representing the row.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
                Transmission o = (Transmission) listView.getItemAtPosition(arg2);
                
                if (o != null) {
                    // Only transmissions with a negative id can be edited. New ones get their ids
                    // from nextTransmissionId(), one below the last stored id. Any other id
                    // only shows a toast.
                    if (o.getId() < 0) {
                        // Passing the transmission opens the dialog in edit mode, which also
                        // offers a delete button.
                        DialogFragment dialog = CibleDialog
                                .newInstance(user, patient, service, o,
                                        host.social);
                        // Request code 1 is the only code onActivityResult accepts, so a save or
                        // delete in the dialog leads to a reload.
                        dialog.setTargetFragment(TransmissionsFragment2.this, 1);
                        dialog.show(getFragmentManager(), "dialog_cible");
                    } else {
                        Toast.makeText(
                                activity,
                                getString(R.string.transmission_edit_not_possible),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                
                // Returns true in every case, so the long press is consumed even when the row has
                // no item.
                return true;
            }
        });
        
        // The add button appears only when host.canCreate() holds. Regular transmissions also
        // need at least one cible stored locally; social ones need none.
        if (host.canCreate() && (host.social || hasCibles())) {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // With no transmission argument the dialog opens in create mode.
                    DialogFragment dialog = CibleDialog
                            .newInstance(user, patient, service, host.social);
                    dialog.setTargetFragment(TransmissionsFragment2.this, 1);
                    dialog.show(getFragmentManager(), "dialog_cible");
                }
            });
        } else {
            addButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The dialog sends RESULT_OK whether its database write succeeded or not. After a failure
        // the patient is unchanged, so the reload draws the same items again.
        if (requestCode == 1
                && resultCode == Activity.RESULT_OK) {
            reloadTransmissions();
        }
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // The update item is made visible or hidden only when the web service version is known and
        // at least 1.79.9.17. Otherwise its visibility is left as the menu defines it.
        if (getApplicationInstance().wsVersion != null) {
            if (WsVersion.isAtLeast("1.79.9.17")) {
                MenuItem actionUpdate = menu.findItem(R.id.action_update);
                if (actionUpdate != null) {
                    // The item is visible when the host grants access.
                    actionUpdate.setVisible(host.canAccess());
                }
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.action_update:
            handled = true;
            // Connectivity is checked before the confirmation dialog, so without a network the
            // user sees only a toast and no request is built.
            if (AppUtils.isNetworkAvailable((DossierActivity) activity,
                    false)) {
                Builder builder = new Builder(getActivity());
                builder.setTitle(R.string.alert_dialog_default_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                // The confirmation text warns that service data will be fetched but locally
                // entered data will not be sent. Nothing is uploaded on this path.
                builder.setMessage("Les données du service seront récupérées mais celles saisies sur l'application ne seront pas envoyées.");
                builder.setPositiveButton("Continuer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        String patientId = patient.getId();
                        String serviceCode = service.getId();
                        
                        // The social flag falls back to false when there is no host, as in
                        // LoadTransmissionsThread, so the request and the later reload ask for the
                        // same kind of transmission.
                        boolean social = false;
                        if (host != null) {
                            social = host.social;
                        }
                        // An empty patient id sends no request and opens no progress dialog.
                        if (!TextUtils.isEmpty(patientId)) {
                            List<String> ids = Collections
                                    .singletonList(patientId);
                            // Parameters keep their insertion order. For a patient id P1 the first
                            // one is the JSON array ["P1"], followed by the service code and the
                            // social flag as the text true or false.
                            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                            params.put("jsonListeIdentifiants",
                                    new com.google.gson.Gson().toJson(ids));
                            params.put("serv_code", serviceCode);
                            params.put("sociale",
                                    Boolean.toString(social));
                            
                            // This fragment is the callback, so the result arrives in deliver.
                            WsServiceTask task = new WsServiceTask(
                                    (DossierActivity) activity,
                                    TransmissionsFragment2.this,
                                    getApplicationInstance().credentials,
                                    "GetAllTransmissions",
                                    params);
                            // The dialog opens before the task starts. It is closed in deliver on
                            // any failure, or by RefreshRunnable after the database work succeeds.
                            progressDialog = ProgressDialog.show(getContext(),
                                    null,
                                    "Récupération des transmissions");
                            task.execute();
                        }
                    }
                });
                builder.create().show();
            } else {
                Toast.makeText(getActivity(),
                        R.string.error_need_valid_connection,
                        Toast.LENGTH_SHORT).show();
            }
            break;
        
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        
        return handled;
    }
    
    /**
     * Receives the web service result as a KeyValueEntry whose key names the call. For
     * GetAllTransmissions a SoapPrimitive holding a non-empty JSON array is handed to
     * LoadTransmissionsThread, and the progress dialog stays open. A null or empty array, a parse
     * error, a SoapFault, a String reply or any other value closes the dialog. A toast appears
     * only when a message was found.
     */
    @Override
    public void deliver(Object resultObject) {
        KeyValueEntry result=(KeyValueEntry) resultObject;
        
        // Starts as true, so every outcome except a non-empty parsed list counts as a failure.
        boolean isException = true;
        String msg = null;
        if (result.key.equals("GetAllTransmissions")) {
            
            if (result.getValue() instanceof SoapPrimitive) {
                SoapPrimitive rawResult = (SoapPrimitive) result
                        .getValue();
                
                try {
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    // The anonymous TypeToken subclass keeps the generic type
                    // ArrayList<Transmission>, so Gson builds Transmission objects.
                    Type type = new com.google.gson.reflect.TypeToken<ArrayList<Transmission>>() {
                    }.getType();
                    
                    ArrayList<Transmission> list = gson.fromJson(
                            rawResult.toString(), type);
                    
                    // An empty or null array is a failure without a message, so only the dialog
                    // closes and no toast appears.
                    if (list != null && list.size() > 0) {
                        isException = false;
                        
                        // The database work runs off the UI thread. The thread reads patient,
                        // service and host from this fragment.
                        LoadTransmissionsThread thread = new LoadTransmissionsThread(
                                this, list);
                        thread.start();
                    } else {
                        isException = true;
                    }
                } catch (IllegalStateException e) {
                    // Both exception types lead to the same JSON error message.
                    isException = true;
                    msg = getActivity().getApplicationContext()
                            .getString(R.string.error_data_json);
                } catch (com.google.gson.JsonParseException e) {
                    isException = true;
                    msg = getActivity().getApplicationContext()
                            .getString(R.string.error_data_json);
                }
            } else if (result.getValue() instanceof SoapFault) {
                isException = true;
                SoapFault fault = (SoapFault) result.getValue();
                // The fault string becomes the toast text.
                msg = fault.faultstring;
            } else if (result.getValue() instanceof String) {
                // A plain String reply is shown as is. isException keeps its initial true, so the
                // dialog closes.
                msg = result.getValue().toString();
            }
            
            if (isException) {
                dismissProgress();
                
                // An empty or null message skips the toast.
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText((DossierActivity) activity,
                            msg, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Results for any other call only close the progress dialog.
            dismissProgress();
        }
    }
    
    /**
     * Re-reads the current list from the patient, because the adapter holds a copy and does not
     * follow changes to the patient's lists. Called from onActivityResult and from
     * RefreshRunnable, both on the UI thread. It needs adapter and host from onActivityCreated.
     */
    final void reloadTransmissions() {
        if (host.social) {
            adapter.replaceItems(patient.getTransmissionsSociales());
        } else {
            adapter.replaceItems(patient.getTransmissions());
        }
        updateEmptyMessage();
    }
    
    /**
     * Uses the adapter's count once the adapter exists and the transmissions list before that. A
     * null list counts as empty.
     */
    private void updateEmptyMessage() {
        // Show the message only when there are no transmissions.
        if (adapter != null ? adapter.getCount() == 0
                : (transmissions == null || transmissions.isEmpty())) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }
    
    private boolean hasCibles() {
        // The data source is opened and always closed in finally, even when the query throws.
        CibleDto dto = new CibleDto(activity.getApplicationContext());
        dto.open();
        
        boolean empty;
        try {
            empty = dto.getList().isEmpty();
        } catch (Exception e) {
            // Any exception counts as having no cibles, which hides the add button for regular
            // transmissions.
            empty = true;
        } finally {
            dto.close();
        }
        
        return !empty;
    }
    
    /**
     * Package-level so that LoadTransmissionsThread and RefreshRunnable can close the dialog. Does
     * nothing when no dialog was opened or it is no longer showing.
     */
    final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    
    // Adapter showing the transmissions in listView.
    final class TransmissionAdapter extends BaseAdapter {
        /**
         * The adapter's own list, filled by copying. It is never null, so getCount is zero for a
         * null source.
         */
        private List<Transmission> items = new ArrayList<Transmission>();
        protected Context context;
        
        TransmissionAdapter(Context context, List<Transmission> transmissions) {
            this.context = context;
            
            // A null or empty source leaves the list empty.
            if (transmissions != null && transmissions.size() > 0) {
                items.addAll(transmissions);
            }
        }
        
        @Override
        public Object getItem(int position) {
            return getTransmission(position);
        }
        
        @Override
        public int getCount() {
            return items.size();
        }
        
        private Transmission getTransmission(int position) {
            return items.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across replaceItems.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            // The ViewHolder is kept in the row's tag, so the five child views are looked up only
            // when a row is first inflated and recycled rows reuse them.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_transmissions_donnee, parent, false);
                holder = new ViewHolder();
                holder.libelleView = (TextView) convertView
                        .findViewById(R.id.transmission_cible_libelle);
                holder.badgeView = (TextView) convertView
                        .findViewById(R.id.transmission_cible_badge);
                holder.dstdContainer = (LinearLayout) convertView
                        .findViewById(R.id.transmission_cible_dstd_container);
                holder.infosView = (TextView) convertView
                        .findViewById(R.id.transmission_cible_infos);
                holder.texteView = (TextView) convertView
                        .findViewById(R.id.transmission_cible_texte);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            Transmission item = getTransmission(position);
            
            // Only the first donnee of a transmission is displayed. Rows for transmissions with no
            // donnees are not filled.
            if (item.getDonnees() != null && item.getDonnees().size() > 0) {
                Donnee donnee = item.getDonnees().get(0);
                String infos = donnee.getInfosCreation();
                
                TextView tv;
                holder.infosView.setText(infos);
                holder.texteView.setText(donnee.getTexte());
                
                // Regular rows show the cible label, the standard elements and the action count.
                if (!host.social) {
                    if (item.getCible() != null) {
                        holder.libelleView.setText(item.getCible().getLibelle());
                    } else {
                        holder.libelleView.setText(null);
                    }
                    // Old element views are removed first, because the container may belong to a
                    // recycled row.
                    holder.dstdContainer.removeAllViews();
                    // Each standard element becomes a full-width TextView whose text is the
                    // capitalized label put into a formatted string.
                    for (DonneeStandard ds : donnee.getDonneesStd()) {
                        tv = new TextView(this.context);
                        tv.setText(getResources().getString(
                                R.string.transmission_standard_element_texte,
                                StringUtils.capitalize(ds.getLibelle())));
                        ViewGroup.LayoutParams spcAttributes = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        tv.setLayoutParams(spcAttributes);
                        holder.dstdContainer.addView(tv);
                    }
                    
                    // The badge shows the number of actions attached to the transmission.
                    holder.badgeView.setText(String.valueOf(item.getActions()
                            .size()));
                } else {
                    // Social rows hide the label and the badge.
                    holder.libelleView.setVisibility(View.GONE);
                    holder.badgeView.setVisibility(View.GONE);
                }
            }
            
            return convertView;
        }
        
        private void clear() {
            items.clear();
        }
        
        /**
         * Needs a non-null list, because addAll throws on null. notifyDataSetChanged makes the
         * ListView redraw with the new count.
         */
        public void replaceItems(List<Transmission> transmissions) {
            // Replace the existing items with the given set.
            clear();
            items.addAll(transmissions);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Holds a row's child views so that getView does not repeat findViewById calls on reused rows.
     */
    public static final class ViewHolder {
        TextView       libelleView;
        TextView       badgeView;
        LinearLayout   dstdContainer;
        TextView       infosView;
        TextView       texteView;
    }
    
    /**
     * Dialog that creates, edits or deletes one transmission. Its state comes from the arguments
     * set by one of the two newInstance methods, and a transmission argument switches it to edit
     * mode. Regular transmissions take a cible from the spinner and optional standard elements
     * from checkable rows. Social ones hide both. After a save or delete it calls the target
     * fragment's onActivityResult with RESULT_OK.
     */
    public static final class CibleDialog extends DialogFragment
            implements AdapterView.OnItemSelectedListener {
        private View                  dialogView;
        private Spinner               cibleSpinner;
        private Utilisateur           user;
        private Service               service;
        private Cible                 cible;
        private Transmission          transmission;
        private Patient               patient;
        private Donnee                donnee;
        
        private TransmissionDto       transmissionDto;
        private DonneeDto             donneeDto;
        
        private TextView              standardTitle;
        private EditText              texteField;
        
        /**
         * The last spinner position seen. It separates a real cible change from the first
         * selection callback, which repeats the position set during setup and must keep the
         * standards loaded for an edit.
         */
        private int                   selectedPosition;
        
        private StandardAdapter       standardAdapter;
        
        /**
         * True only when a transmission argument was given. It decides the title, insert versus
         * update, and whether the delete button appears.
         */
        private boolean               editing = false;
        private boolean               sociale;
        
        private LinearLayout          standardContainer;
        /**
         * The standard elements currently checked. The list is cleared when a different cible is
         * chosen and when a new social transmission is saved.
         */
        private final List<DonneeStandard>  selectedStandards = new ArrayList<DonneeStandard>();
        private TextView cibleListTitle;
        
        /**
         * Create mode: no transmission is stored in the arguments.
         */
        public static CibleDialog newInstance(Utilisateur u, Patient p,
                Service service, boolean social) {
            CibleDialog frag = new CibleDialog();
            Bundle args = new Bundle();
            args.putParcelable("utilisateur", u);
            args.putParcelable("patient", p);
            args.putParcelable("service", service);
            args.putBoolean("sociale", social);
            frag.setArguments(args);
            
            return frag;
        }
        
        /**
         * Edit mode: the transmission is stored in the arguments as a parcelable.
         */
        public static CibleDialog newInstance(Utilisateur u, Patient p,
                Service service, Transmission t, boolean social) {
            CibleDialog frag = new CibleDialog();
            Bundle args = new Bundle();
            args.putParcelable("utilisateur", u);
            args.putParcelable("patient", p);
            args.putParcelable("service", service);
            args.putParcelable("transmission", t);
            args.putBoolean("sociale", social);
            frag.setArguments(args);
            
            return frag;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            Builder builder;
            
            // The fields are rebuilt from the arguments each time the dialog is created.
            if (getArguments() != null) {
                user = getArguments().getParcelable("utilisateur");
                patient = getArguments().getParcelable("patient");
                service = getArguments().getParcelable("service");
                donnee = getArguments().getParcelable("donnee");
                transmission = getArguments().getParcelable("transmission");
                
                if (transmission != null) {
                    editing = true;
                }
                
                sociale = getArguments().getBoolean("sociale", false);
            }
            
            int dialogTitle = editing ? R.string.dialog_cible_title_edit
                    : R.string.dialog_cible_title;
            builder = new Builder(getActivity());
            // Set dialog title.
            builder.setTitle(getResources().getString(dialogTitle));
            
            dialogView = getActivity().getLayoutInflater().inflate(
                    R.layout.dialog_cible, null);
            standardContainer = (LinearLayout) dialogView
                    .findViewById(R.id.dialog_cible_container_dstd);
            cibleSpinner = (Spinner) dialogView
                    .findViewById(R.id.dialog_cible_spinner_cible);
            cibleListTitle = (TextView) dialogView
                    .findViewById(R.id.dialog_cible_list_title);
            standardTitle = (TextView) dialogView
                    .findViewById(R.id.dialog_transmission_elements_std_title);
            // The title's placeholder is filled with the fixed word Donnée.
            standardTitle.setText(getResources().getString(
                    R.string.dialog_transmission_elements_std_title, "Donnée"));
            texteField = (EditText) dialogView
                    .findViewById(R.id.dialog_transmission_edit_texte);
            
            // A social dialog hides the cible spinner, its title and the standard elements.
            if (sociale) {
                cibleListTitle.setVisibility(View.GONE);
                standardContainer.setVisibility(View.GONE);
                cibleSpinner.setVisibility(View.GONE);
                standardTitle.setVisibility(View.GONE);
            } else {
                cibleListTitle.setVisibility(View.VISIBLE);
                standardContainer.setVisibility(View.VISIBLE);
                cibleSpinner.setVisibility(View.VISIBLE);
                standardTitle.setVisibility(View.VISIBLE);
            }
            
            // Edit mode takes the first donnee and copies its text into the field. Unless both the
            // dialog and the transmission are social, it also copies the donnee's standard
            // elements and the transmission's cible, so the spinner and check marks start on the
            // stored values.
            if (editing && transmission != null) {
                donnee = transmission.getDonnees().get(0);
                texteField.setText(donnee.getTexte());
                
                if (!sociale || !transmission.isSociale()) {
                    if (donnee.getDonneesStd() != null
                            && donnee.getDonneesStd().size() > 0) {
                        for (DonneeStandard ds : donnee.getDonneesStd()) {
                            selectedStandards.add(ds);
                        }
                    }
                    cible = transmission.getCible();
                }
            }
            
            builder.setView(dialogView);
            
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        // New transmissions and donnees get ids one below the value getLastId
                        // returns, so locally created items have negative ids, which the
                        // long-click handler requires for editing. For example, a last id of -3
                        // gives -4.
                        public void onClick(DialogInterface dialog, int id) {
                            boolean errorFound = false;
                            
                            if (!editing) {
                                transmission = new Transmission();
                                transmission.setId(nextTransmissionId());
                                transmission.setMaladeId(patient.getId());
                                transmission.setServiceId(service.getId());                              
                                if (sociale) {
                                    transmission.setSociale(true);
                                    // New social transmissions carry no standard elements.
                                    selectedStandards.clear();
                                } else {
                                    transmission.setSociale(false);
                                }                               
                                donnee = new Donnee(nextDonneeId(),
                                        transmission.getId(), user, GregorianCalendar
                                        .getInstance().getTime(),
                                        selectedStandards, texteField.getText()
                                        .toString());
                            } else {
                                // Editing empties the donnee list before the edited donnee is
                                // added back below, so the transmission ends with that single
                                // donnee.
                                transmission
                                        .setDonnees(new ArrayList<Donnee>());
                                
                                if (!sociale) {
                                    donnee.setDonneesStd(selectedStandards);
                                }
                                
                                donnee.setTexte(texteField.getText().toString());
                            }
                            
                            // Regular transmissions require cible, set from the spinner or the
                            // edited transmission. Social ones store -1 as the cible id.
                            if (!sociale) {
                                transmission.setCible(cible);
                                transmission.setCibleId(cible.getId());
                            } else {
                                transmission.setCibleId(-1);
                            }
                            
                            // The date is set to the current time in yyyy-MM-dd HH:mm:ss form on
                            // both create and edit.
                            transmission.setDate(DateUtils.formatDate(
                                    GregorianCalendar.getInstance().getTime(),
                                    "yyyy-MM-dd HH:mm:ss"));
                            
                            transmission.addDonnee(donnee);
                            transmission.setFlag(true);
                            
                            if (donnee != null) {
                                TransmissionDto dto = new TransmissionDto(getActivity()
                                        .getApplicationContext());
                                dto.open();
                                
                                try {
                                    if (!editing) {
                                        dto.insert(transmission);
                                    } else {
                                        dto.update(transmission);
                                    }
                                } catch (Exception e) {
                                    errorFound = true;
                                    
                                    ACRA.getErrorReporter()
                                            .handleException(e);
                                } finally {
                                    dto.close();
                                }
                                
                                // The patient is changed only when the database write succeeded,
                                // which keeps memory and storage in step.
                                if (!errorFound) {
                                    if (!editing) {
                                        patient.addTransmission(transmission);
                                    } else {
                                        patient.updateTransmission(transmission);
                                    }
                                } else {
                                    Toast.makeText(
                                            getActivity(),
                                            getString(R.string.error_insert_new_transmission),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(
                                        getActivity(),
                                        getString(R.string.error_insert_new_transmission),
                                        Toast.LENGTH_SHORT).show();
                            }
                            
                            // The target is notified after success and failure alike, so the list
                            // is always redrawn.
                            getTargetFragment().onActivityResult(getTargetRequestCode(),
                                    Activity.RESULT_OK, null);
                        }
                    });
            
            // Delete is offered only in edit mode, which guarantees that transmission is set.
            if (editing) {
                builder.setNeutralButton(R.string.btn_supprimer,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                boolean errorFound = false;
                                
                                TransmissionDto dto = new TransmissionDto(getActivity()
                                        .getApplicationContext());
                                dto.open();
                                
                                try {
                                    dto.delete(transmission);
                                } catch (Exception e) {
                                    errorFound = true;
                                    
                                    ACRA.getErrorReporter().handleException(e);
                                } finally {
                                    dto.close();
                                }
                                
                                if (!errorFound) {
                                    // The patient is changed only after the row was deleted from
                                    // the database.
                                    patient.deleteTransmission(transmission);
                                } else {
                                    Toast.makeText(
                                            getActivity(),
                                            getString(R.string.error_deleting_transmission),
                                            Toast.LENGTH_SHORT).show();
                                }
                                
                                getTargetFragment().onActivityResult(getTargetRequestCode(),
                                        Activity.RESULT_OK, null);
                            }
                        });
            }
            
            builder.setNegativeButton(android.R.string.cancel, null);
            Dialog dialog = builder.create();
            
            // Keeps the soft keyboard hidden when the dialog opens.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            
            return dialog;
        }
        
        /**
         * Runs after onCreateDialog, so the views and any cible taken from an edited transmission
         * already exist. For regular transmissions it fills the spinner from the database, selects
         * the edited cible (position 0 by default), and attaches the selection listener.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            if (!sociale) {
                CibleAdapter adapter = new CibleAdapter(
                        getActivity(),
                        loadCibles());
                cibleSpinner.setAdapter(adapter);
                
                if (cible != null) {
                    int position = 0;
                    // The loop checks whether the cible is present using equals, and indexOf then
                    // gives its position. If it is not found, position stays 0.
                    for (Cible item : adapter.cibles) {
                        if (item.equals(cible)) {
                            position = adapter.cibles.indexOf(cible);
                            break;
                        }
                    }
                    cibleSpinner.setSelection(position);
                }
                
                // Recorded before the listener is attached, so the callback for this same position
                // does not clear the standards loaded for an edit.
                selectedPosition = cibleSpinner.getSelectedItemPosition();
                cibleSpinner.setOnItemSelectedListener(this);
            }
            
            // Focus is put on the list title rather than on the text field.
            TextView tv = (TextView) dialogView
                    .findViewById(R.id.dialog_cible_list_title);
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
            tv.requestFocus();
        }
        
        /**
         * Reads the chosen Cible from the tag that CibleAdapter.getView put on the row's text
         * view, then rebuilds the checkable standard elements for that cible. A different position
         * clears the checked standards. The same position keeps them, and StandardAdapter then
         * shows them checked.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            cible = (Cible) tv.getTag();
            List<DonneeStandard> standards = cible.getDonneesStd();

            if (selectedPosition != position) {
                selectedStandards.clear();
            }
            
            selectedPosition = position;
            
            standardTitle.setVisibility(View.VISIBLE);
            standardContainer.setVisibility(View.VISIBLE);
            standardContainer.removeAllViews();
            
            // A cible without standard elements hides the title and the container again.
            if (standards.size() > 0) {
                standardAdapter = new StandardAdapter(getActivity(), standards);
                
                for (int i = 0; i < standardAdapter.getCount(); i++) {
                    // Each row is built fresh with no parent and gets a listener that holds its
                    // index into standardAdapter.
                    View v = standardAdapter.getView(i, null, null);
                    v.setOnClickListener(new StandardClickListener(i));
                    standardContainer.addView(v);
                }
            } else {
                standardTitle.setVisibility(View.GONE);
                standardContainer.setVisibility(View.GONE);
            }
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
        
        /**
         * Toggles the check mark of one standard element and keeps selectedStandards in step with
         * it, adding or removing the element at most once.
         */
        final class StandardClickListener implements View.OnClickListener {
            private int position;
            
            public StandardClickListener(int position) {
                this.position = position;
            }
            
            @Override
            public void onClick(View v) {
                // The element is taken from the current standardAdapter by the stored index, so
                // the listener fits only the rows built for the current cible.
                DonneeStandard ds = standardAdapter.getStandard(position);
                CheckedTextView tv = (CheckedTextView) v
                        .findViewById(android.R.id.text1);
                
                if (tv.isChecked()) {
                    tv.setSelected(false);
                    tv.setChecked(false);
                    
                    if (selectedStandards.contains(ds)) {
                        selectedStandards.remove(ds);
                    }
                } else {
                    tv.setSelected(true);
                    tv.setChecked(true);
                    
                    if (!selectedStandards.contains(ds)) {
                        selectedStandards.add(ds);
                    }
                }
            }
        }
        
        /**
         * Feeds the cible spinner. Each row's text view carries its Cible as a tag, which
         * onItemSelected reads back.
         */
        final class CibleAdapter extends BaseAdapter implements SpinnerAdapter {
            private Context context;
            List<Cible> cibles;
            
            public CibleAdapter(Context context, List<Cible> cibles) {
                this.context = context;
                this.cibles = cibles;
            }
            
            // retourne la cible à la position donnée
            @Override
            public Object getItem(int p) {
                return getCible(p);
            }
            
            // retourne le nombre de cibles à afficher dans le spinner (et la
            // listview)
            @Override
            public int getCount() {
                return cibles.size();
            }
            
            // retourne l'identifiant de la cible à la position donnée.
            @Override
            public long getItemId(int p) {
                // The item id is the cible's own id, not its position.
                return getCible(p).getId();
            }
            
            // la méthode la plus importante. Etant donné une cible, cette
            // méthode
            // définit la manière d'afficher la cible. Cette méthode est
            // appelée automatiquement pour chaque cible lors de la création du
            // spinner.
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(
                            android.R.layout.simple_list_item_1, null);
                }
                
                TextView cibleView = (TextView) view
                        .findViewById(android.R.id.text1);
                Cible cible = getCible(position); // On obtient d'abord la
                // cible à afficher.
                cibleView.setText(cible.getLibelle()); // Puis on associe le nom
                // de la cible au textview.
                cibleView.setTag(cible);
                
                return view;
            }
            
            private Cible getCible(int position) {
                return cibles.get(position);
            }
            
            /**
             * BaseAdapter's drop-down view comes from getView, so drop-down rows also carry the
             * Cible tag.
             */
            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                return super.getDropDownView(position, view, parent);
            }
            
        }
        
        /**
         * Builds checkable rows for one cible's standard elements. A row starts checked when its
         * element is already in selectedStandards, as when editing.
         */
        final class StandardAdapter extends BaseAdapter {
            private Context context;
            private List<DonneeStandard> standards;
            
            public StandardAdapter(Context context, List<DonneeStandard> standards) {
                this.context = context;
                this.standards = standards;
            }
            
            @Override
            public Object getItem(int p) {
                return getStandard(p);
            }
            
            public DonneeStandard getStandard(int position) {
                return standards.get(position);
            }
            
            @Override
            public int getCount() {
                return standards.size();
            }
            
            @Override
            public long getItemId(int p) {
                return getStandard(p).getId();
            }
            
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(
                            R.layout.list_item_element_standard, parent,
                            false);
                }
                
                DonneeStandard ds = getStandard(position);
                CheckedTextView tv = (CheckedTextView) view
                        .findViewById(android.R.id.text1);
                tv.setText(StringUtils.capitalize(ds.getLibelle()));
                tv.setTag(ds);
                
                // Only sets the check mark and never clears it, since onItemSelected always passes
                // a null view and each row is new.
                if (selectedStandards.size() > 0
                        && selectedStandards.contains(ds)) {
                    tv.setChecked(true);
                }
                
                return view;
            }
            
        }
        
        /**
         * Returns one below the value getLastId returns. If the query throws, lastId stays 0 and
         * the result is -1.
         */
        private int nextTransmissionId() {
            transmissionDto = new TransmissionDto(getActivity()
                    .getApplicationContext());
            transmissionDto.open();
            
            int lastId = 0;
            
            try {
                lastId = transmissionDto.getLastId();
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
            } finally {
                transmissionDto.close();
            }
            
            return lastId - 1;
        }
        
        /**
         * Follows the same rule for donnee ids: a last id of -7 gives -8, and a failed query gives
         * -1.
         */
        private int nextDonneeId() {
            donneeDto = new DonneeDto(getActivity()
                    .getApplicationContext());
            donneeDto.open();
            
            int lastId = 0;
            
            try {
                lastId = donneeDto.getLastId();
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
            } finally {
                donneeDto.close();
            }
            
            return lastId - 1;
        }
        
        /**
         * Returns an empty list when the query throws an SQLException, which leaves the spinner
         * without entries.
         */
        private List<Cible> loadCibles() {
            List<Cible> cibles = new ArrayList<Cible>();
            CibleDto ds = new CibleDto(getActivity());
            ds.open();
            
            try {
                cibles = ds.getList();
            } catch (SQLException sqle) {
                ACRA.getErrorReporter().handleException(sqle);
            } finally {
                ds.close();
            }
            
            return cibles;
        }
    }
    
}
