/*
 * State of the replacement of the app's servers used here (not the real service): accounts,
 * sessions and the messages kept per session, all in memory. The HTTP API and the XMPP server
 * both work on one instance, under its lock (synchronized on the instance).
 */
package replacement;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class wm_ReplacementState
{
    static final int GROUP_MAX = 100;
    static final long REQUEST_TTL_MS = 7L * 24 * 3600 * 1000;

    static class wm_Account
    {
        String uuid;
        String uid;
        String md5;                 // md5 of the raw password; null for guests
        String oauth_md5;           // md5 of password_oauth, for third-party accounts
        String name = "";
        String status_msg = "";
        byte[] avatar;
        String avatar_md5;
        Set<String> emails = new LinkedHashSet<>();
        Set<String> binding_emails = new LinkedHashSet<>();
        Set<String> friends = new LinkedHashSet<>();
        Set<String> blocked = new LinkedHashSet<>();
        Map<String, String> alias = new LinkedHashMap<>();
        Set<String> mute = new LinkedHashSet<>();
        Set<String> pintop = new LinkedHashSet<>();
        boolean stranger_push = true;
        boolean guide_group;
        boolean guest;
        String guest_pw;            // a guest's credential, as its first login gave it
        String tp_key;              // "<type>:<id>" of a third-party account
        String password_oauth;
        Map<String, String> devices = new LinkedHashMap<>();   // device token or uuid -> info
        List<Map<String, String>> contacts = new ArrayList<>();
    }

    static class wm_Request
    {
        String uuid;
        String answer;
        int status = 1;
        long ms;
    }

    static class wm_Session
    {
        String id;
        boolean group;
        int type;
        String creator;
        long create_ms;
        long last_ms;
        String title = "";
        byte[] pic;
        String pic_md5;
        String welcome_msg;
        String verification;
        String token;
        boolean closed;
        List<String> members = new ArrayList<>();
        List<String> admins = new ArrayList<>();
        Map<String, Long> joined = new HashMap<>();
        Set<String> hidden = new LinkedHashSet<>();         // users who removed it from their list
        Set<String> reporters = new LinkedHashSet<>();
        Map<String, wm_Request> requests = new LinkedHashMap<>();
        List<wm_Msg> messages = new ArrayList<>();

        String share_url()
        {
            return token == null ? null : "https://" + wm_ReplacementServer.PRODUCTION_DOMAIN + "/g/" + token;
        }
    }

    /** A kept message: its fields as in get_messages_v2, and who may get it. */
    static class wm_Msg
    {
        long ms;
        Map<String, String> fields = new LinkedHashMap<>();
        Set<String> only;           // null: every member
        Set<String> except = new LinkedHashSet<>();
    }

    final Map<String, wm_Account> accounts = new LinkedHashMap<>();
    final Map<String, wm_Session> sessions = new LinkedHashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, String> channels = new HashMap<>();
    final List<String> sms = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    final wm_Account support;
    wm_ReplacementXmpp xmpp;

    wm_ReplacementState()
    {
        support = new_account();
        support.uid = "support";
        support.name = "Support";
        support.status_msg = "Ask us anything";
        support.emails.add("info@" + wm_ReplacementServer.PRODUCTION_DOMAIN);
        support.md5 = wm_ReplacementServer.md5(new_id());
        support.avatar = wm_ReplacementServer.square_png(0x3b8ed8);
        support.avatar_md5 = wm_ReplacementServer.md5(support.avatar);
    }

    String new_id()
    {
        return UUID.randomUUID().toString();
    }

    String new_token()
    {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    wm_Account new_account()
    {
        wm_Account a = new wm_Account();
        a.uuid = new_id();
        accounts.put(a.uuid, a);
        return a;
    }

    wm_Account by_uid(String _uid)
    {
        if (_uid == null || _uid.isEmpty())
            return null;
        for (wm_Account a : accounts.values())
            if (a.uid != null && a.uid.equalsIgnoreCase(_uid))
                return a;
        return null;
    }

    wm_Account by_email(String _email)
    {
        if (_email == null)
            return null;
        for (wm_Account a : accounts.values())
            if (a.emails.contains(_email.trim().toLowerCase()))
                return a;
        return null;
    }

    wm_Account by_tp(String _key)
    {
        for (wm_Account a : accounts.values())
            if (_key.equals(a.tp_key))
                return a;
        return null;
    }

    /**
     * The password forms the client sends: "sha1:" + sha1(md5(raw)), "sha1:" + raw (the login
     * screen), and md5(raw). A guest has none until its first one, which it keeps from then on.
     */
    static boolean password_ok(wm_Account _a, String _pw)
    {
        if (_a == null)
            return false;
        if (_a.md5 == null && _a.oauth_md5 == null) {
            if (_a.guest && _a.guest_pw == null)
                _a.guest_pw = _pw;
            return _a.guest && _pw != null && _pw.equals(_a.guest_pw);
        }
        if (_pw == null)
            return false;
        for (String md5 : new String[] {_a.md5, _a.oauth_md5}) {
            if (md5 == null)
                continue;
            if (_pw.startsWith("sha1:")) {
                String x = _pw.substring(5);
                if (x.equals(wm_ReplacementServer.sha1(md5)) || wm_ReplacementServer.md5(x).equals(md5))
                    return true;
            } else if (_pw.equals(md5)) {
                return true;
            }
        }
        return false;
    }

    wm_Account auth(String _uuid, String _pw)
    {
        wm_Account a = _uuid == null ? null : accounts.get(_uuid);
        return password_ok(a, _pw) ? a : null;
    }

    String display_name(String _member)
    {
        if (_member.startsWith("email|"))
            return _member.substring(6);
        wm_Account a = accounts.get(_member);
        if (a == null)
            return "";
        if (!a.name.isEmpty())
            return a.name;
        return a.uid == null ? "" : a.uid;
    }

    boolean is_member(wm_Session _s, String _uuid)
    {
        return _s != null && _s.members.contains(_uuid);
    }

    boolean is_admin(wm_Session _s, String _uuid)
    {
        return _s != null && _s.group && _s.admins.contains(_uuid);
    }

    void add_member(wm_Session _s, String _member)
    {
        if (!_s.members.contains(_member)) {
            _s.members.add(_member);
            _s.joined.put(_member, wm_ReplacementServer.now());
        }
        _s.hidden.remove(_member);
    }

    void remove_member(wm_Session _s, String _member)
    {
        _s.members.remove(_member);
        _s.admins.remove(_member);
        _s.joined.remove(_member);
        if (_s.group && _s.admins.isEmpty()) {
            for (String m : _s.members) {
                if (accounts.containsKey(m)) {
                    _s.admins.add(m);
                    break;
                }
            }
        }
    }

    /** A member given by the client: a uuid, or "email|addr" (a bound address becomes its user). */
    String resolve_member(String _m)
    {
        if (_m == null || _m.isEmpty())
            return null;
        if (_m.startsWith("email|")) {
            wm_Account a = by_email(_m.substring(6));
            return a != null ? a.uuid : "email|" + _m.substring(6).trim().toLowerCase();
        }
        return accounts.containsKey(_m) ? _m : null;
    }

    int request_status(wm_Request _r)
    {
        if (_r.status == 1 && wm_ReplacementServer.now() - _r.ms > REQUEST_TTL_MS)
            _r.status = 0;
        return _r.status;
    }

    boolean can_get(wm_Session _s, wm_Msg _m, String _uuid)
    {
        if (_m.only != null && !_m.only.contains(_uuid))
            return false;
        if (_m.except.contains(_uuid))
            return false;
        Long joined = _s.joined.get(_uuid);
        return joined != null && _m.ms >= joined;
    }

    /** Keeps the message and hands it to every bound resource of the members that may get it. */
    void post(wm_Session _s, wm_Msg _m, wm_ReplacementXmpp.wm_Node _stanza)
    {
        _s.messages.add(_m);
        _s.last_ms = _m.ms;
        if (_m.only == null)
            _s.hidden.clear();
        if (xmpp == null)
            return;
        for (String member : new ArrayList<>(_s.members))
            if (can_get(_s, _m, member))
                xmpp.deliver(member, _stanza);
    }

    /** A system message (msg_type system_v2) into a session. */
    void post_system(wm_Session _s, int _type, String _body, String _value1, String _value2, Set<String> _only)
    {
        wm_Msg m = new wm_Msg();
        m.ms = wm_ReplacementServer.now();
        m.only = _only;
        m.fields.put("id", "sys-" + new_id());
        m.fields.put("from", wm_ReplacementServer.SYSTEM_UUID);
        m.fields.put("resource", "server");
        m.fields.put("session_id", _s.id);
        m.fields.put("msg_type", "system_v2");
        m.fields.put("body", _body);
        m.fields.put("timestamp", wm_ReplacementServer.epoch_seconds(m.ms));
        m.fields.put("sysmsg_type", String.valueOf(_type));
        m.fields.put("value1", _value1);
        if (_value2 != null)
            m.fields.put("value2", _value2);
        post(_s, m, wm_ReplacementXmpp.stanza_of(m));
    }

    /** Type 12 to all members once enough distinct members reported the group. */
    void check_close(wm_Session _s)
    {
        if (!_s.group || _s.closed)
            return;
        int needed = Math.max(1, Math.min(3, _s.members.size()));
        if (_s.reporters.size() >= needed) {
            post_system(_s, 12, _s.title, _s.id, null, null);
            _s.closed = true;
        }
    }

    /** The one-to-one session of two users, if there is one. */
    wm_Session pair_session(String _a, String _b)
    {
        for (wm_Session s : sessions.values())
            if (!s.group && s.members.size() == 2 && s.members.contains(_a) && s.members.contains(_b))
                return s;
        return null;
    }
}
