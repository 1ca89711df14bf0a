package app.core.data.forum;

import com.appyet.context.ApplicationContext;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/** Keeps one ForumData a forum module and fills it from the forum. */
public class ForumManager {

    public final ApplicationContext appContext;
    public final Map<Long, ForumData> forumDataByModule = new HashMap<>();
    /** Where the forum tree and the forum's other calls go, once initialized. */
    public String categoryUrl;
    public String forumUrl;

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public synchronized ForumData getForumData(long moduleId) {
        ForumData forumData = forumDataByModule.get(moduleId);
        if (forumData == null) {
            forumData = new ForumData();
            forumDataByModule.put(moduleId, forumData);
        }
        return forumData;
    }

    /** The forum of that id in the module's tree, or null. */
    public ForumTopic getForum(long moduleId, String forumId) {
        ForumData forumData = getForumData(moduleId);
        if (forumData.forums != null) {
            for (ForumTopic forum : forumData.forums) {
                if (forum.id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /** Reads the forum's address from the module's JsonData ({"Url": …}). */
    public void loadForumData(long moduleId) {
        String json = appContext.database.getModule(moduleId).getJsonData();
        getForumData(moduleId).url = JsonParser.parseString(json).getAsJsonObject().get("Url").getAsString();
    }

    public boolean isInitialized() {
        return forumUrl != null;
    }

    public void initialize(String categoryUrl, String forumUrl) {
        this.categoryUrl = categoryUrl;
        this.forumUrl = forumUrl;
    }

    public void loadConfig(long moduleId) throws Exception {
        getForumData(moduleId).config = appContext.forumApi.getConfig(forumUrl);
    }

    public void loadForums(long moduleId) throws Exception {
        getForumData(moduleId).forums = appContext.forumApi.getForums(categoryUrl);
    }

    /** Drops what was fetched of the forum; the object and its sign-in stay. */
    public void clearForumData(long moduleId) {
        getForumData(moduleId).config = null;
    }

    public void clearForums(long moduleId) {
        getForumData(moduleId).forums = null;
    }
}
