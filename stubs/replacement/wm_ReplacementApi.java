/*
 * The HTTP API (api.php) of the replacement of the app's servers used here (not the real
 * service): the acts that the app's wm_APICaller sends, answered from the in-memory state.
 * Reply: {"result": 1, "message": "OK", "data": ...} or {"result": 0, "message": <error code>}.
 */
package replacement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import replacement.wm_ReplacementState.wm_Account;
import replacement.wm_ReplacementState.wm_Msg;
import replacement.wm_ReplacementState.wm_Request;
import replacement.wm_ReplacementState.wm_Session;

class wm_ReplacementApi implements HttpHandler
{
    static final String[] BAD_WORDS = {"fuck", "shit", "bitch"};
    static final Set<String> SESSION_ACTS = Set.of("remove_session", "mute_session", "unmute_session", "pintop_session",
            "unpintop_session", "report", "quite_group", "answer_verification", "query_verification_status",
            "approve_verification", "query_names", "update_session_avatar", "update_session_title",
            "update_group_welcome_msg", "update_group_verification", "remove_session_member_v2", "remove_session_admin");

    final wm_ReplacementState state;

    wm_ReplacementApi(wm_ReplacementState _state)
    {
        state = _state;
    }

    /** Made and started on a daemon thread, so the server's own threads are daemons too. */
    void listen(int _port, SSLContext _ssl) throws Exception
    {
        AtomicReference<Exception> failed = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.chat.example"), _port), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(_ssl));
                server.createContext("/", this);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread w = new Thread(r, "replacement-api");
                    w.setDaemon(true);
                    return w;
                }));
                server.start();
            } catch (Exception e) {
                failed.set(e);
            }
        }, "replacement-api-start");
        t.setDaemon(true);
        t.start();
        t.join();
        if (failed.get() != null)
            throw failed.get();
    }

    public void handle(HttpExchange _ex) throws IOException
    {
        try {
            Map<String, String> p = new HashMap<>();
            form(_ex.getRequestURI().getRawQuery(), p);
            form(new String(read_all(_ex.getRequestBody()), StandardCharsets.UTF_8), p);
            String path = _ex.getRequestURI().getPath();
            String reply;
            String type = "application/json; charset=utf-8";
            if (path.equals("/api.php")) {
                Object r;
                synchronized (state) {
                    r = act(p.getOrDefault("act", ""), p);
                }
                reply = JSON.toJSONString(r, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
            } else if (path.equals("/verify_email")) {
                synchronized (state) {
                    reply = verify_email(p.get("email"));
                }
                type = "text/plain; charset=utf-8";
            } else {
                _ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            _ex.getResponseHeaders().set("Content-Type", type);
            _ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = _ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            _ex.sendResponseHeaders(500, -1);
        } finally {
            _ex.close();
        }
    }

    static byte[] read_all(InputStream _in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        _in.transferTo(out);
        return out.toByteArray();
    }

    /** "k=v&k=v", URL-decoded; whatever the Content-Type said. */
    static void form(String _s, Map<String, String> _into)
    {
        if (_s == null || _s.isEmpty())
            return;
        for (String pair : _s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            _into.put(decode(k), decode(v));
        }
    }

    static String decode(String _s)
    {
        try {
            return URLDecoder.decode(_s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return _s;
        }
    }

    // ---- reply helpers

    static Map<String, Object> ok(Object _data)
    {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", 1);
        r.put("message", "OK");
        if (_data != null)
            r.put("data", _data);
        return r;
    }

    static Map<String, Object> err(String _code, Object _data)
    {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", 0);
        r.put("message", _code);
        if (_data != null)
            r.put("data", _data);
        return r;
    }

    static Map<String, Object> err(String _code)
    {
        return err(_code, null);
    }

    /** An object from key, value pairs; null values are left out. */
    static Map<String, Object> obj(Object... _kv)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < _kv.length; i += 2)
            if (_kv[i + 1] != null)
                m.put((String) _kv[i], _kv[i + 1]);
        return m;
    }

    static String empty_null(String _s)
    {
        return _s == null || _s.trim().isEmpty() ? null : _s;
    }

    static long seconds_to_ms(String _s)
    {
        try {
            return Math.round(Double.parseDouble(_s)) * 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    static int int_of(String _s, int _default)
    {
        try {
            return (int) Math.round(Double.parseDouble(_s));
        } catch (Exception e) {
            return _default;
        }
    }

    static List<String> strings(JSONArray _a)
    {
        List<String> r = new ArrayList<>();
        if (_a != null)
            for (Object o : _a)
                if (o != null)
                    r.add(o instanceof JSONObject ? ((JSONObject) o).getString("session_id") : o.toString());
        return r;
    }

    static JSONObject json_object(String _s)
    {
        try {
            JSONObject o = JSON.parseObject(_s);
            return o == null ? new JSONObject() : o;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static JSONArray json_array(String _s)
    {
        try {
            JSONArray a = JSON.parseArray(_s);
            return a == null ? new JSONArray() : a;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    Map<String, Object> user_obj(wm_Account _a)
    {
        return obj("uuid", _a.uuid, "uid", _a.uid, "name", _a.name, "avatar", _a.avatar_md5,
                "emails", new ArrayList<>(_a.emails), "status_msg", _a.status_msg);
    }

    Map<String, Object> account_reply(wm_Account _a)
    {
        return obj("uuid", _a.uuid, "uid", _a.uid, "name", _a.name, "domain", wm_ReplacementServer.DOMAIN,
                "page_path", "m/", "group_max", wm_ReplacementState.GROUP_MAX, "guide_group", _a.guide_group);
    }

    Map<String, Object> session_obj(wm_Session _s, wm_Account _viewer)
    {
        Map<String, Object> m = obj("session_id", _s.id, "create_date", _s.create_ms / 1000, "creator", _s.creator,
                "last_timestamp", _s.last_ms / 1000, "group", _s.group, "type", _s.type,
                "members", new ArrayList<>(_s.members), "admins", new ArrayList<>(_s.admins), "title", _s.title,
                "welcome_msg", _s.welcome_msg, "verification", _s.verification, "pic_md5", _s.pic_md5,
                "share_url", _s.share_url());
        if (_viewer != null) {
            m.put("pintop", _viewer.pintop.contains(_s.id));
            m.put("mute", _viewer.mute.contains(_s.id));
        }
        return m;
    }

    List<Object> discover_list()
    {
        List<wm_Session> list = new ArrayList<>();
        for (wm_Session s : state.sessions.values())
            if (s.group && s.type == 0 && !s.closed && !s.members.isEmpty())
                list.add(s);
        list.sort(Comparator.comparingInt((wm_Session s) -> -s.members.size()));
        List<Object> r = new ArrayList<>();
        for (wm_Session s : list.subList(0, Math.min(50, list.size()))) {
            wm_Account creator = state.accounts.get(s.creator);
            r.add(obj("session_id", s.id, "title", s.title, "creator_name", creator == null ? null : creator.name,
                    "members_count", s.members.size(), "pic_md5", s.pic_md5));
        }
        return r;
    }

    Map<String, Object> image(byte[] _png, Object... _more)
    {
        Map<String, Object> m = obj(_more);
        m.put("data", wm_ReplacementServer.b64(_png));
        m.put("md5", wm_ReplacementServer.md5(_png));
        return m;
    }

    String verify_email(String _email)
    {
        String e = _email == null ? "" : _email.trim().toLowerCase();
        for (wm_Account a : state.accounts.values()) {
            if (a.binding_emails.remove(e)) {
                for (wm_Account other : state.accounts.values())
                    other.binding_emails.remove(e);
                a.emails.add(e);
                return "OK";
            }
        }
        return "NOT_FOUND";
    }

    // ---- the acts

    Object act(String _act, Map<String, String> _p)
    {
        switch (_act) {
            // accounts
            case "guest_user": {
                wm_Account a = state.new_account();
                a.guest = true;
                a.name = _p.getOrDefault("name", "");
                return ok(account_reply(a));
            }
            case "register_user": {
                String uid = _p.getOrDefault("uid", "").trim();
                String pw = _p.get("pw");
                if (uid.length() < 5 || uid.length() > 63 || empty_null(pw) == null || state.by_uid(uid) != null)
                    return err("ERR");
                wm_Account a = state.accounts.get(_p.get("uuid"));
                if (a == null || a.uid != null)
                    a = state.new_account();
                a.uid = uid;
                a.md5 = pw;
                a.guest = false;
                if (empty_null(_p.get("name")) != null)
                    a.name = _p.get("name");
                return ok(account_reply(a));
            }
            case "thirdparty_user": {
                String type = _p.getOrDefault("type", "");
                String id = _p.getOrDefault("token", "");
                if (id.contains("#MERA#"))
                    id = id.substring(0, id.indexOf("#MERA#"));
                if (type.isEmpty() || id.isEmpty())
                    return err("ERR");
                wm_Account a = state.by_tp(type + ":" + id);
                if (a == null) {
                    a = state.new_account();
                    a.tp_key = type + ":" + id;
                    a.password_oauth = state.new_token() + state.new_token();
                    a.oauth_md5 = wm_ReplacementServer.md5(a.password_oauth);
                }
                Map<String, Object> r = account_reply(a);
                r.put("type", type);
                r.put("id", id);
                r.put("password_oauth", a.password_oauth);
                if (a.uid != null && a.md5 != null)
                    r.put("password_md5", a.md5);
                return ok(r);
            }
            case "auth_user": {
                String uid = _p.getOrDefault("uid", "");
                wm_Account a = !uid.isEmpty() ? state.by_uid(uid) : state.accounts.get(_p.get("uuid"));
                if (!wm_ReplacementState.password_ok(a, _p.get("pw")))
                    return err("ERR_AUTH");
                return ok(account_reply(a));
            }
            case "check_uid": {
                String uid = _p.getOrDefault("uid", "").trim().toLowerCase();
                for (String w : BAD_WORDS)
                    if (uid.contains(w))
                        return ok(2);
                return ok(state.by_uid(uid) != null ? 1 : 0);
            }
            case "get_uid": {
                wm_Account a = state.accounts.get(_p.get("uuid"));
                return a == null ? err("NOT_FOUND") : ok(a.uid == null ? "" : a.uid);
            }
            case "reset_password":
                return state.by_email(_p.get("email")) != null ? ok(null) : err("ERR_NO_USER");
            case "get_uuid": {
                wm_Account a = null;
                if (_p.get("ac") != null)
                    a = state.by_email(_p.get("ac"));
                else if (_p.get("uid") != null)
                    a = state.by_uid(_p.get("uid").trim());
                else if (_p.get("sid") != null)
                    a = state.by_tp(_p.get("stype") + ":" + _p.get("sid"));
                return ok(a == null ? obj() : user_obj(a));
            }
            case "get_users": {
                Map<String, Object> r = new LinkedHashMap<>();
                for (String uuid : strings(json_array(_p.get("d")))) {
                    wm_Account a = state.accounts.get(uuid);
                    r.put(uuid, a == null ? null : user_obj(a));
                }
                return ok(r);
            }
            case "mera_support": {
                wm_Account s = state.support;
                Map<String, Object> r = user_obj(s);
                r.put("avatar", wm_ReplacementServer.b64(s.avatar));
                r.put("msg", "Hello! Write to us here whenever you need help with the app.");
                return ok(r);
            }
            case "get_session": {
                wm_Session s = state.sessions.get(_p.get("session_id"));
                return s == null ? err("NO_RESULT") : ok(session_obj(s, null));
            }
            case "get_session_pic": {
                wm_Session s = state.sessions.get(_p.get("session_id"));
                return s == null || s.pic == null ? err("NOT_FOUND") : ok(image(s.pic));
            }
            case "get_im_avatar": {
                wm_Account a = state.accounts.get(_p.get("uuid"));
                return a == null || a.avatar == null ? err("NOT_FOUND") : ok(image(a.avatar));
            }
            case "get_group_qr": {
                wm_Session s = state.sessions.get(_p.get("session_id"));
                if (s == null || s.share_url() == null)
                    return err("NO_RESULT");
                return ok(image(wm_ReplacementServer.qr_png(s.share_url()), "url", s.share_url()));
            }
            case "upload_data": {
                byte[] b = wm_ReplacementServer.unb64(_p.get("data"));
                if (b == null)
                    return err("ERR");
                String key = wm_ReplacementServer.md5(b);
                state.uploads.put(key, b);
                return ok(key);
            }
            case "download_data": {
                byte[] b = state.uploads.get(_p.get("key"));
                return b == null ? err("NOT_FOUND") : ok(image(b));
            }
            case "check_email_bind":
                return ok(obj("bind", state.by_email(_p.get("email")) != null ? 1 : 0));
            case "put_channel":
                state.channels.put(_p.getOrDefault("device_uuid", ""), _p.getOrDefault("channel", ""));
                return ok(null);
            case "get_lang_res":
                return err("NO_RESULT");
            case "new_im_session_v2":
                return new_session(json_object(_p.get("d")));
            case "add_session_members_v2":
                return add_members(json_object(_p.get("d")));
            case "add_session_admins": {
                JSONObject d = json_object(_p.get("d"));
                wm_Account a = state.auth(d.getString("uuid"), d.getString("pw"));
                if (a == null)
                    return err("ERR_AUTH");
                wm_Session s = state.sessions.get(d.getString("session_id"));
                if (s == null)
                    return err("NO_RESULT");
                if (!state.is_admin(s, a.uuid))
                    return err("ERR_NOT_ADMIN");
                for (String m : strings(d.getJSONArray("admins")))
                    if (s.members.contains(m) && !s.admins.contains(m) && state.accounts.containsKey(m))
                        s.admins.add(m);
                return ok(new ArrayList<>(s.admins));
            }
            case "update_user_password": {
                wm_Account a = state.auth(_p.get("uuid"), _p.get("password"));
                if (a == null)
                    return err("ERR_AUTH");
                if (empty_null(_p.get("pw")) == null)
                    return err("ERR");
                a.md5 = _p.get("pw");
                a.guest = false;
                return ok(null);
            }
        }
        wm_Account a = state.auth(_p.get("uuid"), _p.get("pw"));
        if (a == null)
            return err("ERR_AUTH");
        return user_act(_act, a, _p);
    }

    /** The acts that carry uuid and pw as form fields. */
    Object user_act(String _act, wm_Account _a, Map<String, String> _p)
    {
        switch (_act) {
            case "get_user_info": {
                List<Object> friends_info = new ArrayList<>(), alias = new ArrayList<>();
                for (String f : _a.friends)
                    if (state.accounts.containsKey(f))
                        friends_info.add(user_obj(state.accounts.get(f)));
                for (Map.Entry<String, String> e : _a.alias.entrySet())
                    alias.add(obj("alias", e.getValue(), "friend_uuid", e.getKey()));
                Map<String, Object> r = profile(_a);
                r.put("friends_info", friends_info);
                r.put("alias", alias);
                return ok(r);
            }
            case "active_sync":
                return active_sync(_a, _p);
            case "put_im_name":
                _a.name = _p.getOrDefault("name", "");
                return ok(null);
            case "put_status_msg":
                _a.status_msg = _p.getOrDefault("m", "");
                return ok(null);
            case "put_im_avatar": {
                byte[] b = wm_ReplacementServer.unb64(_p.get("p"));
                if (b == null)
                    return err("ERR");
                _a.avatar = b;
                _a.avatar_md5 = wm_ReplacementServer.md5(b);
                return ok(null);
            }
            case "put_stranger_push":
                _a.stranger_push = "1".equals(_p.get("push"));
                return ok(null);
            case "user_guide":
                if ("group".equals(_p.get("t")))
                    _a.guide_group = true;
                return ok(null);
            case "be_friends":
            case "set_block": {
                String other = _p.get(_act.equals("be_friends") ? "friend_uuid" : "block_uuid");
                if (!state.accounts.containsKey(other) || other.equals(_a.uuid))
                    return err("NOT_FOUND");
                (_act.equals("be_friends") ? _a.friends : _a.blocked).add(other);
                return ok(null);
            }
            case "cancel_friend":
                _a.friends.remove(_p.get("friend_uuid"));
                return ok(null);
            case "cancel_block":
                _a.blocked.remove(_p.get("block_uuid"));
                return ok(null);
            case "set_alias": {
                String f = _p.get("friend_uuid");
                if (!state.accounts.containsKey(f))
                    return err("NOT_FOUND");
                String alias = _p.getOrDefault("alias", "").trim();
                if (alias.isEmpty())
                    _a.alias.remove(f);
                else
                    _a.alias.put(f, alias);
                return ok(alias);
            }
            case "get_uid_qr": {
                String url = "https://" + wm_ReplacementServer.PRODUCTION_DOMAIN + (_a.uid != null ? "/m/" + _a.uid : "/download");
                return ok(image(wm_ReplacementServer.qr_png(url), "uuid", _a.uuid));
            }
            case "get_bind_emails":
                return ok(obj("bounded", new ArrayList<>(_a.emails), "binding", new ArrayList<>(_a.binding_emails)));
            case "bind_email": {
                String e = _p.getOrDefault("email", "").trim().toLowerCase();
                wm_Account owner = state.by_email(e);
                if (!e.contains("@") || (owner != null && owner != _a))
                    return err("ERR");
                if (owner == null)
                    _a.binding_emails.add(e);
                return ok(null);
            }
            case "resend_bind_email":
                return _a.binding_emails.contains(_p.getOrDefault("email", "").trim().toLowerCase()) ? ok(null) : err("NOT_FOUND");
            case "unbind_email": {
                String e = _p.getOrDefault("email", "").trim().toLowerCase();
                boolean had = _a.emails.remove(e) | _a.binding_emails.remove(e);
                return had ? ok(null) : err("NOT_FOUND");
            }
            case "get_sessions_v2": {
                List<Object> r = new ArrayList<>();
                for (wm_Session s : state.sessions.values())
                    if (s.members.contains(_a.uuid) && !s.hidden.contains(_a.uuid))
                        r.add(session_obj(s, _a));
                return ok(r);
            }
            case "discover_groups":
                return ok(discover_list());
            case "get_messages_v2":
                return get_messages(_a, _p);
            case "put_badgecount":
            case "remove_device": {
                String token = _p.getOrDefault("device_token", "");
                if (_act.equals("remove_device"))
                    _a.devices.remove(token);
                else if (!token.isEmpty())
                    _a.devices.put(token, _p.getOrDefault("type", ""));
                return ok(null);
            }
            case "put_contacts":
                for (Object o : json_array(_p.get("d"))) {
                    if (o instanceof JSONObject) {
                        Map<String, String> c = new LinkedHashMap<>();
                        for (String k : new String[] {"phone", "name", "type"})
                            c.put(k, ((JSONObject) o).getString(k));
                        _a.contacts.add(c);
                    }
                }
                return ok(null);
            case "send_sms":
                state.sms.add(_p.getOrDefault("to", ""));
                return ok(null);
            case "pintop_sessions":
                _a.pintop.clear();
                _a.pintop.addAll(strings(json_array(_p.get("d"))));
                return ok(null);
        }
        return session_act(_act, _a, _p);
    }

    /** The acts on one session named by the form field session_id. */
    Object session_act(String _act, wm_Account _a, Map<String, String> _p)
    {
        switch (_act) {
            case "add_to_group":
                return add_to_group(_a, _p);
        }
        if (!SESSION_ACTS.contains(_act))
            return err("ERR");
        wm_Session s = state.sessions.get(_p.get("session_id"));
        if (s == null)
            return err("NO_RESULT");
        boolean member = s.members.contains(_a.uuid), admin = state.is_admin(s, _a.uuid);
        switch (_act) {
            case "remove_session":
                s.hidden.add(_a.uuid);
                return ok(null);
            case "mute_session":
                _a.mute.add(s.id);
                return ok(null);
            case "unmute_session":
                _a.mute.remove(s.id);
                return ok(null);
            case "pintop_session":
                _a.pintop.add(s.id);
                return ok(null);
            case "unpintop_session":
                _a.pintop.remove(s.id);
                return ok(null);
            case "report":
                if (!member)
                    return err("ERR");
                s.reporters.add(_a.uuid);
                state.check_close(s);
                return ok(null);
            case "quite_group":
                if (!member || !s.group)
                    return err("ERR");
                state.remove_member(s, _a.uuid);
                _a.mute.remove(s.id);
                _a.pintop.remove(s.id);
                return ok(null);
            case "answer_verification": {
                String answer = _p.getOrDefault("answer", "").trim();
                if (!s.group || s.type != 2 || s.closed || member || answer.isEmpty())
                    return err("ERR");
                wm_Request r = new wm_Request();
                r.uuid = _a.uuid;
                r.answer = answer;
                r.ms = wm_ReplacementServer.now();
                s.requests.put(_a.uuid, r);
                String body = "Q: " + (s.verification == null ? "" : s.verification) + "\nA: " + answer;
                state.post_system(s, 11, body, s.id + "|" + s.title, _a.uuid + "|" + state.display_name(_a.uuid),
                        new LinkedHashSet<>(s.admins));
                return ok(null);
            }
            case "query_verification_status": {
                wm_Request r = s.requests.get(_p.get("user_uuid"));
                if (r == null || !(member || r.uuid.equals(_a.uuid)))
                    return err("NO_RESULT");
                return ok(obj("status", state.request_status(r)));
            }
            case "approve_verification": {
                wm_Request r = s.requests.get(_p.get("user_uuid"));
                if (r == null)
                    return err("NO_RESULT");
                if (!admin)
                    return err("ERR_NOT_ADMIN", obj("status", state.request_status(r)));
                if (state.request_status(r) == 1) {
                    if (int_of(_p.get("approved"), 0) > 0) {
                        if (s.members.size() >= wm_ReplacementState.GROUP_MAX)
                            return err("ERR_MEMBERS_MAX");
                        state.add_member(s, r.uuid);
                        r.status = 2;
                    } else {
                        r.status = -1;
                    }
                }
                return ok(obj("status", r.status));
            }
            case "query_names": {
                wm_Account u = state.accounts.get(_p.get("user_uuid"));
                if (u == null)
                    return err("NOT_FOUND");
                return ok(obj("group_title", s.title, "user_name", u.name, "user_uid", u.uid, "verification", s.verification,
                        "user_emails", new ArrayList<>(u.emails), "user_status_msg", u.status_msg));
            }
        }
        if (!member || !s.group)
            return err("ERR");
        if (!admin && !_act.equals("remove_session_member_v2"))
            return err("ERR_NOT_ADMIN");
        switch (_act) {
            case "update_session_avatar": {
                byte[] b = wm_ReplacementServer.unb64(_p.get("p"));
                if (b == null)
                    return err("ERR");
                s.pic = b;
                s.pic_md5 = wm_ReplacementServer.md5(b);
                return ok(null);
            }
            case "update_session_title": {
                String title = _p.getOrDefault("title", "").trim();
                if (title.isEmpty())
                    return err("ERR");
                s.title = title;
                return ok(null);
            }
            case "update_group_welcome_msg":
                s.welcome_msg = empty_null(_p.get("welcome_msg"));
                return ok(s.welcome_msg == null ? "" : s.welcome_msg);
            case "update_group_verification":
                s.verification = empty_null(_p.get("verification"));
                return ok(s.verification);
            case "remove_session_member_v2": {
                String m = _p.getOrDefault("member", "");
                if (!s.members.contains(m))
                    return err("ERR");
                if (!admin && !m.equals(_a.uuid))
                    return err("ERR_NOT_ADMIN");
                state.remove_member(s, m);
                return ok(obj("members", new ArrayList<>(s.members), "admins", new ArrayList<>(s.admins)));
            }
            case "remove_session_admin": {
                String m = _p.getOrDefault("admin", "");
                if (!s.admins.contains(m))
                    return err("ERR");
                if (s.admins.size() <= 1)
                    return err("ERR_ATLEAST_ONE_ADMIN");
                s.admins.remove(m);
                return ok(new ArrayList<>(s.admins));
            }
        }
        return err("ERR");
    }

    Map<String, Object> profile(wm_Account _a)
    {
        return obj("uid", _a.uid, "name", _a.name, "status_msg", _a.status_msg, "avatar", _a.avatar_md5,
                "emails", new ArrayList<>(_a.emails), "binding_emails", new ArrayList<>(_a.binding_emails),
                "friends", new ArrayList<>(_a.friends), "blocked", new ArrayList<>(_a.blocked),
                "stranger_push", _a.stranger_push);
    }

    Object active_sync(wm_Account _a, Map<String, String> _p)
    {
        long since = seconds_to_ms(_p.get("t"));
        String device = empty_null(_p.get("device_token")) != null ? _p.get("device_token") : _p.get("device_uuid");
        if (empty_null(device) != null)
            _a.devices.put(device, _p.getOrDefault("device_info", ""));
        List<Object> sync = new ArrayList<>(), fresh = new ArrayList<>();
        for (String id : strings(json_array(_p.get("group_sessions")))) {
            wm_Session s = state.sessions.get(id);
            if (s != null)
                sync.add(obj("session_id", s.id, "members", new ArrayList<>(s.members), "admins", new ArrayList<>(s.admins),
                        "title", s.title, "pic_md5", s.pic_md5, "creator", s.creator, "welcome_msg", s.welcome_msg));
        }
        for (wm_Session s : state.sessions.values()) {
            Long joined = s.joined.get(_a.uuid);
            if (joined != null && joined >= since && !s.hidden.contains(_a.uuid))
                fresh.add(session_obj(s, _a));
        }
        Map<String, Object> r = profile(_a);
        r.put("domain", wm_ReplacementServer.DOMAIN);
        r.put("group_max", wm_ReplacementState.GROUP_MAX);
        r.put("mute_sessions", new ArrayList<>(_a.mute));
        r.put("pintop_sessions", new ArrayList<>(_a.pintop));
        r.put("sync_sessions", sync);
        r.put("new_sessions", fresh);
        r.put("discover_sessions", discover_list());
        return ok(r);
    }

    Object get_messages(wm_Account _a, Map<String, String> _p)
    {
        long now = wm_ReplacementServer.now();
        JSONObject d = json_object(_p.get("d"));
        Map<String, Long> wanted = new LinkedHashMap<>();
        for (String list : new String[] {"sessions", "group_sessions"}) {
            JSONArray a = d.getJSONArray(list);
            if (a == null)
                continue;
            for (Object o : a) {
                if (o instanceof JSONObject)
                    wanted.put(((JSONObject) o).getString("session_id"), seconds_to_ms(((JSONObject) o).getString("timestamp")));
                else if (o != null)
                    wanted.put(o.toString(), 0L);
            }
        }
        if (d.getJSONArray("sessions") == null && d.getJSONArray("group_sessions") == null)
            for (wm_Session s : state.sessions.values())
                wanted.put(s.id, seconds_to_ms(_p.get("t")));
        List<wm_Msg> found = new ArrayList<>();
        for (Map.Entry<String, Long> e : wanted.entrySet()) {
            wm_Session s = state.sessions.get(e.getKey());
            if (s == null || !s.members.contains(_a.uuid))
                continue;
            for (wm_Msg m : s.messages)
                if (m.ms >= e.getValue() && state.can_get(s, m, _a.uuid))
                    found.add(m);
        }
        found.sort(Comparator.comparingLong(m -> m.ms));
        List<Object> items = new ArrayList<>();
        for (wm_Msg m : found)
            items.add(new LinkedHashMap<>(m.fields));
        return ok(obj("timestamp", wm_ReplacementServer.epoch_seconds(now), "messages", items));
    }

    /** Members as the client gives them: uuids kept, "email|" resolved, "phone|" left for SMS. */
    List<String> resolve(JSONArray _members, List<String> _sms)
    {
        List<String> r = new ArrayList<>();
        for (String m : strings(_members)) {
            if (m.startsWith("phone|")) {
                _sms.add(m.substring(6));
                state.sms.add(m.substring(6));
                continue;
            }
            String uuid = state.resolve_member(m);
            if (uuid != null && !r.contains(uuid))
                r.add(uuid);
        }
        return r;
    }

    Object new_session(JSONObject _d)
    {
        wm_Account a = state.auth(_d.getString("creator"), _d.getString("pw"));
        if (a == null)
            return err("ERR_AUTH");
        boolean group = "1".equals(_d.getString("group"));
        int type = group ? int_of(_d.getString("type"), 0) : 0;
        List<String> sms = new ArrayList<>();
        List<String> members = resolve(_d.getJSONArray("members"), sms);
        members.remove(a.uuid);
        members.add(0, a.uuid);
        String id = empty_null(_d.getString("session_id"));
        wm_Session s = id == null ? null : state.sessions.get(id);
        if (s != null && !s.members.contains(a.uuid))
            return err("ERR");
        boolean new_add = false;
        if (s == null && !group) {
            if (members.size() < 2)
                return err("ERR_NO_MEMBERS");
            if (members.size() != 2)
                return err("MEMBERS_MUST_BE_2");
            s = state.pair_session(members.get(0), members.get(1));
        }
        if (s == null) {
            if (members.size() > wm_ReplacementState.GROUP_MAX)
                return err("ERR_MEMBERS_MAX");
            s = new wm_Session();
            s.id = id != null ? id : state.new_id();
            s.group = group;
            s.type = type;
            s.creator = a.uuid;
            s.create_ms = s.last_ms = wm_ReplacementServer.now();
            String title = _d.getString("title") == null ? "" : _d.getString("title").trim();
            String creator_name = empty_null(_d.getString("creator_name")) != null ? _d.getString("creator_name") : state.display_name(a.uuid);
            if (!group && !title.contains("||"))
                title = creator_name + "||" + state.display_name(members.get(1));
            s.title = title;
            if (group) {
                s.admins.add(a.uuid);
                s.token = state.new_token();
                s.welcome_msg = empty_null(_d.getString("welcome_msg"));
                if (type == 2)
                    s.verification = empty_null(_d.getString("verification"));
            }
            for (String m : members)
                state.add_member(s, m);
            state.sessions.put(s.id, s);
            new_add = true;
        }
        s.hidden.remove(a.uuid);
        Map<String, Object> r = session_obj(s, null);
        r.put("new_add", new_add);
        r.put("send_sms", sms);
        if (group && new_add)
            r.put("create_group_tip", s.type == 0 ? "This is a public group: anyone can find it and join it with its link."
                    : s.type == 2 ? "This is a closed group: people who want to join answer its question and an admin lets them in."
                    : "This is a private group: its members can invite others.");
        if (!s.group) {
            for (String m : s.members)
                if (!m.equals(a.uuid) && state.accounts.containsKey(m))
                    r.put("user", user_obj(state.accounts.get(m)));
        }
        return ok(r);
    }

    Object add_members(JSONObject _d)
    {
        wm_Account a = state.auth(_d.getString("uuid"), _d.getString("pw"));
        if (a == null)
            return err("ERR_AUTH");
        wm_Session s = state.sessions.get(_d.getString("session_id"));
        if (s == null)
            return err("NO_RESULT");
        if (!s.members.contains(a.uuid) || !s.group || s.closed)
            return err("ERR");
        if (s.type == 2 && !state.is_admin(s, a.uuid))
            return err("ERR_NOT_ADMIN");
        List<String> sms = new ArrayList<>(), not_added = new ArrayList<>(), add = new ArrayList<>();
        for (String m : resolve(_d.getJSONArray("members"), sms)) {
            wm_Account u = state.accounts.get(m);
            if (u != null && u.blocked.contains(a.uuid))
                not_added.add(m);
            else if (!s.members.contains(m))
                add.add(m);
        }
        if (s.members.size() + add.size() > wm_ReplacementState.GROUP_MAX)
            return err("ERR_MEMBERS_MAX");
        for (String m : add)
            state.add_member(s, m);
        return ok(obj("members", new ArrayList<>(s.members), "not_added", not_added, "send_sms", sms));
    }

    Object add_to_group(wm_Account _a, Map<String, String> _p)
    {
        wm_Session s = null;
        if (empty_null(_p.get("t")) != null) {
            for (wm_Session x : state.sessions.values())
                if (_p.get("t").equals(x.token))
                    s = x;
        } else {
            s = state.sessions.get(_p.get("s"));
            if (s != null && s.type == 1)
                s = null;
        }
        if (s == null || !s.group || s.closed)
            return err("ERR");
        boolean new_add = false;
        if (!s.members.contains(_a.uuid)) {
            for (String admin : s.admins) {
                wm_Account ad = state.accounts.get(admin);
                if (ad != null && ad.blocked.contains(_a.uuid))
                    return err("ERR_BLOCKED");
            }
            if (s.type == 2)
                return err("NEED_VERIFICATION", obj("verification", s.verification == null ? "" : s.verification, "session_id", s.id));
            if (s.members.size() >= wm_ReplacementState.GROUP_MAX)
                return err("ERR_MEMBERS_MAX");
            state.add_member(s, _a.uuid);
            new_add = true;
        }
        s.hidden.remove(_a.uuid);
        return ok(obj("session_info", session_obj(s, null), "new_add", new_add, "last_timestamp", s.last_ms / 1000));
    }
}
