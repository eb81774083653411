package server;

import static server.Backend.*;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Backend stand-in: orders, the cashier page, the 微豆 wallet and sales. Nothing here takes
 * money: orders stay unpaid until a test calls Backend.markPaid; a wallet starts at 0 and rises
 * only by a paid top-up.
 */
class PayApi {

    static void register(Backend b) {
        b.route("eback/IndentController/addIndentInfo.htm", PayApi::order);
        b.route("eback/IndentController/addCourseIndentInfo.htm", PayApi::order);
        b.route("eback/PayController/isPay.htm", PayApi::isPay);
        b.route("eback/PayController/phonePay.htm", PayApi::cashier);
        b.route("eback/PayController/payMoneny.htm", PayApi::payByWallet);
        b.route("microlecture/user/isWeidou.htm", PayApi::walletState);
        b.route("microlecture/user/weidou.htm", PayApi::openWallet);
        b.route("microlecture/user/editPayPwd.htm", PayApi::editPayPwd);
        b.route("microlecture/findUserMoneyList.htm", PayApi::walletRecords);
        b.route("eback/IndentController/getBuyIndentList.htm", PayApi::myOrders);
        b.route("eback/IndentController/deleteMyIndentInfo.htm", PayApi::deleteOrder);
        b.route("eback/IndentController/getBuyCourseInfo.htm", PayApi::sales);
        b.route("eback/IndentController/getTotalPrice.htm", PayApi::totalSales);
        b.route("eback/IndentController/getMonthPrice.htm", PayApi::monthSales);
    }

    static boolean paid(Backend b, Object uid, Object courseId) {
        for (Map<String, Object> o : b.all("orders", "courseId", courseId))
            if (eq(o.get("userId"), uid) && "1".equals(o.get("payStatus")))
                return true;
        return false;
    }

    static String payStatus(Backend b, Object uid, Map<String, Object> course) {
        return course != null && paid(b, uid, course.get("courseId")) ? "1" : "0";
    }

    /** The test hook behind Backend.markPaid: a top-up raises the wallet, a course order makes
     * the course bought. */
    static boolean markPaid(Backend b, String orderId) {
        Map<String, Object> o = b.one("orders", "biinId", orderId);
        if (o == null)
            return false;
        if (!"1".equals(o.get("payStatus"))) {
            o.put("payStatus", "1");
            o.put("paytime", b.now());
            if ("recharge".equals(o.get("kind")))
                b.insert("walletRecords", "id", b.id(), "userId", o.get("userId"), "money", o.get("price"), "type", "0",
                        "title", "微豆充值", "orderId", orderId, "createtime", o.get("paytime"));
            b.insert("informs", "id", b.id(), "userId", o.get("userId"), "content", "订单" + orderId + "（" + o.get("courseName") + "）已支付",
                    "createtime", o.get("paytime"));
        }
        return true;
    }

    static double balance(Backend b, Object uid) {
        double sum = 0;
        for (Map<String, Object> m : b.all("walletRecords", "userId", uid))
            sum += num(m.get("money"));
        return sum;
    }

    /** A course order (bcinId, or a lesson id for a micro-lesson): none when the course is
     * bought or free (indentInfo true); else the caller's unpaid order, made if needed. */
    static Object order(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> c = r.b.one("courses", "courseId", r.p("bcinId"));
        if (c == null) {
            Map<String, Object> l = CourseApi.lesson(r.b, r.any("bmchId", "microId", "id"));
            c = l == null ? null : CourseApi.courseOf(r.b, l);
        }
        if (c == null)
            return fail("课程不存在");
        if (paid(r.b, uid, c.get("courseId")))
            return ok().with("indentInfo", true).with("info", "您已购买该课程");
        if (num(c.get("price")) <= 0)
            return ok().with("indentInfo", true).with("info", "免费课程无需购买");
        Map<String, Object> o = null;
        for (Map<String, Object> m : r.b.all("orders", "courseId", c.get("courseId")))
            if (eq(m.get("userId"), uid))
                o = m;
        if (o == null)
            o = r.b.insert("orders", "biinId", r.b.id(), "userId", uid, "kind", "course", "courseId", c.get("courseId"),
                    "courseName", c.get("title"), "price", money(num(c.get("price"))), "sid", r.p("sid", ""), "payStatus", "0",
                    "paytime", "", "createtime", r.b.now());
        return ok(orderRow(r.b, o)).with("indentInfo", false).with("biinId", o.get("biinId")).with("tranPrice", o.get("price"))
                .with("courseName", o.get("courseName"));
    }

    static Map<String, Object> orderRow(Backend b, Map<String, Object> o) {
        Map<String, Object> c = b.one("courses", "courseId", o.get("courseId"));
        return row("biinId", o.get("biinId"), "id", o.get("biinId"), "bcinId", o.get("courseId"), "courseId", o.get("courseId"),
                "courseName", o.get("courseName"), "icon", c == null ? "" : c.get("icon"), "price", o.get("price"),
                "payStatus", o.get("payStatus"), "kind", o.get("kind"), "createtime", o.get("createtime"), "paytime", o.get("paytime"));
    }

    /** The caller's order for a course (bcinId; an order id is also accepted). */
    static Map<String, Object> findOrder(Req r, String id) {
        Map<String, Object> o = r.b.one("orders", "biinId", id);
        if (o != null)
            return eq(o.get("userId"), r.uid()) ? o : null;
        for (Map<String, Object> m : r.b.all("orders", "courseId", id))
            if (eq(m.get("userId"), r.uid()))
                o = m;
        return o;
    }

    static Object isPay(Req r) {
        if (r.uid() == null)
            return notLoggedIn();
        Map<String, Object> o = findOrder(r, r.any("bcinId", "biinId"));
        if (o == null)
            return fail("订单不存在");
        return ok(row("biinId", o.get("biinId"), "price", o.get("price"), "courseName", o.get("courseName")))
                .with("isPay", "1".equals(o.get("payStatus")) ? "true" : "false");
    }

    static String html(Object o) {
        return s(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The cashier page AlipayActivity shows. It takes no money; the order's state is shown as
     * the table holds it. */
    static Object cashier(Req r) {
        Map<String, Object> o = r.b.one("orders", "biinId", r.p("biinId"));
        String body = o == null ? "<p>订单不存在</p>"
                : "<p>订单号：" + html(o.get("biinId")) + "</p><p>名称：" + html(o.get("courseName")) + "</p><p>金额：￥"
                        + html(o.get("price")) + "</p><p id=\"status\">状态：" + ("1".equals(o.get("payStatus")) ? "已支付" : "未支付")
                        + "</p>" + ("1".equals(o.get("payStatus")) ? "" : "<p>支付通道暂不可用，订单未支付。</p>");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>云课堂收银台</title></head><body><h3>云课堂收银台</h3>"
                + body + "<button onclick=\"phoneTool.close()\">返回</button></body></html>";
    }

    /** The test hook behind Backend.topUp: an unpaid 微豆 top-up order; it counts once a test marks it paid. */
    static String topUp(Backend b, Object uid, String money) {
        String id = b.id();
        b.insert("orders", "biinId", id, "userId", uid, "kind", "recharge", "courseId", "", "courseName", "微豆充值",
                "price", money(num(money)), "payStatus", "0", "paytime", "", "createtime", b.now());
        return id;
    }

    static boolean payPwdOk(Map<String, Object> u, String sent) {
        String stored = s(u.get("payPwd"));
        return sent != null && !stored.isEmpty() && (sent.equals(stored) || AccountApi.md5(sent).equalsIgnoreCase(stored));
    }

    /** Pays a course order from the wallet: needs the pay password and enough balance. */
    static Object payByWallet(Req r) {
        Map<String, Object> u = r.me();
        if (u == null)
            return notLoggedIn();
        Map<String, Object> o = findOrder(r, r.any("biinId", "id", "bcinId"));
        if (o == null || !"course".equals(o.get("kind")))
            return fail("订单不存在");
        if ("1".equals(o.get("payStatus")))
            return fail("该订单已经付款");
        if (!payPwdOk(u, r.any("payPwd", "password")))
            return fail("支付密码错误");
        double price = num(o.get("price")), have = balance(r.b, u.get("userId"));
        if (have < price)
            return fail("微豆余额不足").with("balance", money(have));
        r.b.insert("walletRecords", "id", r.b.id(), "userId", u.get("userId"), "money", money(-price), "type", "1",
                "title", "购买" + o.get("courseName"), "orderId", o.get("biinId"), "createtime", r.b.now());
        o.put("payStatus", "1");
        o.put("paytime", r.b.now());
        o.put("payWay", "wallet");
        return ok().with("info", "支付成功").with("balance", money(have - price));
    }

    /** type 1: the wallet is open (a pay password is set), 0: not yet. */
    static Object walletState(Req r) {
        Map<String, Object> u = r.me();
        if (u == null)
            return notLoggedIn();
        return ok().with("type", s(u.get("payPwd")).isEmpty() ? "0" : "1").with("balance", money(balance(r.b, u.get("userId"))));
    }

    static Object openWallet(Req r) {
        Map<String, Object> u = r.me();
        if (u == null)
            return notLoggedIn();
        if (!s(u.get("payPwd")).isEmpty())
            return fail("您已经开通了微豆");
        String pwd = r.any("payPwd", "newPayPwd");
        if (pwd == null)
            return fail("请设置支付密码");
        u.put("payPwd", pwd);
        return ok().with("info", "开通成功");
    }

    static Object editPayPwd(Req r) {
        Map<String, Object> u = r.me();
        if (u == null)
            return notLoggedIn();
        if (!payPwdOk(u, r.p("oldPayPwd")))
            return fail("旧密码错误");
        if (r.p("newPayPwd") == null)
            return fail("请输入新密码");
        u.put("payPwd", r.p("newPayPwd"));
        return ok().with("info", "支付密码修改成功");
    }

    /** Wallet records, as the wallet screen's tabs ask: type 0 top-ups (充值记录), 1 course payments
     * (微课消费); balance is the sum of all records. */
    static Object walletRecords(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        String type = r.p("type");
        List<Map<String, Object>> rows = r.b.where("walletRecords", m -> eq(m.get("userId"), uid) && (type == null || eq(m.get("type"), type)));
        return ok(map(page(r, rows, "createtime"), m -> row("bcinId", m.get("id"), "id", m.get("id"), "title", m.get("title"),
                "money", m.get("money"), "type", m.get("type"), "orderId", m.get("orderId"), "time", m.get("createtime"))))
                .with("balance", money(balance(r.b, uid)));
    }

    static Object myOrders(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        return ok(map(page(r, r.b.all("orders", "userId", uid), "createtime"), o -> orderRow(r.b, o)));
    }

    static Object deleteOrder(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> o = r.b.one("orders", "biinId", r.any("biinId", "id"));
        if (o == null || !eq(o.get("userId"), uid))
            return fail("订单不存在");
        if ("1".equals(o.get("payStatus")))
            return fail("已支付的订单不能删除");
        r.b.t("orders").remove(o);
        return ok().with("info", "删除成功");
    }

    /** Paid orders of the caller's courses. */
    static List<Map<String, Object>> sold(Backend b, String uid) {
        return b.where("orders", o -> "1".equals(o.get("payStatus")) && "course".equals(o.get("kind"))
                && eq(b.one("courses", "courseId", o.get("courseId")).get("buinId"), uid));
    }

    static Object sales(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        List<Map<String, Object>> rows = map(sold(r.b, uid), o -> row("biinId", o.get("biinId"), "courseId", o.get("courseId"),
                "courseName", o.get("courseName"), "price", o.get("price"), "buyerId", o.get("userId"),
                "buyerName", r.b.nick(o.get("userId")), "icon", icon(o.get("userId")), "createtime", o.get("paytime")));
        return ok(page(r, rows, "createtime"));
    }

    static double sum(List<Map<String, Object>> orders, String month) {
        double total = 0;
        for (Map<String, Object> o : orders)
            if (month == null || new SimpleDateFormat("yyyyMM", Locale.ROOT).format(ms(o.get("paytime"))).equals(month))
                total += num(o.get("price"));
        return total;
    }

    static Object totalSales(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        List<Map<String, Object>> orders = sold(r.b, uid);
        String month = new SimpleDateFormat("yyyyMM", Locale.ROOT).format(System.currentTimeMillis());
        return ok().with("totalMoney", money(sum(orders, null))).with("monthMoney", money(sum(orders, month)));
    }

    /** Sales of one month, time as yyyyMM. */
    static Object monthSales(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        String month = r.p("time", "");
        if (!month.matches("\\d{6}"))
            return fail("请输入正确的查询内容");
        return ok().with("totalMoney", money(sum(sold(r.b, uid), month)));
    }
}
