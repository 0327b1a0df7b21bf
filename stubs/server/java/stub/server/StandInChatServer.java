/** Stand-in for the chat server that the SDK talks to: a small in-memory HTTP server for tests and the example host, not the real server. */
package stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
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

    private final Map<String, String> visitors = new LinkedHashMap<>(); // annonid -> visitor id
    private final Map<String, Chat> chats = new LinkedHashMap<>(); // chid -> chat, in creation order
    private final List<Prompt> form = new ArrayList<>();
    private final Map<String, Progress> progress = new LinkedHashMap<>(); // avuid -> pre-chat form progress
    private final List<String> sentMails = new ArrayList<>();
    private final List<String> requestedChatIds = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> events = new LinkedHashMap<>(); // annonid -> realtime events
    private final Map<String, String> operatorEmails = new LinkedHashMap<>();
    private long eventCount;
    private int messageCount;
    private long lastTime;
    private final List<StoredFile> files = new ArrayList<>(); // the chats' files, sent by visitors and operators
    private final Map<String, Map<String, Object>> attachments = new LinkedHashMap<>(); // msgid -> its attachment
    private volatile int lineSpeed; // bytes a second that request bodies arrive at; 0: at once
    private int port; // kept when the server stops, so that it starts again where it was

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

    private static final class Chat {
        final String id, conversationId, visitor; // visitor: the client's anonymous id
        String departmentId, departmentName, attenderName, attenderId, attenderEmail;
        int status; // 1 waiting, 2 active, 3 missed, 4 ended, 7 started by an operator (proactive)
        final List<Message> messages = new ArrayList<>();
        String visitorDraft = "", translationConsent, feedback;
        boolean transferring; // waits for a human of its department
        boolean botAttending;
        boolean queued; // has a place in its department's queue, until someone attends it
        long endTimerStart; // when the operator's latest end-chat countdown began
        final Map<String, String> formFields = new LinkedHashMap<>();

        Chat(String id, String conversationId, String visitor, int status) {
            this.id = id;
            this.conversationId = conversationId;
            this.visitor = visitor;
            this.status = status;
        }
    }

    private record Message(String id, String sender, String dname, String msg, long time, int type) {}

    /** A pre-chat form prompt; a null field marks a department prompt; a non-null regex must match the answer. */
    private record Prompt(String field, String text, boolean skippable, String regex, String error, boolean chips) {}

    /** A file of a chat's message; url is its address, which downloads name; filetype "applogs" marks an app's log. */
    private record StoredFile(String chatId, String messageId, String url, String name, String contentType,
            String filetype, byte[] content) {}

    private static final class Progress {
        int at; // index of the current prompt
        final Map<String, String> answers = new LinkedHashMap<>();
    }

    /** What a request brought: the path match (groups 1.. are the path slots), the decoded query, headers and body (raw: its bytes). */
    private record Request(Matcher path, Map<String, String> query, Headers headers, String body, byte[] raw) {
        /** The body read as an application/x-www-form-urlencoded form. */
        Map<String, String> form() { return StandInChatServer.query(body); }
    }
    private record Reply(int status, String contentType, String body, byte[] bytes) {
        Reply(int status, String contentType, String body) { this(status, contentType, body, null); }
    }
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

        String visitorApi = "/visitor/v2/[^/]+";
        route("GET", "/visitor/v2/apps/configuration", this::configuration);
        route("GET", visitorApi + "/apps/([^/]+)/presence", this::presence);
        route("GET", visitorApi + "/articles", this::articleList);
        route("GET", visitorApi + "/articles/([^/]+)", this::article);
        route("GET", visitorApi + "/categories", this::categoryList);
        route("GET", visitorApi + "/stylesheet\\.css", r -> new Reply(200, CSS, stylesheet));
        route("POST", "/[^/]+/addvist\\.wms", this::addVisit);
        route("GET", "/[^/]+/getvisitortranscript\\.mls", r -> ok(obj("d", transcript(r))));
        route("GET", "/[^/]+/getvisitortranscript\\.ls", r -> ok(transcript(r)));
        route("GET", "/[^/]+/sendmessage\\.ls", this::formMessage);
        route("GET", "/[^/]+/fetchvisitorconfigurations\\.ls", this::formConfiguration);
        route("PUT", visitorApi + "/conversations/leavemessage", this::leaveMessage);
        route("POST", visitorApi + "/conversations/([^/]+)/mail", this::mail);
        route("POST", visitorApi + "/conversations/([^/]+)/close", this::close);
        route("POST", visitorApi + "/chats", this::chatStatuses);
        route("GET", "/[^/]+/getvisitorevents\\.mls", this::visitorEvents);
        route("POST", visitorApi + "/chats/([^/]+)/messages", this::visitorMessage);
        route("POST", visitorApi + "/chats/([^/]+)/typing", this::typing);
        route("POST", visitorApi + "/chats/([^/]+)/end", this::end);
        route("POST", visitorApi + "/chats/([^/]+)/transfer", this::transfer);
        route("POST", visitorApi + "/conversations/([^/]+)/translation", this::translationConsent);
        route("POST", visitorApi + "/conversations/([^/]+)/form", this::formField);
        route("POST", visitorApi + "/conversations/([^/]+)/proactive", this::proactiveReply);
        route("POST", visitorApi + "/conversations/([^/]+)/feedback", this::feedback);
        route("POST", visitorApi + "/conversations/([^/]+)/messages", this::upload);
        route("GET", visitorApi + "/conversations/([^/]+)/download", this::download);
    }

    private void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    // ---- lifecycle ----

    public synchronized StandInChatServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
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
    public String getSiid() { return siid; }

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

    public synchronized void setStylesheet(String css) {
        stylesheet = css;
    }

    /** A pre-chat form prompt asking for a field such as visitor_name, visitor_email, visitor_phone or campaign. */
    public synchronized void addFormField(String fieldName, String prompt, boolean skippable) {
        addFormField(fieldName, prompt, skippable, null, null);
    }

    /** A pre-chat form prompt whose answer must match the regex; error is the refusal of one that does not. */
    public synchronized void addFormField(String fieldName, String prompt, boolean skippable, String regex, String error) {
        form.add(new Prompt(fieldName, prompt, skippable, regex, error, false));
    }

    /** A pre-chat form prompt asking for one of the server's departments, as chips to tap, or else typed by name. */
    public synchronized void addFormDepartmentPrompt(String prompt, boolean chips) {
        form.add(new Prompt(null, prompt, false, null, null, chips));
    }

    /** An operator's message into a chat, which becomes active with this operator attending; returns the msgid. */
    public synchronized String postOperatorMessage(String chatId, String operatorName, String text) {
        return post(chats.get(chatId), operatorName, false, text, null, null);
    }

    /** The address of an operator, which the chats they attend carry. */
    public synchronized void setOperatorEmail(String operatorName, String email) {
        operatorEmails.put(operatorName, email);
    }

    /**
     * A bot's message into a chat, which becomes active with the bot attending; payload (such as a "transfer" offer)
     * and meta (such as an "input_card") may be null. Returns the msgid.
     */
    public synchronized String postBotMessage(String chatId, String botName, String text, Map<String, Object> payload,
            Map<String, Object> meta) {
        return post(chats.get(chatId), botName, true, text, payload, meta);
    }

    private String post(Chat chat, String name, boolean bot, String text, Map<String, Object> payload,
            Map<String, Object> meta) {
        chat.status = 2;
        chat.attenderName = name;
        chat.attenderId = (bot ? "bot-" : "op-") + name;
        chat.attenderEmail = operatorEmails.get(name);
        chat.botAttending = bot;
        chat.transferring = false;
        logStatus(chat);
        if (chat.queued) {
            chat.queued = false;
            log(chat, "queue", obj("position", 0, "start_time", 0, "avg_wait_time", 0));
        }
        Message m = addMessage(chat, null, chat.attenderId, name, text, 2);
        Map<String, Object> event = obj("msgid", m.id(), "sender", m.sender(), "dname", m.dname(), "msg", m.msg(),
                "time", m.time(), "type", m.type());
        if (payload != null) event.put("payload", payload);
        if (meta != null) event.put("meta", meta);
        log(chat, "message", event);
        return m.id();
    }

    /**
     * An operator starts a chat with the visitor (annonid) in the department, with a message; the chat waits for
     * the visitor's reply. Returns its chid.
     */
    public synchronized String startProactiveChat(String annonid, String departmentId, String operatorName, String text) {
        Chat chat = newChat("proactive-" + (chats.size() + 1), annonid, 7, department(departmentId));
        chat.attenderName = operatorName;
        chat.attenderId = "op-" + operatorName;
        Message m = addMessage(chat, null, chat.attenderId, operatorName, text, 2);
        log(chat, "proactive", obj("conversation_id", chat.conversationId, "department_id", chat.departmentId,
                "department_name", chat.departmentName, "attender_id", chat.attenderId, "attender_name",
                chat.attenderName, "msgid", m.id(), "sender", m.sender(), "dname", m.dname(), "msg", m.msg(),
                "time", m.time(), "type", m.type()));
        return chat.id;
    }

    /** The operator has the chat translated into the language: the visitor is asked to consent. */
    public synchronized void translateChat(String chatId, String language) {
        log(chats.get(chatId), "translation", obj("language", language));
    }

    /** The chat's place in its department's queue, from now, each place taking averageWaitMillis. */
    public synchronized void setQueuePosition(String chatId, int position, long averageWaitMillis) {
        chats.get(chatId).queued = position > 0;
        log(chats.get(chatId), "queue", obj("position", position, "start_time", System.currentTimeMillis(),
                "avg_wait_time", averageWaitMillis));
    }

    /** The operator starts the countdown that ends the chat in that many seconds; when it runs out, the chat ends. */
    public synchronized void startEndChatTimer(String chatId, int seconds) {
        Chat chat = chats.get(chatId);
        long start = System.currentTimeMillis();
        chat.endTimerStart = start;
        log(chat, "endchattimer", obj("start_time", start, "seconds", seconds));
        CompletableFuture.delayedExecutor(seconds, TimeUnit.SECONDS).execute(() -> {
            synchronized (this) {
                if (chats.get(chatId) == chat && chat.endTimerStart == start && chat.status != 4) endChat(chatId);
            }
        });
    }

    /** The conversation is deleted on the server. */
    public synchronized void deleteChat(String chatId) {
        chats.remove(chatId);
    }

    public synchronized void setOperatorTyping(String chatId, boolean typing) {
        log(chats.get(chatId), "typing", obj("typing", typing));
    }

    /** The operator ends the chat. */
    public synchronized void endChat(String chatId) {
        Chat chat = chats.get(chatId);
        chat.status = 4;
        logStatus(chat);
    }

    public synchronized List<String> getChatIds() {
        return new ArrayList<>(chats.keySet());
    }

    public synchronized int getChatStatus(String chatId) {
        return chats.get(chatId).status;
    }

    public synchronized List<Map<String, Object>> getMessages(String chatId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Message m : chats.get(chatId).messages) {
            list.add(obj("msgid", m.id(), "sender", m.sender(), "dname", m.dname(), "msg", m.msg(), "time", m.time(),
                    "type", m.type()));
        }
        return list;
    }

    /** One line per mail: "<conversationId> -> <address>, <address>". */
    public synchronized List<String> getSentMails() {
        return new ArrayList<>(sentMails);
    }

    public synchronized List<String> getRequestedChatIds() {
        return new ArrayList<>(requestedChatIds);
    }

    /** What the visitor is typing in the chat, as the operator sees it. */
    public synchronized String getVisitorDraft(String chatId) {
        return chats.get(chatId).visitorDraft;
    }

    /** "<language> accepted" or "<language> declined", or null before the visitor answered. */
    public synchronized String getTranslationConsent(String chatId) {
        return chats.get(chatId).translationConsent;
    }

    /** "<rating>: <comment>" that the chat's visitor gave, or null. */
    public synchronized String getFeedback(String chatId) {
        return chats.get(chatId).feedback;
    }

    /** The pre-chat form's answers that the visitor (avuid) gave, by field ("department" for the department). */
    public synchronized Map<String, String> getFormAnswers(String avuid) {
        return progress.containsKey(avuid) ? new LinkedHashMap<>(progress.get(avuid).answers) : Map.of();
    }

    /** The form fields' values that the chat's visitor submitted. */
    public synchronized Map<String, String> getFormFields(String chatId) {
        return new LinkedHashMap<>(chats.get(chatId).formFields);
    }

    /** Request bodies arrive at this many bytes a second, as on a slow line; 0: at once. */
    public void setLineSpeed(int bytesPerSecond) {
        lineSpeed = bytesPerSecond;
    }

    /** The operator attending the chat sends a file; returns the msgid. */
    public synchronized String postOperatorFile(String chatId, String fileName, String contentType, byte[] content) {
        Chat chat = chats.get(chatId);
        Message m = addMessage(chat, null, chat.attenderId, chat.attenderName, fileName, fileType(contentType));
        storeFile(chat, m, fileName, contentType, null, content);
        log(chat, "message", obj("msgid", m.id(), "sender", m.sender(), "dname", m.dname(), "msg", m.msg(),
                "time", m.time(), "type", m.type(), "attachment", attachments.get(m.id())));
        return m.id();
    }

    /** The operator attending the chat asks the visitor for the app's logs. */
    public synchronized void requestLogs(String chatId) {
        Chat chat = chats.get(chatId);
        Message m = addMessage(chat, null, chat.attenderId, chat.attenderName, "", 4);
        attachments.put(m.id(), obj("type", "applogs"));
        log(chat, "message", obj("msgid", m.id(), "sender", m.sender(), "dname", m.dname(), "msg", m.msg(),
                "time", m.time(), "type", m.type(), "attachment", attachments.get(m.id())));
    }

    /** The chat's files, oldest first: msgid, sender, fname, type, filetype ("" or "applogs") and content (bytes). */
    public synchronized List<Map<String, Object>> getFiles(String chatId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (StoredFile f : files) {
            if (!f.chatId().equals(chatId)) continue;
            Message m = chats.get(chatId).messages.stream().filter(x -> x.id().equals(f.messageId())).findFirst().get();
            list.add(obj("msgid", m.id(), "sender", m.sender(), "fname", f.name(), "type", f.contentType(),
                    "filetype", f.filetype(), "content", f.content()));
        }
        return list;
    }

    private Department department(String id) {
        return departments.get(id);
    }

    private Department firstAvailable() {
        return departments.values().stream().filter(d -> d.available).findFirst().orElse(null);
    }

    private String visitorId(String annonid) {
        return visitors.computeIfAbsent(annonid, a -> "v" + (visitors.size() + 1));
    }

    private Chat chatByConversation(String conversationId) {
        return chats.values().stream().filter(c -> Objects.equals(conversationId, c.conversationId)).findFirst()
                .orElse(null);
    }

    private Chat newChat(String conversationId, String visitor, int status, Department d) {
        Chat chat = new Chat("chid" + (chats.size() + 1), conversationId, visitor, status);
        if (d != null) {
            chat.departmentId = d.id;
            chat.departmentName = d.name;
        }
        chats.put(chat.id, chat);
        return chat;
    }

    /** msgid null or empty: a new "m<n>". Times strictly increase across the server. */
    private Message addMessage(Chat chat, String msgid, String sender, String dname, String text, int type) {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        Message m = new Message(msgid == null || msgid.isEmpty() ? "m" + ++messageCount : msgid, sender, dname, text,
                lastTime, type);
        chat.messages.add(m);
        return m;
    }

    /** A realtime event for the chat's visitor; a chat's newer status or typing event replaces its older one. */
    private void log(Chat chat, String kind, Map<String, Object> fields) {
        List<Map<String, Object>> log = events.computeIfAbsent(chat.visitor, v -> new ArrayList<>());
        if (!kind.equals("message")) log.removeIf(e -> kind.equals(e.get("event")) && chat.id.equals(e.get("chid")));
        Map<String, Object> event = obj("seq", ++eventCount, "event", kind, "chid", chat.id);
        event.putAll(fields);
        log.add(event);
    }

    private void logStatus(Chat chat) {
        log(chat, "chat", obj("status", chat.status, "attender_id", chat.attenderId, "attender_name", chat.attenderName,
                "attender_email", chat.attenderEmail, "attender_bot", chat.botAttending));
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

    // ---- chats, pre-chat form, missed chats ----

    private Reply addVisit(Request r) {
        Map<String, String> p = r.form();
        for (String key : List.of("name", "deptid", "ques", "annonid", "ack_key")) {
            String value = p.get(key);
            if (value == null || value.isEmpty() && !key.equals("deptid")) {
                return visitReply(obj("exception", "missing " + key));
            }
        }
        String deptId = p.get("deptid");
        Department d = deptId.isEmpty() ? firstAvailable() : department(deptId);
        if (!deptId.isEmpty() && d == null) return visitReply(obj("exception", "invalid department"));
        if (d == null || !d.available) return visitReply(obj("ERROR", "EMBEDOFFLINE"));
        String visitor = visitorId(p.get("annonid"));
        Chat chat = chatByConversation(p.get("ack_key"));
        if (chat == null) {
            chat = newChat(p.get("ack_key"), p.get("annonid"), 1, d);
            addMessage(chat, p.get("msgid"), visitor, p.get("name"), p.get("ques"), 1);
        }
        return visitReply(obj("CU_ID", visitor, "CHID", chat.id, "CONVID", chat.conversationId, "STATUS", chat.status,
                "DEPTID", chat.departmentId, "DNAME", chat.departmentName));
    }

    private static Reply visitReply(Map<String, Object> answer) {
        return ok(obj("d", List.of(obj("objString", answer))));
    }

    /** The uid's chat messages in time order, narrowed by visitorid (chid, conversation or visitor id) and ftime. */
    private List<Map<String, Object>> transcript(Request r) {
        String uid = r.query().get("uid"), only = r.query().get("visitorid"), ftime = r.query().get("ftime");
        long after = ftime == null ? Long.MIN_VALUE : parseLong(ftime);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Chat c : chats.values()) {
            if (uid == null || !uid.equals(c.visitor)) continue;
            boolean picked = only == null || only.equals(c.id) || only.equals(c.conversationId)
                    || only.equals(visitors.get(uid));
            if (!picked) continue;
            for (Message m : c.messages) {
                if (m.time() > after) {
                    items.add(obj("msgid", m.id(), "chid", c.id, "convid", c.conversationId, "sender", m.sender(),
                            "dname", m.dname(), "msg", m.msg(), "time", m.time(), "type", m.type()));
                    if (attachments.containsKey(m.id())) items.get(items.size() - 1).put("attachment", attachments.get(m.id()));
                }
            }
        }
        items.sort(Comparator.comparing(i -> (Long) i.get("time")));
        return items;
    }

    private Reply formMessage(Request r) {
        Progress p = progress.get(r.query().get("avuid"));
        if (p == null || p.at >= form.size()) return formReply("context_completed");
        Prompt prompt = form.get(p.at);
        String msg = r.query().getOrDefault("msg", "");
        boolean skip = parseJson(r.query().get("meta")) instanceof Map<?, ?> meta && "skip".equals(meta.get("type"));
        String why = skip && !prompt.skippable() ? "this question cannot be skipped"
                : !skip && "visitor_email".equals(prompt.field()) && !msg.contains("@") ? "invalid email address"
                : !skip && prompt.regex() != null && !msg.trim().matches(prompt.regex()) ? prompt.error() : null;
        if (why != null) return formReply(obj("errorMessage", why));
        if (!skip) p.answers.put(prompt.field() == null ? "department" : prompt.field(), msg);
        return formReply(++p.at < form.size() ? promptJson(form.get(p.at)) : "context_completed");
    }

    private Reply formConfiguration(Request r) {
        String avuid = r.query().get("avuid");
        if ("true".equals(r.query().get("clear_context")) || !progress.containsKey(avuid)) {
            progress.put(avuid, new Progress());
        }
        int at = progress.get(avuid).at;
        return formReply(obj("form", at >= form.size() ? obj() : obj("form_type", "conversation", "dname", "Assistant",
                "title", "Before we start", "msglist", List.of(promptJson(form.get(at))))));
    }

    private Map<String, Object> promptJson(Prompt p) {
        Map<String, Object> meta;
        if (p.field() == null) {
            List<Object> depts = new ArrayList<>();
            List<Object> names = new ArrayList<>();
            for (Department d : departments.values()) {
                depts.add(obj("id", d.id, "name", d.name));
                names.add(d.name);
            }
            // The chat screen offers the departments as the suggestions of an input card (chips), or
            // the visitor types one's name
            meta = obj("departments", depts, "input_card", obj());
            if (p.chips()) meta.put("suggestions", names);
        } else {
            meta = obj("field_name", p.field(), "skippable", p.skippable(), "input_card", obj("type", "text"));
            if (p.regex() != null) meta.put("card", obj("validation", obj("regex", p.regex(), "error", p.error())));
        }
        return obj("msg", Objects.requireNonNullElse(p.text(), ""), "dname", "Assistant", "sender", "Assistant",
                "mtime", System.currentTimeMillis(), "meta", meta);
    }

    private static Reply formReply(Object answer) {
        return ok(List.of(obj("objString", answer)));
    }

    private Reply leaveMessage(Request r) {
        Map<?, ?> body = parseJson(r.body()) instanceof Map<?, ?> m ? m : Map.of();
        Map<?, ?> visitor = body.get("visitor") instanceof Map<?, ?> m ? m : Map.of();
        if (!appId.equals(body.get("app_id"))) return error(400, obj("code", 1007, "param", "app_id"));
        String message = text(body.get("message")), deptId = text(body.get("department_id"));
        String ackKey = text(body.get("ack_key")), userId = text(visitor.get("user_id"));
        if (message == null || message.isEmpty()) return error(400, obj("code", 1003, "message", "message is empty"));
        boolean named = deptId != null && !deptId.isEmpty();
        Department d = named ? department(deptId) : null;
        if (named ? d != null && d.available : firstAvailable() != null) {
            return error(400, obj("code", 1420, "message", "operators are available"));
        }
        Chat chat = chatByConversation(ackKey);
        if (chat == null) {
            chat = newChat(ackKey, userId, 3, d);
            if (named) chat.departmentId = deptId; // an unknown department keeps its id, without a name
        }
        chat.status = 3;
        addMessage(chat, null, userId, Objects.requireNonNullElse(text(visitor.get("name")), userId), message, 1);
        return ok(obj("data", obj("chat_id", chat.id, "conversation_id", chat.conversationId,
                "visitor_id", visitorId(userId), "status", 3)));
    }

    private Reply mail(Request r) {
        String conversationId = r.path().group(1);
        Chat chat = chats.values().stream().filter(c -> conversationId.equals(c.conversationId)
                || conversationId.equals(c.id)).findFirst().orElse(null);
        if (chat == null) return error(404, obj("code", 1404, "message", "invalid conversation"));
        List<String> addresses = new ArrayList<>();
        for (String a : r.form().getOrDefault("to_address", "").trim().replaceAll("^\\[|\\]$", "").split(",")) {
            addresses.add(a.trim());
        }
        if (addresses.stream().anyMatch(a -> !a.contains("@"))) {
            return error(400, obj("code", 1005, "message", "invalid email address"));
        }
        sentMails.add(chat.conversationId + " -> " + String.join(", ", addresses));
        return new Reply(204, JSON, "");
    }

    /** Closes a chat named by its id or its conversation id: missed when its wait ran out, else ended. */
    private Reply close(Request r) {
        String id = r.path().group(1);
        Chat chat = chats.values().stream().filter(c -> id.equals(c.conversationId) || id.equals(c.id)).findFirst()
                .orElse(null);
        if (chat == null) return error(404, obj("code", 1404, "message", "invalid conversation"));
        chat.status = "true".equals(r.form().get("missed")) ? 3 : 4;
        return ok(obj("data", obj("chat_id", chat.id, "conversation_id", chat.conversationId, "status", chat.status)));
    }

    private Reply chatStatuses(Request r) {
        List<Object> data = new ArrayList<>();
        for (String id : r.form().getOrDefault("chids", "").split(",")) {
            id = id.trim();
            if (id.isEmpty()) continue;
            requestedChatIds.add(id);
            Chat c = chats.get(id);
            if (c != null) data.add(obj("chat_id", id, "status", c.status));
        }
        return ok(obj("data", data));
    }

    // ---- the chat screen's calls and the realtime channel ----

    /** The events of the visitor (uid) after the seq since, and the server's time. */
    private Reply visitorEvents(Request r) {
        long since = parseLong(r.query().get("since"));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> e : events.getOrDefault(r.query().get("uid"), List.of())) {
            if ((Long) e.get("seq") > since) list.add(e);
        }
        return ok(obj("d", list, "time", System.currentTimeMillis()));
    }

    /** A visitor's message into a chat; an ended or missed chat opens again, waiting for an operator. */
    private Reply visitorMessage(Request r) {
        Chat chat = chats.get(r.path().group(1));
        if (chat == null) return noChat();
        Map<String, String> p = r.form();
        String msg = p.get("msg");
        if (msg == null || msg.isEmpty()) return error(400, obj("code", 1003, "message", "message is empty"));
        if (chat.status == 3 || chat.status == 4) {
            chat.status = 1;
            chat.attenderId = chat.attenderName = null;
            logStatus(chat);
        }
        Message m = addMessage(chat, p.get("msgid"), p.get("sender"), p.get("dname"), msg, 1);
        if (p.get("meta") != null) cardAnswers.put(m.id(), parseJson(p.get("meta")));
        return ok(obj("data", obj("chat_id", chat.id, "msgid", m.id(), "status", chat.status)));
    }

    private Reply typing(Request r) {
        Chat chat = chats.get(r.path().group(1));
        if (chat == null) return noChat();
        chat.visitorDraft = r.form().getOrDefault("draft", "");
        return new Reply(204, JSON, "");
    }

    /** The visitor ends the chat. */
    private Reply end(Request r) {
        Chat chat = chats.get(r.path().group(1));
        if (chat == null) return noChat();
        chat.status = 4;
        logStatus(chat);
        return ok(obj("data", obj("chat_id", chat.id, "status", chat.status)));
    }

    /** A bot chat asks for a human of a department (its own when none is named), and waits for one. */
    private Reply transfer(Request r) {
        Chat chat = chats.get(r.path().group(1));
        if (chat == null) return noChat();
        if (chat.transferring) return error(400, obj("code", 1452, "message", "chat transfer already in progress"));
        Department d = department(r.form().getOrDefault("department_id", chat.departmentId));
        if (d == null || !d.available) return error(400, obj("code", 1451, "message", "no online user in department"));
        chat.transferring = true;
        chat.departmentId = d.id;
        chat.departmentName = d.name;
        chat.status = 1;
        chat.attenderId = chat.attenderName = null;
        logStatus(chat);
        return ok(obj("data", obj("chat_id", chat.id, "status", chat.status)));
    }

    private Reply translationConsent(Request r) {
        Chat chat = chatByConversation(r.path().group(1));
        if (chat == null) return noChat();
        Map<String, String> p = r.form();
        chat.translationConsent = p.get("language") + ("true".equals(p.get("accepted")) ? " accepted" : " declined");
        return new Reply(204, JSON, "");
    }

    private Reply formField(Request r) {
        Chat chat = chatByConversation(r.path().group(1));
        if (chat == null) return noChat();
        chat.formFields.put(r.form().get("input"), r.form().get("value"));
        return new Reply(204, JSON, "");
    }

    /**
     * The visitor's reply to a proactive chat (chid, else the conversation's chat, else a new one): the chat waits
     * for an operator, with the reply as the visitor's message.
     */
    private Reply proactiveReply(Request r) {
        Map<String, String> p = r.form();
        Chat chat = chats.containsKey(p.get("chid")) ? chats.get(p.get("chid")) : chatByConversation(r.path().group(1));
        if (chat == null) chat = newChat(r.path().group(1), p.get("uid"), 1, firstAvailable());
        chat.status = 1;
        logStatus(chat);
        addMessage(chat, p.get("msgid"), visitorId(chat.visitor), p.get("name"), p.get("question"), 1);
        return ok(obj("data", obj("chat_id", chat.id, "conversation_id", chat.conversationId,
                "visitor_id", visitorId(chat.visitor), "status", chat.status)));
    }

    /** The visitor rates the chat (1 to 3, 0 for none) and may comment on it; one of the two is needed. */
    private Reply feedback(Request r) {
        Chat chat = chatByConversation(r.path().group(1));
        if (chat == null) return noChat();
        int rating = parseInt(r.form().get("rating"));
        String comment = r.form().getOrDefault("comment", "");
        if (rating < 0 || rating > 3 || rating == 0 && comment.isEmpty()) {
            return error(400, obj("code", 1003, "message", "no rating or comment"));
        }
        chat.feedback = rating + ": " + comment;
        return new Reply(204, JSON, "");
    }

    // ---- files ----

    /** The message type of a file: 3 an image, 38 a video, 7 a voice message, 4 any other. */
    private static int fileType(String contentType) {
        String type = Objects.requireNonNullElse(contentType, "");
        return type.startsWith("image/") ? 3 : type.startsWith("video/") ? 38 : type.startsWith("audio/") ? 7 : 4;
    }

    private void storeFile(Chat chat, Message m, String name, String contentType, String filetype, byte[] content) {
        StoredFile f = new StoredFile(chat.id, m.id(), "att" + (files.size() + 1), name, contentType,
                Objects.requireNonNullElse(filetype, ""), content);
        files.add(f);
        attachments.put(m.id(), obj("fname", name, "size", (long) content.length, "type",
                Objects.requireNonNullElse(contentType, ""), "url", f.url()));
    }

    /**
     * A visitor's file, as multipart/form-data: its fields (msgid, sender, dname, filetype) and the part "file",
     * into the conversation's chat; answered 204.
     */
    private Reply upload(Request r) {
        Chat chat = chatByConversation(r.path().group(1));
        if (chat == null) return noChat();
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, String> file = multipart(r, fields);
        if (file == null) return error(400, obj("code", 1003, "message", "no file"));
        Message m = addMessage(chat, fields.get("msgid"), fields.get("sender"), fields.get("dname"), file.get("filename"),
                fileType(file.get("content-type")));
        storeFile(chat, m, file.get("filename"), file.get("content-type"), fields.get("filetype"),
                file.get("content").getBytes(StandardCharsets.ISO_8859_1));
        return new Reply(204, JSON, "");
    }

    /**
     * Reads the multipart body: each text part into fields, and returns the part named "file" (filename,
     * content-type and content, its bytes as ISO-8859-1 text); null when there is none or the body does not end.
     */
    private static Map<String, String> multipart(Request r, Map<String, String> fields) {
        Matcher b = Pattern.compile("boundary=(\\S+)").matcher(Objects.requireNonNullElse(r.headers().getFirst("Content-Type"), ""));
        if (!b.find()) return null;
        String delimiter = "--" + b.group(1), body = new String(r.raw(), StandardCharsets.ISO_8859_1);
        if (!body.trim().endsWith(delimiter + "--")) return null;
        Map<String, String> file = null;
        for (String part : body.substring(0, body.lastIndexOf(delimiter + "--")).split(Pattern.quote(delimiter))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String headers = part.substring(0, end), content = part.substring(end + 4, part.length() - 2); // less its CRLF
            Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?im)^content-type:\\s*(.*)$").matcher(headers);
            if (!name.find()) continue;
            if (filename.find()) {
                file = new LinkedHashMap<>();
                file.put("filename", filename.group(1));
                file.put("content-type", type.find() ? type.group(1).trim() : null);
                file.put("content", content);
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** A file of the conversation's chat, by its url: its bytes. */
    private Reply download(Request r) {
        Chat chat = chatByConversation(r.path().group(1));
        if (chat == null) return noChat();
        String url = r.query().get("url");
        for (StoredFile f : files) {
            if (f.chatId().equals(chat.id) && f.url().equals(url)) {
                return new Reply(200, Objects.requireNonNullElse(f.contentType(), "application/octet-stream"), "", f.content());
            }
        }
        return error(404, obj("code", 1404, "message", "no such file"));
    }

    private static Reply noChat() {
        return error(404, obj("code", 1404, "message", "invalid conversation"));
    }

    // ---- dispatch ----

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] raw = read(exchange.getRequestBody());
            String requestBody = new String(raw, StandardCharsets.UTF_8);
            Reply reply = null;
            String path = exchange.getRequestURI().getPath();
            for (Route route : routes) {
                Matcher m = route.path().matcher(path);
                if (route.method().equals(exchange.getRequestMethod()) && m.matches()) {
                    Request request = new Request(m, query(exchange.getRequestURI().getRawQuery()),
                            exchange.getRequestHeaders(), requestBody, raw);
                    synchronized (this) {
                        reply = route.handler().handle(request);
                    }
                    break;
                }
            }
            if (reply == null) reply = error(404, obj("code", 404, "message", "not found"));
            byte[] body = reply.bytes() != null ? reply.bytes() : reply.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    /** A request's body, arriving at the line speed. */
    private byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
            try {
                if (lineSpeed > 0) Thread.sleep(n * 1000L / lineSpeed);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("the server stopped");
            }
        }
        return out.toByteArray();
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

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) { // not a number
            return 0;
        }
    }

    /** The JSON value of the text, or null when missing or malformed. */
    private static Object parseJson(String s) {
        try {
            return s == null ? null : Json.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static Reply ok(Object body) {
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

    // ---- bot cards ----

    /** The meta (a card's answer: "type" and "value") each visitor message came with, by msgid. */
    private final Map<String, Object> cardAnswers = new LinkedHashMap<>();

    /**
     * A bot's message carrying a card's payload (its "type" names the card) into a chat, which
     * becomes active with the bot attending; returns the msgid.
     */
    public synchronized String postBotMessage(String chatId, String text, Map<String, Object> payload) {
        return postBotMessage(chatId, "Bot", text, payload, null);
    }

    /** The answer the visitor's last message in the chat gave to a card: its text and its meta, or null. */
    public synchronized Map<String, Object> getLastCardAnswer(String chatId) {
        List<Message> messages = chats.get(chatId).messages;
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (cardAnswers.containsKey(m.id())) return obj("msg", m.msg(), "meta", cardAnswers.get(m.id()));
        }
        return null;
    }
}
