package app.core.data.forum;

import com.appyet.context.ApplicationContext;
import com.google.gson.JsonParser;

import app.core.api.ForumApi;
import app.core.data.model.ConversationPage;

import java.util.HashMap;
import java.util.Map;

/** Keeps one ForumData a forum, shared by every module that names its address, and fills it from the forum. */
public class ForumManager {

    public final ApplicationContext appContext;
    public final Map<String, ForumData> forumDataByUrl = new HashMap<>();
    /** Where the forum tree and the forum's other calls go, once initialized. */
    public String categoryUrl;
    public String forumUrl;

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public synchronized ForumData getForumData(long moduleId) {
        String url = getModuleUrl(moduleId);
        ForumData forumData = forumDataByUrl.get(url);
        if (forumData == null) {
            forumData = new ForumData();
            forumData.url = url;
            forumDataByUrl.put(url, forumData);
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

    /** The forum's address in the module's JsonData ({"Url": …}). */
    public String getModuleUrl(long moduleId) {
        String json = appContext.database.getModule(moduleId).getJsonData();
        return JsonParser.parseString(json).getAsJsonObject().get("Url").getAsString();
    }

    /** Makes the module's ForumData, which takes the forum's address, if it isn't there yet. */
    public void loadForumData(long moduleId) {
        getForumData(moduleId);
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

    /** Signs in to the module's forum; a success keeps the session in its ForumData. */
    public ForumApi.Result<String> signIn(long moduleId, String username, String password) throws Exception {
        ForumData forumData = getForumData(moduleId);
        ForumApi.Result<String> result = appContext.forumApi.signIn(appContext.forumApi.getForumUrl(forumData),
                username, password);
        if (result.success) {
            forumData.session = result.data;
        }
        return result;
    }

    /** The page (from 0) of the signed-in user's conversations. */
    public ForumApi.Result<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        ForumData forumData = getForumData(moduleId);
        return appContext.forumApi.getConversations(appContext.forumApi.getForumUrl(forumData), session(forumData),
                page * pageSize, pageSize);
    }

    public ForumApi.Result<Void> newConversation(long moduleId, String[] recipients, String subject, String body)
            throws Exception {
        ForumData forumData = getForumData(moduleId);
        return appContext.forumApi.newConversation(appContext.forumApi.getForumUrl(forumData), session(forumData),
                recipients, subject, body);
    }

    /** A guest calls with an empty session. */
    public static String session(ForumData forumData) {
        return forumData.session == null ? "" : forumData.session;
    }
}
