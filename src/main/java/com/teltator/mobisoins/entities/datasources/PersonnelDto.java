/*
 * Persists Personnel records in the Personnels table, with their affectations kept through
 * AffectationDto and their staff type read by id through TypePersonnelDto. Writes go through
 * toValues: insert and update write the row and then pass the affectation list on, all in one
 * transaction, and insertList wraps an upsert per item in an outer transaction. Reads build each
 * entity with cursorToEntity, which runs extra queries for the type and the affectations of each
 * row. The child DAOs are rebuilt by initializeDTOs before every insert, update, delete and row
 * read.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Personnel;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

/**
 * Data access for the "Personnels" table. The affectations of each personnel are kept in
 * "Affectations" through AffectationDto, and the staff type is read from "TypesPersonnel" through
 * TypePersonnelDto. UtilisateurDto extends this DAO and joins "Users" on id.
 */
public class PersonnelDto extends BaseDao<Personnel> {

    private String[] allColumns = {
            "id",
            "nom",
            "prenom",
            "tel_pro",
            "email",
            "email_interne",
            "contact",
            "type_personnel_id"
    };

    /**
     * Set by initializeDTOs, which every method that uses these two fields calls first.
     */
    private AffectationDto affectationDto;
    private TypePersonnelDto typePersonnelDto;

    public PersonnelDto(Context context) {
        super(context);
    }

    public PersonnelDto(SQLiteDatabase db) {
        super(db);
    }

    /**
     * The child DAOs share this DAO's database, so their writes join its transactions.
     */
    @Override
    public void initializeDTOs() {
        affectationDto = new AffectationDto(getDatabase());
        typePersonnelDto = new TypePersonnelDto(getDatabase());
    }

    private ContentValues toValues(Personnel item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("nom", item.getNom());
        values.put("prenom", item.getPrenom());
        values.put("tel_pro", item.getTelPro());
        values.put("email", item.getEmail());
        values.put("email_interne", item.getEmailInterne());
        // The boolean is stored as 1 or 0; getListContact selects on "1" and cursorToEntity reads
        // back true only for 1.
        values.put("contact", item.isContact());
        // With no type set the column is NULL, and cursorToEntity then skips the type lookup.
        values.put("type_personnel_id", item.getTypePersonnel() != null ? item.getTypePersonnel().getId() : null);
        return values;
    }

    /**
     * Writes the Personnels row, then replaces the personnel's affectations, in one transaction.
     */
    @Override
    public void insert(Personnel item) {
        // Rebuilds the child DAOs on the current database so affectationDto exists before the
        // affectation write below.
        initializeDTOs();
        getDatabase().beginTransaction();
        try {
            if (getDatabase().insertOrThrow("Personnels", null, toValues(item)) != -1) {
                // The affectation write runs inside this transaction, so an SQLException from it
                // also undoes the Personnels row.
                affectationDto.insertList(item.getId(), item.getAffectations());
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
            // Rethrown after reporting: endTransaction runs without success, and when called from
            // insertList the outer transaction then rolls back as a whole.
            throw ex;
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void update(Personnel item) {
        initializeDTOs();
        getDatabase().beginTransaction();
        try {
            // The id is a String bound as is; affectations are rewritten only when a row was
            // matched, so an unknown id changes nothing.
            if (getDatabase().update("Personnels", toValues(item), "id = ?", new String[]{item.getId()}) > 0) {
                affectationDto.insertList(item.getId(), item.getAffectations());
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
            throw ex;
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void delete(Personnel item) {
        initializeDTOs();
        getDatabase().beginTransaction();
        try {
            // Affectations are removed before the Personnels row, both in the same transaction.
            affectationDto.clear(item.getId());
            getDatabase().delete("Personnels", "id = ?", new String[]{item.getId()});
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            // The error is reported but not rethrown, so the caller sees no failure while the
            // rollback keeps both the row and its affectations.
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Upsert by id. Stored personnels absent from the list are kept, since the logged-in users
     * are joined to their Personnels row.
     */
    @Override
    public void insertList(List<Personnel> list) {
        getDatabase().beginTransaction();
        try {
            for (Personnel item : list) {
                // One exists query per item decides the path; insert and update each nest their
                // own transaction in this one. Example: stored A and new B in the list gives A
                // updated, B inserted, and a stored C absent from the list kept.
                if (!exists(item))
                    insert(item);
                else
                    update(item);
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
            throw ex;
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(Personnel item) {
        boolean result = false;
        if (getDatabase().isOpen()) {
            // When the database is closed, this returns false, which sends insertList to insert.
            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM Personnels WHERE id = ?", new String[]{item.getId()});
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Reads the Personnels columns of the current row; the cursor may also hold other columns,
     * as with the Users join in UtilisateurDto.
     */
    @Override
    public Personnel cursorToEntity(Cursor cursor) {
        // typePersonnelDto and affectationDto are both used for each row read, so they are rebuilt
        // first.
        initializeDTOs();
        Personnel personnel = new Personnel();
        personnel.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
        personnel.setNom(cursor.getString(cursor.getColumnIndexOrThrow("nom")));
        personnel.setPrenom(cursor.getString(cursor.getColumnIndexOrThrow("prenom")));
        personnel.setTelPro(cursor.getString(cursor.getColumnIndexOrThrow("tel_pro")));
        personnel.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
        personnel.setEmailInterne(cursor.getString(cursor.getColumnIndexOrThrow("email_interne")));
        personnel.setContact(cursor.getInt(cursor.getColumnIndexOrThrow("contact")) == 1);

        int columnIndex = cursor.getColumnIndexOrThrow("type_personnel_id");
        // The type lookup runs only when the column is not NULL; its int value is passed to
        // typePersonnelDto.get.
        if (!cursor.isNull(columnIndex)) {
            personnel.setTypePersonnel(typePersonnelDto.get(cursor.getInt(columnIndex)));
        }
        // One more query per row, keyed on the personnel's String id.
        personnel.setAffectations(affectationDto.getList(personnel.getId()));

        return personnel;
    }

    @Override
    public Personnel get(Object id) {
        Personnel personnel = null;
        Cursor cursor = getDatabase().query("Personnels", allColumns, "id = ?", new String[]{String.valueOf(id)}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The last row read is kept; no matching row leaves the result null.
            personnel = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return personnel;
    }

    private SoapEntityList<Personnel> getList(String selection, String[] selectionArgs) {
        SoapEntityList<Personnel> personnels = new SoapEntityList<>(Personnel.class);
        // Shared by the public list methods; a null selection returns every row, sorted by nom and
        // then prenom.
        Cursor cursor = getDatabase().query("Personnels", allColumns, selection, selectionArgs, null, null, "nom, prenom");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            personnels.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return personnels;
    }

    @Override
    public SoapEntityList<Personnel> getList() {
        return getList(null, null);
    }

    /**
     * @return the personnels marked as contacts
     */
    public List<Personnel> getListContact() {
        // Matches rows written with contact true, stored as 1 by toValues.
        return getList("contact = ?", new String[]{"1"});
    }

    /**
     * @return the personnels that have an internal messaging address
     */
    public List<Personnel> getEmailContacts() {
        // A NULL or empty email_interne excludes the personnel.
        return getList("email_interne IS NOT NULL AND email_interne <> ?", new String[]{""});
    }

    @Override
    public void clear() {
        // Deletes every Personnels row in one statement, with no transaction of its own and no
        // call to affectationDto.
        getDatabase().delete("Personnels", null, null);
    }
}
