// Stand-in for LitePal's entry point (org.litepal.LitePal), written from the app's calls only:
// a small replacement on Android's own SQLite.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.FluentQuery;

import java.io.File;
import java.util.List;

/**
 * Keeps the application context and the "litepal.db" database. The database follows the latest
 * context given to {@link #initialize}: it is reopened when the context changes (a fresh
 * application, e.g. one per Robolectric test) or when it was closed.
 */
public class LitePal {
    private static Context context;
    private static Context openedFor;
    private static SQLiteDatabase database;

    public static synchronized void initialize(Context c) {
        Context app = c.getApplicationContext();
        context = app != null ? app : c;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (context == null) {
            throw new IllegalStateException("LitePal.initialize(Context) has not been called");
        }
        if (database == null || openedFor != context || !database.isOpen()) {
            if (database != null) {
                try {
                    database.close();
                } catch (RuntimeException ignored) {
                    // the old connection may already be gone (e.g. reset between tests)
                }
            }
            File file = context.getDatabasePath("litepal.db");
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
            openedFor = context;
        }
        return database;
    }

    /** The row with this id, or null if there is none. */
    public static <T> T find(Class<T> modelClass, long id) {
        List<T> rows = where("id = ?", String.valueOf(id)).find(modelClass);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** conditions[0] is a where clause with ? placeholders, the rest are its arguments. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    public static FluentQuery order(String column) {
        return new FluentQuery().order(column);
    }

    /** Deletes the rows matching the conditions, or all rows when none are given. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return where(conditions).delete(modelClass);
    }

    public static int update(Class<?> modelClass, ContentValues values, long id) {
        return where("id = ?", String.valueOf(id)).update(modelClass, values);
    }
}
