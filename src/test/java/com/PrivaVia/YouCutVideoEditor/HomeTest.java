/*
 * Drives the home screen's three entry paths end to end under Robolectric. ffmpeg writes real
 * clips and images into external storage, a home button is clicked, and the picker activity is
 * built from the captured intent. Its rows are tapped and its result is fed back to MainActivity.
 * The pick helper does that round trip and then registers the new temp copies with Media, so the
 * host can read their duration and frames. The tests then inspect fragment arguments, the started
 * intent and the files on disk, comparing copies byte for byte with the originals.
 */
package com.PrivaVia.YouCutVideoEditor;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.PrivaVia.YouCutVideoEditor.ui.EditFrag;
import com.PrivaVia.YouCutVideoEditor.ui.NextActivity;
import com.PrivaVia.YouCutVideoEditor.ui.SubActivity;
import com.PrivaVia.YouCutVideoEditor.utility.ImageUtility;
import com.zhihu.matisse.PickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's entries as a user takes them: a button, the picker (rows tapped, OK pressed), the
 * screen that opens with the picked files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    /**
     * Robolectric's external storage root; every test writes its source media under it so the
     * picker has files to list.
     */
    private final File ext = Environment.getExternalStorageDirectory();

    @Test
    public void editVideosOpensEditorWithCopiesInPickedOrder() throws Exception {
        // The two clips differ in size, length and sound (a is 320x240, 2 s with a tone; b is
        // 160x120, 1 s, silent), so their copies cannot be confused by length or content.
        File a = Media.video(new File(ext, "DCIM"), "a.mp4", 320, 240, 2, true);
        File b = Media.video(new File(ext, "DCIM"), "b.mp4", 160, 120, 1, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle();
        assertEquals(Arrays.asList("Video Editor", "Edit video", "Slideshow", "Offers"), Screen.texts(main));
        Screen.shot(main, "home");

        // b is tapped before a, so the expected order in "paths" is b then a, the tap order rather
        // than name order.
        pick(main, R.id.btnEditVideo, b, a);
        EditFrag edit = (EditFrag) main.getSupportFragmentManager().findFragmentByTag(EditFrag.class.getName());
        List<String> paths = edit.getArguments().getStringArrayList("paths");
        assertEquals(2, paths.size());
        // The editor receives copies in the temp directory, not the originals; the byte
        // comparisons show each copy matches the file picked at that position.
        assertTrue(paths.get(0).startsWith(ImageUtility.getInstance().getTempDir()));
        assertArrayEquals(bytes(b), bytes(new File(paths.get(0))));
        assertArrayEquals(bytes(a), bytes(new File(paths.get(1))));
        // One row per picked clip.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.videolayout)).getAdapter().getItemCount());
        assertTrue(main.toolbar.getMenu().findItem(R.id.action_done).isVisible());
        Screen.shot(main, "home-edit");

        // Back leaves the editor: the home texts return and the done action is hidden again.
        main.onBackPressed();
        Screen.settle();
        assertTrue(Screen.texts(main).contains("Edit video"));
        assertFalse(main.toolbar.getMenu().findItem(R.id.action_done).isVisible());
    }

    @Test
    public void slideshowOpensWithImagesAndThumbnails() throws Exception {
        // A portrait JPEG and a landscape PNG, so the thumbnail check below covers both
        // orientations and both formats.
        File jpg = Media.image(new File(ext, "Pictures"), "p1.jpg", 400, 600, "red");
        File png = Media.image(new File(ext, "Pictures"), "p2.png", 600, 400, "blue");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle();

        pick(main, R.id.btnSlideshow, jpg, png);
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        // The target screen's class name arrives as the intent action; SubActivity is later built
        // from this same intent and shows a fragment tagged with that name.
        assertEquals(NextActivity.class.getName(), intent.getAction());
        // "filenew" names the folder of image copies and "filenew1" the folder of thumbnails, each
        // holding files with the same names.
        File images = new File(intent.getStringExtra("filenew"));
        File thumbs = new File(intent.getStringExtra("filenew1"));
        String[] names = images.list();
        // File.list() returns no fixed order, so sorting makes the comparison stable; the names
        // number the images in pick order and keep each source's extension (img000.jpg,
        // img001.png).
        Arrays.sort(names);
        assertArrayEquals(new String[]{"img000.jpg", "img001.png"}, names);
        assertArrayEquals(bytes(jpg), bytes(new File(images, names[0])));
        assertArrayEquals(bytes(png), bytes(new File(images, names[1])));
        for (String name : names) {
            // Every thumbnail is 200x200 whether its source was 400x600 or 600x400.
            assertArrayEquals(new int[]{200, 200}, Media.size(new File(thumbs, name).getPath()));
        }

        SubActivity sub = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        Screen.settle();
        assertTrue(sub.getSupportFragmentManager().findFragmentByTag(NextActivity.class.getName()).isVisible());
        // One child in linear1 per picked image.
        assertEquals(2, ((LinearLayout) sub.findViewById(R.id.linear1)).getChildCount());
        Screen.shot(sub, "home-slideshow");
    }

    @Test
    public void cancelledOrEmptyPickerLeavesHome() throws Exception {
        // A clip exists so the picker has a row, but none is tapped.
        Media.video(new File(ext, "DCIM"), "a.mp4", 160, 120, 1, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle();
        main.findViewById(R.id.btnEditVideo).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
        // Backing out of the picker must report RESULT_CANCELED; that result is then delivered to
        // MainActivity like a real one.
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screen.settle();

        // pick() with no files presses OK with nothing selected, and the picker still reports
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick(main, R.id.btnSlideshow)).getResultCode());
        // Neither cancelled pick pushed a screen onto the back stack, and home is still showing.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(Screen.texts(main).contains("Edit video"));
        // The slideshow path did not go on to start SubActivity.
        assertNotEquals(SubActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Presses the home button, taps the picker's rows of the given files in order, presses OK and
     * hands the result back. The host knows a clip only once registered, so the new copies (same
     * size as a picked file) are.
     */
    static PickerActivity pick(MainActivity main, int button, File... files) throws Exception {
        // The click starts the picker for a result; the captured intent is used both to build the
        // picker and to route its result back.
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
        // The picker's rows are the children of the first child of the first ScrollView found in
        // its window.
        ViewGroup list = (ViewGroup) find(picker.getWindow().getDecorView(), ScrollView.class).getChildAt(0);
        for (File file : files) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // A row matches when its first TextView holds the file name followed by a newline,
                // so "a.mp4" does not match a row for "a.mp4.x". The outer loop fixes the tap
                // order, and every matching row is tapped.
                if (find(row, TextView.class).getText().toString().contains(file.getName() + "\n")) {
                    row.performClick();
                }
            }
        }
        // The first Button in the picker window is taken as OK.
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        File temp = new File(ImageUtility.getInstance().getTempDir());
        // The temp folder is listed before the result is delivered, so only files created while
        // handling the result count as new.
        List<String> before = Arrays.asList(temp.list());
        // A new .mp4 whose length equals a picked file's length is taken as that file's copy;
        // images are not registered.
        List<Long> sizes = new ArrayList<>();
        for (File file : files) {
            sizes.add(file.length());
        }
        // Delivering the result is what makes MainActivity copy the picked files into the temp
        // folder.
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        for (File copy : temp.listFiles()) {
            if (!before.contains(copy.getName()) && copy.getName().endsWith(".mp4") && sizes.contains(copy.length())) {
                // Registering tells Robolectric's retriever and player what ffprobe reads of the
                // copy; without it the host knows nothing of the new file.
                Media.register(copy.getPath());
            }
        }
        Screen.settle();
        // The picker is returned so callers can read its result code, as the cancel test does.
        return picker;
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Searches depth first in child order and returns the view itself when it already has the
     * type. It returns null when nothing matches, so callers that use the result directly fail on
     * a missing view.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test sits in the loop condition, so a plain View runs no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
