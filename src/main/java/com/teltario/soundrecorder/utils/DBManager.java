/*
 * Keeps one row per recording (file path, played flag, info) in the recordinfo table of a
 * helper-provided SQLite database, and broadcasts the number of unplayed recordings as a launcher
 * badge count. One process-wide instance is created lazily. The write methods and queryTheCursor
 * reopen the shared db field through getWritableDatabase. queryNumber and getUnPlayedFile use that
 * field as an earlier call left it, and return 0 or an empty list when it is null or closed.
 * Updates and deletes match rows by the filename column, never by _id.
 */
package com.teltario.soundrecorder.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
    private DBHelper helper;
    private SQLiteDatabase db;
    private static DBManager instance;
    private static final String BADGE_PKGNAME = "com.teltario.soundrecorder";
    private static final String TABLE_NAME = "recordinfo";
    private static final String COLUMN_NAME_ID = "_id";
    private static final String COLUMN_NAME_FILENAME = "filename";
    private static final String COLUMN_NAME_ISPLAYED = "isplayed";
    private static final String COLUMN_NAME_INFO = "info";

    private DBManager(Context context) {
        helper = new DBHelper(context);
    }

    /**
     * There is no synchronization; the first Context passed builds the helper, and later calls
     * ignore their argument and return that same instance.
     */
    public static DBManager Instance(Context context) {
        if (null == instance) {
            instance = new DBManager(context);
        }
        return instance;
    }

    public void add(List<RecorderFileItem> persons) {
        db = helper.getWritableDatabase();
        if (db != null && db.isOpen()) {
            try {
                db.beginTransaction();
                for (RecorderFileItem person : persons) {
                    // VALUES is positional: null lets SQLite assign _id, and the three
                    // placeholders bind path, played flag and info in the table's column order.
                    db.execSQL("INSERT INTO " + TABLE_NAME + " VALUES("
                            + "null" + ", ?, ?, ?)", new Object[] {
                            person.filepath, person.isPlayed, person.fileinfo
                    });
                }
                // Reached only if every insert succeeded; an exception on any item skips this
                // call, so endTransaction rolls back the whole batch, including items inserted
                // before it.
                db.setTransactionSuccessful();
            } catch (IllegalStateException isE) {
                isE.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    //return: ture is add database successful, otherwise false.
    public boolean add(RecorderFileItem person) {
        db = helper.getWritableDatabase();
        boolean result = false;
        if (db != null && db.isOpen()) {
            try {
                db.beginTransaction();
                db.execSQL("INSERT INTO " + TABLE_NAME + " VALUES(" + "null" + ",?, ?, ?)",
                        new Object[] {
                                person.filepath, person.isPlayed, person.fileinfo
                        });
                db.setTransactionSuccessful();
                // Set only after the transaction is marked successful; any exception leaves it
                // false and the insert is rolled back.
                result = true;
            } catch (IllegalStateException isE) {
                result = false;
                isE.printStackTrace();
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return result;
    }

    public void updateIsPlayed(RecorderFileItem person) {
        db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME_ISPLAYED, person.isPlayed);
        if (db != null && db.isOpen()) {
            // Every row whose filename equals the item's path is updated, so duplicate rows for
            // one file all receive the new flag.
            db.update(TABLE_NAME, cv, COLUMN_NAME_FILENAME + " = ?", new String[] {
                person.filepath
            });
        }
    }

    /**
     * update fielname if rename filename
     * 
     * @param srcFilename
     * @param newFilename
     */
    public void updateFilename(String srcFilename, String newFilename) {
        // A null source path skips the update entirely; a null new name is still written.
        if (srcFilename != null) {
            db = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NAME_FILENAME, newFilename);
            if (db != null && db.isOpen()) {
                db.update(TABLE_NAME, cv, COLUMN_NAME_FILENAME + " = ?", new String[] {
                    srcFilename
                });
            }
        }
    }

    public int deleteRecordFile(RecorderFileItem item) {
        db = helper.getWritableDatabase();
        if (db != null && db.isOpen()) {
            // Returns the number of rows removed, or 0 when no open database could be obtained.
            return db.delete(TABLE_NAME, COLUMN_NAME_FILENAME + " = ?", new String[] {
                item.filepath
            });
        }
        return 0;
    }
    
    public int deleteRecordFile(String path) {
        db = helper.getWritableDatabase();
        int id = 0;
        if (db != null && db.isOpen()) {
            try {
                // Despite its name, id holds the count of deleted rows, and it stays 0 if the
                // delete throws.
                id = db.delete(TABLE_NAME, COLUMN_NAME_FILENAME + " = ?", new String[] {path});
            } catch (IllegalStateException isE) {// db may already be closed
                isE.printStackTrace();
            }
        }
        return id;
    }

    public List<RecorderFileItem> query() {
        ArrayList<RecorderFileItem> persons = new ArrayList<RecorderFileItem>();
        // The cursor comes from queryTheCursor, so only unplayed rows (isplayed = 0) are returned
        // here, not the whole table.
        Cursor c = queryTheCursor();
        if (c != null) {
            while (c.moveToNext()) {
                RecorderFileItem person = new RecorderFileItem();
                person._id = c.getInt(c.getColumnIndex(COLUMN_NAME_ID));
                person.filepath = c.getString(c.getColumnIndex(COLUMN_NAME_FILENAME));
                person.isPlayed = c.getInt(c.getColumnIndex(COLUMN_NAME_ISPLAYED));
                person.fileinfo = c.getString(c.getColumnIndex(COLUMN_NAME_INFO));
                persons.add(person);
            }
            c.close();
        }
        return persons;
    }

    public int queryUnPlayedNum() {
        int number = 0;
        Cursor c = null;
        try {
            c = queryTheCursor();
            if (c != null) {
                // The row count of the unplayed query is the result; the finally block closes the
                // cursor even if counting throws.
                number = c.getCount();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return number;
    }
    
    public int queryNumber(String path) {
        int number = 0;
        if (path == null) {
            return number;
        }
        // Uses the db field without reopening it, so this returns 0 until some other method has
        // opened the database.
        if (db != null && db.isOpen()) {
            // The path is matched with LIKE, so % and _ in it act as wildcards; for example a path
            // of /rec/% counts every unplayed row under /rec/.
            Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE "
                    + COLUMN_NAME_ISPLAYED + " = 0" + " and "
                    + COLUMN_NAME_FILENAME + " like ?", new String[] {
                    path
            });
            if (c != null) {
                number = c.getCount();
                c.close();
            }
        }
        return number;
    }

    /**
     * get unplayed files
     * 
     * @return
     */
    public List<String> getUnPlayedFile() {
        Cursor c = null;
        List<String> persons = new ArrayList<String>();
        // As in queryNumber, the shared field is used as it stands, so a closed or never-opened
        // database yields an empty list.
        if (db != null && db.isOpen()) {
            try {
                c = db.rawQuery("SELECT * FROM " + TABLE_NAME
                        + " WHERE " + COLUMN_NAME_ISPLAYED
                        + " = 0", null);
                if (c != null) {
                    while (c.moveToNext()) {
                        String filename = c.getString(c.getColumnIndex(COLUMN_NAME_FILENAME));
                        // Rows with a null filename are skipped, so the list can be shorter than
                        // the unplayed row count.
                        if (filename != null) {
                            persons.add(filename);
                        }
                    }
                }
            } catch (IllegalStateException isE) {
                isE.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return persons;
    }

    /**
     * The caller owns the returned cursor and must close it; null is returned when no open
     * database was obtained.
     */
    public Cursor queryTheCursor() {
        db = helper.getWritableDatabase();
        Cursor c = null;
        if (db != null && db.isOpen()) {
            c = db.rawQuery("SELECT * FROM " + TABLE_NAME
                    + " WHERE " + COLUMN_NAME_ISPLAYED
                    + " = 0", null); // just update unplayed file
        }
        return c;
    }

    public void closeDB() {
        // After this, queryNumber and getUnPlayedFile return 0 or an empty list until another
        // method reopens the field.
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
    
    public void updateUnplayedFileNumber(Context ctx){
        // The count comes from getUnPlayedFile, so if the shared database is closed at this point
        // the badge is set to 0.
        List<String> list = getUnPlayedFile();
        sendCountUpdateBroadcast(ctx,list.size());
    }
    
    public void sendCountUpdateBroadcast(Context ctx,int number) {
        Intent intent = new Intent();
        // The badge broadcast names this package and a launcher class, and carries the count under
        // badge_count.
        intent.setAction("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", BADGE_PKGNAME);
        intent.putExtra("badge_count_class_name", "com.teltario.soundrecorder.AsusRecorder");
        intent.putExtra("badge_count", number);
        ctx.sendBroadcast(intent);
    }
}
