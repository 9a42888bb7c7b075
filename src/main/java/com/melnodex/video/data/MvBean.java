package com.melnodex.video.data;

import com.melnodex.video.config.AppConfig;

import org.json.JSONObject;

public class MvBean {
    public long id;
    public String title;
    /** In milliseconds. */
    public int duration;
    /** In bytes. */
    public long fileSize;
    private String url;

    /**
     * Reads a catalogue entry, whose url is relative to AppConfig.MV_SERVER.
     */
    public MvBean(JSONObject json) {
        // The opt getters give 0 or an empty string for missing keys.
        id = json.optLong("id");
        title = json.optString("title");
        duration = json.optInt("duration");
        fileSize = json.optLong("fileSize");
        // Plain concatenation with no slash added; a missing url leaves the server address alone.
        url = AppConfig.MV_SERVER + json.optString("url");
    }

    public String getUrl() {
        return url;
    }
}
