/*
 * Persists cookies in one private SharedPreferences file and rebuilds a Cookie header value from
 * it. saveCookie stores each cookie's value under its name and an expiry time under the name plus
 * a suffix. getCookies emits name=value; for every stored expiry still in the future. The
 * setCookie overloads attach that string to a request, and clear wipes the whole file.
 */
package com.galronor.request;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;

/*
 * 用于全app共享同一个Cookie对象 
 */
public class CookieStore {
	private static final String xmlName = "Cookie_Farmer_HTTPRequest";
	/**
	 * Suffix that marks a key holding a cookie's expiry time in milliseconds.
	 */
	private static final String endWith = "_cookieDate";

	/**
	 * 将cookies保存到本地存储中（阻塞）
	 * 
	 * @param cookies
	 */
	public static void saveCookie(List<Cookie> cookies, Context context,
			String url) {
		SharedPreferences settings = context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("url", url);
		for (int i = 0; i < cookies.size(); i++) {
			Cookie cookie = cookies.get(i);
			String cookieName = cookie.getName();
			String cookieValue = cookie.getValue();
			Date date = cookie.getExpiryDate();
			editor.putString(cookieName, cookieValue);
			// 过期时间不空且大于当前时间时记录该过期时间，否则记录一个替代值（30天后）
			if (date == null || date.getTime() <= System.currentTimeMillis()) {
				editor.putLong(cookieName + endWith, System.currentTimeMillis()
						+ 30L * 24 * 60 * 60 * 1000);
			} else {
				editor.putLong(cookieName + endWith, date.getTime());
			}
		}
		// commit writes synchronously, which is why saving blocks.
		editor.commit();
	}

	/**
	 * 从本地存储中加载
	 * 
	 * @param httpPost
	 */
	public static void setCookie(Context context, HttpPost httpPost) {
		String conStr = getCookies(context);
		// Stays null when no cookie is live, so no header is set.
		if (conStr != null)
			httpPost.setHeader("cookie", conStr);
	}

	public static void setCookie(Context context, HttpGet httpGet) {
		String conStr = getCookies(context);
		if (conStr != null)
			httpGet.setHeader("cookie", conStr);
	}

	public static void setCookie(Context context,
			HttpURLConnection httpURLConnection) {
		String conStr = getCookies(context);
		if (conStr != null)
			httpURLConnection.setRequestProperty("cookie", conStr);
	}

	/**
	 * 
	 * @param context
	 * @return 规格化之后的cookies 以 Key=Value; 的格式返回
	 */
	public static String getCookies(Context context) {
		String conStr = null;
		// A null context yields null.
		if (context != null) {
			SharedPreferences share = context.getSharedPreferences(
					xmlName, Context.MODE_PRIVATE);
			Map<String, ?> map = share.getAll();
			for (String key : map.keySet()) {
				String value = map.get(key) + "";
				// 已过期的cookie不再发送
				if (key.endsWith(endWith) && (Long) map.get(key) > System.currentTimeMillis()) {
					if (conStr == null)
						conStr = "";
					// E.g. "sid_cookieDate" becomes "sid", whose stored value is then looked up.
					key = key.replaceAll(endWith, "");
					value = map.get(key) + "";
					// Output looks like "sid=abc;uid=7;" with no spaces and a trailing semicolon;
					// order follows map iteration.
					conStr += key + "=" + value + ";";
				}
			}
		}
		return conStr;
	}

	public static String getUrl(Context context) {
		return context.getSharedPreferences(xmlName, Context.MODE_PRIVATE)
				.getString("url", null);
	}

	public static void clear(Context context) {
		SharedPreferences settings = context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear().commit();
	}
}
