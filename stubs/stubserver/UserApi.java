/*
 * Part of the stand-in for the app's server (which cannot be had here): log-in, sign-up, sessions,
 * friends and the user's own profile (user/*, chat/registerNotificationTokens). One method per call.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.Db.User;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.Handler;
import stubserver.StubServer.Req;

class UserApi {

    private final Db mDb;

    UserApi(Db db) {
        mDb = db;
    }

    void register(Map<String, Handler> r) {
        r.put("user/login2", this::login2);
        r.put("user/loginFB", this::loginFB);
        r.put("user/isOtherLogin", this::isOtherLogin);
        r.put("user/logout", this::logout);
        r.put("user/resetPassword", this::resetPassword);
        r.put("user/changePassword", this::changePassword);
        r.put("user/getFriends", this::getFriends);
        r.put("chat/registerNotificationTokens", this::registerNotificationTokens);
        r.put("user/preRegister", this::preRegister);
        r.put("user/register", this::signUp);
        r.put("user/memberRegister", this::memberRegister);
        r.put("user/registerFB", this::registerFB);
        r.put("user/searchUser", this::searchUser);
        r.put("user/addFriend", this::addFriend);
        r.put("user/removeFriend", this::removeFriend);
        r.put("user/getUserInfo", this::getUserInfo);
        r.put("user/getSelfInfo", this::getSelfInfo);
        r.put("user/editSelfInfo", this::editSelfInfo);
        r.put("user/changeAvatar", this::changeAvatar);
        r.put("user/updateBlockade", this::updateBlockade);
        r.put("user/editFriendName", this::editFriendName);
        r.put("user/updateLocation", this::updateLocation);
        r.put("user/checkVersion", this::checkVersion);
        r.put("user/getNotifyInfo", this::getNotifyInfo);
        r.put("user/editNotifyInfo", this::editNotifyInfo);
        r.put("user/editSelfArcInfo", this::editSelfArcInfo);
        r.put("user/getRemitEnable", this::getRemitEnable);
        r.put("user/getSelfArcAddressInfo", this::getSelfArcAddressInfo);
        r.put("user/editSelfArcAddress", this::editSelfArcAddress);
        r.put("user/insertInviteCodeIndexTest", this::insertInviteCode);
        r.put("user/getUserPointHistory", this::getUserPointHistory);
    }

    // ---- log-in and sessions

    private Object login2(Req r) throws Exception {
        User u = mDb.userByAccount(r.num("COMPANYID"), r.need("USERID"));
        if (u == null || !r.need("PASSWORD").equals(u.password)) {
            throw new ApiError(2000, "no this user or incorrect password");
        }
        return mDb.login(u);
    }

    private Object loginFB(Req r) throws Exception {
        User u = userByFb(r.num("COMPANYID"), r.need("USERID"));
        if (u == null) {
            throw new ApiError(2006, "this not register");
        }
        return mDb.login(u);
    }

    /** RESULT 0: no such session (expired or logged out), 1: taken over by another log-in, 2: current. */
    private Object isOtherLogin(Req r) throws Exception {
        Db.Session s = mDb.session(r.str("TOKEN"));
        return new JSONObject().put("RESULT", s == null ? 0 : s.kicked ? 1 : 2);
    }

    private Object logout(Req r) throws Exception {
        String token = r.str("TOKEN");
        if (token != null) {
            mDb.mSessions.remove(token);
        }
        return null;
    }

    /** Name and birthday must match the account's; the new password is the birthday, yyyyMMdd. */
    private Object resetPassword(Req r) throws Exception {
        User u = mDb.userByAccount(r.num("COMPANYID"), r.need("USERID"));
        String birthday = digits(r.need("BIRTHDAY"));
        if (u == null || !birthday.equals(digits(u.birthday)) || !u.name.trim().equalsIgnoreCase(r.need("NAME").trim())) {
            throw new ApiError(2000, "no this user or incorrect data");
        }
        u.password = birthday;
        return null;
    }

    private Object changePassword(Req r) throws Exception {
        User me = mDb.me(r);
        if (!r.need("OLDPASSWORD").equals(me.password)) {
            throw new ApiError(400, "舊密碼錯誤");
        }
        if (!r.need("NEWPASSWORD").equals(r.need("CONFIRMPASSWORD"))) {
            throw new ApiError(2003, "confirm password error");
        }
        me.password = r.need("NEWPASSWORD");
        return null;
    }

    private Object getFriends(Req r) throws Exception {
        User me = mDb.me(r);
        JSONArray users = new JSONArray(), groups = new JSONArray();
        for (int id : me.friends) {
            users.put(mDb.userJson(me, mDb.user(id)));
        }
        for (Db.Group g : mDb.mGroups.values()) {
            if (g.members.contains(me.id)) {
                groups.put(mDb.groupJson(g));
            }
        }
        return new JSONObject().put("USERS", users).put("GROUPS", groups);
    }

    private Object registerNotificationTokens(Req r) throws Exception {
        mDb.me(r);
        mDb.session(r.str("TOKEN")).deviceToken = r.str("DEVICETOKEN");
        return null;
    }

    // ---- sign-up

    /** 2004 for a registered account; ISMEMBER for a person on the company's member list (same birthday). */
    private Object preRegister(Req r) throws Exception {
        int company = r.num("COMPANYID");
        String account = r.need("USERID");
        if (mDb.userByAccount(company, account) != null) {
            throw new ApiError(2004, "this user already register");
        }
        JSONObject m = member(company, account);
        if (m == null || !digits(m.optString("BIRTHDAY")).equals(digits(r.need("BIRTHDAY")))) {
            return new JSONObject().put("ISMEMBER", false);
        }
        return new JSONObject().put("ISMEMBER", true).put("GENDER", m.optInt("GENDER")).put("NAME", m.optString("NAME"))
                .put("NICKNAME", m.optString("NICKNAME")).put("COMPANY", m.optString("COMPANY"))
                .put("DEST", m.optString("DEST")).put("BIRTHDAY", Db.isoDay(m.optString("BIRTHDAY")))
                .put("COUNTRY", m.optString("COUNTRY")).put("HOMETOWN", m.optString("HOMETOWN"))
                .put("WORKPLACE", m.optString("WORKPLACE")).put("ALLOWQUERY", m.optBoolean("ALLOWQUERY", true));
    }

    private Object signUp(Req r) throws Exception {
        int company = r.num("COMPANYID");
        if (mDb.userByAccount(company, r.need("USERID")) != null) {
            throw new ApiError(2001, "already has this user");
        }
        User u = newAccount(company, r);
        u.name = r.need("NAME");
        u.gender = r.num("GENDER", 0);
        return mDb.login(u);
    }

    private Object memberRegister(Req r) throws Exception {
        int company = r.num("COMPANYID");
        if (mDb.userByAccount(company, r.need("USERID")) != null) {
            throw new ApiError(2004, "this user already register");
        }
        JSONObject m = member(company, r.need("USERID"));
        if (m == null) {
            throw new ApiError(2006, "this not register");
        }
        User u = newAccount(company, r);
        u.name = m.optString("NAME");
        u.gender = m.optInt("GENDER");
        u.allowQuery = m.optBoolean("ALLOWQUERY", true);
        u.companyName = u.companyName.isEmpty() ? m.optString("COMPANY") : u.companyName;
        u.idNum = m.optString("IDNUM", u.idNum);
        return mDb.login(u);
    }

    private Object registerFB(Req r) throws Exception {
        int company = r.num("COMPANYID");
        if (userByFb(company, r.need("USERID")) != null) {
            throw new ApiError(2004, "this user already register");
        }
        User u = mDb.newUser(mDb.nextId("user"));
        u.company = company;
        u.fbId = r.need("USERID");
        u.name = r.str("NAME", "");
        u.avatar = r.str("PHOTO");
        mDb.welcome(u);
        return mDb.login(u);
    }

    private User newAccount(int company, Req r) throws Exception {
        User u = mDb.newUser(mDb.nextId("user"));
        u.company = company;
        u.account = r.need("USERID").trim().toUpperCase();
        u.password = r.need("PASSWORD");
        u.mobile = r.str("MOBILE", "");
        String day = digits(r.str("BIRTHDAY"));
        u.birthday = day.length() == 8 ? day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6) : null;
        u.nickname = r.str("NICKNAME", "");
        u.dest = r.str("DEST", "");
        u.country = r.str("COUNTRY", "");
        u.hometown = r.str("HOMETOWN", "");
        u.workplace = r.str("WORKPLACE", "");
        u.companyName = r.str("COMPANY", "");
        mDb.welcome(u);
        return u;
    }

    private JSONObject member(int company, String account) throws Exception {
        JSONArray members = mDb.mContent.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (m.optInt("COMPANYID") == company && m.optString("USERID").equalsIgnoreCase(account.trim())) {
                return m;
            }
        }
        return null;
    }

    private User userByFb(int company, String fbId) {
        for (User u : mDb.mUsers.values()) {
            if (u.company == company && fbId.equals(u.fbId)) {
                return u;
            }
        }
        return null;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    // ---- friends and other users

    /** FIELD JOB (the app's "company") and getUserInfo's JOB are the COMPANY a person gave. */
    private Object searchUser(Req r) throws Exception {
        User me = mDb.me(r);
        String field = r.need("FIELD"), key = r.need("KEY").trim().toLowerCase();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (User u : mDb.mUsers.values()) {
            String value = field.equals("HOMETOWN") ? u.hometown : field.equals("WORKPLACE") ? u.workplace
                    : field.equals("JOB") ? u.companyName : field.equals("MOBILE") ? u.mobile : u.name;
            if (u != me && u.allowQuery && !key.isEmpty() && value.toLowerCase().contains(key)) {
                found.add(mDb.userJson(me, u));
            }
        }
        return new JSONObject().put("RESULT", page(found, r.num("OFFSET", 0), r.num("COUNT", 30)));
    }

    /** Adds the user to my friends; if I am not theirs, they get an invitation (or this accepts theirs). */
    private Object addFriend(Req r) throws Exception {
        User me = mDb.me(r);
        User f = mDb.user(r.num("FRIENDID"));
        if (f == me) {
            throw new ApiError(400, "cannot add yourself");
        }
        me.friends.add(f.id);
        me.invitedBy.remove(f.id);
        if (!f.friends.contains(me.id) && f.invitedBy.add(me.id)) {
            mDb.post(f.id, "INVITE_FRIEND_OR_GROUP", String.valueOf(me.id), Db.params("USER", me.id), null);
        }
        return null;
    }

    private Object removeFriend(Req r) throws Exception {
        mDb.me(r).friends.remove(r.num("FRIENDID"));
        return null;
    }

    private Object getUserInfo(Req r) throws Exception {
        User me = mDb.me(r);
        User u = mDb.user(r.num("MEMBERID"));
        JSONObject view = mDb.userJson(me, u);
        return new JSONObject().put("ID", u.id).put("NAME", view.get("NAME")).put("DEST", u.dest).put("GENDER", u.gender)
                .put("ISBLOCKADE", view.get("ISBLOCKADE")).put("ISFRIEND", view.get("ISFRIEND"))
                .put("COUNTRY", u.country).put("HOMETOWN", u.hometown).put("WORKPLACE", u.workplace)
                .put("JOB", u.companyName).put("STATUS", u.status);
    }

    private Object updateBlockade(Req r) throws Exception {
        User me = mDb.me(r);
        int id = mDb.user(r.num("MEMBERID")).id;
        if (r.bool("ISBLOCKADE", true)) {
            me.blocked.add(id);
        } else {
            me.blocked.remove(id);
        }
        return null;
    }

    private Object editFriendName(Req r) throws Exception {
        User me = mDb.me(r);
        int id = mDb.user(r.num("FRIENDID")).id;
        String name = r.str("NAME", "").trim();
        if (name.isEmpty()) {
            me.aliases.remove(id);
        } else {
            me.aliases.put(id, name);
        }
        return null;
    }

    // ---- my profile

    private Object getSelfInfo(Req r) throws Exception {
        User me = mDb.me(r);
        JSONArray blocked = new JSONArray();
        for (int id : me.blocked) {
            User u = mDb.user(id);
            blocked.put(new JSONObject().put("ISBLOCKADE", true).put("USERID", u.id).put("NAME", u.name)
                    .put("AVATAR", Db.orNull(u.avatar)));
        }
        return new JSONObject().put("NAME", me.name).put("AVATAR", Db.orNull(me.avatar)).put("ALLOWQUERY", me.allowQuery)
                .put("BIRTHDAY", Db.isoDay(me.birthday)).put("GENDER", me.gender).put("ARCPIC", Db.orNull(me.arcPic))
                .put("USERPIC", Db.orNull(me.userPic)).put("ARCDATETIME", Db.isoDay(me.arcDate)).put("BLOCKADE", blocked)
                .put("NICKNAME", me.nickname).put("COMPANY", me.companyName).put("DEST", me.dest)
                .put("HOMETOWN", me.hometown).put("COUNTRY", me.country).put("WORKPLACE", me.workplace)
                .put("MOBILE", me.mobile).put("STATUS", me.status).put("IDNUM", me.idNum).put("ARCNO", Db.orNull(me.arcNo))
                .put("ARCBACKPIC", Db.orNull(me.arcBackPic)).put("INVITECODE", me.inviteCode)
                .put("ISINSERTINVITE", me.insertedInviteCode != null)
                .put("INSERTINVITECODE", Db.orNull(me.insertedInviteCode)).put("SHOWPOINT", me.points);
    }

    private Object editSelfInfo(Req r) throws Exception {
        User me = mDb.me(r);
        me.name = r.str("NAME", me.name);
        me.gender = r.num("GENDER", me.gender);
        me.mobile = r.str("MOBILE", me.mobile);
        me.status = r.str("STATUS", me.status);
        me.nickname = r.str("NICKNAME", me.nickname);
        me.dest = r.str("DEST", me.dest);
        me.country = r.str("COUNTRY", me.country);
        me.hometown = r.str("HOMETOWN", me.hometown);
        me.workplace = r.str("WORKPLACE", me.workplace);
        me.companyName = r.str("COMPANY", me.companyName);
        me.allowQuery = r.bool("ALLOWQUERY", me.allowQuery);
        return null;
    }

    /** Multipart; no AVATAR file removes the avatar. */
    private Object changeAvatar(Req r) throws Exception {
        User me = mDb.me(r);
        me.avatar = mDb.keep(r.file("AVATAR"));
        return new JSONObject().put("AVATAR", Db.orNull(me.avatar));
    }

    private Object updateLocation(Req r) throws Exception {
        User me = mDb.me(r);
        me.lat = r.dbl("LAT", me.lat);
        me.lng = r.dbl("LNG", me.lng);
        return null;
    }

    /** 10003 when VERSION is older than the content's minVersion. */
    private Object checkVersion(Req r) throws Exception {
        mDb.me(r);
        String[] have = r.str("VERSION", "0").split("\\."), need = mDb.mContent.optString("minVersion", "0").split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int h = i < have.length ? Integer.parseInt(digits(have[i]).isEmpty() ? "0" : digits(have[i])) : 0;
            int n = i < need.length ? Integer.parseInt(need[i]) : 0;
            if (h != n) {
                if (h < n) {
                    throw new ApiError(10003, "Silahkan unduh app versi terbaru, terima kasih.");
                }
                break;
            }
        }
        return null;
    }

    private Object getNotifyInfo(Req r) throws Exception {
        return new JSONObject(mDb.me(r).notify);
    }

    private Object editNotifyInfo(Req r) throws Exception {
        User me = mDb.me(r);
        for (String key : new ArrayList<String>(me.notify.keySet())) {
            me.notify.put(key, r.num(key, me.notify.get(key)) == 0 ? 0 : 1);
        }
        return null;
    }

    /** Multipart: the payer's ARC data, with optional ARCPIC, USERPIC and ARCBACKPIC images. */
    private Object editSelfArcInfo(Req r) throws Exception {
        User me = mDb.me(r);
        me.name = r.str("NAME", me.name);
        me.arcNo = r.str("ARCNO", me.arcNo);
        String birthday = digits(r.str("BIRTHDAY"));
        if (birthday.length() == 8) {
            me.birthday = birthday.substring(0, 4) + "-" + birthday.substring(4, 6) + "-" + birthday.substring(6);
        }
        me.arcDate = r.str("ARCDATE", me.arcDate);
        me.mobile = r.str("MOBILE", me.mobile);
        if (r.file("ARCPIC") != null) {
            me.arcPic = mDb.keep(r.file("ARCPIC"));
        }
        if (r.file("USERPIC") != null) {
            me.userPic = mDb.keep(r.file("USERPIC"));
        }
        if (r.file("ARCBACKPIC") != null) {
            me.arcBackPic = mDb.keep(r.file("ARCBACKPIC"));
        }
        return null;
    }

    private Object getRemitEnable(Req r) throws Exception {
        mDb.me(r);
        return new JSONObject().put("RemitEnable", mDb.mContent.optString("remitEnable", "1"));
    }

    /** Uploaded proof-of-address pictures, each waiting for review (status 2). */
    private Object getSelfArcAddressInfo(Req r) throws Exception {
        User me = mDb.me(r);
        JSONArray addrs = new JSONArray();
        for (int i = 0; i < me.addrPics.length; i++) {
            if (me.addrPics[i] != null) {
                addrs.put(new JSONObject().put("status", 2).put("position", i + 1).put("img", me.addrPics[i])
                        .put("enAddress", "").put("city", "").put("area", "").put("road", "").put("address", ""));
            }
        }
        return new JSONObject().put("ADDRS", addrs);
    }

    private Object editSelfArcAddress(Req r) throws Exception {
        User me = mDb.me(r);
        for (int i = 0; i < me.addrPics.length; i++) {
            if (r.file("PIC" + (i + 1)) != null) {
                me.addrPics[i] = mDb.keep(r.file("PIC" + (i + 1)));
            }
        }
        return null;
    }

    private Object insertInviteCode(Req r) throws Exception {
        User me = mDb.me(r);
        if (me.insertedInviteCode != null) {
            throw new ApiError(2009, "already insert invite code");
        }
        String code = r.need("INVITECODE").trim();
        for (User u : mDb.mUsers.values()) {
            if (u != me && u.inviteCode.equalsIgnoreCase(code)) {
                me.insertedInviteCode = u.inviteCode;
                return null;
            }
        }
        throw new ApiError(2010, "don't have this invite code");
    }

    private Object getUserPointHistory(Req r) throws Exception {
        User me = mDb.me(r);
        List<JSONObject> hist = new ArrayList<JSONObject>(me.pointHist);
        Collections.reverse(hist);
        return new JSONObject().put("TOTAL", hist.size())
                .put("HIST", page(hist, r.num("OFFSET", 0), r.num("COUNT", 20)));
    }

    static JSONArray page(List<?> items, int offset, int count) {
        JSONArray a = new JSONArray();
        for (int i = Math.max(offset, 0); i < items.size() && a.length() < count; i++) {
            a.put(items.get(i));
        }
        return a;
    }
}
