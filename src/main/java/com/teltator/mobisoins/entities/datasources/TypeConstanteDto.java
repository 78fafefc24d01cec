/*
 * Maps measurement types between TypeConstante objects and the Types_constante table of a
 * SQLCipher database. insertList replaces the whole table inside one transaction by running clear
 * and then insert for each entry, while get and getList read rows back through cursorToEntity.
 * getList(Patient) reaches the patient's Constante rows through a ConstanteDto built on the same
 * database, then turns their distinct type ids into TypeConstante objects via get. Errors in clear
 * and insertList go to the ACRA error reporter instead of propagating to the caller.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Constante;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.TypeConstante;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class TypeConstanteDto extends BaseDao<TypeConstante> {

	/**
	 * Built on the same database by initializeDTOs; only getList(Patient) reads it, and that
	 * method calls initializeDTOs first.
	 */
	private ConstanteDto constanteDto;

	/**
	 * Columns fetched by every query; cursorToEntity finds each one by name with
	 * getColumnIndexOrThrow, so a name missing here makes it throw rather than read the wrong
	 * column.
	 */
	private String[] allColumns = { "id", "libelle", "minvalue", "maxvalue",
			"normalvalue", "unite", "id_type_associe", "type_graph",
			"nbdecimal", "asurv", "ta_maximales", "ta_minimales", "ta_normales"};

	public TypeConstanteDto(Context context) {
		super(context);
	}

	public TypeConstanteDto(SQLiteDatabase db) {
		super(db);
	}

	@Override
	public void initializeDTOs() {
		constanteDto = new ConstanteDto(getDatabase());
	}

	@Override
	public void insert(TypeConstante data) {
		// asurv goes in as a boolean, which the database holds as 1 or 0; cursorToEntity turns it
		// back with == 1.
		ContentValues values = new ContentValues();
		values.put("id", data.getId());
		values.put("libelle", data.getLibelle());
		values.put("minvalue", data.getMinValue());
		values.put("maxvalue", data.getMaxValue());
		values.put("normalvalue", data.getNormalValue());
		values.put("unite", data.getUnite());
		values.put("id_type_associe", data.getTypeAssocieId());
		values.put("type_graph", data.getTypeGraph());
		values.put("nbdecimal", data.getNbDecimal());
		values.put("asurv", data.isAsurv());
		values.put("ta_maximales", data.getTaMaximales());
		values.put("ta_minimales", data.getTaMinimales());
		values.put("ta_normales", data.getTaNormales());

		// insertOrThrow raises an exception for a rejected row instead of returning -1, so inside
		// insertList the loop stops before setTransactionSuccessful and the whole batch, clear
		// included, is rolled back.
		getDatabase().insertOrThrow("Types_constante", null, values);
	}

	@Override
	public void delete(TypeConstante data) {

	}

	@Override
	public TypeConstante cursorToEntity(Cursor cursor) {
		TypeConstante typeConstante = new TypeConstante();
		typeConstante.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		typeConstante.setLibelle(cursor.getString(cursor
				.getColumnIndexOrThrow("libelle")));
		typeConstante.setMinValue(cursor.getDouble(cursor
				.getColumnIndexOrThrow("minvalue")));
		typeConstante.setMaxValue(cursor.getDouble(cursor
				.getColumnIndexOrThrow("maxvalue")));
		typeConstante.setNormalValue(cursor.getDouble(cursor
				.getColumnIndexOrThrow("normalvalue")));
		typeConstante.setUnite(cursor.getString(cursor
				.getColumnIndexOrThrow("unite")));
		typeConstante.setTypeAssocieId(cursor.getInt(cursor
				.getColumnIndexOrThrow("id_type_associe")));
		typeConstante.setTypeGraph(cursor.getInt(cursor
				.getColumnIndexOrThrow("type_graph")));
		typeConstante.setNbDecimal(cursor.getInt(cursor
				.getColumnIndexOrThrow("nbdecimal")));
		// Only a stored 1 gives true; 0 or any other integer gives false.
		typeConstante.setAsurv(cursor.getInt(cursor
				.getColumnIndexOrThrow("asurv")) == 1);

		typeConstante.setTaMaximales(cursor.getString(cursor
				.getColumnIndexOrThrow("ta_maximales")));
		typeConstante.setTaMinimales(cursor.getString(cursor
				.getColumnIndexOrThrow("ta_minimales")));
		typeConstante.setTaNormales(cursor.getString(cursor
				.getColumnIndexOrThrow("ta_normales")));
		return typeConstante;
	}

	@Override
	public boolean exists(TypeConstante data) {
		return false;
	}

	@Override
	public void update(TypeConstante data) {

	}

	@Override
	public TypeConstante get(Object id) {
		// String.valueOf turns any key, such as the Integer 4, into "4" for the bound argument.
		String whereArgs = String.valueOf(id);
		TypeConstante constante = null;
		Cursor cursor = getDatabase()
				.query(
						"Types_constante",
						allColumns,
						"id = ?",
						new String[] { whereArgs },
						null,
						null,
						null
						);

		// Walks every row and keeps the last one; with no matching row the loop never runs and
		// null is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			constante = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return constante;
	}

	@Override
	public SoapEntityList<TypeConstante> getList() {
		SoapEntityList<TypeConstante> types = new SoapEntityList<TypeConstante>(
				TypeConstante.class);
		// Rows come back sorted by libelle.
		Cursor cursor = getDatabase().query("Types_constante", allColumns, null, null,
				null, null,
				"libelle");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TypeConstante constante = cursorToEntity(cursor);
			types.add(constante);
			cursor.moveToNext();
		}
		cursor.close();
		return types;
	}

	/**
	 * Returns one TypeConstante per distinct type id among the patient's constantes, in order of
	 * first appearance: for constantes of types 3, 5, 3 it calls get(3) and then get(5). A null or
	 * empty list of constantes gives an empty result, and a type id with no row in Types_constante
	 * adds a null entry.
	 */
	public List<TypeConstante> getList(Patient patient) {
		initializeDTOs();
		List<TypeConstante> typeConstantes = new ArrayList<TypeConstante>();

		List<Constante> constantes = constanteDto
				.getConstantesByPatientId(patient.getId());

		if (constantes != null && constantes.size() > 0) {

			List<Integer> constanteTypes = new ArrayList<Integer>();

			for (Constante constante : constantes) {
				// constanteTypes records the ids already fetched, so each type is read only once.
				if (!constanteTypes.contains(constante.getTypeConstanteId())) {
					constanteTypes.add(constante.getTypeConstanteId());
					typeConstantes.add(get(constante.getTypeConstanteId()));
				}
			}

		}

		return typeConstantes;
	}

	@Override
	public void insertList(List<TypeConstante> list) {
		// clear runs inside this outer transaction, so the deletion and the new rows are committed
		// together or not at all.
		getDatabase().beginTransaction();
		try {
			clear();
			for (TypeConstante typeConstante : list) {
				insert(typeConstante);
			}
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			// A failure is only reported to ACRA; the caller is not told, and because the
			// transaction was never marked successful the old rows stay in place.
			StringBuilder sb = new StringBuilder(
					"TypeConstanteDto : Erreur lors de l'insertion de la liste des types de constante "
							+ e.getMessage());

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public void clear() {
		// Opens its own transaction so clear also works when called alone; when called from
		// insertList it nests inside that transaction.
		getDatabase().beginTransaction();
		try {
			getDatabase().delete("Types_constante", null, null);
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}
}
