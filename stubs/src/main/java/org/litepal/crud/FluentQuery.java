// Stand-in for LitePal's chained query (where / order / limit, then find), written from the
// app's calls only. Also holds the small SQLite mapping shared with LitePal and LitePalSupport.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A query on a model's table. Values always go in as arguments: where clauses use ? placeholders.
 * Columns are the model's non-static, non-transient fields of a supported type (String; int,
 * long, Integer, Long and boolean as INTEGER; double and float as REAL; Date as INTEGER
 * milliseconds), named by the field name lowercased, beside the row's integer id.
 */
public class FluentQuery {
    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<>();
    private static final Set<String> CREATED = new HashSet<>();
    private static SQLiteDatabase createdIn;

    private String where;
    private String[] args;
    private String order;
    private String limit;

    /** conditions[0] is a where clause with ? placeholders, the rest are its arguments. */
    public FluentQuery where(String... conditions) {
        where = conditions != null && conditions.length > 0 ? conditions[0] : null;
        args = args(conditions);
        return this;
    }

    public FluentQuery order(String column) {
        order = column;
        return this;
    }

    public FluentQuery limit(int count) {
        limit = String.valueOf(count);
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        SQLiteDatabase db = LitePal.getDatabase();
        List<T> result = new ArrayList<>();
        Cursor cursor = db.query(table(db, modelClass), null, where, args, null, null, order, limit);
        try {
            while (cursor.moveToNext()) {
                result.add(load(cursor, modelClass));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Deletes the matching rows (all rows without a where clause). */
    public int delete(Class<?> modelClass) {
        SQLiteDatabase db = LitePal.getDatabase();
        return db.delete(table(db, modelClass), where, args);
    }

    public int update(Class<?> modelClass, ContentValues values) {
        SQLiteDatabase db = LitePal.getDatabase();
        return db.update(table(db, modelClass), values, where, args);
    }

    static String[] args(String[] conditions) {
        return conditions != null && conditions.length > 1
                ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    /** The model's table name; creates the table on first use. */
    static synchronized String table(SQLiteDatabase db, Class<?> modelClass) {
        String name = modelClass.getSimpleName().toLowerCase(Locale.ROOT);
        if (db != createdIn) {
            createdIn = db;
            CREATED.clear();
        }
        if (CREATED.contains(name)) {
            return name;
        }
        // Tables are created here on first use with CREATE TABLE IF NOT EXISTS, and a table that
        // already exists is left as it is when a model gains or loses fields. This differs from
        // real LitePal, which creates tables and upgrades them from the mapping and version
        // declared in litepal.xml.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name
                + " (id integer primary key autoincrement");
        for (Field f : columns(modelClass)) {
            sql.append(", ").append(column(f)).append(' ').append(sqlType(f.getType()));
        }
        db.execSQL(sql.append(')').toString());
        CREATED.add(name);
        return name;
    }

    static ContentValues values(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(model.getClass())) {
                Object v = f.get(model);
                String key = column(f);
                if (v == null) {
                    values.putNull(key);
                } else if (v instanceof String) {
                    values.put(key, (String) v);
                } else if (v instanceof Boolean) {
                    values.put(key, (Boolean) v ? 1 : 0);
                } else if (v instanceof Date) {
                    values.put(key, ((Date) v).getTime());
                } else if (v instanceof Double || v instanceof Float) {
                    values.put(key, ((Number) v).doubleValue());
                } else {
                    values.put(key, ((Number) v).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static <T> T load(Cursor cursor, Class<T> modelClass) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            for (Field f : columns(modelClass)) {
                int i = cursor.getColumnIndex(column(f));
                if (i < 0 || (cursor.isNull(i) && f.getType().isPrimitive())) {
                    continue;
                }
                f.set(model, read(cursor, i, f.getType()));
            }
            ((LitePalSupport) model).markSaved(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load " + modelClass.getName(), e);
        }
    }

    private static Object read(Cursor cursor, int i, Class<?> type) {
        if (cursor.isNull(i)) {
            return null;
        } else if (type == String.class) {
            return cursor.getString(i);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(i) != 0;
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(i);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(i);
        }
        return new Date(cursor.getLong(i));
    }

    /** The model's column fields, from its own class up to (not including) LitePalSupport. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> cached = COLUMNS.get(modelClass);
        if (cached != null) {
            return cached;
        }
        List<Field> fields = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class;
                c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || sqlType(f.getType()) == null || column(f).equals("id")
                        || !names.add(column(f))) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        COLUMNS.put(modelClass, fields);
        return fields;
    }

    private static String column(Field f) {
        return f.getName().toLowerCase(Locale.ROOT);
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        } else if (t == int.class || t == long.class || t == Integer.class || t == Long.class
                || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        } else if (t == double.class || t == float.class || t == Double.class || t == Float.class) {
            return "REAL";
        }
        return null;
    }
}
