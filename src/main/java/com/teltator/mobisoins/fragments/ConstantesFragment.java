/*
 * Shows a patient's measured values ("constantes") one type at a time, as a chart or, when no
 * chart can be shown, as a table, and lets permitted users record a new value. The fragment loads
 * the patient's types and all types from local DTOs, fills a spinner through TypeConstanteAdapter,
 * and reloads the chosen type's values whenever the selection changes. A new value is recorded in
 * AddConstanteDialog, which validates the input, inserts the value locally under a temporary id
 * and hands it back through onActivityResult with request code 3. When sync is possible the
 * fragment posts the value as JSON to the "ValideConstante" web method, and deliver replaces the
 * temporary id with the server's id before refreshing the screen.
 */
package com.teltator.mobisoins.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.charts.ConstanteChart;
import com.teltator.mobisoins.entities.Constante;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.TypeConstante;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.ConstanteDto;
import com.teltator.mobisoins.entities.datasources.TypeConstanteDto;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.PermissionFragment;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.NumberUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.acra.ACRA;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Acts both as the listener of the type spinner and as the ResultCallback that WsServiceTask
 * reports to through deliver.
 */
public class ConstantesFragment extends PermissionFragment implements AdapterView.OnItemSelectedListener, ResultCallback<Object> {

    /**
     * Holds the view returned by the parent's onCreateView; initData finds every child view in it,
     * so onCreateView must run first.
     */
    private View rootView;

    private Context context;
    private Service service;
    /**
     * Built in initData on patientTypes itself, so refilling that list in reloadTypes changes what
     * the adapter holds.
     */
    public TypeConstanteAdapter adapter;
    private Spinner typeSpinner;
    private LinearLayout constantesContainer;
    private LinearLayout superContainer;
    /**
     * Every type returned by TypeConstanteDto.getList(); it goes to the add dialog, so a value can
     * be recorded for any type and not only for those in the spinner.
     */
    final ArrayList<TypeConstante> allTypes = new ArrayList<>();
    /**
     * Types returned by TypeConstanteDto.getList(patient) and shown in the spinner; the adapter
     * wraps this same list object, so it is cleared and refilled in place and never replaced.
     */
    final List<TypeConstante> patientTypes = new ArrayList<>();
    /**
     * Type currently shown; set by a spinner selection or by the dialog's result, and read by
     * refresh to reselect the spinner and reload values.
     */
    private TypeConstante selectedType;
    /**
     * Value just recorded in the dialog; it is kept from the web service call until deliver, which
     * rewrites its id.
     */
    private Constante selectedConstante;
    private Button addButton;
    private TextView emptyMsg;
    /**
     * Patient, service and user come from the hosting DossierActivity in initData and are passed
     * on to the dialog; the host must be a DossierActivity or those casts fail.
     */
    private Patient patient;
    private Utilisateur utilisateur;

    @Override
    public final Permission getPermission() {
        return buildPermission(UserPermissions.CONSTANTES);
    }

    @Override
    public final void initViews() {
        setContentLayoutId(R.layout.fragment_constantes);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the view built by PermissionFragment so that initData can look up child views in
        // it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public final void initData(Bundle savedInstanceState) {
        context = getActivity();
        patient = ((DossierActivity) activity).patient;
        service = ((DossierActivity) activity).getService();
        utilisateur = ((DossierActivity) activity).user;
        addButton = (Button) rootView.findViewById(R.id.btn_ajout_constantes);
        addButton.setBackgroundResource(R.drawable.teltator_button);
        typeSpinner = (Spinner) rootView.findViewById(R.id.spinner_selection_constante);
        constantesContainer = (LinearLayout) rootView.findViewById(R.id.constantes_container);
        superContainer = (LinearLayout) rootView.findViewById(R.id.constantes_super_container);
        emptyMsg = (TextView) rootView.findViewById(R.id.constantes_empty_msg);

        // The add button is shown only when canCreate allows it. Everything else on the screen is
        // read-only.
        if (canCreate()) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
        // Must run after superContainer and emptyMsg are looked up, because it sets their
        // visibility, and before the adapter is built on patientTypes.
        reloadTypes();
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets the full type list and the spinner's current type as its first
                // choice; with an empty spinner getSelectedItem is null, and the dialog then keeps
                // its own first entry.
                AddConstanteDialog dialog = AddConstanteDialog.newInstance(utilisateur, patient, service,
                                                                           allTypes,
                                                                           (TypeConstante) typeSpinner
                                                                                   .getSelectedItem());
                // Request code 3 is the one onActivityResult checks; the dialog calls this
                // fragment's onActivityResult directly with it, not through the activity.
                dialog.setTargetFragment(ConstantesFragment.this, 3);
                dialog.show(getFragmentManager(), "dialog_constante");
            }
        });
        adapter = new TypeConstanteAdapter(activity, patientTypes);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(this);

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a dialog whose value passed validation and was inserted calls back; the cancel
        // button has no listener, so it never reaches this method.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Keeps the new value's type so refresh reselects it, even when it differs from
                // the type the spinner showed.
                selectedType = data.getParcelableExtra("selectedType");
                // When sync is not possible, the value stays in the local store under its
                // temporary id and the screen is only refreshed.
                if (AppUtils.isSyncPossible(activity)) {
                    selectedConstante = data.getParcelableExtra("constante");
                    // The constant goes out as Gson JSON under the single SOAP parameter
                    // "jsonConstante"; the task reports back to deliver through this fragment.
                    LinkedHashMap<String,String> soapMap = new LinkedHashMap<>();
                    com.google.gson.Gson serializer = new com.google.gson.Gson();
                    String json = serializer.toJson(selectedConstante);
                    soapMap.put("jsonConstante", json);
                    WsServiceTask task = new WsServiceTask(activity, this, getSession(), "ValideConstante", soapMap);
                    task.execute();
                } else {
                    refresh();
                }
            } else {
                // A result without data still means a value may have been stored, so the view is
                // reloaded anyway.
                refresh();
            }
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // The position indexes the adapter's list, which is patientTypes, and the type is stored
        // so later refreshes return to it.
        TypeConstante type = adapter.getTypeAt(position);
        selectedType = type;
        List<Constante> constantes = loadConstantes(type);

        // Clears the previous chart or table, so a type with no values leaves an empty area and
        // shows only the toast.
        constantesContainer.removeAllViews();
        if (constantes != null && constantes.size() > 0) {
            showConstantes(type, constantes);
        } else {
            Toast.makeText(activity, "Pas de constantes", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public final void deliver(Object asyncTaskResult) {
        // Every async result is treated as a KeyValueEntry whose key names the web method; only
        // "ValideConstante" is acted on, but the screen is refreshed for any result.
        KeyValueEntry entryItem = (KeyValueEntry) asyncTaskResult;
        if (entryItem.key.equals("ValideConstante")) {
            if (entryItem.getValue() instanceof SoapPrimitive) {
                SoapPrimitive soapPrimitive = (SoapPrimitive) entryItem.getValue();
                // The server answers with the saved id as a SOAP primitive; a value of 0 or less
                // leaves the local row untouched.
                int savedId = Integer.valueOf(soapPrimitive.toString());
                // Replace the temporary local id by the one returned by the server
                if (savedId > 0 && selectedConstante != null) {
                    ConstanteDto dto = new ConstanteDto(activity.getApplicationContext());
                    dto.open();
                    try {
                        // The temporary id must be read before setId overwrites it; it is passed
                        // to update together with the renumbered constant.
                        int tempId = selectedConstante.getId();
                        selectedConstante.setId(savedId);
                        dto.update(selectedConstante, tempId);
                    } catch (SQLException e) {
                        // we can't do anything
                    } finally {
                        dto.close();
                    }
                }
            }
        }
        // Runs whether or not the id swap took place, so the screen always shows the local store
        // after a server answer.
        refresh();

    }

    private void reloadTypes() {
        // Both lists are cleared first, so a query that throws SQLException leaves its list empty
        // rather than stale.
        allTypes.clear();
        patientTypes.clear();
        TypeConstanteDto dto = new TypeConstanteDto(activity.getApplicationContext());
        dto.open();
        try {
            allTypes.addAll(dto.getList());
            patientTypes.addAll(dto.getList(patient));
        } catch (SQLException e) {
            // A failed query is reported through ACRA and not rethrown; the empty-list branch
            // below then handles the screen.
            ACRA.getErrorReporter().handleException(e);
        } finally {
            dto.close();
        }
        // With no types for the patient, the spinner and chart area is hidden but keeps its space
        // (INVISIBLE), and only the empty message is shown.
        if (patientTypes.size() == 0) {
            superContainer.setVisibility(View.INVISIBLE);
            emptyMsg.setVisibility(View.VISIBLE);
        } else {
            emptyMsg.setVisibility(View.GONE);
            superContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showConstantes(TypeConstante type, List<Constante> constantes) {
        constantesContainer.removeAllViews();
        if (type != null && constantes != null && constantes.size() > 0) {

            constantesContainer.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                                                          TableRow.LayoutParams.MATCH_PARENT));
            boolean isBound = false;
            try {
                // The builder gets a single data series, the list sorted by loadConstantes, and
                // draws into constantesContainer by its id.
                ConstanteChart.Builder builder = new ConstanteChart.Builder(context,
                                                                            rootView,
                                                                            constantesContainer
                                                                                    .getId()).setType
                        (type).setData(new List[]{constantes});
                builder.showLimits = true;

                // Graph type 2 takes its limits from taNormales written as "high|low": "140|90"
                // gives an upper limit of 140 labelled "Haut" and a lower limit of 90 labelled
                // "Bas". Other types use the type's max, min and normal values instead.
                if (type.getTypeGraph() == 2) {
                    String maxPressure = type.getTaNormales().split("\\|")[0];
                    String minPressure = type.getTaNormales().split("\\|")[1];
                    builder.setUpperLimit(Float.valueOf(maxPressure), "Haut");
                    builder.setLowerLimit(Float.valueOf(minPressure), "Bas");
                } else {
                    builder.setMaxValue((float) type.getMaxValue());
                    builder.setMinValue((float) type.getMinValue());
                    builder.setNormalValue((float) type.getNormalValue());
                }
                ConstanteChart chart = builder.build();
                // isBound becomes true only when the chart reports it can be displayed and is
                // drawn; otherwise the table below is built.
                if (chart.canDisplay()) {
                    isBound = true;
                    chart.display();
                }
            } catch (Exception e) {
                e.getMessage();
                Toast.makeText((DossierActivity) activity, getString(R.string.error_config_type_constante, type.getLibelle()),
                               Toast.LENGTH_LONG).show();
            }
            // Fall back to a table when no chart could be shown
            if (!isBound) {
                buildTable(type, constantes);
            }
        }
    }


    /**
     * Returns this patient's values of the type sorted by Constante's natural order, or null when
     * the query fails; callers treat null and an empty list alike.
     */
    private List<Constante> loadConstantes(TypeConstante type) {
        List<Constante> result = null;
        ConstanteDto dto = new ConstanteDto(activity.getApplicationContext());
        dto.open();
        try {
            // Both the patient and the type must be non-null here, since their ids are read
            // directly.
            result = dto.getList(patient.getId(), type.getId());
        } catch (SQLException e) {
            ACRA.getErrorReporter().handleException(e);
        } finally {
            dto.close();
        }
        if (result != null) {
            Collections.sort(result);
        }
        return result;

    }

    /**
     * Reloads the whole screen after a change: types first, since a new value may change what
     * getList(patient) returns, then the spinner list, its selection and the values.
     */
    private void refresh() {
        reloadTypes();
        // The adapter's list is patientTypes itself; replaceTypes copies before clearing, so
        // passing the same list keeps its contents and notifies the spinner.
        adapter.replaceTypes(patientTypes);
        // positionOf returns 0 when selectedType is not among the patient's types, so the spinner
        // then points at its first entry.
        typeSpinner.setSelection(adapter.positionOf(selectedType));
        constantesContainer.removeAllViews();
        List<Constante> constantes = loadConstantes(selectedType);
        if (constantes != null && constantes.size() > 0) {
            showConstantes(selectedType, constantes);
        } else {
            Toast.makeText(activity, "Pas de constantes", Toast.LENGTH_SHORT).show();
        }
    }

    private void buildTable(TypeConstante type, List<Constante> constantes) {

        // Sorts in place, in reverse of Constante's natural order, so the table lists rows
        // opposite to the order given to the chart.
        Collections.sort(constantes, Collections.reverseOrder());
        TableLayout layout = new TableLayout(context);

        layout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                                         TableRow.LayoutParams.WRAP_CONTENT));
        layout.setStretchAllColumns(true);
        // Column 3 is the comment column, the fourth view in each row; it is the only one allowed
        // to shrink, so long comments wrap instead of pushing the other columns off screen.
        layout.setColumnShrinkable(3, true);
        // The blue table background shows through the one-pixel row margins set below, drawing
        // grid lines between the dark cells.
        layout.setBackgroundColor(getResources().getColor(R.color.teltator_blue));

        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                                                                            TableLayout.LayoutParams.WRAP_CONTENT);

        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                                                    TableRow.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(1, 1, 1, 1);

        // The header cells have no background of their own, so their text sits directly on the
        // blue table.
        addHeaderRow(layout, tableParams, rowParams, getResources().getColor(
                android.R.color.primary_text_light));
        addConstanteRows(layout, type, constantes, tableParams, rowParams);

        // From GINGERBREAD on, the table is wrapped in a ScrollView filling the container so long
        // histories can scroll; on older versions it is added directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            ScrollView scrollView = new ScrollView(context);
            scrollView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                                                 TableRow.LayoutParams.MATCH_PARENT));
            scrollView.addView(layout);
            constantesContainer.addView(scrollView);
        } else {
            constantesContainer.addView(layout);
        }
    }

    /**
     * Builds the Date, Heure, Valeur, Commentaire header in the same column order that
     * addConstanteRows uses for each value.
     */
    private void addHeaderRow(TableLayout layout, TableLayout.LayoutParams layoutParams,
                              TableRow.LayoutParams rowParams, int color) {
        TableRow row = new TableRow(context);
        row.setPadding(2, 2, 2, 2);
        TextView tv1, tv2, tv3, tv4;

        tv1 = new TextView(context);
        tv1.setGravity(Gravity.CENTER);
        tv1.setPadding(2, 0, 2, 0);
        tv1.setText("Date");
        tv1.setTextColor(color);
        tv2 = new TextView(context);
        tv2.setGravity(Gravity.CENTER);
        tv2.setPadding(2, 0, 2, 0);
        tv2.setText("Heure");
        tv2.setTextColor(color);
        tv3 = new TextView(context);
        tv3.setGravity(Gravity.CENTER);
        tv3.setPadding(2, 0, 2, 0);
        tv3.setText("Valeur");
        tv3.setTextColor(color);
        tv4 = new TextView(context);
        tv4.setGravity(Gravity.CENTER);
        tv4.setPadding(2, 0, 2, 0);
        tv4.setText("Commentaire");
        tv4.setTextColor(color);

        row.addView(tv1, rowParams);
        row.addView(tv2, rowParams);
        row.addView(tv3, rowParams);
        row.addView(tv4, rowParams);
        layout.addView(row, layoutParams);
    }

    private void addConstanteRows(TableLayout layout, TypeConstante type, List<Constante> constantes,
                                  TableLayout.LayoutParams layoutParams, TableRow.LayoutParams rowParams) {
        if (constantes != null && constantes.size() > 0) {
            TextView tv1, tv2, tv3, tv4;
            // One row per value, in the order buildTable just sorted them, with four dark cells
            // whose margins come from rowParams.
            for (Constante c : constantes) {
                TableRow row = new TableRow(context);
                tv1 = new TextView(context);
                tv1.setBackgroundResource(android.R.color.background_dark);

                tv1.setGravity(Gravity.CENTER);
                tv1.setPadding(2, 0, 2, 0);
                // Date and time columns are cut from the same stored date string, once with
                // "dd/MM/yy" and once with "HH:mm".
                tv1.setText(DateUtils.reformatDateTime(c.getDate(), "dd/MM/yy"));
                tv2 = new TextView(context);
                tv2.setBackgroundResource(android.R.color.background_dark);
                tv2.setGravity(Gravity.CENTER);
                tv2.setPadding(2, 0, 2, 0);
                tv2.setText(DateUtils.reformatDateTime(c.getDate(), "HH:mm"));
                tv3 = new TextView(context);
                tv3.setBackgroundResource(android.R.color.background_dark);
                tv3.setGravity(Gravity.CENTER);
                tv3.setPadding(2, 0, 2, 0);
                String value;
                String unite;
                // Type id -1 stores two values as "first|second"
                if (type.getId() != -1) {
                    // With nbDecimal 0 the rounded float goes through Math.round, so 72.0 prints
                    // as "72" rather than "72.0"; with nbDecimal above 0 the float's own text is
                    // used, such as "37.5".
                    double constanteValue = c.getValue();
                    int nbDecimal = type.getNbDecimal();
                    boolean withDecimals = nbDecimal > 0;
                    float roundedValue = Double.valueOf( NumberUtils.roundDouble(constanteValue, nbDecimal)).floatValue();
                    value = withDecimals ? String.valueOf(roundedValue) : String.valueOf(Math.round(roundedValue));
                    unite = type.getUnite();
                } else {
                    // The raw "first|second" string is printed, such as "120.0|80.0", followed by
                    // only the first unit, or "NC" when no values were stored.
                    value = !StringUtils.isEmpty(c.getTaValues()) ? c.getTaValues() : "NC";
                    unite = type.getUnite().split("\\|")[0];
                }
                tv3.setText(String.format("%s %s", value, unite));


                tv4 = new TextView(context);
                tv4.setBackgroundResource(android.R.color.background_dark);
                tv4.setGravity(Gravity.CENTER);
                tv4.setPadding(2, 0, 2, 0);
                // An empty comment shows "-" so the cell is never blank.
                tv4.setText(!StringUtils.isEmpty(c.getComment()) ? c.getComment() : "-");

                row.addView(tv1, rowParams);
                row.addView(tv2, rowParams);
                row.addView(tv3, rowParams);
                row.addView(tv4, rowParams);

                layout.addView(row, layoutParams);
            }
        }
    }


    /**
     * Form for a new value of a chosen type; it gets its data only through newInstance arguments
     * and, on OK, hands the inserted constant back to its target fragment.
     */
    public static final class AddConstanteDialog extends android.support.v4.app.DialogFragment implements AdapterView.OnItemSelectedListener {

        /**
         * Packs user, patient, service, the types to choose from and the initial type into
         * arguments; onCreateDialog reads them back under the same keys, so both must change
         * together.
         */
        public static AddConstanteDialog newInstance(Utilisateur user, Patient patient, Service service,
                                                     ArrayList<TypeConstante> types, TypeConstante type) {
            AddConstanteDialog dialog = new AddConstanteDialog();
            Bundle args = new Bundle();
            args.putParcelable("utilisateur", user);
            args.putParcelable("patient", patient);
            args.putParcelable("service", service);
            args.putParcelableArrayList("typesConstante", types);
            args.putParcelable("selectedType", type);
            dialog.setArguments(args);
            return dialog;

        }


        private Spinner typeSpinner;
        private EditText value1Edit, value2Edit;
        private TextView unite1, unite2, label1, min1, min2, max1, max2;
        private View dialogView;
        private TypeConstanteAdapter typeAdapter;
        private LinearLayout value2Container;
        private EditText commentEdit;
        private List<TypeConstante> types;
        private TypeConstante selectedType;
        /**
         * Built and inserted by validateAndSave, then sent to the target fragment as the
         * "constante" extra.
         */
        private Constante constante;
        private ConstanteDto constanteDto;
        private Patient patient;
        private Utilisateur utilisateur;
        private Service service;


        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            // Every field read here comes from newInstance; a dialog created without arguments
            // would leave patient and types null.
            if (getArguments() != null) {
                utilisateur = getArguments().getParcelable("utilisateur");
                patient = getArguments().getParcelable("patient");
                service = getArguments().getParcelable("service");
                types = getArguments().getParcelableArrayList("typesConstante");
                selectedType = getArguments().getParcelable("selectedType");
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.dialog_constante_title));
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated without a parent because the AlertDialog places it in its own container.
            dialogView = inflater.inflate(R.layout.dialog_constante, null);
            typeSpinner = (Spinner) dialogView.findViewById(R.id.dialog_constante_spinner_selection);
            value1Edit = (EditText) dialogView.findViewById(R.id.dialog_constante_saisie_edittext_1);
            label1 = (TextView) dialogView.findViewById(R.id.dialog_constante_saisie_label_1);
            unite1 = (TextView) dialogView.findViewById(R.id.dialog_constante_unite_1);
            min1 = (TextView) dialogView.findViewById(R.id.dialog_constante_minvalue_1);
            max1 = (TextView) dialogView.findViewById(R.id.dialog_constante_maxvalue_1);
            value2Container = (LinearLayout) dialogView.findViewById(R.id.dialog_value_2_container);
            value2Edit = (EditText) dialogView.findViewById(R.id.dialog_constante_saisie_edittext_2);
            unite2 = (TextView) dialogView.findViewById(R.id.dialog_constante_unite_2);
            min2 = (TextView) dialogView.findViewById(R.id.dialog_constante_minvalue_2);
            max2 = (TextView) dialogView.findViewById(R.id.dialog_constante_maxvalue_2);
            commentEdit = (EditText) dialogView.findViewById(R.id.dialog_constante_comment_edit);
            builder.setView(dialogView);
            builder.setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              // The result is sent only when validation and the local insert both
                              // succeed; the target fragment must have been set before show, as
                              // ConstantesFragment does.
                              if (validateAndSave()) {
                                  Intent callBackIntent = new Intent();
                                  callBackIntent.putExtra("selectedType", selectedType);
                                  callBackIntent.putExtra("constante", constante);
                                  getTargetFragment().onActivityResult(getTargetRequestCode(),
                                                  Activity.RESULT_OK,
                                                  callBackIntent);
                              }
                          }
                      });
            builder.setNegativeButton(android.R.string.cancel, null);
            Dialog dialog = builder.create();
            if (dialog.getWindow() != null) {
                // Together with the focus moved to the type label in onActivityCreated, this keeps the soft
                // keyboard closed when the dialog opens.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            return dialog;
        }

        @Override
        public final void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The initial type is found with equals through positionOf; if it is absent, the first
            // type stays selected.
            typeAdapter = new TypeConstanteAdapter(getActivity(), types);
            typeSpinner.setAdapter(typeAdapter);
            if (selectedType != null) {
                typeSpinner.setSelection(typeAdapter.positionOf(selectedType));
            }
            typeSpinner.setOnItemSelectedListener(this);
            // Making the label focusable lets it take focus away from the first EditText when the
            // dialog opens.
            TextView labelType = (TextView) dialogView.findViewById(R.id.dialog_constante_type_label);
            labelType.setFocusable(true);
            labelType.setFocusableInTouchMode(true);
            labelType.requestFocus();
        }

        /**
         * Reads the spinner's type and the typed values, checks them against that type's bounds
         * and, on success, builds and inserts a Constante. It returns true only after a successful
         * insert; every failure is shown as a toast and returns false.
         */
        private boolean validateAndSave() {
            boolean result = true;
            double constanteValue1 = 0, constanteValue2 = 0;
            String value1 = value1Edit.getText().toString();
            String value2 = value2Edit.getText().toString();
            // The type is read from the spinner at OK time, which may differ from the one passed
            // in through the arguments.
            selectedType = (TypeConstante) typeSpinner.getSelectedItem();

            String errorMessage = "";
            boolean invalidValue = false;
            boolean invalidValue2 = false;
            boolean emptyValue = false;

            // Type id -1 expects a systolic and a diastolic value
            if (StringUtils.isEmpty(value1) || (selectedType.getId() == -1 && StringUtils.isEmpty(value2))) {
                invalidValue = true;
                emptyValue = true;
                errorMessage = getString(R.string.error_inserting_constante);
            } else {
                try {
                constanteValue1 = Double.parseDouble(value1);
                if (selectedType.getId() != -1) {
                    // Both bounds are inclusive: with min 35 and max 42, "43" is rejected while
                    // "35" and "42" pass.
                    invalidValue = constanteValue1 < selectedType.getMinValue() ||
                            constanteValue1 > selectedType.getMaxValue();
                    errorMessage = getString(R.string.error_inserting_constante_value);
                } else {
                    constanteValue2 = Double.parseDouble(value2);
                    // Bounds are "first|second" strings, so taMaximales "180|110" caps the first
                    // value at 180 and the second at 110; limitPart gives "" for a missing part.
                    String maxSystolique = limitPart(selectedType.getTaMaximales(), 0);
                    Double maxSystolicValue = StringUtils.isEmpty(maxSystolique) ? null : Double.valueOf(maxSystolique);

                    String minSystolique = limitPart(selectedType.getTaMinimales(), 0);
                    Double minSystolicValue = StringUtils.isEmpty(minSystolique) ? null : Double.valueOf(minSystolique);
                    String maxDiastolique = limitPart(selectedType.getTaMaximales(), 1);
                    Double maxDiastolicValue = StringUtils.isEmpty(maxDiastolique) ? null : Double.valueOf(maxDiastolique);
                    String minDiastolique = limitPart(selectedType.getTaMinimales(), 1);
                    Double minDiastolicValue = StringUtils.isEmpty(minDiastolique) ? null : Double.valueOf(minDiastolique);
                    // && binds tighter than ||, so each side is a full bound test, and an empty
                    // bound part skips its test.
                    invalidValue = !StringUtils.isEmpty(minSystolique) && constanteValue1 < minSystolicValue ||
                            !StringUtils.isEmpty(maxSystolique) && constanteValue1 > maxSystolicValue;
                    if (invalidValue) {
                        errorMessage = getString(R.string.error_inserting_constante_value_systolique);
                    }
                    invalidValue2 =
                            !StringUtils.isEmpty(minDiastolique) && constanteValue2 < minDiastolicValue ||
                                    !StringUtils.isEmpty(maxDiastolique) && constanteValue2 > maxDiastolicValue;

                    // Tracing maxima "180|110": 190 and 120 fail both and give the combined bounds
                    // message; 170 and 120 fail only the second and give the diastolic message.
                    if (invalidValue2) {
                        if (invalidValue) {
                            errorMessage = getString(R.string.error_inserting_constante_value_bornes);
                        } else {
                            errorMessage = getString(R.string.error_inserting_constante_value_diastolique);
                        }
                    }
                    invalidValue = invalidValue || invalidValue2;
                }
                } catch (NumberFormatException e) {
                    invalidValue = true;
                    errorMessage = getString(R.string.error_inserting_constante);
                }
            }
            if (invalidValue) {
                result = false;
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                constante = new Constante();
                // The temporary id is replaced in the fragment's deliver once the server returns a
                // saved id.
                constante.setId(nextTempId());
                constante.setDate(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(),
                                                             "yyyy-MM-dd HH:mm:ss"));
                constante.setMaladeId(patient.getId());
                constante.setTypeConstanteId(selectedType.getId());
                constante.setUserId(utilisateur.getId());
                if (selectedType.getId() != -1) {
                    // Types other than -1 store one rounded number in value; type -1 stores both
                    // numbers as text in taValues instead.
                    constante.setValue(NumberUtils.roundDouble(constanteValue1, selectedType.getNbDecimal()));
                } else {
                    int nbDecimal = selectedType.getNbDecimal();
                    double roundedValue1   = NumberUtils.roundDouble(constanteValue1, nbDecimal);
                    double roundedValue2   = NumberUtils.roundDouble(constanteValue2, nbDecimal);
                    // Each value is written with Java's double text, so a whole number gains a
                    // trailing ".0", as in "120.0|80.0".
                    String ta_values = String.format("%s|%s", roundedValue1, roundedValue2);
                    constante.setTaValues(ta_values);
                }
                constante.setComment(commentEdit.getText().toString());
                constanteDto = new ConstanteDto(getActivity().getApplicationContext());
                constanteDto.open();
                try {
                    constanteDto.insert(constante);
                    // The value is added to the patient object only after the insert succeeded.
                    patient.addConstante(constante);
                } catch (SQLException e) {
                    ACRA.getErrorReporter().handleException(e);
                    result = false;
                    Toast.makeText(getActivity(), "Erreur lors de l'insertion de la constante",
                                   Toast.LENGTH_SHORT).show();
                } finally {
                    constanteDto.close();
                }
            }
            return result;

        }

        // Part at index of a "first|second" string, or "" when it is missing
        private static String limitPart(String limits, int index) {
            // Null limits count as missing; "120|" splits to just ["120"] because split drops
            // trailing empty strings, so index 1 gives "".
            if (limits == null) {
                return "";
            }
            String[] parts = limits.split("\\|");
            return index < parts.length ? parts[index] : "";
        }

        // Temporary id just below the last stored one
        private int nextTempId() {
            // Starts at 0 so a failed getLastId still yields -1; a last id of 57 gives 56.
            int nextId = 0;
            // Opens and closes its own DTO through the shared constanteDto field before
            // validateAndSave opens the one for the insert, so the two are never open together.
            constanteDto = new ConstanteDto(getActivity().getApplicationContext());
            constanteDto.open();
            try {
                nextId = constanteDto.getLastId();
            } catch (SQLException e) {
                ACRA.getErrorReporter().handleException(e);
            } finally {
                constanteDto.close();
            }
            nextId--;

            return nextId;
        }

        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Sets up the form for the chosen type: one field with its unit, normal-value hint and
            // bounds, or, for type -1, two fields whose units, hints and bounds are split from
            // "first|second" strings.
            TypeConstante type = typeAdapter.getTypeAt(position);
            if (type.getId() != -1) {
                label1.setText(R.string.dialog_constante_saisie_label);
                value2Container.setVisibility(View.GONE);
                unite1.setText(type.getUnite());
                value1Edit.setHint(String.valueOf(type.getNormalValue()));
                min1.setText(String.valueOf(type.getMinValue()));
                max1.setText(String.valueOf(type.getMaxValue()));
            } else {
                value2Container.setVisibility(View.VISIBLE);
                label1.setText(R.string.dialog_constante_saisie_label_systolique);
                // A unit without "|", such as "mmHg", splits into one part, so index 1 throws and
                // both units show "NC"; a unit of exactly "|" is skipped and the units keep their
                // earlier text.
                if (!TextUtils.isEmpty(type.getUnite()) && !type.getUnite().equals("|")) {
                    try {
                        unite1.setText(type.getUnite().split("\\|")[0]);
                        unite2.setText(type.getUnite().split("\\|")[1]);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.getMessage();
                        unite1.setText("NC");
                        unite2.setText("NC");
                    }
                }

                if (!TextUtils.isEmpty(type.getTaNormales()) && !type.getTaNormales().equals("|")) {
                    try {
                        value1Edit.setHint(type.getTaNormales().split("\\|")[0]);
                        value2Edit.setHint(type.getTaNormales().split("\\|")[1]);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.getMessage();
                        value1Edit.setHint("0");
                        value2Edit.setHint("0");

                    }
                } else {
                    // With no usable normal values, both fields fall back to the hint "0".
                    value1Edit.setHint("0");
                    value2Edit.setHint("0");

                }
                // If the minima hold only one part, min1 is already set when index 1 throws, and
                // min2 keeps the text it showed before; the maxima below behave the same way.
                if (!TextUtils.isEmpty(type.getTaMinimales()) && !type.getTaMinimales().equals("|")) {
                    try {
                        min1.setText(type.getTaMinimales().split("\\|")[0]);
                        min2.setText(type.getTaMinimales().split("\\|")[1]);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.getMessage();

                    }
                }
                if (!TextUtils.isEmpty(type.getTaMaximales()) && !type.getTaMaximales().equals("|")) {
                    try {
                        max1.setText(type.getTaMaximales().split("\\|")[0]);
                        max2.setText(type.getTaMaximales().split("\\|")[1]);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.getMessage();

                    }
                }
            }
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
        }
    }


    /**
     * Spinner adapter over a list owned by the caller; it keeps the given list rather than copying
     * it, so the owner's changes appear after notifyDataSetChanged.
     */
    public static final class TypeConstanteAdapter extends BaseAdapter implements SpinnerAdapter {
        private List<TypeConstante> types = new ArrayList<>();
        private Context context;

        public TypeConstanteAdapter(Context context, List<TypeConstante> types) {
            this.context = context;
            this.types = types;
        }


        @Override
        public final int getCount() {
            return types.size();
        }

        @Override
        public final Object getItem(int i) {
            return getTypeAt(i);
        }

        public final TypeConstante getTypeAt(int position) {
            return types.get(position);
        }

        @Override
        public final long getItemId(int i) {
            // The item id is the type's own id, not its position.
            return getTypeAt(i).getId();
        }

        /**
         * Returns the index of the first type equal to the given one, or 0 when none matches.
         */
        public final int positionOf(TypeConstante type) {
            int position = 0;
            for (TypeConstante t : types) {
                if (t.equals(type)) {
                    position = types.indexOf(type);
                    break;
                }
            }
            return position;

        }

        public final void replaceTypes(List<TypeConstante> newTypes) {
            // The copy is needed because newTypes may be this very list, as in refresh; clearing
            // first without it would empty both.
            List<TypeConstante> typeTmp = new ArrayList<>();
            for (TypeConstante type : newTypes) {
                typeTmp.add(type);
            }
            types.clear();
            types.addAll(typeTmp);
            notifyDataSetChanged();
        }

        @Override
        public final View getView(final int position, View view, ViewGroup parent) {
            // Reuses a recycled row when one is given; BaseAdapter's getDropDownView calls this
            // method too, so the closed spinner and its drop-down share the simple_list_item_1
            // layout.
            if ((view) == null) {
                LayoutInflater vi = LayoutInflater.from(context);
                view = vi.inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView textView = (TextView) view.findViewById(android.R.id.text1);

            TypeConstante type = getTypeAt(position);

            textView.setText(type.getLibelle());
            // The row's text view carries its TypeConstante as a tag, alongside the type's label
            // shown as text.
            textView.setTag(type);
            return view;
        }
    }


}
