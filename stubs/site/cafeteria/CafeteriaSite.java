// Stand-in for the cafeteria's web site, which no machine here reaches. From the menu data it is
// given it serves the two pages the app reads: the menu grid, four ".pricing" cards a page from
// page=K on, and the breakfast post in ".hentry__content". It listens on a loopback port and the
// JVM's http.proxyHost and http.proxyPort point at it, so the app's URLs stay as they are.
package cafeteria;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

public class CafeteriaSite implements AutoCloseable {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final int CARDS_A_PAGE = 4;

    private final LocalDate first;
    private final List<String> menu;
    private final String breakfast;
    private final HttpServer server;

    /**
     * Day i of the menu falls on first plus i days; menu.get(i) lists its dishes, comma-separated.
     * breakfast is the post's text, one paragraph a line.
     */
    public CafeteriaSite(LocalDate first, List<String> menu, String breakfast) throws IOException {
        this.first = first;
        this.menu = menu;
        this.breakfast = breakfast;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.endsWith("/grid.php")) {
            body = grid(page(exchange.getRequestURI().getQuery()));
        } else if (path.endsWith("/post.php")) {
            body = "<div class=\"hentry__content\"><p>" + breakfast.replace("\n", "</p><p>") + "</p></div>";
        }
        byte[] bytes = ("<html><body>" + (body == null ? "" : body) + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int page(String query) {
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("page=")) {
                return Integer.parseInt(parameter.substring(5));
            }
        }
        return 0;
    }

    /** Cards page to page + 3, each a day: its name and meal, the date after ")", then the dishes. */
    private String grid(int page) {
        StringBuilder cards = new StringBuilder();
        for (int i = page; i < Math.min(page + CARDS_A_PAGE, menu.size()); i++) {
            LocalDate day = first.plusDays(i);
            cards.append("<div class=\"pricing\"><h3>")
                    .append(day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.forLanguageTag("tr")))
                    .append(" (Öğle Yemeği) ").append(DATE.format(day)).append("</h3><ul>");
            for (String dish : menu.get(i).split(",")) {
                cards.append("<li>").append(dish.trim()).append("</li>");
            }
            cards.append("</ul></div>");
        }
        return cards.toString();
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
