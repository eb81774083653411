/*
 * Answers friend, family, chat-group and chat-message requests by registering one handler per
 * request path on the Backend, each handler reading and changing rows (string-keyed maps) in the
 * Backend's tables named friends, family, informs, groups, groupMembers and chats. Most handlers
 * return notLoggedIn when the request has no uid. A friendship is kept as two mirrored rows, so
 * adding writes both directions, and deleting removes both together with the caller's own family
 * link to that user. In send, messages and conversations, a groupId other than absent or "0"
 * selects a group conversation, which the caller must belong to; otherwise the message is private
 * between the caller and toUid. Conversations keeps one latest message per peer or group, keyed by
 * "u" or "g" plus the id.
 */
package server;

import static server.Backend.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Backend stand-in: friends, family, chat groups and their members, and chat messages. */
class FriendApi {

    static void register(Backend b) {
        b.route("base/base/findFriendList.htm", r -> contacts(r, "friends", "friendId"));
        b.route("base/base/findFamilyList.htm", r -> contacts(r, "family", "familyId"));
        b.route("base/base/findFriendListByFamily.htm", FriendApi::friendsNotFamily);
        b.route("base/base/addFriend.htm", FriendApi::addFriend);
        b.route("base/base/deleteFriend.htm", FriendApi::deleteFriend);
        b.route("base/base/editFriendRemark.htm", r -> remark(r, "friends", "friendId"));
        b.route("base/base/addFamily.htm", r -> addFamily(r, r.list("familyId")));
        b.route("base/base/addFamilyList.htm", r -> addFamily(r, r.list("familyIdList")));
        b.route("base/base/deleteFamily.htm", FriendApi::deleteFamily);
        b.route("base/base/editFamilyRemark.htm", r -> remark(r, "family", "familyId"));
        b.route("chat/groups/createChatGroup.htm", FriendApi::createGroup);
        b.route("chat/groups/findGroupById.htm", FriendApi::group);
        b.route("chat/groups/updateChatGroups.htm", FriendApi::updateGroup);
        b.route("chat/member/addChatMember.htm", r -> addMembers(r, r.list("userId")));
        b.route("chat/member/addChatMemberList.htm", r -> addMembers(r, r.list("userIdList")));
        b.route("chat/member/removeChatMember.htm", FriendApi::removeMember);
        b.route("chat/member/listChatMember.htm", r -> ok(members(r.b, r.p("groupId"))));
        b.route("chat/member/remarkChatMember.htm", FriendApi::remarkMember);
        b.route("chat/content/sendchatcontent.htm", FriendApi::send);
        b.route("chat/content/findchatcontent.htm", FriendApi::messages);
        b.route("chat/content/deletechatcontent.htm", FriendApi::deleteMessages);
        b.route("chat/content/dynamicchatcontent.htm", FriendApi::conversations);
    }

    static boolean isFriend(Backend b, Object uid, Object other) {
        for (Map<String, Object> m : b.all("friends", "userId", uid))
            if (eq(m.get("friendId"), other))
                return true;
        return false;
    }

    static Map<String, Object> link(Backend b, String table, String key, Object uid, Object other) {
        for (Map<String, Object> m : b.all(table, "userId", uid))
            if (eq(m.get(key), other))
                return m;
        return null;
    }

    /** A contact row; createtime is epoch millis (FriendsActivity reads it as a Long). */
    static Map<String, Object> contactRow(Backend b, Map<String, Object> m, String key) {
        Map<String, Object> u = b.user(m.get(key));
        return row("id", m.get(key), "userId", m.get(key), "nickname", u.get("nickname"), "remark", s(m.get("remark")),
                "icon", icon(m.get(key)), "signature", u.get("signature"), "createtime", ms(m.get("createtime")));
    }

    static Object contacts(Req r, String table, String key) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        List<Map<String, Object>> all = r.b.all(table, "userId", uid);
        return ok(map(page(r, all, "createtime"), m -> contactRow(r.b, m, key))).with("friendCount", all.size());
    }

    static Object friendsNotFamily(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        List<Map<String, Object>> rows = r.b.where("friends", m -> eq(m.get("userId"), uid) && link(r.b, "family", "familyId", uid, m.get("friendId")) == null);
        return ok(map(page(r, rows, "createtime"), m -> contactRow(r.b, m, "friendId")));
    }

    /** Friendship goes both ways; the new friend gets a notice. */
    static Object addFriend(Req r) {
        String uid = r.uid(), other = r.p("friendId");
        if (uid == null)
            return notLoggedIn();
        if (r.b.user(other) == null || other.equals(uid))
            return fail("该用户不存在");
        if (isFriend(r.b, uid, other))
            return fail("你们已经是好友了");
        String now = r.b.now();
        r.b.insert("friends", "id", r.b.id(), "userId", uid, "friendId", other, "remark", "", "createtime", now);
        r.b.insert("friends", "id", r.b.id(), "userId", other, "friendId", uid, "remark", "", "createtime", now);
        r.b.insert("informs", "id", r.b.id(), "userId", other, "content", r.b.nick(uid) + "添加你为好友", "createtime", now);
        return ok().with("info", "添加好友成功");
    }

    static Object deleteFriend(Req r) {
        String uid = r.uid(), other = r.p("friendId");
        if (uid == null)
            return notLoggedIn();
        boolean gone = r.b.t("friends").removeIf(m -> eq(m.get("userId"), uid) && eq(m.get("friendId"), other)
                || eq(m.get("userId"), other) && eq(m.get("friendId"), uid));
        r.b.t("family").removeIf(m -> eq(m.get("userId"), uid) && eq(m.get("familyId"), other));
        return gone ? ok().with("info", "删除成功") : fail("对方不是你的好友");
    }

    static Object remark(Req r, String table, String key) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> m = link(r.b, table, key, uid, r.p(key));
        if (m == null)
            return fail("联系人不存在");
        m.put("remark", r.p("remark", ""));
        return ok().with("info", "修改成功");
    }

    static Object addFamily(Req r, List<String> ids) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        if (ids.isEmpty())
            return fail("请选择家人");
        for (String id : ids) {
            if (r.b.user(id) == null || id.equals(uid))
                return fail("该用户不存在");
            if (link(r.b, "family", "familyId", uid, id) == null)
                r.b.insert("family", "id", r.b.id(), "userId", uid, "familyId", id, "remark", "", "createtime", r.b.now());
        }
        return ok().with("info", "添加成功");
    }

    static Object deleteFamily(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        boolean gone = r.b.t("family").removeIf(m -> eq(m.get("userId"), uid) && eq(m.get("familyId"), r.p("familyId")));
        return gone ? ok().with("info", "删除成功") : fail("对方不是你的家人");
    }

    // ---- groups ----

    static boolean member(Backend b, Object groupId, Object uid) {
        for (Map<String, Object> m : b.all("groupMembers", "groupId", groupId))
            if (eq(m.get("userId"), uid))
                return true;
        return false;
    }

    static List<Map<String, Object>> members(Backend b, Object groupId) {
        return map(b.all("groupMembers", "groupId", groupId), m -> row("id", m.get("userId"), "userId", m.get("userId"),
                "nickname", b.nick(m.get("userId")), "remark", s(m.get("remark")), "icon", icon(m.get("userId")),
                "createtime", m.get("createtime")));
    }

    /** A group of the caller and the users in userIdList; its name defaults to the members'
     * nicknames. */
    static Object createGroup(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        List<String> ids = new ArrayList<>(List.of(uid));
        for (String id : r.list("userIdList").isEmpty() ? r.list("userId") : r.list("userIdList"))
            if (r.b.user(id) != null && !ids.contains(id))
                ids.add(id);
        List<String> names = new ArrayList<>();
        for (String id : ids)
            if (!r.b.nick(id).isEmpty())
                names.add(r.b.nick(id));
        String gid = r.b.id(), now = r.b.now();
        r.b.insert("groups", "groupId", gid, "groupName", r.p("groupName", String.join("、", names)), "createUser", uid, "createtime", now);
        for (String id : ids)
            r.b.insert("groupMembers", "id", r.b.id(), "groupId", gid, "userId", id, "remark", "", "createtime", now);
        return ok(groupRow(r.b, r.b.one("groups", "groupId", gid))).with("groupId", gid).with("info", "创建成功");
    }

    static Map<String, Object> groupRow(Backend b, Map<String, Object> g) {
        return row("groupId", g.get("groupId"), "groupName", g.get("groupName"), "createUser", g.get("createUser"),
                "memberCount", b.all("groupMembers", "groupId", g.get("groupId")).size(), "members", members(b, g.get("groupId")),
                "createtime", g.get("createtime"));
    }

    static Object group(Req r) {
        Map<String, Object> g = r.b.one("groups", "groupId", r.p("groupId"));
        return g == null ? fail("群组不存在") : ok(groupRow(r.b, g));
    }

    static Object updateGroup(Req r) {
        Map<String, Object> g = r.b.one("groups", "groupId", r.p("groupId"));
        if (g == null || !member(r.b, g.get("groupId"), r.uid()))
            return fail("您不在该群组中");
        if (r.p("groupName") != null)
            g.put("groupName", r.p("groupName"));
        return ok(groupRow(r.b, g)).with("info", "修改成功");
    }

    static Object addMembers(Req r, List<String> ids) {
        Map<String, Object> g = r.b.one("groups", "groupId", r.p("groupId"));
        if (g == null || !member(r.b, g.get("groupId"), r.uid()))
            return fail("您不在该群组中");
        for (String id : ids)
            if (r.b.user(id) != null && !member(r.b, g.get("groupId"), id))
                r.b.insert("groupMembers", "id", r.b.id(), "groupId", g.get("groupId"), "userId", id, "remark", "", "createtime", r.b.now());
        return ok(members(r.b, g.get("groupId"))).with("info", "添加成功");
    }

    /** The group's creator removes a member; a member may remove (quit) themself. */
    static Object removeMember(Req r) {
        String uid = r.uid();
        Map<String, Object> g = r.b.one("groups", "groupId", r.p("groupId"));
        String who = r.p("userId", uid);
        if (g == null || !(eq(g.get("createUser"), uid) || eq(who, uid)))
            return fail("没有权限");
        boolean gone = r.b.t("groupMembers").removeIf(m -> eq(m.get("groupId"), g.get("groupId")) && eq(m.get("userId"), who));
        return gone ? ok().with("info", "操作成功") : fail("该用户不在群组中");
    }

    static Object remarkMember(Req r) {
        for (Map<String, Object> m : r.b.all("groupMembers", "groupId", r.p("groupId")))
            if (eq(m.get("userId"), r.p("userId")) && member(r.b, r.p("groupId"), r.uid())) {
                m.put("remark", r.p("remark", ""));
                return ok().with("info", "修改成功");
            }
        return fail("该用户不在群组中");
    }

    // ---- chat ----

    static final String[] FILE_PARTS = {"file", "img", "image", "audio", "video"};

    static Map<String, Object> messageRow(Backend b, Map<String, Object> c, String me) {
        Map<String, Object> m = new LinkedHashMap<>(c);
        m.putAll(row("nickname", b.nick(c.get("fromUid")), "icon", icon(c.get("fromUid")), "isMe", eq(c.get("fromUid"), me) ? "1" : "0"));
        return m;
    }

    /** A message to toUid or to the group groupId: text content, or a file part (img, audio,
     * video, file) with type (0 text, 1 image, 2 audio, 3 video, 4 location). */
    static Object send(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        String to = r.p("toUid"), group = r.p("groupId");
        if (group != null && !"0".equals(group) ? !member(r.b, group, uid) : r.b.user(to) == null)
            return fail("对方不存在");
        String id = r.b.id(), file = "";
        for (String part : FILE_PARTS)
            if (r.file(part) != null)
                file = r.b.keep("/pxs_/chat/" + id + "_" + part, r.file(part));
        if (file.isEmpty() && r.p("content") == null)
            return fail("请输入内容");
        Map<String, Object> c = r.b.insert("chats", "id", id, "fromUid", uid, "toUid", group != null && !"0".equals(group) ? "" : to,
                "groupId", group != null && !"0".equals(group) ? group : "", "content", r.p("content", ""), "type", r.p("type", "0"),
                "file", file, "audioSize", r.p("audioSize", ""), "createtime", r.b.now());
        return ok(messageRow(r.b, c, uid)).with("info", "发送成功");
    }

    static boolean inConversation(Map<String, Object> c, String me, String to, String group) {
        if (group != null && !"0".equals(group))
            return eq(c.get("groupId"), group);
        return s(c.get("groupId")).isEmpty() && (eq(c.get("fromUid"), me) && eq(c.get("toUid"), to) || eq(c.get("fromUid"), to) && eq(c.get("toUid"), me));
    }

    static Object messages(Req r) {
        String uid = r.uid(), to = r.p("toUid"), group = r.p("groupId");
        if (uid == null)
            return notLoggedIn();
        if (group != null && !"0".equals(group) && !member(r.b, group, uid))
            return fail("您不在该群组中");
        List<Map<String, Object>> rows = r.b.where("chats", c -> inConversation(c, uid, to, group));
        return ok(map(page(r, rows, "createtime"), c -> messageRow(r.b, c, uid)));
    }

    /** Deletes a message (id) of the caller's, or the caller's whole conversation with toUid. */
    static Object deleteMessages(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        List<String> ids = r.list("id");
        String to = r.p("toUid");
        boolean gone = r.b.t("chats").removeIf(c -> ids.contains(s(c.get("id"))) && (eq(c.get("fromUid"), uid) || eq(c.get("toUid"), uid))
                || ids.isEmpty() && to != null && inConversation(c, uid, to, null));
        return gone ? ok().with("info", "删除成功") : fail("没有可删除的消息");
    }

    /** Newest time of a message to the user from someone else (private or in their groups). */
    static long newestChat(Backend b, String uid) {
        long t = 0;
        for (Map<String, Object> c : b.t("chats"))
            if (!eq(c.get("fromUid"), uid) && (eq(c.get("toUid"), uid) || member(b, c.get("groupId"), uid)))
                t = Math.max(t, ms(c.get("createtime")));
        return t;
    }

    /** The caller's conversations, newest first: one row per person or group with its last
     * message. */
    static Object conversations(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Map<String, Object>> last = new LinkedHashMap<>();
        for (Map<String, Object> c : r.b.t("chats")) {
            String key;
            if (!s(c.get("groupId")).isEmpty())
                key = member(r.b, c.get("groupId"), uid) ? "g" + c.get("groupId") : null;
            else
                key = eq(c.get("fromUid"), uid) ? "u" + c.get("toUid") : eq(c.get("toUid"), uid) ? "u" + c.get("fromUid") : null;
            if (key != null && (last.get(key) == null || ms(c.get("createtime")) > ms(last.get(key).get("createtime"))))
                last.put(key, c);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : last.entrySet()) {
            Map<String, Object> c = e.getValue();
            boolean group = e.getKey().startsWith("g");
            String id = e.getKey().substring(1);
            Map<String, Object> g = group ? r.b.one("groups", "groupId", id) : null;
            rows.add(row("id", id, "type", group ? "1" : "0", "toUid", group ? "" : id, "groupId", group ? id : "",
                    "name", group ? (g == null ? "" : g.get("groupName")) : r.b.nick(id), "icon", group ? "" : icon(id),
                    "fromUid", c.get("fromUid"), "content", c.get("content"), "msgType", c.get("type"), "createtime", c.get("createtime")));
        }
        return ok(page(r, rows, "createtime"));
    }
}
