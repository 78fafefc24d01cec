/*
 * Runs a one-shot background import that writes server data into local tables, shows a horizontal
 * progress dialog, and then hands the outcome of each table to a SyncListener. The payload given
 * to the constructor picks the path: a ParameterMap of SOAP objects goes through
 * importSoapResults, an AppDataResponse goes through importAppData, and any other object imports
 * nothing. Both paths turn each named data set into a SyncType and call the matching insert
 * helper. Around each step they store a message in stepMessages, keyed by the running percentage,
 * and publish that percentage; onProgressUpdate uses it to look the message back up on the UI
 * thread. The helpers share the results list, the hasError flag and the marker field, which
 * onPostExecute passes to the listener after it dismisses the dialog.
 */
package com.teltator.mobisoins.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.entities.ActionStandard;
import com.teltator.mobisoins.entities.AppDataResponse;
import com.teltator.mobisoins.entities.AttributPrescription;
import com.teltator.mobisoins.entities.CategorieConsommable;
import com.teltator.mobisoins.entities.CategorieSoin;
import com.teltator.mobisoins.entities.Cible;
import com.teltator.mobisoins.entities.Commande;
import com.teltator.mobisoins.entities.ConditionTraitement;
import com.teltator.mobisoins.entities.Conditionnement;
import com.teltator.mobisoins.entities.DbMarker;
import com.teltator.mobisoins.entities.DonneeStandard;
import com.teltator.mobisoins.entities.MessageInterne;
import com.teltator.mobisoins.entities.ModeAdministration;
import com.teltator.mobisoins.entities.MotifRefus;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Personnel;
import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.ResultatStandard;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Soin;
import com.teltator.mobisoins.entities.ThemeGed;
import com.teltator.mobisoins.entities.TypeConstante;
import com.teltator.mobisoins.entities.TypeEvaluation;
import com.teltator.mobisoins.entities.TypeEvenement;
import com.teltator.mobisoins.entities.TypePersonnel;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.Vehicule;
import com.teltator.mobisoins.entities.datasources.ActionStandardDto;
import com.teltator.mobisoins.entities.datasources.AttributPrescriptionDto;
import com.teltator.mobisoins.entities.datasources.CategorieConsommablesDto;
import com.teltator.mobisoins.entities.datasources.CategorieSoinDto;
import com.teltator.mobisoins.entities.datasources.CibleDto;
import com.teltator.mobisoins.entities.datasources.CommandeDto;
import com.teltator.mobisoins.entities.datasources.ConditionTraitementDto;
import com.teltator.mobisoins.entities.datasources.ConditionnementDto;
import com.teltator.mobisoins.entities.datasources.DonneeStandardDto;
import com.teltator.mobisoins.entities.datasources.MessageInterneDto;
import com.teltator.mobisoins.entities.datasources.ModeAdministrationDto;
import com.teltator.mobisoins.entities.datasources.MotifRefusDto;
import com.teltator.mobisoins.entities.datasources.PatientDto;
import com.teltator.mobisoins.entities.datasources.PersonnelDto;
import com.teltator.mobisoins.entities.datasources.PlanningDto;
import com.teltator.mobisoins.entities.datasources.ResultatStandardDto;
import com.teltator.mobisoins.entities.datasources.ServiceDto;
import com.teltator.mobisoins.entities.datasources.SoinDto;
import com.teltator.mobisoins.entities.datasources.ThemeGedDto;
import com.teltator.mobisoins.entities.datasources.TypeConstanteDto;
import com.teltator.mobisoins.entities.datasources.TypeEvaluationDto;
import com.teltator.mobisoins.entities.datasources.TypeEvenementDto;
import com.teltator.mobisoins.entities.datasources.TypePersonnelDto;
import com.teltator.mobisoins.entities.datasources.VehiculeDto;
import com.teltator.mobisoins.libs.ParameterMap;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.ksoap2.serialization.SoapObject;

/** Tache de mise à jour de la base de données
 * à effectuer en arrière plan
 *
 */
public final class DataImportTask extends AsyncTask {
	/**
	 * Held weakly so the task does not keep the caller's context alive. Every use calls get()
	 * without a null check, so the context must still exist from onPreExecute until the last
	 * insert.
	 */
	private WeakReference<Context> contextRef;
	private SyncListener listener;
	/**
	 * Either a ParameterMap or an AppDataResponse. doInBackground chooses the import path from its
	 * runtime type and ignores any other value, null included.
	 */
	private Object payload;
	/**
	 * Set only by a Markers step, either built from the SOAP object or taken straight from the
	 * response. It is never written to the database here and is passed as it is to the listener;
	 * it stays null when no Markers data arrived.
	 */
	private DbMarker marker;
	/**
	 * Set to true by any failed insert or clear and never reset. One failure anywhere in the run
	 * makes the listener see an error, even though the later steps still run.
	 */
	private boolean hasError = false;
	/**
	 * Outcome of one dictionary import: its SyncType and whether insertList returned without
	 * throwing. Only the helpers that add to results create one. Patients, plannings, services,
	 * personnel and internal messages never leave an entry.
	 */
	public final class ImportResult {
		public SyncType dataType;
		public boolean success;

		/**
		 * The Boolean argument is unboxed into the primitive field. Every helper passes a non-null
		 * value built from a true literal that the catch may turn to false.
		 */
		ImportResult(SyncType _dataType, Boolean _success) {
			this.success = _success;
			this.dataType = _dataType;
		}
	}
	/**
	 * Filled in call order by the insert helpers on the worker thread and read by onPostExecute.
	 * AsyncTask runs that callback only after doInBackground has returned.
	 */
	private List<ImportResult> results;

	/**
	 * Supplies the id used to insert and clear plannings, and is passed to the order and internal
	 * message DTOs. Internal messages are also added to it in memory.
	 */
	private Utilisateur user;
    private ProgressDialog progressDialog;
	/**
	 * Maps a progress percentage to the text to show at it. Two steps that land on the same
	 * percentage share one key, so the later step's text replaces the earlier one.
	 */
	private LinkedHashMap<Integer, String> stepMessages;

	/**
	 * Names of the data sets that can be imported. importSoapResults converts each ParameterMap
	 * key with valueOf, and importAppData converts each AppDataResponse field name the same way,
	 * so those names must match a constant exactly, case included. EvenementsValides has no case
	 * in either switch, and importAppData handles Patients and Plannings outside its switch.
	 */
	public enum SyncType {
		Plannings,
		Patients,
		Services,

		// Dictionnaires
		CategoriesSoin,
		TypeEvenements,
		TypesConstante,
		TypesPersonnel,
		DonneesStd,
		ActionsStd,
		ResultatsStd,
		Cibles,
		Soins,
		Consommables,
		MessagesInternes,
		Commandes,
		ThemesGed,
		Personnels,
		EvenementsValides,
		TypeEvaluations,
		Markers,		
		ConditionnementsConsommables,
		ModelesBonDeCommande,
		Vehicules, 
		ModesAdministration, 
		MotifRefus,
		AttributPrescriptions, 
		ConditionTraitements, 
	}

	/**
	 * Only stores its arguments and builds the progress message map. Nothing runs until execute is
	 * called, which triggers onPreExecute on the UI thread and then doInBackground on a worker
	 * thread.
	 */
	public DataImportTask(Context context, Utilisateur user, Object _payload, SyncListener _listener) {
		this.contextRef = new WeakReference<Context>(context);
		this.payload = _payload;
    	// Anonymous LinkedHashMap subclass whose put and get lock on the map itself. The worker
    	// thread writes entries here while the UI thread reads them in onProgressUpdate.
    	this.stepMessages = new LinkedHashMap<Integer, String>() {
    		@Override
    		public synchronized String put(Integer key, String value) {
    			return super.put(key, value);
    		}

    		@Override
    		public synchronized String get(Object key) {
    			return super.get(key);
    		}
    	};
		this.listener = _listener;
		this.results = new ArrayList<ImportResult>();
		this.user = user;
	}

	/**
	 * Reads the service currently selected in the application object reached through the stored
	 * context. Only the two order imports use it, and it returns null when the application holds
	 * no current service.
	 */
	private Service getService() {
		if (this.contextRef != null) {
			// The cast requires the application context to be a TeltatorApplication. get() must
			// still return the context here, or the call chain throws NullPointerException.
			TeltatorApplication app = (TeltatorApplication)this.contextRef.get().getApplicationContext();
			if (app != null)
				return app.currentService;
			else
				return null;
		} else
			return null;
	}

	/**
	 * Runs on the UI thread before doInBackground. It creates the dialog that onProgressUpdate and
	 * onPostExecute later use, so both of those callbacks depend on it having run.
	 */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();

		this.progressDialog = new ProgressDialog(this.contextRef.get());
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setTitle("MAJ Base de données");
		this.progressDialog.setMessage("Insertion des données en cours...");
		this.progressDialog.setIndeterminate(false);
		// Not cancelable, so the user cannot close the dialog while the import is still writing to
		// the database.
		this.progressDialog.setCancelable(false);
		// The 0 to 100 range matches the percentages that both import paths compute. Because those
		// use integer division, the last step can stop below 100: seven steps of 14 end at 98.
		this.progressDialog.setMax(100);
		this.progressDialog.show();
	}

	/**
	 * Imports a ParameterMap whose keys are SyncType names and whose values are SOAP objects. Each
	 * value is converted to an entity list with SoapEntityList and passed to its insert helper, in
	 * the map's iteration order. Unlike importAppData, this path publishes each percentage after
	 * the insert, so the dialog names the step that has just finished.
	 */
	@SuppressWarnings("unchecked")
	@Deprecated	// TODO obsolete
	private synchronized void importSoapResults(ParameterMap results) {
		int count = results.size();
		String dialogMsg = "";
		int progress = 0;
		
		// Null values are removed from the count first, so the percentage steps split 100 only
		// among the data sets that will actually be inserted.
		for (Map.Entry<String,Object> r : results.entrySet()) {
			if (r.getValue() == null)
				count--;
		}
		// Integer division: with 7 non-null entries each step adds 100 / 7 = 14, giving 14, 28 and
		// so on up to 98. With no non-null entries the step is 0, and the second loop then skips
		// every entry.
		int stepsProgression = count > 0 ? 100 / count : 0;
		// The application context is what the DTOs below are built with; get() must not return
		// null at this point.
		Context context = this.contextRef.get().getApplicationContext();
		
		for (Map.Entry<String,Object> r : results.entrySet()) {
			SoapObject response = (SoapObject)r.getValue();
			if (response == null) 
				continue;

			// A key that is not a SyncType name throws IllegalArgumentException, which nothing in
			// this method catches. A constant with no case here, such as EvenementsValides,
			// inserts nothing but still advances progress and republishes the previous step's
			// text.
			switch (SyncType.valueOf(r.getKey())) {
			case CategoriesSoin:
				dialogMsg = "Insertion des catégories de soins...";
				this.insertCategoriesSoin(context, new SoapEntityList<CategorieSoin>(CategorieSoin.class).fromSoapObject(response));
				break;

			case TypeEvenements:
				dialogMsg = "Insertion des types d'évènement...";
				this.insertTypesEvenement(context, new SoapEntityList<TypeEvenement>(TypeEvenement.class).fromSoapObject(response));
				break;

			case TypesConstante:
				dialogMsg = "Insertion des types de constante...";
				this.insertTypesConstante(context, new SoapEntityList<TypeConstante>(TypeConstante.class).fromSoapObject(response));
				break;

			case TypesPersonnel:
				dialogMsg = "Insertion des types de personnel...";
				this.insertTypesPersonnel(context, new SoapEntityList<TypePersonnel>(TypePersonnel.class).fromSoapObject(response));
				break;

			case DonneesStd:
				dialogMsg = "Insertion des données...";
				this.insertDonneesStandard(context, new SoapEntityList<DonneeStandard>(DonneeStandard.class).fromSoapObject(response));
				break;

			case ActionsStd:
				dialogMsg = "Insertion des actions...";
				this.insertActionsStandard(context, new SoapEntityList<ActionStandard>(ActionStandard.class).fromSoapObject(response));
				break;

			case ResultatsStd:
				dialogMsg = "Insertion des résultats...";
				this.insertResultatsStandard(context, new SoapEntityList<ResultatStandard>(ResultatStandard.class).fromSoapObject(response));
				break;

			case Cibles:
				dialogMsg = "Insertion des cibles...";
				this.insertCibles(context, new SoapEntityList<Cible>(Cible.class).fromSoapObject(response));
				break;

			case TypeEvaluations:
				dialogMsg = "Insertion des types d'évaluations...";
				this.insertTypesEvaluation(context, new SoapEntityList<TypeEvaluation>(TypeEvaluation.class).fromSoapObject(response));
				break;

			case Soins:
				dialogMsg = "Insertion des soins...";
				this.insertSoins(context, new SoapEntityList<Soin>(Soin.class).fromSoapObject(response));
				break;

			// Marker data is kept in memory as a DbMarker for the listener rather than inserted,
			// yet this step still takes its share of the progress bar.
			case Markers:
				dialogMsg = "Insertion des marqueurs...";
                this.marker = new DbMarker(response);
                break;

			case Services:
				dialogMsg = "Insertion des services...";
				this.insertServices(context, new SoapEntityList<Service>(Service.class).fromSoapObject(response));
				break;

			case Patients:
				dialogMsg = "Insertion des patients...";
				this.insertPatients(context, new SoapEntityList<Patient>(Patient.class).fromSoapObject(response));
				break;

			case Plannings:
				dialogMsg = "Insertion des plannings...";
				this.insertPlannings(context, new SoapEntityList<Planning>(Planning.class).fromSoapObject(response));
				break;

			case Consommables:
				dialogMsg = "Insertion du catalogue des consommables...";
				this.insertCategoriesConsommables(context, new SoapEntityList<CategorieConsommable>(CategorieConsommable.class).fromSoapObject(response));
				break;

			case MessagesInternes:
				dialogMsg = "Insertion des messages internes...";
				this.insertMessagesInternes(context, new SoapEntityList<MessageInterne>(MessageInterne.class).fromSoapObject(response));
				break;

			case Commandes:
				dialogMsg = "Insertion des commandes soignant...";
				this.insertCommandes(context, new SoapEntityList<Commande>(Commande.class).fromSoapObject(response));
				break;

			case Personnels:
				dialogMsg = "Insertion de la liste du personnel...";
				this.insertPersonnels(context, new SoapEntityList<Personnel>(Personnel.class).fromSoapObject(response));
				break;

			case ThemesGed:
				dialogMsg = "Insertion des themes GED...";
				this.insertThemesGed(context, new SoapEntityList<ThemeGed>(ThemeGed.class).fromSoapObject(response));
				break;

			case ConditionnementsConsommables:
				dialogMsg = "Insertion des conditionnements...";
				this.insertConditionnements(context, new SoapEntityList<Conditionnement>(Conditionnement.class).fromSoapObject(response));
				break;

			case ModelesBonDeCommande:
				dialogMsg = "Insertion des modèles de bon de commande...";
				// Order templates arrive as Commande entities, like the orders themselves, but
				// their helper stores them through insertListModele.
				this.insertModelesBonDeCommande(context, new SoapEntityList<Commande>(Commande.class).fromSoapObject(response));
				break;

			case Vehicules:
				dialogMsg = "Insertion des véhicules...";
				this.insertVehicules(context, new SoapEntityList<Vehicule>(Vehicule.class).fromSoapObject(response));
				break;

			case ModesAdministration:
				dialogMsg = "Insertion des modes d'administration...";
				this.insertModesAdministration(context, new SoapEntityList<ModeAdministration>(ModeAdministration.class).fromSoapObject(response));
				break;

			case MotifRefus:
				dialogMsg = "Insertion des motifs de refus...";
				this.insertMotifsRefus(context, new SoapEntityList<MotifRefus>(MotifRefus.class).fromSoapObject(response));
				break;

			case AttributPrescriptions:
				dialogMsg = "Insertion des attributs de prescription...";
				this.insertAttributsPrescription(context, new SoapEntityList<AttributPrescription>(AttributPrescription.class).fromSoapObject(response));
				break;

			case ConditionTraitements:
				dialogMsg = "Insertion des conditions de traitement...";
				this.insertConditionsTraitement(context, new SoapEntityList<ConditionTraitement>(ConditionTraitement.class).fromSoapObject(response));
				break;
			}

			// update progress
			progress = progress + stepsProgression;

			// notify dialog
			this.stepMessages.put(progress, dialogMsg);
			// The Integer[] is passed as the varargs array itself, so onProgressUpdate receives an
			// array whose runtime type is Integer[], and its cast succeeds.
			this.publishProgress(new Integer[]{progress});
		}
	}
	
    /**
     * Imports an AppDataResponse that is already deserialized. It walks the class's declared
     * fields by reflection and sends each non-null, non-boolean field, by name, to the insert
     * helper of the same SyncType. Patients and plannings are handled after the loop, so they are
     * written after every dictionary. Each step stores its text and publishes its percentage
     * before the insert, so the dialog names what is being written.
     */
    private synchronized void importAppData(AppDataResponse response) {
        // When UpdateData is false, nothing is inserted or cleared: results stays empty, marker
        // stays null and hasError stays false for the listener.
        if (!response.UpdateData)
            return;
        
        String dialogMsg = "";
        int progress = 0;

        Context context = this.contextRef.get().getApplicationContext();

        // chaque propriété de la réponse porte le nom d'une valeur de SyncType
        int count = response.getClass().getDeclaredFields().length;

        // count includes the UpdateData boolean and the Patients and Plannings fields, so the step
        // is computed over every declared field. For example, 25 fields give 100 / 25 = 4 per
        // step.
        int stepsProgression = 100 / count;

        // Liste des propriétés de la réponse
        Field[] dataToSync = response.getClass().getDeclaredFields();

        // The reflection API does not promise any field order, so the dictionaries are written in
        // whatever order getDeclaredFields returns. Progress advances for every non-boolean field,
        // including null fields and the Patients and Plannings fields that the switch ignores.
        for (Field f : dataToSync) {
            // UpdateData est un booléen
            if (f.getType().equals(boolean.class))
                continue;

            // update progress
            progress = progress + stepsProgression;

            // valueOf throws IllegalArgumentException for a field name that is not a SyncType
            // constant. Patients, Plannings and any constant without a case fall to default and do
            // nothing here.
            switch (DataImportTask.SyncType.valueOf(f.getName())) {
                case CategoriesSoin:
                    // A null field means the server sent nothing for this table. No message is
                    // published and no helper runs, so no ImportResult is added for it.
                    if (response.CategoriesSoin != null) {
                        dialogMsg = "Insertion des catégories de soins...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertCategoriesSoin(context, response.CategoriesSoin);
                    }
                    break;

                case TypeEvenements:
                    if (response.TypeEvenements != null) {
                        dialogMsg = "Insertion des types d'évènement...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertTypesEvenement(context, response.TypeEvenements);
                    }
                    break;

                case TypesConstante:
                    if (response.TypesConstante != null) {
                        dialogMsg = "Insertion des types de constantes...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertTypesConstante(context, response.TypesConstante);
                    }
                    break;

                case TypesPersonnel:
                    if (response.TypesPersonnel != null) {
                        dialogMsg = "Insertion des types de personnel...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertTypesPersonnel(context, response.TypesPersonnel);
                    }
                    break;

                case DonneesStd:
                    if (response.DonneesStd != null) {
                        dialogMsg = "Insertion des données...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertDonneesStandard(context, response.DonneesStd);
                    }
                    break;

                case ActionsStd:
                    if (response.ActionsStd != null) {
                        dialogMsg = "Insertion des actions...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertActionsStandard(context, response.ActionsStd);
                    }
                    break;

                case ResultatsStd:
                    if (response.ResultatsStd != null) {
                        dialogMsg = "Insertion des résultats...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertResultatsStandard(context, response.ResultatsStd);
                    }
                    break;

                case Cibles:
                    if (response.Cibles != null) {
                        dialogMsg = "Insertion des cibles...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertCibles(context, response.Cibles);
                    }
                    break;

                case TypeEvaluations:
                    if (response.TypeEvaluations != null) {
                        dialogMsg = "Insertion des types d'évaluations...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertTypesEvaluation(context, response.TypeEvaluations);
                    }
                    break;

                case Soins:
                    if (response.Soins != null) {
                        dialogMsg = "Insertion des soins...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertSoins(context, response.Soins);
                    }
                    break;

                // Markers are only kept for the listener and are not inserted, but they still get
                // a message and a published percentage.
                case Markers:
                    if (response.Markers != null) {
                        dialogMsg = "Insertion des marqueurs...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.marker = response.Markers;
                    }
                    break;

                case Services:
                    if (response.Services != null) {
                        dialogMsg = "Insertion des services...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertServices(context, response.Services);
                    }
                    break;

                case Consommables:
                    if (response.Consommables != null) {
                        dialogMsg = "Insertion du catalogue consommables...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertCategoriesConsommables(context, response.Consommables);
                    }
                    break;

                case MessagesInternes:
                    if (response.MessagesInternes != null) {
                        dialogMsg = "Insertion des messages internes...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertMessagesInternes(context, response.MessagesInternes);
                    }
                    break;

                case Commandes:
                    if (response.Commandes != null) {
                        dialogMsg = "Insertion des commandes soignant...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertCommandes(context, response.Commandes);
                    }
                    break;

                case Personnels:
                    if (response.Personnels != null) {
                        dialogMsg = "Insertion de la liste du personnel...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertPersonnels(context, response.Personnels);
                    }
                    break;

                case ThemesGed:
                    if (response.ThemesGed != null) {
                        dialogMsg = "Insertion des themes GED...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertThemesGed(context, response.ThemesGed);
                    }
                    break;

                case ConditionnementsConsommables:
                    if (response.ConditionnementsConsommables != null) {
                        dialogMsg = "Insertion des conditionnements...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertConditionnements(context, response.ConditionnementsConsommables);
                    }
                    break;

                case ModelesBonDeCommande:
                    if (response.ModelesBonDeCommande != null) {
                        dialogMsg = "Insertion des modèles de bon de commande...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertModelesBonDeCommande(context, response.ModelesBonDeCommande);
                    }
                    break;

                case Vehicules:
                    if (response.Vehicules != null) {
                        dialogMsg = "Insertion des véhicules...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertVehicules(context, response.Vehicules);
                    }
                    break;

                case ModesAdministration:
                    if (response.ModesAdministration != null) {
                        dialogMsg = "Insertion des modes d'administration...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertModesAdministration(context, response.ModesAdministration);
                    }
                    break;

                case MotifRefus:
                    if (response.MotifRefus != null) {
                        dialogMsg = "Insertion des motifs de refus...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertMotifsRefus(context, response.MotifRefus);
                    }
                    break;

                case AttributPrescriptions:
                    if (response.AttributPrescriptions != null) {
                        dialogMsg = "Insertion des attributs de prescription...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertAttributsPrescription(context, response.AttributPrescriptions);
                    }
                    break;

                case ConditionTraitements:
                    if (response.ConditionTraitements != null) {
                        dialogMsg = "Insertion des conditions de traitement...";
                        this.stepMessages.put(progress, dialogMsg);
                        this.publishProgress(new Integer[]{progress});
                        this.insertConditionsTraitement(context, response.ConditionTraitements);
                    }
                    break;
                
                default:
                	break;
            }
        }

        // Patients are inserted only when the list has at least one entry. A null or empty list
        // empties the local patient table instead, so after this call the table holds only what
        // the server just sent.
        if (response.Patients != null && response.Patients.size() > 0) {
            // update progress
            progress = progress + stepsProgression;

            dialogMsg = "Insertion des patients...";
            this.stepMessages.put(progress, dialogMsg);
            this.publishProgress(new Integer[]{progress});
            this.insertPatients(context, response.Patients);
        } else {
            // The DTO is opened before the try, so only the clear itself is guarded. A failure
            // sets hasError and is reported to ACRA without stopping the plannings step.
            PatientDto dto = new PatientDto(context);
            dto.open();
            try {
                dto.clear();
            } catch (Exception ex) {
                hasError = true;
                ex.getMessage();
                ACRA.getErrorReporter().handleException(ex);
            } finally {
                dto.close();
            }
        }

        // Plannings are handled differently from patients. A non-empty list is inserted for the
        // current user, a null list clears only that user's plannings, and an empty list leaves
        // the stored plannings untouched.
        if (response.Plannings != null && response.Plannings.size() > 0) {
            // update progress
            progress = progress + stepsProgression;

            dialogMsg = "Insertion des plannings...";
            this.stepMessages.put(progress, dialogMsg);
            this.publishProgress(new Integer[]{progress});
            this.insertPlannings(context, response.Plannings);
        } else if (response.Plannings == null) {
            PlanningDto dto = new PlanningDto(context);
            dto.open();
            try {
                // user must be non-null, since its id limits which plannings are cleared.
                dto.clearList(this.user.getId());
            } catch (Exception ex) {
                hasError = true;
                ex.getMessage();
                ACRA.getErrorReporter().handleException(ex);
            } finally {
                dto.close();
            }
        }
    }
	    
	
    /**
     * Inserts the care categories in one insertList call. Any exception from it is caught,
     * recorded in hasError and reported to ACRA, and the import goes on with the next step. open()
     * is called before the try, so an exception thrown by open itself is not caught here and no
     * result is recorded.
     */
    private void insertCategoriesSoin(Context context, List<CategorieSoin> entities) {
        Boolean siSuccess = true;
        CategorieSoinDto dto = new CategorieSoinDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            // Placed in finally, so one CategoriesSoin entry is added per call, with success false
            // when insertList threw.
            this.results.add(new ImportResult(SyncType.CategoriesSoin, siSuccess));
        }
    }

    /**
     * Same steps as insertCategoriesSoin for event types. It adds a TypeEvenements result whether
     * or not the insert threw.
     */
    private void insertTypesEvenement(Context context, List<TypeEvenement> entities) {
        Boolean siSuccess = true;
        TypeEvenementDto dto = new TypeEvenementDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.TypeEvenements, siSuccess));
        }
    }

    /**
     * Same steps as insertCategoriesSoin for care items, adding a Soins result. In both import
     * paths, a Soins entry comes only from this helper.
     */
    private void insertSoins(Context context, List<Soin> entities) {
        Boolean siSuccess = true;
        SoinDto dto = new SoinDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.Soins, siSuccess));
        }
    }

    /**
     * Opens, inserts and closes like the dictionary helpers but records no ImportResult. The
     * listener learns of a service failure only through hasError.
     */
    private void insertServices(Context context, List<Service> entities) {
        ServiceDto dto = new ServiceDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
        }
    }

    /**
     * Same steps as insertCategoriesSoin for evaluation types, adding a TypeEvaluations result.
     */
    private void insertTypesEvaluation(Context context, List<TypeEvaluation> entities) {
        Boolean siSuccess = true;
        TypeEvaluationDto dto = new TypeEvaluationDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.TypeEvaluations, siSuccess));
        }
    }

    /**
     * No ImportResult is recorded here; a failure shows only in hasError.
     */
    private void insertPatients(Context context, List<Patient> entities) {
        // Patients
		PatientDto dtoPatients = new PatientDto(context);
		dtoPatients.open();
		try {
			TeltatorApplication app = TeltatorApplication.getInstance(context);
			// Passes the id of the application's current service along with the patients, or null
			// when no service is selected. The application is reached through getInstance rather
			// than through getService.
			dtoPatients.insertList(entities, app.currentService != null ? app.currentService.getId() : null);
		} catch (Exception e) {
			this.hasError = true;
			e.getMessage();
			ACRA.getErrorReporter().handleException(e);
		}
		finally {
			dtoPatients.close();
		}
    }

	/**
	 * Inserts plannings under the current user's id, so user must be non-null. No ImportResult is
	 * recorded, and a failure shows only in hasError.
	 */
	private void insertPlannings(Context context, List<Planning> entities) {
        PlanningDto dto = new PlanningDto(context);
        dto.open();
        try {
            dto.insertList(entities, this.user.getId());
        } catch (Exception e) {
            hasError = true;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
        }
    }

	/**
	 * Same steps as insertCategoriesSoin for the standard data items, adding a DonneesStd result.
	 */
	private void insertDonneesStandard(Context context, List<DonneeStandard> entities) {
        Boolean siSuccess = true;
        DonneeStandardDto dto = new DonneeStandardDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.DonneesStd, siSuccess));
        }
    }

    /**
     * Same steps as insertCategoriesSoin for the standard actions, adding an ActionsStd result.
     */
    private void insertActionsStandard(Context context, List<ActionStandard> entities) {
        Boolean siSuccess = true;
        ActionStandardDto dto = new ActionStandardDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.ActionsStd, siSuccess));
        }
    }

    /**
     * Same steps as insertCategoriesSoin for the standard results, adding a ResultatsStd result.
     */
    private void insertResultatsStandard(Context context, List<ResultatStandard> entities) {
        Boolean siSuccess = true;
        ResultatStandardDto dto = new ResultatStandardDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.ResultatsStd, siSuccess));
        }
    }

    /**
     * Same steps as insertCategoriesSoin for targets, adding a Cibles result.
     */
    private void insertCibles(Context context, List<Cible> entities) {
        Boolean siSuccess = true;
        CibleDto dto = new CibleDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.Cibles, siSuccess));
        }
    }

    /**
     * Same steps as insertCategoriesSoin for constant types, adding a TypesConstante result.
     */
    private void insertTypesConstante(Context context, List<TypeConstante> entities) {
        Boolean siSuccess = true;
        TypeConstanteDto dto = new TypeConstanteDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.TypesConstante, siSuccess));
        }
    }

    /**
     * Handles the Consommables data set: consumable categories go through
     * CategorieConsommablesDto, and a Consommables result is added in finally.
     */
    private void insertCategoriesConsommables(Context context, List<CategorieConsommable> entities) {
        Boolean siSuccess = true;
        CategorieConsommablesDto dto = new CategorieConsommablesDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.Consommables, siSuccess));
        }
    }

    /**
     * Same steps as insertCategoriesSoin for staff types, adding a TypesPersonnel result.
     */
    private void insertTypesPersonnel(Context context, List<TypePersonnel> entities) {
        Boolean siSuccess = true;
        TypePersonnelDto dto = new TypePersonnelDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.TypesPersonnel, siSuccess));
        }
    }

    /**
     * Inserts the staff list without recording an ImportResult, so a failure shows only in
     * hasError.
     */
    private void insertPersonnels(Context context, List<Personnel> entities) {
        PersonnelDto dto = new PersonnelDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
        }
    }

    /**
     * Writes the messages only when a user is set, then adds the same list to that user in memory.
     * The in-memory add runs only if the insert did not throw. With no user, the call only opens
     * and closes the DTO, and no ImportResult is recorded in either case.
     */
    private void insertMessagesInternes(Context context, List<MessageInterne> messagesInternes) {
        MessageInterneDto dto = new MessageInterneDto(context);
        dto.open();
        try {
        	if (this.user != null) {
	            dto.insertList(messagesInternes, this.user);
	            
        		this.user.addMessagesInternes(messagesInternes);
        	}
        } catch (Exception e) {
            hasError = true;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
        }
    }

    /**
     * Same steps as insertCategoriesSoin for document themes, adding a ThemesGed result.
     */
    private void insertThemesGed(Context context, List<ThemeGed> entities) {
        Boolean siSuccess = true;
        ThemeGedDto dto = new ThemeGedDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.ThemesGed, siSuccess));
        }
    }

    /**
     * Stores the consumable packagings and adds a result under ConditionnementsConsommables, which
     * is both the SyncType name and the response field name that lead here.
     */
    private void insertConditionnements(Context context, List<Conditionnement> entities) {
        Boolean siSuccess = true;
        ConditionnementDto dto = new ConditionnementDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.ConditionnementsConsommables, siSuccess));
        }
    }

    /**
     * Templates are stored with the service returned by getService, which is null when no service
     * is selected. A ModelesBonDeCommande result is added either way.
     */
    private void insertModelesBonDeCommande(Context context, List<Commande> entities) {
        Boolean siSuccess = true;
        CommandeDto dto = new CommandeDto(context);
        dto.open();
        try {
            dto.insertListModele(entities, this.getService());
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.ModelesBonDeCommande, siSuccess));
        }
    }

    /**
     * Same steps as insertCategoriesSoin for vehicles, adding a Vehicules result.
     */
    private void insertVehicules(Context context, List<Vehicule> entities) {
        Boolean siSuccess = true;
        VehiculeDto dto = new VehiculeDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.Vehicules, siSuccess));
        }
    }

    /**
     * Orders are stored with both the user and the current service, each passed to CommandeDto as
     * it is, null included. A Commandes result is added in finally.
     */
    private void insertCommandes(Context context, List<Commande> entities) {
        Boolean siSuccess = true;
        CommandeDto dto = new CommandeDto(context);
        dto.open();
        try {
            dto.insertList(entities, this.user, this.getService());
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.Commandes, siSuccess));
        }
    }

    /**
     * Same steps as insertCategoriesSoin for administration modes, adding a ModesAdministration
     * result.
     */
    private void insertModesAdministration(Context context, List<ModeAdministration> entities) {
        Boolean siSuccess = true;
        ModeAdministrationDto dto = new ModeAdministrationDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.ModesAdministration, siSuccess));
        }
    }

    /**
     * Same steps as insertCategoriesSoin for refusal reasons, adding a MotifRefus result.
     */
    private void insertMotifsRefus(Context context, List<MotifRefus> entities) {
        Boolean siSuccess = true;
        MotifRefusDto dto = new MotifRefusDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.MotifRefus, siSuccess));
        }
    }

    /**
     * Same steps as insertCategoriesSoin for prescription attributes, adding an
     * AttributPrescriptions result.
     */
    private void insertAttributsPrescription(Context context, List<AttributPrescription> entities) {
        Boolean siSuccess = true;
        AttributPrescriptionDto dto = new AttributPrescriptionDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.AttributPrescriptions, siSuccess));
        }
    }

    /**
     * Same steps as insertCategoriesSoin for treatment conditions, adding a ConditionTraitements
     * result. This is the last helper either import path can call.
     */
    private void insertConditionsTraitement(Context context, List<ConditionTraitement> entities) {
        Boolean siSuccess = true;
        ConditionTraitementDto dto = new ConditionTraitementDto(context);
        dto.open();
        try {
            dto.insertList(entities);
        } catch (Exception e) {
            hasError = true;
            siSuccess = false;
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        finally {
            dto.close();
            this.results.add(new ImportResult(SyncType.ConditionTraitements, siSuccess));
        }
    }


    /**
     * Runs on a worker thread. The raw AsyncTask arguments are not used, and the returned null
     * becomes the argument of onPostExecute.
     */
    @Override
	protected final Object doInBackground(Object... none) {
		// A payload of any other type, or null, imports nothing. The listener is then still
		// called, with an empty result list, a null marker and no error.
		if (this.payload instanceof ParameterMap)
			this.importSoapResults((ParameterMap)this.payload);
		else if (this.payload instanceof AppDataResponse)
			this.importAppData((AppDataResponse) this.payload);

		return null;
	}

	/**
	 * Runs on the UI thread once doInBackground has returned. It closes the dialog and hands the
	 * collected results, the marker and the error flag to the listener in one call; listener must
	 * not be null.
	 */
	@Override
	protected final void onPostExecute(Object none) {
		// none is always null here, because doInBackground returns null, so the cast to Void
		// cannot fail.
		super.onPostExecute((Void)none);

		this.progressDialog.dismiss();
		this.listener.onDataReady(this.results, this.marker, this.hasError);
	}

	/**
	 * Runs on the UI thread for each publishProgress call. It reads the text stored under the
	 * published percentage and moves the bar to that value. Updates are queued, so if a later step
	 * has already replaced the text under that key, the later text is shown.
	 */
	@Override
	protected final void onProgressUpdate(Object... progress) {
		super.onProgressUpdate((Integer[])progress);

		// Both the lookup key and the bar value come from the first array element, which is always
		// the single percentage that the import methods publish.
		this.progressDialog.setMessage(this.stepMessages.get(((Integer[])progress)[0]));
		this.progressDialog.setProgress(((Integer[])progress)[0]);
	}
}
