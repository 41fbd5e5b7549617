/*
 * Checks the speed screen through EditorHost. A MainActivity is opened on a generated clip and
 * Speed is tapped. speed() then builds the SubActivity, sets the dial, checks its label, taps Done
 * and waits until the screen finishes. Finally it reads the "path" extra and hands the result
 * back, and EditFrag's first clip must now be that file.
 */
package com.PrivaVia.YouCutVideoEditor;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.PrivaVia.YouCutVideoEditor.ui.SubActivity;
import com.sdsmdg.harjot.crollerTest.Croller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EditFrag's Speed: SpeedClass in SubActivity re-times picture and sound by the dial's speed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeedTest {

    @Test
    public void dialRetimesPictureAndSound() throws Exception {
        // 4 s of 160x120 video with an audio track.
        MainActivity main = EditorHost.open(Media.video(Environment.getExternalStorageDirectory(), "four.mp4", 160, 120, 4, true).getPath());
        Intent intent = EditorHost.tap(main, R.id.speed);

        // Dial 200 gives "Faster"; 4 s becomes 2.0 s, twice the speed.
        String fast = speed(main, intent, 200, "Faster");
        // The dial stops at 50, half speed.
        String slow = speed(main, intent, 30, "Slower");

        // The second hand-back replaced the first, so the slow file is the clip left.
        assertEquals(slow, EditorHost.clips(main).get(0));
        assertEquals(2.0, Media.duration(fast), 0.15);
        // 4 s at half speed gives 8 s.
        assertEquals(8.0, Media.duration(slow), 0.15);
        assertTrue(Media.hasAudio(fast));
        assertTrue(Media.hasAudio(slow));
    }

    @Test
    public void aCommaDecimalLocaleRetimesToo() throws Exception {
        Locale locale = Locale.getDefault();
        // A German default locale writes decimals with a comma; finally restores the old default
        // for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity main = EditorHost.open(Media.video(Environment.getExternalStorageDirectory(), "two.mp4", 160, 120, 2, false).getPath());
            String slow = speed(main, EditorHost.tap(main, R.id.speed), 30, "Slower");
            // 2 s at half speed gives 4.0 s.
            assertEquals(4.0, Media.duration(slow), 0.15);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aTrackThatCannotLoadLeavesThePreviewPlaying() {
        assertTrue(EditorHost.previewWithUnloadableTrack(R.id.speed).isPlaying());
    }

    /** Turns the dial, taps Done and hands the new clip back to EditFrag. */
    private static String speed(MainActivity main, Intent intent, int dial, String label) throws Exception {
        SubActivity screen = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        ((Croller) screen.findViewById(R.id.croller)).setProgress(dial);
        assertEquals(label, ((TextView) screen.findViewById(R.id.speed)).getText().toString());
        screen.findViewById(R.id.done).performClick();
        // The progress view must be up right after Done, before the work finishes.
        assertTrue(screen.progresShowing());
        Screen.await(screen::isFinishing);
        String out = shadowOf(screen).getResultIntent().getStringExtra("path");
        Media.register(out);
        EditorHost.handBack(main, intent, screen);
        assertEquals(out, EditorHost.clips(main).get(0));
        return out;
    }
}
