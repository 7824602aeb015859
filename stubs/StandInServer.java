/*
 * A plain stand-in for the DabaScreen server and the update origin, not the real server: enough of
 * their routes for the player to pair, poll, fetch media and check for updates on this machine.
 *
 * Run from the project root: java stubs/StandInServer.java <content folder>
 * It serves HTTPS on 127.0.0.1:443 with stubs/server.p12, for the names in stubs/hosts. Type a
 * pairing code shown by a player on this console to pair it, as a person does in the dashboard.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** A pairing: its secret, and the token once the code has been typed on the console. */
    private record Pair(String secret, String token) { }

    private static final Map<String, Pair> pairs = new ConcurrentHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static Path content;

    public static void main(String[] args) throws Exception {
        content = Path.of(args.length > 0 ? args[0] : "stubs/content");
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/server.p12")) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Serving " + content.toAbsolutePath() + " on https://127.0.0.1:443");
        System.out.println("Type a pairing code shown by a player to pair it.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            String code = line.trim().toUpperCase();
            Pair pair = pairs.get(code);
            if (pair == null) {
                System.out.println("No player is waiting with code " + code);
            } else {
                pairs.put(code, new Pair(pair.secret(), random(24)));
                System.out.println("Paired " + code);
            }
        }
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return match.find() ? match.group(1) : "";
    }

    private static void handle(HttpExchange call) {
        try (call) {
            String path = call.getRequestURI().getPath();
            String query = call.getRequestURI().getRawQuery();
            System.out.println(call.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            String body = new String(call.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = call.getRequestHeaders().getFirst("Authorization");
            byte[] answer = null;
            int status = 200;
            if (path.equals("/api/pair/start")) {
                String code = random(3).toUpperCase();
                String secret = random(16);
                pairs.put(code, new Pair(secret, null));
                answer = ("{\"code\":\"" + code + "\",\"secret\":\"" + secret + "\"}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/pair/status")) {
                String code = field(body, "code");
                Pair pair = pairs.get(code);
                if (pair != null && pair.secret().equals(field(body, "secret"))) {
                    String reply = "{\"paired\":false}";
                    if (pair.token() != null) {
                        pairs.remove(code);
                        tokens.add(pair.token());
                        reply = "{\"paired\":true,\"token\":\"" + pair.token() + "\"}";
                    }
                    answer = reply.getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.equals("/api/player")) {
                if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                    status = 401;
                } else {
                    answer = file("playlist.json");
                }
            } else if (path.startsWith("/api/media/")) {
                answer = media(path.substring("/api/media/".length()));
            } else if (path.equals("/release.json") || path.equals("/ZentaNo.apk")) {
                answer = file(path.substring(1));
            }
            if (answer == null && status == 200) {
                status = 404;
            }
            call.sendResponseHeaders(status, answer == null ? -1 : answer.length);
            if (answer != null) {
                call.getResponseBody().write(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] file(String name) throws Exception {
        Path file = content.resolve(name);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** The content folder's file whose SHA-256 is id, or null. */
    private static byte[] media(String id) throws Exception {
        try (Stream<Path> files = Files.list(content)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    byte[] bytes = Files.readAllBytes(file);
                    if (HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(id)) {
                        return bytes;
                    }
                }
            }
        }
        return null;
    }
}
