/*
 * Stand-in for the app's HTTP server: accounts, tokens, organizations, conversations, messages,
 * media files, devices and the version check, kept in memory and served on 127.0.0.1 with the
 * JDK's HttpServer. Organizations and the minimum version come from /stubserver/organizations.json.
 * The public methods below url() let a run or a test act as the organization's side and read what
 * the app sent.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    private static final String DATA = "/stubserver/organizations.json";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /** Identifiers of ConversationFeedback by code: 0 neutral, 1 unhelpful, 2 helpful. */
    private static final String[] RATES = {"neutral", "unhelpful", "helpful"};
    private static final int[] LOGO_COLORS = {0xFFE8590C, 0xFF1971C2, 0xFF2F9E44, 0xFF9C36B5, 0xFFF08C00, 0xFF0C8599};
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final List<JsonObject> organizations = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<Long, Conv> conversations = new LinkedHashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<Long, Integer> typing = new HashMap<>();
    private final List<String> passwordRequests = new ArrayList<>();
    private final List<String> confirmationRequests = new ArrayList<>();
    private String minimumVersion;
    private String lastAuthorization;
    private String lastToken;
    private long lastTime;
    private long accountIds, conversationIds, messageIds, deviceIds, uploadIds;

    /** An account (a client of the app); what accounts() and addAccount give is a copy. */
    public static final class Account implements Cloneable {
        public long id;
        public String name, email, phone, avatar, avatarFileName, token, provider, uid, createdAt;
        private String password;

        private Account copy() {
            try {
                return (Account) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A conversation; what conversations() and conversation(id) give is a copy. */
    public static final class Conv implements Cloneable {
        public long id, clientId, organizationId, inquiryId;
        public String issue, status, greeting, lat, lng, lastChecked, createdAt;
        /** Stored ConversationFeedback code, null while never rated. */
        public Integer rate;
        private List<Msg> messages = new ArrayList<>();

        private Conv copy() {
            try {
                return (Conv) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A message; never changed after it is made. who is "client" or "user" (the organization). */
    public static final class Msg {
        public long id, conversationId;
        public String who, personId, personName, personAvatar, repliedOn, remoteId, content, contentType, mtype;
    }

    private static final class Media {
        final byte[] data;
        final String type;

        Media(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    private static final class Device {
        String id, registrationId;
        long clientId;
    }

    private static final class Part {
        String fileName, contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        HttpError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    /** Starts a server on 127.0.0.1 at the given port (0: a free one). */
    public static StubServer start(int port) {
        try {
            StubServer stub = new StubServer(port);
            stub.server.start();
            System.out.println("StubServer listening on " + stub.url());
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream(DATA)) {
            if (in == null) {
                throw new IOException("Missing " + DATA + " on the class path");
            }
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            minimumVersion = data.get("minimum_version").getAsString();
            for (JsonElement e : data.getAsJsonArray("organizations")) {
                organizations.add(e.getAsJsonObject());
            }
        }
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        for (JsonObject o : organizations) {
            long id = o.get("id").getAsLong();
            media.put("logos/" + id + ".png", new Media(logo(id), "image/png"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    /** Where it listens, e.g. "http://127.0.0.1:40123" (for the system property api.url). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- The organization's side ----

    /** The organization answers with a text/plain message. */
    public Msg reply(long conversationId, String text) {
        return reply(conversationId, "text/plain", text);
    }

    /** The organization answers with any content (e.g. a media URL, or GeoJSON for application/geojson). */
    public synchronized Msg reply(long conversationId, String contentType, String content) {
        Conv c = conversationOrFail(conversationId);
        return addMessage(c, "user", staff(c), content, contentType, "NORMAL", null);
    }

    /** The organization answers with a file: it is stored, served, and the message's content is its URL. */
    public synchronized Msg replyMedia(long conversationId, String contentType, String fileName, byte[] data) {
        conversationOrFail(conversationId);
        return reply(conversationId, contentType, store(fileName, contentType, data));
    }

    /** The organization closes the conversation (status Closed and a SYSTEM "closed" message). */
    public synchronized void closeConversation(long conversationId) {
        Conv c = conversationOrFail(conversationId);
        close(c, "user", staff(c));
    }

    /** The minimum app version the version check asks for. */
    public synchronized void setMinimumVersion(String version) {
        minimumVersion = version;
    }

    /** Creates an email account as registering would; the copy carries its token. */
    public synchronized Account addAccount(String name, String email, String password) {
        return newAccount(name, email, password).copy();
    }

    // ---- What the app sent ----

    public synchronized List<Account> accounts() {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts) {
            list.add(a.copy());
        }
        return list;
    }

    /** Every conversation, oldest first. */
    public synchronized List<Conv> conversations() {
        List<Conv> list = new ArrayList<>();
        for (Conv c : conversations.values()) {
            list.add(c.copy());
        }
        return list;
    }

    /** The conversation (its lat, lng, rate, status, lastChecked...), null when unknown. */
    public synchronized Conv conversation(long id) {
        Conv c = conversations.get(id);
        return c == null ? null : c.copy();
    }

    /** The messages of a conversation, oldest first. */
    public synchronized List<Msg> messages(long conversationId) {
        return new ArrayList<>(conversationOrFail(conversationId).messages);
    }

    /** How many typing notices the app sent for the conversation. */
    public synchronized int typingCount(long conversationId) {
        return typing.getOrDefault(conversationId, 0);
    }

    /** Registered devices: device id to registration_id. */
    public synchronized Map<String, String> devices() {
        Map<String, String> map = new LinkedHashMap<>();
        for (Device d : devices.values()) {
            map.put(d.id, d.registrationId);
        }
        return map;
    }

    /** Emails of the accepted forgot-password requests, in order. */
    public synchronized List<String> passwordRequests() {
        return new ArrayList<>(passwordRequests);
    }

    /** Emails of the accepted resend-confirmation requests, in order. */
    public synchronized List<String> confirmationRequests() {
        return new ArrayList<>(confirmationRequests);
    }

    /** The last Authorization header received, as sent. */
    public synchronized String lastAuthorization() {
        return lastAuthorization;
    }

    /** The token decoded from the last Authorization header. */
    public synchronized String lastToken() {
        return lastToken;
    }

    /** The bytes of a served file (upload or logo) by its URL, null when unknown. */
    public synchronized byte[] media(String url) {
        Media m = media.get(url.substring(url.indexOf("/media/") + "/media/".length()));
        return m == null ? null : m.data;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                if (r.authorization != null) {
                    lastAuthorization = r.authorization;
                    lastToken = tokenOf(r.authorization);
                }
                reply = route(r);
            }
        } catch (HttpError e) {
            reply = json(e.status, e.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, error(e.toString()));
        }
        System.out.println("StubServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Req r) {
        String[] g;
        if ((g = r.match("GET", "/media/(.+)")) != null) {
            Media m = media.get(g[1]);
            if (m == null) {
                throw new HttpError(404, error("Not found"));
            }
            return new Reply(200, m.type, m.data);
        }
        if (r.match("POST", "/clients") != null) {
            return json(200, register(r));
        }
        if ((g = r.match("PUT", "/clients/([^/]+)")) != null) {
            return json(200, updateAvatar(r, g[1]));
        }
        if (r.match("POST", "/clients/password\\.json") != null) {
            passwordRequests.add(knownEmail(r));
            return json(200, new JsonObject());
        }
        if (r.match("POST", "/clients/confirmation\\.json") != null) {
            confirmationRequests.add(knownEmail(r));
            return json(200, new JsonObject());
        }
        if (r.match("POST", "/api/v1/tokens/client\\.json") != null) {
            Account a = findByEmail(r.text("email"));
            if (a == null || a.password == null || !a.password.equals(r.text("password"))) {
                throw new HttpError(401, error("Invalid email or password."));
            }
            return json(200, loginResponse(a));
        }
        if (r.match("POST", "/api/v1/tokens/client") != null) {
            return json(200, facebookLogin(r));
        }
        if (r.match("GET", "/api/v1/client_versions") != null) {
            return json(200, version(r));
        }
        if (r.match("GET", "/organizations") != null) {
            auth(r);
            JsonArray list = new JsonArray();
            String location = r.param("location");
            for (JsonObject o : organizations) {
                if ("true".equals(r.param("active")) && !o.get("active").getAsBoolean()) {
                    continue;
                }
                if (location != null && !location.equalsIgnoreCase(str(o, "location"))) {
                    continue;
                }
                list.add(organizationJson(o));
            }
            return json(200, list);
        }
        if ((g = r.match("GET", "/organizations/([^/]+)")) != null) {
            auth(r);
            JsonObject o = organization(number(g[1]));
            if (o == null) {
                throw new HttpError(404, error("Not found"));
            }
            return json(200, organizationJson(o));
        }
        if (r.match("POST", "/conversations") != null) {
            return json(200, newConversation(r));
        }
        if (r.match("GET", "/conversations") != null) {
            return json(200, syncConversations(r));
        }
        if ((g = r.match("GET", "/conversations/(\\d+)")) != null) {
            Account a = auth(r);
            return json(200, conversationJson(own(a, g[1]), 0));
        }
        if ((g = r.match("PUT", "/conversations/(\\d+)")) != null) {
            return json(200, updateConversation(r, g[1]));
        }
        if ((g = r.match("POST", "/conversations/(\\d+)/messages")) != null) {
            Account a = auth(r);
            Conv c = own(a, g[1]);
            return json(200, messageJson(clientMessage(c, a, r, null)));
        }
        if ((g = r.match("PUT", "/conversations/(\\d+)/conversation_memberships/Client/([^/]+)")) != null) {
            Account a = auth(r);
            Conv c = own(a, g[1]);
            checkClient(a, g[2]);
            String lastChecked = required(r, "last_checked");
            try {
                dateFormat().parse(lastChecked);
            } catch (ParseException e) {
                throw new HttpError(422, errors("last_checked", "is not a date"));
            }
            c.lastChecked = lastChecked;
            JsonObject o = new JsonObject();
            o.addProperty("conversation_id", c.id);
            o.addProperty("client_id", a.id);
            o.addProperty("last_checked", c.lastChecked);
            return json(200, o);
        }
        if (r.match("POST", "/api/v1/typing") != null) {
            Account a = auth(r);
            Conv c = own(a, r.param("conversation_id"));
            typing.merge(c.id, 1, Integer::sum);
            return json(200, new JsonObject());
        }
        if (r.match("POST", "/devices") != null) {
            return json(200, registerDevice(r));
        }
        if ((g = r.match("DELETE", "/devices/([^/]+)")) != null) {
            Account a = auth(r);
            Device d = devices.get(g[1]);
            if (d == null || d.clientId != a.id) {
                throw new HttpError(404, error("Not found"));
            }
            devices.remove(d.id);
            return json(200, new JsonObject());
        }
        throw new HttpError(404, error("No route for " + r.method + " " + r.path));
    }

    // ---- Accounts ----

    private JsonObject register(Req r) {
        String name = required(r, "name");
        String email = required(r, "email");
        String password = required(r, "password");
        if (findByEmail(email) != null) {
            throw new HttpError(422, errors("email", "has already been taken"));
        }
        Account a = newAccount(name, email, password);
        a.phone = r.text("phone");
        Part avatar = r.file("avatar");
        if (avatar != null) {
            setAvatar(a, avatar);
        }
        return personJson(a);
    }

    private JsonObject updateAvatar(Req r, String clientId) {
        Account a = auth(r);
        checkClient(a, clientId);
        Part avatar = r.file("avatar");
        if (avatar == null) {
            throw new HttpError(422, errors("avatar", "can't be blank"));
        }
        setAvatar(a, avatar);
        return personJson(a);
    }

    private JsonObject facebookLogin(Req r) {
        String provider = r.text("identity[provider]");
        String uid = r.text("identity[uid]");
        if (isBlank(uid) || isBlank(r.text("identity[token]"))) {
            throw new HttpError(401, error("Invalid identity."));
        }
        String p = provider == null ? "facebook" : provider;
        for (Account a : accounts) {
            if (p.equals(a.provider) && uid.equals(a.uid)) {
                return loginResponse(a);
            }
        }
        Account a = newAccount(r.text("identity[extra_data][name]"), r.text("identity[extra_data][email]"), null);
        a.provider = p;
        a.uid = uid;
        return loginResponse(a);
    }

    private String knownEmail(Req r) {
        String email = r.text("client[email]");
        if (findByEmail(email) == null) {
            throw new HttpError(404, errors("email", "not found"));
        }
        return email;
    }

    private Account newAccount(String name, String email, String password) {
        Account a = new Account();
        a.id = ++accountIds;
        a.name = name;
        a.email = email;
        a.password = password;
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.createdAt = now();
        accounts.add(a);
        return a;
    }

    private void setAvatar(Account a, Part avatar) {
        a.avatar = store(avatar.fileName, avatar.contentType, avatar.data);
        a.avatarFileName = a.avatar.substring(a.avatar.lastIndexOf('/') + 1);
    }

    private Account findByEmail(String email) {
        for (Account a : accounts) {
            if (email != null && email.equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    private Account auth(Req r) {
        String token = tokenOf(r.authorization);
        for (Account a : accounts) {
            if (a.token.equals(token)) {
                return a;
            }
        }
        throw new HttpError(401, error("Unauthorized"));
    }

    /** "Basic base64(token:X)" to token. */
    private static String tokenOf(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            int colon = pair.lastIndexOf(':');
            return colon < 0 ? pair : pair.substring(0, colon);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void checkClient(Account a, String clientId) {
        if (clientId != null && !clientId.isEmpty() && !clientId.equals(String.valueOf(a.id))) {
            throw new HttpError(403, error("Forbidden"));
        }
    }

    private JsonObject loginResponse(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("token", a.token);
        o.add("person", personJson(a));
        return o;
    }

    private static JsonObject personJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(a.id));
        o.addProperty("name", a.name);
        o.addProperty("email", a.email);
        o.addProperty("phone", a.phone);
        o.addProperty("avatar", a.avatar);
        o.addProperty("avatar_file_name", a.avatarFileName);
        o.addProperty("created_at", a.createdAt);
        return o;
    }

    // ---- Organizations ----

    private JsonObject organization(long id) {
        for (JsonObject o : organizations) {
            if (o.get("id").getAsLong() == id) {
                return o;
            }
        }
        return null;
    }

    private JsonObject organizationJson(JsonObject o) {
        JsonObject copy = o.deepCopy();
        copy.addProperty("logo", url() + "/media/logos/" + o.get("id").getAsLong() + ".png");
        return copy;
    }

    /** The organization's staff as a message's person: id, name and logo of the organization. */
    private String[] staff(Conv c) {
        JsonObject o = organization(c.organizationId);
        return new String[]{String.valueOf(c.organizationId), str(o, "name"), url() + "/media/logos/" + c.organizationId + ".png"};
    }

    /** A 96x96 PNG: a coloured disc on a transparent ground, drawn pixel by pixel. */
    private static byte[] logo(long id) {
        int size = 96;
        int color = LOGO_COLORS[(int) (id % LOGO_COLORS.length)];
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double d = Math.hypot(x - size / 2.0 + 0.5, y - size / 2.0 + 0.5);
                image.setRGB(x, y, d < 20 ? 0xFFFFFFFF : d < size / 2.0 ? color : 0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- Conversations and messages ----

    private JsonObject newConversation(Req r) {
        Account a = auth(r);
        JsonObject org = organization(number(r.text("organization_id")));
        if (org == null || !org.get("active").getAsBoolean()) {
            throw new HttpError(422, errors("organization", "is not available"));
        }
        long inquiryId = r.text("inquiry_id") == null ? 0 : number(r.text("inquiry_id"));
        JsonObject inquiry = null;
        if (inquiryId != 0) {
            for (JsonElement e : org.has("inquiries") ? org.getAsJsonArray("inquiries") : new JsonArray()) {
                if (e.getAsJsonObject().get("id").getAsLong() == inquiryId) {
                    inquiry = e.getAsJsonObject();
                }
            }
            if (inquiry == null) {
                throw new HttpError(422, errors("inquiry", "is not valid"));
            }
        }
        Conv c = new Conv();
        c.id = ++conversationIds;
        c.clientId = a.id;
        c.organizationId = org.get("id").getAsLong();
        c.inquiryId = inquiryId;
        c.issue = r.text("issue");
        c.status = "Open";
        c.lat = r.text("lat");
        c.lng = r.text("lng");
        c.greeting = inquiry != null && str(inquiry, "greeting") != null ? str(inquiry, "greeting") : str(org, "default_greeting");
        c.createdAt = now();
        conversations.put(c.id, c);
        if (r.text("message[content]") != null || r.text("message[content_type]") != null || r.file("message[media]") != null) {
            clientMessage(c, a, r, "message");
        }
        return conversationJson(c, 0);
    }

    /** A message of the client from the fields content, content_type, mtype, remote_id, media (under prefix[...] when given). */
    private Msg clientMessage(Conv c, Account a, Req r, String prefix) {
        String contentType = r.text(key(prefix, "content_type"));
        String content = r.text(key(prefix, "content"));
        Part file = r.file(key(prefix, "media"));
        if (file != null) {
            if (contentType == null) {
                contentType = file.contentType;
            }
            content = store(file.fileName, file.contentType != null ? file.contentType : contentType, file.data);
        }
        if (content == null) {
            throw new HttpError(422, errors("content", "can't be blank"));
        }
        String[] person = {String.valueOf(a.id), a.name, a.avatar};
        if ("Closed".equals(c.status)) {
            c.status = "Open";
            addMessage(c, "client", person, "opened", "text/plain", "SYSTEM", null);
        }
        String mtype = r.text(key(prefix, "mtype"));
        return addMessage(c, "client", person, content, contentType == null ? "text/plain" : contentType,
                mtype == null ? "NORMAL" : mtype, r.text(key(prefix, "remote_id")));
    }

    private static String key(String prefix, String name) {
        return prefix == null ? name : prefix + "[" + name + "]";
    }

    private Msg addMessage(Conv c, String who, String[] person, String content, String contentType, String mtype, String remoteId) {
        Msg m = new Msg();
        m.id = ++messageIds;
        m.conversationId = c.id;
        m.who = who;
        m.personId = person[0];
        m.personName = person[1];
        m.personAvatar = person[2];
        m.repliedOn = now();
        m.remoteId = remoteId != null ? remoteId : "s" + m.id;
        m.content = content;
        m.contentType = contentType;
        m.mtype = mtype;
        c.messages.add(m);
        return m;
    }

    private void close(Conv c, String who, String[] person) {
        if (!"Closed".equals(c.status)) {
            c.status = "Closed";
            addMessage(c, who, person, "closed", "text/plain", "SYSTEM", null);
        }
    }

    private JsonArray syncConversations(Req r) {
        Account a = auth(r);
        checkClient(a, r.param("client_id"));
        long since = r.param("sync_message_id") == null ? 0 : number(r.param("sync_message_id"));
        JsonArray list = new JsonArray();
        for (Conv c : conversations.values()) {
            if (c.clientId != a.id || ("true".equals(r.param("filter_empty_conversations")) && c.messages.isEmpty())) {
                continue;
            }
            list.add(conversationJson(c, since));
        }
        return list;
    }

    private JsonObject updateConversation(Req r, String id) {
        Account a = auth(r);
        Conv c = own(a, id);
        String status = r.text("status");
        String rate = r.text("rate_value");
        if (status == null && rate == null) {
            throw new HttpError(422, errors("status", "can't be blank"));
        }
        if (rate != null) {
            long value = number(rate);
            if (value < 0 || value >= RATES.length) {
                throw new HttpError(422, errors("rate_value", "is not included in the list"));
            }
            c.rate = (int) value;
        }
        if (status != null) {
            if (!"Closed".equals(status)) {
                throw new HttpError(422, errors("status", "is not included in the list"));
            }
            close(c, "client", new String[]{String.valueOf(a.id), a.name, a.avatar});
        }
        return conversationJson(c, 0);
    }

    /**
     * The conversation with new_messages = its messages with an id above since, and
     * unread_messages = how many of those came from the organization after the client's last check.
     */
    private JsonObject conversationJson(Conv c, long since) {
        JsonArray fresh = new JsonArray();
        int unread = 0;
        for (Msg m : c.messages) {
            if (m.id > since) {
                fresh.add(messageJson(m));
                if (!"client".equals(m.who) && (c.lastChecked == null || m.repliedOn.compareTo(c.lastChecked) > 0)) {
                    unread++;
                }
            }
        }
        Account client = null;
        for (Account a : accounts) {
            if (a.id == c.clientId) {
                client = a;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("status", c.status);
        o.addProperty("replied_on", c.messages.isEmpty() ? c.createdAt : c.messages.get(c.messages.size() - 1).repliedOn);
        o.addProperty("unread_messages", unread);
        o.addProperty("organization_id", c.organizationId);
        o.addProperty("inquiryId", c.inquiryId);
        o.addProperty("greeting", c.greeting);
        o.addProperty("issue", c.issue);
        o.addProperty("rate", RATES[c.rate == null ? 0 : c.rate]);
        o.add("client", personJson(client));
        o.add("new_messages", fresh);
        return o;
    }

    private static JsonObject messageJson(Msg m) {
        JsonObject person = new JsonObject();
        person.addProperty("id", m.personId);
        person.addProperty("name", m.personName);
        person.addProperty("avatar", m.personAvatar);
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("conversation_id", m.conversationId);
        o.addProperty("who", m.who);
        o.add("person", person);
        o.addProperty("replied_on", m.repliedOn);
        o.addProperty("remote_id", m.remoteId);
        o.addProperty("content", m.content);
        o.addProperty("content_type", m.contentType);
        o.addProperty("mtype", m.mtype);
        return o;
    }

    /** The caller's conversation by id, else 404. */
    private Conv own(Account a, String id) {
        Conv c = id == null ? null : conversations.get(number(id));
        if (c == null || c.clientId != a.id) {
            throw new HttpError(404, error("Not found"));
        }
        return c;
    }

    private Conv conversationOrFail(long id) {
        Conv c = conversations.get(id);
        if (c == null) {
            throw new IllegalArgumentException("No conversation " + id);
        }
        return c;
    }

    // ---- Media, devices, version ----

    /** Keeps the file and gives its URL: /media/N/name, the name's extension kept. */
    private String store(String fileName, String contentType, byte[] data) {
        String name = fileName == null ? "" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty()) {
            name = "file";
        }
        String type = contentType != null ? contentType : URLConnection.guessContentTypeFromName(name);
        String path = ++uploadIds + "/" + name;
        media.put(path, new Media(data, type != null ? type : "application/octet-stream"));
        return url() + "/media/" + path;
    }

    private JsonObject registerDevice(Req r) {
        Account a = auth(r);
        String registrationId = required(r, "registration_id");
        Device d = null;
        for (Device each : devices.values()) {
            if (each.registrationId.equals(registrationId)) {
                d = each;
            }
        }
        if (d == null) {
            d = new Device();
            d.id = String.valueOf(++deviceIds);
            d.registrationId = registrationId;
            devices.put(d.id, d);
        }
        d.clientId = a.id;
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        return o;
    }

    private JsonObject version(Req r) {
        String current = r.param("current_version");
        if (current == null) {
            throw new HttpError(422, errors("current_version", "can't be blank"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("must_update", compareVersions(current, minimumVersion) < 0);
        return o;
    }

    /** Compares dotted numbers, e.g. 1.2.1 < 1.10.0; a missing or odd part counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(i < x.length ? digits(x[i]) : 0, i < y.length ? digits(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static long digits(String s) {
        String d = s.replaceAll("\\D.*", "");
        return d.isEmpty() ? 0 : Long.parseLong(d);
    }

    // ---- Small helpers ----

    /** Now in the shared date format; each call is at least 1 ms after the last, so text order is call order. */
    private String now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return dateFormat().format(new Date(lastTime));
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            throw new HttpError(422, error("Not a number: " + s));
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String required(Req r, String name) {
        String value = r.text(name);
        if (isBlank(value)) {
            throw new HttpError(422, errors(name, "can't be blank"));
        }
        return value;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    /** Rails-style field errors, e.g. {"email":["has already been taken"]}. */
    private static JsonObject errors(String field, String message) {
        JsonArray list = new JsonArray();
        list.add(message);
        JsonObject o = new JsonObject();
        o.add(field, list);
        return o;
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One request: query parameters, and the body's fields whatever its encoding (form,
     * multipart, or JSON flattened Rails-style: {"client":{"email":..}} gives "client[email]").
     */
    private static final class Req {
        final String method, path, authorization, contentType;
        final Map<String, String> query;
        final byte[] body;
        private Map<String, Part> fields;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            query = decodeForm(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        /** The path's groups (0: the whole path) when method and path match, else null. */
        String[] match(String method, String regex) {
            Matcher m = Pattern.compile(regex).matcher(path);
            if (!this.method.equals(method) || !m.matches()) {
                return null;
            }
            String[] groups = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++) {
                groups[i] = decode(m.group(i));
            }
            return groups;
        }

        String param(String name) {
            return query.get(name);
        }

        String text(String name) {
            Part p = fields().get(name);
            return p == null ? null : p.text();
        }

        Part file(String name) {
            Part p = fields().get(name);
            return p != null && p.fileName != null ? p : null;
        }

        private Map<String, Part> fields() {
            if (fields == null) {
                fields = new LinkedHashMap<>();
                String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
                if (type.startsWith("multipart/")) {
                    parseMultipart();
                } else if (type.contains("json")) {
                    try {
                        flatten(null, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
                    } catch (JsonParseException e) {
                        throw new HttpError(400, error("Bad JSON: " + e.getMessage()));
                    }
                } else {
                    for (Map.Entry<String, String> e : decodeForm(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                        put(e.getKey(), e.getValue());
                    }
                }
            }
            return fields;
        }

        private void put(String name, String value) {
            Part p = new Part();
            p.data = value.getBytes(StandardCharsets.UTF_8);
            fields.put(name, p);
        }

        private void flatten(String name, JsonElement e) {
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                    flatten(name == null ? m.getKey() : name + "[" + m.getKey() + "]", m.getValue());
                }
            } else if (e.isJsonPrimitive() && name != null) {
                put(name, e.getAsString());
            }
        }

        /** Binary-safe multipart/form-data: parts between "--boundary" lines, headers, blank line, bytes. */
        private void parseMultipart() {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!bm.find()) {
                throw new HttpError(400, error("Multipart without boundary"));
            }
            byte[] delimiter = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            // The first boundary line has no CRLF before it; each part ends where "CRLF--boundary" starts.
            int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
            if (pos < 0) {
                throw new HttpError(400, error("Bad multipart body"));
            }
            int start = pos + delimiter.length - 2;
            while (start + 1 < body.length && !(body[start] == '-' && body[start + 1] == '-')) {
                start += 2;
                int next = indexOf(body, delimiter, start);
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headerEnd < 0 || headerEnd > next) {
                    throw new HttpError(400, error("Bad multipart body"));
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(headers);
                Matcher fileName = Pattern.compile("(?i)\\bfilename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?im)^Content-Type:\\s*(.+?)\\s*$").matcher(headers);
                if (name.find()) {
                    Part p = new Part();
                    p.fileName = fileName.find() ? fileName.group(1) : null;
                    p.contentType = p.fileName != null && type.find() ? type.group(1) : null;
                    p.data = Arrays.copyOfRange(body, headerEnd + 4, next);
                    fields.put(name.group(1), p);
                }
                start = next + delimiter.length;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static Map<String, String> decodeForm(String s) {
            Map<String, String> map = new LinkedHashMap<>();
            if (s != null && !s.isEmpty()) {
                for (String pair : s.split("&")) {
                    int eq = pair.indexOf('=');
                    map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            return map;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }
}
