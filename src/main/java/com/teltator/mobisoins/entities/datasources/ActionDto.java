/*
 * Stores and reads actions in the local Actions table, with their links to standard actions in
 * Actions_has_ActionsStd and their results through ResultatDto. Each write path (insert, update,
 * delete) first calls initializeDTOs to build the helper DAOs on the same database. It then
 * changes the action row, its link rows and its results inside one transaction. Reads map each
 * Actions row through cursorToEntity, which also loads the linked standards and the latest result
 * for that action. The list methods upsert by id, and updateList also removes stored actions
 * absent from the incoming list, except those with a negative id.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Action;
import com.teltator.mobisoins.entities.ActionStandard;
import com.teltator.mobisoins.entities.Transmission;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;
import org.ksoap2.serialization.SoapObject;

public class ActionDto extends BaseDao<Action> {

	/**
	 * One row of the Actions_has_ActionsStd link table, pairing an action id with a standard
	 * action id; it is only built locally and is never read from a SOAP object.
	 */
	class HasAction implements SoapObjectFactory<HasAction> {
		/**
		 * Holds the action's id: insertList(Action) fills it with action.getId(), not a
		 * transmission id.
		 */
		private int Actions_Transmissions_id;
		public int getActions_Transmissions_id() { 
			return this.Actions_Transmissions_id; 
		}
		public void setActions_Transmissions_id(int value) { 
			this.Actions_Transmissions_id = value;			
		}
		
		private int ActionsStd_id;
		public int getActionsStd_id() { 
			return this.ActionsStd_id; 
		}
		public void setActionsStd_id(int value) { 
			this.ActionsStd_id = value;			
		}
		
		public HasAction() { }
		
		public HasAction(int actions_Transmissions_id, int actionsStd_id) {
			super();
			this.Actions_Transmissions_id = actions_Transmissions_id;
			this.ActionsStd_id = actionsStd_id;
		}

		@Override
		public HasAction create(SoapObject so) {
			return null;
		}
	}
	
	/**
	 * DAO for the link table, used only by the enclosing ActionDto; its insertList variants
	 * replace or extend the set of standards linked to an action.
	 */
	class HasActionDto extends BaseDao<HasAction> {
		
		/**
		 * Created by initializeDTOs, so any method that reads standards must call initializeDTOs
		 * first or this stays null.
		 */
		private ActionStandardDto astdDto;
		
		public HasActionDto(SQLiteDatabase database) {
			super(database);
		}
		
		@Override
		public void initializeDTOs() {
			this.astdDto = new ActionStandardDto(getDatabase());
		}

		@Override
		public void insert(HasAction entity) {
			ContentValues values = new ContentValues();
			values.put("Actions_Transmissions_id", entity.getActions_Transmissions_id());
			values.put("ActionsStd_id", entity.getActionsStd_id());
			getDatabase().insertOrThrow("Actions_has_ActionsStd", null, values);			
		}

		@Override
		public void update(HasAction entity) {
		}

		/**
		 * Removes every link row of one action; insertList(int, List) uses it to wipe existing
		 * links before re-adding.
		 */
		public void delete(int actionId) {
			getDatabase().delete("Actions_has_ActionsStd", "Actions_Transmissions_id = ?", new String[] { String.valueOf(actionId) });			
		}
		
		@Override
		public void delete(HasAction entity) {
		}
		
		public void delete(Action action) {
			getDatabase().delete("Actions_has_ActionsStd", "Actions_Transmissions_id = ?", new String[] { String.valueOf(action.getId()) });
		}

		@Override
		public HasAction cursorToEntity(Cursor cursor) {
			HasAction hasAction = new HasAction();
			hasAction.setActions_Transmissions_id(cursor.getInt(cursor.getColumnIndexOrThrow("Actions_Transmissions_id")));
			hasAction.setActionsStd_id(cursor.getInt(cursor.getColumnIndexOrThrow("ActionsStd_id")));
			return hasAction;
		}
		
		/**
		 * Ids are gathered and the cursor closed before any lookup, so only one cursor is open at
		 * a time; each id then costs one extra query through ActionStandardDto.get.
		 */
		public SoapEntityList<ActionStandard> getActionsStd(int actionId) {
			initializeDTOs();
			
			SoapEntityList<ActionStandard> lstActionsStd = new SoapEntityList<ActionStandard>(ActionStandard.class);
			
			getDatabase().beginTransaction();
			
			try {
			
				List<Integer> lstActionStdId = new ArrayList<Integer>(); 
				String[] selection = new String[] { String.valueOf(actionId) };
				Cursor cursor = getDatabase().query("Actions_has_ActionsStd", new String[] { "ActionsStd_id" }, "Actions_Transmissions_id = ?", selection, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					lstActionStdId.add(cursor.getInt(0));
				    cursor.moveToNext();
				}
				cursor.close();
				
				if (lstActionStdId.size() > 0)
					for (int actionStdId : lstActionStdId)
						lstActionsStd.add((ActionStandard)astdDto.get(actionStdId));
				
				// Without this call, endTransaction rolls back; an SQLException is reported and an
				// empty or partial list is still returned.
				getDatabase().setTransactionSuccessful();			
			} catch (SQLException e) {
				ACRA.getErrorReporter().handleException(e);
			} finally {
				getDatabase().endTransaction();
			}
						
			return lstActionsStd;
		}

		@Override
		public HasAction get(Object Id) {
			return null;
		}

		@Override
		public SoapEntityList<HasAction> getList() {
			return null;
		}
		
		@Override
		public void insertList(List<HasAction> lstEntity) {
			initializeDTOs();
			getDatabase().beginTransaction();
			try {
				for (HasAction entity : lstEntity)
					if (!this.exists(entity))
						insert(entity);
				getDatabase().setTransactionSuccessful();			
			} catch (SQLException e) {
				ACRA.getErrorReporter().handleException(e);
			} finally {
				getDatabase().endTransaction();
			}
		}
		
		/**
		 * Replaces the links of one action with the given list in one transaction: delete first,
		 * then insert the pairs not already present.
		 */
		public void insertList(int transmissionId, List<HasAction> lstEntity) {
			initializeDTOs();
			getDatabase().beginTransaction();
			try {
				delete(transmissionId);
				
				for (HasAction entity : lstEntity)
					if (!this.exists(entity))
						insert(entity);
				getDatabase().setTransactionSuccessful();			
			} catch (SQLException e) {
				ACRA.getErrorReporter().handleException(e);
			} finally {
				getDatabase().endTransaction();
			}
		}
		
		/**
		 * Rebuilds the links from the action's own standards: all old rows for the action go, then
		 * one row per standard is added. If the action has no standards, the action simply ends up
		 * with no links.
		 */
		public void insertList(Action action) {
			initializeDTOs();
			getDatabase().beginTransaction();
			try {
				this.delete(action);
				
				if (action.getActionsStd() != null && action.getActionsStd().size() > 0) {
					List<HasAction> lstHasActions = new ArrayList<HasAction>();
				
					for (ActionStandard actionStd : action.getActionsStd())
						lstHasActions.add(new HasAction(action.getId(), actionStd.getId()));
					
					// The exists check drops repeats within the list: standards with ids [4, 4]
					// for action 7 give a single row (7, 4).
					if (lstHasActions.size() > 0)
						for (HasAction entity : lstHasActions)				
							if (!this.exists(entity))
								insert(entity);
				}
				
				getDatabase().setTransactionSuccessful();
			} catch (SQLException e) {
				ACRA.getErrorReporter().handleException(e);
			} finally {
				getDatabase().endTransaction();
			}
		}

		@Override
		public void clear() {
			getDatabase().delete("Actions_has_ActionsStd", null, null);			
		}

		@Override
		public boolean exists(HasAction entity) {
			String key1 = String.valueOf(entity.getActions_Transmissions_id());
			String key2 = String.valueOf(entity.getActionsStd_id());
			
			boolean exists = false;
			
			if (getDatabase().isOpen()) {
				String sql = "SELECT 1 FROM Actions_has_ActionsStd WHERE Actions_Transmissions_id = ? AND ActionsStd_id = ?";
				String[] selection = new String[] { key1, key2 };
				Cursor c = getDatabase().rawQuery(sql, selection);
				if (c.getCount() > 0)
					exists = true;
				c.close();
			}
			
			return exists;
		}
	
	}
	
	/**
	 * Both helpers are rebuilt by initializeDTOs on each write and on each cursorToEntity call,
	 * always sharing this DAO's database.
	 */
	private HasActionDto hasActionDto;
	private ResultatDto resultatDto;
	
	
	public ActionDto(Context context) {
		super(context);
	}
	
	public ActionDto(SQLiteDatabase database) {
		super(database);
	}
		
	@Override
	public void initializeDTOs() {
		this.hasActionDto = new HasActionDto(getDatabase());
		this.resultatDto = new ResultatDto(getDatabase());
	}

	/**
	 * cursorToEntity reads these columns by name, so their order here does not matter, but each
	 * name must exist in the query result.
	 */
	private String[] allColumns = {
			"id", 
			"Transmissions_id", 
			"texte", 
			"user_id", 
			"user_nomprenom", 
			"modifiant_id", 
			"modifiant_nomprenom",
			"datetime_creation",
			"datetime_modification"
	};

	@Override
	public void insert(Action entity) {
		initializeDTOs();
		getDatabase().beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("id", entity.getId());
			values.put("Transmissions_id", entity.getTransmissionId());
			values.put("texte", entity.getTexte());
			values.put("user_id", entity.getUserId());
			values.put("user_nomprenom", entity.getUserNomPrenom());
			values.put("modifiant_id", entity.getModifiantId());
			values.put("modifiant_nomprenom", entity.getModifiantNomPrenom());
			values.put("datetime_creation", entity.getDatetimeCreation());
			values.put("datetime_modification", entity.getDatetimeModification());
			
			// A failed insert stops before any link or result is written; the catch below reports
			// it and, since success was never set, endTransaction rolls everything back.
			if (getDatabase().insertOrThrow("Actions", null, values) == -1)
				throw new SQLException("Erreur lors de l'insertion de l'action, impossible de poursuivre avec les jointures...");
			
			//Stockage des différents standards
			hasActionDto.insertList(entity);
			
			//Stockage du résultat
			resultatDto.clear(entity); //Suppression des anciens résultats
			// Old results for the action are always cleared first, so an action with a null result
			// ends up with none stored.
			if (entity.getResultat() != null)
				resultatDto.update(entity.getResultat()); //Mise à jour du résultat en base
			
			getDatabase().setTransactionSuccessful();			
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public void update(Action entity) {
		initializeDTOs();
		getDatabase().beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("id", entity.getId());
			values.put("Transmissions_id", entity.getTransmissionId());
			values.put("texte", entity.getTexte());
			values.put("user_id", entity.getUserId());
			values.put("user_nomprenom", entity.getUserNomPrenom());
			values.put("modifiant_id", entity.getModifiantId());
			values.put("modifiant_nomprenom", entity.getModifiantNomPrenom());
			values.put("datetime_creation", entity.getDatetimeCreation());
			values.put("datetime_modification", entity.getDatetimeModification());
			
			if (getDatabase().update("Actions", values, "id = ?", new String[] { String.valueOf(entity.getId()) }) <= 0)
				throw new SQLException("Erreur lors de l'insertion de l'action, impossible de poursuivre avec les jointures...");
			
			//Stockage des différents standards
			hasActionDto.insertList(entity);
			
			//Stockage du résultat
			resultatDto.clear(entity); //Suppression des anciens résultats
			if (entity.getResultat() != null)
				resultatDto.update(entity.getResultat()); //Mise à jour du résultat en base
			
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}		
	}

	@Override
	public void delete(Action entity) {
		initializeDTOs();
		getDatabase().beginTransaction();
		try {
			hasActionDto.delete(entity);
			resultatDto.clear(entity);
			getDatabase().delete("Actions", "id = ?", new String[] { String.valueOf(entity.getId()) });
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}
	
	/**
	 * Each delete(Action) opens its own nested transaction inside this one; a null or empty list
	 * does nothing.
	 */
	public void delete(List<Action> lstAction) {
		if (null != lstAction && lstAction.size() > 0) {
			getDatabase().beginTransaction();
			try {
				for (Action action : lstAction)
					delete(action);
				getDatabase().setTransactionSuccessful();
			} catch (SQLException e) {
				ACRA.getErrorReporter().handleException(e);
			} finally {
				getDatabase().endTransaction();
			}
		}
	}

	@Override
	public Action cursorToEntity(Cursor cursor) {
		initializeDTOs();
		Action entity = new Action();
		entity.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		entity.setTransmissionId(cursor.getInt(cursor.getColumnIndexOrThrow("Transmissions_id")));
		entity.setTexte(cursor.getString(cursor.getColumnIndexOrThrow("texte")));
		entity.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
		entity.setUserNomPrenom(cursor.getString(cursor.getColumnIndexOrThrow("user_nomprenom")));
		entity.setModifiantId(cursor.getString(cursor.getColumnIndexOrThrow("modifiant_id")));
		entity.setModifiantNomPrenom(cursor.getString(cursor.getColumnIndexOrThrow("modifiant_nomprenom")));
		entity.setDatetimeCreation(cursor.getString(cursor.getColumnIndexOrThrow("datetime_creation")));
		entity.setDatetimeModification(cursor.getString(cursor.getColumnIndexOrThrow("datetime_modification")));
		
		//Lecture des standards
		entity.setActionsStd(hasActionDto.getActionsStd(entity.getId()));
		
		//Lecture du résultat
		entity.setResultat(resultatDto.getLastByActionId(entity.getId()));
		
		return entity;
	}

	@Override
	public Action get(Object Id) {
		String key = Id.toString();
		Cursor cursor = getDatabase().query("Actions", allColumns, "id = ?", new String [] { key }, null, null, null);
		Action entity = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			entity = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return entity;
	}
	
	@Override
	public SoapEntityList<Action> getList() {
		SoapEntityList<Action> listActions = new SoapEntityList<Action>(Action.class);
		Cursor cursor = getDatabase().query("Actions", allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			listActions.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return listActions;
	}

	/***
	 * Retourne la liste de Action associée à une transmission, à partir de son id
	 */
	public SoapEntityList<Action> getList(int transmissionId) {
		SoapEntityList<Action> listActions = new SoapEntityList<Action>(Action.class);
		String selection = String.valueOf(transmissionId);
		Cursor cursor = getDatabase().query("Actions", allColumns, "Transmissions_id = ?", new String[] { selection }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			listActions.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return listActions;
	}
	
	/***
	 * Retourne la liste des actions non-synchronisées (id < 0)
	 */
	public SoapEntityList<Action> getListUnsynchronized() {
		SoapEntityList<Action> listActions = new SoapEntityList<Action>(Action.class);
		String selection = String.format("%s < 0", "id");
		// Negative ids mark local, not yet synchronized actions; they come back newest first by
		// creation time.
		Cursor cursor = getDatabase().query("Actions", allColumns, selection, null, null, null, "datetime_creation DESC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			listActions.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return listActions;
	}

	@Override
	public void insertList(List<Action> lstEntity) {
		getDatabase().beginTransaction();
		try {
			for (Action element : lstEntity) {
				if (!this.exists(element))
					insert(element);
				else
					update(element);
			}
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}		
	}
	
	public void updateList(List<Action> lstEntity) {
		getDatabase().beginTransaction();
		try {
			for (Action element : lstEntity) {
				if (!this.exists(element))
					insert(element);
				else
					update(element);
			}
		
			// Any stored action not found in the incoming list is deleted, unless its id is
			// negative. The contains check relies on Action's equals.
			for (Action existingAction : this.getList())
				if (!lstEntity.contains(existingAction) && existingAction.getId() >= 0) //Ne pas supprimer les actions hors-ligne (id < 0)
					delete(existingAction);
			
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}		
	}
	
	/***
	 * Mise à jour d'une liste d'actions à partir d'un objet transmission
	 */
	public void updateList(Transmission entity) {
		List<Action> lstAction = entity.getActions();
		getDatabase().beginTransaction();
		try {
			for (Action element : lstAction) {
				if (!this.exists(element))
					insert(element);
				else
					update(element);
			}
		
			// Same pruning as updateList(List), but limited to the actions of this transmission,
			// so actions of other transmissions are left alone.
			for (Action existingAction : this.getList(entity.getId()))
				if (!lstAction.contains(existingAction) && existingAction.getId() >= 0) //Ne pas supprimer les actions hors-ligne (id < 0)
					delete(existingAction);
			
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}		
	}

	@Override
	public void clear() {
		initializeDTOs();
		getDatabase().beginTransaction();
		try {
			hasActionDto.clear();
			getDatabase().delete("Actions", null, null);
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public boolean exists(Action entity) {
		String key = String.valueOf(entity.getId());
		boolean exists = false;
		
		// Returns false whenever the database is closed, so insertList and updateList would then
		// choose insert.
		if (getDatabase().isOpen()) {
			String sql = "SELECT 1 FROM Actions WHERE id = ?";
			String[] selection = new String[] { key };
			Cursor c = getDatabase().rawQuery(sql, selection);
			if (c.getCount() > 0)
				exists = true;
			c.close();
		}
		
		return exists;
	}
	
	/**
	 * Returns the smallest negative action id, or 0 when none can be read. Example: stored ids 5,
	 * -1 and -3 give min(id) = -3, which is returned.
	 */
	public int getLastId() {
		int index = 0;
		String selection = String.format("%s < ?", "id");
		// The aggregate query filters on id < 0 and returns a single min(id) column.
		Cursor cursor = getDatabase().query("Actions", new String[] { "min(id)" }, selection, new String[] { "0" }, null, null, null);
		cursor.moveToLast();
		try {
			// If the cursor has no row, getInt throws CursorIndexOutOfBoundsException, which is
			// swallowed, and 0 is returned.
			int value = cursor.getInt(0);
			if (value <= 0)
				index = value;
		} catch (CursorIndexOutOfBoundsException e) { 

		} finally {
			cursor.close();
		}
		return index;
	}

}
