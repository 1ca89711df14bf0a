/*
 * Reads an RSS 1.0 document: the RDF root with items beside the channel, not inside it. Dates and
 * authors come from Dublin Core.
 */
package app.feed.parser;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** RSS 1.0 (RDF), with Dublin Core dates and creators. */
public class ParserRdf extends Parser {

    public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String RSS1 = "http://purl.org/rss/1.0/";

    public ParserRdf(Context context) {
        super(context);
    }

    @Override
    public List<FeedItem> read(Element root, Feed feed) {
        // Roots not in the RDF namespace are refused, so read gives null.
        if (!"RDF".equals(root.getLocalName()) || !RDF.equals(root.getNamespaceURI())) {
            return null;
        }
        if (feed.getTitle() == null) {
            feed.setTitle(text(child(root, RSS1, "channel"), RSS1, "title"));
        }
        List<FeedItem> items = new ArrayList<>();
        for (Element e : children(root, RSS1, "item")) {
            // getAttributeNS gives an empty string when rdf:about is absent; that becomes null so
            // the guid falls back to the link.
            String about = e.getAttributeNS(RDF, "about");
            items.add(item(about.isEmpty() ? null : about, text(e, RSS1, "title"), text(e, RSS1, "link"),
                    text(e, RSS1, "description"), text(e, DC, "date"), text(e, DC, "creator")));
        }
        return items;
    }
}
