/*
 * Stand-in for the TX book store (bookstore.example, books.example, voicebook.example on port 21000, test code):
 * POST / with a JSON body {"cmdid","txid","eid","token","params"} is dispatched on cmdid (the values of
 * com.alrilio.voicebook.netbook.json): sub-field lists, categories and their books, search, the purchase state,
 * buy, pay and download, all computed from stubs/data/txstore/store.json and its books; GET /covers/<file>
 * answers the cover images. Nothing is ever bought: every good answers isPurchared 1, buy answers error 55
 * without a token and a refusal with one, pay never succeeds, and only free goods can be downloaded.
 * GET /covers/<file>?chunked sends the cover in chunks, without a length, as a streaming server does.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TxStoreServer implements HttpHandler {
    private static final int CMD_SUB_FIELD = 11003;
    private static final int CMD_CATALOGUE = 11002;
    private static final int CMD_SEARCH = 11004;
    private static final int CMD_BUY = 12001;
    private static final int CMD_PAY = 12002;
    private static final int CMD_DOWNLOAD = 12003;

    private static final String JSON_TYPE = "application/json; charset=UTF-8";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** The keys of a book entry a list reply carries (the app's BookEntry). */
    private static final List<String> ENTRY_KEYS = Arrays.asList("id", "goodsId", "name", "author", "summary",
            "description", "cover", "expencetype", "priceTxMoney", "priceTxMoneySalesPromotion", "priceCredit",
            "isPromotion", "hotLevel", "priority", "downloadTimes", "promotionStartTime", "promotionEndTime");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/covers/")) {
            File cover = StandInServers.data("txstore/covers/" + new File(path).getName());
            if (cover.isFile() && "chunked".equals(exchange.getRequestURI().getQuery())) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(Files.readAllBytes(cover.toPath()));
                return;
            }
            if (cover.isFile()) {
                StandInServers.reply(exchange, 200, "image/png", Files.readAllBytes(cover.toPath()));
            } else {
                StandInServers.reply(exchange, 404, "text/plain", "");
            }
            return;
        }
        JSONObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            request = null;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || request == null) {
            error(exchange, 1, "请求格式错误");
            return;
        }
        JSONObject params = request.getJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        String token = request.getString("token");
        boolean signedIn = token != null && !token.isEmpty();
        JSONObject store = JSON.parseObject(new String(
                Files.readAllBytes(StandInServers.data("txstore/store.json").toPath()), StandardCharsets.UTF_8));
        JSONArray books = store.getJSONArray("books");
        switch (request.getIntValue("cmdid")) {
        case CMD_SUB_FIELD:
            subField(exchange, books, params);
            break;
        case CMD_CATALOGUE:
            if (params.getIntValue("id") == 0) {
                page(exchange, select(store.getJSONArray("categories"), c -> true, null), params);
            } else {
                int category = params.getIntValue("id");
                page(exchange, select(books, b -> b.getIntValue("category") == category, null), params);
            }
            break;
        case CMD_SEARCH:
            int goodsId = params.getIntValue("goodsId");
            String keyWord = params.getString("keyWord") == null ? "" : params.getString("keyWord").trim();
            if (goodsId == 0 && keyWord.isEmpty()) {
                error(exchange, 2, "关键字不能为空");
                return;
            }
            String key = keyWord.toLowerCase(Locale.ROOT);
            page(exchange, select(books, b -> (goodsId == 0 || b.getIntValue("goodsId") == goodsId)
                    && (key.isEmpty() || (b.getString("name") + " " + b.getString("author") + " "
                            + b.getString("summary")).toLowerCase(Locale.ROOT).contains(key)), null), params);
            break;
        case CMD_BUY:
            if (!signedIn) {
                error(exchange, 55, "请先登录");
            } else if (find(books, params.getIntValue("goodsId")) == null) {
                error(exchange, 4, "商品不存在");
            } else {
                error(exchange, 2, "暂不支持购买");
            }
            break;
        case CMD_PAY:
            if (!signedIn) {
                error(exchange, 55, "请先登录");
            } else {
                error(exchange, 3101, "余额不足");
            }
            break;
        case CMD_DOWNLOAD:
            download(exchange, find(books, params.getIntValue("goodsId")));
            break;
        default:
            error(exchange, 3, "未知的命令: " + request.get("cmdid"));
            break;
        }
    }

    /** 推荐 5 (the recommended ones), 最新 2 (newest first), 最热 3 (most downloaded first), 免费 4 (the free ones). */
    private static void subField(HttpExchange exchange, JSONArray books, JSONObject params) throws IOException {
        switch (params.getIntValue("type")) {
        case 5:
            page(exchange, select(books, b -> b.getBooleanValue("recommend"),
                    Comparator.comparingInt(b -> b.getIntValue("priority"))), params);
            break;
        case 2:
            page(exchange, select(books, b -> true,
                    Comparator.comparing((JSONObject b) -> b.getString("date")).reversed()), params);
            break;
        case 3:
            page(exchange, select(books, b -> true,
                    Comparator.comparingInt((JSONObject b) -> b.getIntValue("downloadTimes")).reversed()), params);
            break;
        case 4:
            page(exchange, select(books, TxStoreServer::isFree, null), params);
            break;
        default:
            error(exchange, 2, "栏目不存在: " + params.get("type"));
            break;
        }
    }

    /** Free as the preview screen reckons it: by the price of its expence type, the promotion price when promoted. */
    private static boolean isFree(JSONObject book) {
        if (book.getIntValue("expencetype") == 1) {
            return (book.getIntValue("isPromotion") == 1 ? book.getIntValue("priceTxMoneySalesPromotion")
                    : book.getIntValue("priceTxMoney")) == 0;
        }
        return book.getIntValue("priceCredit") == 0;
    }

    private static List<JSONObject> select(JSONArray items, Predicate<JSONObject> filter,
            Comparator<JSONObject> order) {
        List<JSONObject> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (filter.test(items.getJSONObject(i))) {
                selected.add(items.getJSONObject(i));
            }
        }
        if (order != null) {
            selected.sort(order);
        }
        return selected;
    }

    private static JSONObject find(JSONArray books, int goodsId) {
        List<JSONObject> found = select(books, b -> b.getIntValue("goodsId") == goodsId, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /** One page of a list: startIndex counts items from 1, pageIndex the pages from 1. */
    private static void page(HttpExchange exchange, List<JSONObject> items, JSONObject params) throws IOException {
        int startIndex = params.getIntValue("startIndex");
        int perPage = params.getIntValue("itemsPerPage");
        if (startIndex < 1 || perPage < 1) {
            error(exchange, 1, "分页参数错误");
            return;
        }
        JSONArray page = new JSONArray();
        for (int i = startIndex - 1; i < Math.min(items.size(), startIndex - 1 + perPage); i++) {
            page.add(entry(items.get(i)));
        }
        JSONObject data = new JSONObject();
        data.put("path", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/covers/");
        data.put("pageIndex", (startIndex - 1) / perPage + 1);
        data.put("totalPages", (items.size() + perPage - 1) / perPage);
        data.put("items", page);
        json(exchange, "data", data);
    }

    /** A book as the lists carry it (a category has only id, name and cover): never bought, size in KB. */
    private static JSONObject entry(JSONObject item) {
        JSONObject entry = new JSONObject(true);
        for (String key : ENTRY_KEYS) {
            if (item.containsKey(key)) {
                entry.put(key, item.get(key));
            }
        }
        if (item.containsKey("text")) {
            entry.put("size", (text(item).length() + 1023) / 1024);
            entry.put("isPurchared", 1);
        }
        return entry;
    }

    private static File text(JSONObject book) {
        return StandInServers.data("txstore/books/" + book.getString("text"));
    }

    /** The file of a free good from the Range request's first byte, with its Content-Range; priced goods are refused. */
    private static void download(HttpExchange exchange, JSONObject book) throws IOException {
        if (book == null) {
            error(exchange, 4, "商品不存在");
            return;
        }
        if (!isFree(book)) {
            error(exchange, 56, "请先购买");
            return;
        }
        byte[] file = Files.readAllBytes(text(book).toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        boolean ranged = m.matches();
        int from = 0;
        int to = file.length - 1;
        if (ranged) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(to, Integer.parseInt(m.group(2)));
            }
        }
        if (from >= file.length || from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            StandInServers.reply(exchange, 416, "text/plain", "");
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        StandInServers.reply(exchange, ranged ? 206 : 200, "text/plain; charset=UTF-8",
                Arrays.copyOfRange(file, from, to + 1));
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JSONObject error = new JSONObject(true);
        error.put("code", code);
        error.put("message", message);
        json(exchange, "error", error);
    }

    private static void json(HttpExchange exchange, String key, JSONObject value) throws IOException {
        JSONObject body = new JSONObject();
        body.put(key, value);
        StandInServers.reply(exchange, 200, JSON_TYPE, body.toJSONString());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
