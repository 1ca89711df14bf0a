package standin;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the forum server: answers the XML-RPC calls that app.core.api.ForumApi makes from a
 * data file of forums and topics. Names and titles go out as base64 (byte[]), as the forum sends them.
 */
public class ForumService {

    public static class Forum {
        public String forum_id;
        public String forum_name;
        public String parent_id;
        public boolean sub_only;
        public String url;
        public boolean new_post;
    }

    public static class Topic {
        public String topic_id;
        public String forum_id;
        public String topic_title;
    }

    public Map<String, Object> config;
    public List<Forum> forums;
    public List<Topic> topics;

    public static ForumService load(String path) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, ForumService.class);
        }
    }

    public synchronized Object call(String method, Object[] params) throws XmlRpcException {
        switch (method) {
            case "get_config":
                return new HashMap<>(config);
            case "get_forums": {
                List<Object> result = new ArrayList<>();
                for (Forum f : forums) {
                    Map<String, Object> map = map("forum_id", f.forum_id, "forum_name", bytes(f.forum_name),
                            "parent_id", f.parent_id, "sub_only", f.sub_only, "new_post", f.new_post);
                    if (f.url != null) {
                        map.put("url", f.url);
                    }
                    result.add(map);
                }
                return result.toArray();
            }
            case "get_topics":
            case "search_topics": {
                String query = method.equals("search_topics") ? text(params[0]).toLowerCase() : null;
                List<Object> result = new ArrayList<>();
                for (Topic t : topics) {
                    if (query == null ? t.forum_id.equals(params[0]) : t.topic_title.toLowerCase().contains(query)) {
                        result.add(map("topic_id", t.topic_id, "forum_id", t.forum_id, "topic_title", bytes(t.topic_title)));
                    }
                }
                return result.toArray();
            }
            default:
                throw new XmlRpcException("No such method: " + method);
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
    }
}
