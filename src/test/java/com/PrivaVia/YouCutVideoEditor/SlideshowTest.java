/*
 * Drives the slideshow flow end to end under Robolectric with native graphics. openSlideshow
 * builds MainActivity, answers its picker with the chosen image Uris and builds the SubActivity
 * that MainActivity then starts. The tests click that screen's controls and call export, which
 * waits for the next started activity, reads its "path" extra and checks the written video through
 * the Media helpers. The Choreographer is paused before each test, so every wait for layout or
 * animation goes through run or export's loop, both of which idle the main looper.
 */
package com.PrivaVia.YouCutVideoEditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.PrivaVia.YouCutVideoEditor.ui.SubActivity;
import com.zhihu.matisse.Matisse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's "Slideshow": picked images → NextActivity (thumbnails, rotate, frame time, preview,
 * background, music) → Done → size → video → DoneFragment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowTest {
    /**
     * External storage root; the picked images, the music tone and the temporary slide file are
     * all placed under it.
     */
    private final File ext = Environment.getExternalStorageDirectory();

    /**
     * Runs before each test, so no test starts with a running Choreographer.
     */
    @Before
    public void frames() {
        // Frames (layout, the preview's animation) come only as the clock moves, as on a device.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Uses the default images: a square red one, a portrait blue one and a landscape green one.
     */
    @Test
    public void threeImagesAtOneSecondMakeASquareVideoWithTheLoopedTrack() throws Exception {
        SubActivity sub = openSlideshow();
        Screen.shot(sub, "slideshow");
        LinearLayout thumbs = sub.findViewById(R.id.linear1);
        assertEquals(3, thumbs.getChildCount());
        // Index 1 is the blue 720x960 image, which clicking makes the shown image.
        thumbs.getChildAt(1).performClick();
        Bitmap picked = shown(sub);
        sub.findViewById(R.id.rotation).performClick();
        // A quarter turn swaps the two sides, so a 720-wide, 960-tall bitmap comes back 960 wide
        // and 720 tall.
        assertEquals(picked.getWidth(), shown(sub).getHeight());
        assertEquals(picked.getHeight(), shown(sub).getWidth());

        sub.findViewById(R.id.time).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.style2).performClick();
        // After 500 ms of frames the Stop button must be shown. After 1000 ms more, a different
        // Bitmap object must be shown; this compares references, not pixels.
        sub.findViewById(R.id.play).performClick();
        run(500);
        assertTrue(sub.findViewById(R.id.stop).isShown());
        Bitmap first = shown(sub);
        run(1000);
        assertTrue(first != shown(sub));
        sub.findViewById(R.id.stop).performClick();
        assertTrue(sub.findViewById(R.id.play).isShown());

        // The menu item is passed straight to onOptionsItemSelected, and item 0 of the dialog it
        // opens is clicked; the top-edge pixel check at the end depends on this choice.
        sub.onOptionsItemSelected(menu(sub, R.id.action_setting));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The tone is written before Music is tapped, so the faked result can point at a file that
        // exists.
        File tone = Media.tone(new File(ext, "Music"), "tone.mp3", 2);
        sub.findViewById(R.id.music).performClick();
        // The music screen's intent is taken, and the started list is cleared, so export's wait on
        // peekNextStartedActivity sees only the screen started after Done.
        Intent ringdroid = shadowOf(sub).getNextStartedActivityForResult().intent;
        shadowOf(sub).clearNextStartedActivities();
        // The faked result carries volume 1 and loop true; the output must then contain an audio
        // stream.
        shadowOf(sub).receiveResult(ringdroid, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tone))
                .putExtra("volume", 1f).putExtra("loop", true));
        // The host's retriever is told what a device would read of the encoded slides.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new File(ext, "tempforvideofilter/Slide1.mp4").getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        // Size item 1 is expected to give a square frame.
        String out = export(sub, 1);
        // Three slides at one second each give 3.0 s, within 0.25 s.
        assertEquals(3.0, Media.duration(out), 0.25);
        int[] size = Media.size(out);
        assertEquals(size[0], size[1]);
        assertTrue(Media.hasAudio(out));
        // The first picked (red) image comes first; the rotated one lies on the black background.
        int centre = Media.frame(out, 0.5).getPixel(size[0] / 2, size[1] / 2);
        // The bounds leave room for encoding loss in a solid red frame.
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) < 60);
        // At 1.5 s the second, rotated slide is shown: 960 wide by 720 tall inside a square frame,
        // so a band above it shows background. The pixel 2 rows below the top must be near black,
        // with a channel sum under 60.
        int top = Media.frame(out, 1.5).getPixel(size[0] / 2, 2);
        assertTrue(Color.red(top) + Color.green(top) + Color.blue(top) < 60);
    }

    @Test
    public void defaultSizeAtTheDefaultTimeWithoutMusic() throws Exception {
        // Same three images; no Time or Music choice is made.
        SubActivity sub = openSlideshow();
        // Size item 0 is expected to give a portrait frame, taller than wide.
        String out = export(sub, 0);
        // The default "textstyle" is half a second a frame.
        assertEquals(1.5, Media.duration(out), 0.25);
        int[] size = Media.size(out);
        assertTrue(size[1] > size[0]);
        assertFalse(Media.hasAudio(out));
    }

    @Test
    public void aFirstImage500PixelsTallOpensAndRotateTurnsTheImageTheShowStoppedOn() throws Exception {
        File pics = new File(ext, "Pictures");
        // Its blurred background is a fifth of its height less 100 pixels high: none at 500.
        SubActivity sub = openSlideshow(Media.image(pics, "a.jpg", 400, 500, "red"),
                Media.image(pics, "b.png", 300, 400, "blue"), Media.image(pics, "c.jpg", 480, 360, "green"));
        // The show plays for 800 ms before it is stopped, so rotation must act on the slide shown
        // at that moment.
        sub.findViewById(R.id.play).performClick();
        run(800);
        sub.findViewById(R.id.stop).performClick();
        Bitmap stopped = shown(sub);
        sub.findViewById(R.id.rotation).performClick();
        Bitmap turned = shown(sub);
        assertEquals(stopped.getWidth(), turned.getHeight());
        // Each image is given its own colour name, so an equal corner pixel ties the turned bitmap
        // to the stopped slide and not to another one.
        assertEquals(stopped.getPixel(1, 1), turned.getPixel(1, 1));
    }

    /** MainActivity → home's Slideshow → picker result 3002 → the SubActivity it launches. */
    private SubActivity openSlideshow() {
        File pics = new File(ext, "Pictures");
        return openSlideshow(Media.image(pics, "a.jpg", 640, 640, "red"), Media.image(pics, "b.png", 720, 960, "blue"),
                Media.image(pics, "c.jpg", 960, 720, "green"));
    }

    private SubActivity openSlideshow(File... images) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File image : images) {
            uris.add(Uri.fromFile(image));
        }
        // The extra 100 ms of frames gives the paused Choreographer a chance to lay out the home
        // screen before the button click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(100);
        main.findViewById(R.id.btnSlideshow).performClick();
        // The button starts the picker for a result, and the test answers it with Matisse's
        // selection extra holding the Uris.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, uris));
        // Robolectric does not start the next activity by itself, so its intent is popped and
        // built into a SubActivity here.
        Intent slideshow = shadowOf(main).getNextStartedActivity();
        shadowOf(main).clearNextStartedActivities();
        SubActivity sub = Robolectric.buildActivity(SubActivity.class, slideshow).setup().get();
        run(100);
        return sub;
    }

    /** Done → size dialog item → waits for DoneFragment, shows it and returns the saved file. */
    private String export(SubActivity sub, int sizeItem) throws Exception {
        sub.onOptionsItemSelected(menu(sub, R.id.action_done));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sizeItem);
        // Polls for at most 120 s. The sleep gives the export thread time to work, and run
        // delivers what it posts to the main looper.
        long end = System.currentTimeMillis() + 120000;
        while (shadowOf(sub).peekNextStartedActivity() == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            run(50);
        }
        Intent intent = shadowOf(sub).getNextStartedActivity();
        String out = intent.getStringExtra("path");
        // The file is registered with Media before it is probed.
        Media.register(out);
        SubActivity done = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        run(100);
        // The result screen is built from the same intent and must show "Saved to " followed by
        // the path.
        assertTrue(Screen.texts(done).contains("Saved to " + out));
        // The file is named after the size item, for example slideshow-done-1.png.
        Screen.shot(done, "slideshow-done-" + sizeItem);
        return out;
    }

    private static Bitmap shown(Activity activity) {
        // Throws ClassCastException if imageori holds anything other than a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageori)).getDrawable()).getBitmap();
    }

    private static android.view.MenuItem menu(Activity activity, int id) {
        // Reads the item from the toolbar's menu so tests can select it without a click.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Moves the clock frame by frame. */
    private static void run(long ms) {
        // Steps of 16 ms, about one frame at 60 Hz, rounded up: run(100) makes 7 steps (t = 0 …
        // 96), which is 112 ms.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
