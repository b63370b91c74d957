/*
 * Central store of string keys that pick a page or API action, the server addresses those actions
 * are built from, and process-wide mutable state shared by the app's screens: the chosen city and
 * city lists, paging progress, a loading flag, the bitmap cache and the user name. getInterface is
 * the only method, and it joins an action key onto the API base. Every field is static, so any
 * class can read or reassign the non-final ones, and the values last until the process ends.
 */
package com.gardadex.app.yangcongtongxue.util;

import com.android.volley.util.LruBitmapCache;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Constant {
    /**
     * 界面跳转 depositA页面：合作单位 depositB页面：备注 统一用deposit key key才是标识
     */
    public static final String APP = "app";

    public static final String ABOUT = "about";

    public static final String SENDSMS = "SendSMS";

    public static final String COLLECTION = "collectWeb";

    public static final String CANCEL_COLLECTION = "cancleWeb";

    public static final String ONBINDWEXIN = "relieve";

    // 微信OpenId
    public static final String openid = "";

    // 假期开学模块
    public static final String SAVEPLANA = "saveplanA";

    public static final String SAVEPLANB = "saveplanB";

    public static final String REPHONEA = "rephoneA";

    public static final String REPHONEB = "rephoneB";

    public static final String DEPOSITA = "deposit";

    public static final String DEPOSITB = "deposit";

    public static final String PERSONALDATA = "view";

    public static final String UPDATE_PERSONALDATA = "updateInfo";

    public static final String INTERFACE = "http://www.app-server.example/onion/index.php/api/stu/";

    public static final String IMG_INTERFACE = "http://www.app-server.example/onion";

    public static final String RESUME = "http://www.app-server.example/onion/index.php/api/email/resume";

    /**
     * Plain concatenation with no separator: INTERFACE already ends in a slash, so an action key
     * such as LOGIN is appended directly, giving the base path followed by login; a partial that
     * starts with a slash would produce a double slash.
     */
    public static String getInterface(String partial) {
        return INTERFACE + partial;
    }

    public static final String HOME = "home";

    public static final String MY = "mysel";

    public static final String CHAT = "chat";

    public static final String CHECKTASK = "checktask";

    public static final String CONTENT = "content";

    public static String locationCity = "全国";

    public static boolean locateOrChoose = true;

    /**
     * Left null here, and it stays null until some caller assigns a list, so readers must check
     * for null first.
     */
    public static List<List<String>> cityList;

    // 手机登陆
    public static final String LOGIN = "login";

    // 注册
    public static final String REGIST = "regist";

    // 重置密码
    public static final String RESETINGPWD = "paypwd";

    // 认证 上传头像(纯头像)和背景图(上传一次)
    public static final String UPLOADOPENID = "openid";

    public static final String UPLOAD = "approveB";

    public static final String UPLOAD_A = "approveA";

    // 我的收藏
    public static final String MYCOLLECT = "mycollect";

    // 反馈
    public static final String FEEDBACK = "survey";

    public static final String STUAPP = "stuapp";

    // 个人信息完善(姓名认证)
    public static final String NAMEAUT = "nameaut";

    // 选择实习城市
    public static final String POSITION = "position";
//    完善信息
    public static final String ADDCARD = "addCard";

    public static final String SELECTCARD = "selectCard";

    public static final String PROBLEM = "problem";
//    选择实习地点
    public static final String POSITION_SCREEN = "screen_position";

    public static final String POSITION_SEARCH = "posi_search";
//    实习的三种工作
    public static final String ENTRYTASK = "entryTask";

    public static final String PLANTASK = "planTask";

    public static final String SCREENTASK = "screenTask";

    public static final String SELECTTASK = "selectTask";

    public static final String DETAIL_TASK = "detailsTask";

    public static final String DETAIL_RECRUIT = "detailsRecruit";

    public static boolean ismainPage = true;

    public static final String STUDETAILS = "studetails";

    public static final String LOCATION = "location";

    public static final String LOCATION_ACTION = "locationAction";

    public static final String DELCARD = "delcard";
//    提现密码
    public static final String KITING = "testpaypwd";
//    惊喜框
    public static final String ROADSHOW = "roadshow";

    public static final String STUWALLET = "stuwallet";
//    惊喜框    -->    个人钱包 已覆盖
    public static final String ECOVERED = "ecovered";

    public static final String STORYPLAN="storyplan";
//    汇报任务进度：子任务列表、保存进度
    public static final String SONTASK = "sonTask";

    public static final String UPTASK = "upTask";

    // 正在请求的页数
    public static int currentPage = 1;

    /**
     * Atomic so that a network callback thread and the main thread can read and flip it without a
     * lock; it starts true.
     */
    public static AtomicBoolean finishLoad = new AtomicBoolean(true);

    /**
     * Null until assigned elsewhere; ThreadImgGetter hands it to every ImageLoader it builds, so
     * it has to be set before such a loader runs.
     */
    public static LruBitmapCache lruBitmapCache;

    public static String userName = "";
}
