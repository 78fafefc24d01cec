/*
 * Stores care acts (Soin) in the "Soins" table and reads them back, filling in each care's
 * category through a CategorieSoinDto that shares this Dao's database. Writing is a full replace:
 * insertList empties the table and inserts the whole batch in one transaction, while update and
 * delete leave rows untouched and exists always answers false. Reads either fetch one care by id
 * with optional type filters, or pick one of several lists filtered on soin_inf, natuqi_typer and
 * vcal_typer and sorted by libelle. getList(int, boolean) chooses among those lists.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.CategorieSoin;
import com.teltator.mobisoins.entities.Soin;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

/**
 * SQLite database access for the Soin entity
 */
public class SoinDto extends BaseDao<Soin> {

	/**
	 * The indexes here are shared by insert, cursorToEntity and the where clauses built with
	 * allColumns[4] and allColumns[5], so reordering the names changes which column each filter
	 * tests.
	 */
	private String[] allColumns = {
			"id",
			"libelle",
			"soin_inf",
			"Categories_soin_id",
			"natuqi_typer",
			"vcal_typer",
			"vcal_libe",
			"cota_coeff"
		};

	/**
	 * Set by initializeDTOs, which cursorToEntity calls for every row, so the field is rebuilt on
	 * each read rather than kept across calls.
	 */
	private CategorieSoinDto csDto;
	
	/** Constructs the Dao with a database manager */
    public SoinDto(Context context) {
    	super(context);
    }
    
    public SoinDto(SQLiteDatabase db) {
    	super(db);
    }
    
    /** Creates the Dao used to load the care categories */
    @Override
    public void initializeDTOs() {
    	csDto = new CategorieSoinDto(getDatabase());
    }
    
    @Override
    public void insert(Soin soin) {
        ContentValues values = new ContentValues();
        values.put(allColumns[0], soin.getId());
        values.put(allColumns[1], soin.getLibelle());
        values.put(allColumns[2], soin.isSoinInf());
        values.put(allColumns[3], soin.getCategorieId());
        values.put(allColumns[4], soin.getNatuqiTyper());
        values.put(allColumns[5], soin.getTypePersonnelCalculActe());
        values.put(allColumns[6], soin.getLibelleCalculActe());
        values.put(allColumns[7], soin.getCoefficientCotation());
        
        // An SQLException raised here ends the loop in insertList at the failing row.
        getDatabase().insertOrThrow("Soins", null, values);
    }
    
    @Override
    public void update(Soin soin) {
    }
    
    @Override
    public void delete(Soin entity) {
    }
    
    @Override
	public Soin cursorToEntity(Cursor cursor) {
		// Runs before each row so that csDto exists even when the caller never called
		// initializeDTOs.
		initializeDTOs();
		Soin soin = new Soin();
		soin.setId(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[0])));
		soin.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[1])));
		soin.setSoinInf(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[2])) == 1);
		int catId = cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[3]));
		soin.setCategorieId(catId);
		// An id of 0 or less skips the lookup entirely. An id with no matching category keeps
		// categorieId set but leaves the category object unset.
		if(catId > 0) {
			CategorieSoin cat = csDto.get(catId);
			if(cat != null) {
				soin.setCategorieSoin(cat);
			}
		}
		soin.setNatuqiTyper(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[4])));
		int typerIndex = cursor.getColumnIndexOrThrow(allColumns[5]);
		// A NULL vcal_typer leaves the setter uncalled, so the Soin keeps whatever default it was
		// constructed with. The coefficient below is handled the same way.
		if(!cursor.isNull(typerIndex)) {
			soin.setTypePersonnelCalculActe(cursor.getInt(typerIndex));
		}
		soin.setLibelleCalculActe(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[6])));
		int coeffIndex = cursor.getColumnIndexOrThrow(allColumns[7]);
		if(!cursor.isNull(coeffIndex)) {
			soin.setCoefficientCotation(cursor.getDouble(coeffIndex));
		}
		return soin;
	}

    @Override
    public Soin get(Object id) {
        // Delegates through the three-argument form with no type filters, matching on id alone.
        return get(id, null);
    }
    
    public Soin get(Object id, Integer natuqiTyper) {
        return get(id, natuqiTyper, null);
    }
    
    public Soin get(Object id, Integer natuqiTyper, Integer vcalTyper) {
    	Soin s = null;
    	
    	String idValue = id.toString();
    	String natuqiTyperValue = natuqiTyper != null ? String.valueOf(natuqiTyper) : null;
    	String vcalTyperValue = vcalTyper != null ? String.valueOf(vcalTyper) : null;

    	List<String> whereArgs = new ArrayList<String>();
    	// For id 12, natuqiTyper 1 and vcalTyper 3, this builds "id = ? and natuqi_typer = ? and
    	// (vcal_typer is null or vcal_typer = ?)" with args ["12","1","3"]. The vcal argument is
    	// appended at the end, so the placeholders and args stay aligned whether or not the natuqi
    	// filter was added. A null Integer becomes a null string, and each filter is added only
    	// when its string passes the StringUtils.isEmpty check.
    	StringBuilder where = new StringBuilder(String.format("%s = ?", allColumns[0]));
    	whereArgs.add(0, idValue);
    	if(!StringUtils.isEmpty(natuqiTyperValue)) {
	    	where.append(String.format(" and %s = ?", allColumns[4]));
			whereArgs.add(1, natuqiTyperValue);
    	}
    	if(!StringUtils.isEmpty(vcalTyperValue)) {
	    	where.append(String.format(" and (%1$s is null or %1$s = ?)", allColumns[5]));
			whereArgs.add(vcalTyperValue);
    	}
    	
    	Cursor cursor = getDatabase()
    			.query(
    					"Soins",
    					allColumns,
    					where.toString(),
    					whereArgs.toArray(new String[whereArgs.size()]),
    					null,
    					null,
    					null
    				);
        
    	cursor.moveToFirst();
        // When both a NULL-vcal row and an exact-vcal row match, the one read last is returned,
        // because each row overwrites s.
        while(!cursor.isAfterLast()) {
            s = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return s;
    }

    @Override
	public SoapEntityList<Soin> getList() {
    	SoapEntityList<Soin> soins = new SoapEntityList<Soin>(Soin.class);
    	
	    Cursor cursor = getDatabase()
	    		.query("Soins", allColumns, null, null, null, null, "libelle");
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	soins.add(cursorToEntity(cursor));
	    	cursor.moveToNext();
	    }
	    cursor.close();
	    
	    return soins;
	}
    
    public SoapEntityList<Soin> getListSoinInf () {
		SoapEntityList<Soin> soins = new SoapEntityList<Soin>(Soin.class);
		
	    Cursor cursor = getDatabase()
	    		.query("Soins", allColumns, "soin_inf = ? and natuqi_typer = ? ", new String[]{"1", "1"}, null, null, "libelle");
	    
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	soins.add(cursorToEntity(cursor));
	    	cursor.moveToNext();
	    }
	    cursor.close();
	    
	    return soins;
	}
	
	public SoapEntityList<Soin> getListSoinAs () {
		SoapEntityList<Soin> soins = new SoapEntityList<Soin>(Soin.class);
		
	    Cursor cursor = getDatabase()
	    		.query("Soins", allColumns, "soin_inf = ? and natuqi_typer = ? ", new String[]{"0", "2"}, null, null, "libelle");
	    
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	soins.add(cursorToEntity(cursor));
	    	cursor.moveToNext();
	    }
	    cursor.close();
	    
	    return soins;
	}
	
	/**
	 * Provides the list of cares depending on a type
	 * @param type the natuqi_typer value to match
	 * @return the cares list
	 */
	public SoapEntityList<Soin> getListSoinSelonType (int type) {
		SoapEntityList<Soin> soins = new SoapEntityList<Soin>(Soin.class);
		
	    // Filters on natuqi_typer alone, with no soin_inf condition, unlike the two fixed lists
	    // above.
	    Cursor cursor = getDatabase()
	    		.query("Soins", allColumns, "natuqi_typer = ?", new String[]{String.valueOf(type)}, null, null, "libelle");
	    
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	soins.add(cursorToEntity(cursor));
	    	cursor.moveToNext();
	    }
	    cursor.close();
	    
	    return soins;
	}

	public SoapEntityList<Soin> getActesLiberauxSelonType(int type) {

		SoapEntityList<Soin> soins = new SoapEntityList<Soin>(Soin.class);
		// The same type is bound to both placeholders. For type 2, this returns rows with
		// natuqi_typer 2 whose vcal_typer is either NULL or 2.
		String where = String.format(
				"%1$s = ? and (%2$s is null or %2$s = ?)",
				allColumns[4],
				allColumns[5]
			);
		String[] whereArgs = {
			String.valueOf(type),
			String.valueOf(type)
		};
		
		Cursor cursor = getDatabase()
	    		.query("Soins", allColumns, where, whereArgs, null, null, "libelle");
		
		cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	soins.add(cursorToEntity(cursor));
	    	cursor.moveToNext();
	    }
	    cursor.close();
	    
	    return soins;
	}
	
	public SoapEntityList<Soin> getList(int type) {
		return getList(type, false);
	}
	
	/**
	 * Example: type 1 without actesLiberaux goes to getListSoinInf, while type 3 goes to
	 * getListSoinSelonType(3). With actesLiberaux true, the switch is bypassed for every type.
	 */
	public SoapEntityList<Soin> getList(int type, boolean actesLiberaux) {
		SoapEntityList<Soin> soins;
		
		if(actesLiberaux) {
			soins = getActesLiberauxSelonType(type);
		} else {
			switch(type) {
			case 1:
				soins = getListSoinInf();
				break;
			case 2:
				soins = getListSoinAs();
				break;
			default:
				soins = getListSoinSelonType(type);
				break;
			}
		}
		return soins;
	}

	@Override
	public void insertList(List<Soin> soins) {
		// clear opens a transaction nested in this one, so its delete commits or rolls back
		// together with the inserts. On an SQLException, the error goes to ACRA and is not
		// rethrown, and without setTransactionSuccessful the old rows stay in place.
		getDatabase().beginTransaction();
		try {
			clear();
			for (Soin soin : soins) {
				insert(soin);
			}
			getDatabase().setTransactionSuccessful();
		} catch(SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public void clear() {
		// Called on its own, this delete commits by itself. Called from insertList, it only takes
		// effect if the outer transaction succeeds.
		getDatabase().beginTransaction();
		try {
			getDatabase().delete("Soins", null, null);
			getDatabase().setTransactionSuccessful();
		} catch(SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}
	
	/**
	 * Not supported for cares: always returns false
	 */
	@Override
	public boolean exists(Soin soin) {
		return false;
	}
}
