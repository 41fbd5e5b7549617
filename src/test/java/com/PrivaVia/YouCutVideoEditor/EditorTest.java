/*
 * Robolectric tests that drive the multi-clip editor from the home screen's pick to the Done
 * screen. The Probe shadow registers files the app opens while it runs, such as copies and merged
 * or themed outputs, so later reads of them can succeed. openEditor and answer run the picker
 * screens by tapping rows by their text and handing results back; export uses the Done menu and
 * waits until the progress dialog hides. Clips made with ffmpeg are exported, and their length,
 * size, pixel colours and sound level are checked, along with seeking across clips, the track
 * player's lifecycle and the clip limit.
 */
package com.PrivaVia.YouCutVideoEditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.PrivaVia.YouCutVideoEditor.component.EpEditorCustom;
import com.PrivaVia.YouCutVideoEditor.adapter.ThemeAdapter;
import com.PrivaVia.YouCutVideoEditor.model.VideoDetail;
import com.PrivaVia.YouCutVideoEditor.ui.DoneFragment;
import com.PrivaVia.YouCutVideoEditor.ui.SubActivity;
import com.ringdroid.RingdroidSelectActivity;
import com.zhihu.matisse.PickerActivity;

import VideoHandle.OnEditorListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The multi-clip editor: clips picked on the home screen, previewed, given a ratio, a track or a
 * theme, exported with the Done menu and shown on the Done screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditorTest.Probe.class)
public class EditorTest {

    /** The host learns of a file when the app opens it: copies, merged and themed files appear while it runs. */
    @Implements(MediaMetadataRetriever.class)
    public static class Probe extends ShadowMediaMetadataRetriever {
        /**
         * Registers a path only when it is a real file and the shadow has no duration for it yet.
         */
        @Implementation
        protected void setDataSource(String path) {
            super.setDataSource(path);
            if (extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null && new File(path).isFile()) {
                Media.register(path);
            }
        }
    }

    @Test
    public void twoClipsInLandscapeWithTrackEndOnDoneScreen() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        Media.video(movies, "a.mp4", 320, 240, 2, true);
        Media.video(movies, "b.mp4", 160, 240, 1.5, false);
        Media.tone(new File(Environment.getExternalStorageDirectory(), "Music"), "song.mp3", 1);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each player created, so the tests can inspect the track player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // After the two clips, the "OK" row confirms the pick.
        MainActivity activity = openEditor("a.mp4", "b.mp4", "OK");
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.videolayout)).getChildCount());
        VideoView preview = activity.findViewById(R.id.videoView);
        assertTrue(preview.isPlaying());
        // A single tap on the preview pauses it.
        tap(preview);
        assertFalse(preview.isPlaying());

        click(activity, R.id.shape);
        click(activity, R.id.contLandscape);
        ViewGroup.LayoutParams box = activity.findViewById(R.id.flMain).getLayoutParams();
        // The landscape shape is expected to give a 16:9 preview box.
        assertEquals(16f / 9, (float) box.width / box.height, 0.02f);
        click(activity, R.id.music);
        answer(activity, RingdroidSelectActivity.class, "song.mp3");
        // Only one player is created, and it is the one for the track.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        Intent done = export(activity);
        String out = done.getStringExtra("path");
        // The two clips, 2 s and 1.5 s, give 3.5 s in total.
        assertEquals(3.5, Media.duration(out), 0.25);
        // A landscape export is expected at 1280x720.
        assertArrayEquals(new int[]{1280, 720}, Media.size(out));
        // At 2.5 s the export is inside b.mp4 (2.0–3.5 s), which has no sound, so any peak above
        // 1000 must come from the track.
        assertTrue("the track under the silent clip", peak(out, 2.5) > 1000);
        Activity doneScreen = Robolectric.buildActivity(SubActivity.class, done).setup().get();
        Screen.settle();
        assertTrue(Screen.texts(doneScreen).contains("Saved to " + out));
        assertEquals(out, shadowOf((VideoView) doneScreen.findViewById(R.id.doneVideo)).getVideoPath());
        Screen.shot(doneScreen, "editor-done");
    }

    @Test
    public void mergePadsWithTheChosenColourOrTheBlurredFrame() throws Exception {
        File clip = solid("green.mp4", "green", 1);
        // The ratio is set directly on the singleton because this test calls merge without the UI.
        EpEditorCustom.getInstance().setRatio(EpEditorCustom.Ratio.LANDSCAPE);
        List<VideoDetail> clips = Collections.singletonList(new VideoDetail(clip.getPath(), 1000, 320, 240, 0, null));
        // On a 1280x720 output, the 320x240 clip scaled to 720 high is 960 wide, which leaves 160
        // px bars at each side; x = 60 falls inside the left bar.
        int coloured = Media.frame(merge(false, "#0000FF", clips), 0.5).getPixel(60, 360);
        int blurred = Media.frame(merge(true, "#0000FF", clips), 0.5).getPixel(60, 360);
        // The colour option fills the bar with the given blue, while blur fills it from the green
        // frame.
        assertTrue(Integer.toHexString(coloured), Color.blue(coloured) > 200 && Color.green(coloured) < 40);
        assertTrue(Integer.toHexString(blurred), Color.green(blurred) > 100 && Color.blue(blurred) < 40);
    }

    @Test
    public void themeIsRepeatedAndBlendedOverTheWholeVideo() throws Exception {
        solid("grey.mp4", "gray", 4);
        MainActivity activity = openEditor("grey.mp4", "OK");
        click(activity, R.id.theme);
        ((RecyclerView) activity.findViewById(R.id.themerecycle)).getChildAt(2).performClick();

        String out = export(activity).getStringExtra("path");
        assertEquals(4, Media.duration(out), 0.25);
        for (double second : new double[]{0.5, 3.5}) {
            int centre = Media.frame(out, second).getPixel(360, 360);
            // The theme is expected to tint the grey red over blue at both 0.5 s and 3.5 s,
            // showing it covers the full 4 s.
            assertTrue(Integer.toHexString(centre), Color.red(centre) - Color.blue(centre) > 40);
        }
    }

    @Test
    public void aThemeAddedClipsGetIsBlendedOverTheNewLength() throws Exception {
        solid("grey.mp4", "gray", 1);
        solid("long.mp4", "gray", 4);
        MainActivity activity = openEditor("grey.mp4", "OK");
        click(activity, R.id.theme);
        ((RecyclerView) activity.findViewById(R.id.themerecycle)).getChildAt(2).performClick();
        assertEquals(1, Media.duration(export(activity).getStringExtra("path")), 0.25);

        click(activity, R.id.add);
        answer(activity, PickerActivity.class, "long.mp4", "OK");
        // Gives the added clip 300 ms of main-looper time before the next export.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // 1 s + 4 s = 5 s, so the theme has to follow the new length.
        assertEquals(5, Media.duration(export(activity).getStringExtra("path")), 0.25);
    }

    @Test
    public void aThemeChosenInCodeIsTheOneAtThatPosition() {
        MainActivity main = EditorHost.open(Media.video(new File(Environment.getExternalStorageDirectory(), "Movies"), "a.mp4", 320, 240, 1, false).getPath());
        click(main, R.id.theme);
        ((ThemeAdapter) ((RecyclerView) main.findViewById(R.id.themerecycle)).getAdapter()).setSelectedPos(2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.themeplayer).getVisibility());
    }

    @Test
    public void theSeekBarSpansEveryClip() {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        String a = Media.video(movies, "a.mp4", 320, 240, 2, false).getPath();
        String b = Media.video(movies, "b.mp4", 320, 240, 1.5, false).getPath();
        MainActivity main = EditorHost.open(a, b);
        SeekBar bar = main.findViewById(R.id.sbVideoHandler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // 2500 ms on a timeline of 2 s + 1.5 s lands 500 ms into b.mp4.
        bar.setProgress(2500);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        VideoView preview = main.findViewById(R.id.videoView);
        assertEquals(b, shadowOf(preview).getVideoPath());
        assertEquals(500, preview.getCurrentPosition(), 50);
    }

    @Test
    public void aTrackThatCannotLoadIsDroppedAndTheTrackPlayerGoesWithTheScreen() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        String bad = Media.unloadableTone(music, "bad.mp3").getPath();
        String good = Media.tone(music, "good.mp3", 1).getPath();
        List<MediaPlayer> players = new ArrayList<>();
        // As on a device, a player used in a state that does not allow it throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(player);
        });
        MainActivity main = EditorHost.open(Media.video(new File(Environment.getExternalStorageDirectory(), "Movies"), "a.mp4", 320, 240, 1, false).getPath());

        Intent pick = EditorHost.tap(main, R.id.music);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(bad))));
        Screen.settle();
        assertEquals("Can't play this track", ShadowToast.getTextOfLatestToast());
        // The player for the unloadable track must be released, which means reaching END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        pick = EditorHost.tap(main, R.id.music);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(good))));
        Screen.settle();
        assertTrue(players.get(1).isPlaying());
        main.getSupportFragmentManager().popBackStackImmediate();
        // Popping EditFrag off the back stack must release the track player as well.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void tenClipsAreTheMost() {
        String clip = Media.video(new File(Environment.getExternalStorageDirectory(), "Movies"), "a.mp4", 160, 120, 1, false).getPath();
        String[] ten = new String[10];
        // Ten entries of the same path fill the clip limit.
        Arrays.fill(ten, clip);
        MainActivity main = EditorHost.open(ten);
        click(main, R.id.add);
        // At the limit, tapping add starts no picker.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("At most 10 videos", ShadowToast.getTextOfLatestToast());
    }

    /** Home's "Edit video", these taps in the picker; then the host prepares the first clip. */
    private static MainActivity openEditor(String... taps) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.btnEditVideo);
        answer(activity, PickerActivity.class, taps);
        Screen.settle();
        // The host's preview never prepares by itself; reporting it ready lets the editor accept
        // taps.
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(null);
        return activity;
    }

    /** The Done menu item; returns the intent of the Done screen once the export has finished. */
    private static Intent export(MainActivity activity) throws Exception {
        MenuItem item = activity.toolbar.getMenu().findItem(R.id.action_done);
        // The Done item must be visible before it is used.
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
        Screen.await(() -> !activity.progresShowing());
        Intent done = shadowOf(activity).peekNextStartedActivity();
        // The Done screen's intent is identified by its action.
        assertEquals(DoneFragment.class.getName(), done.getAction());
        return done;
    }

    /** Runs the screen the host started for a result, taps the rows with these texts, returns its result. */
    private static void answer(Activity host, Class<? extends Activity> type, String... texts) {
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(type, request.intent).setup().get();
        for (String text : texts) {
            View view = find(screen.getWindow().getDecorView(), text);
            // The text view may sit inside a row, so the loop climbs to the nearest clickable
            // ancestor.
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
        shadowOf(host).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static View find(View view, String text) {
        // Depth-first prefix match; the first view found wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A click, then the settle that lets ButterKnife take the next one. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Screen.settle();
    }

    /** A single tap: down and up, then the double-tap wait. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Idles past the double-tap timeout so the gesture is treated as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static File solid(String name, String colour, int seconds) {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Media.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=" + colour + ":size=320x240:duration=" + seconds,
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", file.getPath());
        return file;
    }

    /** The loudest sample (16 bit) in the half second of sound from the given second. */
    private static int peak(String path, double second) {
        byte[] pcm = Media.run("ffmpeg", "-loglevel", "error", "-ss", String.valueOf(second), "-t", "0.5", "-i", path,
                "-vn", "-ac", "1", "-f", "s16le", "-");
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Little-endian 16-bit: the low byte is masked, the high byte is shifted, and the cast
            // to short restores the sign. For example, bytes 18 and FC become FC18, which is −1000
            // and has magnitude 1000.
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return peak;
    }

    private static String merge(boolean blur, String colour, List<VideoDetail> clips) throws Exception {
        String out = new File(Environment.getExternalStorageDirectory(), "merge" + blur + ".mp4").getPath();
        CountDownLatch finished = new CountDownLatch(1);
        // Not given an Activity, EpEditor reports on its own thread.
        EpEditorCustom.getInstance().merge(RuntimeEnvironment.getApplication(), blur, colour, clips,
                new EpEditorCustom.OutputOption(out), new OnEditorListener() {
                    public void onSuccess() {
                        finished.countDown();
                    }

                    public void onFailure() {
                    }

                    public void onProgress(float progress) {
                    }
                });
        // onFailure does nothing, so a failed merge shows up here as the 60-second timeout.
        assertTrue("merged", finished.await(60, TimeUnit.SECONDS));
        return out;
    }
}
