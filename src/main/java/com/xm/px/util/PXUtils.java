/*
 * Static helpers shared across the app's screens. They cache the current user's fields from
 * UserDao and turn text into spannables with inline images: emoji faces, a "new" badge and a drawn
 * count badge. They also read image, audio and video metadata, resolve server paths into full
 * urls, format how long ago a time was, and route scheme-style links to activities. Notifications
 * are posted through one fixed id, with sound and vibration settings cached in noiteSet and sound
 * limited by NOTIF_TIME. Cached state lives in static fields: clear or reloadUser refresh the
 * user, and setting reSetNoiteSet forces the settings to be read again.
 */
package com.xm.px.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.xm.px.R;
import com.xm.px.activity.BuyCourseContentActivity;
import com.xm.px.activity.CallMeActivity;
import com.xm.px.activity.CourseListActivity;
import com.xm.px.activity.FindNewColumnActivity;
import com.xm.px.activity.HomeOtherActivity;
import com.xm.px.activity.LoginActivity;
import com.xm.px.activity.MicroCourseActivity;
import com.xm.px.activity.NoticeActivity;
import com.xm.px.activity.ReplyActivity;
import com.xm.px.activity.TeacherListActivity;
import com.xm.px.activity.TopicActivity;
import com.xm.px.activity.WebViewActivity;
import com.xm.px.activity.WelcomeActivity;
import com.xm.px.entity.AudioProperty;
import com.xm.px.entity.PicProperty;
import com.xm.px.entity.VideoProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class PXUtils {
    /**
     * Public and mutable, so each getUrl call uses whatever value is stored here at that moment.
     */
    public static String rootService = null;
    public static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * The pattern yyyy-MM-dd HH:mm:ss is exactly 19 characters long, which is how
     * parseTime(String) chooses this format over df.
     */
    public static SimpleDateFormat simpleDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat shortDf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * parseTime uses this for times at least 365 days old, and dateDF for times from 7 to 364 days
     * old.
     */
    public static SimpleDateFormat yearDF = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static SimpleDateFormat dateDF = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
    /**
     * Lazily loaded map of the current user's fields: getUserInfo fills it, clear empties it and
     * reloadUser replaces it.
     */
    private static HashMap<String, String> userInfo;
    /**
     * Every notification is posted with this same id, so each new one replaces the previous one in
     * the status bar.
     */
    private static final int NOTIFY_ID = 1;
    /**
     * Time in milliseconds of the last notification that was given sound; it starts at 0, so the
     * first notification with sound enabled always gets it.
     */
    private static long NOTIF_TIME = 0;

    /**
     * Cached settings as {sound, vibrate}, where 1 means enabled; getNoiteSet fills it.
     */
    private static int[] noiteSet = null;
    /**
     * Setting this to true makes the next getNoiteSet call read the stored settings again, and
     * that call sets it back to false.
     */
    public static boolean reSetNoiteSet = false;

    /**
     * Loads from UserDao only while the cache is null, so a null result from UserDao causes
     * another load attempt on the next call.
     */
    public synchronized static HashMap<String, String> getUserInfo(Context me) {
        if (userInfo == null) {
            userInfo = UserDao.getCurrentUser(me);
        }
        return userInfo;
    }

    /**
     * A null result means no stored user; assertUser uses this to decide whether to open the login
     * screen.
     */
    public static String getUid(Context me) {
        HashMap<String, String> user = getUserInfo(me);
        if (user != null) {
            return user.get("user_id");
        }
        return null;
    }

    public static String getNickName(Context me) {
        HashMap<String, String> user = getUserInfo(me);
        if (user != null) {
            return user.get("user_nickname");
        }
        return null;
    }

    /**
     * 将表情变成文本图片，供EditTxt和TextView使用
     *
     * @param context
     * @param src
     * @return
     */
    public static CharSequence getFaceText(Context context, CharSequence src) {
        CharSequence tempCharSequence = "";
        if (src != null && src.length() != 0) {
            // A space is appended so that the loop bound i + 1 < length still visits every
            // original character; subSequence below removes the space again.
            SpannableString spannableString = new SpannableString(src + " ");

            for (int i = 0; i + 1 < spannableString.length(); i++) {
                int ch = spannableString.charAt(i);
                // toHexString gives lowercase hex with no leading zeros. For example, char U+E001
                // becomes "e001" and is looked up as a drawable of that name.
                String unicodeHex = Integer.toHexString(ch);
                if (unicodeHex.startsWith("e") || unicodeHex.startsWith("E")) {
                    int drawable = PXUtils.getDrawable(context, unicodeHex);
                    // getIdentifier returns 0 when no drawable has that name, so such characters
                    // stay as plain text.
                    if (drawable > 0) {
                        spannableString.setSpan(new ImageSpan(context, BitmapCache
                                        .getInstance().getFaceById(context, drawable)), i, i + 1,
                                SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            // Spans lying inside the kept range carry over into the returned subsequence.
            tempCharSequence = spannableString
                    .subSequence(0, spannableString.length() - 1);

        }

        return tempCharSequence;
    }

    /**
     * Looks the name up among drawables in the package of the R class and returns 0 when nothing
     * matches.
     */
    public static int getDrawable(Context context, String name) {
        // 获取resource ID的实例
        Resources resources = context.getResources();
        // 通过name,找到相应的Id
        int resId = resources.getIdentifier(name, "drawable",
                R.class.getPackage().getName());
        return resId;
    }

    /**
     * 带【新】的图片
     *
     * @param context
     * @param src
     * @return
     */
    public static CharSequence setNewText(Context context, CharSequence src) {
        CharSequence tempCharSequence = "";
        if (src == null || src.length() == 0) {
            src = "";
        }
        // Two spaces are appended and the image goes on the first one; the last is then dropped.
        // For "Hi": "Hi  " has length 4, the span covers index 2 to 3, and the result is "Hi" plus
        // one character drawn as the badge.
        SpannableString spannableString = new SpannableString(src
                + "  ");
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.new_icon);// 获取新图片
        Bitmap b = Bitmap.createScaledBitmap(bitmap, PhoneUtils.DpToPix(context, 34),
                PhoneUtils.DpToPix(context, 20), true);
        spannableString.setSpan(new ImageSpan(context, b), src.length(),
                src.length() + 1, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);

        tempCharSequence = spannableString
                .subSequence(0, spannableString.length() - 1);
        return tempCharSequence;
    }

    public static PicProperty getPicProperty(String path) {
        PicProperty result = new PicProperty();
        int w, h;
        File file = new File(path);
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Only the width and height are decoded; no pixel memory is allocated.
        op.inJustDecodeBounds = true;
        try {
            InputStream temp = new FileInputStream(file);
            // If the file cannot be opened, the IOException is swallowed and size is never set,
            // while width and height come from options that were never decoded.
            result.setSize(file.length());
            BitmapFactory.decodeStream(temp, null, op);
            temp.close();
        } catch (IOException e) {
        }

        w = op.outWidth;
        h = op.outHeight;
        result.setW(w);
        result.setH(h);
        op.inJustDecodeBounds = false;
        return result;
    }

    public static PicProperty getPicProperty(Context me, int id) {
        PicProperty result = new PicProperty();
        int w, h;
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        try {
            InputStream temp = me.getResources().openRawResource(id);
            // A size of -1 marks that no byte size is known for a resource.
            result.setSize(-1);
            BitmapFactory.decodeStream(temp, null, op);
            temp.close();
        } catch (IOException e) {
        }

        w = op.outWidth;
        h = op.outHeight;
        result.setW(w);
        result.setH(h);
        op.inJustDecodeBounds = false;
        return result;
    }

    public static AudioProperty getAudioProperty(String path) {
        int second = getSecond(path);
        File file = new File(path);
        // File.length returns 0 for a missing file, so an unreadable path gives size 0 and 0
        // seconds.
        long size = file.length();
        AudioProperty result = new AudioProperty();
        result.setSecond(second);
        result.setSize(size);
        return result;
    }

    public static int getSecond(String videoPath) {
        // Integer division truncates, so 2999 ms gives 2 seconds.
        return getMillSecond(videoPath) / 1000;
    }

    /**
     * Returns 0 whenever the source cannot be opened or has no duration. A missing duration makes
     * Integer.valueOf(null) throw NumberFormatException, which the RuntimeException catch absorbs.
     * The retriever is released in finally on every path.
     */
    public static int getMillSecond(String videoPath) {
        int ms = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            ms = Integer
                    .valueOf(retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (IllegalArgumentException e) {
        } catch (RuntimeException e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        return ms;
    }

    public static VideoProperty getVideoProperty(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        VideoProperty entity = new VideoProperty();
        try {
            retriever.setDataSource(path);
            // A negative time lets the retriever return any representative frame; its size
            // supplies the width and height.
            Bitmap bitmap = retriever.getFrameAtTime(-1);
            int ms = Integer
                    .valueOf(retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Any exception skips the rest of the try. For example, a file without a duration
            // returns an entity with no seconds, size or dimensions set, and a null frame ends it
            // the same way through the caught NullPointerException.
            entity.setSecond(ms / 1000);
            File file = new File(path);
            entity.setSize(file.length());
            entity.setH(bitmap.getHeight());
            entity.setW(bitmap.getWidth());
        } catch (IllegalArgumentException e) {
        } catch (RuntimeException e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        return entity;
    }

    public static void onResume(Activity me) {
        // Marks the app as foreground before starting the MobclickAgent session; onPause only ends
        // the session and leaves these flags alone.
        PhoneUtils.isActive = true;
        PhoneUtils.isOtherApp = false;
        MobclickAgent.onResume(me);
    }

    public static void onPause(Activity me) {
        MobclickAgent.onPause(me);
    }

    public static String getUrl(String path) {
        String url = path;
        String root = rootService == null ? NetUrl.ROOT : rootService;
        // Anything starting with "http" (also "https") is returned as is, except that the fixed
        // server origins below are replaced by root's origin; other paths get a leading "/" and
        // root in front, so "img/a.png" becomes root + "/img/a.png". root is rootService, or
        // NetUrl.ROOT while rootService is unset.
        if (url == null || !url.startsWith("http")) {
            if (url == null || !url.startsWith("/")) {
                url = "/" + url;
            }
            url = root + url;
        }
        // end is the index of the first "/" after root's "://", where root's path begins. A
        // matched origin is therefore replaced by root's scheme and host only. When root has no
        // path, end is -1 and the whole root is used.
        int end = root.indexOf('/', root.indexOf("://") + 3);
        // Only urls starting with one of these exact scheme, host and port prefixes are rewritten;
        // the rest of their path is kept.
        for (String origin : new String[]{"http://203.0.113.10:8080", "http://203.0.113.1:8080", "http://203.0.113.41:8080"}) {
            if (url.startsWith(origin)) {
                url = (end < 0 ? root : root.substring(0, end)) + url.substring(origin.length());
            }
        }
        return url;
    }

    public static String getDirById(long id) {
        // Splits the id into two directory levels. For id 12345678901: dir1 = 12, the remainder is
        // 345678901, and dir2 = 34, giving "12/34/". Any id below 10000000 gives "0/0/".
        long dir1 = id / 1000000000;
        long dir2 = (id - dir1 * 1000000000) / 10000000;
        return dir1 + "/" + dir2 + "/";
    }

    public static String getHeaderUrl(long id) {
        // For id 12345678901 this yields "/pxs_/avater/12/34/12345678901.jpg".
        return "/pxs_/avater/" + getDirById(id) + id + ".jpg";
    }

    public static String getSchoolUrl(long id) {
        // For id 12345: dir1 = 12 and dir2 = (12345 - 12000) / 100 = 3, giving
        // "/pxs_/school_logo/12/3/". Only the directory is returned, with no file name.
        long dir1 = id / 1000;
        long dir2 = (id - dir1 * 1000) / 100;
        return "/pxs_/school_logo/" + dir1 + "/" + dir2 + "/";
    }

    public static CharSequence setCountText(Context context, CharSequence src,
                                            int count) {
        // A zero or negative count returns src unchanged, even when it is null or empty.
        if (count <= 0) {
            return src;
        }
        // Counts above 99 are shown as 99, so the badge text never exceeds two digits.
        if (count > 99) {
            count = 99;
        }
        CharSequence tempCharSequence = "";
        if (src == null || src.length() == 0) {
            src = "";
        }
        SpannableString spannableString = new SpannableString(src
                + "  ");
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.content_news);
        Bitmap b = Bitmap.createScaledBitmap(bitmap,
                PhoneUtils.DpToPix(context, 22),
                PhoneUtils.DpToPix(context, 21), true);
        // The count is painted onto the scaled copy, so the content_news resource itself is not
        // drawn on.
        Canvas canvas = new Canvas(b);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        mPaint.setARGB(255, 255, 255, 255);
        mPaint.setTextSize(PhoneUtils.DpToPix(context, 10));
        mPaint.setTextAlign(Paint.Align.CENTER);
        float scale = PhoneUtils.getScale(context);
        if (count > 9) {
            canvas.drawText("" + count, (int) (11 * scale), (int) (14 * scale),
                    mPaint);
        } else {
            canvas.drawText("" + count, (int) (11 * scale), (int) (14 * scale),
                    mPaint);
        }

        // Uses the same trick as setNewText: the image span covers the first appended space and
        // the second space is cut off.
        spannableString.setSpan(new ImageSpan(context, b), src.length(),
                src.length() + 1, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        tempCharSequence = spannableString
                .subSequence(0, spannableString.length() - 1);

        return tempCharSequence;
    }

    public static View createAudioPanel(Activity me, String file, int seconds) {
        View panel = me.getLayoutInflater().inflate(
                R.layout.replay_audio_item, null);
        ImageView audioIcon = (ImageView) panel
                .findViewById(R.id.audio_image);

        // Captured before setImageResource below replaces the icon's drawable, so stop and
        // selectDrawable act on the original animation.
        AnimationDrawable animation = (AnimationDrawable) audioIcon
                .getDrawable();

        AudioTool tool = new AudioTool();

        // The animation, a new AudioHelper and the icon are bundled into an AudioTool and stored
        // as the icon's tag, so code holding the view can get them back.
        tool._animaition = (AnimationDrawable) audioIcon.getDrawable();
        tool.ah = new AudioHelper();
        tool.icon = audioIcon;
        audioIcon.setTag(tool);

        audioIcon.setImageResource(R.drawable.voice_green);
        animation.stop();
        animation.selectDrawable(0);
        TextView tvAudio = (TextView) panel
                .findViewById(R.id.tv_audio_second);
        ImageView btnDelete = (ImageView) panel
                .findViewById(R.id.btn_delete);
        btnDelete.setVisibility(View.GONE);
        String s = "秒";
        int second = seconds;
        // A negative seconds means read the duration from the file; an unreadable file yields 0 and
        // shows "0秒".
        if (seconds < 0) {
            AudioProperty ap = getAudioProperty(file);
            if (ap != null) {
                second = ap.getSecond();

                s = second + s;
            }
        } else {
            s = seconds + s;
        }
        // The panel's tag carries the resolved duration in seconds as an Integer.
        panel.setTag(second);

        tvAudio.setText(s);
        return panel;
    }


    public static void paserUrl(Activity me, String url, int index) {
        if (StringUtils.isNotBlank(url)) {
            int len = 3;
            int schemeEnd = url.indexOf("://");
            if (schemeEnd >= 0) {
                String target = url.substring(schemeEnd + len);
                String scheme = url.substring(0, schemeEnd);
                if ("space".equals(scheme) || "teacher".equals(scheme)) {
                    HomeOtherActivity.show(me, target, R.id.listview);
                } else if ("topic".equals(scheme)) {
                    TopicActivity.showActivity(me, index, target);

                } else if ("course".equals(scheme)) {
                    Intent i = new Intent();
                    i.putExtra("id", target);
                    MicroCourseActivity.showActivity(me, i);
                } else if ("http".equals(scheme) || "https".equals(scheme)) {
                    WebViewActivity.show(me, url);

                } else if ("channel".equals(scheme)) {
                    FindNewColumnActivity.showActivity(me, target);

                } else if ("class".equals(scheme)) {
                    Intent i = new Intent();
                    i.putExtra("courseId", target);
                    i.putExtra("microId", "0");
                    BuyCourseContentActivity.showActivity(me, i);
                } else if ("teacherSearch".equals(scheme)) {
                    TeacherListActivity.showActivity(me, target);
                } else if ("courseSearch".equals(scheme)) {
                    CourseListActivity.showActivity(me, target);
                }

            }
        }
    }

    public static String parseTime(Date bengin) {
        Date end = new Date();
        // between is the age in whole seconds; hour and minute are the remainders within the
        // current day and hour.
        long between = (end.getTime() - bengin.getTime()) / 1000;

        long day = between / (24 * 3600);
        long hour = between % (24 * 3600) / 3600;
        long minute = between % 3600 / 60;
        String result;
        // The cases are checked from oldest to newest. 90000 s gives day 1, shown as "1天前"; 5400 s
        // gives hour 1, "1小时前"; under 60 s gives "刚才". A future time makes every part negative and
        // also gives "刚才".
        if (day >= 365) {
            result = yearDF.format(bengin);

        } else if (day >= 7) {
            result = dateDF.format(bengin);
        } else if (day >= 1) {
            result = day + "天前";
        } else {

            if (hour >= 1) {
                result = hour + "小时前";
            } else if (minute >= 1) {
                result = minute + "分钟前";
            } else {
                result = "刚才";
            }
        }

        return result;
    }

    public static String parseTime(String bengin) {
        Date date;
        try {
            // A 19-character string is parsed without milliseconds and any other length with them.
            // A string that fails to parse is returned unchanged instead of a relative time.
            if (bengin.length() == 19) {
                date = simpleDf.parse(bengin);

            } else {
                date = df.parse(bengin);
            }

        } catch (ParseException e) {
            return bengin;
        }
        return parseTime(date);
    }

    public static String parseTime(long bengin) {
        // bengin is read as milliseconds since the epoch.
        Date date = new Date(bengin);
        return parseTime(date);
    }

    public static void clear() {
        // The next getUserInfo call then loads the user from UserDao again.
        userInfo = null;
    }

    public static void reloadUser(Context me) {

        userInfo = UserDao.getCurrentUser(me);
    }

    public static Notification createNotification(Context me, NotificationManager notificationManager, String title,
                                                  String message, int msgType) {
        // The cached settings are reused unless reSetNoiteSet asks for them to be read again.
        noiteSet = getNoiteSet(me);

        Notification notification = new Notification();
        notification.icon = R.drawable.appicon;
        notification.defaults = Notification.DEFAULT_LIGHTS;
        long now = System.currentTimeMillis();
        // 声音提醒最多每分钟一次
        if (noiteSet[0] == 1 && (now - NOTIF_TIME) > 60000) {

            // NOTIF_TIME moves only when sound is added, so notifications within the following
            // minute are silent but keep lights and vibration.
            NOTIF_TIME = now;
            notification.defaults = notification.defaults
                    | Notification.DEFAULT_SOUND;
        }
        if (noiteSet[1] == 1) {
            notification.defaults = notification.defaults
                    | Notification.DEFAULT_VIBRATE;
        }

        // These flags and the tickerText stay on this first object; the Builder below creates the
        // notification that is actually posted, taking only its icon, defaults and when.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;// 通知栏自动清除，
        //点击后清除
        notification.when = System.currentTimeMillis();

        // A literal "null" string counts as empty, so the title is shown as the text instead.
        if (StringUtils.isEmpty(message) || "null".equals(message)) {
            message = title;
        }
        notification.tickerText = message;// 显示在状态栏的提示信息
        Intent intent = new Intent();
        intent.setClass(me, WelcomeActivity.class);
        // msgType chooses where a tap leads. 0, 5 and 1 open WelcomeActivity with index 3, 1 and
        // 4; types 1 to 4 also send sendMainUpdate with the current time in the slot for that
        // type. 2, 3 and 4 open CallMeActivity, ReplyActivity and NoticeActivity. Any other value
        // opens WelcomeActivity with no extra.
        switch (msgType) {
            case 0:
                intent.putExtra("index", 3);
                break;
            case 5:
                intent.putExtra("index", 1);
                break;
            case 4:
                intent.setClass(me, NoticeActivity.class);
                ReceiverUtils.sendMainUpdate(me, 0, 0, System
                        .currentTimeMillis(), 0, 0);
                break;
            case 3:
                intent.setClass(me, ReplyActivity.class);
                ReceiverUtils.sendMainUpdate(me, 0, 0, 0, 0, System
                        .currentTimeMillis());
                break;
            case 2:
                intent.setClass(me, CallMeActivity.class);
                ReceiverUtils.sendMainUpdate(me, 0, 0, 0, System
                        .currentTimeMillis(), 0);
                break;
            case 1:
                intent.putExtra("index", 4);
                ReceiverUtils.sendMainUpdate(me, 0, System.currentTimeMillis(),
                        0, 0, 0);
                break;

        }

        // The request code is always 0 and FLAG_UPDATE_CURRENT is set, so one PendingIntent is
        // reused and takes on the latest intent's extras.
        PendingIntent contentItent = PendingIntent.getActivity(me, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new Notification.Builder(me).setSmallIcon(notification.icon)
                .setDefaults(notification.defaults).setAutoCancel(true).setWhen(notification.when)
                .setTicker(message).setContentTitle(title).setContentText(message)
                .setContentIntent(contentItent).build();
        notificationManager.notify(NOTIFY_ID, notification);
        return notification;
    }

    public static void notification(Context me, NotificationManager mNotificationManager, String senderName, int type,
                                    String content) {
        if (PhoneUtils.isActive) {

        }
        // type only chooses the text; msgType is always 1, so every case opens WelcomeActivity at
        // index 4. Types 4 and 5 share the same text, and unknown types fall back to content like
        // type 0.
        switch (type) {
            case 0:
                createNotification(me, mNotificationManager, senderName, content, 1);
                break;
            case 1:
                createNotification(me, mNotificationManager, senderName, "你有图片消息", 1);
                break;
            case 2:
                createNotification(me, mNotificationManager, senderName, "你有录音消息", 1);
                break;
            case 3:
                createNotification(me, mNotificationManager, senderName, "你有视频消息", 1);
                break;
            case 4:
            case 5:
                createNotification(me, mNotificationManager, senderName, "你有地图消息", 1);
                break;
            default:
                createNotification(me, mNotificationManager, senderName, content, 1);
                break;
        }
    }

    /**
     * Only builds the dialog with its waiting message; showing and dismissing it are left to the
     * caller.
     */
    public static Dialog onCreateDialog(Context me) {
        ProgressDialog dialog = new ProgressDialog(me);
        dialog.setMessage("请求中,请稍等...");
        return dialog;
    }

    public static int[] getNoiteSet(Context me) {
        int isVoice;
        int isShock;

        // A blank or missing setting defaults to 1 (enabled), and a non-numeric stored value makes
        // Integer.valueOf throw NumberFormatException. createNotification checks for exactly 1, so
        // any other number disables that setting.
        if (noiteSet == null || reSetNoiteSet) {
            reSetNoiteSet = false;
            String _isVoice = PhoneDAO.getParamValue(me, "isVoice");
            String _isShock = PhoneDAO.getParamValue(me, "isShock");
            if (StringUtils.isBlank(_isVoice)) {
                isVoice = 1;
            } else {
                isVoice = Integer.valueOf(_isVoice);
            }
            if (StringUtils.isBlank(_isShock)) {
                isShock = 1;
            } else {
                isShock = Integer.valueOf(_isShock);
            }
            noiteSet = new int[]{isVoice, isShock};
        }
        return noiteSet;
    }

    public static void clearCache(Activity me) {
        File file = BaipeiContext.getDir("wjt");
        // The bitmap cache is cleared only when the directory exists and is writable; deleteDir's
        // result is not checked.
        if (file.exists() && file.canWrite()) {
            deleteDir(file);
            BitmapCache.getInstance().clearAllCache();
        }
    }

    /**
     * Deletes depth first and stops at the first child that cannot be deleted, returning false and
     * leaving the remaining entries in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // 目录此时为空，可以删除
        return dir.delete();
    }

    public static String getUUID() {
        String s = UUID.randomUUID().toString();
        // 去掉"-"符号
        return s.replaceAll("-", "");
    }

    /**
     * With no stored user, it opens the login screen and returns false so the caller can stop what
     * it was doing.
     */
    public static boolean assertUser(Activity me) {
        String uid = PXUtils.getUid(me);
        if (uid == null) {
            LoginActivity.showActivity(me);
            return false;
        }
        return true;
    }

    public static String getLocalFileName(String url) {
        // The substring keeps the slash: "a/b.png" becomes "/b.pngimg". A url without "/" makes
        // lastIndexOf return -1, and substring throws StringIndexOutOfBoundsException.
        String targetName = url.substring(url.lastIndexOf("/"));
        return targetName + "img";
    }

}
