// Stand-in for the game's server (the real one is not rebuilt here; see README). It lets the app's
// own code run on this machine:
// - TCP (default port 7777): messages end in "\0", fields are split by "||". A new client is sent
//   "ping||"; each message received is printed; a chat message "15||1||TEXT||" goes to every
//   client as "47||TEXT||".
// - HTTP (default port 8080), reached as a proxy for the game's fixed web hosts:
//   GET /winphone/facebookLoginAdapter.php?access_token=FIRST.LAST answers that user as JSON
//   (id derived from the token, pass the hash for that id); an empty token or one without a dot
//   answers {"err":"..."}.
//   POST /play/face_androidhandler.php with faceinfo=JSON&hash=H answers the pass of the JSON's id
//   when H is md5(md5(md5(md5(id)))), else FAIL.
//   Any other address stands for the sign-in service's Graph host: DELETE me/permissions with an
//   access_token succeeds ({"success":true}); every other request answers a Graph error.
// Start: java stubs/GameServer.java [TCP_PORT] [WEB_PORT]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {

    private static final List<Socket> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        int webPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;

        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", webPort), 0);
        web.createContext("/winphone/facebookLoginAdapter.php", GameServer::loginAdapter);
        web.createContext("/play/face_androidhandler.php", GameServer::faceHandler);
        web.createContext("/", GameServer::graph);
        web.start();

        ServerSocket server = new ServerSocket(tcpPort, 50, java.net.InetAddress.getLoopbackAddress());
        System.out.println("game server: tcp localhost:" + tcpPort + ", web localhost:" + webPort);
        while (true) {
            Socket client = server.accept();
            clients.add(client);
            new Thread(() -> serve(client)).start();
        }
    }

    private static void serve(Socket client) {
        System.out.println("connected " + client.getRemoteSocketAddress());
        try {
            send(client, "ping||");
            InputStream in = client.getInputStream();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                if (b != 0) {
                    message.write(b);
                    continue;
                }
                String text = message.toString(StandardCharsets.UTF_8);
                message.reset();
                System.out.println("received " + text);
                String[] fields = text.split("\\|\\|");
                if (fields.length >= 3 && fields[0].equals("15"))
                    for (Socket other : clients) send(other, "47||" + fields[2] + "||");
            }
        } catch (IOException ex) {
            System.out.println("client error " + ex);
        } finally {
            clients.remove(client);
            System.out.println("closed " + client.getRemoteSocketAddress());
        }
    }

    private static void send(Socket client, String message) {
        try {
            OutputStream out = client.getOutputStream();
            synchronized (client) {
                out.write((message + "\0").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ex) {
            System.out.println("send error " + ex);
        }
    }

    private static void loginAdapter(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String token = "";
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith("access_token="))
                    token = URLDecoder.decode(pair.substring("access_token=".length()), StandardCharsets.UTF_8);
        String[] names = token.split("\\.", 2);
        String reply;
        if (token.isEmpty()) reply = "{\"err\":\"No access token\"}";
        else if (names.length < 2) reply = "{\"err\":\"Unknown access token\"}";
        else {
            String id = idOf(token);
            reply = "{\"id\":\"" + id + "\",\"first_name\":\"" + names[0] + "\",\"last_name\":\"" + names[1]
                    + "\",\"pass\":\"" + passOf(id) + "\"}";
        }
        answer(exchange, reply);
    }

    private static void faceHandler(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int hashAt = body.lastIndexOf("&hash=");
        String reply = "FAIL";
        if (body.startsWith("faceinfo=") && hashAt > 0) {
            Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"?([^\",}]*)").matcher(body.substring(0, hashAt));
            String hash = body.substring(hashAt + "&hash=".length()).trim();
            if (id.find() && hash.equals(md5(md5(md5(md5(id.group(1)))))))
                reply = passOf(id.group(1).trim());
        }
        answer(exchange, reply);
    }

    private static void graph(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        // Any access_token value counts as a revocation here, unlike the Graph API, which checks
        // that the token is valid.
        boolean revoke = exchange.getRequestMethod().equals("DELETE") && exchange.getRequestURI().getPath().endsWith("/me/permissions")
                && query != null && query.contains("access_token=");
        // Both answers go out with status 200, while the Graph API sends its errors with a 4xx
        // status. Every other Graph call, such as reading /me, gets this error here instead of
        // data.
        answer(exchange, revoke ? "{\"success\":true}" : "{\"error\":{\"message\":\"Unsupported request\"}}");
    }

    /** A user's id, derived from the token that names them. */
    private static String idOf(String token) {
        return String.valueOf(Long.parseLong(md5(token).substring(0, 12), 16));
    }

    /** The hash that face_androidhandler.php answers for an id. */
    private static String passOf(String id) {
        return md5("tile-game:" + id);
    }

    /** As MainActivity.md5Hex: the lower-case MD5 of the trimmed text's UTF-8 bytes. */
    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.trim().getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void answer(HttpExchange exchange, String reply) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
