package app.core.data.model;

import java.util.List;

/** One page of the signed-in user's conversations. */
public class ConversationPage {
    public List<Conversation> conversations;
}
