package server;

import static server.Backend.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

/** Backend stand-in: sign-in, registration, profile, settings and version endpoints. */
class AccountApi {

    static void register(Backend b) {
        b.route("base/login/login.htm", AccountApi::login);
        b.route("base/login/loginByWarrant.htm", AccountApi::loginByWarrant);
        b.route("base/regiest/registerByMail.htm", AccountApi::register);
        b.route("base/regiest/perfactUser.htm", AccountApi::perfectUser);
        b.route("base/regiest/editPerfactUser.htm", AccountApi::editUser);
        b.route("base/regiest/findPerfectUser.htm", AccountApi::findUser);
        b.route("base/regiest/editPassword.htm", AccountApi::editPassword);
        b.route("base/regiest/editPasswordByMail.htm", AccountApi::passwordByMail);
        b.route("base/regiest/sendVerMail.htm", AccountApi::bindMail);
        b.route("base/regiest/editBackground.htm", AccountApi::editBackground);
        b.route("base/regiest/bindAuthorize.htm", AccountApi::bindAuthorize);
        b.route("sys/SysBsOpenController/getAppkey.htm", AccountApi::bindings);
        b.route("base/user/removeMail.htm", r -> clearField(r, "mail"));
        b.route("base/user/removePhone.htm", r -> clearField(r, "phone"));
        b.route("sys/version/newestVersion.htm", AccountApi::newestVersion);
        b.route("base/getVersion.htm", AccountApi::newestVersion);
        b.route("sys/msg/readMsg.htm", AccountApi::readMsg);
        b.route("sys/msg/settingMsg.htm", AccountApi::settingMsg);
        b.route("base/base/getSms.htm", AccountApi::sms);
        b.route("front/apply/getUserId.htm", AccountApi::userIdByAccount);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored password, sent as typed or as its MD5. */
    static boolean passwordOk(Map<String, Object> u, String sent) {
        String stored = s(u.get("password"));
        return sent != null && (sent.equals(stored) || sent.equalsIgnoreCase(md5(stored)));
    }

    /** The login screen sends the account name; the auto-login sends the nickname. */
    static Object login(Req r) {
        String name = r.p("loginName");
        Map<String, Object> u = r.b.one("users", "loginName", name);
        if (u == null)
            u = r.b.one("users", "nickname", name);
        if (u == null || !passwordOk(u, r.p("password")))
            return fail("用户名或密码错误").with("code", 2000);
        return signedIn(r, u, "登录成功");
    }

    /** Third-party sign-in: warrCode is the QQ/Sina open id, type 1 QQ, 2 Sina. A new open id
     * gets a new account without a nickname, which the app sends to the profile screen. */
    static Object loginByWarrant(Req r) {
        String code = r.p("warrCode"), field = "2".equals(r.p("type")) ? "sina" : "qq";
        if (code == null)
            return fail("授权信息为空").with("code", 2000);
        Map<String, Object> u = r.b.one("users", field, code);
        if (u == null) {
            String id = r.b.id();
            u = r.b.insert("users", "userId", id, "loginName", "", "password", "", "nickname", "", "userType", "0",
                    "sex", "0", "birthday", "", "signature", "", "areaId", "", "phone", "", "mail", "",
                    "qq", "", "sina", "", "account", id, "payPwd", "", "createtime", r.b.now());
            u.put(field, code);
        }
        return signedIn(r, u, "登录成功");
    }

    static Env signedIn(Req r, Map<String, Object> u, String info) {
        for (String k : new String[] {"phoneCode", "phoneType", "versionCode", "longitude", "latitude"})
            if (r.p(k) != null)
                u.put(k, r.p(k));
        String uid = s(u.get("userId"));
        Env e = ok(startData(r.b, uid)).with("info", info);
        e.putAll(profile(u));
        e.with("token", r.login(uid));
        return e;
    }

    /** What the app stores at sign-in: the home adverts, the newest times of chat, notices,
     * replies and mentions (SysNotifyDao), and the newest version (BaipeiContext.saveVersion). */
    static Map<String, Object> startData(Backend b, String uid) {
        Map<String, Object> d = row("advList", SchoolApi.advs(b, SchoolApi.schoolOf(b, uid, null)));
        long base = ms(b.user(uid).get("createtime"));
        d.put("chatTime", Math.max(base, FriendApi.newestChat(b, uid)));
        d.put("sysMsgTime", newest(b, "informs", uid, base));
        d.put("replyTime", newest(b, "replyWarns", uid, base));
        d.put("hTime", newest(b, "warns", uid, base));
        Map<String, Object> v = version(b, "0");
        if (v != null)
            d.putAll(v);
        return d;
    }

    static long newest(Backend b, String table, String uid, long base) {
        long t = base;
        for (Map<String, Object> m : b.all(table, "userId", uid))
            t = Math.max(t, ms(m.get("createtime")));
        return t;
    }

    static Map<String, Object> profile(Map<String, Object> u) {
        String id = s(u.get("userId"));
        Map<String, Object> p = row("userId", id, "id", id, "icon", icon(id));
        for (String k : new String[] {"loginName", "nickname", "userType", "sex", "birthday", "signature", "areaId",
                "phone", "mail", "qq", "sina", "account", "background"})
            p.put(k, s(u.get(k)));
        return p;
    }

    static Object register(Req r) {
        String mail = r.p("mail"), psw = r.p("password");
        if (mail == null || psw == null)
            return fail("请输入邮箱和密码");
        if (r.b.one("users", "mail", mail) != null || r.b.one("users", "loginName", mail) != null)
            return fail("该邮箱已注册");
        String id = r.b.id();
        r.b.insert("users", "userId", id, "loginName", r.p("loginName", mail), "password", psw,
                "nickname", r.p("nickname", ""), "userType", "0", "sex", "0", "birthday", "", "signature", "",
                "areaId", "", "phone", "", "mail", mail, "qq", "", "sina", "", "account", id, "payPwd", "",
                "createtime", r.b.now());
        return ok(row("userId", id)).with("info", "注册成功").with("userId", id);
    }

    static Object perfectUser(Req r) {
        return saveProfile(r, "资料已完善");
    }

    static Object editUser(Req r) {
        return saveProfile(r, "修改成功");
    }

    static Env saveProfile(Req r, String info) {
        Map<String, Object> u = r.me();
        if (u == null)
            return notLoggedIn();
        String nick = r.p("nickname");
        for (Map<String, Object> o : r.b.all("users", "nickname", nick))
            if (o != u)
                return fail("该昵称已被使用");
        for (String k : new String[] {"nickname", "birthday", "sex", "areaId", "signature", "userType"})
            if (r.p(k) != null)
                u.put(k, r.p(k));
        if (r.file("icon") != null)
            r.b.keep(icon(u.get("userId")), r.file("icon"));
        return ok(profile(u)).with("info", info);
    }

    static Object findUser(Req r) {
        Map<String, Object> u = r.me();
        return u == null ? notLoggedIn() : ok(profile(u));
    }

    static Object editPassword(Req r) {
        Map<String, Object> u = r.me();
        if (u == null)
            return notLoggedIn();
        if (!passwordOk(u, r.any("oldPassword", "oldPwd")))
            return fail("原密码错误");
        String n = r.any("newPassword", "newPwd", "password");
        if (n == null)
            return fail("请输入新密码");
        u.put("password", n);
        return ok().with("info", "密码修改成功");
    }

    /** Forgotten password: the mail that would be sent is kept in the "mails" table. */
    static Object passwordByMail(Req r) {
        Map<String, Object> u = r.b.one("users", "mail", r.p("mail"));
        if (u == null)
            return fail("该邮箱未注册");
        r.b.insert("mails", "id", r.b.id(), "mail", r.p("mail"), "userId", u.get("userId"), "subject", "找回密码",
                "createtime", r.b.now());
        return ok().with("info", "密码重置邮件已发送到" + r.p("mail"));
    }

    static Object bindMail(Req r) {
        Map<String, Object> u = r.me();
        if (u == null)
            return notLoggedIn();
        String mail = r.p("mail");
        Map<String, Object> other = r.b.one("users", "mail", mail);
        if (mail == null || (other != null && other != u))
            return fail(mail == null ? "请输入邮箱" : "该邮箱已被绑定");
        u.put("mail", mail);
        r.b.insert("mails", "id", r.b.id(), "mail", mail, "userId", u.get("userId"), "subject", "验证邮箱",
                "createtime", r.b.now());
        return ok().with("info", "验证邮件已发送到" + mail);
    }

    static Object clearField(Req r, String field) {
        Map<String, Object> u = r.me();
        if (u == null)
            return notLoggedIn();
        u.put(field, "");
        return ok();
    }

    static Object editBackground(Req r) {
        Map<String, Object> u = r.me();
        if (u == null)
            return notLoggedIn();
        for (List<byte[]> f : r.uploads.values())
            if (!f.isEmpty())
                u.put("background", r.b.keep("/pxs_/background/" + u.get("userId") + ".jpg", f.get(0)));
        return ok(row("background", s(u.get("background"))));
    }

    static Object bindAuthorize(Req r) {
        Map<String, Object> u = r.me();
        if (u == null)
            return notLoggedIn();
        String field = "2".equals(r.p("type")) ? "sina" : "qq", code = r.p("warrCode");
        Map<String, Object> other = r.b.one("users", field, code);
        if (code == null || (other != null && other != u))
            return fail("该账号已绑定其他用户");
        u.put(field, code);
        return ok(profile(u));
    }

    /** The sign-in platforms (type 1 QQ, 2 Sina) and whether the caller has bound each. */
    static Object bindings(Req r) {
        Map<String, Object> u = r.me();
        if (u == null)
            return notLoggedIn();
        return ok(List.of(row("type", "1", "name", "QQ", "isBind", s(u.get("qq")).isEmpty() ? "0" : "1"),
                row("type", "2", "name", "新浪微博", "isBind", s(u.get("sina")).isEmpty() ? "0" : "1")));
    }

    static Map<String, Object> version(Backend b, String type) {
        Map<String, Object> best = null;
        for (Map<String, Object> v : b.all("versions", "type", type))
            if (best == null || ms(v.get("createtime")) > ms(best.get("createtime")))
                best = v;
        return best == null ? null : row("versionNum", best.get("versionNum"), "minNum", best.get("minNum"),
                "describe", best.get("describe"), "filePath", best.get("filePath"));
    }

    static Object newestVersion(Req r) {
        Map<String, Object> v = version(r.b, r.p("type", "0"));
        return v == null ? fail("暂无版本信息") : ok(v);
    }

    static final String[] MSG_KEYS = {"isMy", "isReplyMy", "isPrivate", "isNewFan", "isNewSubscribe",
            "isSystemNotify", "isSoundRemind", "isVibrationRemind", "isAllUser"};

    static Object readMsg(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> m = r.b.one("msgSettings", "userId", uid);
        Map<String, Object> out = row();
        for (String k : MSG_KEYS)
            out.put(k, m == null ? (k.equals("isAllUser") ? "0" : "1") : s(m.get(k)));
        return ok(out);
    }

    static Object settingMsg(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> m = r.b.one("msgSettings", "userId", uid);
        if (m == null)
            m = r.b.insert("msgSettings", "userId", uid);
        for (String k : MSG_KEYS)
            m.put(k, r.p(k, "0"));
        return ok().with("info", "设置成功");
    }

    /** Invitation text; the screens split it at "接受邀请:" into text and link. */
    static Object sms(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> u = r.me();
        String link = "http://" + r.host + "/pxs/front/invite.htm?uid=" + uid + "&groupId=" + r.p("groupId", "0");
        return ok(row("content", u.get("nickname") + "邀请你加入云课堂（云课堂号" + u.get("account") + "），接受邀请:" + link));
    }

    static Object userIdByAccount(Req r) {
        Map<String, Object> u = r.b.one("users", "account", r.p("account"));
        return ok().with("buinId", u == null ? "0" : s(u.get("userId")));
    }
}
