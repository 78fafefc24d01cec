/*
 * Drives the screen that builds or edits an order (commande) for a patient, or for the user as a
 * caregiver, with its items, urgent flag, comment and wished delivery date. The newInstance
 * factories pack the arguments, onCreate unpacks them and keeps a copy of the item list, and
 * onActivityCreated binds the widgets before initCommande prepares the order. Item dialogs report
 * back through onActivityResult with request code 1 (add) or 2 (edit or delete), and each report
 * rebuilds the item rows. Validation goes through the date check, then confirmAndSave and
 * saveCommande, which inserts or updates through CommandeDto. On save or cancel the result goes to
 * the target fragment and the fragment pops itself off the back stack, so the caller must set a
 * target fragment first.
 */
package com.teltator.mobisoins.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.dialogs.CommandeItemDialog;
import com.teltator.mobisoins.entities.Commande;
import com.teltator.mobisoins.entities.Conditionnement;
import com.teltator.mobisoins.entities.ItemCommande;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.CommandeDto;
import com.teltator.mobisoins.entities.datasources.ConditionnementDto;
import com.teltator.mobisoins.entities.datasources.ItemCommandeDto;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import hirondelle.date4j.DateTime;

import org.acra.ACRA;

/**
 * Listens for clicks on the three buttons and the date row, and onClick dispatches on the view id;
 * item rows get their own listeners in refreshItemViews.
 */
public final class CommandeFragment extends BaseFragment implements View.OnClickListener {
    private Patient patient;

    private Service service;

    private Utilisateur user;

    private Button addItemButton;

    private Button validateButton;

    private Button cancelButton;

    private TextView dateArriveeText;

    private CheckBox urgentCheckBox;

    private EditText commentEditText;

    private LinearLayout itemsContainer;

    private LinearLayout dateContainer;

    private View rootView;

    /**
     * After initCommande this is the order being worked on, either the one passed in or a new one,
     * so the click handlers read it without checking for null.
     */
    private Commande commande;

    /**
     * When true, the order is tied to the user through setSoignantId instead of to the patient
     * through setMaladeId, and the flag is passed on to every item dialog.
     */
    private boolean commandeSoignant = false;

    /**
     * True only when an existing order that is not a model was passed in; it changes the validate
     * label and the cancel message, and makes saving call update instead of insert.
     */
    private boolean editMode = false;

    /**
     * Last item id handed out; 0 means the stored last id has not been read yet (see
     * nextTempItemId). Each item the add dialog returns also overwrites it.
     */
    private int lastItemId = 0;

    /**
     * Copy of the order's item list taken in onCreate, before any add or delete, so that cancel
     * can put the original items back; empty when no order was passed.
     */
    private List<ItemCommande> items = new ArrayList<>();

    /**
     * Opened and closed around each query; created in onActivityCreated and re-created when still
     * null.
     */
    private CommandeDto commandeDto;

    /**
     * Starts a new order for the patient; this overload and the two below pass a null order and/or
     * a false caregiver flag to the full factory.
     */
    public static CommandeFragment newInstance(Patient patient, Service service, Utilisateur user) {
        return newInstance(patient, service, user, null);
    }

    public static CommandeFragment newInstance(Patient patient, Service service, Utilisateur user, boolean commandeSoignant) {
        return newInstance(patient, service, user, null, commandeSoignant);
    }

    public static CommandeFragment newInstance(Patient patient, Service service, Utilisateur user, Commande commande) {
        return newInstance(patient, service, user, commande, false);
    }

    /**
     * A null order is left out of the bundle, so onCreate reads null and initCommande builds a new
     * order; the caregiver flag is stored in every case.
     */
    public static CommandeFragment newInstance(Patient patient, Service service, Utilisateur user, Commande commande, boolean commandeSoignant) {
        CommandeFragment fragment = new CommandeFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("patient", patient);
        arguments.putParcelable("service", service);
        arguments.putParcelable("user", user);

        if (null != commande) {
            arguments.putParcelable("commande", commande);
        }

        arguments.putBoolean("commandeSoignant", commandeSoignant);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();

        if (null != arguments) {
            patient = arguments.getParcelable("patient");
            service = arguments.getParcelable("service");
            user = arguments.getParcelable("user");

            commande = arguments.getParcelable("commande");
            commandeSoignant = arguments.getBoolean("commandeSoignant", false);

            // A model order leads to copy mode and any other order to edit mode. Items are copied
            // into a separate list, so adding or removing entries on the order's list later leaves
            // the snapshot as it was.
            if (null != commande) {
                editMode = !commande.isModele();
                items.addAll(commande.getItems());
            }
        } else {
            // Without arguments the values come from the host, which must then be a
            // DossierActivity or the cast throws.
            patient = ((DossierActivity) activity).patient;
            service = ((DossierActivity) activity).getService();
            user = ((DossierActivity) activity).user;

            commande = null;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_commandes_new, container, false);

        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dateArriveeText = (TextView) rootView.findViewById(R.id.mtvDateArriveeCommande);
        urgentCheckBox = (CheckBox) rootView.findViewById(R.id.commande_add_urgent_chkbx);
        commentEditText = (EditText) rootView.findViewById(R.id.commande_add_comment);
        dateContainer = (LinearLayout) rootView.findViewById(R.id.mLayoutDateSouhaitee);
        itemsContainer = (LinearLayout) rootView.findViewById(R.id.commande_add_items_container);
        addItemButton = (Button) rootView.findViewById(R.id.commande_add_btn_add_item);
        validateButton = (Button) rootView.findViewById(R.id.commande_add_btn_valider);
        cancelButton = (Button) rootView.findViewById(R.id.commande_add_btn_annuler);

        // Created before initCommande, which may read the last stored order id through it.
        commandeDto = new CommandeDto(activity.getApplicationContext());

        if (editMode) {
            validateButton.setText(R.string.btn_modifier);
        }

        // Must come after the widgets are bound, because it writes the checkbox, comment and date
        // fields and rebuilds the item rows.
        initCommande();

        addItemButton.setOnClickListener(this);
        validateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        dateContainer.setOnClickListener(this);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: item added, 2: item edited or to be deleted
        switch (requestCode) {
            // Result of the add dialog opened from onClick. The returned id becomes lastItemId and
            // is passed to the next add dialog through newInstanceWithLastId.
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    ItemCommande item = data.getParcelableExtra("item");

                    lastItemId = item.getId();

                    commande.addItem(item);

                    refreshItemViews(false);
                } else {
                    Toast.makeText(activity, R.string.commande_add_item_not_inserted, Toast.LENGTH_SHORT).show();
                }
            }
            break;

            // Result of the edit dialog opened by tapping a row. Unless the "suppression" extra is
            // true, the returned item goes back through addItem; otherwise it is removed only
            // after the user confirms. A result other than OK changes nothing.
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    final ItemCommande item = data.getParcelableExtra("item");

                    if (!data.getBooleanExtra("suppression", false)) {
                        commande.addItem(item);
                        refreshItemViews(false);
                    } else {
                        new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.alert_dialog_delete_title)
                                .setMessage(getString(R.string.alert_dialog_delete_msg, "cet élément"))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        commande.removeItem(item);

                                        refreshItemViews(false);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                }
            }
            break;

            default:
                // Other request codes are left to BaseFragment.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.commande_add_btn_add_item: {
                CommandeItemDialog dialog = CommandeItemDialog.newInstanceWithLastId(commande, lastItemId, commandeSoignant);

                dialog.setTargetFragment(this, 1);
                dialog.show(getFragmentManager(), "dialog");
            }
            break;

            case R.id.commande_add_btn_valider: {
                // An order needs at least one item; a null or empty list only shows a toast.
                if (null != commande.getItems() && commande.getItems().size() > 0) {
                    if (TextUtils.isEmpty(dateArriveeText.getText())) {
                        final String message;

                        // When the service requires a date, the dialog only informs, and OK just
                        // closes it. Otherwise OK goes on to save without a date and Cancel
                        // returns to the form.
                        if (isDateLivraisonRequired()) {
                            message = getString(R.string.alert_dialog_commande_date_livraison_obligatoire);
                        } else {
                            message = getString(R.string.alert_message_default_continue);
                        }

                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (!isDateLivraisonRequired()) {
                                    confirmAndSave();
                                }
                            }
                        });

                        // No cancel button when the date is required, because OK then does nothing
                        // beyond closing the dialog.
                        if (!isDateLivraisonRequired()) {
                            builder.setNegativeButton(android.R.string.cancel, null);
                        }

                        builder.show();
                    } else {
                        confirmAndSave();
                    }
                } else {
                    Toast.makeText(activity, R.string.commande_add_contains_no_item, Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case R.id.commande_add_btn_annuler: {
                // On OK the snapshot replaces the order's items, the target fragment receives
                // RESULT_CANCELED with null data, and the fragment leaves the back stack.
                new AlertDialog.Builder(activity)
                        .setMessage(getString(editMode ? R.string.alert_dialog_commande_confirm_cancel_edit_message : R.string.alert_dialog_commande_confirm_cancel_message))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Restore the items the order had when it was opened
                                if (null != commande && null != items) {
                                    // The snapshot is a separate list filled in onCreate, so
                                    // clearing the order's list here leaves it intact before it is
                                    // set back.
                                    commande.getItems().clear();
                                    commande.setItems(items);
                                }

                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);

                                getFragmentManager().popBackStack();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
            break;

            case R.id.mLayoutDateSouhaitee: {
                // The old date is cleared before the picker opens, so dismissing the picker leaves
                // no date.
                dateArriveeText.setText("");

                final DatePicker picker = new DatePicker(activity);

                // Bounds are set only on API 11 and above, and the calendar view is hidden below
                // API 24 so that only the spinners show. Because of this, the OK handler checks
                // the date against today again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        picker.setCalendarViewShown(false);
                    }

                    DateTime min = DateTime.today(AppConfig.timeZone);

                    // Selectable range: from today to one year ahead
                    picker.setMinDate(min.getMilliseconds(AppConfig.timeZone));
                    // With DayOverflow.FirstDay, when the same day does not exist a year later,
                    // the maximum rolls to the first day of the following month.
                    picker.setMaxDate(min.plus(1, 0, 0, 0, 0, 0, 0, DateTime.DayOverflow.FirstDay).getMilliseconds(AppConfig.timeZone));
                }

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.alert_dialog_commande_date_livraison_title)
                        .setView(picker)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DateTime today = DateTime.today(AppConfig.timeZone);
                                DateTime dateLivraison = dateFromPicker(picker);
                                String dateDesc = dateLivraison.format("YYYY-MM-DD");

                                // A date before today is refused with a toast and the field stays
                                // empty; gteq lets today itself through.
                                if (dateLivraison.gteq(today)) {
                                    dateArriveeText.setText(dateDesc);
                                } else {
                                    Toast.makeText(activity.getApplicationContext(), R.string.alert_dialog_commande_date_livraison_erreur, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
            break;
        }
    }

    private boolean isDateLivraisonRequired() {
        // With no service the date counts as optional.
        return null != service && service.isCommandeDateLivraisonObligatoire();
    }

    /**
     * DatePicker months run from 0 to 11 while date4j expects 1 to 12, hence the +1; picker month
     * 0 becomes month 1. The result carries no time of day.
     */
    public static DateTime dateFromPicker(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth() + 1;
        int year = datePicker.getYear();

        return DateTime.forDateOnly(year, month, day);
    }

    /**
     * Handles three cases: an existing non-model order fills the widgets; a model is turned into a
     * new temporary order; no order gives a fresh one. Both new-order paths take their id from
     * nextCommandeId.
     */
    private void initCommande() {
        if (null != commande) {
            if (editMode) {
                urgentCheckBox.setChecked(commande.isUrgent());
                commentEditText.setText(commande.getDescription());
                dateArriveeText.setText(commande.getDateLivraisonSouhaitee());

                refreshItemViews(false);
            } else {
                // A model order is copied into a new temporary order
                if (!commandeSoignant) {
                    // In caregiver mode only the caregiver id is set, and the patient id is left
                    // as the model had it.
                    commande.setMaladeId(patient.getId());
                } else {
                    commande.setSoignantId(user.getId());
                }

                commande.setServiceId(service.getId());
                commande.setUserId(user.getId());
                commande.setId(nextCommandeId());
                // The number shown uses the absolute id: if nextCommandeId returns -4, the number
                // is the prefix followed by 4.
                commande.setNumero(getString(R.string.commande_add_commande_temp_number_prefix) + Math.abs(commande.getId()));
                commande.setStatut(getString(R.string.commande_add_commande_temp_status));
                // The model's description and date are dropped, while its urgent flag and items
                // are kept; the creation time is now, written as yyyy-MM-dd HH:mm:ss.
                commande.setDescription(null);
                commande.setDateLivraisonSouhaitee("");
                commande.setDateCommande(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
                commande.setDateValidation(null);
                commande.setModele(false);

                urgentCheckBox.setChecked(commande.isUrgent());

                // Passing true gives every copied item a new id and attaches it to the new order
                // id.
                refreshItemViews(true);
            }
        } else {
            commande = new Commande();

            if (!commandeSoignant) {
                commande.setMaladeId(patient.getId());
            } else {
                commande.setSoignantId(user.getId());
            }

            commande.setServiceId(service.getId());
            commande.setUserId(user.getId());
            commande.setId(nextCommandeId());
            commande.setNumero(getString(R.string.commande_add_commande_temp_number_prefix) + Math.abs(commande.getId()));
            commande.setStatut(getString(R.string.commande_add_commande_temp_status));
            // A fresh order starts not urgent with an empty date, matching the unchecked box and
            // empty field.
            commande.setUrgent(false);
            commande.setDescription(null);
            commande.setDateLivraisonSouhaitee("");
            commande.setDateCommande(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
            commande.setDateValidation(null);
        }
    }

    // Next temporary item id, counting down from the last stored one
    private int nextTempItemId() {
        // The first call reads the last stored item id once, and later calls only decrement. If
        // the stored id is -7, calls return -8, then -9, then -10. If the query throws, the error
        // goes to ACRA and counting starts from 0, giving -1.
        if (0 == lastItemId) {
            ItemCommandeDto itemCommandeDto = new ItemCommandeDto(getActivity().getApplicationContext());

            itemCommandeDto.open();

            try {
                try {
                    lastItemId = itemCommandeDto.getLastId();
                } catch (SQLException sqlex) {
                    ACRA.getErrorReporter().handleException(sqlex);
                }
            } finally {
                itemCommandeDto.close();
            }

            lastItemId--;
        } else {
            lastItemId--;
        }

        return lastItemId;
    }

    /**
     * Rebuilds every row from scratch on each call. Only the model copy in initCommande passes
     * true; all other callers pass false so that existing item ids are kept.
     */
    private void refreshItemViews(final boolean tempId) {
        itemsContainer.removeAllViews();

        if (null != commande && null != commande.getItems() && commande.getItems().size() > 0) {
            for (final ItemCommande item : commande.getItems()) {
                if (tempId) {
                    item.setId(nextTempItemId());
                    item.setCommandeId(commande.getId());
                }

                int quantiteConditionnee = item.getQuantite();

                // The quantity shown is multiplied by the package size when the server minor
                // version is at least 79 and the item has a package: 3 packages of 10 show as 30.
                // If no package comes back, the plain quantity is shown.
                if (getApplicationInstance().wsMinorVersion >= 79 && item.getConditionnementId() > 0) {
                    final Conditionnement conditionnement = getConditionnement(item.getConditionnementId());

                    if (null != conditionnement) {
                        quantiteConditionnee *= conditionnement.getQuantite();
                    }
                }

                TextView view = new TextView(activity);

                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.setPadding(0, (int) getResources().getDimension(R.dimen.small_padding), 0, (int) getResources().getDimension(R.dimen.small_padding));
                view.setText(ItemCommande.getDescription(activity, item, quantiteConditionnee), TextView.BufferType.SPANNABLE);
                view.setMaxLines(3);
                // Each row shows at most three lines of the spannable description.
                view.setEllipsize(TextUtils.TruncateAt.MARQUEE);

                // From version 1.79.9.18 a tap edits the item, otherwise a long tap deletes it
                if (null == WsVersion.currentVersion || !WsVersion.isAtLeast("1.79.9.18")) {
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            new AlertDialog.Builder(activity)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.alert_dialog_delete_title)
                                    .setMessage(getString(R.string.alert_dialog_delete_msg, "cet élément"))
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The row captured in this listener is removed and the
                                            // rows are rebuilt without changing ids.
                                            commande.removeItem(item);

                                            refreshItemViews(false);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();

                            // Returning true consumes the long tap so no plain click follows.
                            return true;
                        }
                    });
                } else {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommandeItemDialog dialog = CommandeItemDialog.newInstanceWithItem(commande, item, commandeSoignant);

                            // Request code 2 sends the edit result to the second case of
                            // onActivityResult.
                            dialog.setTargetFragment(CommandeFragment.this, 2);
                            dialog.show(getFragmentManager(), "dialog");
                        }
                    });
                }

                itemsContainer.addView(view);
            }
        }
    }

    /**
     * Opens its own ConditionnementDto on each call, so every row with a package does a separate
     * lookup; if get throws, the result stays null.
     */
    private Conditionnement getConditionnement(int conditionnementId) {
        final ConditionnementDto conditionnementDto = new ConditionnementDto(activity);
        Conditionnement conditionnement = null;

        conditionnementDto.open();

        try {
            conditionnement = conditionnementDto.get(conditionnementId);
        } catch (Exception ex) {
            ex.getMessage();
        } finally {
            conditionnementDto.close();
        }

        return conditionnement;
    }

    // Temporary order id: one below the last stored id
    private int nextCommandeId() {
        // If getLastId throws, id stays 0 and the result is -1; a stored last id of 12 gives 11.
        int id = 0;

        if (null == commandeDto) {
            commandeDto = new CommandeDto(activity.getApplicationContext());
        }

        commandeDto.open();

        try {
            id = commandeDto.getLastId();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            commandeDto.close();
        }

        return --id;
    }

    /**
     * Reads the form into the order, then inserts or updates it with CommandeDto opened once. On
     * success the target fragment gets RESULT_OK with the order under "nouvelleCommande"; on a
     * database error or an invalid order a toast shows and the screen stays open.
     */
    private void saveCommande() {
        if (null == commande) {
            // Covers a call before any order exists by building one first.
            initCommande();
        }

        commande.setUrgent(urgentCheckBox.isChecked());

        final String comment = commentEditText.getText().toString();
        final String dateStr = dateArriveeText.getText().toString();

        // An empty comment or date leaves what the order already holds, so in edit mode clearing
        // the comment field keeps the old description.
        if (!StringUtils.isEmpty(comment)) {
            commande.setDescription(comment);
        }

        if (!StringUtils.isEmpty(dateStr)) {
            commande.setDateLivraisonSouhaitee(dateStr);
        }

        // isValid is checked before the database is touched.
        if (commande.isValid()) {
            boolean result = true;

            if (null == commandeDto) {
                commandeDto = new CommandeDto(activity.getApplicationContext());
            }

            commandeDto.open();

            try {
                if (editMode) {
                    commandeDto.update(commande);
                } else {
                    commandeDto.insert(commande);
                }
            } catch (SQLException sqlex) {
                result = false;

                ACRA.getErrorReporter().handleException(sqlex);
            } finally {
                commandeDto.close();
            }

            if (result) {
                final Intent data = new Intent();
                data.putExtra("nouvelleCommande", commande);

                // Relies on a target fragment set by the caller; the order is passed back before
                // the fragment leaves the back stack.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                getFragmentManager().popBackStack();
            } else {
                Toast.makeText(activity, R.string.error_inserting_commande, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, R.string.error_inserting_commande, Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmAndSave() {
        // Services that validate orders automatically get an extra confirmation first, and Cancel
        // leaves the form open. Any other service, or no service, saves at once.
        if (null != service && service.isCommandeValidationAuto()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.alert_dialog_default_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.alert_dialog_commande_confirm_validation_auto)
                    .setPositiveButton(R.string.continuer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            saveCommande();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            saveCommande();
        }
    }
}
