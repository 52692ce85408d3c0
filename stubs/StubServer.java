import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app reads, which can't be reached here: the app settings file,
 * the currency rates, the store's notifications file, the changelog and the parcel tracking
 * service. One HTTPS server on 127.0.0.1:443 answers for every host name in stubs/hosts (the JVM's
 * jdk.net.hosts.file), with the key store that build/resources.sh makes (the JVM's trust store).
 * Rates and parcels are computed from the tables rates.tsv and parcels.tsv beside this file; any
 * other path is served from stubs/files, and what is not there is 404.
 */
public final class StubServer {

    /** Host and path of every request, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    private static final Path DIR = Paths.get(System.getProperty("stubs.dir", "stubs")).toAbsolutePath();
    private static final Pattern RATE = Pattern.compile("/_src-app/currency/(?:USD(\\w+)\\.js|_currency\\.php)");
    private static HttpsServer server;

    private StubServer() {}

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StubServer::answer);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(exchange.getRequestHeaders().getFirst("Host") + uri);
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        Matcher rate = RATE.matcher(path);

        byte[] body;
        if (path.endsWith("/getTrackingInfos.json")) {
            body = tracking(query.getOrDefault("mailNoList", "")).getBytes(StandardCharsets.UTF_8);
        } else if (rate.matches()) {
            String code = rate.group(1) != null ? rate.group(1) : query.getOrDefault("moeda", "");
            String row = table("rates.tsv").get(code);
            body = row == null ? null : ("// USD -> " + code + "\n" + row.split("\t")[1] + "\n").getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = DIR.resolve("files" + path).normalize();
            body = file.startsWith(DIR.resolve("files")) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        if (body == null) {
            send(exchange, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, body);
        }
    }

    /** One line of JSON with an entry for each code asked, from parcels.tsv. */
    private static String tracking(String codes) throws IOException {
        Map<String, String> parcels = table("parcels.tsv");
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (String code : codes.split(",")) {
            code = code.replaceAll("[^A-Za-z0-9]", "");
            String parcel = parcels.get(code.toUpperCase());
            if (json.charAt(json.length() - 1) == '}') {
                json.append(',');
            }
            if (parcel == null) {
                json.append(String.format("{\"mailNo\":\"%s\",\"success\":false}", code));
            } else {
                String[] row = parcel.split("\t");
                json.append(String.format("{\"mailNo\":\"%s\",\"success\":true,\"status\":\"%s\",\"cachedTime\":\"%s\","
                        + "\"latestTrackingInfo\":{\"status\":\"%s\",\"time\":\"%s\"}}", code, row[1], row[2], row[1], row[2]));
            }
        }
        return json.append("]}").toString();
    }

    /** The rows of a tab-separated table beside this file, by their first column. */
    private static Map<String, String> table(String name) throws IOException {
        Map<String, String> rows = new HashMap<>();
        for (String line : Files.readAllLines(DIR.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                rows.put(line.split("\t")[0], line);
            }
        }
        return rows;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
