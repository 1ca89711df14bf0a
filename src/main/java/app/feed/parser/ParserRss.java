/*
 * Reads an RSS 2.0 document: elements without a namespace under the rss root's channel, with feed
 * title and image filled if missing. Each item may carry an enclosure, whose iTunes duration is
 * converted by duration.
 */
package app.feed.parser;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** RSS 2.0, with enclosures and their iTunes duration. */
public class ParserRss extends Parser {

    public static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    public ParserRss(Context context) {
        super(context);
    }

    @Override
    public List<FeedItem> read(Element root, Feed feed) {
        Element channel = child(root, null, "channel");
        // Refused unless the root is "rss" with a channel child.
        if (!"rss".equals(root.getLocalName()) || channel == null) {
            return null;
        }
        if (feed.getTitle() == null) {
            feed.setTitle(text(channel, null, "title"));
        }
        if (feed.getImageLink() == null) {
            // With no image element, the nested lookups give null and the image link stays unset.
            feed.setImageLink(text(child(channel, null, "image"), null, "url"));
        }
        List<FeedItem> items = new ArrayList<>();
        for (Element e : children(channel, null, "item")) {
            String author = text(e, null, "author");
            FeedItem item = item(text(e, null, "guid"), text(e, null, "title"), text(e, null, "link"),
                    text(e, null, "description"), text(e, null, "pubDate"), author != null ? author : text(e, DC, "creator"));
            Element enclosure = child(e, null, "enclosure");
            if (enclosure != null) {
                item.setEnclosureLink(enclosure.getAttribute("url"));
                item.setEnclosureType(enclosure.getAttribute("type"));
                // The duration is read only when there is an enclosure.
                item.setEnclosureDuration(duration(text(e, ITUNES, "duration")));
            }
            items.add(item);
        }
        return items;
    }

    /** An iTunes duration ([[h:]m:]s) in milliseconds. */
    public static Integer duration(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        int seconds = 0;
        for (String part : text.split(":")) {
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds * 1000;
    }
}
