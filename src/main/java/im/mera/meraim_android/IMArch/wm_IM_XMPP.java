/*
 * Wraps a Smack XMPP TCP connection for a chat client. refresh_stream builds a fresh configuration
 * and connection, connect and disconnect hand their blocking work to the "xmpp" queue of wm_GCD,
 * and the ConnectionListener callbacks log in once connected, then start a whitespace keepalive
 * and notify the delegate. Incoming chat stanzas pass through processMessage, which reads the
 * mera_info extension, picks text, system, system_v2 or data handling, and forwards the fields to
 * the delegate. send_msg_to builds an outgoing chat message carrying the same extension, waits
 * briefly for authentication and reports the outcome through message_sent. refresh_stream must run
 * before connect or send_msg_to do any work, since both need m_connection.
 */
package im.mera.meraim_android.IMArch;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_Tracking;
import im.mera.meraim_android.Classes.wm_alpha;

import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.PlainStreamElement;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class wm_IM_XMPP implements ConnectionListener, ChatMessageListener, ChatManagerListener {

    /**
     * Callback contract for the owner of this object; each call to it below is skipped when
     * delegate is null.
     */
    public interface wm_IM_XMPP_Delegate {
        void connected(boolean with_resume);
        void network_ok();
        void login_failed();

        void text_message_received(String msg, String msg_id, String from_uuid, String session_id, String sender_name, String sender_avatar, Date msg_date,
                                   boolean sent_on_this_device, boolean at_me, String at_session);
        void system_message_received(String msg, int sysmsg_type, String value1, String value2, String msg_id, String from, String session_id, Date msg_date);
        void data_message_received(byte[] data, String data_type, String data_key, String text, String msg_id, String from_uuid, String session_id, String sender_name, String sender_avatar, Date msg_date, boolean sent_on_this_device);
        void message_sent(String msg_id, String session_id, Date msg_date, boolean succ);
    }

    /**
     * Receives connection and message events; may be null, and every call site checks it first.
     */
    wm_IM_XMPP_Delegate delegate;

    /**
     * Prevents overlapping connect attempts: set in connect, cleared when the connected callback
     * fires or the connect attempt throws, and polled by send_msg_to while it waits.
     */
    private boolean m_connecting;
    /**
     * Regenerated on each refresh_stream; an incoming message whose sender JID ends in this
     * resource is flagged as sent on this device.
     */
    String m_resource;
    private String m_uuid;
    private String m_password;
    private String m_server;

    XMPPTCPConnectionConfiguration.Builder m_builder;
    XMPPTCPConnection m_connection;
    ChatManager m_chat_manager;

    ReconnectionManager m_reconn_manager;


    /**
     * Requires refresh_stream to have run first, because m_connection is dereferenced without a
     * check.
     */
    public String server_name()
    {
        return this.m_connection.getHost();
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        // Only remotely created chats get a listener here; chats created in send_msg_to already
        // receive this object as their listener.
        if(!createdLocally)
            chat.addMessageListener(this);
    }

    public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {

        // Error stanzas are dropped before any field is read.
        if ("error".equals(message.getType().name()))
            return;

        String from = message.getFrom();
        boolean sent_on_this = false;

        if(from != null)
        {
            // The resource is the text after the last '/', so "u1@host/abc" gives "abc" and is
            // compared with m_resource; from then becomes the local part "u1".
            String res = get_resource_from_jid(from);
            if((res != null) && (res.equals(this.m_resource)))
                sent_on_this = true;
            from = get_uuid_from_jid(from);
        }

        if ("chat".equals(message.getType().name())) {
            String msg = message.getBody();
            String msg_id = message.getStanzaId();

            // Parsed by the provider registered in refresh_stream; a chat message without this
            // extension is ignored entirely.
            wm_MeraInfoExtension mera_info = (wm_MeraInfoExtension) message.getExtension("mera_info", "jabber:client");
            if(mera_info == null)
                return;
            String session_id = mera_info.session_id;
            String sender_name = mera_info.sender_name;
            String sender_avatar_md5 = mera_info.sender_avatar;
            String msg_type = mera_info.msg_type;
            String timestamp = mera_info.timestamp;
            // send_msg_to writes whole seconds since the epoch into this attribute.
            Date msg_date = wm_MailStore.dateOf(timestamp);
            String data = mera_info.data;
            String data_key = null;
            String data_type = null;
            // data_key and data_type are only read when a data payload exists, so a data_type
            // without data counts as absent below.
            if(data != null)
            {
                data_key = mera_info.data_key;
                data_type = mera_info.data_type;
            }

            // no explicit type: infer it from the presence of a data payload
            if(wm_APICaller.is_empty(msg_type))
            {
                // With an empty msg_type, data plus data_type gives "data", while data without
                // data_type, or no data at all, gives "text".
                if(data_type == null)
                    msg_type = "text";
                else
                    msg_type = "data";
            }

            // A msg_type matching none of the four branches is dropped without any delegate call.
            if("text".equals(msg_type))
            {
                String at_uuids = mera_info.at_uuids;
                boolean at_me = false;
                if(!wm_APICaller.is_empty(at_uuids))
                    at_me = at_uuids.contains(this.m_uuid);

                String at_session = mera_info.at_session;

                if(this.delegate != null)
                    this.delegate.text_message_received(msg, msg_id, from, session_id, sender_name, sender_avatar_md5, msg_date, sent_on_this, at_me, at_session);
            }
            else if("system".equals(msg_type))
            {
                // The older system format carries the type number in the body and reuses data and
                // data_key as the two values.
                int sysmsg_type = wm_MailStore.intOf(msg);
                if(this.delegate != null)
                    this.delegate.system_message_received(msg, sysmsg_type, data, data_key, msg_id, from, session_id, msg_date);
            }
            else if("system_v2".equals(msg_type))
            {
                String value1 = mera_info.value1;
                String value2 = mera_info.value2;
                // system_v2 carries the type and both values in separate attributes, and the body
                // is passed through unchanged.
                int sysmsg_type = wm_MailStore.intOf(mera_info.sysmsg_type);
                if(this.delegate != null)
                    this.delegate.system_message_received(msg, sysmsg_type, value1, value2, msg_id, from, session_id, msg_date);
            }
            else if("data".equals(msg_type))
            {
                byte[] data_decode = null;
                if(!wm_APICaller.is_empty(data)) {
                    try {
                        // Flag 0 is Base64.DEFAULT; decoding errors are swallowed, so the delegate
                        // then gets null bytes together with all the other fields.
                        data_decode = Base64.decode(data.getBytes(),0);
                    }
                    catch(Exception ex){}
                }
                if(this.delegate != null)
                    this.delegate.data_message_received(data_decode, data_type, data_key, msg, msg_id, from, session_id, sender_name, sender_avatar_md5, msg_date, sent_on_this);
            }
        }
    }

    /**
     * Bound to the main looper; the close callbacks remove the pending keepalive from it.
     */
    private Handler m_handler = new Handler(Looper.getMainLooper());
    private Runnable m_keepalive = new Runnable()
    {
        public void run()
        {
            try
            {
                if((m_connection != null) && (m_connection.isAuthenticated()))
                {
                    // A single space is whitespace between stanzas, which keeps the stream active
                    // without sending a full stanza.
                    PlainStreamElement e = new PlainStreamElement()
                    {
                        @Override
                        public CharSequence toXML()
                        {
                            return " ";
                        }
                    };

                    m_connection.send(e);
                }
            }
            catch(Exception ex)
            {

            }
            finally
            {
                // Rescheduled in finally, so a failed send or an unauthenticated connection still
                // keeps the 25-second loop going until a close callback removes it.
                m_handler.postDelayed(m_keepalive, 25000);
            }
        }
    };

    @Override
    public void connected(XMPPConnection connection)
    {
        // Cleared before login so that a later connect() can start again even if login throws.
        this.m_connecting = false;

        try
        {
            // Login happens here rather than inside connect(), using the same "sha1:"-prefixed
            // password given to the builder.
            this.m_connection.login(m_uuid, "sha1:" + this.m_password);

            if(this.delegate != null)
                this.delegate.network_ok();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if(this.delegate != null)
                this.delegate.login_failed();
        }
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed)
    {
        // disconnect() turns automatic reconnection off, so it is turned back on after each
        // successful login.
        this.m_reconn_manager.enableAutomaticReconnection();
        // Sends the first keepalive at once, which also schedules the next one 25 seconds later.
        this.m_keepalive.run();
        if(this.delegate != null)
            this.delegate.connected(false);
    }

    @Override
    public void connectionClosed()
    {
        this.m_handler.removeCallbacks(this.m_keepalive);
    }

    @Override
    public void connectionClosedOnError(Exception e)
    {
        this.m_handler.removeCallbacks(this.m_keepalive);
    }

    @Override
    public void reconnectionSuccessful()
    {
    }

    @Override
    public void reconnectingIn(int seconds)
    {
    }

    @Override
    public void reconnectionFailed(Exception e)
    {
    }


    /**
     * Replaces any existing connection by disconnecting it, then builds a new configuration,
     * connection and listener set without connecting; call connect() afterwards. An empty server
     * falls back to wm_alpha.def_xmpp_domain() and a null password becomes "X".
     */
    public void refresh_stream(String _uuid, String _password, String _server)
    {
        if(!wm_APICaller.is_empty(_server))
            this.m_server = _server;
        else
            this.m_server = wm_alpha.def_xmpp_domain();

        this.m_password = _password;
        if(_password == null)
            this.m_password = "X";
        this.m_resource = wm_Tracking.get_guid();
        this.m_uuid = _uuid;

        if(this.m_connection != null) {
            this.m_connection.disconnect();
            this.m_connection.removeAllRequestAckPredicates();
        }

        // The builder is reused across refreshes, so every setting below is rewritten each time.
        if(this.m_builder == null)
        {
            this.m_builder = XMPPTCPConnectionConfiguration.builder();
        }
        this.m_builder.setServiceName(this.m_server);
        this.m_builder.setResource(this.m_resource);
        // Host and service name are both the server name, on the standard XMPP client port 5222.
        this.m_builder.setHost(this.m_server);
        this.m_builder.setPort(5222);
        this.m_builder.setUsernameAndPassword(this.m_uuid, "sha1:" + this.m_password);
        this.m_builder.setDebuggerEnabled(wm_alpha.is_debug());
        this.m_builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        this.m_builder.setCompressionEnabled(false);
        // No initial presence is sent, and the roster settings below turn off loading at login and
        // local storage.
        this.m_builder.setSendPresence(false);
        this.m_builder.setConnectTimeout(30000);
        this.m_connecting = false;

        // These are static defaults for connections created afterwards, enabling stream management
        // and resumption before the connection below is built.
        XMPPTCPConnection.setUseStreamManagementResumptiodDefault(true);
        XMPPTCPConnection.setUseStreamManagementDefault(true);

        this.m_connection = new XMPPTCPConnection(this.m_builder.build());
        // UNCHANGED keeps the from attribute that send_msg_to sets explicitly.
        this.m_connection.setFromMode(XMPPConnection.FromMode.UNCHANGED);

        m_reconn_manager = ReconnectionManager.getInstanceFor(this.m_connection);
        m_reconn_manager.enableAutomaticReconnection();
        m_reconn_manager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        // Automatic reconnect attempts run at a fixed 1-second delay.
        m_reconn_manager.setFixedDelay(1);

        // Registers the parser for incoming mera_info elements, which processMessage then casts to
        // wm_MeraInfoExtension.
        ProviderManager.addExtensionProvider("mera_info", "jabber:client", new wm_MeraInfoExtensionProvider());

        this.m_connection.addConnectionListener(this);
        this.m_connection.setPacketReplyTimeout(10000);
        Roster roster = Roster.getInstanceFor(this.m_connection);
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        roster.setRosterLoadedAtLogin(false);
        roster.setRosterStore(null);
        this.m_chat_manager = ChatManager.getInstanceFor(this.m_connection);
        this.m_chat_manager.addChatListener(this);
    }


    /**
     * Returns at once while the blocking connect runs on the "xmpp" queue; calls made while
     * m_connecting is true do nothing.
     */
    public void connect()
    {
        if(!this.m_connecting)
        {
            this.m_connecting = true;

            wm_GCD.dispatch_async("xmpp", new Runnable() {
                public void run() {
                    try
                    {
                        if(m_connection != null)
                            m_connection.connect();
                        else
                            m_connecting = false;
                    }
                    catch(Exception ex)
                    {
                        m_connecting = false;
                    }
                }
            });
        }
    }


    public void disconnect()
    {
        // Automatic reconnection is disabled first so the reconnection manager does not reopen the
        // stream after this deliberate close.
        wm_GCD.dispatch_async("xmpp", new Runnable()
        {
            public void run()
            {
                if(m_reconn_manager != null)
                {
                    m_reconn_manager.disableAutomaticReconnection();
                }

                if(m_connection != null)
                    m_connection.disconnect();
            }
        }
        );
    }

    /**
     * Backgrounding closes the stream, and foregrounding reconnects through connect().
     */
    public void enter_background()
    {
        disconnect();
    }

    public void enter_foreground()
    {
        connect();
    }


    /**
     * A null connection reports failure at once; otherwise the work runs on the "xmpp" queue and
     * its result arrives through delegate.message_sent.
     */
    public void send_msg_to(String _session_id, String _msg, String _msg_type, String _data_str, String _data_key, String _data_type, String _msg_id, String _sender_name, String _sender_avatar_md5, ArrayList<String>_at_uuids, String _at_session)
    {
        if(this.m_connection == null) {
            cant_send_message(_session_id, _msg_id);
            return;
        }

        String at_uuids = null;
        if(_at_uuids != null)
        {

            // At most 32 mention targets are kept: 40 uuids become the first 32, joined as
            // "a,b,c".
            if(_at_uuids.size() > 32)
                _at_uuids = new ArrayList<String>(_at_uuids.subList(0, 32));

            StringBuilder sb = new StringBuilder();

            for(String at_uuid: _at_uuids)
            {
                if(sb.length() > 0)
                    sb.append(",");
                sb.append(at_uuid);
            }

            at_uuids = sb.toString();
        }

        final String joined_at_uuids = at_uuids;
        final wm_IM_XMPP xmpp = this;

        Runnable runner = new Runnable() {
            public void run() {
                // wait up to about 5 seconds for the connection to be authenticated
                int c = 0;
                if(!m_connection.isConnected() && !m_connecting)
                    connect();
                // c runs from 0 through 10, so there are at most 11 sleeps of 500 ms, about 5.5
                // seconds, before the message is built anyway.
                while( ((!m_connection.isAuthenticated()) || m_connecting) && (c <=10) )
                {
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    c++;
                }

                org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
                msg.setBody(_msg);
                msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
                // The full JID uuid@server/resource lets the receiving side compare the resource
                // and recognise its own sends.
                msg.setFrom(m_uuid + "@" + m_server + "/" + m_resource);
                msg.setStanzaId(_msg_id);

                wm_MeraInfoExtension mera_info = new wm_MeraInfoExtension();
                mera_info.session_id = _session_id;
                mera_info.sender_name = _sender_name;
                mera_info.sender_avatar = _sender_avatar_md5;
                // Integer division drops the milliseconds, giving whole seconds.
                mera_info.timestamp = String.valueOf(new Date().getTime() / 1000);
                mera_info.msg_type = _msg_type;
                mera_info.at_uuids = joined_at_uuids;
                mera_info.at_session = _at_session;
                mera_info.data = _data_str;
                mera_info.data_key = _data_key;
                mera_info.data_type = _data_type;

                msg.addExtension(mera_info);

                // If still unauthenticated after waiting, failure is reported and a new connect
                // starts unless one is already running; the message is not kept for a later retry.
                if((m_connection == null) || (!m_connection.isAuthenticated()))
                {
                    did_send_message(false, msg);
                    if(!m_connecting)
                    {
                        connect();
                    }
                }
                else {
                    try {

                        // A new Chat is created for every send, with this object as its message
                        // listener.
                        Chat chat = m_chat_manager.createChat("", xmpp);
                        chat.sendMessage(msg);
                        did_send_message(true, msg);
                    } catch (org.jivesoftware.smack.SmackException.NotConnectedException e) {
                        did_send_message(false, msg);
                    }

                }
            }
        };

        wm_GCD.dispatch_async("xmpp", runner);

    }


    /**
     * Returns false until refresh_stream has created a connection.
     */
    public boolean logged_in() {
        if(this.m_connection != null)
            return this.m_connection.isAuthenticated();
        return false;
    }


    private void cant_send_message(String session_id, String msg_id)
    {
        if(this.delegate != null)
            this.delegate.message_sent(msg_id, session_id, new Date(), false);
    }


    /**
     * Session id and timestamp are read back from the message's own extension, so the reported
     * date matches the one that was sent.
     */
    private void did_send_message(boolean succ, org.jivesoftware.smack.packet.Message msg)
    {
        String msg_id = msg.getStanzaId();

        wm_MeraInfoExtension mera_info = (wm_MeraInfoExtension) msg.getExtension("mera_info", "jabber:client");
        String session_id = mera_info.session_id;
        String timestamp = mera_info.timestamp;
        Date msg_date = wm_MailStore.dateOf(timestamp);

        if(this.delegate != null)
            this.delegate.message_sent(msg_id, session_id, msg_date, succ);
    }

    /**
     * Returns null when there is no '/', as in the bare "u1@host".
     */
    private String get_resource_from_jid(String _jid)
    {
        String r = null;
        String [] parts = _jid.split("/");
        if(parts.length > 1)
            r = parts[parts.length - 1];
        return r;
    }

    /**
     * "u1@host/r" gives "u1"; text without '@' is returned unchanged.
     */
    private String get_uuid_from_jid(String _jid)
    {
        String r;
        String [] parts = _jid.split("@");
        if(parts.length > 1)
            r = parts[0];
        else
            r = _jid;
        return r;
    }
}
