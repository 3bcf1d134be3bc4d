// Stand-in for LitePal's model base class (org.litepal.crud.LitePalSupport), written from the
// app's calls only.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

/**
 * Base of the models. A model's table is its simple class name lowercased, with an id column and
 * one column per field (see {@link FluentQuery}). The row the object was saved as, or loaded
 * from, is kept in baseObjId.
 */
public abstract class LitePalSupport {
    private long baseObjId;

    /** Inserts this object, or updates the row it was saved as. */
    public boolean save() {
        SQLiteDatabase db = LitePal.getDatabase();
        String table = FluentQuery.table(db, getClass());
        ContentValues values = FluentQuery.values(this);
        if (baseObjId > 0
                && db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0) {
            return true;
        }
        return insert(db, table, values);
    }

    /**
     * conditions[0] is a where clause with ? placeholders, the rest its arguments. Updates the
     * rows that match (this object then stands for the first of them), else inserts.
     */
    public boolean saveOrUpdate(String... conditions) {
        if (conditions == null || conditions.length == 0) {
            return save();
        }
        SQLiteDatabase db = LitePal.getDatabase();
        String table = FluentQuery.table(db, getClass());
        ContentValues values = FluentQuery.values(this);
        String[] args = FluentQuery.args(conditions);
        long firstId = -1;
        Cursor cursor = db.query(table, new String[]{"id"}, conditions[0], args, null, null, "id", "1");
        try {
            if (cursor.moveToFirst()) {
                firstId = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        if (firstId < 0) {
            return insert(db, table, values);
        }
        db.update(table, values, conditions[0], args);
        markSaved(firstId);
        return true;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    void markSaved(long id) {
        baseObjId = id;
    }

    private boolean insert(SQLiteDatabase db, String table, ContentValues values) {
        long id = db.insert(table, "id", values);
        if (id == -1) {
            return false;
        }
        markSaved(id);
        return true;
    }
}
