/*
 * Shows a dialog for choosing an order template before creating an order for a patient. onCreate
 * reads the templates, parent fragment, patient, service and user from the arguments.
 * onCreateDialog inflates dialogView, and onActivityCreated later searches it for its widgets, so
 * these three must run in that order. The spinner lists the templates sorted by numero after a
 * placeholder entry, and selecting a real template fills a preview with its header, urgency flag,
 * item lines and comment. Apply replaces the parent's commandes_container with a CommandeFragment
 * built from the chosen template, or an empty one for the placeholder.
 */
package com.teltator.mobisoins.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Commande;
import com.teltator.mobisoins.entities.Conditionnement;
import com.teltator.mobisoins.entities.ItemCommande;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.ConditionnementDto;
import com.teltator.mobisoins.fragments.CommandeFragment;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CommandeModeleDialog extends android.support.v4.app.DialogFragment {
    private Patient patient;
    private BaseFragment parentFragment;
    private Utilisateur utilisateur;
    private List<Commande> modeles;
    private TeltatorApplication application;
    private Spinner modeleSpinner;
    private LinearLayout modeleContainer;
    private TextView commandeHeader;
    private TextView commandeState;
    private TextView commandeComment;
    private LinearLayout itemsContainer;
    private ImageView commandeDivider;
    private Service service;
    private View dialogView;

    /**
     * Packs everything into the arguments Bundle so onCreate can read it back. The parent fragment
     * is stored with putSerializable, so the BaseFragment passed here must be serialisable; it
     * later hosts the transaction and becomes the new fragment's target.
     */
    public static CommandeModeleDialog newInstance(ArrayList<Commande> modeles,
                                            BaseFragment fragment,
                                            Patient patient,
                                            Service service,
                                            Utilisateur utilisateur){
        Bundle args = new Bundle();
        args.putParcelableArrayList("modeles", modeles);
        args.putSerializable("parentFragment", fragment);
        args.putParcelable("patient", patient);
        args.putParcelable("service", service);
        args.putParcelable("user", utilisateur);
        CommandeModeleDialog d = new CommandeModeleDialog();
        d.setArguments(args);
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // With no arguments every field stays null, and the adapter constructor in onActivityCreated then throws
        // on modeles.
        Bundle data = getArguments();
        if(data != null){
            modeles = data.getParcelableArrayList("modeles");
            parentFragment = (BaseFragment) data.getSerializable("parentFragment");
            patient = (Patient) data.getParcelable("patient");
            service = (Service) data.getParcelable("service");
            utilisateur = data.getParcelable("user");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_modeles_bon_commande_title);

        // The views looked up in onActivityCreated all come from this dialogView, so it has to exist by then.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_choix_modele_bon, null);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The placeholder entry has id -1, so selecting it, or having no selection at all,
                // falls to the else branch and opens a blank order instead of one copied from a
                // template.
                Commande selectedCdc = (Commande) modeleSpinner.getSelectedItem();
                CommandeFragment fragment  = null;
                if(selectedCdc != null && selectedCdc.getId() > 0){
                    fragment = CommandeFragment.newInstance(patient, service, utilisateur, selectedCdc);
                }
                else {
                    fragment = CommandeFragment.newInstance(patient, service, utilisateur);
                }

                // Making the parent the target, with request code 1, lets the CommandeFragment
                // report back to it.
                fragment.setTargetFragment(parentFragment, 1);
                // The new fragment replaces the content of commandes_container under the tag
                // fragToLoad and is pushed onto the back stack named commande_list, so Back
                // returns to the parent's view.
                parentFragment.getFragmentManager().beginTransaction().replace(R.id.commandes_container, fragment, "fragToLoad").addToBackStack("commande_list").commit();

            }
        });
        // A null listener means Cancel just closes the dialog with no other effect.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The application object is kept for its wsMinorVersion, which is read while listing item
        // quantities.
        application = TeltatorApplication.getInstance(getActivity().getApplicationContext());

        modeleSpinner = (Spinner) dialogView.findViewById(R.id.spinner_modeles);
        modeleContainer = (LinearLayout) dialogView.findViewById(R.id.modele_container);
        commandeHeader = (TextView) dialogView.findViewById(R.id.commande_item_header);
        itemsContainer = (LinearLayout) dialogView.findViewById(R.id.commande_item_items_container);
        commandeState = (TextView) dialogView.findViewById(R.id.commande_item_state);
        commandeDivider = (ImageView) dialogView.findViewById(R.id.commande_item_divider);
        commandeComment = (TextView) dialogView.findViewById(R.id.commande_item_comment);

        // The adapter works on a sorted copy of modeles with the placeholder at position 0, so the
        // spinner starts on the placeholder entry.
        CommandeModeleAdapter cdcAdapter = new CommandeModeleAdapter(getActivity(), modeles);
        modeleSpinner.setAdapter(cdcAdapter);
        modeleSpinner.setSelection(0);
        /*
         * Listener to load the items in the selected commande
         */
        modeleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Only a template with a positive id fills the preview; the placeholder (id -1)
                // hides the whole modeleContainer instead.
                Commande selectedCdc = (Commande) parent.getSelectedItem();
                if(selectedCdc != null && selectedCdc.getId() > 0){
                    setModeleVisible(true);
                    // The header combines the template numero with its order date, formatted
                    // without the time.
                    commandeHeader.setText(getString(R.string.modele_commande_item_header, selectedCdc.getNumero(), DateUtils.formatDateOnly(selectedCdc.getDateCommande())));
                    if(selectedCdc.isUrgent()){
                        commandeState.setVisibility(View.VISIBLE);
                    }
                    else {
                        commandeState.setVisibility(View.GONE);
                    }

                    // Clearing first stops lines from the previously selected template from piling
                    // up when the selection changes.
                    itemsContainer.removeAllViews();
                    if(selectedCdc.getItems() != null && selectedCdc.getItems().size() > 0){
                        for(ItemCommande item : selectedCdc.getItems()) {
                            int qte = item.getQuantite();
                            //si application compatible et conditionne --> afficher quantite conditionne
                            if(application.wsMinorVersion >= 79 && item.getConditionnementId() > 0){
                                Conditionnement cond = loadConditionnement(item.getConditionnementId());
                                if(cond != null)
                                    qte *= cond.getQuantite();
                            }

                            // Items with an empty libelle get no line in the preview.
                            if(!StringUtils.isEmpty(item.getLibelle())) {
                                TextView textView = new TextView(getActivity());
                                ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                textView.setLayoutParams(param);
                                // The text is set as SPANNABLE and limited to three lines with
                                // marquee ellipsizing.
                                textView.setText(ItemCommande.getDescription(getActivity(), item, qte), TextView.BufferType.SPANNABLE);
                                textView.setMaxLines(3);
                                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                itemsContainer.addView(textView);
                            }
                        }
                    }
                    // The divider and the comment are shown together, and only when the template
                    // has a non-empty description.
                    if(!StringUtils.isEmpty(selectedCdc.getDescription())){
                        commandeDivider.setVisibility(View.VISIBLE);
                        commandeComment.setVisibility(View.VISIBLE);
                        commandeComment.setText(selectedCdc.getDescription());
                    }
                    else {
                        commandeDivider.setVisibility(View.GONE);
                        commandeComment.setVisibility(View.GONE);
                    }
                    modeleContainer.invalidate();
                }
                else{
                    setModeleVisible(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setModeleVisible(boolean value){
        if (value)
            modeleContainer.setVisibility(View.VISIBLE);
        else
            modeleContainer.setVisibility(View.GONE);
    }

    /**
     * Opens a ConditionnementDto for a single lookup. Any exception from get yields null, and
     * close runs in every case, so the caller falls back to the unmultiplied quantity.
     */
    private Conditionnement loadConditionnement(int id){
        ConditionnementDto dataSource = new ConditionnementDto(getActivity());
        dataSource.open();
        try{
            return dataSource.get(id);
        }
        catch(Exception ex) {
            ex.getMessage();
            return null;
        }
        finally {
            dataSource.close();
        }
    }

    /**
     * Spinner adapter over the templates. BaseAdapter's default drop-down view reuses getView, so
     * the closed spinner and its list both show the same capitalised numero.
     */
    final class CommandeModeleAdapter extends BaseAdapter implements SpinnerAdapter {

        private List<Commande> commandes = new ArrayList<Commande>();
        private Context context;

        public CommandeModeleAdapter(Context context, List<Commande> commandes){
            this.context = context;
            // Sorting a copy leaves the caller's modeles list in its original order.
            List<Commande> cdcs = new ArrayList<Commande>(commandes);
            Collections.sort(cdcs, new Comparator<Commande>() {

                @Override
                public int compare(Commande lhs, Commande rhs) {
                    // Compares numeros ignoring case, so A3 comes before b12. Every template needs
                    // a non-null numero here.
                    return lhs.getNumero().compareToIgnoreCase(rhs.getNumero());
                }
            });
            // The placeholder is inserted after sorting, so it always sits at index 0. Its id of
            // -1 is what the dialog tests to tell it apart from a real template.
            Commande newCommande = new Commande();
            newCommande.setId(-1);
            newCommande.setNumero("Aucun");

            cdcs.add(0, newCommande);
            this.commandes = cdcs;
        }

        @Override
        public int getCount(){
            return commandes.size();
        }

        @Override
        public Object getItem(int position){
            return getCommande(position);
        }

        private Commande getCommande(int position){
            return commandes.get(position);
        }

        @Override
        public long getItemId(int position){
            // Returns the template's own id rather than its position, which gives -1 for the
            // placeholder.
            Commande o = getCommande(position);
            return o.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // Reuses the recycled row when one is given and inflates simple_list_item_1 only when
            // convertView is null.
            View view = convertView;
            if(view == null){
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView text = (TextView) view.findViewById(android.R.id.text1);

            Commande cdc = getCommande(position);
            text.setText(StringUtils.capitalize(cdc.getNumero()));
            // The row's TextView carries its Commande as a tag.
            text.setTag(cdc);
            return view;
        }
    }
}
