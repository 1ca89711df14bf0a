package com.appyet.data;

/** A row of the Module table: one screen of the app, made from a metadata module on first start. */
public class Module {
    private final long moduleId;
    private final String guid;
    private final String name;
    private final String type;
    private String layout;
    private final String jsonData;

    public Module(long moduleId, String guid, String name, String type, String layout, String jsonData) {
        this.moduleId = moduleId;
        this.guid = guid;
        this.name = name;
        this.type = type;
        this.layout = layout;
        this.jsonData = jsonData;
    }

    public long getModuleId() {
        return moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getJsonData() {
        return jsonData;
    }
}
