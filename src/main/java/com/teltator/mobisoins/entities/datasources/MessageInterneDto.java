package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.MessageInterne;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

/**
 * Data access for the MessagesInternes table. Booleans are written through ContentValues as 1/0
 * and read back by comparing with 1.
 */
public class MessageInterneDto extends BaseDao<MessageInterne>
{
	private String[] allColumns = {"id", "user_id", "expediteur", "destinataire", "patient_id",
			"autres_destinataires", "date_emission", "titre", "message", "archive", "lu", "inbox",
			"outbox", "brouillon", "updated"};
	
	public MessageInterneDto(Context context)
	{
		super(context);
	}
	
	public MessageInterneDto(SQLiteDatabase db)
	{
		super(db);
	}

	/**
	 * insertOrThrow lets a SQLException reach the caller. insertList catches it and rolls back its
	 * whole batch.
	 */
	@Override
	public void insert(MessageInterne message)
	{
		this.initializeDTOs();
		ContentValues values = new ContentValues();
		values.put("id", message.getId());
		values.put("user_id", message.getUserId());
		values.put("expediteur", message.getExpediteur());
		values.put("destinataire", message.getDestinataire());
		values.put("patient_id", message.getPatient());
		// Recipients are stored as one comma-joined string, and cursorToEntity splits it back on
		// ",". A recipient containing a comma would therefore come back as two entries.
		values.put("autres_destinataires", StringUtils.join(message.getAutresDestinataires(), ","));
		values.put("date_emission", message.getDateEmission());
		values.put("titre", message.getTitre());
		values.put("message", message.getMessage());
		values.put("archive", message.isArchive());
		values.put("lu", message.isLu());
		values.put("inbox", message.isInbox());
		values.put("outbox", message.isOutbox());
		values.put("brouillon", message.isBrouillon());
		values.put("updated", message.isUpdated());
		this.getDatabase().insertOrThrow("MessagesInternes", null, values);
	}

	@Override
	public void update(MessageInterne message)
	{
		update(message, message.getId());
	}
	
	/**
	 * The id argument selects the row, but the "id" column is also set to message.getId(), which
	 * re-keys the row when the two differ.
	 */
	public void update(MessageInterne message, int id)
	{
		ContentValues values = new ContentValues();
		values.put("id", message.getId());
		values.put("user_id", message.getUserId());
		values.put("expediteur", message.getExpediteur());
		values.put("destinataire", message.getDestinataire());
		values.put("patient_id", message.getPatient());
		values.put("autres_destinataires", StringUtils.join(message.getAutresDestinataires(), ","));
		values.put("date_emission", message.getDateEmission());
		values.put("titre", message.getTitre());
		values.put("message", message.getMessage());
		values.put("archive", message.isArchive());
		values.put("lu", message.isLu());
		values.put("inbox", message.isInbox());
		values.put("outbox", message.isOutbox());
		values.put("brouillon", message.isBrouillon());
		values.put("updated", message.isUpdated());
		this.getDatabase().update("MessagesInternes", values,
                "id = ?", new String[]{String.valueOf(id)});
	}
	
	/**
	 * A null message is ignored.
	 */
	@Override
	public void delete(MessageInterne message)
	{
		if(message != null)
		{
			this.getDatabase().delete("MessagesInternes", "id = ?",
                    new String[]{String.valueOf(message.getId())});
		}
	}
	
	@Override
	public MessageInterne cursorToEntity(Cursor cursor)
	{
		this.initializeDTOs();
		MessageInterne messageInterne = new MessageInterne();
		messageInterne.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		messageInterne.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
		messageInterne.setExpediteur(cursor.getString(cursor.getColumnIndexOrThrow("expediteur")));
		messageInterne.setDestinataire(cursor.getString(cursor.getColumnIndexOrThrow("destinataire")));
		messageInterne.setPatient(cursor.getString(cursor.getColumnIndexOrThrow("patient_id")));
		String     autres   = cursor.getString(cursor.getColumnIndexOrThrow("autres_destinataires"));
		// Copied out of Arrays.asList's fixed-size list, so that a reply can remove a recipient.
		// An empty stored string yields a list holding one empty string.
		List<String> autresDestinataires = new ArrayList<String>(Arrays.asList(autres.split(",")));
		messageInterne.setAutresDestinataires(autresDestinataires);
		messageInterne.setDateEmission(cursor.getString(cursor.getColumnIndexOrThrow("date_emission")));
		messageInterne.setTitre(cursor.getString(cursor.getColumnIndexOrThrow("titre")));
		messageInterne.setMessage(cursor.getString(cursor.getColumnIndexOrThrow("message")));
		// Any stored value other than 1, including NULL, reads as false.
		messageInterne.setArchive(cursor.getInt(cursor.getColumnIndexOrThrow("archive")) == 1);
		messageInterne.setLu(cursor.getInt(cursor.getColumnIndexOrThrow("lu")) == 1);
		messageInterne.setInbox(cursor.getInt(cursor.getColumnIndexOrThrow("inbox")) == 1);
		messageInterne.setOutbox(cursor.getInt(cursor.getColumnIndexOrThrow("outbox")) == 1);
		messageInterne.setBrouillon(cursor.getInt(cursor.getColumnIndexOrThrow("brouillon")) == 1);
		messageInterne.setUpdated(cursor.getInt(cursor.getColumnIndexOrThrow("updated")) == 1);
		return messageInterne;
	}
	
	/**
	 * Returns null when no row matches. The key is compared as text through toString.
	 */
	@Override
	public MessageInterne get(Object pk)
	{
		String id = pk.toString();
		Cursor cursor = this.getDatabase().query("MessagesInternes", allColumns,
                "id = ?", new String[]{id}, null, null, null);
		cursor.moveToFirst();
		MessageInterne entity = null;
		while(!cursor.isAfterLast())
		{
			entity = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return entity;
	}
	
	@Override
	public SoapEntityList<MessageInterne> getList()
	{
		SoapEntityList<MessageInterne> entities = new SoapEntityList<MessageInterne>(MessageInterne.class);
		Cursor cursor = this.getDatabase().query("MessagesInternes", allColumns, null, null, null, null, null);
		MessageInterne entity;
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			entity = cursorToEntity(cursor);
			entities.add(entity);
			cursor.moveToNext();
		}
		cursor.close();
		return entities;
	}
	
	/**
	 * This returns every message whose user_id equals value, whatever its flags.
	 */
	public SoapEntityList<MessageInterne> getList(String value)
	{
		SoapEntityList<MessageInterne> entities = new SoapEntityList<MessageInterne>(MessageInterne.class);
		MessageInterne entity;
		String whereClause = String.format("%s = ?", "user_id");
		Cursor cursor = this.getDatabase().query("MessagesInternes", allColumns, whereClause,
                new String[]{value}, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			entity = cursorToEntity(cursor);
			entities.add(entity);
			cursor.moveToNext();
		}
		cursor.close();
		return entities;
	}
	
	/**
	 * <b>Rechercher les courriers internes d'un utilisateur qui ont été mis à
	 * jour.</b>
	 * 
	 * 
	 * @param value
	 *            Identifiant unique de l'utilisateur.
	 * 
	 * @return Liste des messages portant l'identifiant entré en paramètre et
	 *         dont la marque {@code updated} est égale à {@code 1}.
	 */
	public SoapEntityList<MessageInterne> getUpdatedList(String value)
	{
		SoapEntityList<MessageInterne> entities = new SoapEntityList<MessageInterne>(MessageInterne.class);
		MessageInterne entity;
		String whereClause = String.format("%s = ? and %s = 1", "user_id", "updated");
		Cursor cursor = this.getDatabase().query("MessagesInternes", allColumns, whereClause,
                new String[]{value}, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			entity = cursorToEntity(cursor);
			entities.add(entity);
			cursor.moveToNext();
		}
		cursor.close();
		return entities;
	}
	
	/**
	 * <b>Liste les messages reçus par un utilisateur particulier.</b>
	 * 
	 * <p>
	 * Les messages reçus sont identifiés par la marque {@code inbox}
	 * égale à {@code 1}.
	 * </p>
	 * 
	 * @param userId
	 *            Identifiant unique de l'utilisateur.
	 * @return Liste des messages associées à l'utilisateur identifié par
	 * 		   {@code userId}.
	 */
	public SoapEntityList<MessageInterne> getMessagesRecus(String userId)
	{
		SoapEntityList<MessageInterne> entities = new SoapEntityList<MessageInterne>(MessageInterne.class);
		MessageInterne entity;
		String whereClause = String.format("%s = ? and %s = 1", "user_id", "inbox");
		Cursor cursor = this.getDatabase().query("MessagesInternes", allColumns, whereClause,
                new String[]{userId}, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			entity = cursorToEntity(cursor);
			entities.add(entity);
			cursor.moveToNext();
		}
		cursor.close();
		return entities;
	}
	
	/**
	 * <b>Liste les messages envoyés par un utilisateur particulier.</b>
	 * 
	 * <p>
	 * Les messages envoyés sont identifiés par la marque {@code outbox}
	 * égale à {@code 1}.
	 * </p>
	 * 
	 * @param userId
	 *            Identifiant de l'utilisateur émetteur.
	 * 
	 * @return Liste des messages associées à l'utilisateur identifié par
	 * 		   {@code userId}.
	 */
	public SoapEntityList<MessageInterne> getMessagesEnvoyes(String userId)
	{
		SoapEntityList<MessageInterne> entities = new SoapEntityList<MessageInterne>(MessageInterne.class);
		MessageInterne entity;
		String whereClause = String.format("%s = ? and %s = 1", "user_id", "outbox");
		Cursor cursor = this.getDatabase().query("MessagesInternes", allColumns, whereClause,
                new String[]{userId}, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			entity = cursorToEntity(cursor);
			entities.add(entity);
			cursor.moveToNext();
		}
		cursor.close();
		return entities;
	}
	
	/**
	 * <b>Liste les messages brouillon d'un collaborateur particulier.</b>
	 * <p>
	 * Les messages brouillons sont identifiés par la marque {@code brouillon}
	 * égale à {@code 1}.
	 * </p>
	 * 
	 * @param userId
	 *            Identifiant de l'utilisateur concerné.
	 * 
	 * @return Liste des messages brouillon associés à l'utilisateur identifié
	 * 		   par {@code userId}.
	 */
	public SoapEntityList<MessageInterne> getBrouillons(String userId)
	{
		SoapEntityList<MessageInterne> entities = new SoapEntityList<MessageInterne>(MessageInterne.class);
		MessageInterne entity;
		String whereClause = String.format("%s = ? and %s = 1", "user_id", "brouillon");		
		Cursor cursor = this.getDatabase().query("MessagesInternes", allColumns, whereClause,
                new String[]{userId}, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			entity = cursorToEntity(cursor);
			entities.add(entity);
			cursor.moveToNext();
		}
		cursor.close();
		return entities;	
	}
	
	/**
	 * A null list still opens and commits an empty transaction.
	 */
	@Override
	public void insertList(List<MessageInterne> messages)
	{
		this.getDatabase().beginTransaction();
		try
		{
			if(messages != null)
			{
				for(MessageInterne message : messages)
				{
					if(!exists(message))
					{
						insert(message);
					}
					else
					{
						update(message);
					}
				}
			}
			this.getDatabase().setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			ACRA.getErrorReporter().handleException(e);
		}
		finally
		{
			this.getDatabase().endTransaction();
		}
	}	
	
	/**
	 * The messages are upserted first, then the user's stored messages absent from the list are
	 * deleted. A null user skips deletion. An empty non-null list deletes all of the user's
	 * messages that have a positive id.
	 */
	public void insertList(List<MessageInterne> messages, Utilisateur utilisateur)
	{
		this.getDatabase().beginTransaction();
		try
		{
			if(messages != null)
			{
				for(MessageInterne message : messages)
				{
					if (!exists(message))
					{
						insert(message);
					}
					else
					{
						update(message);
					}
				}
				if (utilisateur != null)
				{
					List<MessageInterne> current_messages = getList(utilisateur.getId());
					if (current_messages != null && current_messages.size() > 0)
					{
						for (MessageInterne message : current_messages)
						{
							// contains relies on MessageInterne.equals. Rows with id 0 or below
							// are never removed here.
							if (!messages.contains(message) && message.getId() > 0)
							{
								delete(message);
							}
						}
					}
				}
			}
			this.getDatabase().setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			ACRA.getErrorReporter().handleException(e);
			throw e;
		}
		finally
		{
			this.getDatabase().endTransaction();
		}		
	}
	
	/**
	 * Returns false when the database is closed.
	 */
	@Override
	public boolean exists(MessageInterne message)
	{
		boolean exists = false;
		if(this.getDatabase().isOpen())
		{
			String sqlFormat = String.format("SELECT 1 FROM %s WHERE %s = ?", "MessagesInternes", "id");
			Cursor cursor = this.getDatabase().rawQuery(sqlFormat, new String[]{String.valueOf(message.getId())});
			if (cursor.getCount() > 0)
			{
				exists = true;
			}
			cursor.close();
		}
		return exists;
	}
	
	/**
	 * <b>Supprimer tous les messages internes dans la base de données.</b> Cette
	 * méthode supprime même les brouillons de messages internes.
	 * 
	 * @see {@link #clear(Utilisateur)}
	 */
	@Override
	public void clear()
	{
		this.getDatabase().delete("MessagesInternes", null, null);
	}
	
	/**
	 * <b>Supprimer tous les messages internes associés à un collaborateur.</b>
	 * 
	 * <p>
	 * Cette méthode supprimera tous les messages, y compris la copie du message
	 * en cours de rédaction.
	 * </p>
	 * 
	 * @param user
	 *            Collaborateur dont les messages internes sont à supprimer de
	 *            la base de données.
	 */
	public void clear(Utilisateur user)
	{
		// Brouillons are deleted as well, since only user_id is filtered.
		String whereClause = String.format("%s = ?", "user_id");
		this.getDatabase().delete("MessagesInternes", whereClause, new String[]{user.getId()});
	}
	
	/**
	 * <b>Supprimer tous les courriers internes dans la base de données, à
	 * l'exception des brouillons de messages internes.</b> <br/>
	 * Cette méthode est une variante de la méthode {@link #clear(Utilisateur)}.
	 * 
	 */
	public void clearAllExceptBrouillon()
	{
		// Rows whose brouillon is NULL are kept too, because NULL = 0 is not true in SQL.
		String whereClause = String.format("%s = 0", "brouillon");
		this.getDatabase().delete("MessagesInternes", whereClause, null);
	}
	
	/**
	 * <b>Renvoyer l'identifiant minimal des brouillons de messages internes
	 * existant dans la base de données.</b>
	 * 
	 * 
	 * @return The last id of {@code MessageInterne} entity in the database.
	 */
	public int getLastCreatedMessageId()
	{
		// This is the smallest id among brouillons, with no clamping. Ids -2 and -5 give -5, and
		// ids 4 and 7 give 4. With no brouillon, min(id) is NULL and reads as 0.
		Cursor cursor;
		int value = 0;
		cursor = this.getDatabase().query("MessagesInternes", new String[] {"min(id)"},
                "brouillon = 1", null, null, null, null);
		cursor.moveToFirst();
		try
		{
			value = cursor.getInt(0);
		}
		catch (SQLException e)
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
