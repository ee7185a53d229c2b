// A stand-in for the fortune-telling app's backend (the server behind Constant.URL.BASE_URL and
// BASE_URL_PHP), not the real thing: a small in-memory server on 127.0.0.1 that answers the
// endpoints the app calls with the fields it reads, and serves the files it hands out (with HTTP
// Range). The SMS gateway is replaced by a log line "SMS code for <mobile>: <code>" printed to
// System.out and appended to the file named by the system property standin.log.
// It also serves the PHP MySQL helper stand-in (PhpMySqlHelper) at /farmer/mysql.php.
package standin.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    static final int PORT = Integer.getInteger("standin.port", 18923);

    static class Blob {
        final byte[] data; final String type;
        Blob(byte[] data, String type) { this.data = data; this.type = type; }
    }

    static class Order {
        int id, uid, category;
        long time;
        String imei, content, image = "";
        boolean solved;
        JSONObject data;
        JSONArray replies = new JSONArray();
    }

    static class Msg {
        int id, uid;
        long time;
        String nickname, imei, mobile, msg;
        List<JSONObject> replies = new ArrayList<>();
    }

    static class Article {
        int id, views;
        long time;
        String title, text;
        boolean recommended;
    }

    /** id, name, description, price; id is the index + 1, 7 is the free first reading. */
    static final String[][] CATEGORIES = {
            {"基本预测", "根据生辰八字解读一生的基本运势。", "38"},
            {"财运预测", "分析近年的财运起伏与求财方向。", "68"},
            {"婚姻预测", "解读感情与婚姻的走向。", "68"},
            {"工作预测", "分析事业发展、适合的行业与时机。", "68"},
            {"合婚预测", "男女双方八字合参，看婚配是否相宜。", "88"},
            {"特别预测", "针对您提出的具体问题作专门解答。", "128"},
            {"首单预测", "每台设备可免费预测一次。", "0"}};

    static final Map<String, Blob> files = new ConcurrentHashMap<>();
    static final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    static final Map<String, String> codes = new HashMap<>();
    static final List<Order> orders = new ArrayList<>();
    static final List<Msg> msgs = new ArrayList<>();
    static final List<Article> articles = new ArrayList<>();
    static final Random random = new Random();
    static JSONObject regions;
    static int seq = 1;
    static long lastTime;

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; a later call (also from another class loader) just returns. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.started") != null)
            return;
        seed();
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            System.setProperty("standin.started", "elsewhere");
            return;
        }
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.setProperty("standin.started", "" + PORT);
        log("Backend stand-in listening on http://127.0.0.1:" + PORT + "/");
    }

    static void seed() throws Exception {
        InputStream resource = Backend.class.getResourceAsStream("/regions.json");
        try (InputStream in = resource != null ? resource : new FileInputStream("stubs/backend/resources/regions.json")) {
            regions = new JSONObject(new String(in.readAllBytes(), UTF_8));
            regions.remove("_comment");
        }
        users.put(1, o("id", 1, "mobile", "13800000000", "nickname", "Master", "type", 1));
        String[][] seed = {
                {"八字入门：天干与地支", "天干有十，地支十二，两两相配成六十甲子，用以纪年、纪月、纪日、纪时。", "true"},
                {"如何看懂流年运势", "流年即每一年的干支，与命局相互作用，决定当年运势的起伏。", "true"},
                {"合婚中的五行相生", "合婚看双方五行是否互补：木生火，火生土，土生金，金生水，水生木。", "false"}};
        int[] colours = {0xC0392B, 0x2E86C1, 0x27AE60};
        for (int i = 0; i < seed.length; i++) {
            Article a = new Article();
            a.id = i + 1;
            a.title = seed[i][0];
            a.text = seed[i][1];
            a.recommended = Boolean.parseBoolean(seed[i][2]);
            a.time = System.currentTimeMillis() - (i + 1) * 86400000L;
            articles.add(a);
            String page = "<html><head><meta charset=\"utf-8\"><title>" + esc(a.title) + "</title></head><body><h1>"
                    + esc(a.title) + "</h1><p>" + esc(a.text) + "</p></body></html>";
            files.put("article/" + a.id + ".html", new Blob(page.getBytes(UTF_8), "text/html; charset=utf-8"));
            files.put("covers/" + a.id + ".png", new Blob(png(colours[i]), "image/png"));
        }
    }

    /** A 160x100 picture: one solid circle of the given colour on white. */
    static byte[] png(int rgb) throws IOException {
        BufferedImage im = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++)
            for (int y = 0; y < 100; y++)
                im.setRGB(x, y, (x - 80) * (x - 80) + (y - 50) * (y - 50) < 40 * 40 ? rgb : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    static void log(String line) {
        System.out.println(line);
        File f = new File(System.getProperty("standin.log", "target/standin-backend.log")).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true), UTF_8)) {
            w.write(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().substring(1);
            Blob blob = files.get(path);
            if (blob != null) {
                if (path.startsWith("article/"))
                    synchronized (Backend.class) {
                        articles.get(Integer.parseInt(path.replaceAll("\\D", "")) - 1).views++;
                    }
                serve(ex, blob);
                return;
            }
            Map<String, String> p = params(ex);
            if (path.equals("farmer/mysql.php")) {
                send(ex, 200, PhpMySqlHelper.handle(p));
                return;
            }
            JSONObject reply = api(path, p, base(ex));
            if (path.equals("login") && reply.optBoolean("state"))
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + random.nextInt(Integer.MAX_VALUE) + "; Path=/");
            if (reply == null)
                send(ex, 404, fail("没有这个接口：" + path).toString());
            else
                send(ex, 200, reply.toString());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"state\":false,\"message\":" + JSONObject.quote("" + e) + "}");
        } finally {
            ex.close();
        }
    }

    static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "127.0.0.1:" + PORT : host) + "/";
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    /** Sends a stored file, or the byte range "bytes=from-to" / "bytes=from-" / "bytes=-n" it asks for. */
    static void serve(HttpExchange ex, Blob blob) throws IOException {
        byte[] d = blob.data;
        int from = 0, to = d.length - 1, code = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", blob.type);
        h.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).trim().split("-", -1);
            if (se[0].isEmpty())
                from = Math.max(0, d.length - Integer.parseInt(se[1].trim()));
            else {
                from = Integer.parseInt(se[0].trim());
                if (!se[1].trim().isEmpty())
                    to = Math.min(to, Integer.parseInt(se[1].trim()));
            }
            if (from >= d.length || from > to) {
                h.set("Content-Range", "bytes */" + d.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + d.length);
        }
        int len = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", "" + len);
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        ex.getResponseBody().write(d, from, len);
    }

    /** Query and form (x-www-form-urlencoded or multipart) parameters; an uploaded file's bytes are kept as ISO-8859-1 text. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(p, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            String text = new String(body, ISO_8859_1);
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : text.split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
                if (head < 0 || !name.find() || name.start() > head)
                    continue;
                String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
                if (file.find()) {
                    p.put(name.group(1) + ".filename", new String(file.group(1).getBytes(ISO_8859_1), UTF_8));
                    p.put(name.group(1), value);
                } else
                    p.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        } else
            form(p, new String(body, UTF_8));
        return p;
    }

    static void form(Map<String, String> p, String s) {
        if (s == null || s.isEmpty())
            return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0)
                p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static JSONObject ok(Object message) throws JSONException {
        return o("state", true, "message", message);
    }

    static JSONObject fail(String message) throws JSONException {
        return o("state", false, "message", message);
    }

    static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    static int num(Map<String, String> p, String key, int otherwise) {
        try {
            return Integer.parseInt(str(p, key));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String fmt(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }

    static JSONObject userByMobile(String mobile) {
        for (JSONObject u : users.values())
            if (u.optString("mobile").equals(mobile))
                return u;
        return null;
    }

    static boolean answerer(int uid) {
        return users.containsKey(uid) && users.get(uid).optInt("type") == 1;
    }

    /** True once, when code is the one last sent to mobile. */
    static boolean useCode(String mobile, String code) {
        if (!code.equals(codes.get(mobile)))
            return false;
        codes.remove(mobile);
        return true;
    }

    static Order order(int id) {
        for (Order or : orders)
            if (or.id == id)
                return or;
        return null;
    }

    static Msg msg(int id) {
        for (Msg m : msgs)
            if (m.id == id)
                return m;
        return null;
    }

    static JSONObject json(Order or) throws JSONException {
        return o("id", or.id, "time", or.time, "solved", or.solved, "image", or.image, "content", or.content,
                "category", o("id", or.category, "name", CATEGORIES[or.category - 1][0]), "data", or.data,
                "user", o("id", or.uid), "replies", or.replies);
    }

    static JSONObject json(Msg m) throws JSONException {
        boolean solved = false;
        for (JSONObject r : m.replies)
            solved |= answerer(r.getInt("uid"));
        return o("id", m.id, "nickname", m.nickname, "mobile", m.mobile, "time", m.time, "msg", m.msg, "solved", solved);
    }

    static JSONObject region(String prov, String city, String district) throws JSONException {
        return o("prov", prov, "city", city, "district", district);
    }

    static synchronized JSONObject api(String path, Map<String, String> p, String base) throws Exception {
        String mobile = str(p, "mobile"), imei = str(p, "imei");
        int uid = num(p, "uid", -1);
        JSONArray list = new JSONArray();
        switch (path) {
            case "sms": {
                if (!mobile.matches("1\\d{10}"))
                    return fail("请输入正确的11位手机号");
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(mobile, code);
                log("SMS code for " + mobile + ": " + code);
                return ok("验证码已发送");
            }
            case "login": {
                JSONObject user = userByMobile(mobile);
                if (user == null)
                    return fail("该手机号尚未注册");
                if (!useCode(mobile, str(p, "code")))
                    return fail("验证码错误");
                return ok(user);
            }
            case "register": {
                String nickname = str(p, "nickname");
                if (nickname.isEmpty())
                    return fail("请输入昵称");
                if (userByMobile(mobile) != null)
                    return fail("该手机号已注册");
                if (!useCode(mobile, str(p, "code")))
                    return fail("验证码错误");
                int id = users.size() + 1;
                users.put(id, o("id", id, "mobile", mobile, "nickname", nickname, "type", 0));
                return ok("注册成功");
            }
            case "provience":
                for (Iterator<String> it = regions.keys(); it.hasNext(); )
                    list.put(region(it.next(), "", ""));
                return ok(list);
            case "city": {
                String prov = str(p, "provience");
                JSONObject cities = regions.optJSONObject(prov);
                if (cities != null)
                    for (Iterator<String> it = cities.keys(); it.hasNext(); )
                        list.put(region(prov, it.next(), ""));
                return ok(list);
            }
            case "district": {
                String city = str(p, "city");
                for (Iterator<String> it = regions.keys(); it.hasNext(); ) {
                    String prov = it.next();
                    JSONArray districts = regions.getJSONObject(prov).optJSONArray(city);
                    for (int i = 0; districts != null && i < districts.length(); i++)
                        list.put(region(prov, city, districts.getString(i)));
                }
                return ok(list);
            }
            case "categories":
                for (int i = 0; i < CATEGORIES.length; i++)
                    list.put(o("id", i + 1, "name", CATEGORIES[i][0], "description", CATEGORIES[i][1],
                            "price", Double.parseDouble(CATEGORIES[i][2])));
                return ok(list);
            case "check": {
                int n = 0;
                for (Order or : orders)
                    if (or.category == 7 && or.imei.equals(imei))
                        n++;
                return ok(n);
            }
            case "telling/ask": {
                int category = num(p, "category", 0);
                if (category < 1 || category > 7)
                    return fail("预测类别不正确");
                if (str(p, "name").isEmpty() || str(p, "birthday").isEmpty())
                    return fail("请填写姓名和生日");
                if (category == 7 && api("check", p, base).getInt("message") > 0)
                    return fail("您已经进行过了首单预测");
                Order or = new Order();
                or.id = orders.size() + 1;
                or.uid = users.containsKey(uid) ? uid : -1;
                or.category = category;
                or.time = Math.max(System.currentTimeMillis(), lastTime + 1);
                lastTime = or.time;
                or.imei = imei;
                or.content = str(p, "content");
                or.data = o("name", str(p, "name"), "sex", str(p, "sex"), "birthday", str(p, "birthday"),
                        "provience", str(p, "provience"), "city", str(p, "city"), "district", str(p, "district"));
                orders.add(or);
                return ok(o("time", or.time, "uid", or.uid));
            }
            case "upload": {
                String data = p.get("file");
                if (data == null)
                    return fail("没有收到文件");
                String ext = str(p, "file.filename").replaceAll("^.*?(\\.[A-Za-z0-9]+)?$", "$1");
                String name = "files/upload-" + seq++ + (ext.isEmpty() ? ".png" : ext.toLowerCase());
                String type = URLConnection.guessContentTypeFromName(name);
                files.put(name, new Blob(data.getBytes(ISO_8859_1), type == null ? "application/octet-stream" : type));
                return ok(base + name);
            }
            case "telling/bind":
                for (Order or : orders)
                    if (("" + or.time).equals(str(p, "ordertime")) && or.uid == uid) {
                        or.image = str(p, "imageUrl");
                        return ok("支付凭证已提交，请等待解答");
                    }
                return fail("没有找到该订单");
            case "orders": {
                boolean all = str(p, "isAll").equals("true") && answerer(uid);
                int type = num(p, "type", 0), begin = num(p, "begin", 0), over = num(p, "over", 100), i = 0;
                for (int k = orders.size() - 1; k >= 0; k--) {
                    Order or = orders.get(k);
                    boolean mine = all || (uid > 0 ? or.uid == uid : or.imei.equals(imei));
                    if (mine && (type == 0 || or.category == type) && i++ >= begin && i <= over)
                        list.put(json(or));
                }
                return ok(list);
            }
            case "reply": {
                Order or = order(num(p, "order", 0));
                String content = str(p, "content");
                if (or == null)
                    return fail("没有找到该订单");
                if (!users.containsKey(uid) || (!answerer(uid) && or.uid != uid))
                    return fail("您无权回复该订单");
                if (content.isEmpty())
                    return fail("请输入内容");
                or.replies.put(o("uid", uid, "content", content, "time", System.currentTimeMillis()));
                or.solved |= answerer(uid);
                return ok("回复成功");
            }
            case "doc": {
                Order or = order(num(p, "orderid", 0));
                if (or == null)
                    return fail("没有找到该订单");
                JSONObject d = or.data;
                StringBuilder birthday = new StringBuilder();
                for (String b : d.getString("birthday").split(","))
                    birthday.append(birthday.length() == 0 ? "" : "，").append(b.matches("\\d+") ? fmt(Long.parseLong(b)) : b);
                StringBuilder doc = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>预测详情 " + or.id
                        + "</title></head><body>\n<h1>" + CATEGORIES[or.category - 1][0] + "</h1>\n<p>姓名：" + esc(d.getString("name"))
                        + "</p>\n<p>性别：" + (d.getString("sex").equals("1") ? "女" : "男") + "</p>\n<p>生日：" + birthday
                        + "</p>\n<p>出生地：" + esc(d.getString("provience") + " " + d.getString("city") + " " + d.getString("district"))
                        + "</p>\n<p>下单时间：" + fmt(or.time) + "</p>\n");
                if (!or.content.isEmpty())
                    doc.append("<p>【提问】").append(esc(or.content)).append("</p>\n");
                for (int i = 0; i < or.replies.length(); i++) {
                    JSONObject r = or.replies.getJSONObject(i);
                    doc.append("<p>").append(answerer(r.getInt("uid")) ? "【回答】" : "【追问】").append(esc(r.getString("content")))
                            .append("（").append(fmt(r.getLong("time"))).append("）</p>\n");
                }
                String name = "files/reading-" + or.id + ".html";
                files.put(name, new Blob(doc.append("</body></html>\n").toString().getBytes(UTF_8), "text/html; charset=utf-8"));
                return ok(base + name);
            }
            case "message/send": {
                Msg m = new Msg();
                m.nickname = str(p, "nickname");
                m.msg = str(p, "msg");
                if (m.nickname.isEmpty() || mobile.isEmpty() || m.msg.isEmpty())
                    return fail("请填写昵称、手机号和留言内容");
                m.id = seq++;
                m.uid = users.containsKey(uid) ? uid : -1;
                m.mobile = mobile;
                m.imei = imei;
                m.time = System.currentTimeMillis();
                msgs.add(m);
                return ok("留言成功");
            }
            case "message/mine":
                for (int k = msgs.size() - 1; k >= 0; k--) {
                    Msg m = msgs.get(k);
                    if (answerer(uid) || (uid > 0 ? m.uid == uid : m.imei.equals(imei)))
                        list.put(json(m));
                }
                return ok(list);
            case "message/detail": {
                Msg m = msg(num(p, "id", 0));
                if (m == null)
                    return fail("没有找到该留言");
                for (JSONObject r : m.replies)
                    list.put(o("id", r.get("id"), "nickname", r.get("nickname"), "time", r.get("time"), "content", r.get("content")));
                return ok(list);
            }
            case "message/reply": {
                Msg m = msg(num(p, "id", 0));
                if (m == null || !users.containsKey(uid) || str(p, "content").isEmpty())
                    return fail("回复失败");
                m.replies.add(o("id", seq++, "uid", uid, "nickname", users.get(uid).getString("nickname"),
                        "time", System.currentTimeMillis(), "content", str(p, "content")));
                return ok("回复成功");
            }
            case "message/re/delete":
                for (Msg m : msgs)
                    for (JSONObject r : m.replies)
                        if (r.getInt("id") == num(p, "id", 0)) {
                            if (r.getInt("uid") != uid && !answerer(uid))
                                return fail("只能删除自己的回复");
                            m.replies.remove(r);
                            return ok("删除成功");
                        }
                return fail("没有找到该回复");
            case "message/delete":
                return msgs.remove(msg(num(p, "id", 0))) ? ok("删除成功") : fail("没有找到该留言");
            case "level/article":
            case "article/all":
                for (Article a : articles)
                    if (path.equals("article/all"))
                        list.put(o("id", a.id, "title", a.title, "time", a.time, "url", base + "article/" + a.id + ".html",
                                "receivers", "" + a.views, "cover", "covers/" + a.id + ".png"));
                    else if (a.recommended)
                        list.put(o("url", base + "article/" + a.id + ".html", "title", a.title, "time", a.time));
                return ok(list);
            case "setting":
                return ok(o("APP_AVALIABLE", System.getProperty("standin.APP_AVALIABLE", "true"),
                        "SHOW_TIP", System.getProperty("standin.SHOW_TIP", "false"),
                        "APP_TIP", System.getProperty("standin.APP_TIP", ""),
                        "PAY_TIP", System.getProperty("standin.PAY_TIP", "（替身服务器）无需真实付款：任选一张图片作为支付凭证提交即可。")));
            default:
                return null;
        }
    }
}
