/*
 * Keeps a single SQLite table, dashboard, that maps stored backup names (app_name) to remote file
 * ids (file_id) through one shared helper instance. getInstance builds the helper once, opens the
 * writable database and creates the table. Every query method then uses that one open sqLiteDB, so
 * getInstance must run before any of them. getDriveFiles turns each row back into an AppBean by
 * splitting the stored name, and marks whether a local copy of that file exists.
 */
package com.braredex.abs;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Rewritten once by getInstance into a full path under the app's databases folder before the
     * helper is built.
     */
    private static String DATABASE_NAME = "Appshare.db";
    @SuppressLint("StaticFieldLeak")
    private static DbHelper dbHelper = null;
    private SQLiteDatabase sqLiteDB = null;
    /**
     * The column order id, app_name, file_id is what the cursor indexes 1 and 2 used below depend
     * on.
     */
    private static final String CREATE_TABLE_DASHBOARD = "create table if not exists dashboard(" +
            "id integer primary key AUTOINCREMENT," +
            "app_name text," +
            "file_id text" +
            ")";

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper; the name rewrite sits
     * inside the null check, so the path is prefixed only once.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (dbHelper == null) {
            DATABASE_NAME = "/data/data/" + context.getPackageName() + "/databases/" + DATABASE_NAME;
            Log.w("DBLOGS", "Path=" + DATABASE_NAME);
            dbHelper = new DbHelper(context);
            dbHelper.createTable();
        }
        return dbHelper;
    }

    /**
     * The table is created here rather than in onCreate, which only logs; create if not exists
     * makes this harmless on each process start when the table is already there.
     */
    private void createTable() {
        sqLiteDB = dbHelper.getWritableDatabase();
        sqLiteDB.execSQL(CREATE_TABLE_DASHBOARD);

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d("DBHelper123", "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the app_name (column 1) of every row; on a query error it returns whatever was
     * gathered, possibly an empty list.
     */
    ArrayList<String> getContent() {
        ArrayList<String> packagelist = new ArrayList<>();
        Cursor cursor;
        try {
            cursor = sqLiteDB.rawQuery("select * from dashboard ", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        packagelist.add(cursor.getString(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packagelist;
    }

    /**
     * Returns the file_id of the first row with this name, or empty text when none matches.
     * String.valueOf turns a null name into the text null, which is then looked up.
     */
    String getDriveFile_ID(String filename) {
        String driveFile_id;
        Cursor cursor = sqLiteDB.rawQuery("Select file_id from dashboard where app_name = ?", new String[]{String.valueOf(filename)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                driveFile_id = cursor.getString(0);
                cursor.close();
                return driveFile_id;
            } else {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Synchronized so that two inserts of one name cannot both pass the hasAppName check, which
     * keeps names added through insert unique.
     */
    public synchronized void insert(String filename, String file_id) {
        ContentValues cv = null;
        try {
            // Insert is skipped when a row with this exact name exists.
            if (!hasAppName(filename)) {
                cv = new ContentValues();
                cv.put("app_name", filename);
                cv.put("file_id", file_id);
                sqLiteDB.insert("dashboard", null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row whose name matches exactly.
     */
    void remove_Content(String FileName) {
        try {
            sqLiteDB.delete("dashboard", "app_name=?", new String[]{FileName});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the table; AUTOINCREMENT keeps counting from the last id, so rows added later get
     * ids that were never used before.
     */
    public void remove_all() {
        try {
            sqLiteDB.execSQL("delete from dashboard");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean hasAppName(String appName) {
        // Matches the whole name only.
        Cursor cursor = sqLiteDB.rawQuery("Select * from dashboard where app_name = ?", new String[]{appName});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Same check as hasAppName, keyed on file_id; a null id is searched as the text null.
     */
    boolean hasFileId(String fileId) {
        Cursor cursor = sqLiteDB.rawQuery("Select * from dashboard where file_id = ?", new String[]{String.valueOf(fileId)});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * loc is the local backup folder checked for copies of each row's file.
     */
    Vector<AppBean> getDriveFiles(String loc) {
        Vector<AppBean> vector = new Vector<>();
        Cursor cursor;
        try {
            cursor = sqLiteDB.rawQuery("select * from dashboard ", null);
            Log.i("get cursor", "---" + cursor.getCount());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AppBean bean = new AppBean();
                        bean.setType("Drive");
                        bean.setId(cursor.getString(2));
                        bean.setNewFilename(cursor.getString(1));
                        // stored name layout: name#_#version#_#package#_#size#_#date#_#target
                        String[] filenameArray = cursor.getString(1).split("#_#");
                        // Example: Notes#_#1.2#_#com.ex.notes#_#2048#_#1000#_#29 gives filename
                        // Notes, version v 1.2, size 2048, date 1000, target 29 and oldFilename
                        // Notes_1.2.apk. A name with fewer than six parts, or with a non-numeric
                        // size or date, throws, and the outer catch ends the whole scan, returning
                        // only beans built before that row.
                        bean.setFilename(filenameArray[0]);
                        bean.setVersion("v "+filenameArray[1]);
                        bean.setPackageName(filenameArray[2]);
                        bean.setSize(Long.parseLong(filenameArray[3]));
                        bean.setDate(Long.parseLong(filenameArray[4]));
                        bean.setTarget(filenameArray[5]);
                        bean.setOldFilename(filenameArray[0] + "_" + filenameArray[1]+".apk");
                        File file = new File(loc + "/" + cursor.getString(1));
                        File file2 = new File(loc + "/" + bean.getOldFilename());
                        // A local copy counts if either the full stored name or the shorter
                        // name_version.apk form exists in loc.
                        if (!file.exists() && !file2.exists()) {
                            bean.setLocal_bck(false);
                        } else {
                            bean.setLocal_bck(true);
                        }
                        vector.add(bean);
                        Log.i("DriveFiles", "Id="
                                + cursor.getString(2) + ",Name=" + cursor.getString(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vector;
    }
}
