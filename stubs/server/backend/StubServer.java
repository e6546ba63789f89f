/*
 * Stand-in for the app's backend server, which can't be had here. A small working replacement on
 * this machine: it keeps accounts, tokens, free uses, orders and the latest version in memory and
 * answers every call of networkconfig.DailyService, plus the two notice pages and the update
 * download. Nothing here makes an account a member: only a paid order could, and no payment is
 * ever taken.
 *
 * Start: java stubs/server/backend/StubServer.java [port, default 8360] [latest version, default 1.0.9]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
    /** Free uses of a new account. */
    public static final int FREE_USES = 3;
    /** Membership tiers: id, name, price. */
    static final String[][] TIERS = {{"1", "月度会员", "18.00"}, {"2", "季度会员", "45.00"}, {"3", "年度会员", "128.00"}};

    static class Account {
        final String name;
        final String password;
        int type = 1;
        int freeNum = FREE_USES;

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    private final HttpServer server;
    private final String latestVersion;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String[]> orders = new HashMap<>();
    private final AtomicInteger orderNumber = new AtomicInteger();

    public StubServer(int port, String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8360;
        StubServer stub = new StubServer(port, args.length > 1 ? args[1] : "1.0.9");
        System.out.println("backend stand-in on http://localhost:" + stub.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            if (path.startsWith("/api/")) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Account user = tokens.get(exchange.getRequestHeaders().getFirst("token"));
                String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                body = api(path.substring(5), form, user, host).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/privacy.html") || path.equals("/agreement.html")) {
                type = "text/html; charset=utf-8";
                body = page(path.equals("/privacy.html") ? "隐私政策" : "软件使用协议").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/download/conversion-" + latestVersion + ".apk")) {
                type = "application/vnd.android.package-archive";
                body = ("conversion " + latestVersion + "\n").repeat(4096).getBytes(StandardCharsets.UTF_8);
            } else {
                body = null;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String api(String call, Map<String, String> form, Account user, String host) {
        switch (call) {
            case "login":
                return login(form.getOrDefault("account", ""), form.getOrDefault("password", ""));
            case "tips":
                return reply(1, "ok", quote("欢迎使用图片转换！<br>我们依据《隐私政策》和《软件使用协议》收集和使用您的信息："
                        + "仅在您选择图片、视频时读取相应文件，在您登录时保存账号信息。"));
            case "aboutUs":
                return reply(1, "ok", "[{\"name\":\"客服电话\",\"number\":\"400-800-1234\"},"
                        + "{\"name\":\"客服邮箱\",\"number\":\"support@example.com\"}]");
            case "version":
                boolean newer = compareVersions(latestVersion, form.getOrDefault("ver_nod", "0")) > 0;
                return reply(1, "ok", "{\"is_update\":" + (newer ? 1 : 0) + ",\"ver_no\":" + quote(latestVersion)
                        + ",\"url\":" + quote(host + "download/conversion-" + latestVersion + ".apk") + "}");
            case "vipPrice":
                StringBuilder tiers = new StringBuilder("[");
                for (String[] tier : TIERS) {
                    tiers.append(tiers.length() > 1 ? "," : "").append("{\"id\":").append(tier[0])
                            .append(",\"name\":").append(quote(tier[1])).append(",\"price\":").append(quote(tier[2])).append("}");
                }
                return reply(1, "ok", tiers.append("]").toString());
            case "alipay":
                String[] order = orders.get(form.get("order_id"));
                if (order == null) {
                    return reply(0, "订单不存在", null);
                }
                return reply(1, "ok", quote("app_id=stub&method=alipay.trade.app.pay&out_trade_no=" + order[0]
                        + "&subject=" + order[2] + "&total_amount=" + order[3]));
            default:
                break;
        }
        if (user == null) {
            return reply(0, "请先登录", null);
        }
        switch (call) {
            case "userInfo":
                return reply(1, "ok", "{\"type\":" + user.type + ",\"free_num\":" + user.freeNum + "}");
            case "reduceTrial":
                if (user.freeNum <= 0) {
                    return reply(0, "免费次数已用完", null);
                }
                user.freeNum--;
                return reply(1, "ok", null);
            case "createOrder":
                for (String[] tier : TIERS) {
                    if (tier[0].equals(form.get("id"))) {
                        String id = "CV" + System.currentTimeMillis() + orderNumber.incrementAndGet();
                        orders.put(id, new String[]{id, user.name, tier[1], tier[2]});
                        return reply(1, "ok", "{\"order_id\":" + quote(id) + "}");
                    }
                }
                return reply(0, "会员类型不存在", null);
            case "cancelAccount":
                accounts.remove(user.name);
                tokens.values().removeIf(account -> account == user);
                return reply(1, "账号已注销", null);
            default:
                return reply(0, "未知接口", null);
        }
    }

    /** Makes the account on its first log-in; later log-ins need the same password. */
    private String login(String name, String password) {
        if (name.isEmpty() || password.isEmpty()) {
            return reply(0, "请输入账号和密码", null);
        }
        Account account = accounts.computeIfAbsent(name, n -> new Account(n, password));
        if (!account.password.equals(password)) {
            return reply(0, "密码错误", null);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return reply(1, "登录成功", quote(token));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static String page(String title) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>本软件仅在您使用相应功能时读取您选择的图片和视频，不收集与功能无关的个人信息。</p></body></html>";
    }

    private static String reply(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":" + quote(msg) + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
