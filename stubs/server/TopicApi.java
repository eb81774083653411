package server;

import static server.Backend.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Backend stand-in: spaces, topics and their comments, attention/fans, and the notices
 * (mentions, replies, system notices). */
class TopicApi {

    static void register(Backend b) {
        b.route("base/base/findSpace.htm", TopicApi::space);
        b.route("topic/TopicController/getTopicList.htm", TopicApi::topics);
        b.route("topic/TopicController/getTopicInfo.htm", TopicApi::topicInfo);
        b.route("topic/TopicController/addTopic.htm", TopicApi::addTopic);
        b.route("topic/TopicController/deleteTopic.htm", TopicApi::deleteTopic);
        b.route("topic/TopicController/addReprint.htm", TopicApi::reprint);
        b.route("topic/TopicController/getShareTopicListByAndroid.htm", r -> ok(map(page(r, r.b.t("topics"), "topicCreatetime"), t -> topicRow(r.b, t))));
        b.route("topic/TopicCommentController/getTopicComment.htm", TopicApi::comments);
        b.route("topic/TopicCommentController/addTopicComment.htm", TopicApi::addComment);
        b.route("topic/TopicCommentController/addTopicCommentReply.htm", TopicApi::addComment);
        b.route("topic/TopicCommentController/deleteTopicComment.htm", TopicApi::deleteComment);
        b.route("base/PhotoController/getPhotoList.htm", TopicApi::photos);
        b.route("base/base/addAttention.htm", TopicApi::follow);
        b.route("base/base/deleteAttention.htm", TopicApi::unfollow);
        b.route("base/base/findAttentionList.htm", r -> people(r, "userId", "attentionId"));
        b.route("base/base/findFansList.htm", r -> people(r, "attentionId", "userId"));
        b.route("base/UserInformController/getTopicWarn.htm", r -> notices(r, "warns"));
        b.route("base/UserInformController/getReplyWarn.htm", r -> notices(r, "replyWarns"));
        b.route("base/UserInformController/getInform.htm", r -> notices(r, "informs"));
        b.route("base/UserInformController/deleteTopicWarn.htm", r -> deleteNotice(r, "warns"));
        b.route("base/UserInformController/deleteReplyWarn.htm", r -> deleteNotice(r, "replyWarns"));
        b.route("base/UserInformController/deleteInform.htm", r -> deleteNotice(r, "informs"));
    }

    /** The user a space screen means: uid/userId when sent, else the caller. */
    static String target(Req r) {
        String id = r.any("uid", "userId");
        return id != null ? id : r.uid();
    }

    static boolean follows(Backend b, Object uid, Object other) {
        for (Map<String, Object> m : b.all("attentions", "userId", uid))
            if (eq(m.get("attentionId"), other))
                return true;
        return false;
    }

    static Object space(Req r) {
        Map<String, Object> u = r.b.user(target(r));
        if (u == null)
            return fail("用户不存在");
        String id = s(u.get("userId")), me = r.uid();
        Map<String, Object> d = AccountApi.profile(u);
        d.remove("loginName");
        d.putAll(row("topicCount", r.b.all("topics", "userId", id).size(), "friendCount", r.b.all("friends", "userId", id).size(),
                "familyCount", r.b.all("family", "userId", id).size(), "fansCount", r.b.all("attentions", "attentionId", id).size(),
                "attentionCount", r.b.all("attentions", "userId", id).size(),
                "groupCount", r.b.all("groupMembers", "userId", id).size(),
                "courseCount", r.b.where("courses", c -> eq(c.get("buinId"), id) || PayApi.paid(r.b, id, c.get("courseId"))).size(),
                "isMe", id.equals(me) ? "1" : "0", "isAttention", follows(r.b, me, id) ? "1" : "0",
                "isFriend", FriendApi.isFriend(r.b, me, id) ? "1" : "0"));
        Map<String, Object> school = r.b.one("schools", "schoolId", id);
        if (school != null)
            d.putAll(row("schoolName", school.get("schoolName"), "isSigned", school.get("isSigned"), "isOfficial", school.get("isOfficial")));
        return ok(d);
    }

    static Map<String, Object> topicRow(Backend b, Map<String, Object> t) {
        Map<String, Object> m = row("topicId", t.get("topicId"), "userId", t.get("userId"), "nickname", b.nick(t.get("userId")),
                "icon", icon(t.get("userId")), "createtime", t.get("topicCreatetime"),
                "commentNum", s(b.all("topicComments", "topicId", t.get("topicId")).size()),
                "reprintNum", s(b.all("topics", "reprintId", t.get("topicId")).size()));
        for (String k : new String[] {"topicContent", "topicCreatetime", "topicImg", "topicVideo", "topicVideoImg", "topicAudio",
                "extInfo", "topicToUsers", "address", "reprintId", "uri"})
            m.put(k, s(t.get(k)));
        return m;
    }

    /** A user's topics (uid), or the caller's own with those of the people they follow and
     * their friends. */
    static Object topics(Req r) {
        String uid = r.any("uid", "userId"), me = r.uid();
        if (uid == null && me == null)
            return notLoggedIn();
        List<Map<String, Object>> rows = r.b.where("topics", t -> uid != null ? eq(t.get("userId"), uid)
                : eq(t.get("userId"), me) || follows(r.b, me, t.get("userId")) || FriendApi.isFriend(r.b, me, t.get("userId")));
        return ok(map(page(r, rows, "topicCreatetime"), t -> topicRow(r.b, t)));
    }

    static Object topicInfo(Req r) {
        Map<String, Object> t = r.b.one("topics", "topicId", r.p("topicId"));
        return t == null ? fail("话题不存在") : ok(topicRow(r.b, t));
    }

    /** A new topic: text, address or position, pictures (imgList/bigImgList), audio, video,
     * mentioned users (warnList) and extInfo. Media are kept under /pxs_/topic/; a picture is
     * named by its path without suffix, the big one adds "_big.jpg". */
    static Object addTopic(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        String id = r.b.id(), dir = "/pxs_/topic/" + id;
        List<byte[]> small = r.files("imgList"), big = r.files("bigImgList");
        List<String> imgs = new ArrayList<>();
        for (int i = 0; i < Math.max(small.size(), big.size()); i++) {
            String p = dir + "_" + i;
            if (i < small.size())
                r.b.keep(p + ".jpg", small.get(i));
            r.b.keep(p + "_big.jpg", i < big.size() ? big.get(i) : small.get(i));
            imgs.add(p);
        }
        String audio = r.file("audio") == null ? "" : r.b.keep(dir + "_audio.amr", r.file("audio"));
        String video = r.file("video") == null ? "" : r.b.keep(dir + "_video.mp4", r.file("video"));
        String videoImg = "";
        if (r.file("videoImg") != null || r.file("bigVideoImg") != null) {
            videoImg = dir + "_v";
            r.b.keep(videoImg + ".jpg", r.file("videoImg") != null ? r.file("videoImg") : r.file("bigVideoImg"));
            r.b.keep(videoImg + "_big.jpg", r.file("bigVideoImg") != null ? r.file("bigVideoImg") : r.file("videoImg"));
        }
        if (r.p("content") == null && imgs.isEmpty() && audio.isEmpty() && video.isEmpty())
            return fail("请输入内容");
        List<String> warns = r.list("warnList");
        String now = r.b.now();
        Map<String, Object> t = r.b.insert("topics", "topicId", id, "userId", uid, "topicContent", r.p("content", ""),
                "topicCreatetime", now, "topicImg", String.join("*", imgs), "topicVideo", video, "topicVideoImg", videoImg,
                "topicAudio", audio, "extInfo", r.p("extInfo", ""), "topicToUsers", String.join("*", warns),
                "address", r.p("address", ""), "longitude", r.p("longitude", ""), "latitude", r.p("latitude", ""), "reprintId", "");
        for (String w : warns)
            r.b.insert("warns", "id", r.b.id(), "userId", w, "fromUid", uid, "topicId", id, "createtime", now);
        return ok(topicRow(r.b, t)).with("info", "发表成功");
    }

    static Object deleteTopic(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        String id = r.p("topicId");
        if (!r.b.t("topics").removeIf(t -> eq(t.get("topicId"), id) && eq(t.get("userId"), uid)))
            return fail("只能删除自己的话题");
        r.b.t("topicComments").removeIf(c -> eq(c.get("topicId"), id));
        r.b.t("warns").removeIf(w -> eq(w.get("topicId"), id));
        return ok().with("info", "删除成功");
    }

    /** Reposts a topic to the caller's space. */
    static Object reprint(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> t = r.b.one("topics", "topicId", r.p("topicId"));
        if (t == null)
            return fail("话题不存在");
        Map<String, Object> copy = new java.util.LinkedHashMap<>(t);
        copy.putAll(row("topicId", r.b.id(), "userId", uid, "topicCreatetime", r.b.now(), "topicToUsers", "", "reprintId", t.get("topicId")));
        r.b.t("topics").add(copy);
        return ok().with("info", "转载成功").with("reprintNum", s(r.b.all("topics", "reprintId", t.get("topicId")).size()));
    }

    /** A comment row of a topic or a lesson; key is topicId or courseId. */
    static Map<String, Object> commentRow(Backend b, Map<String, Object> c, String key) {
        return row("commentId", c.get("commentId"), key, c.get(key), "uid", c.get("uid"), "nickname", b.nick(c.get("uid")),
                "icon", icon(c.get("uid")), "content", c.get("content"), "audio", c.get("audio"), "audioSize", c.get("audioSize"),
                "toUid", c.get("toUid"), "toNickname", s(c.get("toUid")).isEmpty() ? "" : b.nick(c.get("toUid")),
                "createtime", c.get("createtime"));
    }

    static Object comments(Req r) {
        Map<String, Object> t = r.b.one("topics", "topicId", r.p("topicId"));
        if (t == null)
            return fail("话题不存在");
        List<Map<String, Object>> all = r.b.all("topicComments", "topicId", t.get("topicId"));
        return ok(map(page(r, all, "createtime"), c -> commentRow(r.b, c, "topicId"))).with("commentNum", all.size())
                .with("reprintNum", r.b.all("topics", "reprintId", t.get("topicId")).size());
    }

    /** A comment, or a reply (toUid, commentId); text or an uploaded audio. The topic's author,
     * or the one replied to, gets a reply notice. */
    static Object addComment(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> t = r.b.one("topics", "topicId", r.p("topicId"));
        if (t == null)
            return fail("话题不存在");
        return addComment(r, uid, "topicComments", "topicId", t.get("topicId"), t.get("userId"), "topic_comment_");
    }

    /** Stores a comment of a topic or a lesson (key topicId or courseId), or a reply when toUid/commentId
     * are sent; text or an uploaded audio. The owner, or the one replied to, gets a reply notice. */
    static Object addComment(Req r, String uid, String table, String key, Object of, Object owner, String audioName) {
        String id = r.b.id();
        String audio = r.file("audio") == null ? "" : r.b.keep("/pxs_/audio/" + audioName + id + ".amr", r.file("audio"));
        if (audio.isEmpty() && r.p("content") == null)
            return fail("请输入内容");
        String to = r.p("toUid", "");
        Map<String, Object> c = r.b.insert(table, "commentId", id, key, of, "uid", uid,
                "content", r.p("content", ""), "audio", audio, "audioSize", r.p("audioSize", ""), "toUid", to,
                "replyTo", r.p("commentId", ""), "createtime", r.b.now());
        String notify = to.isEmpty() ? s(owner) : to;
        if (!notify.equals(uid))
            r.b.insert("replyWarns", "id", r.b.id(), "userId", notify, "fromUid", uid, key, of,
                    "commentId", id, "content", c.get("content"), "createtime", c.get("createtime"));
        return ok(commentRow(r.b, c, key)).with("info", "评论成功");
    }

    /** The commenter or the topic's author may delete a comment. */
    static Object deleteComment(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> c = r.b.one("topicComments", "commentId", r.p("commentId"));
        Map<String, Object> t = c == null ? null : r.b.one("topics", "topicId", c.get("topicId"));
        if (c == null || !eq(c.get("uid"), uid) && (t == null || !eq(t.get("userId"), uid)))
            return fail("只能删除自己的评论");
        r.b.t("topicComments").remove(c);
        return ok().with("info", "删除成功");
    }

    /** The pictures of a user's topics. */
    static Object photos(Req r) {
        String uid = target(r);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> t : r.b.all("topics", "userId", uid)) {
            String[] imgs = s(t.get("topicImg")).split("\\*");
            for (int i = 0; i < imgs.length; i++)
                if (!imgs[i].isEmpty())
                    rows.add(row("id", t.get("topicId") + "_" + i, "topicId", t.get("topicId"), "img", imgs[i] + ".jpg",
                            "bigImg", imgs[i] + "_big.jpg", "createtime", t.get("topicCreatetime")));
        }
        return ok(anyPage(r, rows, "createtime"));
    }

    static String other(Req r) {
        return r.any("attentionId", "toUid", "friendId", "userId");
    }

    static Object follow(Req r) {
        String uid = r.uid(), other = other(r);
        if (uid == null)
            return notLoggedIn();
        if (r.b.user(other) == null || other.equals(uid))
            return fail("不能关注该用户");
        if (follows(r.b, uid, other))
            return fail("您已经关注了该用户");
        String now = r.b.now();
        r.b.insert("attentions", "id", r.b.id(), "userId", uid, "attentionId", other, "createtime", now);
        r.b.insert("informs", "id", r.b.id(), "userId", other, "content", r.b.nick(uid) + "关注了你", "createtime", now);
        return ok().with("info", "关注成功");
    }

    static Object unfollow(Req r) {
        String uid = r.uid(), other = other(r);
        if (uid == null)
            return notLoggedIn();
        boolean gone = r.b.t("attentions").removeIf(m -> eq(m.get("userId"), uid) && eq(m.get("attentionId"), other));
        return gone ? ok().with("info", "已取消关注") : fail("您没有关注该用户");
    }

    /** Who a user follows (self = userId, shown = attentionId) or their fans (the reverse). */
    static Object people(Req r, String self, String shown) {
        String uid = target(r);
        if (uid == null)
            return notLoggedIn();
        return ok(map(page(r, r.b.all("attentions", self, uid), "createtime"), m -> {
            Map<String, Object> u = r.b.user(m.get(shown));
            return row("id", m.get(shown), "userId", m.get(shown), "nickname", u.get("nickname"), "icon", icon(m.get(shown)),
                    "signature", u.get("signature"), "createtime", m.get("createtime"));
        }));
    }

    /** Mentions (warns), replies (replyWarns) or system notices (informs) for the caller. */
    static Object notices(Req r, String table) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        return ok(map(page(r, r.b.all(table, "userId", uid), "createtime"), n -> {
            Map<String, Object> m = new java.util.LinkedHashMap<>(n);
            if (n.get("fromUid") != null)
                m.putAll(row("nickname", r.b.nick(n.get("fromUid")), "icon", icon(n.get("fromUid"))));
            Map<String, Object> t = r.b.one("topics", "topicId", n.get("topicId"));
            if (t != null)
                m.put("topicContent", t.get("topicContent"));
            return m;
        }));
    }

    static Object deleteNotice(Req r, String table) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        List<String> ids = r.list("id");
        r.b.t(table).removeIf(n -> eq(n.get("userId"), uid) && (ids.isEmpty() || ids.contains(s(n.get("id")))));
        return ok().with("info", "删除成功");
    }
}
