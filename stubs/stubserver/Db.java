/*
 * Part of the stand-in for the app's server (which cannot be had here): its state, kept in memory.
 * It starts empty but for the content a server holds (content.json beside this file: categories, FAQ,
 * links, stores, box sizes, banks, ads, exchange rate, official accounts, the company's member list…).
 * Also the shared helpers: sessions, the event queue, the JSON views of users, groups, rooms and
 * messages, dates, and the files it serves (uploads, and the images/pages/PDFs the content names).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Db {

    static final long HOUR = 3600 * 1000L;
    static final long DAY = 24 * HOUR;
    private static final int EVENTS_KEPT = 2000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    static class User {
        int id;
        int company;
        String account; // upper-cased login id (ARC number), null for Facebook-only and official accounts
        String password;
        String fbId;
        String name = "", nickname = "", mobile = "", birthday; // birthday yyyy-MM-dd
        String dest = "", country = "", hometown = "", workplace = "", companyName = "", job = "", status = "";
        int gender;
        boolean allowQuery = true;
        String avatar;
        double lat, lng;
        String remitUuid, inviteCode, insertedInviteCode, idNum;
        String arcNo, arcDate, arcPic, userPic, arcBackPic; // arcDate yyyy-MM-dd
        String[] addrPics = new String[3];
        int points;
        List<JSONObject> pointHist = new ArrayList<JSONObject>();
        Map<String, Integer> notify = new LinkedHashMap<String, Integer>();
        Set<Integer> friends = new LinkedHashSet<Integer>();
        Map<Integer, String> aliases = new HashMap<Integer, String>();
        Set<Integer> blocked = new LinkedHashSet<Integer>();
        Set<Integer> invitedBy = new LinkedHashSet<Integer>(); // pending friend invitations to this user
        long inviteReadMark; // last invitation event marked read
    }

    static class Session {
        String token;
        int userId;
        boolean kicked; // another login of the same user took over
        long eventMark; // last event id when the session began
        String deviceToken;
    }

    static class Group {
        int id, type, owner;
        String name, des, avatar;
        List<Integer> members = new ArrayList<Integer>();
        Set<Integer> inviting = new LinkedHashSet<Integer>();

        String roomId() {
            return "G" + id;
        }
    }

    static class Room {
        String id;
        Group group; // null for a personal room
        List<Integer> pair = new ArrayList<Integer>();
        List<Msg> msgs = new ArrayList<Msg>();
        Map<Integer, Long> cleared = new HashMap<Integer, Long>(); // history removed up to this seq
        Map<Integer, Msg> read = new HashMap<Integer, Msg>();
        long created;

        List<Integer> users() {
            return group != null ? group.members : pair;
        }
    }

    static class Msg {
        long seq;
        String roomId, type;
        int user;
        long date;
        Object content;
    }

    static class Upload {
        byte[] data;
        String type, name, url;
    }

    static class Voucher {
        int id, userId, price;
        String name;
        long end;
        boolean used;
    }

    static class Event {
        long id;
        int userId;
        JSONObject json;
    }

    final String mBase;
    final JSONObject mContent;
    final long mStarted = System.currentTimeMillis();

    final Map<Integer, User> mUsers = new LinkedHashMap<Integer, User>();
    final Map<String, Session> mSessions = new HashMap<String, Session>();
    final Map<Integer, Group> mGroups = new LinkedHashMap<Integer, Group>();
    final Map<String, Room> mRooms = new LinkedHashMap<String, Room>();
    final List<Event> mEvents = new ArrayList<Event>();
    final List<Voucher> mVouchers = new ArrayList<Voucher>();
    long mLastEventId = 0;
    private final Map<String, Upload> mFiles = new HashMap<String, Upload>();
    private final Map<String, Integer> mCounters = new HashMap<String, Integer>();

    Db(String base) {
        mBase = base;
        try {
            mContent = (JSONObject) resolve(new JSONObject(loadContent()), base);
            JSONArray users = mContent.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject o = users.getJSONObject(i);
                User u = newUser(o.getInt("ID"));
                u.name = o.optString("NAME");
                u.gender = o.optInt("GENDER");
                u.dest = o.optString("DEST");
                u.avatar = o.has("AVATAR") ? o.getString("AVATAR") : null;
                u.allowQuery = false;
            }
            JSONArray groups = mContent.optJSONArray("officialGroups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                JSONObject o = groups.getJSONObject(i);
                Group g = new Group();
                g.id = nextId("group");
                g.type = 1;
                g.owner = o.getInt("OWNER");
                g.name = o.getString("NAME");
                g.des = o.optString("DES");
                g.avatar = o.has("AVATAR") ? o.getString("AVATAR") : null;
                g.members.add(g.owner);
                mGroups.put(g.id, g);
                Room room = groupRoom(g);
                JSONArray texts = o.optJSONArray("MESSAGES");
                for (int j = 0; texts != null && j < texts.length(); j++) {
                    addMsg(room, g.owner, "TEXT", texts.getString(j), "CHAT_NEW_MESSAGE", null);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stubserver: cannot load content.json", e);
        }
    }

    /** The content file: -Dindex.chat.stub.content, else stubs/stubserver/content.json, else the classpath. */
    private static String loadContent() throws Exception {
        String[] paths = {System.getProperty("index.chat.stub.content"), "stubs/stubserver/content.json",
                "../stubs/stubserver/content.json"};
        InputStream in = null;
        for (String p : paths) {
            if (p != null && new File(p).isFile()) {
                in = new FileInputStream(p);
                break;
            }
        }
        if (in == null) {
            in = Db.class.getResourceAsStream("/stubserver/content.json");
        }
        if (in == null) {
            throw new IllegalStateException("content.json not found");
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        in.close();
        return new String(bos.toByteArray(), UTF8);
    }

    /** Content strings "@/x" name files this server serves: they become absolute URLs. */
    private static Object resolve(Object v, String base) throws Exception {
        if (v instanceof String) {
            String s = (String) v;
            return s.startsWith("@/") ? base + s.substring(2) : s;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v, out = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                out.put(resolve(a.get(i), base));
            }
            return out;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v, out = new JSONObject();
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                out.put(k, resolve(o.get(k), base));
            }
            return out;
        }
        return v;
    }

    int nextId(String kind) {
        Integer n = mCounters.get(kind);
        n = n == null ? 1 : n + 1;
        mCounters.put(kind, n);
        return n;
    }

    // ---- users and sessions

    User newUser(int id) {
        User u = new User();
        u.id = id;
        u.remitUuid = UUID.randomUUID().toString();
        u.inviteCode = Integer.toString(id * 7919 + 100000, 36).toUpperCase();
        u.idNum = String.format("%08d", 10000000 + id);
        for (String k : new String[]{"ISNOTIFY", "ISCHATNOTIFY", "ISARTICLENOTIFY", "ISSHIPPINGNOTIFY", "ISQANOTIFY"}) {
            u.notify.put(k, 1);
        }
        mUsers.put(id, u);
        while (mCounters.get("user") == null || mCounters.get("user") < id) {
            nextId("user");
        }
        return u;
    }

    /** What a new account gets: membership of the official groups, the content's welcome points and vouchers. */
    void welcome(User u) throws Exception {
        for (Group g : mGroups.values()) {
            if (g.type == 1) {
                g.members.add(u.id);
            }
        }
        JSONObject w = mContent.optJSONObject("welcome");
        if (w == null) {
            return;
        }
        JSONArray vouchers = w.optJSONArray("vouchers");
        for (int i = 0; vouchers != null && i < vouchers.length(); i++) {
            JSONObject o = vouchers.getJSONObject(i);
            Voucher v = new Voucher();
            v.id = nextId("voucher");
            v.userId = u.id;
            v.name = o.getString("NAME");
            v.price = o.getInt("PRICE");
            v.end = System.currentTimeMillis() + o.optInt("DAYS", 90) * DAY;
            mVouchers.add(v);
        }
        if (w.optInt("POINTS") > 0) {
            addPoints(u, w.optInt("POINTS"), w.optString("POINTSTEXT"));
        }
    }

    void addPoints(User u, int points, String description) throws Exception {
        u.points += points;
        u.pointHist.add(new JSONObject().put("CREATETIME", format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", "Asia/Taipei"))
                .put("DESCRIPTION", description).put("OPERATOR", points >= 0 ? 1 : 0).put("POINT", String.valueOf(Math.abs(points))));
    }

    User userByAccount(int company, String account) {
        for (User u : mUsers.values()) {
            if (u.company == company && u.account != null && u.account.equalsIgnoreCase(account.trim())) {
                return u;
            }
        }
        return null;
    }

    User user(int id) throws StubServer.ApiError {
        User u = mUsers.get(id);
        if (u == null) {
            throw new StubServer.ApiError(404, "no such user " + id);
        }
        return u;
    }

    Session session(String token) {
        return token == null ? null : mSessions.get(token);
    }

    /** The signed-in user of the request's TOKEN; 403 (token expire) for an unknown or taken-over one. */
    User me(StubServer.Req r) throws StubServer.ApiError {
        Session s = session(r.str("TOKEN"));
        if (s == null || s.kicked) {
            throw new StubServer.ApiError(403, "token expire");
        }
        return mUsers.get(s.userId);
    }

    /** Opens a session; earlier sessions of the user are taken over and told so by an event. */
    JSONObject login(User u) throws Exception {
        for (Session s : mSessions.values()) {
            if (s.userId == u.id && !s.kicked) {
                s.kicked = true;
                post(u.id, "OTHER_USER_LOGIN", String.valueOf(u.id), params("USER", u.id),
                        new JSONObject().put("TOKEN", s.token));
            }
        }
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.userId = u.id;
        s.eventMark = mLastEventId;
        mSessions.put(s.token, s);
        return new JSONObject().put("USERID", u.id).put("TOKEN", s.token).put("AVATAR", orNull(u.avatar))
                .put("REMITUUID", u.remitUuid);
    }

    // ---- events

    void post(int userId, String type, String tarId, JSONArray param, JSONObject extra) throws Exception {
        Event e = new Event();
        e.id = ++mLastEventId;
        e.userId = userId;
        e.json = extra == null ? new JSONObject() : extra;
        e.json.put("EVENTID", String.valueOf(e.id)).put("E_TYPE", type).put("TAR_ID", tarId)
                .put("DATE", iso(System.currentTimeMillis())).put("PARAM", param);
        mEvents.add(e);
        if (mEvents.size() > EVENTS_KEPT) {
            mEvents.remove(0);
        }
    }

    static JSONArray params(Object... typeIdPairs) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i + 1 < typeIdPairs.length; i += 2) {
            a.put(new JSONObject().put("TYPE", typeIdPairs[i]).put("ID", typeIdPairs[i + 1]));
        }
        return a;
    }

    long firstKeptEventId() {
        return mEvents.isEmpty() ? mLastEventId + 1 : mEvents.get(0).id;
    }

    // ---- rooms and messages

    Room personalRoom(int a, int b) {
        String id = "P" + Math.min(a, b) + "_" + Math.max(a, b);
        Room room = mRooms.get(id);
        if (room == null) {
            room = new Room();
            room.id = id;
            room.pair.add(Math.min(a, b));
            room.pair.add(Math.max(a, b));
            room.created = System.currentTimeMillis();
            mRooms.put(id, room);
        }
        return room;
    }

    Room groupRoom(Group g) {
        Room room = mRooms.get(g.roomId());
        if (room == null) {
            room = new Room();
            room.id = g.roomId();
            room.group = g;
            room.created = System.currentTimeMillis();
            mRooms.put(room.id, room);
        }
        return room;
    }

    Room room(String id, User me) throws StubServer.ApiError {
        Room room = id == null ? null : mRooms.get(id);
        if (room == null || !room.users().contains(me.id)) {
            throw new StubServer.ApiError(404, "no such chat room " + id);
        }
        return room;
    }

    /** Adds a message and tells the room's other users (CHAT_NEW_MESSAGE, CHAT_ADD_USER, CHAT_REMOVE_USER). */
    Msg addMsg(Room room, int sender, String type, Object content, String eventType, List<Integer> alsoTell)
            throws Exception {
        Msg m = new Msg();
        m.seq = nextId("message");
        m.roomId = room.id;
        m.user = sender;
        m.type = type;
        m.content = content;
        m.date = System.currentTimeMillis();
        room.msgs.add(m);
        Set<Integer> tell = new LinkedHashSet<Integer>(room.users());
        if (alsoTell != null) {
            tell.addAll(alsoTell);
        }
        for (int uid : tell) {
            if (uid != sender) {
                post(uid, eventType, room.id, params("CHATROOM", room.id, "CHATMSG", String.valueOf(m.seq), "USER", sender),
                        new JSONObject().put("CHATROOMID", room.id).put("MESSAGEID", String.valueOf(m.seq)));
            }
        }
        return m;
    }

    List<Msg> visibleMsgs(Room room, User me) {
        Long cleared = room.cleared.get(me.id);
        List<Msg> out = new ArrayList<Msg>();
        for (Msg m : room.msgs) {
            if (cleared == null || m.seq > cleared) {
                out.add(m);
            }
        }
        return out;
    }

    // ---- JSON views

    JSONObject userJson(User viewer, User u) throws Exception {
        String alias = viewer == null ? null : viewer.aliases.get(u.id);
        return new JSONObject().put("ID", u.id).put("NAME", alias != null ? alias : u.name).put("DES", u.dest)
                .put("GENDER", u.gender).put("ISBLOCKADE", viewer != null && viewer.blocked.contains(u.id))
                .put("ISFRIEND", viewer != null && viewer.friends.contains(u.id)).put("AVATAR", orNull(u.avatar));
    }

    JSONObject groupJson(Group g) throws Exception {
        return new JSONObject().put("ID", g.id).put("NAME", g.name).put("DES", g.des).put("CHATROOMID", g.roomId())
                .put("AVATAR", orNull(g.avatar)).put("TYPE", g.type).put("USERS", new JSONArray(g.members));
    }

    JSONObject msgJson(Msg m) throws Exception {
        return new JSONObject().put("MESSAGEID", String.valueOf(m.seq)).put("CHATROOMID", m.roomId).put("USER", m.user)
                .put("DATE", iso(m.date)).put("CONTENT", new JSONObject().put("TYPE", m.type).put("CONTENT", m.content));
    }

    JSONObject roomJson(User viewer, Room room) throws Exception {
        List<Msg> msgs = visibleMsgs(room, viewer);
        Object last = "";
        long date = room.created;
        if (!msgs.isEmpty()) {
            Msg m = msgs.get(msgs.size() - 1);
            last = new JSONObject().put("TYPE", m.type).put("USERID", m.user).put("CONTENT", m.content);
            date = m.date;
        }
        String name;
        if (room.group != null) {
            name = room.group.name;
        } else {
            int other = room.pair.get(0) == viewer.id ? room.pair.get(1) : room.pair.get(0);
            name = userJson(viewer, mUsers.get(other)).getString("NAME");
        }
        return new JSONObject().put("CHATROOMID", room.id).put("CHATROOMNAME", name)
                .put("CHATROOMTYPE", room.group != null ? "GROUP" : "PERSONAL").put("LASTMSG", last).put("ISREMIND", true)
                .put("ISOFFICIAL", room.group != null && room.group.type == 1)
                .put("USERS", new JSONArray(room.users())).put("DATE", iso(date));
    }

    JSONArray readInfo(Room room) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<Integer, Msg> e : room.read.entrySet()) {
            a.put(new JSONObject().put("USERID", e.getKey()).put("DATE", iso(e.getValue().date)));
        }
        return a;
    }

    static Object orNull(Object v) {
        return v == null ? JSONObject.NULL : v;
    }

    static String urlEncode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---- dates

    /** ISO-8601 in UTC, e.g. 2024-05-01T08:30:00Z. */
    static String iso(long ms) {
        return format(ms, "yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC");
    }

    /** Taipei wall-clock time labelled Z: the fields the app shifts by -8 h. */
    static String isoTaipei(long ms) {
        return format(ms, "yyyy-MM-dd'T'HH:mm:ss'Z'", "Asia/Taipei");
    }

    static String format(long ms, String pattern, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date(ms));
    }

    /** yyyy-MM-dd (or any date with its digits in that order) as UTC midnight, ISO; JSON null when unknown. */
    static Object isoDay(String day) {
        String digits = day == null ? "" : day.replaceAll("[^0-9]", "");
        if (digits.length() != 8) {
            return JSONObject.NULL;
        }
        return digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6) + "T00:00:00Z";
    }

    // ---- files

    /** Keeps an upload and gives it an absolute URL on this server. */
    String keep(Upload u) {
        if (u == null) {
            return null;
        }
        String id = String.valueOf(nextId("file"));
        String name = u.name == null || u.name.isEmpty() ? "file" : u.name.replaceAll("[^A-Za-z0-9._-]", "_");
        u.url = mBase + "files/" + id + "/" + name;
        mFiles.put("/files/" + id + "/" + name, u);
        return u.url;
    }

    /** An uploaded file, or a file the content names under static/ (made on request), or null. */
    Upload fileAt(String path) {
        Upload u = mFiles.get(path);
        if (u != null || !path.startsWith("/static/")) {
            return u;
        }
        String name = path.substring(8);
        u = new Upload();
        u.name = name;
        if (name.endsWith(".png")) {
            Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(name);
            int w = 96, h = 96;
            if (m.find()) {
                w = Integer.parseInt(m.group(1));
                h = Integer.parseInt(m.group(2));
            }
            u.type = "image/png";
            u.data = png(w, h, 0x404040 | (name.hashCode() & 0xBFBFBF));
        } else if (name.endsWith(".pdf")) {
            u.type = "application/pdf";
            u.data = pdf(name);
        } else if (name.endsWith(".html")) {
            u.type = "text/html; charset=utf-8";
            u.data = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>"
                    + name.replace(".html", "") + "</h1></body></html>").getBytes(UTF8);
        } else {
            return null;
        }
        return u;
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        writeInt(out, data.length);
        byte[] t = type.getBytes("ISO-8859-1");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** A one-page PDF that shows its name. */
    static byte[] pdf(String title) {
        String text = title.replaceAll("[^A-Za-z0-9 ._-]", " ");
        String stream = "BT /F1 18 Tf 60 760 Td (" + text + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            sb.append(String.format("%010d 00000 n \n", off));
        }
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        return sb.toString().getBytes(Charset.forName("ISO-8859-1"));
    }
}
