/*
 * Stand-in for the operator platform (operator.example, test code). GET or POST:
 *   /                                          shake hands. A request whose x-auth header is an account the platform
 *                                              issued is recognised (SUCCESS); without x-auth, the phone's x-imsi finds
 *                                              its earlier account (EXIST_USER), else a new account is issued (NEW_USER);
 *                                              an x-auth of no account answers ERROR_USERID. Sets the session cookie.
 *   /OperPlat/ChannelList/...                  a column's channels with the user's state.
 *   /OperPlat/ChannelEnable|ChannelDisable/TXAndroid/<id>   changes the user's channel state; ALREADY_ENABLED /
 *                                              ALREADY_DISABLED when it is so, REDIRECT where enabling needs the page.
 *   /OperPlat/Page/<id>                        the channel's web page.
 * Columns and channels come from stubs/data/operator/; accounts and states live as long as the JVM.
 */
package standin;

import com.alrilio.net.utils.XorEncoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class OperatorServer implements HttpHandler {
    static final String HOST = "http://operator.example";
    private static final String LIST = "/OperPlat/ChannelList/";
    private static final String ENABLE = "/OperPlat/ChannelEnable/TXAndroid/";
    private static final String DISABLE = "/OperPlat/ChannelDisable/TXAndroid/";
    private static final String PAGE = "/OperPlat/Page/";

    private static class Account {
        String id;
        String password;
        String session = UUID.randomUUID().toString();
        Set<String> enabled = new HashSet<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> byImsi = new HashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Account account = null;
        String auth = exchange.getRequestHeaders().getFirst("x-auth");
        for (Account a : accounts.values()) {
            if (XorEncoder.Encode(a.id + ":" + a.password).equals(auth)) {
                account = a;
            }
        }
        if (path.isEmpty() || path.equals("/")) {
            shakeHands(exchange, account, auth);
        } else if (path.startsWith(PAGE)) {
            String[] channel = channel(path.substring(PAGE.length()));
            StandInServers.reply(exchange, channel == null ? 404 : 200, "text/html; charset=UTF-8",
                    "<html><body><h1>" + (channel == null ? "?" : channel[2]) + "</h1></body></html>");
        } else if (!path.startsWith(LIST) && !path.startsWith(ENABLE) && !path.startsWith(DISABLE)) {
            StandInServers.reply(exchange, 404, "text/plain", "");
        } else if (account == null) {
            answer(exchange, "<ResCode>ERROR_USERID</ResCode><ResMessage>用户未登记</ResMessage>");
        } else if (path.startsWith(LIST)) {
            columnList(exchange, account, path);
        } else {
            enable(exchange, account, path.startsWith(ENABLE), path.substring(path.lastIndexOf('/') + 1));
        }
    }

    private void shakeHands(HttpExchange exchange, Account account, String auth) throws IOException {
        String code = "SUCCESS";
        if (account == null && auth != null && !auth.isEmpty()) {
            answer(exchange, "<ResCode>ERROR_USERID</ResCode><ResMessage>用户不存在</ResMessage>");
            return;
        }
        String imsi = exchange.getRequestHeaders().getFirst("x-imsi");
        if (account == null && imsi != null && !imsi.isEmpty() && byImsi.containsKey(imsi)) {
            account = byImsi.get(imsi);
            code = "EXIST_USER";
        } else if (account == null) {
            account = new Account();
            account.id = "u" + (accounts.size() + 1);
            account.password = Integer.toHexString(account.session.hashCode());
            for (String[] channel : channels()) {
                if (channel[3].equals("true")) {
                    account.enabled.add(channel[1]);
                }
            }
            accounts.put(account.id, account);
            if (imsi != null && !imsi.isEmpty()) {
                byImsi.put(imsi, account);
            }
            code = "NEW_USER";
        }
        StringBuilder columns = new StringBuilder();
        for (String line : lines("columns.txt")) {
            String[] column = line.split("\\|");
            columns.append("<Column><ColumnName>").append(column[0]).append("</ColumnName><ColumnURL>").append(HOST)
                    .append(column[1]).append("</ColumnURL></Column>");
        }
        exchange.getResponseHeaders().add("Set-Cookie", "OperSession=" + account.session + "; Path=/");
        answer(exchange, "<ResCode>" + code + "</ResCode><ResMessage/><UserID>" + account.id + "</UserID><Password>"
                + account.password + "</Password><Columns>" + columns + "</Columns>");
    }

    private void columnList(HttpExchange exchange, Account account, String path) throws IOException {
        String column = null;
        for (String line : lines("columns.txt")) {
            if (line.split("\\|")[1].equals(path)) {
                column = line.split("\\|")[0];
            }
        }
        if (column == null) {
            StandInServers.reply(exchange, 404, "text/plain", "");
            return;
        }
        StringBuilder list = new StringBuilder();
        for (String[] channel : channels()) {
            if (channel[0].equals(column)) {
                list.append("<Channel><ChannelID>").append(channel[1]).append("</ChannelID><ChannelName>")
                        .append(channel[2]).append("</ChannelName><ChannelEnabled>")
                        .append(account.enabled.contains(channel[1])).append("</ChannelEnabled><ChannelURL>")
                        .append(HOST).append(PAGE).append(channel[1]).append("</ChannelURL><ChannelRes>")
                        .append(channel[5]).append("</ChannelRes></Channel>");
            }
        }
        answer(exchange, "<ResCode>SUCCESS</ResCode><ResMessage/><Channels>" + list + "</Channels>");
    }

    private void enable(HttpExchange exchange, Account account, boolean enable, String id) throws IOException {
        String[] channel = channel(id);
        String code;
        String message;
        if (channel == null) {
            code = "ERROR_UNKNOWN";
            message = "没有这个频道";
        } else if (enable && account.enabled.contains(id)) {
            code = "ALREADY_ENABLED";
            message = channel[2] + "已经开通";
        } else if (!enable && !account.enabled.contains(id)) {
            code = "ALREADY_DISABLED";
            message = channel[2] + "已经关闭";
        } else if (enable && channel[4].equals("true")) {
            code = "REDIRECT";
            message = "请在网页上订购" + channel[2];
        } else {
            code = "SUCCESS";
            message = channel[2] + (enable ? "开通成功" : "关闭成功");
            if (enable) {
                account.enabled.add(id);
            } else {
                account.enabled.remove(id);
            }
        }
        answer(exchange, "<ResCode>" + code + "</ResCode><ResMessage>" + message + "</ResMessage>");
    }

    private static void answer(HttpExchange exchange, String content) throws IOException {
        StandInServers.reply(exchange, 200, "text/xml; charset=UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResponseInfo>" + content + "</ResponseInfo>");
    }

    private static String[] channel(String id) throws IOException {
        for (String[] channel : channels()) {
            if (channel[1].equals(id)) {
                return channel;
            }
        }
        return null;
    }

    /** column|id|name|enabled for a new user|enabling needs the page|confirm text */
    private static List<String[]> channels() throws IOException {
        List<String[]> channels = new ArrayList<>();
        for (String line : lines("channels.txt")) {
            channels.add(line.split("\\|"));
        }
        return channels;
    }

    private static List<String> lines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(StandInServers.data("operator/" + name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }
}
