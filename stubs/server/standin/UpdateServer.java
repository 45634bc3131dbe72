/*
 * Stand-in for the update server (updates.example, test code): GET /products/checkversion answers,
 * from stubs/data/updates/latest.properties, whether a newer version than current_version exists.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class UpdateServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/products/checkversion")) {
            StandInServers.reply(exchange, 404, "text/plain", "");
            return;
        }
        String current = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("current_version=")) {
                current = pair.substring("current_version=".length());
            }
        }
        Properties latest = new Properties();
        try (InputStream in = new FileInputStream(StandInServers.data("updates/latest.properties"))) {
            latest.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String body;
        if (current == null || !current.matches("\\d+")) {
            body = "<response><code>3</code><message>parameter error</message></response>";
        } else if (Integer.parseInt(current) >= Integer.parseInt(latest.getProperty("version_code"))) {
            body = "<response><code>0</code><message>latest</message></response>";
        } else {
            body = "<response><code>1</code><message>ok</message><product version=\"" + latest.getProperty("version")
                    + "\" force_update=\"" + latest.getProperty("force_update") + "\"><download_url>"
                    + latest.getProperty("download_url") + "</download_url><desc>" + latest.getProperty("desc")
                    + "</desc></product></response>";
        }
        StandInServers.reply(exchange, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
    }
}
