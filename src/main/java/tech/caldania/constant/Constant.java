/*
 * Stores and reads small values in the private "Constant" SharedPreferences file, and rebuilds the
 * signed-in user from the JSON kept under "userinfo". It also holds the server endpoint strings.
 * get and save handle strings, while saveUid and getUid handle the int under "uid". getMe returns
 * a user only after some caller has done save(context, "userinfo", json). The endpoint strings are
 * built once, when the nested URL class is first loaded.
 */
package tech.caldania.constant;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.galronor.tools.FileUtils;
import com.galronor.tools.StorageUtils;

import java.util.Map;

import tech.caldania.model.User;

public class Constant {
    /**
     * Reads a string from the shared "Constant" file and returns null when the key was never
     * saved.
     */
    public static String get(Context mContext, String key){
        SharedPreferences share = mContext.getSharedPreferences("Constant", Context.MODE_PRIVATE);
        String result = share.getString(key, null);
        return result;
    }
    public static void save(Context mContext, String key, String json){
        SharedPreferences share = mContext.getSharedPreferences("Constant", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString(key, json);
        // commit() writes synchronously before returning, so a get right after this call sees the
        // new value.
        edit.commit();
    }
    //保存UID
    public  static  void saveUid(Context context,int uid){
        SharedPreferences share = context.getSharedPreferences("Constant", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putInt("uid", uid);
        edit.commit();
    }

    //返回当前用户Id 没有就返回-1
    public static   int getUid(Context context){
        SharedPreferences share = context.getSharedPreferences("Constant", Context.MODE_PRIVATE);
        // The default of -1 is returned whenever no uid has been saved yet.
        return share.getInt("uid",-1);
    }

    public static User getMe(Context context) {
        String json = get(context, "userinfo");
        // If nothing is saved under "userinfo", the result is null; callers treat null as "not
        // logged in".
        if(json == null ){
            return null;
        }else{
            Gson gson = new Gson();
            // Gson fills User's fields from the matching JSON keys of the stored object.
            User user = gson.fromJson(json, User.class);
            return user;
        }
    }

    //获取缓存的跟目录
    public static String getCacheFolder(){
        String sdPath = StorageUtils.getSdCardPath();
        String aimPath = sdPath + "/Fortune/";
        // The folder is created on every call, so callers always get a path that exists and ends
        // with a slash.
        FileUtils.makeFolders(aimPath);
        return aimPath;
    }

    /**
     * It starts as null, so any reader must expect null.
     */
    public static Map<String,String> settingMap = null;
    public static class URL{
        public static  String BASE_URL = System.getProperty("fortune.base.url", "http://203.0.113.10:9223/");
        public static   String BASE_URL_PHP = System.getProperty("fortune.base.url.php", "http://203.0.113.10:9300/");
        //检查更新
        public static  String URL_CHECK = BASE_URL +  "check";
        //获取验证码
        public static  String URL_CODE = BASE_URL +  "sms";
        //登陆
        public static  String URL_LOGIN = BASE_URL + "login";
        //获取省份
        public static  String URL_PROVINCE = BASE_URL + "provience";
        //获取城市
        public static  String URL_CITY = BASE_URL + "city?provience=";
        //获取区域
        public static  String URL_DISTRICT = BASE_URL + "district?city=";
        //订单提交
        public static  String URL_POST_ORDER = BASE_URL + "telling/ask";
        //绑定
        public static String URL_POST_ORDER_BIND = BASE_URL + "telling/bind";
        //注册
        public static  String URL_REGISTER = BASE_URL + "register";
        //订单列表
        public static  String URL_ORDERS = BASE_URL + "orders";
        //上传文件
        public static  String URL_UPLOAD = BASE_URL + "upload";
        //分类
        public static  String URL_CATEGORY = BASE_URL + "categories";
        //发送留言
        public static  String URL_MSG_SEND = BASE_URL + "message/send";
        //回复文档
        public static  String URL_REPLY = BASE_URL + "reply";
        //译文
        public static   String URL_DOC = BASE_URL + "doc";
        //版本信息
        public static   String URL_VERSION = BASE_URL + "version";
        //我的留言
        public static   String URL_MSGS = BASE_URL + "message/mine";
        //留言详情
        public static   String URL_MSG_DETAIL = BASE_URL + "message/detail";
        //发送回留言
        public static   String URL_REPLY_MSG = BASE_URL + "message/reply";
        //删除回复
        public static  String URL_REPLY_DELETE = BASE_URL + "message/re/delete";
        //删除自己的留言
        public static   String URL_MSG_DELETE = BASE_URL + "message/delete";
        //获取文章列表
        public static  String URL_ARTICLES = BASE_URL + "article/home";
        //获取推荐的优秀文章
        public static  String URL_ARTICLES_GOOD = BASE_URL + "level/article";
        //获取配置
        public static  String URL_SETTINGS = BASE_URL + "setting";
        //获取所有文章
        public static  String URL_ALL_ARTICLE = BASE_URL + "article/all";
    }
}
