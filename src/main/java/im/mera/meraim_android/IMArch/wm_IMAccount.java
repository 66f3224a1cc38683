/*
 * Keeps the one chat account on this device: its identifiers, profile fields and hashed password,
 * loaded from and written back to the mail store and keychain, plus the XMPP connection built from
 * them. The shared instance is made on first use; its constructor loads stored state, builds the
 * XMPP stream when a uuid exists, registers for reachability events and reports the network state.
 * Password or server changes authenticate or rebuild the stream and reconnect. Callbacks from the
 * XMPP layer are passed on to a single delegate. Most setters persist only while a uuid is known,
 * keyed by that uuid.
 */
package im.mera.meraim_android.IMArch;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.Classes.wm_KeyChain;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_Reachability;
import im.mera.meraim_android.Classes.wm_ReachabilityEvent;
import im.mera.meraim_android.Classes.wm_alpha;
import im.mera.meraim_android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the XMPP layer's delegate so the connection reports back here; each callback is
 * forwarded to this class's own delegate when one is set and dropped otherwise.
 */
public class wm_IMAccount implements wm_IM_XMPP.wm_IM_XMPP_Delegate
{
    /**
     * Keychain entry whose map holds the hashed password under KEY_IM_PASSWORD; save rewrites the
     * whole map, so with a null hash an entry without that key is written.
     */
    static String KEY_IM_ACCOUNT = "com.getwemail.ios.im_account";
    static String KEY_IM_PASSWORD = "com.getwemail.ios.im_password";
    /**
     * Created by shared_account under the class lock.
     */
    static wm_IMAccount _shared_account = null;

    public String uuid;
    public String uid;
    private String m_name;
    private String m_status_msg;
    private Bitmap m_list_avatar;
    public String avatar_md5;
    /**
     * SHA-1 of the MD5 of the plain password, as set_password builds it; null means no password is
     * known, and load turns an empty stored value into null.
     */
    public String sha1_password; // cache
    public ArrayList<String> binding_emails;
    /**
     * Of the two lists, only bind_emails is read in this class: get_name takes a fallback name
     * from its first entry.
     */
    public ArrayList<String> bind_emails;
    public boolean getting_avatar;
    private boolean m_guest;
    private String m_page_path;
    /**
     * Not null after load, which uses an empty string when nothing is stored; replaced by the
     * domain that authentication returns.
     */
    private String m_server; // xmpp domain
    /**
     * Created on demand whenever a uuid is known and reused across reconnects, with refresh_stream
     * called before each connect.
     */
    private wm_IM_XMPP m_xmpp;
    public wm_IMAccount_Delegate delegate;
    private boolean m_stranger_push;

    public void set_name(String _name)
    {
        // Without a uuid there is no key to save under, so the call is ignored entirely, including
        // the delegate notice.
        if (!wm_APICaller.is_empty(this.uuid)) {
            this.m_name = _name;

            wm_MailStore.shared_store().save_info(this.uuid, this.m_name, "im_account_name");

            if (this.delegate != null) {
                this.delegate.profile_updated();
            }
        }
    }

    public String get_name()
    {
        if (!wm_APICaller.is_empty(this.uuid)) {
            if (wm_APICaller.is_empty(this.m_name) && this.bind_emails != null && this.bind_emails.size() > 0) {
                String[] email_comp = this.bind_emails.get(0).split("@");
                this.m_name = email_comp[0];
            }

            return this.m_name;
        } else {
            return "";
        }
    }

    public void set_status_msg(String _status_msg)
    {
        if (!wm_APICaller.is_empty(this.uuid)) {
            this.m_status_msg = _status_msg;
            wm_MailStore.shared_store().save_info(this.uuid, this.m_status_msg, "im_account_status_msg");

            if (this.delegate != null) {
                this.delegate.profile_updated();
            }
        }
    }

    public String get_status_msg()
    {
        if (!wm_APICaller.is_empty(this.uuid)) {
            // Null becomes empty so callers get a string whenever a uuid exists.
            if (this.m_status_msg == null) {
                this.m_status_msg = "";
            }

            return this.m_status_msg;
        } else {
            return "";
        }
    }

    public void set_avatar_data(byte[] _data)
    {
        if (!wm_APICaller.is_empty(this.uuid)) {
            if (_data != null) {
                try {
                    // The MD5 of the raw bytes identifies the avatar and is sent with each
                    // outgoing message; the store call keeps the data and returns the small list
                    // bitmap.
                    this.avatar_md5 = wm_APICaller.md5_data(_data);
                    this.m_list_avatar = wm_MailStore.shared_store().save_im_contact_uuid(this.uuid, _data, this.avatar_md5, false);
                }
                catch (Exception e) {
                    // Any failure while hashing or storing clears both fields, so the md5 never
                    // describes an avatar that was not kept.
                    this.m_list_avatar = null;
                    this.avatar_md5 = null;
                }
            } else {
                this.m_list_avatar = null;
                this.avatar_md5 = null;
            }

            // The delegate is told even when the data was null or storing failed, since both cases
            // change the avatar to none.
            if (this.delegate != null) {
                this.delegate.profile_updated();
            }
        }
    }

    /**
     * With _big false returns the cached list bitmap; with true reads the large picture from the
     * store. If neither gives a bitmap, the bundled default picture is returned and a shrunk copy
     * becomes the list avatar.
     */
    public Bitmap get_avatar(boolean _big)
    {
        Bitmap r = null;

        if (!_big) {
            r = this.m_list_avatar;
        } else {
            r = wm_MailStore.shared_store().get_im_contact_uuid_picture(this.uuid, true);

            // fix account avatar
            if (r == null) {
                // An avatar still held under the im_account_avatar info key is moved into the
                // picture store through set_avatar_data, then that key is overwritten with an
                // empty string so the move happens once.
                byte[] avatar_data = wm_MailStore.shared_store().load_info_data(this.uuid, "im_account_avatar");
                if (avatar_data != null) {
                    r = wm_ImageUtils.image_from_data(avatar_data);
                    this.set_avatar_data(avatar_data);
                    wm_MailStore.shared_store().save_info(this.uuid, "", "im_account_avatar");
                }
            }
        }

        if (r == null) {
            // The default picture is cast to BitmapDrawable to reach its bitmap.
            Drawable drawable = wm_Application.get_context().getResources().getDrawable(R.mipmap.user);
            if (drawable != null) {
                r = ((BitmapDrawable) drawable).getBitmap();

                byte[] small_data = wm_ImageUtils.reduce_image_with_image(r, true, 7);

                // Caching the shrunk default means later small requests return it straight from
                // m_list_avatar.
                this.m_list_avatar = wm_ImageUtils.image_from_data(small_data);
            }
        }

        return r;
    }

    /**
     * Hashes the plain password and authenticates with it. The hash is held in memory at once but
     * written to the keychain only inside the success callback, through save.
     */
    public void set_password(String _password)
    {
        if (_password != null) {
            this.sha1_password = wm_APICaller.sha1(wm_APICaller.md5(_password));
        } else {
            this.sha1_password = null;
        }

        // Either identifier is enough to authenticate; with neither, only the in-memory hash
        // changes and no request is sent.
        if (!wm_APICaller.is_empty(this.uuid) || !wm_APICaller.is_empty(this.uid)) {
            wm_APICaller.shared_caller().auth_user(this.uid, this.uuid, this.sha1_password, new wm_APICaller.wm_APICaller_AuthUser_CompleteBlock() {
                @Override
                public void AuthUser_CompleteBlock(String got_uuid, String got_page_path, String xmpp_domain, boolean succ, boolean network_err) {
                    if (succ) {
                        // The uuid from the server replaces the local one when it is missing or
                        // differs; on success got_uuid is used without a null check.
                        if (wm_APICaller.is_empty(wm_IMAccount.this.uuid) || !got_uuid.equals(wm_IMAccount.this.uuid)) {
                            wm_IMAccount.this.uuid = got_uuid;
                        }
                        // Runs after the uuid is set so the path is saved under it; on a first
                        // login the guard in set_page_path would otherwise skip the save.
                        wm_IMAccount.this.set_page_path(got_page_path);
                        if (xmpp_domain != null) {
                            wm_IMAccount.this.m_server = xmpp_domain;
                        }

                        // Persists the confirmed uuid, uid and password hash before anything else
                        // reacts to the change.
                        wm_IMAccount.this.save();

                        if (wm_IMAccount.this.delegate != null) {
                            wm_IMAccount.this.delegate.account_updated();
                        }

                        // The current connection is dropped before the stream is rebuilt with the
                        // new credentials and domain; set_password_directly and set_server follow
                        // the same disconnect, refresh_stream, connect order.
                        if (wm_IMAccount.this.m_xmpp != null) {
                            wm_IMAccount.this.m_xmpp.disconnect();
                        }

                        if (wm_IMAccount.this.uuid != null) {
                            if (wm_IMAccount.this.m_xmpp == null) {
                                wm_IMAccount.this.m_xmpp = new wm_IM_XMPP();
                            }
                            wm_IMAccount.this.m_xmpp.delegate = wm_IMAccount.this;
                            wm_IMAccount.this.m_xmpp.refresh_stream(wm_IMAccount.this.uuid, wm_IMAccount.this.sha1_password, wm_IMAccount.this.m_server);
                            wm_IMAccount.this.connect();
                        }
                    } else {
                        // Hands over to login_failed(boolean), which looks up the uid and reports
                        // to the delegate.
                        wm_IMAccount.this.login_failed(network_err);
                    }
                }
            });
        }
    }

    /**
     * Takes an already hashed password without authenticating, saves it and reconnects with it; a
     * null _server keeps the current domain.
     */
    public void set_password_directly(String _sha1_password, String _server)
    {
        this.sha1_password = _sha1_password;
        this.save();

        if (_server != null) {
            // Any non-null server that differs from the current one is taken.
            if (this.m_server == null || this.m_server.equals("") || !this.m_server.equals(_server)) {
                this.m_server = _server;
            }
        }

        if (this.m_xmpp != null) {
            this.m_xmpp.disconnect();
        }

        // No stream is built or connected without a uuid, though the hash is still saved in
        // memory.
        if (!wm_APICaller.is_empty(this.uuid)) {
            if (this.m_xmpp == null) {
                this.m_xmpp = new wm_IM_XMPP();
            }
            this.m_xmpp.delegate = this;
            this.m_xmpp.refresh_stream(this.uuid, this.sha1_password, this.m_server);
            this.connect();
        }
    }

    /**
     * Only a non-null server that differs from the current one triggers a save and reconnect;
     * passing the same domain again does nothing.
     */
    public void set_server(String _server)
    {
        if (_server != null) {
            if (wm_APICaller.is_empty(this.m_server) || !this.m_server.equals(_server)) {
                this.m_server = _server;
                this.save();

                if (this.m_xmpp != null) {
                    this.m_xmpp.disconnect();
                }

                if (!wm_APICaller.is_empty(this.uuid)) {
                    if (this.m_xmpp == null) {
                        this.m_xmpp = new wm_IM_XMPP();
                    }
                    this.m_xmpp.delegate = this;
                    this.m_xmpp.refresh_stream(this.uuid, this.sha1_password, this.m_server);
                    this.connect();
                }
            }
        }
    }

    /**
     * False until a stream exists, which needs a uuid.
     */
    public boolean logged_in()
    {
        if (this.m_xmpp != null) {
            return this.m_xmpp.logged_in();
        } else {
            return false;
        }
    }

    /**
     * Stored as "1" or "0" and read back by load_info_boolean in load; without a uuid even the
     * in-memory flag is left unchanged.
     */
    public void set_stranger_push(boolean _stranger_push)
    {
        if (!wm_APICaller.is_empty(this.uuid)) {
            m_stranger_push = _stranger_push;
            String v = _stranger_push ? "1" : "0";
            wm_MailStore.shared_store().save_info(this.uuid, v, "stranger_push");
        }
    }

    public boolean get_stranger_push()
    {
        return m_stranger_push;
    }

    public void set_guest(boolean _guest)
    {
        if (!wm_APICaller.is_empty(this.uuid)) {
            m_guest = _guest;
            String v = _guest ? "1" : "0";
            wm_MailStore.shared_store().save_info(this.uuid, v, "guest");
        }
    }

    /**
     * The stored guest flag counts only while no uid is known; once a uid is set the account is
     * not reported as guest even if the flag is still true.
     */
    public boolean get_guest()
    {
        return m_guest && wm_APICaller.is_empty(uid);
    }

    public void set_page_path(String _page_path)
    {
        if (!wm_APICaller.is_empty(this.uuid)) {
            m_page_path = _page_path;
            // load turns an empty stored path back into null.
            wm_MailStore.shared_store().save_info(this.uuid, wm_MailStore.proc_null_string(this.m_page_path), "page_path");
        }
    }

    public String get_page_path()
    {
        return m_page_path;
    }

    /**
     * Fills a localized template with the display name, then the share link; _for_chat picks the
     * chat template over the general one.
     */
    public String get_invite_text(boolean _for_chat)
    {
        String r;
        String url = this.get_share_link();
        if (_for_chat) {
            r = String.format(wm_Application.get_context().getResources().getString(R.string.im_invite_body), get_name(), url);
        } else {
            r = String.format(wm_Application.get_context().getResources().getString(R.string.invite_body), get_name(), url);
        }

        return r;
    }

    /**
     * Synchronized so that concurrent first callers get one instance, which also keeps a single
     * EventBus subscriber.
     */
    static synchronized public wm_IMAccount shared_account()
    {
        if (_shared_account == null) {
            _shared_account = new wm_IMAccount();
        }

        return _shared_account;
    }

    /**
     * load runs before the EventBus registration, so the stream built there is in place before the
     * first reachability event is handled.
     */
    public wm_IMAccount()
    {
        this.load();

        wm_Reachability.init();
        EventBus.getDefault().register(this);
        this.check_connection();
    }

    /**
     * When the network returns, the delegate is told and asked to fetch offline messages, then the
     * stream goes through enter_background followed by enter_foreground; on loss only network_err
     * is reported.
     */
    @Subscribe
    public void onEvent(wm_ReachabilityEvent event) {
        if (event.reachable) {
            if (this.delegate != null) {
                this.delegate.network_ok();
                this.delegate.should_fetch_offline();
            }
            this.enter_background();
            this.enter_foreground();
        } else {
            if (this.delegate != null) {
                this.delegate.network_err();
            }
        }
    }

    /**
     * Resets the profile fields, then reloads them from the store keyed by the saved uuid; the
     * uuid itself and the XMPP domain are read under the empty key. Without a stored uuid most
     * fields stay null or false and no stream is built.
     */
    public void load()
    {
        this.uuid = wm_MailStore.shared_store().load_info("", "im_account_uuid"); // user's uuid
        if (wm_APICaller.is_empty(this.uuid)) {
            this.uuid = null;
        }
        this.uid = null;

        this.m_name = null;
        this.m_status_msg = null;
        this.avatar_md5 = null;
        this.sha1_password = null;
        this.binding_emails = null;
        this.bind_emails = null;
        this.getting_avatar = false;
        this.m_guest = false;
        this.m_page_path = null;

        this.m_server = wm_MailStore.shared_store().load_info("", "xmpp_domain");
        if (this.m_server == null) {
            this.m_server = "";
        }

        if (this.uuid != null) {
            this.uid = wm_MailStore.shared_store().load_info(this.uuid, "im_account_uid"); // user's uid

            if (wm_APICaller.is_empty(this.uid)) {
                this.uid = null;
            }

            this.m_name = wm_MailStore.shared_store().load_info(this.uuid, "im_account_name");
            this.m_status_msg = wm_MailStore.shared_store().load_info(this.uuid, "im_account_status_msg");
            this.m_list_avatar = wm_MailStore.shared_store().get_im_contact_uuid_picture(this.uuid, false);

            // fix account avatar
            if (this.m_list_avatar == null) {
                // Same move of the im_account_avatar data as in get_avatar; here set_avatar_data
                // usually runs before any delegate is set.
                byte[] avatar_data = wm_MailStore.shared_store().load_info_data(this.uuid, "im_account_avatar");
                if (avatar_data != null) {
                    this.set_avatar_data(avatar_data);
                    wm_MailStore.shared_store().save_info(this.uuid, "", "im_account_avatar");
                }
            }

            // A stored md5 is trusted only when a list picture exists, so no md5 is sent for an
            // avatar that is not there.
            if (this.m_list_avatar == null) {
                this.avatar_md5 = null;
            } else {
                this.avatar_md5 = wm_MailStore.shared_store().load_info(this.uuid, "account_avatar_md5");
            }

            this.m_stranger_push = wm_MailStore.shared_store().load_info_boolean(this.uuid, "stranger_push");
            this.m_guest = wm_MailStore.shared_store().load_info_boolean(this.uuid, "guest");
            this.m_page_path = wm_MailStore.shared_store().load_info(this.uuid, "page_path");
            if (wm_APICaller.is_empty(this.m_page_path)) {
                this.m_page_path = null;
            }

            // A missing keychain map and an empty stored hash both leave the password null.
            Map<String, String> kc = wm_KeyChain.load(KEY_IM_ACCOUNT);
            if (kc != null) {
                this.sha1_password = kc.get(KEY_IM_PASSWORD);
                if (wm_APICaller.is_empty(this.sha1_password)) {
                    this.sha1_password = null;
                }
            } else {
                this.sha1_password = null;
            }

            // The stream is prepared with the loaded credentials but not connected; connect,
            // set_password and the other setters start the connection.
            if (this.m_xmpp == null) {
                this.m_xmpp = new wm_IM_XMPP();
            }
            this.m_xmpp.delegate = this;
            this.m_xmpp.refresh_stream(this.uuid, this.sha1_password, this.m_server);
        }
    }

    /**
     * Writes the password map to the keychain, the uuid under the empty key so load can find the
     * account again, and the uid under the uuid. Nothing is written without a uuid; profile fields
     * are saved by their own setters.
     */
    public void save()
    {
        if (!wm_APICaller.is_empty(this.uuid)) {
            Map<String, String> kc = new HashMap<String, String>();
            if (this.sha1_password != null) {
                kc.put(KEY_IM_PASSWORD, this.sha1_password);
            }
            wm_KeyChain.save(KEY_IM_ACCOUNT, kc);

            if (this.uuid != null) {
                wm_MailStore.shared_store().save_info("", this.uuid, "im_account_uuid");
                if (this.uid != null) {
                    wm_MailStore.shared_store().save_info(this.uuid, this.uid, "im_account_uid");
                }
            }
        }
    }

    public String get_xmpp_server()
    {
        // Placeholder text returned until a stream exists.
        String r = "server not connected";
        if (this.m_xmpp != null) {
            r = this.m_xmpp.server_name();
        }
        return r;
    }

    /**
     * Clears the stored info for the uuid and for the null key, deletes the keychain entry and
     * resets the profile fields. m_server and the stream object are kept; the stream is only
     * disconnected.
     */
    public void delete_account()
    {
        if (this.uuid != null) {
            wm_MailStore.shared_store().clear_info(this.uuid);
        }
        this.uuid = null;
        wm_MailStore.shared_store().clear_info(null);
        wm_KeyChain.del(KEY_IM_ACCOUNT);
        this.uid = null;
        this.m_name = null;
        this.m_status_msg = null;
        this.avatar_md5 = null;
        this.sha1_password = null;
        this.binding_emails = null;
        this.bind_emails = null;
        this.getting_avatar = false;
        this.m_guest = false;
        this.m_page_path = null;
        this.m_list_avatar = null;
        this.m_stranger_push = false;

        if (this.m_xmpp != null) {
            this.m_xmpp.disconnect();
        }
    }

    public String get_share_link()
    {
        String url = "";
        if (this.get_page_path() != null) {
            if (this.get_page_path().equals("m/")) {
                if (!wm_APICaller.is_empty(this.uid)) {
                    url = "https://" + wm_alpha.production_domain() + "/m/" + this.uid;
                } else {
                    url = "https://" + wm_alpha.production_domain() + "/download";
                }
            } else {
                url = "https://" + wm_alpha.production_domain() + "/" + this.get_page_path();
            }
        } else {
            if (!wm_APICaller.is_empty(this.uid)) {
                url = "https://" + wm_alpha.production_domain() + "/m/" + this.uid;
            } else {
                url = "https://" + wm_alpha.production_domain() + "/download";
            }
        }
        return url;
    }

    /**
     * Reports the current reachability to the delegate; nothing is reported while no delegate is
     * set.
     */
    public void check_connection()
    {
        boolean bConnection = wm_Reachability.reachable_server();

        if (bConnection) {
            if (this.delegate != null) {
                this.delegate.network_ok();
            }
        } else {
            if (this.delegate != null) {
                this.delegate.network_err();
            }
        }
    }

    /**
     * Starts a background lookup of the uid for the current uuid and saves it if found, then tells
     * the delegate at once without waiting for that lookup.
     */
    public void login_failed(boolean _network_err)
    {
        wm_APICaller.shared_caller().get_uid_from_uuid(this.uuid, new wm_APICaller.wm_APICaller_GetUID_CompleteBlock() {
            @Override
            public void GetUID_CompleteBlock(String got_uid, boolean succ) {
                if (succ) {
                    wm_IMAccount.this.uid = got_uid;
                    wm_IMAccount.this.save();
                }
            }
        });

        if (this.delegate != null) {
            this.delegate.login_failed(_network_err);
        }
    }

// server control
    public void connect()
    {
        if (this.m_xmpp != null) {
            this.m_xmpp.connect();
        }
    }

    public void enter_background()
    {
        if (this.m_xmpp != null) {
            this.m_xmpp.enter_background();
        }
    }

    public void enter_foreground()
    {
        // An unreachable server is reported, but the stream is still told it is in the foreground.
        if (!wm_Reachability.reachable_server()) {
            if (this.delegate != null) {
                this.delegate.network_err();
            }
        }

        if (this.m_xmpp != null) {
            this.m_xmpp.enter_foreground();
        }
    }

    /**
     * Adds the account's display name and avatar md5 to every outgoing message; with no stream the
     * message is dropped.
     */
    public void send_msg_to(String _session_id, String _msg, String _msg_type, String _data_str, String _data_key, String _data_type, String _msg_id, ArrayList<String> _at_uuids, String _at_session)
    {
        if (this.m_xmpp != null) {
            this.m_xmpp.send_msg_to(_session_id, _msg, _msg_type, _data_str, _data_key, _data_type, _msg_id, this.get_name(), this.avatar_md5, _at_uuids, _at_session);
        }
    }

// IM_XMPP delegate
    @Override
    public void connected(boolean _fast_auth)
    {
        // Passes on whether the login used fast authentication.
        if (this.delegate != null) {
            this.delegate.login_succ(_fast_auth);
        }
    }

    @Override
    public void network_ok()
    {
        if (this.delegate != null) {
            this.delegate.network_ok();
        }
    }

    /**
     * Called by the XMPP layer when its login is rejected. Unlike set_password, the page path from
     * the server is ignored, the uuid is replaced unconditionally and the existing stream is
     * reused. A failed retry goes to login_failed(boolean), which reports to the delegate.
     */
    @Override
    public void login_failed()
    {
        // re-authenticate, then reconnect on success
        wm_APICaller.shared_caller().auth_user(this.uid, this.uuid, this.sha1_password, new wm_APICaller.wm_APICaller_AuthUser_CompleteBlock() {
            @Override
            public void AuthUser_CompleteBlock(String got_uuid, String got_page_path, String xmpp_domain, boolean succ, boolean network_err) {
                if (succ) {
                    // the stream is built again with the uuid and domain that the auth gave
                    wm_IMAccount.this.uuid = got_uuid;
                    if (xmpp_domain != null) {
                        wm_IMAccount.this.m_server = xmpp_domain;
                    }
                    wm_IMAccount.this.save();
                    wm_IMAccount.this.m_xmpp.refresh_stream(wm_IMAccount.this.uuid, wm_IMAccount.this.sha1_password, wm_IMAccount.this.m_server);
                    wm_IMAccount.this.m_xmpp.connect();
                } else {
                    wm_IMAccount.this.login_failed(network_err);
                }}
        });
    }

    /**
     * Send confirmations are passed through unchanged; with no delegate they are lost.
     */
    @Override
    public void message_sent(String _msg_id, String _session_id, Date _msg_date, boolean _succ)
    {
        if (this.delegate != null) {
            this.delegate.message_sent(_msg_id, _session_id, _msg_date, _succ);
        }
    }

    /**
     * Arguments are forwarded in the same order; the delegate receives the at-mention flag and
     * session as given by the XMPP layer.
     */
    @Override
    public void text_message_received(String _text, String _msg_id, String _from_jid, String _session_id, String _sender_name, String _sender_avatar_md5, Date _date, boolean _sent_on_this, boolean _at_me, String _at_session)
    {
        if (this.delegate != null) {
            this.delegate.text_message_received(_text, _msg_id, _from_jid, _session_id, _sender_name, _sender_avatar_md5, _date, _sent_on_this, _at_me, _at_session);
        }
    }

    @Override
    public void system_message_received(String _text, int _sysmsg_type, String _value1, String _value2, String _msg_id, String _from_jid, String _session_id, Date _date)
    {
        if (this.delegate != null) {
            this.delegate.system_message_received(_text, _sysmsg_type, _value1, _value2, _msg_id, _from_jid, _session_id, _date);
        }
    }

    /**
     * The payload bytes are handed on as received; the delegate decides how to store them by _type
     * and _key.
     */
    @Override
    public void data_message_received(byte[] _data, String _type, String _key, String _text, String _msg_id, String _from_jid, String _session_id, String _sender_name, String _sender_avatar_md5, Date _date, boolean _sent_on_this)
    {
        if (this.delegate != null) {
            this.delegate.data_message_received(_data, _type, _key, _text, _msg_id, _from_jid, _session_id, _sender_name, _sender_avatar_md5, _date, _sent_on_this);
        }
    }

    /**
     * Receiver for everything this account reports: message events forwarded from XMPP, login
     * results, profile and account changes, and network state.
     */
    public interface wm_IMAccount_Delegate
    {
        // message send confirmer
        public void message_sent(String _msg_id, String _session_id, Date _msg_date, boolean _succ);

        // message received
        public void text_message_received(String _text, String _msg_id, String _from_jid, String _session_id, String _sender_name, String _sender_avatar_md5, Date _msg_date, boolean _sent_on_this, boolean _at_me, String _at_session);

        public void system_message_received(String _text, int _sysmsg_type, String _value1, String _value2, String _msg_id, String _from_jid, String _session_id, Date _msg_date);

        public void data_message_received(byte[] _data, String _type, String _key, String _text, String _msg_id, String _from_jid, String _session_id, String _sender_name, String _sender_avatar_md5, Date _msg_date, boolean _sent_on_this);

        // login ok
        public void login_succ(boolean _fast_auth);

        // login failed delegate
        public void login_failed(boolean _network_err);

        // profile update delegate
        public void profile_updated();

        // account update
        public void account_updated();

        // network status
        public void network_ok();

        public void network_err();

        /**
         * Requested when reachability returns, just before the stream goes through background and
         * then foreground.
         */
        public void should_fetch_offline();
    }
}
