package app.core.data.model;

import java.util.Date;
import java.util.HashMap;

/** A private conversation of the forum, as the conversation list shows it. */
public class Conversation {
    public String id;
    public String title;
    public String authorId;
    public Date time;
    /** User id → the forum's struct of that user: username (byte[]) and icon_url. */
    public HashMap<String, Object> participants;
}
