package app.core.data.forum;

import app.core.data.model.Conversation;

/** What the forum screens hand on to each other. */
public class ForumSession {
    public Conversation selectedConversation;
}
