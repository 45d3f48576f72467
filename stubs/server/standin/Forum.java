/*
 * Stand-in for the app's backend: the forum server's REST API (web_server_url + "/api"), its state in
 * memory and the seed. Every answer is computed from the state below. Uploaded files are served
 * back under /files, topic pages under /post, the privacy page at /privacy.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Forum {

    public static final String ADMIN_ID = "a0000000000000000000000000000001";
    public static final String ADMIN_PHONE = "13800000001";
    public static final String ADMIN_PASSWORD = "admin123";
    public static final String USER_ID = "b0000000000000000000000000000002";
    public static final String USER_PHONE = "13800000002";
    public static final String USER_PASSWORD = "user1234";
    public static final String BOB_ID = "c0000000000000000000000000000003";
    public static final String BOB_PHONE = "13800000003";
    public static final String BOB_PASSWORD = "bob12345";
    /** Six characters: the invitation screen checks a code once its sixth character is typed. */
    public static final String INVITATION_CODE = "WELC0M";
    public static final String BUCKET = "bucket";
    public static final String OSS_AREA = "test";
    public static final String BUCKET_HOST = "bucket.oss-test.aliyuncs.com";
    /** oss_dir_name for reason=message: the same for everyone, since a reader fetches <its dir>/<sender's key>. */
    public static final String MESSAGE_DIR = "messages";

    static final List<String> REACTIONS = Arrays.asList("thumbsup", "thumbsdown", "joy", "scream", "thinking_face");
    static final List<String> REPORT_REASONS = Arrays.asList("porno", "ad", "fraud", "other");
    static final int INVITATION_QUOTA = 3;
    private static final Pattern MENTION = Pattern.compile("@\\[([A-Za-z0-9]{32}):");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_\\-\\u4e00-\\u9fa5]+");
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");

    // ---- state ----

    /** What lists are paged by: an id and a time. */
    public static class Item {
        public String id;
        public long ms;
    }

    public static final class User {
        public String id, username, password, phone, avatar, pushId, wechat, weibo;
        public String bio = "";
        public boolean admin;
        /** Epoch seconds; banned while in the future. */
        public long bannedUntil;

        boolean banned() {
            return bannedUntil * 1000 > System.currentTimeMillis();
        }
    }

    public static final class Board {
        public String id, name, image;
    }

    public static final class Topic extends Item {
        public String boardId, userId, title, body, attachmentUrl, attachmentType;
        public int views, floors;
        public boolean closed, deleted;
        /** user id -> that user's reactions */
        public final Map<String, Set<String>> reactions = new LinkedHashMap<>();
    }

    public static final class Reply extends Item {
        public String topicId, userId, parentId, body, floorNo;
        public boolean deleted;
    }

    public static final class Notification extends Item {
        public String userId, reason, notifiableId, notifiableType;
        public boolean read;
        public final List<String> notifiers = new ArrayList<>();
        public JsonObject content = new JsonObject();
    }

    public static final class Conversation {
        public String a, b;
        public final List<Message> messages = new ArrayList<>();
        /** user id -> read up to (ms) */
        public final Map<String, Long> readMs = new HashMap<>();

        String partner(String me) {
            return me.equals(a) ? b : a;
        }
    }

    public static final class Message extends Item {
        public String uniqueId, senderId, mediaType, text, key, width, height, duration;
    }

    public static final class Invitation extends Item {
        public String code, ownerId, inviteeId;
        public long usedMs;
    }

    public static final class Banner {
        public String position, title, subtitle, image, type, url, targetId;
    }

    public static final class Report {
        public String userId, type, targetId, reason, textReason;
    }

    public static final class Blob {
        public final String type;
        public final byte[] data;

        public Blob(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    /** access token -> user id */
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, Board> boards = new LinkedHashMap<>();
    public final Map<String, Topic> topics = new LinkedHashMap<>();
    public final Map<String, Reply> replies = new LinkedHashMap<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Conversation> conversations = new ArrayList<>();
    public final List<Invitation> invitations = new ArrayList<>();
    public final List<Banner> banners = new ArrayList<>();
    /** board ids shown as special topics */
    public final List<String> specialTopics = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    /** user id -> topic id -> when favourited */
    public final Map<String, LinkedHashMap<String, Long>> favorites = new HashMap<>();
    /** phone + "|" + reason -> code not yet verified */
    public final Map<String, String> codes = new HashMap<>();
    /** phone -> last code sent */
    public final Map<String, String> lastCodes = new HashMap<>();
    /** phone + "|" + reason verified and not yet used */
    public final Set<String> verified = new HashSet<>();
    /** path ("/files/...") -> bytes served by the API server */
    public final Map<String, Blob> files = new HashMap<>();
    /** OSS objects: host + path -> bytes */
    public final Map<String, Blob> objects = new HashMap<>();
    /** STS security tokens handed out -> when they expire (ms); OSS refuses unknown or expired ones. */
    public final Map<String, Long> stsTokens = new HashMap<>();
    public boolean invitationEnabled;

    volatile Faye faye;
    private long seq;
    private long lastMs;
    private final SecureRandom random = new SecureRandom();

    private static Forum instance;

    static synchronized Forum get() {
        if (instance == null) {
            instance = new Forum();
            instance.reset();
        }
        return instance;
    }

    synchronized void reset() {
        users.clear();
        tokens.clear();
        boards.clear();
        topics.clear();
        replies.clear();
        notifications.clear();
        conversations.clear();
        invitations.clear();
        banners.clear();
        specialTopics.clear();
        reports.clear();
        favorites.clear();
        codes.clear();
        lastCodes.clear();
        verified.clear();
        files.clear();
        objects.clear();
        stsTokens.clear();
        invitationEnabled = false;
        seq = 0;
        seed();
    }

    private void seed() {
        long hour = 3600 * 1000L;
        long t0 = System.currentTimeMillis() - 48 * hour;
        User admin = seedUser(ADMIN_ID, "admin", ADMIN_PHONE, ADMIN_PASSWORD, 0xC62828);
        admin.admin = true;
        admin.bio = "Forum administrator";
        User alice = seedUser(USER_ID, "alice", USER_PHONE, USER_PASSWORD, 0x1565C0);
        alice.bio = "Hello, I am alice";
        User bob = seedUser(BOB_ID, "bob", BOB_PHONE, BOB_PASSWORD, 0x2E7D32);

        Board general = seedBoard("General", 0xEF6C00);
        Board tech = seedBoard("Tech", 0x6A1B9A);
        Board life = seedBoard("Life", 0x00838F);

        Topic welcome = createTopic(alice, general, "Welcome to the forum",
                "<p>Hello everyone! Say hi below.</p>", null, null, t0 + hour);
        Topic rules = createTopic(admin, tech, "Board rules",
                "<p>Be kind and stay on topic.</p>", null, null, t0 + 2 * hour);
        createTopic(bob, life, "Weekend plans", "<p>Anyone going hiking this weekend? <a href=\"http://@["
                + USER_ID + ":alice]\">@alice</a></p>", null, null, t0 + 3 * hour);
        String cover = "https://" + BUCKET_HOST + "/seed/images/cover.png.jpg";
        objects.put(BUCKET_HOST + "/seed/images/cover.png.jpg", new Blob("image/png", Backend.png(320, 160, 0xF9A825)));
        createTopic(alice, general, "A picture", "<p>A sunny colour.</p><figure><img src=\"" + cover
                + "\" width=\"320\" height=\"160\"></figure>", cover, "image", t0 + 4 * hour);

        Reply first = createReply(admin, welcome, null, "Welcome aboard!", t0 + 5 * hour);
        createReply(bob, welcome, null, "Hi all", t0 + 6 * hour);
        createReply(alice, welcome, first, "Thanks @[" + ADMIN_ID + ":admin]", t0 + 7 * hour);
        createReply(alice, rules, null, "Got it.", t0 + 8 * hour);
        react(admin, welcome, "thumbsup", t0 + 9 * hour);
        favorite(alice, rules, t0 + 10 * hour);

        seedBanner("Welcome", "Start here", 0x283593, "Topic", null, welcome.id);
        seedBanner("Tech board", "Talk tech", 0x4E342E, "Board", null, tech.id);
        seedBanner("The rules", "Read them on the web", 0x00695C, "WebPage", Backend.BASE_URL + "/post/" + rules.id, null);
        specialTopics.add(life.id);

        Invitation inv = new Invitation();
        inv.id = nextId();
        inv.code = INVITATION_CODE;
        inv.ownerId = ADMIN_ID;
        inv.ms = t0;
        invitations.add(inv);

        Message hello = new Message();
        hello.mediaType = "text";
        hello.text = "Hi alice, welcome!";
        addMessage(admin, alice, hello, t0 + 11 * hour);
    }

    private User seedUser(String id, String name, String phone, String password, int colour) {
        User u = new User();
        u.id = id;
        u.username = name;
        u.phone = phone;
        u.password = password;
        u.pushId = "push-" + id;
        files.put("/files/avatars/" + id + ".png", new Blob("image/png", Backend.png(64, 64, colour)));
        u.avatar = Backend.BASE_URL + "/files/avatars/" + id + ".png";
        users.put(id, u);
        return u;
    }

    private Board seedBoard(String name, int colour) {
        Board b = new Board();
        b.id = nextId();
        b.name = name;
        files.put("/files/boards/" + b.id + ".png", new Blob("image/png", Backend.png(96, 96, colour)));
        b.image = Backend.BASE_URL + "/files/boards/" + b.id + ".png";
        boards.put(b.id, b);
        return b;
    }

    private void seedBanner(String title, String subtitle, int colour, String type, String url, String targetId) {
        Banner b = new Banner();
        b.position = "home";
        b.title = title;
        b.subtitle = subtitle;
        String path = "/files/banners/" + (banners.size() + 1) + ".png";
        files.put(path, new Blob("image/png", Backend.png(320, 160, colour)));
        b.image = Backend.BASE_URL + path;
        b.type = type;
        b.url = url;
        b.targetId = targetId;
        banners.add(b);
    }

    /** A solid image served under /files/<kind>/<name>.png, its colour taken from the name. */
    synchronized String generatedImage(String kind, String name) {
        String path = "/files/" + kind + "/" + name + ".png";
        if (!files.containsKey(path)) {
            files.put(path, new Blob("image/png", Backend.png(64, 64, name.hashCode() & 0x7F7F7F)));
        }
        return Backend.BASE_URL + path;
    }

    private String nextId() {
        return String.valueOf(++seq);
    }

    /** Strictly increasing, so every ts is distinct. */
    private long now() {
        long t = System.currentTimeMillis();
        if (t <= lastMs) {
            t = lastMs + 1;
        }
        lastMs = t;
        return t;
    }

    /** Epoch seconds, canonical (no trailing zeros), as the client compares them. */
    static String ts(long ms) {
        return BigDecimal.valueOf(ms, 3).stripTrailingZeros().toPlainString();
    }

    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (phone != null && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private User userByUid(String kind, String uid) {
        for (User u : users.values()) {
            if (uid.equals("wechat".equals(kind) ? u.wechat : u.weibo)) {
                return u;
            }
        }
        return null;
    }

    private User userByName(String name) {
        for (User u : users.values()) {
            if (u.username.equals(name)) {
                return u;
            }
        }
        return null;
    }

    String issueToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return token;
    }

    /** The Faye channels a token may subscribe to (what /v1/subscriptions returns). */
    synchronized List<String> channelsFor(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? Collections.<String>emptyList() : Collections.singletonList(channel(id));
    }

    private static String channel(String userId) {
        return "/users/" + userId;
    }

    // ---- actions (used by the seed and the routes) ----

    private Topic createTopic(User u, Board b, String title, String body, String url, String type, long ms) {
        Topic t = new Topic();
        t.id = nextId();
        t.ms = ms;
        t.boardId = b.id;
        t.userId = u.id;
        t.title = title;
        t.body = body == null ? "" : body;
        t.attachmentUrl = url;
        t.attachmentType = type;
        topics.put(t.id, t);
        for (String id : mentions(t.body)) {
            JsonObject content = o("topic", o("title", t.title));
            notify(id, u, "mentioned_in_topic", "Topic", t.id, content, ms);
        }
        return t;
    }

    private Reply createReply(User u, Topic t, Reply parent, String body, long ms) {
        Reply r = new Reply();
        r.id = nextId();
        r.ms = ms;
        r.topicId = t.id;
        r.userId = u.id;
        r.body = body;
        if (parent == null) {
            r.floorNo = String.valueOf(++t.floors);
        } else {
            r.parentId = parent.id;
            r.floorNo = parent.floorNo;
        }
        replies.put(r.id, r);
        Set<String> told = new HashSet<>();
        JsonObject content = o("reply", o("body", body), "topic", o("title", t.title));
        if (parent == null) {
            notify(t.userId, u, "topic_replied", "Reply", r.id, content, ms);
            told.add(t.userId);
        } else {
            notify(parent.userId, u, "reply_replied", "Reply", r.id, content, ms);
            told.add(parent.userId);
        }
        for (String id : mentions(body)) {
            if (!told.contains(id)) {
                notify(id, u, "mentioned_in_reply", "Reply", r.id, content, ms);
            }
        }
        return r;
    }

    private void react(User u, Topic t, String type, long ms) {
        Set<String> mine = t.reactions.get(u.id);
        if (mine == null) {
            mine = new LinkedHashSet<>();
            t.reactions.put(u.id, mine);
        }
        mine.add(type);
        if (t.userId.equals(u.id)) {
            return;
        }
        // one unread notification a topic, listing every reactor, newest first
        Notification n = null;
        for (Notification x : notifications) {
            if (!x.read && x.userId.equals(t.userId) && "topic_reacted".equals(x.reason) && x.notifiableId.equals(t.id)) {
                n = x;
            }
        }
        if (n == null) {
            n = notify(t.userId, u, "topic_reacted", "Topic", t.id, o("topic", o("title", t.title)), ms);
        } else {
            n.notifiers.remove(u.id);
            n.notifiers.add(0, u.id);
            n.ms = ms;
        }
        n.content.add("reactions_count", reactionsCount(t));
        n.content.addProperty("notifiers_count", n.notifiers.size());
    }

    private void favorite(User u, Topic t, long ms) {
        LinkedHashMap<String, Long> mine = favorites.get(u.id);
        if (mine == null) {
            mine = new LinkedHashMap<>();
            favorites.put(u.id, mine);
        }
        mine.put(t.id, ms);
        notify(t.userId, u, "topic_favorited", "Topic", t.id, o("topic", o("title", t.title)), ms);
    }

    /** Stores the message; returns whether it opened the conversation. */
    private boolean addMessage(User from, User to, Message m, long ms) {
        m.id = nextId();
        m.ms = ms;
        m.senderId = from.id;
        Conversation c = conversation(from.id, to.id);
        boolean fresh = c == null;
        if (fresh) {
            c = new Conversation();
            c.a = from.id;
            c.b = to.id;
            conversations.add(c);
        }
        c.messages.add(m);
        c.readMs.put(from.id, ms);
        return fresh;
    }

    private Notification notify(String to, User actor, String reason, String type, String id, JsonObject content, long ms) {
        if (to == null || to.equals(actor.id) || !users.containsKey(to)) {
            return null;
        }
        Notification n = new Notification();
        n.id = nextId();
        n.ms = ms;
        n.userId = to;
        n.reason = reason;
        n.notifiableType = type;
        n.notifiableId = id;
        n.notifiers.add(actor.id);
        n.content = content.deepCopy();
        n.content.addProperty("notifiers_count", 1);
        notifications.add(n);
        return n;
    }

    private Set<String> mentions(String body) {
        Set<String> ids = new LinkedHashSet<>();
        if (body != null) {
            Matcher m = MENTION.matcher(body);
            while (m.find()) {
                if (users.containsKey(m.group(1))) {
                    ids.add(m.group(1));
                }
            }
        }
        return ids;
    }

    private Conversation conversation(String x, String y) {
        for (Conversation c : conversations) {
            if ((c.a.equals(x) && c.b.equals(y)) || (c.a.equals(y) && c.b.equals(x))) {
                return c;
            }
        }
        return null;
    }

    // ---- HTTP ----

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        HttpError(int status, String code) {
            super(code, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    private static HttpError err(int status, String code) {
        return new HttpError(status, code);
    }

    static final class Req {
        final String method;
        final String[] path;
        final String token;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Backend.Part> files = new HashMap<>();
        final List<String> args = new ArrayList<>();
        User user;
        boolean more;

        Req(HttpExchange ex, String path) throws IOException {
            method = ex.getRequestMethod();
            this.path = path.split("/");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            Backend.parseQuery(ex.getRequestURI().getRawQuery(), params);
            byte[] body = Backend.readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && body.length > 0) {
                String t = type.toLowerCase(Locale.ROOT);
                if (t.startsWith("application/x-www-form-urlencoded")) {
                    Backend.parseQuery(new String(body, StandardCharsets.UTF_8), params);
                } else if (t.startsWith("multipart/form-data")) {
                    Backend.parseMultipart(body, type, params, files);
                }
            }
        }

        /** Matches method and path; '*' segments are captured into args. */
        boolean is(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!method.equals(m) || p.length != path.length) {
                return false;
            }
            args.clear();
            for (int i = 0; i < p.length; i++) {
                if ("*".equals(p[i])) {
                    args.add(path[i]);
                } else if (!p[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        /** A param, or null when missing or empty. */
        String p(String k) {
            String v = params.get(k);
            return v == null || v.trim().isEmpty() ? null : v;
        }

        String req(String k) {
            String v = p(k);
            if (v == null) {
                throw err(422, "invalid_param");
            }
            return v;
        }

        int num(String k, int def) {
            String v = p(k);
            if (v == null) {
                return def;
            }
            try {
                return Math.max(1, Math.min(100, Integer.parseInt(v.trim())));
            } catch (NumberFormatException e) {
                throw err(422, "invalid_param");
            }
        }

        BigDecimal decimal(String k) {
            String v = p(k);
            try {
                return v == null ? null : new BigDecimal(v.trim());
            } catch (NumberFormatException e) {
                throw err(422, "invalid_param");
            }
        }
    }

    void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().trim();
        try {
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
                Blob b;
                synchronized (this) {
                    b = files.get(path);
                }
                if (b == null) {
                    throw err(404, "not_found");
                }
                Backend.send(ex, 200, b.type, b.data);
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/post/")) {
                String html;
                synchronized (this) {
                    Topic t = topic(path.substring("/post/".length()));
                    html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(t.title)
                            + "</title></head><body><h1>" + escape(t.title) + "</h1>" + t.body + "</body></html>";
                }
                Backend.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && path.equals("/privacy")) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Privacy policy</title></head>"
                        + "<body><h1>Privacy policy</h1><p>We keep your phone number, profile and posts to run the"
                        + " forum, and share them with no one.</p></body></html>";
                Backend.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!path.startsWith("/api/")) {
                throw err(404, "not_found");
            }
            Req r = new Req(ex, path.substring(4));
            JsonObject answer;
            synchronized (this) {
                String id = r.token == null ? null : tokens.get(r.token);
                r.user = id == null ? null : users.get(id);
                answer = route(r);
            }
            json(ex, 200, answer);
        } catch (HttpError e) {
            json(ex, e.status, o("error", o("code", e.code)));
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, o("error", o("code", "internal_error")));
        }
    }

    private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        Backend.send(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject ok() {
        return new JsonObject();
    }

    private JsonObject route(Req r) {
        // sessions, registration, verification, settings
        if (r.is("POST", "/v1/login")) {
            return loginMobile(r);
        }
        if (r.is("POST", "/v1/login/*")) {
            return loginThirdParty(r, kind(r.arg(0)));
        }
        if (r.is("POST", "/v1/register")) {
            return register(r, "mobile");
        }
        if (r.is("POST", "/v1/register/*")) {
            return register(r, kind(r.arg(0)));
        }
        if (r.is("DELETE", "/v1/logout")) {
            me(r);
            tokens.remove(r.token);
            return ok();
        }
        if (r.is("POST", "/v1/verification_codes")) {
            return sendCode(r);
        }
        if (r.is("POST", "/v1/verification_codes/verify")) {
            String key = r.req("phone_number") + "|" + r.req("reason");
            String code = codes.get(key);
            if (code == null || !code.equals(r.p("code"))) {
                throw err(422, "not_yet_verified_code");
            }
            codes.remove(key);
            verified.add(key);
            return ok();
        }
        if (r.is("PATCH", "/v1/user/reset_password")) {
            String phone = r.req("phone_number");
            String password = r.req("new_password");
            User u = userByPhone(phone);
            if (u == null) {
                throw err(422, "wrong_phone_number");
            }
            useVerification(phone, "reset_password");
            u.password = password;
            return ok();
        }
        if (r.is("POST", "/v1/validates/username")) {
            String code = usernameProblem(r.params.get("username"), r.user);
            return o("validate", code == null, "code", code);
        }
        if (r.is("GET", "/v1/settings")) {
            return o("enable_invitation_code", invitationEnabled, "myapp_url", Backend.BASE_URL + "/app");
        }
        if (r.is("POST", "/v1/check_invitation_codes")) {
            Invitation inv = invitation(r.p("code"));
            return o("available", inv != null && inv.inviteeId == null);
        }

        // current user, users
        if (r.is("GET", "/v1/user")) {
            return sessionJson(me(r), null);
        }
        if (r.is("PATCH", "/v1/user")) {
            User u = me(r);
            String name = r.p("username");
            if (name != null && !name.equals(u.username)) {
                String problem = usernameProblem(name, u);
                if (problem != null) {
                    throw err(422, problem);
                }
            }
            String bio = r.params.get("bio");
            if (bio != null && bio.length() > 100) {
                throw err(422, "invalid_bio");
            }
            if (name != null) {
                u.username = name;
            }
            if (bio != null) {
                u.bio = bio;
            }
            return sessionJson(u, null);
        }
        if (r.is("PATCH", "/v1/user/set_avatar")) {
            User u = me(r);
            Backend.Part avatar = r.files.get("avatar");
            if (avatar == null || avatar.data.length == 0) {
                throw err(422, "invalid_param");
            }
            storeAvatar(u, avatar);
            return o("url", u.avatar);
        }
        if (r.is("GET", "/v1/user/permissions")) {
            return roles(r.user);
        }
        if (r.is("GET", "/v1/users/*")) {
            User u = user(r.arg(0));
            return sessionJson(u, null, u == r.user);
        }
        if (r.is("GET", "/v1/users/*/topics")) {
            User u = user(r.arg(0));
            List<Topic> list = new ArrayList<>();
            for (Topic t : visibleTopics()) {
                if (t.userId.equals(u.id)) {
                    list.add(t);
                }
            }
            sortNewest(list);
            return o("topics", topicsJson(after(r, list, "size")), "meta", meta(r));
        }
        if (r.is("GET", "/v1/users/*/replies")) {
            User u = user(r.arg(0));
            List<Reply> list = new ArrayList<>();
            for (Reply x : replies.values()) {
                if (!x.deleted && x.userId.equals(u.id) && !topics.get(x.topicId).deleted) {
                    list.add(x);
                }
            }
            sortNewest(list);
            return o("replies", repliesJson(after(r, list, "size"), 0), "meta", meta(r));
        }
        if (r.is("POST", "/v1/user/bind_mobile")) {
            User u = me(r);
            String phone = r.req("phone_number");
            String password = r.req("password");
            if (u.phone != null || userByPhone(phone) != null) {
                throw err(422, "already_bound");
            }
            useVerification(phone, "bind_mobile");
            u.phone = phone;
            u.password = password;
            return ok();
        }
        if (r.is("PATCH", "/v1/user/change_phone_number")) {
            User u = me(r);
            String phone = r.req("phone_number");
            if (u.phone == null) {
                throw err(422, "unbound");
            }
            if (userByPhone(phone) != null) {
                throw err(422, "already_bound");
            }
            useVerification(phone, "change_phone_number");
            u.phone = phone;
            return ok();
        }
        if (r.is("DELETE", "/v1/user/*")
                && Arrays.asList("unbind_mobile", "unbind_wechat", "unbind_weibo").contains(r.arg(0))) {
            User u = me(r);
            String what = r.arg(0).substring("unbind_".length());
            if (!loginMethods(u).contains(what)) {
                throw err(422, "unbound");
            }
            if (loginMethods(u).size() < 2) {
                throw err(422, "no_other_login_methods");
            }
            if ("mobile".equals(what)) {
                u.phone = null;
                u.password = null;
            } else if ("wechat".equals(what)) {
                u.wechat = null;
            } else {
                u.weibo = null;
            }
            return ok();
        }
        if (r.is("POST", "/v1/user/bind_wechat") || r.is("POST", "/v1/user/bind_weibo")) {
            User u = me(r);
            String kind = r.path[3].substring("bind_".length());
            String uid = r.req("uid");
            r.req("access_token");
            if (loginMethods(u).contains(kind) || userByUid(kind, uid) != null) {
                throw err(422, "already_bound");
            }
            if ("wechat".equals(kind)) {
                u.wechat = uid;
            } else {
                u.weibo = uid;
            }
            return ok();
        }
        if (r.is("GET", "/v1/user/invitation_codes")) {
            User u = me(r);
            String category = r.p("category");
            List<Invitation> mine = myInvitations(u);
            List<Invitation> list = new ArrayList<>();
            for (Invitation i : mine) {
                boolean used = i.inviteeId != null;
                if (category == null || "all".equals(category) || ("used".equals(category) == used)) {
                    list.add(i);
                }
            }
            sortNewest(list);
            JsonArray out = new JsonArray();
            for (Invitation i : page(r, list, 10)) {
                out.add(o("id", i.id, "code", i.code, "created_ts", ts(i.ms),
                        "used_ts", i.inviteeId == null ? null : ts(i.usedMs),
                        "invitee", i.inviteeId == null ? null : userJson(users.get(i.inviteeId))));
            }
            JsonObject meta = meta(r);
            meta.addProperty("remaining", String.valueOf(Math.max(0, INVITATION_QUOTA - mine.size())));
            return o("invitation_codes", out, "meta", meta);
        }
        if (r.is("POST", "/v1/user/invitation_codes")) {
            User u = me(r);
            if (!invitationEnabled) {
                throw err(422, "not_enabled");
            }
            // hands out the rest of the user's quota
            for (int n = myInvitations(u).size(); n < INVITATION_QUOTA; n++) {
                Invitation i = new Invitation();
                i.id = nextId();
                i.ms = now();
                i.ownerId = u.id;
                i.code = Storage.md5(u.id + i.id + random.nextInt()).substring(0, 6).toUpperCase(Locale.ROOT);
                invitations.add(i);
            }
            return ok();
        }
        if (r.is("POST", "/v1/user/aliyun_sts_token")) {
            User u = me(r);
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            String token = Storage.md5("token" + random.nextLong()) + Storage.md5("t" + random.nextLong());
            long expires = System.currentTimeMillis() + 3600 * 1000L;
            stsTokens.put(token, expires);
            return o("oss_dir_name", "message".equals(r.p("reason")) ? MESSAGE_DIR : "users/" + u.id,
                    "oss_bucket_name", BUCKET, "oss_area", OSS_AREA,
                    "access_key_id", "STS." + Storage.md5("id" + random.nextLong()).substring(0, 20),
                    "access_key_secret", Storage.md5("secret" + random.nextLong()),
                    "security_token", token,
                    "expiration", utc.format(new Date(expires)),
                    "session_name", u.id);
        }
        if (r.is("POST", "/v1/banned_users")) {
            User u = me(r);
            if (!u.admin) {
                throw err(403, "permission_denied");
            }
            User target = user(r.req("user_id"));
            BigDecimal end = r.decimal("end_time");
            // "forever" comes as the largest float, far beyond a long: it is kept as the longest ban
            BigDecimal longest = BigDecimal.valueOf(Long.MAX_VALUE / 1000);
            if (end != null && end.compareTo(longest) > 0) {
                end = longest;
            }
            if (end == null || end.longValue() * 1000 <= System.currentTimeMillis()) {
                throw err(422, "invalid_end_time");
            }
            target.bannedUntil = end.longValue();
            JsonObject content = o("end_time", target.bannedUntil);
            notify(target.id, u, "user_banned", "User", target.id, content, now());
            return ok();
        }

        // boards, topics
        if (r.is("GET", "/v1/boards")) {
            JsonArray out = new JsonArray();
            for (Board b : page(r, new ArrayList<>(boards.values()), 10)) {
                out.add(boardJson(b));
            }
            return o("boards", out, "meta", meta(r));
        }
        if (r.is("GET", "/v1/boards/topics")) {
            if (!"recommended".equals(r.p("type"))) {
                throw err(422, "invalid_param");
            }
            JsonArray out = new JsonArray();
            for (Board b : boards.values()) {
                List<Topic> list = topicsOf(b.id);
                sortNewest(list);
                out.add(o("id", b.id, "name", b.name, "topics", topicsJson(list.subList(0, Math.min(3, list.size())))));
            }
            return o("boards", out);
        }
        if (r.is("GET", "/v1/boards/*/topics")) {
            Board b = board(r.arg(0), "not_found_board");
            List<Topic> list = topicsOf(b.id);
            sortTopics(list, r.p("type"));
            return o("topics", topicsJson(page(r, list, 10)), "meta", meta(r));
        }
        if (r.is("POST", "/v1/boards/*/topics")) {
            User u = me(r);
            Board b = board(r.arg(0), "not_found_board");
            notBanned(u);
            String title = r.req("title");
            if (title.length() > 100) {
                throw err(422, "invalid_param");
            }
            Topic t = createTopic(u, b, title, r.params.get("body"), r.p("attachment_url"), r.p("attachment_type"), now());
            return topicDetailJson(t, u);
        }
        if (r.is("GET", "/v1/topics")) {
            String type = r.p("type") == null ? "latest" : r.p("type");
            if (!Arrays.asList("latest", "latest_replied", "popular_discussed").contains(type)) {
                throw err(422, "invalid_param");
            }
            List<Topic> list = visibleTopics();
            sortTopics(list, type);
            return o("topics", topicsJson(page(r, list, 10)), "meta", meta(r));
        }
        if (r.is("GET", "/v1/topics/*")) {
            Topic t = topic(r.arg(0));
            t.views++;
            return topicDetailJson(t, r.user);
        }
        if (r.is("PATCH", "/v1/topics/*")) {
            User u = me(r);
            Topic t = topic(r.arg(0));
            mayChange(u, t.userId);
            String title = r.req("title");
            Set<String> before = mentions(t.body);
            t.title = title;
            t.body = r.params.get("body") == null ? "" : r.params.get("body");
            t.attachmentUrl = r.p("attachment_url");
            t.attachmentType = r.p("attachment_type");
            long ms = now();
            for (String id : mentions(t.body)) {
                if (!before.contains(id)) {
                    notify(id, u, "mentioned_in_topic", "Topic", t.id, o("topic", o("title", t.title)), ms);
                }
            }
            return topicDetailJson(t, u);
        }
        if (r.is("DELETE", "/v1/topics/*")) {
            User u = me(r);
            Topic t = topic(r.arg(0));
            mayChange(u, t.userId);
            t.deleted = true;
            notify(t.userId, u, "topic_deleted", "Topic", t.id, o("topic", o("title", t.title)), now());
            return ok();
        }
        if (r.is("POST", "/v1/topics/*/reactions")) {
            User u = me(r);
            Topic t = topic(r.arg(0));
            String type = r.req("reaction");
            if (!REACTIONS.contains(type)) {
                throw err(422, "invalid_param");
            }
            react(u, t, type, now());
            return o("my_reactions", myReactions(t, u), "reactions_count", reactionsCount(t));
        }
        if (r.is("DELETE", "/v1/topics/*/reactions/*")) {
            User u = me(r);
            Topic t = topic(r.arg(0));
            Set<String> mine = t.reactions.get(u.id);
            if (mine != null) {
                mine.remove(r.arg(1));
            }
            return o("my_reactions", myReactions(t, u), "reactions_count", reactionsCount(t));
        }
        if (r.is("GET", "/v1/topics/*/repliers")) {
            Topic t = topic(r.arg(0));
            List<User> list = new ArrayList<>();
            for (Reply x : replies.values()) {
                User u = users.get(x.userId);
                if (!x.deleted && x.topicId.equals(t.id) && !list.contains(u)) {
                    list.add(u);
                }
            }
            return o("users", usersJson(page(r, list, 30)), "meta", meta(r));
        }
        if (r.is("GET", "/v1/topics/*/replies")) {
            Topic t = topic(r.arg(0));
            List<Reply> roots = new ArrayList<>();
            for (Reply x : replies.values()) {
                if (!x.deleted && x.topicId.equals(t.id) && x.parentId == null) {
                    roots.add(x);
                }
            }
            int children = r.p("child_replies_size") == null ? 3 : r.num("child_replies_size", 3);
            return o("replies", repliesJson(after(r, roots, "count"), children), "meta", meta(r));
        }
        if (r.is("POST", "/v1/topics/*/replies")) {
            User u = me(r);
            Topic t = topic(r.arg(0));
            if (t.closed) {
                throw err(403, "topic_was_closed");
            }
            notBanned(u);
            String body = r.p("body");
            if (body == null) {
                throw err(422, "no_text");
            }
            if (body.length() > 10000) {
                throw err(422, "text_too_long");
            }
            Reply parent = null;
            if (r.p("parent_id") != null) {
                parent = reply(r.p("parent_id"));
                if (!parent.topicId.equals(t.id)) {
                    throw err(404, "not_found_reply");
                }
            }
            return replyJson(createReply(u, t, parent, body, now()), 3);
        }
        if (r.is("POST", "/v1/closed_topics") || r.is("DELETE", "/v1/closed_topics")) {
            User u = me(r);
            Topic t = topic(r.req("topic_id"));
            if (!u.admin) {
                throw err(403, "permission_denied");
            }
            t.closed = "POST".equals(r.method);
            return ok();
        }
        if (r.is("POST", "/v1/move_topics")) {
            User u = me(r);
            Topic t = topic(r.req("topic_id"));
            if (!u.admin) {
                throw err(403, "permission_denied");
            }
            Board b = board(r.req("board_id"), "not_found_new_board");
            t.boardId = b.id;
            notify(t.userId, u, "topic_moved", "Topic", t.id,
                    o("topic", o("title", t.title), "board", o("name", b.name)), now());
            return ok();
        }
        if (r.is("GET", "/v1/user/favorited_topics")) {
            User u = me(r);
            final LinkedHashMap<String, Long> mine = favorites.containsKey(u.id) ? favorites.get(u.id) : new LinkedHashMap<String, Long>();
            List<Topic> list = new ArrayList<>();
            for (String id : mine.keySet()) {
                if (!topics.get(id).deleted) {
                    list.add(topics.get(id));
                }
            }
            Collections.sort(list, new Comparator<Topic>() {
                @Override
                public int compare(Topic x, Topic y) {
                    return Long.compare(mine.get(y.id), mine.get(x.id));
                }
            });
            return o("topics", topicsJson(page(r, list, 10)), "meta", meta(r));
        }
        if (r.is("POST", "/v1/user/favorited_topics")) {
            User u = me(r);
            Topic t = topic(r.req("topic_id"));
            if (favorites.containsKey(u.id) && favorites.get(u.id).containsKey(t.id)) {
                throw err(422, "already_favorited");
            }
            favorite(u, t, now());
            return ok();
        }
        if (r.is("DELETE", "/v1/user/favorited_topics")) {
            User u = me(r);
            String id = r.req("topic_id");
            if (!favorites.containsKey(u.id) || favorites.get(u.id).remove(id) == null) {
                throw err(422, "not_yet_favorited");
            }
            return ok();
        }
        if (r.is("GET", "/v1/banners/*")) {
            JsonArray out = new JsonArray();
            for (Banner b : banners) {
                if (b.position.equals(r.arg(0))) {
                    out.add(o("title", b.title, "subtitle", b.subtitle, "image", o("url", b.image),
                            "jumpable", o("type", b.type, "url", b.url, "id", b.targetId)));
                }
            }
            return o("banners", out);
        }
        if (r.is("GET", "/v1/special_topics")) {
            JsonArray out = new JsonArray();
            for (String id : specialTopics) {
                Board b = boards.get(id);
                out.add(o("id", b.id, "name", b.name, "image", o("url", b.image)));
            }
            return o("special_topics", out, "meta", o("more", "false"));
        }
        if (r.is("GET", "/v1/search/topics")) {
            String value = r.p("value");
            List<Topic> list = new ArrayList<>();
            for (Topic t : visibleTopics()) {
                if (value != null && (contains(t.title, value) || contains(plain(t.body), value))) {
                    list.add(t);
                }
            }
            sortNewest(list);
            JsonArray out = new JsonArray();
            for (Topic t : page(r, list, 10)) {
                out.add(o("id", t.id, "title", t.title.replace(value, "<em>" + value + "</em>"),
                        "body", plain(t.body).replace(value, "<em>" + value + "</em>"),
                        "replies_count", repliesCount(t), "ts", ts(t.ms)));
            }
            return o("topics", out, "meta", meta(r));
        }
        if (r.is("GET", "/v1/search/users")) {
            String value = r.p("value");
            List<User> list = new ArrayList<>();
            if (value != null) {
                User exact = userByName(value);
                if (exact != null) {
                    list.add(exact);
                }
                for (User u : users.values()) {
                    if (u != exact && contains(u.username, value)) {
                        list.add(u);
                    }
                }
            }
            return o("users", usersJson(page(r, list, 10)), "meta", meta(r));
        }
        if (r.is("GET", "/v1/search/users/typeahead")) {
            String value = r.p("value") == null ? "" : r.p("value").toLowerCase(Locale.ROOT);
            List<User> list = new ArrayList<>();
            for (User u : users.values()) {
                if (u.username.toLowerCase(Locale.ROOT).startsWith(value) && list.size() < 10) {
                    list.add(u);
                }
            }
            return o("users", usersJson(list), "meta", o("more", "false"));
        }

        // replies, reports
        if (r.is("GET", "/v1/replies/*")) {
            return replyJson(reply(r.arg(0)), 3);
        }
        if (r.is("DELETE", "/v1/replies/*")) {
            User u = me(r);
            Reply x = reply(r.arg(0));
            mayChange(u, x.userId);
            x.deleted = true;
            for (Reply child : replies.values()) {
                if (x.id.equals(child.parentId)) {
                    child.deleted = true;
                }
            }
            notify(x.userId, u, "reply_deleted", "Reply", x.id,
                    o("reply", o("body", x.body), "topic", o("title", topics.get(x.topicId).title)), now());
            return ok();
        }
        if (r.is("GET", "/v1/replies/*/child_replies")) {
            Reply x = reply(r.arg(0));
            return o("replies", repliesJson(after(r, children(x), "count"), 0), "meta", meta(r));
        }
        if (r.is("GET", "/v1/replies/*/near")) {
            Reply x = reply(r.arg(0));
            Reply root = x.parentId == null ? x : reply(x.parentId);
            List<Reply> roots = new ArrayList<>();
            for (Reply y : replies.values()) {
                if (!y.deleted && y.topicId.equals(x.topicId) && y.parentId == null && y.ms >= root.ms && roots.size() < 10) {
                    roots.add(y);
                }
            }
            return o("topic", topicJson(topics.get(x.topicId)), "replies", repliesJson(roots, 3), "reply", replyJson(x, 3));
        }
        if (r.is("POST", "/v1/reports")) {
            User u = me(r);
            String type = r.req("reportable_type");
            String id = r.req("reportable_id");
            String reason = r.req("reason");
            if (!REPORT_REASONS.contains(reason) || !("Topic".equals(type) || "Reply".equals(type))) {
                throw err(422, "invalid_param");
            }
            boolean exists = "Topic".equals(type) ? topics.containsKey(id) && !topics.get(id).deleted
                    : replies.containsKey(id) && !replies.get(id).deleted;
            if (!exists) {
                throw err(404, "not_found_reportable");
            }
            String text = r.p("text_reason");
            if ("other".equals(reason) && text == null) {
                throw err(422, "no_text_reason");
            }
            if (text != null && text.length() > 200) {
                throw err(422, "text_reason_too_long");
            }
            Report report = new Report();
            report.userId = u.id;
            report.type = type;
            report.targetId = id;
            report.reason = reason;
            report.textReason = text;
            reports.add(report);
            return ok();
        }

        // notifications
        if (r.is("GET", "/v1/notifications")) {
            User u = me(r);
            List<Notification> list = new ArrayList<>();
            for (Notification n : notifications) {
                if (n.userId.equals(u.id)) {
                    list.add(n);
                }
            }
            sortNewest(list);
            JsonArray out = new JsonArray();
            for (Notification n : after(r, list, "count")) {
                List<User> notifiers = new ArrayList<>();
                for (String id : n.notifiers) {
                    notifiers.add(users.get(id));
                }
                out.add(o("id", n.id, "reason", n.reason, "ts", ts(n.ms), "read", String.valueOf(n.read),
                        "notifiable_id", n.notifiableId, "notifiable_type", n.notifiableType,
                        "notifiers_count", n.notifiers.size(), "notifiers", usersJson(notifiers), "content", n.content));
            }
            return o("notifications", out, "meta", meta(r));
        }
        if (r.is("DELETE", "/v1/notifications/*")) {
            User u = me(r);
            for (Notification n : notifications) {
                if (n.id.equals(r.arg(0)) && n.userId.equals(u.id)) {
                    notifications.remove(n);
                    return ok();
                }
            }
            throw err(404, "not_found");
        }
        if (r.is("POST", "/v1/notification_reads")) {
            User u = me(r);
            for (Notification n : notifications) {
                if (n.userId.equals(u.id)) {
                    n.read = true;
                }
            }
            return ok();
        }

        // conversations, private messages
        if (r.is("GET", "/v1/subscriptions")) {
            User u = me(r);
            JsonArray out = new JsonArray();
            out.add(channel(u.id));
            return o("subscriptions", out);
        }
        if (r.is("GET", "/v1/conversations")) {
            final User u = me(r);
            List<Conversation> list = new ArrayList<>();
            for (Conversation c : conversations) {
                if (c.a.equals(u.id) || c.b.equals(u.id)) {
                    list.add(c);
                }
            }
            Collections.sort(list, new Comparator<Conversation>() {
                @Override
                public int compare(Conversation x, Conversation y) {
                    return Long.compare(last(y).ms, last(x).ms);
                }
            });
            JsonArray out = new JsonArray();
            for (Conversation c : list) {
                out.add(conversationJson(c, u));
            }
            return o("conversations", out);
        }
        if (r.is("GET", "/v1/conversations/*/messages")) {
            User u = me(r);
            Conversation c = conversation(u.id, partner(u, r.arg(0)).id);
            BigDecimal before = r.decimal("before");
            BigDecimal after = r.decimal("after");
            int size = r.num("size", 10);
            List<Message> list = new ArrayList<>();
            if (c != null) {
                for (Message m : c.messages) {
                    BigDecimal t = BigDecimal.valueOf(m.ms, 3);
                    if ((before == null || t.compareTo(before) < 0) && (after == null || t.compareTo(after) > 0)) {
                        list.add(m);
                    }
                }
            }
            sortNewest(list);
            r.more = list.size() > size;
            JsonArray out = new JsonArray();
            for (Message m : list.subList(0, Math.min(size, list.size()))) {
                out.add(messageJson(m, u));
            }
            return o("messages", out, "meta", meta(r));
        }
        if (r.is("POST", "/v1/conversations/*/messages")) {
            User u = me(r);
            User to = partner(u, r.arg(0));
            return o("messages", sendMessage(r, u, to), "meta", o("more", "false"));
        }
        if (r.is("POST", "/v1/conversations/*/message_reads")) {
            User u = me(r);
            Conversation c = conversation(u.id, partner(u, r.arg(0)).id);
            BigDecimal ts = r.decimal("ts");
            if (ts == null) {
                throw err(422, "invalid_param");
            }
            if (c != null) {
                long ms = ts.movePointRight(3).longValue();
                Long old = c.readMs.get(u.id);
                c.readMs.put(u.id, old == null ? ms : Math.max(old, ms));
            }
            return ok();
        }
        if (r.is("GET", "/v1/messages")) {
            User u = me(r);
            List<Message> list = new ArrayList<>();
            for (Conversation c : conversations) {
                if (c.a.equals(u.id) || c.b.equals(u.id)) {
                    for (Message m : c.messages) {
                        if (!m.senderId.equals(u.id) && m.ms > read(c, u)) {
                            list.add(m);
                        }
                    }
                }
            }
            sortNewest(list);
            JsonArray out = new JsonArray();
            for (Message m : list) {
                out.add(messageJson(m, u));
            }
            return o("messages", out, "meta", o("more", "false"));
        }
        throw err(404, "not_found");
    }

    // ---- route helpers ----

    private static String kind(String s) {
        if (!"wechat".equals(s) && !"weibo".equals(s)) {
            throw err(404, "not_found");
        }
        return s;
    }

    private User me(Req r) {
        if (r.user == null) {
            throw err(401, "unauthorized");
        }
        return r.user;
    }

    private User user(String id) {
        User u = users.get(id);
        if (u == null) {
            throw err(404, "not_found_user");
        }
        return u;
    }

    private Board board(String id, String code) {
        Board b = id == null ? null : boards.get(id);
        if (b == null) {
            throw err(404, code);
        }
        return b;
    }

    private Topic topic(String id) {
        Topic t = id == null ? null : topics.get(id);
        if (t == null || t.deleted) {
            throw err(404, "not_found_topic");
        }
        return t;
    }

    private Reply reply(String id) {
        Reply x = replies.get(id);
        if (x == null || x.deleted || topics.get(x.topicId).deleted) {
            throw err(404, "not_found_reply");
        }
        return x;
    }

    /** "D" + partner id is the channel each side's client uses for a conversation. */
    private User partner(User me, String channel) {
        User p = channel.startsWith("D") ? users.get(channel.substring(1)) : null;
        if (p == null || p == me) {
            throw err(404, "channel_not_found");
        }
        return p;
    }

    private void notBanned(User u) {
        if (u.banned()) {
            throw err(403, "user_was_banned");
        }
    }

    /** The author (unless banned) or an admin. */
    private void mayChange(User u, String authorId) {
        if (!u.admin && (!u.id.equals(authorId) || u.banned())) {
            throw err(403, "permission_denied");
        }
    }

    private void useVerification(String phone, String reason) {
        if (!verified.remove(phone + "|" + reason)) {
            throw err(422, "not_yet_verified_phone_number");
        }
    }

    private Invitation invitation(String code) {
        for (Invitation i : invitations) {
            if (i.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                return i;
            }
        }
        return null;
    }

    private List<Invitation> myInvitations(User u) {
        List<Invitation> list = new ArrayList<>();
        for (Invitation i : invitations) {
            if (i.ownerId.equals(u.id)) {
                list.add(i);
            }
        }
        return list;
    }

    private String usernameProblem(String name, User self) {
        if (name == null || name.length() < 2) {
            return "username_too_short";
        }
        if (name.length() > 15) {
            return "username_too_long";
        }
        if (!USERNAME.matcher(name).matches()) {
            return "username_invalid";
        }
        User other = userByName(name);
        return other != null && other != self ? "username_already_used" : null;
    }

    private JsonObject loginMobile(Req r) {
        String phone = r.req("phone_number");
        String password = r.req("password");
        if (!PHONE.matcher(phone).matches()) {
            throw err(422, "invalid_phone_number");
        }
        User u = userByPhone(phone);
        if (u == null) {
            throw err(422, "wrong_phone_number");
        }
        if (!password.equals(u.password)) {
            throw err(422, "wrong_password");
        }
        return sessionJson(u, issueToken(u));
    }

    private JsonObject loginThirdParty(Req r, String kind) {
        r.req("access_token");
        User u = userByUid(kind, r.req("uid"));
        if (u == null) {
            throw err(404, "unbound_account");
        }
        return sessionJson(u, issueToken(u));
    }

    private JsonObject register(Req r, String kind) {
        String name = r.p("username");
        String problem = usernameProblem(name, null);
        if (problem != null) {
            throw err(422, problem);
        }
        Invitation inv = null;
        if (invitationEnabled) {
            inv = invitation(r.p("invitation_code"));
            if (inv == null) {
                throw err(422, "invalid_invitation_code");
            }
            if (inv.inviteeId != null) {
                throw err(422, "invitation_code_used");
            }
        }
        User u = new User();
        u.id = UUID.randomUUID().toString().replace("-", "");
        u.username = name;
        u.pushId = "push-" + u.id;
        if ("mobile".equals(kind)) {
            String phone = r.req("phone_number");
            if (!PHONE.matcher(phone).matches()) {
                throw err(422, "invalid_phone_number");
            }
            if (userByPhone(phone) != null) {
                throw err(422, "already_registered");
            }
            String password = r.req("password");
            useVerification(phone, "registration");
            u.phone = phone;
            u.password = password;
        } else {
            String uid = r.req("uid");
            r.req("access_token");
            if (userByUid(kind, uid) != null) {
                throw err(422, "already_registered");
            }
            if ("wechat".equals(kind)) {
                u.wechat = uid;
            } else {
                u.weibo = uid;
            }
        }
        Backend.Part avatar = r.files.get("avatar");
        if (avatar != null && avatar.data.length > 0) {
            storeAvatar(u, avatar);
        } else if (r.p("avatar_url") != null) {
            u.avatar = r.p("avatar_url");
        } else {
            u.avatar = generatedImage("avatars", u.id);
        }
        users.put(u.id, u);
        if (inv != null) {
            inv.inviteeId = u.id;
            inv.usedMs = now();
        }
        return sessionJson(u, issueToken(u));
    }

    private JsonObject sendCode(Req r) {
        String phone = r.req("phone_number");
        String reason = r.req("reason");
        if (!PHONE.matcher(phone).matches()) {
            throw err(422, "invalid_phone_number");
        }
        User owner = userByPhone(phone);
        if ("registration".equals(reason)) {
            if (owner != null) {
                throw err(422, "already_registered");
            }
        } else if ("reset_password".equals(reason)) {
            if (owner == null) {
                throw err(422, "wrong_phone_number");
            }
        } else if ("bind_mobile".equals(reason) || "change_phone_number".equals(reason)) {
            me(r);
            if (owner != null) {
                throw err(422, "already_bound");
            }
        } else {
            throw err(422, "invalid_param");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(phone + "|" + reason, code);
        lastCodes.put(phone, code);
        verified.remove(phone + "|" + reason);
        return ok();
    }

    private JsonArray sendMessage(Req r, User from, User to) {
        Message m = new Message();
        m.uniqueId = r.p("unique_id");
        m.mediaType = r.p("media_type") == null ? "text" : r.p("media_type");
        if ("text".equals(m.mediaType)) {
            m.text = r.p("text");
            if (m.text == null) {
                throw err(422, "no_text");
            }
            if (m.text.length() > 1000) {
                throw err(422, "text_too_long");
            }
        } else if (Arrays.asList("image", "video", "audio").contains(m.mediaType)) {
            m.key = r.req("attachment[key]");
            m.width = r.p("attachment[metadata][width]");
            m.height = r.p("attachment[metadata][height]");
            m.duration = r.p("attachment[metadata][duration]");
        } else {
            throw err(422, "invalid_param");
        }
        boolean fresh = addMessage(from, to, m, now());
        Conversation c = conversation(from.id, to.id);
        Faye f = faye;
        if (f != null) {
            // each side gets the message under its own name for the conversation
            for (User side : new User[]{to, from}) {
                JsonObject message = messageJson(m, side);
                if (fresh) {
                    message.add("conversation", conversationJson(c, side));
                }
                f.publish(channel(side.id), o("type", "message", "message", message));
            }
        }
        JsonArray out = new JsonArray();
        out.add(messageJson(m, from));
        return out;
    }

    private void storeAvatar(User u, Backend.Part part) {
        String type = part.type == null || part.type.contains("*") ? "image/jpeg" : part.type;
        String path = "/files/avatars/" + u.id + "-" + nextId() + (type.contains("png") ? ".png" : ".jpg");
        files.put(path, new Blob(type, part.data));
        u.avatar = Backend.BASE_URL + path;
    }

    private List<Topic> visibleTopics() {
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics.values()) {
            if (!t.deleted) {
                list.add(t);
            }
        }
        return list;
    }

    private List<Topic> topicsOf(String boardId) {
        List<Topic> list = new ArrayList<>();
        for (Topic t : visibleTopics()) {
            if (t.boardId.equals(boardId)) {
                list.add(t);
            }
        }
        return list;
    }

    private List<Reply> children(Reply x) {
        List<Reply> list = new ArrayList<>();
        for (Reply y : replies.values()) {
            if (!y.deleted && x.id.equals(y.parentId)) {
                list.add(y);
            }
        }
        return list;
    }

    private int repliesCount(Topic t) {
        int n = 0;
        for (Reply x : replies.values()) {
            if (!x.deleted && x.topicId.equals(t.id)) {
                n++;
            }
        }
        return n;
    }

    private long lastActivity(Topic t) {
        long ms = t.ms;
        for (Reply x : replies.values()) {
            if (!x.deleted && x.topicId.equals(t.id)) {
                ms = Math.max(ms, x.ms);
            }
        }
        return ms;
    }

    private void sortTopics(List<Topic> list, String type) {
        final Map<String, Long> key = new HashMap<>();
        for (Topic t : list) {
            if ("latest_replied".equals(type)) {
                key.put(t.id, lastActivity(t));
            } else if ("popular_discussed".equals(type)) {
                key.put(t.id, (long) repliesCount(t));
            } else {
                key.put(t.id, t.ms);
            }
        }
        Collections.sort(list, new Comparator<Topic>() {
            @Override
            public int compare(Topic x, Topic y) {
                int c = Long.compare(key.get(y.id), key.get(x.id));
                return c != 0 ? c : Long.compare(y.ms, x.ms);
            }
        });
    }

    private static <T extends Item> void sortNewest(List<T> list) {
        Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item x, Item y) {
                return Long.compare(y.ms, x.ms);
            }
        });
    }

    /** Page-based lists: page (from 1) and per_page. */
    private static <T> List<T> page(Req r, List<T> all, int defaultPer) {
        int per = r.num("per_page", defaultPer);
        int from = Math.min(all.size(), (r.num("page", 1) - 1) * per);
        int to = Math.min(all.size(), from + per);
        r.more = to < all.size();
        return all.subList(from, to);
    }

    /** Cursor lists: the items after the one with id "after", as many as sizeKey says (10 by default). */
    private static <T extends Item> List<T> after(Req r, List<T> all, String sizeKey) {
        int size = r.num(sizeKey, 10);
        String after = r.p("after");
        int from = 0;
        if (after != null) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).id.equals(after)) {
                    from = i + 1;
                    break;
                }
            }
        }
        int to = Math.min(all.size(), from + size);
        r.more = to < all.size();
        return all.subList(from, to);
    }

    private static JsonObject meta(Req r) {
        return o("more", r.more ? "true" : "false");
    }

    private static Message last(Conversation c) {
        return c.messages.get(c.messages.size() - 1);
    }

    private static long read(Conversation c, User u) {
        Long ms = c.readMs.get(u.id);
        return ms == null ? 0 : ms;
    }

    private static boolean contains(String text, String value) {
        return text.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
    }

    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private List<String> loginMethods(User u) {
        List<String> list = new ArrayList<>();
        if (u.phone != null) {
            list.add("mobile");
        }
        if (u.wechat != null) {
            list.add("wechat");
        }
        if (u.weibo != null) {
            list.add("weibo");
        }
        return list;
    }

    // ---- JSON ----

    /** An object from key/value pairs; null values are left out (the app must never see a null list). */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                j.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                j.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                j.addProperty(k, (Boolean) v);
            } else if (v != null) {
                j.addProperty(k, v.toString());
            }
        }
        return j;
    }

    private static JsonArray strings(Iterable<String> items) {
        JsonArray a = new JsonArray();
        for (String s : items) {
            a.add(s);
        }
        return a;
    }

    JsonObject userJson(User u) {
        return o("id", u.id, "username", u.username, "avatar_url", u.avatar, "avatar", o("url", u.avatar));
    }

    private JsonArray usersJson(List<User> list) {
        JsonArray a = new JsonArray();
        for (User u : list) {
            a.add(userJson(u));
        }
        return a;
    }

    JsonObject sessionJson(User u, String token) {
        return sessionJson(u, token, true);
    }

    /** SessionResponse; the phone number and push id only for the user themself. */
    private JsonObject sessionJson(User u, String token, boolean self) {
        int topicsCount = 0;
        for (Topic t : visibleTopics()) {
            if (t.userId.equals(u.id)) {
                topicsCount++;
            }
        }
        int repliesCount = 0;
        for (Reply x : replies.values()) {
            if (!x.deleted && x.userId.equals(u.id)) {
                repliesCount++;
            }
        }
        int level = 1 + (topicsCount + repliesCount) / 10;
        return o("id", u.id, "username", u.username, "level_string", u.admin ? "Admin" : "Lv" + level,
                "bio", u.bio, "country_code", "86", "phone_number", self ? u.phone : null, "level", level,
                "topics_count", topicsCount, "replies_count", repliesCount, "push_id", self ? u.pushId : null,
                "avatar", o("url", u.avatar), "login_methods", strings(loginMethods(u)),
                "access_token", token == null ? null : o("token", token));
    }

    private JsonObject roles(User u) {
        List<String> all = new ArrayList<>(boards.keySet());
        List<String> none = Collections.emptyList();
        boolean member = u != null && !u.banned();
        boolean admin = u != null && u.admin;
        JsonObject j = o("ban_user", admin, "read_topic", strings(all), "read_reply", strings(all));
        for (String k : Arrays.asList("move_topic", "update_topic", "destroy_topic", "update_reply", "destroy_reply",
                "close_topic", "open_topic")) {
            j.add(k, strings(admin ? all : none));
        }
        for (String k : Arrays.asList("create_topic", "create_reply", "update_own_topic", "destroy_own_topic",
                "update_own_reply", "destroy_own_reply")) {
            j.add(k, strings(admin || member ? all : none));
        }
        return j;
    }

    private JsonObject boardJson(Board b) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        List<Topic> list = topicsOf(b.id);
        int today = 0;
        for (Topic t : list) {
            if (t.ms >= midnight.getTimeInMillis()) {
                today++;
            }
        }
        return o("id", b.id, "name", b.name, "image", o("url", b.image), "topics_count", list.size(),
                "today_topics_count", today);
    }

    private JsonObject topicJson(Topic t) {
        String excerpt = plain(t.body);
        return o("id", t.id, "title", t.title, "replies_count", repliesCount(t), "board_id", t.boardId,
                "excerpt", excerpt.length() > 100 ? excerpt.substring(0, 100) : excerpt, "ts", ts(t.ms),
                "attachment_url", t.attachmentUrl, "attachment_type", t.attachmentType, "views_count", t.views,
                "user", userJson(users.get(t.userId)), "board", boardJson(boards.get(t.boardId)));
    }

    private JsonArray topicsJson(List<Topic> list) {
        JsonArray a = new JsonArray();
        for (Topic t : list) {
            a.add(topicJson(t));
        }
        return a;
    }

    private JsonObject topicDetailJson(Topic t, User viewer) {
        JsonObject j = topicJson(t);
        j.addProperty("body", t.body);
        j.addProperty("favorited", viewer != null && favorites.containsKey(viewer.id)
                && favorites.get(viewer.id).containsKey(t.id));
        j.addProperty("closed", t.closed);
        j.add("reactions_count", reactionsCount(t));
        j.add("my_reactions", myReactions(t, viewer));
        return j;
    }

    private static JsonObject reactionsCount(Topic t) {
        JsonObject j = new JsonObject();
        for (String type : REACTIONS) {
            int n = 0;
            for (Set<String> s : t.reactions.values()) {
                if (s.contains(type)) {
                    n++;
                }
            }
            j.addProperty(type, n);
        }
        return j;
    }

    private static JsonArray myReactions(Topic t, User viewer) {
        Set<String> mine = viewer == null ? null : t.reactions.get(viewer.id);
        return strings(mine == null ? Collections.<String>emptySet() : mine);
    }

    private JsonObject replyJson(Reply x, int childCount) {
        List<Reply> children = children(x);
        JsonObject zero = new JsonObject();
        for (String type : REACTIONS) {
            zero.addProperty(type, 0);
        }
        return o("id", x.id, "body", x.body, "ts", ts(x.ms), "parent_id", x.parentId, "replies_count", children.size(),
                "reactions_count", zero, "user", userJson(users.get(x.userId)), "my_reaction", new JsonArray(),
                "replies", repliesJson(children.subList(0, Math.min(childCount, children.size())), 0),
                "topic", topicJson(topics.get(x.topicId)), "floor_no", x.floorNo);
    }

    private JsonArray repliesJson(List<Reply> list, int childCount) {
        JsonArray a = new JsonArray();
        for (Reply x : list) {
            a.add(replyJson(x, childCount));
        }
        return a;
    }

    /** The message as viewer's client sees it: channel is "D" + the other side's id. */
    private JsonObject messageJson(Message m, User viewer) {
        Conversation c = null;
        for (Conversation x : conversations) {
            if (x.messages.contains(m)) {
                c = x;
            }
        }
        String other = c.partner(viewer.id);
        JsonObject attachment = null;
        if (m.key != null) {
            attachment = o("key", m.key, "metadata", o("width", m.width, "height", m.height, "duration", m.duration));
        }
        return o("id", m.id, "unique_id", m.uniqueId, "channel", "D" + other, "ts", ts(m.ms),
                "sender", userJson(users.get(m.senderId)), "text", m.text, "media_type", m.mediaType,
                "attachment", attachment);
    }

    private JsonObject conversationJson(Conversation c, User viewer) {
        int unread = 0;
        for (Message m : c.messages) {
            if (!m.senderId.equals(viewer.id) && m.ms > read(c, viewer)) {
                unread++;
            }
        }
        Long readMs = c.readMs.get(viewer.id);
        return o("channel", "D" + c.partner(viewer.id), "read_ts", readMs == null ? null : ts(readMs),
                "unread_count", unread, "partner", userJson(users.get(c.partner(viewer.id))),
                "top_message", messageJson(last(c), viewer));
    }
}
