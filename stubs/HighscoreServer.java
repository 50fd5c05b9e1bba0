// Stand-in for Power Babe's high-score server (highscore.asp), which can't be had.
// It keeps the table in memory, seeded from highscores.txt beside it, and answers the three tasks
// the game sends: task=1 (the top N as "id,name,score;"), task=100 (a new player: "rank,id")
// and task=0 (a player's new score under its id, taken as a new entry if the id isn't held: "rank").
// Run: java stubs/HighscoreServer.java [port]   (default 8642); the game reaches it as its HTTP proxy.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighscoreServer {

    static final List<String[]> table = new ArrayList<>();
    static int nextId;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        Path seed = Path.of(System.getProperty("seed", "stubs/highscores.txt"));
        for (String line : Files.readAllLines(seed)) {
            String[] entry = line.trim().split(",");
            if (entry.length == 3)
                hold(entry);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", HighscoreServer::answer);
        server.start();
        System.out.println("high-score stand-in on 127.0.0.1:" + port);
    }

    static void answer(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String body;
        int status = 200;
        try {
            body = task(query);
        } catch (RuntimeException e) {
            body = "error";
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static synchronized String task(Map<String, String> query) {
        table.sort((a, b) -> Long.compare(Long.parseLong(b[2]), Long.parseLong(a[2])));
        switch (query.get("task")) {
            case "1": {
                StringBuilder list = new StringBuilder();
                int count = Math.min(Integer.parseInt(query.get("number")), table.size());
                for (int i = 0; i < count; i++)
                    list.append(String.join(",", table.get(i))).append(';');
                return list.toString();
            }
            case "100": {
                String[] entry = { "" + nextId++, query.get("name"), "" + Long.parseLong(query.get("score")) };
                table.add(entry);
                return rank(entry) + "," + entry[0];
            }
            case "0": {
                String score = "" + Long.parseLong(query.get("score"));
                String[] player = null;
                for (String[] entry : table)
                    if (entry[0].equals(query.get("id")))
                        player = entry;
                if (player == null) {
                    player = new String[] { query.get("id"), "", score };
                    hold(player);
                }
                player[1] = query.get("name");
                player[2] = score;
                return "" + rank(player);
            }
            default:
                throw new IllegalArgumentException("unknown task");
        }
    }

    // Adds an entry under its own id; new players are given ids past it.
    static void hold(String[] entry) {
        nextId = Math.max(nextId, Integer.parseInt(entry[0]) + 1);
        table.add(entry);
    }

    static int rank(String[] entry) {
        int rank = 1;
        for (String[] other : table)
            if (Long.parseLong(other[2]) > Long.parseLong(entry[2]))
                rank++;
        return rank;
    }
}
