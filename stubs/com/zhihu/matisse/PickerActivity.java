// Stand-in for Matisse's picker screen: lists the files of the chosen kinds found under external
// storage; a tap picks or unpicks a file, "OK" returns the picks as file: Uris.

package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zhihu.matisse.engine.ImageEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds files by walking external storage and matching the name extensions of the requested kinds,
 * whereas Matisse's picker queries the Android media store. It shows them as one plain list rather
 * than an album grid. OK returns file: Uris built from the paths, where Matisse returns content:
 * Uris.
 */
public class PickerActivity extends Activity {
    static final String EXTRA_KINDS = "extra_kinds";
    static final String EXTRA_MAX = "extra_max_selectable";
    static final String EXTRA_THEME = "extra_theme";
    static final String EXTRA_COUNTABLE = "extra_countable";
    static final String EXTRA_ORIENTATION = "extra_orientation";

    /**
     * Set by Selection.forResult; null means rows without thumbnails.
     */
    static ImageEngine imageEngine;

    private final List<File> files = new ArrayList<>();
    private final List<TextView> rowTexts = new ArrayList<>();
    private final List<View> rows = new ArrayList<>();
    private final List<File> picked = new ArrayList<>();
    private int maxSelectable;
    private boolean countable;
    private TextView header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        int orientation = intent.getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(orientation);
        }
        maxSelectable = intent.getIntExtra(EXTRA_MAX, 1);
        countable = intent.getBooleanExtra(EXTRA_COUNTABLE, false);
        List<MimeType> kinds = new ArrayList<>();
        String[] names = intent.getStringArrayExtra(EXTRA_KINDS);
        if (names != null) {
            for (String name : names) {
                kinds.add(MimeType.valueOf(name));
            }
        }
        File root = Environment.getExternalStorageDirectory();
        collect(root, kinds, files);
        Collections.sort(files);
        setResult(RESULT_CANCELED);

        int pad = dp(8);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);

        header = new TextView(this);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        column.addView(header);

        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        column.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        if (files.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No matching files found under " + root.getPath());
            list.addView(empty);
        }
        int thumbSize = dp(64);
        for (int i = 0; i < files.size(); i++) {
            final File file = files.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, pad / 2, 0, pad / 2);
            row.setClickable(true);
            ImageView thumb = new ImageView(this);
            row.addView(thumb, new LinearLayout.LayoutParams(thumbSize, thumbSize));
            TextView text = new TextView(this);
            text.setPadding(pad, 0, pad, 0);
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(file);
                }
            });
            // Rows get no thumbnail when no engine was set, whereas Matisse falls back to its own
            // Glide engine.
            if (imageEngine != null) {
                imageEngine.loadThumbnail(this, thumbSize, thumb, Uri.fromFile(file));
            }
            rows.add(row);
            rowTexts.add(text);
            list.addView(row);
        }

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithPicks();
            }
        });
        column.addView(ok);

        setContentView(column);
        showState();
    }

    /**
     * Picks an unpicked file while there is room, unpicks a picked one.
     */
    private void toggle(File file) {
        if (picked.contains(file)) {
            picked.remove(file);
        } else if (picked.size() < maxSelectable) {
            picked.add(file);
        }
        showState();
    }

    /**
     * RESULT_OK with the picks, or RESULT_CANCELED when nothing is picked.
     */
    private void finishWithPicks() {
        if (picked.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (File file : picked) {
                uris.add(Uri.fromFile(file));
            }
            Intent data = new Intent();
            data.putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, uris);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private void showState() {
        header.setText("Picked " + picked.size() + " of at most " + Math.max(0, maxSelectable));
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            int index = picked.indexOf(file);
            String mark;
            if (index < 0) {
                mark = "";
            } else if (countable) {
                mark = "[" + (index + 1) + "] ";
            } else {
                mark = "[x] ";
            }
            rowTexts.get(i).setText(mark + file.getName() + "\n" + file.getParent());
            rows.get(i).setBackgroundColor(index < 0 ? Color.TRANSPARENT : 0x403F51B5);
        }
    }

    /**
     * Files of the given kinds under dir, at any depth; hidden files and folders are skipped.
     */
    private static void collect(File dir, List<MimeType> kinds, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, kinds, out);
            } else {
                for (MimeType kind : kinds) {
                    if (kind.matches(child.getName())) {
                        out.add(child);
                        break;
                    }
                }
            }
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
