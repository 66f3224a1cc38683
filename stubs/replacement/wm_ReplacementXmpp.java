/*
 * The XMPP side of the replacement of the app's servers used here (not the real service):
 * STARTTLS (required), SASL PLAIN against the replacement's accounts, resource binding, and
 * messages to an empty "to" routed by <mera_info session_id> to every bound resource of every
 * member of that session. No stream management, no presence, no roster.
 */
package replacement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

class wm_ReplacementXmpp
{
    static final String[] MERA_INFO_FIELDS = {"sender_name", "sender_avatar", "at_uuids", "at_session",
            "data", "data_key", "data_type", "sysmsg_type", "value1", "value2"};

    final wm_ReplacementState state;
    final SSLContext ssl;
    final Map<String, List<wm_Conn>> bound = new HashMap<>();   // uuid -> bound streams

    wm_ReplacementXmpp(wm_ReplacementState _state, SSLContext _ssl)
    {
        state = _state;
        ssl = _ssl;
    }

    void listen(int _port) throws IOException
    {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("xmpp.chat.example"), _port));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(new wm_Conn(s), "replacement-xmpp-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    System.err.println("replacement xmpp: " + e);
                }
            }
        }, "replacement-xmpp");
        t.setDaemon(true);
        t.start();
    }

    /** Sends the stanza to every bound resource of the user (called under the state lock). */
    void deliver(String _uuid, wm_Node _stanza)
    {
        List<wm_Conn> conns = bound.get(_uuid);
        if (conns == null)
            return;
        for (wm_Conn c : new ArrayList<>(conns)) {
            _stanza.attrs.put("to", _uuid + "@" + wm_ReplacementServer.DOMAIN + "/" + c.resource);
            c.send(_stanza.to_xml());
        }
    }

    /** The stanza of a kept message: a chat message from its sender with its mera_info. */
    static wm_Node stanza_of(wm_ReplacementState.wm_Msg _m)
    {
        Map<String, String> f = _m.fields;
        wm_Node msg = new wm_Node("message");
        msg.attrs.put("type", "chat");
        msg.attrs.put("id", f.get("id"));
        msg.attrs.put("from", f.get("from") + "@" + wm_ReplacementServer.DOMAIN + "/" + f.get("resource"));
        if (f.get("body") != null) {
            wm_Node body = new wm_Node("body");
            body.text.append(f.get("body"));
            msg.children.add(body);
        }
        wm_Node info = new wm_Node("mera_info");
        info.attrs.put("session_id", f.get("session_id"));
        info.attrs.put("msg_type", f.get("msg_type"));
        info.attrs.put("timestamp", f.get("timestamp"));
        for (String k : MERA_INFO_FIELDS)
            if (f.get(k) != null)
                info.attrs.put(k, f.get(k));
        msg.children.add(info);
        return msg;
    }

    /** One client stream. */
    class wm_Conn implements Runnable
    {
        Socket socket;
        OutputStream out;
        String domain = wm_ReplacementServer.DOMAIN;
        String uuid;            // set once SASL succeeded
        String resource;        // set once bound
        boolean tls;

        wm_Conn(Socket _socket)
        {
            socket = _socket;
        }

        synchronized void send(String _xml)
        {
            try {
                out.write(_xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close()
        {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run()
        {
            try {
                out = socket.getOutputStream();
                wm_XmlReader reader = new wm_XmlReader(socket.getInputStream());
                while (true) {
                    wm_Node n = reader.next();
                    if (n == null || n.name.equals("/stream")) {
                        send("</stream:stream>");
                        break;
                    }
                    if (n.name.equals("stream")) {
                        open_stream(n);
                    } else if (n.name.equals("starttls") && !tls) {
                        send("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                        SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(socket,
                                socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                        s.setUseClientMode(false);
                        s.startHandshake();
                        socket = s;
                        out = s.getOutputStream();
                        tls = true;
                        // the parser of the plain stream is dropped with whatever it read ahead
                        reader = new wm_XmlReader(s.getInputStream());
                    } else if (n.name.equals("auth") && tls && uuid == null) {
                        auth(n);
                    } else if (n.name.equals("iq") && uuid != null) {
                        iq(n);
                    } else if (n.name.equals("message") && resource != null) {
                        message(n);
                    }
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                unbind();
                close();
            }
        }

        void open_stream(wm_Node _n)
        {
            String to = _n.attrs.get("to");
            if (wm_ReplacementServer.DEV_DOMAIN.equals(to))
                domain = to;
            StringBuilder sb = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0' xml:lang='en'");
            sb.append(" from='").append(domain).append("' id='").append(state.new_token()).append("'>");
            sb.append("<stream:features>");
            if (!tls)
                sb.append("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'><required/></starttls>");
            else if (uuid == null)
                sb.append("<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>");
            else
                sb.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                        + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'><optional/></session>");
            sb.append("</stream:features>");
            send(sb.toString());
        }

        void auth(wm_Node _n)
        {
            String user = null, password = null;
            if ("PLAIN".equals(_n.attrs.get("mechanism"))) {
                try {
                    String[] parts = new String(Base64.getMimeDecoder().decode(_n.text.toString().trim()),
                            StandardCharsets.UTF_8).split("\0", -1);
                    if (parts.length == 3) {
                        user = parts[1];
                        password = parts[2];
                    }
                } catch (IllegalArgumentException e) {
                }
            }
            if (user != null && user.contains("@"))
                user = user.substring(0, user.indexOf('@'));
            boolean ok;
            synchronized (state) {
                ok = state.auth(user, password) != null;
            }
            if (ok) {
                uuid = user;
                send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            } else {
                send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
            }
        }

        void iq(wm_Node _n)
        {
            String id = wm_Node.escape(_n.attrs.getOrDefault("id", ""));
            String type = _n.attrs.getOrDefault("type", "");
            wm_Node child = _n.children.isEmpty() ? null : _n.children.get(0);
            if (type.equals("result") || type.equals("error"))
                return;
            if (child != null && child.name.equals("bind") && resource == null) {
                wm_Node r = child.child("resource");
                String res = r == null || r.text.toString().trim().isEmpty() ? state.new_token() : r.text.toString().trim();
                bind(res);
                send("<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
                        + wm_Node.escape(uuid + "@" + domain + "/" + resource) + "</jid></bind></iq>");
            } else if (child != null && (child.name.equals("session") || child.name.equals("ping"))) {
                send("<iq type='result' id='" + id + "'/>");
            } else if (child != null && "jabber:iq:roster".equals(child.attrs.get("xmlns")) && type.equals("get")) {
                send("<iq type='result' id='" + id + "'><query xmlns='jabber:iq:roster'/></iq>");
            } else {
                send("<iq type='error' id='" + id + "'><error type='cancel'>"
                        + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            }
        }

        void bind(String _resource)
        {
            wm_Conn old = null;
            synchronized (state) {
                List<wm_Conn> conns = bound.computeIfAbsent(uuid, k -> new ArrayList<>());
                for (wm_Conn c : conns)
                    if (c.resource.equals(_resource))
                        old = c;
                conns.remove(old);
                resource = _resource;
                conns.add(this);
            }
            if (old != null)
                old.close();
        }

        void unbind()
        {
            synchronized (state) {
                List<wm_Conn> conns = uuid == null ? null : bound.get(uuid);
                if (conns != null) {
                    conns.remove(this);
                    if (conns.isEmpty())
                        bound.remove(uuid);
                }
            }
        }

        /** A chat message of a member to its session: kept, and sent to every member's resources. */
        void message(wm_Node _n)
        {
            wm_Node info = _n.child("mera_info");
            if (info == null || "error".equals(_n.attrs.get("type")))
                return;
            synchronized (state) {
                wm_ReplacementState.wm_Session s = state.sessions.get(info.attrs.get("session_id"));
                if (s == null || s.closed || !s.members.contains(uuid))
                    return;
                wm_ReplacementState.wm_Msg m = new wm_ReplacementState.wm_Msg();
                m.ms = wm_ReplacementServer.now();
                String id = _n.attrs.get("id");
                m.fields.put("id", id == null || id.isEmpty() ? "srv-" + state.new_id() : id);
                m.fields.put("from", uuid);
                m.fields.put("resource", resource);
                m.fields.put("session_id", s.id);
                m.fields.put("msg_type", info.attrs.get("msg_type"));
                wm_Node body = _n.child("body");
                if (body != null)
                    m.fields.put("body", body.text.toString());
                m.fields.put("timestamp", info.attrs.get("timestamp"));
                for (String k : MERA_INFO_FIELDS)
                    if (info.attrs.get(k) != null)
                        m.fields.put(k, info.attrs.get(k));
                // a one-to-one message does not reach a peer who blocked the sender
                if (!s.group) {
                    for (String member : s.members) {
                        wm_ReplacementState.wm_Account a = state.accounts.get(member);
                        if (a != null && a.blocked.contains(uuid))
                            m.except.add(member);
                    }
                }
                _n.attrs.put("id", m.fields.get("id"));
                _n.attrs.put("from", uuid + "@" + wm_ReplacementServer.DOMAIN + "/" + resource);
                state.post(s, m, _n);
            }
        }
    }

    /** An element: local name, attributes as written, text, children. */
    static class wm_Node
    {
        String name;
        Map<String, String> attrs = new LinkedHashMap<>();
        StringBuilder text = new StringBuilder();
        List<wm_Node> children = new ArrayList<>();
        boolean empty;          // read as <name .../>

        wm_Node(String _name)
        {
            name = _name;
        }

        wm_Node child(String _name)
        {
            for (wm_Node c : children)
                if (c.name.equals(_name))
                    return c;
            return null;
        }

        String to_xml()
        {
            StringBuilder sb = new StringBuilder();
            write(sb);
            return sb.toString();
        }

        void write(StringBuilder _sb)
        {
            _sb.append('<').append(name);
            for (Map.Entry<String, String> e : attrs.entrySet())
                _sb.append(' ').append(e.getKey()).append("='").append(escape(e.getValue())).append('\'');
            if (text.toString().trim().isEmpty() && children.isEmpty()) {
                _sb.append("/>");
                return;
            }
            _sb.append('>');
            if (children.isEmpty() || !text.toString().trim().isEmpty())
                _sb.append(escape(text.toString()));
            for (wm_Node c : children)
                c.write(_sb);
            _sb.append("</").append(name).append('>');
        }

        static String escape(String _s)
        {
            StringBuilder sb = new StringBuilder();
            for (char c : _s.toCharArray()) {
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '\'': sb.append("&apos;"); break;
                    case '"': sb.append("&quot;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }
    }

    /**
     * A small pull parser over a stream: next() gives the stream header (name "stream"), the
     * stream's end (name "/stream") or one whole top-level element; whitespace between them is
     * skipped. Prefixes are dropped from names ("stream:stream" is "stream").
     */
    static class wm_XmlReader
    {
        final Reader in;
        int pushed = -2;

        wm_XmlReader(InputStream _in)
        {
            in = new InputStreamReader(_in, StandardCharsets.UTF_8);
        }

        int read() throws IOException
        {
            if (pushed != -2) {
                int c = pushed;
                pushed = -2;
                return c;
            }
            int c = in.read();
            if (c < 0)
                throw new IOException("end of stream");
            return c;
        }

        int peek() throws IOException
        {
            if (pushed == -2)
                pushed = read();
            return pushed;
        }

        wm_Node next() throws IOException
        {
            while (true) {
                if (read() != '<')
                    continue;       // whitespace keep-alives
                int c = read();
                // A comment, processing instruction or declaration is skipped here and the stream
                // goes on, whereas XMPP (RFC 6120) does not allow these in a stream and has the
                // server close it with a restricted-xml stream error.
                if (c == '?' || c == '!') {
                    skip_special(c);
                } else if (c == '/') {
                    String name = read_name();
                    skip_to('>');
                    return new wm_Node("/" + name.substring(name.indexOf(':') + 1));
                } else {
                    pushed = c;
                    wm_Node n = start_tag();
                    if (!n.empty && !n.name.equals("stream"))
                        content(n);
                    return n;
                }
            }
        }

        /** After "<?" or "<!": a processing instruction, comment or declaration is skipped. */
        void skip_special(int _first) throws IOException
        {
            String end = _first == '?' ? "?>" : (peek() == '-' ? "-->" : ">");
            StringBuilder sb = new StringBuilder();
            while (!sb.toString().endsWith(end))
                sb.append((char) read());
        }

        String read_name() throws IOException
        {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int c = peek();
                if (Character.isWhitespace(c) || c == '/' || c == '>' || c == '=')
                    break;
                sb.append((char) read());
            }
            return sb.toString();
        }

        void skip_to(char _c) throws IOException
        {
            while (read() != _c) {
            }
        }

        void skip_space() throws IOException
        {
            while (Character.isWhitespace(peek()))
                read();
        }

        /** After "<": the name and the attributes, up to and with ">" or "/>". */
        wm_Node start_tag() throws IOException
        {
            String qname = read_name();
            wm_Node n = new wm_Node(qname.substring(qname.indexOf(':') + 1));
            while (true) {
                skip_space();
                int c = read();
                if (c == '>')
                    return n;
                if (c == '/') {
                    skip_to('>');
                    n.empty = true;
                    return n;
                }
                String name = (char) c + read_name();
                skip_to('=');
                skip_space();
                int quote = read();
                StringBuilder value = new StringBuilder();
                for (int v = read(); v != quote; v = read())
                    value.append((char) v);
                n.attrs.put(name, unescape(value.toString()));
            }
        }

        /** The text and children of an element, up to and with its end tag. */
        void content(wm_Node _n) throws IOException
        {
            StringBuilder raw = new StringBuilder();
            while (true) {
                int c = read();
                if (c != '<') {
                    raw.append((char) c);
                    continue;
                }
                _n.text.append(unescape(raw.toString()));
                raw.setLength(0);
                c = read();
                if (c == '/') {
                    skip_to('>');
                    return;
                } else if (c == '!' && peek() == '[') {
                    StringBuilder sb = new StringBuilder();
                    while (!sb.toString().endsWith("]]>"))
                        sb.append((char) read());
                    _n.text.append(sb, 7, sb.length() - 3);
                } else if (c == '!' || c == '?') {
                    skip_special(c);
                } else {
                    pushed = c;
                    wm_Node child = start_tag();
                    if (!child.empty)
                        content(child);
                    _n.children.add(child);
                }
            }
        }

        static String unescape(String _s)
        {
            if (_s.indexOf('&') < 0)
                return _s;
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < _s.length()) {
                char c = _s.charAt(i);
                int semi = _s.indexOf(';', i);
                if (c != '&' || semi < 0) {
                    sb.append(c);
                    i++;
                    continue;
                }
                String e = _s.substring(i + 1, semi);
                switch (e) {
                    case "lt": sb.append('<'); break;
                    case "gt": sb.append('>'); break;
                    case "amp": sb.append('&'); break;
                    case "quot": sb.append('"'); break;
                    case "apos": sb.append('\''); break;
                    // An entity reference that XML does not predefine, such as "&foo;", is kept as
                    // written here, whereas a conforming XML parser reports an undeclared entity
                    // as an error.
                    default:
                        if (e.startsWith("#x"))
                            sb.appendCodePoint(Integer.parseInt(e.substring(2), 16));
                        else if (e.startsWith("#"))
                            sb.appendCodePoint(Integer.parseInt(e.substring(1)));
                        else
                            sb.append('&').append(e).append(';');
                }
                i = semi + 1;
            }
            return sb.toString();
        }
    }
}
