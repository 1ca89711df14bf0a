package app.core.data.forum;

import java.util.List;
import java.util.Map;

/** What the app knows of one forum; one object a forum address for the app's life. */
public class ForumData {
    /** The forum's address, from the module's JsonData. */
    public String url;
    /** The forum's settings as the server sends them. */
    public Map<String, Object> config;
    /** The whole forum tree, flat, each forum with its parent's id. */
    public List<ForumTopic> forums;
    /** The session of the signed-in user; null for a guest. */
    public String session;

    public boolean isGuestSearchAllowed() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    public boolean isHighlightEnabled() {
        return config != null && Boolean.TRUE.equals(config.get("highlight"));
    }

    public boolean isLoggedIn() {
        return session != null;
    }
}
