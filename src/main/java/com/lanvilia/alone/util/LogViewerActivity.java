/*
 * Shows the text passed in the log_summary intent extra inside the text_log view of the log viewer
 * layout. A missing or empty extra leaves the view as the layout defines it.
 */
package com.lanvilia.alone.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textview.MaterialTextView;
import com.lanvilia.alone.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LogViewerActivity extends AppCompatActivity {

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Checks the cache, then calls findViewById. Only views that are found get cached, so an
     * absent id returns null on each call.
     */
    public View findCachedViewById(int id) {
        Map viewCache = this.viewCache;
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            if (view == null) {
                view = null;
            } else {
                viewCache.put(id, view);
            }
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_log_viewer);

        Intent intent = this.getIntent();
        String summary = intent.getStringExtra("log_summary");
        boolean hasText = ((summary != null) ? summary.length() : 0) != 0;
        if (hasText) {
            ((MaterialTextView) this.findCachedViewById(R.id.text_log)).setText(summary);
        }

    }
}
