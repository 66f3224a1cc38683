/*
 * Local storage for the messaging client: a lazily created singleton wraps five SQLite helpers
 * (key-value info, contacts, messages, sessions, friends) plus a file store for pictures, QR
 * images and message media. Public save_ and load_ methods build SQL text and run it through one
 * exec_sql_* or query_sql_* helper per database. Each result row comes back as a list of column
 * strings, which intOf, longOf, booleanOf and dateOf map into contact, session and message
 * objects. Binary data lives outside the databases under keys made of a prefix plus ids, usually
 * beside a reduced "_r" or "_s" copy, while rows keep flags, md5 hashes and keys. Dates are stored
 * as whole seconds since the epoch, and only the info database is guarded by a read/write lock
 * here.
 */
package im.mera.meraim_android.Classes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import im.mera.meraim_android.ContactsArch.wm_AddrContact;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.ContactsArch.wm_IMContact;
import im.mera.meraim_android.ContactsArch.wm_IMFriends;
import im.mera.meraim_android.ContactsArch.wm_PhoneContact;
import im.mera.meraim_android.IMArch.wm_IMMessage;
import im.mera.meraim_android.IMArch.wm_IMMessage_Image;
import im.mera.meraim_android.IMArch.wm_IMMessage_Introduction;
import im.mera.meraim_android.IMArch.wm_IMMessage_Link_Tip;
import im.mera.meraim_android.IMArch.wm_IMMessage_System;
import im.mera.meraim_android.IMArch.wm_IMMessage_System11;
import im.mera.meraim_android.IMArch.wm_IMMessage_System12;
import im.mera.meraim_android.IMArch.wm_IMMessage_Text;
import im.mera.meraim_android.IMArch.wm_IMMessage_Tip;
import im.mera.meraim_android.IMArch.wm_IMMessage_Unknown;
import im.mera.meraim_android.IMArch.wm_IMMessage_Voice;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every field below is per instance. An object made with the public constructor instead of
 * shared_store() therefore constructs its own set of helpers and queues its own send-status reset.
 */
public class wm_MailStore {
    //shared store
    static wm_MailStore _share_store=null;
    /**
     * Lazy creation under the class lock means concurrent first calls build one instance. close()
     * does not clear this reference, so after close() the same object comes back with its helper
     * fields set to null and must not be used.
     */
    public synchronized static wm_MailStore shared_store() {
        if (_share_store == null) {
            _share_store = new wm_MailStore();
        }
        return _share_store;
    }

    //data access
    private wm_DBHelper_info m_info_helper=new wm_DBHelper_info(1 );
    private wm_DBHelper_contacts m_contacts_helper=new wm_DBHelper_contacts(2);
    private wm_DBHelper_messages m_messages_helper=new wm_DBHelper_messages(2);
    private wm_DBHelper_sessions m_sessions_helper=new wm_DBHelper_sessions(2);
    private wm_DBHelper_friends m_friends_helper=new wm_DBHelper_friends(1);

    //sim , country code = USA | china | France...    .
    private String m_country_code;
    /**
     * This stays null unless the SIM reported a country. Every phone check and format below treats
     * a null here as "cannot check" and falls back.
     */
    private PhoneNumberUtil m_phone_number_utils;

    /**
     * Field initializers run before this body, so m_messages_helper already exists when the queued
     * reset task touches it.
     */
    public wm_MailStore() {

        //make all send status   not sent    to send failed...
        wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
            @Override
            public void run() {
               // Any message still at send_status 0 when the store is created is moved to -1, so
               // rows left pending by an earlier run read as failed instead of waiting forever.
               // The update is handed to wm_GCD.dispatch_async rather than run inline.
               String sql="update "+wm_DBHelper_messages.TB_NAME+" set send_status = -1 where send_status = 0";
               exec_sql_messages(sql, null);
            }
        });

        //load   country code,   'us' , 'cn' , 'fr'....
        TelephonyManager telephonyManager = (TelephonyManager)wm_Application.get_context().getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager gives a lowercase ISO country code, or an empty string when no SIM
        // country is known. is_valid_phone and formatted_phone upper-case it for libphonenumber.
        m_country_code=telephonyManager.getSimCountryIso();

        //PhoneNumberUtil
        if (!wm_APICaller.is_empty( m_country_code)) {
            m_phone_number_utils=PhoneNumberUtil.getInstance();
        }

    }

    /**
     * Each helper is closed and then nulled, in a fixed order. Tasks queued by the constructor or
     * by clear_all_im_data use these fields when they run, so they must finish before close() is
     * called.
     */
    public void close() {
        //close all data loader...
        m_info_helper.close();
        m_info_helper=null;

        m_contacts_helper.close();
        m_contacts_helper=null;

        m_messages_helper.close();
        m_messages_helper=null;

        m_sessions_helper.close();
        m_sessions_helper=null;

        m_friends_helper.close();
        m_friends_helper=null;
    }

    /**
     * Maps null to "" so text columns are written as empty strings. The loaders then test them
     * with is_empty, which covers both.
     */
    public static String proc_null_string(String _origin) {
        if (_origin == null) {
            return "";
        }
        return _origin;
    }

    /**
     * Non-zero after rounding means true: "1" and "0.5" give true, while "0", "0.4", null and
     * "abc" give false.
     */
    public static boolean booleanOf(String str) {
        int i=intOf(str);
        return i!=0;
    }

    /**
     * Parses through float because stored numbers can come back as "12.0". Math.round then gives
     * 12, "12.6" gives 13, and any parse failure, including null, leaves 0. A float keeps integers
     * exact only up to 2^24, so "16777217" comes back as 16777216.
     */
    public static int intOf(String str) {
        int result=0;
        try {
            //can not convert   "12.0" to int
            float tmp =Float.valueOf(str);
            result=Math.round(tmp);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Stored dates are seconds since the epoch, so "1500000000" becomes Date(1500000000000).
     * Unlike intOf, a null or unparsable string yields null rather than a zero date.
     */
    public static Date dateOf(String str) {
        Date result=null;
        try {
            //can not convert   "12.0" to long
            double tmp=Double.valueOf(str);
            // Math.round(double) returns a long, so "12.7" rounds to 13 seconds before scaling to
            // milliseconds.
            Long num=Math.round(tmp);
            result=new Date(num*1000);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Goes through double, which keeps integers exact up to 2^53. Fractions round to nearest, and
     * null or unparsable input yields 0.
     */
    public static long longOf(String str) {
        long result=0;
        try {
            //can not convert   "12.0" to int
            double tmp =Double.valueOf(str);
            result=Math.round(tmp);
        } catch (Exception e) {
        }
        return result;
    }






    //check mail address format
    public boolean is_valid_email(String _email_addr) {
        // The top-level label must be 2 or more letters, and at least one dotted domain label is
        // required. matches() needs the whole string to match, and a null address throws.
        String ePattern = "[A-Z0-9a-z\\._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}";
        Pattern p = Pattern.compile(ePattern);
        Matcher m = p.matcher(_email_addr);
        return m.matches();
    }

    /**
     * Returns false in three cases: no SIM country, a parse error, or a number that
     * libphonenumber's metadata rejects. The SIM country is only the default region; input
     * starting with "+" and a country code is parsed on its own.
     */
    public boolean is_valid_phone(String _phone) {
        boolean result=false;
        if (m_phone_number_utils==null || wm_APICaller.is_empty( m_country_code)) {
            //just return false... can not check
            return result;
        }
        try {
            // libphonenumber expects upper-case region codes, hence toUpperCase on the SIM value.
            Phonenumber.PhoneNumber parsed= m_phone_number_utils.parse(_phone, m_country_code.toUpperCase());
            if (parsed!=null) {
                result= m_phone_number_utils.isValidNumber(parsed);
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null, not "", when the SIM gave no country, so callers can test for null alone.
     */
    public String get_phone_country_code() {
        if (!wm_APICaller.is_empty( m_country_code)) {
            return m_country_code;
        }
        return null;
    }


    /**
     * Normalizes to E.164 without checking validity. With SIM country "us", "(202) 555-0123" is
     * parsed against region US and comes back as "+12025550123". When there is no SIM country or
     * the text cannot be parsed, the input is returned unchanged, so callers may get either form.
     */
    public String formatted_phone(String _phone) {
        if (m_phone_number_utils==null || wm_APICaller.is_empty(m_country_code)) {
            //can not format, return as is
            return _phone;
        }
        try {
            Phonenumber.PhoneNumber parsed= m_phone_number_utils.parse(_phone, m_country_code.toUpperCase());
            if (parsed!=null) {
                return m_phone_number_utils.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return _phone;
    }

    /**
     * Takes the static write lock on wm_DBHelper_info, which is shared by every store instance, so
     * a write cannot interleave with query_sql_info readers. The finally block releases the lock
     * even when execSQL throws.
     */
    private void exec_sql_info(String _sql, String[] _args) {
        wm_DBHelper_info.lock.writeLock().lock();
        try {
            // Statements with no placeholders are passed with null args and go to the one-argument
            // execSQL.
            if (_args != null) {
                m_info_helper.getWritableDatabase().execSQL(_sql, _args);
            } else {
                m_info_helper.getWritableDatabase().execSQL(_sql);
            }
        } finally {
            wm_DBHelper_info.lock.writeLock().unlock();
        }
    }

    /**
     * Unlike the info database, no lock is taken here for the contacts, messages, sessions and
     * friends helpers. Exceptions from execSQL reach the caller.
     */
    private void exec_sql_contacts(String _sql, String[] _args) {
        if (_args != null) {
            m_contacts_helper.getWritableDatabase().execSQL(_sql, _args);
        } else {
            m_contacts_helper.getWritableDatabase().execSQL(_sql);
        }
    }

    /**
     * The constructor's reset task, clear_all_im_data and every message save go through here.
     * Writes made on the thread that called im_messages_begin_batch_update join that open
     * transaction.
     */
    private void exec_sql_messages(String _sql, String[] _args) {
        if (_args != null) {
            m_messages_helper.getWritableDatabase().execSQL(_sql, _args);
        } else {
            m_messages_helper.getWritableDatabase().execSQL(_sql);
        }
    }

    /**
     * Sessions writes made on the thread that called im_session_begin_batch_update join its
     * transaction until im_session_end_batch_update.
     */
    private void exec_sql_sessions(String _sql, String[] _args) {
        if (_args != null) {
            m_sessions_helper.getWritableDatabase().execSQL(_sql, _args);
        } else {
            m_sessions_helper.getWritableDatabase().execSQL(_sql);
        }
    }

    private void exec_sql_friends(String _sql, String[] _args) {
        if (_args != null) {
            m_friends_helper.getWritableDatabase().execSQL(_sql, _args);
        } else {
            m_friends_helper.getWritableDatabase().execSQL(_sql);
        }
    }


    /**
     * Copies the whole result into memory as strings, one inner list per row in select-column
     * order. NULL columns come back as null and numeric columns as their text, such as "12" or
     * "12.0", which is why the intOf family parses through floating point. An empty result gives
     * an empty list, never null.
     */
    private ArrayList<ArrayList<String>> query_sql_info(String _sql, String[] _selection_args) {
        ArrayList<ArrayList<String>> result=new ArrayList<ArrayList<String>>();
        wm_DBHelper_info.lock.readLock().lock();
        try {
            Cursor c=m_info_helper.getReadableDatabase().rawQuery(_sql, _selection_args);
            // A getCount() of 0 skips the do-while, which would otherwise read from an empty
            // cursor.
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    //get data
                    ArrayList<String> items=new ArrayList<String>();
                    for (int i=0; i < c.getColumnCount(); i++) {
                        items.add(c.getString(i));
                    }
                    result.add(items);
                }while (c.moveToNext());
            }
            // The cursor is closed inside the try, before finally drops the read lock.
            c.close();
        } finally {
            wm_DBHelper_info.lock.readLock().unlock();
        }
        return result;
    }

    /**
     * Same row-to-string copying as query_sql_info but without the lock. An empty result is an
     * empty list rather than null.
     */
    private ArrayList<ArrayList<String>> query_sql_contacts(String _sql, String[] _selection_args) {
        ArrayList<ArrayList<String>> result=new ArrayList<ArrayList<String>>();
        Cursor c=m_contacts_helper.getReadableDatabase().rawQuery(_sql, _selection_args);
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                ArrayList<String> items=new ArrayList<String>();
                for (int i=0; i < c.getColumnCount(); i++) {
                    items.add(c.getString(i));
                }
                result.add(items);
            }while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Used by every message loader. Each inner list follows the column order of that loader's
     * select, so any change there must be matched by the index reads in the decoding code.
     */
    private ArrayList<ArrayList<String>> query_sql_messages(String _sql, String[] _selection_args) {
        ArrayList<ArrayList<String>> result=new ArrayList<ArrayList<String>>();
        Cursor c=m_messages_helper.getReadableDatabase().rawQuery(_sql, _selection_args);
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                ArrayList<String> items=new ArrayList<String>();
                for (int i=0; i < c.getColumnCount(); i++) {
                    items.add(c.getString(i));
                }
                result.add(items);
            }while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Session rows come back as lists read by position; load_im_sessions reads up to 24 columns
     * this way.
     */
    private ArrayList<ArrayList<String>> query_sql_sessions(String _sql, String[] _selection_args) {
        ArrayList<ArrayList<String>> result=new ArrayList<ArrayList<String>>();
        Cursor c=m_sessions_helper.getReadableDatabase().rawQuery(_sql, _selection_args);
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                ArrayList<String> items=new ArrayList<String>();
                for (int i=0; i < c.getColumnCount(); i++) {
                    items.add(c.getString(i));
                }
                result.add(items);
            }while (c.moveToNext());
        }
        c.close();
        return result;
    }


    /**
     * Friends rows come back as single-column lists in load_all_friends_uuids and
     * save_friend_sent.
     */
    private ArrayList<ArrayList<String>> query_sql_friends(String _sql, String[] _selection_args) {
        ArrayList<ArrayList<String>> result=new ArrayList<ArrayList<String>>();
        Cursor c=m_friends_helper.getReadableDatabase().rawQuery(_sql, _selection_args);
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                ArrayList<String> items=new ArrayList<String>();
                for (int i=0; i < c.getColumnCount(); i++) {
                    items.add(c.getString(i));
                }
                result.add(items);
            }while (c.moveToNext());
        }
        c.close();
        return result;
    }


    //info   KV data
    public void save_info(String _account_id, String _value, String _key) {
        // This upserts by select-then-write. Two writers racing between the select and the insert
        // could both insert. The lock only covers each individual statement. A null account is
        // saved as "", as load_info reads it.
        if (_account_id==null) _account_id="";
        // Rows are keyed by the (key, account_id) pair, so the same key may hold a different value
        // for each account.
        String sql="select value from "+wm_DBHelper_info.TB_NAME+" where key = ? and account_id = ?";
        ArrayList<ArrayList<String>> result=query_sql_info(sql, new String[]{_key, _account_id});
        // No rows means insert. One or more rows means update, which rewrites every row matching
        // the pair.
        if (result.size() == 0) {
            //insert
            sql="insert into "+wm_DBHelper_info.TB_NAME+" (account_id, key, value) values (?, ?, ?)";
            exec_sql_info(sql, new String[]{_account_id, _key,_value});
        } else {
            //update
            sql="update "+wm_DBHelper_info.TB_NAME+" set value = ? where key = ? and account_id = ?";
            exec_sql_info(sql, new String[]{_value, _key, _account_id});
        }
    }

    /**
     * Binary values are kept as Base64 text in the same table. Base64.DEFAULT inserts line breaks,
     * which the decode in load_info_data, using the same flag, accepts.
     */
    public void save_info_data(String _account_id, byte[] _data, String _key) {
        String value = Base64.encodeToString(_data, Base64.DEFAULT);
        save_info(_account_id, value, _key);
    }

    /**
     * Returns the first matching value, or null when the pair is absent. A null account maps to ""
     * exactly as in save_info, so save_info(null, "x", "k") is found by load_info(null, "k").
     */
    public String load_info(String _account_id, String _key) {
        String result=null;
        String sql = "select value from " + wm_DBHelper_info.TB_NAME + " where key = ? and account_id = ?";
        ArrayList<ArrayList<String>> rows = query_sql_info(sql, new String[]{_key, _account_id==null?"":_account_id});
        if (rows.size() > 0) {
            result = rows.get(0).get(0);
        }
        return result;
    }

    /**
     * A missing key gives null, which booleanOf turns into false.
     */
    public boolean load_info_boolean(String _account_id, String _key) {
        String str = load_info(_account_id, _key);
        return booleanOf(str);
    }

    /**
     * Missing or non-numeric values read as 0, so a stored 0 cannot be told apart from "not set".
     */
    public int load_info_int(String _account_id, String _key) {
        String str = load_info(_account_id, _key);
        return intOf(str);
    }

    /**
     * Same as load_info_int but through longOf, for values beyond the int range.
     */
    public long load_info_long(String _account_id, String _key) {
        String str=load_info(_account_id, _key);
        return longOf(str);
    }

    /**
     * Null is returned for a missing key, for an empty stored string, or for text that Base64
     * cannot decode, since the decode error is swallowed.
     */
    public byte[] load_info_data(String _account_id, String _key) {
        byte[] result=null;
        String value=load_info(_account_id, _key);
        if (value != null && !value.isEmpty()) {

            try {
                result = Base64.decode(value, Base64.DEFAULT);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * With a real account, only that account's rows are deleted. With null or "", every row is
     * deleted except the listed keys stored under account '', so all other accounts lose their
     * rows as well.
     */
    public void clear_info(String _account_id) {
        String sql="";
        String[] args=null;
        if (_account_id!=null && !_account_id.equals("")) {
            sql="delete from "+wm_DBHelper_info.TB_NAME+" where account_id = ?";
            args=new String[]{_account_id};
        } else {
            // The whitelist is matched against account_id '', which is also where save_info
            // keeps the rows given a null account.
            sql = "delete from " + wm_DBHelper_info.TB_NAME + " where " +
                    "not (account_id = '' and " +
                    "(key = 'device_token' or key = 'group_max' or key = 'xmpp_domain' or key = 'user_rate_times' or key = 'device_guid' or key = 'install_date' or key = 'uploaded_channel')" +
                    ")";
        }
        // args stays null in the second branch, so exec_sql_info uses the one-argument execSQL for
        // the literal statement.
        exec_sql_info(sql, args);
    }


    /**
     * Returns null, not an empty list, when the account has no friends marked sent. String.valueOf
     * turns a null uuid into the text "null", which is then used as the value to match.
     */
    public ArrayList<String> load_all_friends_uuids(String _uuid) {
        ArrayList<String> al=null;
        String sql="select friend_uuid from "+wm_DBHelper_friends.TB_NAME+" where sent = 1 and uuid = ?";
        ArrayList<ArrayList<String>> result=query_sql_friends(sql, new String[]{String.valueOf(_uuid)});
        if (result!=null && result.size()>0) {
            al=new ArrayList<String>();
            for (ArrayList<String> items : result) {
                String uuid=items.get(0);
                al.add(uuid);
            }
        }
        return al;
    }

    /**
     * Parameters come friend first and account second, while the SQL binds account first. A new
     * row starts with got = 0; an existing row only has sent raised, so its got value stays as it
     * was.
     */
    public void save_friend_sent(String _friend_uuid, String _uuid) {
        String sql="select friend_uuid from "+wm_DBHelper_friends.TB_NAME+" where friend_uuid = ? and uuid = ?";
        ArrayList<ArrayList<String>> result=query_sql_friends(sql, new String[]{String.valueOf(_friend_uuid), String.valueOf(_uuid)});
        if (result.size()==0) {
            sql="insert into "+wm_DBHelper_friends.TB_NAME+" (uuid, friend_uuid, sent, got) values (?, ?, 1, 0)";
            exec_sql_friends(sql, new String[]{String.valueOf(_uuid), String.valueOf(_friend_uuid)});
        } else {
            sql="update "+wm_DBHelper_friends.TB_NAME+" set sent = 1 where uuid = ? and friend_uuid = ?";
            exec_sql_friends(sql, new String[]{String.valueOf(_uuid), String.valueOf(_friend_uuid)});
        }
    }

    /**
     * Only clears sent on an existing row; nothing is inserted when the pair is absent.
     */
    public void save_friend_no_sent(String _friend_uuid, String _uuid) {
        String sql="update "+wm_DBHelper_friends.TB_NAME+" set sent = 0 where uuid = ? and friend_uuid = ?";
        exec_sql_friends(sql, new String[]{String.valueOf(_uuid), String.valueOf(_friend_uuid)});
    }



    /**
     * Soft-removed addresses (removed = 1) are skipped. Each list picture comes from the reduced
     * "_r" file. If that file is missing or fails to decode, the original is reduced, the "_r"
     * copy is rewritten and decoding is tried again, so the first load after saving only an
     * original fills the reduced cache. A contact with no stored file gets no picture from this
     * method.
     */
    public ArrayList<wm_AddrContact> load_all_contacts() {
        ArrayList<wm_AddrContact> all=new ArrayList<wm_AddrContact>();
        // Positions 0 to 4 here are the indexes read below: email, name, alias, vip, pic_tried.
        String sql="select email, name, alias, vip, pic_tried from "+wm_DBHelper_contacts.TB_EMAILS_NAME+" where removed = 0";
        ArrayList<ArrayList<String>> result=query_sql_contacts(sql, null);

        //format
        if (result!=null && result.size()>0) {
            for (ArrayList<String> items : result) {
                wm_AddrContact contact=new wm_AddrContact();
                contact.addr = items.get(0);
                contact.name = items.get(1);
                contact.alias=items.get(2);
                contact.vip=booleanOf(items.get(3));

                String cache_key= "addr_contact_pic_" + contact.addr;
                //find
                byte[] cached_data=wm_FileStore.shared_store().get_doc_data(cache_key+"_r");
                if (cached_data!=null) {//ok,  bytes -> ui image
                    try {
                        contact.list_pic=wm_ImageUtils.image_from_data(cached_data);
                    } catch (Exception e) {
                        contact.list_pic=null;
                    }
                }
                if (contact.list_pic==null) {
                    //check original picture
                    cached_data = wm_FileStore.shared_store().get_doc_data(cache_key);
                    if (cached_data != null) {
                        // Rebuilds the reduced copy from the original when no reduced copy
                        // decodes.
                        cached_data = wm_ImageUtils.reduce_image_with_data(cached_data, 7);
                        wm_FileStore.shared_store().save_doc_data(cache_key + "_r", cached_data);
                        //try again
                        try {
                            contact.list_pic=wm_ImageUtils.image_from_data(cached_data);
                        } catch (Exception e) {
                            contact.list_pic=null;
                        }
                    }
                }
                // pic_tried is read from the row regardless of whether a picture was found.
                contact.pic_tried=booleanOf(items.get(4));
                all.add(contact);
            }
        }
        return all;
    }

    /**
     * Only rows with removed = 0 are loaded. Pictures are looked up only for uuids that
     * wm_IMFriends reports as friends; all others get list_pic null. When the reduced file is
     * missing or the row has no pic_md5, the original file is hashed, the hash is written back to
     * the row and a new reduced copy is made, so this load also repairs md5 and cache state.
     */
    public ArrayList<wm_IMContact> load_all_im_contacts() {
        ArrayList<wm_IMContact> all=new ArrayList<wm_IMContact>();
        String sql="select uuid, uid, name, alias, emails, status_msg, pic_md5 from "+wm_DBHelper_contacts.TB_NAME+" where removed = 0";
        ArrayList<ArrayList<String>> result=query_sql_contacts(sql, null);
        if (result!=null && result.size()>0){
            for (ArrayList<String> items : result) {
                wm_IMContact contact = new wm_IMContact();
                contact.uuid=items.get(0);
                contact.uid=items.get(1);
                contact.name=items.get(2);
                contact.alias=items.get(3);
                contact.picture_md5 = items.get(6);
                // An empty md5 column is normalized to null, which is what triggers the repair
                // below.
                if (wm_APICaller.is_empty( contact.picture_md5)) contact.picture_md5 = null;


                if (wm_IMFriends.shared_friends().is_friend(contact.uuid)) {
                    String cache_key="uuid_contact_pic_"+contact.uuid;
                    //find
                    byte[] cached_data=wm_FileStore.shared_store().get_doc_data(cache_key+"_r");
                    if (cached_data!=null) {
                        contact.list_pic=wm_ImageUtils.image_from_data(cached_data);
                    }

                    //may be failed...  for some exception     pic_md5 not update ...
                    if (cached_data==null || contact.picture_md5==null) {
                        cached_data=wm_FileStore.shared_store().get_doc_data(cache_key);
                        if (cached_data!=null) {
                            //generate md5
                            contact.picture_md5=wm_APICaller.md5_data(cached_data);
                            String u_sql="update "+wm_DBHelper_contacts.TB_NAME+" set pic_md5 = ? where uuid = ?";
                            exec_sql_contacts(u_sql, new String[]{contact.picture_md5, String.valueOf(contact.uuid)});
                            //remake smaller data
                            cached_data = wm_ImageUtils.reduce_image_with_data(cached_data, 7);
                            // If reduction yields nothing, the md5 is still saved but no list
                            // picture is set.
                            if (cached_data!=null) {
                                wm_FileStore.shared_store().save_doc_data(cache_key + "_r", cached_data);
                                contact.list_pic = wm_ImageUtils.image_from_data(cached_data);
                            }
                        }
                    }
                } else {
                    contact.list_pic=null;
                }


                //emails
                String emails_str=items.get(4);
                if (!wm_APICaller.is_empty( emails_str)) {
                    String delims="\\|";
                    String[] ss=emails_str.split(delims);
                    ArrayList<String> emails=new ArrayList<String>();
                    for (String en : ss) {
                        if (!wm_APICaller.is_empty( en)) {
                            emails.add(en);
                        }
                    }
                    contact.emails=emails;
                }
                //status_msg
                contact.status_msg=items.get(5);

                all.add(contact);
            }
        }
        return all;
    }

    /**
     * Upserts an address row by email. A new row starts with vip, removed and pic_tried at 0 and
     * no alias. An existing row always gets the new name, but its removed flag is cleared only
     * when _allow_add_removed is true; otherwise a removed address stays hidden from
     * load_all_contacts.
     */
    public void save_contact_addr(String _addr, String _name, boolean _allow_add_removed) {
        String sql="select email from "+wm_DBHelper_contacts.TB_EMAILS_NAME+" where email = ?";
        ArrayList<ArrayList<String>> result=query_sql_contacts(sql, new String[]{String.valueOf(_addr)});
        if (result.size()==0) {
            sql="insert into "+wm_DBHelper_contacts.TB_EMAILS_NAME+" (email, name, vip, removed, pic_tried) values (?, ?, 0, 0, 0)";
            exec_sql_contacts(sql, new String[]{_addr, proc_null_string(_name)});
        } else {
            //update name
            if (_allow_add_removed) {
                // Clearing removed brings a soft-deleted address back into load_all_contacts.
                sql="update "+wm_DBHelper_contacts.TB_EMAILS_NAME+" set name = ?, removed = 0 where email = ?";
            } else {
                sql="update "+wm_DBHelper_contacts.TB_EMAILS_NAME+" set name = ? where email = ?";
            }
            exec_sql_contacts(sql, new String[]{proc_null_string(_name), String.valueOf(_addr)});
        }
    }

    /**
     * Only updates an existing email row; nothing is inserted when the address is unknown. Alias
     * and vip are written on every call, even without a picture. The returned bitmap is decoded
     * from the reduced copy, or is null when _picture_bin is null or empty.
     */
    public Bitmap save_contact_addr(String _addr, String _alias, boolean _vip, byte[] _picture_bin) {
        Bitmap result=null;
        if (_picture_bin!=null && _picture_bin.length>0) {
            String cache_key="addr_contact_pic_"+_addr;
            //save origin data
            wm_FileStore.shared_store().save_doc_data(cache_key, _picture_bin);
            //save reduced data
            _picture_bin=wm_ImageUtils.reduce_image_with_data(_picture_bin, 7);
            wm_FileStore.shared_store().save_doc_data(cache_key+"_r", _picture_bin);
            //create image
            result=wm_ImageUtils.image_from_data(_picture_bin);
        }

        // vip is inlined as a literal 1 or 0, leaving only alias and email as bound parameters.
        String sql = "update "+wm_DBHelper_contacts.TB_EMAILS_NAME+" set alias = ?, vip = "+(_vip?"1":"0")+" where email = ?";
        String args[] = new String[]{proc_null_string(_alias), String.valueOf(_addr)};
        exec_sql_contacts(sql, args);

        return result;
    }

    /**
     * File-only variant: stores the original and the reduced copy and returns the reduced bitmap,
     * without touching the database.
     */
    public Bitmap save_contact_addr(String _addr, byte[] _picture_bin) {
        Bitmap result=null;
        if (_picture_bin!=null && _picture_bin.length>0) {
            String cache_key="addr_contact_pic_"+_addr;
            //save origin data
            wm_FileStore.shared_store().save_doc_data(cache_key, _picture_bin);
            //save reduced data
            _picture_bin=wm_ImageUtils.reduce_image_with_data(_picture_bin, 7);
            wm_FileStore.shared_store().save_doc_data(cache_key+"_r", _picture_bin);
            //create image
            result=wm_ImageUtils.image_from_data(_picture_bin);
        }
        return result;
    }

    /**
     * Decodes the original full-size file, not the "_r" copy. Returns null when no original was
     * saved.
     */
    public Bitmap get_contact_picture_addr(String _addr) {
        Bitmap result=null;
        String cache_key="addr_contact_pic_"+_addr;
        byte[] data=wm_FileStore.shared_store().get_doc_data(cache_key);
        if (data!=null) {
            result=wm_ImageUtils.image_from_data(data);
        }
        return result;
    }

    /**
     * Sets vip alone; no row is created for an unknown address.
     */
    public void save_contact_addr(String _addr, boolean _vip) {
        String sql = "update "+wm_DBHelper_contacts.TB_EMAILS_NAME+" set vip = "+(_vip?"1":"0")+" where email = ?";
        exec_sql_contacts(sql, new String[]{String.valueOf(_addr)});
    }

    /**
     * Soft delete: the row and pictures stay, and save_contact_addr with _allow_add_removed set to
     * true can restore it.
     */
    public void remove_contact_addr(String _addr) {
        String sql = "update "+wm_DBHelper_contacts.TB_EMAILS_NAME+" set removed = 1 where email = ?";
        exec_sql_contacts(sql, new String[]{String.valueOf(_addr)});
    }

    /**
     * Keyed by phone. A new row stores name and type with removed 0. An existing row only gets its
     * name updated, so its type and removed flag are left as they were.
     */
    public void save_phone_contact(String _phone, String _name, String _type) {
        String sql="select phone from "+wm_DBHelper_contacts.TB_PHONE_NAME+" where phone = ?";
        ArrayList<ArrayList<String>> result=query_sql_contacts(sql, new String[]{String.valueOf(_phone)});
        //if not exist, create  new
        if (result.size()==0) {
            sql="insert into "+ wm_DBHelper_contacts.TB_PHONE_NAME+" (phone, name, type, removed) values (?, ?, ?, 0)";
            query_sql_contacts(sql, new String[]{_phone, proc_null_string(_name), proc_null_string(_type)});
        } else {
            sql="update "+wm_DBHelper_contacts.TB_PHONE_NAME+" set name = ? where phone = ?";
            query_sql_contacts(sql, new String[]{proc_null_string(_name), String.valueOf(_phone)});
        }
    }

    /**
     * Soft delete; load_all_phone_contacts then skips the row.
     */
    public void remove_contact_phone(String _phone) {
        String sql="update "+wm_DBHelper_contacts.TB_PHONE_NAME+" set removed = 1 where phone = ?";
        query_sql_contacts(sql, new String[]{String.valueOf(_phone)});
    }

    /**
     * Only a null picture is skipped here. Unlike the address and uuid variants, an empty array is
     * still saved and reduced.
     */
    public Bitmap save_phone_contact(String _phone, byte[] _picture_bin) {
        Bitmap result=null;
        if (_picture_bin!=null) {
            String cache_key="phone_contact_pic_"+_phone;
            //save origin
            wm_FileStore.shared_store().save_doc_data(cache_key, _picture_bin);
            //save reduced
            byte[] r_picture=wm_ImageUtils.reduce_image_with_data(_picture_bin, 7);
            wm_FileStore.shared_store().save_doc_data(cache_key+"_r", r_picture);
            //create image
            result=wm_ImageUtils.image_from_data(r_picture);
        }
        return result;
    }

    /**
     * Returns the original full-size picture, not the reduced list copy.
     */
    public Bitmap get_contact_phone_picture(String _phone) {
        String cache_key="phone_contact_pic_"+_phone;
        byte[] pic_data=wm_FileStore.shared_store().get_doc_data(cache_key);
        Bitmap result=null;
        if (pic_data!=null) {
            result=wm_ImageUtils.image_from_data(pic_data);
        }
        return result;
    }

    public ArrayList<wm_PhoneContact> load_all_phone_contacts() {
        ArrayList<wm_PhoneContact> all=new ArrayList<wm_PhoneContact>();
        // A NULL removed column counts as not removed here. The address and IM contact loaders
        // differ: they require removed = 0.
        String sql = "select phone, name, type from "+wm_DBHelper_contacts.TB_PHONE_NAME+" where removed = 0 or removed is null";
        ArrayList<ArrayList<String>> result=query_sql_contacts(sql, null);
        //format
        for (ArrayList<String> items : result) {
            wm_PhoneContact contact=new wm_PhoneContact();
            contact.phone = items.get(0);
            contact.name = items.get(1);
            contact.type = items.get(2);
            //pic
            String cache_key="phone_contact_pic_"+contact.phone;
            byte[] pic_data=wm_FileStore.shared_store().get_doc_data(cache_key+"_r");
            if (pic_data!=null) {
                //ok, bytes -> image
                try {
                    contact.list_pic=wm_ImageUtils.image_from_data(pic_data);
                } catch (Exception e) {
                    contact.list_pic=null;
                }
            }
            // Same fallback as load_all_contacts: when the reduced copy is absent or fails to
            // decode, rebuild and save it from the original.
            if (contact.list_pic==null) {
                pic_data = wm_FileStore.shared_store().get_doc_data(cache_key);
                if (pic_data != null) {
                    byte[] r_picture = wm_ImageUtils.reduce_image_with_data(pic_data, 7);
                    wm_FileStore.shared_store().save_doc_data(cache_key + "_r", r_picture);
                    contact.list_pic = wm_ImageUtils.image_from_data(r_picture);
                }
            }

            //pic may be nil if do not have records, just return name and phone
            all.add(contact);
        }
        return all;
    }

    /**
     * Upsert keyed by uuid. On update, name, uid, emails and status message are replaced, while
     * alias and pic_md5 keep their stored values. A null or empty email list writes "".
     */
    public void save_im_contact_uuid(String _uuid, String _uid, String _name, ArrayList<String> _emails, String _status_msg) {
        String emails_str="";
        if (_emails!=null && _emails.size()>0) {
            StringBuilder sb=new StringBuilder();
            for (String em : _emails) {
                //just remove "|"
                em = em.replaceAll("\\|", "");
                if (sb.length() > 0) {
                    sb.append('|');
                }
                sb.append(em);
            }
            emails_str=sb.toString();
        }

        // The existence check runs before the insert or update below, so a missing uuid is
        // inserted and an existing one is overwritten.
        String sql="select uuid from "+wm_DBHelper_contacts.TB_NAME+" where uuid = ?";
        ArrayList<ArrayList<String>> result=query_sql_contacts(sql, new String[]{String.valueOf(_uuid)});
        if (result.size()==0) {
            sql="insert into "+wm_DBHelper_contacts.TB_NAME+" (uuid, uid, name, emails, status_msg, removed) values (?, ?, ?, ?, ?, 0)";
            exec_sql_contacts(sql, new String[]{_uuid, proc_null_string(_uid), proc_null_string(_name), emails_str, proc_null_string(_status_msg)});
        } else {
            sql="update "+wm_DBHelper_contacts.TB_NAME+" set uid = ?, name = ?, emails = ?, status_msg = ? where uuid = ?";
            exec_sql_contacts(sql, new String[]{proc_null_string(_uid), proc_null_string(_name), emails_str, proc_null_string(_status_msg), String.valueOf(_uuid)});
        }
    }

    /**
     * A null or empty picture saves nothing and returns null. Otherwise the original and reduced
     * files are written. The md5, given or computed from the original bytes, goes to the contact
     * row's pic_md5, or to the info key "account_avatar_md5" under account _uuid when
     * _for_contacts is false. The return value is the reduced bitmap.
     */
    public Bitmap save_im_contact_uuid(String _uuid, byte[] _picture_bin, String _md5, boolean _for_contacts) {
        Bitmap result=null;
        if (_picture_bin!=null && _picture_bin.length>0) {
            String cache_key="uuid_contact_pic_"+_uuid;
            wm_FileStore.shared_store().save_doc_data(cache_key, _picture_bin);
            //reduced
            byte[] small_data=wm_ImageUtils.reduce_image_with_data(_picture_bin, 7);
            wm_FileStore.shared_store().save_doc_data(cache_key+"_r", small_data);
            result = wm_ImageUtils.image_from_data(small_data);
            //save md5
            String md5=_md5;
            if (md5==null) {
                md5 = wm_APICaller.md5_data(_picture_bin);
            }
            if (_for_contacts) {
                String sql = "update " + wm_DBHelper_contacts.TB_NAME + " set pic_md5 = ? where uuid = ?";
                exec_sql_contacts(sql, new String[]{md5, String.valueOf(_uuid)});
            } else {
                save_info(_uuid, md5, "account_avatar_md5");
            }
        }
        return result;
    }

    /**
     * There are three cases. With _big true, only the original is read. With _big false and an
     * "_r" file present, that file is returned. With _big false and no "_r" file, the original is
     * reduced, saved as "_r" and returned. The result is null when no original exists either.
     */
    public Bitmap get_im_contact_uuid_picture(String _uuid, boolean _big) {
        Bitmap result=null;
        String cache_key="uuid_contact_pic_"+_uuid;
        //find data
        byte[] data=null;
        if (!_big) data = wm_FileStore.shared_store().get_doc_data(cache_key+"_r");
        if (data==null) {//try find largest...    or _big...
            data = wm_FileStore.shared_store().get_doc_data(cache_key);
            //generate smaller
            if (data!=null && !_big) {
                data = wm_ImageUtils.reduce_image_with_data(data, 7);
                wm_FileStore.shared_store().save_doc_data(cache_key+"_r", data);
            }
        }
        //convert to image
        if (data!=null) {
            result = wm_ImageUtils.image_from_data(data);
        }
        return result;
    }

    /**
     * Updates the name only; an unknown uuid changes nothing.
     */
    public void save_im_contact_uuid(String _uuid, String _name) {
        String sql = "update " + wm_DBHelper_contacts.TB_NAME + " set name = ? where uuid = ?";
        String[] args=new String[]{proc_null_string(_name), String.valueOf(_uuid)};
        exec_sql_contacts(sql, args);
    }

    /**
     * Alias is kept in its own column, which save_im_contact_uuid's upsert does not overwrite.
     */
    public void save_im_contact_alias_uuid(String _uuid, String _alias) {
        String sql = "update " + wm_DBHelper_contacts.TB_NAME + " set alias = ? where uuid = ?";
        String[] args=new String[]{proc_null_string(_alias), String.valueOf(_uuid)};
        exec_sql_contacts(sql, args);
    }

    /**
     * A null status message is written as "", which load_all_im_contacts returns as is.
     */
    public void save_im_contact_status_msg_uuid(String _uuid, String _status_msg) {
        String sql="update "+wm_DBHelper_contacts.TB_NAME+" set status_msg = ? where uuid = ?";
        String[] args=new String[]{proc_null_string(_status_msg), String.valueOf(_uuid)};
        exec_sql_contacts(sql, args);
    }

    /**
     * A hard delete of the row, unlike the soft remove used for addresses and phones. The original
     * picture file under this uuid is deleted afterward.
     */
    public void remove_im_contact_uuid(String _uuid) {
       String sql="delete from " + wm_DBHelper_contacts.TB_NAME + " where uuid = ?";
        exec_sql_contacts(sql, new String[]{String.valueOf(_uuid)});

        //   remove cache pic
        String cache_key = "uuid_contact_pic_" + _uuid;
        wm_FileStore.shared_store().delete_doc_data(cache_key);
    }


    /**
     * Clears the address and IM contact rows and their picture files. The phone table and the
     * "phone_contact_pic_" files are left in place.
     */
    public void clear_contacts() {
        //remove contacts...
        String sql="delete from " + wm_DBHelper_contacts.TB_EMAILS_NAME;
        exec_sql_contacts(sql, null);
        sql="delete from " + wm_DBHelper_contacts.TB_NAME;
        exec_sql_contacts(sql, null);

        //clear database..
        sql="VACUUM";
        // VACUUM rebuilds the file to reclaim space. SQLite refuses it inside an open transaction,
        // so it must run after the deletes and outside any batch.
        exec_sql_contacts(sql, null);

        //remove pictures...
        String prefix = "addr_contact_pic_";
        // delete_doc_files takes a prefix; each address picture and its "_r" copy both begin with
        // this one.
        wm_FileStore.shared_store().delete_doc_files(prefix);
        prefix = "uuid_contact_pic_";
        wm_FileStore.shared_store().delete_doc_files(prefix);
    }

    /**
     * Opens a transaction on the sessions database. Android ties a transaction to the calling
     * thread, so the matching end call and the writes meant to be batched must run on that same
     * thread.
     */
    public void im_session_begin_batch_update() {
        m_sessions_helper.getWritableDatabase().beginTransaction();
    }

    /**
     * Marks the transaction successful unconditionally before ending it, so everything written
     * since the begin call commits. These methods offer no rollback path.
     */
    public void im_session_end_batch_update() {
        m_sessions_helper.getWritableDatabase().setTransactionSuccessful();
        m_sessions_helper.getWritableDatabase().endTransaction();
    }

    /**
     * Same pattern for the messages database; pair it with im_messages_end_batch_update on the
     * same thread.
     */
    public void im_messages_begin_batch_update() {
        m_messages_helper.getWritableDatabase().beginTransaction();
    }

    public void im_messages_end_batch_update() {
        m_messages_helper.getWritableDatabase().setTransactionSuccessful();
        m_messages_helper.getWritableDatabase().endTransaction();
    }


    //returns the stored removed flag when the session already exists
    public boolean save_im_session(wm_IMSession _session, String _uuid) {
        // Returns false for a new session, for a failed insert and for an empty session_id. It
        // returns true only when an existing row had its removed flag set.
        boolean result=false;
        if (wm_APICaller.is_empty( _session.session_id)) return false;
        //build member string
        String members_str="";
        // _session.members must not be null, while admins may be. Both become comma-joined uuid
        // lists such as "u1,u2".
        if (_session.members.size()>0) {
            StringBuilder sb=new StringBuilder(_session.members.size()*37-1);
            for (String member_uuid : _session.members) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(member_uuid);
            }
            members_str=sb.toString();
        }
        //build admins string
        String admins_str="";
        if (_session.admins!=null && _session.admins.size()>0) {
            StringBuilder sb=new StringBuilder(_session.admins.size()*37-1);
            for (String admin_uuid : _session.admins) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(admin_uuid);
            }
            admins_str=sb.toString();
        }

        // Null dates are stored as 0 seconds, which dateOf later turns back into the epoch, not
        // null.
        long last_seconds=0;
        if (_session.last_date!=null) {
            last_seconds=_session.last_date.getTime()/1000;
        }
        long fetch_seconds=0;
        if (_session.fetch_date!=null) {
            fetch_seconds=_session.fetch_date.getTime()/1000;
        }
        //check if exist
        String sql="select session_id, removed from "+wm_DBHelper_sessions.TB_NAME+" where session_id = ? and uuid = ?";
        ArrayList<ArrayList<String>> rows=query_sql_sessions(sql, new String[]{_session.session_id, String.valueOf(_uuid)});
        // The insert lists 22 columns but binds 20 values, because removed and last_input_method
        // are written as literal 0 in VALUES; adding a column means keeping both lists in step.
        // Insert errors are swallowed and the method returns false.
        if (rows.size()==0) {//just not exist,  add it
            try {
                sql = "insert into " + wm_DBHelper_sessions.TB_NAME + " (uuid, session_id, creator, members, admins, title, " +
                        "last_date, fetch_date, groupped, unread, removed, ontop, type, last_input_method, at_me, mute, welcome_msg, draft, " +
                        "send_failed, newly_added, share_link, verification) " +
                        "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?)";
                exec_sql_sessions(sql, new String[]{_uuid, _session.session_id, proc_null_string(_session.creator), proc_null_string(members_str), proc_null_string(admins_str), proc_null_string(_session.title),
                        String.valueOf(last_seconds), String.valueOf(fetch_seconds), _session.group ?"1":"0", String.valueOf(_session.unread_count), _session.on_top ?"1":"0", String.valueOf(_session.type),
                        _session.at_me ? "1" : "0", _session.mute ? "1":"0", proc_null_string(_session.welcome_msg), proc_null_string(_session.draft), _session.send_failed ? "1":"0", _session.newly_added ? "1":"0",
                        proc_null_string(_session.share_link), proc_null_string(_session.verification)});
            } catch (Exception e) {
            }
        } else {//update
            // For an existing row the stored removed flag is returned and then cleared by the
            // update below, which brings a soft-removed session back.
            result=booleanOf(rows.get(0).get(1));
            // Group rows refresh members, admins, title and type; one-to-one rows refresh members
            // only. On both paths, dates, unread count, flags, draft and the other columns keep
            // their stored values.
            if (_session.group) {
                sql = "update " +wm_DBHelper_sessions.TB_NAME+" set members = ?, admins = ?, title = ?, groupped = ?, type = ?, removed = 0 where session_id = ? and uuid = ?";
                exec_sql_sessions(sql, new String[]{proc_null_string(members_str), proc_null_string(admins_str), proc_null_string(_session.title), "1", String.valueOf(_session.type), _session.session_id, _uuid});
            } else {
                sql = "update " + wm_DBHelper_sessions.TB_NAME + " set members = ?, groupped = ?, removed = 0 where session_id = ? and uuid = ?";
                exec_sql_sessions(sql, new String[]{proc_null_string(members_str), "0", _session.session_id, _uuid});
            }
        }
        return result;
    }

    /**
     * Insert-only: a msg_id already present is left untouched and false is returned, so repeated
     * saves of the same message are no-ops. A null date means now, and the date is stored in whole
     * seconds.
     */
    private boolean save_im_message(String _msg_id, String _session_id, Date _date, String _sender_uuid, String _sender_name,
                                    boolean _sent, int _send_status, String _lang, String _type, String _content_str, String _data_key,
                                    boolean _got_full_data, String _at_uuids, String _at_session) {
        boolean result=false;
        //check if exist
        String sql="select id from "+wm_DBHelper_messages.TB_NAME+" where msg_id = ?";
        Date date=_date;
        if (date==null) date = new Date();
        ArrayList<ArrayList<String>> rows = query_sql_messages(sql, new String[]{String.valueOf(_msg_id)});
        // Existence is checked by msg_id alone, across all sessions.
        if (rows.size()==0) {//create one
            try {
                sql = "insert into " + wm_DBHelper_messages.TB_NAME + " (msg_id, session_id, date, sender, sender_name, sent, " +
                        "send_status, lang, type, content, content_key, img_recved, at_uuids, at_sessions, removed) " +
                        "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";
                // Only _at_uuids is bound without proc_null_string. Non-text saves pass null,
                // which Android binds as SQL NULL, and the loaders treat NULL and empty alike
                // through is_empty.
                exec_sql_messages(sql, new String[]{proc_null_string(_msg_id), proc_null_string(_session_id), String.valueOf(date.getTime() / 1000), proc_null_string(_sender_uuid), proc_null_string(_sender_name),
                        _sent ? "1" : "0", String.valueOf(_send_status), proc_null_string(_lang), proc_null_string(_type), proc_null_string(_content_str), proc_null_string(_data_key), _got_full_data ? "1" : "0",
                        _at_uuids, proc_null_string(_at_session)});
                // Set only after execSQL returned; a failed insert leaves false.
                result=true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Data files are written before the row, keyed by message id and account. With full data, the
     * original goes to "im_image_<msg>_<uuid>" and a reduced copy to the "_s" key. Otherwise the
     * given bytes are taken as the reduced form and go to the "_r" key. got_full_data is stored as
     * img_recved, which the loaders use to choose among these keys. The row is still inserted when
     * _full_data is null.
     */
    public boolean save_im_message_image(wm_IMMessage_Image _message, String _uuid, byte[] _full_data) {
        boolean result=false;
        if (wm_APICaller.is_empty( _message.session_id) || wm_APICaller.is_empty( _message.msg_id)) return false;
        //save full data first
        if (_full_data!=null) {
            String cache_key="im_image_"+_message.msg_id+"_"+_uuid;
            if (_message.got_full_data) {
                wm_FileStore.shared_store().save_cached_data(cache_key, _full_data);
                //ok ,   generate smaller
                byte[] small_data=wm_ImageUtils.reduce_image_with_data(_full_data, 5);
                wm_FileStore.shared_store().save_cached_data(cache_key+"_s", small_data);
            } else {
                //just save reduced data, small data
                cache_key=cache_key+"_r";
                wm_FileStore.shared_store().save_cached_data(cache_key, _full_data);
            }
        }
        result=save_im_message(_message.msg_id, _message.session_id, _message.date, _message.sender_uuid, _message.sender_name, _message.sent,
                _message.send_status, _message.lang, _message.type, null, _message.data_key, _message.got_full_data, null, null);
        return result;
    }

    /**
     * Voice bytes share the "im_image_" prefix and are stored unreduced under the base key, which
     * is where the loaders look for them. text_content is saved as the row's content, which the
     * loaders parse back with intOf as the voice time.
     */
    public boolean save_im_message_voice(wm_IMMessage_Voice _message, String _uuid, byte[] _full_data) {
        boolean result=false;
        if (wm_APICaller.is_empty(_message.session_id) || wm_APICaller.is_empty( _message.msg_id)) return false;
        //save full data first
        if (_full_data!=null) {
            String cache_key="im_image_"+_message.msg_id+"_"+_uuid;
            wm_FileStore.shared_store().save_cached_data(cache_key, _full_data);
        }

        result = save_im_message(_message.msg_id, _message.session_id, _message.date, _message.sender_uuid, _message.sender_name,
                _message.sent, _message.send_status, _message.lang, _message.type, _message.text_content, _message.data_key,
                _message.got_full_data, null, null);

        return result;
    }

    /**
     * The bytes are stored under the base key, and got_full_data is forced to false in the row.
     */
    public boolean save_im_message_unknown(wm_IMMessage_Unknown _message, String _uuid, byte[] _full_data) {
        boolean result=false;
        if (wm_APICaller.is_empty( _message.session_id) || wm_APICaller.is_empty( _message.msg_id)) return false;
        //save full data first
        if (_full_data!=null) {
            String cache_key = "im_image_" + _message.msg_id + "_" + _uuid;
            wm_FileStore.shared_store().save_cached_data(cache_key, _full_data);
        }

        //unknown never got full data...
        result=save_im_message(_message.msg_id, _message.session_id, _message.date, _message.sender_uuid, _message.sender_name, _message.sent,
                _message.send_status, _message.lang, _message.type, _message.text_content, _message.data_key, false, null, null);
        return result;
    }

    /**
     * Mentioned uuids are comma-joined, so ["u1","u2"] becomes "u1,u2", and the loaders split them
     * back on ",". No mentions stores "".
     */
    public boolean save_im_message_text(wm_IMMessage_Text _message) {
        boolean result=false;
        if (wm_APICaller.is_empty( _message.session_id) || wm_APICaller.is_empty( _message.msg_id)) return false;

        String at_uuids="";
        if (_message.at_uuids!=null && _message.at_uuids.size()>0) {
            StringBuilder sb=new StringBuilder();
            for (String uuid : _message.at_uuids) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(uuid);
            }
            at_uuids=sb.toString();
        }
        result=save_im_message(_message.msg_id, _message.session_id, _message.date, _message.sender_uuid, _message.sender_name, _message.sent,
                _message.send_status, _message.lang, _message.type, _message.text_content, null, false, at_uuids, _message.at_session);

        return result;
    }

    public boolean save_im_message_system11(wm_IMMessage_System11 _message) {
        // Both values go into content_key around a separator. The loaders split on it and keep the
        // first and last pieces, so plain values come back intact but a value containing the
        // separator loses its middle part. A null value becomes the text "null".
        String key=_message.value1+"#MERA#"+_message.value2;
        boolean result=save_im_message( _message.msg_id, _message.session_id, _message.date,
                _message.sender_uuid, _message.sender_name, _message.sent, _message.send_status, _message.lang, _message.type,
                _message.text_content, key, false, null, null);
        return result;
    }

    public boolean save_im_message_system12(wm_IMMessage_System12 _message) {
        // Same packing as save_im_message_system11; the loaders decode both types with the same
        // split.
        String key=_message.value1+"#MERA#"+_message.value2;
        boolean result=save_im_message( _message.msg_id, _message.session_id, _message.date,
                _message.sender_uuid, _message.sender_name, _message.sent, _message.send_status, _message.lang, _message.type,
                _message.text_content, key, false, null, null);
        return result;
    }

    /**
     * The link target travels in content_key, which the loaders hand back to the Link_Tip
     * constructor.
     */
    public boolean save_im_message_link_tip(wm_IMMessage_Link_Tip _message) {
        boolean result=false;
        if (wm_APICaller.is_empty( _message.session_id) || wm_APICaller.is_empty( _message.msg_id)) return false;

        result=save_im_message( _message.msg_id, _message.session_id, _message.date, _message.sender_uuid, _message.sender_name, _message.sent,
                _message.send_status, _message.lang, _message.type, _message.text_content, _message.link_to, false, null, null);
        return result;
    }

    /**
     * Fallback for other types: the text goes to content, with no key, no data file and no
     * mentions.
     */
    public boolean save_im_message_general(wm_IMMessage _message) {
        boolean result=false;
        if (wm_APICaller.is_empty( _message.session_id) || wm_APICaller.is_empty( _message.msg_id)) return false;

        result=save_im_message( _message.msg_id, _message.session_id, _message.date, _message.sender_uuid, _message.sender_name, _message.sent,
                _message.send_status, _message.lang, _message.type, _message.text_content, null, false, null, null);

        return result;
    }


    //----------------------------- batch operation ----------------------------
    public void clear_all_im_data() {
        // Sessions and messages are cleared through one wm_GCD queue and friends through
        // wm_Contacts.CONTACTS_QUEUE_NAME, so those deletes may not have run when this method
        // returns. remove_im_files runs right away on the caller's thread. The info and contacts
        // databases are not touched.
        wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
            @Override
            public void run() {
                //remove sessions
                String sql = "delete from " + wm_DBHelper_sessions.TB_NAME;
                exec_sql_sessions(sql, null);

                sql = "delete from " + wm_DBHelper_messages.TB_NAME;
                exec_sql_messages(sql, null);

                //clear indexes...
                sql = "VACUUM";
                // VACUUM follows each delete-all to shrink the files, and cannot run inside an
                // open batch transaction.
                exec_sql_sessions(sql, null);
                exec_sql_messages(sql, null);

            }
        });

        wm_GCD.dispatch_async(wm_Contacts.CONTACTS_QUEUE_NAME, new Runnable() {
            @Override
            public void run() {
                //remove friends
                String sql = "delete from " + wm_DBHelper_friends.TB_NAME;
                exec_sql_friends(sql, null);
                //reclaim data
                sql = "VACUUM";
                exec_sql_friends(sql, null);
            }
        });

        //try to remove all data...
        remove_im_files();
    }

    //  remove all caches files....
    public void remove_im_files() {
        //remove saved session user pictures...
        String prefix = "session_pic_";
        // Removes by prefix: doc files for session pictures and uuid QR codes, and cached files
        // for group QR codes and every message image and voice file. Discover group pictures under
        // "group_pic_" are not in this list.
        wm_FileStore.shared_store().delete_doc_files(prefix);
        //remove group who invite qr...
        prefix = "group_session_qr_";
        wm_FileStore.shared_store().delete_cached_files(prefix);

        //remove user caches...
        prefix = "im_image_";
        wm_FileStore.shared_store().delete_cached_files(prefix);

        //remove saved qr data...
        prefix = "mera_id_qr_";
        wm_FileStore.shared_store().delete_doc_files(prefix);
    }



    /**
     * Returns the stored QR even when it has expired, then deletes the file, so a stale code is
     * shown once more and the next call returns null. Expiry is the file date plus 3 * 86400 *
     * 1000 = 259,200,000 ms, which is three days; that product fits in an int before it is added
     * to the Long date.
     */
    public Bitmap get_qr_of_uuid(String _uuid) {
        Bitmap result=null;

        String cache_key="mera_id_qr_"+_uuid;
        byte[] data=wm_FileStore.shared_store().get_doc_data(cache_key);
        if (data!=null) {
            result=wm_ImageUtils.image_from_data(data);

            //check should remove it..
            Long d = wm_FileStore.shared_store().get_doc_date(cache_key);
            Long should_remove = d + 3 * 86400 * 1000;
            Long now = (new Date()).getTime();
            if (now > should_remove) {
                wm_FileStore.shared_store().delete_doc_data(cache_key);
            }
        }
        return result;
    }

    /**
     * Stored in the document area rather than the cache. It is removed by remove_im_files, or by
     * get_qr_of_uuid once older than three days.
     */
    public void save_uuid_qr(String _uuid, byte[] _data) {
        String cache_key="mera_id_qr_"+_uuid;
        wm_FileStore.shared_store().save_doc_data(cache_key, _data);
    }

    /**
     * Same three-day rule as get_qr_of_uuid, but against the cache area and the cached file's
     * date.
     */
    public Bitmap get_qr_of_group_session(String _session_id) {
        Bitmap result=null;

        String cache_key="group_session_qr_"+_session_id;
        byte[] data= wm_FileStore.shared_store().get_cached_data(cache_key);
        if (data!=null) {
            result=wm_ImageUtils.image_from_data(data);

            //check should remove it..
            Long d = wm_FileStore.shared_store().get_cached_date(cache_key);
            Long should_remove = d + 3 * 86400 * 1000;
            Long now = (new Date()).getTime();
            if (now > should_remove) {
                wm_FileStore.shared_store().delete_cached_data(cache_key);
            }
        }
        return result;
    }

    /**
     * Cached rather than documents, matching the lookup in get_qr_of_group_session.
     */
    public void save_im_session_qr(String _session_id, byte[] _data) {
        String cache_key="group_session_qr_"+ _session_id;
        wm_FileStore.shared_store().save_cached_data(cache_key, _data);
    }


    /**
     * The element type depends on the flags. With _full_session the list holds wm_IMSession
     * objects; otherwise, with _id_with_time, maps of "session_id" and "timestamp" (the raw
     * fetch_date seconds string); otherwise bare session id strings. A null uuid returns an empty
     * list, and rows with empty members are skipped in every mode. Rows with ontop set come first,
     * then by newest last_date.
     */
    public ArrayList<Object> load_im_sessions(boolean _group, String _uuid, boolean _allow_get_users, boolean _including_removed, boolean _full_session, boolean _id_with_time) {
        ArrayList<Object> all=new ArrayList<Object>();
        if (_uuid == null) {
            return all;
        }
        //load data... and can use group or single...
        String group_flag;
        if (_group) group_flag="1";
        else group_flag="0";
        String removed_condition;
        // "1" is an always-true condition, so removed rows are included without changing the shape
        // of the SQL.
        if (_including_removed) removed_condition="1";
        else removed_condition="removed = 0";

        // The decoding below reads these columns by index, from 0 session_id to 23 pic_md5;
        // create_date at index 1 is selected but not read. group_flag is inlined, while the
        // account uuid is bound.
        String sql="select session_id, create_date, creator, members, title, " +
                "last_date, groupped, unread, last_msg, last_read_date, type, fetch_date, " +
                "last_input_method, at_me, ontop, mute, welcome_msg, draft, send_failed, newly_added, share_link, admins, verification, pic_md5 " +
                "from "+wm_DBHelper_sessions.TB_NAME+" where "+removed_condition+" and groupped = "+group_flag+" and uuid = ? " +
                "order by ontop desc, last_date desc";

        //result
        ArrayList<ArrayList<String>> result=query_sql_sessions(sql, new String[]{_uuid});
        if (result!=null && result.size()>0) {
            for (ArrayList<String> items : result) {
                String members_str = items.get(3);
                if (wm_APICaller.is_empty( members_str)) {
                    continue;//may be removed
                }
                if (_full_session) {
                    wm_IMSession session = new wm_IMSession();
                    session.session_id = items.get(0);
                    session.creator = items.get(2);
                    session.members_from_string(members_str, _allow_get_users);
                    session.title = items.get(4);
                    session.last_date = dateOf(items.get(5));
                    session.group = booleanOf(items.get(6));
                    session.unread_count = intOf(items.get(7));
                    session.last_msg = items.get(8);
                    session.last_read_date = dateOf(items.get(9));
                    session.type = intOf(items.get(10));
                    //
                    session.fetch_date = dateOf(items.get(11));
                    //
                    session.last_input_method=intOf(items.get(12));
                    session.at_me=booleanOf(items.get(13));
                    session.on_top=booleanOf(items.get(14));
                    session.mute=booleanOf(items.get(15));
                    //
                    session.welcome_msg=items.get(16);
                    if (wm_APICaller.is_empty( session.welcome_msg)) {//just set to null
                        session.welcome_msg=null;
                    }
                    session.draft=items.get(17);
                    if (wm_APICaller.is_empty( session.draft)) {//just set to null
                        session.draft=null;
                    }
                    //
                    session.send_failed=booleanOf(items.get(18));
                    session.newly_added=booleanOf(items.get(19));
                    session.share_link=items.get(20);
                    if (wm_APICaller.is_empty( session.share_link)) {//share link
                        session.share_link=null;
                    }
                    //admins
                    String admins_str=items.get(21);
                    if (wm_APICaller.is_empty( admins_str)) {
                        //no admins stored, the creator is the admin
                        if (session.creator!=null && session.members!=null && session.members.contains(session.creator)) {
                            // The creator becomes the sole admin only when the creator is also a
                            // member; otherwise admins keep the session's default.
                            session.admins=new ArrayList<String>();
                            session.admins.add(session.creator);
                        }
                    } else { // still can be nil
                        session.admins_from_string(admins_str);
                    }
                    //verification
                    session.verification=items.get(22);
                    if (wm_APICaller.is_empty( session.verification)) {
                        session.verification=null;
                    }
                    //pic md5
                    session.picture_md5=items.get(23);
                    if (wm_APICaller.is_empty( session.picture_md5)) {
                        session.picture_md5=null;
                    }
                    session.load_picture();


                    all.add(session);
                } else {
                    if (_id_with_time) {
                        String session_id=items.get(0);
                        Map<String,String> d=new HashMap<String, String>();
                        d.put("session_id", session_id);
                        // Index 11 is fetch_date in seconds, passed as stored text such as
                        // "1500000000" rather than as a Date.
                        d.put("timestamp", items.get(11));
                        all.add(d);
                    } else {
                        all.add(items.get(0));
                    }
                }
            }
        }


        return all;
    }

    /**
     * Returns null for an empty uuid or when no session matches, never an empty list. Both group
     * and one-to-one sessions are included, with ontop rows first.
     */
    public ArrayList<String> load_im_session_ids(String _uuid) {
        ArrayList<String> all=null;
        if (wm_APICaller.is_empty( _uuid)) return all;

        String sql="select session_id from "+wm_DBHelper_sessions.TB_NAME+" where removed = 0 and uuid = ? " +
                "order by ontop desc, last_date desc";
        ArrayList<ArrayList<String>> result=query_sql_sessions(sql, new String[]{_uuid});
        if (result!=null && result.size()>0) {
            ArrayList<String> ids=new ArrayList<String>();
            for (ArrayList<String> items : result) {
                ids.add(items.get(0));
            }
            //copy, must not null
            all=new ArrayList<String>();
            all.addAll(ids);
        }
        return all;
    }

    /**
     * A null date stores 0.
     */
    public void save_im_session_fetch_date(String _session_id, Date _fetch_date, String _uuid) {
        long seconds=0;
        if (_fetch_date!=null) {
            seconds=_fetch_date.getTime()/1000;
        }
        String seconds_str=String.valueOf(seconds);
        String sql="update "+wm_DBHelper_sessions.TB_NAME+" set fetch_date = ? where session_id = ? and uuid = ?";
        exec_sql_sessions(sql, new String[]{seconds_str, String.valueOf(_session_id), String.valueOf(_uuid)});
    }

    /**
     * Returns null when nothing is muted; only non-removed rows count.
     */
    public ArrayList<String> get_muted_sessions(String _uuid) {
        ArrayList<String> all=null;
        String sql="select session_id from "+wm_DBHelper_sessions.TB_NAME+" where removed = 0 and mute = 1 and uuid = ?";
        ArrayList<ArrayList<String>> result=query_sql_sessions(sql, new String[]{String.valueOf(_uuid)});
        if (result!=null && result.size()>0) {
            all=new ArrayList<String>();
            for (ArrayList<String> items : result) {
                all.add(items.get(0));
            }
        }
        return all;
    }
    /**
     * Same shape as get_muted_sessions, for rows with ontop = 1.
     */
    public ArrayList<String> get_pintopped_sessions(String _uuid) {
        ArrayList<String> all=null;
        String sql="select session_id from " + wm_DBHelper_sessions.TB_NAME + " where removed = 0 and ontop = 1 and uuid = ?";
        ArrayList<ArrayList<String>> result=query_sql_sessions(sql, new String[]{String.valueOf(_uuid)});
        if (result!=null && result.size()>0) {
            all=new ArrayList<String>();
            for (ArrayList<String> items : result) {
                all.add(items.get(0));
            }
        }
        return all;
    }

    /**
     * Matches both session and account. ontop is inlined as 1 or 0 and drives the "ontop desc"
     * ordering in the session loaders.
     */
    public void save_im_session_ontop(String _session_id, String _uuid, boolean _on_top) {
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set ontop = "+(_on_top ? "1":"0")+
                " where session_id = ? and uuid = ?";
        exec_sql_sessions(sql, new String[]{String.valueOf(_session_id), String.valueOf(_uuid)});
    }

    public void save_im_session_mute(String _session_id, String _uuid, boolean _mute) {
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set mute = "+(_mute ? "1":"0")+
                " where session_id = ? and uuid = ?";
        exec_sql_sessions(sql, new String[]{String.valueOf(_session_id), String.valueOf(_uuid)});
    }

    /**
     * Counts only real messages: tips, link tips and introductions are excluded. Rows whose
     * removed is 1 or NULL are also excluded, since NULL <> 1 is not true in SQL. intOf reads the
     * single count row.
     */
    public int load_im_messages_count_of_session(String _session_id) {
        int result=0;
        String sql="select count(*) from "+wm_DBHelper_messages.TB_NAME+" where session_id = ? and " +
                "type <> 'tip' and type <> 'link_tip' and type <> 'introduction' and removed <> 1";
        ArrayList<ArrayList<String>> all=query_sql_messages(sql, new String[]{String.valueOf(_session_id)});
        if (all!=null && all.size()>0) {
            result=intOf(all.get(0).get(0));
        }
        return result;
    }

    /**
     * Returns null when the session is missing or marked removed, or when last_date is not
     * numeric.
     */
    public Date get_session_last_date(String _session_id, String _uuid) {
        Date result=null;
        String sql="select last_date from "+wm_DBHelper_sessions.TB_NAME+" where removed = 0 and session_id = ? and uuid = ?";
        ArrayList<ArrayList<String>> all=query_sql_sessions(sql, new String[]{String.valueOf(_session_id), String.valueOf(_uuid)});
        if (all!=null && all.size()>0) {
            result=dateOf(all.get(0).get(0));
        }
        return result;
    }

    /**
     * Counts incoming messages (sent <> 1) newer than the last read time, skipping tips, link tips
     * and introductions. The comparison is strict and in whole seconds: with a last read at 1000
     * s, messages at 1000 and 1001 give a count of 1. A null date means 0, so every incoming
     * message counts.
     */
    public int load_im_unread_messages_count_of_session(String _session_id, Date _last_read_date) {
        int result=0;
        long seconds=0;
        if (_last_read_date!=null) seconds=_last_read_date.getTime()/1000;

        String sql="select count(*) from " + wm_DBHelper_messages.TB_NAME + " where session_id = ? and " +
                "type <> 'tip' and type <> 'link_tip' and type <> 'introduction' and date > "+String.valueOf(seconds)+" " +
                "and sent <> 1 and removed <> 1";
        ArrayList<ArrayList<String>> all = query_sql_messages(sql, new String[]{String.valueOf(_session_id)});
        if (all!=null && all.size()>0) {
            result = intOf(all.get(0).get(0));
        }
        return result;
    }

    /**
     * Builds the newest non-tip message with the same decoding as the list loaders, but with fewer
     * branches. Types other than text, image, voice, system, system_11 and system_12 return null,
     * as does a voice message whose duration cannot be found. Unlike the list loaders, it also
     * sets msg.type.
     */
    public wm_IMMessage get_last_im_message_of_session(String _session_id, String _uuid) {
        wm_IMMessage result=null;
        // Column order here is the one both list loaders use, so the items indexes (0 date to 12
        // at_sessions) match across all three decoders.
        String sql="select date, sender, sent, send_status, lang, type, content, msg_id, sender_name, content_key, " +
                "img_recved, at_uuids, at_sessions from "+wm_DBHelper_messages.TB_NAME+" where session_id = ? " +
                "and type <> 'tip' and type <> 'introduction' and type <> 'link_tip' and removed <> 1 " +
                "order by date desc limit 1" ;
        ArrayList<ArrayList<String>> all=query_sql_messages(sql, new String[]{String.valueOf(_session_id)});
        if (all!=null && all.size()>0) {
            ArrayList<String> items=all.get(0);
            wm_IMMessage msg=null;
            String msg_type=items.get(5);
            String content=items.get(6);
            String sender_uuid=items.get(1);
            String sender_name=items.get(8);
            String content_key=items.get(9);
            String msg_id=items.get(7);
            Date msg_date=dateOf(items.get(0));
            // at_uuids stays null when the column is empty; "u1,u2" becomes ["u1","u2"].
            if ("text".equals(msg_type)) {
                //text
                ArrayList<String> at_uuids = null;
                String at_uuids_str = items.get(11);
                if (!wm_APICaller.is_empty( at_uuids_str)) {
                    String[] ss = at_uuids_str.split(",");
                    if (ss != null) {
                        at_uuids = new ArrayList<String>();
                        for (String s : ss) {
                            at_uuids.add(s);
                        }
                    }
                }

                String at_session = items.get(12);//at_sessions

                msg=new wm_IMMessage_Text(content, msg_id, _session_id, sender_uuid, sender_name,
                        msg_date, at_uuids, at_session, wm_IMMgr.shared_mgr());

            } else if ("image".equals(msg_type)) {
                //may be big image: "img_recved" in db
                boolean big_img = booleanOf(items.get(10));
                // With img_recved set, the reduced "_s" copy is tried first, then the original. If
                // neither exists, or img_recved is not set, the "_r" copy is used and the image is
                // reported as not big. Missing files still give a message, with null data.
                String cache_key = "im_image_" + msg_id + "_" + _uuid;
                byte[] image_data = null;
                if (big_img) {
                    image_data = wm_FileStore.shared_store().get_cached_data(cache_key + "_s");
                    if (image_data == null) {
                        image_data = wm_FileStore.shared_store().get_cached_data(cache_key);
                    }
                }
                if (image_data == null) {
                    image_data = wm_FileStore.shared_store().get_cached_data(cache_key + "_r");
                    big_img = false;
                }
                //empty data just ok
                msg = new wm_IMMessage_Image(image_data, content_key, msg_id, _session_id, sender_uuid, sender_name, msg_date, big_img, true, wm_IMMgr.shared_mgr());

            } else if ("voice".equals(msg_type)) {
                String cache_key = "im_image_" + msg_id + "_" + _uuid;
                byte[] voice_data = wm_FileStore.shared_store().get_cached_data(cache_key);
                //voice time, from content
                int voice_time = intOf(content);
                // The duration is first read from content, where 0 means unknown. If the voice
                // file is present, the duration is measured from the file instead. A result still
                // at 0 drops the message, leaving msg null.
                if (voice_time == 0) {
                    //from data!!!
                    if (voice_data != null) {
                        //get player from data
                        voice_time = wm_RecordTools.shared_recorder().calculate_player_time(wm_FileStore.shared_store().get_cached_file(cache_key));
                    }
                }

                if (voice_time > 0) {//that is ok!
                    msg = new wm_IMMessage_Voice(voice_time, content_key, msg_id, _session_id, sender_uuid, sender_name, msg_date, (voice_data != null), true, wm_IMMgr.shared_mgr());
                }

            } else if ("system".equals(msg_type)) {
                msg=new wm_IMMessage_System(content, wm_IMMgr.shared_mgr());
                msg.date=msg_date;
                msg.session_id=_session_id;
                msg.msg_id=msg_id;

            } else if ("system_11".equals(msg_type)) {
                // content_key holds both values joined by the separator, and fewer than two pieces
                // leaves msg null. send_status (column 3) is also passed to this constructor.
                String[] ss=content_key.split("#MERA#");
                if (ss!=null && ss.length>1) {
                    msg = new wm_IMMessage_System11(content, msg_id, _session_id, msg_date,
                            ss[0], ss[ss.length - 1], intOf(items.get(3)), wm_IMMgr.shared_mgr());
                }

            } else if ("system_12".equals(msg_type)) {
                String[] ss= content_key.split("#MERA#");
                if (ss!=null && ss.length>1) {
                    msg = new wm_IMMessage_System12(content, msg_id, _session_id, msg_date,
                            ss[0], ss[ss.length - 1], wm_IMMgr.shared_mgr());
                }
            }

            // Send state and language come from the row for every decoded type.
            if (msg!=null) {
                //info
                msg.sent=booleanOf(items.get(2));
                msg.send_status=intOf(items.get(3));
                msg.lang=items.get(4);
                msg.type=items.get(5);
            }

            result=msg;
        }
        return result;
    }

    /**
     * Matches session_id only, so the rows of every account with this id are updated. With
     * _update_fetch_date, the fetch date is set to the same seconds as last_date. A null date
     * stores 0.
     */
    public void save_im_session_last_date(String _session_id, Date _last_date, String _last_msg, int _unread_count, boolean _update_fetch_date, boolean _at_me) {
        long seconds=0;
        if (_last_date!=null) {
            seconds=_last_date.getTime()/1000;
        }
        String sql;
        String[] args;
        if (_update_fetch_date) {
            sql = "update " + wm_DBHelper_sessions.TB_NAME + " set last_date = ?, fetch_date = ?, last_msg = ?, unread = ?, at_me = ? where session_id = ?";
            args = new String[]{String.valueOf(seconds), String.valueOf(seconds), proc_null_string(_last_msg), String.valueOf(_unread_count), _at_me?"1":"0", String.valueOf(_session_id)};
        } else {
            sql = "update " + wm_DBHelper_sessions.TB_NAME + " set last_date = ?, last_msg = ?, unread = ?, at_me = ? where session_id = ?";
            args = new String[]{String.valueOf(seconds), proc_null_string(_last_msg), String.valueOf(_unread_count), _at_me?"1":"0", String.valueOf(_session_id)};
        }
        exec_sql_sessions(sql, args);
    }

    /**
     * Returns only the base-key file, that is the full image or voice bytes; it is null when only
     * a reduced copy exists.
     */
    public byte[] get_msg_data(String _msg_id, String _uuid) {
        String cache_key = "im_image_" + _msg_id + "_" + _uuid;//may be   nil...  img_recved
        byte[] image_data = wm_FileStore.shared_store().get_cached_data(cache_key);
        return image_data;
    }
    /**
     * Same key as get_msg_data, returned as a File; this is the lookup the loaders use to measure
     * voice duration.
     */
    public File get_msg_data_file(String _msg_id, String _uuid) {
        String cache_key = "im_image_" + _msg_id + "_" + _uuid;//may be   nil...  img_recved
        return wm_FileStore.shared_store().get_cached_file(cache_key);
    }


    /**
     * Matches session_id only. Members are always rewritten, as "" for null or empty. The title
     * changes only when a non-empty one is given, so passing null keeps the old title.
     */
    public void save_im_session(String _session_id, ArrayList<String> _members, String _title) {
        String members_str="";
        if (_members!=null && _members.size()>0) {
            StringBuilder sb=new StringBuilder(_members.size()*37-1);
            for (String member_uuid : _members) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(member_uuid);
            }
            members_str=sb.toString();
        }
        //update
        String sql;
        String[] args;
        if (!wm_APICaller.is_empty( _title)) {
            sql = "update " + wm_DBHelper_sessions.TB_NAME + " set members = ?, title = ? where session_id = ?";
            args = new String[]{members_str, _title, String.valueOf(_session_id)};
        } else {
            sql = "update " + wm_DBHelper_sessions.TB_NAME + " set members = ? where session_id = ?";
            args = new String[]{members_str, String.valueOf(_session_id)};
        }
        exec_sql_sessions(sql, args);
    }

    /**
     * An empty or null list writes "". load_im_sessions treats that as "no admins" and promotes
     * the creator when the creator is a member.
     */
    public void save_im_session(String _session_id, ArrayList<String> _admins) {
        String admins_str="";
        if (_admins!=null && _admins.size()>0) {
            StringBuilder sb=new StringBuilder(_admins.size()*37-1);
            for (String admin_uuid : _admins) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(admin_uuid);
            }
            admins_str=sb.toString();
        }
        //update
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set admins = ? where session_id = ?";
        exec_sql_sessions(sql, new String[] {admins_str, String.valueOf(_session_id)});
    }

    /**
     * Writes the original and a reduced copy under "session_pic_<id>" and its "_r" key. The md5,
     * given or computed from the original, is stored on every row with this session_id. Returns
     * the reduced bitmap, or null when reduction yields nothing.
     */
    public Bitmap save_im_session_picture(String _session_id, byte[] _picture_data, String _md5) {
        String cache_key="session_pic_"+_session_id;
        //save it
        wm_FileStore.shared_store().save_doc_data(cache_key, _picture_data);
        //save reduced one
        byte[] r_data = wm_ImageUtils.reduce_image_with_data(_picture_data, true, 7);
        // The reduced file is written only when reduction produced data.
        if (r_data != null) {
            wm_FileStore.shared_store().save_doc_data(cache_key + "_r", r_data);
        }

        //update md5 ...
        String md5=_md5;
        if (md5==null) {
            md5 = wm_APICaller.md5_data(_picture_data);
        }
        if (md5!=null) {
            String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set pic_md5 = ? where session_id = ?";
            exec_sql_sessions(sql, new String[]{md5, String.valueOf(_session_id)});
        }

        //image
        Bitmap result=null;
        if (r_data!=null) {
            result = wm_ImageUtils.image_from_data(r_data);
        }
        return result;
    }

    /**
     * Matches session_id only, across accounts.
     */
    public void save_im_session_picture_md5(String _session_id, String _md5) {
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set pic_md5 = ? where session_id = ?";
        exec_sql_sessions(sql, new String[] {_md5, String.valueOf(_session_id)});
    }

    /**
     * Sets creator and admins together. The creator is bound as given, and admins follow the same
     * "" rule as the two-argument overload.
     */
    public void save_im_session(String _session_id, String _creator, ArrayList<String> _admins) {
        String admins_str = "";
        if (_admins != null && _admins.size() > 0) {
            StringBuilder sb=new StringBuilder(_admins.size()*37-1);
            for (String admin_uuid : _admins) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(admin_uuid);
            }
            admins_str = sb.toString();
        }

        //update
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set creator = ?, admins = ? where session_id = ?";
        exec_sql_sessions(sql, new String[] {_creator, admins_str, String.valueOf(_session_id)});
    }

    /**
     * A soft remove keeps the row, and a later save_im_session for the same id and account clears
     * removed again. A real remove deletes the row, so the next save inserts a fresh one.
     */
    public void remove_im_session(String _session_id, String _uuid, boolean _real_remove) {//mark removed or real remove...
        String sql;
        if (_real_remove) {
            sql = "delete from " + wm_DBHelper_sessions.TB_NAME + " where session_id = ? and uuid = ?";
        } else {//mark it
            sql = "update " + wm_DBHelper_sessions.TB_NAME + " set removed = 1 where session_id = ? and uuid = ?";
        }
        exec_sql_sessions(sql, new String[]{String.valueOf(_session_id), String.valueOf(_uuid)});
    }

    /**
     * The title is bound as given, without the null-to-"" step that other setters apply.
     */
    public void save_im_session_title(String _session_id, String _title) {
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set title = ? where session_id = ?";
        exec_sql_sessions(sql, new String[] {_title, String.valueOf(_session_id)});
    }

    /**
     * A null draft is saved as "", which load_im_sessions reads back as null.
     */
    public void save_im_session_last_input_method(String _session_id, String _uuid, int _last_input_method, String _draft) {
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set last_input_method = ?, draft = ? where session_id = ? and uuid = ?";
        exec_sql_sessions(sql, new String[] {String.valueOf(_last_input_method), proc_null_string(_draft), String.valueOf(_session_id), String.valueOf(_uuid)});
    }

    /**
     * Matches session_id only; an empty value is turned into null when sessions are loaded.
     */
    public void save_im_session_welcome_msg(String _session_id, String _welcome_msg) {
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set welcome_msg = ? where session_id = ?";
        exec_sql_sessions(sql, new String[] {_welcome_msg, String.valueOf(_session_id)});
    }

    public void save_im_session_verification(String _session_id, String _verification) {
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set verification = ? where session_id = ?";
        exec_sql_sessions(sql, new String[] {_verification, String.valueOf(_session_id)});
    }

    /**
     * Matches session_id only; an empty link reads back as null in load_im_sessions.
     */
    public void save_im_session_share_link(String _session_id, String _share_link) {
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set share_link = ? where session_id = ?";
        exec_sql_sessions(sql, new String[] {_share_link, String.valueOf(_session_id)});
    }

    /**
     * Clears the unread count and the at_me flag together, for every account's row with this id.
     */
    public void zero_im_session_unread(String _session_id) {
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set unread = 0, at_me = 0 where session_id = ?";
        exec_sql_sessions(sql, new String[]{String.valueOf(_session_id)});
    }

    /**
     * at_me is inlined as 1 or 0 and, unlike zero_im_session_unread, is scoped to one account.
     */
    public void save_im_session_atme(String _session_id, String _uuid, boolean _at_me) {
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set at_me = "+(_at_me?"1":"0")+" where session_id = ? and uuid = ?";
        exec_sql_sessions(sql, new String[]{String.valueOf(_session_id), String.valueOf(_uuid)});
    }

    /**
     * _last_read_date must not be null. The seconds value is concatenated into the SQL, and
     * load_im_sessions reads it back with dateOf.
     */
    public void save_im_session_last_read_date(String _session_id, Date _last_read_date) {
        Long d = _last_read_date.getTime() / 1000;
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set last_read_date = "+d+" where session_id = ?";
        exec_sql_sessions(sql, new String[]{String.valueOf(_session_id)});
    }

    /**
     * Inlined 1 or 0, scoped to session and account; load_im_sessions reads it back with
     * booleanOf.
     */
    public void save_im_session_send_failed(String _session_id, String _uuid, boolean _send_failed) {
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set send_failed = "+(_send_failed ? "1":"0")+" where session_id = ? and uuid = ?";
        exec_sql_sessions(sql, new String[]{String.valueOf(_session_id), String.valueOf(_uuid)});
    }

    /**
     * Same form as save_im_session_send_failed, for the newly_added column.
     */
    public void save_im_session_newly_added(String _session_id, String _uuid, boolean _newly_added) {
        String sql = "update " + wm_DBHelper_sessions.TB_NAME + " set newly_added = "+(_newly_added ?"1":"0")+" where session_id = ? and uuid = ?";
        exec_sql_sessions(sql, new String[]{String.valueOf(_session_id), String.valueOf(_uuid)});
    }

    /**
     * Pages back from the newest message: offset 0 with count 20 reads the 20 newest, and offset
     * 20 reads the next 20 older ones. Rows are read newest first and the decoded list is reversed
     * at the end, so each page comes back in chronological order. Returns null for a null uuid or
     * an empty page. Unlike get_last_im_message_of_session, tips, introductions and link tips are
     * included.
     */
    public ArrayList<wm_IMMessage> load_im_messages_of_session(String _session_id, String _uuid, int _start_offset, int _count) {
        ArrayList<wm_IMMessage> messages=null;
        if (_uuid==null) {
            return messages;
        }
        // Offset and count are inlined into LIMIT in the order offset, count.
        String sql="select date, sender, sent, send_status, lang, type, content, msg_id, sender_name, content_key, " +
                "img_recved, at_uuids, at_sessions from "+wm_DBHelper_messages.TB_NAME+" where session_id = ? " +
                "and removed <> 1 order by date desc limit "+ String.valueOf(_start_offset)+", "+String.valueOf(_count);
        ArrayList<ArrayList<String>> all=query_sql_messages(sql, new String[]{String.valueOf(_session_id)});
        if (all!=null && all.size()>0) {
            messages=new ArrayList<wm_IMMessage>();
            for (ArrayList<String> items : all) {
                wm_IMMessage msg = null;
                String msg_type = items.get(5);
                String content = items.get(6);
                String sender_uuid = items.get(1);
                String sender_name = items.get(8);
                String content_key = items.get(9);
                String msg_id = items.get(7);
                Date msg_date = dateOf(items.get(0));
                if ("text".equals(msg_type)) {
                    //text
                    ArrayList<String> at_uuids = null;
                    String at_uuids_str = items.get(11);
                    if (!wm_APICaller.is_empty( at_uuids_str)) {
                        String[] ss = at_uuids_str.split(",");
                        if (ss != null) {
                            at_uuids = new ArrayList<String>();
                            for (String s : ss) {
                                at_uuids.add(s);
                            }
                        }
                    }

                    String at_session = items.get(12);//at_sessions

                    msg = new wm_IMMessage_Text(content, msg_id, _session_id, sender_uuid, sender_name,
                            msg_date, at_uuids, at_session, wm_IMMgr.shared_mgr());
                } else if ("tip".equals(msg_type)) {
                    msg = new wm_IMMessage_Tip(content);
                    msg.date = msg_date;
                    msg.session_id = _session_id;
                    msg.msg_id = msg_id;
                } else if ("introduction".equals(msg_type)) {
                    msg = new wm_IMMessage_Introduction(content, wm_IMMgr.shared_mgr());
                    msg.date = msg_date;
                    msg.session_id = _session_id;
                    msg.msg_id = msg_id;
                } else if ("system".equals(msg_type)) {
                    msg = new wm_IMMessage_System(content, wm_IMMgr.shared_mgr());
                    msg.date = msg_date;
                    msg.session_id = _session_id;
                    msg.msg_id = msg_id;
                } else if ("system_11".equals(msg_type)) {
                    String[] ss = content_key.split("#MERA#");
                    if (ss != null && ss.length > 1) {
                        // content_key is reused to pass the message id as the constructor's second
                        // argument, which get_last_im_message_of_session does directly.
                        content_key = msg_id;
                        msg = new wm_IMMessage_System11(content, content_key, _session_id, msg_date,
                                ss[0], ss[ss.length - 1], intOf(items.get(3)), wm_IMMgr.shared_mgr());
                    }
                } else if ("system_12".equals(msg_type)) {
                    String[] ss = content_key.split("#MERA#");
                    if (ss != null && ss.length > 1) {
                        content_key = msg_id;
                        msg = new wm_IMMessage_System12(content, content_key, _session_id, msg_date,
                                ss[0], ss[ss.length - 1], wm_IMMgr.shared_mgr());
                    }
                } else if ("link_tip".equals(msg_type)) {
                    // Link tips get a date and id but no session id from this loader.
                    msg = new wm_IMMessage_Link_Tip(content, content_key, wm_IMMgr.shared_mgr());
                    msg.date = msg_date;
                    msg.msg_id = msg_id;
                } else if ("image".equals(msg_type)) {
                    //may be big image: "img_recved" in db
                    boolean big_img = booleanOf(items.get(10));
                    String cache_key = "im_image_" + msg_id + "_" + _uuid;
                    byte[] image_data = null;
                    if (big_img) {
                        image_data = wm_FileStore.shared_store().get_cached_data(cache_key + "_s");
                        if (image_data == null) {
                            image_data = wm_FileStore.shared_store().get_cached_data(cache_key);
                        }
                    }
                    if (image_data == null) {
                        image_data = wm_FileStore.shared_store().get_cached_data(cache_key + "_r");
                        big_img = false;
                    }

                    //empty data just ok
                    msg = new wm_IMMessage_Image(image_data, content_key, msg_id, _session_id, sender_uuid, sender_name, msg_date, big_img, true, wm_IMMgr.shared_mgr());

                } else if ("voice".equals(msg_type)) {
                    String cache_key = "im_image_" + msg_id + "_" + _uuid;
                    byte[] voice_data = wm_FileStore.shared_store().get_cached_data(cache_key);
                    //voice time, from content
                    int voice_time = intOf(content);
                    if (voice_time == 0) {
                        //from data!!!
                        if (voice_data != null) {
                            //get player from data
                            voice_time = wm_RecordTools.shared_recorder().calculate_player_time(wm_FileStore.shared_store().get_cached_file(cache_key));
                        }
                    }

                    if (voice_time > 0) {//that is ok!
                        msg = new wm_IMMessage_Voice(voice_time, content_key, msg_id, _session_id, sender_uuid, sender_name, msg_date, (voice_data != null), true, wm_IMMgr.shared_mgr());
                    }

                } else {//unknown?
                    // Any other type becomes wm_IMMessage_Unknown, so no row is dropped for an
                    // unrecognized type. The file lookup here follows img_recved without the "_s"
                    // step.
                    boolean big_img=booleanOf(items.get(10));
                    String cache_key="im_image_"+msg_id+"_"+_uuid;
                    byte[] image_data=null;
                    if (big_img) {
                        image_data=wm_FileStore.shared_store().get_cached_data(cache_key);
                    }
                    if (image_data==null) {
                        image_data=wm_FileStore.shared_store().get_cached_data(cache_key+"_r");
                    }

                    msg = new wm_IMMessage_Unknown(msg_type, content, content_key, msg_id,
                            _session_id, sender_uuid, sender_name, msg_date, wm_IMMgr.shared_mgr());

                }

                if (msg != null) {
                    msg.sent = booleanOf(items.get(2));
                    msg.send_status = intOf(items.get(3));
                    msg.lang = items.get(4);

                    messages.add(msg);
                }
            }

            // Flips the newest-first rows into chronological order.
            Collections.reverse(messages);
        }
        return messages;
    }

    /**
     * Loads every message newer than _to_date, up to 999, plus up to 10 older ones as context,
     * returned oldest first. Example with message dates 101 to 107 s and _to_date at 104 s: the
     * first query gives 105, 106, 107, reversed to 107, 106, 105. The second query, newest first
     * with offset 3, gives 104 down to 101. The joined list 107 to 101 is reversed at the end into
     * 101 to 107. If nothing is newer than _to_date, the result is null, with no older context.
     */
    public ArrayList<wm_IMMessage> load_im_messages_of_session(String _session_id, String _uuid, Date _to_date) {
        ArrayList<wm_IMMessage> messages=null;
        if (_uuid==null) {
            return messages;
        }

        //date
        long seconds=0;
        // A null date means 0, so every message counts as newer.
        if (_to_date!=null) seconds=_to_date.getTime()/1000;
        String sql="select date, sender, sent, send_status, lang, type, content, msg_id, sender_name, content_key, " +
                "img_recved, at_uuids, at_sessions from "+wm_DBHelper_messages.TB_NAME+" where session_id = ? " +
                "and date > "+String.valueOf(seconds)+" and removed <> 1 order by date limit 999";
        ArrayList<ArrayList<String>> all = query_sql_messages(sql, new String[]{String.valueOf(_session_id)});
        if (all!=null && all.size()>0) {
            ArrayList<ArrayList<String>> all_rows = new ArrayList<ArrayList<String>>();
            // Reversing puts these rows newest first, matching the order of the older rows
            // appended next.
            Collections.reverse(all);
            all_rows.addAll(all);

            //10 more from older messages...
            sql="select date, sender, sent, send_status, lang, type, content, msg_id, sender_name, content_key, " +
                    "img_recved, at_uuids, at_sessions from "+wm_DBHelper_messages.TB_NAME+" where session_id = ? " +
                    "and removed <> 1 order by date desc limit "+ String.valueOf(all.size())+", 10";
            // The offset equals the number of newer rows, so in newest-first order this skips
            // exactly those and continues with older ones.
            ArrayList<ArrayList<String>> more_rows = query_sql_messages(sql, new String[]{String.valueOf(_session_id)});
            if (more_rows!=null && more_rows.size()>0) {
                all_rows.addAll(more_rows);
            }

            //format
            messages=new ArrayList<wm_IMMessage>();
            // The decoding follows load_im_messages_of_session branch for branch.
            for (ArrayList<String> items : all_rows) {
                wm_IMMessage msg=null;
                String msg_type=items.get(5);
                String content=items.get(6);
                String sender_uuid=items.get(1);
                String sender_name=items.get(8);
                String content_key=items.get(9);
                String msg_id=items.get(7);
                Date msg_date=dateOf(items.get(0));
                if ("text".equals(msg_type)) {
                    //text
                    ArrayList<String> at_uuids=null;
                    String at_uuids_str= items.get(11);
                    if (!wm_APICaller.is_empty( at_uuids_str)) {
                        String[] ss=at_uuids_str.split(",");
                        if (ss!=null) {
                            at_uuids=new ArrayList<String>();
                            for (String s : ss)
                            {
                                at_uuids.add(s);
                            }
                        }
                    }

                    String at_session=items.get(12);//at_sessions

                    msg=new wm_IMMessage_Text(content, msg_id, _session_id, sender_uuid, sender_name,
                            msg_date, at_uuids, at_session, wm_IMMgr.shared_mgr());
                }  else if ("tip".equals(msg_type)) {
                    msg=new wm_IMMessage_Tip(content);
                    msg.date = msg_date;
                    msg.session_id = _session_id;
                    msg.msg_id = msg_id;

                }  else if ("introduction".equals(msg_type)) {
                    msg=new wm_IMMessage_Introduction(content, wm_IMMgr.shared_mgr());
                    msg.date = msg_date;
                    msg.session_id = _session_id;
                    msg.msg_id = msg_id;

                }  else if ("system".equals(msg_type)) {
                    msg=new wm_IMMessage_System(content, wm_IMMgr.shared_mgr());
                    msg.date=msg_date;
                    msg.session_id=_session_id;
                    msg.msg_id=msg_id;

                } else if ("system_11".equals(msg_type)) {
                    String[] ss= content_key.split("#MERA#");
                    if (ss!=null && ss.length>1) {
                        content_key=msg_id;
                        msg = new wm_IMMessage_System11(content, content_key, _session_id, msg_date,
                                ss[0], ss[ss.length - 1], intOf(items.get(3)), wm_IMMgr.shared_mgr());
                    }
                } else if ("system_12".equals(msg_type)) {
                    String[] ss= content_key.split("#MERA#");
                    if (ss!=null && ss.length>1) {
                        content_key=msg_id;
                        msg = new wm_IMMessage_System12(content, content_key, _session_id, msg_date,
                                ss[0], ss[ss.length - 1], wm_IMMgr.shared_mgr());
                    }
                }  else if ("link_tip".equals(msg_type)) {
                    msg=new wm_IMMessage_Link_Tip(content, content_key, wm_IMMgr.shared_mgr());
                    msg.date = msg_date;
                    msg.msg_id = msg_id;
                } else if ("image".equals(msg_type)) {
                    //may be big image: "img_recved" in db
                    boolean big_img=booleanOf(items.get(10));
                    String cache_key="im_image_"+msg_id+"_"+_uuid;
                    byte[] image_data=null;
                    if (big_img) {
                        image_data = wm_FileStore.shared_store().get_cached_data(cache_key + "_s");
                        if (image_data==null) {
                            image_data=wm_FileStore.shared_store().get_cached_data(cache_key);
                        }
                    }
                    if (image_data==null) {
                        image_data=wm_FileStore.shared_store().get_cached_data(cache_key+"_r");
                        big_img=false;
                    }
                    msg=new wm_IMMessage_Image(image_data, content_key, msg_id, _session_id, sender_uuid, sender_name, msg_date, big_img, true, wm_IMMgr.shared_mgr());

                } else if ("voice".equals(msg_type)) {
                    String cache_key="im_image_"+msg_id+"_"+_uuid;
                    byte[] voice_data= wm_FileStore.shared_store().get_cached_data(cache_key);
                    //voice time, from content
                    int voice_time= intOf(content);
                    if (voice_time==0) {
                        //from data!!!
                        if (voice_data!=null) {
                            //get player from data
                            voice_time= wm_RecordTools.shared_recorder().calculate_player_time(wm_FileStore.shared_store().get_cached_file(cache_key));
                        }
                    }

                    if (voice_time>0) {//that is ok!
                        msg=new wm_IMMessage_Voice(voice_time, content_key, msg_id, _session_id, sender_uuid, sender_name, msg_date, (voice_data!=null), true, wm_IMMgr.shared_mgr());
                    }

                } else {//unknown?
                    boolean big_img=booleanOf(items.get(10));
                    String cache_key="im_image_"+msg_id+"_"+_uuid;
                    byte[] image_data=null;
                    if (big_img) {
                        image_data=wm_FileStore.shared_store().get_cached_data(cache_key);
                    }
                    if (image_data==null) {
                        image_data=wm_FileStore.shared_store().get_cached_data(cache_key+"_r");
                    }
                    msg = new wm_IMMessage_Unknown(msg_type, content, content_key, msg_id, _session_id, sender_uuid, sender_name, msg_date, wm_IMMgr.shared_mgr());

                }

                if (msg!=null) {
                    //info
                    msg.sent=booleanOf(items.get(2));
                    msg.send_status=intOf(items.get(3));
                    msg.lang=items.get(4);

                    messages.add(msg);
                }
            }

            // The list was built newest first, so this yields oldest first.
            Collections.reverse(messages);

        }
        return messages;
    }

    /**
     * The status is inlined into the SQL. A 0 still stored at the next store creation is turned
     * into -1 by the constructor.
     */
    public void save_im_message_send_status(String _msg_id, int _send_status) {
        String sql = "update " + wm_DBHelper_messages.TB_NAME + " set send_status = " + String.valueOf(_send_status) + " where msg_id = ?";
        exec_sql_messages(sql, new String[]{String.valueOf(_msg_id)});
    }

    /**
     * With _big_img, the bytes are stored under the base key; images also get a reduced "_s" copy,
     * which is returned, while other data is returned as is. Without _big_img, the bytes go to
     * "_r" and are returned unchanged. The row then gets content_key and img_recved, which the
     * loaders use to pick among these keys. A null uuid saves nothing and returns null.
     */
    public byte[] save_im_message_data(String _msg_id, String _uuid, byte[] _data, String _key, boolean _big_img, boolean is_image) {
        byte[] small_data=null;
        if (_uuid==null) {
            return small_data;
        }

        String cache_key="im_image_"+_msg_id+"_"+_uuid;
        if (_big_img) {
            wm_FileStore.shared_store().save_cached_data(cache_key, _data);
            if (is_image) {
                //save reduced data
                small_data = wm_ImageUtils.reduce_image_with_data(_data, 5);
                wm_FileStore.shared_store().save_cached_data(cache_key + "_s", small_data);
            } else {
                small_data = _data;
            }
        } else {
            small_data=_data;
            wm_FileStore.shared_store().save_cached_data(cache_key+"_r", _data);
        }
        //content_key
        String sql="update "+wm_DBHelper_messages.TB_NAME+" set content_key = ?, img_recved = "+(_big_img?"1":"0")+" where msg_id = ?";
        // String.valueOf turns a null key into the text "null", which is what gets stored in
        // content_key.
        exec_sql_messages(sql, new String[]{String.valueOf(_key), String.valueOf(_msg_id)});

        return small_data;
    }

    /**
     * Soft delete or restore. Every loader here filters on removed <> 1, so the row disappears or
     * comes back without losing data.
     */
    public void remove_im_message(String _msg_id, boolean _removed) {
        String sql="update "+wm_DBHelper_messages.TB_NAME+" set removed = "+(_removed?"1":"0")+" where msg_id = ?";
        exec_sql_messages(sql, new String[]{String.valueOf(_msg_id)});
    }


    /**
     * Discover group pictures live in the cache under "group_pic_"; returns null when not cached.
     */
    public Bitmap get_cached_discover_group_pic(String _session_id) {
        Bitmap result=null;
        String cache_key="group_pic_"+_session_id;
        byte[] data=wm_FileStore.shared_store().get_cached_data(cache_key);
        if (data!=null) {
            result=wm_ImageUtils.image_from_data(data);
        }
        return result;
    }

    /**
     * remove_im_files does not delete this prefix, so these pictures survive clear_all_im_data.
     */
    public void save_cached_discover_group_pic(String _session_id, byte[] _data) {
        String cache_key="group_pic_"+_session_id;
        wm_FileStore.shared_store().save_cached_data(cache_key, _data);
    }

}
