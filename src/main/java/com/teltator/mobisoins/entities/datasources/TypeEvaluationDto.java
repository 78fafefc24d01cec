/*
 * Stores TypeEvaluation objects in the Types_evaluation table and keeps their rubriques in step
 * through a RubriqueDto on the same database. insert, update and delete each write the evaluation
 * row and hand its rubriques to RubriqueDto within one transaction, and cursorToEntity loads the
 * rubriques again for every row it reads. The getList variants return all rows or filter by
 * service_id, by the complexe flag or by both, always sorted by libelle. insertList empties the
 * table and then inserts or updates each entry depending on exists, and each write path reports
 * SQL errors to ACRA instead of throwing them.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.TypeEvaluation;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class TypeEvaluationDto extends BaseDao<TypeEvaluation> {

	/**
	 * Recreated by initializeDTOs, which insert, update, delete and cursorToEntity call on entry,
	 * so it is set before any of them use it.
	 */
	private RubriqueDto reDto;

	private String[] allColumns = { "id", "libelle", "service_id", "complexe" };

	public TypeEvaluationDto(Context context) {
		super(context);
	}

	public TypeEvaluationDto(SQLiteDatabase db) {
		super(db);
	}

	@Override
	public void initializeDTOs() {
		reDto = new RubriqueDto(getDatabase());
	}

	@Override
	public void insert(TypeEvaluation data) {
		// When called from insertList, this transaction nests inside the caller's, so the row and
		// its rubriques are written as one unit.
		initializeDTOs();
		getDatabase().beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("id", data.getId());
			values.put("libelle", data.getLibelle());
			values.put("service_id", data.getService());
			values.put("complexe", data.isComplexe());

			long insertId = getDatabase().insertOrThrow("Types_evaluation", null, values);
			// Rubriques are written only after the row itself went in, and only when there is at
			// least one of them.
			if (insertId != -1) {
				if (data.getRubriques() != null && data.getRubriques().size() > 0) {
					reDto.insertList(data.getRubriques());
				}
			}
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			StringBuilder sb = new StringBuilder(
					"TypeEvaluationDto : Erreur lors de l'insertion du type d'évaluation #"
							+ data.getId());

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public void update(TypeEvaluation data) {
		initializeDTOs();
		getDatabase().beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("id", data.getId());
			values.put("libelle", data.getLibelle());
			values.put("service_id", data.getService());
			values.put("complexe", data.isComplexe());

			// update returns the number of rows changed; 0 means no row has this id, and the
			// rubriques are then left untouched.
			long insertId = getDatabase().update("Types_evaluation", values, "id= ?",
					new String[] { data.getId() });
			if (insertId != 0) {
				if (data.getRubriques() != null && data.getRubriques().size() > 0) {
					reDto.updateList(data);
				}
			}
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			StringBuilder sb = new StringBuilder(
					"TypeEvaluationDto : Erreur lors de la mise à jour du type d'évaluation #"
							+ data.getId());

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public void delete(TypeEvaluation data) {
		initializeDTOs();
		getDatabase().beginTransaction();
		try {
			// Rubriques are removed before the evaluation row, both within this single
			// transaction.
			reDto.delete(data.getRubriques());
			getDatabase().delete("Types_evaluation", "id = ? ",
					new String[] { String.valueOf(data.getId()) });
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			StringBuilder sb = new StringBuilder(
					"TypeEvaluationDto : Erreur lors de la suppression du type d'évaluation #"
							+ data.getId());

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	/**
	 * Deletes each entry through delete(TypeEvaluation), whose own transactions nest inside this
	 * one.
	 */
	public void delete(List<TypeEvaluation> list) {
		getDatabase().beginTransaction();
		try {
			for (TypeEvaluation typeEvaluation : list) {
				delete(typeEvaluation);
			}
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public TypeEvaluation cursorToEntity(Cursor cursor) {
		// Runs once per row, and each call also asks reDto.getList for that row's rubriques, so
		// reading n evaluations makes n extra rubrique lookups.
		initializeDTOs();
		TypeEvaluation te = new TypeEvaluation();
		te.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
		te.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
		te.setService(cursor.getString(cursor.getColumnIndexOrThrow("service_id")));
		te.setRubriques(reDto.getList(te.getId()));
		// complexe is true only when the column holds 1.
		te.setComplexe(cursor.getInt(cursor.getColumnIndexOrThrow("complexe")) == 1);
		return te;
	}

	@Override
	public boolean exists(TypeEvaluation data) {
		boolean exists = false;
		// A closed database gives false without running the query.
		if (getDatabase().isOpen()) {
			// A row counts only when both id and service_id match, so the same id under another
			// service is reported as absent.
			String query = String.format("SELECT 1 FROM %s WHERE %s = ? and %s = ?",
					"Types_evaluation", "id", "service_id");

			Cursor cursor = getDatabase().rawQuery(query, new String[] { data.getId(), data.getService() });
			// A count above zero means at least one match; the row contents are never read.
			if (cursor.getCount() > 0) {
				exists = true;
			}
			cursor.close();
		}
		return exists;
	}

	@Override
	public TypeEvaluation get(Object id) {
		// Keeps the last matching row; with no match, null is returned.
		String whereArgs = String.valueOf(id);
		TypeEvaluation typeEvaluation = null;
		Cursor cursor = getDatabase().query("Types_evaluation", allColumns, "id = ?",
				new String[] { whereArgs }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			typeEvaluation = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();

		return typeEvaluation;
	}

	@Override
	public SoapEntityList<TypeEvaluation> getList() {
		SoapEntityList<TypeEvaluation> types = new SoapEntityList<TypeEvaluation>(
				TypeEvaluation.class);
		Cursor cursor = getDatabase().query("Types_evaluation", allColumns, null, null,
				null, null, "libelle");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TypeEvaluation script = cursorToEntity(cursor);
			types.add(script);
			cursor.moveToNext();
		}
		cursor.close();
		return types;
	}

	public SoapEntityList<TypeEvaluation> getList(boolean complexe) {
		SoapEntityList<TypeEvaluation> types = new SoapEntityList<TypeEvaluation>(
				TypeEvaluation.class);

		// complexe is stored as 1 or 0, so the flag is bound as the matching string.
		String whereArg = complexe ? "1" : "0";
		String whereClaus = String.format("%s = ?", "complexe");
		Cursor cursor = getDatabase().query("Types_evaluation", allColumns, whereClaus,
				new String[] { whereArg }, null, null, "libelle");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TypeEvaluation script = cursorToEntity(cursor);
			types.add(script);
			cursor.moveToNext();
		}
		cursor.close();
		return types;
	}

	public SoapEntityList<TypeEvaluation> getList(String serviceId) {
		SoapEntityList<TypeEvaluation> types = new SoapEntityList<TypeEvaluation>(
				TypeEvaluation.class);
		Cursor cursor = getDatabase().query("Types_evaluation", allColumns, "service_id = ?",
				new String[] { serviceId }, null, null, "libelle");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TypeEvaluation script = cursorToEntity(cursor);
			types.add(script);
			cursor.moveToNext();
		}
		cursor.close();
		return types;
	}

	public SoapEntityList<TypeEvaluation> getList(String serviceId, boolean complexe) {
		SoapEntityList<TypeEvaluation> types = new SoapEntityList<TypeEvaluation>(
				TypeEvaluation.class);

		String complexeArg = complexe ? "1" : "0";
		// Both conditions must hold; for serviceId "12" and complexe true the query binds {"12",
		// "1"}.
		String whereClause = String.format("%s = ? AND %s = ?", "service_id",
				"complexe");
		Cursor cursor = getDatabase().query("Types_evaluation", allColumns, whereClause,
				new String[] { serviceId, complexeArg }, null, null, "libelle");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TypeEvaluation script = cursorToEntity(cursor);
			types.add(script);
			cursor.moveToNext();
		}
		cursor.close();
		return types;
	}

	@Override
	public void insertList(List<TypeEvaluation> list) {
		getDatabase().beginTransaction();
		try {
			// clear empties Types_evaluation first, so exists only finds rows inserted earlier in
			// this same loop, such as a second entry with the same id and service, which then goes
			// through update.
			clear();
			for (TypeEvaluation typeEvaluation : list) {
				if (!exists(typeEvaluation)) {
					insert(typeEvaluation);
				} else {
					update(typeEvaluation);
				}
			}
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			StringBuilder sb = new StringBuilder(
					"TypeEvaluationDto : Erreur lors de l'insertion de la liste des types d'évaluation "
							+ e.getMessage());

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public void clear() {
		// Like the other write methods, this transaction nests inside insertList's when called
		// from there.
		getDatabase().beginTransaction();
		try {
			getDatabase().delete("Types_evaluation", null, null);
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}
}
