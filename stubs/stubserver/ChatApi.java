/*
 * Part of the stand-in for the app's server (which cannot be had here): chat rooms and messages
 * (chat/*), groups and invitations (user/addGroup2 … user/refuseInvite) and event polling (event/*).
 * One method per call.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stubserver.Db.Group;
import stubserver.Db.Msg;
import stubserver.Db.Room;
import stubserver.Db.User;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.Handler;
import stubserver.StubServer.Req;

/**
 * Handlers for chat, group and invitation calls over the shared mDb. Each handler takes the parsed
 * request and finds the caller with mDb.me, or by session for polling. It then reads or changes
 * mDb's rooms, groups and events, and returns the JSON answer, or null where the call has none.
 * Refusals are thrown as ApiError with a status code.
 */
class ChatApi {

    /**
     * Added to the current time in sendFile to give a file message its EXPIREDATE.
     */
    private static final long FILE_KEPT = 30 * Db.DAY;

    private final Db mDb;

    ChatApi(Db db) {
        mDb = db;
    }

    /**
     * Adds all 24 paths this class answers to the shared route map; as with any Map.put, a path
     * already there is replaced.
     */
    void register(Map<String, Handler> r) {
        r.put("chat/getChatRooms", this::getChatRooms);
        r.put("chat/getPersonalChatRoom", this::getPersonalChatRoom);
        r.put("chat/getChatRoomInfo", this::getChatRoomInfo);
        r.put("chat/getMessages", this::getMessages);
        r.put("chat/sendTextMessage", this::sendTextMessage);
        r.put("chat/sendEmojiMessage", this::sendEmojiMessage);
        r.put("chat/sendImageMessage", this::sendImageMessage);
        r.put("chat/sendFileMessage", this::sendFileMessage);
        r.put("chat/markMessageRead", this::markMessageRead);
        r.put("chat/getChatRoomReadInfo", this::getChatRoomReadInfo);
        r.put("chat/removeMessageHist", this::removeMessageHist);
        r.put("user/addGroup2", this::addGroup);
        r.put("user/leaveGroup", this::leaveGroup);
        r.put("user/editGroupName", this::editGroupName);
        r.put("user/editGroupDest", this::editGroupDest);
        r.put("user/getGroupInfo", this::getGroupInfo);
        r.put("user/addGroupMember", this::addGroupMember);
        r.put("user/removeGroupMember", this::removeGroupMember);
        r.put("user/changeGroupAvatar", this::changeGroupAvatar);
        r.put("user/getInviteList", this::getInviteList);
        r.put("user/joinGroup", this::joinGroup);
        r.put("user/refuseInvite", this::refuseInvite);
        r.put("event/getPollingEvent", this::getPollingEvent);
        r.put("event/markInviteEventRead", this::markInviteEventRead);
    }

    // ---- rooms

    /** My group rooms and the personal rooms with messages I can see, the latest first. */
    private Object getChatRooms(Req r) throws Exception {
        final User me = mDb.me(r);
        List<JSONObject> rooms = new ArrayList<JSONObject>();
        for (Room room : mDb.mRooms.values()) {
            if (room.users().contains(me.id) && (room.group != null || !mDb.visibleMsgs(room, me).isEmpty())) {
                rooms.add(mDb.roomJson(me, room));
            }
        }
        Collections.sort(rooms, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // Newest first, by plain string order of DATE; optString gives "" for a missing
                // DATE, which sorts last.
                return b.optString("DATE").compareTo(a.optString("DATE"));
            }
        });
        // Always the first page, with COUNT defaulting to 50.
        return new JSONObject().put("RESULT", UserApi.page(rooms, 0, r.num("COUNT", 50)));
    }

    private Object getPersonalChatRoom(Req r) throws Exception {
        User me = mDb.me(r);
        User other = mDb.user(r.num("USER"));
        // Asking for a personal room with oneself is refused with 400.
        if (other == me) {
            throw new ApiError(400, "cannot chat with yourself");
        }
        return mDb.roomJson(me, mDb.personalRoom(me.id, other.id));
    }

    private Object getChatRoomInfo(Req r) throws Exception {
        User me = mDb.me(r);
        Room room = mDb.room(r.str("CHATROOMID"), me);
        // The room answer is extended with READDATE, the same read information getChatRoomReadInfo
        // returns as RESULT.
        return mDb.roomJson(me, room).put("READDATE", mDb.readInfo(room));
    }

    // ---- messages

    /** MESSAGEID "-1": the latest COUNT; ISMORE false: all after MESSAGEID; ISMORE true: COUNT before it. Oldest first. */
    private Object getMessages(Req r) throws Exception {
        User me = mDb.me(r);
        List<Msg> msgs = mDb.visibleMsgs(mDb.room(r.str("CHATROOMID"), me), me);
        // A missing MESSAGEID counts as -1; a non-numeric one throws NumberFormatException.
        long anchor = Long.parseLong(r.str("MESSAGEID", "-1").trim());
        int count = r.num("COUNT", 20);
        boolean older = r.bool("ISMORE", false);
        List<Msg> picked = new ArrayList<Msg>();
        for (Msg m : msgs) {
            // Example with visible seqs 1 to 10 and COUNT 3: anchor -1 picks all ten and keeps 8,
            // 9, 10. Anchor 5 with ISMORE true picks 1 to 4 and keeps 2, 3, 4. Anchor 5 with
            // ISMORE false returns 6 to 10, with COUNT not applied.
            if (anchor < 0 || (older ? m.seq < anchor : m.seq > anchor)) {
                picked.add(m);
            }
        }
        if (anchor < 0 || older) {
            // Trimming from the front keeps the newest COUNT while leaving them oldest first.
            picked = picked.subList(Math.max(0, picked.size() - count), picked.size());
        }
        JSONArray result = new JSONArray();
        for (Msg m : picked) {
            result.put(mDb.msgJson(m));
        }
        return new JSONObject().put("RESULT", result);
    }

    private Object sendTextMessage(Req r) throws Exception {
        return send(r, "TEXT", r.need("CONTENT"));
    }

    /** CONTENT is the JSON text {"EMOJI_GROUP_ID":…,"EMOJI_ID":…}; it is kept as sent. */
    private Object sendEmojiMessage(Req r) throws Exception {
        // need only enforces that CONTENT is present; the stored content is r.raw's value.
        r.need("CONTENT");
        return send(r, "EMOJI", r.raw("CONTENT"));
    }

    private Object sendImageMessage(Req r) throws Exception {
        return sendFile(r, true);
    }

    private Object sendFileMessage(Req r) throws Exception {
        return sendFile(r, false);
    }

    private Object sendFile(Req r, boolean image) throws Exception {
        Db.Upload file = r.file("FILE");
        // Both image and file messages require the FILE part, or 400.
        if (file == null) {
            throw new ApiError(400, "missing FILE");
        }
        String url = mDb.keep(file);
        JSONObject content = new JSONObject().put("FILENAME", file.name).put("FILELINK", url)
                .put("EXPIREDATE", Db.iso(System.currentTimeMillis() + FILE_KEPT));
        if (image) {
            // An image's snapshot link is the same URL as the file itself.
            content.put("FILESNAPSHOTLINK", url);
        }
        // send answers MESSAGEID and DATE. The file fields are copied onto that answer,
        // FILESNAPSHOTLINK only when it was set.
        JSONObject answer = (JSONObject) send(r, image ? "IMAGE" : "FILE", content);
        for (String k : new String[]{"FILENAME", "FILELINK", "EXPIREDATE", "FILESNAPSHOTLINK"}) {
            if (content.has(k)) {
                answer.put(k, content.get(k));
            }
        }
        return answer;
    }

    private Object send(Req r, String type, Object content) throws Exception {
        User me = mDb.me(r);
        Room room = mDb.room(r.str("CHATROOMID"), me);
        // The last argument is null here, while removeMember passes a list holding the removed id.
        Msg m = mDb.addMsg(room, me.id, type, content, "CHAT_NEW_MESSAGE", null);
        // MESSAGEID goes out as a string of the message's seq, the form getMessages and
        // markMessageRead parse back.
        return new JSONObject().put("MESSAGEID", String.valueOf(m.seq)).put("DATE", Db.iso(m.date));
    }

    private Object markMessageRead(Req r) throws Exception {
        User me = mDb.me(r);
        Room room = mDb.room(r.str("CHATROOMID"), me);
        long seq = Long.parseLong(r.need("MESSAGEID").trim());
        Msg last = room.read.get(me.id);
        for (Msg m : room.msgs) {
            // The read mark only moves forward. With my mark at seq 7, marking 5 or 7 changes
            // nothing, while marking 9 stores that message and posts CHAT_MARK_READ to every other
            // user of the room. A seq not in the room is ignored.
            if (m.seq == seq && (last == null || last.seq < seq)) {
                room.read.put(me.id, m);
                for (int uid : room.users()) {
                    if (uid != me.id) {
                        mDb.post(uid, "CHAT_MARK_READ", room.id, Db.params("CHATROOM", room.id, "USER", me.id),
                                new JSONObject().put("CHATROOMID", room.id).put("MESSAGEID", String.valueOf(seq)));
                    }
                }
            }
        }
        return null;
    }

    private Object getChatRoomReadInfo(Req r) throws Exception {
        User me = mDb.me(r);
        return new JSONObject().put("RESULT", mDb.readInfo(mDb.room(r.str("CHATROOMID"), me)));
    }

    /** Hides the room's messages so far from me (the others keep them). */
    private Object removeMessageHist(Req r) throws Exception {
        User me = mDb.me(r);
        Room room = mDb.room(r.str("CHATROOMID"), me);
        // Stores the seq of the room's last message as my cleared point, or 0 for an empty room.
        room.cleared.put(me.id, room.msgs.isEmpty() ? 0L : room.msgs.get(room.msgs.size() - 1).seq);
        return null;
    }

    // ---- groups

    /** Multipart: NAME, DES, USERS "[ids]" (they are invited), optional AVATAR. */
    private Object addGroup(Req r) throws Exception {
        User me = mDb.me(r);
        Group g = new Group();
        g.id = mDb.nextId("group");
        g.owner = me.id;
        g.name = r.need("NAME");
        g.des = r.str("DES", "");
        // AVATAR is optional, so keep may be handed null here.
        g.avatar = mDb.keep(r.file("AVATAR"));
        g.members.add(me.id);
        mDb.mGroups.put(g.id, g);
        mDb.groupRoom(g);
        // Invitations go out after groupRoom, and each carries g.roomId() as its CHATROOM
        // parameter.
        invite(me, g, r.arr("USERS"));
        return new JSONObject().put("GROUPID", g.id).put("CHATROOMID", g.roomId());
    }

    private void invite(User me, Group g, JSONArray ids) throws Exception {
        for (int i = 0; i < ids.length(); i++) {
            User u = mDb.user(ids.getInt(i));
            // Current members are skipped, and a user is posted INVITE_FRIEND_OR_GROUP only when
            // inviting.add returns true.
            if (!g.members.contains(u.id) && g.inviting.add(u.id)) {
                mDb.post(u.id, "INVITE_FRIEND_OR_GROUP", String.valueOf(g.id),
                        Db.params("CHATROOM", g.roomId(), "USER", me.id), null);
            }
        }
    }

    /** The group of GROUPID, if I am a member; 401 (permission denied) otherwise. */
    private Group myGroup(Req r, User me) throws ApiError {
        Group g = mDb.mGroups.get(r.num("GROUPID"));
        if (g == null || !g.members.contains(me.id)) {
            throw new ApiError(401, "permission denied");
        }
        return g;
    }

    private Object leaveGroup(Req r) throws Exception {
        User me = mDb.me(r);
        Group g = myGroup(r, me);
        // Leaving is removal of myself by myself, so it also posts a REMOVEUSER message.
        removeMember(me, g, me.id);
        return null;
    }

    private void removeMember(User by, Group g, int id) throws Exception {
        g.members.remove(Integer.valueOf(id));
        List<Integer> tell = new ArrayList<Integer>();
        tell.add(id);
        // By now id is gone from g.members, so it is handed to addMsg separately in tell.
        mDb.addMsg(mDb.groupRoom(g), by.id, "REMOVEUSER", new JSONObject().put("USER", id), "CHAT_REMOVE_USER", tell);
    }

    private Object editGroupName(Req r) throws Exception {
        User me = mDb.me(r);
        myGroup(r, me).name = r.need("NAME");
        return null;
    }

    private Object editGroupDest(Req r) throws Exception {
        User me = mDb.me(r);
        // The description is read from DEST, not DES as in addGroup; a missing DEST sets it to
        // empty.
        myGroup(r, me).des = r.str("DEST", "");
        return null;
    }

    /** For members and invited users. */
    private Object getGroupInfo(Req r) throws Exception {
        User me = mDb.me(r);
        Group g = mDb.mGroups.get(r.num("GROUPID"));
        // Unlike myGroup, this also admits users who are only invited.
        if (g == null || !(g.members.contains(me.id) || g.inviting.contains(me.id))) {
            throw new ApiError(401, "permission denied");
        }
        JSONArray inviting = new JSONArray(), members = new JSONArray();
        for (int id : g.inviting) {
            inviting.put(mDb.userJson(me, mDb.user(id)));
        }
        for (int id : g.members) {
            members.put(mDb.userJson(me, mDb.user(id)));
        }
        return new JSONObject().put("RESULT", new JSONObject().put("ID", g.id).put("NAME", g.name).put("DES", g.des)
                .put("CHATROOMID", g.roomId()).put("AVATAR", Db.orNull(g.avatar))
                .put("INVITEINGUSERS", inviting).put("MEMBERUSERS", members));
    }

    private Object addGroupMember(Req r) throws Exception {
        User me = mDb.me(r);
        invite(me, myGroup(r, me), r.arr("USERS"));
        return null;
    }

    /** Removes a member (told by a REMOVEUSER message) or withdraws an invitation. */
    private Object removeGroupMember(Req r) throws Exception {
        User me = mDb.me(r);
        Group g = myGroup(r, me);
        int id = r.num("MEMBERID");
        // myGroup checks only membership, so any member may do this. A member is removed with a
        // REMOVEUSER message, while anyone else only loses a pending invitation, with no event. An
        // id that is neither changes nothing.
        if (g.members.contains(id)) {
            removeMember(me, g, id);
        } else {
            g.inviting.remove(id);
        }
        return null;
    }

    /** Multipart: GROUPID, optional AVATAR (none removes it). */
    private Object changeGroupAvatar(Req r) throws Exception {
        User me = mDb.me(r);
        Group g = myGroup(r, me);
        g.avatar = mDb.keep(r.file("AVATAR"));
        return new JSONObject().put("AVATAR", Db.orNull(g.avatar));
    }

    // ---- invitations

    private Object getInviteList(Req r) throws Exception {
        User me = mDb.me(r);
        JSONArray users = new JSONArray(), groups = new JSONArray();
        for (int id : me.invitedBy) {
            if (!me.blocked.contains(id)) { // a blocked person's invitation is not shown
                users.put(mDb.userJson(me, mDb.user(id)));
            }
        }
        for (Group g : mDb.mGroups.values()) {
            // Group invitations are found by scanning every group for my id in its inviting.
            if (g.inviting.contains(me.id)) {
                groups.put(mDb.groupJson(g));
            }
        }
        return new JSONObject().put("USERS", users).put("GROUPS", groups);
    }

    private Object joinGroup(Req r) throws Exception {
        User me = mDb.me(r);
        Group g = mDb.mGroups.get(r.num("GROUPID"));
        // remove both checks and consumes the invitation, so joining without one, or a second
        // time, gets 401.
        if (g == null || !g.inviting.remove(me.id)) {
            throw new ApiError(401, "permission denied");
        }
        g.members.add(me.id);
        // The ADDUSER content is an array holding only my id.
        mDb.addMsg(mDb.groupRoom(g), me.id, "ADDUSER", new JSONArray().put(me.id), "CHAT_ADD_USER", null);
        return null;
    }

    private Object refuseInvite(Req r) throws Exception {
        User me = mDb.me(r);
        int target = r.num("TARID");
        // Any TYPE other than GROUP is taken as a personal invitation from TARID; refusing an
        // unknown group does nothing.
        if ("GROUP".equals(r.need("TYPE"))) {
            Group g = mDb.mGroups.get(target);
            if (g != null) {
                g.inviting.remove(me.id);
            }
        } else {
            me.invitedBy.remove(target);
        }
        return null;
    }

    // ---- events

    /**
     * The user's events after EVENTID; with -1, those since the session began plus unread invitations.
     * 10000 when EVENTID is older than the events kept (the app starts again from -1), 403 for an unknown
     * token. A session taken over by another log-in still gets its events (OTHER_USER_LOGIN among them).
     */
    private Object getPollingEvent(Req r) throws Exception {
        // The token goes through mDb.session rather than mDb.me, and an unknown token gives 403.
        Db.Session s = mDb.session(r.str("TOKEN"));
        if (s == null) {
            throw new ApiError(403, "token expire");
        }
        User me = mDb.user(s.userId);
        long anchor = Long.parseLong(r.str("EVENTID", "-1").trim());
        // Example: if firstKeptEventId() is 40 and mLastEventId is 60, EVENTID 39 to 60 passes,
        // with 39 returning every kept event. EVENTID 38 or 61 gives 10000.
        if (anchor >= 0 && (anchor < mDb.firstKeptEventId() - 1 || anchor > mDb.mLastEventId)) {
            throw new ApiError(10000, "event expire");
        }
        JSONArray result = new JSONArray();
        for (Db.Event e : mDb.mEvents) {
            boolean invite = e.json.getString("E_TYPE").equals("INVITE_FRIEND_OR_GROUP");
            // With an anchor, only my events after it are returned. With -1, it is my events after
            // the session's eventMark, plus invitation events after my inviteReadMark even if they
            // came before the session.
            if (e.userId == me.id && (anchor >= 0 ? e.id > anchor
                    : e.id > s.eventMark || (invite && e.id > me.inviteReadMark))) {
                result.put(e.json);
            }
        }
        return new JSONObject().put("RESULT", result);
    }

    private Object markInviteEventRead(Req r) throws Exception {
        User me = mDb.me(r);
        // Math.max keeps the mark from going back when an older EVENTID is marked.
        me.inviteReadMark = Math.max(me.inviteReadMark, Long.parseLong(r.need("EVENTID").trim()));
        return null;
    }
}
