/*
 * Opens wm_friends.db, whose single friends table stores sent and got flags for each pair of uuid
 * and friend_uuid. The pair is unique, and friend_uuid must not be null. onUpgrade does nothing,
 * so raising the version leaves the existing schema and rows untouched.
 */
package im.mera.meraim_android.Classes;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class wm_DBHelper_friends extends SQLiteOpenHelper {
    static String DB_NAME = "wm_friends.db";
    static String TB_NAME = "friends";

    public wm_DBHelper_friends(int version) {
        super(wm_Application.get_context(), DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String im_friends_fields = " (id INTEGER PRIMARY KEY ASC, "
                + " uuid TEXT, "
                + " friend_uuid NOT NULL, "
                + " sent BOOLEAN, "
                + " got BOOLEAN, "
                + " UNIQUE (uuid, friend_uuid))";

        String im_friends_fields_table = "CREATE TABLE IF NOT EXISTS "+ TB_NAME + im_friends_fields;
        db.execSQL(im_friends_fields_table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
