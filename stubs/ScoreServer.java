// Stand-in for the game's online score server, which can't be had. Run as
// `java stubs/ScoreServer.java PORT`; the game reaches it as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so each request line carries the game's
// whole URL and its path picks the handler. Scores are kept in memory only.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
    record Entry(String name, int score) { }

    static final List<Entry> entries = new ArrayList<>();

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // records a submitted name and score
        server.createContext("/backend/scoresubmission.asp", exchange -> {
            Map<String, String> query = query(exchange);
            synchronized(entries)
            {
                entries.add(new Entry(query.get("name"), Integer.parseInt(query.get("score"))));
            }
            reply(exchange, "OK");
        });
        // lists the recorded entries, highest score first, at most `top` of them: name~~score~~...
        server.createContext("/backend/globalhighscore.asp", exchange -> {
            int top = Integer.parseInt(query(exchange).getOrDefault("top", "10"));
            List<String> fields = new ArrayList<>();
            synchronized(entries)
            {
                entries.stream().sorted((a, b) -> b.score() - a.score()).limit(top)
                        .forEach(e -> { fields.add(e.name()); fields.add("" + e.score()); });
            }
            reply(exchange, String.join("~~", fields));
        });
        server.start();
        System.out.println("score server stand-in on port " + port);
    }

    static Map<String, String> query(HttpExchange exchange)
    {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if(raw != null)
            for(String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                if(eq > 0)
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return values;
    }

    static void reply(HttpExchange exchange, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
