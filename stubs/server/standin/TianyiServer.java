/*
 * Stand-in for the Tianyi reading API (api.189read.com, test code): public tokens, channel catalogs, rank, free
 * and catalog lists, search, book detail, covers, chapter counts, lists and content, computed from
 * stubs/data/tianyi (store.json, books/<book_id>.txt, covers/<book_id>.png). Tokens issued by /oauth/token are
 * public ("pub-" prefix); any other access_token counts as a signed-in user's. Nothing is ever ordered: a
 * charged chapter answers 10021 without a user token and 10015 with one, the order checks never answer 10141,
 * a read-point purchase never answers 1. The access_token "expired" is refused with an error object (10007) by
 * the list, catalog and book requests; "portal" stands for a network sign-in page answering in the server's place
 * (HTML, 200).
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TianyiServer implements HttpHandler {
    private static final String BASE = "http://api.189read.com";
    private static final String JSON_TYPE = "application/json; charset=UTF-8";

    private final AtomicInteger issuedTokens = new AtomicInteger();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/covers/")) {
            byte[] png = Files.readAllBytes(StandInServers.data("tianyi" + path).toPath());
            StandInServers.reply(exchange, 200, "image/png", png);
            return;
        }
        if ("portal".equals(q.get("access_token"))) {
            StandInServers.reply(exchange, 200, "text/html; charset=UTF-8", "<html><body>请先登录</body></html>");
            return;
        }
        Object answer;
        if (path.equals("/oauth/token")) {
            answer = token(q);
        } else if (!path.startsWith("/api/")) {
            StandInServers.reply(exchange, 404, "text/plain", "");
            return;
        } else {
            answer = api(path.substring("/api/".length()), q);
            if (answer == null) {
                StandInServers.reply(exchange, 404, "text/plain", "");
                return;
            }
        }
        StandInServers.reply(exchange, 200, JSON_TYPE, JSON.toJSONString(answer));
    }

    private Object token(Map<String, String> q) {
        if (!"client_credentials".equals(q.get("grant_type"))) {
            return obj("error", "unsupported_grant_type", "error_description", "只支持client_credentials");
        }
        if (q.get("client_id") == null) {
            return obj("error", "invalid_client", "error_description", "缺少client_id");
        }
        return obj("access_token", "pub-" + issuedTokens.incrementAndGet(), "token_type", "bearer",
                "expires_in", 2592000);
    }

    private Object api(String name, Map<String, String> q) throws IOException {
        String token = q.get("access_token");
        boolean user = token != null && !token.startsWith("pub-");
        JSONObject store = store();
        switch (name) {
        case "get_chapter_info.json":
            return chapterInfo(store, q, user);
        case "is_content_ordered.json":
        case "is_chapter_ordered.json":
            return user ? obj("code", 10015, "message", "未订购") : obj("code", 10021, "message", "请先登录");
        case "subscribe_content_readpoint.json":
            return user ? obj("code", 10015, "message", "暂不支持订购") : obj("code", 10021, "message", "请先登录");
        case "query_userinfo.json":
            return user ? response("user", obj("nick_name", "读者", "read_point", 0, "user_level", "1", "status", 1))
                    : error("10021", "请先登录");
        default:
            break;
        }
        if (token == null) {
            return error("10006", "缺少access_token");
        }
        if (token.equals("expired")) {
            return error("10007", "access_token已过期");
        }
        switch (name) {
        case "get_rank_channel_content.json": {
            JSONArray ranked = store.getJSONObject("ranks").getJSONArray(q.get("rank_type"));
            List<JSONObject> books = new ArrayList<>();
            for (JSONObject book : books(store)) {
                if (String.valueOf(channelOf(store, book)).equals(q.get("channel_id"))) {
                    books.add(book);
                }
            }
            if (ranked != null) {
                books.sort((a, b) -> ranked.indexOf(a.getInteger("book_id")) - ranked.indexOf(b.getInteger("book_id")));
            }
            return bookList(store, books, q);
        }
        case "get_all_free_content.json": {
            List<JSONObject> books = new ArrayList<>();
            for (JSONObject book : books(store)) {
                if (book.getIntValue("free_chapters") >= chapters(book).size()) {
                    books.add(book);
                }
            }
            return bookList(store, books, q);
        }
        case "query_catalog_content_list.json": {
            List<JSONObject> books = new ArrayList<>();
            for (JSONObject book : books(store)) {
                if (book.getString("catalog_id").equals(q.get("catalog_id"))) {
                    books.add(book);
                }
            }
            return bookList(store, books, q);
        }
        case "query_channel_catalog.json": {
            JSONArray catalogs = new JSONArray();
            for (Object c : store.getJSONArray("catalogs")) {
                JSONObject catalog = (JSONObject) c;
                if (catalog.getString("channel_id").equals(q.get("channel_id"))) {
                    catalogs.add(obj("catalog_id", catalog.get("catalog_id"), "catalog_name",
                            catalog.get("catalog_name"), "catalog_type", 1, "status", 0));
                }
            }
            return response("catalog_list", catalogs);
        }
        case "search_content.json": {
            String keyword = q.get("keyword");
            if (keyword == null || keyword.trim().isEmpty()) {
                return error("10001", "缺少keyword");
            }
            JSONArray found = new JSONArray();
            for (JSONObject book : books(store)) {
                if (book.getString("book_name").contains(keyword.trim())
                        || book.getString("author_name").contains(keyword.trim())) {
                    found.add(obj("content_id", book.getString("book_id"), "content_name", book.get("book_name"),
                            "author_name", book.get("author_name"), "long_desc", book.get("long_description"),
                            "short_desc", book.get("short_description"),
                            "is_free", book.getIntValue("fee_type") == 0, "is_serial", false, "is_finish", true));
                }
            }
            JSONObject page = obj("total_count", found.size(), "content_list", page(found, q));
            return obj("response", page);
        }
        case "get_base_content.json":
        case "get_content_dir_count.json":
        case "get_content_dir.json":
        case "get_content_cover.json":
            return bookAnswer(store, name, q);
        default:
            return null;
        }
    }

    /** Answers about one book (content_id): its detail, chapter count, chapter list or cover URL. */
    private Object bookAnswer(JSONObject store, String name, Map<String, String> q) throws IOException {
        JSONObject book = book(store, q.get("content_id"));
        if (book == null) {
            return error("10002", "图书不存在");
        }
        List<JSONObject> chapters = chapters(book);
        switch (name) {
        case "get_base_content.json":
            return response("content", obj("book_id", book.get("book_id"), "book_name", book.get("book_name"),
                    "author_name", book.get("author_name"), "catalog_id", book.get("catalog_id"),
                    "catalog_name", catalogName(store, book), "channel_id", channelOf(store, book),
                    "short_description", book.get("short_description"),
                    "long_description", book.get("long_description"), "fee_type", book.get("fee_type"),
                    "readpoint_price", book.get("readpoint_price"), "fee_price", book.get("fee_price"),
                    "chapter_counts", chapters.size()));
        case "get_content_dir_count.json":
            return response("count", chapters.size());
        case "get_content_dir.json": {
            JSONArray list = new JSONArray();
            for (JSONObject chapter : chapters) {
                JSONObject entry = (JSONObject) chapter.clone();
                entry.remove("content");
                list.add(entry);
            }
            return response("chapter_list", page(list, q));
        }
        default:
            return response("cover_url", BASE + "/covers/" + book.get("book_id") + ".png");
        }
    }

    /** The chapter asked for, the first one when chapter_id is absent; charged chapters only for buyers. */
    private Object chapterInfo(JSONObject store, Map<String, String> q, boolean user) throws IOException {
        JSONObject book = book(store, q.get("content_id"));
        if (book == null) {
            return error("10002", "图书不存在");
        }
        List<JSONObject> chapters = chapters(book);
        JSONObject chapter = null;
        for (JSONObject c : chapters) {
            if (q.get("chapter_id") == null ? c == chapters.get(0) : c.getString("chapter_id").equals(q.get("chapter_id"))) {
                chapter = c;
            }
        }
        if (chapter == null) {
            return error("10003", "章节不存在");
        }
        if (chapter.getIntValue("is_free") != 0) {
            return user ? error("10015", "本章需要订购") : error("10021", "请先登录");
        }
        return response("chapter", chapter);
    }

    private Object bookList(JSONObject store, List<JSONObject> books, Map<String, String> q) {
        JSONArray list = new JSONArray();
        for (JSONObject book : books) {
            list.add(obj("book_id", book.get("book_id"), "book_name", book.get("book_name"),
                    "author_name", book.get("author_name"), "description", book.get("short_description"),
                    "catalog_name", catalogName(store, book),
                    "cover_path", BASE + "/covers/" + book.get("book_id") + ".png"));
        }
        return response("content_list", page(list, q));
    }

    /** The part of list from start, at most count items (defaults 0 and 20). */
    private static JSONArray page(JSONArray list, Map<String, String> q) {
        int start = number(q.get("start"), 0);
        int count = number(q.get("count"), 20);
        JSONArray page = new JSONArray();
        for (int i = Math.max(start, 0); i < list.size() && page.size() < count; i++) {
            page.add(list.get(i));
        }
        return page;
    }

    /**
     * The chapters of a book from books/<book_id>.txt: a line "# title" opens a chapter, the lines after it are
     * its paragraphs. Chapter ids are book_id * 100 + number; the first free_chapters chapters are free.
     */
    private static List<JSONObject> chapters(JSONObject book) throws IOException {
        long bookId = book.getLongValue("book_id");
        List<String> lines = Files.readAllLines(StandInServers.data("tianyi/books/" + bookId + ".txt").toPath(),
                StandardCharsets.UTF_8);
        List<JSONObject> chapters = new ArrayList<>();
        StringBuilder content = null;
        for (String line : lines) {
            if (line.startsWith("# ")) {
                int num = chapters.size() + 1;
                content = new StringBuilder();
                chapters.add(obj("chapter_id", bookId * 100 + num, "chapter_name", line.substring(2).trim(),
                        "chapter_num", num, "content_name", book.get("book_name"),
                        "is_free", num <= book.getIntValue("free_chapters") ? 0 : 1,
                        "pre_chapter_id", num == 1 ? 0 : bookId * 100 + num - 1, "content", content));
            } else if (content != null && !line.trim().isEmpty()) {
                content.append("<p>").append(escape(line.trim())).append("</p>");
            }
        }
        for (int i = 0; i < chapters.size(); i++) {
            JSONObject chapter = chapters.get(i);
            chapter.put("content", chapter.get("content").toString());
            chapter.put("next_chapter_id", i + 1 < chapters.size() ? chapters.get(i + 1).get("chapter_id") : 0);
        }
        return chapters;
    }

    private static JSONObject store() throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(StandInServers.data("tianyi/store.json").toPath()),
                StandardCharsets.UTF_8));
    }

    private static List<JSONObject> books(JSONObject store) {
        return store.getJSONArray("books").toJavaList(JSONObject.class);
    }

    private static JSONObject book(JSONObject store, String id) {
        for (JSONObject book : books(store)) {
            if (book.getString("book_id").equals(id)) {
                return book;
            }
        }
        return null;
    }

    private static JSONObject catalog(JSONObject store, JSONObject book) {
        for (Object c : store.getJSONArray("catalogs")) {
            if (((JSONObject) c).getString("catalog_id").equals(book.getString("catalog_id"))) {
                return (JSONObject) c;
            }
        }
        return new JSONObject();
    }

    private static Object catalogName(JSONObject store, JSONObject book) {
        return catalog(store, book).get("catalog_name");
    }

    private static Object channelOf(JSONObject store, JSONObject book) {
        return catalog(store, book).get("channel_id");
    }

    private static JSONObject response(String key, Object value) {
        return obj("response", obj(key, value));
    }

    private static JSONObject error(String code, String message) {
        return obj("error_code", code, "error_msg", message);
    }

    private static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int number(String value, int otherwise) {
        return value != null && value.matches("\\d+") ? Integer.parseInt(value) : otherwise;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && eq < pair.length() - 1) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }
}
