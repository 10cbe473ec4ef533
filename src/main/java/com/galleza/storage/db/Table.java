/*
 * Base for table classes that run SQL on the shared Database in one of two ways. When the directly
 * flag is true the SQL runs on the caller's thread. Otherwise the work is posted to
 * App.db().handler() and the caller is blocked, polling every 10 ms, until that task finishes.
 * Each query, exec, insert, update and delete comes as a pair, and the flagged overload chooses
 * the path. Posted tasks and the direct insert, update and delete paths all lock on database, so
 * they do not overlap. Static helpers build SQL fragments by string formatting for subclasses to
 * assemble into queries.
 */
package com.galleza.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.galleza.App;

import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

public abstract class Table implements BaseColumns {
    /**
     * Used only by the instance qualified(column) helper; the SQL methods take their table name as
     * a parameter instead.
     */
    private final String table;
    protected final Database database;

    Table(Database database, String table) {
        this.database = database;
        this.table = table;
    }

    /**
     * With directly true the query runs on the calling thread without taking the database lock;
     * otherwise rawQuery(sql) runs it on the handler thread.
     */
    Cursor rawQuery(String sql, boolean directly) {
        if (directly) {
            return database.getReadableDatabase().rawQuery(sql, null);
        } else {
            return rawQuery(sql);
        }
    }

    Cursor rawQuery(String sql) {
        // active becomes false only as the last step of the posted task, so the polling loop below
        // ends after result has been set.
        final AtomicReference<Boolean> active = new AtomicReference<>(true);
        final AtomicReference<Cursor> result = new AtomicReference<>();

        try {
            App.db().handler().post(() -> {
                synchronized (database) {
                    result.set(database.getReadableDatabase().rawQuery(sql, null));
                }
                active.set(false);
            });
            // Blocks the caller in 10 ms steps; on interruption the exception is logged and
            // whatever result holds is returned, which is null if the task had not run yet.
            while (active.get())
                Thread.sleep(10);
        } catch (InterruptedException e) {
            Timber.e(e);
        }

        return result.get();
    }

    void execSQL(String sql, boolean directly) {
        // The direct exec runs on the calling thread and, unlike the direct insert, update and
        // delete, does not lock on database.
        if (directly) {
            database.getWritableDatabase().execSQL(sql);
        } else {
            execSQL(sql);
        }
    }

    void execSQL(String sql) {
        final AtomicReference<Boolean> active = new AtomicReference<>(true);

        try {
            App.db().handler().post(() -> {
                synchronized (database) {
                    database.getWritableDatabase().execSQL(sql);
                }
                active.set(false);
            });
            while (active.get())
                Thread.sleep(10);
        } catch (InterruptedException e) {
            Timber.e(e);
        }
    }

    protected boolean exists(String sql, boolean directly) {
        Cursor c = rawQuery(sql, directly);
        // moveToFirst is true only when the query returned at least one row; the cursor is closed
        // before the flag is returned.
        boolean exists = c.moveToFirst();
        c.close();

        return exists;
    }

    protected boolean exists(String sql) {
        Cursor c = rawQuery(sql);
        boolean exists = c.moveToFirst();
        c.close();

        return exists;
    }

    protected long insert(String table, ContentValues values, boolean directly) {
        if (directly) {
            synchronized (database) {
                return database.getWritableDatabase().insert(table, null, values);
            }
        } else {
            return insert(table, values);
        }
    }

    protected long insert(String table, ContentValues values) {
        final AtomicReference<Boolean> active = new AtomicReference<>(true);
        // Starts at -1, the value SQLiteDatabase.insert also returns on failure, so a wait
        // interrupted before the task ran yields -1 as well.
        final AtomicReference<Long> rowId = new AtomicReference<>(-1L);

        try {
            App.db().handler().post(() -> {
                synchronized (database) {
                    rowId.set(database.getWritableDatabase().insert(table, null, values));
                }
                active.set(false);
            });
            while (active.get())
                Thread.sleep(10);
        } catch (InterruptedException e) {
            Timber.e(e);
        }

        return rowId.get();
    }

    boolean updateById(String table, ContentValues values, boolean directly) {
        if (directly) {
            synchronized (database) {
                SQLiteDatabase db = database.getWritableDatabase();
                // values must carry _ID; it keys the WHERE clause and is also written back as an
                // unchanged column value.
                int id = values.getAsInteger(_ID);
                // True only when exactly one row changed; an id with no matching row gives 0 and
                // so false.
                return db.update(table, values, _ID + "=?", new String[]{String.valueOf(id)}) == 1;
            }
        } else {
            return updateById(table, values);
        }
    }

    boolean updateById(String table, ContentValues values) {
        final AtomicReference<Boolean> active = new AtomicReference<>(true);
        final AtomicReference<Boolean> result = new AtomicReference<>(false);

        try {
            App.db().handler().post(() -> {
                int id = values.getAsInteger(_ID);
                synchronized (database) {
                    result.set(1 == database.getWritableDatabase().update(table,
                            values, _ID + "=?",
                            new String[]{String.valueOf(id)}));
                }
                active.set(false);
            });
            while (active.get())
                Thread.sleep(10);
        } catch (InterruptedException e) {
            Timber.e(e);
        }

        return result.get();
    }

    boolean deleteById(String table, long id, boolean directly) {
        if (directly) {
            synchronized (database) {
                SQLiteDatabase db = database.getWritableDatabase();
                // True only when exactly one row with this id was deleted.
                return db.delete(table, _ID + "=?", new String[]{String.valueOf(id)}) == 1;
            }
        } else {
            return deleteById(table, id);
        }
    }

    boolean deleteById(String table, long id) {
        final AtomicReference<Boolean> active = new AtomicReference<>(true);
        final AtomicReference<Boolean> result = new AtomicReference<>(false);

        try {
            App.db().handler().post(() -> {
                synchronized (database) {
                    result.set(1 == database.getWritableDatabase().delete(table,
                            _ID + "=?",
                            new String[]{String.valueOf(id)}));
                }
                active.set(false);
            });
            while (active.get())
                Thread.sleep(10);
        } catch (InterruptedException e) {
            Timber.e(e);
        }

        return result.get();
    }

    /**
     * COUNT("_id", "n") gives COUNT(_id) AS n.
     */
    static String COUNT(String column, String alias) {
        return String.format("COUNT(%s) AS %s", column, alias);
    }

    /**
     * The alias comes first and the column second, the reverse of COUNT: SUM("total", "price")
     * gives SUM(price) AS total.
     */
    static String SUM(String alias, String column) {
        return String.format("SUM(%s) AS %s", column, alias);
    }

    static String CASE(String condition, String whenTrue, String whenFalse) {
        return String.format("CASE WHEN %s THEN %s ELSE %s END", condition, whenTrue, whenFalse);
    }

    static String qualified(String table, String column) {
        return String.format("%s.%s", table, column);
    }

    String qualified(String column) {
        return qualified(table, column);
    }

    static String eqNULL(String column) {
        return String.format("%s IS NULL", column);
    }

    /**
     * Inserts value as text with no quoting or escaping, which suits numbers: op("age", ">", 5)
     * gives age>5.
     */
    static String op(String column, String op, Object value) {
        return String.format("%s%s%s", column, op, value);
    }

    /**
     * Example: op("name", "=", "O'Neil") gives name='O''Neil'; a null s is formatted as the text
     * null inside the quotes.
     */
    static String op(String column, String op, String s) {
        // quotes inside the literal are doubled so the value cannot end it early
        return String.format("%s%s'%s'", column, op, s == null ? null : s.replace("'", "''"));
    }

    /**
     * The overload is chosen at compile time from the Object parameter, so the instanceof check is
     * what sends strings to the quoting overload. Any other value, including null, goes unquoted,
     * so eq("id", null) gives id=null.
     */
    static String eq(String column, Object value) {
        if (value instanceof String) {
            return op(column, "=", value.toString());
        } else {
            return op(column, "=", value);
        }
    }

    /**
     * Builds an equality condition between this table's column and a column of another table, e.g.
     * on table lecture column("sid", "subject", "_id") gives lecture.sid = subject._id.
     */
    String column(String column, String table, String columnF) {
        return String.format("%s = %s", qualified(column), qualified(table, columnF));
    }

    /**
     * A null array yields an empty array; each element must be non-null because toString is called
     * on it.
     */
    static String[] whereArgs(Object... args) {
        if (args == null) return new String[0];
        String[] where = new String[args.length];
        for (int i = 0; i < args.length; i++)
            where[i] = args[i].toString();
        return where;
    }
}
