/*
 * Lists the treatment sessions of the DossierActivity patient, and a tap opens
 * ValidationTraitementDialog for one of them. The dialog answers through onActivityResult with
 * request code 1, and the returned session is merged into the patient. It is then either sent to
 * the ValideTraitement web service, whose reply arrives in deliver, or shown at once. deliver
 * marks the confirmed session as no longer to treat, in the local database and in the patient,
 * before refreshing. TraitementsAdapter renders each row through a cached TraitementViewHolder and
 * tags the row with its session for the click handler.
 */
package com.teltator.mobisoins.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.dialogs.ValidationTraitementDialog;
import com.teltator.mobisoins.entities.AttributPrescription;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.SeanceTraitement;
import com.teltator.mobisoins.entities.datasources.SeanceTraitementDto;
import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.libs.ItemListAdapter;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.ksoap2.serialization.SoapPrimitive;

public final class TraitementsListFragment extends BaseFragment implements ResultCallback<Object> {
	View rootView;
	TextView messageView;
	ListView listView;

	TraitementsAdapter adapter;

	Patient patient;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.fragment_traitements_list, container, false);

		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.messageView = (TextView)rootView.findViewById(R.id.traitements_list_message);
		this.listView = (ListView)rootView.findViewById(R.id.traitements_liste);
		this.patient = ((DossierActivity)this.activity).patient;

		List<SeanceTraitement> traitements = patient.getSeancesTraitement();
		// With no sessions the message is shown and no adapter or click listener is set, so
		// adapter stays null.
		if (traitements == null || traitements.size() <= 0) {
			this.messageView.setVisibility(View.VISIBLE);
			return;
		}
		this.messageView.setVisibility(View.GONE);

		adapter = new TraitementsAdapter(activity, traitements);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("rawtypes")
				HashMap traitementMap = (HashMap)view.getTag(R.id.tag_traitement_data);
				SeanceTraitement traitement = (SeanceTraitement)traitementMap.get("traitement");
				// Only a session that is no longer to treat and already has a verification answer
				// (true or false) is refused. A session still to treat opens the dialog even if it
				// was verified.
				if (!traitement.isATraiter() && traitement.getVerificationOK() != null) {
					// traitement déjà vérifié
					Toast.makeText(activity, "Traitement déjà vérifié", Toast.LENGTH_SHORT).show();
					return;
				}
				ValidationTraitementDialog dialog = ValidationTraitementDialog.newInstance(traitement, ((DossierActivity)activity).user);
				// Request code 1 routes the dialog's result to the case 1 branch of
				// onActivityResult.
				dialog.setTargetFragment(TraitementsListFragment.this, 1);
				FragmentManager manager = TraitementsListFragment.this.getFragmentManager();
				// When the fragment manager is null the click shows nothing.
				if (manager != null) {
					dialog.show(manager, "ValidationTraitementDialog");
				}
			}
		});
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					SeanceTraitement traitement = data.getParcelableExtra("traitement");
					// The patient entity is updated before any network call, so the local list
					// already holds the dialog's changes when either refresh path runs.
					patient.updateSeanceTraitement(traitement);
					// Without sync the list refreshes at once; with sync the refresh waits for
					// deliver.
					if (traitement != null && AppUtils.isSyncPossible(activity)) {
						LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
						// Serializes the whole session with Gson as the jsonTraitement parameter.
						// The task reports back to this fragment's deliver.
						params.put("jsonTraitement", new com.google.gson.Gson().toJson(traitement));
						new WsServiceTask(activity, this, getSession(), "ValideTraitement", params).execute();
					} else {
						this.refreshList();
					}
				} else {
					// An OK result without a data intent still refreshes from the patient entity.
					this.refreshList();
				}
			}
			break;
		default:
			// Every other request code is left to the base class.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Rebuilds the adapter from the patient entity, which onActivityResult and deliver update
	 * before calling here.
	 */
	private void refreshList() {
		adapter.setItems(patient.getSeancesTraitement());
	}

	/**
	 * Keeps its own copy of the sessions, so setItems can clear and refill it without touching the
	 * patient's list.
	 */
	final class TraitementsAdapter extends BaseAdapter implements ItemListAdapter<SeanceTraitement> {

		Context context;
		List<SeanceTraitement> items = new ArrayList<SeanceTraitement>();

		TraitementsAdapter(Context context, List<SeanceTraitement> items) {
			super();
			this.context = context;
			// A null or empty source leaves the copy empty, and getCount then returns 0.
			if (items != null && items.size() > 0) {
				this.items.addAll(items);
			}
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.getItemAt(position);
		}

		private SeanceTraitement getItemAt(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever setItems reorders the list.
			return position;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TraitementViewHolder holder;
			View v = convertView;
			// Only new rows look up their child views; recycled rows reuse the holder stored under
			// tag_traitement_holder. For that reason every field below is set or cleared on each
			// call, otherwise a recycled row would show the previous session's values.
			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				v = inflater.inflate(R.layout.list_item_traitement, parent, false);
				holder = new TraitementViewHolder();
				holder.libelle = (TextView)v.findViewById(R.id.traitement_libelle);
				holder.etat = (TextView)v.findViewById(R.id.traitement_etat);
				holder.stupefiant = (TextView)v.findViewById(R.id.traitement_stupefiant);
				holder.heure = (TextView)v.findViewById(R.id.traitement_heure);
				holder.intervenant = (TextView)v.findViewById(R.id.traitement_intervenant);
				holder.condition = (TextView)v.findViewById(R.id.traitement_condition);
				holder.modeAdministration = (TextView)v.findViewById(R.id.traitement_mode_administration);
				holder.quantite = (TextView)v.findViewById(R.id.traitement_quantite);
				holder.unite = (TextView)v.findViewById(R.id.traitement_unite);
				holder.attributs = (TextView)v.findViewById(R.id.traitement_attributs);
				holder.validMed = (TextView)v.findViewById(R.id.traitement_valid_med);
				holder.validPharm = (TextView)v.findViewById(R.id.traitement_valid_pharm);
				holder.adminBy = (TextView)v.findViewById(R.id.traitement_admin_by);
				holder.verifBy = (TextView)v.findViewById(R.id.traitement_verif_by);
				holder.adminWhen = (TextView)v.findViewById(R.id.traitement_admin_when);
				holder.verifWhen = (TextView)v.findViewById(R.id.traitement_verif_when);
				holder.adminWho = (TextView)v.findViewById(R.id.traitement_admin_who);
				holder.verifWho = (TextView)v.findViewById(R.id.traitement_verif_who);
				holder.adminComment = (TextView)v.findViewById(R.id.traitement_admin_comment_value);
				holder.verifComment = (TextView)v.findViewById(R.id.traitement_verif_comment_value);
				holder.adminMotif = (TextView)v.findViewById(R.id.traitement_admin_motif_value);
				holder.verifMotif = (TextView)v.findViewById(R.id.traitement_verif_motif_value);
				holder.layoutAdminComment = (LinearLayout)v.findViewById(R.id.traitement_layout_admin_comment);
				holder.layoutVerifComment = (LinearLayout)v.findViewById(R.id.traitement_layout_verif_comment);
				holder.layoutAdminMotif = (LinearLayout)v.findViewById(R.id.traitement_layout_admin_motif);
				holder.layoutVerifMotif = (LinearLayout)v.findViewById(R.id.traitement_layout_verif_motif);
				holder.rowComments = (TableRow)v.findViewById(R.id.traitement_row_comments);
				holder.rowMotifs = (TableRow)v.findViewById(R.id.traitement_row_motifs);
				v.setTag(R.id.tag_traitement_holder, holder);
			} else {
				holder = (TraitementViewHolder)v.getTag(R.id.tag_traitement_holder);
			}

			SeanceTraitement item = getItemAt(position);
			holder.libelle.setText(item.getLibelle());
			// An état of 0 or less shows nothing, and an unknown positive id falls back to
			// Etat.Prévu. Example: getEtat() returning 99 with no matching Etat shows Prévu's
			// label.
			if (item.getEtat() > 0) {
				Etat etat = Etat.getById(item.getEtat());
				if (etat == null) {
					etat = Etat.Prévu;
				}
				holder.etat.setText(etat.getLibelle());
			} else {
				holder.etat.setText(null);
			}
			int visibility = (item.isStupefiant())? View.VISIBLE : View.GONE;
			holder.stupefiant.setVisibility(visibility);
			holder.heure.setText(DateUtils.getTimeOfDay(item.getDateSeance()));
			if (item.getTypePersonnel() != null) {
				holder.intervenant.setText(item.getTypePersonnel().getLibelle());
			} else {
				holder.intervenant.setText(null);
			}
			if (item.getConditionTraitement() != null) {
				holder.condition.setText(item.getConditionTraitement().getLibelle());
			} else {
				holder.condition.setText(null);
			}
			if (item.getModeAdministration() != null) {
				holder.modeAdministration.setText(item.getModeAdministration().getLibelle());
			} else {
				holder.modeAdministration.setText(null);
			}
			holder.quantite.setText(item.getQuantite());
			holder.unite.setText(item.getUnite());

			// Attribute labels are joined with ", ", and the non-substitutable marker is inserted
			// at index 0. Example: labels A and B on a non-substitutable item give "Non
			// subsituable, A, B".
			List<String> attributesStr = new ArrayList<String>();
			List<AttributPrescription> attributes = item.getAttributsPrescription();
			if (attributes != null && attributes.size() > 0) {
				for (AttributPrescription attr : attributes) {
					attributesStr.add(attr.getLibelle());
				}
			}
			if (item.isNonSubstituable()) {
				attributesStr.add(0, "Non subsituable");
			}
			holder.attributs.setText(StringUtils.join(attributesStr, ", "));

			// The boolean picks which of the two validation summaries goes to validMed (true) and
			// validPharm (false).
			holder.validMed.setText(SeanceTraitement.ResumeValidation(item, true));
			holder.validPharm.setText(SeanceTraitement.ResumeValidation(item, false));

			// A null answer shows blank rather than no, so an unanswered step stays distinct from
			// a refused one.
			if (item.getAdministrationOK() != null) {
				holder.adminBy.setText(item.getAdministrationOK().booleanValue() ? getString(R.string.yes) : getString(R.string.no));
			} else {
				holder.adminBy.setText(null);
			}
			if (item.getVerificationOK() != null) {
				holder.verifBy.setText(item.getVerificationOK().booleanValue() ? getString(R.string.yes) : getString(R.string.no));
			} else {
				holder.verifBy.setText(null);
			}
			holder.adminWhen.setText(DateUtils.getTimeOfDay(item.getDateAdministration()));
			holder.adminWho.setText(item.getResumeAdministrateur());
			holder.verifWhen.setText(DateUtils.getTimeOfDay(item.getDateVerification()));
			holder.verifWho.setText(item.getResumeVerificateur());
			String adminComment = item.getCommentaireAdministration();
			String verifComment = item.getCommentaireVerification();
			// An empty comment hides its layout with GONE. The motifs below use INVISIBLE instead,
			// so one side keeps its space when only the other side has a motif.
			if (!StringUtils.isEmpty(adminComment)) {
				holder.layoutAdminComment.setVisibility(View.VISIBLE);
				holder.adminComment.setText(adminComment);
			} else {
				holder.layoutAdminComment.setVisibility(View.GONE);
				holder.adminComment.setText(null);
			}
			if (!StringUtils.isEmpty(verifComment)) {
				holder.layoutVerifComment.setVisibility(View.VISIBLE);
				holder.verifComment.setText(verifComment);
			} else {
				holder.layoutVerifComment.setVisibility(View.GONE);
				holder.verifComment.setText(null);
			}
			String adminMotif = null;
			String verifMotif = null;
			if (item.getMotifRefusAdministration() != null) {
				adminMotif = item.getMotifRefusAdministration().getLibelle();
			}
			if (item.getMotifRefusVerification() != null) {
				verifMotif = item.getMotifRefusVerification().getLibelle();
			}
			if (!StringUtils.isEmpty(adminMotif)) {
				holder.layoutAdminMotif.setVisibility(View.VISIBLE);
				holder.adminMotif.setText(adminMotif);
			} else {
				holder.layoutAdminMotif.setVisibility(View.INVISIBLE);
				holder.adminMotif.setText(null);
			}
			if (!StringUtils.isEmpty(verifMotif)) {
				holder.layoutVerifMotif.setVisibility(View.VISIBLE);
				holder.verifMotif.setText(verifMotif);
			} else {
				holder.layoutVerifMotif.setVisibility(View.INVISIBLE);
				holder.verifMotif.setText(null);
			}
			// Each table row is removed only when both its administration and verification values
			// are empty.
			visibility = (StringUtils.isEmpty(adminComment) && StringUtils.isEmpty(verifComment)) ? View.GONE : View.VISIBLE;
			holder.rowComments.setVisibility(visibility);
			visibility = (StringUtils.isEmpty(adminMotif) && StringUtils.isEmpty(verifMotif)) ? View.GONE : View.VISIBLE;
			holder.rowMotifs.setVisibility(visibility);

			// set data for dialog
			HashMap tag = new HashMap();
			tag.put("traitement", item);
			v.setTag(R.id.tag_traitement_data, tag);

			return v;
		}

		private void clearItems() {
			this.items.clear();
		}

		@Override
		public void setItems(List<SeanceTraitement> items) {
			this.clearItems();
			this.items.addAll(items);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Holds a row's child views, looked up once per inflated row and reused on recycling.
	 */
	static final class TraitementViewHolder {
		TextView libelle;
		TextView etat;
		TextView stupefiant;
		TextView heure;
		TextView intervenant;
		TextView condition;
		TextView modeAdministration;
		TextView quantite;
		TextView unite;
		TextView attributs;
		TextView validMed;
		TextView validPharm;
		TextView adminBy;
		TextView verifBy;
		TextView adminWhen;
		TextView verifWhen;
		TextView adminWho;
		TextView verifWho;
		TextView adminComment;
		TextView verifComment;
		TextView adminMotif;
		TextView verifMotif;
		LinearLayout layoutAdminComment;
		LinearLayout layoutVerifComment;
		LinearLayout layoutAdminMotif;
		LinearLayout layoutVerifMotif;
		TableRow rowComments;
		TableRow rowMotifs;
	}

	@Override
	public void deliver(Object callbackData) {
		KeyValueEntry response = (KeyValueEntry)callbackData;

		// A response with any other key, or a value that is not a SoapPrimitive, skips the local
		// update but still refreshes the list.
		if (response.key.equals("ValideTraitement")) {
			if (response.getValue() instanceof SoapPrimitive) {
				// The reply is the session id as text, and a positive id means success. Example:
				// "42" marks session 42 as handled, while "0" changes nothing. A non-numeric reply
				// throws NumberFormatException from Integer.valueOf.
				int traitementId = Integer.valueOf(((SoapPrimitive) response.getValue()).toString());
				boolean success = (traitementId > 0);
				if (success) {
					SeanceTraitementDto ds = new SeanceTraitementDto(activity.getApplicationContext());
					ds.open();
					// The database is closed in finally whether the lookup succeeds or not. An
					// SQLException is caught with no action, and the list still refreshes
					// afterward.
					try {
						SeanceTraitement item = ds.get(traitementId);
						if (item != null) {
							// mark as aTraiter false
							item.setATraiter(false);
							ds.update(item);
							// Writes the change both to the database and to the in-memory patient,
							// so the refreshList below shows it.
							patient.updateSeanceTraitement(item);
						}
					} catch (SQLException e) {
					} finally {
						ds.close();
					}
				}
			}
		}
		this.refreshList();
	}
}
