/*
 * Holds the server endpoint addresses used by request helpers such as LoginHelper. Almost every
 * address is built as ROOT + NAME + a relative path, so changing ROOT or NAME retargets them
 * together. Interface fields are implicitly public static final, and these are compile-time
 * constants, so classes using them inline the values and must be recompiled after a change. HEAD
 * and SCHOOL_LOGO are bare path fragments without ROOT, and LOGIN spells out its path instead of
 * using NAME.
 */
package com.xm.px.util;

public interface NetUrl {

    // 根地址
    public static final String ROOT = "http://203.0.113.10:8080";
    // 根目录名
    public static final String NAME = "/pxs/";
    
    /**
     * Only a path fragment with no host, so it must be joined to a base before it can be
     * requested. Its segment is "/pxs_/", not NAME.
     */
    public static final String HEAD = "/pxs_/avater/";
    
    /**
     * A host-less fragment like HEAD, under the same "/pxs_/" segment.
     */
    public static final String SCHOOL_LOGO = "/pxs_/school_logo/";
    
    /**
     * Writes "/pxs/" literally rather than using NAME, so a change to NAME leaves this address on
     * the old path. This is the URI LoginHelper.login sets on its request.
     */
    public static final String LOGIN = ROOT +"/pxs/base/login/login.htm";
    
    /**
     * Target of LoginHelper.bindLogin. ROOT has no trailing slash and NAME has both slashes, so
     * relative paths here must start without a slash: ROOT + NAME + "base/x.htm" gives ROOT
     * followed by "/pxs/base/x.htm".
     */
    public static final String WARR_LOGING_URL = ROOT + NAME + "base/login/loginByWarrant.htm";

    /**
     * REGIEST, PERFECT_USER, EDIT_USER, EDIT_BG_URL, FIND_USER_DATA, EDIT_PASSWORD, MAILPASSWORD,
     * WARR_BIND and BIND_MAIL all share the base/regiest/ segment. Moving that path on the server
     * means updating each of them.
     */
    public static final String REGIEST = ROOT +NAME +"base/regiest/registerByMail.htm";
    
    public static final String PERFECT_USER = ROOT +NAME + "base/regiest/perfactUser.htm";
    
    /**
     * Already carries a query string, so any further parameter appended to this address must begin
     * with '&', not '?'.
     */
    public static final String VERSION_URL = ROOT +NAME + "sys/version/newestVersion.htm?type=0";
    
    //消息相关
    public static final String MESSAGE = ROOT +NAME +"sys/msg/settingMsg.htm";

    public static final String MESSAGE_REMID = ROOT +NAME +"sys/msg/readMsg.htm";
    
    //设置背景相关
    public static final String EDIT_USER = ROOT +NAME + "base/regiest/editPerfactUser.htm";
    
    public static final String EDIT_BG_URL = ROOT +NAME +"base/regiest/editBackground.htm";
    
    public static final String FIND_USER_DATA = ROOT +NAME + "base/regiest/findPerfectUser.htm";
    
    public static final String EDIT_PASSWORD = ROOT +NAME + "base/regiest/editPassword.htm";
    
    /**
     * Sits under front/ rather than base/, unlike the user addresses around it.
     */
    public static final String FIND_HOME_CODE = ROOT +NAME + "front/apply/getUserId.htm";
    
    /**
     * HOME and every other base/base/ address, from the attention, friend, family and fans calls
     * to the remark edits, newSort and getSms, share one path prefix.
     */
    public static final String HOME = ROOT + NAME + "base/base/findSpace.htm";
    
    //搜索相关
    public static final String FIND_BASE = ROOT +NAME + "search/course/searchschool.htm";
    
    public static final String FIND_CITY = ROOT + NAME + "sys/area/city.htm"; 
    
    /**
     * FIND_TYPE, FIND_ADDRESS, FIND_AGENCY, FIND_TOPIC, FIND_USER, FIND_GROUPS and
     * FIND_MICRO_COURSE share search/course/ with FIND_BASE, while FIND_CITY just above uses
     * sys/area/.
     */
    public static final String FIND_TYPE = ROOT + NAME + "search/course/findschooltype.htm";
    
    public static final String FIND_ADDRESS = ROOT + NAME + "search/course/findschoolarea.htm";
    
    public static final String FIND_AGENCY = ROOT + NAME + "search/course/lookschoolinfo.htm";
    
    /**
     * Although it sits among the search entries, this points at course/CourseCommentController/,
     * the same path as INSERT_COURSE_COMMENT and REMOVE_COURSE_COMMENT.
     */
    public static final String FIND_COURSE_URL = ROOT + NAME + "course/CourseCommentController/getCommentList.htm";
    
    public static final String FIND_TOPIC = ROOT + NAME + "search/course/searchtopic.htm";
    
    public static final String FIND_USER = ROOT + NAME + "search/course/searchuser.htm";
    
    public static final String FIND_GROUPS = ROOT + NAME + "search/course/searchgroups.htm";
    
    /**
     * TOPIC, TOPIC_URL, ADD_TOPIC_URL, DEL_TOPIC_URL, REPRINT_URL and FIND_NEW_SHARE share
     * topic/TopicController/.
     */
    public static final String TOPIC = ROOT + NAME + "topic/TopicController/getTopicList.htm";
    
    public static final String TOPIC_URL = ROOT + NAME + "topic/TopicController/getTopicInfo.htm";
    
    /**
     * The three COMMMENT addresses and REMOVE_TOPIC_COMMENT share topic/TopicCommentController/.
     */
    public static final String COMMMENT_URL = ROOT + NAME +"topic/TopicCommentController/getTopicComment.htm";
    
    public static final String REPLY_COMMMENT_URL = ROOT + NAME + "topic/TopicCommentController/addTopicCommentReply.htm";
    
    public static final String COMMMENT_TOPIC_URL = ROOT + NAME +"topic/TopicCommentController/addTopicComment.htm";
    
    public static final String REMOVE_TOPIC_COMMENT = ROOT + NAME + "topic/TopicCommentController/deleteTopicComment.htm";
    
    public static final String ADD_TOPIC_URL = ROOT + NAME +"topic/TopicController/addTopic.htm";
    
    public static final String DEL_TOPIC_URL = ROOT + NAME +"topic/TopicController/deleteTopic.htm";
    
    /**
     * ADD_ENSHRINE, DELETE_ENSHRINE and FIND_ENSHRINE differ only in the last segment under
     * course/enshrine/.
     */
    public static final String ADD_ENSHRINE = ROOT + NAME + "course/enshrine/add.htm";
    
    public static final String DELETE_ENSHRINE = ROOT + NAME + "course/enshrine/delete.htm";
    
    public static final String FIND_ENSHRINE = ROOT + NAME + "course/enshrine/list.htm";
    
    /**
     * Goes to the topic controller, while the two reprint addresses below go to
     * course/CourseController/.
     */
    public static final String REPRINT_URL = ROOT + NAME + "topic/TopicController/addReprint.htm";
    
    public static final String REPRINT_CLASS_URL = ROOT + NAME +"course/CourseController/addCourseReprint.htm";
    
    public static final String REPRINT_COURSE_URL = ROOT + NAME +"course/CourseController/addWkcReprint.htm";
    
    //修改密码
    public static final String MAILPASSWORD = ROOT +NAME +"base/regiest/editPasswordByMail.htm";
    
    //提醒相关
    public static final String FIND_CALLMYINFO_URL = ROOT + NAME + "base/UserInformController/getTopicWarn.htm";
    
    /**
     * REMOVE_CALLME, REPLY_MY_URL, REMOVE_REPLY, NOTIFY_MY_URL and REMOVE_NOTICE all share
     * base/UserInformController/ with FIND_CALLMYINFO_URL.
     */
    public static final String REMOVE_CALLME = ROOT + NAME + "base/UserInformController/deleteTopicWarn.htm";
    
    public static final String REPLY_MY_URL = ROOT + NAME + "base/UserInformController/getReplyWarn.htm";
    
    public static final String REMOVE_REPLY = ROOT + NAME + "base/UserInformController/deleteReplyWarn.htm";

    public static final String NOTIFY_MY_URL = ROOT + NAME + "base/UserInformController/getInform.htm";
    
    public static final String REMOVE_NOTICE = ROOT + NAME + "base/UserInformController/deleteInform.htm";
    
    /**
     * eback/IndentController/ also hosts FIND_TOTAL_SELL, FIND_MONTH_SELL, DELETE_ORDER,
     * FIND_ORDER_LIST, ADD_COURSE_ORDER and ADD_MICRO_ORDER.
     */
    public static final String FIND_SELL_LIST = ROOT + NAME + "eback/IndentController/getBuyCourseInfo.htm";
    
    public static final String FIND_SUB_TYPE = ROOT + NAME + "course/CourseController/getSubscribeById.htm";
    
    public static final String SMS_CONTENT = ROOT + NAME + "base/base/getSms.htm";
    
    //首页
    public static final String INDEX = ROOT + NAME + "base/home/index.htm";
    
    /**
     * Shares base/home/ with INDEX.
     */
    public static final String FIND_COLUMN_PAGE = ROOT + NAME + "base/home/items.htm";
    
    public static final String FIND_COURSE_DATA = ROOT + NAME + "course/CourseController/getCourseInfo.htm";
    
    //微讲界面
    public static final String FIND_MICRO_COURSE = ROOT + NAME + "search/course/searchcourse.htm";
    
    public static final String FIND_HOT_COURSE_DATA = ROOT + NAME + "course/CourseController/getCourseHot.htm";
    
    /**
     * The microlecture/ addresses from here on join their file name almost directly after NAME,
     * without the controller segment used by most other groups.
     */
    public static final String FIND_LECTRUE_COURSE = ROOT + NAME + "microlecture/findCourseInfoByUserId.htm";
    
    public static final String SEARCH_COURSE_LIST = ROOT + NAME + "microlecture/findNewCoursList.htm";
    
    public static final String MICRO_COURSE_LIST = ROOT + NAME + "microlecture/findHtmlCourseList.htm";
    
    public static final String MICRO_COURSE_INFO = ROOT + NAME + "microlecture/findHtmlCourseInfo.htm";
    
    public static final String FIND_HOME_MICRO_COURSE = ROOT + NAME + "microlecture/findCourseInfoByCId.htm";
    
    public static final String FIND_HOME_COURSE = ROOT + NAME + "microlecture/findBaseCourseInfoByUserId.htm";
    
    public static final String RESOLVE_LIST = ROOT + NAME + "microlecture/findHtmlVideoList.htm";
    
    public static final String QUERY_COURSE_DATA = ROOT + NAME + "course/CourseController/findCourseInfo.htm";
    
    public static final String FIND_PHOTO_DATA = ROOT + NAME + "base/PhotoController/getPhotoList.htm";
    
    public static final String FIND_TOTAL_SELL = ROOT + NAME + "eback/IndentController/getTotalPrice.htm";
    
    public static final String FIND_MONTH_SELL = ROOT + NAME + "eback/IndentController/getMonthPrice.htm";
    
    public static final String FIND_CODE = ROOT + NAME + "eback/login/payCode.htm";
    
    /**
     * EDIT_WALLET_PASSWORD, WALLET_OPEN and IS_OPEN_WALLET go one level deeper, under
     * microlecture/user/.
     */
    public static final String EDIT_WALLET_PASSWORD = ROOT + NAME + "microlecture/user/editPayPwd.htm";
    
    public static final String WALLET_OPEN = ROOT + NAME + "microlecture/user/weidou.htm";
    
    public static final String MY_WALLET = ROOT + NAME + "microlecture/findUserMoneyList.htm";
    
    public static final String DELETE_ORDER = ROOT + NAME + "eback/IndentController/deleteMyIndentInfo.htm";
    
    public static final String FIND_ORDER_LIST = ROOT + NAME + "eback/IndentController/getBuyIndentList.htm";
    
    public static final String IS_OPEN_WALLET = ROOT + NAME + "microlecture/user/isWeidou.htm";
    
    /**
     * SEND_VERIFICATION_MONEY, SEND_MONEY and PAY_URL share eback/PayController/, while WALLET_BUY
     * uses front/userMoney/ instead.
     */
    public static final String SEND_VERIFICATION_MONEY = ROOT + NAME + "eback/PayController/isPay.htm";
    
    public static final String SEND_MONEY = ROOT + NAME + "eback/PayController/payMoneny.htm";
    
    public static final String WALLET_BUY = ROOT + NAME + "front/userMoney/payUserMoney.htm";
    
    public static final String PAY_URL = ROOT + NAME + "eback/PayController/phonePay.htm";
    
    public static final String IS_BUY_COURSE = ROOT + NAME + "microlecture/isBuyCourse.htm";

    public static final String ADD_COURSE_ORDER = ROOT + NAME + "eback/IndentController/addIndentInfo.htm";
    
    public static final String ADD_MICRO_ORDER = ROOT + NAME + "eback/IndentController/addCourseIndentInfo.htm";
    
    /**
     * The chat addresses are split across chat/content/, chat/member/ and chat/groups/.
     * EDIT_GROUP_MEMBER_REMARK further down also uses chat/member/.
     */
    public static final String FIND_CHAT_GROUP = ROOT + NAME + "chat/content/dynamicchatcontent.htm";
    
    public static final String FIND_GROUP_CHAT = ROOT + NAME + "chat/content/findchatcontent.htm";
    
    public static final String DEL_GROUP_CHAT = ROOT + NAME + "chat/content/deletechatcontent.htm";
    
    public static final String ADD_GROUP = ROOT + NAME + "chat/member/addChatMember.htm";
    
    public static final String ADD_GROUP_MEMBER = ROOT + NAME + "chat/member/addChatMemberList.htm";
    
    public static final String INSERT_GROUP = ROOT + NAME + "chat/groups/createChatGroup.htm";
    
    public static final String FIND_GROUP = ROOT + NAME + "chat/groups/findGroupById.htm";
    
    public static final String REMOVE_GROUP_MEMBER = ROOT + NAME + "chat/member/removeChatMember.htm";
    
    public static final String UPDATE_GROUP = ROOT + NAME + "chat/groups/updateChatGroups.htm";
    
    public static final String CHAT_SEND = ROOT + NAME + "chat/content/sendchatcontent.htm";
    
    public static final String FIND_GROUP_MEMBER = ROOT + NAME + "chat/member/listChatMember.htm";
    
    public static final String ADD_ANSWER = ROOT + NAME + "microlecture/addProblemAnswer.htm";
    
    /**
     * Course appraisal addresses live under front/appraise/, as do SEND_COMMENT,
     * SEND_REPLY_COMMENT, SEND_TWO_COMMENT and IS_SEND_COMMENT. INSERT_COURSE_COMMENT and its
     * neighbours use course/CourseCommentController/ instead.
     */
    public static final String FIND_COURSE_COMMENT = ROOT + NAME + "front/appraise/getAppriseList.htm";
    
    public static final String INSERT_COURSE_COMMENT = ROOT + NAME + "course/CourseCommentController/addCourseComment.htm";
    
    public static final String REMOVE_COURSE_COMMENT = ROOT + NAME + "course/CourseCommentController/deleteCourseComment.htm";
    
    public static final String INSERT_COURSE_COMMENT_REPLY = ROOT + NAME + "course/CourseCommentController/addCommentReply.htm";
    
    /**
     * The three subscription addresses and FIND_SUB_TYPE share course/CourseController/.
     */
    public static final String ADD_SUBSCRIPTION = ROOT + NAME + "course/CourseController/addCourseSubscribe.htm";
    
    public static final String FIND_SUBSCRIPTION = ROOT + NAME + "course/CourseController/findCourseSubscribe.htm";
    
    public static final String REMOVE_SUBSCRIPTION = ROOT + NAME + "course/CourseController/deleteCourseSubscribe.htm";
    
    public static final String ADD_ATTENTION = ROOT + NAME + "base/base/addAttention.htm";
    
    public static final String REMOVE_ATTENTION = ROOT + NAME + "base/base/deleteAttention.htm";
    
    public static final String ADD_FRIEND = ROOT + NAME + "base/base/addFriend.htm";
    
    public static final String ADD_FAMILY = ROOT + NAME + "base/base/addFamily.htm";
    
    public static final String REMOVE_FRIEND = ROOT + NAME + "base/base/deleteFriend.htm";
    
    public static final String REMOVE_FAMILY = ROOT + NAME + "base/base/deleteFamily.htm";
    
    public static final String ADD_FAMILY_LIST = ROOT + NAME + "base/base/addFamilyList.htm";
    
    public static final String FIND_FANS = ROOT + NAME + "base/base/findFansList.htm";
    
    public static final String FIND_FRIEND = ROOT + NAME + "base/base/findFriendList.htm";
    
    public static final String FIND_FAMILY = ROOT + NAME + "base/base/findFamilyList.htm";
    
    public static final String FIND_ATTENTION = ROOT + NAME + "base/base/findAttentionList.htm";
    
    public static final String FIND_FFRIEND = ROOT + NAME + "base/base/findFriendListByFamily.htm";
    
    public static final String EDIT_FRIEND_REMARK = ROOT + NAME + "base/base/editFriendRemark.htm";
    
    public static final String EDIT_FAMILY_REMARK = ROOT + NAME + "base/base/editFamilyRemark.htm";
    
    public static final String EDIT_GROUP_MEMBER_REMARK = ROOT + NAME + "chat/member/remarkChatMember.htm";
    
    public static final String FIND_MORE_TYPE = ROOT + NAME + "base/base/newSort.htm";
    
    public static final String FIND_NEW_SHARE = ROOT + NAME + "topic/TopicController/getShareTopicListByAndroid.htm";
    
    public static final String FIND_SCHOOL_TYPE = ROOT + NAME + "base/user/findSortList.htm";
    
    public static final String WARR_BIND = ROOT + NAME + "base/regiest/bindAuthorize.htm";
    
    /**
     * The school addresses are split between school/UserSchool/ (FIND_BIND_CODE, BIND_SCHOOL,
     * QUIT_SCHOOL) and school/School/ (FIND_SCHOOL_TEACHER, FIND_USER_SCHOOL).
     */
    public static final String FIND_BIND_CODE = ROOT + NAME + "school/UserSchool/schoolCode.htm";
    
    public static final String WARR_MESSAGE = ROOT + NAME + "sys/SysBsOpenController/getAppkey.htm";
    
    public static final String BIND_SCHOOL = ROOT + NAME + "school/UserSchool/addUserSchool.htm";
    
    public static final String QUIT_SCHOOL = ROOT + NAME + "school/UserSchool/delUserSchool.htm";
    
    public static final String FIND_SCHOOL_TEACHER = ROOT + NAME + "school/School/getSchoolTeacher.htm";
    
    public static final String FIND_USER_SCHOOL = ROOT + NAME + "school/School/getUserSchoolList.htm";
    
    public static final String FIND_TEACHER_TYPE = ROOT + NAME + "front/famous/getClassType.htm";
    
    public static final String FIND_TEACHER_LIST = ROOT + NAME + "front/famous/getTeacherList.htm";
    
    /**
     * COURSE_VIDEO_URL and RESOLVE_VIDEO_URL sit directly under base/, with no controller segment.
     */
    public static final String COURSE_VIDEO_URL = ROOT + NAME + "base/findVideoByCourseId.htm";
    
    public static final String RESOLVE_VIDEO_URL = ROOT + NAME + "base/findProblemVideo.htm";
    
    public static final String EXERCISE = ROOT + NAME + "microlecture/findHtmlProblem.htm";
    
    public static final String EXERCISE_LIST = ROOT + NAME + "microlecture/findHtmlProblemList.htm";
    
    /**
     * Adds an extra gts_new/sys/ level below NAME, so the full path starts with "/pxs/gts_new/".
     */
    public static final String ADD_ERROR = ROOT + NAME + "gts_new/sys/adderrorinfo.htm";
    
    public static final String FIND_ANSWER_RESCORD = ROOT + NAME + "microlecture/findProblemStaticAll.htm";
    
    public static final String FIND_MIC_ANSWER_RESCORD = ROOT + NAME + "microlecture/findProblemStaticId.htm";
    
    public static final String DELETE_LEARN_RESCORD = ROOT + NAME + "microlecture/delLearnt.htm";
    
    public static final String FIND_LEARN_RESCORD = ROOT + NAME + "microlecture/findLearntList.htm";
    
    public static final String FIND_COURSE_LIST = ROOT + NAME + "course/CourseController/getCourseList.htm";
    
    public static final String BIND_MAIL = ROOT + NAME + "base/regiest/sendVerMail.htm";
    
    public static final String REMOVE_MAIL = ROOT + NAME + "base/user/removeMail.htm";
    
    public static final String REMOVE_PHONE = ROOT + NAME + "base/user/removePhone.htm";
    
    public static final String SEND_REPLY_COMMENT = ROOT + NAME + "front/appraise/addAppriseReply.htm";
    
    public static final String SEND_TWO_COMMENT = ROOT + NAME + "front/appraise/addChaseAppriseInfo.htm";
    
    public static final String SEND_COMMENT = ROOT + NAME + "front/appraise/addAppraiseInfo.htm";
    
    public static final String IS_SEND_COMMENT = ROOT + NAME + "front/appraise/isApprise.htm";
    
    /**
     * Distinct from VERSION_URL: it uses a different path and has no query string.
     */
    public static final String VERSION = ROOT + NAME + "base/getVersion.htm";
    
}
