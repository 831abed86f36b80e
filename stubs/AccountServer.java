/*
 * Stand-in for the account server (sign-in and plot credit), not the real server. It runs on this
 * machine with the JDK's own HTTP server and Gson:
 *   java -cp target/plot-manager.jar stubs/AccountServer.java [port, 8765] [accounts file, stubs/accounts.txt]
 * It knows the accounts of the accounts file, one "e-mail password LTC-address" a line. Every account
 * starts with 0 plots remaining and a plot report takes one off while it is above 0.
 *   POST /login?rng=N       {"email":..., "password":...}  -> User JSON, or {"error_code":..., "rng":N}
 *   POST /plotDone?rng=N    PlotDoneBody JSON, header Authorization: Basic base64(email:password) -> User JSON
 */

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {

    private static final Gson GSON = new Gson();
    private static final Map<String, String[]> accounts = new HashMap<>();
    private static final Map<String, Integer> plotsRemaining = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path accountsFile = Path.of(args.length > 1 ? args[1] : "stubs/accounts.txt");
        for (String line : Files.readAllLines(accountsFile)) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 3 && !account[0].startsWith("#")) {
                accounts.put(account[0], account);
                plotsRemaining.put(account[0], 0);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", AccountServer::login);
        server.createContext("/plotDone", AccountServer::plotDone);
        server.start();
        System.out.println("Account server stand-in on port " + port + " with " + accounts.size() + " accounts");
    }

    private static synchronized void login(HttpExchange exchange) throws IOException {
        long rng = rng(exchange);
        JsonObject body = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        String email = body != null && body.has("email") ? body.get("email").getAsString() : "";
        String password = body != null && body.has("password") ? body.get("password").getAsString() : "";
        String[] account = accounts.get(email);
        if (account == null) {
            reply(exchange, 404, error("USER_NOT_FOUND", rng));
        } else if (!account[1].equals(password)) {
            reply(exchange, 401, error("INVALID_PASSWORD", rng));
        } else {
            reply(exchange, 200, user(account, rng));
        }
    }

    private static synchronized void plotDone(HttpExchange exchange) throws IOException {
        long rng = rng(exchange);
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] account = null;
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            account = accounts.get(credentials[0]);
            if (account != null && (credentials.length < 2 || !account[1].equals(credentials[1]))) account = null;
        }
        if (account == null) {
            reply(exchange, 401, error("INVALID_LOGIN", rng));
            return;
        }
        plotsRemaining.put(account[0], Math.max(0, plotsRemaining.get(account[0]) - 1));
        reply(exchange, 200, user(account, rng));
    }

    private static long rng(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        try {
            return query != null && query.startsWith("rng=") ? Long.parseLong(query.substring(4)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject user(String[] account, long rng) {
        JsonObject user = new JsonObject();
        user.addProperty("email", account[0]);
        user.addProperty("plotsRemaining", plotsRemaining.get(account[0]));
        user.addProperty("LTCAddr", account[2]);
        user.addProperty("rng", rng);
        return user;
    }

    private static JsonObject error(String code, long rng) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("rng", rng);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
