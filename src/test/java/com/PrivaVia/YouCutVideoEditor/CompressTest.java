/*
 * Robolectric tests for the compress screen that EditFrag's compressor button opens. A large
 * two-second clip is generated with ffmpeg, compressed once at the level the screen shows and once
 * at "Level 5", and each output must be smaller than the one before while keeping its two-second
 * length. The compress helper runs SubActivity on the intent EditFrag started, waits for it to
 * finish and hands the result back, so each output becomes the first entry in EditFrag's clip
 * list. The other tests cover an export that fails, then a cancel, and a track the player cannot
 * load.
 */
package com.PrivaVia.YouCutVideoEditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.PrivaVia.YouCutVideoEditor.ui.SubActivity;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EditFrag's Compress: CompressFrag in SubActivity re-encodes the clip at the chosen level. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompressTest {

    @Test
    public void levelsShrinkTheClipAndKeepItsLength() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "high.mp4");
        // CRF 5 makes a very high-quality, large source, so any compression level should produce a
        // smaller file; the sine input gives the clip an audio track.
        Media.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc2=size=320x240:duration=2",
                "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "libx264", "-crf", "5", "-pix_fmt", "yuv420p", clip.getPath());
        Media.register(clip.getPath());
        MainActivity main = EditorHost.open(clip.getPath());
        Intent intent = EditorHost.tap(main, R.id.compressor);

        // Null keeps whatever level the spinner shows when the screen opens.
        File level1 = compress(main, intent, null);
        File level5 = compress(main, intent, "Level 5");

        // Both results are handed back in turn, so the first clip now is the Level 5 output.
        assertEquals(level5.getPath(), EditorHost.clips(main).get(0));
        assertTrue(level1.length() < clip.length());
        // Level 5 is expected to compress harder than the level shown by default.
        assertTrue(level5.length() < level1.length());
        assertEquals(2.0, Media.duration(level1.getPath()), 0.1);
        assertEquals(2.0, Media.duration(level5.getPath()), 0.1);
    }

    @Test
    public void failureClosesTheDialogAndCancelReturnsNothing() throws Exception {
        String clip = Media.video(Environment.getExternalStorageDirectory(), "one.mp4", 160, 120, 1, false).getPath();
        MainActivity main = EditorHost.open(clip);
        Intent intent = EditorHost.tap(main, R.id.compressor);
        SubActivity screen = Robolectric.buildActivity(SubActivity.class, intent).setup().get();

        // Deleting the source after the screen is built makes the export fail.
        new File(clip).delete();
        screen.findViewById(R.id.done).performClick();
        assertTrue(screen.progresShowing());
        Screen.await(() -> !screen.progresShowing());
        // A failure only hides the progress dialog; the screen stays open so the user can retry or
        // cancel.
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        EditorHost.handBack(main, intent, screen);
        // A cancelled result leaves EditFrag's list on the original clip.
        assertEquals(clip, EditorHost.clips(main).get(0));
    }

    @Test
    public void aTrackThatCannotLoadLeavesThePreviewPlaying() {
        // The helper makes players throw when used in a state that does not allow it, so a preview
        // still playing shows the bad track did not disturb it.
        assertTrue(EditorHost.previewWithUnloadableTrack(R.id.compressor).isPlaying());
    }

    /** Picks the level (null keeps the one shown), taps Done and hands the new clip back to EditFrag. */
    private static File compress(MainActivity main, Intent intent, String level) throws Exception {
        SubActivity screen = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        if (level != null) {
            MaterialSpinner spinner = screen.findViewById(R.id.spinner);
            spinner.expand();
            ListView list = spinner.getListView();
            // Clicks each row whose text equals the level; the assert after the loop checks that
            // the spinner took it.
            for (int i = 0; i < list.getCount(); i++) {
                if (level.equals(list.getItemAtPosition(i).toString())) {
                    list.performItemClick(null, i, i);
                }
            }
            assertEquals(level, spinner.getText().toString());
        }
        screen.findViewById(R.id.done).performClick();
        assertTrue(screen.progresShowing());
        Screen.await(screen::isFinishing);
        // The finished screen's result carries the new file's path in the "path" extra.
        File out = new File(shadowOf(screen).getResultIntent().getStringExtra("path"));
        Media.register(out.getPath());
        EditorHost.handBack(main, intent, screen);
        assertEquals(out.getPath(), EditorHost.clips(main).get(0));
        return out;
    }
}
