/*
 * Creates wm_contacts.db with three tables: IM contacts unique by uuid, email contacts unique by
 * email, and phone contacts unique by phone. Each table has an indexed removed flag. The context
 * comes from wm_Application, so the helper must be built after the application's onCreate.
 * onUpgrade handles only the step from version 1 to 2, where it creates the phone table and its
 * index.
 */
package im.mera.meraim_android.Classes;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class wm_DBHelper_contacts extends SQLiteOpenHelper {
    static String DB_NAME = "wm_contacts.db";
    static String TB_NAME = "contacts";
    static String TB_EMAILS_NAME = "contacts_email";
    static String TB_PHONE_NAME = "contacts_phone";

    /**
     * The caller supplies the schema version. SQLiteOpenHelper compares it with the stored version
     * to decide between onCreate and onUpgrade.
     */
    public wm_DBHelper_contacts(int version) {
        super(wm_Application.get_context(), DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // im_contacts
        String im_contacts_fields = " (id INTEGER PRIMARY KEY ASC, "
                + " uuid TEXT, "
                + " uid TEXT, "
                + " name TEXT, "
                + " emails TEXT, "
                + " alias TEXT, "
                + " status_msg TEXT, "
                + " location TEXT, "
                + " pic_md5 TEXT,"
                + " removed BOOLEAN, "
                + " UNIQUE (uuid))";

        String im_contacts_create_table = "CREATE TABLE IF NOT EXISTS "+ TB_NAME + im_contacts_fields;
        db.execSQL(im_contacts_create_table);

        // "IF NOT EXISTS" lets this run on a database that already has the index without failing.
        String im_contacts_create_index = "create index " + "IF NOT EXISTS " + "idx_im_contacts_removed on " + TB_NAME + " (removed)";
        db.execSQL(im_contacts_create_index);

        // contacts
        String email_contacts_fields = " (id INTEGER PRIMARY KEY ASC, "
                + " email TEXT, "
                + " name TEXT, "
                + " alias TEXT, "
                + " vip BOOLEAN, "
                + " removed BOOLEAN, "
                + " pic_tried BOOLEAN, "
                + " status_msg TEXT, "
                + " UNIQUE (email)) ";

        String contacts_create_table = "CREATE TABLE IF NOT EXISTS "+ TB_EMAILS_NAME + email_contacts_fields;
        db.execSQL(contacts_create_table);

        String contacts_create_index = "create index " + "IF NOT EXISTS " + "idx_contacts_removed on " + TB_EMAILS_NAME + " (removed)";
        db.execSQL(contacts_create_index);

        // contacts_phone
        String phone_contacts_fields = " (id INTEGER PRIMARY KEY ASC, "
                + " phone TEXT, "
                + " name TEXT, "
                + " type TEXT, "
                + " removed BOOLEAN, "
                + " UNIQUE (phone)) ";

        String phone_contacts_create_table = "CREATE TABLE IF NOT EXISTS "+ TB_PHONE_NAME + phone_contacts_fields;
        db.execSQL(phone_contacts_create_table);

        String phone_contacts_create_index = "create index " + "IF NOT EXISTS " + "idx_contacts_phone_removed on " + TB_PHONE_NAME + " (removed)";
        db.execSQL(phone_contacts_create_index);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any other version pair, such as 1 to 3, changes nothing here. The phone table then
        // exists only if onCreate built it.
        if (oldVersion == 1 && newVersion == 2) {
            // contacts_phone
            String phone_contacts_fields = " (id INTEGER PRIMARY KEY ASC, "
                    + " phone TEXT, "
                    + " name TEXT, "
                    + " type TEXT, "
                    + " removed BOOLEAN, "
                    + " UNIQUE (phone)) ";

            String phone_contacts_create_table = "CREATE TABLE IF NOT EXISTS "+ TB_PHONE_NAME + phone_contacts_fields;
            db.execSQL(phone_contacts_create_table);

            String phone_contacts_create_index = "create index " + "IF NOT EXISTS " + "idx_contacts_phone_removed on " + TB_PHONE_NAME + " (removed)";
            db.execSQL(phone_contacts_create_index);
        }
    }
}
