/*
 * Talks XML-RPC to a forum and turns its answers into the app's forum types. Every request goes
 * through call, which builds a new client for the given endpoint on each use. Lists come back as
 * Object[] of structs, which getForums, topics and getConversations map field by field. Calls the
 * forum may refuse (sign-in, conversations) go through result, which reads the success flag and
 * message before any data is read. The text helper decodes strings that arrive either as UTF-8
 * bytes or as plain values.
 */
package app.core.api;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.ForumData;
import app.core.data.forum.ForumTopic;
import app.core.data.model.Conversation;
import app.core.data.model.ConversationPage;

/**
 * The forum's XML-RPC client. Structs arrive as HashMap; the strings that the forum sends as base64
 * arrive as byte[].
 */
public class ForumApi {

    /** The forum's answer to a call that it may refuse: success, its message, and what it sent. */
    public static class Result<T> {
        /**
         * True only when the struct's "result" is Boolean.TRUE; a missing or non-boolean value
         * counts as failure.
         */
        public boolean success;
        public String message;
        /**
         * Set only by calls that have data to give; on failure it stays null for conversations but
         * sign-in still copies "session".
         */
        public T data;
    }

    /**
     * The tree of forums is fetched from this endpoint, the other calls from getForumUrl's.
     */
    public String getCategoryUrl(ForumData forumData) {
        return forumData.url + "/category";
    }

    public String getForumUrl(ForumData forumData) {
        return forumData.url + "/rpc";
    }

    /**
     * A fresh client and config on each call, so different forums' URLs never share state; the
     * reply is the raw XML-RPC value.
     */
    public Object call(String url, String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        // Both timeouts are in milliseconds: ten seconds to connect and ten to wait for the reply.
        config.setConnectionTimeout(10000);
        config.setReplyTimeout(10000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client.execute(method, params);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getConfig(String url) throws Exception {
        return (HashMap<String, Object>) call(url, "get_config");
    }

    /** The whole forum tree as a flat list. */
    public List<ForumTopic> getForums(String url) throws Exception {
        List<ForumTopic> forums = new ArrayList<>();
        // "url" and the message are checked for null first because text(null) would give the
        // string "null".
        for (Object o : (Object[]) call(url, "get_forums")) {
            Map<?, ?> map = (Map<?, ?>) o;
            ForumTopic forum = new ForumTopic();
            forum.id = text(map.get("forum_id"));
            forum.name = text(map.get("forum_name"));
            forum.parentId = text(map.get("parent_id"));
            // Boolean.TRUE.equals makes a missing flag false instead of throwing on unboxing.
            forum.subOnly = Boolean.TRUE.equals(map.get("sub_only"));
            forum.url = map.get("url") == null ? null : text(map.get("url"));
            forum.hasNewPosts = Boolean.TRUE.equals(map.get("new_post"));
            forums.add(forum);
        }
        return forums;
    }

    public List<ForumTopic> getTopics(String url, String forumId) throws Exception {
        return topics(call(url, "get_topics", forumId));
    }

    public List<ForumTopic> searchTopics(String url, String query) throws Exception {
        // The query goes as byte[], which XML-RPC sends as base64, matching how the forum sends
        // strings.
        return topics(call(url, "search_topics", query.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Shared by getTopics and searchTopics; parentId holds the topic's forum id.
     */
    public List<ForumTopic> topics(Object result) {
        List<ForumTopic> topics = new ArrayList<>();
        for (Object o : (Object[]) result) {
            Map<?, ?> map = (Map<?, ?>) o;
            ForumTopic topic = new ForumTopic();
            topic.id = text(map.get("topic_id"));
            topic.name = text(map.get("topic_title"));
            topic.parentId = text(map.get("forum_id"));
            topics.add(topic);
        }
        return topics;
    }

    /** Signs in; the data of a success is the session that later calls carry. */
    public Result<String> signIn(String url, String username, String password) throws Exception {
        Map<?, ?> map = (Map<?, ?>) call(url, "login", username.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8));
        Result<String> result = result(map);
        // The session is a plain XML-RPC string, so it is cast, not decoded.
        result.data = (String) map.get("session");
        return result;
    }

    /** count conversations of the session's user from start on, newest first. */
    @SuppressWarnings("unchecked")
    public Result<ConversationPage> getConversations(String url, String session, int start, int count) throws Exception {
        // ForumManager passes start as page * pageSize, so page 2 of 20 starts at 40.
        Map<?, ?> map = (Map<?, ?>) call(url, "get_conversations", session, start, count);
        Result<ConversationPage> result = result(map);
        if (result.success) {
            result.data = new ConversationPage();
            result.data.conversations = new ArrayList<>();
            // Read only on success, when the struct carries the "conversations" array.
            for (Object o : (Object[]) map.get("conversations")) {
                Map<?, ?> c = (Map<?, ?>) o;
                Conversation conversation = new Conversation();
                conversation.id = text(c.get("conv_id"));
                conversation.title = text(c.get("conv_subject"));
                conversation.authorId = text(c.get("author_id"));
                conversation.time = (Date) c.get("last_time");
                conversation.participants = (HashMap<String, Object>) c.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    public Result<Void> newConversation(String url, String session, String[] recipients, String subject, String body)
            throws Exception {
        // Each recipient name is sent as UTF-8 bytes, in the given order.
        Object[] names = new Object[recipients.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = recipients[i].getBytes(StandardCharsets.UTF_8);
        }
        return result((Map<?, ?>) call(url, "new_conversation", session, names,
                subject.getBytes(StandardCharsets.UTF_8), body.getBytes(StandardCharsets.UTF_8)));
    }

    public static <T> Result<T> result(Map<?, ?> map) {
        Result<T> result = new Result<>();
        result.success = Boolean.TRUE.equals(map.get("result"));
        result.message = map.get("message") == null ? null : text(map.get("message"));
        return result;
    }

    /** A string the forum sent, as base64 (byte[]) or plain. */
    public static String text(Object value) {
        // byte[] is decoded as UTF-8; anything else goes through String.valueOf, so 42 gives "42"
        // and null gives "null".
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
    }
}
