package com.appyet.data;

/** A row of the Module table: one screen of the app, made from a metadata module on first start. */
public class Module {
    private long moduleId;
    private String guid;
    private String name;
    private String type;
    private String layout;
    private String jsonData;

    /** A module that is no row, such as the one a preview shows. */
    public Module() {
    }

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
