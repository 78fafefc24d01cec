package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Commande;
import com.teltator.mobisoins.entities.ItemCommande;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

/**
 * Data access for the ItemsDeCommande table. Each ItemCommande field maps to the column of the
 * same name, and rows are matched on the "id" column.
 */
public class ItemCommandeDto extends BaseDao<ItemCommande>
{
	/**
	 * cursorToEntity reads columns by name, so every column it reads must appear in this list or
	 * the query cursor will lack it.
	 */
	private String[] allColumns = {"id", "commande_id", "consommable_id", "quantite", "libelle", "commentaire",
			"conditionnement_id", "statut"};
	
	public ItemCommandeDto(Context context)
	{
		super(context);
	}
	
	public ItemCommandeDto(SQLiteDatabase database)
	{
		super(database);
	}

	/**
	 * The caller supplies the id, so it must already be unique. A SQLException is reported to ACRA
	 * and not rethrown, so the caller is never told the row is missing.
	 */
	@Override
	public void insert(ItemCommande entity)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put("id", entity.getId());
			values.put("commande_id", entity.getCommandeId());
			values.put("consommable_id", entity.getConsommableId());
			values.put("quantite", entity.getQuantite());
			values.put("libelle", entity.getLibelle());
			values.put("commentaire", entity.getCommentaire());
			values.put("conditionnement_id", entity.getConditionnementId());
			values.put("statut", entity.getStatut());
			getDatabase().insert("ItemsDeCommande", null, values);
		}
		catch(SQLException e)
		{
			new StringBuilder("ItemCommandeDto : Erreur lors de l'insertion de l'item de commande #").append(entity.getId());
			ACRA.getErrorReporter().handleException(e);
		}		
	}

	@Override
	public void update(ItemCommande entity)
	{
		update(entity, entity.getId());
	}
	
	/**
	 * The id argument selects the row, but the "id" column is also overwritten with item.getId().
	 * Passing id 7 for an item whose id is -2 re-keys row 7 to -2.
	 */
	public void update(ItemCommande item, int id)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put("id", item.getId());
			values.put("commande_id", item.getCommandeId());
			values.put("consommable_id", item.getConsommableId());
			values.put("quantite", item.getQuantite());
			values.put("libelle", item.getLibelle());
			values.put("commentaire", item.getCommentaire());
			values.put("conditionnement_id", item.getConditionnementId());
			values.put("statut", item.getStatut());
			getDatabase().update("ItemsDeCommande", values,
                    "id = ?", new String[]{String.valueOf(id)});
		}
		catch (SQLException e)
		{
			ACRA.getErrorReporter().handleException(e);
		}
	}
	
	@Override
	public void delete(ItemCommande entity)
	{
		try
		{
			getDatabase().delete("ItemsDeCommande", "id = ?", new String[]{String.valueOf(entity.getId())});
		}
		catch(SQLException e)
		{
			new StringBuilder("ItemCommandeDto : Erreur lors de la suppression de l'item de commande #").append(entity.getId());
			ACRA.getErrorReporter().handleException(e);
		}
	}
	
	/**
	 * <b>Supprimer une liste d'items de commande.</b>
	 * 
	 * @param items
	 *            Liste des items à supprimer.
	 */
	
	public void delete(List<ItemCommande> items)
	{
		// All deletes commit together. Each delete(item) reports its own SQLException, so one
		// failing row does not stop the loop.
		getDatabase().beginTransaction();
		try
		{
			for(ItemCommande item : items)
			{
				delete(item);
			}
			getDatabase().setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			ACRA.getErrorReporter().handleException(e);
		}
		finally
		{
			getDatabase().endTransaction();
		}		
	}
	
	/**
	 * Suppression d'un groupe d'items de commande dont la commande correspond à
	 * une commande entrée en paramètre.
	 * 
	 * @param commande
	 *            Commande dont aucun item ne doit demeurer dans la base de
	 *            données à la fin du traitement.
	 */
	
	public void deleteAll(Commande commande)
	{
		// This removes the rows whose ids appear in commande.getItems(). It does not query by
		// commande_id, so the result depends on that list being complete.
		getDatabase().beginTransaction();
		try
		{
			delete(commande.getItems());
			getDatabase().setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			new StringBuilder("ItemCommandeDto : Erreur lors de la suppression des items de la commande #").append(commande.getId());
			ACRA.getErrorReporter().handleException(e);
		}
		finally
		{
			getDatabase().endTransaction();
		}
	}
	
	/**
	 * This reads the row the cursor is on; the caller positions it. getColumnIndexOrThrow throws
	 * IllegalArgumentException if a column is absent from the cursor.
	 */
	@Override
	public ItemCommande cursorToEntity(Cursor cursor)
	{
		ItemCommande item = new ItemCommande();
		item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		item.setCommandeId(cursor.getInt(cursor.getColumnIndexOrThrow("commande_id")));
		item.setConsommableId(cursor.getInt(cursor.getColumnIndexOrThrow("consommable_id")));
		item.setQuantite(cursor.getInt(cursor.getColumnIndexOrThrow("quantite")));
		item.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
		item.setCommentaire(cursor.getString(cursor.getColumnIndexOrThrow("commentaire")));
		item.setConditionnementId(cursor.getInt(cursor.getColumnIndexOrThrow("conditionnement_id")));
		item.setStatut(cursor.getString(cursor.getColumnIndexOrThrow("statut")));		
		return item;
	}
	
	/**
	 * Returns null when no row matches. The key is compared as text through toString, so the
	 * Integer 5 becomes "5".
	 */
	@Override
	public ItemCommande get(Object pk)
	{
		ItemCommande item;
		String id = pk.toString();
		
		item = null;
		Cursor cursor = getDatabase().query("ItemsDeCommande", allColumns, "id = ?",
                new String[]{id}, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			item = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return item;
	}
	
	@Override
	public SoapEntityList<ItemCommande> getList()
	{
		SoapEntityList<ItemCommande> items = new SoapEntityList<ItemCommande>(ItemCommande.class);
		ItemCommande item;
		Cursor cursor = getDatabase().query("ItemsDeCommande", allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			item = cursorToEntity(cursor);
			items.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		return items;
	}
	
	/**
	 * Retourne la liste d'items de commande associés à une commande identifiée
	 * par son id.
	 * 
	 * @param value
	 *            Id de la commande.
	 * @return Liste d'items de commande donc la commande a pour identifiant la
	 *         valeur {@code value} dans le champ {@code commande_id} de la table
	 *         ItemsDeCommande.
	 */
	public SoapEntityList<ItemCommande> getByCommandeId(int value)
	{
		SoapEntityList<ItemCommande> items = new SoapEntityList<ItemCommande>(ItemCommande.class);
		ItemCommande item;
		Cursor cursor = getDatabase().query("ItemsDeCommande", allColumns, "commande_id = ?",
                new String[]{String.valueOf(value)}, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			item = cursorToEntity(cursor);
			items.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		return items;
	}
	
	@Override
	public void insertList(List<ItemCommande> items)
	{
		// A null or empty list returns before any transaction is opened.
		if(items != null && items.size() > 0)
		{
			getDatabase().beginTransaction();
			try
			{
				for(ItemCommande item : items)
				{
					if(!exists(item))
					{
						insert(item);
					}
					else
					{
						update(item);
					}
				}
				getDatabase().setTransactionSuccessful();
			}
			catch(Exception e)
			{
				ACRA.getErrorReporter().handleException(e);
			}
			finally
			{
				getDatabase().endTransaction();
			}
		}
	}

	/**
	 * <b>Mise à jour d'une liste d'items de commande.</b>
	 * <p>
	 * La mise à jour d'une liste d'items de commande se base sur l'opération
	 * {@link #update(ItemCommande, int)}
	 * </p>
	 * 
	 * Procédure :
	 * <ol>
	 * <li>Création des items inexistants<br/>
	 * ou mise à jour des données des items existants ;</li>
	 * <li>Suppression des items n'appartenant plus à une commande, mais encore dans la
	 * base de données.</li>
	 * </ol>
	 * 
	 * @param items
	 *            Liste des items de commande à prendre en compte.
	 * @param commandeId
	 *            Association hiérarchique par l'intermédiaire de l'item de
	 *            commande de champ {commande_id}.
	 */
	public void updateList(List<ItemCommande> items, int commandeId)
	{
		// An empty or null list returns at once, so existing rows of the order are never pruned in
		// that case.
		if(items != null && items.size() > 0)
		{
			getDatabase().beginTransaction();
			try
			{
				for(ItemCommande item : items)
				{
					if(!exists(item))
					{
						insert(item);
					}
					else
					{
						update(item);
					}
				}
				// Pruning runs after the upserts so that the rows just written are read back too.
				// They are kept because they are in items.
				SoapEntityList<ItemCommande> existing = getByCommandeId(commandeId);
				for(ItemCommande item : existing)
				{
					// contains relies on ItemCommande.equals, and a row survives only if an equal
					// element is in items.
					if(!items.contains(item))
					{
						delete(item);
					}
				}
				getDatabase().setTransactionSuccessful();
			}
			catch (SQLException e)
			{
				ACRA.getErrorReporter().handleException(e);
			}
			finally
			{
				getDatabase().endTransaction();
			}
		}
	}
	
	/**
	 * <b>Mise à jour d'une liste d'items de commande pour une commande modifiée.</b>
	 * 
	 * <p>
	 * Cette méthode permet de mettre à jour, en une seule opération, une liste
	 * d'items de commande associés à une commande donnée.
	 * </p>
	 * 
	 * @param commande
	 *            La commande à prendre en compte.
	 * @see {@link #updateList(List, int)}
	 * 
	 */
	public void updateList(Commande commande)
	{
		updateList(commande.getItems(), commande.getId());
	}
	
	/**
	 * Returns false when the database is closed, so callers will then try an insert.
	 */
	@Override
	public boolean exists(ItemCommande entity)
	{
		String key = String.valueOf(entity.getId());
        boolean exists = false;
		if(getDatabase().isOpen())
		{
			Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM ItemsDeCommande WHERE id = ?", new String[]{key});
			if (cursor.getCount() > 0)
			{
				exists = true;
			}
			cursor.close();
		}
		return exists;
	}
	
	@Override
	public void clear()
	{
		getDatabase().delete("ItemsDeCommande", null, null);
	}
	
	/**
	 * <b>Renvoyer l'identifiant local maximal existant dans la base de
	 * données.</b>
	 * 
	 * Les identifiants locaux des items de commande étant négatifs et
	 * inférieurs à 0, l'identifiant local maximal correspondra au minimum de
	 * l'identifiant de partition calculé.
	 * 
	 * 
	 * @return Entier correspondant à l'identifiant minimum des items en cours
	 * 		   d'utilisation, s'ils existent, 0 sinon.
	 */
	public int getLastId()
	{
		Cursor cursor;
		int value = 0;
		/*
		 * L'identifiant des items de commandes étant partitionné,
		 * la valeur de la partition minimale correspond à la dernière
		 * valeur utilisée.
		 */
		cursor = this.getDatabase().query("ItemsDeCommande", new String[] {"min(id)"},
                String.format("%s < ?", "id"), new String[]{"0"}, null, null, null);
		cursor.moveToLast();
		try
		{
			value = cursor.getInt(0);
			// This keeps the contract of never returning a positive value.
			if (value > 0)
			{
				value = 0;
			}
		}
		catch (CursorIndexOutOfBoundsException e)
		{
			
		}
		finally
		{
			cursor.close();
		}
		return value;
	}

	@Override
	public void initializeDTOs() 
	{
	}
}
