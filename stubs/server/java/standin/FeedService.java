package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the sites whose feeds the app reads: renders each feed of stubs/server/data/feeds.json
 * as RSS 2.0, Atom or RSS 1.0 (RDF) at its path, with an ETag, and answers 304 when the app's
 * If-None-Match still matches. Items added while it runs show in the next fetch.
 */
public class FeedService {

    public static class Feed {
        public String format;
        public String title;
        public List<Item> items;
    }

    public static class Item {
        public String id;
        public String title;
        public String date;
        public String text;
        public String author;
        public String enclosure;
        public String type;
        public String duration;
    }

    public Map<String, Feed> feeds;
    public transient String base;

    public static FeedService load(String path, String base) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            FeedService service = new Gson().fromJson(reader, FeedService.class);
            service.base = base;
            return service;
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String xml;
        synchronized (this) {
            Feed feed = feeds.get(exchange.getRequestURI().getPath());
            xml = feed == null ? null : render(feed);
        }
        if (xml == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String etag = "\"" + Integer.toHexString(xml.hashCode()) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            // The header is compared as one whole string, so a list of tags or * never yields 304
            // here, unlike HTTP, where any matching listed tag or * does.
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = xml.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        }
        exchange.close();
    }

    String render(Feed feed) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        switch (feed.format) {
            case "rss":
                x.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>")
                        .append(tag("title", feed.title)).append(tag("link", base + "/"));
                for (Item i : feed.items) {
                    x.append("<item>").append(tag("title", i.title)).append(tag("link", link(i))).append(tag("guid", i.id))
                            .append(tag("pubDate", format("EEE, dd MMM yyyy HH:mm:ss Z", i.date)))
                            .append(tag("description", i.text));
                    if (i.enclosure != null) {
                        x.append("<enclosure url=\"").append(esc(base + i.enclosure)).append("\" type=\"").append(esc(i.type))
                                .append("\"/>").append(tag("itunes:duration", i.duration));
                    }
                    x.append("</item>");
                }
                return x.append("</channel></rss>").toString();
            case "atom":
                x.append("<feed xmlns=\"http://www.w3.org/2005/Atom\">").append(tag("title", feed.title));
                for (Item i : feed.items) {
                    x.append("<entry>").append(tag("title", i.title)).append("<link href=\"").append(esc(link(i)))
                            .append("\"/>").append(tag("id", i.id)).append(tag("updated", i.date))
                            .append(tag("summary", i.text)).append("<author>").append(tag("name", i.author)).append("</author>");
                    if (i.enclosure != null) {
                        x.append("<link rel=\"enclosure\" href=\"").append(esc(base + i.enclosure)).append("\" type=\"")
                                .append(esc(i.type)).append("\"/>");
                    }
                    x.append("</entry>");
                }
                return x.append("</feed>").toString();
            default:
                x.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\"")
                        .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>").append(tag("title", feed.title))
                        .append(tag("link", base + "/")).append("</channel>");
                for (Item i : feed.items) {
                    x.append("<item rdf:about=\"").append(esc(i.id)).append("\">").append(tag("title", i.title))
                            .append(tag("link", link(i))).append(tag("description", i.text)).append(tag("dc:date", i.date))
                            .append("</item>");
                }
                return x.append("</rdf:RDF>").toString();
        }
    }

    String link(Item item) {
        return item.id.startsWith("http") ? item.id : base + "/articles/" + item.id;
    }

    static String tag(String name, String text) {
        return text == null ? "" : "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    static String format(String pattern, String isoDate) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(Date.from(Instant.parse(isoDate)));
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
