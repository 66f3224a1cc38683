/*
 * A small replacement of the app's two servers (its HTTP API and its XMPP server), used here
 * for tests and local runs: one program, state in memory. It is not the real service.
 *
 * Start: wm_ReplacementServer.start() (idempotent, also across class loaders in one JVM: the
 * first call sets the System property "replacement.started"; a port already taken counts as
 * "running"), or run main() alone: java -cp <classes>:<fastjson>:<zxing core> replacement.wm_ReplacementServer
 * HTTPS API: https://api.chat.example:443/api.php (POST form "act=<name>&k=v..."), XMPP:
 * xmpp.chat.example:5222, each on the address its host name resolves to (stubs/hosts: 127.0.0.1).
 * The keystore is read from the System property "replacement.keystore", else from
 * "stubs/replacement.p12" relative to the working directory; its password from
 * "replacement.keystore.password", else "changeit". It is remade with (from the project root):
 *
 *   keytool -genkeypair -alias replacement -keyalg RSA -keysize 2048 -startdate "2000/01/01 00:00:00" -validity 36500 \
 *     -dname "CN=xmpp.chat.example" \
 *     -ext "SAN=dns:api.chat.example,dns:api.dev-chat.example,dns:xmpp.chat.example,dns:xmpp.dev-chat.example,dns:chat.example,dns:localhost,ip:127.0.0.1" \
 *     -keystore stubs/replacement.p12 -storetype PKCS12 -storepass changeit -keypass changeit
 *   keytool -exportcert -alias replacement -keystore stubs/replacement.p12 -storepass changeit -file /tmp/replacement.crt
 *   keytool -importcert -noprompt -alias replacement-ca -file /tmp/replacement.crt \
 *     -keystore stubs/replacement.p12 -storetype PKCS12 -storepass changeit
 *
 * The same file is the client's trust store: -Djavax.net.ssl.trustStore=stubs/replacement.p12
 * -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12, with
 * -Djdk.net.hosts.file=stubs/hosts pointing the app's host names at 127.0.0.1.
 *
 * What the replacement does where the client code does not settle a point:
 * - get_messages_v2: d = {"sessions":[{session_id,timestamp}],"group_sessions":[...]}; each
 *   listed session gives its messages kept at or after "timestamp" (epoch seconds, server clock);
 *   with neither list, every session of the user from the form field "t" (default 0). Reply
 *   data = {"timestamp": "<server epoch seconds>", "messages": [item...]}, oldest first, each
 *   item an object with "id", "from" (sender uuid), "resource" (sender resource), "session_id",
 *   "msg_type", "body", "timestamp" (the mera_info timestamp, epoch seconds string), and when
 *   present "sender_name", "sender_avatar", "at_uuids", "at_session", "data", "data_key",
 *   "data_type", "sysmsg_type", "value1", "value2". A member gets the messages kept since joining.
 * - System messages come from SYSTEM_UUID "system", from = system@D/server, msg_type system_v2:
 *   type 11 (to the admins of a closed group, when a user answers its question): body = the
 *   question and the answer ("Q: ...\nA: ..."), value1 = "<session_id>|<group title>",
 *   value2 = "<uuid>|<user name>". Type 12 (group closed; sent to all members when distinct
 *   members' reports reach min(3, member count)): body = the group title, value1 = the session id
 *   alone (the client opens value1 directly). A closed group takes no messages or joins.
 * - Verification status: 1 pending, 0 expired (pending over 7 days), -1 refused, 2 accepted;
 *   approve_verification with approved > 0 accepts (adds the user), otherwise refuses.
 * - Guests (guest_user) have no password: the first pw given for one becomes its credential.
 * - thirdparty_user: the provider is not asked; the account id is the token (for twitter the part
 *   before "#MERA#"), one account per (type, id); password_oauth is made once and kept.
 * - A pending e-mail is bound by opening https://api.chat.example/verify_email?email=<addr>
 *   (the link the real service would mail).
 * - 1:1 sessions: one per pair of users (asked again, the same session comes back, new_add false);
 *   title "<creator name>||<peer name>". "phone|..." members are not added but listed in send_sms.
 * - Admin-only: title, picture, welcome message, question, removing others, admins; in a closed
 *   group (type 2) only admins add members. Discoverable groups: type 0, not closed; joining by
 *   session id (add_to_group s=) is refused for private groups (type 1). When the last admin
 *   leaves, the earliest remaining member becomes admin.
 * - add_session_members_v2 leaves out (not_added) users who blocked the adder; add_to_group gives
 *   ERR_BLOCKED to a user blocked by an admin; a one-to-one message does not reach a peer who
 *   blocked the sender. remove_session hides the session from the user's lists until a new
 *   message arrives in it. upload_data's key is the md5 of the data. get_lang_res: NO_RESULT.
 * Error strings: ERR_AUTH, ERR_NO_USER, NOT_FOUND, NO_RESULT, ERR_MEMBERS_MAX, ERR_NO_MEMBERS,
 * MEMBERS_MUST_BE_2, ERR, ERR_BLOCKED, NEED_VERIFICATION, ERR_ATLEAST_ONE_ADMIN, ERR_NOT_ADMIN.
 */
package replacement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class wm_ReplacementServer
{
    public static final String DOMAIN = "xmpp.chat.example";
    public static final String DEV_DOMAIN = "xmpp.dev-chat.example";
    public static final String PRODUCTION_DOMAIN = "chat.example";
    public static final String SYSTEM_UUID = "system";
    public static final int API_PORT = 443;
    public static final int XMPP_PORT = 5222;

    private static final String STARTED = "replacement.started";

    /** Starts both servers on daemon threads and returns once they listen; later calls do nothing. */
    public static void start()
    {
        // System properties are shared by every class loader of the JVM, so is their lock.
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null)
                return;
            try {
                do_start();
            } catch (BindException e) {
                System.err.println("replacement: ports taken, taking the servers as running: " + e);
            } catch (Exception e) {
                throw new RuntimeException("replacement: cannot start", e);
            }
            System.setProperty(STARTED, "1");
        }
    }

    public static void main(String[] _args) throws Exception
    {
        start();
        System.out.println("replacement: API on https://api.chat.example:" + API_PORT + "/api.php, XMPP on xmpp.chat.example:" + XMPP_PORT);
        new CountDownLatch(1).await();
    }

    private static void do_start() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        SSLContext ssl = ssl_context();
        wm_ReplacementState state = new wm_ReplacementState();
        wm_ReplacementXmpp xmpp = new wm_ReplacementXmpp(state, ssl);
        state.xmpp = xmpp;
        xmpp.listen(XMPP_PORT);
        new wm_ReplacementApi(state).listen(API_PORT, ssl);
    }

    static SSLContext ssl_context() throws Exception
    {
        String path = System.getProperty("replacement.keystore", "stubs/replacement.p12");
        char[] password = System.getProperty("replacement.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, password);
        }
        // The JDK's own provider: a test host may have put another one first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    // ---- small helpers shared by the servers

    static String hex(String _algorithm, byte[] _bytes)
    {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(_algorithm).digest(_bytes))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String md5(String _s)
    {
        return hex("MD5", _s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] _b)
    {
        return hex("MD5", _b);
    }

    static String sha1(String _s)
    {
        return hex("SHA-1", _s.getBytes(StandardCharsets.UTF_8));
    }

    static String b64(byte[] _b)
    {
        return Base64.getEncoder().encodeToString(_b);
    }

    /** The client's Base64.DEFAULT puts line breaks in; the MIME decoder skips them. */
    static byte[] unb64(String _s)
    {
        if (_s == null || _s.isEmpty())
            return null;
        try {
            return Base64.getMimeDecoder().decode(_s);
        } catch (Exception e) {
            return null;
        }
    }

    /** The real clock, also inside a test sandbox that fakes System.currentTimeMillis for the code it instruments. */
    static long now()
    {
        return java.time.Instant.now().toEpochMilli();
    }

    static String epoch_seconds(long _ms)
    {
        return String.valueOf(_ms / 1000);
    }

    static byte[] png(BufferedImage _image)
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(_image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A QR code of the text as PNG bytes. */
    static byte[] qr_png(String _text)
    {
        try {
            BitMatrix m = new QRCodeWriter().encode(_text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
            return png(image);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A plain coloured square, the support user's picture. */
    static byte[] square_png(int _rgb)
    {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(_rgb));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        return png(image);
    }
}
