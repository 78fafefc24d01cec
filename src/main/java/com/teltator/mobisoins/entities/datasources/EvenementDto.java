/*
 * Stores Evenement objects in the Evenements table of an SQLCipher database and rebuilds them from
 * query rows, together with their details, type and service. Single-row writes go through insert,
 * update and delete, which each open a transaction and pass the child rows to DetailDto. The batch
 * methods wrap many of these calls in an outer transaction so that a batch commits as one unit.
 * Reads all follow one pattern: query with allColumns, walk the cursor, and map each row through
 * cursorToEntity, which calls the child DAOs itself. Most failures are caught and sent to ACRA
 * instead of being rethrown, so callers get no exception.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Detail;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

/**
 * Four places must list the same columns: insert, update, cursorToEntity and allColumns. Adding a
 * column means editing all four.
 */
public class EvenementDto extends BaseDao<Evenement> {

	/**
	 * These child DAOs are created by initializeDTOs on this DAO's database and stay null until it
	 * runs, so each method that uses them calls it first.
	 */
	private DetailDto detailDto;
	private TypeEvenementDto typeEvenementDto;
	private ServiceDto serviceDto;

	/**
	 * This is the projection for every query whose rows are mapped through cursorToEntity. That
	 * method finds each column by name with getColumnIndexOrThrow, so a column missing here makes
	 * the mapping throw.
	 */
	private String[] allColumns = { "id", "Services_id", "Plannings_id", "Types_evenement_id", "etat", "notes",
			"creneau", "creneau_min", "creneau_max", "horaire", "horaire_plan", "duree", "duree_plan", "nbkm",
			"nbkm_plan", "temps_transport", "temps_transport_plan", "gps_debut", "gps_fin", "user_id", "Malades_id",
			"libelle", "type_personnel", "en_cours", "evenement_precedent_id", "user_libelle", "warning", "vehicp",
			"start_beacon", "tournee_id", "date_seance_id", "seance_liberale", "cle_au_service", "vehicule_utilise",
			"seance_liee" };

	public EvenementDto(Context context) {
		super(context);
	}

	public EvenementDto(SQLiteDatabase database) {
		super(database);
	}

	@Override
	public boolean exists(Evenement evenement) {
		boolean exists = false;

		String strQuery = "SELECT 1 FROM Evenements WHERE id = ?";

		// When the database is closed, no query runs and the result is false, so insert would then
		// treat the event as new.
		if (getDatabase().isOpen()) {
			Cursor cursor = getDatabase().rawQuery(strQuery, new String[] { String.valueOf(evenement.getId()) });

			if (cursor.getCount() > 0) {
				exists = true;
			}

			cursor.close();
		}

		return exists;
	}

	@Override
	public void initializeDTOs() {
		// Each call builds new child DAOs on the same database handle, so their writes take part
		// in whatever transaction this DAO has open.
		detailDto = new DetailDto(getDatabase());
		typeEvenementDto = new TypeEvenementDto(getDatabase());
		serviceDto = new ServiceDto(getDatabase());
	}

	@Override
	public void insert(Evenement evenement) {
		// Ne pas traiter les évènements dont l'état est inconnu
		if (!evenement.isValid())
			return;

		// Les évènements déjà insérés sont mis à jour
		if (exists(evenement)) {
			// An id that is already stored is sent to update, so insert works as an upsert. Note
			// that exists checks getId while update matches on idBeforeUpdate.
			update(evenement);
			return;
		}

		initializeDTOs();

		// The event row and its detail rows share this transaction. They commit only if
		// setTransactionSuccessful is reached; an exception ends the transaction uncommitted.
		getDatabase().beginTransaction();

		try {
			// Every column in allColumns is filled, including id, so the stored id is whatever the
			// object carries. en_cours is written as true only when the event is flagged in
			// progress and its state is in Etat.getEtatsNonRealises(). A realised event that is
			// flagged in progress is saved with false.
			ContentValues values = new ContentValues();

			values.put("id", evenement.getId());
			values.put("Services_id", evenement.getServiceId());
			values.put("Plannings_id", evenement.getPlanningId());
			values.put("Types_evenement_id", evenement.getTypeEvenementId());
			values.put("etat", evenement.getEtat());
			values.put("notes", evenement.getNotes());
			values.put("creneau", evenement.isCreneau());
			values.put("creneau_min", evenement.getCreneauMin());
			values.put("creneau_max", evenement.getCreneauMax());
			values.put("horaire", evenement.getDate());
			values.put("horaire_plan", evenement.getDatePlan());
			values.put("duree", evenement.getDuree());
			values.put("duree_plan", evenement.getDureePlan());
			values.put("nbkm", evenement.getNbkm());
			values.put("nbkm_plan", evenement.getNbkmPlan());
			values.put("temps_transport", evenement.getTempsTransport());
			values.put("temps_transport_plan", evenement.getTempsTransportPlan());
			values.put("gps_debut", evenement.getGpsDebut());
			values.put("gps_fin", evenement.getGpsFin());
			values.put("user_id", evenement.getUserId());
			values.put("Malades_id", evenement.getMaladeId());
			values.put("libelle", evenement.getLibelle());
			values.put("type_personnel", evenement.getTypePersonnelSeance());

			// Garantir l'affichage uniquement de l'évènement en cours de
			// réalisation
			values.put("en_cours", (evenement.isEnCours() && (Etat.getEtatsNonRealises().contains(evenement.getEtat())) ? true : false));
			values.put("evenement_precedent_id", evenement.getPreviousEventId());
			values.put("user_libelle", evenement.getUserLibelle());
			values.put("warning", evenement.isWarning());
			values.put("vehicp", evenement.isVehicp());
			values.put("start_beacon", evenement.isStartedByBeacon());
			values.put("tournee_id", evenement.getTourneeId());
			values.put("date_seance_id", evenement.getDateSeanceId());
			values.put("seance_liberale", evenement.isSeanceLiberale());
			values.put("cle_au_service", evenement.isCleAuService());
			values.put("vehicule_utilise", evenement.getVehiculeUtilise());
			values.put("seance_liee", evenement.getSeanceLiee());

			// insertOrThrow raises an exception on a constraint failure such as a duplicate id.
			// That skips the detail insert and setTransactionSuccessful, so nothing is committed.
			long insertId = getDatabase().insertOrThrow("Evenements", null, values);

			if (insertId != -1) {
				if (evenement.getDetails() != null && evenement.getDetails().size() > 0) {
					// Unlike update, insert does not set each detail's evenementId before passing
					// the list on.
					detailDto.insertList(evenement.getDetails());
				}
			}

			getDatabase().setTransactionSuccessful();

		} catch (Exception e) {
			// Any exception type is caught here, while update and delete catch only SQLException.
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public void update(Evenement evenement) {
		// Ne pas traiter les évènements dont l'état est inconnu
		if (!evenement.isValid())
			return;

		initializeDTOs();

		getDatabase().beginTransaction();

		try {
			ContentValues values = new ContentValues();

			values.put("id", evenement.getId());
			values.put("Services_id", evenement.getServiceId());
			values.put("Plannings_id", evenement.getPlanningId());
			values.put("Types_evenement_id", evenement.getTypeEvenementId());
			values.put("etat", evenement.getEtat());
			values.put("notes", evenement.getNotes());
			values.put("creneau", evenement.isCreneau());
			values.put("creneau_min", evenement.getCreneauMin());
			values.put("creneau_max", evenement.getCreneauMax());
			values.put("horaire", evenement.getDate());
			values.put("horaire_plan", evenement.getDatePlan());
			values.put("duree", evenement.getDuree());
			values.put("duree_plan", evenement.getDureePlan());
			values.put("nbkm", evenement.getNbkm());
			values.put("nbkm_plan", evenement.getNbkmPlan());
			values.put("temps_transport", evenement.getTempsTransport());
			values.put("temps_transport_plan", evenement.getTempsTransportPlan());
			values.put("gps_debut", evenement.getGpsDebut());
			values.put("gps_fin", evenement.getGpsFin());
			values.put("user_id", evenement.getUserId());
			values.put("Malades_id", evenement.getMaladeId());
			values.put("libelle", evenement.getLibelle());
			values.put("type_personnel", evenement.getTypePersonnelSeance());

			// Garantir l'affichage uniquement de l'évènement en cours de
			// réalisation
			values.put("en_cours", (evenement.isEnCours() && (Etat.getEtatsNonRealises().contains(evenement.getEtat())) ? true : false));
			values.put("evenement_precedent_id", evenement.getPreviousEventId());
			values.put("user_libelle", evenement.getUserLibelle());
			values.put("warning", evenement.isWarning());
			values.put("vehicp", evenement.isVehicp());
			values.put("start_beacon", evenement.isStartedByBeacon());
			values.put("tournee_id", evenement.getTourneeId());
			values.put("date_seance_id", evenement.getDateSeanceId());
			values.put("seance_liberale", evenement.isSeanceLiberale());
			values.put("cle_au_service", evenement.isCleAuService());
			values.put("vehicule_utilise", evenement.getVehiculeUtilise());
			values.put("seance_liee", evenement.getSeanceLiee());

			// The row is matched by idBeforeUpdate but its id is written from getId, so an event
			// can be renumbered. For example, with idBeforeUpdate -3 and id 1200, row -3 becomes
			// row 1200. cursorToEntity sets both fields to the same id, so events read from this
			// table are updated in place.
			int updatedId = getDatabase().update("Evenements", values,
					"id = ?",
					new String[] { String.valueOf(evenement.getIdBeforeUpdate()) });

			// The return value is the number of affected rows. A value of 0 means no row had
			// idBeforeUpdate, and then the details are left untouched.
			if (updatedId != 0) {
				if (evenement.getDetails() != null && evenement.getDetails().size() > 0) {
					// Un evenement peut contenir 0 ou plusieurs détails
					for (Detail element : evenement.getDetails()) {
						// Details are pointed at the possibly new id before DetailDto.updateList
						// receives the whole event.
						element.setEvenementId(evenement.getId());
					}

					detailDto.updateList(evenement);
				}
			}

			getDatabase().setTransactionSuccessful();

		} catch (SQLException e) {
			StringBuilder builder = new StringBuilder();

			builder.append("EvenementDto : Erreur lors de la mise à jour d'un évènement (").append(evenement.getId())
					.append(")");

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public void delete(Evenement evenement) {
		initializeDTOs();

		getDatabase().beginTransaction();

		try {
			// Detail rows are removed first, then the event row. Both run in one transaction, so a
			// failure keeps both.
			detailDto.deleteAll(evenement);

			getDatabase().delete("Evenements", "id = ?",
					new String[] { String.valueOf(evenement.getId()) });

			getDatabase().setTransactionSuccessful();

		} catch (SQLException e) {
			StringBuilder builder = new StringBuilder();

			builder.append("EvenementDto : Erreur lors de la suppression de l'évènement ( ").append(evenement.getId())
					.append(" ) ");

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	public void deleteAll(Planning planning) {
		initializeDTOs();

		// Each delete opens a nested transaction inside this one, so all events from
		// planning.getAllEvents() are removed as one unit.
		getDatabase().beginTransaction();
		try {
			for (Evenement event : planning.getAllEvents()) {
				delete(event);
			}

			getDatabase().setTransactionSuccessful();

		} catch (SQLException e) {
			StringBuilder builder = new StringBuilder();

			builder.append("EvenementDto : Erreur lors de la suppression des évènements du planning ( ")
					.append(planning.getId()).append(" ) ");

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	/**
	 * Suppression des évènements d'un planning qui ne sont pas en cours et dont
	 * l'état n'est pas 2, 4 ou 7
	 */
	public void deleteAllPlanned(Planning planning) {
		// This deletes directly in SQL without loading any rows, so it opens no transaction and
		// does not touch the detail rows of the removed events.
		String whereClause = String.format("%s = ? AND %s NOT IN (2,4,7) and %s = 0",
				"Plannings_id", "etat",
				"en_cours");

		getDatabase().delete("Evenements", whereClause,
				new String[] { String.valueOf(planning.getId()) });
	}

	/**
	 * Returns the smallest negative id in the table. For example, ids -3, -1 and 5 give -3. A
	 * positive result is forced to 0.
	 */
	public int getLastIdEvenementsNonPrevus() {
		int id = 0;

		String whereClause = String.format("%s < ?", "id");

		Cursor cursor = getDatabase().query("Evenements", new String[] { "min(id)" }, whereClause,
				new String[] { "0" }, null, null, null);

		// min() is an aggregate, so the cursor has exactly one row even when no id is negative.
		cursor.moveToFirst();

		try {
			id = cursor.getInt(0);

			if (id > 0)
				id = 0;

		} catch (SQLException e) {
			// Rien à faire
		} finally {
			cursor.close();
		}

		return id;
	}

	@Override
	public Evenement cursorToEntity(Cursor cursor) {
		// The read methods call this once per row, and it recreates the child DAOs on every call.
		initializeDTOs();

		Evenement evenement = new Evenement();

		evenement.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		evenement.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow("Services_id")));
		evenement.setPlanningId(cursor.getInt(cursor.getColumnIndexOrThrow("Plannings_id")));
		evenement.setTypeEvenementId(
				cursor.getInt(cursor.getColumnIndexOrThrow("Types_evenement_id")));
		evenement.setEtat(cursor.getInt(cursor.getColumnIndexOrThrow("etat")));
		evenement.setNotes(cursor.getString(cursor.getColumnIndexOrThrow("notes")));
		// Booleans are stored as integers, and only 1 reads as true. The same rule applies to
		// every flag below.
		evenement
				.setCreneau(cursor.getInt(cursor.getColumnIndexOrThrow("creneau")) == 1);
		evenement.setCreneauMin(cursor.getString(cursor.getColumnIndexOrThrow("creneau_min")));
		evenement.setCreneauMax(cursor.getString(cursor.getColumnIndexOrThrow("creneau_max")));
		evenement.setDate(cursor.getString(cursor.getColumnIndexOrThrow("horaire")));
		evenement
				.setDatePlan(cursor.getString(cursor.getColumnIndexOrThrow("horaire_plan")));
		evenement.setDuree(cursor.getString(cursor.getColumnIndexOrThrow("duree")));
		evenement.setDureePlan(cursor.getString(cursor.getColumnIndexOrThrow("duree_plan")));
		evenement.setNbkm(cursor.getDouble(cursor.getColumnIndexOrThrow("nbkm")));
		evenement.setNbkmPlan(cursor.getDouble(cursor.getColumnIndexOrThrow("nbkm_plan")));
		evenement
				.setTempsTransport(cursor.getString(cursor.getColumnIndexOrThrow("temps_transport")));
		evenement.setTempsTransportPlan(
				cursor.getString(cursor.getColumnIndexOrThrow("temps_transport_plan")));
		evenement.setGpsDebut(cursor.getString(cursor.getColumnIndexOrThrow("gps_debut")));
		evenement.setGpsFin(cursor.getString(cursor.getColumnIndexOrThrow("gps_fin")));
		evenement.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
		evenement.setMaladeId(cursor.getString(cursor.getColumnIndexOrThrow("Malades_id")));
		evenement.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
		evenement
				.setTypePersonnelSeance(cursor.getInt(cursor.getColumnIndexOrThrow("type_personnel")));
		evenement.setEnCours(cursor.getInt(cursor.getColumnIndexOrThrow("en_cours")) == 1);
		evenement.setPreviousEventId(
				cursor.getInt(cursor.getColumnIndexOrThrow("evenement_precedent_id")));
		evenement.setUserLibelle(cursor.getString(cursor.getColumnIndexOrThrow("user_libelle")));
		// The type, details and service come from three further DAO calls per mapped row.
		evenement.setTypeEvenement(typeEvenementDto.get(evenement.getTypeEvenementId()));
		// Records the id as it was read, so a later update targets this row even if setId changes
		// the id in between.
		evenement.setIdBeforeUpdate(evenement.getId());
		evenement.setDetails(detailDto.getListDetailsByEvenementId(evenement.getId()));
		evenement.setService(serviceDto.get(evenement.getServiceId()));
		evenement.setWarning(cursor.getInt(cursor.getColumnIndexOrThrow("warning")) == 1);
		evenement.setVehicp(cursor.getInt(cursor.getColumnIndexOrThrow("vehicp")) == 1);
		evenement.setStartedByBeacon(
				cursor.getInt(cursor.getColumnIndexOrThrow("start_beacon")) == 1);
		evenement.setTourneeId(cursor.getInt(cursor.getColumnIndexOrThrow("tournee_id")));
		evenement.setDateSeanceId(cursor.getInt(cursor.getColumnIndexOrThrow("date_seance_id")));
		evenement.setSeanceLiberale(
				cursor.getInt(cursor.getColumnIndexOrThrow("seance_liberale")) == 1);
		evenement.setCleAuService(cursor.getInt(cursor.getColumnIndexOrThrow("cle_au_service")) == 1);
		evenement.setVehiculeUtilise(
				cursor.getString(cursor.getColumnIndexOrThrow("vehicule_utilise")));

		// seance_liee may be NULL. In that case the setter is skipped, and the entity keeps its
		// default value instead of whatever getInt would return.
		int index = cursor.getColumnIndexOrThrow("seance_liee");

		if (!cursor.isNull(index)) {
			evenement.setSeanceLiee(cursor.getInt(index));
		}

		return evenement;
	}

	@Override
	public Evenement get(Object id) {
		Evenement evenement = null;

		String strId = id.toString();

		Cursor cursor = getDatabase().query("Evenements", allColumns,
				"id = ?", new String[] { strId }, null, null, null);

		// If several rows match, the last one mapped is returned. If no row matches, the loop
		// never runs and the result is null.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			evenement = cursorToEntity(cursor);
			cursor.moveToNext();
		}

		// Ferme le curseur
		cursor.close();
		return evenement;
	}

	@Override
	public SoapEntityList<Evenement> getList() {
		SoapEntityList<Evenement> soapEntityList = new SoapEntityList<Evenement>(Evenement.class);

		Cursor cursor = getDatabase().query("Evenements", allColumns, null, null, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			soapEntityList.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		// Ferme le curseur
		cursor.close();

		return soapEntityList;
	}

	/**
	 * Gives the same rows as getList(int) for the planning's id. Unlike getEvenementsByPlanning,
	 * there is no user filter and no ordering.
	 */
	public SoapEntityList<Evenement> getList(Planning planning) {
		SoapEntityList<Evenement> soapEntityList = new SoapEntityList<Evenement>(Evenement.class);

		Cursor cursor = getDatabase().query("Evenements", allColumns,
				"Plannings_id = ?", new String[] { String.valueOf(planning.getId()) },
				null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			soapEntityList.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		// Ferme le curseur
		cursor.close();

		return soapEntityList;
	}

	public SoapEntityList<Evenement> getList(int planningId) {
		SoapEntityList<Evenement> soapEntityList = new SoapEntityList<Evenement>(Evenement.class);

		Cursor cursor = getDatabase().query("Evenements", allColumns,
				"Plannings_id = ?", new String[] { String.valueOf(planningId) }, null,
				null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			soapEntityList.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		// Ferme le curseur
		cursor.close();

		return soapEntityList;
	}

	/**
	 * Runs the same query for a single day, without the previous day.
	 */
	public SoapEntityList<Evenement> getList(String userId, int dateSeanceId) {
		return getList(userId, dateSeanceId, false);
	}

	public SoapEntityList<Evenement> getList(String userId, int dateSeanceId, boolean includePrevious) {
		SoapEntityList<Evenement> soapEntityList = new SoapEntityList<Evenement>(Evenement.class);

		// tournee_id is compared with the date id value itself, so rows whose tournee_id equals
		// dateSeanceId are left out.
		String whereClause = String.format("%s = ? AND %s = ? AND %s != ?",
				"user_id", "date_seance_id",
				"tournee_id");

		int previousDateSeanceId = -1;
		String strdateSeanceId = String.valueOf(dateSeanceId);

		String[] args = new String[] { userId, strdateSeanceId, strdateSeanceId };

		// With includePrevious, the IN clause takes both dateSeanceId and the day before it. The
		// day before is found by parsing the int date, stepping back one day, and converting back
		// with DateUtils.
		if (includePrevious) {
			Date previousDay = DateUtils.getPreviousDay(DateUtils.parseDateInt(dateSeanceId));
			previousDateSeanceId = DateUtils.toDateInt(previousDay);

			String strPreviousDateSeanceId = String.valueOf(previousDateSeanceId);

			whereClause = String.format("%s = ? AND %s IN (?,?) AND %s != ?", "user_id",
					"date_seance_id", "tournee_id");

			args = new String[] { userId, strPreviousDateSeanceId, strdateSeanceId, strdateSeanceId };
		}

		Cursor cursor = getDatabase().query("Evenements", allColumns, whereClause, args, null, null,
				null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			soapEntityList.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		// Ferme le curseur
		cursor.close();

		// Rows from the previous day are then trimmed. The cut-off is 22:00 on the day before the
		// current clock date, not the day before dateSeanceId. A previous-day event planned at
		// 21:30 is removed, while one planned at 22:15 stays.
		if (soapEntityList.size() > 0) {
			if (includePrevious && previousDateSeanceId != -1) {
				List<Evenement> list = new ArrayList<>();
				// truncateToDay gives today's midnight, getPreviousDay moves back one day, and
				// adding 22 hours lands on 22:00 of that day.
				Date date = DateUtils.getPreviousDay(DateUtils.truncateToDay(GregorianCalendar.getInstance().getTime()));

				Calendar calendar = GregorianCalendar.getInstance();

				calendar.setTime(date);
				calendar.add(Calendar.HOUR_OF_DAY, 22);

				Date datePrevious10 = calendar.getTime();

				Date dtEvent = null;

				for (Evenement evenement : soapEntityList) {
					if (evenement.getDateSeanceId() == previousDateSeanceId
							&& evenement.getTourneeId() != dateSeanceId) {
						// horaire_plan is parsed with the pattern yyyy-MM-dd HH:mm:ss, the same
						// one getUnplannedEvents(Date) uses to build its bound.
						dtEvent = DateUtils.parseDate(evenement.getDatePlan(), "yyyy-MM-dd HH:mm:ss");

						if (dtEvent.before(datePrevious10)) {
							list.add(evenement);
						}
					}
				}

				if (list.size() > 0) {
					// removeAll compares entries through Evenement's equals.
					soapEntityList.removeAll(list);
				}
			}
		}

		return soapEntityList;
	}

	public SoapEntityList<Evenement> getList(String userId) {
		SoapEntityList<Evenement> soapEntityList = new SoapEntityList<Evenement>(Evenement.class);

		String whereClause = String.format("%s = ?", "user_id");

		Cursor cursor = getDatabase().query("Evenements", allColumns, whereClause,
				new String[] { userId }, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			soapEntityList.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		// Ferme le curseur
		cursor.close();

		return soapEntityList;
	}

	@Override
	public void insertList(List<Evenement> evenements) {
		// This is the outer transaction. Each insert and update opens a nested transaction inside
		// it, and the batch commits when this one ends.
		getDatabase().beginTransaction();

		try {
			for (Evenement evenement : evenements) {
				// Si l'évènement n'existe pas, on l'insère, dans le cas contraire
				// on le met à jour sous condition
				if (!exists(evenement)) {
					insert(evenement);
				} else {
					// An existing event is overwritten only when its stored state equals the
					// incoming state and that state is Planning or Prévu. An event whose state
					// already differs locally keeps its stored version.
					Evenement evt = get(evenement.getId());

					// Mise à jour uniquement si l'état est inchangé et que
					// l'évènement est planifié ou prévu
					if (evt.getEtat() == evenement.getEtat()
							&& (evenement.getEtat() == Etat.Planning.GetId() || evenement.getEtat() == Etat.Prévu.GetId())) {
						update(evenement);
					}
				}
			}

			getDatabase().setTransactionSuccessful();

		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	public void updateList(Planning planning) {
		// Consignes not already present are appended to the list returned by getEvenements, so
		// that list is changed by this call before updateList(list, planning) processes it.
		List<Evenement> evenements = planning.getEvenements();

		if (planning.getConsignes() != null && planning.getConsignes().size() > 0) {
			for (Evenement evenement : planning.getConsignes()) {
				if (!evenements.contains(evenement)) {
					evenements.add(evenement);
				}
			}
		}

		updateList(evenements, planning);
	}

	public void updateList(List<Evenement> evenements) {
		updateList(evenements, null);
	}

	public void updateList(List<Evenement> evenements, Planning planning) {
		getDatabase().beginTransaction();
		try {
			if (evenements != null && evenements.size() > 0) {
				Evenement evt;

				for (Evenement evenement : evenements) {
					// Si l'évènement n'existe pas, on l'insère dans le cas
					// contraire on met à jour
					// que si il n'est pas réalisé dans le planning
					if (!exists(evenement)) {
						insert(evenement);
					} else {
						evt = get(evenement.getId());

						// An existing event is updated only while its stored state is not realised
						// and it is not in progress, so work started or done on the device is
						// kept.
						if (Etat.getEtatsNonRealises().contains(evt.getEtat()) && !evt.isEnCours()) {
							update(evenement);
						}
					}
				}

			} else {
				// A null or empty input becomes an empty list. The cleanup below then deletes
				// every removable event of the planning.
				evenements = new SoapEntityList<>(Evenement.class);
			}

			if (planning != null) {
				// Cleanup step: stored events of this planning and its user are deleted when they
				// are absent from the input, not realised and not in progress. The contains check
				// relies on Evenement's equals.
				for (Evenement evenement : getEvenementsByPlanning(planning)) {
					if (!evenements.contains(evenement) && Etat.getEtatsNonRealises().contains(evenement.getEtat())
							&& !evenement.isEnCours()) {
						delete(evenement);
					}
				}
			}

			getDatabase().setTransactionSuccessful();

		} catch (SQLException e) {
			StringBuilder builder = new StringBuilder("EvenementDto : Erreur lors de la mise à jour des évènements");

			if (planning != null)
				builder.append(String.format(" du planning #%d", planning.getId()));

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}

	}

	public void updateListUnplanned(Patient patient) {
		if (patient == null)
			return;

		// The clearing and the insert or update of the patient's events run in one transaction, so
		// old rows disappear only together with the writing of the new ones.
		List<Evenement> events = patient.getEvenementsPrevus();

		getDatabase().beginTransaction();
		try {
			// Supprimer les évènements non prévus précédemment ajoutés
			clearUnplannedEvents(patient);

			if (events != null && events.size() > 0) {
				Evenement evt;

				for (Evenement evenement : events) {
					if (!exists(evenement)) {
						insert(evenement);
					} else {
						evt = get(evenement.getId());

						// Unlike updateList, in-progress events are updated here too; only a
						// realised stored state blocks the update.
						if (Etat.getEtatsNonRealises().contains(evt.getEtat())) {
							update(evenement);
						}
					}
				}
			}

			getDatabase().setTransactionSuccessful();

		} catch (Exception e) {
			StringBuilder builder = new StringBuilder(
					"EvenementDto : Erreur lors de la mise à jour de la liste des évènements non prévus du patient #");
			builder.append(patient.getId());

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();

			StringBuilder builder = new StringBuilder(
					"EvenementDto : Insertion/Mise à jour des événemements non prévus du patient #");
			builder.append(patient.getId());
		}

	}

	@Override
	public void clear() {
		initializeDTOs();

		getDatabase().beginTransaction();

		try {
			// Empties the event table and then DetailDto's table within the same transaction.
			getDatabase().delete("Evenements", null, null);
			detailDto.clear();

			getDatabase().setTransactionSuccessful();

		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	/**
	 * Fournir les évènemennts à partir du planning
	 * 
	 * @param planning
	 *            L'objet planning
	 */
	public SoapEntityList<Evenement> getEvenementsByPlanning(Planning planning) {
		// Filters on both the planning id and the planning's user id, and sorts by the horaire
		// text in ascending order.
		String strId = String.valueOf(planning.getId());
		SoapEntityList<Evenement> soapEntityList = new SoapEntityList<Evenement>(Evenement.class);

		String whereClause = String.format("%s = ? and %s = ?", "Plannings_id",
				"user_id");

		Cursor cursor = getDatabase().query("Evenements", allColumns, whereClause,
				new String[] { strId, planning.getUserId() }, null, null, "horaire ASC");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			soapEntityList.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		// Ferme le curseur
		cursor.close();

		return soapEntityList;
	}

	public SoapEntityList<Evenement> getEvenementsRealisesEtTraites(String userId) {
		SoapEntityList<Evenement> soapEntityList = new SoapEntityList<Evenement>(Evenement.class);

		// Returns events in the Réalisé, NonPrévu and Traité states. getEvenementsRealises below
		// runs the same query without Traité.
		Cursor cursor = getDatabase().query("Evenements", allColumns,
				"user_id = ? AND etat IN (?,?,?)",
				new String[] { userId, String.valueOf(Etat.Réalisé.GetId()), String.valueOf(Etat.NonPrévu.GetId()), String.valueOf(Etat.Traité.GetId()) }, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			soapEntityList.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		// Ferme le curseur
		cursor.close();

		return soapEntityList;
	}

	public SoapEntityList<Evenement> getEvenementsRealises(String userId) {
		SoapEntityList<Evenement> soapEntityList = new SoapEntityList<Evenement>(Evenement.class);

		Cursor cursor = getDatabase().query("Evenements", allColumns,
				"user_id = ? AND etat IN (?,?)",
				new String[] { userId, String.valueOf(Etat.Réalisé.GetId()), String.valueOf(Etat.NonPrévu.GetId()) }, null,
				null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			soapEntityList.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		return soapEntityList;
	}

	/**
	 * Fournir les évènemennts prévus ou déplacés d'un patient
	 * 
	 * @param patient
	 *            Le patient
	 */
	public SoapEntityList<Evenement> getUnplannedEvents(Patient patient) {

		SoapEntityList<Evenement> soapEntityList = new SoapEntityList<Evenement>(Evenement.class);

		// patient.getId() is bound directly against Malades_id, and the rows come back in
		// ascending id order.
		Cursor cursor = getDatabase().query("Evenements", allColumns,
				"Malades_id = ? AND etat IN (?,?)",
				new String[] { patient.getId(), String.valueOf(Etat.Prévu.GetId()), String.valueOf(Etat.Déplacé.GetId()) }, null, null,
				"id ASC");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			soapEntityList.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		// Ferme le curseur
		cursor.close();

		return soapEntityList;
	}

	/**
	 * Fournir les évènemennts prévus ou déplacés avant une date donnée
	 * 
	 * @param date
	 *            La date de recherche
	 */
	public SoapEntityList<Evenement> getUnplannedEvents(Date date) {
		SoapEntityList<Evenement> soapEntityList = new SoapEntityList<Evenement>(Evenement.class);

		// horaire is compared as text against the formatted date. This follows chronological order
		// only when horaire is stored in the same zero-padded yyyy-MM-dd HH:mm:ss layout.
		Cursor cursor = getDatabase().query("Evenements", allColumns,
				"horaire < ? AND etat IN (?,?)",
				new String[] { DateUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss"), String.valueOf(Etat.Prévu.GetId()),
						String.valueOf(Etat.Déplacé.GetId()) },
				null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			soapEntityList.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		// Ferme le curseur
		cursor.close();

		return soapEntityList;
	}

	/**
	 * Vérifier que le planning contient au moins un évènement non prévu
	 * 
	 * @param planning
	 *            L'objet planning
	 */
	public boolean hasUnplannedEvent(Planning planning) {

		String strQuery = "SELECT 1 FROM Evenements WHERE ";

		String strId = String.valueOf(planning.getId());
		String strNonPrevu = String.valueOf(Etat.NonPrévu.GetId());
		// SQLite accepts == as equality, so this is a plain match on planning id and the NonPrévu
		// state. As in exists, a closed database gives false.
		String whereClause = String.format("%s = ? AND %s == ?", "Plannings_id",
				"etat");

		boolean isUnplanned = false;

		if (getDatabase().isOpen()) {
			Cursor cursor = getDatabase().rawQuery(strQuery + whereClause, new String[] { strId, strNonPrevu });

			if (cursor.getCount() > 0) {
				isUnplanned = true;
			}

			cursor.close();
		}

		return isUnplanned;
	}

	/**
	 * Supprimer les évènements prévus ou déplacés d'un patient qui ne sont pas
	 * du jour
	 * 
	 * @param patient
	 *            Patient
	 */
	public void clearUnplannedEvents(Patient patient) {
		List<Evenement> evenements = getUnplannedEvents(patient);

		if (evenements != null && evenements.size() > 0) {
			// The transaction is opened only when there is something to delete.
			getDatabase().beginTransaction();
			try {
				for (Evenement event : evenements) {
					// Today's date and the event's getDatetime are both converted to DateUtils day
					// integers. An event at any hour today is kept, and one from any other day,
					// past or future, is deleted.
					if (DateUtils.toDateInt(DateUtils.truncateToDay(GregorianCalendar.getInstance().getTime())) != DateUtils
							.toDateInt(event.getDatetime())) {
						delete(event);
					}
				}

				getDatabase().setTransactionSuccessful();

			} catch (Exception ex) {
				StringBuilder builder = new StringBuilder(
						"EvenementDto : Erreur lors de la suppression des événements non prévus du patient #");
				builder.append(patient.getId());

				ACRA.getErrorReporter().handleException(ex);

			} finally {
				getDatabase().endTransaction();

				StringBuilder builder = new StringBuilder(
						"EvenementDto : Suppression des événements non prévus du patient #");
				builder.append(patient.getId()).append(" OK");

			}
		}
	}

	/**
	 * Supprimer les évènements prévus ou déplacés antérieurs à une date
	 * 
	 * @param date
	 *            Date
	 */
	public void clearUnplannedEvents(Date date) {
		List<Evenement> evenements = getUnplannedEvents(date);

		if (evenements != null && evenements.size() > 0) {
			getDatabase().beginTransaction();
			try {
				for (Evenement event : evenements) {
					// Each delete also removes the event's details. An exception skips
					// setTransactionSuccessful, so none of the deletions commit.
					delete(event);
				}

				getDatabase().setTransactionSuccessful();

			} catch (Exception ex) {
				// Rien à faire
			} finally {
				getDatabase().endTransaction();
			}
		}
	}
}
