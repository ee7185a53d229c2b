/*
 * Runs each HTTP call on a new thread and posts the outcome to the main looper, so listeners
 * always run on the UI thread. GET and POST share request(), which builds the call with Apache
 * HttpClient, attaches saved cookies through CookieStore before sending and saves the client's
 * cookies after a 2xx reply. Upload and download use HttpURLConnection and share copy() for
 * streaming. A failed GET, POST or upload still calls the listener, with the exception text as
 * result, after a network-error toast; a failed download is only logged.
 */
package com.galronor.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.galronor.farmer.R;
import com.galronor.tools.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求：GET、POST、上传文件、下载文件。
 * 请求在新线程中执行，所有回调都在UI线程中执行；cookie 经 CookieStore 在全app共享。
 * 请求失败时回调得到错误信息（不是JSON），并提示 R.string.error_network
 */
public class HTTPRequest {
	private static final String TAG = "HTTPRequest";

	/**
	 * GET请求，params 作为URL参数（UTF-8编码）附加在url后
	 */
	public static void GET(Context context, String url, Bundle params,
			onRequestOverListener listener) {
		request(context, url, params, false, listener);
	}

	/**
	 * POST请求，params 以表单（application/x-www-form-urlencoded, UTF-8）发送
	 */
	public static void POST(Context context, String url, Bundle params,
			onRequestOverListener listener) {
		request(context, url, params, true, listener);
	}

	private static void request(final Context context, final String url,
			final Bundle params, final boolean post,
			final onRequestOverListener listener) {
		new Thread() {
			@Override
			public void run() {
				// A new client per call, so its cookie store starts empty, and finally shuts its
				// connections down on every path.
				DefaultHttpClient client = new DefaultHttpClient();
				String result;
				boolean ok = false;
				try {
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					if (params != null) {
						// Each Bundle value goes through String.valueOf, so an int 5 is sent as 5
						// and a null value as the text null.
						for (String key : params.keySet()) {
							pairs.add(new BasicNameValuePair(key, String
									.valueOf(params.get(key))));
						}
					}
					HttpUriRequest request;
					if (post) {
						HttpPost httpPost = new HttpPost(url);
						httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
						CookieStore.setCookie(context, httpPost);
						request = httpPost;
					} else {
						// With no pairs the url is used as is; otherwise the query is joined with
						// & if the url already has ?, e.g. a?x=1 plus b=2 gives a?x=1&b=2.
						String query = URLEncodedUtils.format(pairs, "UTF-8");
						HttpGet httpGet = new HttpGet(query.length() == 0 ? url
								: url + (url.contains("?") ? "&" : "?") + query);
						CookieStore.setCookie(context, httpGet);
						request = httpGet;
					}
					HttpResponse response = client.execute(request);
					int code = response.getStatusLine().getStatusCode();
					// The body is read before the status check; for a non-2xx code the catch block
					// replaces it with the exception text.
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
					// Integer division accepts only 200 to 299, e.g. 304 / 100 is 3 and counts as
					// failure.
					if (code / 100 != 2) {
						throw new IOException("HTTP " + code + " " + url);
					}
					List<Cookie> cookies = client.getCookieStore().getCookies();
					// Cookies are saved only after success and only when a context was given.
					if (context != null && !cookies.isEmpty()) {
						CookieStore.saveCookie(cookies, context, url);
					}
					ok = true;
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					result = e.toString();
				} finally {
					client.getConnectionManager().shutdown();
				}
				// ok is true only if every step finished, and it decides whether requestOver shows
				// the toast.
				requestOver(context, listener, result, ok);
			}
		}.start();
	}

	/**
	 * 上传文件，以 multipart/form-data 的字段 "file" 发送
	 */
	public static void uploadFile(final Context context, final String url,
			final String filePath, final onRequestOverListener listener) {
		new Thread() {
			@Override
			public void run() {
				String result;
				boolean ok = false;
				try {
					File file = new File(filePath);
					// The time makes the boundary unlikely to appear in the file bytes; the same
					// string opens the part and, followed by --, closes the body.
					String boundary = "----HTTPRequest" + System.currentTimeMillis();
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type",
							"multipart/form-data; boundary=" + boundary);
					CookieStore.setCookie(context, conn);
					OutputStream os = conn.getOutputStream();
					// Part header: field name file, the file's own name, a generic binary type,
					// then the blank line that must precede the raw bytes.
					os.write(("--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"file\"; filename=\""
							+ file.getName() + "\"\r\n"
							+ "Content-Type: application/octet-stream\r\n\r\n")
							.getBytes("UTF-8"));
					InputStream fis = new FileInputStream(file);
					// max 0 and a null listener make copy a plain copy with no progress callbacks.
					copy(fis, os, 0, null);
					fis.close();
					os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
					os.close();
					// The status is read only after the body stream is closed, because
					// getResponseCode completes the request.
					int code = conn.getResponseCode();
					if (code / 100 != 2) {
						throw new IOException("HTTP " + code + " " + url);
					}
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Bytes are collected whole and decoded as UTF-8 at the end, so characters
					// split across buffer reads stay intact.
					InputStream is = conn.getInputStream();
					copy(is, bos, 0, null);
					is.close();
					conn.disconnect();
					result = bos.toString("UTF-8");
					ok = true;
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					result = e.toString();
				}
				requestOver(context, listener, result, ok);
			}
		}.start();
	}

	/**
	 * 下载文件到 folderPath 中（folderPath 以分隔符结尾），文件名取自url。
	 * 先回调 onDownloading(max, progress)，完成后回调 onDownloadOver(文件路径)；失败时只记录日志
	 * 
	 * @param cache
	 *            为true且文件已存在时不再下载，直接回调 onDownloadOver
	 */
	public static void fileDownload(final String url, final String folderPath,
			final boolean cache, final onFileDownloadListener listener) {
		new Thread() {
			@Override
			public void run() {
				final String filePath = folderPath + FileUtils.getFileName(url);
				try {
					// With cache on, an existing file skips the network; otherwise the file is
					// fetched and overwritten.
					if (!cache || !new File(filePath).exists()) {
						// 中文等字符按UTF-8编码
						HttpURLConnection conn = (HttpURLConnection) new URL(URI
								.create(url).toASCIIString()).openConnection();
						int code = conn.getResponseCode();
						if (code / 100 != 2) {
							throw new IOException("HTTP " + code + " " + url);
						}
						InputStream is = conn.getInputStream();
						OutputStream os = new FileOutputStream(filePath);
						// getContentLength is -1 when the server sends no length, and that -1
						// reaches listeners as max.
						copy(is, os, conn.getContentLength(), listener);
						os.close();
						is.close();
						conn.disconnect();
					}
					// Reached only after success or a cache hit, so on failure the listener hears
					// nothing.
					post(new Runnable() {
						@Override
						public void run() {
							listener.onDownloadOver(filePath);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "fileDownload " + url + " " + e.toString());
				}
			}
		}.start();
	}

	/** 复制流；listener 不为空时在UI线程中回调下载进度 */
	private static void copy(InputStream in, OutputStream out, final int max,
			final onFileDownloadListener listener) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		int progress = 0;
		// progress is the running byte total, e.g. a 20000-byte body gives 8192, 16384, 20000 when
		// reads fill the buffer.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
			progress += len;
			if (listener != null) {
				// Each chunk posts its own runnable, so the callback captures a final copy p of
				// the changing total.
				final int p = progress;
				post(new Runnable() {
					@Override
					public void run() {
						listener.onDownloading(max, p);
					}
				});
			}
		}
	}

	private static void requestOver(final Context context,
			final onRequestOverListener listener, final String result,
			final boolean ok) {
		post(new Runnable() {
			@Override
			public void run() {
				// A null context still gets the callback but no toast, since the toast needs one.
				if (!ok && context != null) {
					Toast.makeText(context, R.string.error_network,
							Toast.LENGTH_SHORT).show();
				}
				listener.onRequestOver(result);
			}
		});
	}

	private static void post(Runnable r) {
		// A Handler bound to the main looper lets any background thread reach the UI thread.
		new Handler(Looper.getMainLooper()).post(r);
	}
}
