/*
 * Shows one patient evaluation, or collects a new one, and saves it to the local database.
 * onActivityCreated picks one of three modes from the "evaluation" argument: new (type spinner,
 * inputs and submit button), consult (read-only), or edit (an argument whose id is negative).
 * displayEvaluation builds the answer rows through one of three adapters: a flat list, an
 * expandable group tree, or Karnofsky radio buttons. Each adapter keeps the chosen answers in its
 * coeffs and answers maps. The submit handler turns those maps into a score and ReponseReelle
 * rows, stores the evaluation, and, when sync is possible, sends it to the web service; deliver()
 * then swaps the local row for the server's copy.
 */
package com.teltator.mobisoins.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Evaluation;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.ReponsePossible;
import com.teltator.mobisoins.entities.ReponseReelle;
import com.teltator.mobisoins.entities.Rubrique;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.TypeEvaluation;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.EvaluationDto;
import com.teltator.mobisoins.entities.datasources.ReponsePossibleDto;
import com.teltator.mobisoins.entities.datasources.ReponseReelleDto;
import com.teltator.mobisoins.entities.datasources.RubriqueDto;
import com.teltator.mobisoins.entities.datasources.TypeEvaluationDto;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.SQLException;

import org.acra.ACRA;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * The fragment is its own group expand and collapse listener, so it can keep one group open and
 * resize the answer area around it. It is also the ResultCallback that receives the web service
 * reply after a submit.
 */
public final class EvaluationDetailFragment extends BaseFragment implements ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener, ResultCallback<Object> {
	private View rootView;
	/**
	 * The evaluation being shown, created or edited. It comes from the "evaluation" argument or is
	 * built in onActivityCreated, and every handler reads and mutates this one instance.
	 */
	Evaluation evaluation;
	/**
	 * Child fragment manager of the parent fragment; popping it leaves this screen after a save, a
	 * refusal or a sync reply.
	 */
	android.support.v4.app.FragmentManager backStackManager;
	/**
	 * Types listed in the spinner, taken from the parent's cached list or read on a background
	 * thread.
	 */
	List<TypeEvaluation> typeEvaluations;
	private ProgressDialog loadingDialog;
	private EvaluationsFragment parentFragment;
	/**
	 * True only when no evaluation came in the arguments; it enables the inputs and the click
	 * listeners on the answer rows.
	 */
	private boolean isNewEvaluation;
	/**
	 * True when the argument evaluation has a negative id; such an evaluation opens with editable
	 * answers, comment and reevaluation date.
	 */
	boolean isEditing;
	/**
	 * Chosen by displayEvaluation from the evaluation type; it decides which adapter the submit
	 * handler and collectReponses read.
	 */
	boolean isComplexe;
	private TextView typeLabel, personnelLabel, dateLabel, dateReevalLabel, scoreLabel, modifLabel;
	TextView commentView;
	Button addDateButton;
	private Button addCommentButton;
	private Button submitButton;
	private Spinner typeSpinner;
	TextView reevalDateView;
	/**
	 * Only one of the three adapters below is filled for a given type: the flat list, the
	 * Karnofsky radio list, or the group tree.
	 */
	RubriqueAdapter reponsesAdapter;
	KarnoAdapter karnoAdapter;
	RubriqueExpandableAdapter groupAdapter;
	private RubriqueDto rubriqueDto;
	Service service;
	Patient patient;
	private Utilisateur utilisateur;
	/**
	 * Reassigned by several methods. deliver() reopens the instance last assigned, which is the
	 * one the submit handler created just before sending.
	 */
	EvaluationDto evaluationDto;
	private RelativeLayout infoPanel;
	private LinearLayout typeLayout;
	private LinearLayout reevalLayout;
	private LinearLayout commentLayout;
	private LinearLayout rubriquesLayout;
	private LinearLayout rubriquesListLayout;
	private ScrollView scrollView;
	private ExpandableListView expandableListView;
	/**
	 * Index of the expanded group, or -1 while none has been expanded.
	 */
	private int selectedGroupIndex = -1;

	public static EvaluationDetailFragment newInstance() {
		return new EvaluationDetailFragment();
	}

	public static EvaluationDetailFragment newInstanceWithArguments(Bundle arguments) {
		EvaluationDetailFragment fragment = new EvaluationDetailFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * DatePicker and Calendar both count months from 0, so the month passes through unchanged. The
	 * calendar is not cleared, so the result keeps the current time of day, and only its day part
	 * is used by the callers.
	 */
	public static Date getPickerDate(DatePicker picker) {
		int dayOfMonth = picker.getDayOfMonth();
		int month = picker.getMonth();
		int year = picker.getYear();
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, dayOfMonth);
		return calendar.getTime();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_evaluations_details, container, false);
		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		backStackManager = getParentFragment().getChildFragmentManager();
		parentFragment = (EvaluationsFragment) getParentFragment();
		service = ((DossierActivity) activity).getService();
		utilisateur = getApplicationInstance().currentUser;
		patient = ((DossierActivity) activity).patient;
		rubriqueDto = new RubriqueDto(activity.getApplicationContext());
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView_evaluations);
		infoPanel = (RelativeLayout) rootView.findViewById(R.id.layout_evaluation_panel_info);
		reevalLayout = (LinearLayout) rootView.findViewById(R.id.layout_evaluation_date_reeval);
		typeLayout = (LinearLayout) rootView.findViewById(R.id.layout_evaluation_type_eval);
		commentLayout = (LinearLayout) rootView.findViewById(R.id.layout_evaluation_comment);
		rubriquesLayout = (LinearLayout) rootView.findViewById(R.id.layout_evaluation_rubriques);
		rubriquesListLayout = (LinearLayout) rootView.findViewById(R.id.layout_evaluation_rubriques_list);
		typeSpinner = (Spinner) rootView.findViewById(R.id.evaluation_spinner_types_evaluation);
		modifLabel = (TextView) rootView.findViewById(R.id.evaluation_tv_modif);
		reevalDateView = (TextView) rootView.findViewById(R.id.evaluation_detail_add_date_reeval);
		typeLabel = (TextView) rootView.findViewById(R.id.evaluation_detail_nom);
		personnelLabel = (TextView) rootView.findViewById(R.id.evaluation_detail_personnel);
		dateLabel = (TextView) rootView.findViewById(R.id.evaluation_detail_date);
		dateReevalLabel = (TextView) rootView.findViewById(R.id.evaluation_detail_date_reeval);
		scoreLabel = (TextView) rootView.findViewById(R.id.evaluation_detail_score);
		commentView = (TextView) rootView.findViewById(R.id.evaluation_detail_comment);
		addCommentButton = (Button) rootView.findViewById(R.id.btn_evaluation_add_comment);
		addDateButton = (Button) rootView.findViewById(R.id.btn_evaluation_add_date);
		submitButton = (Button) rootView.findViewById(R.id.btn_evaluation_submit);
		expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandable_list_view_evaluation);
		expandableListView.setOnGroupCollapseListener(this);
		expandableListView.setOnGroupExpandListener(this);
		// Hidden until a mode that allows saving (new or edit) shows it.
		submitButton.setVisibility(View.INVISIBLE);
		isEditing = false;
		submitButton.setOnClickListener(new View.OnClickListener() {
			// Validates the input, computes the score, stores the evaluation, then either syncs or
			// pops the screen. resultat carries the score, or -1 when there is nothing to score
			// and -2 when some rubriques are unanswered.
			@Override
			public final void onClick(View v) {
				Integer resultat = 0;
				boolean resultatBool = true;
				boolean erreur = false;
				// Non-Karnofsky evaluations are scored from the coefficients of the chosen
				// answers.
				if (!evaluation.getTypeEvaluationId().equals("KARNO")) {
					final List<String> reponses = new ArrayList<String>();
					if (isComplexe) {
						if (groupAdapter != null) {
							// An empty tree or an empty coeffs map leaves reponses empty, which
							// later gives the -1 error.
							if (groupAdapter.getItemCount() > 0 && groupAdapter.coeffs.size() > 0) {
								// getItemCount counts groups plus children, so every group and
								// every child needs an entry in answers. With 2 groups holding 3
								// and 2 children, 7 answers are required, and 6 gives the -2
								// error.
								if (groupAdapter.getItemCount() == groupAdapter.answers.size()) {
									for (Iterator it = groupAdapter.coeffs.entrySet().iterator(); it
											.hasNext();) {
										Map.Entry<Rubrique, String> entry = (Map.Entry<Rubrique, String>) it
												.next();
										reponses.add(entry.getValue());
									}
								} else {
									erreur = true;
								}
							}
						}
					} else {
						if (reponsesAdapter != null) {
							// Same rule for the flat list: the answers map must hold one entry per
							// displayed rubrique.
							if (reponsesAdapter.getCount() > 0
									&& reponsesAdapter.coeffs.size() > 0) {
								// Qtité réponses == qtité réponses data source
								if (reponsesAdapter.getCount() == reponsesAdapter.answers.size()) {
									for (Iterator it = reponsesAdapter.coeffs.entrySet().iterator(); it
											.hasNext();) {
										Map.Entry<String, String> entry = (Map.Entry<String, String>) it
												.next();
										reponses.add(entry.getValue());
									}
								} else {
									erreur = true;
								}
							}
						}
					}
					if (erreur) {
						resultat = -2;
					} else {
						// Only coefficients made purely of digits are added. For "2", "3", "" and
						// "-1" the total is 5, because the minus sign fails isDigitsOnly. A
						// non-empty list whose entries are all skipped scores 0 and is accepted.
						if (reponses.size() > 0) {
							int total = 0;
							for (final String str : reponses) {
								if (!TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str)) {
									total += Integer.parseInt(str);
								}
							}
							resultat = total;
						} else {
							resultat = -1;
						}
					}
					// A negative code stops the save before anything reaches the database or the
					// evaluation object.
					if (resultat.intValue() < 0) {
						if (resultat.intValue() == -1) {
							Toast.makeText(activity, R.string.error_evaluation_invalid, Toast.LENGTH_SHORT).show();
						} else if (resultat.intValue() == -2) {
							Toast.makeText(
									activity,
									R.string.error_evaluation_missing_answers,
									Toast.LENGTH_SHORT).show();
						}
						return;
					}
				} else if (usesDotNet(patient)) {
					// Une seule évaluation IK par jour, et aucune sur une période déjà facturée
					final String dateDerniereFacturation = patient.getDateDerniereFacturation();
					final String evalToBeInsertedDate = evaluation.getDate();
					final Evaluation lastEvaluation = getLastKarnofskyEvaluation();

					String lastEvaluationDate = null;
					hirondelle.date4j.DateTime lastEvaluationDay = null;
					hirondelle.date4j.DateTime dernierJourFacture = null;
					hirondelle.date4j.DateTime evaluationDay = null;

					if (lastEvaluation != null) {
						lastEvaluationDate = lastEvaluation.getDate();
					}
					if (patient != null && TextUtils.isEmpty(lastEvaluationDate)) {
						lastEvaluationDate = patient.getDateDernierIK();
					}
					if (!TextUtils.isEmpty(lastEvaluationDate)) {
						lastEvaluationDay = new hirondelle.date4j.DateTime(lastEvaluationDate);
					}

					if (!TextUtils.isEmpty(dateDerniereFacturation)) {
						dernierJourFacture = new hirondelle.date4j.DateTime(dateDerniereFacturation);
					}
					if (!TextUtils.isEmpty(evalToBeInsertedDate)) {
						evaluationDay = new hirondelle.date4j.DateTime(evalToBeInsertedDate);
					}
					// Today in the application time zone; only its year, month and day are
					// compared below.
					final hirondelle.date4j.DateTime now = hirondelle.date4j.DateTime.today(AppConfig.timeZone);

					// With a known last IK date, the save is refused when its year, month and day
					// equal those of now. The refusal shows a toast and calls backStackManager.popBackStack()
					// without saving anything.
					if (lastEvaluationDay != null) {
						resultatBool = lastEvaluationDay.getYear().equals(now.getYear()) && lastEvaluationDay.getMonth().equals(now.getMonth()) && lastEvaluationDay.getDay().equals(now.getDay());
						if (resultatBool) {
							Toast.makeText(activity, "Impossible d'ajouter une autre évaluation IK aujourd'hui", Toast.LENGTH_LONG).show();
							backStackManager.popBackStack();
							return;
						}
					}

					// lteq includes equality, so an evaluation dated on the last billed day itself
					// is refused, as is any earlier one. Either missing date skips this check.
					if (dernierJourFacture != null && evaluationDay != null && evaluationDay.lteq(dernierJourFacture)) {
						Toast.makeText(activity, "Impossible d'ajouter cette évaluation, la période a déjà été facturée", Toast.LENGTH_LONG).show();
						backStackManager.popBackStack();
						return;
					}
				}

				// Common save path for every type. The comment and reevaluation date are read from
				// the views, because the dialogs only write into those views. service must be set,
				// since its id is copied unconditionally.
				final String comment = commentView.getText().toString();
				final String reevalDate = reevalDateView.getText().toString();
				evaluation.setDateReevaluation(reevalDate);
				evaluation.setContexte(comment);
				evaluation.setDetail(true);
				evaluation.setServiceId(service.getId());
				// Karnofsky needs a selected radio row, and its score is the rubrique order times
				// ten: ordre 7 gives 70.0.
				if (evaluation.getTypeEvaluationId().equals("KARNO")) {
					if (karnoAdapter == null || karnoAdapter.selectedRubrique == null) {
						Toast.makeText(activity, R.string.error_evaluation_invalid, Toast.LENGTH_SHORT).show();
						return;
					}
					final Rubrique rubrique = karnoAdapter.selectedRubrique;
					evaluation.setIdIndiceKarnofsky(rubrique.getId());
					evaluation.setScore(rubrique.getOrdre() * 10.0);
				} else {
					// collectReponses turns the adapter answers into ReponseReelle rows with fresh
					// negative ids; the score is the sum computed above.
					final List<ReponseReelle> reponses = collectReponses();
					evaluation.setReponsesReelles(reponses);
					evaluation.setScore(resultat.doubleValue());
				}
				evaluationDto = new EvaluationDto(getActivity().getApplicationContext());
				evaluationDto.open();
				// An edited evaluation already has a row, so it goes through insertOrUpdate, while
				// a new one is inserted. Any exception turns into the failure toast, and the
				// screen stays open so the user can retry.
				try {
					if (isEditing) {
						evaluationDto.insertOrUpdate(evaluation);
					} else {
						evaluationDto.insert(evaluation);
					}
					resultatBool = true;
				} catch (Exception e) {
					resultatBool = false;
				} finally {
					evaluationDto.close();
				}
				// After a successful store the patient's in-memory list is updated first. With
				// sync possible, popping waits for deliver(); otherwise the screen closes at once.
				if (resultatBool) {
					patient.updateEvaluation(evaluation);
					if (AppUtils.isSyncPossible(activity)) {
						sendEvaluations(evaluation);
					} else {
						Toast.makeText(
								activity,
								R.string.evaluation_insertion_ok,
								Toast.LENGTH_SHORT).show();
						backStackManager.popBackStack();
					}
				} else {
					Toast.makeText(activity, R.string.evaluation_insertion_not_ok, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Only an argument evaluation with a negative id is editable; one with a positive id opens
		// read-only.
		if (getArguments() != null) {
			evaluation = getArguments().getParcelable("evaluation");
			isEditing = evaluation != null && evaluation.getId() < 0;
		}
		// A new evaluation gets the next negative local id, the current user, the current
		// timestamp in yyyy-MM-dd HH:mm:ss and the patient id. Its type stays unset until the
		// spinner reports a selection.
		if (evaluation == null) {
			evaluation = new Evaluation();
			evaluation.setId(nextEvaluationId());
			evaluation.setPersonnel(utilisateur.getId());
			evaluation.setPersonnelLibelle(utilisateur.getNomPrenom());
			Calendar cal = GregorianCalendar.getInstance();
			evaluation.setDate(DateUtils.formatDate(cal.getTime(), "yyyy-MM-dd HH:mm:ss"));
			evaluation.setMaladeId(patient.getId());
			isNewEvaluation = true;
		}
		// Run after isNewEvaluation is set, because both helpers branch on it.
		updateCommentView();
		updateReevalView();
		if (isNewEvaluation) {
			infoPanel.setVisibility(View.GONE);
			typeLayout.setVisibility(View.VISIBLE);
			reevalLayout.setVisibility(View.VISIBLE);
			// The parent's cached types are reused when present. Otherwise the database read runs
			// off the UI thread behind a progress dialog, which setupTypeSpinner dismisses.
			if (parentFragment.typeEvaluations == null || parentFragment.typeEvaluations.size() == 0) {
				loadingDialog = ProgressDialog.show(getContext(), null, getString(R.string.progressdialog_loading));
				new Thread() {
					@Override
					public final void run() {
						TypeEvaluationDto typeEvaluationDto = new TypeEvaluationDto(getActivity());
						typeEvaluationDto.open();
						try {
							if (service != null) {
								typeEvaluations = typeEvaluationDto.getList(service.getId());
							} else {
								typeEvaluations = typeEvaluationDto.getList();
							}
						} catch (SQLException e) {
							ACRA.getErrorReporter().handleException(e);
						} finally {
							typeEvaluationDto.close();
						}
						// The spinner is a view, so its setup is posted back to the UI thread once
						// the list is read.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								setupTypeSpinner();
							}
						});
					}
				}.start();
			} else {
				typeEvaluations = parentFragment.typeEvaluations;
				setupTypeSpinner();
			}
			// Opens an edit box prefilled with the current comment, caret at the end. OK copies
			// the text into commentView, and updateCommentView then swaps the add button for the
			// visible comment.
			addCommentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					final LayoutInflater factory = LayoutInflater.from(getActivity());
					final String mComment = commentView.getText().toString();
					int cursorPos = 0;

					final View textEntryView = factory.inflate(R.layout.dialog_commentaire_evaluation, null);
					/* Creation d'un listenner et d'une boite de dialogue */
					final EditText text = (EditText) textEntryView
							.findViewById(R.id.commentaire_new_eval);
					text.setText(mComment);
					cursorPos = text.getText().length();
					Selection.setSelection(text.getText(), cursorPos);

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
					builder.setTitle("Saisie du commentaire");
					builder.setView(textEntryView);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int whichButton) {
							String commentText = text.getText().toString();
							commentView.setText(commentText);
							updateCommentView();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				}
			});
			// The picker only allows today up to one month ahead. DayOverflow.FirstDay moves an
			// end date that does not exist, such as day 31 in a 30-day month, to the first day of
			// the month after. "Supprimer" clears the date, and the neutral button leaves it
			// unchanged.
			addDateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					final DatePicker picker = new DatePicker(activity);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						picker.setCalendarViewShown(false);
					}
					hirondelle.date4j.DateTime now = hirondelle.date4j.DateTime.today(AppConfig.timeZone);
					hirondelle.date4j.DateTime nextMonth = now.plus(0, 1, 0, 0, 0, 0, 0, hirondelle.date4j.DateTime.DayOverflow.FirstDay);
					picker.setMinDate(now.getMilliseconds(AppConfig.timeZone));
					picker.setMaxDate(nextMonth.getMilliseconds(AppConfig.timeZone));

					new android.support.v7.app.AlertDialog.Builder(activity).setView(picker)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									// Both days are formatted as yyyy-MM-dd, so comparing the
									// strings orders them by calendar day and ignores the time of
									// day.
									final Date today = new Date();
									final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", AppConfig.locale);
									final String pickerDateStr = sdf.format(getPickerDate(picker));
									// Today or a later day is accepted, and it is stored as
									// yyyy-MM-dd. Any other pick clears the date and shows a toast.
									if (pickerDateStr.compareTo(sdf.format(today)) >= 0) {
										reevalDateView.setText(pickerDateStr);
										addDateButton.setVisibility(View.GONE);
									} else {
										Toast.makeText(activity.getApplicationContext(), R.string.alert_dialog_commande_date_livraison_erreur, Toast.LENGTH_LONG).show();
										reevalDateView.setText(null);
									}
									updateReevalView();
								}
							})
							.setNegativeButton(R.string.btn_supprimer, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									reevalDateView.setText(null);
									updateReevalView();
								}
							}).setNeutralButton(android.R.string.cancel, null).show();
				}
			});
			// Shown only once the new-mode listeners are in place.
			submitButton.setVisibility(View.VISIBLE);
		} else {
			infoPanel.setVisibility(View.VISIBLE);
			typeLayout.setVisibility(View.GONE);
			commentLayout.setVisibility(View.VISIBLE);
			addCommentButton.setVisibility(View.GONE);
			commentView.setVisibility(View.VISIBLE);
			reevalLayout.setVisibility(View.GONE);
			typeLabel.setText(evaluation.getTypeEvaluation().getLibelle());
			personnelLabel.setText(evaluation.getPersonnelLibelle());
			addDateButton.setVisibility(View.GONE);
			reevalDateView.setVisibility(View.VISIBLE);
			dateLabel.setText(DateUtils.formatDateTimeShort(evaluation.getDate()));
			String dateReeval = DateUtils.formatDateOnly(evaluation.getDateReevaluation());
			if (!TextUtils.isEmpty(dateReeval)) {
				dateReevalLabel.setVisibility(View.VISIBLE);
				dateReevalLabel.setText(getString(R.string.evaluation_list_item_date_reeval, dateReeval));
			} else {
				dateReevalLabel.setVisibility(View.GONE);
			}
			// The score is truncated for display: 72.9 shows as 72.
			final int score = evaluation.getScore().intValue();
			scoreLabel.setText(String.valueOf(score));
			commentView.setText(evaluation.getContexte());
			// An evaluation without a comment hides the comment section, leaving only the hint.
			if (TextUtils.isEmpty(evaluation.getContexte())) {
				commentLayout.setVisibility(View.GONE);
				commentView.setHint(R.string.evaluation_detail_no_comment);
			}
			// Builds the answer rows for the stored type, reading its stored answers.
			displayEvaluation(evaluation);
			// Edit mode keeps the stored type, shown as a label instead of the spinner, and
			// reopens the date, comment and submit inputs.
			if (isEditing) {
				infoPanel.setVisibility(View.GONE);
				typeLayout.setVisibility(View.VISIBLE);
				modifLabel.setVisibility(View.VISIBLE);
				rubriquesLayout.setVisibility(View.VISIBLE);
				modifLabel.setText(evaluation.getTypeEvaluation().getLibelle());
				typeSpinner.setVisibility(View.GONE);
				submitButton.setVisibility(View.VISIBLE);

				// Edit mode needs its own listener here, because updateReevalView only handles new
				// evaluations. The dialog keeps the same today-to-one-month range and the same
				// rules.
				reevalDateView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						final DatePicker picker = new DatePicker(activity);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							picker.setCalendarViewShown(false);
						}
						hirondelle.date4j.DateTime now = hirondelle.date4j.DateTime.today(AppConfig.timeZone);
						hirondelle.date4j.DateTime nextMonth = now.plus(0, 1, 0, 0, 0, 0, 0, hirondelle.date4j.DateTime.DayOverflow.FirstDay);
						picker.setMinDate(now.getMilliseconds(AppConfig.timeZone));
						picker.setMaxDate(nextMonth.getMilliseconds(AppConfig.timeZone));

						new android.support.v7.app.AlertDialog.Builder(activity).setView(picker)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										final Date today = new Date();
										final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", AppConfig.locale);
										final String pickerDateStr = sdf.format(getPickerDate(picker));
										if (pickerDateStr.compareTo(sdf.format(today)) >= 0) {
											reevalDateView.setText(pickerDateStr);
											addDateButton.setVisibility(View.GONE);
										} else {
											Toast.makeText(activity.getApplicationContext(), R.string.alert_dialog_commande_date_livraison_erreur, Toast.LENGTH_LONG).show();
											reevalDateView.setText(null);
										}
										updateReevalView();
									}
								})
								.setNegativeButton(R.string.btn_supprimer, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										reevalDateView.setText(null);
										updateReevalView();
									}
								}).setNeutralButton(android.R.string.cancel, null).show();
					}
				});

				// Same comment dialog as in new mode, for an edited evaluation that has no comment
				// yet.
				addCommentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						final LayoutInflater factory = LayoutInflater.from(getActivity());
						final String mComment = commentView.getText().toString();
						int cursorPos = 0;

						final View textEntryView = factory.inflate(R.layout.dialog_commentaire_evaluation, null);
						/* Creation d'un listenner et d'une boite de dialogue */
						final EditText text = (EditText) textEntryView
								.findViewById(R.id.commentaire_new_eval);
						text.setText(mComment);
						cursorPos = text.getText().length();
						Selection.setSelection(text.getText(), cursorPos);

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
						builder.setTitle("Saisie du commentaire");
						builder.setView(textEntryView);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int whichButton) {
								String commentText = text.getText().toString();
								commentView.setText(commentText);
								updateCommentView();
							}
						});
						builder.setNegativeButton(android.R.string.cancel, null);
						builder.show();
						commentView.setVisibility(View.VISIBLE);
					}
				});

				// Tapping an existing comment of an edited evaluation reopens it in the same
				// dialog.
				commentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						final LayoutInflater factory = LayoutInflater.from(getActivity());

						final View textEntryView = factory.inflate(R.layout.dialog_commentaire_evaluation, null);
						final String mComment = commentView.getText().toString();
						int cursorPos = 0;

						/* Creation d'un listenner et d'une boite de dialogue */
						final EditText text = (EditText) textEntryView
								.findViewById(R.id.commentaire_new_eval);
						text.setText(mComment);
						cursorPos = text.getText().length();
						Selection.setSelection(text.getText(), cursorPos);

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
						builder.setTitle("Saisie du commentaire");
						builder.setView(textEntryView);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int whichButton) {
								String commentText = text.getText().toString();
								commentView.setText(commentText);
								updateCommentView();
							}
						});
						builder.setNegativeButton(android.R.string.cancel, null);
						builder.show();
					}
				});

				// Same picker as the other date listeners; the date view is made visible right
				// after the dialog opens.
				addDateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						final DatePicker picker = new DatePicker(activity);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							picker.setCalendarViewShown(false);
						}
						hirondelle.date4j.DateTime now = hirondelle.date4j.DateTime.today(AppConfig.timeZone);
						hirondelle.date4j.DateTime nextMonth = now.plus(0, 1, 0, 0, 0, 0, 0, hirondelle.date4j.DateTime.DayOverflow.FirstDay);
						picker.setMinDate(now.getMilliseconds(AppConfig.timeZone));
						picker.setMaxDate(nextMonth.getMilliseconds(AppConfig.timeZone));

						new android.support.v7.app.AlertDialog.Builder(activity).setView(picker)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										final Date today = new Date();
										final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", AppConfig.locale);
										final String pickerDateStr = sdf.format(getPickerDate(picker));
										if (pickerDateStr.compareTo(sdf.format(today)) >= 0) {
											reevalDateView.setText(pickerDateStr);
											addDateButton.setVisibility(View.GONE);
										} else {
											Toast.makeText(activity.getApplicationContext(), R.string.alert_dialog_commande_date_livraison_erreur, Toast.LENGTH_LONG).show();
											reevalDateView.setText(null);
										}
										updateReevalView();
									}
								})
								.setNegativeButton(R.string.btn_supprimer, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										reevalDateView.setText(null);
										updateReevalView();
									}
								}).setNeutralButton(android.R.string.cancel, null).show();
						reevalDateView.setVisibility(View.VISIBLE);
					}
				});

				// The stored reevaluation date decides whether the add button or the date itself
				// is shown.
				if (TextUtils.isEmpty(evaluation.getDateReevaluation())) {
					reevalLayout.setVisibility(View.VISIBLE);
					addDateButton.setVisibility(View.VISIBLE);
					reevalDateView.setVisibility(View.GONE);
				} else {
					reevalLayout.setVisibility(View.VISIBLE);
					addDateButton.setVisibility(View.GONE);
					reevalDateView.setVisibility(View.VISIBLE);
					reevalDateView.setEnabled(true);
					reevalDateView.setText(evaluation.getDateReevaluation());
				}
				// The stored comment decides whether the add button or the comment text is shown.
				if (TextUtils.isEmpty(evaluation.getContexte())) {
					commentLayout.setVisibility(View.VISIBLE);
					commentView.setVisibility(View.GONE);
					addCommentButton.setVisibility(View.VISIBLE);
					addCommentButton.setEnabled(true);
				} else {
					commentLayout.setVisibility(View.VISIBLE);
					addCommentButton.setVisibility(View.GONE);
					commentView.setVisibility(View.VISIBLE);
					commentView.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Resets the answer area to wrap_content before rows are rebuilt, so a height from a previous
	 * type does not persist. The flat list is emptied, so switching type does not stack old rows
	 * under new ones.
	 */
	private void updateLayoutVisibility(boolean isComplexe) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rubriquesLayout.getLayoutParams();
		layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		rubriquesLayout.setLayoutParams(layoutParams);
		rubriquesLayout.refreshDrawableState();
		scrollView.refreshDrawableState();
		if (isComplexe) {
			rubriquesListLayout.setVisibility(View.GONE);
			expandableListView.setVisibility(View.VISIBLE);
		} else {
			rubriquesListLayout.removeAllViews();
			rubriquesListLayout.setVisibility(View.VISIBLE);
			expandableListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the comment section in step with the text of commentView. An empty text shows the add
	 * button for a new evaluation and hides the whole section otherwise. A non-empty text is
	 * shown, and for a new evaluation it becomes tappable to edit again; the listener is set anew
	 * on each call.
	 */
	final void updateCommentView() {
		if (commentView != null) {
			final String commentString = commentView.getText().toString();
			if (TextUtils.isEmpty(commentString)) {
				commentView.setVisibility(View.GONE);
				commentView.setClickable(false);
				if (isNewEvaluation) {
					addCommentButton.setVisibility(View.VISIBLE);
				} else {
					commentLayout.setVisibility(View.GONE);
				}
			} else {
				commentLayout.setVisibility(View.VISIBLE);
				commentView.setVisibility(View.VISIBLE);
				if (isNewEvaluation) {
					commentView.setClickable(true);
					commentView.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(View v) {
							final LayoutInflater factory = LayoutInflater.from(getActivity());
							final String mComment = commentView.getText().toString();
							int cursorPos = 0;

							final View textEntryView = factory.inflate(R.layout.dialog_commentaire_evaluation, null);
							/* Creation d'un listenner et d'une boite de dialogue */
							final EditText text = (EditText) textEntryView
									.findViewById(R.id.commentaire_new_eval);
							text.setText(mComment);
							cursorPos = text.getText().length();
							Selection.setSelection(text.getText(), cursorPos);

							android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
							builder.setTitle("Saisie du commentaire");
							builder.setView(textEntryView);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialog, int whichButton) {
									String commentText = text.getText().toString();
									commentView.setText(commentText);
									updateCommentView();
								}
							});
							builder.setNegativeButton(android.R.string.cancel, null);
							builder.show();
						}
					});
				}
				addCommentButton.setVisibility(View.GONE);
			}
		}
	}

	final void updateReevalView() {
		// Only new evaluations manage their reevaluation row here. An edited evaluation sets its
		// row up in onActivityCreated().
		if (reevalDateView != null && isNewEvaluation) {
			final String reevalDateString = reevalDateView.getText().toString();
			// An empty date shows the add button; a set date shows the date, which reopens the
			// same picker when tapped.
			if (TextUtils.isEmpty(reevalDateString)) {
				reevalDateView.setVisibility(View.GONE);
				addDateButton.setVisibility(View.VISIBLE);
			} else {
				addDateButton.setVisibility(View.GONE);
				reevalDateView.setVisibility(View.VISIBLE);
				reevalDateView.setClickable(true);
				reevalDateView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						final DatePicker picker = new DatePicker(activity);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							picker.setCalendarViewShown(false);
						}
						hirondelle.date4j.DateTime now = hirondelle.date4j.DateTime.today(AppConfig.timeZone);
						hirondelle.date4j.DateTime nextMonth = now.plus(0, 1, 0, 0, 0, 0, 0, hirondelle.date4j.DateTime.DayOverflow.FirstDay);
						picker.setMinDate(now.getMilliseconds(AppConfig.timeZone));
						picker.setMaxDate(nextMonth.getMilliseconds(AppConfig.timeZone));

						new android.support.v7.app.AlertDialog.Builder(activity).setView(picker)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										final Date today = new Date();
										final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", AppConfig.locale);
										final String pickerDateStr = sdf.format(getPickerDate(picker));
										if (pickerDateStr.compareTo(sdf.format(today)) >= 0) {
											reevalDateView.setText(pickerDateStr);
											addDateButton.setVisibility(View.GONE);
										} else {
											Toast.makeText(activity.getApplicationContext(), R.string.alert_dialog_commande_date_livraison_erreur, Toast.LENGTH_LONG).show();
											reevalDateView.setText(null);
										}
										updateReevalView();
									}
								})
								.setNegativeButton(R.string.btn_supprimer, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										reevalDateView.setText(null);
										updateReevalView();
									}
								}).setNeutralButton(android.R.string.cancel, null).show();
					}
				});
			}
		}
	}

	/**
	 * Rebuilds the answer area for the evaluation's current type. It is called once for a stored
	 * evaluation and again on each spinner selection. The default possible answers of every
	 * rubrique are loaded first and passed on, so the adapters can prefill their maps.
	 */
	private void displayEvaluation(Evaluation evaluation) {
		if (evaluation == null) {
			return;
		}
		clearAdapters();
		isComplexe = isComplexeEvaluation(evaluation);
		updateLayoutVisibility(isComplexe);

		final List<Rubrique> rubriques = loadRubriques(evaluation.getTypeEvaluationId());
		List<ReponsePossible> reponsesPossibles = null;
		reponsesPossibles = loadReponsesPossibles(rubriques);

		if (rubriques != null && rubriques.size() > 0) {
			if (isComplexe) {
				// The group tree maps each root rubrique to its sorted children.
				final HashMap<Rubrique, List<Rubrique>> data = getRubriqueTree(rubriques);
				groupAdapter = new RubriqueExpandableAdapter(activity, data, reponsesPossibles);
				expandableListView.setAdapter(groupAdapter);
				// Binding every child once loads the stored answers of an edited evaluation.
				if (isEditing) {
					for (int g = 0; g < groupAdapter.getGroupCount(); g++) {
						for (int c = 0; c < groupAdapter.getChildrenCount(g); c++) {
							groupAdapter.getChildView(g, c, false, null, expandableListView);
						}
					}
				}
				// The expandable list sits inside a ScrollView, so the height of the answer area
				// is set explicitly from measured rows.
				updateLayoutHeight(expandableListView);
			} else {
				// Each flat row is built once by the adapter and added straight to the layout.
				// Rows only react to taps in new or edit mode.
				if (!evaluation.getTypeEvaluationId().equals("KARNO")) {
					reponsesAdapter = new RubriqueAdapter(activity, rubriques, reponsesPossibles);
					for (int i = 0; i < reponsesAdapter.getCount(); i++) {
						final View rubriqueView = reponsesAdapter.getView(i, null, null);
						if (rubriqueView != null) {
							if (isNewEvaluation || isEditing) {
								rubriqueView.setOnClickListener(new ReponseClickListener(i));
								rubriqueView.setOnLongClickListener(new ReponseLongClickListener(i));
							}
							rubriquesListLayout.addView(rubriqueView);
						}
					}
				} else {
					// Karnofsky levels become radio buttons in one group, with the stored level
					// preselected through getIdIndiceKarnofsky. Each row's id is its index, so
					// RadioGroup can tell its buttons apart.
					karnoAdapter = new KarnoAdapter(activity, rubriques, evaluation.getIdIndiceKarnofsky());
					if (karnoAdapter.getCount() > 0) {
						final RadioGroup radioGroup = new RadioGroup(activity);
						radioGroup.setOrientation(RadioGroup.VERTICAL);
						radioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						for (int i = 0; i < karnoAdapter.getCount(); i++) {
							final View rubriqueView = karnoAdapter.getView(i, null, null);
							if (rubriqueView != null) {
								rubriqueView.setId(i);
								if (isNewEvaluation || isEditing) {
									rubriqueView.setOnClickListener(new KarnoClickListener(karnoAdapter, i));
								}
								radioGroup.addView(rubriqueView);
							}
						}
						rubriquesListLayout.addView(radioGroup);
					}
				}
			}
		} else {
			// With no rubriques both answer adapters are dropped, so submit finds nothing and
			// reports the -1 error.
			reponsesAdapter = null;
			groupAdapter = null;
		}
	}

	/**
	 * Only the flat and group adapters are reset; karnoAdapter keeps its last value until a
	 * Karnofsky type builds a new one.
	 */
	private void clearAdapters() {
		reponsesAdapter = null;
		groupAdapter = null;
	}

	/**
	 * A rubrique with an empty parent id is a root. Duplicates by equals are skipped, and the
	 * roots are sorted by Rubrique's natural order.
	 */
	private static List<Rubrique> getRootRubriques(List<Rubrique> rubriques) {
		final List<Rubrique> res = new ArrayList<Rubrique>();
		if (rubriques != null && rubriques.size() > 0) {
			for (final Rubrique rubrique : rubriques) {
				if (TextUtils.isEmpty(rubrique.getIdParent()) && !res.contains(rubrique)) {
					res.add(rubrique);
				}
			}
		}
		Collections.sort(res);
		return res;
	}

	/**
	 * Example: roots A and B with A1 and A2 whose parent is A give {A: [A1, A2], B: []}. A
	 * rubrique whose parent is itself a child matches no root and is left out of the tree.
	 */
	private static HashMap<Rubrique, List<Rubrique>> getRubriqueTree(List<Rubrique> rubriques) {
		final HashMap<Rubrique, List<Rubrique>> res = new HashMap<Rubrique, List<Rubrique>>();
		if (rubriques != null && rubriques.size() > 0) {
			final List<Rubrique> groupList = getRootRubriques(rubriques);
			if (groupList.size() > 0) {
				for (final Rubrique group : groupList) {
					final List<Rubrique> rubriquesOfGroup = new ArrayList<Rubrique>();
					for (final Rubrique rubrique : rubriques) {
						if (!TextUtils.isEmpty(rubrique.getIdParent())) {
							if (rubrique.getIdParent().equals(group.getId())) {
								if (!rubriquesOfGroup.contains(rubrique)) {
									rubriquesOfGroup.add(rubrique);
								}
							}
						}
					}
					Collections.sort(rubriquesOfGroup);
					res.put(group, rubriquesOfGroup);
				}
			}
		}
		return res;
	}

	/**
	 * Spinner reports its initial selection once laid out, so the first type is displayed without
	 * any user action. Each later selection sets the evaluation type and rebuilds the answer area.
	 */
	final void setupTypeSpinner() {
		final TypeEvaluationAdapter adapter = new TypeEvaluationAdapter(activity, typeEvaluations);
		typeSpinner.setAdapter(adapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final TypeEvaluation typeEvaluation = adapter.getTypeEvaluation(position);
				// These three type ids are listed but cannot be filled in. Their rubriques are
				// hidden and the date and comment inputs disabled, yet the evaluation still takes
				// the type.
				final boolean isDisabled = typeEvaluation.getId().equals("AGGIR") || typeEvaluation.getId().equals("AGGIR2") || typeEvaluation.getId().equals("KUNT");
				if (isDisabled) {
					rubriquesLayout.setVisibility(View.GONE);
					reevalDateView.setEnabled(false);
					addCommentButton.setEnabled(false);
					Toast.makeText(activity, String.format("\"%s\" non dispo", typeEvaluation.getLibelle()), Toast.LENGTH_SHORT).show();
				} else {
					rubriquesLayout.setVisibility(View.VISIBLE);
					addCommentButton.setEnabled(true);
					reevalDateView.setEnabled(true);
				}
				evaluation.setTypeEvaluation(typeEvaluation);
				evaluation.setTypeEvaluationId(typeEvaluation.getId());
				displayEvaluation(evaluation);
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Dismisses the dialog shown while the types were loading in the background.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * False when the evaluation or its type is missing, which yields the flat-list layout.
	 */
	private static boolean isComplexeEvaluation(Evaluation evaluation) {
		return evaluation != null && !(evaluation.getTypeEvaluation() == null) && (evaluation.getTypeEvaluation().isComplexe());
	}

	/**
	 * Returns the initial empty list when the query fails, after reporting the error through ACRA.
	 */
	private List<Rubrique> loadRubriques(String typeEvaluationId) {
		List<Rubrique> rubriques = new ArrayList<Rubrique>();
		rubriqueDto.open();
		try {
			rubriques = rubriqueDto.getRubriquesByTypeEvaluation(typeEvaluationId);
		} catch (SQLException e) {
			e.getMessage();
			ACRA.getErrorReporter().handleException(e);
		} finally {
			rubriqueDto.close();
		}
		return rubriques;
	}

	/**
	 * Collects the default answers of every rubrique over one open connection. A failure on one
	 * rubrique is swallowed, so the others are still read.
	 */
	private List<ReponsePossible> loadReponsesPossibles(List<Rubrique> rubriques) {
		List<ReponsePossible> reponses = new ArrayList<ReponsePossible>();
		if (rubriques != null && rubriques.size() > 0) {
			final ReponsePossibleDto reponsePossibleDto = new ReponsePossibleDto(activity);
			reponsePossibleDto.open();
			for (Rubrique rubrique : rubriques) {
				try {
					reponses.addAll(reponsePossibleDto.getListDefaultValue(rubrique.getId()));
				} catch (Exception e) {
					e.getMessage();
				}
			}
			reponsePossibleDto.close();
		}
		return reponses;
	}

	/**
	 * All possible answers of one rubrique, or an empty list on a database error. The row and
	 * dialog code calls this on each bind or open, so it always reflects the database.
	 */
	private List<ReponsePossible> loadReponsesPossiblesFor(String rubriqueId) {
		final ReponsePossibleDto possibleDto = new ReponsePossibleDto(getActivity());
		List<ReponsePossible> reponsePossibles = new ArrayList<ReponsePossible>();
		possibleDto.open();
		try {
			reponsePossibles = possibleDto.getList(rubriqueId);
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			possibleDto.close();
		}
		return reponsePossibles;
	}

	/**
	 * Stored answers of one evaluation, or an empty list on a database error.
	 */
	private List<ReponseReelle> loadReponsesReelles(int evaluationId) {
		List<ReponseReelle> reponses = new ArrayList<ReponseReelle>();
		final ReponseReelleDto reponseReelleDto = new ReponseReelleDto(getActivity());
		reponseReelleDto.open();
		try {
			reponses = reponseReelleDto.getReponsesReellesByEvaluationId(evaluationId);
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			reponseReelleDto.close();
		}
		return reponses;
	}

	/**
	 * Returns null without a patient or service, or when the query throws.
	 */
	final Evaluation getLastKarnofskyEvaluation() {
		if (this.patient != null && this.service != null) {
			evaluationDto = new EvaluationDto(getActivity().getApplicationContext());
			evaluationDto.open();
			Evaluation ik = null;
			try {
				ik = evaluationDto.getLastIKOfPatient(patient.getId(), service.getId());

			} catch (SQLException ignored) {
			} finally {
				evaluationDto.close();
			}
			return ik;
		}
		return null;
	}

	/**
	 * Local ids count downward: a last id of -3 gives -4, and a last id of 0 or a query failure
	 * gives -1.
	 */
	private int nextEvaluationId() {
		evaluationDto = new EvaluationDto(getActivity().getApplicationContext());
		evaluationDto.open();
		int lastId = 0;
		try {
			lastId = evaluationDto.getLastId();
		} catch (SQLException e) {
			lastId = 0;
		} finally {
			evaluationDto.close();
		}
		return --lastId;
	}

	/**
	 * Same downward numbering for answer rows: a last id of -8 makes the next one -9.
	 */
	private int nextReponseReelleId() {
		int lastId = 0;
		final ReponseReelleDto reponseReelleDto = new ReponseReelleDto(activity.getApplicationContext());
		reponseReelleDto.open();
		try {
			lastId = reponseReelleDto.getLastReponseReelleId();
		} catch (Exception e) {
			lastId = 0;
		} finally {
			reponseReelleDto.close();
		}
		return --lastId;
	}

	/**
	 * Fixes the answer area to the height computed for the current groups.
	 */
	private void updateLayoutHeight(ExpandableListView listView) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rubriquesLayout
				.getLayoutParams();
		layoutParams.height = computeListHeight(listView);
		rubriquesLayout.setLayoutParams(layoutParams);
		rubriquesLayout.refreshDrawableState();
		scrollView.refreshDrawableState();
	}

	/**
	 * Reads the answers map of the active adapter and turns each entry into a ReponseReelle tied
	 * to the evaluation id. Ids start at nextReponseReelleId and go down by one per entry: a start
	 * of -5 with three answers gives -5, -6 and -7. The order follows HashMap iteration.
	 */
	final List<ReponseReelle> collectReponses() {
		int rId = nextReponseReelleId();
		final List<ChoiceAnswer> reponses = new ArrayList<ChoiceAnswer>();
		if (isComplexe) {
			if (groupAdapter != null) {
				if (groupAdapter.getGroupCount() > 0 && groupAdapter.answers.size() > 0) {
					for (final Iterator<Map.Entry<String, ChoiceAnswer>> it =
					     groupAdapter.answers.entrySet().iterator(); it.hasNext(); ) {
						final Map.Entry<String, ChoiceAnswer> entry = it.next();
						reponses.add(entry.getValue());
					}
				}
			}
		} else {
			if (reponsesAdapter != null) {
				if (reponsesAdapter.getCount() > 0 && reponsesAdapter.answers.size() > 0) {
					for (final Iterator<Map.Entry<String, ChoiceAnswer>> it =
					     reponsesAdapter.answers.entrySet().iterator(); it.hasNext(); ) {
						final Map.Entry<String, ChoiceAnswer> entry = it.next();
						reponses.add(entry.getValue());
					}
				}
			}
		}
		final List<ReponseReelle> res = new ArrayList<ReponseReelle>();
		if (reponses.size() > 0) {
			for (final ChoiceAnswer reponseRubrique : reponses) {
				final ReponseReelle reponse = new ReponseReelle();
				reponse.setId(rId);
				reponse.setIdEvaluation(evaluation.getId());
				reponse.setIdReponsePossible(reponseRubrique.reponseId);
				reponse.setCommentaire(reponseRubrique.commentaire);
				res.add(reponse);
				rId--;
			}
		}
		return res;
	}

	@Override
	public final void deliver(Object object) {
		final KeyValueEntry kv = (KeyValueEntry) object;
		if (kv.key.equals("ValideEvaluation")) {
			boolean isProcessed = false;
			if (kv.getValue() instanceof SoapPrimitive) {
				SoapPrimitive soapPrimitive = (SoapPrimitive) kv.getValue();
				if (!TextUtils.isEmpty(soapPrimitive.toString())) {
					final Evaluation receivedEvaluation = new com.google.gson.Gson().fromJson(soapPrimitive.toString(), Evaluation.class);
					if (receivedEvaluation != null) {
						evaluationDto.open();
						evaluationDto.getDatabase().beginTransaction();
						try {
							evaluationDto.replace(receivedEvaluation, this.evaluation);
							evaluationDto.getDatabase().setTransactionSuccessful();
							final Evaluation savedEvaluation = evaluationDto.get(receivedEvaluation.getId());
							patient.addEvaluation(savedEvaluation);
							patient.deleteEvaluation(this.evaluation);
							isProcessed = true;
						} catch (Exception e) {
							isProcessed = false;
						} finally {
							evaluationDto.getDatabase().endTransaction();
							evaluationDto.close();
						}
					}
				}
			}
			if (!isProcessed) {
				Toast.makeText(activity, R.string.evaluation_non_synchronisée, Toast.LENGTH_LONG).show();
			}
			// backStackManager.popBackStack() runs whether or not the sync succeeded, but only when isAdded() and
			// isVisible() both hold.
			if (isAdded() && isVisible()) {
				backStackManager.popBackStack();
			}
		}
	}

	/**
	 * One chosen answer: the id of a ReponsePossible plus optional free text. commentaire is left
	 * mutable, because the dialogs and the long-press handler update it in place inside the
	 * answers maps.
	 */
	private static final class ChoiceAnswer {
		public String reponseId;
		public String commentaire;

		private ChoiceAnswer(String reponseId, String commentaire) {
			this.reponseId = reponseId;
			this.commentaire = commentaire;
		}

		public static ChoiceAnswer of(String reponseId, String commentaire) {
			return new ChoiceAnswer(reponseId, commentaire);
		}
	}

	/**
	 * The evaluation goes as JSON under "jsonEvaluation" to the "ValideEvaluation" operation, and
	 * the reply comes back through deliver().
	 */
	private void sendEvaluations(Evaluation evaluation) {
		if (evaluation != null) {
			final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("jsonEvaluation", new com.google.gson.Gson().toJson(evaluation));
			new WsServiceTask(activity, this, getSession(), "ValideEvaluation", params, true).execute();
		}
	}

	@Override
	public final void onGroupCollapse(int groupPosition) {
		if (expandableListView != null) {
			updateLayoutHeight(expandableListView);
		}
	}

	@Override
	public final void onGroupExpand(int groupPosition) {
		// Un seul groupe ouvert à la fois
		if (selectedGroupIndex != -1 && groupPosition != selectedGroupIndex) {
			expandableListView.collapseGroup(selectedGroupIndex);
		}
		// Once the previous group is collapsed, the area is grown by this group's children.
		selectedGroupIndex = groupPosition;
		int height = 0;
		if ((expandableListView != null) && (groupAdapter != null)) {
			// Height is the groups-only value plus the first child's height times the number of
			// children. With groups of 40 px in a 5-group tree and a 60 px button, that gives 300.
			// Four children of 50 px then add 200 for 500 in all. A failure while measuring, such
			// as a group with no child, shows the configuration toast and keeps the groups-only
			// height.
			height = computeListHeight(expandableListView);
			try {
				int childrenHeight = 0;
				final ExpandableListView listView = expandableListView;
				if (listView != null) {
					final ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
					if (listAdapter != null) {
						final View childView =
								listAdapter.getChildView(groupPosition, 0, false, null, listView);
						childView.measure(0, 0);
						childrenHeight = childView.getMeasuredHeight();
					}
				}
				height += childrenHeight * groupAdapter.getChildrenCount(groupPosition);
			} catch (Exception e) {
				Toast.makeText((DossierActivity) activity, R.string.error_evaluation_bad_configuration, Toast.LENGTH_SHORT).show();
			}
		}
		LinearLayout.LayoutParams layoutParams =
				(LinearLayout.LayoutParams) rubriquesLayout.getLayoutParams();
		layoutParams.height = height;
		rubriquesLayout.setLayoutParams(layoutParams);
		rubriquesLayout.refreshDrawableState();
		scrollView.refreshDrawableState();
	}

	/**
	 * measure(0, 0) uses UNSPECIFIED in both directions, so the result is the view's natural
	 * height.
	 */
	private static int measureViewHeight(View view) {
		if (view == null) {
			return 0;
		}
		view.measure(0, 0);
		return view.getMeasuredHeight();
	}

	/**
	 * The first group view stands in for every group, so groups are assumed to share one height.
	 */
	private static int measureGroupHeight(ExpandableListView listView) {
		if (listView == null) {
			return 0;
		}
		final ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
		if (listAdapter == null) {
			return 0;
		}
		View childView = listAdapter.getGroupView(0, false, null, listView);
		childView.measure(0, 0);
		return childView.getMeasuredHeight();
	}

	/**
	 * One group height is counted for each group plus one extra, and the submit button's height is
	 * added in modes that show it. Example: 40 px groups, 4 groups and a 60 px button give 40 * 5
	 * + 60 = 260.
	 */
	private int computeListHeight(ExpandableListView listView) {
		final int groupHeight = measureGroupHeight(listView);
		int buttonHeight = 0;
		if (isEditing || isNewEvaluation) {
			buttonHeight = measureViewHeight(submitButton);
		}
		return groupHeight * (listView.getExpandableListAdapter().getGroupCount() + 1) + buttonHeight;
	}

	/**
	 * Holds the row's views, so the dialogs can update a displayed row through its tag.
	 */
	private static final class ViewHolder {
		TextView questionView;
		TextView reponseView;
		TextView coeffView;
		TextView commentView;
	}

	/**
	 * Radio rows for Karnofsky levels, over a sorted copy of the rubriques. selectedRubrique is
	 * set while the row matching selectedId renders, and later by clicks. The submit handler reads
	 * it.
	 */
	final class KarnoAdapter extends BaseAdapter {
		private List<Rubrique> rubriques = new ArrayList<Rubrique>();
		private Context context;
		Rubrique selectedRubrique;
		private String selectedId;

		@Override
		public final Object getItem(int position) {
			return getRubrique(position);
		}

		private KarnoAdapter(final Context context, final List<Rubrique> rubriques) {
			this.context = context;
			this.rubriques.addAll(rubriques);
			// Sorting the copy leaves the caller's list in its original order.
			if (this.rubriques != null && this.rubriques.size() > 0) {
				Collections.sort(this.rubriques);
			}
		}

		KarnoAdapter(final Context context, final List<Rubrique> rubriques, String selectedId) {
			this(context, rubriques);
			this.selectedId = selectedId;
		}

		@Override
		public final int getCount() {
			return rubriques.size();
		}

		public final Rubrique getRubrique(int position) {
			return rubriques.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.list_item_evaluation_radio, parent, false);
			}
			final Rubrique rubrique = getRubrique(position);
			final RadioButton item = (RadioButton) convertView.findViewById(android.R.id.text1);
			item.setText(rubrique.getLibelle());
			final boolean isSelected = rubrique.getId().equals(selectedId);
			if (isSelected) {
				selectedRubrique = rubrique;
			}
			item.setChecked(isSelected);
			item.setSelected(isSelected);
			// En consultation, seule la rubrique retenue est affichée
			if (!isNewEvaluation && !isEditing) {
				item.setEnabled(isSelected);
				item.setVisibility(!isSelected ? View.GONE : View.VISIBLE);
			}
			convertView.setTag(rubrique);
			return convertView;
		}
	}

	/**
	 * Changes the chosen level only for a new evaluation; in edit mode the stored level stays
	 * selected.
	 */
	final class KarnoClickListener implements View.OnClickListener {
		private int position;
		private KarnoAdapter karnoAdapter;

		KarnoClickListener(KarnoAdapter karnoAdapter, int position) {
			this.karnoAdapter = karnoAdapter;
			this.position = position;
		}

		@Override
		public final void onClick(View v) {
			if (!isNewEvaluation) {
				return;
			}
			if (karnoAdapter != null) {
				final Rubrique rubrique = karnoAdapter.getRubrique(position);
				karnoAdapter.selectedRubrique = rubrique;
			}
		}
	}

	/**
	 * Opens the answer dialog of the tapped flat row without the comment option.
	 */
	final class ReponseClickListener implements View.OnClickListener {
		private int position;

		ReponseClickListener(int position) {
			this.position = position;
		}

		@Override
		public final void onClick(View v) {
			if (isNewEvaluation || isEditing) {
				reponsesAdapter.showAnswerDialog(position, v, false);
			}
		}
	}

	/**
	 * Only a rubrique with exactly one possible answer, and either a saved comment or details
	 * text, opens the comment dialog. Returning false leaves the long press unconsumed.
	 */
	final class ReponseLongClickListener implements View.OnLongClickListener {
		private int position;

		ReponseLongClickListener(int position) {
			this.position = position;
		}

		@Override
		public final boolean onLongClick(View v) {
			final Rubrique rubrique = reponsesAdapter.getRubrique(position);
			List<ReponsePossible> reponses = loadReponsesPossiblesFor(rubrique.getId());
			if (reponses != null && reponses.size() == 1) {
				final ChoiceAnswer answer = reponsesAdapter.answers.get(rubrique.getId());
				final String commentaire = answer != null ? answer.commentaire : null;
				if (!TextUtils.isEmpty(commentaire) || !TextUtils
						.isEmpty(rubrique.getDetails())) {
					reponsesAdapter.showAnswerDialog(position, v, true);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Opens the answer dialog of the tapped child row.
	 */
	final class ChildClickListener implements View.OnClickListener {
		private int groupPosition, childPosition;

		ChildClickListener(int groupPosition, int childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}

		@Override
		public final void onClick(View v) {
			if (isEditing || isNewEvaluation) {
				groupAdapter.showReponseDialog(groupPosition, childPosition, v, false);
			}
		}
	}

	/**
	 * Same rule as ReponseLongClickListener, for child rows of the group tree.
	 */
	final class ChildLongClickListener implements View.OnLongClickListener {
		private int groupPosition, childPosition;

		ChildLongClickListener(int groupPosition, int childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}

		@Override
		public final boolean onLongClick(View v) {
			final Rubrique rubrique = groupAdapter.getChildRubrique(groupPosition, childPosition);
			final List<ReponsePossible> possibles = loadReponsesPossiblesFor(rubrique.getId());
			if (possibles != null && possibles.size() == 1) {
				final ChoiceAnswer answer = groupAdapter.answers.get(rubrique.getId());
				final String commentaire = answer != null ? answer.commentaire : null;
				// When the rubrique has an answer, an empty comment is replaced in it by the
				// rubrique's details. This change stays even if the dialog is then cancelled.
				if (answer != null) {

					answer.commentaire = !TextUtils.isEmpty(commentaire) ? commentaire : (!TextUtils.isEmpty(rubrique.getDetails()) ? rubrique.getDetails() : null);
				}
				if (!TextUtils.isEmpty(commentaire) || !TextUtils.isEmpty(rubrique.getDetails())) {
					groupAdapter.showReponseDialog(groupPosition, childPosition, v, true);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Spinner adapter that uses the caller's type list directly, without copying it.
	 */
	final class TypeEvaluationAdapter extends BaseAdapter implements SpinnerAdapter {
		private Context context;
		private List<TypeEvaluation> typeEvaluations = new ArrayList<TypeEvaluation>();

		@Override
		public final Object getItem(int position) {
			return getTypeEvaluation(position);
		}

		TypeEvaluationAdapter(final Context context,
		                      final List<TypeEvaluation> typeEvaluations) {
			this.context = context;
			this.typeEvaluations = typeEvaluations;
		}

		@Override
		public final int getCount() {
			return typeEvaluations.size();
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		public final TypeEvaluation getTypeEvaluation(int position) {
			return typeEvaluations.get(position);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				convertView =
						inflater.inflate(android.R.layout.simple_list_item_1, null);
			}
			final TextView item = (TextView) convertView.findViewById(android.R.id.text1);
			final TypeEvaluation typeEvaluation = getTypeEvaluation(position);
			item.setText(typeEvaluation.getLibelle());
			item.setTag(typeEvaluation);
			return convertView;
		}
	}

	/**
	 * Flat rubrique list. coeffs and answers are keyed by rubrique id and hold what submit and
	 * collectReponses read.
	 */
	final class RubriqueAdapter extends BaseAdapter {
		private List<Rubrique> rubriques = new ArrayList<Rubrique>();
		private List<ReponsePossible> reponses = new ArrayList<ReponsePossible>();
		HashMap<String, String> coeffs = new HashMap<String, String>();
		HashMap<String, ChoiceAnswer> answers = new HashMap<String, ChoiceAnswer>();
		private Context context;

		@Override
		public final Object getItem(int position) {
			return getRubrique(position);
		}

		/**
		 * Works on a sorted copy, so the caller's list keeps its order.
		 */
		private RubriqueAdapter(final Context context, final List<Rubrique> rubriques) {
			this.context = context;
			this.rubriques.addAll(rubriques);
			if (this.rubriques != null && this.rubriques.size() > 0) {
				Collections.sort(this.rubriques);
			}
		}

		/**
		 * Prefills both maps from the default possible answers. When a rubrique has several
		 * defaults, the last one read wins.
		 */
		RubriqueAdapter(final Context context, final List<Rubrique> rubriques, final List<ReponsePossible> reponses) {
			this(context, rubriques);
			this.reponses = reponses;
			ChoiceAnswer item;
			if (this.reponses != null && this.reponses.size() > 0) {
				for (final ReponsePossible reponse : this.reponses) {
					coeffs.put(reponse.getId_rubrique(), reponse.getCoeff());
					item = ChoiceAnswer.of(reponse.getId(), null);
					answers.put(reponse.getId_rubrique(), item);
				}
			}
		}

		@Override
		public final int getCount() {
			return rubriques.size();
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		private Rubrique getRubrique(int position) {
			return rubriques.get(position);
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {
			// The view holder is created once per inflated row and reused when a row is rebound.
			final Rubrique rubrique = getRubrique(position);
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				convertView =
						inflater.inflate(R.layout.list_item_evaluation_rubrique, parent, false);
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.reponseView = (TextView) convertView.findViewById(R.id.reponse);
				viewHolder.questionView =
						(TextView) convertView.findViewById(R.id.question_detailrow_histo);
				viewHolder.coeffView =
						(TextView) convertView.findViewById(R.id.coeff_hist_detailrow);
				viewHolder.commentView =
						(TextView) convertView.findViewById(R.id.item_commentaire);
				convertView.setTag(viewHolder);
			}
			final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.questionView.setText(rubrique.getLibelle());
			final boolean isGroup = (evaluation.getTypeEvaluation() != null && evaluation.getTypeEvaluation().isComplexe()) &&
					TextUtils.isEmpty(rubrique.getIdParent());
			if (!isGroup) {
				viewHolder.reponseView.setVisibility(View.VISIBLE);
				// For a stored evaluation the shown answer comes from the saved ReponseReelle
				// rows; in edit mode it is also copied into the maps, so submitting unchanged
				// answers keeps them.
				if (!isNewEvaluation) {
					String commentaire = null;
					ReponsePossible selectedReponse = null;
					ReponseReelle reponseReelle = null;
					final Rubrique selectedRubrique = getRubrique(position);
					final List<ReponsePossible> reponsesPossibles =
							loadReponsesPossiblesFor(selectedRubrique.getId());
					final List<ReponseReelle> reponsesReelles =
							loadReponsesReelles(evaluation.getId());
					// A rubrique with a single possible answer takes free text, so only then is
					// the saved comment carried into the answer.
					final boolean hasComment = reponsesPossibles.size() == 1;
					for (final ReponsePossible possible : reponsesPossibles) {
						for (final ReponseReelle reelle : reponsesReelles) {
							if (possible.getId().equals(reelle.getIdReponsePossible())) {
								if (isEditing) {
									coeffs.put(selectedRubrique.getId(),
											possible.getCoeff());
									answers.put(selectedRubrique.getId(),
											ChoiceAnswer.of(possible.getId(),
													hasComment ? reelle.getCommentaire() : null));
								}
								selectedReponse = possible;
								break;
							}
						}
					}
					viewHolder.reponseView.setText(selectedReponse != null ? selectedReponse.getLibelle() : null);
					final List<ReponsePossible> possiblesForComment =
							loadReponsesPossiblesFor(selectedRubrique.getId());
					final List<ReponseReelle> reellesForComment =
							loadReponsesReelles(evaluation.getId());
					for (final ReponsePossible possible : possiblesForComment) {
						for (final ReponseReelle reelle : reellesForComment) {
							if (possible.getId().equals(reelle.getIdReponsePossible())) {
								reponseReelle = reelle;
								break;
							}
						}
					}
					if (reponseReelle != null) {
						commentaire = reponseReelle.getCommentaire();
					}
					if (!TextUtils.isEmpty(commentaire)) {
						viewHolder.commentView.setVisibility(View.VISIBLE);
						viewHolder.commentView.setText(commentaire);
					} else {
						viewHolder.commentView.setVisibility(View.GONE);
					}
				} else {
					// For a new evaluation the row shows the possible answer whose id appears
					// among the chosen answers, and only if it belongs to this rubrique. break
					// leaves just the inner loop, so the last matching possible answer is kept.
					final Rubrique rubrique1 = getRubrique(position);
					final List<ReponsePossible> possibles =
							loadReponsesPossiblesFor(rubrique1.getId());
					ReponsePossible possible = null;
					for (final ReponsePossible reponsePossible : possibles) {
						for (final Map.Entry<String, ChoiceAnswer> entry : answers.entrySet()) {
							if (entry.getValue() != null) {
								if (reponsePossible.getId().equals(entry.getValue().reponseId)) {
									possible = reponsePossible;
									break;
								}
							}
						}
					}
					if (possible != null && rubrique1.getId().equals(possible.getId_rubrique())) {
						viewHolder.reponseView.setText(possible.getLibelle());
						String commentaire = null;
						if ((answers != null) && answers.size() > 0) {
							for (Map.Entry<String, ChoiceAnswer> commentEntry : answers.entrySet()) {
								if (commentEntry.getValue() != null) {
									if (possible.getId().equals(commentEntry.getValue().reponseId)) {
										commentaire = commentEntry.getValue().commentaire;
										break;
									}
								}
							}
						}
						// A saved comment is shown, or else the rubrique details as a hint.
						if (!TextUtils.isEmpty(commentaire)) {
							viewHolder.commentView.setVisibility(View.VISIBLE);
							viewHolder.commentView.setText(commentaire);
						} else if (!TextUtils.isEmpty(rubrique1.getDetails())) {
							viewHolder.commentView.setVisibility(View.VISIBLE);
							viewHolder.commentView.setHint(rubrique1.getDetails());
						} else {
							viewHolder.commentView.setVisibility(View.GONE);
						}
					} else {
						viewHolder.reponseView.setText(null);
						viewHolder.commentView.setText(null);
						viewHolder.commentView.setHint(null);
						viewHolder.commentView.setVisibility(View.GONE);
					}
				}
			} else {
				viewHolder.questionView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.teltator_gray));
				viewHolder.reponseView.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Group rows of a complex type take no answer. A rubrique with at most one possible
		 * answer, or a call asking for the comment, gets a free-text box hinted with its details.
		 * Otherwise the possible answers appear as a single-choice list.
		 */
		final void showAnswerDialog(int position, View convertView, boolean withComment) {
			final Rubrique rubrique = getRubrique(position);
			boolean isGroup = evaluation.getTypeEvaluation() != null && evaluation.getTypeEvaluation().isComplexe() && TextUtils.isEmpty(rubrique.getIdParent());
			if (isGroup) {
				return;
			}
			boolean hasComment = false;
			final LayoutInflater inflater = LayoutInflater.from(getActivity());
			final View rView = inflater.inflate(R.layout.dialog_evaluation, null);
			final ListView lv_reponses = (ListView) rView.findViewById(R.id.lv_reponses);
			final EditText commentBox = (EditText) rView.findViewById(R.id.mono_reponse_comment);
			ReponseAdapter adapter = null;
			List<ReponsePossible> reponses = loadReponsesPossiblesFor(rubrique.getId());
			// Saisie libre si une seule réponse possible ou si commentaire demandé
			if (withComment || reponses == null || reponses.size() <= 1) {
				hasComment = true;
				commentBox.setVisibility(View.VISIBLE);
				lv_reponses.setVisibility(View.GONE);
				commentBox.setHint(rubrique.getDetails());
			} else {
				hasComment = false;
				commentBox.setVisibility(View.GONE);
				lv_reponses.setVisibility(View.VISIBLE);
				adapter = new ReponseAdapter(getActivity(), loadReponsesPossiblesFor(rubrique.getId()), lv_reponses);
				lv_reponses.setAdapter(adapter);
				lv_reponses.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}
			final ReponseAdapter listAdapter = adapter;
			final boolean monoChoice = hasComment;
			final List<ReponsePossible> possibles = reponses;
			final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
			builder.setView(rView);
			if (monoChoice) {
				builder.setTitle(R.string.dialog_mono_reponse_title);
			}
			// When both titles apply, the comment title replaces the single-answer one.
			if (withComment) {
				builder.setTitle(R.string.dialog_commentaire_reponse_title);
			}
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int whichButton) {
					if (monoChoice) {
						// Comment mode only updates the comment of an existing answer; with no
						// answer for this rubrique, nothing is stored.
						if (withComment) {
							final CharSequence commentText = commentBox.getText();
							ChoiceAnswer reponseRubrique = answers.get(rubrique.getId());
							if (reponseRubrique != null) {
								if (!TextUtils.isEmpty(commentText)) {
									reponseRubrique.commentaire = commentText.toString();
									answers.put(rubrique.getId(), reponseRubrique);
									viewHolder.commentView.setText(commentText);
									viewHolder.commentView.setVisibility(View.VISIBLE);
								} else {
									viewHolder.commentView.setVisibility(View.GONE);
								}
							} else {
								viewHolder.commentView.setVisibility(View.GONE);
							}
						} else {
							// Free text becomes the answer: the coefficient of the rubrique's
							// single possible answer is recorded, and the text is stored as its
							// comment. Empty text stores nothing and shows the no-answer hint.
							if (TextUtils.isEmpty(commentBox.getText())) {
								viewHolder.reponseView.setHint(R.string.hint_evaluation_no_answer);
							} else {
								if (possibles != null) {
									final ReponsePossible reponse = possibles.get(0);
									String coeff = reponse.getCoeff();
									CharSequence monoComment = commentBox.getText();
									viewHolder.reponseView.setText(monoComment.toString());
									coeffs.put(rubrique.getId(), coeff);
									final ChoiceAnswer reponseRubrique =
											ChoiceAnswer.of(reponse.getId(),
													monoComment.toString());
									answers.put(rubrique.getId(), reponseRubrique);
								} else {
									viewHolder.reponseView.setHint(R.string.hint_evaluation_no_answer);
								}
							}
						}
					} else {
						// An unchecked list stores nothing; a checked row records its coefficient
						// and id, with no comment.
						String coeff = null;
						final int selectedItemPosition = lv_reponses.getCheckedItemPosition();
						if (selectedItemPosition < 0) {
							viewHolder.reponseView.setHint(R.string.hint_evaluation_no_answer);
						} else {
							final ReponsePossible item = listAdapter.getReponse(selectedItemPosition);
							coeff = item.getCoeff();
							viewHolder.reponseView.setText(item.getLibelle());
							coeffs.put(rubrique.getId(), coeff);
							final ChoiceAnswer reponseRubrique = ChoiceAnswer.of(item.getId(), null);
							answers.put(rubrique.getId(), reponseRubrique);
						}
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
		}
	}

	/**
	 * Expandable group tree. coeffs is keyed by Rubrique objects, while answers is keyed by
	 * rubrique id. Each group's own answer is derived from its children's coefficients.
	 */
	final class RubriqueExpandableAdapter extends BaseExpandableListAdapter {
		HashMap<Rubrique, String> coeffs = new HashMap<Rubrique, String>();
		HashMap<String, ChoiceAnswer> answers = new HashMap<String, ChoiceAnswer>();
		private LayoutInflater inflater;
		private HashMap<Rubrique, List<Rubrique>> rubriqueTree;
		private List<Rubrique> groupList;
		private List<ReponsePossible> reponsesPossibles = new ArrayList<ReponsePossible>();

		@Override
		public final Object getChild(int groupPosition, int childPosition) {
			return getChildRubrique(groupPosition, childPosition);
		}

		@Override
		public final long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			// Groups are sorted before indexing, so positions match the order shown.
			return rubriqueTree.get(getSortedGroups().get(groupPosition)).size();
		}

		@Override
		public final Object getGroup(int groupPosition) {
			return getGroupRubrique(groupPosition);
		}

		@Override
		public final int getGroupCount() {
			return getSortedGroups().size();
		}

		@Override
		public final long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * The group list is the key set of the tree, sorted on every access by getSortedGroups.
		 */
		private RubriqueExpandableAdapter(final Context context,
		                                  final HashMap<Rubrique, List<Rubrique>> rubriqueTree) {
			inflater = LayoutInflater.from(context);
			if (rubriqueTree != null && rubriqueTree.size() > 0) {
				final List<Rubrique> groups = new ArrayList<Rubrique>();
				if (rubriqueTree != null && rubriqueTree.size() > 0) {
					final Set<Rubrique> keys = rubriqueTree.keySet();
					if (keys.size() > 0) {
						groups.addAll(keys);
					}
				}
				this.groupList = groups;
				this.rubriqueTree = rubriqueTree;
			}
		}

		private List<Rubrique> getSortedGroups() {
			if (groupList != null && groupList.size() > 0) {
				Collections.sort(groupList);
			}
			return groupList;
		}

		/**
		 * Prefills both maps from the default possible answers. Each default is matched against a
		 * root id or, failing that, the children of that root.
		 */
		RubriqueExpandableAdapter(final Context context,
		                          final HashMap<Rubrique, List<Rubrique>> rubriqueTree,
		                          List<ReponsePossible> reponsesPossibles) {
			this(context, rubriqueTree);
			this.reponsesPossibles = reponsesPossibles;
			if (this.reponsesPossibles != null && this.reponsesPossibles.size() > 0) {
				for (final ReponsePossible reponse : this.reponsesPossibles) {
					Rubrique selectedRubrique = null;
					for (Map.Entry<Rubrique, List<Rubrique>> elem : this.rubriqueTree.entrySet()) {
						if (elem.getKey().getId().equals(reponse.getId_rubrique())) {
							selectedRubrique = elem.getKey();
						} else {
							selectedRubrique = null;
							for (final Rubrique rub : elem.getValue()) {
								if (rub.getId().equals(reponse.getId_rubrique())) {
									selectedRubrique = rub;
									break;
								}
							}
						}
						if (selectedRubrique != null) {
							coeffs.put(selectedRubrique, reponse.getCoeff());
							answers.put(reponse.getId_rubrique(),
									ChoiceAnswer.of(reponse.getId(), null));
						}
					}
				}
			}
		}

		private Rubrique getGroupRubrique(int groupPosition) {
			return getSortedGroups().get(groupPosition);
		}

		private List<Rubrique> getChildRubriques(int groupPosition) {
			final Rubrique group = getGroupRubrique(groupPosition);
			List<Rubrique> rubriques = new ArrayList<Rubrique>();
			if (group != null && rubriqueTree != null && rubriqueTree.size() > 0 &&
					rubriqueTree.containsKey(group)) {
				rubriques = rubriqueTree.get(group);
			}
			return rubriques;
		}

		private Rubrique getChildRubrique(int groupPosition, int childPosition) {
			return rubriqueTree.get(getSortedGroups().get(groupPosition)).get(childPosition);
		}

		@Override
		public final boolean hasStableIds() {
			return false;
		}

		@Override
		public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_group_rubrique, parent, false);
			}
			final Rubrique group = getGroupRubrique(groupPosition);
			final TextView groupLabel = (TextView) convertView.findViewById(R.id.evaluation_group);
			groupLabel.setText(group.getLibelle());
			return convertView;

		}

		@Override
		public final View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// A recycled row is cleared first, so text from another rubrique does not linger.
			final Rubrique rubrique = getChildRubrique(groupPosition, childPosition);
			final List<ReponsePossible> rubriqueReponses = rubrique.getReponsesPossibles();
			final boolean hasSeveralReponses = rubriqueReponses != null && rubrique.getReponsesPossibles().size() > 1;
			final ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_evaluation_rubrique, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.reponseView = (TextView) convertView.findViewById(R.id.reponse);
				viewHolder.questionView =
						(TextView) convertView.findViewById(R.id.question_detailrow_histo);
				viewHolder.coeffView =
						(TextView) convertView.findViewById(R.id.coeff_hist_detailrow);
				viewHolder.commentView =
						(TextView) convertView.findViewById(R.id.item_commentaire);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.reponseView.setText(null);
			viewHolder.commentView.setText(null);
			viewHolder.questionView.setText(rubrique.getLibelle());
			final boolean isGroup = (evaluation.getTypeEvaluation() != null && evaluation.getTypeEvaluation().isComplexe()) &&
					TextUtils.isEmpty(rubrique.getIdParent());
			if (!isGroup) {
				viewHolder.reponseView.setVisibility(View.VISIBLE);
				// For a stored evaluation the saved answers are shown. In edit mode they are
				// copied into the maps and the group answer recomputed, which is why
				// displayEvaluation binds every child once at load time.
				if (!isNewEvaluation) {
					String reponseLibelle = null;
					ReponsePossible selectedReponse = null;
					ReponseReelle reponseReelle = null;
					final Rubrique selectedRubrique = getChildRubrique(groupPosition, childPosition);
					final List<ReponsePossible> reponsesPossibles =
							loadReponsesPossiblesFor(selectedRubrique.getId());
					final List<ReponseReelle> reponsesReelles =
							loadReponsesReelles(evaluation.getId());
					final boolean hasComment = reponsesPossibles.size() == 1;
					for (final ReponsePossible possible : reponsesPossibles) {
						for (final ReponseReelle reelle : reponsesReelles) {
							if (possible.getId().equals(reelle.getIdReponsePossible())) {
								if (isEditing) {
									coeffs.put(selectedRubrique, possible.getCoeff());
									answers.put(selectedRubrique.getId(),
											ChoiceAnswer.of(possible.getId(),
													hasComment ? reelle.getCommentaire() : null));
									updateGroupCoeff(groupPosition);
								}
								selectedReponse = possible;
								reponseReelle = reelle;
								break;
							}
						}
					}
					// Réponse unique : le texte saisi tient lieu de réponse
					if (!hasComment) {
						if (selectedReponse != null) {
							reponseLibelle = selectedReponse.getLibelle();
						}
					} else {
						if (reponseReelle != null) {
							reponseLibelle = reponseReelle.getCommentaire();
						}
					}
					viewHolder.reponseView.setText(reponseLibelle);
					// A separate comment line is shown only for rubriques with several possible
					// answers; a single-answer rubrique already shows its text as the answer.
					if (hasSeveralReponses) {
						ReponseReelle commentReelle = null;
						final Rubrique commentRubrique = getChildRubrique(groupPosition, childPosition);
						final List<ReponsePossible> possiblesForComment =
								loadReponsesPossiblesFor(commentRubrique.getId());
						final List<ReponseReelle> reellesForComment =
								loadReponsesReelles(evaluation.getId());
						for (final ReponsePossible possible : possiblesForComment) {
							for (final ReponseReelle reelle : reellesForComment) {
								if (possible.getId().equals(reelle.getIdReponsePossible())) {
									commentReelle = reelle;
									break;
								}
							}
						}
						String commentaire = null;
						if (commentReelle != null) {
							commentaire = commentReelle.getCommentaire();
						}
						if (!TextUtils.isEmpty(commentaire)) {
							viewHolder.commentView.setVisibility(View.VISIBLE);
							viewHolder.commentView.setText(commentaire);
						} else {
							viewHolder.commentView.setVisibility(View.GONE);
						}
					} else {
						viewHolder.commentView.setVisibility(View.GONE);
					}
				} else {
					// New evaluation: the row shows the chosen possible answer of this rubrique,
					// then its comment or the details as a hint.
					final Rubrique rubrique1 = getChildRubrique(groupPosition, childPosition);
					final List<ReponsePossible> possibles =
							loadReponsesPossiblesFor(rubrique1.getId());
					ReponsePossible possible = null;
					for (final ReponsePossible reponsePossible : possibles) {
						for (final Map.Entry<String, ChoiceAnswer> entry : answers.entrySet()) {
							if (entry != null && reponsePossible.getId().equals(entry.getValue().reponseId)) {
								possible = reponsePossible;
								break;
							}
						}
					}
					if (possible != null && rubrique.getId().equals(possible.getId_rubrique())) {
						viewHolder.reponseView.setText(possible.getLibelle());
						String commentaire = null;
						if ((possible != null) && (answers != null) && answers.size() > 0) {
							for (Map.Entry<String, ChoiceAnswer> commentEntry : answers.entrySet()) {
								if (commentEntry.getValue() != null) {
									if (possible.getId().equals(commentEntry.getValue().reponseId)) {
										commentaire = commentEntry.getValue().commentaire;
										break;
									}
								}
							}
						}
						if (!TextUtils.isEmpty(commentaire)) {
							viewHolder.commentView.setVisibility(View.VISIBLE);
							viewHolder.commentView.setText(commentaire);
						} else if (!TextUtils.isEmpty(rubrique.getDetails())) {
							viewHolder.commentView.setVisibility(View.VISIBLE);
							viewHolder.commentView.setHint(rubrique.getDetails());
						} else {
							viewHolder.commentView.setVisibility(View.GONE);
						}
					} else {
						viewHolder.reponseView.setText(null);
						viewHolder.commentView.setText(null);
						viewHolder.commentView.setHint(null);
						viewHolder.commentView.setVisibility(View.GONE);
					}
				}
			} else {
				viewHolder.questionView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.teltator_gray));
				viewHolder.reponseView.setVisibility(View.GONE);
			}
			// The long-press handler is attached only to rubriques without several possible
			// answers.
			if (isEditing || isNewEvaluation) {
				convertView.setOnClickListener(new ChildClickListener(groupPosition, childPosition));
				if (!hasSeveralReponses) {
					convertView.setOnLongClickListener(new ChildLongClickListener(groupPosition, childPosition));
				}
			}
			return convertView;
		}

		/**
		 * Same dialog rules as showAnswerDialog. Every stored choice is followed by
		 * updateGroupCoeff, so the group answer follows its children.
		 */
		final void showReponseDialog(int groupPosition, int childPosition, View convertView, boolean withComment) {
			final Rubrique rubrique = getChildRubrique(groupPosition, childPosition);
			boolean hasComment = false;
			final LayoutInflater inflater = LayoutInflater.from(getActivity());
			final View rView = inflater.inflate(R.layout.dialog_evaluation, null);
			final ListView lv_reponses = (ListView) rView.findViewById(R.id.lv_reponses);
			final EditText commentBox = (EditText) rView.findViewById(R.id.mono_reponse_comment);
			ReponseAdapter adapter = null;
			List<ReponsePossible> reponses = loadReponsesPossiblesFor(rubrique.getId());
			// Saisie libre si une seule réponse possible ou si commentaire demandé
			if (withComment || reponses == null || reponses.size() <= 1) {
				hasComment = true;
				commentBox.setVisibility(View.VISIBLE);
				lv_reponses.setVisibility(View.GONE);
				commentBox.setHint(rubrique.getDetails());
			} else {
				hasComment = false;
				commentBox.setVisibility(View.GONE);
				lv_reponses.setVisibility(View.VISIBLE);
				adapter = new ReponseAdapter(getActivity(), loadReponsesPossiblesFor(rubrique.getId()), lv_reponses);
				lv_reponses.setAdapter(adapter);
				lv_reponses.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}
			final ReponseAdapter listAdapter = adapter;
			final boolean monoChoice = hasComment;
			final List<ReponsePossible> possibles = reponses;
			final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
			builder.setView(rView);
			if (monoChoice) {
				builder.setTitle(R.string.dialog_mono_reponse_title);
			}
			if (withComment) {
				builder.setTitle(R.string.dialog_commentaire_reponse_title);
			}
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int whichButton) {
					if (monoChoice) {
						if (withComment) {
							final CharSequence commentText = commentBox.getText();
							ChoiceAnswer reponseRubrique = answers.get(rubrique.getId());
							if (reponseRubrique != null) {
								if (!TextUtils.isEmpty(commentText)) {
									reponseRubrique.commentaire = commentText.toString();
									answers.put(rubrique.getId(), reponseRubrique);
									viewHolder.commentView.setText(commentText);
									viewHolder.commentView.setVisibility(View.VISIBLE);
								} else {
									viewHolder.commentView.setVisibility(View.GONE);
								}
							} else {
								viewHolder.commentView.setVisibility(View.GONE);
							}
						} else {
							if (TextUtils.isEmpty(commentBox.getText())) {
								viewHolder.reponseView.setHint(R.string.hint_evaluation_no_answer);
							} else {
								if (possibles != null) {
									final ReponsePossible reponse = possibles.get(0);
									String coeff = reponse.getCoeff();
									CharSequence monoComment = commentBox.getText();
									viewHolder.reponseView.setText(monoComment.toString());
									coeffs.put(rubrique, coeff);
									final ChoiceAnswer reponseRubrique =
											ChoiceAnswer.of(reponse.getId(),
													monoComment.toString());
									answers.put(rubrique.getId(), reponseRubrique);
									updateGroupCoeff(groupPosition);
								} else {
									viewHolder.reponseView.setHint(R.string.hint_evaluation_no_answer);
								}
							}
						}
					} else {
						String coeff = null;
						final int selectedItemPosition = lv_reponses.getCheckedItemPosition();
						if (selectedItemPosition < 0) {
							viewHolder.reponseView.setHint(R.string.hint_evaluation_no_answer);
						} else {
							final ReponsePossible item = listAdapter.getReponse(selectedItemPosition);
							coeff = item.getCoeff();
							viewHolder.reponseView.setText(item.getLibelle());
							coeffs.put(rubrique, coeff);
							final ChoiceAnswer reponseRubrique = ChoiceAnswer.of(item.getId(), null);
							answers.put(rubrique.getId(), reponseRubrique);
							updateGroupCoeff(groupPosition);
						}
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
		}

		// La réponse du groupe est celle dont le coefficient égale la somme des coefficients des sous-rubriques
		private void updateGroupCoeff(int groupPosition) {
			// Example: children with coefficients 1, 2 and 0 give "3", and the group's possible
			// answer whose coefficient is "3" becomes the group answer. With several matches the
			// last one wins, and with none the previous answer stays. Only a group that already
			// has an entry in answers is updated.
			String groupCoeff = String.valueOf(computeGroupScore(groupPosition));
			final Rubrique rubrique = getGroupRubrique(groupPosition);
			final List<ReponsePossible> reponses = loadReponsesPossiblesFor(rubrique.getId());

			if (reponses != null && reponses.size() > 0) {
				ReponsePossible reponsePossible = null;
				for (ReponsePossible reponse : reponses) {
					if (!TextUtils.isEmpty(reponse.getCoeff())) {
						if (reponse.getCoeff().equals(groupCoeff)) {
							reponsePossible = reponse;
						}
					}
				}
				if (reponsePossible != null) {
					if (answers.containsKey(rubrique.getId())) {
						final ChoiceAnswer reponseRubrique = ChoiceAnswer.of(reponsePossible.getId(), null);
						answers.put(rubrique.getId(), reponseRubrique);
					}
				}
			} else {
				// A group without possible answers cannot be derived, and the user is told so.
				Toast.makeText(activity, R.string.error_evaluation_missing_group_answer, Toast.LENGTH_SHORT).show();
				EvaluationDetailFragment.this.getString(R.string.error_evaluation_missing_group_answer);
			}
		}

		/**
		 * Sums the digits-only coefficients of the group's children that have one; coefficients
		 * that are missing, empty or signed add nothing.
		 */
		private int computeGroupScore(int groupPosition) {
			final List<Rubrique> rubriques = getChildRubriques(groupPosition);
			int total = 0;
			if (rubriques != null && rubriques.size() > 0) {
				if (coeffs != null && coeffs.size() > 0) {
					final List<String> groupCoeffs = new ArrayList<String>();
					for (final Rubrique rubrique : rubriques) {
						if (coeffs.containsKey(rubrique)) {
							groupCoeffs.add(coeffs.get(rubrique));
						}
					}
					if (groupCoeffs.size() > 0) {
						for (final String coeff : groupCoeffs) {
							if (!TextUtils.isEmpty(coeff) && TextUtils.isDigitsOnly(coeff)) {
								total += Integer.parseInt(coeff);
							}
						}
					}
				}
			}
			return total;
		}

		@Override
		public final boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		/**
		 * Counts every group and every child. The submit handler compares this with the size of
		 * answers, so each group needs its own derived answer.
		 */
		public final int getItemCount() {
			int groups = getGroupCount();
			int count = groups;
			for (int i = 0; i < getGroupCount(); i++) {
				int child = getChildrenCount(i);
				count += child;
			}
			return count;
		}
	}

	/**
	 * Single-choice list for one rubrique's possible answers. It keeps a reference to its ListView
	 * so that each bind can mark the default answer as checked.
	 */
	final class ReponseAdapter extends BaseAdapter {
		private List<ReponsePossible> reponses = new ArrayList<ReponsePossible>();
		private Context context;
		private ListView listView;

		@Override
		public final Object getItem(int position) {
			return getReponse(position);
		}

		ReponseAdapter(final Context context, final List<ReponsePossible> reponses,
		               ListView listView) {
			this.context = context;
			// Sorts the caller's list in place when it holds more than one answer.
			if (reponses != null && reponses.size() > 1) {
				Collections.sort(reponses);
			}
			this.reponses = reponses;
			this.listView = listView;
		}

		@Override
		public final int getCount() {
			return reponses.size();
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		public final ReponsePossible getReponse(int position) {
			return reponses.get(position);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			final ReponsePossible reponse = getReponse(position);
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				convertView =
						inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
			}
			final CheckedTextView item =
					(CheckedTextView) convertView.findViewById(android.R.id.text1);
			item.setText(StringUtils.capitalize(reponse.getLibelle()));
			// Each bind marks the row checked when its answer is the default.
			listView.setItemChecked(position, reponse.isDefault());
			return convertView;
		}
	}
}
