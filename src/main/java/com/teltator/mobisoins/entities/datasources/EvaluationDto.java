/*
 * Stores evaluation records in the Evaluations table and rebuilds them from rows. Each
 * evaluation's answers and type are loaded through two helper DAOs that initializeDTOs creates on
 * the same database. Each write opens its own transaction. When called from insertList,
 * delete(List) or another open transaction, that transaction nests inside the outer one, and the
 * outer one decides what is committed. insertList syncs per patient: it first wipes the listed
 * patients' stored evaluations and answers, then writes the given ones. Rows with negative ids
 * form a range that getListToSend and getLastId work on.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Evaluation;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class EvaluationDto extends BaseDao<Evaluation> {

    /**
     * Null until initializeDTOs runs. insert, update, delete and cursorToEntity call it first, so
     * each of them works with fresh instances bound to the current database.
     */
    private TypeEvaluationDto teDto;
    private ReponseReelleDto rrDto;

    /**
     * Projection shared by get, getLastIKOfPatient, getList, getListToSend and
     * getEvaluationsByPatientId. cursorToEntity reads columns by name, so every column it reads
     * must be listed here or getColumnIndexOrThrow fails.
     */
    private String[] allColumns = {
            "id", "date_evaluation", "id_type_evaluation", "Malades_id", "Services_id",
            "score", "context", "date_reevaluation", "personnel", "personnel_libelle",
            "detail", "karnofsky_id"
    };

    public EvaluationDto(Context context){
        super(context);
    }

    public EvaluationDto(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public boolean exists(Evaluation object) {
        boolean exists = false;
        Cursor cursor;
        String sql = "SELECT 1 FROM Evaluations WHERE id = ?";
        String id = String.valueOf(object.getId());
        // Returns false without querying when the database is closed, so insertOrUpdate then goes
        // down the insert path.
        if(getDatabase().isOpen()){
            cursor = getDatabase().rawQuery(sql, new String[] { id });
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }

    public void insertOrUpdate(Evaluation obj){
        if(obj == null){
            return;
        }
        if(exists(obj)){
            update(obj);
        } else {
            insert(obj);
        }
    }

    /**
     * The delete and the insert each commit in their own transaction. obj is inserted even when
     * objToDelete was not stored, and the two may carry different ids.
     */
    public void replace(Evaluation obj, Evaluation objToDelete){
        if(exists(objToDelete)){
            delete(objToDelete);
        }
        insert(obj);
    }

    @Override
    public void insert(Evaluation object) {
        initializeDTOs();
        long result = -1;
        getDatabase().beginTransaction();
        try {
            ContentValues row = new ContentValues();
            row.put("id", object.getId());
            row.put("id_type_evaluation", object.getTypeEvaluationId());
            row.put("Malades_id", object.getMaladeId());
            row.put("Services_id", object.getServiceId());
            row.put("date_evaluation", object.getDate());
            row.put("score", object.getScore());
            row.put("context", object.getContexte());
            row.put("date_reevaluation", object.getDateReevaluation());
            row.put("personnel", object.getPersonnel());
            row.put("personnel_libelle", object.getPersonnelLibelle());
            // The boolean is stored as 1 or 0, which cursorToEntity compares against 1.
            row.put("detail", object.isDetail());
            row.put("karnofsky_id", object.getIdIndiceKarnofsky());
            result = getDatabase().insert("Evaluations", null, row);
            // db.insert signals failure by returning -1 rather than throwing, so answers are
            // written only when the evaluation row went in and has at least one answer.
            if (result != -1 && object.getReponsesReelles() != null
                    && object.getReponsesReelles().size() > 0) {
                rrDto.insertList(object);
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            new StringBuilder("evaluationTDO : Erreur lors l'insertion de l'évaluation").append(object.getId());
            ACRA.getErrorReporter().handleException(e);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void update(Evaluation object) {
        this.update(object, object.getId());
    }

    /**
     * id selects the row to overwrite, while the id column is set from object.getId(), so the two
     * may differ: update(obj, -4) with obj.getId() 17 rewrites row -4 and renumbers it 17. When no
     * row matches, result is 0 and no answers are written.
     */
    public void update(Evaluation object, int id){
        initializeDTOs();
        getDatabase().beginTransaction();
        try {
            ContentValues row = new ContentValues();
            row.put("id", object.getId());
            row.put("id_type_evaluation", object.getTypeEvaluationId());
            row.put("Malades_id", object.getMaladeId());
            row.put("Services_id", object.getServiceId());
            row.put("date_evaluation", object.getDate());
            row.put("score", object.getScore());
            row.put("context", object.getContexte());
            row.put("date_reevaluation", object.getDateReevaluation());
            row.put("personnel", object.getPersonnel());
            row.put("personnel_libelle", object.getPersonnelLibelle());
            row.put("detail", object.isDetail());
            row.put("karnofsky_id", object.getIdIndiceKarnofsky());
            long result = getDatabase().update("Evaluations", row, "id = ?", new String[]{String.valueOf(id)});
            if (result > 0 && object.getReponsesReelles() != null
                    && object.getReponsesReelles().size() > 0) {
                rrDto.insertList(object);
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }

    }

    /**
     * Same path as insertList, so any stored evaluation of a listed patient that is missing from
     * objects is deleted too.
     */
    public void updateList(List<Evaluation> objects){
        insertList(objects);
    }

    @Override
    public void delete(Evaluation object) {
        initializeDTOs();
        getDatabase().beginTransaction();
        try {
            // Answers go before their evaluation row, inside the same transaction, so a failure
            // rolls both back. Exceptions of any type are reported rather than thrown.
            rrDto.deleteAll(object);
            getDatabase().delete("Evaluations", "id = ? ", new String[]{String.valueOf(object.getId())});
            getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            new StringBuilder("EvaluationDto : Erreur lors de la suppression de l'évaluation #").append(object.getId());
            ACRA.getErrorReporter().handleException(e);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Each delete opens a transaction nested in this one, so the list is committed at the end or
     * not at all. data must not be null.
     */
    public void delete(List<Evaluation> data){
        getDatabase().beginTransaction();
        try{
            for (Evaluation eval : data){
                delete(eval);
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex){
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * No outer transaction here, so each evaluation commits as soon as it is deleted. A null
     * patient or an empty list does nothing.
     */
    public void deleteAll(Patient patient){
        if (patient == null || patient.getEvaluations() == null
                || patient.getEvaluations().size() <= 0) {
            return;
        }
        for(Evaluation evaluation : patient.getEvaluations()){
            delete(evaluation);
        }
    }

    @Override
    public Evaluation cursorToEntity(Cursor cursor) {
        initializeDTOs();
        Evaluation object = new Evaluation();
        object.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        object.setTypeEvaluationId(cursor.getString(cursor.getColumnIndexOrThrow("id_type_evaluation")));
        object.setPersonnelLibelle(cursor.getString(cursor.getColumnIndexOrThrow("personnel_libelle")));
        object.setMaladeId(cursor.getString(cursor.getColumnIndexOrThrow("Malades_id")));
        object.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow("Services_id")));
        object.setContexte(cursor.getString(cursor.getColumnIndexOrThrow("context")));
        object.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date_evaluation")));
        object.setDateReevaluation(cursor.getString(cursor.getColumnIndexOrThrow("date_reevaluation")));
        object.setScore(cursor.getDouble(cursor.getColumnIndexOrThrow("score")));
        object.setPersonnel(cursor.getString(cursor.getColumnIndexOrThrow("personnel")));
        object.setDetail(cursor.getInt(cursor.getColumnIndexOrThrow("detail")) == 1);
        // Each row triggers two more lookups, its answers by evaluation id and its type by type
        // id, through the helper DAOs set up at the top.
        object.setReponsesReelles(rrDto.getList(object.getId()));
        object.setTypeEvaluation(teDto.get(object.getTypeEvaluationId()));
        object.setIdIndiceKarnofsky(cursor.getString(cursor.getColumnIndexOrThrow("karnofsky_id")));
        return object;
    }

    @Override
    public Evaluation get(Object primaryKey) {
        Evaluation object = null;
        String primary = primaryKey.toString();
        Cursor cursor = getDatabase().query("Evaluations", allColumns, "id = ?",
                new String[]{ primary },
                null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            object = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return object;
    }

    /**
     * Returns the newest row whose id_type_evaluation is "KARNO" for this patient and service, or
     * null. The DESC order compares date_evaluation as stored text, and the limit "1" keeps only
     * the first row.
     */
    public Evaluation getLastIKOfPatient(String idMalade, String idService){
        Evaluation object = null;
        String order = String.format("%s DESC", "date_evaluation");
        String where = String.format("%s = ? and %s = ? and %s = ?",
                "Malades_id",
                "Services_id",
                "id_type_evaluation"
        );
        String[] params = {
                idMalade,
                idService,
                "KARNO"
        };
        Cursor cursor = getDatabase().query("Evaluations", allColumns, where,
                params, null, null, order, "1");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            object = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return object;
    }

    @Override
    public SoapEntityList<Evaluation> getList() {
        SoapEntityList<Evaluation> list = new SoapEntityList<Evaluation>(Evaluation.class);
        Cursor cursor = getDatabase().query("Evaluations",
                allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            Evaluation object = cursorToEntity(cursor);
            list.add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public SoapEntityList<Evaluation> getListToSend() {
        SoapEntityList<Evaluation> list = new SoapEntityList<Evaluation>(Evaluation.class);
        // Only rows with a negative id, the same range that getLastId takes its minimum from.
        Cursor cursor = getDatabase().query("Evaluations",
                allColumns, "id < 0", null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            Evaluation object = cursorToEntity(cursor);
            list.add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public SoapEntityList<Evaluation> getEvaluationsByPatientId(Object patientId){
        // String.valueOf turns a null patientId into the text "null". Rows come newest first, with
        // date_evaluation compared as text.
        String id = String.valueOf(patientId);
        SoapEntityList<Evaluation> list = new SoapEntityList<Evaluation>(Evaluation.class);
        String order = String.format("%s DESC", "date_evaluation");
        Cursor cursor = getDatabase().query("Evaluations", allColumns, "Malades_id = ?",
                new String[]{ id },
                null, null, order);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            Evaluation evaluation = cursorToEntity(cursor);
            list.add(evaluation);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    @Override
    public void insertList(List<Evaluation> data) {
        // With null or empty data, nothing is deleted or written.
        if(data == null || data.size() <= 0){
            return;
        }
        getDatabase().beginTransaction();
        try {
            // Deletes every stored evaluation of each patient in data, so each patient ends up
            // with exactly the evaluations listed. The deletion is rolled back with the inserts.
            clear(getMaladeIdsFrom(data));
            // clear has just removed each listed patient's rows, so exists is true only for an id
            // stored under another patient or repeated in data. For example, two entries with id
            // 8: the first is inserted and the second updates it.
            for(Evaluation object : data){
                if(!exists(object)) {
                    insert(object);
                } else {
                    update(object);
                }
            }
            getDatabase().setTransactionSuccessful();
        }catch (SQLException ex){
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }

    }

    @Override
    public void clear() {
        // Removes every evaluation outside any transaction of its own and leaves Reponses_reelles
        // untouched.
        getDatabase().delete("Evaluations", null, null);
    }

    public void clear(String id){
        // Deletes only this patient's Evaluations rows; unlike clear(List), their answers stay.
        getDatabase().delete("Evaluations", "Malades_id = ?", new String[]{ id });
    }

    public void clear(List<String> ids){
        if(ids == null || ids.size() <= 0){
            return;
        }
        // The ids go in as bind arguments, and makeInPlaceHolders gets their count so that each id
        // has a placeholder.
        String[] escaped = ids.toArray(new String[ids.size()]);
        if (escaped.length > 0) {
            String where = String.format("%s in (%s)",
                    "Malades_id",
                    makeInPlaceHolders(escaped.length)
            );
            // The answers go with their evaluations, so none is left without one.
            getDatabase().delete("Reponses_reelles", String.format("evaluation_id in (select id from Evaluations where %s)", where), escaped);
            // Must run after the answer delete. That delete's subquery finds evaluation ids
            // through these rows and would match none once they were gone.
            getDatabase().delete("Evaluations", where, escaped);
        }
    }

    @Override
    public void initializeDTOs() {
        // New instances on each call, bound to the database this DAO currently uses.
        teDto = new TypeEvaluationDto(getDatabase());
        rrDto = new ReponseReelleDto(getDatabase());
    }

    // Lowest negative id in the table, or 0 when there is none
    public int getLastId(){
        String whereClause = String.format("%s < ?", "id");
        Cursor cursor = getDatabase().query("Evaluations", new String[]{ "min(id)" },
                whereClause, new String[]{ "0" }, null, null, null);
        cursor.moveToFirst();
        int id = 0;
        try {
            // Example: with ids -3, -1 and 7, the where clause keeps -3 and -1, so min gives -3.
            // With no negative id, min is NULL and getInt gives 0.
            id = cursor.getInt(0);
            id = id > 0 ? 0 : id;
        } catch (SQLException ex){

        } finally {
            cursor.close();
        }
        return id;
    }

    /**
     * Returns distinct patient ids in first-seen order, so A, B, A gives [A, B]; a null id is kept
     * once. contains scans the list, so the cost grows with the square of the number of distinct
     * ids.
     */
    private List<String> getMaladeIdsFrom(List<Evaluation> list){
        List<String> result = new ArrayList<String>();
        if(list == null || list.size() <= 0){
            return result;
        }
        for(Evaluation eval : list){
            if(!result.contains(eval.getMaladeId())){
                result.add(eval.getMaladeId());
            }
        }
        return result;
    }
}
