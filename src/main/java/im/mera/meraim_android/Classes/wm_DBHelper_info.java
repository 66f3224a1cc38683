/*
 * Opens wm_info.db, a key-value table holding one value per key and account_id pair.
 */
package im.mera.meraim_android.Classes;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class wm_DBHelper_info extends SQLiteOpenHelper {
    static String DB_NAME = "wm_info.db";
    static String TB_NAME = "info";

    /**
     * Shared by all instances; this class itself never acquires it, so any locking is done by code
     * that uses the helper.
     */
    static ReadWriteLock lock = new ReentrantReadWriteLock();

    public wm_DBHelper_info(int version) {
        super(wm_Application.get_context(), DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE(key, account_id) lets the same key hold separate values for different accounts,
        // but only one value per account.
        String info_fields = " (id INTEGER PRIMARY KEY ASC, "
                + " account_id TEXT, "
                + " key TEXT, "
                + " value TEXT, "
                + " UNIQUE (key, account_id))";

        String info_create_table = "CREATE TABLE IF NOT EXISTS "+ TB_NAME + info_fields;
        db.execSQL(info_create_table);
    }

    /**
     * An empty upgrade keeps the info table as it is whatever the version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
