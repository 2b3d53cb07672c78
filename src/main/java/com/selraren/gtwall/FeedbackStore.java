/*
 * Caches feedback messages as JSON in one SQLite table keyed by account and message id, capping
 * each account at KEEP rows. put upserts a batch in one transaction and then trims the oldest
 * rows. Each read selects newest-first by id under a LIMIT, and query then reverses the rows, so
 * callers get the newest N messages in ascending id order. Every read and write is scoped to one
 * account string, and put and delete ignore an empty account.
 */
package com.selraren.gtwall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class FeedbackStore extends SQLiteOpenHelper {
    private static final String NAME = "feedback.db";
    private static final int VERSION = 1;
    /**
     * Per-account row cap that trim enforces; span also uses it to bound its range query.
     */
    static final int KEEP = 2000;

    FeedbackStore(Context context) {
        super(context.getApplicationContext(), NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (" +
                "account TEXT NOT NULL, " +
                "id INTEGER NOT NULL, " +
                "time INTEGER NOT NULL, " +
                "json TEXT NOT NULL, " +
                "PRIMARY KEY (account, id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change discards every cached row instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS messages");
        onCreate(db);
    }

    void put(String account, List<JSONObject> messages) {
        if (account.isEmpty() || messages == null || messages.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (JSONObject message : messages) {
                long id = message.optLong("id", 0);
                // Messages with a missing or non-positive id, or with kind "delete", are skipped
                // rather than stored.
                if (id <= 0 || "delete".equals(message.optString("kind"))) continue;
                values.clear();
                values.put("account", account);
                values.put("id", id);
                values.put("time", message.optLong("time", 0));
                values.put("json", message.toString());
                // If the (account, id) pair already exists, its time and json are replaced, so a
                // re-sent message never duplicates a row.
                db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after the transaction ends, so the count it checks includes the rows just
        // committed.
        trim(account);
    }

    void delete(String account, long id) {
        if (account.isEmpty()) return;
        getWritableDatabase().delete("messages", "account = ? AND id = ?", new String[]{account, String.valueOf(id)});
    }

    void clear(String account) {
        getWritableDatabase().delete("messages", "account = ?", new String[]{account});
    }

    private void trim(String account) {
        SQLiteDatabase db = getWritableDatabase();
        // For example, with 2003 rows the delete removes the 3 lowest ids and keeps the 2000
        // highest.
        if (count(account) <= KEEP) return;
        db.execSQL("DELETE FROM messages WHERE account = ? AND id NOT IN " +
                "(SELECT id FROM messages WHERE account = ? ORDER BY id DESC LIMIT " + KEEP + ")",
                new Object[]{account, account});
    }

    int count(String account) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM messages WHERE account = ?", new String[]{account})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    long maxId(String account) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT MAX(id) FROM messages WHERE account = ?", new String[]{account})) {
            // MAX over no rows still returns one row holding NULL, so an account with no messages
            // yields 0.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        }
    }

    List<JSONObject> latest(String account, int count) {
        return query("SELECT json FROM messages WHERE account = ? ORDER BY id DESC LIMIT " + count,
                new String[]{account});
    }

    List<JSONObject> before(String account, long id, int count) {
        return query("SELECT json FROM messages WHERE account = ? AND id < ? ORDER BY id DESC LIMIT " + count,
                new String[]{account, String.valueOf(id)});
    }

    // Messages in [afterId, beforeId) plus up to limit older ones; falls back to the 50 before beforeId if the range is empty.
    List<JSONObject> span(String account, long afterId, long beforeId, int limit) {
        List<JSONObject> recent = query(
                "SELECT json FROM messages WHERE account = ? AND id >= ? AND id < ? ORDER BY id DESC LIMIT " + KEEP,
                new String[]{account, String.valueOf(afterId), String.valueOf(beforeId)});
        // For span(a, 100, 150, 20), recent holds ids 100 to 149, and older holds up to 20 ids
        // below 100. Both lists are already ascending, so appending recent after older gives one
        // ascending list. If the range holds nothing, the result is instead the 50 rows just below
        // beforeId.
        if (recent.isEmpty()) return before(account, beforeId, 50);
        List<JSONObject> older = before(account, afterId, limit);
        older.addAll(recent);
        return older;
    }

    List<Long> ids(String account, int count) {
        ArrayList<Long> ids = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM messages WHERE account = ? ORDER BY id DESC LIMIT " + count,
                new String[]{account})) {
            while (cursor.moveToNext()) ids.add(cursor.getLong(0));
        }
        // Unlike query results, these ids stay in descending order.
        return ids;
    }

    private List<JSONObject> query(String sql, String[] args) {
        ArrayList<JSONObject> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                try {
                    // Rows whose json fails to parse are dropped silently, so the list can be
                    // shorter than the LIMIT.
                    result.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException ignored) {
                }
            }
        }
        // The SQL sorts descending so that LIMIT keeps the newest rows, and reversing turns that
        // into ascending id order.
        Collections.reverse(result);
        return result;
    }
}
