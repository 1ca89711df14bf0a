/*
 * Drives the fetch and hands the parsed root element to read, which each format subclass
 * implements. read returns null to refuse a document, and parse turns that into Failed. The static
 * helpers find namespaced children, take their trimmed text, parse dates, and build items, and all
 * the subclasses share them. A call to parse changes the feed passed in only when it returns
 * Success.
 */
package app.feed.parser;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import app.core.util.ErrorLogger;

/**
 * Fetches a feed's link over HTTP and reads the document with the format's parser. The validators of
 * the last fetch (ETag, Last-Modified) go with the request, and an unchanged feed (HTTP 304) gives
 * NoChange; a link that can't be had, or a document of another format, gives Failed.
 */
public abstract class Parser {

    /**
     * The Dublin Core namespace, used by the RDF parser for dates and creators and by the RSS
     * parser for a creator fallback.
     */
    public static final String DC = "http://purl.org/dc/elements/1.1/";
    /**
     * Tried in order, and parse only needs a prefix to match, so "yyyy-MM-dd" comes last; earlier
     * it would take "2020-01-02T10:00:00Z" and drop the time.
     */
    public static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    public final Context context;

    public Parser(Context context) {
        this.context = context;
    }

    /** The items of the document, filling what the feed lacks; null when the document is of another format. */
    public abstract List<FeedItem> read(Element root, Feed feed);

    public ParseResult parse(Feed feed) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Each validator is sent only if a previous success stored it.
            if (feed.getETag() != null) {
                connection.setRequestProperty("If-None-Match", feed.getETag());
            }
            if (feed.getLastModified() != null) {
                connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            }
            int code = connection.getResponseCode();
            // A 304 leaves the feed untouched, keeping its items and validators.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ParseResult(ParseResult.Status.NoChange, null);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new ParseResult(ParseResult.Status.Failed, null);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed so getLocalName and getNamespaceURI are set; the child lookups and the read
            // methods compare on them.
            factory.setNamespaceAware(true);
            Element root;
            try (InputStream in = connection.getInputStream()) {
                root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            }
            List<FeedItem> items = read(root, feed);
            // read gives null for a document of another format, before the feed is changed.
            if (items == null) {
                return new ParseResult(ParseResult.Status.Failed, null);
            }
            feed.setFeedItems(items);
            // Stored from this response, so a missing header clears the old value and the next
            // fetch sends none.
            feed.setETag(connection.getHeaderField("ETag"));
            feed.setLastModified(connection.getHeaderField("Last-Modified"));
            return new ParseResult(ParseResult.Status.Success, feed);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return new ParseResult(ParseResult.Status.Failed, null);
        }
    }

    public static FeedItem item(String guid, String title, String link, String description, String date, String author) {
        FeedItem item = new FeedItem();
        // The guid falls back to the link and then to the title, so an item without guid or link
        // is keyed by its title.
        item.setGuid(guid != null ? guid : link != null ? link : title);
        item.setTitle(title);
        item.setLink(link);
        item.setDescription(description);
        item.setPubDate(date(date));
        item.setAuthor(author);
        return item;
    }

    /** The element's children of that namespace (null: none) and local name. */
    public static List<Element> children(Element parent, String ns, String name) {
        List<Element> children = new ArrayList<>();
        // A null parent gives an empty list, so lookups can chain through a missing element.
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())
                    && (ns == null ? n.getNamespaceURI() == null : ns.equals(n.getNamespaceURI()))) {
                children.add((Element) n);
            }
        }
        return children;
    }

    public static Element child(Element parent, String ns, String name) {
        List<Element> children = children(parent, ns, name);
        return children.isEmpty() ? null : children.get(0);
    }

    public static String text(Element parent, String ns, String name) {
        Element child = child(parent, ns, name);
        // Null when the child is missing; otherwise its whole text content, trimmed.
        return child == null ? null : child.getTextContent().trim();
    }

    public static Date date(String text) {
        if (text == null) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                // A new SimpleDateFormat for each try, with Locale.US so English day and month
                // names parse on any device.
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException e) {
                // the next format
            }
        }
        // Null when no format matches, which leaves the item's date null.
        return null;
    }
}
