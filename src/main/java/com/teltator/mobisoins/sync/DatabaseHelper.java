package com.teltator.mobisoins.sync;

import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.acra.ACRA;

import com.teltator.mobisoins.utils.AppUtils;

/**
 * Classe d'initialisation et de création de la base de données
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    private Context context;
    /**
     * Single shared helper, created lazily under the class lock in getInstance.
     */
    private static DatabaseHelper instance;
    private final String tag = "MOBISOINS DATABASE";

    // CONSTRUCTEUR

    /**
     * @param context L'instance du contexte
     */
    private DatabaseHelper(Context context) {
        // The database version is whatever AppUtils.getVersionCode returns for this app; onUpgrade
        // runs when that value rises.
        super(context.getApplicationContext(), "mobisoins.db", null, AppUtils.getVersionCode(context.getApplicationContext()));
        this.context = context;
    }

    /**
     * Instance de l'assistant de base de données
     * @param context L'instance du contexte
     * @return L'instance de l'assistant de base de données
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Built from the application context, so the shared instance holds no shorter-lived
            // context.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @param db SQLite database
     * @see net.sqlcipher.database.SQLiteOpenHelper#onCreate(SQLiteDatabase)
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {

        // A read-only database cannot take the create script, so it is left as is.
        if (db.isReadOnly()) return;
        
        try {
        	
        	Log.i(tag, "Création de la base de données");
        	
        	List<String> statements = SqlScriptReader.readStatements("sql/" + "create.sql", context.getApplicationContext().getAssets());
        	
            for (String sql : statements) {
                db.execSQL(sql);
            }
        } catch (IOException ex) {
            ACRA.getErrorReporter().handleException(ex);
            // Rethrown so that opening the database fails instead of continuing without a schema.
            throw new RuntimeException("Echec de la création de la base de données", ex);
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
            throw new RuntimeException("Echec de la création de la base de données", ex);
        }
    }

    /**
     * @param db SQLite database
     * @param oldVersion L'ancienne version de la base de données
     * @param newVersion La nouvelle version de la base de données
     * @see net.sqlcipher.database.SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	
    	// Any rise in version reruns the create script on the existing database.
    	// For example, 5 to 6 and 5 to 7 both run create.sql.
    	if (oldVersion < newVersion) {
        
	    	Log.i(tag, "Mise à jour de la base de données...");
	    	
	        try {
	            onCreate(db);
	            Log.i(tag, "Mise à jour de la base de données OK");
	        } catch (RuntimeException ex) {
	        	throw new RuntimeException("Echec de la mise à jour de la base de données", ex);
	        }
    	}
    }
}
