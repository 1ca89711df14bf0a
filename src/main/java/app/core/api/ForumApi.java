package app.core.api;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.ForumData;
import app.core.data.forum.ForumTopic;

/**
 * The forum's XML-RPC client. Structs arrive as HashMap; the strings that the forum sends as base64
 * arrive as byte[].
 */
public class ForumApi {

    public String getCategoryUrl(ForumData forumData) {
        return forumData.url + "/category";
    }

    public String getForumUrl(ForumData forumData) {
        return forumData.url + "/rpc";
    }

    public Object call(String url, String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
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
        for (Object o : (Object[]) call(url, "get_forums")) {
            Map<?, ?> map = (Map<?, ?>) o;
            ForumTopic forum = new ForumTopic();
            forum.id = text(map.get("forum_id"));
            forum.name = text(map.get("forum_name"));
            forum.parentId = text(map.get("parent_id"));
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
        return topics(call(url, "search_topics", query.getBytes(StandardCharsets.UTF_8)));
    }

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

    /** A string the forum sent, as base64 (byte[]) or plain. */
    public static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
    }
}
