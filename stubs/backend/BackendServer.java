/*
 * Every request goes through one handler. Query-string and form-body parameters are merged into
 * one map, and a body value wins over a query value of the same name. The handler answers by
 * lowercased path under the server object's lock, returning JSON with status 200, or an empty 404
 * for a path it does not know.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's sign-in and billing backend (the *.example hosts in the code), on the JDK's
 * HTTP server, loopback only. Answers each endpoint the app calls in the shape its caller parses;
 * plans, privileges, coupons and accounts come from backend-data.json beside this file.
 * Orders stay unpaid: only {@link #markPaid(String)}, called by a test, pays one. Exchange codes are
 * always refused. Start: {@code BackendServer s = BackendServer.start();
 * System.setProperty("backend.url", s.url());} and {@code s.stop()} at the end.
 */
public class BackendServer {
    private static final String DATA = "stubs/backend/backend-data.json";
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    private final HttpServer server;
    private final JsonObject data;
    private final Gson gson = new Gson();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, User> usersByKey = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<String> suggestions = new ArrayList<>();
    private int nextId = 10001;

    private static class User {
        String userId;
        String token;
        String nickName;
        String vipExpired = "";
        String vipLevelName = "";
        final List<Map<String, Object>> tickets = new ArrayList<>();
    }

    private static class Order {
        User user;
        JsonObject plan;
        String payDT = "";
    }

    private BackendServer(JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start() throws IOException {
        String json = new String(Files.readAllBytes(new File(System.getProperty("backend.data", DATA)).toPath()), StandardCharsets.UTF_8);
        return new BackendServer(JsonParser.parseString(json).getAsJsonObject());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The test's own call: the order is paid now, and its user gets the plan's VIP time. */
    public synchronized void markPaid(String tradeNo) {
        Order order = orders.get(tradeNo);
        order.payDT = format(Calendar.getInstance());
        int days = order.plan.get("days").getAsInt();
        Calendar end = Calendar.getInstance();
        if (days < 0) {
            end.add(Calendar.YEAR, 99);
        } else {
            end.add(Calendar.DAY_OF_YEAR, days);
        }
        order.user.vipExpired = format(end);
        order.user.vipLevelName = order.plan.get("goodsName").getAsString();
    }

    /** The feedback messages received so far. */
    public synchronized List<String> suggestions() {
        return new ArrayList<>(suggestions);
    }

    private static String format(Calendar c) {
        return new SimpleDateFormat(DATE, Locale.CHINA).format(c.getTime());
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        Object reply;
        synchronized (this) {
            reply = answer(ex.getRequestURI().getPath().toLowerCase(Locale.ROOT), p);
        }
        byte[] body = reply == null ? new byte[0] : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Object answer(String path, Map<String, String> p) {
        switch (path) {
            case "/user/deviceregist": {
                User u = user("device:" + p.get("deviceId"), "用户");
                return map("code", 200, "token", u.token, "userid", u.userId);
            }
            case "/user/login": {
                for (JsonElement e : data.getAsJsonArray("users")) {
                    JsonObject a = e.getAsJsonObject();
                    if (a.get("phone").getAsString().equals(p.get("phone")) && a.get("password").getAsString().equals(p.get("password"))) {
                        User u = user("phone:" + p.get("phone"), a.get("nickName").getAsString());
                        return map("code", 200, "msg", "登录成功", "detail", map("userid", u.userId, "headimgurl", "", "token", u.token));
                    }
                }
                return map("code", 401, "msg", "账号或密码错误");
            }
            case "/user/getuserinfo": {
                User u = usersByToken.get(p.get("token"));
                if (u == null) {
                    return map("code", 401, "msg", "登录已失效");
                }
                Calendar tokenEnd = Calendar.getInstance();
                tokenEnd.add(Calendar.DAY_OF_YEAR, 30);
                return map("code", 200, "detail", map("nickName", u.nickName, "token", u.token, "icon", "", "sex", "",
                        "userId", u.userId, "tokenExpired", format(tokenEnd), "VIPExpired", u.vipExpired, "VIPLevelName", u.vipLevelName));
            }
            case "/user/getchannalbypkg":
                return map("code", 200, "detail", data.get("agreement"));
            case "/pay/getprices":
                return map("code", 200, "detail", data.get("plans"));
            case "/vip/getvip_detailbylevelid":
            case "/vip/getvip_permanentdetailbypkgname":
                return map("code", 200, "detail", data.get("privileges"));
            case "/ticket/getticketlistbypkgname":
                return map("code", 200, "detail", data.get("tickets"));
            case "/ticket/getticketlistbyuser": {
                User u = usersByKey.get("id:" + p.get("userId"));
                return map("code", 200, "detail", u == null ? new ArrayList<>() : u.tickets);
            }
            case "/ticket/inituserticket": {
                // the retention coupon is offered once per user
                User u = usersByKey.get("id:" + p.get("userid"));
                String id = data.getAsJsonObject("retentionTicket").get("ticketId").getAsString();
                boolean had = u == null || gson.toJson(u.tickets).contains("\"" + id + "\"");
                return map("code", 200, "detail", had ? null : data.get("retentionTicket"));
            }
            case "/ticket/insertuserticket": {
                User u = usersByKey.get("id:" + p.get("userid"));
                if (u == null) {
                    return map("code", 404, "msg", "用户不存在");
                }
                JsonObject t = data.getAsJsonObject("retentionTicket");
                u.tickets.add(ticket(p.get("ticketId"), t.get("trigerMoney").getAsDouble(), Double.parseDouble(p.get("money"))));
                return map("code", 200);
            }
            case "/ticket/exchangecode":
                return map("code", 400, "msg", "兑换码无效");
            case "/pay/wxvippay":
            case "/pay/aliwapvippay": {
                User u = usersByToken.get(p.get("token"));
                JsonObject plan = plan(p.get("goodsId"));
                if (u == null || plan == null) {
                    return map("code", 400, "msg", "下单失败");
                }
                Order order = new Order();
                order.user = u;
                order.plan = plan;
                String tradeNo = "T" + nextId++;
                orders.put(tradeNo, order);
                if (path.equals("/pay/wxvippay")) {
                    String mweb = "https://wx.tenpay.example/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=" + tradeNo;
                    return map("code", 200, "tradeNo", tradeNo, "detail", gson.toJson(map("mweb_url", mweb)));
                }
                String form = "<form name=\"alipaysubmit\" action=\"https://openapi.alipay.example/gateway.do\" method=\"POST\">"
                        + "<input type=\"hidden\" name=\"out_trade_no\" value=\"" + tradeNo + "\"/></form>"
                        + "<script>function alipaysubmit(){document.forms['alipaysubmit'].submit();}</script>";
                return map("code", 200, "msg", "ok", "tradeNo", tradeNo, "detail", form);
            }
            case "/pay/querytran": {
                Order order = orders.get(p.get("transno"));
                return map("code", 200, "detail", map("payDT", order == null ? "" : order.payDT));
            }
            case "/api/wifitask/getappuserisfreeencry":
                return map("code", 200, "data", data.get("userIsFree"));
            case "/suggestion/addsuggestion": {
                String content = p.get("Content");
                if (content == null || content.trim().isEmpty()) {
                    return map("code", 400, "msg", "内容不能为空");
                }
                suggestions.add(content);
                return map("code", 200, "msg", "提交成功");
            }
            default:
                return null;
        }
    }

    /** The user for an account or device key, made on first use with the data file's coupons. */
    private User user(String key, String nickName) {
        User u = usersByKey.get(key);
        if (u == null) {
            u = new User();
            u.userId = String.valueOf(nextId++);
            u.token = UUID.randomUUID().toString();
            u.nickName = nickName;
            for (JsonElement e : data.getAsJsonArray("tickets")) {
                JsonObject t = e.getAsJsonObject();
                u.tickets.add(ticket(t.get("ticketId").getAsString(), t.get("trigerMoney").getAsDouble(), t.get("ticketValue").getAsDouble()));
            }
            usersByKey.put(key, u);
            usersByKey.put("id:" + u.userId, u);
            usersByToken.put(u.token, u);
        }
        return u;
    }

    private static Map<String, Object> ticket(String ticketId, double trigerMoney, double money) {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, 30);
        return map("used", false, "money", money, "ticketInfos", map("ticketId", ticketId, "trigerMoney", trigerMoney,
                "validEnd", new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA).format(end.getTime())));
    }

    private JsonObject plan(String goodsId) {
        JsonArray plans = data.getAsJsonArray("plans");
        for (JsonElement e : plans) {
            if (e.getAsJsonObject().get("goodsId").getAsString().equals(goodsId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void parse(String s, Map<String, String> out) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
