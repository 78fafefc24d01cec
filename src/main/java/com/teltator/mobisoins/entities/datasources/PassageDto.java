/*
 * Stores the passages of plans de soins in the Passages table, each row linked to its plan through
 * PlansDeSoins_id. insertList(PlanDeSoins) deletes that plan's rows and inserts its current
 * passages, and getList(int) reads them back in id order. No method here opens a transaction or
 * catches errors, so atomicity and error handling come from the caller.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltator.mobisoins.entities.Passage;
import com.teltator.mobisoins.entities.PlanDeSoins;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Data access for the "Passages" table, the scheduled visits of a plan de soins. Only used as a
 * child DAO of PlanDeSoinsDto, on its database and inside its transactions.
 */
public class PassageDto extends BaseDao<Passage> {

    /**
     * Projection for getList(int); cursorToEntity reads all eight columns by name and throws
     * IllegalArgumentException if one is missing.
     */
    private String[] allColumns = {
            "id",
            "PlansDeSoins_id",
            "heure",
            "heure_max",
            "moment",
            "creneau_obligatoire",
            "quantite",
            "unite"
    };

    public PassageDto(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void initializeDTOs() {
    }

    @Override
    public void insert(Passage entity) {
        ContentValues values = new ContentValues();
        values.put("id", entity.getId());
        values.put("PlansDeSoins_id", entity.getIdPlanDeSoin());
        values.put("heure", entity.getHeure());
        values.put("heure_max", entity.getHeureMax());
        values.put("moment", entity.getMoment());
        // The boolean is stored as 1 or 0, which cursorToEntity turns back into true only for 1.
        values.put("creneau_obligatoire", entity.isCreneauObligatoire());
        values.put("quantite", entity.getQuantite());
        values.put("unite", entity.getUnite());

        // insertOrThrow throws SQLException when the row is rejected; nothing here catches it, so
        // it reaches the caller.
        getDatabase().insertOrThrow("Passages", null, values);
    }

    /**
     * Replaces the stored passages of the plan with plan.getPassages(), each linked to the plan's
     * id. Errors propagate to PlanDeSoinsDto, whose transaction then rolls back.
     */
    public void insertList(PlanDeSoins plan) {
        // Deleting first makes the call a replacement: a passage no longer in the plan disappears
        // from the table, and a null passage list leaves the plan with no stored passages.
        clear(plan.getId());
        if (plan.getPassages() != null) {
            for (Passage passage : plan.getPassages()) {
                // The link is set on the passage object itself, so after the call the plan's
                // in-memory passages also carry the plan id.
                passage.setIdPlanDeSoin(plan.getId());
                insert(passage);
            }
        }
    }

    @Override
    public void insertList(List<Passage> list) {
        // Appends without clearing; each passage keeps whatever plan id it already holds.
        for (Passage passage : list) {
            insert(passage);
        }
    }

    @Override
    public void update(Passage entity) {
    }

    @Override
    public void delete(Passage entity) {
    }

    @Override
    public boolean exists(Passage entity) {
        return false;
    }

    @Override
    public Passage cursorToEntity(Cursor cursor) {
        Passage passage = new Passage();
        passage.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        passage.setIdPlanDeSoin(cursor.getInt(cursor.getColumnIndexOrThrow("PlansDeSoins_id")));
        passage.setHeure(cursor.getString(cursor.getColumnIndexOrThrow("heure")));
        passage.setHeureMax(cursor.getString(cursor.getColumnIndexOrThrow("heure_max")));
        passage.setMoment(cursor.getString(cursor.getColumnIndexOrThrow("moment")));
        passage.setCreneauObligatoire(cursor.getInt(cursor.getColumnIndexOrThrow("creneau_obligatoire")) == 1);
        passage.setQuantite(cursor.getString(cursor.getColumnIndexOrThrow("quantite")));
        passage.setUnite(cursor.getString(cursor.getColumnIndexOrThrow("unite")));
        return passage;
    }

    @Override
    public Passage get(Object id) {
        return null;
    }

    /**
     * @return the passages of the plan, in id order (an ArrayList, as PlanDeSoins.setPassages takes)
     */
    public ArrayList<Passage> getList(int planId) {
        ArrayList<Passage> passages = new ArrayList<Passage>();
        // Only rows of the given plan, ordered by id; a plan with no passages gives an empty list,
        // never null.
        Cursor cursor = getDatabase().query("Passages", allColumns, "PlansDeSoins_id = ?",
                new String[]{String.valueOf(planId)}, null, null, "id");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            passages.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return passages;
    }

    @Override
    public SoapEntityList<Passage> getList() {
        return null;
    }

    public void clear(int planId) {
        // Removes only the rows of that plan; passages of other plans stay.
        getDatabase().delete("Passages", "PlansDeSoins_id = ?", new String[]{String.valueOf(planId)});
    }

    @Override
    public void clear() {
        // Removes the passages of every plan in one statement.
        getDatabase().delete("Passages", null, null);
    }
}
