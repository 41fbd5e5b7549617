/*
 * Checks trimming with VideoTrimFrag in two hosts. In SubActivity, a range set on the trim view's
 * seek bars is cut and replaces EditFrag's clip; Back or a failed cut leaves the clip as it was.
 * Hosted directly in MainActivity, errors reported from a worker thread must show a toast while
 * the fragment is attached and be ignored once it has been popped. EditorHost opens the editor,
 * taps the tool and hands results back.
 */
package com.PrivaVia.YouCutVideoEditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.PrivaVia.YouCutVideoEditor.ui.SubActivity;
import com.PrivaVia.YouCutVideoEditor.ui.VideoTrimFrag;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EditFrag's Trim: VideoTrimFrag in SubActivity cuts the chosen range, and the cut replaces the clip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrimTest {

    private final File dir = Environment.getExternalStorageDirectory();

    @Test
    public void chosenRangeReplacesTheClip() throws Exception {
        MainActivity main = EditorHost.open(Media.video(dir, "six.mp4", 160, 120, 6, true).getPath());
        Intent intent = EditorHost.tap(main, R.id.trim);
        SubActivity trim = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        // Collected depth first in child order; the test treats the first bar as start and the
        // second as end.
        List<SeekBar> bars = seekBars(trim.findViewById(R.id.videoTrimView), new ArrayList<SeekBar>());
        // Progress is set in milliseconds: 2000 and 5000 give the label "Start 0:02.0 End 0:05.0
        // Length 0:03.0".
        bars.get(0).setProgress(2000);
        bars.get(1).setProgress(5000);
        assertTrue(Screen.texts(trim).contains("Start 0:02.0   End 0:05.0   Length 0:03.0"));

        MenuItem done = ((Toolbar) trim.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done);
        assertTrue(done.isVisible());
        trim.onOptionsItemSelected(done);
        Screen.await(trim::isFinishing);
        // Unlike Speed, the result comes as the intent's data Uri, not as a "path" extra.
        String cut = shadowOf(trim).getResultIntent().getData().getPath();
        Media.register(cut);
        EditorHost.handBack(main, intent, trim);

        assertEquals(cut, EditorHost.clips(main).get(0));
        // 5000 − 2000 ms gives a 3 s cut, within 0.1 s.
        assertEquals(3.0, Media.duration(cut), 0.1);
        assertTrue(Media.hasAudio(cut));
    }

    @Test
    public void backAndFailedCutLeaveTheClip() throws Exception {
        String clip = Media.video(dir, "one.mp4", 160, 120, 1, false).getPath();
        MainActivity main = EditorHost.open(clip);
        Intent intent = EditorHost.tap(main, R.id.trim);

        SubActivity trim = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        // Back must finish with RESULT_CANCELED, and after the hand-back the first clip must be
        // the untouched source.
        trim.onBackPressed();
        assertTrue(trim.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(trim).getResultCode());
        EditorHost.handBack(main, intent, trim);
        assertEquals(clip, EditorHost.clips(main).get(0));

        // ffmpeg fails on a source that is gone: the error is shown and the screen stays.
        trim = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        // The clip is deleted only after the screen is built, so the screen opens on a file that
        // exists.
        new File(clip).delete();
        trim.onOptionsItemSelected(((Toolbar) trim.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done));
        Screen.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Trimming failed", ShadowToast.getTextOfLatestToast());
        assertFalse(trim.isFinishing());
        // After a failure the progress bar must be hidden again.
        assertEquals(View.GONE, trim.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void trimmerErrorsShowFromAnyThreadWhileTheScreenIsOpenInEitherHost() throws Throwable {
        String clip = Media.video(dir, "one.mp4", 160, 120, 1, false).getPath();
        MainActivity main = EditorHost.open(clip);
        // Hosted straight in MainActivity's container with a back-stack entry, so it can be popped
        // later.
        VideoTrimFrag trim = new VideoTrimFrag();
        trim.setArguments(VideoTrimFrag.getBundle(clip, false));
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, trim).addToBackStack(null).commit();
        Screen.settle();
        // The private listener is read by reflection so the test can call it as the trimmer would.
        OnTrimVideoListener listener = ReflectionHelpers.getField(trim, "onTrimVideoListener");
        // Made visible beforehand, as during a cut.
        main.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        Screen.settle();

        // settle runs anything the error handler posted to the main looper before the checks.
        onWorker(() -> listener.onError("Trimming failed"));
        Screen.settle();
        assertEquals("Trimming failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, trim.getView().findViewById(R.id.progressBar).getVisibility());

        // Once the fragment is popped, a late error must neither throw nor replace the earlier
        // toast.
        main.getSupportFragmentManager().popBackStackImmediate();
        onWorker(() -> listener.onError("Too late"));
        Screen.settle();
        assertEquals("Trimming failed", ShadowToast.getTextOfLatestToast());
    }

    /** Runs the call on a thread of its own, as the trimmer reports, and rethrows what it threw. */
    private static void onWorker(Runnable call) throws Throwable {
        // A one-element array lets the handler lambda store the exception.
        Throwable[] thrown = new Throwable[1];
        Thread worker = new Thread(call);
        worker.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        worker.start();
        // join makes sure the handler has run before thrown[0] is checked.
        worker.join();
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    private static List<SeekBar> seekBars(View view, List<SeekBar> bars) {
        // A SeekBar's children are not searched; the same list is filled and returned.
        if (view instanceof SeekBar) {
            bars.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                seekBars(((ViewGroup) view).getChildAt(i), bars);
            }
        }
        return bars;
    }
}
