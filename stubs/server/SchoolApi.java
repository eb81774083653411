package server;

import static server.Backend.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Backend stand-in: home page, schools, categories, cities, teachers and searches. */
class SchoolApi {

    static void register(Backend b) {
        b.route("base/home/index.htm", SchoolApi::index);
        b.route("base/home/items.htm", SchoolApi::items);
        b.route("base/base/newSort.htm", SchoolApi::newSort);
        b.route("base/user/findSortList.htm", SchoolApi::schoolSorts);
        b.route("school/School/getUserSchoolList.htm", SchoolApi::userSchools);
        b.route("school/UserSchool/delUserSchool.htm", SchoolApi::quitSchool);
        b.route("school/UserSchool/addUserSchool.htm", SchoolApi::bindSchool);
        b.route("school/UserSchool/schoolCode.htm", SchoolApi::schoolByCode);
        b.route("school/School/getSchoolTeacher.htm", r -> ok(map(r.b.all("teachers", "schoolId", r.p("schoolId")), t -> teacher(r.b, t))));
        b.route("search/course/lookschoolinfo.htm", SchoolApi::schoolInfo);
        b.route("search/course/searchschool.htm", SchoolApi::searchSchool);
        b.route("search/course/findschooltype.htm", SchoolApi::schoolTypes);
        b.route("search/course/findschoolarea.htm", SchoolApi::districts);
        b.route("sys/area/city.htm", SchoolApi::cities);
        b.route("search/course/searchtopic.htm", SchoolApi::searchTopic);
        b.route("search/course/searchuser.htm", SchoolApi::searchUser);
        b.route("search/course/searchgroups.htm", SchoolApi::searchGroups);
        b.route("front/famous/getClassType.htm", SchoolApi::teacherTypes);
        b.route("front/famous/getTeacherList.htm", SchoolApi::teachers);
    }

    /** The school a screen means: sid when it names one, else the user's first school, else the
     * official school. */
    static Map<String, Object> schoolOf(Backend b, String uid, String sid) {
        Map<String, Object> s = b.one("schools", "schoolId", sid);
        if (s == null && uid != null)
            for (Map<String, Object> us : b.all("userSchools", "userId", uid))
                if ((s = b.one("schools", "schoolId", us.get("schoolId"))) != null)
                    break;
        return s != null ? s : b.one("schools", "isOfficial", "1");
    }

    static String logo(Object schoolId) {
        long id = Long.parseLong(s(schoolId));
        return "/pxs_/school_logo/" + id / 1000 + "/" + (id % 1000) / 100 + "/logo96.png";
    }

    static List<Map<String, Object>> advs(Backend b, Map<String, Object> school) {
        return map(school == null ? List.of() : b.all("advs", "schoolId", school.get("schoolId")),
                a -> row("id", a.get("id"), "title", a.get("title"), "img", a.get("img"), "uri", a.get("uri")));
    }

    static Map<String, Object> sortRow(Backend b, Map<String, Object> s) {
        boolean children = b.one("sorts", "parentId", s.get("id")) != null;
        return row("id", s.get("id"), "name", s.get("name"), "lable", s.get("lable"), "parentId", s.get("parentId"),
                "sortType", children ? "1" : "0", "type", "1", "img", "", "uri", "channel://" + s.get("id"));
    }

    /** A home-page item for a course; FindNewAdapter shows img and opens uri. */
    static Map<String, Object> courseItem(Backend b, Map<String, Object> c) {
        Map<String, Object> sort = b.one("sorts", "id", c.get("sortId"));
        return row("id", c.get("courseId"), "name", c.get("title"), "title", c.get("title"), "img", c.get("icon"),
                "uri", "class://" + c.get("courseId"), "lable", sort == null ? "" : sort.get("lable"), "type", "1",
                "price", c.get("price"));
    }

    static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows, String timeKey) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        out.sort(Comparator.comparingLong((Map<String, Object> m) -> ms(m.get(timeKey))).reversed());
        return out;
    }

    /** Home page of a school: its categories as channels, then its courses. */
    static Object index(Req r) {
        Map<String, Object> school = schoolOf(r.b, r.uid(), r.p("sid"));
        if (school == null)
            return fail("暂无学校");
        List<Map<String, Object>> courses = newestFirst(r.b.all("courses", "buinId", school.get("schoolId")), "createtime");
        List<Map<String, Object>> items = new ArrayList<>();
        Set<Object> sorts = new LinkedHashSet<>();
        for (Map<String, Object> c : courses)
            sorts.add(c.get("sortId"));
        for (Object id : sorts)
            items.add(sortRow(r.b, r.b.one("sorts", "id", id)));
        for (Map<String, Object> c : courses)
            items.add(courseItem(r.b, c));
        return ok(row("advList", advs(r.b, school), "sortList", items)).with("schoolId", school.get("schoolId"))
                .with("isOfficial", school.get("isOfficial")).with("schoolName", school.get("schoolName"))
                .with("newData", items);
    }

    static List<String> subtree(Backend b, String sortId) {
        List<String> ids = new ArrayList<>(List.of(sortId));
        for (int i = 0; i < ids.size(); i++)
            for (Map<String, Object> s : b.all("sorts", "parentId", ids.get(i)))
                ids.add(s(s.get("id")));
        return ids;
    }

    /** A channel page (channel://id): the courses of a category and its sub-categories. */
    static Object items(Req r) {
        Map<String, Object> sort = r.b.one("sorts", "id", r.p("itemId"));
        if (sort == null)
            return fail("栏目不存在");
        List<String> ids = subtree(r.b, r.p("itemId"));
        List<Map<String, Object>> courses = newestFirst(r.b.where("courses", c -> ids.contains(s(c.get("sortId")))), "createtime");
        List<Object> uris = new ArrayList<>();
        for (Map<String, Object> c : courses)
            uris.add("class://" + c.get("courseId"));
        List<Map<String, Object>> advs = map(r.b.where("advs", a -> uris.contains(a.get("uri"))),
                a -> row("id", a.get("id"), "title", a.get("title"), "img", a.get("img"), "uri", a.get("uri")));
        return ok(row("channelTitle", sort.get("name"), "advList", advs, "sortList", map(courses, c -> courseItem(r.b, c))));
    }

    /** Category tree: level 1 (tp 1 or no pid) are the roots, deeper levels the children of pid. */
    static Object newSort(Req r) {
        String pid = "1".equals(r.p("tp")) || r.p("pid") == null ? "0" : r.p("pid");
        return ok(map(pageNo(r, r.b.all("sorts", "parentId", pid), null), s -> sortRow(r.b, s)));
    }

    /** Categories a school teaches (those of its courses). */
    static Object schoolSorts(Req r) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> c : r.b.all("courses", "buinId", r.p("userId")))
            ids.add(c.get("sortId"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : ids) {
            Map<String, Object> s = r.b.one("sorts", "id", id);
            out.add(row("bsorId", s.get("id"), "bsorName", s.get("name")));
        }
        return ok(out);
    }

    static Map<String, Object> schoolRow(Map<String, Object> s) {
        return row("schoolId", s.get("schoolId"), "schoolName", s.get("schoolName"), "isOfficial", s.get("isOfficial"),
                "typeName", s.get("typeName"), "logo", logo(s.get("schoolId")));
    }

    /** The official school first, then the ones the user joined. */
    static List<Map<String, Object>> schoolsOf(Backend b, String uid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : b.all("schools", "isOfficial", "1"))
            out.add(schoolRow(s));
        for (Map<String, Object> us : b.all("userSchools", "userId", uid)) {
            Map<String, Object> s = b.one("schools", "schoolId", us.get("schoolId"));
            if (s != null && !"1".equals(s.get("isOfficial")))
                out.add(schoolRow(s));
        }
        return out;
    }

    static Object userSchools(Req r) {
        return ok(schoolsOf(r.b, r.uid()));
    }

    static Object quitSchool(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        boolean removed = r.b.t("userSchools").removeIf(m -> eq(m.get("userId"), uid) && eq(m.get("schoolId"), r.p("schoolId")));
        if (!removed)
            return fail("您没有加入该学校");
        return ok().with("info", "已退出该学校").with("schList", schoolsOf(r.b, uid));
    }

    /** Joins a school by its code (or id). */
    static Object bindSchool(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> s = r.p("code") != null ? r.b.one("schools", "code", r.p("code")) : r.b.one("schools", "schoolId", r.p("schoolId"));
        if (s == null)
            return fail("学校代码不存在");
        for (Map<String, Object> us : r.b.all("userSchools", "userId", uid))
            if (eq(us.get("schoolId"), s.get("schoolId")))
                return fail("您已经加入了该学校");
        r.b.insert("userSchools", "id", r.b.id(), "userId", uid, "schoolId", s.get("schoolId"), "createtime", r.b.now());
        return ok(schoolRow(s)).with("info", "已加入" + s.get("schoolName"));
    }

    static Object schoolByCode(Req r) {
        Map<String, Object> s = r.p("code") != null ? r.b.one("schools", "code", r.p("code")) : r.b.one("schools", "schoolId", r.p("schoolId"));
        if (s == null)
            return fail("学校代码不存在");
        Map<String, Object> out = schoolRow(s);
        out.put("code", s.get("code"));
        return ok(out);
    }

    static Object schoolInfo(Req r) {
        Map<String, Object> s = r.b.one("schools", "schoolId", r.p("schoolId"));
        if (s == null)
            return fail("学校不存在");
        Map<String, Object> out = row();
        for (String k : new String[] {"schoolId", "schoolName", "typeName", "isSigned", "isOfficial", "phone", "address",
                "describe", "latitude", "longitude", "areaId"})
            out.put(k, s(s.get(k)));
        out.put("logo", logo(s.get("schoolId")));
        return ok(out);
    }

    /** Distance in km from the sent (or the user's last) longitude/latitude; -1 if unknown. */
    static double distance(Req r, Object lon, Object lat) {
        Map<String, Object> me = r.me();
        String mlon = r.p("longitude", me == null ? null : (String) me.get("longitude"));
        String mlat = r.p("latitude", me == null ? null : (String) me.get("latitude"));
        if (mlon == null || mlat == null || s(lon).isEmpty() || num(mlon) == 0 && num(mlat) == 0)
            return -1;
        double dx = (num(lon) - num(mlon)) * 111 * Math.cos(Math.toRadians(num(mlat))), dy = (num(lat) - num(mlat)) * 111;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Search results: keyword match, nearest first for a nearby search (searchType 1), paged by
     * currentPage/pageResults. */
    static List<Map<String, Object>> search(Req r, List<Map<String, Object>> rows, String timeKey, String lonKey) {
        if (!"1".equals(r.p("searchType")))
            return pageNo(r, rows, timeKey);
        List<Map<String, Object>> near = new ArrayList<>();
        for (Map<String, Object> m : rows)
            if (distance(r, m.get(lonKey), m.get("latitude")) >= 0)
                near.add(m);
        near.sort(Comparator.comparingDouble(m -> distance(r, m.get(lonKey), m.get("latitude"))));
        return pageNo(r, near, null);
    }

    static String km(Req r, Map<String, Object> m) {
        double d = distance(r, m.get("longitude"), m.get("latitude"));
        return d < 0 ? "" : String.format("%.1fkm", d);
    }

    static Object searchSchool(Req r) {
        String kw = r.p("keywords"), code = r.p("szcode"), an = r.p("area");
        List<String> area = code == null ? null : subtreeAreas(r.b, code);
        List<Map<String, Object>> rows = r.b.where("schools", s -> (has(s.get("schoolName"), kw) || has(s.get("typeName"), kw))
                && (area == null || area.contains(s(s.get("areaId"))))
                && (an == null || r.b.all("areas", "name", an).stream().anyMatch(a -> eq(a.get("id"), s.get("areaId")))));
        return ok(map(search(r, rows, "createtime", "longitude"), s -> row("long_id", s.get("schoolId"),
                "text_title", s.get("schoolName"), "string_cover", logo(s.get("schoolId")), "text_describe", s.get("describe"),
                "text_address", s.get("address"), "string_phone", s.get("phone"), "string_type", s.get("typeName"),
                "string_distance", km(r, s), "int_is_official", s.get("isOfficial"))));
    }

    static List<String> subtreeAreas(Backend b, String id) {
        List<String> ids = new ArrayList<>(List.of(id));
        for (int i = 0; i < ids.size(); i++)
            for (Map<String, Object> a : b.all("areas", "parentId", ids.get(i)))
                ids.add(s(a.get("id")));
        return ids;
    }

    static Object schoolTypes(Req r) {
        Set<Object> names = new LinkedHashSet<>();
        for (Map<String, Object> s : r.b.t("schools"))
            names.add(s.get("typeName"));
        return ok(map(new ArrayList<>(names), n -> row("name", n)));
    }

    /** The districts of a city, each with its own sub-areas (or itself when it has none). */
    static Object districts(Req r) {
        Map<String, Object> city = r.b.one("areas", "id", r.p("szcode"));
        if (city == null)
            return fail("城市不存在");
        return ok(map(r.b.all("areas", "parentId", city.get("id")), d -> {
            List<Map<String, Object>> sub = r.b.all("areas", "parentId", d.get("id"));
            return row("id", d.get("id"), "name", d.get("name"),
                    "list", map(sub.isEmpty() ? List.of(d) : sub, a -> row("id", a.get("id"), "name", a.get("name"))));
        }));
    }

    static Object cities(Req r) {
        String kw = r.any("name", "keywords");
        return ok(map(r.b.where("areas", a -> "2".equals(a.get("level")) && has(a.get("name"), kw)),
                a -> row("id", a.get("id"), "szcode", a.get("id"), "name", a.get("name"))));
    }

    static Object searchTopic(Req r) {
        String kw = r.p("keywords");
        List<Map<String, Object>> rows = r.b.where("topics", t -> has(t.get("topicContent"), kw));
        return ok(map(search(r, rows, "topicCreatetime", "longitude"), t -> row("long_id", t.get("topicId"),
                "text_title", t.get("topicContent"), "text_uname", r.b.nick(t.get("userId")), "long_uid", t.get("userId"),
                "string_cover", icon(t.get("userId")), "string_time", t.get("topicCreatetime"),
                "text_address", t.get("address"), "string_distance", km(r, t))));
    }

    static Object searchUser(Req r) {
        String kw = r.p("keywords");
        List<Map<String, Object>> rows = r.b.where("users", u -> !s(u.get("nickname")).isEmpty()
                && (has(u.get("nickname"), kw) || eq(u.get("account"), kw)));
        return ok(map(search(r, rows, "createtime", "longitude"), u -> row("long_id", u.get("userId"),
                "text_title", u.get("nickname"), "string_cover", icon(u.get("userId")), "text_describe", u.get("signature"),
                "string_account", u.get("account"), "string_distance", km(r, u))));
    }

    static Object searchGroups(Req r) {
        String kw = r.p("keywords");
        List<Map<String, Object>> rows = r.b.where("groups", g -> has(g.get("groupName"), kw));
        return ok(map(search(r, rows, "createtime", "longitude"), g -> row("long_id", g.get("groupId"),
                "text_title", g.get("groupName"), "string_cover", icon(g.get("createUser")),
                "int_count", r.b.all("groupMembers", "groupId", g.get("groupId")).size(), "string_time", g.get("createtime"))));
    }

    static Map<String, Object> teacher(Backend b, Map<String, Object> t) {
        Map<String, Object> sort = b.one("sorts", "id", t.get("sortId"));
        Map<String, Object> school = b.one("schools", "schoolId", t.get("schoolId"));
        return row("id", t.get("userId"), "userId", t.get("userId"), "teacherId", t.get("id"), "name", t.get("name"),
                "nickname", b.nick(t.get("userId")), "icon", icon(t.get("userId")), "describe", t.get("describe"),
                "typeId", t.get("sortId"), "typeName", sort == null ? "" : sort.get("name"), "schoolId", t.get("schoolId"),
                "schoolName", school == null ? "" : school.get("schoolName"), "createtime", t.get("createtime"));
    }

    static Object teacherTypes(Req r) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> t : r.b.t("teachers"))
            ids.add(t.get("sortId"));
        return ok(map(new ArrayList<>(ids), id -> row("id", id, "name", r.b.one("sorts", "id", id).get("name"))));
    }

    /** Teachers, filtered by category (typeId), school and a keyword matched against name,
     * category and school. */
    static Object teachers(Req r) {
        String type = r.any("typeId", "sortId"), school = r.p("schoolId"), kw = r.any("keywords", "name");
        List<Map<String, Object>> rows = map(r.b.t("teachers"), t -> teacher(r.b, t));
        rows.removeIf(t -> type != null && !subtree(r.b, type).contains(s(t.get("typeId"))) || school != null && !eq(t.get("schoolId"), school)
                || kw != null && !(has(t.get("name"), kw) || has(t.get("typeName"), kw) || has(t.get("schoolName"), kw)));
        return ok(anyPage(r, rows, "createtime"));
    }
}
