package server;

import static server.Backend.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: courses (bcin), their micro-lessons (bmch), lesson comments, exercises and
 * solutions, answer and learning records, collections, subscriptions and course appraisals.
 */
class CourseApi {

    static void register(Backend b) {
        b.route("course/CourseController/getCourseInfo.htm", CourseApi::lessonInfo);
        b.route("course/CourseController/findCourseInfo.htm", CourseApi::lessonByIndex);
        b.route("course/CourseCommentController/getCommentList.htm", CourseApi::comments);
        b.route("course/CourseCommentController/addCourseComment.htm", CourseApi::addComment);
        b.route("course/CourseCommentController/addCommentReply.htm", CourseApi::addComment);
        b.route("course/CourseCommentController/deleteCourseComment.htm", CourseApi::deleteComment);
        b.route("course/CourseController/addWkcReprint.htm", r -> reprint(r, lesson(r.b, r.p("courseId"))));
        b.route("course/CourseController/addCourseReprint.htm", r -> reprint(r, r.b.one("courses", "courseId", r.p("courseId"))));
        b.route("base/findVideoByCourseId.htm", CourseApi::lessonVideo);
        b.route("base/findProblemVideo.htm", CourseApi::solution);
        b.route("course/CourseController/getCourseHot.htm", CourseApi::hot);
        b.route("course/CourseController/getCourseList.htm", CourseApi::courseList);
        b.route("search/course/searchcourse.htm", CourseApi::searchLessons);
        b.route("microlecture/findCourseInfoByUserId.htm", CourseApi::teacherLessons);
        b.route("microlecture/findNewCoursList.htm", CourseApi::newLessons);
        b.route("microlecture/findHtmlCourseList.htm", CourseApi::courseLessons);
        b.route("microlecture/findHtmlCourseInfo.htm", CourseApi::microInfo);
        b.route("microlecture/findCourseInfoByCId.htm", CourseApi::lessonsOfCourse);
        b.route("microlecture/findBaseCourseInfoByUserId.htm", CourseApi::userCourses);
        b.route("microlecture/findHtmlVideoList.htm", CourseApi::solutions);
        b.route("microlecture/findHtmlProblemList.htm", CourseApi::exerciseList);
        b.route("microlecture/findHtmlProblem.htm", CourseApi::exercises);
        b.route("microlecture/addProblemAnswer.htm", CourseApi::answer);
        b.route("microlecture/findProblemStaticAll.htm", CourseApi::answerRecords);
        b.route("microlecture/findProblemStaticId.htm", CourseApi::answerRecord);
        b.route("microlecture/findLearntList.htm", CourseApi::learnt);
        b.route("microlecture/delLearnt.htm", CourseApi::deleteLearnt);
        b.route("microlecture/isBuyCourse.htm", CourseApi::isBuy);
        b.route("course/enshrine/add.htm", CourseApi::collect);
        b.route("course/enshrine/delete.htm", CourseApi::uncollect);
        b.route("course/enshrine/list.htm", CourseApi::collections);
        b.route("course/CourseController/addCourseSubscribe.htm", CourseApi::subscribe);
        b.route("course/CourseController/getSubscribeById.htm", CourseApi::subscribedTypes);
        b.route("course/CourseController/findCourseSubscribe.htm", CourseApi::subscriptions);
        b.route("course/CourseController/deleteCourseSubscribe.htm", CourseApi::unsubscribe);
        b.route("front/appraise/isApprise.htm", CourseApi::appraiseState);
        b.route("front/appraise/addAppraiseInfo.htm", CourseApi::appraise);
        b.route("front/appraise/addChaseAppriseInfo.htm", CourseApi::appraiseAgain);
        b.route("front/appraise/addAppriseReply.htm", CourseApi::appraiseReply);
        b.route("front/appraise/getAppriseList.htm", CourseApi::appraises);
        b.route("gts_new/sys/adderrorinfo.htm", CourseApi::errorReport);
        // the seeded lessons' video, audio and attachment files: small stand-in bytes
        for (Map<String, Object> l : b.t("lessons"))
            for (String k : new String[] {"androidVideo", "audio", "file"})
                for (String f : s(l.get(k)).split("\\*"))
                    if (!f.isEmpty())
                        b.keep(f, (k + " of lesson " + l.get("id")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static Map<String, Object> lesson(Backend b, Object id) {
        return b.one("lessons", "id", id);
    }

    static Map<String, Object> courseOf(Backend b, Map<String, Object> lesson) {
        return b.one("courses", "courseId", lesson.get("courseId"));
    }

    /** A lesson as search lists show it (SearchCourseAdapter, HomeMicroCourse). */
    static Map<String, Object> lessonRow(Backend b, Map<String, Object> l) {
        Map<String, Object> c = courseOf(b, l);
        return row("long_id", l.get("id"), "long_bcin_id", l.get("courseId"), "string_cover", l.get("cover"),
                "int_is_video", "1".equals(l.get("videoType")) ? 1 : 0, "int_is_audio", s(l.get("audio")).isEmpty() ? 0 : 1,
                "int_is_file", s(l.get("file")).isEmpty() ? 0 : 1, "int_is_img", s(l.get("img")).isEmpty() ? 0 : 1,
                "text_title", l.get("title"), "string_price", l.get("price"), "string_price_t", c == null ? "0" : c.get("price"),
                "text_lable", l.get("lable"), "text_uname", b.nick(l.get("userId")), "long_uid", l.get("userId"),
                "string_time", l.get("createtime"), "int_view", l.get("aviewNum"));
    }

    /** A course as the course lists show it (HomeCourse). */
    static Map<String, Object> courseRow(Backend b, Map<String, Object> c) {
        return row("long_id", c.get("courseId"), "string_time", c.get("createtime"), "string_cover", c.get("icon"),
                "text_title", c.get("title"), "text_describe", c.get("describe"), "string_price", c.get("price"),
                "text_uname", b.nick(c.get("buinId")), "long_uid", c.get("buinId"), "long_bsor_id", c.get("sortId"),
                "int_lesson", b.all("lessons", "courseId", c.get("courseId")).size());
    }

    /** A lesson's page (CourseContentActivity). Viewing counts a view and, for a signed-in
     * user, a learning record. */
    static Map<String, Object> detail(Req r, Map<String, Object> l) {
        Map<String, Object> c = courseOf(r.b, l);
        Map<String, Object> sort = c == null ? null : r.b.one("sorts", "id", c.get("sortId"));
        Map<String, Object> d = row("courseId", l.get("id"), "parentId", l.get("parentId"), "userId", l.get("userId"),
                "nickname", r.b.nick(l.get("userId")), "title", l.get("title"), "describe", l.get("describe"),
                "courseCount", c == null ? "" : c.get("title"), "cover", l.get("cover"), "lable", l.get("lable"),
                "replyNum", r.b.all("courseComments", "courseId", l.get("id")).size(), "aviewNum", l.get("aviewNum"),
                "bcinId", l.get("courseId"), "price", l.get("price"), "coursePrice", c == null ? "0" : c.get("price"),
                "bsorId", c == null ? "" : c.get("sortId"), "bsorName", sort == null ? "" : sort.get("name"),
                "createtime", l.get("createtime"));
        for (String k : new String[] {"bpinType", "videoType", "filedescribe", "img", "videoImg", "androidVideo", "audio", "file", "videoId"})
            d.put(k, s(l.get(k)));
        return d;
    }

    static void viewed(Req r, Map<String, Object> l) {
        l.put("aviewNum", s((int) num(l.get("aviewNum")) + 1));
        String uid = r.uid();
        if (uid == null)
            return;
        r.b.t("learnt").removeIf(m -> eq(m.get("userId"), uid) && eq(m.get("lessonId"), l.get("id")));
        r.b.insert("learnt", "id", r.b.id(), "userId", uid, "lessonId", l.get("id"), "createtime", r.b.now());
    }

    static Object lessonInfo(Req r) {
        Map<String, Object> l = lesson(r.b, r.p("courseId"));
        if (l == null)
            return fail("课程不存在");
        viewed(r, l);
        return ok(detail(r, l));
    }

    /** The index-th (from 0) lesson of a lesson group: the lesson parentId and its children. */
    static Object lessonByIndex(Req r) {
        String pid = r.p("parentId");
        List<Map<String, Object>> group = oldestFirst(r.b.where("lessons", l -> eq(l.get("id"), pid) || eq(l.get("parentId"), pid)));
        int i = r.num("index", 0);
        if (i < 0 || i >= group.size())
            return fail("没有更多课程了");
        viewed(r, group.get(i));
        return ok(detail(r, group.get(i)));
    }

    static List<Map<String, Object>> oldestFirst(List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        out.sort(Comparator.comparingLong(m -> ms(m.get("createtime"))));
        return out;
    }

    // ---- lesson comments ----

    static Object comments(Req r) {
        Map<String, Object> l = lesson(r.b, r.p("courseId"));
        if (l == null)
            return fail("课程不存在");
        List<Map<String, Object>> all = r.b.all("courseComments", "courseId", l.get("id"));
        return ok(map(page(r, all, "createtime"), c -> TopicApi.commentRow(r.b, c, "courseId"))).with("commentNum", all.size())
                .with("aviewNum", l.get("aviewNum"));
    }

    static Object addComment(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> l = lesson(r.b, r.p("courseId"));
        if (l == null)
            return fail("课程不存在");
        return TopicApi.addComment(r, uid, "courseComments", "courseId", l.get("id"), l.get("userId"), "comment_");
    }

    static Object deleteComment(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        boolean gone = r.b.t("courseComments").removeIf(c -> eq(c.get("commentId"), r.p("commentId")) && eq(c.get("uid"), uid));
        return gone ? ok().with("info", "删除成功") : fail("只能删除自己的评论");
    }

    /** Shares a lesson or course to the user's space as a topic. */
    static Object reprint(Req r, Map<String, Object> what) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        if (what == null)
            return fail("课程不存在");
        boolean isLesson = what.get("id") != null;
        String uri = isLesson ? "course://" + what.get("id") : "class://" + what.get("courseId");
        r.b.insert("topics", "topicId", r.b.id(), "userId", uid, "topicContent", "分享" + (isLesson ? "微课" : "课程") + "《" + what.get("title") + "》",
                "topicCreatetime", r.b.now(), "topicImg", "", "topicVideo", "", "topicVideoImg", "", "topicAudio", "",
                "extInfo", "", "topicToUsers", "", "address", "", "longitude", "", "latitude", "", "reprintId", "", "uri", uri);
        return ok().with("info", "分享成功");
    }

    static Object lessonVideo(Req r) {
        Map<String, Object> l = lesson(r.b, r.p("courseId"));
        if (l == null || s(l.get("videoId")).isEmpty())
            return fail("该课程没有视频");
        return ok(row("androidVideo", l.get("androidVideo"), "cover", l.get("videoImg"))).with("id", l.get("videoId"));
    }

    /** An exercise's solution: type 1 video (androidUrl, a full link: the screen hands it to the
     * player as is, cover), 2 image (imgUrl). */
    static Object solution(Req r) {
        Map<String, Object> e = r.b.one("exercises", "bcprId", r.p("bcprId"));
        if (e == null)
            return fail("该题暂无解析");
        return ok(row("bcprId", e.get("bcprId"), "androidUrl", s(e.get("androidUrl")).isEmpty() ? null : "http://" + r.host + e.get("androidUrl"),
                "cover", e.get("cover"), "imgUrl", e.get("imgUrl"))).with("type", e.get("solutionType")).with("id", e.get("videoId"));
    }

    // ---- lesson and course lists ----

    static Object hot(Req r) {
        List<Map<String, Object>> rows = new ArrayList<>(r.b.t("lessons"));
        rows.sort(Comparator.comparingDouble(l -> -num(l.get("aviewNum"))));
        int size = r.num("pageResults", r.num("results", 10)), from = (Math.max(1, r.num("currentPage", 1)) - 1) * size;
        rows = from >= rows.size() ? List.of() : rows.subList(from, Math.min(rows.size(), from + size));
        return ok(map(rows, l -> lessonRow(r.b, l)));
    }

    /** The category names from the root down to a course's category. */
    static String sortPath(Backend b, Object sortId) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> s = b.one("sorts", "id", sortId); s != null; s = b.one("sorts", "id", s.get("parentId")))
            sb.insert(0, s.get("name") + " ");
        return sb.toString();
    }

    /** Courses matching every word of the text (title, description, category path), as sent by
     * CourseListActivity ("艺术 音乐 钢琴") or courseSearch://. */
    static Object courseList(Req r) {
        String text = r.any("name", "keywords", "lable", "text");
        String[] words = text == null ? new String[0] : text.split("\\s+");
        List<Map<String, Object>> rows = r.b.where("courses", c -> {
            String all = c.get("title") + " " + c.get("describe") + " " + sortPath(r.b, c.get("sortId"));
            for (String w : words)
                if (!all.contains(w))
                    return false;
            return r.p("sortId") == null || SchoolApi.subtree(r.b, r.p("sortId")).contains(s(c.get("sortId")));
        });
        return ok(map(anyPage(r, rows, "createtime"), c -> courseRow(r.b, c)));
    }

    /** Lesson search: lable (label, title or category), lecturer (teacher's nickname), keywords,
     * schoolId, bsorId (category). */
    static Object searchLessons(Req r) {
        String lable = r.p("lable"), lecturer = r.p("lecturer"), kw = r.p("keywords"), school = r.p("schoolId"), sort = r.p("bsorId");
        List<Map<String, Object>> rows = r.b.where("lessons", l -> {
            Map<String, Object> c = courseOf(r.b, l);
            String path = c == null ? "" : sortPath(r.b, c.get("sortId"));
            return (lable == null || has(l.get("lable"), lable) || has(l.get("title"), lable) || path.contains(lable))
                    && has(r.b.nick(l.get("userId")), lecturer) && (kw == null || has(l.get("title"), kw) || has(l.get("lable"), kw))
                    && (school == null || c != null && eq(c.get("buinId"), school))
                    && (sort == null || c != null && SchoolApi.subtree(r.b, sort).contains(s(c.get("sortId"))));
        });
        return ok(map(anyPage(r, rows, "createtime"), l -> lessonRow(r.b, l)));
    }

    /** A teacher's (or a school's) lessons; bsorId narrows them to a category. */
    static Object teacherLessons(Req r) {
        String uid = r.any("userId", "uid", "teacherId"), sort = r.p("bsorId");
        return ok(map(anyPage(r, r.b.where("lessons", l -> {
            Map<String, Object> c = courseOf(r.b, l);
            return (eq(l.get("userId"), uid) || c != null && eq(c.get("buinId"), uid))
                    && (sort == null || c != null && SchoolApi.subtree(r.b, sort).contains(s(c.get("sortId"))));
        }), "createtime"), l -> lessonRow(r.b, l)));
    }

    /** Newest lessons, of one school when schoolId is sent. */
    static Object newLessons(Req r) {
        String kw = r.any("keywords", "name"), school = r.p("schoolId");
        return ok(map(anyPage(r, r.b.where("lessons", l -> has(l.get("title"), kw)
                && (school == null || eq(s(courseOf(r.b, l) == null ? "" : courseOf(r.b, l).get("buinId")), school))), "createtime"),
                l -> lessonRow(r.b, l)));
    }

    /** A course's lessons with the course header (BuyCourseContent, MyOrderMicro); name filters
     * by lesson title; payStatus is the caller's. */
    static Object courseLessons(Req r) {
        Map<String, Object> c = r.b.one("courses", "courseId", r.p("courseId"));
        if (c == null)
            return fail("课程不存在");
        String name = r.p("name");
        List<Map<String, Object>> all = r.b.all("lessons", "courseId", c.get("courseId"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> l : all)
            if (has(l.get("title"), name))
                rows.add(row("id", l.get("id"), "bmchId", l.get("id"), "bmchTime", l.get("createtime"), "bmchCover", l.get("cover"),
                        "bmchTitle", l.get("title"), "nickname", r.b.nick(l.get("userId")), "bmchLable", l.get("lable"),
                        "bmchDescribe", l.get("describe"), "bmchPrice", l.get("price"), "videoType", l.get("videoType")));
        Map<String, Object> school = r.b.one("schools", "schoolId", c.get("buinId"));
        return ok(page(r, rows, "bmchTime")).with("courseId", c.get("courseId")).with("buinId", c.get("buinId"))
                .with("icon", c.get("icon")).with("title", c.get("title")).with("price", c.get("price"))
                .with("payStatus", PayApi.payStatus(r.b, r.uid(), c)).with("lesson", s(all.size()))
                .with("nickname", r.b.nick(c.get("buinId"))).with("describe", c.get("describe")).with("type", c.get("type"))
                .with("bschType", school != null && "1".equals(school.get("isOfficial")) ? "0" : "1");
    }

    /** One micro-lesson for MicroCourseActivity: the lesson page keys, the search-row keys and
     * whether the caller may watch (payStatus of its course). */
    static Object microInfo(Req r) {
        Map<String, Object> l = lesson(r.b, r.any("id", "courseId"));
        if (l == null)
            return fail("课程不存在");
        viewed(r, l);
        Map<String, Object> d = detail(r, l);
        d.putAll(lessonRow(r.b, l));
        return ok(d).with("payStatus", PayApi.payStatus(r.b, r.uid(), courseOf(r.b, l)));
    }

    static Object lessonsOfCourse(Req r) {
        return ok(map(page(r, r.b.all("lessons", "courseId", r.p("cid")), "createtime"), l -> lessonRow(r.b, l)));
    }

    /** A user's courses: those they offer and those they bought. */
    static Object userCourses(Req r) {
        String uid = r.any("uid", "userId");
        List<Map<String, Object>> rows = r.b.where("courses", c -> eq(c.get("buinId"), uid) || PayApi.paid(r.b, uid, c.get("courseId")));
        return ok(map(page(r, rows, "createtime"), c -> courseRow(r.b, c)));
    }

    // ---- exercises ----

    static List<Map<String, Object>> questions(Backend b, Object lessonId) {
        return oldestFirst(b.all("exercises", "lessonId", lessonId));
    }

    static Object solutions(Req r) {
        List<Map<String, Object>> qs = questions(r.b, r.p("courseId"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < qs.size(); i++) {
            Map<String, Object> e = qs.get(i);
            rows.add(row("id", e.get("bcprId"), "bcprId", e.get("bcprId"), "title", "第" + (i + 1) + "题解析",
                    "img", e.get("bcprImg"), "type", e.get("solutionType"), "cover", e.get("cover"), "androidUrl", e.get("androidUrl"),
                    "imgUrl", e.get("imgUrl"), "time", e.get("createtime"), "bmchTime", e.get("createtime")));
        }
        return ok(page(r, rows, "time"));
    }

    /** Lessons with exercises: those of a course, or the one lesson named. */
    static Object exerciseList(Req r) {
        String id = r.p("courseId");
        List<Map<String, Object>> ls = r.b.one("courses", "courseId", id) != null ? r.b.all("lessons", "courseId", id) : r.b.all("lessons", "id", id);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> l : ls) {
            int n = questions(r.b, l.get("id")).size();
            if (n > 0)
                rows.add(row("id", l.get("id"), "micrId", l.get("id"), "title", l.get("title"), "bmchTitle", l.get("title"),
                        "cover", l.get("cover"), "bmchCover", l.get("cover"), "nickname", r.b.nick(l.get("userId")),
                        "count", n, "bpinCreatetime", l.get("createtime")));
        }
        return ok(page(r, rows, "bpinCreatetime"));
    }

    static Object exercises(Req r) {
        Map<String, Object> l = lesson(r.b, r.p("cid"));
        if (l == null)
            return fail("课程不存在");
        // A lesson without exercises gets an empty list: ExerciseActivity reads data unchecked.
        List<Map<String, Object>> qs = questions(r.b, l.get("id"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < qs.size(); i++) {
            Map<String, Object> e = qs.get(i);
            rows.add(row("index", i + 1, "bcprId", e.get("bcprId"), "bcprImg", e.get("bcprImg"), "bcprIsRadio", e.get("bcprIsRadio"),
                    "bcprAnswerCount", e.get("bcprAnswerCount"), "bcprRightAnswer", e.get("bcprRightAnswer")));
        }
        return ok(rows).with("bmchCover", l.get("cover")).with("buinNickname", r.b.nick(l.get("userId")))
                .with("bmchDescribe", l.get("describe")).with("bmchTitle", l.get("title"));
    }

    static String letters(Object answer) {
        char[] c = s(answer).replace(",", "").trim().toCharArray();
        java.util.Arrays.sort(c);
        return new String(c);
    }

    /** Grades answers ("AC,B") against the exercises (bcprIds "7,9") and keeps the record. */
    static Object answer(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> l = lesson(r.b, r.p("cid"));
        if (l == null)
            return fail("课程不存在");
        List<String> ids = r.list("bcprIds");
        String[] answers = s(r.p("answers")).split(",", -1);
        List<Map<String, Object>> qs = questions(r.b, l.get("id"));
        if (qs.isEmpty())
            return fail("该课程暂无习题");
        List<Map<String, Object>> marks = new ArrayList<>();
        int right = 0, done = 0;
        StringBuilder wrong = new StringBuilder();
        for (int i = 0; i < qs.size(); i++) {
            Map<String, Object> q = qs.get(i);
            int at = ids.indexOf(s(q.get("bcprId")));
            String a = at >= 0 && at < answers.length ? letters(answers[at]) : "";
            boolean ok = !a.isEmpty() && a.equals(letters(q.get("bcprRightAnswer")));
            done += a.isEmpty() ? 0 : 1;
            right += ok ? 1 : 0;
            if (!ok)
                wrong.append(wrong.length() == 0 ? "" : ",").append(i + 1);
            marks.add(row("index", i + 1, "bcprId", q.get("bcprId"), "bcprImg", q.get("bcprImg"), "answer", a,
                    "rightAnswer", letters(q.get("bcprRightAnswer")), "isRight", ok ? "1" : "0"));
        }
        String correct = s(Math.round(100.0 * right / qs.size())), complete = s(Math.round(100.0 * done / qs.size()));
        r.b.t("answerRecords").removeIf(m -> eq(m.get("userId"), uid) && eq(m.get("lessonId"), l.get("id")));
        r.b.insert("answerRecords", "id", r.b.id(), "userId", uid, "lessonId", l.get("id"), "marks", marks,
                "correct", correct, "complete", complete, "createtime", r.b.now());
        return ok(row("correct", correct, "complete", complete, "errorQuestion", wrong.toString())).with("info", "提交成功");
    }

    static Object answerRecords(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> school = r.b.one("schools", "schoolId", r.p("sid"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : r.b.all("answerRecords", "userId", uid)) {
            Map<String, Object> l = lesson(r.b, a.get("lessonId"));
            Map<String, Object> c = courseOf(r.b, l);
            if (school == null || c != null && eq(c.get("buinId"), school.get("schoolId")))
                rows.add(row("id", a.get("id"), "courseId", l.get("id"), "courseTime", a.get("createtime"), "courseCover", l.get("cover"),
                        "courseTitle", l.get("title"), "courseTeacher", r.b.nick(l.get("userId")), "type", "1",
                        "correct", a.get("correct"), "complete", a.get("complete")));
        }
        return ok(page(r, rows, "courseTime"));
    }

    static Object answerRecord(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> a = null;
        for (Map<String, Object> m : r.b.all("answerRecords", "userId", uid))
            if (eq(m.get("lessonId"), r.p("courseId")))
                a = m;
        if (a == null)
            return fail("暂无答题记录");
        Map<String, Object> l = lesson(r.b, a.get("lessonId"));
        return ok(a.get("marks")).with("correct", a.get("correct")).with("complete", a.get("complete"))
                .with("courseTitle", l.get("title")).with("courseTime", a.get("createtime"));
    }

    static Object learnt(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : r.b.all("learnt", "userId", uid)) {
            Map<String, Object> l = lesson(r.b, m.get("lessonId"));
            Map<String, Object> row = lessonRow(r.b, l);
            row.putAll(row("id", m.get("id"), "courseId", l.get("id"), "bmchTitle", l.get("title"), "title", l.get("title"),
                    "cover", l.get("cover"), "nickname", r.b.nick(l.get("userId")), "time", m.get("createtime"),
                    "createtime", m.get("createtime")));
            rows.add(row);
        }
        return ok(page(r, rows, "time"));
    }

    static Object deleteLearnt(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        List<String> ids = r.list("id"), lessons = r.list("courseId");
        boolean all = ids.isEmpty() && lessons.isEmpty();
        r.b.t("learnt").removeIf(m -> eq(m.get("userId"), uid)
                && (all || ids.contains(s(m.get("id"))) || lessons.contains(s(m.get("lessonId")))));
        return ok().with("info", "删除成功");
    }

    /** payStatus 1: the caller may watch the course (bought, or free). */
    static Object isBuy(Req r) {
        Map<String, Object> c = r.b.one("courses", "courseId", r.p("bcinId"));
        if (c == null)
            return fail("课程不存在");
        String uid = r.uid() != null ? r.uid() : r.p("buinId");
        return ok().with("payStatus", num(c.get("price")) <= 0 ? "1" : PayApi.payStatus(r.b, uid, c));
    }

    // ---- collections ----

    static Object collect(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        String cid = r.p("courseId");
        if (r.b.one("courses", "courseId", cid) == null)
            return fail("课程不存在");
        for (Map<String, Object> m : r.b.all("enshrines", "userId", uid))
            if (eq(m.get("courseId"), cid))
                return fail("该课程已经收藏");
        r.b.insert("enshrines", "id", r.b.id(), "userId", uid, "courseId", cid, "sid", r.p("sid", ""), "createtime", r.b.now());
        return ok().with("info", "收藏成功");
    }

    static Object uncollect(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        List<String> ids = r.list("id"), courses = r.list("courseId");
        boolean gone = r.b.t("enshrines").removeIf(m -> eq(m.get("userId"), uid)
                && (ids.contains(s(m.get("id"))) || courses.contains(s(m.get("courseId")))));
        return gone ? ok().with("info", "已取消收藏") : fail("没有该收藏");
    }

    static Object collections(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : r.b.all("enshrines", "userId", uid)) {
            Map<String, Object> row = courseRow(r.b, r.b.one("courses", "courseId", m.get("courseId")));
            row.putAll(row("id", m.get("id"), "courseId", m.get("courseId"), "createtime", m.get("createtime")));
            rows.add(row);
        }
        return ok(page(r, rows, "createtime"));
    }

    // ---- subscriptions (a school's categories) ----

    static Object subscribe(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        String school = r.p("schoolId");
        for (String type : r.list("typeIdList"))
            if (r.b.where("subscriptions", m -> eq(m.get("userId"), uid) && eq(m.get("schoolId"), school) && eq(m.get("typeId"), type)).isEmpty())
                r.b.insert("subscriptions", "id", r.b.id(), "userId", uid, "schoolId", school, "typeId", type, "createtime", r.b.now());
        return ok().with("info", "订阅成功");
    }

    static Object subscribedTypes(Req r) {
        String uid = r.uid();
        return ok(map(r.b.where("subscriptions", m -> eq(m.get("userId"), uid) && eq(m.get("schoolId"), r.p("schoolId"))),
                m -> row("typeId", m.get("typeId"))));
    }

    static Object subscriptions(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        String school = r.p("schoolId");
        List<Map<String, Object>> rows = r.b.where("subscriptions", m -> eq(m.get("userId"), uid) && (school == null || eq(m.get("schoolId"), school)));
        return ok(map(page(r, rows, "createtime"), m -> {
            Map<String, Object> s = r.b.one("schools", "schoolId", m.get("schoolId")), t = r.b.one("sorts", "id", m.get("typeId"));
            return row("id", m.get("id"), "typeId", m.get("typeId"), "typeName", t == null ? "" : t.get("name"),
                    "schoolId", m.get("schoolId"), "schoolName", s == null ? "" : s.get("schoolName"), "createtime", m.get("createtime"));
        }));
    }

    static Object unsubscribe(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        List<String> ids = r.list("id"), types = r.list("typeId");
        String school = r.p("schoolId");
        boolean gone = r.b.t("subscriptions").removeIf(m -> eq(m.get("userId"), uid) && (ids.contains(s(m.get("id")))
                || types.contains(s(m.get("typeId"))) && (school == null || eq(m.get("schoolId"), school))));
        return gone ? ok().with("info", "已取消订阅") : fail("没有该订阅");
    }

    // ---- course appraisals ----

    static Map<String, Object> myAppraise(Backend b, String uid, Object courseId) {
        for (Map<String, Object> a : b.all("appraises", "courseId", courseId))
            if (eq(a.get("userId"), uid))
                return a;
        return null;
    }

    /** type 0: may appraise, 1: appraised (may add once more), 2: done. */
    static Object appraiseState(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> a = myAppraise(r.b, uid, r.p("bcinId"));
        return ok().with("type", a == null ? "0" : s(a.get("againContent")).isEmpty() ? "1" : "2");
    }

    static Object appraise(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> c = r.b.one("courses", "courseId", r.p("bcinId"));
        if (c == null)
            return fail("课程不存在");
        if (num(c.get("price")) > 0 && !PayApi.paid(r.b, uid, c.get("courseId")))
            return fail("购买后才能发表评价");
        if (myAppraise(r.b, uid, c.get("courseId")) != null)
            return fail("您已经评价过该课程");
        if (r.p("content") == null)
            return fail("请输入评论内容");
        r.b.insert("appraises", "id", r.b.id(), "courseId", c.get("courseId"), "userId", uid, "type", r.p("type", "0"),
                "content", r.p("content"), "againContent", "", "againTime", "", "replyContent", "", "replyTime", "", "createtime", r.b.now());
        return ok().with("info", "评价成功");
    }

    static Object appraiseAgain(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> a = myAppraise(r.b, uid, r.p("bcinId"));
        if (a == null || !s(a.get("againContent")).isEmpty())
            return fail(a == null ? "请先评价该课程" : "只能追加一次评价");
        if (r.p("content") == null)
            return fail("请输入评论内容");
        a.put("againContent", r.p("content"));
        a.put("againTime", r.b.now());
        return ok().with("info", "追加评价成功");
    }

    static Object appraiseReply(Req r) {
        String uid = r.uid();
        if (uid == null)
            return notLoggedIn();
        Map<String, Object> a = r.b.one("appraises", "id", r.p("bccoId"));
        if (a == null)
            return fail("评价不存在");
        Map<String, Object> c = r.b.one("courses", "courseId", a.get("courseId"));
        if (!eq(c.get("buinId"), uid))
            return fail("只有课程发布者可以回复评价");
        a.put("replyContent", r.p("content", ""));
        a.put("replyTime", r.b.now());
        r.b.insert("replyWarns", "id", r.b.id(), "userId", a.get("userId"), "fromUid", uid, "courseId", c.get("courseId"),
                "commentId", a.get("id"), "content", a.get("replyContent"), "createtime", a.get("replyTime"));
        return ok().with("info", "回复成功");
    }

    /** Appraisals of a course; type 0 all, 1 good, 2 middle, 3 bad (stored as 0, 1, 2). */
    static Object appraises(Req r) {
        List<Map<String, Object>> all = r.b.all("appraises", "courseId", r.p("bcinId"));
        int type = r.num("type", 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        int[] counts = new int[3];
        for (Map<String, Object> a : all) {
            int t = (int) num(a.get("type"));
            counts[Math.min(2, Math.max(0, t))]++;
            if (type == 0 || t == type - 1)
                rows.add(a);
        }
        return ok(map(page(r, rows, "createtime"), a -> row("id", a.get("id"), "userId", a.get("userId"),
                "nickname", r.b.nick(a.get("userId")), "icon", icon(a.get("userId")), "type", a.get("type"), "content", a.get("content"),
                "againContent", a.get("againContent"), "againTime", a.get("againTime"), "replyContent", a.get("replyContent"),
                "replyTime", a.get("replyTime"), "createtime", a.get("createtime"))))
                .with("dataNum", row("appraiseNum", all.size(), "goodNum", counts[0], "middleNum", counts[1], "badNum", counts[2]));
    }

    /** An error report from the app, kept in the "errors" table. */
    static Object errorReport(Req r) {
        Map<String, Object> row = row("id", r.b.id(), "userId", s(r.uid()), "createtime", r.b.now());
        r.params.forEach((k, v) -> row.putIfAbsent(k, String.join(",", v)));
        r.b.t("errors").add(row);
        return ok().with("info", "提交成功");
    }
}
