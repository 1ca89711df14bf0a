package standin;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the analytics service, which is not rebuilt: it keeps what it is told, in memory. */
public class Analytics {

    public final List<String> events = new ArrayList<>();

    public void trackView(String name) {
        events.add("view " + name);
    }

    public void setScreen(Object screen) {
        events.add("screen " + screen);
    }
}
