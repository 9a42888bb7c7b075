/*
 * Reads and parses the bundled JSON asset again on every call and turns its arrays into MvBean
 * lists. collections returns the raw array, collection picks one collection's mvs by cid, and
 * shortVideos reads the top-level array. A missing required key surfaces as a JSONException thrown
 * by getJSONArray or getInt.
 */
package com.melnodex.video.data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The MV catalogue shipped in assets/mv_catalog.json: collections of MVs, and the short videos.
 */
public class MvCatalog {
    private static final String FILE = "mv_catalog.json";

    private static JSONObject read(Context context) throws Exception {
        try (InputStream in = context.getAssets().open(FILE)) {
            // The whole asset is read into memory and decoded as UTF-8; try-with-resources closes
            // the stream.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private static List<MvBean> beans(JSONArray array) {
        List<MvBean> list = new ArrayList<>();
        // A null array yields an empty list instead of an exception.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new MvBean(array.optJSONObject(i)));
        }
        return list;
    }

    public static JSONArray collections(Context context) throws Exception {
        return read(context).getJSONArray("collections");
    }

    /**
     * The MVs of the collection cid; empty when there is no such collection.
     */
    public static List<MvBean> collection(Context context, int cid) throws Exception {
        JSONArray collections = collections(context);
        for (int i = 0; i < collections.length(); i++) {
            JSONObject collection = collections.getJSONObject(i);
            // The first collection with a matching cid wins; an entry without cid makes getInt
            // throw.
            if (collection.getInt("cid") == cid) {
                return beans(collection.getJSONArray("mvs"));
            }
        }
        return new ArrayList<>();
    }

    public static List<MvBean> shortVideos(Context context) throws Exception {
        return beans(read(context).getJSONArray("shortVideos"));
    }
}
