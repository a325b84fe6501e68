/*
 * Maps plain objects to SQLite rows by reflection. A class's simple name is its table, and its
 * non-static, non-transient fields, inherited ones included, are matched by name to that table's
 * columns. The field list per class and the column set per table are each looked up once and then
 * cached. Reads build an instance with the no-argument constructor and fill each matching field
 * from the cursor, while writes turn the matching fields into ContentValues. Untyped rows given as
 * column-name maps let the sync code copy rows by table name alone.
 */
package com.tormetra.android.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.hilt.android.qualifiers.ApplicationContext;

/**
 * The app's one database. Each pojo has a table named like its class; the fields whose names are
 * columns of that table are read and written by reflection. The schema is assets/schema.sql.
 */
@Singleton
public class WiSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Opened with schema version 1, so SQLiteOpenHelper runs onCreate only when this file does not
     * exist yet.
     */
    public static final String DATABASE_NAME = "wipos.db";
    private static final String SCHEMA = "schema.sql";

    private final Context context;
    /**
     * Reflectable fields per class, filled lazily by fields() under its lock, since the singleton
     * helper is shared across threads.
     */
    private final Map<Class<?>, List<Field>> fieldsByClass = new HashMap<>();

    @Inject
    public WiSQLiteOpenHelper(@ApplicationContext Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements are split at every semicolon, so a semicolon inside a statement, as in a
        // trigger body or a string literal, would cut it apart. Blank pieces, like the one after
        // the last semicolon, are skipped.
        try (InputStream in = context.getAssets().open(SCHEMA)) {
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String statement : schema.split(";")) {
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable schema asset aborts creation with an unchecked exception.
            throw new IllegalStateException("schema not readable", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public <T> List<T> select(Class<T> clazz) {
        return query(clazz, null, null);
    }

    public <T> T select(Class<T> clazz, long id) {
        return first(query(clazz, "id = ?", new String[]{String.valueOf(id)}));
    }

    /** The first row whose column has the value, or null. */
    public <T> T select(Class<T> clazz, String column, String value) {
        // Only the value is bound as an argument; the column goes into the SQL text as given, so
        // it must be a plain column name. Rows are ordered by id, so "first" means the lowest id.
        return first(query(clazz, column + " = ?", new String[]{value}));
    }

    public <T> List<T> select(Class<T> clazz, String selection, String[] selectionArgs) {
        return query(clazz, selection, selectionArgs);
    }

    /**
     * For example, column "price", operator ">=" and value "10" give the selection "price >= ?"
     * with "10" bound as text.
     */
    public <T> List<T> select(Class<T> clazz, String column, String operator, String value) {
        return query(clazz, column + " " + operator + " ?", new String[]{value});
    }

    public <T> List<T> selectIn(Class<T> clazz, String column, List<String> values) {
        if (values == null || values.isEmpty()) {
            return new ArrayList<>();
        }
        // One placeholder per value, so three values give "column in (?,?,?)".
        String marks = String.join(",", Collections.nCopies(values.size(), "?"));
        return query(clazz, column + " in (" + marks + ")", values.toArray(new String[0]));
    }

    public void delete(Object entity) {
        getWritableDatabase().delete(entity.getClass().getSimpleName(), "id = ?", new String[]{String.valueOf(getId(entity))});
    }

    public void updateOrInsert(Object entity) {
        // Writes every field that is a column. With CONFLICT_REPLACE, a conflicting row is
        // replaced as a whole, so table columns the class lacks take their defaults in the new
        // row.
        getWritableDatabase().insertWithOnConflict(entity.getClass().getSimpleName(), null, toValues(entity), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stores the entity under the next id above the table's highest positive id. */
    public synchronized void insertWithNextPositiveId(Object entity) {
        String table = entity.getClass().getSimpleName();
        // Synchronized so two callers cannot read the same maximum and try the same id. Ids of
        // zero or below are ignored, so with ids -3, 7 and 41 present the entity gets 42.
        try (Cursor cursor = getReadableDatabase().rawQuery("select max(id) from " + table + " where id > 0", null)) {
            insertWithId(entity, cursor.moveToFirst() ? cursor.getLong(0) + 1 : 1);
        }
    }

    /** Stores the entity under the given id, e.g. one of the device's id pool. */
    public void insertWithId(Object entity, long id) {
        // The id is written into the entity first, so toValues includes it and the caller's object
        // carries it afterwards. insertOrThrow throws SQLException when the insert fails, for
        // instance on a constraint.
        setValue(entity, "id", id);
        getWritableDatabase().insertOrThrow(entity.getClass().getSimpleName(), null, toValues(entity));
    }

    private <T> List<T> query(Class<T> clazz, String selection, String[] args) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(clazz.getSimpleName(), null, selection, args, null, null, "id")) {
            while (cursor.moveToNext()) {
                rows.add(fromCursor(clazz, cursor));
            }
        }
        return rows;
    }

    private static <T> T first(List<T> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private <T> T fromCursor(Class<T> clazz, Cursor cursor) {
        try {
            // Needs a no-argument constructor; fields without a matching column keep what the
            // constructor gave them.
            T entity = clazz.getDeclaredConstructor().newInstance();
            for (Field field : fields(clazz)) {
                int index = cursor.getColumnIndex(field.getName());
                // SQL NULL cannot go into a primitive, so such a field keeps its default, e.g. 0
                // for a long, while a boxed field gets null.
                if (index < 0 || (cursor.isNull(index) && field.getType().isPrimitive())) {
                    continue;
                }
                field.set(entity, read(cursor, index, field.getType()));
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Converts by the field's declared type. Booleans live as integers, and any non-zero value
     * reads as true. Every other type, String included, is read as text.
     */
    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index)) {
            return null;
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        }
        return cursor.getString(index);
    }

    private ContentValues toValues(Object entity) {
        ContentValues values = new ContentValues();
        // Only fields named like a column of the entity's table are written; other fields are left
        // out, not rejected.
        Set<String> columns = columns(entity.getClass().getSimpleName());
        try {
            for (Field field : fields(entity.getClass())) {
                if (!columns.contains(field.getName())) {
                    continue;
                }
                put(values, field.getName(), field.get(entity));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Stores by runtime type: null as NULL, Boolean as 1 or 0, byte arrays as blob, Double as
     * real, other numbers such as Integer and Long as integer via longValue, and anything else as
     * its toString text.
     */
    private static void put(ContentValues values, String name, Object value) {
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Boolean) {
            values.put(name, (Boolean) value ? 1 : 0);
        } else if (value instanceof byte[]) {
            values.put(name, (byte[]) value);
        } else if (value instanceof Double) {
            values.put(name, (Double) value);
        } else if (value instanceof Number) {
            values.put(name, ((Number) value).longValue());
        } else {
            values.put(name, value.toString());
        }
    }

    /** Stores a row given by column name; names the table lacks are dropped. False when there is no such table. */
    public boolean updateOrInsert(String table, Map<String, ?> row) {
        Set<String> columns = columns(table);
        ContentValues values = new ContentValues();
        for (Map.Entry<String, ?> entry : row.entrySet()) {
            if (columns.contains(entry.getKey())) {
                put(values, entry.getKey(), entry.getValue());
            }
        }
        if (columns.isEmpty()) {
            return false;
        }
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    /** All rows of a table as column name to value, ordered by id; none when there is no such table. */
    public List<Map<String, Object>> selectRows(String table) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (columns(table).isEmpty()) {
            return rows;
        }
        try (Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    int type = cursor.getType(i);
                    // Integer columns come out as Long and real ones as Double; text, NULL and any
                    // other type go through getString. LinkedHashMap keeps the column order, so
                    // serialising the same row twice gives the same text.
                    row.put(cursor.getColumnName(i), type == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i)
                            : type == Cursor.FIELD_TYPE_FLOAT ? (Object) cursor.getDouble(i) : cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Column names per table, cached for the helper's lifetime; an unknown table caches an empty
     * set.
     */
    private final Map<String, Set<String>> columnsByTable = new HashMap<>();

    private synchronized Set<String> columns(String table) {
        Set<String> columns = columnsByTable.get(table);
        if (columns == null) {
            columns = new HashSet<>();
            try (Cursor cursor = getReadableDatabase().rawQuery("pragma table_info(" + table + ")", null)) {
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                }
            }
            columnsByTable.put(table, columns);
        }
        return columns;
    }

    private synchronized List<Field> fields(Class<?> clazz) {
        List<Field> fields = fieldsByClass.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            // Walks up to, but not including, Object, so inherited fields are mapped too. Subclass
            // fields come first, so findField returns a subclass field before a same-named one
            // above it.
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            fieldsByClass.put(clazz, fields);
        }
        return fields;
    }

    private long getId(Object entity) {
        try {
            Field field = findField(entity.getClass(), "id");
            // The id field may be of any numeric type; it is read boxed and widened to long.
            return ((Number) field.get(entity)).longValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setValue(Object entity, String name, long value) {
        try {
            Field field = findField(entity.getClass(), name);
            // An int or Integer field gets the value cast to int, so 42L becomes 42; any other
            // field is given a Long.
            field.set(entity, field.getType() == int.class || field.getType() == Integer.class ? (Object) (int) value : (Object) value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Searches only the cached list, so static and transient fields are never found.
     */
    private Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new NoSuchFieldException(name);
    }
}
