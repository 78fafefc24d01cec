/*
 * Lets the user add one consumable line to an order, or edit or delete an existing line, and hands
 * the result back to a target fragment. A factory method stores the order, the item and the flags
 * in the fragment arguments, and onCreate reads them back into fields. onCreateDialog inflates the
 * view and wires the buttons, and onActivityCreated then binds the widgets, fills them in edit
 * mode and sets up the consumable autocomplete and the packaging spinner. The OK button copies the
 * widget values into the item and delivers it through the target's onActivityResult. Both OK and
 * delete call getTargetFragment(), so the caller must set a target fragment before the dialog is
 * shown.
 */
package com.teltator.mobisoins.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Commande;
import com.teltator.mobisoins.entities.Conditionnement;
import com.teltator.mobisoins.entities.Consommable;
import com.teltator.mobisoins.entities.ItemCommande;
import com.teltator.mobisoins.entities.datasources.ConditionnementDto;
import com.teltator.mobisoins.entities.datasources.ConsommableDto;
import com.teltator.mobisoins.entities.datasources.ItemCommandeDto;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;

/**
 * Represents a dialog for creating or updating consumable asked in an
 * order.
 * <p/>
 * Use the {@link #newInstanceWithLastId} factory method to create a new
 * dialog. To update an existing item use {@link #newInstanceWithItem}.
 */
public final class CommandeItemDialog extends DialogFragment
{
    /**
     * Used by nextItemId to pick the id of a new line; 0 means the last id is read from the
     * database instead.
     */
    private int       lastItemId           = 0;
    /**
     * True only when an existing item came in the arguments. It selects the title, adds the delete
     * button and turns on the packaging setup at start.
     */
    private boolean   editing              = false;
    /**
     * Forwarded to loadConsommables to choose which consumable list the search offers.
     */
    private boolean   commandeSoignant     = false;
    /**
     * Inflated in onCreateDialog, and every widget field is looked up from it in
     * onActivityCreated, so that lookup relies on onCreateDialog having run first.
     */
    private View      dialogView;
    private EditText  quantiteField;
    private EditText  commentaireField;
    private ItemCommande itemCommande;
    private Commande  commande;
    /**
     * Set by a tap in the autocomplete list, or loaded from the database in edit mode. isItemValid
     * copies values into the item only when this is non-null.
     */
    private Consommable selectedConsommable;
    private AutoCompleteTextView consommableSearch;
    private Spinner              conditionnementSpinner;
    private TextView             conditionnementLabel;
    /**
     * Its wsMinorVersion decides whether packaging is shown and saved; the threshold throughout is
     * 79.
     */
    private TeltatorApplication    application;

    /**
     * The item is stored only when non-null, so in add mode getParcelable later returns null and
     * editing stays false.
     */
    private static CommandeItemDialog newInstance(Commande commande, int lastItemId, ItemCommande itemCommande, boolean commandeSoignant)
    {
        CommandeItemDialog dialog = new CommandeItemDialog();
        Bundle args = new Bundle();
        args.putParcelable("commande", commande);
        args.putInt("lastItemId", lastItemId);
        if (itemCommande != null) {
            args.putParcelable("itemCommande", itemCommande);
        }
        args.putBoolean("commandeSoignant", commandeSoignant);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Create a new instance of the dialog to update an existing
     * consumable for an order.
     */
    public static CommandeItemDialog newInstanceWithItem(Commande commande, ItemCommande itemCommande, boolean commandeSoignant)
    {
        // lastItemId is passed as 0 because edit mode keeps the item's own id and never calls
        // nextItemId.
        return newInstance(commande, 0, itemCommande, commandeSoignant);
    }

    /**
     * Create a new instance of the dialog to add a new consumable for
     * an order.
     */
    public static CommandeItemDialog newInstanceWithLastId(Commande commande, int lastItemId, boolean commandeSoignant)
    {
        // Passing 0 here makes nextItemId query the database for the last id.
        return newInstance(commande, lastItemId, null, commandeSoignant);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fetched here so it is ready before onActivityCreated and the click handlers read
        // wsMinorVersion.
        application = TeltatorApplication.getInstance(getActivity().getApplicationContext());

        Bundle arguments = this.getArguments();
        if (arguments != null) {
            commande = arguments.getParcelable("commande");
            lastItemId = arguments.getInt("lastItemId");
            itemCommande = arguments.getParcelable("itemCommande");
            commandeSoignant = arguments.getBoolean("commandeSoignant", false);
        }
        editing = (itemCommande != null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(editing ? R.string.commande_update_item : R.string.commande_add_btn_add_item);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_consommable, null);
        builder.setView(dialogView);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            // On success the filled item goes back under the "item" extra with RESULT_OK. When
            // isValid fails, only a toast is shown and no result is delivered.
            public void onClick(DialogInterface dialog, int id)
            {
                if (isItemValid()) {
                    Intent intent = new Intent();
                    intent.putExtra("item", itemCommande);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
                else {
                    Toast.makeText(getActivity(), R.string.dialog_consommable_invalid_item, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A null listener just closes the dialog, and nothing is sent to the target.
        builder.setNegativeButton(android.R.string.cancel, null);

        if (editing) {
            builder.setNeutralButton(R.string.btn_supprimer, new DialogInterface.OnClickListener()
            {
                // Deletion sends the item as it was loaded, flagged with "suppression", without
                // running isItemValid.
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent();
                    intent.putExtra("item", itemCommande);
                    intent.putExtra("suppression", true);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        quantiteField = (EditText) dialogView.findViewById(R.id.commande_add_item_quantite);
        commentaireField = (EditText) dialogView.findViewById(R.id.commande_add_item_commentaire);
        consommableSearch = (AutoCompleteTextView) dialogView.findViewById(R.id.commande_search_consommable);
        conditionnementSpinner = (Spinner) dialogView.findViewById(R.id.spinner_consommable_conditionnement);
        conditionnementLabel = (TextView) dialogView.findViewById(R.id.label_consommable_conditionnement);

        // Add mode builds a blank item with a new id. Edit mode shows the existing values and
        // locks the consumable field.
        if (itemCommande == null) {
            createNewItem();
        }
        else {
            // Returns null when the id is not found or the query fails; the stored label is then
            // shown instead.
            selectedConsommable = loadConsommable(itemCommande.getConsommableId());
            if (selectedConsommable != null) {
                consommableSearch.setText(selectedConsommable.getLibelle().toLowerCase(AppConfig.locale));
            }
            else {
                consommableSearch.setText(itemCommande.getLibelle());
            }
            // on empêche la modification de l'article de l'item de la commande
            consommableSearch.setEnabled(false);
            quantiteField.setText(String.valueOf(itemCommande.getQuantite()));
            commentaireField.setText(itemCommande.getCommentaire());
        }
        // Packaging is shown only in edit mode when application.wsMinorVersion is at least 79. In add
        // mode it appears once a consumable is picked.
        if ((application.wsMinorVersion >= 79) && editing) {
            setConditionnementVisibility(View.VISIBLE);
            if (selectedConsommable != null) {
                // The list always holds at least the default packaging, because
                // loadConditionnements appends it.
                List<Conditionnement> conditionnements = loadConditionnements(selectedConsommable.getId());
                ConditionnementSpinnerAdapter spinnerAdapter = new ConditionnementSpinnerAdapter(getContext(), conditionnements);
                conditionnementSpinner.setAdapter(spinnerAdapter);
                Conditionnement conditionnement = null;
                // Looks for the packaging saved on the item. If no entry has that id, for example
                // when the saved id is 0 and no entry has id 0, the spinner falls back to position
                // 0.
                for (Conditionnement c : spinnerAdapter.conditionnements) {
                    if (c.getId() == itemCommande.getConditionnementId()) {
                        conditionnement = c;
                        break;
                    }
                }
                conditionnementSpinner.setSelection((conditionnement != null) ? spinnerAdapter.conditionnements.indexOf(conditionnement) : 0);
                // The spinner is enabled only when there are at least two entries, meaning a real
                // packaging exists besides the default. With one entry the choice is fixed.
                conditionnementSpinner.setEnabled((conditionnements != null) && (conditionnements.size() > 1));
            }
            else {
                // Without a known consumable no packaging list can be loaded, so the spinner is
                // hidden.
                conditionnementSpinner.setEnabled(false);
                setConditionnementVisibility(View.GONE);
            }
        }
        else {
            setConditionnementVisibility(View.GONE);
        }

        // The suggestions come from the consumables of the order's service, chosen with
        // commandeSoignant.
        ConsommableSearchAdapter adapter = new ConsommableSearchAdapter(getActivity(), loadConsommables(commandeSoignant));
        consommableSearch.setAdapter(adapter);
        consommableSearch.setThreshold(0);
        consommableSearch.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> av, View view, int position, long id)
            {
                // The row's tag, set in ConsommableSearchAdapter.getView, holds the Consommable.
                // Reading the tag avoids mapping the click position back through the filtered
                // list.
                selectedConsommable = (Consommable) view.getTag();
                if (application.wsMinorVersion >= 79) {
                    setConditionnementVisibility(View.VISIBLE);
                    List<Conditionnement> conditionnements = loadConditionnements(selectedConsommable.getId());
                    ConditionnementSpinnerAdapter spinnerAdapter = new ConditionnementSpinnerAdapter(getContext(), conditionnements);
                    conditionnementSpinner.setAdapter(spinnerAdapter);
                    // Each new pick resets the spinner to its first entry, because the list
                    // belongs to the newly picked consumable.
                    conditionnementSpinner.setSelection(0);
                    conditionnementSpinner.setEnabled((conditionnements != null) && (conditionnements.size() > 1));
                }
                else {
                    setConditionnementVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The label and the spinner always change visibility together.
     */
    private void setConditionnementVisibility(int visibility)
    {
        conditionnementLabel.setVisibility(visibility);
        conditionnementSpinner.setVisibility(visibility);
    }

    /**
     * Any exception from the query is swallowed and leaves the list empty. The default packaging
     * is appended either way and the list is sorted with Conditionnement's own ordering. For
     * example, two stored packagings give three entries.
     */
    private List<Conditionnement> loadConditionnements(int consommableId)
    {
        List<Conditionnement> conditionnements = new ArrayList<Conditionnement>();
        ConditionnementDto dto = new ConditionnementDto(getActivity());
        dto.open();
        try {
            conditionnements = dto.getList(consommableId);
        }
        catch (Exception e) {
        }
        finally {
            dto.close();
        }
        // insertion du conditionnement par défaut et tri des conditionnements
        conditionnements.add(Conditionnement.getDefaultConditionnement());
        Collections.sort(conditionnements);

        return conditionnements;
    }

    /**
     * The DTO is closed in finally even when get returns. A SQLException yields null.
     */
    private Consommable loadConsommable(int id)
    {
        ConsommableDto dto = new ConsommableDto(getActivity());
        dto.open();
        try {
            return dto.get(id);
        }
        catch (SQLException e) {
        }
        finally {
            dto.close();
        }
        return null;
    }

    /**
     * Returns null when there is no order, and an empty list when the query throws SQLException.
     */
    private List<Consommable> loadConsommables(boolean soignant)
    {
        if (commande == null) {
            return null;
        }
        ConsommableDto dto = new ConsommableDto(getActivity());
        dto.open();
        try {
            return dto.getList(commande.getServiceId(), soignant);
        }
        catch (SQLException e) {
            return new ArrayList<Consommable>();
        }
        finally {
            dto.close();
        }
    }

    /**
     * With a stored lastItemId the value is decremented and kept, so repeated calls give -4, then
     * -5 when starting from -3. With 0, the database's last id minus one is returned each time and
     * the field is not updated; a failed query is reported through ACRA and yields -1.
     */
    private int nextItemId()
    {
        if (lastItemId == 0) {
            ItemCommandeDto dto = new ItemCommandeDto(getActivity().getApplicationContext());
            dto.open();
            int lastId = 0;
            try {
                lastId = dto.getLastId();
            }
            catch (SQLException exception) {
                ACRA.getErrorReporter().handleException(exception);
            }
            finally {
                dto.close();
            }
            return lastId - 1;
        }
        return --lastItemId;
    }

    /**
     * Requires a non-null commande, because the order id is copied into the new item.
     */
    private void createNewItem()
    {
        itemCommande = new ItemCommande();
        itemCommande.setId(nextItemId());
        itemCommande.setCommandeId(commande.getId());
        itemCommande.setLibelle(null);
        itemCommande.setConsommableId(0);
        itemCommande.setQuantite(0);
        itemCommande.setCommentaire(null);
    }

    /**
     * Copies the widget values into the item, then lets ItemCommande.isValid decide. When no
     * consumable is selected, nothing is copied and the item is judged as it stands.
     */
    private boolean isItemValid()
    {
        if (itemCommande == null) {
            createNewItem();
        }
        if (selectedConsommable != null) {
            itemCommande.setLibelle(selectedConsommable.getLibelle());
            itemCommande.setConsommableId(selectedConsommable.getId());
            // An empty quantity field counts as 1: "" gives 1 and "12" gives 12.
            int quantite = StringUtils.isEmpty(quantiteField.getText().toString()) ? 1 : Integer.parseInt(quantiteField
                    .getText().toString());
            itemCommande.setQuantite(quantite);
            itemCommande.setCommentaire(commentaireField.getText().toString());

            if (application.wsMinorVersion >= 79) {
                Conditionnement conditionnement = (Conditionnement) conditionnementSpinner.getSelectedItem();
                // A packaging is saved only if its id is above 1 and it belongs to the selected
                // consumable. Otherwise 0 is stored, for example when the entry's id is 1 or the
                // spinner still lists another consumable's packagings.
                if ((conditionnement != null) && (conditionnement.getId() > 1)
                        && (selectedConsommable.getId() == conditionnement.getConsommableId())) {
                    itemCommande.setConditionnementId(conditionnement.getId());
                }
                else {
                    itemCommande.setConditionnementId(0);
                }
            }
        }
        return itemCommande.isValid();
    }

    /**
     * Builds the autocomplete suggestions. The ArrayAdapter gets no backing list; count, items and
     * ids come from filteredConsommables, and the filter narrows allConsommables into it.
     */
    final class ConsommableSearchAdapter extends ArrayAdapter implements Filterable
    {
        private List<Consommable> allConsommables      = new ArrayList<Consommable>();
        private List<Consommable> filteredConsommables = new ArrayList<Consommable>();
        private Context           context;

        ConsommableSearchAdapter(Context context, List<Consommable> consommables)
        {
            super(context, 0);
            this.context = context;
            // initialisation de la liste des consommables
            this.allConsommables = consommables;
            // Both fields start as the same list; filtering only replaces filteredConsommables.
            this.filteredConsommables = consommables;
        }

        public int getCount()
        {
            return filteredConsommables.size();
        }

        public Object getItem(int position)
        {
            return getConsommable(position);
        }

        private Consommable getConsommable(int position)
        {
            return filteredConsommables.get(position);
        }

        public long getItemId(int position)
        {
            Consommable consommable = getConsommable(position);
            return ((consommable != null) ? consommable.getId() : 0);
        }

        /**
         * Rows show the label in lower case, and each row's tag holds its Consommable for the
         * click listener.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

            Consommable consommable = getConsommable(position);
            if (consommable != null) {
                textView.setText(consommable.getLibelle().toLowerCase(AppConfig.locale));
                textView.setTag(consommable);
            }
            else {
                textView.setText(R.string.unknown);
            }

            // On a press the soft keyboard is hidden. Returning false leaves the event unconsumed,
            // so the list still handles the tap as a click.
            convertView.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // une sélection à été faîte => on cache le clavier
                        InputMethodManager imm = (InputMethodManager) CommandeItemDialog.this.getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(consommableSearch.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    }
                    return false;
                }
            });

            return convertView;
        }

        @Override
        public Filter getFilter()
        {
            return new Filter()
            {
                // Filter runs this on a worker thread. Matching is a case-insensitive prefix test
                // on the label or a non-empty reference, so "COM" matches a label "compresse" or a
                // reference "COM12". An empty constraint restores the full list.
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    FilterResults filterResults = new FilterResults();
                    if ((constraint == null) || (constraint.length() == 0)) {
                        filterResults.values = allConsommables;
                        filterResults.count = allConsommables.size();
                    }
                    else {
                        List<Consommable> filtered = new ArrayList<Consommable>();
                        for (Consommable c : allConsommables) {
                            if (c.getLibelle().toUpperCase().startsWith(constraint.toString().toUpperCase())
                                    || (!TextUtils.isEmpty(c.getReference()) && c.getReference().toUpperCase().startsWith(
                                            constraint.toString().toUpperCase()))) {
                                filtered.add(c);
                            }
                        }
                        filterResults.values = filtered;
                        filterResults.count = filtered.size();
                    }
                    return filterResults;
                }

                protected void publishResults(CharSequence contraint, FilterResults results)
                {
                    // When nothing matches, the previous filteredConsommables is kept and only
                    // invalidated; otherwise the matches replace it.
                    if (results.count == 0) {
                        notifyDataSetInvalidated();
                    }
                    else {
                        filteredConsommables = (List<Consommable>) results.values;
                        notifyDataSetChanged();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue)
                {
                    // The field receives the label in its stored case, while the rows show it
                    // lower-cased.
                    return ((Consommable) resultValue).getLibelle();
                }
            };
        }
    }

    /**
     * Lists one consumable's packagings for the spinner. It keeps its own list, filled by
     * replaceItems, and onActivityCreated reads that package-visible list to find the selected
     * index.
     */
    final class ConditionnementSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
    {
        List<Conditionnement> conditionnements = new ArrayList<Conditionnement>();
        private Context       context;

        ConditionnementSpinnerAdapter(Context context, List<Conditionnement> conditionnements)
        {
            this.context = context;
            this.replaceItems(conditionnements);
        }

        public int getCount()
        {
            return conditionnements.size();
        }

        public Object getItem(int position)
        {
            return getConditionnement(position);
        }

        private Conditionnement getConditionnement(int position)
        {
            return conditionnements.get(position);
        }

        public long getItemId(int position)
        {
            return getConditionnement(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.support_simple_spinner_dropdown_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            Conditionnement conditionnement = getConditionnement(position);
            // Each entry shows its label and its unit count, so a label "Box" with quantity 10
            // shows as "Box (x10)".
            textView.setText(String.format("%s (x%d)", conditionnement.getLibelle(), conditionnement.getQuantite()));
            textView.setTag(conditionnement);

            return convertView;
        }

        /**
         * Copies the entries into the adapter's own list after clearing it. A null or empty input
         * leaves the adapter empty.
         */
        private void replaceItems(List<Conditionnement> items)
        {
            conditionnements.clear();
            if (items != null && items.size() > 0) {
                for (Conditionnement conditionnement : items) {
                    conditionnements.add(conditionnement);
                }
            }
        }
    }
}
