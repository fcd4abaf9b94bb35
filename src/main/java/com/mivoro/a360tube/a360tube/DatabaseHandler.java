/*
 * Stores settings as text key/value rows in an SQLite database, with one table per profile and
 * typed helpers that convert ints and doubles to and from strings. The current table name lives in
 * a static field shared by every instance. Each constructor resets it to "settings", and
 * switchTable or setTableName changes it for all handlers at once. Reads return "" or 0 when a key
 * is missing, and writes replace any earlier value stored under the same key.
 */
package com.mivoro.a360tube.a360tube;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final int    DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "360Tube";

    /**
     * Static and non-final; every query, create and drop below uses whatever value it holds at the
     * time of the call.
     */
    private static String TABLE_NAME = "settings";

    private static final String KEY_IDX = "idx";
    private static final String KEY_NAME = "key";
    private static final String KEY_VALUE = "value";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Resets the shared name, so creating any handler moves existing handlers back to
        // "settings" as well.
        TABLE_NAME = "settings";
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + KEY_IDX + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT," + KEY_VALUE + " TEXT" + ")";
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Drops and rebuilds only the current table; other profile tables are left alone.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    public void setTableName(String new_tableName) {
        TABLE_NAME = new_tableName;
    }

    /**
     * Sets the name before the existence check, so InitDatabase.initTable receives a handler that
     * already points at the new table.
     */
    public void switchTable(String new_tableName) {
        setTableName(new_tableName);

        if (!doesTableExists(new_tableName)) {
            InitDatabase.initTable(this, new_tableName);
        }
    }

    private boolean doesTableExists(String tableName) {

        SQLiteDatabase database = this.getReadableDatabase();

        if (database == null) return false;

        // Any row in sqlite_master with that tbl_name counts as existing; the name is bound as a
        // parameter.
        Cursor mCursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.close();
                return true;
            }

            mCursor.close();
        }

        return false;
    }

    public void createTable() {
        SQLiteDatabase database = this.getWritableDatabase();

        if (database == null) return;

        // Has no IF NOT EXISTS, so SQLite rejects it when the table already exists and execSQL
        // throws.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + KEY_IDX + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT," + KEY_VALUE + " TEXT" + ")";
        database.execSQL(CREATE_TABLE);
    }

    public void addData(String new_name, String new_value) {
        SQLiteDatabase database = this.getWritableDatabase();

        if (database == null) return;

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_NAME, new_name);
        contentValues.put(KEY_VALUE, new_value);

        // delete first in case of old values
        String[] whereArgs = {new_name};
        // The key is matched exactly, as getData reads it. Without this delete, repeated saves
        // would pile up rows for the same key.
        database.delete(TABLE_NAME, "key = ? ", whereArgs);

        // now we can insert!
        database.insert(TABLE_NAME, null, contentValues);
        database.close();
    }

    public void addInt(String new_name, int new_value) {
        // Stored as decimal text, for example 1024 becomes "1024", which getInt parses back.
        addData(new_name, Integer.toString(new_value));
    }

    public void addDouble(String new_name, double new_value) {
        addData(new_name, Double.toString(new_value));
    }

    public String getDataByIdx(int position) {
        SQLiteDatabase database = this.getReadableDatabase();

        if (database == null) return "";

        // Looks up by the primary-key row index, not by key name; index 2 below is the value
        // column, given the column order requested here.
        Cursor cursor = database.query(TABLE_NAME, new String[]{KEY_IDX, KEY_NAME, KEY_VALUE},
            KEY_IDX + "=?", new String[]{String.valueOf(position)}, null, null, null, null);

        String data = "";
        if (cursor.moveToFirst()) {
            data = cursor.getString(2);
        }
        cursor.close();

        return data;
    }

    public String getData(String data_name) {

        String select_query = "SELECT value from " + TABLE_NAME + " WHERE key=?";

        SQLiteDatabase database = this.getWritableDatabase();

        if (database == null) return "";

        Cursor cursor = database.rawQuery(select_query, new String[]{String.valueOf(data_name)});

        // If several rows share the key, only the first row returned is read.
        String data = "";
        if (cursor.moveToFirst()) {
            data = cursor.getString(0);
        }
        cursor.close();

        return data;
    }

    public int getInt(String data_name) {
        int return_value = 0;

        try {
            // A missing key gives "", on which parseInt throws, so missing and non-numeric values
            // both become 0.
            return_value = Integer.parseInt(getData(data_name));
        } catch (NumberFormatException exc) {
            return_value = 0;
        }

        return return_value;
    }

    public double getDouble(String data_name) {
        double return_value = 0.0;

        try {
            // Same fallback as getInt: "" or text such as "abc" throws and yields 0.0.
            return_value = Double.parseDouble(getData(data_name));
        } catch (NumberFormatException exc) {
            return_value = 0.0;
        }

        return return_value;
    }

}
