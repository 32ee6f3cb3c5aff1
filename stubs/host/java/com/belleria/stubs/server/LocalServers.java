// Stand-in for the servers the app talks to: starts the local HTTP, HTTPS and FTP servers (see the class comment).
package com.belleria.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The servers every address in the code reaches once stubs/hosts maps their names to 127.0.0.1: HTTP on :80,
 * HTTPS on :443 (one dispatcher by Host header + path, see Cloud and ThirdParty) and the news FTP server on :21.
 * What the servers hold lives in JDK collections kept in the system properties, so it is one store per JVM
 * even when Robolectric loads this class in several sandboxes.
 */
public final class LocalServers {

    @SuppressWarnings("unchecked")
    static final Map<String, Object> DB = (Map<String, Object>) System.getProperties()
            .computeIfAbsent("belleria.stubs.server.db", k -> new ConcurrentHashMap<String, Object>());
    static final File STUBS = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).getAbsoluteFile().getParentFile();
    static final File DATA = new File(STUBS, "data");
    private static final List<Object[]> ROUTES = new ArrayList<>();

    private LocalServers() {
    }

    /** Starts HTTP, HTTPS and FTP once per JVM and makes the JVM's HTTPS trust their certificate. */
    public static synchronized void start() {
        if (DB.containsKey("started")) return;
        if (System.getProperty("jdk.net.hosts.file") == null) {
            throw new IllegalStateException("run with -Djdk.net.hosts.file=<project>/stubs/hosts, or requests leave the machine");
        }
        try {
            Cloud.register();
            ThirdParty.register();
            SSLContext tls = tls();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", LocalServers::dispatch);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "local-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
            ftp();
            DB.put("started", Boolean.TRUE);
        } catch (Exception e) {
            throw new IllegalStateException("local servers: " + e, e);
        }
    }

    /**
     * What the servers hold: "requests" (one "METHOD host/path -> status" line each), "records", "activities",
     * "events", "workouts", "usage", "userData", "strava.uploads", "tp.files". Entries are maps of plain values.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> held(String name) {
        return (List<Map<String, Object>>) DB.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    static void route(String method, String hostAndPath, Handler handler) {
        ROUTES.add(new Object[]{method, Pattern.compile(hostAndPath), handler});
    }

    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
        String target = host + exchange.getRequestURI().getPath();
        Reply reply = Reply.json(404, "{\"error\":\"not found\"}");
        try {
            for (Object[] route : ROUTES) {
                Matcher matcher = ((Pattern) route[1]).matcher(target);
                if (exchange.getRequestMethod().matches((String) route[0]) && matcher.matches()) {
                    reply = ((Handler) route[2]).handle(new Call(exchange, host, matcher));
                    break;
                }
            }
        } catch (Exception e) {
            reply = Reply.json(500, "{\"error\":" + org.json.JSONObject.quote(e.toString()) + "}");
        }
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("line", exchange.getRequestMethod() + " " + target + " -> " + reply.status);
        held("requests").add(line);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A self-signed certificate naming every host in stubs/hosts, made with keytool, trusted as the JVM default. */
    private static SSLContext tls() throws Exception {
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String line : Files.readAllLines(new File(STUBS, "hosts").toPath())) {
            String[] names = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < names.length; i++) san.append(",dns:").append(names[i]);
        }
        File keystore = File.createTempFile("local-servers", ".p12");
        keystore.delete();
        keystore.deleteOnExit();
        char[] pass = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=local-servers",
                "-ext", san.toString(), "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // From this call on, the JVM's default TLS context and HttpsURLConnection trust only this
        // one self-signed certificate, unlike real servers with publicly issued certificates, so
        // an HTTPS call in this JVM to a server presenting any other certificate fails its
        // handshake.
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    /** The news server: user "app", home stubs/data/news (/WorkoutPlus/<lang>/article_<n>/...), read only. */
    private static void ftp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("app");
        user.setPassword("YOUR_FTP_PASSWORD");
        user.setHomeDirectory(new File(DATA, "news").getPath());
        factory.getUserManager().save(user);
        factory.createServer().start();
    }

    /** The user a token stands for; sign-in is a stand-in, so every new token is a new user. */
    static Long user(Call call) {
        String token = call.token();
        return token == null ? null : (Long) map("tokens").computeIfAbsent(token, k -> next("user", 1000));
    }

    static long next(String sequence, long base) {
        return base + (Long) DB.merge("seq." + sequence, 1L, (a, b) -> (Long) a + (Long) b);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(String name) {
        return (Map<String, Object>) DB.computeIfAbsent(name, k -> new ConcurrentHashMap<String, Object>());
    }

    static Map<String, Object> find(String list, String key, Object value) {
        synchronized (held(list)) {
            for (Map<String, Object> item : held(list)) if (value.equals(item.get(key))) return item;
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A data file under stubs/data, or null. */
    static byte[] data(String path) throws IOException {
        File file = new File(DATA, path);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The data files in a folder under stubs/data, by name. */
    static List<String> dataFiles(String folder) throws IOException {
        List<String> texts = new ArrayList<>();
        String[] names = new File(DATA, folder).list();
        if (names != null) Arrays.sort(names);
        for (String name : names == null ? new String[0] : names) {
            texts.add(new String(data(folder + "/" + name), StandardCharsets.UTF_8));
        }
        return texts;
    }

    /** One request: its groups from the route pattern, headers, query, form or multipart fields and files. */
    static final class Call {
        final String method;
        final String host;
        final Matcher matcher;
        final HttpExchange exchange;
        final byte[] body;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        /** Multipart file fields: name to {file name, bytes}. */
        final Map<String, Object[]> files = new LinkedHashMap<>();

        Call(HttpExchange exchange, String host, Matcher matcher) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.host = host;
            this.matcher = matcher;
            this.body = readAll(exchange.getRequestBody());
            decode(exchange.getRequestURI().getRawQuery(), query);
            String type = String.valueOf(header("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) decode(new String(body, StandardCharsets.UTF_8), form);
            if (type.startsWith("multipart/form-data")) multipart(type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        }

        String group(int i) {
            return matcher.group(i);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The caller's token: access-token header, accessToken cookie or bearer; null when missing or "null". */
        String token() {
            String token = header("access-token");
            String cookie = header("Cookie");
            if (token == null && cookie != null) {
                Matcher m = Pattern.compile("(?:^|;\\s*)accessToken=([^;]*)").matcher(cookie);
                if (m.find()) token = m.group(1);
            }
            String authorization = header("Authorization");
            if (token == null && authorization != null) token = authorization.replaceFirst("(?i)^\\s*bearer\\s*", "").trim();
            return token == null || token.isEmpty() || token.equals("null") ? null : token;
        }

        private static void decode(String raw, Map<String, String> into) throws IOException {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void multipart(String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            int at = all.indexOf(delimiter);
            while (at >= 0 && !all.startsWith("--", at + delimiter.length())) {
                int headEnd = all.indexOf("\r\n\r\n", at);
                int next = all.indexOf("\r\n" + delimiter, headEnd);
                if (headEnd < 0 || next < 0) break;
                String head = all.substring(at, headEnd);
                byte[] content = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    if (fileName.find()) files.put(name.group(1), new Object[]{fileName.group(1), content});
                    else form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                at = next + 2;
            }
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(Object json) {
            return json(200, json);
        }

        static Reply bytes(byte[] body) {
            return body == null ? json(404, "{\"error\":\"not found\"}") : new Reply(200, "application/octet-stream", body);
        }
    }
}
