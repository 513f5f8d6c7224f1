// Stand-in for the download library's database manager (not served here): the downloads table in
// the app's own SQLite database "downloads.db"; every instance on the same context shares it.
package com.tonyodev.fetch2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Status;

public class FetchDatabaseManagerImpl extends SQLiteOpenHelper {
    private static final String TABLE = "downloads";
    private static final String[] COLUMNS = {"id", "url", "file", "grp", "priority", "retries",
            "status", "error", "downloaded", "total", "created"};

    /** One download row; the engine mutates it under its lock and hands out copies. */
    public static final class Record implements Download, Cloneable {
        public int id;
        public String url;
        public String file;
        public int group;
        public Priority priority = Priority.NORMAL;
        public int retries;
        public Status status = Status.NONE;
        public Error error = Error.NONE;
        public long downloaded;
        public long total = -1;
        public long created;

        public Record copy() {
            try {
                return (Record) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        public int getId() { return id; }

        public String getUrl() { return url; }

        public int getGroup() { return group; }

        public String getFile() { return file; }

        public Status getStatus() { return status; }

        public long getCreated() { return created; }
    }

    public FetchDatabaseManagerImpl(Context context) {
        super(context.getApplicationContext(), "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
                + " file TEXT, grp INTEGER, priority TEXT, retries INTEGER, status TEXT, error TEXT,"
                + " downloaded INTEGER, total INTEGER, created INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static ContentValues values(Record r) {
        ContentValues v = new ContentValues();
        v.put("url", r.url);
        v.put("file", r.file);
        v.put("grp", r.group);
        v.put("priority", r.priority.name());
        v.put("retries", r.retries);
        v.put("status", r.status.name());
        v.put("error", r.error.name());
        v.put("downloaded", r.downloaded);
        v.put("total", r.total);
        v.put("created", r.created);
        return v;
    }

    /** Inserts the row and returns its new id. */
    public int insert(Record r) {
        return (int) getWritableDatabase().insertOrThrow(TABLE, null, values(r));
    }

    public void update(Record r) {
        getWritableDatabase().update(TABLE, values(r), "id = ?", new String[]{String.valueOf(r.id)});
    }

    public void delete(int id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    public List<Record> all() {
        return query(null, null);
    }

    /** The download whose file is path, or null. */
    public Download getByFile(String path) {
        List<Record> found = query("file = ?", new String[]{path});
        return found.isEmpty() ? null : found.get(0);
    }

    private List<Record> query(String where, String[] args) {
        List<Record> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null, "id")) {
            while (c.moveToNext()) {
                Record r = new Record();
                r.id = c.getInt(0);
                r.url = c.getString(1);
                r.file = c.getString(2);
                r.group = c.getInt(3);
                r.priority = Priority.valueOf(c.getString(4));
                r.retries = c.getInt(5);
                r.status = Status.valueOf(c.getString(6));
                r.error = Error.valueOf(c.getString(7));
                r.downloaded = c.getLong(8);
                r.total = c.getLong(9);
                r.created = c.getLong(10);
                list.add(r);
            }
        }
        return list;
    }
}
