/*
 * Creates and migrates the SQLite file that holds chat messages, one row per message with its
 * session, sender, send state, content and removal flag. Android's helper calls onCreate when the
 * file does not exist yet. It calls onUpgrade when the version given to the constructor is higher
 * than the one stored in the file.
 */
package im.mera.meraim_android.Classes;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//--------------------------------------------------------------------------------------------------
class wm_DBHelper_messages extends SQLiteOpenHelper {
//--------------------------------------------------------------------------------------------------
static String DB_NAME = "wm_messages.db";
static String TB_NAME = "messages";
//--------------------------------------------------------------------------------------------------
public wm_DBHelper_messages(int version)
{
	// The caller chooses the schema version, and raising it is what triggers onUpgrade. The
	// context always comes from wm_Application, not from the caller.
	super(wm_Application.get_context(), DB_NAME, null, version);
}
//--------------------------------------------------------------------------------------------------
@Override
public void onCreate(SQLiteDatabase db) {
	// UNIQUE (msg_id) turns a second insert with the same msg_id into a constraint conflict. id
	// INTEGER PRIMARY KEY is SQLite's row-id alias and is filled in automatically. at_sessions is
	// already listed here, so a freshly created file never needs the upgrade step.
	String im_fields =  "(" +
			"id INTEGER PRIMARY KEY ASC, "+
			" msg_id TEXT, " +
			" session_id TEXT, " +
			" date DATE, " +
			" sender TEXT, " +
			" sender_name TEXT, " +
			" sent BOOLEAN, " +
			" send_status INTEGER, " +
			" lang TEXT, " +
			" type TEXT, " +
			" content TEXT, " +
			" content_key TEXT, "
			+" img_recved BOOLEAN, "
			+" at_uuids TEXT, "
			+" at_sessions TEXT, "
			+" removed BOOLEAN, "
			+ " UNIQUE (msg_id))";
	String im_create_table = "CREATE TABLE IF NOT EXISTS " + TB_NAME + im_fields;
	db.execSQL(im_create_table);

	// These indexes support lookups by session, ordering by date and filtering on the removed
	// flag. IF NOT EXISTS lets the statements run again without error.
	String im_create_index = "create index IF NOT EXISTS idx_im_session on " +	TB_NAME+" (session_id)";
	db.execSQL(im_create_index);
	im_create_index = "create index IF NOT EXISTS idx_im_date on " +	TB_NAME+" (date)";
	db.execSQL(im_create_index);
	im_create_index = "create index IF NOT EXISTS idx_im_removed on " +	TB_NAME+" (removed)";
	db.execSQL(im_create_index);
}
//--------------------------------------------------------------------------------------------------
@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	// Only the exact step from version 1 to 2 is handled, by adding the at_sessions column that
	// version 1 tables lack. Any other pair of versions leaves the schema as it is.
	if (oldVersion == 1 && newVersion == 2) {
		String im_sessions_sql = "alter table " + TB_NAME + " add column at_sessions TEXT";
		db.execSQL(im_sessions_sql);
	}
}
//--------------------------------------------------------------------------------------------------
}
