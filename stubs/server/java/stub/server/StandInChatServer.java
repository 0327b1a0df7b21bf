/** Stand-in for the chat server that the SDK talks to: a small in-memory HTTP server for tests and the example host, not the real server. */
package stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInChatServer {

    private static final String JSON = "application/json; charset=UTF-8";
    private static final String CSS = "text/css; charset=UTF-8";

    private final String appKey, accessKey;
    private final String appId, screenName, portalName, siid;
    private final Map<String, Object> creator = obj("id", "op1", "name", "Support", "display_name", "Support team",
            "email", "support@example.com");

    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final Map<String, Department> departments = new LinkedHashMap<>();
    private final Map<String, String> categories = new LinkedHashMap<>();
    private final Map<String, Article> articles = new LinkedHashMap<>();
    private String stylesheet = "";

    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private static final class Department {
        final String id, name;
        boolean available;
        int queueSize, currentQueueSize;

        Department(String id, String name, boolean available) {
            this.id = id;
            this.name = name;
            this.available = available;
        }
    }

    private static final class Article {
        final String id, categoryId, title, content;
        final long createdTime = System.currentTimeMillis();
        int viewed, liked, disliked;

        Article(String id, String categoryId, String title, String content) {
            this.id = id;
            this.categoryId = categoryId;
            this.title = title;
            this.content = content;
        }
    }

    /** What a request brought: the path match (groups 1.. are the path slots), the decoded query and the headers. */
    private record Request(Matcher path, Map<String, String> query, Headers headers) {}
    private record Reply(int status, String contentType, String body) {}
    private interface Handler { Reply handle(Request request); }
    private record Route(String method, Pattern path, Handler handler) {}

    public StandInChatServer(String appKey, String accessKey) {
        this.appKey = appKey;
        this.accessKey = accessKey;
        String tag = Integer.toHexString(appKey.hashCode());
        this.appId = "app" + tag;
        this.screenName = "standin" + tag;
        this.portalName = "standinportal" + tag;
        this.siid = "siid" + tag;

        String x = "/visitor/v2/[^/]+";
        route("GET", "/visitor/v2/apps/configuration", this::configuration);
        route("GET", x + "/apps/([^/]+)/presence", this::presence);
        route("GET", x + "/articles", this::articleList);
        route("GET", x + "/articles/([^/]+)", this::article);
        route("GET", x + "/categories", this::categoryList);
        route("GET", x + "/stylesheet\\.css", r -> new Reply(200, CSS, stylesheet));
    }

    private void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    // ---- lifecycle ----

    public synchronized StandInChatServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-chat-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getAppId() { return appId; }
    public String getScreenName() { return screenName; }
    public String getSiid() { return siid; }
    public String getPortalName() { return portalName; }

    // ---- state ----

    /** A flat setting of the app configuration's "android_channel" map (Boolean, Number or String). */
    public synchronized void setSetting(String key, Object value) {
        settings.put(key, value);
    }

    public synchronized void addDepartment(String id, String name, boolean available) {
        departments.put(id, new Department(id, name, available));
    }

    public synchronized void setDepartmentAvailable(String id, boolean available) {
        department(id).available = available;
    }

    public synchronized void setDepartmentQueue(String id, int queueSize, int currentQueueSize) {
        Department d = department(id);
        d.queueSize = queueSize;
        d.currentQueueSize = currentQueueSize;
    }

    public synchronized void addCategory(String id, String name) {
        categories.put(id, name);
    }

    /** categoryId may be null (uncategorised). */
    public synchronized void addArticle(String id, String categoryId, String title, String content) {
        articles.put(id, new Article(id, categoryId, title, content));
    }

    public synchronized void setArticleStats(String id, int viewed, int liked, int disliked) {
        Article a = articles.get(id);
        a.viewed = viewed;
        a.liked = liked;
        a.disliked = disliked;
    }

    public synchronized void setStylesheet(String css) {
        stylesheet = css;
    }

    private Department department(String id) {
        return departments.get(id);
    }

    // ---- endpoints (called with this server's lock held) ----

    private Reply configuration(Request r) {
        if (!appKey.equals(r.headers().getFirst("X-appkey")) || !accessKey.equals(r.headers().getFirst("X-accesskey"))) {
            return error(401, obj("code", 1001, "message", "invalid app key"));
        }
        List<Object> depts = new ArrayList<>();
        for (Department d : departments.values()) {
            depts.add(obj("id", d.id, "name", d.name, "status", status(d), "is_engaged", false,
                    "queue_size", d.queueSize, "current_queue_size", d.currentQueueSize));
        }
        Map<String, Object> channel = obj("departments", depts);
        channel.putAll(settings);
        return ok(obj("data", obj("app_id", appId, "screen_name", screenName, "portal_name", portalName, "siid", siid,
                "android_channel", channel)));
    }

    private Reply presence(Request r) {
        if (!appId.equals(r.path().group(1))) return error(404, obj("code", 1004, "message", "invalid app id"));
        List<Object> depts = new ArrayList<>();
        for (Department d : departments.values()) {
            depts.add(obj("id", d.id, "status", status(d), "queue_size", d.queueSize,
                    "current_queue_size", d.currentQueueSize));
        }
        return ok(obj("data", obj("departments", depts)));
    }

    private Reply articleList(Request r) {
        String categoryId = r.query().get("category_id");
        if (categoryId != null && !categories.containsKey(categoryId)) {
            return error(400, obj("code", 17001, "message", "Invalid Category Id"));
        }
        if (!appId.equals(r.query().get("app_id"))) return error(400, obj("code", 1007, "param", "app_id"));
        int limit = parseInt(r.query().get("limit"));
        List<Object> list = new ArrayList<>();
        for (Article a : articles.values()) {
            if (limit > 0 && list.size() >= limit) break;
            if (categoryId == null || categoryId.equals(a.categoryId)) list.add(articleJson(a, false));
        }
        return ok(obj("object", "list", "data", list));
    }

    private Reply article(Request r) {
        Article a = articles.get(r.path().group(1));
        if (a == null) return error(404, obj("code", 17002, "message", "Invalid Article Id"));
        return ok(obj("data", articleJson(a, true)));
    }

    private Reply categoryList(Request r) {
        if (!appId.equals(r.query().get("app_id"))) return error(400, obj("code", 1007, "param", "app_id"));
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> c : categories.entrySet()) {
            long count = articles.values().stream().filter(a -> c.getKey().equals(a.categoryId)).count();
            list.add(obj("categoryid", c.getKey(), "categoryname", c.getValue(), "count", count));
        }
        return ok(obj("object", "list", "data", list));
    }

    private Map<String, Object> articleJson(Article a, boolean withContent) {
        Map<String, Object> json = obj("id", a.id, "title", a.title, "created_time", a.createdTime,
                "modified_time", a.createdTime);
        if (a.categoryId != null) json.put("category", obj("id", a.categoryId, "name", categories.get(a.categoryId)));
        json.put("stats", obj("viewed", a.viewed, "liked", a.liked, "disliked", a.disliked));
        json.put("creator", new LinkedHashMap<>(creator));
        if (withContent) json.put("content", a.content);
        return json;
    }

    private static String status(Department d) {
        return d.available ? "available" : "offline";
    }

    // ---- dispatch ----

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            Reply reply = null;
            String path = exchange.getRequestURI().getPath();
            for (Route route : routes) {
                Matcher m = route.path().matcher(path);
                if (route.method().equals(exchange.getRequestMethod()) && m.matches()) {
                    Request request = new Request(m, query(exchange.getRequestURI().getRawQuery()),
                            exchange.getRequestHeaders());
                    synchronized (this) {
                        reply = route.handler().handle(request);
                    }
                    break;
                }
            }
            if (reply == null) reply = error(404, obj("code", 404, "message", "not found"));
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            query.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a malformed escape: keep the text as sent
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) { // missing or not a number
            return 0;
        }
    }

    private static Reply ok(Map<String, Object> body) {
        return new Reply(200, JSON, Json.write(body));
    }

    private static Reply error(int status, Map<String, Object> error) {
        return new Reply(status, JSON, Json.write(obj("error", error)));
    }

    /** An ordered JSON object from alternating keys and values. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
