/*
 * Stores Cible records in the "Cibles" table, and their links to standard data and standard
 * actions in the "Cibles_has_DonneesStd" and "Cibles_has_ActionsStd" join tables, all through one
 * SQLCipher database handle. Writing goes from insert to the join rows inside one transaction.
 * insertList wipes all three tables and rewrites them inside an enclosing transaction. Reading
 * goes from get or getList to cursorToEntity, which asks the two inner join DAOs for the linked
 * ids and loads each linked object through DonneeStandardDto or ActionStandardDto. initializeDTOs
 * must run before the helper DAOs are used; insert, clear and cursorToEntity call it themselves.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.ActionStandard;
import com.teltator.mobisoins.entities.Cible;
import com.teltator.mobisoins.entities.DonneeStandard;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;
import org.ksoap2.serialization.SoapObject;

public class CibleDto extends BaseDao<Cible> {

    /**
     * Helper DAOs for the two join tables. They are null until initializeDTOs runs, and each call
     * to it replaces them with fresh instances.
     */
    private HasDonneesDto hasDonneesDto;
    private HasActionsDto hasActionsDto;

    /**
     * Projection shared by get and getList. It must hold both id and libelle, because
     * cursorToEntity looks each one up by name and throws when either is missing.
     */
    private String[] allColumns = {
            "id",
            "libelle"
    };

    public CibleDto(Context context) {
        super(context);
    }

    public CibleDto(SQLiteDatabase oDb) {
        super(oDb);
    }

    /**
     * Builds the helpers on this DAO's own database handle, so the join rows they write or read
     * take part in whatever transaction this DAO has open.
     */
    @Override
    public void initializeDTOs() {
        this.hasDonneesDto = new HasDonneesDto(this.getDatabase());
        this.hasActionsDto = new HasActionsDto(this.getDatabase());
    }

    /**
     * Writes the cible row, then one join row per linked standard data item and per linked
     * standard action, all in one transaction. A null or empty link list adds no join rows.
     * Example: a cible with id 5, data items 10 and 11 and no actions gives one Cibles row plus
     * join rows (5,10) and (5,11).
     */
    @Override
    public void insert(Cible item) {
        this.initializeDTOs();
        this.getDatabase().beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // The id comes from the item rather than being generated, so a duplicate id makes
            // insertOrThrow throw. That SQLException is reported and passed on, and nothing for
            // this cible is kept.
            values.put("id", item.getId());
            values.put("libelle", item.getLibelle());
            long insertId = this.getDatabase().insertOrThrow("Cibles", null, values);
            if (insertId == -1) {
                throw new SQLException("Erreur lors de l'insertion de la cible, impossible de poursuivre avec les jointures...");
            }
            if (item.getDonneesStd() != null && item.getDonneesStd().size() > 0) {
                for (DonneeStandard dstd : item.getDonneesStd()) {
                    hasDonneesDto.insert(new HasDonnee(item.getId(), dstd.getId()));
                }
            }
            if (item.getActionsStd() != null && item.getActionsStd().size() > 0) {
                for (ActionStandard astd : item.getActionsStd()) {
                    hasActionsDto.insert(new HasAction(item.getId(), astd.getId()));
                }
            }
            // This is reached only after every join row went in, so a SQLException on any link
            // ends the transaction unmarked and rolls back the cible and its earlier links before
            // the exception is rethrown.
            this.getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
            throw ex;
        } finally {
            this.getDatabase().endTransaction();
        }
    }

    @Override
    public void update(Cible item) {

    }

    @Override
    public void delete(Cible item) {

    }

    /**
     * Binds the key's string form to the id placeholder, so key 7 and key "7" both match id 7; a
     * null key throws NullPointerException at toString. When no row matches, the loop never runs
     * and null is returned; if several rows matched, the last one read would win.
     */
    @Override
    public Cible get(Object key) {
        String keyAsString = key.toString();
        Cursor cursor = this.getDatabase().query(
                "Cibles",
                this.allColumns,
                "id = ?",
                new String[]{keyAsString},
                null,
                null,
                null);
        cursor.moveToFirst();
        Cible item = null;
        while (!cursor.isAfterLast()) {
            item = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return item;
    }

    /**
     * Returns every cible sorted by libelle, each with its links already loaded, so each row costs
     * two join-table queries plus one lookup per linked item. An empty table yields an empty list,
     * because isAfterLast is true straight after moveToFirst.
     */
    @Override
    public SoapEntityList<Cible> getList() {
        SoapEntityList<Cible> lc = new SoapEntityList<Cible>(Cible.class);
        Cursor cursor = this.getDatabase().query(
                "Cibles",
                this.allColumns,
                null,
                null,
                null,
                null,
                "libelle"
        );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Cible cible = cursorToEntity(cursor);
            lc.add(cible);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return lc;
    }

    @Override
    public boolean exists(Cible item) {
        return false;
    }

    /**
     * Replaces the whole table content with the given list. The clear and every insert run inside
     * this outer transaction, so a rethrown SQLException from any insert ends it without success,
     * and the clear and earlier inserts are rolled back too. An empty list leaves the three tables
     * empty.
     */
    @Override
    public void insertList(List<Cible> list) {
        this.getDatabase().beginTransaction();
        try {
            this.clear();
            for (Cible cible : list) {
                this.insert(cible);
            }
            this.getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
            throw ex;
        } finally {
            this.getDatabase().endTransaction();
        }
    }

    /**
     * Deletes every row of both join tables and then of Cibles, with no where clause, and the
     * three deletes commit together or not at all. A SQLException here is only reported, not
     * rethrown, so the call returns normally either way.
     */
    @Override
    public void clear() {
        this.initializeDTOs();
        this.getDatabase().beginTransaction();
        try {
            this.getDatabase().delete("Cibles_has_DonneesStd", null, null);
            this.getDatabase().delete("Cibles_has_ActionsStd", null, null);
            this.getDatabase().delete("Cibles", null, null);
            this.getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            this.getDatabase().endTransaction();
        }
    }

    /**
     * Reads id and libelle by column name, so the cursor must include both. It then loads the
     * links with two further queries while the caller's cursor is still positioned on its current
     * row.
     */
    @Override
    public Cible cursorToEntity(Cursor cursor) {
        this.initializeDTOs();
        Cible cible = new Cible();
        cible.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        cible.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
        // Charger les relations
        cible.setDonneesStd(this.hasDonneesDto.getDonneesStd(cible.getId()));
        cible.setActionsStd(this.hasActionsDto.getActionsStd(cible.getId()));
        return cible;
    }

    /**
     * Writes cible-to-standard-data link rows and resolves a cible's standard data from them.
     */
    class HasDonneesDto extends BaseDao<HasDonnee> {

        private DonneeStandardDto dstdDto;

        public HasDonneesDto(SQLiteDatabase database) {
            super(database);
        }

        @Override
        public void initializeDTOs() {
            this.dstdDto = new DonneeStandardDto(this.getDatabase());
        }

        /**
         * Opens no transaction of its own and relies on the caller's. A failed insert throws
         * SQLException, which CibleDto.insert reports and rethrows.
         */
        @Override
        public void insert(HasDonnee item) {
            ContentValues values = new ContentValues();
            values.put("Cibles_id", item.getCibles_id());
            values.put("DonneesStd_id", item.getDonneesStd_id());
            this.getDatabase().insertOrThrow("Cibles_has_DonneesStd", null, values);
        }

        @Override
        public void update(HasDonnee item) {

        }

        @Override
        public void delete(HasDonnee item) {

        }

        @Override
        public HasDonnee get(Object key) {
            return null;
        }

        @Override
        public SoapEntityList<HasDonnee> getList() {
            return null;
        }

        @Override
        public boolean exists(HasDonnee item) {
            return false;
        }

        @Override
        public void insertList(List<HasDonnee> list) {

        }

        @Override
        public void clear() {

        }

        /**
         * Needs a cursor that projects both the Cibles_id and DonneesStd_id columns.
         */
        @Override
        public HasDonnee cursorToEntity(Cursor cursor) {
            HasDonnee hasDonnee = new HasDonnee();
            hasDonnee.setCibles_id(cursor.getInt(cursor.getColumnIndexOrThrow("Cibles_id")));
            hasDonnee.setDonneesStd_id(cursor.getInt(cursor.getColumnIndexOrThrow("DonneesStd_id")));
            return hasDonnee;
        }

        /**
         * Gathers all linked ids and closes the join-table cursor before any lookup starts.
         * Results follow the order in which the join rows come back, since the query sets no
         * ordering. A cible with no links gets an empty list. A SQLException is reported and
         * swallowed, and whatever was gathered before it is still returned.
         */
        public SoapEntityList<DonneeStandard> getDonneesStd(int cibleId) {
            // Must come first, because dstdDto is null until this runs and is used in the lookup
            // loop below.
            this.initializeDTOs();
            SoapEntityList<DonneeStandard> _datas = new SoapEntityList<DonneeStandard>(DonneeStandard.class);
            this.getDatabase().beginTransaction();
            try {
                List<Integer> mIdsDonnees = new ArrayList<Integer>();
                String whereValues = String.valueOf(cibleId);
                Cursor cursor = this.getDatabase().query(
                        "Cibles_has_DonneesStd",
                        new String[]{"DonneesStd_id"},
                        "Cibles_id = ?",
                        new String[]{whereValues},
                        null,
                        null,
                        null
                );
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Column 0 is DonneesStd_id, the only column in the projection.
                    mIdsDonnees.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
                cursor.close();
                if (mIdsDonnees.size() > 0) {
                    for (int oid : mIdsDonnees) {
                        DonneeStandard dstd = dstdDto.get(oid);
                        _datas.add(dstd);
                    }
                }
                this.getDatabase().setTransactionSuccessful();
            } catch (SQLException ex) {
                ACRA.getErrorReporter().handleException(ex);
            } finally {
                this.getDatabase().endTransaction();
            }

            return _datas;
        }

    }

    /**
     * Same pattern as HasDonneesDto, applied to cible-to-standard-action links in
     * Cibles_has_ActionsStd and resolved through ActionStandardDto.
     */
    class HasActionsDto extends BaseDao<HasAction> {

        private ActionStandardDto actiDto;

        public HasActionsDto(SQLiteDatabase database) {
            super(database);
        }

        @Override
        public void initializeDTOs() {
            this.actiDto = new ActionStandardDto(this.getDatabase());
        }

        /**
         * Like the data-link insert, this runs inside the transaction opened by CibleDto.insert,
         * and a failure surfaces there as SQLException.
         */
        @Override
        public void insert(HasAction item) {
            ContentValues values = new ContentValues();
            values.put("Cibles_id", item.getCibles_id());
            values.put("ActionsStd_id", item.getActionsStd_id());
            this.getDatabase().insertOrThrow("Cibles_has_ActionsStd", null, values);
        }

        @Override
        public void update(HasAction item) {

        }

        @Override
        public void delete(HasAction item) {

        }

        @Override
        public HasAction get(Object key) {
            return null;
        }

        @Override
        public SoapEntityList<HasAction> getList() {
            return null;
        }

        @Override
        public boolean exists(HasAction item) {
            return false;
        }

        @Override
        public void insertList(List<HasAction> list) {

        }

        @Override
        public void clear() {

        }

        @Override
        public HasAction cursorToEntity(Cursor cursor) {
            HasAction hasAction = new HasAction();
            hasAction.setCibles_id(cursor.getInt(cursor.getColumnIndexOrThrow("Cibles_id")));
            hasAction.setActionsStd_id(cursor.getInt(cursor.getColumnIndexOrThrow("ActionsStd_id")));
            return hasAction;
        }

        /**
         * Mirrors getDonneesStd. It reads the joined ids first, then makes one ActionStandardDto
         * lookup per id in row order. A SQLException is reported but not rethrown, which leaves a
         * partial or empty list.
         */
        public SoapEntityList<ActionStandard> getActionsStd(int cibleId) {
            // Creates actiDto, which the lookup loop needs.
            this.initializeDTOs();
            SoapEntityList<ActionStandard> _datas = new SoapEntityList<ActionStandard>(ActionStandard.class);
            this.getDatabase().beginTransaction();
            try {
                List<Integer> idsActions = new ArrayList<Integer>();
                String whereValues = String.valueOf(cibleId);
                Cursor cursor = this.getDatabase().query(
                        "Cibles_has_ActionsStd",
                        new String[]{"ActionsStd_id"},
                        "Cibles_id = ?",
                        new String[]{whereValues},
                        null,
                        null,
                        null
                );
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    idsActions.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
                cursor.close();
                if (idsActions.size() > 0) {
                    for (int oid : idsActions) {
                        ActionStandard dstd = actiDto.get(oid);
                        _datas.add(dstd);
                    }
                }
                this.getDatabase().setTransactionSuccessful();
            } catch (SQLException ex) {
                ACRA.getErrorReporter().handleException(ex);
            } finally {
                this.getDatabase().endTransaction();
            }
            return _datas;
        }
    }

    /**
     * Value pair for one row of Cibles_has_DonneesStd. CibleDto.insert fills it through the
     * two-argument constructor, and cursorToEntity uses the empty one and the setters.
     */
    class HasDonnee implements SoapObjectFactory<HasDonnee> {

        private int Cibles_id;

        public int getCibles_id() {
            return Cibles_id;
        }

        public void setCibles_id(int oValue) {
            this.Cibles_id = oValue;
        }

        private int DonneesStd_id;

        public int getDonneesStd_id() {
            return DonneesStd_id;
        }

        public void setDonneesStd_id(int oValue) {
            this.DonneesStd_id = oValue;
        }

        public HasDonnee() {

        }

        public HasDonnee(int cibleId, int donneeId) {
            this.Cibles_id = cibleId;
            this.DonneesStd_id = donneeId;
        }

        @Override
        public HasDonnee create(SoapObject soapObject) {
            return null;
        }

    }

    /**
     * Value pair for one row of Cibles_has_ActionsStd. It is built with the cible id and action id
     * when links are written.
     */
    class HasAction implements SoapObjectFactory<HasAction> {

        private int Cibles_id;

        public int getCibles_id() {
            return Cibles_id;
        }

        public void setCibles_id(int oValue) {
            this.Cibles_id = oValue;
        }

        private int ActionsStd_id;

        public int getActionsStd_id() {
            return ActionsStd_id;
        }

        public void setActionsStd_id(int oValue) {
            this.ActionsStd_id = oValue;
        }

        public HasAction() {

        }

        public HasAction(int cibleId, int actionId) {
            this.Cibles_id = cibleId;
            this.ActionsStd_id = actionId;
        }

        @Override
        public HasAction create(SoapObject soapObject) {
            return null;
        }
    }
}
