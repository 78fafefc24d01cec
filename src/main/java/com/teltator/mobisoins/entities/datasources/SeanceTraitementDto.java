/*
 * Stores and reads treatment-session rows in the SeancesTraitement table of an SQLCipher database,
 * together with the link rows in Traitements_AttributsPrescription that tie each row to its
 * prescription attributes. Writes build ContentValues from the entity and run inside a
 * transaction. Caught exceptions are reported to ACRA instead of being rethrown, so callers get no
 * error signal. Reads map each cursor row through cursorToEntity, which also loads the row's
 * attributes and lookup objects through helper DAOs created by initializeDTOs. The list-sync
 * methods insert unknown ids and update known ones, but skip any local row flagged a_traiter.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.teltator.mobisoins.entities.AttributPrescription;
import com.teltator.mobisoins.entities.SeanceTraitement;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;
import org.ksoap2.serialization.SoapObject;

public class SeanceTraitementDto extends BaseDao<SeanceTraitement> {

	/**
	 * Projection used by every query on SeancesTraitement. cursorToEntity looks each name up with
	 * getColumnIndexOrThrow, so a column read there but dropped from this array makes mapping
	 * throw.
	 */
	private String[] allColumns = { "id", "etat", "libelle", "quantite",
			"unite", "a_traiter", "non_substituable", "stupefiant",
			"patient_id", "service_id", "administrateur_id", "verificateur_id",
			"seance_id", "plandesoin_id", "type_personnel_id",
			"condition_traitement_id", "mode_administration_id",
			"motif_refus_administration_id", "motif_refus_verification_id",
			"administration_ok", "verification_ok", "commentaire",
			"commentaire_administration", "commentaire_verification",
			"resume_administrateur", "resume_verificateur", "date_seance",
			"date_administration", "date_verification",
            "date_validation_medecin","date_validation_pharmacien",
			"etat_validation_medecin","etat_validation_pharmacien","valid_medecin_id","valid_medecin_nom","valid_medecin_prenom",
			"valid_pharmacien_id","valid_pharmacien_nom","valid_pharmacien_prenom"};

	/**
	 * One link row as a pair: the session-treatment id and the attribute-prescription id it points
	 * to. Both default to 0 when the no-argument constructor is used.
	 */
	class HasAttribut implements SoapObjectFactory<HasAttribut> {
		int seanceTraitementId, attributPrescriptionId;

		public int getSeanceTraitementId() {
			return seanceTraitementId;
		}

		public void setSeanceTraitementId(int seanceTraitementId) {
			this.seanceTraitementId = seanceTraitementId;
		}

		public int getAttributPrescriptionId() {
			return attributPrescriptionId;
		}

		public void setAttributPrescriptionId(int attributPrescriptionId) {
			this.attributPrescriptionId = attributPrescriptionId;
		}

		public HasAttribut() {
		}

		/**
		 * Used by insert and update to build one link per attribute of the parent entity.
		 */
		public HasAttribut(int seanceTraitementId, int attributPrescriptionId) {
			this();
			this.seanceTraitementId = seanceTraitementId;
			this.attributPrescriptionId = attributPrescriptionId;
		}

		@Override
		public HasAttribut create(SoapObject object) {
			return null;
		}
	}

	// ///////////////////////////////////////////////////////////////
	// Classe de Correspondance pour les Attributs des prescriptions
	// ///////////////////////////////////////////////////////////////
	class HasAttributDto extends BaseDao<HasAttribut> {

		/**
		 * Null until initializeDTOs runs; getAttributs calls it first, so that method never sees
		 * it unset.
		 */
		AttributPrescriptionDto attributPrescriptionDto;

		public HasAttributDto(SQLiteDatabase database) {
			super(database);
		}

		@Override
		public void initializeDTOs() {
			attributPrescriptionDto = new AttributPrescriptionDto(getDatabase());
		}

		@Override
		public void insert(HasAttribut entity) {
			// Writes one link row. insertOrThrow raises an exception on failure, and that
			// exception reaches the insert or update of the parent, which catches it and ends its
			// transaction without success.
			ContentValues hasAttributTable = new ContentValues();
			hasAttributTable.put("seance_traitement_id",
					entity.getSeanceTraitementId());
			hasAttributTable.put("attribut_prescription_id",
					entity.getAttributPrescriptionId());

			getDatabase().insertOrThrow("Traitements_AttributsPrescription",
					null, hasAttributTable);
		}

		@Override
		public void insertList(List<HasAttribut> listEntity) {
		}

		@Override
		public void update(HasAttribut entity) {
		}

		@Override
		public void delete(HasAttribut entity) {
		}

		@Override
		public HasAttribut get(Object attribut) {
			return null;
		}

		@Override
		public SoapEntityList<HasAttribut> getList() {
			return null;
		}

		@Override
		public boolean exists(HasAttribut obj) {
			return false;
		}

		/**
		 * Removes every link of one session-treatment id. No matching rows is not an error; the
		 * call then simply deletes nothing.
		 */
		public void deleteAll(int seance_traitement_id) {
			getDatabase().delete("Traitements_AttributsPrescription",
					"seance_traitement_id = ?",
					new String[] { String.valueOf(seance_traitement_id) });
		}

		@Override
		public HasAttribut cursorToEntity(Cursor cursor) {
			// Reads the two link columns by name, so the cursor must project both of them.
			HasAttribut has = new HasAttribut();
			has.setSeanceTraitementId(cursor.getInt(cursor
					.getColumnIndexOrThrow("seance_traitement_id")));
			has.setAttributPrescriptionId(cursor.getInt(cursor
					.getColumnIndexOrThrow("attribut_prescription_id")));

			return has;
		}

		@Override
		public void clear() {
			// Removes the link rows of every session, not just one; the outer clear pairs it with
			// wiping SeancesTraitement.
			getDatabase().delete("Traitements_AttributsPrescription", null,
					null);
		}

		/**
		 * Resolves the attributes of one session-treatment in two phases: it first collects the
		 * linked ids, then looks each id up through attributPrescriptionDto. Duplicate link rows
		 * produce duplicate entries in the result, and an id with no links yields an empty list,
		 * not null.
		 */
		public SoapEntityList<AttributPrescription> getAttributs(
				int seanceTraitementId) {
			// Recreates the attribute DAO on every call, so it always uses this DAO's current
			// database.
			initializeDTOs();
			SoapEntityList<AttributPrescription> listAttributsPrescription = new SoapEntityList<AttributPrescription>(
					AttributPrescription.class);
			getDatabase().beginTransaction();
			try {
				List<Integer> attributsIds = new ArrayList<Integer>();

				String[] columns = new String[] { "attribut_prescription_id" };
				String where = "seance_traitement_id = ?";
				String[] whereArgs = new String[] { String
						.valueOf(seanceTraitementId) };
				// The ids are read into memory and the cursor is closed before any lookup runs, so
				// only one cursor is open at a time.
				Cursor cursor = getDatabase().query(
						"Traitements_AttributsPrescription", columns, where,
						whereArgs, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int attributId = cursor.getInt(0);
					attributsIds.add(attributId);
					cursor.moveToNext();
				}
				cursor.close();

				// The size check only skips an empty loop; the result is the same without it.
				if (attributsIds.size() > 0) {
					for (int attributId : attributsIds) {
						// Each lookup runs its own query, so n links cost n extra queries.
						AttributPrescription attributP = attributPrescriptionDto
								.get(attributId);
						listAttributsPrescription.add(attributP);
					}
				}

				getDatabase().setTransactionSuccessful();
			} catch (SQLException e) {
				ACRA.getErrorReporter().handleException(e);
			} finally {
				getDatabase().endTransaction();
			}

			return listAttributsPrescription;
		}
	}

	/**
	 * The helper DAOs below stay null until initializeDTOs runs. Every method here that uses them
	 * calls it first.
	 */
	private ConditionTraitementDto conditionTraitementDto;
	private TypePersonnelDto typePersonnelDto;
	private ModeAdministrationDto modeAdministrationDto;
	private MotifRefusDto motifRefusDto;
	private HasAttributDto hasAttributDto;

	/**
	 * Opens through the base class from a Context. The other constructor reuses an already open
	 * database.
	 */
	public SeanceTraitementDto(Context context) {
		super(context);
	}

	public SeanceTraitementDto(SQLiteDatabase database) {
		super(database);
	}

	/**
	 * Builds fresh helper DAOs on this DAO's database each time it is called, so their writes join
	 * any transaction open on that same database.
	 */
	@Override
	public void initializeDTOs() {
		motifRefusDto = new MotifRefusDto(getDatabase());
		conditionTraitementDto = new ConditionTraitementDto(getDatabase());
		hasAttributDto = new HasAttributDto(getDatabase());
		modeAdministrationDto = new ModeAdministrationDto(getDatabase());
		typePersonnelDto = new TypePersonnelDto(getDatabase());
	}

	@Override
	public void insert(SeanceTraitement seanceTraitement) {
		// hasAttributDto must exist before the link rows are written below.
		initializeDTOs();
		getDatabase().beginTransaction();
		try {
			ContentValues seanceTraitementTable = new ContentValues();
			// The id is put explicitly, so the row keeps the entity's own id instead of one
			// assigned by the database.
			seanceTraitementTable.put("id", seanceTraitement.getId());
			seanceTraitementTable.put("etat", seanceTraitement.getEtat());
			seanceTraitementTable
					.put("libelle", seanceTraitement.getLibelle());
			seanceTraitementTable.put("quantite",
					seanceTraitement.getQuantite());
			seanceTraitementTable.put("unite", seanceTraitement.getUnite());
			// Boolean values are stored as 1 or 0, which cursorToEntity turns back into true only
			// for 1.
			seanceTraitementTable.put("a_traiter",
					seanceTraitement.isATraiter());
			seanceTraitementTable.put("non_substituable",
					seanceTraitement.isNonSubstituable());
			seanceTraitementTable.put("stupefiant",
					seanceTraitement.isStupefiant());
			seanceTraitementTable.put("patient_id",
					seanceTraitement.getPatientId());
			seanceTraitementTable.put("service_id",
					seanceTraitement.getServiceId());
			seanceTraitementTable.put("administrateur_id",
					seanceTraitement.getAdministrateurId());
			seanceTraitementTable.put("verificateur_id",
					seanceTraitement.getVerificateurId());
			seanceTraitementTable.put("seance_id",
					seanceTraitement.getSeanceId());
			seanceTraitementTable.put("plandesoin_id",
					seanceTraitement.getSoinsId());
			seanceTraitementTable.put("type_personnel_id",
					seanceTraitement.getTypePersonnelId());

			seanceTraitementTable.put("condition_traitement_id",
					seanceTraitement.getConditionTraitementId());
			seanceTraitementTable.put("mode_administration_id",
					seanceTraitement.getModeAdministrationId());
			seanceTraitementTable.put("motif_refus_administration_id",
					seanceTraitement.getMotifRefusAdministrationId());
			seanceTraitementTable.put("motif_refus_verification_id",
					seanceTraitement
							.getMotifRefusVerificationAdministrationId());

			seanceTraitementTable.put("administration_ok",
					seanceTraitement.getAdministrationOK());
			seanceTraitementTable.put("verification_ok",
					seanceTraitement.getVerificationOK());
			seanceTraitementTable.put("commentaire",
					seanceTraitement.getCommentaire());
			seanceTraitementTable.put("commentaire_administration",
					seanceTraitement.getCommentaireAdministration());
			seanceTraitementTable.put("commentaire_verification",
					seanceTraitement.getCommentaireVerification());
			seanceTraitementTable.put("resume_administrateur",
					seanceTraitement.getResumeAdministrateur());
			seanceTraitementTable.put("resume_verificateur",
					seanceTraitement.getResumeVerificateur());
			seanceTraitementTable.put("date_seance",
					seanceTraitement.getDateSeance());
			seanceTraitementTable.put("date_administration",
					seanceTraitement.getDateAdministration());
			seanceTraitementTable.put("date_verification",
					seanceTraitement.getDateVerification());
            seanceTraitementTable.put("date_validation_medecin",seanceTraitement.getPrescripteurValideurDate());
            seanceTraitementTable.put("date_validation_pharmacien",seanceTraitement.getPharmacienValideurDate());
			seanceTraitementTable.put("etat_validation_medecin",seanceTraitement.getEtatValidationPresciptionParMedecin());
			seanceTraitementTable.put("etat_validation_pharmacien",seanceTraitement.getEtatValidationPresciptionParPharmacien());
			seanceTraitementTable.put("valid_medecin_id",seanceTraitement.getPrescripteurValideurId());
			seanceTraitementTable.put("valid_medecin_nom",seanceTraitement.getPrescripteurValideurNom());
			seanceTraitementTable.put("valid_medecin_prenom",seanceTraitement.getPrescripteurValideurPrenom());
			seanceTraitementTable.put("valid_pharmacien_id",seanceTraitement.getPharmacienValideurId());
			seanceTraitementTable.put("valid_pharmacien_nom",seanceTraitement.getPharmacienValideurNom());
			seanceTraitementTable.put("valid_pharmacien_prenom",seanceTraitement.getPharmacienValideurPrenom());

			// insertOrThrow raises an exception on failure rather than returning quietly, and the
			// catch below then handles it. Link rows are only written after the parent row is in
			// place.
			long insertId = getDatabase().insertOrThrow("SeancesTraitement",
					null, seanceTraitementTable);

			if (insertId != -1L) {
				// A null or empty attribute list writes no link rows. With three attributes, three
				// rows are written, each pairing the entity id with one attribute id.
				if (seanceTraitement.getAttributsPrescription() != null
						&& seanceTraitement.getAttributsPrescription().size() > 0) {
					for (AttributPrescription attributPrescription : seanceTraitement
							.getAttributsPrescription()) {
						HasAttribut hasAttribut = new HasAttribut(
								seanceTraitement.getId(),
								attributPrescription.getId());
						hasAttributDto.insert(hasAttribut);
					}
				}
			}

			getDatabase().setTransactionSuccessful();
		} catch (Exception exception) {
			ACRA.getErrorReporter().handleException(exception);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public void update(SeanceTraitement seanceTraitement) {
		initializeDTOs();
		getDatabase().beginTransaction();
		try {
			ContentValues seanceTraitementTable = new ContentValues();
			// The id column is rewritten too, which lets an update move the row from its loaded id
			// to a new one.
			seanceTraitementTable.put("id", seanceTraitement.getId());
			seanceTraitementTable.put("etat", seanceTraitement.getEtat());
			seanceTraitementTable
					.put("libelle", seanceTraitement.getLibelle());
			seanceTraitementTable.put("quantite",
					seanceTraitement.getQuantite());
			seanceTraitementTable.put("unite", seanceTraitement.getUnite());
			seanceTraitementTable.put("a_traiter",
					seanceTraitement.isATraiter());
			seanceTraitementTable.put("non_substituable",
					seanceTraitement.isNonSubstituable());
			seanceTraitementTable.put("stupefiant",
					seanceTraitement.isStupefiant());
			seanceTraitementTable.put("patient_id",
					seanceTraitement.getPatientId());
			seanceTraitementTable.put("service_id",
					seanceTraitement.getServiceId());
			seanceTraitementTable.put("administrateur_id",
					seanceTraitement.getAdministrateurId());
			seanceTraitementTable.put("verificateur_id",
					seanceTraitement.getVerificateurId());
			seanceTraitementTable.put("seance_id",
					seanceTraitement.getSeanceId());
			seanceTraitementTable.put("plandesoin_id",
					seanceTraitement.getSoinsId());
			seanceTraitementTable.put("type_personnel_id",
					seanceTraitement.getTypePersonnelId());

			seanceTraitementTable.put("condition_traitement_id",
					seanceTraitement.getConditionTraitementId());
			seanceTraitementTable.put("mode_administration_id",
					seanceTraitement.getModeAdministrationId());
			seanceTraitementTable.put("motif_refus_administration_id",
					seanceTraitement.getMotifRefusAdministrationId());
			seanceTraitementTable.put("motif_refus_verification_id",
					seanceTraitement
							.getMotifRefusVerificationAdministrationId());

			seanceTraitementTable.put("administration_ok",
					seanceTraitement.getAdministrationOK());
			seanceTraitementTable.put("verification_ok",
					seanceTraitement.getVerificationOK());
			seanceTraitementTable.put("commentaire",
					seanceTraitement.getCommentaire());
			seanceTraitementTable.put("commentaire_administration",
					seanceTraitement.getCommentaireAdministration());
			seanceTraitementTable.put("commentaire_verification",
					seanceTraitement.getCommentaireVerification());
			seanceTraitementTable.put("resume_administrateur",
					seanceTraitement.getResumeAdministrateur());
			seanceTraitementTable.put("resume_verificateur",
					seanceTraitement.getResumeVerificateur());
			seanceTraitementTable.put("date_seance",
					seanceTraitement.getDateSeance());
			seanceTraitementTable.put("date_administration",
					seanceTraitement.getDateAdministration());
			seanceTraitementTable.put("date_verification",
					seanceTraitement.getDateVerification());
            seanceTraitementTable.put("date_validation_medecin",seanceTraitement.getPrescripteurValideurDate());
            seanceTraitementTable.put("date_validation_pharmacien",seanceTraitement.getPharmacienValideurDate());
			seanceTraitementTable.put("etat_validation_medecin",seanceTraitement.getEtatValidationPresciptionParMedecin());
			seanceTraitementTable.put("etat_validation_pharmacien",seanceTraitement.getEtatValidationPresciptionParPharmacien());
			seanceTraitementTable.put("valid_medecin_id",seanceTraitement.getPrescripteurValideurId());
			seanceTraitementTable.put("valid_medecin_nom",seanceTraitement.getPrescripteurValideurNom());
			seanceTraitementTable.put("valid_medecin_prenom",seanceTraitement.getPrescripteurValideurPrenom());
			seanceTraitementTable.put("valid_pharmacien_id",seanceTraitement.getPharmacienValideurId());
			seanceTraitementTable.put("valid_pharmacien_nom",seanceTraitement.getPharmacienValideurNom());
			seanceTraitementTable.put("valid_pharmacien_prenom",seanceTraitement.getPharmacienValideurPrenom());

			// The row is found by the id it was loaded under, not the current one. For example, an
			// entity read with id 12 and later given id 40 rewrites row 12 so that it carries id
			// 40.
			String where = "id = ?";
			String[] whereArgs = new String[] { String.valueOf(seanceTraitement
					.getIdBeforeUpdate()) };

			// update returns the number of rows changed, not an insert id. Zero means no row held
			// the loaded id; in that case nothing is inserted and the links are left untouched.
			long insertId = getDatabase().update("SeancesTraitement",
					seanceTraitementTable, where, whereArgs);

			if (insertId != 0) {
				// The links are rewritten as a whole: all are removed, then one is inserted per
				// attribute. A null or empty attribute list therefore leaves the row with no
				// links. Links under the loaded id and the current id are removed; inserts use the
				// current id.
				hasAttributDto.deleteAll(seanceTraitement.getIdBeforeUpdate());
				hasAttributDto.deleteAll(seanceTraitement.getId());

				if (seanceTraitement.getAttributsPrescription() != null
						&& seanceTraitement.getAttributsPrescription().size() > 0) {
					for (AttributPrescription attributPrescription : seanceTraitement
							.getAttributsPrescription()) {
						HasAttribut hasAttribut = new HasAttribut(
								seanceTraitement.getId(),
								attributPrescription.getId());
						hasAttributDto.insert(hasAttribut);
					}
				}
			}

			getDatabase().setTransactionSuccessful();
		} catch (Exception exception) {
			ACRA.getErrorReporter().handleException(exception);
		} finally {
			getDatabase().endTransaction();
		}
	}

	/**
	 * hasAttributDto is only assigned by initializeDTOs, which this method calls first.
	 */
	@Override
	public void delete(SeanceTraitement seanceTraitement) {
		initializeDTOs();
		getDatabase().beginTransaction();
		try {
			// Links are removed before their parent row, in the same transaction, so both are
			// removed or neither is.
			hasAttributDto.deleteAll(seanceTraitement.getId());

			// Deletion uses the current id, not the id the entity was loaded with.
			getDatabase().delete(
					"SeancesTraitement",
					"id = ?",
					new String[] { String.valueOf(seanceTraitement.getId()) });

			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
			new StringBuilder(
					"SeanceTraitementDto : Erreur lors de la suppression de la séance traitement #")
					.append(seanceTraitement.getId());
		} finally {
			getDatabase().endTransaction();
		}
	}

	/**
	 * Merges server data into local storage. Unknown ids are inserted, and known ids are updated
	 * only when the local copy is not flagged a_traiter. For example, an incoming row 7 whose
	 * local copy is flagged is skipped, which keeps the pending local edit.
	 */
	@Override
	public void insertList(List<SeanceTraitement> listEntity) {
		// Each insert or update opens its own nested transaction on the same database. With this
		// nesting API, the outer commit only takes effect if every nested transaction was marked
		// successful.
		getDatabase().beginTransaction();
		try {
			for (SeanceTraitement st : listEntity) {
				// exists returns false when the database is not open, so that case falls through
				// to an insert attempt.
				if (!exists(st)) {
					insert(st);
				} else {
					// exists has just found this id, so get returns that row rather than null.
					SeanceTraitement localSt = get(st.getId());
					// on ne met à jour que les séances traitement locales
					// qui ne sont pas marquées "à traiter"
					if (!localSt.isATraiter())
						update(st);
				}
			}

			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	/**
	 * Replaces one patient's data. clear(patientId) first deletes that patient's rows not flagged
	 * a_traiter, so only flagged rows remain; incoming rows matching them are skipped and all
	 * others are inserted fresh.
	 */
	public void insertList(List<SeanceTraitement> listEntity, String patientId) {
		getDatabase().beginTransaction();
		try {

			// Unflagged local rows of this patient that are missing from the incoming list are
			// gone after this call. Flagged ones survive whether or not they are in the list.
			clear(patientId);

			for (SeanceTraitement st : listEntity) {
				if (!exists(st)) {
					insert(st);
				} else {
					SeanceTraitement localSt = get(st.getId());
					if (!localSt.isATraiter())
						update(st);
				}
			}

			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	/**
	 * A null or empty list does nothing at all; otherwise it behaves exactly like insertList.
	 */
	public void updateList(List<SeanceTraitement> listEntity) {
		if (listEntity != null && listEntity.size() > 0)
			insertList(listEntity);
	}

	@Override
	public SeanceTraitement cursorToEntity(Cursor cursor) {
		// Helper DAOs are rebuilt for every row, because the attribute and lookup loading below
		// depends on them.
		initializeDTOs();
		SeanceTraitement seanceTraitement = new SeanceTraitement();
		// Every column is read by name through getColumnIndexOrThrow, so the cursor must project
		// the columns in allColumns.
		seanceTraitement.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		// Records the loaded id so that a later update still finds this row after setId changes
		// the entity's id.
		seanceTraitement.setIdBeforeUpdate(seanceTraitement.getId());
		seanceTraitement.setEtat(cursor.getInt(cursor
				.getColumnIndexOrThrow("etat")));
		seanceTraitement.setLibelle(cursor.getString(cursor
				.getColumnIndexOrThrow("libelle")));
		seanceTraitement.setQuantite(cursor.getString(cursor
				.getColumnIndexOrThrow("quantite")));
		seanceTraitement.setUnite(cursor.getString(cursor
				.getColumnIndexOrThrow("unite")));
		// Only the stored value 1 counts as true; 0 or any other value gives false.
		seanceTraitement.setATraiter(cursor.getInt(cursor
				.getColumnIndexOrThrow("a_traiter")) == 1 ? true : false);
		seanceTraitement.setNonSubstituable(cursor.getInt(cursor
				.getColumnIndexOrThrow("non_substituable")) == 1 ? true : false);
		seanceTraitement.setStupefiant(cursor.getInt(cursor
				.getColumnIndexOrThrow("stupefiant")) == 1 ? true : false);
		seanceTraitement.setPatientId(cursor.getString(cursor
				.getColumnIndexOrThrow("patient_id")));
		seanceTraitement.setServiceId(cursor.getString(cursor
				.getColumnIndexOrThrow("service_id")));
		seanceTraitement.setAdministrateurId(cursor.getString(cursor
				.getColumnIndexOrThrow("administrateur_id")));
		seanceTraitement.setVerificateurId(cursor.getString(cursor
				.getColumnIndexOrThrow("verificateur_id")));
		seanceTraitement.setSeanceId(cursor.getInt(cursor
				.getColumnIndexOrThrow("seance_id")));
		seanceTraitement.setSoinsId(cursor.getInt(cursor
				.getColumnIndexOrThrow("plandesoin_id")));
		seanceTraitement.setTypePersonnelId(cursor.getInt(cursor
				.getColumnIndexOrThrow("type_personnel_id")));
		seanceTraitement.setConditionTraitementId(cursor.getInt(cursor
				.getColumnIndexOrThrow("condition_traitement_id")));
		seanceTraitement.setModeAdministrationId(cursor.getInt(cursor
				.getColumnIndexOrThrow("mode_administration_id")));
		seanceTraitement.setMotifRefusAdministrationId(cursor.getInt(cursor
				.getColumnIndexOrThrow("motif_refus_administration_id")));
		seanceTraitement
				.setMotifRefusVerificationAdministrationId(cursor.getInt(cursor
						.getColumnIndexOrThrow("motif_refus_verification_id")));

		// A NULL administration_ok leaves the setter uncalled, so the entity keeps the value it
		// was constructed with. An explicit 0 instead becomes false.
		if (!cursor.isNull(cursor
				.getColumnIndexOrThrow("administration_ok")))
			seanceTraitement
					.setAdministrationOK(cursor.getInt(cursor
							.getColumnIndexOrThrow("administration_ok")) == 1 ? true
							: false);
		// Same NULL rule as administration_ok.
		if (!cursor.isNull(cursor
				.getColumnIndexOrThrow("verification_ok")))
			seanceTraitement
					.setVerificationOK(cursor.getInt(cursor
							.getColumnIndexOrThrow("verification_ok")) == 1 ? true
							: false);
		seanceTraitement.setCommentaire(cursor.getString(cursor
				.getColumnIndexOrThrow("commentaire")));
		seanceTraitement
				.setCommentaireAdministration(cursor.getString(cursor
						.getColumnIndexOrThrow("commentaire_administration")));
		seanceTraitement.setCommentaireVerification(cursor.getString(cursor
				.getColumnIndexOrThrow("commentaire_verification")));
		seanceTraitement.setResumeAdministrateur(cursor.getString(cursor
				.getColumnIndexOrThrow("resume_administrateur")));
		seanceTraitement.setResumeVerificateur(cursor.getString(cursor
				.getColumnIndexOrThrow("resume_verificateur")));
		seanceTraitement.setDateSeance(cursor.getString(cursor
				.getColumnIndexOrThrow("date_seance")));
		seanceTraitement.setDateAdministration(cursor.getString(cursor
				.getColumnIndexOrThrow("date_administration")));
		seanceTraitement.setDateVerification(cursor.getString(cursor
				.getColumnIndexOrThrow("date_verification")));
        seanceTraitement.setPrescripteurValideurDate(cursor.getString(cursor.getColumnIndexOrThrow("date_validation_medecin")));
        seanceTraitement.setPharmacienValideurDate(cursor.getString(cursor.getColumnIndexOrThrow("date_validation_pharmacien")));

		seanceTraitement.setPrescripteurValideurId(cursor.getString(cursor
				.getColumnIndexOrThrow("valid_medecin_id")));
		seanceTraitement.setPrescripteurValideurNom(cursor.getString(cursor
				.getColumnIndexOrThrow("valid_medecin_nom")));
		seanceTraitement.setPrescripteurValideurPrenom(cursor.getString(cursor
				.getColumnIndexOrThrow("valid_medecin_prenom")));
		seanceTraitement.setPharmacienValideurId(cursor.getString(cursor
				.getColumnIndexOrThrow("valid_pharmacien_id")));
		seanceTraitement.setPharmacienValideurNom(cursor.getString(cursor
				.getColumnIndexOrThrow("valid_pharmacien_nom")));
		seanceTraitement.setPharmacienValideurPrenom(cursor.getString(cursor
				.getColumnIndexOrThrow("valid_pharmacien_prenom")));
		seanceTraitement.setEtatValidationPresciptionParMedecin(cursor.getInt(cursor
				.getColumnIndexOrThrow("etat_validation_medecin")));
		seanceTraitement.setEtatValidationPresciptionParPharmacien(cursor.getInt(cursor
				.getColumnIndexOrThrow("etat_validation_pharmacien")));

		// Each mapped row costs one link query plus one lookup per attribute.
		seanceTraitement
				.setAttributsPrescription(hasAttributDto
						.getAttributs(seanceTraitement.getId()));

		// The related objects are looked up by the ids read above, each through its helper DAO.
		seanceTraitement.setTypePersonnel(typePersonnelDto.get(seanceTraitement
				.getTypePersonnelId()));
		seanceTraitement.setMotifRefusAdministration(motifRefusDto
				.get(seanceTraitement.getMotifRefusAdministrationId()));
		// Both refusal reasons resolve through the same motifRefusDto, using different ids.
		seanceTraitement
				.setMotifRefusVerification(motifRefusDto
						.get(seanceTraitement
								.getMotifRefusVerificationAdministrationId()));
		seanceTraitement.setConditionTraitement(conditionTraitementDto
				.get(seanceTraitement.getConditionTraitementId()));
		seanceTraitement.setModeAdministration(modeAdministrationDto
				.get(seanceTraitement.getModeAdministrationId()));

		return seanceTraitement;
	}

	@Override
	public SeanceTraitement get(Object seanceTraitement) {
		SeanceTraitement st = null;
		// The key is turned into text with toString, so an Integer and a String id both work;
		// get(42) queries id = '42'. A null argument throws here.
		String id = seanceTraitement.toString();
		String where = "id = ?";
		String[] whereArgs = new String[] { id };

		Cursor cursor = getDatabase().query("SeancesTraitement", allColumns,
				where, whereArgs, null, null, null);
		cursor.moveToFirst();

		// If no row matches, st stays null and null is returned. If several rows match, the last
		// one wins.
		while (!cursor.isAfterLast()) {
			st = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		// Assurez-vous de fermer le curseur
		cursor.close();
		return st;
	}

	@Override
	public SoapEntityList<SeanceTraitement> getList() {
		SoapEntityList<SeanceTraitement> listSeancesTraitements = new SoapEntityList<SeanceTraitement>(
				SeanceTraitement.class);

		// Reads every row with no filter. Each row goes through cursorToEntity, so the number of
		// extra queries grows with the row count.
		Cursor cursor = getDatabase().query("SeancesTraitement", allColumns,
				null, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			SeanceTraitement st = cursorToEntity(cursor);
			listSeancesTraitements.add(st);
			cursor.moveToNext();
		}
		// Assurez-vous de fermer le curseur
		cursor.close();
		return listSeancesTraitements;
	}

	public SoapEntityList<SeanceTraitement> getList(String patientId) {
		SoapEntityList<SeanceTraitement> listSeancesTraitements = new SoapEntityList<SeanceTraitement>(
				SeanceTraitement.class);

		String[] whereArgs = new String[] { patientId };
		// Builds the filter patient_id = ? with the patient id bound as its argument.
		String where = String.format("%s = ?", "patient_id");

		Cursor cursor = getDatabase().query("SeancesTraitement", allColumns,
				where, whereArgs, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			SeanceTraitement st = cursorToEntity(cursor);
			listSeancesTraitements.add(st);
			cursor.moveToNext();
		}
		// Assurez-vous de fermer le curseur
		cursor.close();
		return listSeancesTraitements;
	}

	public SoapEntityList<SeanceTraitement> getList(final String patientId,
                                                    String dateSeance) {
		SoapEntityList<SeanceTraitement> liste = new SoapEntityList<SeanceTraitement>(
				SeanceTraitement.class);

		// Both values must match exactly as stored text, so dateSeance has to be in the same form
		// the rows were saved with.
		String where = String.format("%s = ? and %s = ?",
				"patient_id",
				"date_seance");

		String[] whereArgs = { patientId, dateSeance };

		String orderBy = String.format("%s ASC",
				"date_seance");

		Cursor cursor = getDatabase().query("SeancesTraitement", allColumns,
				where, whereArgs, null, null, orderBy);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			SeanceTraitement st = cursorToEntity(cursor);
			liste.add(st);
			cursor.moveToNext();
		}
		// Assurez-vous de fermer le curseur
		cursor.close();
		return liste;
	}

	public SoapEntityList<SeanceTraitement> getListToSend() {
		SoapEntityList<SeanceTraitement> listSeancesTraitements = new SoapEntityList<SeanceTraitement>(
				SeanceTraitement.class);
		// Selects only rows flagged a_traiter, which are the local changes that the sync methods
		// refuse to overwrite.
		String where = "a_traiter = 1";

		Cursor cursor = getDatabase().query("SeancesTraitement", allColumns,
				where, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			SeanceTraitement st = cursorToEntity(cursor);
			listSeancesTraitements.add(st);
			cursor.moveToNext();
		}
		// Assurez-vous de fermer le curseur
		cursor.close();
		return listSeancesTraitements;
	}

	@Override
	public boolean exists(SeanceTraitement entity) {
		String id = String.valueOf(entity.getId());
		boolean exist = false;
		// SELECT 1 only tests for presence; getCount above 0 means some row holds the id.
		String query = "SELECT 1 FROM SeancesTraitement WHERE id = ?";
		// verification si la db est deja ouverte.
		if (getDatabase().isOpen()) {
			Cursor cursor = getDatabase().rawQuery(query, new String[] { id });
			if (cursor.getCount() > 0)
				exist = true;
			cursor.close();
		}

		return exist;
	}

	@Override
	public void clear() {
		initializeDTOs();
		getDatabase().beginTransaction();
		try {
			// Link rows are wiped before the session rows, in one transaction, so a failure leaves
			// both tables as they were.
			hasAttributDto.clear();
			getDatabase().delete("SeancesTraitement", null, null);
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	public void delete(List<SeanceTraitement> seancesTraitements) {
		getDatabase().beginTransaction();
		try {
			// Each delete opens a nested transaction of its own inside this one.
			for (SeanceTraitement st : seancesTraitements) {
				delete(st);
			}
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	public void clear(String patientId) {
		getDatabase().beginTransaction();
		try {
			// Loads full entities, attributes included, only to read each row's a_traiter flag and
			// id.
			SoapEntityList<SeanceTraitement> listSeancesTraitement = getList(patientId);
			if (listSeancesTraitement != null
					&& listSeancesTraitement.size() > 0) {
				// An empty patient list skips deletion, but the transaction is still marked
				// successful.
				deleteUnflagged(listSeancesTraitement);
			}
			getDatabase().setTransactionSuccessful();

		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	/**
	 * Deletes the rows of the list not flagged a_traiter, so pending local changes are kept.
	 */
	public void deleteUnflagged(List<SeanceTraitement> seancesTraitements) {
		for (SeanceTraitement st : seancesTraitements) {
			if (!st.isATraiter()) {
				// Each delete removes the row's link rows before the row itself.
				delete(st);
			}
		}
	}

	public int count(String idPatient, String dateSeance) {
		// Counts by loading full entities through getList, so each counted row also costs its
		// attribute and lookup queries.
		SoapEntityList<SeanceTraitement> liste = getList(idPatient, dateSeance);
		// getList always returns a list, so the fallback 0 is reached only if that ever changes;
		// an empty match already returns 0 through size().
		if (liste != null)
			return liste.size();

		return 0;
	}

}
