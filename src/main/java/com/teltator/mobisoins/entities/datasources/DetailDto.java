/*
 * Stores and reads rows of the Details table, each tied to an event through Evenements_id and to a
 * care item through Soins_id, and turns them into Detail objects through cursorToEntity. The list
 * methods merge incoming details into the table inside database transactions. insertList adds
 * missing rows, updateList(Evenement) replaces all rows of one event, and updateList(List)
 * reconciles the whole table with an incoming list based on each row's etat. exists counts a row
 * as present only when id, Soins_id and Evenements_id all match, and that check chooses between
 * insert and update in both merge paths. getLastId returns the lowest negative id stored for an
 * event, or 0.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Detail;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class DetailDto extends BaseDao<Detail> {
	
	// Data Access Objects

	private PlanDeSoinsDto psDto;

	/**
	 * Projection shared by every query here; cursorToEntity looks up each of these names, so
	 * dropping one from this list makes it throw.
	 */
	private String[] allColumns = { 
			"id",
			"Evenements_id", 
			"etat",
			"comment",
			"typesoin",
			"administration",
			"traitement",
			"Soins_id",
			"PlansDeSoins_id",
			"quantite",
			"ponctuel"
		};
	
	public DetailDto(Context context) {
		super(context);
	}
	
	public DetailDto(SQLiteDatabase database) {
		super(database);
	}
	
	@Override
	public void initializeDTOs() {
		// Built on the same SQLiteDatabase as this DAO rather than from the Context.
		psDto = new PlanDeSoinsDto(getDatabase());
	}
	
	@Override
	public SoapEntityList<Detail> getList() {

		SoapEntityList<Detail> details = new SoapEntityList<Detail>(Detail.class);

		Cursor cursor = getDatabase().query(
						"Details", allColumns, null, null, null, null, null);
		
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			Detail detail = cursorToEntity(cursor);
			details.add(detail);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return details;
	}	
	
	/**
	 * The id is bound as text through toString, so an Integer or a String gives the same query,
	 * and a null id throws before any query runs. An event with no details yields an empty list.
	 */
	public SoapEntityList<Detail> getListDetailsByEvenementId(Object evenementId) {

		String id = evenementId.toString();
	
		SoapEntityList<Detail> details = new SoapEntityList<Detail>(Detail.class);

		Cursor cursor = getDatabase().query(
						"Details", allColumns, "Evenements_id = ?", 
						new String[]{ id }, null, null, null);
		
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			
			Detail detail = cursorToEntity(cursor);
			details.add(detail);
			cursor.moveToNext();
			
		}
		
		cursor.close();
		
		return details;
		
	}
	
	/**
	 * Returns null when no row has this id; the loop keeps the last row it reads.
	 */
	@Override
	public Detail get(Object id) {

		String detailId = id.toString();

		SQLiteDatabase database = getDatabase();

		Cursor cursor = database.query("Details", 
										allColumns, 
										"id = ?", 
										new String[] { detailId }, 
										null, null, null);
		
		cursor.moveToFirst();
		
		Detail detail = null;
		
		while (!cursor.isAfterLast()) {
			
			detail = cursorToEntity(cursor);
			cursor.moveToNext();
			
		}
		
		cursor.close();
		
		return detail;
		
	}

	@Override
	public Detail cursorToEntity(Cursor cursor) {

		// psDto is rebuilt from the current database for every row converted.
		initializeDTOs();
		
		Detail entity = new Detail();

		entity.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		entity.setEvenementId(cursor.getInt(cursor.getColumnIndexOrThrow("Evenements_id")));
		entity.setEtat(cursor.getInt(cursor.getColumnIndexOrThrow("etat")));
		entity.setCommentaire(cursor.getString(cursor.getColumnIndexOrThrow("comment")));
		entity.setTypesoin(cursor.getInt(cursor.getColumnIndexOrThrow("typesoin")));
		entity.setAdministration(cursor.getString(cursor.getColumnIndexOrThrow("administration")));
		entity.setTraitement(cursor.getString(cursor.getColumnIndexOrThrow("traitement")));
		entity.setSoinId(cursor.getInt(cursor.getColumnIndexOrThrow("Soins_id")));
		
		// PlansDeSoins_id may be NULL; then setIdPlanDeSoin is not called and the Detail keeps its
		// own default for that field.
		int index = cursor.getColumnIndexOrThrow("PlansDeSoins_id");
		
		if(!cursor.isNull(index)) {
			entity.setIdPlanDeSoin(cursor.getInt(index));
		}
		
		entity.setQuantite(cursor.getString(cursor.getColumnIndexOrThrow("quantite")));
		// insert and update write ponctuel as a Boolean, which SQLite stores as 1 or 0; any stored
		// value other than 1 reads back as false.
		entity.setPonctuel((cursor.getInt(cursor.getColumnIndexOrThrow("ponctuel")) == 1 ? true : false));
	
		return entity;
		
	}
	
	@Override
	public void insert(Detail detail) {
		
		ContentValues values = new ContentValues();
		values.put("id", detail.getId());
		values.put("Evenements_id", detail.getEvenementId());
		values.put("etat", detail.getEtat());
		values.put("comment", detail.getCommentaire());
		values.put("typesoin", detail.getTypesoin());
		values.put("administration", detail.getAdministration());
		values.put("traitement", detail.getTraitement());
		values.put("Soins_id", detail.getSoinId());
		values.put("PlansDeSoins_id", detail.getIdPlanDeSoin());
		values.put("quantite", detail.getQuantite());
		values.put("ponctuel", detail.isPonctuel());

		SQLiteDatabase database = getDatabase();
		database.insertOrThrow("Details", null, values);
		
	}
	
	@Override
	public void update(Detail detail) {

		// Rewrites every column, id included, on the row matched by the detail's id; no row
		// changes when that id is absent.
		ContentValues values = new ContentValues();
		values.put("id", detail.getId());
		values.put("Evenements_id", detail.getEvenementId());
		values.put("etat", detail.getEtat());
		values.put("comment", detail.getCommentaire());
		values.put("typesoin", detail.getTypesoin());
		values.put("administration", detail.getAdministration());
		values.put("traitement", detail.getTraitement());
		values.put("Soins_id", detail.getSoinId());
		values.put("PlansDeSoins_id", detail.getIdPlanDeSoin());
		values.put("quantite", detail.getQuantite());
		values.put("ponctuel", detail.isPonctuel());
		
		getDatabase().update("Details", 
							 values, 
							 "id = ?", 
							 new String[] { String.valueOf(detail.getId()) });
		
	}

	@Override
	public void delete(Detail detail) {

		SQLiteDatabase database = getDatabase();
		database.delete("Details", 
						"id = ?", 
						new String[] { String.valueOf(detail.getId()) });
		
	}

	/**
	 * Removes every detail of the event by its current id, with no transaction of its own.
	 */
	public void deleteAll(Evenement evenement) {

		SQLiteDatabase database = getDatabase();
		database.delete("Details", 
						"Evenements_id = ?", 
						new String[] { String.valueOf(evenement.getId()) });
		
	}

	/**
	 * Inserts details that are not yet stored. A stored detail is overwritten only when both its
	 * stored and incoming etat equal Planning (6); all others are left as they are. On SQLException the error
	 * is reported and rethrown, and the transaction ends without success, so none of the batch is kept.
	 */
	@Override
	public void insertList(List<Detail> details) {
		SQLiteDatabase database = getDatabase();
		database.beginTransaction();
		try {
			
			for (Detail object : (List<Detail>) details) {
				
				if(!exists(object)) {
					insert(object);
				} else if(get(object.getId()).getEtat() == object.getEtat() && object.getEtat() == Etat.Planning.GetId()) {
						update(object);
				}
				
			}
			
			database.setTransactionSuccessful();
			
			} catch(SQLException e) {

				ACRA.getErrorReporter().handleException(e);
				throw e;

			} finally {

				database.endTransaction();

			}
		
	}

	/**
	 * Replaces all details of one event: rows filed under getIdBeforeUpdate are deleted, then the
	 * event's current details are inserted through insertList. clear and insertList open their own
	 * transactions nested in this one. An SQLException, including the one insertList reports and
	 * rethrows, is reported again here and swallowed, and the outer transaction ends without
	 * success, so neither the deletion nor the inserts are kept.
	 */
	public void updateList(Evenement evenement) {

		List<Detail> details = evenement.getDetails();

		SQLiteDatabase database = getDatabase();

		database.beginTransaction();

		try {

			clear(evenement.getIdBeforeUpdate());
			
			// With an empty list the event's old rows are only deleted.
			if (details.size() > 0) {
				insertList(evenement.getDetails());
			}
			
			database.setTransactionSuccessful();

		} catch (SQLException e) {

			ACRA.getErrorReporter().handleException(e);

		} finally {

			database.endTransaction();

		}
		
	}
	
	public void updateList(List<Detail> details) {
		
		// An empty list returns at once without touching the table, so this method never empties
		// the table on an empty input.
		if (details.size() > 0) {

			SQLiteDatabase database = getDatabase();
			database.beginTransaction();

			try {

				for (Detail detail : details) {

					if (exists(detail)) {

						// A stored row is overwritten only while its stored etat is one of
						// Etat.getEtatsNonRealises(); rows in any other state keep their local
						// values.
						if (Etat.getEtatsNonRealises().contains(get(detail.getId()).getEtat())) {
							update(detail);
						}

					} else {

						insert(detail);

					}
				}
		
				// getList reads the details of every event, not only those in the incoming list. A
				// stored detail absent from the list, as judged by Detail.equals through contains,
				// is deleted only when its etat is non-realised; details in other states stay.
				SoapEntityList<Detail> appDetails = getList();

				for (Detail detail : appDetails) {

					if (!details.contains(detail)) {

						if (Etat.getEtatsNonRealises().contains(detail.getEtat())) {
							
							delete(detail);
						}
					}
				}

				database.setTransactionSuccessful();

			} catch (SQLException e) {

				// Errors are reported and swallowed; the transaction ends without success, so none
				// of the inserts, updates or deletes are kept.
				ACRA.getErrorReporter().handleException(e);

			} finally {
				database.endTransaction();
			}
		}

	}

	@Override
	public boolean exists(Detail detail) {
		
		// All three ids are bound as text. A row with the same id under another soin or event
		// reads as absent.
		String id = String.valueOf(detail.getId());
		String soinId = String.valueOf(detail.getSoinId());
		String eventId = String.valueOf(detail.getEvenementId());
		boolean exists = false;
		SQLiteDatabase database = getDatabase();
		
		// A closed database yields false, which sends insertList and updateList down their insert
		// path.
		if (database.isOpen()) {
			Cursor cursor = database.rawQuery(
							"SELECT 1 FROM Details WHERE id = ? AND Soins_id = ? AND Evenements_id = ? ", 
										new String[]{ id, soinId, eventId });
			
			if (cursor.getCount() > 0) {
				exists = true;
			}
			
			cursor.close();
		}
		
		return exists;
	}

	@Override
	public void clear() {

		// Deletes the details of every event in one transaction; failures are reported and not
		// rethrown.
		SQLiteDatabase database = getDatabase();
		database.beginTransaction();

		try {

			database.delete("Details", null, null);
			database.setTransactionSuccessful();

		} catch (SQLException e) {

			ACRA.getErrorReporter().handleException(e);

		} finally {

			database.endTransaction();

		}

	}

	/**
	 * Same as clear but limited to one event id; when called from updateList(Evenement), its
	 * transaction nests in the caller's.
	 */
	public void clear(int evenementId) {

		SQLiteDatabase database = getDatabase();
		database.beginTransaction();

		try {

			database.delete("Details", "Evenements_id = ?", 
										new String[]{ String.valueOf(evenementId) });
			
			database.setTransactionSuccessful();

		} catch (SQLException e) {

			ACRA.getErrorReporter().handleException(e);

		} finally {

			database.endTransaction();

		}

	}

	public int getLastId(Evenement evenement) {

		int actualId = 0;

		
		// Only negative ids of the event are considered. Example: an event with ids -1, -4 and 12
		// gives min over -1 and -4, so -4 is returned.
		String whereClause =  String.format("%s = ? and %s < ?", "Evenements_id", "id");

		Cursor cursor = getDatabase().query( "Details", 
				new String[] { "min(id)" }, 
				whereClause, new String[] { String.valueOf(evenement.getId()), "0" }, null, null, null);
		
	
       cursor.moveToFirst();

       try {
    	  actualId = cursor.getInt(0);
    	  // Keeps the result at 0 or below: any positive value read here is turned into 0.
    	  if (actualId > 0)
    		  actualId = 0;
         } catch (SQLException e) {
        	  actualId = 0;
        } finally {
            cursor.close();
        }
		
		return actualId;
	
	}

	
}
