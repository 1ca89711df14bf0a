package standin;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the forum server: answers the XML-RPC calls that app.core.api.ForumApi makes from a
 * data file of forums, topics, users and conversations, with sign-in sessions and paging done for real.
 * Names and titles go out as base64 (byte[]), as the forum sends them.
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

    public static class User {
        public String user_id;
        public String username;
        public String password;
        public String icon;
    }

    public static class Conversation {
        public String conv_id;
        public String conv_subject;
        public String author_id;
        public List<String> participants;
        public String last_time;
        public String body;
    }

    public Map<String, Object> config;
    public List<Forum> forums;
    public List<Topic> topics;
    public List<User> users;
    public List<Conversation> conversations;
    /** Session → user id. */
    public transient Map<String, String> sessions = new HashMap<>();
    /** Where the users' icons are served. */
    public transient String iconBase;

    public static ForumService load(String path) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            ForumService service = new Gson().fromJson(reader, ForumService.class);
            service.sessions = new HashMap<>();
            return service;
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
            case "login":
                for (User u : users) {
                    if (u.username.equals(text(params[0])) && u.password.equals(text(params[1]))) {
                        String session = UUID.randomUUID().toString();
                        sessions.put(session, u.user_id);
                        return map("result", true, "session", session);
                    }
                }
                return refusal("Wrong user name or password.");
            case "get_conversations": {
                String userId = sessions.get(params[0]);
                if (userId == null) {
                    return refusal("Please sign in to see your conversations.");
                }
                List<Conversation> mine = new ArrayList<>();
                for (Conversation c : conversations) {
                    if (c.participants.contains(userId)) {
                        mine.add(c);
                    }
                }
                mine.sort(Comparator.comparing((Conversation c) -> c.last_time).reversed());
                int start = Math.min((Integer) params[1], mine.size());
                List<Object> page = new ArrayList<>();
                for (Conversation c : mine.subList(start, Math.min(start + (Integer) params[2], mine.size()))) {
                    Map<String, Object> participants = new HashMap<>();
                    for (String id : c.participants) {
                        User u = user(id);
                        Map<String, Object> p = map("username", bytes(u.username));
                        if (u.icon != null) {
                            p.put("icon_url", iconBase + u.icon);
                        }
                        participants.put(id, p);
                    }
                    page.add(map("conv_id", c.conv_id, "conv_subject", bytes(c.conv_subject), "author_id", c.author_id,
                            "last_time", Date.from(Instant.parse(c.last_time)), "participants", participants));
                }
                return map("result", true, "conversations", page.toArray());
            }
            case "new_conversation": {
                String userId = sessions.get(params[0]);
                if (userId == null) {
                    return refusal("Please sign in first.");
                }
                Conversation c = new Conversation();
                c.participants = new ArrayList<>(List.of(userId));
                for (Object name : (Object[]) params[1]) {
                    User u = users.stream().filter(x -> x.username.equals(text(name))).findFirst().orElse(null);
                    if (u == null) {
                        return refusal("Unknown recipient: " + text(name));
                    }
                    c.participants.add(u.user_id);
                }
                c.conv_id = String.valueOf(conversations.size() + 1);
                c.conv_subject = text(params[2]);
                c.body = text(params[3]);
                c.author_id = userId;
                c.last_time = Instant.now().toString();
                conversations.add(c);
                return map("result", true);
            }
            default:
                throw new XmlRpcException("No such method: " + method);
        }
    }

    User user(String id) {
        return users.stream().filter(u -> u.user_id.equals(id)).findFirst().get();
    }

    static Map<String, Object> refusal(String message) {
        return map("result", false, "message", bytes(message));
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
