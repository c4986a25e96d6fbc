/*
 * Stand-in for the ad service: an HTTP server on loopback that serves a data folder. A config path
 * (no dot in it) answers <name>_<ad_space_id>.json, or <name>.json when the request has no
 * ad_space_id; the SSP statistics path answers 200 and prints the query; any other path serves
 * the file of that name. What is not in the folder is a 404. Every request is logged.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdService {
    private static final String SSP_STAT = "ssp_stat";
    private static final Pattern AD_SPACE = Pattern.compile("(?:^|&)ad_space_id=(\\d+)");

    private final HttpServer mServer;
    private final File mDataDir;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    public AdService(File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    /** Each request received so far, as path?query. */
    public List<String> getRequests() {
        return mRequests;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        mRequests.add(name + "?" + query);
        if (SSP_STAT.equals(name)) {
            System.out.println("ad service: ssp stat " + query);
            respond(exchange, 200, new byte[0]);
            return;
        }
        if (!name.contains(".")) {
            Matcher space = AD_SPACE.matcher(query == null ? "" : query);
            name = space.find() ? name + "_" + space.group(1) + ".json" : name + ".json";
        }
        File file = new File(mDataDir, name);
        if (file.isFile()) {
            respond(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            respond(exchange, 404, new byte[0]);
        }
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
