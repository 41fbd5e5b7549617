/*
 * Checks the ImageUtility and AppUtilityMethods singletons: fresh temporary paths, copying a Uri's
 * file to a new path, and the text forms of times and colours.
 */
package com.PrivaVia.YouCutVideoEditor;

import android.net.Uri;
import android.os.Environment;

import com.PrivaVia.YouCutVideoEditor.utility.AppUtilityMethods;
import com.PrivaVia.YouCutVideoEditor.utility.ImageUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** The file and text rules every editing job rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void tempPathsAreNewAndCopiesAreAlwaysMade() throws Exception {
        ImageUtility utility = ImageUtility.getInstance();
        // ffmpeg commands without -y fail on an existing output, so a temp path is never created.
        File first = utility.getOutputMediaTempFile(".mp4");
        // Two calls must give different paths, and neither file may exist yet.
        File second = utility.getOutputMediaTempFile(".mp4");
        assertNotEquals(first, second);
        assertFalse(first.exists() || second.exists());

        File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        // Three known bytes let the copy's content be compared byte for byte.
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        String copy = utility.selectedImage(RuntimeEnvironment.getApplication(), Uri.fromFile(clip), ".mp4");
        // The copy must sit at its own path with the same bytes, and a missing source must give
        // null.
        assertNotEquals(clip.getPath(), copy);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(copy).toPath()));
        assertNull(utility.selectedImage(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(clip.getParent(), "gone.mp4")), ".mp4"));
    }

    @Test
    public void timesAndColoursAreWrittenAsTheScreensAndFfmpegRead() {
        AppUtilityMethods methods = AppUtilityMethods.getInstance();
        // 75000 ms is 1 min 15 s, written "01:15"; 3723000 ms is 1 h 2 min 3 s, written "1:02:03"
        // with the hour unpadded.
        assertEquals("01:15", methods.convertMillisecondsToDuration(75000));
        assertEquals("1:02:03", methods.convertMillisecondsToDuration(3723000));
        // The alpha byte 0x80 is dropped, leaving "#123456".
        assertEquals("#123456", methods.convertColorToHex(0x80123456));
    }
}
