// Stand-in for Ringdroid's track chooser: lists the audio files found under external storage,
// with a volume bar and a "Loop" box; a tap on a file returns it with both settings.

package com.ringdroid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists audio files by walking external storage recursively and matching file name extensions,
 * skipping hidden entries, whereas Ringdroid's chooser reads the Android media store. A tap
 * returns the file as a file: Uri, with the volume extra (progress divided by 100, so 0 to 1) and
 * the loop extra. Leaving without a tap keeps RESULT_CANCELED.
 */
public class RingdroidSelectActivity extends Activity {
    private static final String[] EXTENSIONS = {"mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac", "amr"};

    private SeekBar volume;
    private CheckBox loop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        File root = Environment.getExternalStorageDirectory();
        List<File> files = new ArrayList<>();
        collect(root, files);
        Collections.sort(files);

        int pad = dp(8);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setText("Choose a track");
        column.addView(title);

        final TextView volumeText = new TextView(this);
        volumeText.setText("Volume 100%");
        column.addView(volumeText);
        volume = new SeekBar(this);
        volume.setMax(100);
        volume.setProgress(100);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeText.setText("Volume " + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        column.addView(volume);

        loop = new CheckBox(this);
        loop.setText("Loop");
        loop.setChecked(true);
        column.addView(loop);

        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        column.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        if (files.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No audio files found under " + root.getPath());
            list.addView(empty);
        }
        for (final File file : files) {
            TextView row = new TextView(this);
            row.setPadding(0, pad, 0, pad);
            row.setText(file.getName() + "\n" + file.getParent());
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(file);
                }
            });
            list.addView(row);
        }
        setContentView(column);
    }

    private void choose(File file) {
        Intent data = new Intent();
        data.setData(Uri.fromFile(file));
        data.putExtra("volume", volume.getProgress() / 100f);
        data.putExtra("loop", loop.isChecked());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Audio files under dir, at any depth; hidden files and folders are skipped.
     */
    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName().toLowerCase(Locale.US);
            if (name.startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, out);
            } else {
                for (String extension : EXTENSIONS) {
                    if (name.endsWith("." + extension)) {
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
