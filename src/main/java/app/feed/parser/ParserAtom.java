/*
 * Reads an Atom document: checks the root, fills the feed title if missing, and makes one item per
 * entry. Each entry's links are sorted by rel into the article link and an enclosure.
 */
package app.feed.parser;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** Atom 1.0, with enclosure links. */
public class ParserAtom extends Parser {

    public static final String ATOM = "http://www.w3.org/2005/Atom";

    public ParserAtom(Context context) {
        super(context);
    }

    @Override
    public List<FeedItem> read(Element root, Feed feed) {
        // Both the local name and the namespace must match, so a non-Atom "feed" root is refused.
        if (!"feed".equals(root.getLocalName()) || !ATOM.equals(root.getNamespaceURI())) {
            return null;
        }
        // A title the feed already has is kept.
        if (feed.getTitle() == null) {
            feed.setTitle(text(root, ATOM, "title"));
        }
        List<FeedItem> items = new ArrayList<>();
        for (Element e : children(root, ATOM, "entry")) {
            String link = null;
            Element enclosure = null;
            for (Element l : children(e, ATOM, "link")) {
                String rel = l.getAttribute("rel");
                // An absent rel means alternate; if several links match, the last one wins.
                if (rel.isEmpty() || rel.equals("alternate")) {
                    link = l.getAttribute("href");
                } else if (rel.equals("enclosure")) {
                    enclosure = l;
                }
            }
            String updated = text(e, ATOM, "updated");
            String summary = text(e, ATOM, "summary");
            // summary falls back to content, updated to published; the author's name is found
            // inside the author element.
            FeedItem item = item(text(e, ATOM, "id"), text(e, ATOM, "title"), link,
                    summary != null ? summary : text(e, ATOM, "content"),
                    updated != null ? updated : text(e, ATOM, "published"), text(child(e, ATOM, "author"), ATOM, "name"));
            if (enclosure != null) {
                item.setEnclosureLink(enclosure.getAttribute("href"));
                item.setEnclosureType(enclosure.getAttribute("type"));
            }
            items.add(item);
        }
        return items;
    }
}
