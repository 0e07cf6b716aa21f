// Stand-in for ActiveAndroid (com.activeandroid, not served): a small working replacement on
// android.database.sqlite with only the members the car-key SDK calls.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Opens the database named by the manifest meta-data AA_DB_NAME. Each Model subclass is one table
 * (the class's simple name) with an "Id" key and one column per persisted field, made on first use.
 */
public final class ActiveAndroid {

    private static SQLiteDatabase database;
    private static final Set<Class<?>> tables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context, boolean loggingEnabled) {
        String name = "Application.db";
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.getString("AA_DB_NAME") != null) {
                name = metaData.getString("AA_DB_NAME");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the default name is kept
        }
        if (database != null) {
            database.close();
        }
        database = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        tables.clear();
    }

    static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        if (tables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + quote(type.getSimpleName())
                    + " (\"Id\" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : Model.persistedFields(type)) {
                Class<?> t = field.getType();
                String sqlType = t == String.class || t.isEnum() ? "TEXT"
                        : t == float.class || t == Float.class || t == double.class || t == Double.class ? "REAL" : "INTEGER";
                sql.append(", ").append(quote(field.getName())).append(' ').append(sqlType);
            }
            database.execSQL(sql.append(')').toString());
        }
        return database;
    }

    static String quote(String identifier) {
        return '"' + identifier + '"';
    }
}
