package app.core.data.forum;

/** A forum of the forum tree, or a topic of a forum's list. */
public class ForumTopic {
    public String id;
    public String name;
    /** The parent forum's id; "-1" at the root. */
    public String parentId;
    /** Holds only sub-forums: never opened as a topic list. */
    public boolean subOnly;
    /** A link forum's address. */
    public String url;
    public boolean hasNewPosts;

    @Override
    public String toString() {
        return name;
    }
}
