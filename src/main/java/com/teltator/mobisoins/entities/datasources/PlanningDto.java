package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import hirondelle.date4j.DateTime;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.TypeEvenement;
import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.roomorama.caldroid.CalendarHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.sqlcipher.SQLException;

import org.acra.ACRA;

/**
 * Reads and writes rows of the Plannings table and their events. Every write opens a transaction
 * on the shared database, and nothing is kept unless that transaction is marked successful.
 */
public class PlanningDto extends BaseDao<Planning> {
	private EvenementDto evenementDto;
	private PatientDto patientDto;
	private String[] allColumns = { "id", "Users_id", "etat", "vehicules_id" };

	/**
	 * A planning row is identified by the pair (id, Users_id). Arguments must be bound in that
	 * order, id first.
	 */
	private final String SELECT_PLANNING_CONDITION = String.format(
			"%s = ? and %s = ?", "id", "Users_id");

	public PlanningDto(final Context context) {
		super(context);
	}

	@Override
	public void initializeDTOs() {
		// Both helpers use this DAO's database, so their writes join whatever transaction is open
		// here. This runs at the start of every write and of cursorToEntity, so the helpers are
		// rebuilt on each call.
		this.evenementDto = new EvenementDto(this.getDatabase());
		this.patientDto = new PatientDto(this.getDatabase());
	}

	@Override
	public boolean exists(final Planning entity) {
		boolean result = false;
		String id = String.valueOf(entity.getId());
		// On a closed database no query runs and the planning counts as absent.
		if (this.getDatabase().isOpen()) {
			final Cursor cursor = this.getDatabase().rawQuery("SELECT 1 FROM "
					+ "Plannings" + " WHERE "
					+ this.SELECT_PLANNING_CONDITION, new String[] { id,
					entity.getUserId() });
			if (cursor.getCount() > 0)
				result = true;

			cursor.close();
		}
		return result;
	}

	/**
	 * Same check as exists(Planning), taking the key pair directly instead of an entity.
	 */
	public boolean exists(final int planningId, final String userId) {
		boolean result = false;
		String id = String.valueOf(planningId);
		if (this.getDatabase().isOpen()) {
			final Cursor cursor = this.getDatabase().rawQuery("SELECT 1 FROM "
					+ "Plannings" + " WHERE "
					+ this.SELECT_PLANNING_CONDITION, new String[] { id,
					userId });
			if (cursor.getCount() > 0)
				result = true;

			cursor.close();
		}
		return result;
	}

	@Override
	public void insert(final Planning entity) {
		// initialisation des autres dtos
		this.initializeDTOs();

		// démarre la transaction
		this.getDatabase().beginTransaction();
		// The planning row and its events commit or roll back together. This nests inside any
		// transaction the caller already holds, and nothing is written until the outermost one
		// ends marked successful.
		try {
			// Définit les valeur à insérer
			ContentValues values = new ContentValues();
			values.put("id", entity.getId());
			values.put("Users_id", entity.getUserId());
			values.put("etat", entity.getEtat());
			values.put("vehicules_id", entity.getVehiculeUtilise());
			// insertOrThrow raises on a constraint failure, such as an existing (id, Users_id)
			// pair. The catch below then leaves the transaction unmarked.
			final long id = this.getDatabase().insertOrThrow(
					"Plannings", null, values);
			// Si la ligne a été insérée
			if (id != -1) {
				// Si la liste d'évènements n'est pas nulle, on insère les
				// évènements
				if (entity.getEvenements() != null
						&& entity.getEvenements().size() > 0) {
					// Events are written only for a non-empty list; with a null list the planning
					// is inserted alone.
					this.evenementDto.insertList(entity.getEvenements());
				}
			}
			// marque la transaction comme réussie
			this.getDatabase().setTransactionSuccessful();
		} catch (final SQLException ex) {
			// The exception is reported to ACRA and rethrown to the caller.
			ACRA.getErrorReporter().handleException(ex);
			throw ex;
		} finally {
			// effectue la transaction
			this.getDatabase().endTransaction();
		}
	}

	@Override
	public void update(final Planning entity) {
		// initialisation des autres dtos
		this.initializeDTOs();

		// démarre la transaction
		this.getDatabase().beginTransaction();
		try {
			// A cancelled planning (Annulé) is written back as Nouveau; any other state is kept.
			// The passed entity is changed as well.
			entity.setEtat(entity.getEtat() == Etat.Annulé.GetId() ? Etat.Nouveau
					.GetId() : entity.getEtat());

			ContentValues values = new ContentValues();
			values.put("id", entity.getId());
			values.put("Users_id", entity.getUserId());
			values.put("etat", entity.getEtat());
			values.put("vehicules_id", entity.getVehiculeUtilise());
			int result = this.getDatabase().update("Plannings", values,
					this.SELECT_PLANNING_CONDITION,
					new String[] { String.valueOf(entity.getId()),
							entity.getUserId() });
			// Events are updated only when a row matched both id and user, so an unknown pair
			// changes nothing.
			if (result != 0) {
				this.evenementDto.updateList(entity);
			}

			// marque la transaction comme réussie
			this.getDatabase().setTransactionSuccessful();
		} catch (final SQLException ex) {
			 (new StringBuilder(
					"PlanningDto : Erreur lors de la mise à jour d'un planning ("))
					.append(entity.getId()).append(")");
			ACRA.getErrorReporter().handleException(ex);
		} finally {
			// effectue la transaction
			this.getDatabase().endTransaction();
		}
	}

	/**
	 * Supprime un planning et ses évènements
	 */
	@Override
	public void delete(final Planning entity) {
		this.initializeDTOs();
		// démarre la transaction
		this.getDatabase().beginTransaction();
		// Events are removed first, then the planning row, in one transaction, so a failure
		// removes neither.
		try {
			// on supprime les évènements du planning
			this.evenementDto.deleteAll(entity);

			// on supprime ensuite le planning lui même
			this.getDatabase().delete("Plannings",
					this.SELECT_PLANNING_CONDITION,
					new String[] { String.valueOf(entity.getId()),
							entity.getUserId() });

			// marque la transaction comme réussie
			this.getDatabase().setTransactionSuccessful();
		} catch (final SQLException ex) {
			 (new StringBuilder(
					"EvenementDto : Erreur lors de la suppression du planning ( "))
					.append(entity.getId()).append(" ) ");
			ACRA.getErrorReporter().handleException(ex);
		} finally {
			// effectue la transaction
			this.getDatabase().endTransaction();
		}
	}

	/**
	 * Builds a planning from the current row and loads its events with one more query per row.
	 */
	@Override
	public Planning cursorToEntity(final Cursor cursor) {
		// initialisation des autres dtos
		this.initializeDTOs();

		// récupère le planning
		Planning p = new Planning();
		p.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		p.setUserId(cursor.getString(cursor
				.getColumnIndexOrThrow("Users_id")));
		p.setEtat(cursor.getInt(cursor.getColumnIndexOrThrow("etat")));

		// récupère la liste des évènements associés
		List<Evenement> events = this.evenementDto.getEvenementsByPlanning(p);

		// si la liste d'évènement n'est pas nulle
		if (events != null && events.size() > 0) {
			// initialise la liste des consignes
			List<Evenement> consignes = new ArrayList<Evenement>();
			// pour chaque évènement
			for (Evenement e : events) {
				// si c'est une consigne
				if (e.getTypeEvenementId() == TypeEvenement.Type.CONSIGNE_GEOSOIN.getId()) {
					// ajoute l'évènement à la liste des consignes s'il ne s'y
					// trouve pas déjà
					if (!consignes.contains(e)) {
						// Only CONSIGNE_GEOSOIN events land here, each kept once by
						// Evenement.equals. The removeAll below drops every equal entry from
						// events, so a consigne never ends up in both lists. When none are found,
						// setConsignes is not called.
						consignes.add(e);
					}
				}
			}

			// si la liste des consignes n'est pas vide
			if (consignes.size() > 0) {
				// on supprime les consignes de la liste d'évènement
				events.removeAll(consignes);
				// et on les ajoute au planning
				p.setConsignes(consignes);
			}
		}

		// on ajoute les évènements au planning
		p.setEvenements(events);

		p.setVehiculeUtilise(cursor.getString(cursor
				.getColumnIndexOrThrow("vehicules_id")));

		return p;
	}

	@Override
	public Planning get(final Object id) {
		// Without a user id the lookup matches on id alone.
		return this.get(id, null);
	}

	/**
	 * Récupère un planning à partir de son identifiant
	 * 
	 * @param id
	 *            Identifiant du planning
	 * @param userId
	 *            Id de l'infirmier
	 * @return Le planning correspondant à l'identifiant
	 */
	public Planning get(final Object id, final String userId) {
		// id must be non-null, since toString is called on it directly.
		String planningId = id.toString();
		Planning planning = null;

		String condition = null;
		String[] args = null;
		// An empty or null userId drops the user filter. If several users hold the same id, the
		// last row read is returned.
		if (!StringUtils.isEmpty(userId)) {
			condition = String.format("%s = ? and %s = ?", "id",
					"Users_id");
			args = new String[] { planningId, userId };
		} else {
			condition = String.format("%s = ?", "id");
			args = new String[] { planningId };
		}

		// requête
		final Cursor cursor = this.getDatabase().query("Plannings",
				this.allColumns, condition, args, null, null, null);
		// When no row matches, planning stays null.
		cursor.moveToFirst();
		// parcours des résultats
		while (!cursor.isAfterLast()) {
			planning = this.cursorToEntity(cursor);
			cursor.moveToNext();
		}
		// ferme le curseur
		cursor.close();
		// renvoi le résultat
		return planning;
	}

	@Override
	public SoapEntityList<Planning> getList() {
		return this.getList(null);
	}

	/**
	 * Récupère la liste des plannings d'un utilisateur
	 * 
	 * @param userId
	 *            Id de l'utilisateur
	 * @return Liste de plannings
	 */
	public SoapEntityList<Planning> getList(final String userId) {
		final SoapEntityList<Planning> listPlannings = new SoapEntityList<Planning>(
				Planning.class);
		// An empty or null userId returns the plannings of every user. No ordering is requested.
		final String where = StringUtils.isEmpty(userId) ? null : String
				.format("%s = ?", "Users_id");
		final Cursor cursor = this.getDatabase().query("Plannings",
				this.allColumns, where,
				StringUtils.isEmpty(where) ? null : new String[] { userId },
				null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			final Planning planning = this.cursorToEntity(cursor);
			listPlannings.add(planning);
			cursor.moveToNext();
		}
		// ferme le curseur
		cursor.close();
		return listPlannings;
	}

	/**
	 * Récupère la liste des plannings qui n'ont pas encore été réalisés
	 * 
	 * @param userId
	 *            Id de l'utilisateur
	 * @return Liste de plannings
	 */
	public SoapEntityList<Planning> getListNonRealises(final String userId) {
		final StringBuilder strBuilder = new StringBuilder();
		final SoapEntityList<Planning> listPlannings = new SoapEntityList<Planning>(
				Planning.class);

		strBuilder.append(String.format("%s = ? AND %s != 2", "Users_id", "etat"));
		final String whereClause = strBuilder.toString();

		final Cursor cursor = this.getDatabase().query("Plannings",
				this.allColumns, whereClause, new String[] { userId }, null,
				null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			final Planning planning = this.cursorToEntity(cursor);
			listPlannings.add(planning);
			cursor.moveToNext();
		}
		// ferme le curseur
		cursor.close();
		return listPlannings;
	}

	/**
	 * Récupère la liste des plannings à synchroniser pour l'infirmier
	 * 
	 * @param userId
	 *            Id de l'infirmier
	 * @return Liste de plannings
	 */
	public SoapEntityList<Planning> getListToSend(final String userId) {
		final StringBuilder strBuilder = new StringBuilder();
		final SoapEntityList<Planning> listPlannings = new SoapEntityList<Planning>(
				Planning.class);

		// Returns only this user's plannings in state Réalisé, ordered by id.
		strBuilder.append(String.format("%s = ? and %s = ?",
				"Users_id", "etat"));
		final String whereClause = strBuilder.toString();

		// sélectionne les plannings de l'infirmier et ayant l'état "Réalisé"
		final Cursor cursor = this.getDatabase().query("Plannings",
				this.allColumns, whereClause, new String[] { userId,
						String.valueOf(Etat.Réalisé.GetId()) }, null,
				null, "id");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			final Planning planning = this.cursorToEntity(cursor);
			listPlannings.add(planning);
			cursor.moveToNext();
		}
		// ferme le curseur
		cursor.close();
		return listPlannings;
	}

	@Override
	public void insertList(final List<Planning> list) {
		// Without a user id, the cleanup below scans the plannings of every user.
		this.insertList(list, null);
	}

	/**
	 * Insère une liste de plannings avec leurs évènements associés Mise à jour
	 * et devalidation des plannings (uniquement ceux dont les états le
	 * permettent)
	 * 
	 * @param list
	 *            Liste de plannings à insérer
	 * @param userId
	 *            Id de l'infirmier
	 */
	public void insertList(final List<Planning> list, final String userId) {
		// initialisation des autres dtos
		this.initializeDTOs();

		// démarre la transaction
		this.getDatabase().beginTransaction();
		try {
			// récupération des plannings déjà présents en base
			SoapEntityList<Planning> myListPlannings = null;
			// For each received planning: insert it, or update it when allowed, then run the
			// cleanup pass over a fresh read of the stored list. An empty list therefore runs no
			// cleanup at all.
			for (Planning entity : list) {
				// exists matches on (id, Users_id), so the same id under another user is inserted
				// as a new row.
				if (!this.exists(entity)) {
					// insertion du planning uniquement s'il n'existe pas
					this.insert(entity);
				} else {
					// récupération du planning depuis la base
					Planning oldPlanning = this.get(entity.getId(),
							entity.getUserId());
					// mise à jour du planning uniquement s'il n'a pas encore
					// été réalisé ou si sa date ne date pas encore
					if (Etat.getEtatsNonRealises().contains(
							oldPlanning.getEtat())
							|| entity.getId() >= DateUtils
									.toDateInt(DateUtils.truncateToDay(GregorianCalendar
											.getInstance().getTime()))) {
						// An existing planning is overwritten only while its stored state is in
						// getEtatsNonRealises, or when its id is not below today's value from
						// DateUtils.toDateInt. Here and below, ids are compared as day values.
						this.update(entity);
					}
				}

				// récupération des plannings en base
				if (!StringUtils.isEmpty(userId))
					myListPlannings = this.getList(userId);
				else
					myListPlannings = this.getList();

				// vérification des plannings à supprimer
				for (Planning p : myListPlannings) {
					// si la date du planning ne date pas encore
					if (p.getId() >= DateUtils.toDateInt(DateUtils.truncateToDay(GregorianCalendar.getInstance().getTime()))) {
						// si la liste reçue ne contient pas le planning
						// et qu'il n'a jamais été réalisé
						if (!list.contains(p) && Etat.getEtatsPlanningsSupprimables().contains(p.getEtat())) {
							// s'il n'a pas été validé
							if (p.isSupprimable()) {
								// on peut le supprimer
								this.delete(p);
							} else {
								// s'il a été validé
								// on supprime ses évènements
								try {
									// This branch covers a stored planning dated today or later
									// that is absent from the received list (by Planning.equals),
									// is in a deletable state and is not isSupprimable. Its
									// planned events are dropped from the base and from the
									// entity, then it is reset to Nouveau and rewritten. A failure
									// here is reported and the loop goes on.
									this.evenementDto.deleteAllPlanned(p);
									// et on le dévalide
									p.removeAllPlannedEvenement();
									p.setEtat(Etat.Nouveau.GetId());
									this.update(p);
								} catch (SQLException e) {
									// erreur d'accès BDD
									ACRA.getErrorReporter().handleException(e);
								}
							}
						}
					} else {
						// Plannings dated before today are removed only when isSupprimable, and
						// only under the retention rule.
						if (p.isSupprimable()) {
							final int duree = this.getUserRetentionTimePreference();
							// With a retention above 0, e.g. 7, the limit is built from today
							// minus 7 days in AppConfig.timeZone, and only ids strictly below it
							// are deleted. A retention of exactly 0 deletes at once; a negative
							// value keeps everything.
							if (duree > 0) {
								// date limite de rétention
								Date dateLimiteRetention = CalendarHelper.convertDateTimeToDate(DateTime.today(AppConfig.timeZone).minusDays(this.getUserRetentionTimePreference()));
								// si le planning est antérieur à la date limite
								if (p.getId() < DateUtils.toDateInt(dateLimiteRetention)) {
									// supprime le planning
									this.delete(p);
								}
							} else if (duree == 0) {
								// supprime le planning
								this.delete(p);
							}
						}
					}
				}
			}

			// marque la transaction comme réussie
			this.getDatabase().setTransactionSuccessful();
		} catch (SQLException ex) {
			ACRA.getErrorReporter().handleException(ex);
			throw ex;
		} finally {
			// effectue la transaction
			this.getDatabase().endTransaction();
		}
	}

	/**
	 * Suppression de tous les plannings, évènement et patients
	 */
	@Override
	public void clear() {
		// initialisation des autres dtos
		this.initializeDTOs();

		// démarre la transaction
		this.getDatabase().beginTransaction();
		try {
			// supprime
			this.getDatabase().delete("Plannings", null, null);
			this.evenementDto.clear();
			this.patientDto.clear();

			// marque la transaction comme réussie
			this.getDatabase().setTransactionSuccessful();
		} catch (final SQLException ex) {
			ACRA.getErrorReporter().handleException(ex);
		} finally {
			// effectue la transaction
			this.getDatabase().endTransaction();
		}
	}

	public void clearList() {
		this.clearList(null);
	}

	/**
	 * Suppression de la liste des plannings
	 * 
	 * @param userId
	 *            Identifiant de l'infirmier associé aux plannings à supprimer
	 */
	public void clearList(final String userId) {
		// initialisation des autres dtos
		this.initializeDTOs();

		// démarre la transaction
		this.getDatabase().beginTransaction();
		// Applies the cleanup rules of insertList once, with no received list, so every deletable
		// planning dated today or later is treated as absent.
		try {
			// récupération des plannings en base
			SoapEntityList<Planning> myListPlannings = null;
			if (!StringUtils.isEmpty(userId))
				myListPlannings = this.getList(userId);
			else
				myListPlannings = this.getList();

			for (Planning p : myListPlannings) {
				// si le planning date d'après la date d'aujourd'hui
				// et que son état permet la suppression
				if (p.getId() >= DateUtils
						.toDateInt(DateUtils.truncateToDay(GregorianCalendar
								.getInstance().getTime()))
						&& Etat.getEtatsPlanningsSupprimables().contains(p.getEtat())) {
					// Dated today or later and in a deletable state: deleted when isSupprimable,
					// otherwise emptied of planned events and reset to Nouveau.
					if (p.isSupprimable()) {
						// s'il n'a pas été validé
						// on peut le supprimer
						this.delete(p);
					} else {
						// s'il a été validé
						// on supprime ses évènements
						try {
							this.evenementDto.deleteAllPlanned(p);
							// et on le dévalide
							p.removeAllPlannedEvenement();
							p.setEtat(Etat.Nouveau.GetId());
							this.update(p);
						} catch (SQLException e) {
							// erreur d'accès BDD
							ACRA.getErrorReporter().handleException(e);
						}
					}
				} else if (p.getId() == DateUtils.toDateInt(DateUtils
						.truncateToDay(GregorianCalendar.getInstance()
								.getTime()))) {
					// A planning dated today whose state is outside the deletable set is removed
					// only when isSupprimable.
					if (p.isSupprimable()) {
						// on peut le supprimer s'il n'a pas été validé
						this.delete(p);
					}
				} else {
					// Reached by past plannings and by future ones whose state is outside the
					// deletable set. With a retention of 0, both are deleted when isSupprimable.
					if (p.isSupprimable()) {
						if (p.getId() == DateUtils.toDateInt(DateUtils
								.truncateToDay(GregorianCalendar.getInstance()
										.getTime()))) {
							// on peut le supprimer s'il n'a pas été validé
							this.delete(p);
						} else {
							final int duree = this
									.getUserRetentionTimePreference();
							// A retention above 0 keeps anything not strictly below today minus
							// that many days.
							if (duree > 0) {
								// date limite de rétention
								Date dateLimiteRetention = CalendarHelper.convertDateTimeToDate(DateTime.today(AppConfig.timeZone).minusDays(this.getUserRetentionTimePreference()));
								// si le planning est antérieur à la date
								// limite
								if (p.getId() < DateUtils.toDateInt(dateLimiteRetention)) {
									// supprime le planning
									this.delete(p);
								}
							} else if (duree == 0) {
								// supprime le planning
								this.delete(p);
							}
						}
					}
				}
			}

			// marque la transaction comme réussie
			this.getDatabase().setTransactionSuccessful();
		} catch (SQLException ex) {
			ACRA.getErrorReporter().handleException(ex);
		} finally {
			// effectue la transaction
			this.getDatabase().endTransaction();
		}
	}

	/**
	 * Supression des anciens plannings Un planning est ancien si sa date ne date
	 * pas d'aujourd'hui Purge inconditionnelle = les plannings validés sont
	 * supprimés
	 */
	public void clearOldPlannings() {
		// initialisation des autres dtos
		this.initializeDTOs();

		// démarre la transaction
		this.getDatabase().beginTransaction();
		// Deletes every planning of every user dated before today, whatever its state or
		// isSupprimable.
		try {
			// récupération des plannings en base
			SoapEntityList<Planning> myListPlannings = this.getList();

			if (myListPlannings != null && myListPlannings.size() > 0) {
				for (Planning p : myListPlannings) {
					if (p.getId() < DateUtils.toDateInt(DateUtils
							.truncateToDay(GregorianCalendar.getInstance()
									.getTime())))
						this.delete(p);
				}
			}

			// marque la transaction comme réussie
			this.getDatabase().setTransactionSuccessful();
		} catch (SQLException ex) {
			ACRA.getErrorReporter().handleException(ex);
		} finally {
			// effectue la transaction
			this.getDatabase().endTransaction();
		}
	}

	public void delete(final List<Planning> plannings) {
		this.initializeDTOs();

		// démarre la transaction
		this.getDatabase().beginTransaction();
		// All deletions share one transaction, and each delete nests inside it.
		try {
			for (Planning p : plannings)
				this.delete(p);

			// marque la transaction comme réussie
			this.getDatabase().setTransactionSuccessful();
		} catch (SQLException ex) {
			ACRA.getErrorReporter().handleException(ex);
		} finally {
			// effectue la transaction
			this.getDatabase().endTransaction();
		}
	}

	/**
	 * Récupération de la durée de rétention des données
	 * 
	 * @return Nombre de jours que comporte la période de rétention
	 */
	private int getUserRetentionTimePreference() {
		int result = 0;

		// récupèration de la période choisie par l'utilisateur dans les options
		try {
			// The preference is stored as a string, with the pref_retention_planning_time resource
			// as fallback. Any failure, including a non-numeric value, leaves 0, which the cleanup
			// treats as delete immediately.
			result = Integer.valueOf(PreferenceManager
					.getDefaultSharedPreferences(this.context).getString(
							"retention_planning_time",
							this.context
									.getString(R.string.pref_retention_planning_time)));
		} catch (Exception ex) {
		}

		return result;
	}
}
