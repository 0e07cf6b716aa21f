// Stand-in for ActiveAndroid's Model (com.activeandroid, not served): see ActiveAndroid.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An entity: every non-static, non-transient field of the subclass is a column. Booleans and dates
 * are stored as integers, enums by name, and a field of another Model type as that row's Id.
 */
public abstract class Model {

    private Long id;

    public final Long getId() {
        return id;
    }

    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : persistedFields(getClass())) {
                Object value = field.get(this);
                String column = field.getName();
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Model) {
                    values.put(column, ((Model) value).getId());
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                } else if (value instanceof Enum) {
                    values.put(column, ((Enum<?>) value).name());
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else {
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // The table is named after the class's simple name and each column after its field;
        // ActiveAndroid takes both from the @Table and @Column annotations, and only annotated
        // fields become columns.
        String table = ActiveAndroid.quote(getClass().getSimpleName());
        if (id == null) {
            // insertOrThrow throws when the insert fails, whereas ActiveAndroid's save calls
            // insert, which gives -1 instead of throwing.
            id = ActiveAndroid.getDatabase(getClass()).insertOrThrow(table, null, values);
        } else {
            ActiveAndroid.getDatabase(getClass()).update(table, values, "\"Id\" = ?", new String[]{id.toString()});
        }
        return id;
    }

    public final void delete() {
        ActiveAndroid.getDatabase(getClass()).delete(ActiveAndroid.quote(getClass().getSimpleName()),
                "\"Id\" = ?", new String[]{String.valueOf(id)});
    }

    /** Deletes the rows of a table that match the where clause (all of them when it is null). */
    public static void delete(Class<? extends Model> type, String where, String[] args) {
        ActiveAndroid.getDatabase(type).delete(ActiveAndroid.quote(type.getSimpleName()), where, args);
    }

    static List<Field> persistedFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Runs a query for the query classes. Rows reached through a reference are loaded once per
     * query (cache), so rows that refer to each other load without looping.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Model> List<T> query(Class<T> type, String where, String[] args, String orderBy, Map<String, Model> cache) {
        Cursor cursor = ActiveAndroid.getDatabase(type).query(ActiveAndroid.quote(type.getSimpleName()), null, where, args, null, null, orderBy);
        List<T> rows = new ArrayList<>();
        List<Object[]> references = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                T row = (T) cache.get(type.getName() + '#' + rowId);
                if (row == null) {
                    row = type.getDeclaredConstructor().newInstance();
                    ((Model) row).id = rowId;
                    cache.put(type.getName() + '#' + rowId, row);
                    for (Field field : persistedFields(type)) {
                        int index = cursor.getColumnIndexOrThrow(field.getName());
                        Class<?> t = field.getType();
                        if (cursor.isNull(index)) {
                            continue;
                        }
                        if (Model.class.isAssignableFrom(t)) {
                            references.add(new Object[]{row, field, String.valueOf(cursor.getLong(index))});
                        } else if (t == String.class) {
                            field.set(row, cursor.getString(index));
                        } else if (t.isEnum()) {
                            field.set(row, Enum.valueOf((Class<Enum>) t, cursor.getString(index)));
                        } else if (t == boolean.class || t == Boolean.class) {
                            field.set(row, cursor.getLong(index) != 0);
                        } else if (t == Date.class) {
                            field.set(row, new Date(cursor.getLong(index)));
                        } else if (t == int.class || t == Integer.class) {
                            field.set(row, cursor.getInt(index));
                        } else if (t == long.class || t == Long.class) {
                            field.set(row, cursor.getLong(index));
                        } else if (t == float.class || t == Float.class) {
                            field.set(row, cursor.getFloat(index));
                        } else {
                            field.set(row, cursor.getDouble(index));
                        }
                    }
                }
                rows.add(row);
            }
            cursor.close();
            for (Object[] reference : references) {
                Field field = (Field) reference[1];
                List<? extends Model> target = query((Class<? extends Model>) field.getType(), "\"Id\" = ?",
                        new String[]{(String) reference[2]}, null, cache);
                field.set(reference[0], target.isEmpty() ? null : target.get(0));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }
}
