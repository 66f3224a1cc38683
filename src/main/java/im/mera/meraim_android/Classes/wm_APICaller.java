/*
 * Wraps each server endpoint the client uses in one method. The method fills a string map of post
 * fields, builds a wm_APICallerEngine with the endpoint name, the map and a completion callback,
 * and calls act() on it. Callbacks cast the engine's data object to whatever the endpoint returns
 * (a JSONObject, JSONArray, Integer or String) and turn blank strings into null. They write
 * results into the shared contacts, friends, account, IM manager and mail store singletons, then
 * report through one of the nested callback interfaces. Most account-bound calls send the current
 * uuid with "sha1:" plus the stored sha1_password, and stop before building a request when no uuid
 * is set. The sets that track picture, avatar, user and session fetches in flight are read and
 * changed only inside tasks posted to the queue named by m_api_queue_name, so a key already being
 * fetched is not requested again until its completion posts the removal.
 */
package im.mera.meraim_android.Classes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.alibaba.fastjson.JSON;

import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.ContactsArch.wm_IMFriends;
import im.mera.meraim_android.ContactsArch.wm_PhoneContact;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.IMArch.wm_IMSimpGroupSession;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class wm_APICaller 
{
    // general
    public interface wm_APICaller_CompleteBlock {
        /**
         * Plain success callback shared by most write-style calls. succ is the engine's flag with
         * two exceptions: remove_device always passes true, and get_uid_qr passes whether a
         * verified image was actually saved.
         */
        void CompleteBlock(boolean succ);
    }

    /**
     * Used by reset_password. On failure, network_err is true for every message except
     * ERR_NO_USER, so the caller can tell an unknown address from a request that did not go
     * through. On success it stays false.
     */
    public interface wm_APICaller_CompleteBlock2 {
        void CompleteBlock2(boolean succ, boolean network_err);
    }

    /**
     * Carries a success flag and one string. The string is the resource text from get_lang_res,
     * the stored verification question from update_group_verification, or the status field from
     * query_verification_status and approve_verification.
     */
    public interface wm_APICaller_CompleteMsgBlock {
        void MsgBlock(boolean succ, String msg);
    }

    /**
     * Reports the email it was asked about, whether the server's bind field converted to true
     * through wm_MailStore.booleanOf, and whether the request succeeded. binded stays false on any
     * failure.
     */
    public interface wm_APICaller_CheckEmailBind_CompleteBlock {
        void CheckEmailBind_CompleteBlock(String email, boolean binded, boolean succ);
    }

    /**
     * Shared by the three uuid lookups. Only get_uuid_by_addr echoes the queried address in addr;
     * the uid and third-party lookups always pass null there. Identity fields are null when the
     * request failed or the server sent no value.
     */
    public interface wm_APICaller_GetUUID_CompletedBlock {
        void GetUUID_CompletedBlock(String addr, String uuid, String uid, String name, boolean succ);
    }

    /**
     * Shared by register_user and guest_user. The guest path never fills uid or page_path, so
     * those arrive as null even on success, while xmpp_domain and name are filled by both when
     * present.
     */
    public interface wm_APICaller_RegisterUser_CompleteBlock {
        void RegisterUser_CompleteBlock(boolean succ, String uuid, String uid, String name, String page_path, String xmpp_domain);
    }

    /**
     * Besides the server identity, this carries the caller's own type argument back unchanged. The
     * password it carries is already hashed as SHA-1 hex of the MD5 hex of the server's oauth
     * password, or is null when the server sent none.
     */
    public interface wm_APICaller_ThirdpartyUser_CompleteBlock {
        void wm_APICaller_ThirdpartyUser_CompleteBlock(boolean succ, String uuid, String uid, String type, String thirdparty_id,
                                                       String name, String password, String page_path, String xmpp_domain);
    }

    /**
     * network_err is false both on success and on an ERR_AUTH rejection, and true for any other
     * failure, a null message included. uuid, page path and domain are set only on success.
     */
    public interface wm_APICaller_AuthUser_CompleteBlock {
        void AuthUser_CompleteBlock(String uuid, String page_path, String xmpp_domain, boolean succ, boolean network_err);
    }

    /**
     * used is true when the server returns code 1 and badwords when it returns code 2. Any other
     * code, or a failed request, leaves both false.
     */
    public interface wm_APICaller_CheckUID_CompleteBlock {
        void CheckUID_CompleteBlock(String uid, boolean used, boolean badwords, boolean succ);
    }

    /**
     * Receives null when the request failed or the server returned an empty array; otherwise it
     * receives one wm_IMSession per array entry, in server order.
     */
    public interface wm_APICaller_GetIMSessions_CompleteBlock {
        void GetIMSessions_CompleteBlock(ArrayList<wm_IMSession> sessions);
    }

    /**
     * Receives group summaries from discover_groups, or null when the request failed or the list
     * was empty.
     */
    public interface wm_APICaller_GetIMSimpleSessions_CompleteBlock {
        void GetIMSimpleSessions_CompleteBlock(ArrayList<wm_IMSimpGroupSession> sessions);
    }

    /**
     * Called only when get_session succeeded and the reply had a non-empty create_date. Every
     * other outcome ends without a callback, so callers must not wait on it.
     */
    public interface wm_APICaller_GetIMSession_CompleteBlock {
        void GetIMSession_CompleteBlock(wm_IMSession session);
    }

    /**
     * file_data is non-null only after the base64 payload decoded and its MD5 hex equalled the md5
     * field. A mismatch or a decode error reports null with succ false, even though the request
     * itself succeeded.
     */
    public interface wm_APICaller_DownloadData_CompleteBlock {
        void DownloadData_CompleteBlock(byte[] file_data, boolean succ);
    }

    /**
     * uid is the engine's data cast to String when the call succeeded, otherwise null.
     */
    public interface wm_APICaller_GetUID_CompleteBlock {
        void GetUID_CompleteBlock(String uid, boolean succ);
    }

    /**
     * timestamp and messages stay null on failure. On success, messages holds each entry of the
     * messages array as the raw value opt() returned, left for the caller to decode.
     */
    public interface wm_APICaller_GetMessages_CompleteBlock {
        void GetMessages_CompleteBlock(boolean succ, Date timestamp, ArrayList<Object> messages);
    }

    /**
     * Called once for each sync_sessions entry with a non-empty session_id during active_sync.
     * members and admins are null when the server array was absent or empty, and blank strings
     * arrive as null.
     */
    public interface wm_APICaller_SyncSessionBlock {
        void SyncSessionBlock(String session_id, ArrayList<String> members, ArrayList<String> admins,
                              String title, String pic_md5, String creator, String welcome_msg);
    }

    /**
     * full and empty are set only on failure: full from ERR_MEMBERS_MAX, empty from ERR_NO_MEMBERS
     * or MEMBERS_MUST_BE_2. sys_msg is read from the create_group_tip field, and send_sms is null
     * unless the server returned a non-empty array under that key.
     */
    public interface wm_APICaller_NewIMSession_CompleteBlock {
        void NewIMSession_CompleteBlock(boolean succ, boolean full, boolean empty, String session_id, ArrayList<String> members,
                                        ArrayList<String> admins, String title, String creator, boolean new_add,
                                        int type, String welcome_msg, String verification, String share_url,
                                        String sys_msg, ArrayList<String> send_sms);
    }

    /**
     * In upload_data, key is the string the server returned for the stored blob.
     * update_group_welcome_msg reuses this callback and passes the stored welcome message in the
     * key slot instead.
     */
    public interface wm_APICaller_UploadData_CompleteBlock {
        void UploadData_CompleteBlock(String key, boolean succ);
    }

    /**
     * At most one of expired, full, blocked and need_verification is true, each chosen from the
     * failure message. session_id is filled on a successful join and when verification is
     * required.
     */
    public interface wm_APICaller_AddGroup_CompleteBlock {
        void AddGroup_CompleteBlock(boolean succ, boolean expired, boolean full, boolean blocked, boolean need_verification, String verification_msg, String session_id);
    }

    /**
     * file_data is the decoded payload and is passed back whether or not it matched the md5 field.
     * Only a match stores it as the group's QR image. url is null when the key was missing or JSON
     * null.
     */
    public interface wm_APICaller_GetGroupQR_CompleteBlock {
        void GetGroupQR_CompleteBlock(boolean succ, byte[] file_data, String url);
    }

    /**
     * Reused by four calls with different slot meanings. add_session_members fills members,
     * not-added ids and send_sms. remove_session_member passes members, then admins.
     * remove_session_admin and add_session_admins put the admin list first and leave the others
     * null. reason is set only for ERR_ATLEAST_ONE_ADMIN.
     */
    public interface wm_APICaller_AddSessionMembers_CompleteBlock {
        void AddSessionMembers_CompleteBlock(boolean succ, ArrayList<String> members, ArrayList<String> others, String reason,
                                             ArrayList<String> send_sms);
    }

    /**
     * alias is the server's data as a string. The literal "<null>" and an empty string both become
     * null.
     */
    public interface wm_APICaller_SetAlias_CompleteBlock {
        void _SetAlias_CompleteBlock(boolean succ, String alias);
    }

    /**
     * Each string is null on failure or when the server sent the literal "<null>" or "null".
     * user_emails is null unless a non-empty array came back, and JSON nulls inside it are
     * skipped.
     */
    public interface wm_APICaller_QueryNames_CompleteBlock {
        void QueryNames_CompleteBlock(boolean succ, String group_title, String user_name, String user_uid, ArrayList<String> user_emails,
                                             String user_status_msg, String verification);
    }





    /**
     * Upper bound for random.nextInt when picking a download queue suffix. With a bound of 1 the
     * draw is always 0, so every group picture and contact avatar request uses its base queue name
     * followed by "0".
     */
    private final static int IMAGE_PROCESS_THREADS = 1;
    /**
     * Queue on which every in-flight set and pending list in this class is read and changed.
     * get_users also runs its whole preparation step here.
     */
    private static String m_api_queue_name = "im.mera.meraim_android.api_thread";
    /**
     * Queue name passed to the engine only by download_data.
     */
    private static String m_api_download_queue_name = "im.mera.meraim_android.download_thread";
    /**
     * Base name for group picture download queues; do_get_im_session_pic appends the drawn index.
     */
    private static String m_api_download_session_pic_queue = "im.mera.meraim_android.download_session_pic_thread";
    /**
     * Base name for contact avatar download queues; do_get_user_avatar appends the drawn index.
     */
    private static String m_api_download_avatar_queue = "im.mera.meraim_android.download_avatar_thread";

    /**
     * Instance created lazily by shared_caller. The constructor stays public, so separately built
     * instances have their own in-flight sets and do not share deduplication with this one.
     */
    static wm_APICaller _share_caller = null;
    /**
     * synchronized so that two threads calling at the same moment cannot both see null and build
     * two instances.
     */
    public static synchronized wm_APICaller shared_caller()
    {
        if (_share_caller == null)
            _share_caller = new wm_APICaller();
        return _share_caller;
    }

    /**
     * Session ids whose picture request has been queued and not yet answered. An id stays here
     * from get_im_session_pic until the request's callback posts its removal, so repeated requests
     * for it in that window are dropped.
     */
    private Set<String> m_downloading_pic_session_id = new HashSet<String>();
    /**
     * Ids waiting to become requests. get_im_session_pic appends one and drains the list straight
     * away, so it holds at most what one queue task added.
     */
    private ArrayList<String> m_will_download_pic_session_id = new ArrayList<String>();

    /**
     * Uuids with an avatar request in flight, added by get_user_avatar and removed from each
     * request's callback.
     */
    private Set<String> m_downloading_avatar_uuid = new HashSet<String>();
    /**
     * Pending avatar uuids, drained in arrival order by do_get_user_avatar.
     */
    private ArrayList<String> m_will_download_avatar_uuid = new ArrayList<String>();

    /**
     * Session ids with a get_session request in flight; get_im_session adds them and
     * do_get_im_session's callback removes them.
     */
    private Set<String> m_downloading_session_id = new HashSet<String>();

    /**
     * Uuids already included in a get_users batch that has not answered. A failed batch clears the
     * whole set, not just its own uuids.
     */
    private Set<String> m_downloading_user_uuid = new HashSet<String>();

    /**
     * Every instance runs the engine's SSL setup before any request can go through it.
     */
    public wm_APICaller()
    {
        wm_APICallerEngine.init_ssl();
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns lowercase hex. Each
     * digest byte is masked with 0xFF to get 0..255, so byte -1 becomes "ff", and one-digit
     * results are left-padded, so 0x0A becomes "0a". SHA-1 yields 20 bytes, hence 40 characters.
     * If the algorithm is missing the exception is swallowed and the empty string is returned.
     */
    static public String sha1(String _input)
    {
        String hash_string = "";
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(_input.getBytes());
            byte[] finalString = sha.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : finalString) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash_string = hexString.toString();
        }
        catch(NoSuchAlgorithmException e) {

        }

        return hash_string;
    }

    /**
     * Same hex encoding as sha1 but with MD5, giving 32 characters. register_user and
     * update_im_password send passwords in this form, and thirdparty_user applies it before sha1
     * to the oauth password.
     */
    static public String md5(String _input)
    {
        String hash_string = "";
        try {
            MessageDigest sha = MessageDigest.getInstance("MD5");
            sha.update(_input.getBytes());
            byte[] finalString = sha.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : finalString) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash_string = hexString.toString();
        }
        catch(NoSuchAlgorithmException e) {

        }

        return hash_string;
    }

    /**
     * MD5 of raw bytes as 32 lowercase hex characters. This is the value compared against each
     * download's md5 field and sent as m or md5 with uploads. Unlike the string versions, a
     * missing algorithm prints its stack trace before returning the empty string.
     */
    static public String md5_data(byte[] bytes)
    {
        String hash_string = "";
        try {
            MessageDigest sha = MessageDigest.getInstance("MD5");
            sha.update(bytes);
            byte[] finalString = sha.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : finalString) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash_string = hexString.toString();
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash_string;
    }

    /**
     * Delegates to the engine's emptiness test. The parsers below use it to turn blank server
     * strings into null.
     */
    static public boolean is_empty(String s)
    {
        return wm_APICallerEngine.is_empty(s);
    }

    /**
     * JSONObject overload of the same engine test; new_im_session uses it to check the returned
     * user object.
     */
    static public boolean is_empty(JSONObject s)
    {
        return wm_APICallerEngine.is_empty(s);
    }

    /**
     * Locale.toString form of the default locale, language and country joined by an underscore,
     * for example en_US. Many calls send it as the lang field.
     */
    public static String get_local_language()
    {
        return Locale.getDefault().toString();
    }

    /**
     * Reads the versionName of this app's own package. A lookup failure, a null name or an empty
     * name all give the empty string, so callers never receive null.
     */
    public static String get_app_version(Context context) {
        String version = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
            if (version == null || version.length() <= 0) {
                version = "";
            }
        } catch (Exception e) {
        }
        return (version);
    }

    /**
     * Joins model, the word Android with the OS release, and the app label with its version into
     * one line. For example, model X1 on release 13 with version 2.1 yields "X1, Android 13, "
     * followed by the fixed label and "2.1". active_sync and put_channel send it as device_info.
     */
    public static String get_device_info()
    {
        String device_info = null;
        String code = Build.MODEL;
        String system_name = "Android";
        String system_version = Build.VERSION.RELEASE;

        String app_version = get_app_version(wm_Application.get_context());

        device_info = code + ", " + system_name + " " + system_version + ", Mera " + app_version;

        return device_info;
    }

    /**
     * Looks up a user by address through the get_uuid endpoint. On success the result is stored as
     * a contact and, when the server's avatar MD5 differs from the stored one, an avatar fetch is
     * queued. The callback runs in every case and echoes the address.
     */
    public void get_uuid_by_addr(final String _addr, final wm_APICaller_GetUUID_CompletedBlock _complete_block)
    {
        Map<String, String> post_info = new HashMap<String, String>();
        post_info.put("ac", _addr);

        wm_APICallerEngine engine = new wm_APICallerEngine("get_uuid", post_info, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                // All three start null, so a failed request reports no identity.
                String uuid = null, uid = null, name = null;
                if (succ) {
                    JSONObject rdata = (JSONObject)data;
                    // An empty emails array is later treated as absent, so contacts never receive
                    // an empty list from here.
                    JSONArray email = rdata.optJSONArray("emails");
                    uuid = rdata.optString("uuid");
                    if (is_empty(uuid))
                        uuid = null;
                    uid = rdata.optString("uid");
                    if (is_empty(uid))
                        uid = null;
                    name = rdata.optString("name");
                    if (is_empty(name))
                        name = null;
                    if (email != null && email.length() == 0)
                        email = null;
                    String status_msg = rdata.optString("status_msg");
                    if (is_empty(status_msg))
                        status_msg = null;

                    // emails stays null rather than empty when the server sent none, and
                    // add_or_update_uuid receives that null unchanged.
                    ArrayList<String> emails = new ArrayList<String>();
                    if (email != null) {
                        for (int i = 0; i < email.length(); i++) {
                            emails.add(email.optString(i));
                        }
                    } else
                        emails = null;

                    // Contacts change only when the server named a uuid; otherwise the callback
                    // still reports whatever uid and name came back.
                    if (uuid != null) {
                        String avatar_md5 = rdata.optString("avatar");
                        // The last flag is true here, as in the other single-user lookups and for
                        // the peer of a new one-to-one chat. Bulk refreshes, friend lists and the
                        // support contact pass false.
                        wm_Contacts.shared_contacts().add_or_update_uuid(uuid, uid, name, emails, status_msg, true);
                        // Filters the literal "<null>". The avatar is then fetched only when no
                        // MD5 is stored for the uuid or the stored one differs from the server's.
                        if (uuid != null && avatar_md5 != null && !avatar_md5.equals("<null>")) {
                            String stored_md5 = wm_Contacts.shared_contacts().get_uuid_picture_md5(uuid);
                            if (stored_md5 == null || !stored_md5.equals(avatar_md5)) {
                                get_user_avatar(uuid);
                            }
                        }
                    }
                }

                if (_complete_block != null)
                    _complete_block.GetUUID_CompletedBlock(_addr, uuid, uid, name, succ);
            }
        });
        engine.act();
    }

    /**
     * Creates a password account. A null uid or password fails at once through the callback and
     * nothing is sent. Otherwise the password is sent as its MD5 hex, and uuid and name are added
     * to the post only when given.
     */
    public void register_user(final String _uuid, final String _uid, final String _name, final String _password, final wm_APICaller_RegisterUser_CompleteBlock _complete_block)
    {
        if (_uid == null || _password == null) {
            if (_complete_block != null)
                _complete_block.RegisterUser_CompleteBlock(false, null, null, null, null, null);
        } else {
            Map<String, String> post_data = new HashMap<String, String>();
            post_data.put("uid", _uid);
            // Registration sends the plain MD5 hex of the password, not the "sha1:" form used by
            // signed-in calls.
            post_data.put("pw", md5(_password));

            if (_uuid != null)
                post_data.put("uuid", _uuid);

            if (_name != null)
                post_data.put("name", _name);

            wm_APICallerEngine engine = new wm_APICallerEngine("register_user", post_data, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
                @Override
                public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                    String name = null, uuid = null, uid = null, xmpp_domain = null, page_path = null;
                    if (succ) {
                        JSONObject rdata = (JSONObject)data;
                        if (rdata != null) {
                            name = rdata.optString("name");
                            if (is_empty(name))
                                name = null;
                            uid = rdata.optString("uid");
                            if (is_empty(uid))
                                uid = null;
                            uuid = rdata.optString("uuid");
                            if (is_empty(uuid))
                                uuid = null;
                            xmpp_domain = rdata.optString("domain");
                            if (is_empty(xmpp_domain))
                                xmpp_domain = null;
                            page_path = rdata.optString("page_path");
                            if (is_empty(page_path))
                                page_path = null;

                            // group_max arrives as a string and is converted by
                            // wm_MailStore.intOf. Only a positive result is saved, so a zero or
                            // negative result leaves the stored limit as it was.
                            int group_max_n = wm_MailStore.intOf(rdata.optString("group_max"));
                            if (group_max_n > 0)
                                wm_MailStore.shared_store().save_info("", String.valueOf(group_max_n), "group_max");
                        }
                    }

                    if (_complete_block != null)
                        _complete_block.RegisterUser_CompleteBlock(succ, uuid, uid, name, page_path, xmpp_domain);
                }
            });
            engine.act();
        }
    }


    /**
     * Creates an account from a display name alone. The response carries no uid or page path, so
     * the callback passes null for both. Like registration, it updates the stored group_max when
     * the reply has a positive value.
     */
    public void guest_user(final String _name, final wm_APICaller_RegisterUser_CompleteBlock _complete_block)
    {
        Map<String, String> post_data = new HashMap<String, String>();
        post_data.put("name", _name);

        wm_APICallerEngine engine = new wm_APICallerEngine("guest_user", post_data, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                String name = null, uuid = null, xmpp_domain = null;
                if (succ) {
                    JSONObject rdata = (JSONObject)data;
                    if (rdata != null) {
                        name = rdata.optString("name");
                        if (is_empty(name))
                            name = null;
                        uuid = rdata.optString("uuid");
                        if (is_empty(uuid))
                            uuid = null;
                        xmpp_domain = rdata.optString("domain");
                        if (is_empty(xmpp_domain))
                            xmpp_domain = null;

                        int group_max_n = wm_MailStore.intOf(rdata.optString("group_max"));
                        if (group_max_n > 0)
                            wm_MailStore.shared_store().save_info("", String.valueOf(group_max_n), "group_max");
                    }
                }

                if (_complete_block != null)
                    _complete_block.RegisterUser_CompleteBlock(succ, uuid, null, name, null, xmpp_domain);
            }
        });
        engine.act();
    }


    /**
     * Signs in or creates an account from an external provider's access token. A null token fails
     * at once through the callback. Otherwise the reply supplies identity, a derived password,
     * domain and page path, and it can store an extra password hash in the keychain and mark all
     * group guides done.
     */
    public void thirdparty_user(final String _type, String _access_token, final wm_APICaller_ThirdpartyUser_CompleteBlock _complete_block)
    {
        if (_access_token == null) {
            if (_complete_block != null)
                _complete_block.wm_APICaller_ThirdpartyUser_CompleteBlock(false, null, null, _type, null, null, null, null, null);
        } else {
            Map<String, String> d = new HashMap<String, String>();
            d.put("type", _type);
            d.put("token", _access_token);

            wm_APICallerEngine engine = new wm_APICallerEngine("thirdparty_user", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
                @Override
                public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                    String name = null, uuid = null, uid = null, thirdparty_id = null, password = null, page_path = null, xmpp_domain = null;
                    if (succ) {
                        JSONObject rdata = (JSONObject)data;
                        if (rdata != null) {
                            name = rdata.optString("name");
                            if (is_empty(name))
                                name = null;
                            uuid = rdata.optString("uuid");
                            if (is_empty(uuid))
                                uuid = null;
                            uid = rdata.optString("uid");
                            if (is_empty(uid))
                                uid = null;
                            String type = rdata.optString("type");
                            if (is_empty(type))
                            {}
                            thirdparty_id = rdata.optString("id");
                            if (is_empty(thirdparty_id))
                                thirdparty_id = null;
                            // The oauth password is replaced by sha1(md5(p)), so the caller
                            // receives a 40-character SHA-1 hex of the 32-character MD5 hex and
                            // never the raw value. A blank value stays null.
                            password = rdata.optString("password_oauth");
                            if (is_empty(password))
                                password = null;
                            else
                                password = sha1(md5(password));
                            xmpp_domain = rdata.optString("domain");
                            if (is_empty(xmpp_domain))
                                xmpp_domain = null;
                            page_path = rdata.optString("page_path");
                            if (is_empty(page_path))
                                page_path = null;

                            // password_md5 is stored only for accounts that came back with a uid.
                            // It is put into the existing keychain map, or a new one when none
                            // loads, so other entries saved under the same key are kept.
                            if (uid != null) {
                                String password_md5 = rdata.optString("password_md5");
                                if (!is_empty(password_md5)) {
                                    Map<String, String> kc = wm_KeyChain.load("mera.im");
                                    if (kc == null)
                                        kc = new HashMap<String, String>();
                                    kc.put("oauth_password_md5", password_md5);
                                    wm_KeyChain.save("mera.im", kc);
                                }
                            }

                            int group_max_n = wm_MailStore.intOf(rdata.optString("group_max"));
                            if (group_max_n > 0)
                                wm_MailStore.shared_store().save_info("", String.valueOf(group_max_n), "group_max");

                            // optBoolean is false when guide_group is missing, so guides are
                            // marked done only when the server says so.
                            boolean group_guide = rdata.optBoolean("guide_group");
                            if (group_guide) {
                                wm_UserInfo.shared_userinfo().all_group_guides_done(uuid);
                            }
                        }
                    }

                    if (_complete_block != null)
                        _complete_block.wm_APICaller_ThirdpartyUser_CompleteBlock(succ, uuid, uid, _type, thirdparty_id, name, password, page_path, xmpp_domain);
                }
            });
            engine.act();
        }
    }

    /**
     * Logs in by uid or uuid. Missing both identifiers, or a null or empty password, reports
     * failure without a network error and sends nothing. The password is sent as "sha1:" plus the
     * given value unchanged, so callers pass it already hashed, and an absent identifier goes as
     * an empty string.
     */
    public void auth_user(final String _uid, final String _uuid, final String _password, final wm_APICaller_AuthUser_CompleteBlock _complete_block)
    {
        if ((_uid == null && _uuid == null) || _password == null || _password.equals("")) {
            if (_complete_block != null)
                _complete_block.AuthUser_CompleteBlock(null, null, null, false, false);
        } else {
            String s = (_uid == null ? "" : _uid);
            String s1 = (_uuid == null ? "" : _uuid);

            Map<String, String> d = new HashMap<String, String>();
            d.put("uid", s);
            d.put("uuid", s1);
            d.put("pw", "sha1:" + _password);

            wm_APICallerEngine engine = new wm_APICallerEngine("auth_user", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
                @Override
                public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                    String uuid = null, xmpp_domain = null, page_path = null;
                    boolean network_err = false;
                    if (succ) {
                        JSONObject rdata = (JSONObject)data;
                        // uuid and domain are kept even when blank; only page_path is turned into
                        // null.
                        uuid = rdata.optString("uuid");
                        xmpp_domain = rdata.optString("domain");
                        page_path = rdata.optString("page_path");
                        // The domain is saved with an empty first argument, the same key space
                        // this class uses for group_max and device_token, and only when non-empty.
                        if (!is_empty(xmpp_domain))
                            wm_MailStore.shared_store().save_info("", xmpp_domain, "xmpp_domain");

                        if (is_empty(page_path))
                            page_path = null;

                        int group_max_n = wm_MailStore.intOf(rdata.optString("group_max"));
                        if (group_max_n > 0)
                            wm_MailStore.shared_store().save_info("", String.valueOf(group_max_n), "group_max");

                        boolean group_guide = rdata.optBoolean("guide_group");
                        if (group_guide) {
                            wm_UserInfo.shared_userinfo().all_group_guides_done(uuid);
                        }

                    } else if (msg != null && msg.equals("ERR_AUTH") ) {

                        // ERR_AUTH is the one failure reported as a rejected login. Every other
                        // failure, a null message included, is reported as a network error.
                        network_err = false;
                    } else {
                        network_err = true;
                    }

                    if (_complete_block != null)
                        _complete_block.AuthUser_CompleteBlock(uuid, page_path, xmpp_domain, succ, network_err);
                }
            });
            engine.act();
        }
    }


    /**
     * Checks whether a uid can be taken. On success the engine's data is cast straight to Integer:
     * 1 sets used, 2 sets badwords, and any other value leaves both false. Failure also leaves
     * both false.
     */
    public void check_uid(final String _uid, final wm_APICaller_CheckUID_CompleteBlock _complete_block)
    {
        Map<String, String> d = new HashMap<String, String>();
        d.put("uid", _uid);

        wm_APICallerEngine engine = new wm_APICallerEngine("check_uid", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ)
            {
                boolean used = false, badwords = false;
                if (succ) {
                    int r = (Integer)data;
                    if (r == 1)
                        used = true;
                    else if (r == 2)
                        badwords = true;
                }

                if (_complete_block != null)
                    _complete_block.CheckUID_CompleteBlock(_uid, used, badwords, succ);
            }
        });
        engine.act();
    }

    /**
     * Downloads the full session list for the account. On success it marks sessions as synced for
     * this uuid, builds wm_IMSession objects, and queues picture downloads for groups whose
     * picture MD5 changed. When at most one session exists, it also requests the support contact.
     */
    public synchronized void get_im_sessions(final String _uuid, final wm_APICaller_GetIMSessions_CompleteBlock _complete_block)
    {
        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", _uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("get_sessions_v2", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ)
            {
                ArrayList<wm_IMSession> got_sessions = null;
                if (succ) {
                    // The synced flag is written before parsing, so an empty list still counts as
                    // a completed sync.
                    wm_MailStore.shared_store().save_info(_uuid, "1", "im_sessions_synced");

                    JSONArray rdata = (JSONArray) data;
                    if (rdata != null && rdata.length() > 0) {
                        got_sessions = new ArrayList<wm_IMSession>();
                        ArrayList<String> users_not_in_contacts = new ArrayList<String>();
                        Set<String> download_pic = new HashSet<String>();

                        for (int i = 0; i < rdata.length(); i++) {
                            JSONObject session_item = rdata.optJSONObject(i);
                            wm_IMSession session = new wm_IMSession();
                            session.session_id = session_item.optString("session_id");
                            session.creator = session_item.optString("creator");
                            // last_timestamp arrives as a string and is parsed by
                            // wm_MailStore.dateOf. fetch_date stays null for sessions that come
                            // from the list.
                            session.last_date = wm_MailStore.dateOf(session_item.optString("last_timestamp"));
                            session.fetch_date = null;
                            session.group = session_item.optBoolean("group");
                            session.type = wm_MailStore.intOf(session_item.optString("type"));

                            JSONArray members_json = session_item.optJSONArray("members");
                            if (members_json != null && members_json.length() > 0) {
                                ArrayList<String> members = new ArrayList<String>();
                                for (int j = 0; j < members_json.length(); j++) {
                                    members.add(members_json.optString(j));
                                }
                                // Every session parser in this class passes true here when filling
                                // members.
                                session.members_from_array(members, true);
                            }

                            JSONArray admins_json = session_item.optJSONArray("admins");
                            if (admins_json != null && admins_json.length() > 0) {
                                ArrayList<String> admins = new ArrayList<String>();
                                for (int j = 0; j < admins_json.length(); j++) {
                                    admins.add(admins_json.optString(j));
                                }
                                session.admins_from_array(admins);
                            }

                            session.title = session_item.optString("title");
                            session.title_for_non_group();

                            session.welcome_msg = session_item.optString("welcome_msg");
                            if (is_empty(session.welcome_msg))
                                session.welcome_msg = null;

                            // Both flags default to false when the key is missing.
                            session.on_top = session_item.optBoolean("pintop", false);
                            session.mute = session_item.optBoolean("mute", false);

                            // Only group sessions carry pictures. A download is skipped when the
                            // session already known under this id has the same picture_md5. Ids
                            // are collected in a set, so an id repeated in the reply is fetched
                            // once.
                            if (session.group) {
                                String new_pic_md5 = session_item.optString("pic_md5");
                                if (!is_empty(new_pic_md5)) {
                                    boolean download = true;
                                    wm_IMSession exists_session = wm_IMMgr.shared_mgr().get_session_by_id(session.session_id);
                                    if (exists_session != null && exists_session.picture_md5 != null && exists_session.picture_md5.equals(new_pic_md5)) {
                                        download = false;
                                    }
                                    if (download)
                                        download_pic.add(session.session_id);
                                }
                            }
                            got_sessions.add(session);
                        }

                        if (users_not_in_contacts.size() > 0)
                            get_users(users_not_in_contacts, null);
                        if (download_pic.size() > 0) {
                            for (String session_id: download_pic)
                                get_im_session_pic(session_id);
                        }
                    }

                    // With zero or one sessions from the server, the support contact is requested.
                    // A failed request falls back to counting the sessions already held locally.
                    if (got_sessions == null || got_sessions.size() <= 1)
                        get_mera_support();
                } else {
                    // Adds both sessions_count variants and group_sessions_count; a total of one
                    // or less triggers the support request.
                    if (wm_IMMgr.shared_mgr().sessions_count(false) + wm_IMMgr.shared_mgr().sessions_count(true) + wm_IMMgr.shared_mgr().group_sessions_count() <= 1) {
                        get_mera_support();
                    }
                }

                if (_complete_block != null)
                    _complete_block.GetIMSessions_CompleteBlock(got_sessions);
            }
        });
        engine.act();
    }

    /**
     * Refreshes a batch of users. The in-flight check and marking run in one task on the API
     * queue, the same queue that later releases them. Uuids already being fetched are dropped from
     * this batch, and a batch that turns out empty returns without calling the callback.
     */
    public void get_users(final ArrayList<String> _uuids, final wm_APICaller_CompleteBlock _complete_block)
    {
        wm_GCD.dispatch_async(m_api_queue_name, new Runnable() {
            @Override
            public void run() {
                // Works on a copy so dropping duplicates does not change the caller's list during
                // the loop. Example: asked for A, B and C while B is in flight, the post carries
                // ["A","C"] and A and C are marked.
                ArrayList<String> download_uuids = new ArrayList<String>(_uuids);
                for (final String uuid: _uuids) {
                    if (m_downloading_user_uuid.contains(uuid)) {
                        download_uuids.remove(uuid);
                    } else {
                        m_downloading_user_uuid.add(uuid);
                    }
                }

                if (download_uuids.size() == 0)
                    return;

                // The remaining uuids go as a JSON array string in field d.
                String post_data_str = new JSONArray(download_uuids).toString();

                Map<String, String> d = new HashMap<String, String>();
                d.put("d", post_data_str);

                wm_APICallerEngine engine = new wm_APICallerEngine("get_users", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
                    @Override
                    public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                        if (succ) {
                            JSONObject rdata = (JSONObject) data;
                            Iterator<String> keys = rdata.keys();
                            while (keys.hasNext()) {
                                final String uuid = keys.next();

                                // Each uuid in the reply is released through the API queue, so it
                                // can be requested again once that task runs.
                                wm_GCD.dispatch_async(m_api_queue_name, new Runnable() {
                                    @Override
                                    public void run() {
                                        m_downloading_user_uuid.remove(uuid);
                                    }
                                });

                                // A JSON null for a uuid means the server returned no user, so the
                                // uuid is removed both from contacts and from the IM manager.
                                if (rdata.isNull(uuid)) {
                                    wm_Contacts.shared_contacts().remove_uuid(uuid);
                                    wm_IMMgr.shared_mgr().remove_user_uuid(uuid);
                                } else {
                                    JSONObject user_item = rdata.optJSONObject(uuid);
                                    JSONArray email = user_item.optJSONArray("emails");
                                    String name = user_item.optString("name");
                                    String avatar_md5 = user_item.optString("avatar");
                                    if (is_empty(name))
                                        name = null;
                                    String uid = user_item.optString("uid");
                                    if (is_empty(uid))
                                        uid = null;
                                    if (email != null && email.length() == 0)
                                        email = null;
                                    String status_msg = user_item.optString("status_msg");
                                    if (is_empty(status_msg))
                                        status_msg = null;

                                    if (uuid != null) {
                                        ArrayList<String> emails = new ArrayList<String>();
                                        if (email != null) {
                                            for (int i = 0; i < email.length(); i++) {
                                                String r = email.optString(i);
                                                emails.add(r);
                                            }
                                        } else {
                                            emails = null;
                                        }

                                        wm_Contacts.shared_contacts().add_or_update_uuid(uuid, uid, name, emails, status_msg, false);
                                        if (!is_empty(avatar_md5)) {
                                            String stored_md5 = wm_Contacts.shared_contacts().get_uuid_picture_md5(uuid);
                                            if (stored_md5 == null || !stored_md5.equals(avatar_md5))
                                                get_user_avatar(uuid);
                                        }
                                    }
                                }
                            }
                            // Contacts are resorted once after the whole reply, not once per user.
                            wm_Contacts.shared_contacts().resort_uuids();
                        } else {
                            // On failure every in-flight uuid is cleared, including those
                            // belonging to other batches still waiting, so any of them can be
                            // requested again.
                            wm_GCD.dispatch_async(m_api_queue_name, new Runnable() {
                                @Override
                                public void run() {
                                    m_downloading_user_uuid.clear();
                                }
                            });
                        }

                        // Runs after both success and failure, but never for a batch that was made
                        // up entirely of uuids already in flight.
                        if (_complete_block != null)
                            _complete_block.CompleteBlock(succ);
                    }
                });
                engine.act();
            }
        });
    }

    /**
     * Fetches the support contact for the device locale. The avatar comes inline as base64, and a
     * decode error just leaves it null. When a uuid is returned it becomes a friend and a support
     * session is created with the msg text. The contacts entry is written only when the account
     * uuid is set and differs from the returned one.
     */
    public void get_mera_support()
    {
        Map<String, String> d = new HashMap<String, String>();
        d.put("lang", get_local_language());

        wm_APICallerEngine engine = new wm_APICallerEngine("mera_support", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (succ) {
                    JSONObject rdata = (JSONObject)data;
                    JSONArray emails_json = rdata.optJSONArray("emails");
                    String name = rdata.optString("name");
                    String s = rdata.optString("avatar");
                    byte[] file_data = null;
                    try {
                        // Base64.decode throws IllegalArgumentException on bad input. The catch
                        // keeps the rest of the contact usable without a picture.
                        file_data = Base64.decode(s, Base64.DEFAULT);
                    } catch (Exception e) {}

                    if (is_empty(name))
                        name = null;
                    String uid = rdata.optString("uid");
                    if (is_empty(uid))
                        uid = null;
                    String uuid = rdata.optString("uuid");
                    if (is_empty(uuid))
                        uuid = null;

                    ArrayList<String> emails = null;
                    if (emails_json != null && emails_json.length() != 0) {
                        emails = new ArrayList<String>();
                        for (int i = 0; i < emails_json.length(); i++) {
                            emails.add(emails_json.optString(i));
                        }
                    }
                    String status_msg = rdata.optString("status_msg");
                    if (is_empty(status_msg))
                        status_msg = null;

                    if (uuid != null)
                    {
                        String welcome_msg = rdata.optString("msg");
                        if (is_empty(welcome_msg))
                            welcome_msg = null;

                        // Storing the support account as a contact is skipped when it is the
                        // signed-in user, and also when no account uuid is known.
                        if (wm_IMAccount.shared_account().uuid != null && !wm_IMAccount.shared_account().uuid.equals(uuid)) {
                            wm_Contacts.shared_contacts().add_or_update_uuid(uuid, uid, name, emails, status_msg, false);
                            // The inline bytes are passed with a null MD5, whereas avatar
                            // downloads pass the server's MD5 with the bytes.
                            if (file_data != null)
                                wm_Contacts.shared_contacts().update_uuid(uuid, file_data, null);
                            wm_Contacts.shared_contacts().resort_uuids();
                        }

                        // This and the session creation below run for every returned uuid, even
                        // when the contact step above was skipped.
                        wm_IMFriends.shared_friends().be_friend_already(uuid);

                        wm_IMMgr.shared_mgr().new_session_from_support(uuid, welcome_msg);
                    }
                }
            }
        });
        engine.act();
    }

    /**
     * Drains the pending picture list, sending one get_session_pic request per id to a download
     * queue. It is only called from the API-queue task in get_im_session_pic, which also owns the
     * list. Each callback hands the payload to the IM manager's queue for decoding and always
     * posts the in-flight removal back to the API queue.
     */
    private void do_get_im_session_pic()
    {
        final Random random = new Random();

        while (m_will_download_pic_session_id.size() > 0) {
            // Taking ids from the front keeps them in the order they were requested.
            final String session_id = m_will_download_pic_session_id.get(0);
            m_will_download_pic_session_id.remove(0);

            final int q = random.nextInt(IMAGE_PROCESS_THREADS);
            String queue_name = m_api_download_session_pic_queue + String.valueOf(q);

            Map<String, String> d = new HashMap<String, String>();
            d.put("session_id", session_id);

            wm_APICallerEngine engine = new wm_APICallerEngine("get_session_pic", d, queue_name, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
                @Override
                public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                    if (succ) {
                        // Decoding and storing run on the IM manager's named queue, so this
                        // callback does not touch session objects itself.
                        wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
                            @Override
                            public void run() {
                                JSONObject rdata = (JSONObject)data;
                                String data_str = rdata.optString("data");
                                String data_md5 = rdata.optString("md5");

                                // A payload that fails to decode, or whose MD5 hex differs from
                                // the md5 field, is discarded without storing anything.
                                if (data_str != null && data_md5 != null) {
                                    byte[] file_data = null;
                                    try {
                                        file_data = Base64.decode(data_str, Base64.DEFAULT);
                                    } catch (Exception e) {}

                                    String md5 = md5_data(file_data);
                                    if (file_data != null && md5.equals(data_md5)) {
                                        wm_IMSession exists_session = wm_IMMgr.shared_mgr().get_session_by_id(session_id);
                                        // A session already in memory gets the picture and its
                                        // list row reloaded. Otherwise the bytes are saved to the
                                        // store under the session id.
                                        if (exists_session != null) {
                                            exists_session.set_picture_data(file_data, data_md5);
                                            wm_IMMgr.shared_mgr().reload_session_list_for(exists_session);
                                        } else {
                                            wm_MailStore.shared_store().save_im_session_picture(session_id, file_data, md5);
                                        }
                                    }
                                }
                            }
                        });
                    } else if (msg != null && msg.equals("NOT_FOUND")) {
                        // not found
                    }

                    // Runs after success, NOT_FOUND and every other failure alike, so each id is
                    // released once its request ends.
                    wm_GCD.dispatch_async(m_api_queue_name, new Runnable() {
                        @Override
                        public void run() {
                            m_downloading_pic_session_id.remove(session_id);
                        }
                    });
                }
            });
            engine.act();
        }
    }

    /**
     * Null ids are ignored. The check-and-add runs on the API queue: an id already in flight is
     * dropped, otherwise it is appended to the pending list, which is drained right away.
     */
    public void get_im_session_pic(final String _session_id)
    {
        if (_session_id == null)
            return;

        wm_GCD.dispatch_async(m_api_queue_name, new Runnable() {
            @Override
            public void run() {
                if (!m_downloading_pic_session_id.contains(_session_id)) {
                    m_downloading_pic_session_id.add(_session_id);

                    m_will_download_pic_session_id.add(_session_id);
                    do_get_im_session_pic();
                }
            }
        });
    }

    /**
     * A null uuid fails at once through the callback. Otherwise the get_uid reply's data is cast
     * to String.
     */
    public void get_uid_from_uuid(String _uuid, final wm_APICaller_GetUID_CompleteBlock _complete_block)
    {
        if (_uuid == null) {
            if (_complete_block != null)
                _complete_block.GetUID_CompleteBlock(null, false);
            return;
        }

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", _uuid);

        wm_APICallerEngine engine = new wm_APICallerEngine("get_uid", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                String uid = null;
                if (succ) {
                    uid = (String)data;
                }

                if (_complete_block != null)
                    _complete_block.GetUID_CompleteBlock(uid, succ);
            }
        });
        engine.act();
    }

    /**
     * Fetches a stored blob by key on the dedicated download queue. An empty key returns without
     * any callback. The payload is base64-decoded and checked against its MD5 hex; only a match is
     * delivered, and anything else reports null with failure.
     */
    public void download_data(String _key, final wm_APICaller_DownloadData_CompleteBlock _complete_block)
    {
        if (is_empty(_key))
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("key", _key);

        wm_APICallerEngine engine = new wm_APICallerEngine("download_data", d, m_api_download_queue_name, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (succ) {
                    JSONObject rdata = (JSONObject)data;
                    String data_str = rdata.optString("data");
                    String data_md5 = rdata.optString("md5");

                    if (data_str != null && data_md5 != null) {
                        byte[] file_data = null;
                        try {
                            file_data = Base64.decode(data_str, Base64.DEFAULT);
                        } catch (Exception e) {}

                        // The return stops the mismatch callback below from also firing.
                        if (file_data != null && md5_data(file_data).equals(data_md5)) {
                            if (_complete_block != null)
                                _complete_block.DownloadData_CompleteBlock(file_data, succ);
                            return;
                        }
                    }
                    if (_complete_block != null)
                        _complete_block.DownloadData_CompleteBlock(null, false);
                } else {
                    if (_complete_block != null)
                        _complete_block.DownloadData_CompleteBlock(null, succ);
                }
            }
        });
        engine.act();
    }


    /**
     * Records a friendship for the signed-in account. With no account uuid nothing is sent and the
     * callback never runs; otherwise the callback only passes on the engine's flag.
     */
    public void be_friends(String _friend_uuid, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("friend_uuid", _friend_uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("be_friends", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Counterpart of be_friends against the cancel_friend endpoint, with the same guard and
     * credentials.
     */
    public void cancel_friend(String _friend_uuid, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("friend_uuid", _friend_uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("cancel_friend", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Sends the uuid to block to set_block. The local block list is not changed here; sync_blocks
     * in get_user_info and active_sync applies the server's list.
     */
    public void be_blocked(String _block_uuid, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("block_uuid", _block_uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("set_block", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Unblocks through cancel_block with the same fields as be_blocked.
     */
    public void cancel_block(String _block_uuid, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("block_uuid", _block_uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("cancel_block", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Drains pending avatar uuids into get_im_avatar requests, one per uuid, on an avatar download
     * queue. Verified bytes go to the contacts store together with the server's MD5. Every
     * callback, successful or not, posts the uuid's removal from the in-flight set.
     */
    private void do_get_user_avatar()
    {
        final Random random = new Random();

        while (m_will_download_avatar_uuid.size() > 0) {
            final String uuid = m_will_download_avatar_uuid.get(0);
            m_will_download_avatar_uuid.remove(0);

            final int q = random.nextInt(IMAGE_PROCESS_THREADS);
            String queue_name = m_api_download_avatar_queue + String.valueOf(q);

            Map<String, String> d = new HashMap<String, String>();
            d.put("uuid", uuid);

            // The same get_im_avatar endpoint that the own-account avatar fetch uses, here queried
            // with a contact's uuid and a numbered queue.
            wm_APICallerEngine engine = new wm_APICallerEngine("get_im_avatar", d, queue_name, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
                @Override
                public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                    if (succ) {
                        JSONObject rdata = (JSONObject)data;
                        String data_str = rdata.optString("data");
                        String data_md5 = rdata.optString("md5");

                        if (data_str != null && data_md5 != null) {
                            byte[] file_data = null;
                            try {
                                file_data = Base64.decode(data_str, Base64.DEFAULT);
                            } catch (Exception e) {}
                            if (file_data != null && md5_data(file_data).equals(data_md5)) {
                                wm_Contacts.shared_contacts().update_uuid(uuid, file_data, data_md5);
                            }
                        }
                    }
                    wm_GCD.dispatch_async(m_api_queue_name, new Runnable() {
                        @Override
                        public void run() {
                            m_downloading_avatar_uuid.remove(uuid);
                        }
                    });
                }
            });

            engine.act();
        }
    }

    /**
     * Null uuids are ignored. A uuid already in flight is dropped on the API queue, just as
     * get_im_session_pic drops session ids.
     */
    public void get_user_avatar(final String _uuid)
    {
        if (_uuid == null)
            return;

        wm_GCD.dispatch_async(m_api_queue_name, new Runnable() {
            @Override
            public void run() {
                if (!m_downloading_avatar_uuid.contains(_uuid)) {
                    m_downloading_avatar_uuid.add(_uuid);

                    m_will_download_avatar_uuid.add(_uuid);
                    do_get_user_avatar();
                }
            }
        });
    }

    /**
     * Asks the server to reset the password for an email. A null email returns with no callback.
     * ERR_NO_USER is reported as a plain failure and every other failure as a network error.
     */
    public void reset_password(String _email, final wm_APICaller_CompleteBlock2 _complete_block)
    {
        if (_email == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("email", _email);

        wm_APICallerEngine engine = new wm_APICallerEngine("reset_password", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                boolean network_err = false;

                if (!succ) {
                    if ("ERR_NO_USER".equals(msg))
                        network_err = false;
                    else
                        network_err = true;
                }

                if (_complete_block != null)
                    _complete_block.CompleteBlock2(succ, network_err);
            }
        });
        engine.act();
    }

    /**
     * Uploads a display name for the signed-in account. get_user_info and active_sync call it with
     * a null callback when the server has no name but the device has one.
     */
    public void put_im_name(String _name, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("name", _name);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("put_im_name", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Uploads the status message in field m. null becomes the empty string, so the field is always
     * present.
     */
    public void put_im_status_msg(String _status_msg, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        String s = (_status_msg == null ? "" : _status_msg);
        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("m", s);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("put_status_msg", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Downloads the account's own avatar. getting_avatar is raised before the request and lowered
     * after any successful reply, even one whose payload fails the check, and after a NOT_FOUND
     * failure. Other failures leave it raised.
     */
    public void get_im_avatar()
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        wm_IMAccount.shared_account().getting_avatar = true;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);

        // Passes null as the queue name, unlike the contact avatar fetches, which pass a numbered
        // download queue.
        wm_APICallerEngine engine = new wm_APICallerEngine("get_im_avatar", d, null, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (succ) {
                    JSONObject rdata = (JSONObject)data;
                    String data_str = rdata.optString("data");
                    String data_md5 = rdata.optString("md5");

                    // This path requires both fields to be non-empty before decoding, while the
                    // contact paths only check them for null.
                    if (!is_empty(data_str) && !is_empty(data_md5)) {
                        byte[] file_data = null;
                        try {
                            file_data = Base64.decode(data_str, Base64.DEFAULT);
                        } catch (Exception e) {}
                        if (file_data != null && md5_data(file_data).equals(data_md5)) {
                            wm_IMAccount.shared_account().set_avatar_data(file_data);
                        }
                    }
                    wm_IMAccount.shared_account().getting_avatar = false;
                } else {
                    if (msg != null && msg.equals("NOT_FOUND")) {
                        wm_IMAccount.shared_account().getting_avatar = false;
                    }
                }
            }
        });
        engine.act();
    }

    /**
     * Uploads avatar bytes as base64 in field p, with their MD5 hex in m. Android's Base64.DEFAULT
     * inserts line breaks every 76 characters, and the server receives that form.
     */
    public void put_im_avatar(byte[] _avatar_data, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        String pic_md5 = md5_data(_avatar_data);
        String pic_base64 = Base64.encodeToString(_avatar_data, Base64.DEFAULT);

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("m", pic_md5);
        d.put("p", pic_base64);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("put_im_avatar", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();

    }

    /**
     * Pulls the signed-in account's profile and reconciles it with local state: uid, name, status
     * message, avatar, bound emails, friend profiles, friends, blocks, aliases and the stranger
     * push flag. When the server lacks a name, status or avatar that the device has, the local
     * value is uploaded again instead of being cleared.
     */
    public void get_user_info(final wm_APICaller_CompleteBlock _complete_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid)) {
            return;
        }

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("get_user_info", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (succ) {
                    JSONObject rdata = (JSONObject)data;

                    String uid = rdata.optString("uid");
                    if (!is_empty(uid)) {
                        String old_uid = wm_IMAccount.shared_account().uid;
                        // uid is assigned and saved only when it changed, so save() is not called
                        // on every refresh.
                        if (is_empty(old_uid) || !old_uid.equals(uid)) {
                            wm_IMAccount.shared_account().uid = uid;
                            wm_IMAccount.shared_account().save();
                        }
                    }

                    String cur_name = wm_IMAccount.shared_account().get_name();
                    String new_name = rdata.optString("name");
                    // Empty on the server but non-empty locally while logged in means the local
                    // name is uploaded again. Any server name that differs from the local one
                    // replaces it.
                    if (is_empty(new_name)) {
                        if (cur_name != null && !cur_name.equals("") && wm_IMAccount.shared_account().logged_in()) {
                            put_im_name(cur_name, null);
                        }
                    } else {
                        if (new_name != null) {
                            if (cur_name == null)
                                wm_IMAccount.shared_account().set_name(new_name);
                            else if (cur_name != null && !cur_name.equals(new_name))
                                wm_IMAccount.shared_account().set_name(new_name);
                        }
                    }

                    String cur_status_msg = wm_IMAccount.shared_account().get_status_msg();
                    String new_status_msg = rdata.optString("status_msg");
                    // The status message follows the name's rule: the server's value wins when
                    // present, and the device uploads its own when the server's is empty.
                    if (is_empty(new_status_msg)) {
                        if (!is_empty(cur_status_msg) && wm_IMAccount.shared_account().logged_in()) {
                            put_im_status_msg(cur_status_msg, null);
                        }
                    } else {
                        if (!is_empty(new_status_msg)) {
                            if (is_empty(cur_status_msg))
                                wm_IMAccount.shared_account().set_status_msg(new_status_msg);
                            else if (!cur_status_msg.equals(new_status_msg))
                                wm_IMAccount.shared_account().set_status_msg(new_status_msg);
                        }
                    }

                    String md5 = rdata.optString("avatar");
                    if (is_empty(md5))
                        md5 = null;
                    String old_md5 = wm_IMAccount.shared_account().avatar_md5;
                    // A server MD5 that differs from the stored one fetches the server image. No
                    // server MD5 but a stored one uploads the bytes kept under im_account_avatar.
                    // When they match, or both are absent, nothing happens.
                    if (md5 != null && (old_md5 == null || !md5.equals(old_md5))) {
                        get_im_avatar();
                    } else if (md5 == null && old_md5 != null) {
                        byte[] avatar_data = wm_MailStore.shared_store().load_info_data(wm_IMAccount.shared_account().uuid, "im_account_avatar");
                        if (avatar_data != null) {
                            // The empty callback only fills the parameter; the upload's result is
                            // ignored.
                            put_im_avatar(avatar_data, new wm_APICaller_CompleteBlock() {
                                @Override
                                public void CompleteBlock(boolean succ) {

                                }
                            });
                        }
                    }

                    JSONArray bind_email = rdata.optJSONArray("emails");
                    ArrayList<String> bind_emails = new ArrayList<String>();
                    // An absent or empty array stores null, not an empty list.
                    if (bind_email == null || (bind_email != null && bind_email.length() == 0))
                        bind_emails = null;
                    else
                        for (int i = 0; i < bind_email.length(); i++)
                            bind_emails.add(bind_email.optString(i));
                    wm_IMAccount.shared_account().bind_emails = bind_emails;

                    // binding_emails gets the same null-for-empty rule as emails.
                    JSONArray binding_email = rdata.optJSONArray("binding_emails");
                    ArrayList<String> binding_emails = new ArrayList<String>();
                    if (binding_email == null || (binding_email != null && binding_email.length() == 0))
                        binding_emails = null;
                    else
                        for (int i = 0; i < binding_email.length(); i++)
                            binding_emails.add(binding_email.optString(i));
                    wm_IMAccount.shared_account().binding_emails = binding_emails;

                    // Friend profiles are stored as contacts before the friend list is rebuilt,
                    // and each avatar whose MD5 changed is queued for download.
                    JSONArray friends_info = rdata.optJSONArray("friends_info");
                    if (friends_info != null && friends_info.length() > 0) {
                        for (int i = 0; i < friends_info.length(); i++) {
                            JSONObject user_item = friends_info.optJSONObject(i);
                            JSONArray email = user_item.optJSONArray("emails");
                            String name = user_item.optString("name");
                            String avatar_md5 = user_item.optString("avatar");
                            if (is_empty(name))
                                name = null;
                            String f_uid = user_item.optString("uid");
                            if (is_empty(f_uid))
                                f_uid = null;
                            String uuid = user_item.optString("uuid");
                            if (is_empty(uuid))
                                uuid = null;

                            ArrayList <String> emails = null;
                            // isNull also covers an explicit JSON null under emails.
                            if (email == null || (email != null && email.length() == 0) || user_item.isNull("emails"))
                                emails = null;
                            else {
                                emails = new ArrayList<String>();
                                for (int j = 0; j < email.length(); j++) {
                                    emails.add(email.optString(j));
                                }
                            }

                            String status_msg = user_item.optString("status_msg");
                            if (is_empty(status_msg))
                                status_msg = null;

                            if (uuid != null) {
                                wm_Contacts.shared_contacts().add_or_update_uuid(uuid, f_uid, name, emails, status_msg, false);
                                if (!is_empty(avatar_md5)) {
                                    String stored_md5 = wm_Contacts.shared_contacts().get_uuid_picture_md5(uuid);
                                    if (stored_md5 == null || !stored_md5.equals(avatar_md5))
                                        get_user_avatar(uuid);
                                }
                            }
                        }
                    }

                    // reload runs before the server's friend list is applied.
                    wm_IMFriends.shared_friends().reload();
                    JSONArray friends_json = rdata.optJSONArray("friends");
                    ArrayList<String> friends = new ArrayList<String>();
                    // Each listed uuid is marked as a friend, then any locally known friend
                    // missing from the list is removed. An absent or empty friends array skips
                    // both steps, so local friends are kept rather than cleared.
                    if (friends_json != null && friends_json.length() > 0) {
                        for (int i = 0; i < friends_json.length(); i++) {
                            friends.add(friends_json.optString(i));
                            wm_IMFriends.shared_friends().be_friend_already(friends_json.optString(i));
                        }
                        // all_friends is read after the be_friend_already calls, so it includes
                        // the new friends and only stale ones fail the contains test.
                        Set<String> old_friends = wm_IMFriends.shared_friends().all_friends();
                        if (old_friends != null) {
                            for (String uuid: old_friends) {
                                if (!friends.contains(uuid)) {
                                    wm_IMFriends.shared_friends().remove_friend(uuid);
                                }
                            }
                        }
                    }

                    // Unlike friends, an absent or empty blocked array calls sync_blocks(null), so
                    // the block list always follows the server.
                    JSONArray blocks_json = rdata.optJSONArray("blocked");
                    ArrayList<String> blocks = new ArrayList<String>();
                    if (blocks_json != null) {
                        if (blocks_json.length() > 0) {
                            for (int i = 0; i < blocks_json.length(); i++) {
                                blocks.add(blocks_json.optString(i));
                            }

                            wm_IMFriends.shared_friends().sync_blocks(blocks);
                        } else {
                            wm_IMFriends.shared_friends().sync_blocks(null);
                        }
                    } else {
                        wm_IMFriends.shared_friends().sync_blocks(null);
                    }

                    // Aliases are applied per friend_uuid with false as the last flag. An empty
                    // alias string is passed unchanged.
                    JSONArray alias = rdata.optJSONArray("alias");
                    if (alias != null && alias.length() > 0) {
                        for (int i = 0; i < alias.length(); i++) {
                            JSONObject item = alias.optJSONObject(i);
                            String alias_name = item.optString("alias");
                            String uuid = item.optString("friend_uuid");
                            wm_Contacts.shared_contacts().update_uuid(uuid, alias_name, false);
                        }
                    }

                    wm_Contacts.shared_contacts().resort_uuids();

                    // A missing stranger_push key reads as false and is saved that way.
                    boolean push = rdata.optBoolean("stranger_push");
                    wm_IMAccount.shared_account().set_stranger_push(push);
                }

                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Unregisters this device's push token. The first callback fires at once in every branch,
     * before any request. The second fires when the request completes, or at once when there is no
     * account or no token. Both always receive true, so the outcome never depends on the server's
     * answer.
     */
    public void remove_device(final wm_APICaller_CompleteBlock _complete_block1, final wm_APICaller_CompleteBlock _complete_block2)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid)) {
            if (_complete_block1 != null)
                _complete_block1.CompleteBlock(true);
            if (_complete_block2 != null)
                _complete_block2.CompleteBlock(true);
        } else {
            String dc_token = wm_MailStore.shared_store().load_info("", "device_token");
            if (is_empty(dc_token)) {
                if (_complete_block1 != null)
                    _complete_block1.CompleteBlock(true);
                if (_complete_block2 != null)
                    _complete_block2.CompleteBlock(true);
            } else {
                // uuid and password are copied into locals before the first callback runs, so the
                // request still carries them even if that callback changes the account.
                String uuid = wm_IMAccount.shared_account().uuid;
                String pw = "sha1:" + wm_IMAccount.shared_account().sha1_password;

                if (_complete_block1 != null)
                    _complete_block1.CompleteBlock(true);

                Map<String, String> d = new HashMap<String, String>();
                d.put("uuid", uuid);
                d.put("pw", pw);
                d.put("device_token", dc_token);

                wm_APICallerEngine engine = new wm_APICallerEngine("remove_device", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
                    @Override
                    public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                        if (_complete_block2 != null)
                            _complete_block2.CompleteBlock(true);
                    }
                });
                engine.act();
            }
        }
    }

    /**
     * Disconnects every connection the engine tracks. The engine's write lock is held for the
     * whole loop, and the loop walks a copy so entries can be removed from the live set without
     * changing the set being iterated.
     */
    public void stop_all_act()
    {
        wm_APICallerEngine.conn_lock.writeLock().lock();

        if (wm_APICallerEngine.conns.size() > 0) {
            Set<HttpsURLConnection> temp_set = new HashSet<HttpsURLConnection>(wm_APICallerEngine.conns);
            Iterator<HttpsURLConnection> it = temp_set.iterator();
            while (it.hasNext()) {

                HttpsURLConnection conn = it.next();

                wm_APICallerEngine.conns.remove(conn);
                try {
                    conn.disconnect();
                }
                catch (Exception e){}
            }
        }

        // Exceptions from disconnect are caught inside the loop, so execution reaches this unlock
        // after every connection.
        wm_APICallerEngine.conn_lock.writeLock().unlock();
    }

    /**
     * Fetches messages for the given one-to-one and group session descriptors. Both lists are
     * serialised with fastjson into field d as one object with sessions and group_sessions keys.
     * Without a signed-in uuid nothing is sent and no callback runs.
     */
    public void get_messages(ArrayList<Map<String, String>> _session_ids, ArrayList<Map<String, String>> _group_session_ids, final wm_APICaller_GetMessages_CompleteBlock _complete_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sessions", _session_ids);
        map.put("group_sessions", _group_session_ids);

        String post_data_str = JSON.toJSONString(map);

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("d", post_data_str);

        wm_APICallerEngine engine = new wm_APICallerEngine("get_messages_v2", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                ArrayList<Object> messages = null;
                Date timestamp = null;
                if (succ) {
                    JSONObject rdata = (JSONObject)data;
                    // The reply's timestamp string is parsed by dateOf and passed to the callback
                    // together with the messages.
                    timestamp = wm_MailStore.dateOf(rdata.optString("timestamp"));
                    JSONArray r = rdata.optJSONArray("messages");

                    messages = new ArrayList<Object>();

                    // Each entry is kept as the raw JSON value for the caller to decode.
                    for (int i = 0; i < r.length(); i++) {
                        messages.add(r.opt(i));
                    }
                }

                if (_complete_block != null)
                    _complete_block.GetMessages_CompleteBlock(succ, timestamp, messages);
            }
        });
        engine.act();
    }

    /**
     * The main sync. It posts the last sync time, device details and group session ids, then
     * applies the reply: domain and group limit, profile fields, avatar, emails, friends, blocks,
     * muted and pinned sessions, stranger push, changed groups through the sync callback, newly
     * created sessions and discover groups. The request's start time is saved as last_active_sync
     * only on success, so a failed sync runs again from the previous point.
     */
    public void active_sync(ArrayList<Object> _group_session_ids, final wm_APICaller_CompleteBlock _complete_block, final wm_APICaller_SyncSessionBlock _sync_session_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        // A null group id list resets the stored sync time to empty, which turns t into "0" below.
        if (_group_session_ids == null) {
            wm_MailStore.shared_store().save_info(wm_IMAccount.shared_account().uuid, "", "last_active_sync");
        }

        String t = wm_MailStore.shared_store().load_info(wm_IMAccount.shared_account().uuid, "last_active_sync");
        if (is_empty(t)) {
            t = "0";
        }
        // Seconds since the epoch, taken before the request is sent. For example, 1700000000123 ms
        // becomes "1700000000".
        String t2 = String.valueOf((new Date().getTime()) / 1000);
        String post_data_str = "";
        // With no list the field is sent as an empty string rather than "[]".
        if (_group_session_ids != null)
            post_data_str = new JSONArray(_group_session_ids).toString();

        String dc_token = wm_MailStore.shared_store().load_info("", "device_token");
        // A missing push token is sent as an empty string, so the field is always present.
        if (dc_token == null) {
            dc_token = "";
        }

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("t", t);
        d.put("device_info", get_device_info());
        d.put("lang", get_local_language());
        // get_guid is reached through the tracking singleton here, while add_to_group,
        // put_contacts and put_channel call it statically.
        d.put("device_uuid", wm_Tracking.shared_tracking().get_guid());
        d.put("device_token", dc_token);
        d.put("group_sessions", post_data_str);


        wm_APICallerEngine engine = new wm_APICallerEngine("active_sync", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (succ) {
                    JSONObject rdata = (JSONObject)data;

                    String xmpp_domain = rdata.optString("domain");
                    if (!is_empty(xmpp_domain)) {
                        wm_MailStore.shared_store().save_info("", xmpp_domain, "xmpp_domain");
                        // The domain is both saved and handed to the account; auth_user only saves
                        // it.
                        wm_IMAccount.shared_account().set_server(xmpp_domain);
                    }

                    // Defaults to 100 when the key is missing. The positive check only skips a
                    // zero or negative value sent by the server.
                    int group_max = rdata.optInt("group_max", 100);
                    if (group_max > 0)
                        wm_MailStore.shared_store().save_info("", String.valueOf(group_max), "group_max");

                    String uid = rdata.optString("uid");
                    if (!is_empty(uid)) {
                        String old_uid = wm_IMAccount.shared_account().uid;
                        if (is_empty(old_uid) || !old_uid.equals(uid)) {
                            wm_IMAccount.shared_account().uid = uid;
                            wm_IMAccount.shared_account().save();
                        }
                    }

                    // The name, status, avatar and email handling from here on follows the same
                    // rules as get_user_info.
                    String cur_name = wm_IMAccount.shared_account().get_name();
                    String new_name = rdata.optString("name");
                    if (is_empty(new_name)) {
                        if (cur_name != null && !cur_name.equals("") && wm_IMAccount.shared_account().logged_in()) {
                            put_im_name(cur_name, null);
                        }
                    } else {
                        if (new_name != null) {
                            if (cur_name == null)
                                wm_IMAccount.shared_account().set_name(new_name);
                            else if (cur_name != null && !cur_name.equals(new_name))
                                wm_IMAccount.shared_account().set_name(new_name);
                        }
                    }

                    String cur_status_msg = wm_IMAccount.shared_account().get_status_msg();
                    String new_status_msg = rdata.optString("status_msg");
                    if (is_empty(new_status_msg)) {
                        if (!is_empty(cur_status_msg) && wm_IMAccount.shared_account().logged_in()) {
                            put_im_status_msg(cur_status_msg, null);
                        }
                    } else {
                        if (!is_empty(new_status_msg)) {
                            if (is_empty(cur_status_msg))
                                wm_IMAccount.shared_account().set_status_msg(new_status_msg);
                            else if (!cur_status_msg.equals(new_status_msg))
                                wm_IMAccount.shared_account().set_status_msg(new_status_msg);
                        }
                    }

                    String md5 = rdata.optString("avatar");
                    if (is_empty(md5))
                        md5 = null;
                    String old_md5 = wm_IMAccount.shared_account().avatar_md5;
                    if (md5 != null && (old_md5 == null || !md5.equals(old_md5))) {
                        get_im_avatar();
                    } else if (md5 == null && old_md5 != null) {
                        byte[] avatar_data = wm_MailStore.shared_store().load_info_data(wm_IMAccount.shared_account().uuid, "im_account_avatar");
                        if (avatar_data != null) {
                            put_im_avatar(avatar_data, new wm_APICaller_CompleteBlock() {
                                @Override
                                public void CompleteBlock(boolean succ) {

                                }
                            });
                        }
                    }

                    JSONArray bind_email = rdata.optJSONArray("emails");
                    ArrayList<String> bind_emails = new ArrayList<String>();
                    if (bind_email == null || (bind_email != null && bind_email.length() == 0))
                        bind_emails = null;
                    else
                        for (int i = 0; i < bind_email.length(); i++)
                            bind_emails.add(bind_email.optString(i));
                    wm_IMAccount.shared_account().bind_emails = bind_emails;

                    JSONArray binding_email = rdata.optJSONArray("binding_emails");
                    ArrayList<String> binding_emails = new ArrayList<String>();
                    if (binding_email == null || (binding_email != null && binding_email.length() == 0))
                        binding_emails = null;
                    else
                        for (int i = 0; i < binding_email.length(); i++)
                            binding_emails.add(binding_email.optString(i));
                    wm_IMAccount.shared_account().binding_emails = binding_emails;

                    // Friend sync matches get_user_info, except that reload is not called first
                    // and no friend profiles are read.
                    JSONArray friends_json = rdata.optJSONArray("friends");
                    ArrayList<String> friends = new ArrayList<String>();
                    if (friends_json != null && friends_json.length() > 0) {
                        for (int i = 0; i < friends_json.length(); i++) {
                            friends.add(friends_json.optString(i));
                            wm_IMFriends.shared_friends().be_friend_already(friends_json.optString(i));
                        }
                        Set<String> old_friends = wm_IMFriends.shared_friends().all_friends();
                        if (old_friends != null) {
                            for (String uuid: old_friends) {
                                if (!friends.contains(uuid)) {
                                    wm_IMFriends.shared_friends().remove_friend(uuid);
                                }
                            }
                        }
                    }

                    JSONArray blocks_json = rdata.optJSONArray("blocked");
                    ArrayList<String> blocks = new ArrayList<String>();
                    if (blocks_json != null) {
                        if (blocks_json.length() > 0) {
                            for (int i = 0; i < blocks_json.length(); i++) {
                                blocks.add(blocks_json.optString(i));
                            }

                            wm_IMFriends.shared_friends().sync_blocks(blocks);
                        } else {
                            wm_IMFriends.shared_friends().sync_blocks(null);
                        }
                    } else {
                        wm_IMFriends.shared_friends().sync_blocks(null);
                    }

                    // Muted sessions are compared with the stored list: new ids are muted, and
                    // stored ids no longer listed are unmuted. The stored list is loaded only for
                    // a non-empty server list, so an empty array unmutes nothing, and a missing
                    // key skips the step.
                    JSONArray mute_sessions = rdata.optJSONArray("mute_sessions");
                    if (mute_sessions != null) {
                        ArrayList<String> old_mute_sessions = null;
                        if (mute_sessions.length() > 0)
                            old_mute_sessions = wm_MailStore.shared_store().get_muted_sessions(wm_IMAccount.shared_account().uuid);
                        if (old_mute_sessions == null)
                            old_mute_sessions = new ArrayList<String>();

                        ArrayList<String> new_mute_sessions = new ArrayList<String>();
                        for (int i = 0; i < mute_sessions.length(); i++) {
                            String session_id = mute_sessions.optString(i);
                            new_mute_sessions.add(session_id);

                            if (!old_mute_sessions.contains(session_id))
                                wm_IMMgr.shared_mgr().set_session_mute(session_id, true);
                        }
                        for (String session_id: old_mute_sessions) {
                            if (!new_mute_sessions.contains(session_id))
                                wm_IMMgr.shared_mgr().set_session_mute(session_id, false);
                        }
                    }

                    // Sessions are unpinned during sync only after pintop_session has uploaded the
                    // pinned list, which sets this flag.
                    boolean synced_pintop = wm_MailStore.shared_store().load_info_boolean(wm_IMAccount.shared_account().uuid, "synced_pintop_sessions");

                    JSONArray pintop_sessions = rdata.optJSONArray("pintop_sessions");
                    if (pintop_sessions != null) {
                        ArrayList<String> old_pintop_sessions = null;
                        // As with mutes, the stored list is loaded only for a non-empty server
                        // list, so an empty array unpins nothing even after the flag is set.
                        if (pintop_sessions.length() > 0)
                            old_pintop_sessions = wm_MailStore.shared_store().get_pintopped_sessions(wm_IMAccount.shared_account().uuid);
                        if (old_pintop_sessions == null)
                            old_pintop_sessions = new ArrayList<String>();

                        ArrayList<String> new_pintop_sessions = new ArrayList<String>();
                        for (int i = 0; i < pintop_sessions.length(); i++) {
                            String session_id = pintop_sessions.optString(i);
                            new_pintop_sessions.add(session_id);
                            if (!old_pintop_sessions.contains(session_id))
                                wm_IMMgr.shared_mgr().set_session_ontop(session_id, true);
                        }
                        // Before the first upload, the server list does not contain sessions
                        // pinned only on this device, so without this flag they would be unpinned
                        // here.
                        if (synced_pintop) {
                            for (String session_id : old_pintop_sessions) {
                                if (!new_pintop_sessions.contains(session_id))
                                    wm_IMMgr.shared_mgr().set_session_ontop(session_id, false);
                            }
                        }
                    }

                    boolean push = rdata.optBoolean("stranger_push");
                    wm_IMAccount.shared_account().set_stranger_push(push);

                    // Changed group sessions are not applied here. Each one is passed to the
                    // caller's sync callback, and entries without a session_id are skipped.
                    JSONArray sync_sessions = rdata.optJSONArray("sync_sessions");
                    if (sync_sessions != null && sync_sessions.length() > 0) {
                        for (int i = 0; i < sync_sessions.length(); i++) {
                            JSONObject session_info = sync_sessions.optJSONObject(i);
                            String session_id = session_info.optString("session_id");
                            if (!is_empty(session_id)) {
                                JSONArray members_json = session_info.optJSONArray("members");
                                String title = session_info.optString("title");
                                if (is_empty(title))
                                    title = null;

                                String pic_md5 = session_info.optString("pic_md5");
                                if (is_empty(pic_md5))
                                    pic_md5 = null;
                                String creator = session_info.optString("creator");
                                if (is_empty(creator))
                                    creator = null;
                                // Runs of three newlines are shortened by a single replace pass:
                                // "a\n\n\nb" becomes "a\n\nb", while five in a row become four,
                                // because the replacement is not repeated.
                                String welcome_msg = session_info.optString("welcome_msg");
                                if (is_empty(welcome_msg))
                                    welcome_msg = null;
                                else
                                    welcome_msg = welcome_msg.replace("\n\n\n", "\n\n");

                                ArrayList<String> members = null;
                                if (members_json != null && members_json.length() > 0) {
                                    members = new ArrayList<String>();
                                    for (int j = 0; j < members_json.length(); j++) {
                                        members.add(members_json.optString(j));
                                    }
                                }

                                ArrayList<String> admins = null;
                                JSONArray admins_json = session_info.optJSONArray("admins");
                                if (admins_json != null && admins_json.length() > 0) {
                                    admins = new ArrayList<String>();
                                    for (int j = 0; j < admins_json.length(); j++) {
                                        admins.add(admins_json.optString(j));
                                    }
                                }

                                if (_sync_session_block != null)
                                    _sync_session_block.SyncSessionBlock(session_id, members, admins, title, pic_md5, creator, welcome_msg);
                            }
                        }
                    }


                    // Each new session is built like a get_sessions_v2 entry, but with no last
                    // date and with type read as an int, and is handed on its own to
                    // new_session_got with false.
                    JSONArray new_sessions = rdata.optJSONArray("new_sessions");
                    if (new_sessions != null && new_sessions.length() > 0) {
                        for (int i = 0; i < new_sessions.length(); i++) {
                            JSONObject session_info = new_sessions.optJSONObject(i);
                            wm_IMSession session = new wm_IMSession();
                            session.session_id = session_info.optString("session_id");

                            long c_date = session_info.optLong("create_date", 0);
                            // optLong returns 0 for a missing or non-numeric key, so such entries
                            // are skipped entirely.
                            if (c_date == 0) {
                                continue;
                            } else {
                                session.creator = session_info.optString("creator");
                                session.last_date = null;
                                session.fetch_date = null;
                                session.group = session_info.optBoolean("group", false);

                                JSONArray member = session_info.optJSONArray("members");
                                if (member != null && member.length() > 0) {
                                    ArrayList<String> members = new ArrayList<String>();
                                    for (int j = 0; j < member.length(); j++) {
                                        members.add(member.optString(j));
                                    }

                                    session.members_from_array(members, true);
                                }

                                JSONArray admin = session_info.optJSONArray("admins");
                                if (admin != null && admin.length() > 0) {
                                    ArrayList<String> admins = new ArrayList<String>();
                                    for (int j = 0; j < admin.length(); j++) {
                                        admins.add(admin.optString(j));
                                    }

                                    session.admins_from_array(admins);
                                }

                                session.title = session_info.optString("title");
                                session.title_for_non_group();

                                session.type = session_info.optInt("type", 0);

                                session.welcome_msg = session_info.optString("welcome_msg");
                                if (is_empty(session.welcome_msg))
                                    session.welcome_msg = null;
                                else
                                    session.welcome_msg = session.welcome_msg.replace("\n\n\n", "\n\n");

                                if (session.group) {
                                    String new_pic_md5 = session_info.optString("pic_md5");
                                    if (!is_empty(new_pic_md5)) {
                                        boolean download = true;
                                        wm_IMSession exists_session = wm_IMMgr.shared_mgr().get_session_by_id(session.session_id);
                                        if (exists_session != null && exists_session.picture_md5 != null && exists_session.picture_md5.equals(new_pic_md5)) {
                                            download = false;
                                        }
                                        // The picture fetch is queued before new_session_got,
                                        // comparing against any session already known under the
                                        // same id.
                                        if (download)
                                            get_im_session_pic(session.session_id);
                                    }
                                }

                                wm_IMMgr.shared_mgr().new_session_got(session, false);
                            }
                        }
                    }


                    // Discover groups arrive as summaries and are passed to the IM manager in one
                    // list. An absent or empty array does not call got_discover_groups at all.
                    JSONArray discover_sessions = rdata.optJSONArray("discover_sessions");
                    if (discover_sessions != null && discover_sessions.length() > 0) {
                        ArrayList<wm_IMSimpGroupSession> sessions = new ArrayList<wm_IMSimpGroupSession>();
                        for (int i = 0; i < discover_sessions.length(); i++) {
                            wm_IMSimpGroupSession session = new wm_IMSimpGroupSession();
                            JSONObject session_info = discover_sessions.optJSONObject(i);
                            session.session_id = session_info.optString("session_id");
                            session.title = session_info.optString("title");
                            session.creator_name = session_info.optString("creator_name");
                            if (is_empty(session.creator_name))
                                session.creator_name = null;
                            session.members_count = session_info.optInt("members_count", 0);
                            session.pic_md5 = session_info.optString("pic_md5");
                            if (is_empty(session.pic_md5))
                                session.pic_md5 = null;
                            sessions.add(session);
                        }
                        wm_IMMgr.shared_mgr().got_discover_groups(sessions);
                    }

                    // Saved only on success, after every section above has been applied.
                    wm_MailStore.shared_store().save_info(wm_IMAccount.shared_account().uuid, t2, "last_active_sync");
                }

                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Sets the server-side badge count to 0 for this device's push token, together with the fixed
     * type and dev fields. A missing account uuid or token reports failure at once.
     */
    public void put_badge_count(final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null) {
            if (_complete_block != null)
                _complete_block.CompleteBlock(false);
        } else {
            String dc_token = wm_MailStore.shared_store().load_info("", "device_token");
            if (is_empty(dc_token)) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(false);
            } else {
                Map<String, String> d = new HashMap<String, String>();
                d.put("uuid", wm_IMAccount.shared_account().uuid);
                d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
                d.put("device_token", dc_token);
                d.put("c", "0");
                d.put("type", "gcm");
                d.put("dev", "0");

                wm_APICallerEngine engine = new wm_APICallerEngine("put_badgecount", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
                    @Override
                    public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                        if (_complete_block != null)
                            _complete_block.CompleteBlock(succ);
                    }
                });
                engine.act();
            }
        }
    }

    /**
     * Fetches one session and builds a wm_IMSession the same way as the list parser, except for
     * how last_timestamp is read. NO_RESULT removes the session locally. Once the response is
     * handled, the id is released from the in-flight set on the API queue.
     */
    private void do_get_im_session(final String _session_id, final wm_APICaller_GetIMSession_CompleteBlock _complete_block)
    {
        Map<String, String> d = new HashMap<String, String>();
        d.put("session_id", _session_id);

        wm_APICallerEngine engine = new wm_APICallerEngine("get_session", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (succ) {
                    JSONObject rdata = (JSONObject)data;
                    if (rdata != null) {
                        wm_IMSession session = new wm_IMSession();
                        session.session_id = rdata.optString("session_id");

                        String timestamp = rdata.optString("create_date");
                        // A blank create_date ends the callback here without notifying the caller.
                        if (is_empty(timestamp))
                            return;

                        session.creator = rdata.optString("creator");
                        // last_timestamp is read as epoch seconds and multiplied by 1000 for Date,
                        // so 1700000000 becomes 1700000000000 ms. A missing or zero value leaves
                        // last_date null.
                        Long last_timestamp = rdata.optLong("last_timestamp", 0);
                        if (last_timestamp > 0)
                            session.last_date = new Date(last_timestamp * 1000);
                        else
                            session.last_date = null;
                        session.fetch_date = null;
                        session.group = rdata.optBoolean("group");

                        JSONArray members = rdata.optJSONArray("members");
                        if (members != null && members.length() > 0) {
                            ArrayList<String> m = new ArrayList<String>();
                            for (int i = 0; i < members.length(); i++) {
                                m.add(members.optString(i));
                            }

                            session.members_from_array(m, true);
                        }

                        JSONArray admins = rdata.optJSONArray("admins");
                        if (admins != null && admins.length() > 0) {
                            ArrayList<String> a = new ArrayList<String>();
                            for (int i = 0; i < admins.length(); i++) {
                                a.add(admins.optString(i));
                            }

                            session.admins_from_array(a);
                        }

                        session.title = rdata.optString("title");
                        session.title_for_non_group();

                        session.type = rdata.optInt("type", 0);

                        session.welcome_msg = rdata.optString("welcome_msg");
                        if (is_empty(session.welcome_msg))
                            session.welcome_msg = null;

                        if (session.group) {
                            String new_pic_md5 = rdata.optString("pic_md5");
                            if (!is_empty(new_pic_md5)) {
                                boolean download = true;
                                wm_IMSession exists_session = wm_IMMgr.shared_mgr().get_session_by_id(session.session_id);
                                if (exists_session != null && exists_session.picture_md5 != null && exists_session.picture_md5.equals(new_pic_md5)) {
                                    download = false;
                                }
                                if (download)
                                    get_im_session_pic(session.session_id);
                            }
                        }

                        if (_complete_block != null)
                            _complete_block.GetIMSession_CompleteBlock(session);
                    }
                } else {
                    // NO_RESULT removes the session from the IM manager with true. Other failures
                    // leave it in place.
                    if ("NO_RESULT".equals(msg)) {
                        wm_IMMgr.shared_mgr().remove_session(_session_id, true);
                    }
                }

                wm_GCD.dispatch_async(m_api_queue_name, new Runnable() {
                    @Override
                    public void run() {
                        m_downloading_session_id.remove(_session_id);
                    }
                });
            }
        });
        engine.act();
    }

    /**
     * Deduplicates by session id on the API queue like the picture fetch, but starts the request
     * directly. A second caller's callback for the same id is dropped, not attached to the running
     * request.
     */
    public void get_im_session(final String _session_id, final wm_APICaller_GetIMSession_CompleteBlock _complete_block)
    {
        if (_session_id == null)
            return;

        wm_GCD.dispatch_async(m_api_queue_name, new Runnable() {
            @Override
            public void run() {
                if (!m_downloading_session_id.contains(_session_id)) {
                    m_downloading_session_id.add(_session_id);
                    do_get_im_session(_session_id, _complete_block);
                }
            }
        });
    }

    /**
     * Fetches a named text resource for the device locale. data is cast to String, and an empty
     * text becomes null.
     */
    public void get_lang_res(String _res_name, final wm_APICaller_CompleteMsgBlock _complete_block)
    {
        Map<String, String> d = new HashMap<String, String>();
        d.put("res_name", _res_name);
        d.put("lang", get_local_language());

        wm_APICallerEngine engine = new wm_APICallerEngine("get_lang_res", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                String text = null;
                if (succ) {
                    text = (String)data;
                    if (is_empty(text))
                        text = null;
                }

                if (_complete_block != null)
                    _complete_block.MsgBlock(succ, text);
            }
        });
        engine.act();
    }

    /**
     * Sends the removal with a null callback, so the caller learns nothing of the result.
     */
    public void remove_session(String _session_id)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("session_id", _session_id);

        wm_APICallerEngine engine = new wm_APICallerEngine("remove_session", d, null);
        engine.act();
    }

    /**
     * Creates a one-to-one or group session. All parameters are gathered into one map and
     * serialised with fastjson into field d, with group and type sent as strings and the texts
     * capped. On success the group picture is uploaded if this account is the creator, and for a
     * one-to-one session the peer's profile is stored and its avatar fetched.
     */
    public void new_im_session(String _session_id, boolean _group, String _title, ArrayList<String> _members,
                               byte[] _picture, String _welcome_msg, String _verification, int _type,
                               final wm_APICaller_NewIMSession_CompleteBlock _complete_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        // A missing creator name is sent as an empty string.
        String creator_name = wm_IMAccount.shared_account().get_name();
        if (creator_name == null)
            creator_name = "";

        Map<String, Object> post_dict = new HashMap<String, Object>();
        // session_id is included only when the caller supplies one.
        if (!is_empty(_session_id))
            post_dict.put("session_id", _session_id);
        post_dict.put("title", _title);
        post_dict.put("members", _members);
        post_dict.put("creator_name", creator_name);
        post_dict.put("creator", wm_IMAccount.shared_account().uuid);
        post_dict.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        post_dict.put("lang", get_local_language());
        // The country code passes through proc_null_string before it goes into the map.
        post_dict.put("cc", wm_MailStore.proc_null_string(wm_MailStore.shared_store().get_phone_country_code()));

        if (_group) {
            post_dict.put("group", "1");
        } else {
            post_dict.put("group", "0");
        }

        // allow_self is always sent as "1".
        post_dict.put("allow_self", "1");
        post_dict.put("type", String.valueOf(_type));

        // Texts longer than 600 characters are cut with substring(0, 599), so a 700-character
        // message is sent as its first 599 characters. Texts of 600 or fewer pass unchanged.
        if (_welcome_msg != null)
            post_dict.put("welcome_msg", _welcome_msg.length() > 600 ? _welcome_msg.substring(0, 599) : _welcome_msg);
        if (_verification != null)
            post_dict.put("verification", _verification.length() > 600 ? _verification.substring(0, 599) : _verification);

        String post_data_str = JSON.toJSONString(post_dict);

        Map<String, String> d = new HashMap<String, String>();
        d.put("d", post_data_str);

        wm_APICallerEngine engine = new wm_APICallerEngine("new_im_session_v2", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                String session_id = null, title = null, creator = null, welcome_msg = null, share_url = null, sys_msg = null, verification = null;
                ArrayList<String> members = null, admins = null, send_sms = null;
                boolean new_add = false, full = false, empty = false;
                int type = 0;
                if (succ) {
                    JSONObject rdata = (JSONObject)data;
                    session_id = rdata.optString("session_id");
                    title = rdata.optString("title");

                    JSONArray members_json = rdata.optJSONArray("members");
                    if (members_json != null && members_json.length() > 0) {
                        members = new ArrayList<String>();
                        for (int i = 0; i < members_json.length(); i++) {
                            members.add(members_json.optString(i));
                        }
                    }

                    JSONArray send_json = rdata.optJSONArray("send_sms");
                    if (send_json != null && send_json.length() > 0) {
                        send_sms = new ArrayList<String>();
                        for (int i = 0; i < send_json.length(); i++) {
                            send_sms.add(send_json.optString(i));
                        }
                    }

                    JSONArray admins_json = rdata.optJSONArray("admins");
                    if (admins_json != null && admins_json.length() > 0) {
                        admins = new ArrayList<String>();
                        for (int i = 0; i < admins_json.length(); i++) {
                            admins.add(admins_json.optString(i));
                        }
                    }
                    creator = rdata.optString("creator");
                    new_add = rdata.optBoolean("new_add", false);
                    boolean group = rdata.optBoolean("group", false);
                    type = rdata.optInt("type", 0);
                    welcome_msg = rdata.optString("welcome_msg");
                    if (is_empty(welcome_msg))
                        welcome_msg = null;

                    verification = rdata.optString("verification");
                    if (is_empty(verification))
                        verification = null;

                    share_url = rdata.optString("share_url");
                    if (is_empty(share_url))
                        share_url = null;


                    sys_msg = rdata.optString("create_group_tip");
                    if (is_empty(sys_msg))
                        sys_msg = null;

                    // The picture upload runs only for groups whose returned creator is this
                    // account, and its result is ignored.
                    if (group && _picture != null && wm_IMAccount.shared_account().uuid.equals(creator)) {
                        update_im_session_avatar(session_id, _picture, new wm_APICaller_CompleteBlock() {
                            @Override
                            public void CompleteBlock(boolean succ) {

                            }
                        });
                    }

                    // For a one-to-one session the reply includes the other user. It is stored as
                    // a contact, and its avatar is fetched when the MD5 changed.
                    if (!group) {
                        JSONObject user = rdata.optJSONObject("user");
                        if (!is_empty(user)) {
                            String user_uuid = user.optString("uuid");
                            if (!is_empty(user_uuid)) {
                                String user_name = user.optString("name");
                                if (is_empty(user_name))
                                    user_name = null;

                                JSONArray user_emails_json = user.optJSONArray("emails");
                                if (user_emails_json != null && user_emails_json.length() == 0)
                                    user_emails_json = null;

                                ArrayList<String> user_emails = null;
                                if (user_emails_json != null) {
                                    user_emails = new ArrayList<String>();
                                    for (int i = 0; i < user_emails_json.length(); i++)
                                        user_emails.add(user_emails_json.optString(i));
                                }

                                String user_uid = user.optString("uid");
                                if (is_empty(user_uid))
                                    user_uid = null;

                                String user_avatar_md5 = user.optString("avatar");
                                if (is_empty(user_avatar_md5))
                                    user_avatar_md5 = null;
                                String status_msg = user.optString("status_msg");
                                if (is_empty(status_msg))
                                    status_msg = null;

                                wm_Contacts.shared_contacts().add_or_update_uuid(user_uuid, user_uid, user_name, user_emails, status_msg, true);
                                if (user_avatar_md5 != null) {
                                    String stored_md5 = wm_Contacts.shared_contacts().get_uuid_picture_md5(user_uuid);
                                    if (stored_md5 == null || !stored_md5.equals(user_avatar_md5)) {
                                        get_user_avatar(user_uuid);
                                    }
                                }
                            }
                        }
                    }

                    // An empty title reaches the callback as null.
                    if (is_empty(title))
                        title = null;
                } else {
                    // Failure messages map to flags: ERR_MEMBERS_MAX sets full, ERR_NO_MEMBERS or
                    // MEMBERS_MUST_BE_2 sets empty, and anything else sets neither.
                    if (!is_empty(msg)) {
                        if (msg.equals("ERR_MEMBERS_MAX"))
                            full = true;
                        else if (msg.equals("ERR_NO_MEMBERS") || msg.equals("MEMBERS_MUST_BE_2")) {
                            empty = true;
                        }
                    }
                }

                if (_complete_block != null)
                    _complete_block.NewIMSession_CompleteBlock(succ, full, empty, session_id, members, admins, title, creator,
                                                               new_add, type, welcome_msg, verification, share_url, sys_msg, send_sms);
            }
        });
        engine.act();
    }

    /**
     * Uploads a group picture as base64 with its MD5 hex, like put_im_avatar but keyed by session
     * id.
     */
    public void update_im_session_avatar(String _session_id, byte[] _avatar_data, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        String pic_md5 = md5_data(_avatar_data);
        String pic_base64 = Base64.encodeToString(_avatar_data, Base64.DEFAULT);

        Map<String, String> d = new HashMap<String, String>();
        d.put("session_id", _session_id);
        d.put("p", pic_base64);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("m", pic_md5);
        d.put("uuid", wm_IMAccount.shared_account().uuid);

        wm_APICallerEngine engine = new wm_APICallerEngine("update_session_avatar", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Uploads a blob with its MD5 hex and passes the server's returned key string to the callback.
     * A null array returns with no callback.
     */
    public void upload_data(byte[] _data, final wm_APICaller_UploadData_CompleteBlock _complete_block)
    {
        if (_data == null)
            return;

        String data_md5 = wm_APICaller.md5_data(_data);
        String data_base64 = Base64.encodeToString(_data, Base64.DEFAULT);

        Map<String, String> d = new HashMap<String, String>();
        d.put("md5", data_md5);
        d.put("data", data_base64);

        wm_APICallerEngine engine = new wm_APICallerEngine("upload_data", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (succ) {
                    String key = (String)data;
                    if (_complete_block != null)
                        _complete_block.UploadData_CompleteBlock(key, true);
                } else {
                    if (_complete_block != null)
                        _complete_block.UploadData_CompleteBlock(null, false);
                }
            }
        });
        engine.act();
    }

    /**
     * Reports a finished guide type, with no callback and no result handling.
     */
    public void user_guide_done(String _type)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("t", _type);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("user_guide", d, null);
        engine.act();
    }

    /**
     * Lists suggested groups as summaries. creator_name and pic_md5 become null when blank, and
     * members_count defaults to 0.
     */
    public void discover_groups(final wm_APICaller_GetIMSimpleSessions_CompleteBlock _complete_block)
    {
        if (is_empty(wm_IMAccount.shared_account().uuid))
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:"+wm_IMAccount.shared_account().sha1_password);
        d.put("lang", get_local_language());

        wm_APICallerEngine engine = new wm_APICallerEngine("discover_groups", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ)
            {
                ArrayList<wm_IMSimpGroupSession> got_sessions = null;
                if (succ) {
                    JSONArray rdata = (JSONArray)data;
                    if (rdata != null && rdata.length() > 0) {
                        got_sessions = new ArrayList<wm_IMSimpGroupSession>();

                        for (int i= 0; i < rdata.length(); i++) {
                            JSONObject session_item = rdata.optJSONObject(i);
                            wm_IMSimpGroupSession session = new wm_IMSimpGroupSession();
                            session.session_id = session_item.optString("session_id");
                            session.title = session_item.optString("title");
                            session.creator_name = session_item.optString("creator_name");
                            if (is_empty(session.creator_name))
                                session.creator_name = null;
                            session.members_count = session_item.optInt("members_count", 0);
                            session.pic_md5 = session_item.optString("pic_md5");
                            if (is_empty(session.pic_md5))
                                session.pic_md5 = null;

                            got_sessions.add(session);
                        }
                    }
                }

                if (_complete_block != null)
                    _complete_block.GetIMSimpleSessions_CompleteBlock(got_sessions);
            }
        });
        engine.act();
    }

    /**
     * Mutes a session on the server only; this method does not change any local mute state.
     */
    public void mute_session(String _session_id, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("session_id", _session_id);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("mute_session", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Server-side counterpart of mute_session, with the same guard.
     */
    public void unmute_session(String _session_id, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("session_id", _session_id);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("unmute_session", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Fetches the account's QR image. The callback's flag is true only when the payload decoded,
     * matched its MD5 and was saved for the returned uuid, so a successful request with a bad
     * image still reports false.
     */
    public void get_uid_qr(final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null) {
            if (_complete_block != null)
                _complete_block.CompleteBlock(false);
            return;
        }

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("get_uid_qr", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                boolean got = false;
                if (succ) {
                    JSONObject rdata = (JSONObject) data;
                    String data_str = rdata.optString("data");
                    String data_md5 = rdata.optString("md5");

                    String uuid = rdata.optString("uuid");
                    // The literal "<null>" counts as no uuid, which skips saving.
                    if (uuid != null && uuid.equals("<null>"))
                        uuid = null;

                    if (data_str != null && data_md5 != null && uuid != null) {
                        byte[] file_data = null;
                        try {
                            file_data = Base64.decode(data_str, Base64.DEFAULT);
                        } catch (Exception e) {}
                        if (file_data != null && md5_data(file_data).equals(data_md5)) {
                            got = true;
                            wm_MailStore.shared_store().save_uuid_qr(uuid, file_data);
                        }
                    }
                }
                if (_complete_block != null)
                    _complete_block.CompleteBlock(got);
            }
        });
        engine.act();
    }

    /**
     * Changes the password. pw holds the new password's MD5 hex, and the old credential goes in
     * password with the "sha1:" prefix.
     */
    public void update_im_password(String _new_password, String _old_password, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", md5(_new_password));
        d.put("password", "sha1:" + _old_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("update_user_password", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Refreshes bound and pending emails from the bounded and binding arrays; an empty or absent
     * array stores null. A successful reply with null data clears bind_emails only and leaves
     * binding_emails as it was.
     */
    public void get_bind_emails(final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("get_bind_emails", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (succ) {
                    if (data != null) {
                        JSONObject rdata = (JSONObject) data;
                        JSONArray bounded = rdata.optJSONArray("bounded");
                        if (bounded != null && bounded.length() > 0) {
                            ArrayList<String> r = new ArrayList<String>();
                            for (int i = 0; i < bounded.length(); i++)
                            {
                                r.add(bounded.opt(i).toString());
                            }
                            wm_IMAccount.shared_account().bind_emails = r;
                        } else {
                            wm_IMAccount.shared_account().bind_emails = null;
                        }

                        JSONArray binding = rdata.optJSONArray("binding");
                        if (binding != null && binding.length() > 0) {
                            ArrayList<String> r = new ArrayList<String>();
                            for (int i = 0; i < binding.length(); i++)
                            {
                                r.add(binding.opt(i).toString());
                            }
                            wm_IMAccount.shared_account().binding_emails = r;
                        } else {
                            wm_IMAccount.shared_account().binding_emails = null;
                        }
                    } else {
                        wm_IMAccount.shared_account().bind_emails = null;
                    }
                }
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Sends the stranger push preference as "1" or "0". The local flag is set by the sync parsers,
     * not here.
     */
    public void put_stranger_push(boolean _push, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        String push_str = "0";
        if (_push)
            push_str = "1";

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("push", push_str);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("put_stranger_push", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Asks whether an email is already bound; this works without a signed-in account.
     */
    public void check_email_bind(final String _email, final wm_APICaller_CheckEmailBind_CompleteBlock _complete_block)
    {
        Map<String, String> d = new HashMap<String, String>();
        d.put("email", _email);

        wm_APICallerEngine engine = new wm_APICallerEngine("check_email_bind", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                boolean binded = false;
                if (succ) {
                    String r = ((JSONObject)data).optString("bind");
                    binded = wm_MailStore.booleanOf(r);
                }
                if (_complete_block != null)
                    _complete_block.CheckEmailBind_CompleteBlock(_email, binded, succ);
            }
        });
        engine.act();
    }

    /**
     * Starts binding an email to the account and sends the locale with it.
     */
    public void bind_email(String _email, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;
        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("email", _email);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("lang", get_local_language());

        wm_APICallerEngine engine = new wm_APICallerEngine("bind_email", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Sets a friend alias, sending null as an empty string. The returned alias is data.toString(),
     * with "<null>" and blank values turned into null.
     */
    public void set_alias(String _friend_uuid, String _alias, final wm_APICaller_SetAlias_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        String s = (_alias == null ? "" : _alias);
        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("friend_uuid", _friend_uuid);
        d.put("alias", s);

        wm_APICallerEngine engine = new wm_APICallerEngine("set_alias", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                String r = null;
                if (succ) {
                    r = data.toString();
                    if (r != null && r.equals("<null>"))
                        r = null;
                    if (is_empty(r))
                        r = null;
                }
                if (_complete_block != null)
                    _complete_block._SetAlias_CompleteBlock(succ, r);
            }
        });
        engine.act();
    }

    /**
     * Looks a uid up through the same get_uuid endpoint. A uid shorter than 5 characters skips the
     * request and reports success with no result, so "abcd" yields nulls with succ true. The reply
     * is parsed like get_uuid_by_addr, but both "<null>" and "null" count as absent, and addr is
     * always null.
     */
    public void get_uuid_by_uid(String _uid, final wm_APICaller_GetUUID_CompletedBlock _complete_block)
    {
        if (_uid != null && _uid.length() < 5) {
            if (_complete_block != null)
                _complete_block.GetUUID_CompletedBlock(null, null, null, null, true);
            return;
        }

        Map<String, String> d = new HashMap<String, String>();
        d.put("uid", _uid);

        wm_APICallerEngine engine = new wm_APICallerEngine("get_uuid", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ)
            {
                String uuid = null, uid = null, name = null;
                // Also requires non-null data, unlike the address lookup.
                if (succ && data != null) {
                    JSONObject rdata = (JSONObject) data;
                    JSONArray email = rdata.optJSONArray("emails");
                    uuid = rdata.optString("uuid");
                    if ((uuid != null && uuid.equals("<null>")) || (uuid != null && uuid.equals("null")))
                        uuid = null;
                    uid = rdata.optString("uid");
                    if ((uid != null && uid.equals("<null>")) || (uid != null && uid.equals("null")))
                        uid = null;
                    name = rdata.optString("name");
                    if ((name != null && name.equals("<null>")) || (name != null && name.equals("null")))
                        name = null;
                    if (email != null && email.length() == 0)
                        email = null;
                    String status_msg = rdata.optString("status_msg");
                    if ((status_msg != null && status_msg.equals("<null>")) || (status_msg != null && status_msg.equals("null")))
                        status_msg = null;

                    ArrayList<String> emails = new ArrayList<String>();
                    if (email != null) {
                        for (int i = 0; i < email.length(); i++)
                        {
                            // opt(i).toString() turns non-string entries into their JSON text.
                            String r = email.opt(i).toString();
                            emails.add(r);
                        }
                    } else
                        emails = null;

                    if (uuid != null) {
                        String avatar_md5 = rdata.optString("avatar");
                        wm_Contacts.shared_contacts().add_or_update_uuid(uuid, uid, name, emails, status_msg, true);
                        if (uuid != null && avatar_md5 != null && !avatar_md5.equals("<null>") && avatar_md5 != null && !avatar_md5.equals("null")) {
                            String stored_md5 = wm_Contacts.shared_contacts().get_uuid_picture_md5(uuid);
                            if (stored_md5 == null || !stored_md5.equals(avatar_md5)) {
                                get_user_avatar(uuid);
                            }
                        }
                    }
                }

                if (_complete_block != null)
                    _complete_block.GetUUID_CompletedBlock(null, uuid, uid, name, succ);
            }
        });
        engine.act();
    }

    /**
     * Adds members to a session, posting id, member list, credentials, locale and country code as
     * one fastjson string. On success three arrays are read. An absent array yields null, an empty
     * one yields an empty list, and JSON nulls inside are skipped.
     */
    public void add_session_members(String _session_id, ArrayList<String> _members, final wm_APICaller_AddSessionMembers_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, Object> post_dict = new HashMap<String, Object>();
        post_dict.put("session_id", _session_id);
        post_dict.put("members", _members);
        post_dict.put("uuid", wm_IMAccount.shared_account().uuid);
        post_dict.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        post_dict.put("lang", get_local_language());
        post_dict.put("cc", wm_MailStore.proc_null_string(wm_MailStore.shared_store().get_phone_country_code()));

        String post_data_str = JSON.toJSONString(post_dict);

        Map<String, String> d = new HashMap<String, String>();
        d.put("d", post_data_str);

        wm_APICallerEngine engine = new wm_APICallerEngine("add_session_members_v2", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {

                ArrayList<String> all_members = new ArrayList<String>(), not_added = new ArrayList<String>();
                ArrayList<String> send_sms = new ArrayList<String>();
                if (succ) {
                    JSONObject r = (JSONObject)data;
                    JSONArray members = r.optJSONArray("members");
                    if (members != null) {
                        for (int i = 0; i < members.length(); i++) {
                            if (!members.isNull(i))
                                all_members.add(members.opt(i).toString());
                        }
                    } else
                        all_members = null;
                    JSONArray not_add = r.optJSONArray("not_added");
                    if (not_add != null) {
                        for (int i= 0; i < not_add.length(); i++) {
                            if (!not_add.isNull(i))
                                not_added.add(not_add.opt(i).toString());
                        }
                    } else
                        not_added = null;
                    JSONArray send_sms_array = r.optJSONArray("send_sms");
                    if (send_sms_array != null) {
                        for (int i = 0; i < send_sms_array.length(); i++) {
                            if (!send_sms_array.isNull(i))
                                send_sms.add(send_sms_array.opt(i).toString());
                        }
                    } else {
                        send_sms = null;
                    }
                }

                if (_complete_block != null)
                    _complete_block.AddSessionMembers_CompleteBlock(succ, all_members, not_added, null, send_sms);
            }
        });
        engine.act();
    }

    /**
     * Asks the server to resend a binding email, with no callback.
     */
    public void resend_bind_email(String _email)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("email", _email);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("lang", get_local_language());

        wm_APICallerEngine engine = new wm_APICallerEngine("resend_bind_email", d, null);
        engine.act();
    }

    /**
     * Removes a bound email on the server; this method does not change the local email lists.
     */
    public void unbind_email(String _email, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
        return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("email", _email);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("unbind_email", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Sets a group welcome message, then stores the server's returned value through the IM manager
     * before calling back. The literal "<null>" is passed on as null.
     */
    public void update_group_welcome_msg(final String _session_id, String _welcome_msg, final wm_APICaller_UploadData_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("session_id", _session_id);
        d.put("welcome_msg", _welcome_msg);

        wm_APICallerEngine engine = new wm_APICallerEngine("update_group_welcome_msg", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {

                String welcome_msg = null;
                if (succ) {
                    welcome_msg = ((String)data).toString();
                    if (welcome_msg != null && welcome_msg.equals("<null>"))
                        welcome_msg = null;
                    wm_IMMgr.shared_mgr().update_session_welcome_msg(_session_id, welcome_msg);
                }
                if (_complete_block != null)
                    _complete_block.UploadData_CompleteBlock(welcome_msg, succ);
            }
        });
        engine.act();
    }

    /**
     * Reports a session with a numeric type, sent as its decimal string.
     */
    public void report(String _session_id, int _report_type, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        String rtype = String.valueOf(_report_type);
        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("session_id", _session_id);
        d.put("type", rtype);

        wm_APICallerEngine engine = new wm_APICallerEngine("report", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Fetches a group's QR image and share url. The image is saved only when its MD5 matches. The
     * share link is updated whenever both payload strings are present, with null when the url was
     * absent.
     */
    public void get_group_qr(final String _session_id, final wm_APICaller_GetGroupQR_CompleteBlock _complete_block)
    {
        if (_session_id == null) {
            if (_complete_block != null)
                _complete_block.GetGroupQR_CompleteBlock(false, null, null);
            return;
        }

        Map<String, String> d = new HashMap<String, String>();
        d.put("session_id", _session_id);

        wm_APICallerEngine engine = new wm_APICallerEngine("get_group_qr", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                String url = null;
                byte[] file_data = null;

                if (succ) {
                    JSONObject rdata = (JSONObject) data;
                    String data_str = rdata.optString("data");
                    String data_md5 = rdata.optString("md5");
                    // isNull is true for both a missing key and JSON null, so either leaves url
                    // null.
                    if (!rdata.isNull("url"))
                        url = rdata.optString("url");

                    if (data_str != null && data_md5 != null) {
                        try {
                            file_data = Base64.decode(data_str, Base64.DEFAULT);
                        } catch (Exception e) {}
                        if (file_data != null && md5_data(file_data).equals(data_md5)) {
                            wm_MailStore.shared_store().save_im_session_qr(_session_id, file_data);
                        }
                        wm_IMMgr.shared_mgr().update_session_share_link(_session_id, url);
                    }
                }
                if (_complete_block != null)
                    _complete_block.GetGroupQR_CompleteBlock(succ, file_data, url);
            }
        });
        engine.act();
    }

    /**
     * Pins a session on the server. Until this account's synced flag is set, the whole local
     * pinned list plus this session goes to pintop_sessions, and success sets the flag; after that
     * only the single id is sent. Example: with local pins A and B, pinning C before the first
     * upload sends ["A","B","C"], and pinning B sends ["A","B"].
     */
    public void pintop_session(final String _session_id, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        String r = wm_MailStore.shared_store().load_info(wm_IMAccount.shared_account().uuid, "synced_pintop_sessions");
        boolean synced_pintop = wm_MailStore.booleanOf(r);
        if (!synced_pintop) {
            ArrayList<String> pintopped_sessions = wm_MailStore.shared_store().get_pintopped_sessions(wm_IMAccount.shared_account().uuid);
            ArrayList<String> post_sessions = new ArrayList<String>();
            if (pintopped_sessions != null)
                post_sessions.addAll(pintopped_sessions);
            if (!post_sessions.contains(_session_id))
                post_sessions.add(_session_id);

            String json = new JSONArray(post_sessions).toString();

            Map<String, String> d = new HashMap<String, String>();
            d.put("uuid", wm_IMAccount.shared_account().uuid);
            d.put("d", json);
            d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

            wm_APICallerEngine engine = new wm_APICallerEngine("pintop_sessions", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
                @Override
                public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                    if (succ)
                        wm_MailStore.shared_store().save_info(wm_IMAccount.shared_account().uuid, "1", "synced_pintop_sessions");

                    if (_complete_block != null)
                        _complete_block.CompleteBlock(succ);
                }
            });
            engine.act();
        } else {
            Map<String, String> d = new HashMap<String, String>();
            d.put("uuid", wm_IMAccount.shared_account().uuid);
            d.put("session_id", _session_id);
            d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

            wm_APICallerEngine engine = new wm_APICallerEngine("pintop_session", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
                @Override
                public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                    if (_complete_block != null)
                        _complete_block.CompleteBlock(succ);
                }
            });
            engine.act();
        }
    }

    /**
     * Unpins one session. There is no first-upload step as in pintop_session.
     */
    public void unpintop_session(String _session_id, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("session_id", _session_id);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("unpintop_session", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Removes one member. The updated members and admins lists go in the first two callback slots,
     * and an absent array becomes null.
     */
    public void remove_session_member(String _session_id, String _member_uuid, final wm_APICaller_AddSessionMembers_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("session_id", _session_id);
        d.put("member", _member_uuid);
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("remove_session_member_v2", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                ArrayList<String> all_members = new ArrayList<String>();
                ArrayList<String> all_admins = new ArrayList<String>();
                if (succ) {
                    JSONObject r = (JSONObject) data;
                    JSONArray members = r.optJSONArray("members");
                    JSONArray admins = r.optJSONArray("admins");
                    if (members != null) {
                        for (int i = 0; i < members.length(); i++) {
                            if (!members.isNull(i))
                                all_members.add(members.opt(i).toString());
                        }
                    } else
                        all_members = null;

                    if (admins != null) {
                        for (int i = 0; i < admins.length(); i++) {
                            if (!admins.isNull(i))
                                all_admins.add(admins.opt(i).toString());
                        }
                    } else
                        all_admins = null;
                }

                if (_complete_block != null)
                    _complete_block.AddSessionMembers_CompleteBlock(succ, all_members, all_admins, null, null);
            }
        });
        engine.act();
    }

    /**
     * Removes an admin; on success data is the updated admin array. On failure only
     * ERR_ATLEAST_ONE_ADMIN is passed back as reason, and other messages leave it null.
     */
    public void remove_session_admin(String _session_id, String _admin_uuid, final wm_APICaller_AddSessionMembers_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("session_id", _session_id);
        d.put("admin", _admin_uuid);
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("remove_session_admin", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                ArrayList<String> all_admins = new ArrayList<String>();
                String reason = null;
                if (succ) {
                    JSONArray r = (JSONArray) data;
                    if (r != null) {
                        for (int i = 0; i < r.length(); i++) {
                            if (!r.isNull(i))
                                all_admins.add(r.optString(i));
                        }
                    }
                } else {
                    if (msg != null && msg.equals("ERR_ATLEAST_ONE_ADMIN"))
                        reason = msg;
                }

                if (_complete_block != null)
                    _complete_block.AddSessionMembers_CompleteBlock(succ, all_admins, null, reason, null);
            }
        });
        engine.act();
    }

    /**
     * Adds admins through one fastjson field d. Success returns the full admin array, passed as
     * the first list. A failed or empty reply gives an empty list, not null.
     */
    public void add_session_admins(String _session_id, ArrayList<String> _admins, final wm_APICaller_AddSessionMembers_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, Object> d = new HashMap<String, Object>();
        d.put("session_id", _session_id);
        d.put("admins", _admins);
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        String post_data_str = JSON.toJSONString(d);

        Map<String, String> post_data = new HashMap<String, String>();
        post_data.put("d", post_data_str);

        wm_APICallerEngine engine = new wm_APICallerEngine("add_session_admins", post_data, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                ArrayList<String> all_admins = new ArrayList<String>();
                if (succ) {
                    JSONArray r = (JSONArray) data;
                    if (r != null && r.length() > 0) {
                        for (int i = 0; i < r.length(); i++) {
                            if (!r.isNull(i))
                                all_admins.add(r.opt(i).toString());
                        }
                    }
                }
                if (_complete_block != null)
                    _complete_block.AddSessionMembers_CompleteBlock(succ, all_admins, null, null, null);
            }
        });
        engine.act();
    }

    /**
     * Leaves a group. The endpoint name passed is exactly quite_group.
     */
    public void quit_group(String _session_id, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("session_id", _session_id);

        wm_APICallerEngine engine = new wm_APICallerEngine("quite_group", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Renames a session on the server; no local title is changed here.
     */
    public void update_im_session_title(String _session_id, String _title, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;
        Map<String, String> d = new HashMap<String, String>();
        d.put("session_id", _session_id);
        d.put("title", _title);
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);

        wm_APICallerEngine engine = new wm_APICallerEngine("update_session_title", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Joins a group by invite token or by share id, sent as field t or s, with an empty source
     * sent as "link". On success with session info, a session is built, its picture may be queued,
     * and added_to_session is called; its completion fires the caller's callback. On failure the
     * message sets one flag.
     */
    public void add_to_group(String _token, boolean _by_token, final boolean _open_group, String _src, final wm_APICaller_AddGroup_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null) {
            if (_complete_block != null)
                _complete_block.AddGroup_CompleteBlock(false, false, false, false, false, null, null);
            return;
        }

        String token_name = "t";
        if (!_by_token)
            token_name = "s";

        String s = _src == null || "".equals(_src) ? "link" : _src;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("device_uuid", wm_Tracking.get_guid());
        d.put("by", s);
        d.put(token_name, _token);

        wm_APICallerEngine engine = new wm_APICallerEngine("add_to_group", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                boolean expired = false, full = false, blocked = false, need_verification = false;
                String session_id = null, verification_msg = null;

                if (succ) {
                    JSONObject rdata = (JSONObject)data;
                    if (rdata != null) {
                        JSONObject session_info = rdata.optJSONObject("session_info");
                        boolean new_add = rdata.optBoolean("new_add");
                        if (session_info != null) {
                            wm_IMSession session = new wm_IMSession();
                            session.session_id = session_info.optString("session_id");
                            session_id = session.session_id;

                            // A null create_date returns without any callback. A success without
                            // session_info falls through to the final callback with all flags
                            // false.
                            if (session_info.isNull("create_date"))
                                return;

                            session.creator = session_info.optString("creator");
                            // last_timestamp is read from the top-level reply, not from
                            // session_info, and converted from seconds to milliseconds.
                            Long last_timestamp = rdata.optLong("last_timestamp", 0);
                            if (last_timestamp > 0)
                                session.last_date = new Date(last_timestamp * 1000);
                            else
                                session.last_date = null;
                            // fetch_date is set to now only when the server reports a new
                            // addition.
                            if (new_add)
                                session.fetch_date = new Date();
                            else
                                session.fetch_date = null;
                            session.group = session_info.optBoolean("group");

                            JSONArray member = session_info.optJSONArray("members");
                            if (member != null && member.length() > 0) {
                                ArrayList<String> members = new ArrayList<String>();
                                for (int i = 0; i < member.length(); i++) {
                                    if (!member.isNull(i))
                                        members.add(member.opt(i).toString());
                                }

                                session.members_from_array(members, true);
                            }

                            if (!session_info.isNull("admins")) {
                                ArrayList<String> admins = new ArrayList<String>();
                                JSONArray admin = session_info.optJSONArray("admins");
                                for (int i = 0; i < admin.length(); i++) {
                                    if (!admin.isNull(i))
                                        admins.add(admin.opt(i).toString());
                                }

                                session.admins_from_array(admins);
                            }

                            session.title = session_info.optString("title");
                            session.title_for_non_group();
                            String t = session_info.optString("type");
                            int type = 0;
                            // type arrives as a string and is parsed by Integer.valueOf, so "2"
                            // gives 2; a blank value stays 0.
                            if (!is_empty(t))
                                type = Integer.valueOf(t);

                            session.type = type;

                            session.welcome_msg = session_info.optString("welcome_msg");
                            if (session.welcome_msg != null && session.welcome_msg.equals("<null>"))
                                session.welcome_msg = null;

                            if (session.group) {
                                String new_pic_md5 = session_info.optString("pic_md5");
                                if (new_pic_md5 != null && !new_pic_md5.equals("<null>"))
                                {
                                    boolean download = true;
                                    wm_IMSession exists_session = wm_IMMgr.shared_mgr().get_session_by_id(session.session_id);
                                    // This path hashes the locally held picture bytes instead of
                                    // reading the session's picture_md5 field.
                                    if (exists_session != null && exists_session.get_picture_data() != null) {
                                        String md5 = wm_APICaller.md5_data(exists_session.get_picture_data());
                                        if (md5.equals(new_pic_md5))
                                        {
                                            download = false;
                                        }
                                    }
                                    if (download)
                                        get_im_session_pic(session.session_id);
                                }
                            }

                            // The caller is notified only from added_to_session's completion. The
                            // return below keeps the final callback from firing as well.
                            final String final_session_id = session_id;
                            wm_IMMgr.shared_mgr().added_to_session(session, new_add, _open_group, new wm_IMMgr.wm_Async_CompleteBlock() {
                                @Override
                                public void Async_CompleteBlock() {
                                    if (_complete_block != null)
                                        _complete_block.AddGroup_CompleteBlock(succ, false, false, false, false, null, final_session_id);
                                }
                            });
                            return;
                        }
                    }
                } else {
                    // Each failure message sets one flag, and ERR sets expired. NEED_VERIFICATION
                    // also reads the question and session id from data.
                    if (msg != null && !msg.equals("<null>") && msg.equals("ERR_MEMBERS_MAX"))
                        full = true;
                    else if (msg != null && !msg.equals("<null>") && msg.equals("ERR"))
                        expired = true;
                    else if (msg != null && !msg.equals("<null>") && msg.equals("ERR_BLOCKED"))
                        blocked = true;
                    else if (msg != null && !msg.equals("<null>") && msg.equals("NEED_VERIFICATION")) {
                        need_verification = true;
                        JSONObject rdata = (JSONObject)data;
                        verification_msg = rdata.optString("verification");
                        session_id = rdata.optString("session_id");
                        if (verification_msg != null && verification_msg.equals("<null>"))
                            verification_msg = null;
                    }
                }

                if (_complete_block != null)
                    _complete_block.AddGroup_CompleteBlock(succ, expired, full, blocked, need_verification, verification_msg, session_id);
            }
        });
        engine.act();
    }

    /**
     * Looks up a user by external provider id through get_uuid. A null id or type reports success
     * with no result and sends nothing. The reply is parsed the same way as in get_uuid_by_uid.
     */
    public void get_uuid_by_thirdparty(String _type, String _sid, final wm_APICaller_GetUUID_CompletedBlock _complete_block)
    {
        if (_sid == null || _type == null) {
            if (_complete_block != null)
                _complete_block.GetUUID_CompletedBlock(null, null, null, null, true);
            return;
        }

        Map<String, String> d = new HashMap<String, String>();
        d.put("sid", _sid);
        d.put("stype", _type);

        wm_APICallerEngine engine = new wm_APICallerEngine("get_uuid", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ)
            {
                String uuid = null, uid = null, name = null;
                if (succ) {
                    JSONObject rdata = (JSONObject) data;
                    JSONArray email = rdata.optJSONArray("emails");
                    uuid = rdata.optString("uuid");
                    if ((uuid != null && uuid.equals("<null>")) || (uuid != null && uuid.equals("null")))
                        uuid = null;
                    uid = rdata.optString("uid");
                    if ((uid != null && uid.equals("<null>")) || (uid != null && uid.equals("null")))
                        uid = null;
                    name = rdata.optString("name");
                    if ((name != null && name.equals("<null>")) || (name != null && name.equals("null")))
                        name = null;
                    if (email != null && email.length() == 0)
                        email = null;
                    String status_msg = rdata.optString("status_msg");
                    if ((status_msg != null && status_msg.equals("<null>")) || (status_msg != null && status_msg.equals("null")))
                        status_msg = null;

                    ArrayList<String> emails = new ArrayList<String>();
                    if (email != null) {
                        for (int i = 0; i < email.length(); i++)
                        {
                            String r = email.opt(i).toString();
                            emails.add(r);
                        }
                    } else
                        emails = null;

                    if (uuid != null) {
                        String avatar_md5 = rdata.optString("avatar");
                        wm_Contacts.shared_contacts().add_or_update_uuid(uuid, uid, name, emails, status_msg, true);
                        if (uuid != null && avatar_md5 != null && !avatar_md5.equals("<null>") && avatar_md5 != null && !avatar_md5.equals("null")) {
                            String stored_md5 = wm_Contacts.shared_contacts().get_uuid_picture_md5(uuid);
                            if (stored_md5 == null || !stored_md5.equals(avatar_md5)) {
                                get_user_avatar(uuid);
                            }
                        }
                    }
                }

                if (_complete_block != null)
                    _complete_block.GetUUID_CompletedBlock(null, uuid, uid, name, succ);
            }
        });
        engine.act();
    }

    /**
     * Sets the group's verification question, cut to 599 characters when longer than 600. The
     * server's returned value is stored locally before calling back.
     */
    public void update_group_verification(final String _session_id, String _verification, final wm_APICaller_CompleteMsgBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        String s = _verification.length() > 600 ? _verification.substring(0, 599) : _verification;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("session_id", _session_id);
        d.put("verification", s);

        wm_APICallerEngine engine = new wm_APICallerEngine("update_group_verification", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {

                String verification = null;
                if (succ) {
                    verification = (String)data;
                    if ((verification != null && verification.equals("<null>")) || (verification != null && verification.equals("null")))
                        verification = null;
                    wm_IMMgr.shared_mgr().update_session_verification(_session_id, verification);
                }
                if (_complete_block != null)
                    _complete_block.MsgBlock(succ, verification);
            }
        });
        engine.act();
    }

    /**
     * Answers a group's verification question, with the same 600-character cap.
     */
    public void send_verification_answer(String _session_id, String _answer, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        String s = _answer.length() > 600 ? _answer.substring(0, 599) : _answer;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("session_id", _session_id);
        d.put("answer", s);

        wm_APICallerEngine engine = new wm_APICallerEngine("answer_verification", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Fetches a group title and a user's name, uid, emails and status, plus the group's
     * verification text. Both "<null>" and "null" read as absent.
     */
    public void query_names(String _session_id, String _user_uuid, final wm_APICaller_QueryNames_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null || _user_uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("session_id", _session_id);
        d.put("user_uuid", _user_uuid);

        wm_APICallerEngine engine = new wm_APICallerEngine("query_names", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                String group_title = null, user_name = null, user_uid = null, verification = null, user_status_msg = null;
                ArrayList<String> user_emails = null;
                if (succ) {
                    JSONObject rdata = (JSONObject)data;
                    group_title = rdata.optString("group_title");
                    if ((group_title != null && group_title.equals("<null>")) || (group_title != null && group_title.equals("null")))
                        group_title = null;

                    user_name = rdata.optString("user_name");
                    if ((user_name != null && user_name.equals("<null>")) || (user_name != null && user_name.equals("null")))
                        user_name = null;

                    user_uid = rdata.optString("user_uid");
                    if ((user_uid != null && user_uid.equals("<null>")) || (user_uid != null && user_uid.equals("null")))
                        user_uid = null;

                    verification = rdata.optString("verification");
                    if ((verification != null && verification.equals("<null>")) || (verification != null && verification.equals("null")))
                        verification = null;

                    JSONArray emails = rdata.optJSONArray("user_emails");
                    if (emails != null && emails.length() > 0) {
                        ArrayList<String> email = new ArrayList<String>();
                        for (int i = 0; i < emails.length(); i++) {
                            if (!emails.isNull(i))
                                email.add(emails.opt(i).toString());
                        }

                        user_emails = email;
                    }

                    user_status_msg = rdata.optString("user_status_msg");
                    if ((user_status_msg != null && user_status_msg.equals("<null>")) || (user_status_msg != null && user_status_msg.equals("null")))
                        user_status_msg = null;
                }

                if (_complete_block != null)
                    _complete_block.QueryNames_CompleteBlock(succ, group_title, user_name, user_uid, user_emails, user_status_msg, verification);
            }
        });
        engine.act();
    }

    /**
     * Reads the status string of a user's verification request; the value is passed back without
     * normalising.
     */
    public void query_verification_status(String _session_id, String _user_uuid, final wm_APICaller_CompleteMsgBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null || _user_uuid == null)
            return;

        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("session_id", _session_id);
        d.put("user_uuid", _user_uuid);

        wm_APICallerEngine engine = new wm_APICallerEngine("query_verification_status", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                String rmsg = null;
                if (succ) {
                    rmsg = ((JSONObject)data).optString("status");
                }

                if (_complete_block != null)
                    _complete_block.MsgBlock(succ, rmsg);
            }
        });
        engine.act();
    }

    /**
     * Approves or rejects a verification request, sending the int as its decimal string. On
     * failure, an ERR_NOT_ADMIN message still passes back the status from data, and other failures
     * give null.
     */
    public void approve_verification(String _session_id, String _user_uuid, int _approved, final wm_APICaller_CompleteMsgBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null || _user_uuid == null)
            return;

        String approved = String.valueOf(_approved);
        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("session_id", _session_id);
        d.put("user_uuid", _user_uuid);
        d.put("approved", approved);

        wm_APICallerEngine engine = new wm_APICallerEngine("approve_verification", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                String rmsg = null;
                if (succ) {
                    rmsg = ((JSONObject)data).optString("status");
                } else {
                    if ((msg != null && !msg.equals("<null>")) || (msg != null && !msg.equals("null"))) {
                        if (msg.equals("ERR_NOT_ADMIN"))
                            rmsg = ((JSONObject)data).optString("status");
                    }
                }

                if (_complete_block != null)
                    _complete_block.MsgBlock(succ, rmsg);
            }
        });
        engine.act();
    }

    /**
     * Asks the server to send an SMS to a phone number, with a type and session id. A null session
     * id is sent as empty.
     */
    public void send_sms(String _phone, String _type, String _session_id, final wm_APICaller_CompleteBlock _complete_block)
    {
        if (wm_IMAccount.shared_account().uuid == null)
            return;

        String s = (_session_id == null ? "" : _session_id);
        Map<String, String> d = new HashMap<String, String>();
        d.put("uuid", wm_IMAccount.shared_account().uuid);
        d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
        d.put("to", _phone);
        d.put("lang", get_local_language());
        d.put("type", _type);
        d.put("session_id", s);
        d.put("cc", wm_MailStore.proc_null_string(wm_MailStore.shared_store().get_phone_country_code()));

        wm_APICallerEngine engine = new wm_APICallerEngine("send_sms", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
            @Override
            public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                if (_complete_block != null)
                    _complete_block.CompleteBlock(succ);
            }
        });
        engine.act();
    }

    /**
     * Uploads the device's phone contacts once. With none, the step is marked done without a
     * request. Otherwise each contact becomes a phone, name and type map, serialised with
     * fastjson, and only a successful upload marks the step done, so a failure is retried on the
     * next call.
     */
    public void put_contacts()
    {
        if (wm_UserInfo.shared_userinfo().is_put_contacts_done() == false) {

            ArrayList<wm_PhoneContact> cc = wm_Contacts.shared_contacts().get_all_phone_contacts();
            if (cc.size() == 0) {
                wm_UserInfo.shared_userinfo().put_contacts_done();
            } else {
                ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>(cc.size());

                for (wm_PhoneContact c : cc) {
                    // Initial capacity 3 for the three keys.
                    Map<String, String> item = new HashMap<String, String>(3);
                    item.put("phone", c.phone);
                    item.put("name", wm_MailStore.proc_null_string(c.name));
                    item.put("type", wm_MailStore.proc_null_string(c.type));
                    data.add(item);
                }

                String post_data_str = JSON.toJSONString(data);

                Map<String, String> d = new HashMap<String, String>();
                d.put("uuid", wm_IMAccount.shared_account().uuid);
                d.put("pw", "sha1:" + wm_IMAccount.shared_account().sha1_password);
                d.put("lang", get_local_language());
                d.put("cc", wm_MailStore.proc_null_string(wm_MailStore.shared_store().get_phone_country_code()));
                // dc carries the same tracking guid that other calls send as device_uuid.
                d.put("dc", wm_Tracking.get_guid());
                d.put("d", post_data_str);

                wm_APICallerEngine engine = new wm_APICallerEngine("put_contacts", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
                    @Override
                    public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                        if (succ) {
                            wm_UserInfo.shared_userinfo().put_contacts_done();
                        }
                    }
                });
                engine.act();
            }
        }
    }

    /**
     * Reports a channel string with device details once per account uuid. The flag is saved only
     * after success, so a failed report is retried on the next call.
     */
    public void put_channel(String _channel)
    {
        boolean putted = wm_MailStore.shared_store().load_info_boolean(wm_IMAccount.shared_account().uuid, "uploaded_channel");
        if (!putted) {
            Map<String, String> d = new HashMap<String, String>();
            d.put("device_uuid", wm_Tracking.get_guid());
            d.put("channel", _channel);
            d.put("device_info", get_device_info());
            d.put("lang", get_local_language());

            wm_APICallerEngine engine = new wm_APICallerEngine("put_channel", d, new wm_APICallerEngine.wm_APICallerEngine_CompletedBlock() {
                @Override
                public void CompletedBlock(int result, String msg, Object data, boolean succ) {
                    if (succ) {
                        wm_MailStore.shared_store().save_info(wm_IMAccount.shared_account().uuid, "1", "uploaded_channel");
                    }
                }
            });
            engine.act();
        }
    }
}
