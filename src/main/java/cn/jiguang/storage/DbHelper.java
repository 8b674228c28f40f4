/*
 * Opens version 1 of the records.db SQLite file through SQLiteOpenHelper, leaving schema work to
 * other code.
 */
package cn.jiguang.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 事件记录库；表由 RecordDatabase.createTable 建立
 */
final class DbHelper extends SQLiteOpenHelper {
    private static final String NAME = "records.db";
    private static final int VERSION = 1;

    DbHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Creates nothing, so the database starts with no tables until createTable runs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Raising VERSION would call this and change nothing in the stored schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
