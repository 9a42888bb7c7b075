/*
 * Reads the catalogue's collections as a JSON array and shows their titles in a plain list.
 * Tapping a row starts VideoPlayActivity with that row's cid. The cid and title lists are filled
 * side by side, so a row's position indexes both lists.
 */
package com.melnodex.video.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melnodex.video.data.MvCatalog;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import app.core.base.log.Logger2;

/**
 * Lists the catalogue's collections; a chosen one plays in VideoPlayActivity.
 */
public class VideoListActivity extends Activity {
    private static final String Tag = "VideoListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Final so that the click listener can read it; entry i holds the cid of row i.
        final List<Integer> cids = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        try {
            JSONArray collections = MvCatalog.collections(this);
            for (int i = 0; i < collections.length(); i++) {
                // The cid is added before the title is read, so if reading a title throws, cids
                // holds one entry more than titles; the rows shown still line up with their cids.
                cids.add(collections.getJSONObject(i).getInt("cid"));
                titles.add(collections.getJSONObject(i).getString("title"));
            }
        } catch (Exception e) {
            // On a failure the screen keeps the rows read before it, or stays empty, and does not
            // close.
            Logger2.error(Tag, "catalogue unreadable: " + e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(VideoListActivity.this, VideoPlayActivity.class);
                // Sent as an int extra, which VideoPlayActivity reads with a default of 0.
                intent.putExtra("cid", cids.get(position));
                startActivity(intent);
            }
        });
        setContentView(list);
    }
}
