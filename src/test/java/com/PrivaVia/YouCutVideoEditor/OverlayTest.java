/*
 * Exercises EditTextStickers both as reached from MainActivity's EditFrag and as started directly
 * on a "pathfinal" clip. Clips come from ffmpeg and are registered with Media so Robolectric's
 * retriever and player know their duration, size and frames; after each start, EditorHost.prepare
 * is called on the video view. The first test makes two round trips through open and export, which
 * share the started field, then decodes a frame of the output and checks pixels. The remaining
 * tests cover an empty text line, a speed export that goes to the done screen, an unreadable frame
 * and picking a music track.
 */
package com.PrivaVia.YouCutVideoEditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.PrivaVia.YouCutVideoEditor.ui.DoneFragment;
import com.PrivaVia.YouCutVideoEditor.ui.EditFrag;
import com.PrivaVia.YouCutVideoEditor.ui.EditTextStickers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text, stickers and pen strokes laid over a clip by EditTextStickers, burned in by the overlay
 * export and handed back to EditFrag (or, with a speed set, on to the done screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {
    /**
     * Set by open and read by export, so export must follow the open of the same screen.
     */
    private IntentForResult started;

    @Test
    public void textStickerAndStrokeAreBurnedIntoTheClipThatReturnsToEditFrag() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        // A flat 0x203040 clip, so any pixel that differs comes from the overlay; it is registered
        // by hand because Media.video makes a test pattern.
        Media.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=0x203040:size=320x240:rate=25:duration=2",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", clip.getPath());
        Media.register(clip.getPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnEditVideo).performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The picker result is built by hand: a list of file Uris under "extra_result_selection".
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                "extra_result_selection", new ArrayList<>(Collections.singletonList(Uri.fromFile(clip)))));
        registerCopiesOf(clip);
        Screen.settle();
        EditFrag edit = (EditFrag) main.getSupportFragmentManager().findFragmentByTag(EditFrag.class.getName());
        List<String> clips = edit.getArguments().getStringArrayList("paths");
        // EditFrag's player is prepared with the copy, the first entry of "paths".
        EditorHost.prepare(main.findViewById(R.id.videoView), clips.get(0));

        // Text: typed, second font, second colour (red), larger; OK stamps it in the middle.
        EditTextStickers text = open(main, R.id.text);
        text.findViewById(R.id.rl_text).performClick();
        // Advances the main looper clock 300 ms, so tasks posted with up to that delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((EditText) text.findViewById(R.id.et_tag)).setText("Hello");
        Screen.settle();
        ((RecyclerView) text.findViewById(R.id.textstyle)).getChildAt(1).performClick();
        ((RecyclerView) text.findViewById(R.id.textcolor)).getChildAt(1).performClick();
        ((SeekBar) text.findViewById(R.id.textwidth)).setProgress(40);
        Screen.settle();
        text.findViewById(R.id.tv_finish).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The export's path becomes EditFrag's first clip path.
        assertEquals(export(main, text), clips.get(0));

        // Sticker from tab 6 dragged to the upper left; a purple stroke kept, a second one undone.
        EditTextStickers sticker = open(main, R.id.sticker);
        sticker.findViewById(R.id.rl_icon).performClick();
        ((TabLayout) sticker.findViewById(R.id.sliding_tabs)).getTabAt(6).select();
        Screen.settle();
        // The page for tab 6 is found by its "position" argument, because the manager can hold
        // several pages.
        for (Fragment page : sticker.getSupportFragmentManager().getFragments()) {
            if (page.getArguments().getInt("position") == 6) {
                ((RecyclerView) page.getView().findViewById(R.id.pageGrid)).getChildAt(0).performClick();
            }
        }
        // On this new screen the only child of the touch layer is the sticker just added.
        View stuck = ((ViewGroup) sticker.findViewById(R.id.rl_touch_view)).getChildAt(0);
        // Moves the sticker by (-60, -55) in the view's coordinates.
        drag(stuck, 160, 235, 100, 180);
        sticker.findViewById(R.id.rl_pen).performClick();
        Screen.settle();
        ((RecyclerView) sticker.findViewById(R.id.colors)).getChildAt(4).performClick();
        ((SeekBar) sticker.findViewById(R.id.paintwidth)).setProgress(10);
        View pen = sticker.findViewById(R.id.tv_video);
        // The kept stroke runs from x 220 to 300 at y 200, so (260, 200) in the frame must be
        // purple.
        drag(pen, 220, 200, 300, 200);
        // This stroke at y 20 is undone by rl_back, so (260, 20) must keep the clip's background
        // colour.
        drag(pen, 20, 20, 300, 20);
        sticker.findViewById(R.id.rl_back).performClick();
        // Save with the colour row still open.
        String out = export(main, sticker);
        assertEquals(out, clips.get(0));
        // The editor's VideoView now plays the exported file.
        assertEquals(out, shadowOf((VideoView) main.findViewById(R.id.videoView)).getVideoPath());

        Bitmap frame = Media.frame(out, 1);
        Bitmap art = BitmapFactory.decodeStream(main.getAssets().open("6/square1.png"));
        // The sticker's centre lands near (100, 65) in the frame; near() allows a difference per
        // channel, since encoding shifts colours.
        assertTrue(near(frame.getPixel(100, 65), art.getPixel(art.getWidth() / 2, art.getHeight() / 2)));
        int red = count(frame, 110, 100, 210, 140, 0xFFF44336);
        // More than 200 red pixels inside x 110-210, y 100-140, and none outside it, means the
        // whole text sits in the middle band.
        assertTrue(red > 200 && red == count(frame, 0, 0, 320, 240, 0xFFF44336));
        assertTrue(near(frame.getPixel(260, 200), 0xFF673AB7));
        assertTrue(near(frame.getPixel(260, 20), 0xFF203040));
        // (20, 200) is untouched by any overlay.
        assertTrue(near(frame.getPixel(20, 200), 0xFF203040));
    }

    @Test
    public void anEmptyTextLineAddsNothing() throws Exception {
        File clip = Media.video(Environment.getExternalStorageDirectory(), "c.mp4", 160, 120, 1, false);
        // Started directly with "isText" true.
        EditTextStickers screen = start(clip, true);
        screen.findViewById(R.id.rl_text).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Finishing with nothing typed leaves the touch layer with no children.
        screen.findViewById(R.id.tv_finish).performClick();
        Screen.settle();
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.rl_touch_view)).getChildCount());
    }

    @Test
    public void withASpeedTheExportEndsAtTheDoneScreenInsteadOfReturning() throws Exception {
        File clip = Media.video(Environment.getExternalStorageDirectory(), "c.mp4", 160, 120, 2, true);
        EditTextStickers screen = start(clip, false);
        screen.findViewById(R.id.rl_speed).performClick();
        ((SeekBar) screen.findViewById(R.id.sb_speed)).setProgress(150);
        screen.findViewById(R.id.tv_finish_video).performClick();
        // The private mergeVideo field names the file ffmpeg is writing; it is registered once
        // ffprobe can read it.
        Field merged = EditTextStickers.class.getDeclaredField("mergeVideo");
        merged.setAccessible(true);
        awaitAndRegister((String) merged.get(screen));
        // Waits until an activity has been started.
        Screen.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent done = shadowOf(screen).getNextStartedActivity();
        assertEquals(DoneFragment.class.getName(), done.getAction());
        // The screen starts the done screen rather than returning RESULT_OK to its caller.
        assertNotEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // A 2 s clip at 1.5x lasts about 1.33 s, allowing 0.15 s.
        assertEquals(2 / 1.5, Media.duration(done.getStringExtra("path")), 0.15);
    }

    @Test
    public void aClipWhoseFrameCannotBeReadIsSizedByItsPlayer() throws Exception {
        File clip = Media.video(Environment.getExternalStorageDirectory(), "c.mp4", 160, 120, 1, false);
        // A null frame at each time that Media.register filled replaces the registered frames, so
        // every frame read yields null.
        for (long time : new long[]{-1, 0, 1, 100, 900}) {
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getPath()), time, null);
        }
        EditTextStickers screen = start(clip, false);
        ViewGroup.LayoutParams layer = screen.findViewById(R.id.rl_tuya).getLayoutParams();
        // 160x120 gives 4:3; the layer still has that ratio, within 0.02, without any frame.
        assertEquals(4f / 3, (float) layer.width / layer.height, 0.02f);
    }

    @Test
    public void aTrackIsLoopedToTheClipEvenWithASpaceInItsPathAndOneThatCannotLoadIsRefused() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        EditTextStickers screen = start(Media.video(ext, "c.mp4", 160, 120, 3, false), false);
        // The player's duration is set to the clip's 3 s.
        shadowOf((VideoView) screen.findViewById(R.id.vv_play)).setDuration(3000);
        // Media.unloadableTone makes the host's MediaPlayer throw when opening this file.
        File bad = Media.unloadableTone(new File(ext, "Music"), "bad.mp3");
        EditorHost.pickTrack(screen, bad);
        assertEquals("Music file is not appropriate, select a different music file!", ShadowToast.getTextOfLatestToast());
        // A refused track must leave no progress showing.
        assertFalse(screen.progresShowing());

        // A 1 s tone with a space in its name must come back looped to the clip's 3 s, within 0.1
        // s.
        EditorHost.pickTrack(screen, Media.tone(new File(ext, "Music"), "my song.mp3", 1));
        Screen.await(() -> !screen.progresShowing());
        assertEquals(3, Media.duration(ReflectionHelpers.getField(screen, "audioPath")), 0.1);
    }

    /** Taps EditFrag's button and starts EditTextStickers from the intent EditFrag started. */
    private EditTextStickers open(MainActivity main, int button) throws Exception {
        main.findViewById(button).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, since a request started from a fragment can carry
        // extra bits above them.
        assertEquals(13322, started.requestCode & 0xffff);
        EditTextStickers screen = Robolectric.buildActivity(EditTextStickers.class, started.intent).setup().get();
        EditorHost.prepare(screen.findViewById(R.id.vv_play), started.intent.getStringExtra("pathfinal"));
        Screen.settle();
        return screen;
    }

    /**
     * Builds the intent directly with no MainActivity behind it, so started stays unset and export
     * cannot be used with this screen.
     */
    private static EditTextStickers start(File clip, boolean isText) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTextStickers.class)
                .putExtra("pathfinal", clip.getPath()).putExtra("isText", isText);
        EditTextStickers screen = Robolectric.buildActivity(EditTextStickers.class, intent).setup().get();
        EditorHost.prepare(screen.findViewById(R.id.vv_play), clip.getPath());
        Screen.settle();
        return screen;
    }

    /** Save: waits for the overlay export and hands its result back to MainActivity (EditFrag). */
    private String export(MainActivity main, EditTextStickers screen) throws Exception {
        screen.findViewById(R.id.tv_finish_video).performClick();
        // Saving finishes the screen; the test waits for that, then expects RESULT_OK and a "path"
        // extra.
        Screen.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The output is registered before the result reaches MainActivity, so EditFrag can read
        // its metadata.
        Media.register(result.getStringExtra("path"));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        Screen.settle();
        return result.getStringExtra("path");
    }

    /** HomeFragment hands EditFrag copies of the picked clip; the host must know them too. */
    private static void registerCopiesOf(File clip) throws Exception {
        byte[] bytes = Files.readAllBytes(clip.toPath());
        // Scans MyApplication.VIDEO_PATH/.temp and compares by length first, reading full bytes
        // only on a length match.
        for (File file : new File(MyApplication.VIDEO_PATH, ".temp").listFiles()) {
            if (file.length() == bytes.length && java.util.Arrays.equals(Files.readAllBytes(file.toPath()), bytes)) {
                Media.register(file.getPath());
            }
        }
    }

    /** Registers a file ffmpeg is still writing as soon as ffprobe can read it. */
    private static void awaitAndRegister(String path) throws Exception {
        // Retries every 200 ms. Media.run throws AssertionError while ffprobe cannot read the file
        // yet, and after 120 s the assertTrue fails the test.
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
            try {
                Media.register(path);
                return;
            } catch (AssertionError e) {
                assertTrue(System.currentTimeMillis() < end);
            }
        }
    }

    /**
     * DOWN, one MOVE straight to the end point and UP, at event times 0, 10 and 20 ms.
     */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
        Screen.settle();
    }

    /**
     * Each colour channel must differ by less than 40; alpha is ignored.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    /**
     * Counts near-matches in the half-open box [x0, x1) x [y0, y1), so (0, 0, 320, 240) covers a
     * whole 320x240 frame.
     */
    private static int count(Bitmap frame, int x0, int y0, int x1, int y1, int colour) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += near(frame.getPixel(x, y), colour) ? 1 : 0;
            }
        }
        return n;
    }
}
