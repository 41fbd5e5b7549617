/*
 * Robolectric tests of the drawing editor that EditFrag's edit button opens. editIntent captures
 * the intent MainActivity starts, including the "pathfinal" working copy, and openEditor builds
 * EditVideoActivity from it and prepares its VideoView on that copy. Strokes are drawn by
 * dispatching touch events to the pen layer. export taps Save and polls until no ffmpeg child
 * process runs and the Done screen has been started, registering each new .mp4 in the output
 * folder on the way. Results are checked through sampled frame pixels within a colour tolerance,
 * durations after a speed change, and the presence of audio.
 */
package com.PrivaVia.YouCutVideoEditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.PrivaVia.YouCutVideoEditor.ui.EditVideoActivity;
import com.PrivaVia.YouCutVideoEditor.ui.SubActivity;
import com.ringdroid.RingdroidSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * EditFrag's "Draw" opens the drawing editor on a copy of the clip; pen strokes, speed and music
 * go into the exported file, which the Done screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingEditorTest {

    private final File ext = Environment.getExternalStorageDirectory();
    /**
     * Working-copy path, set by editIntent and read by openEditor and the assertions.
     */
    private String copy;

    @Test
    public void strokeOnClipIsExportedAndShownWhileTheClipStays() throws Exception {
        File clip = Media.video(ext, "clip.mp4", 320, 240, 2, true);
        ActivityController<EditVideoActivity> controller = openEditor(clip);
        EditVideoActivity editor = controller.get();
        editor.findViewById(R.id.rl_pen).performClick();
        Screen.settle();
        RecyclerView colours = editor.findViewById(R.id.colors);
        // The third colour swatch; the export check below expects R.color.color3 under the stroke.
        colours.findViewHolderForAdapterPosition(2).itemView.performClick();
        stroke(editor, 0.3f);
        Screen.shot(editor, "drawing-pen");

        Intent done = export(editor);
        String out = done.getStringExtra("path");
        assertTrue(out.startsWith(MyApplication.VIDEO_PATH + "/"));
        Bitmap frame = Media.frame(out, 1);
        // The sampled pixel lies on the stroke in frame terms: 72 is 0.3 of 240, and 144 falls
        // between 64 and 256, which are 0.2 and 0.8 of 320.
        assertNear(ContextCompat.getColor(editor, R.color.color3), frame.getPixel(144, 72));

        SubActivity sub = Robolectric.buildActivity(SubActivity.class, done).setup().get();
        Screen.settle();
        assertTrue(Screen.texts(sub).contains("Saved to " + out));
        Screen.shot(sub, "drawing-done");

        editor.finish();
        controller.pause().stop().destroy();
        // Destroying the editor is expected to delete the working copy but keep the source clip.
        assertFalse(new File(copy).exists());
        assertTrue(clip.exists());
    }

    @Test
    public void undoRemovesTheLastStrokeFromTheExport() throws Exception {
        EditVideoActivity editor = openEditor(Media.video(ext, "clip.mp4", 320, 240, 1, false)).get();
        editor.findViewById(R.id.rl_pen).performClick();
        stroke(editor, 0.3f);
        stroke(editor, 0.6f);
        // Undo should drop the second stroke, the one at 0.6 of the height.
        editor.findViewById(R.id.rl_back).performClick();

        Bitmap frame = Media.frame(export(editor).getStringExtra("path"), 0.5);
        // No swatch is tapped here, so the pen is expected in R.color.color1.
        int pen = ContextCompat.getColor(editor, R.color.color1);
        // Row 72 (0.3 × 240) keeps the first stroke, and row 144 (0.6 × 240) must no longer show
        // it.
        assertNear(pen, frame.getPixel(144, 72));
        assertFalse(near(pen, frame.getPixel(144, 144)));
    }

    @Test
    public void speedThenMusicRetimeTheExportAndAddTheTrack() throws Exception {
        EditVideoActivity editor = openEditor(Media.video(ext, "silent.mp4", 320, 240, 2, false)).get();
        Media.tone(new File(ext, "Music"), "tone.mp3", 3);
        editor.findViewById(R.id.rl_speed).performClick();
        ((SeekBar) editor.findViewById(R.id.sb_speed)).setProgress(150);

        editor.findViewById(R.id.rl_music).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The same start is also queued as a plain started activity; taking it off keeps export's
        // peek from seeing the picker instead of the Done screen.
        shadowOf(editor).getNextStartedActivity();
        RingdroidSelectActivity picker = Robolectric.buildActivity(RingdroidSelectActivity.class, pick).setup().get();
        for (View row : picker.getWindow().getDecorView().getTouchables()) {
            // Rows are matched by prefix because a row's text begins with the file name.
            if (row instanceof TextView && ((TextView) row).getText().toString().startsWith("tone.mp3")) {
                row.performClick();
            }
        }
        // Hands the picker's result back to the editor as the system would.
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screen.settle();

        String out = export(editor).getStringExtra("path");
        assertEquals(2 / 1.5, Media.duration(out), 0.15);
        // The clip was made without sound, so any audio must come from the picked track.
        assertTrue(Media.hasAudio(out));
    }

    @Test
    public void theEditorKeepsItsClipWhenRecreatedAndSizesAClipWithoutAFrame() throws Exception {
        Intent intent = editIntent(Media.video(ext, "clip.mp4", 320, 240, 1, false));
        // A null frame at each of these times leaves the editor without a frame, so the pen layer
        // must be sized from the player's reported picture size.
        for (long time : new long[]{-1, 0, 1, 100, 900}) {
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(copy), time, null);
        }
        ActivityController<EditVideoActivity> controller = Robolectric.buildActivity(EditVideoActivity.class, intent).setup();
        EditorHost.prepare(controller.get().findViewById(R.id.vv_play), copy);
        ViewGroup.LayoutParams layer = controller.get().findViewById(R.id.rl_tuya).getLayoutParams();
        // The prepared 320x240 picture gives a 4:3 layer.
        assertEquals(4f / 3, (float) layer.width / layer.height, 0.02f);

        // Recreating the activity must not delete its working copy.
        controller.recreate();
        assertTrue(new File(copy).exists());
    }

    @Test
    public void aTrackIsLoopedToTheClipEvenWithASpaceInItsPathAndOneThatCannotLoadIsRefused() throws Exception {
        EditVideoActivity editor = openEditor(Media.video(ext, "clip.mp4", 320, 240, 3, false)).get();
        // The preview claims 3000 ms, which the picked track is expected to be looped to.
        shadowOf((VideoView) editor.findViewById(R.id.vv_play)).setDuration(3000);
        File bad = Media.unloadableTone(new File(ext, "Music"), "bad.mp3");
        EditorHost.pickTrack(editor, bad);
        assertEquals("Music file is not appropriate, select a different music file!", ShadowToast.getTextOfLatestToast());
        // A refused track does not start processing, so no progress dialog is shown.
        assertFalse(editor.progresShowing());

        // The space in "my song.mp3" checks that the path still reaches processing intact.
        EditorHost.pickTrack(editor, Media.tone(new File(ext, "Music"), "my song.mp3", 1));
        Screen.await(() -> !editor.progresShowing());
        // The one-second tone is expected to be looped to the clip's 3 s; the result path is read
        // from the editor's audioPath field.
        assertEquals(3, Media.duration(ReflectionHelpers.getField(editor, "audioPath")), 0.1);
    }

    /** MainActivity with EditFrag on the clip (as after HomeFragment's pick), then its "Draw". */
    private ActivityController<EditVideoActivity> openEditor(File clip) throws Exception {
        ActivityController<EditVideoActivity> controller = Robolectric.buildActivity(EditVideoActivity.class, editIntent(clip)).setup();
        // Prepares the preview on the working copy, which is the file the editor plays.
        EditorHost.prepare(controller.get().findViewById(R.id.vv_play), copy);
        return controller;
    }

    /** The intent EditFrag's "Draw" starts on the clip; the copy it makes is known to the host. */
    private Intent editIntent(File clip) throws Exception {
        MainActivity main = EditorHost.open(clip.getPath());
        main.findViewById(R.id.edit).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The working copy's path, kept so tests can prepare the player and check that the file
        // exists.
        copy = intent.getStringExtra("pathfinal");
        Media.register(copy);
        return intent;
    }

    /** A horizontal finger stroke across the pen layer at the given fraction of its height. */
    private static void stroke(EditVideoActivity editor, float y) {
        View tuya = editor.findViewById(R.id.tv_video);
        float h = tuya.getHeight() * y;
        long t = SystemClock.uptimeMillis();
        // The down, move and up share one downTime and advance 10 ms apart, forming a single
        // gesture from 0.2 to 0.8 of the width.
        tuya.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tuya.getWidth() * 0.2f, h, 0));
        tuya.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, tuya.getWidth() * 0.8f, h, 0));
        tuya.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, tuya.getWidth() * 0.8f, h, 0));
        Screen.settle();
    }

    /**
     * Taps Save and waits for the Done screen's intent. Each stage's new file is registered with
     * the host once no ffmpeg runs, so before the stage's callback (which reads it) can run.
     */
    private static Intent export(EditVideoActivity editor) throws Exception {
        File dir = new File(MyApplication.VIDEO_PATH);
        // Names already in the folder, so only files this export creates get registered.
        Set<String> known = new HashSet<>(Arrays.asList(dir.list()));
        editor.findViewById(R.id.tv_finish_video).performClick();
        Screen.await(() -> {
            // Waits while an ffmpeg child process is still writing, so a file is never registered
            // half-written.
            while (ProcessHandle.current().children().anyMatch(p -> p.info().command().orElse("").endsWith("ffmpeg"))) {
                Thread.sleep(50);
            }
            for (String name : dir.list()) {
                // HashSet.add returns false for a name already seen, so each new file is
                // registered once.
                if (name.endsWith(".mp4") && known.add(name)) {
                    Media.register(new File(dir, name).getPath());
                }
            }
            // The wait ends once the editor has started its next activity.
            return shadowOf(editor).peekNextStartedActivity() != null;
        });
        Intent done = shadowOf(editor).getNextStartedActivity();
        // The started activity must be SubActivity, the screen that shows the saved file.
        assertEquals(SubActivity.class.getName(), done.getComponent().getClassName());
        return done;
    }

    private static boolean near(int a, int b) {
        // Sums the three channel differences; for example ff0000 against e01010 gives 31 + 16 + 16
        // = 63, which is under 90 and so counts as near.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 90;
    }

    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected), near(expected, actual));
    }
}
