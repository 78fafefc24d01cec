/*
 * Maps Rubrique entities to the Rubriques table, with each rubrique's possible answers stored
 * through a ReponsePossibleDto (ssrDto) that shares this DAO's database. initializeDTOs rebuilds
 * that helper at the start of insert, update and cursorToEntity, so it exists before each use.
 * Each read of a row runs a further query for its answers. Writes run in transactions and upsert
 * by id, and updateList syncs the stored rubriques of one TypeEvaluation with its in-memory list.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Rubrique;
import com.teltator.mobisoins.entities.TypeEvaluation;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class RubriqueDto extends BaseDao<Rubrique>
{

	private String[] allColumns = { "id", "libelle", "typeEvaluationId", "parent_id", "ordre", "details" };

	/**
	 * Null until initializeDTOs is first called; each call replaces it with a new instance on the
	 * current database.
	 */
	private ReponsePossibleDto ssrDto;

    public RubriqueDto(Context context)
    {
        super(context);
    }

    public RubriqueDto(SQLiteDatabase database)
    {
        super(database);
    }
    
	@Override
	public void initializeDTOs()
	{
		ssrDto = new ReponsePossibleDto(getDatabase());
	}
	
	@Override
	public void insert(Rubrique rubrique)
	{
		// Creates ssrDto before it is used below.
		initializeDTOs();
		//Début d'une transaction
		getDatabase().beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			values.put("id", rubrique.getId());
			values.put("libelle", rubrique.getLibelle());
			values.put("typeEvaluationId", rubrique.getTypeEvaluationId());
			values.put("parent_id", rubrique.getIdParent());
			values.put("ordre", rubrique.getOrdre());
			values.put("details", rubrique.getDetails());
			
			// insertOrThrow throws on failure, so the answers are only written after the row is
			// in, and only if the list is non-empty.
			if(getDatabase().insertOrThrow("Rubriques", null, values) != -1)
				if(rubrique.getReponsesPossibles() != null && rubrique.getReponsesPossibles().size() > 0)
					ssrDto.insertList(rubrique.getReponsesPossibles());
			// When called from insertList or updateList, this transaction is nested inside the
			// caller's.
			getDatabase().setTransactionSuccessful();
		}
		catch(SQLException e)
        {
			new StringBuilder().append("RubriqueDto : Erreur lors de l'insertion de la sousrubrique ").append(rubrique.getId());
			ACRA.getErrorReporter().handleException(e);
        }
		finally 
        {
            // Fin de la transaction
        	getDatabase().endTransaction();
        }
	}
	
	@Override
	public void update(Rubrique rubrique)
	{
		initializeDTOs();
		//Début d'une transaction
		getDatabase().beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			values.put("id", rubrique.getId());
			values.put("libelle", rubrique.getLibelle());
			values.put("typeEvaluationId", rubrique.getTypeEvaluationId());
			values.put("parent_id", rubrique.getIdParent());
			values.put("ordre", rubrique.getOrdre());
			values.put("details", rubrique.getDetails());
			
			// Answers are updated only when a row with this id existed (row count not 0);
			// ssrDto.updateList is passed the whole rubrique.
			if(getDatabase().update("Rubriques", values, "id= ?", new String[] { rubrique.getId() }) != 0)
			{
				if(rubrique.getReponsesPossibles() != null && rubrique.getReponsesPossibles().size() > 0)
					ssrDto.updateList(rubrique);
			}
			getDatabase().setTransactionSuccessful();
		}
		catch(SQLException e)
        {
			new StringBuilder().append("RubriqueDto : Erreur lors de la mise à jour deu type evaluation #").append(rubrique.getId());
			ACRA.getErrorReporter().handleException(e);
		}
        finally 
        {
            // Fin de la transaction
        	getDatabase().endTransaction();
        }
	}
	
	public SoapEntityList<Rubrique> getRubriquesByTypeEvaluation(Object typeEvaluationId)
	{
		String transformedId = String.valueOf(typeEvaluationId);
		SoapEntityList<Rubrique> retour = new SoapEntityList<>(Rubrique.class);
		// Same filter as getList(String), but ordered by id rather than by ordre.
		Cursor cursor = getDatabase().query("Rubriques", allColumns, "typeEvaluationId = ?", new String[] { transformedId }, null, null, "id");
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			retour.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return retour;
	}
	
	public void delete(List<Rubrique> rubriques)
	{
		// A null or empty list returns before any transaction is opened.
		if(rubriques == null || (rubriques != null && rubriques.size() <= 0)) 
			return; 
		
		//Début d'une transaction
		getDatabase().beginTransaction();
		try
		{
			for (Rubrique r : rubriques)
	        {
				// Each per-item delete runs inside this single transaction.
				delete(r);
	        }
			getDatabase().setTransactionSuccessful();
		}
		catch(SQLException e)
        {
			ACRA.getErrorReporter().handleException(e);
		}
        finally 
        {
            // Fin de la transaction
        	getDatabase().endTransaction();
        }
	}

	@Override
	public void delete(Rubrique entity)
	{

    }
	
	@Override
	public Rubrique cursorToEntity(Cursor cursor)
	{
		initializeDTOs();
		Rubrique rubrique = new Rubrique();
		rubrique.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
		rubrique.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
		rubrique.setTypeEvaluationId(cursor.getString(cursor.getColumnIndexOrThrow("typeEvaluationId")));
		rubrique.setIdParent(cursor.getString(cursor.getColumnIndexOrThrow("parent_id")));
		rubrique.setReponsesPossibles(ssrDto.getList(rubrique.getId()));
		rubrique.setOrdre(cursor.getInt(cursor.getColumnIndexOrThrow("ordre")));
		rubrique.setDetails(cursor.getString(cursor.getColumnIndexOrThrow("details")));
		return rubrique;
	}
	
	@Override
	public Rubrique get(Object id)
	{
		// Keeps the last matching row; null when none matches.
		Rubrique ret = null;
		String transformedId = String.valueOf(id);
		Cursor cursor = getDatabase().query("Rubriques", allColumns, "id = ?", new String[] { transformedId }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			ret = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}

	@Override
	public SoapEntityList<Rubrique> getList()
	{
		SoapEntityList<Rubrique> retour = new SoapEntityList<>(Rubrique.class);
		// Sorted alphabetically by libelle.
		Cursor cursor = getDatabase().query("Rubriques", allColumns, null, null, null, null, "libelle");
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			retour.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return retour;
	}
	
	/**
	 * Mise à jour des rubriques concernant un type d'évaluation. Les rubriques de ce type d'évaluation sont mise à jour..
	 * @param te le type d'évaluation dont les rubriques sont enregistrées
	 */
	public void updateList(TypeEvaluation te) {
		
		// An empty or null list returns early, so stored rubriques of that type are left
		// untouched.
		List<Rubrique> rubriques = te.getRubriques();
		if(rubriques == null || (rubriques != null && rubriques.size() <= 0)) 
			return; 

		getDatabase().beginTransaction();
		try
		{
			//On se base sur la liste du type d'évaluation
			for (Rubrique r : rubriques)
	        {
	        	if(!exists(r))
	        		insert(r);
	        	else 
	        		update(r);
	        }
			// Re-read after the upserts so new rows are included; List.contains compares entries
			// with Rubrique.equals.
			for(Rubrique r2 : getList(te.getId()))
			{
				//On supprime les rubriques absentes de cette liste
				if(!rubriques.contains(r2))
					delete(r2);
			}				
			getDatabase().setTransactionSuccessful();
		}
		catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		}
		finally 
        {
            // Fin de la transaction
        	getDatabase().endTransaction();
        }
	}
	
	/**
	 * Retourne la liste des rubriques associées au type d'évaluation 'typeEvaluationId', triées par ordre
	 * @param typeEvaluationId permet d'identifier le type d'évaluatio
	 * @return La liste des rubriques associées au type d'évaluation 'typeEvaluationId'
	 */
	public SoapEntityList<Rubrique> getList(String typeEvaluationId) {
		
		SoapEntityList<Rubrique> retour = new SoapEntityList<>(Rubrique.class);
		// Sorted by the ordre column, e.g. rows with ordre 3, 1, 2 come back as 1, 2, 3.
		Cursor cursor = getDatabase().query("Rubriques", allColumns, "typeEvaluationId = ?", new String[] { typeEvaluationId }, null, null, "ordre");
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			retour.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return retour;
	}
	
	@Override
	public void insertList(List<Rubrique> entityList)
	{
		//Début d'une transaction
		getDatabase().beginTransaction();
		try
		{
	        for (Rubrique entity : entityList)
	        {
	        	// Each insert or update opens its own nested transaction inside this one.
	        	if(!exists(entity))
	        		insert(entity);
	        	else 
	        		update(entity);
	        }
	        getDatabase().setTransactionSuccessful();
		} 
		catch(SQLException e)
        {
			new StringBuilder().append("RubriqueDto : Erreur lors de l'insertion de la liste des rubriques  ").append(e.getMessage());
			ACRA.getErrorReporter().handleException(e);
		}
        finally 
        {
            // Fin de la transaction
        	getDatabase().endTransaction();
        }
	}
	
	@Override
	public boolean exists(Rubrique entity)
	{
		boolean ret = false;
		// A closed database yields false, which makes callers insert.
		if(getDatabase().isOpen())
		{
			Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM Rubriques WHERE id = ?", new String[] { entity.getId() });
			if(cursor.getCount() > 0)
				ret = true;
			cursor.close();
		}
		return ret;
	}
	
	@Override
	public void clear()
	{
		//Début d'une transaction
		getDatabase().beginTransaction();
		try
		{
			// Deletes every rubrique row; the ReponsePossibleDto rows are not touched here.
			getDatabase().delete("Rubriques", null, null);
			getDatabase().setTransactionSuccessful();
		}
		catch(SQLException e)
        {
			ACRA.getErrorReporter().handleException(e);
		}
        finally 
        {
            // Fin de la transaction
        	getDatabase().endTransaction();
        }
	}
}
