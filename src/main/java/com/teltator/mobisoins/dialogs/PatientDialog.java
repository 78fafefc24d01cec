package com.teltator.mobisoins.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.Toast;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.adapters.PatientCursorAdapter;
import com.teltator.mobisoins.entities.datasources.PatientDto;

import java.util.ArrayList;

import org.acra.ACRA;

/**
 * Picks one patient of the current service, or in multiple mode sends a list of patient
 * identifiers.
 */
public final class PatientDialog extends DialogFragment {

	private PatientCursorAdapter adapter;
	private PatientDto patientDto;
	private Patient selectedPatient;
	private boolean isFirstSeance;
	private Service service;
	private boolean multiple;
	View dialogView;
	private ArrayList<String> selectedIds = new ArrayList<String>();


	/**
	 * Creates an instance allowing the selection of several patients.
	 * @return
	 */
	public static PatientDialog newMultipleInstance() {

		final PatientDialog f = new PatientDialog();
		
		// Multiple selection mode.
		final Bundle multipleBundle = new Bundle();
		// Only "isMultiple" is set here. There is no "evenementPrecedent", so isFirstSeance stays
		// false.
		multipleBundle.putBoolean("isMultiple", true);
		
		f.setArguments(multipleBundle);
		
		return f;
	}
	
	public static PatientDialog newInstance(final Planning planning, final boolean previous) {
		
		final PatientDialog f = new PatientDialog();

		// Supply planning input as an argument.
		final Bundle planningBundle = new Bundle();
		planningBundle.putParcelable("planning", planning);
		planningBundle.putBoolean("previous", previous);

		f.setArguments(planningBundle);

		return f;
	}

	public static PatientDialog newInstance(final Planning planning, final boolean previous, final Evenement previousEvt) {

		final PatientDialog f = new PatientDialog();

		// Supply planning input as an argument.
		final Bundle planningBundle = new Bundle();
		planningBundle.putParcelable("planning", planning);
		planningBundle.putBoolean("previous", previous);
		// Only the presence of this event matters: onCreateDialog() sets isFirstSeance when it is non-null, and
		// the flag is sent back as "firstSeance".
		planningBundle.putParcelable("evenementPrecedent", previousEvt);

		f.setArguments(planningBundle);

		return f;
	}
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init the patient dto
		this.patientDto = new PatientDto(getActivity().getApplicationContext());
		// onResume() reopens the dto if it is closed and onPause() closes it, so the query paths check isOpen()
		// and reopen it before use.
		this.patientDto.open();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(this.patientDto ==null){
			this.patientDto = new PatientDto(getActivity().getApplicationContext());
		}else if(!this.patientDto.isOpen()){
			this.patientDto.open();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the dto only if it exists and is still open.
		if(this.patientDto!=null && this.patientDto.isOpen()){
			this.patientDto.close();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (this.getArguments() != null) {
			final Evenement evenementPrecedent = this.getArguments().getParcelable("evenementPrecedent");
			// The arguments are read here, before the adapter is built, because the adapter needs
			// multiple.
			this.isFirstSeance = evenementPrecedent!=null;
			this.multiple = this.getArguments().getBoolean("isMultiple",false);
		}

		final TeltatorApplication app = (TeltatorApplication) getActivity().getApplication();
		// service must be non-null: the cursor fetch, the identifier fetch and the filter query
		// all call getId() on it.
		this.service = app.currentService;

		// we get the patient identifiers
		final ArrayList<String> patientIdentifiers = getPatientIdentifiers();
		// we get the patient cursor
		final Cursor patientsCursor = getPatientsCursor();

		this.adapter = new PatientCursorAdapter(getActivity(), patientsCursor, this.multiple);
		
		
		// Use the Builder class for convenient dialog construction
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final int R_string_dialog = this.multiple 
				? R.string.dialog_list_patient_multiple_title
				: R.string.dialog_list_patient_title;
		builder.setTitle(R_string_dialog);
		
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final int R_layout_dialog = R.layout.liste_patients;
		this.dialogView = inflater.inflate(R_layout_dialog, null);
		// Builds dialog
		builder.setView(this.dialogView);

        if (this.multiple) {
    	
                    if (patientIdentifiers != null)
                            builder.setPositiveButton(R.string.dialog_liste_patient_load_all,
                                        new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                	loadPatients(patientIdentifiers);
                                                }
                                        });

                    builder.setNegativeButton(R.string.dialog_liste_patient_load_selected,
                                    new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                    // With an empty selection only a toast appears and
                                                    // nothing is sent.
                                                    if (PatientDialog.this.selectedIds.isEmpty()) {
                                                    	Toast.makeText(getActivity(), "Aucun patient sélectionné", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                    	loadPatients(PatientDialog.this.selectedIds);
                                                    }
                                            }
                                    });

                    // Add cancel button
                    builder.setNeutralButton(android.R.string.cancel, null);
                    

            } else {
                    // Add cancel button
                    builder.setNegativeButton(android.R.string.cancel, null);
            }


    final Dialog dialog = builder.create();
    // The keyboard stays hidden when the dialog opens; when shown, it pans the window instead of
    // resizing it, so the list keeps its height.
    if (dialog.getWindow() != null) 
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    return dialog;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		// Closes the adapter's cursor when the dialog is dismissed. The guards cover an adapter
		// never built, a null cursor and a cursor already closed.
		if(this.adapter!=null && this.adapter.getCursor()!=null && !this.adapter.getCursor().isClosed()){
			this.adapter.getCursor().close();
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final EditText searchText = (EditText) dialogView.findViewById(R.id.search_patient);
		final ListView patientsList = (ListView) dialogView.findViewById(R.id.liste_patients);
		
		// If allows multiple choices.
		if (this.multiple) {
			// Gives rows a checked state. The selection that is sent comes from selectedIds, not
			// from the ListView.
			patientsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
		
		// we set the adapter to the list
		patientsList.setAdapter(this.adapter);

		// we attach an item listener to the list
		patientsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> list, final View view, final int position, final long id) {
				// retrieve the patient from the list
				final Cursor c = (Cursor) PatientDialog.this.adapter.getItem(position);
				PatientDialog.this.selectedPatient = PatientDialog.this.patientDto.cursorToEntity(c);
				if (PatientDialog.this.selectedPatient != null) {
					if (multiple) {
						// If is already checked, then remove.
						if (selectedIds.contains(selectedPatient.getId())) {
							selectedIds.remove(selectedPatient.getId());
						} else {
							// If not, add.
							selectedIds.add(selectedPatient.getId());
						}
					} else {
						// send the patient to the target fragment
						final Intent intent = new Intent();
	        			// Single mode sends the patient and the first-séance flag right after the
	        			// tap.
	        			intent.putExtra("firstSeance", isFirstSeance);
	        			intent.putExtra("patient",PatientDialog.this.selectedPatient);
	                    PatientDialog.this.getDialog().dismiss();
	                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
					}
				} else {
					// Shown when no patient could be read from the cursor at that position.
					Toast.makeText(getActivity(), "Aucun patient sélectionné", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// we add the text listener
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// Every keystroke starts a new filter pass; runQuery below supplies the resulting
				// cursor.
				PatientDialog.this.adapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
			}
		});

		// we set the queryprovider
		this.adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(final CharSequence constraint) {
				// The dto may have been closed by onPause(), so it is reopened before querying.
				if (!PatientDialog.this.patientDto.isOpen()) {
					PatientDialog.this.patientDto.open();
				}
				return PatientDialog.this.patientDto.fetchPatientsByName(constraint.toString(), PatientDialog.this.service.getId());
			}
		});

	}
	
	/**
	 * Sends the list of identifiers to the target fragment.
	 * @param identifiers
	 */
	private void sendResult(ArrayList<String> identifiers) {
		final Intent intent = new Intent();
		intent.putExtra("listeIdentifiants", identifiers);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
	}
	
	/**
	 * Fetches the cursor of all the patients of the current service.
	 * @return
	 */
	private Cursor getPatientsCursor() {

		if (!this.patientDto.isOpen()) {
			this.patientDto.open();
		}
		Cursor c = null;
		try {
			// On an SQLException c stays null, and the adapter is built with a null cursor.
			c = this.patientDto.fetchAllPatients(this.service.getId());
		} catch (final SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		}
		return c;
	}

	/**
	 * Récupère les identifiants des patients du service courant.
	 */
	private ArrayList<String> getPatientIdentifiers() {

		if (!this.patientDto.isOpen()) {
			this.patientDto.open();
		}

		// Starts as an empty list; a failure returns null so that "load all" is not offered.
		ArrayList<String> identifiants = new ArrayList<String>();
		try {
			// Récupere la liste des identifiants en fonction d'un service.
			identifiants = this.patientDto.getListIdentifiants(this.service.getId());
		} catch (final Exception e) {
			ACRA.getErrorReporter().handleException(e);
			identifiants = null;
		}

		return identifiants;
	}
	
	/**
	 * Sends the given patient identifiers, asking for confirmation above 100 patients.
	 * @param ids
	 */
	private void loadPatients(final ArrayList<String> ids) {
		
		// Above 100 ids a confirmation is needed: 101 ids ask first, while 100 are sent directly.
		// The same 100 fills the confirmation message.
		if (ids.size() > 100) {
			// Ask for confirmation to load all patients.
            new AlertDialog.Builder(getActivity())
            	.setTitle(R.string.alert_dialog_default_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getString(R.string.dialog_liste_patient_load_all_confirm_message, 100))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                                // Results are sent only on "yes"; "no" sends nothing.
                                sendResult(ids);
                        }
                     })
                 .setNegativeButton(android.R.string.no, null)
                 .create().show();
						
		} else {
			// Loads patients directly if the number is at most 100.
			sendResult(ids);
		}
	}

}
