/*
 * Creates and migrates the SQLite file that holds one row per chat session, separate from the
 * messages file. Each row carries membership, title, last-message and read state, flags such as
 * muted, on-top, grouped and removed, plus draft text and share data. Android's helper runs
 * onCreate for a new file and onUpgrade when the constructor's version is higher than the stored
 * one.
 */
package im.mera.meraim_android.Classes;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//--------------------------------------------------------------------------------------------------
class wm_DBHelper_sessions extends SQLiteOpenHelper {
//--------------------------------------------------------------------------------------------------
static String DB_NAME = "wm_sessions.db";
static String TB_NAME = "sessions";
//--------------------------------------------------------------------------------------------------
public wm_DBHelper_sessions(int version)
{
	// The caller supplies the schema version, and raising it triggers onUpgrade. The context
	// always comes from wm_Application.
	super(wm_Application.get_context(), DB_NAME, null, version);
}
//--------------------------------------------------------------------------------------------------
@Override
public void onCreate(SQLiteDatabase db) {
	// UNIQUE (uuid, session_id) allows the same session_id under different uuid values but rejects
	// a repeat of the same pair. members and admins are single TEXT columns, so any list stored in
	// them has to be encoded into one string by whoever writes the row. pic_md5 is already listed
	// here, so a freshly created file does not depend on the upgrade.
	String im_sessions_fields =   " (" +
			"id INTEGER PRIMARY KEY ASC, "+
			" uuid TEXT, " +
			" session_id TEXT, " +
			" create_date DATE, " +
			" creator TEXT, " +
			" members TEXT, " +
			" admins TEXT, " +
			" title TEXT, " +
			" last_date DATE, " +
			" last_msg TEXT, " +
			" fetch_date DATE, " +
			" groupped BOOLEAN, " +
			" unread INTEGER, " +
			" ontop BOOLEAN, " +
			" last_read_date DATE, " +
			" type INTEGER, " +
			" last_input_method TEXT, " +
			" at_me BOOLEAN, " +
			" mute BOOLEAN, " +
			" welcome_msg TEXT, " +
			" draft TEXT, " +
			" send_failed BOOLEAN, " +
			" newly_added BOOLEAN, " +
			" removed BOOLEAN, " +
			" share_link TEXT, " +
			" verification TEXT, " +
			" pic_md5 TEXT, " +
			" UNIQUE (uuid, session_id))";
	String im_sessions_create_table = "CREATE TABLE IF NOT EXISTS " + TB_NAME + im_sessions_fields;
	db.execSQL(im_sessions_create_table);

	// last_date is indexed to support ordering sessions by their latest activity. groupped and
	// removed are indexed to support filtering on those flags.
	String im_sessions_create_index = "create index IF NOT EXISTS idx_im_session_last_date on " +	TB_NAME+" (last_date)";
	db.execSQL(im_sessions_create_index);

	im_sessions_create_index = "create index IF NOT EXISTS idx_im_session_groupped on " +	TB_NAME+" (groupped)";
	db.execSQL(im_sessions_create_index);

	im_sessions_create_index = "create index IF NOT EXISTS idx_im_session_removed on " +	TB_NAME+" (removed)";
	db.execSQL(im_sessions_create_index);
}
//--------------------------------------------------------------------------------------------------
@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	// Only an upgrade from exactly 1 to exactly 2 alters the table, adding pic_md5. Other version
	// pairs change nothing, so a later version would need its own branch here.
	if (oldVersion == 1 && newVersion == 2) {
		String im_sessions_sql = "alter table " + TB_NAME + " add column pic_md5 TEXT";
		db.execSQL(im_sessions_sql);
	}
}
//--------------------------------------------------------------------------------------------------
}
