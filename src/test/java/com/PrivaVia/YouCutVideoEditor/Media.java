package com.PrivaVia.YouCutVideoEditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: clips, images and tracks made with the machine's ffmpeg, what ffprobe reads of a
 * file, and the host's registration of a file (Robolectric's MediaMetadataRetriever and MediaPlayer
 * know nothing of a file until a test tells them).
 */
public final class Media {

    private Media() {
    }

    /** A clip of a moving test pattern, with a tone when sound is asked for, registered with the host. */
    public static File video(File dir, String name, int width, int height, double seconds, boolean sound) {
        File file = new File(dir, name);
        dir.mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds));
        if (sound) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac"));
        }
        cmd.addAll(Arrays.asList("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", file.getPath()));
        run(cmd.toArray(new String[0]));
        register(file.getPath());
        return file;
    }

    /** A still image in one colour (ffmpeg colour name or 0xRRGGBB), JPEG or PNG by the name's ending. */
    public static File image(File dir, String name, int width, int height, String colour) {
        File file = new File(dir, name);
        dir.mkdirs();
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=" + colour + ":size=" + width + "x" + height,
                "-frames:v", "1", file.getPath());
        return file;
    }

    /** A tone of the given length, registered with the host's MediaPlayer. */
    public static File tone(File dir, String name, double seconds) {
        File file = new File(dir, name);
        dir.mkdirs();
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds, file.getPath());
        register(file.getPath());
        return file;
    }

    /** Tells the host's MediaMetadataRetriever and MediaPlayer what ffprobe reads of the file. */
    public static void register(String path) {
        int ms = (int) Math.round(duration(path) * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, hasAudio(path) ? "yes" : null);
        String[] size = probe(path, "v:0", "stream=width,height").split("\n");
        if (size.length < 2) {
            return;
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0].trim());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1].trim());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        Bitmap frame = frame(path, 0);
        // The host's getFrameAtTime() without arguments asks for time 1.
        for (long time : new long[]{-1, 0, 1, 100, 900}) {
            ShadowMediaMetadataRetriever.addFrame(source, time, frame);
        }
    }

    /** A one-second tone the host's MediaPlayer refuses to open, as a device does a file it cannot play. */
    public static File unloadableTone(File dir, String name) {
        File file = tone(dir, name, 1);
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getPath()), new IOException("unsupported"));
        return file;
    }

    /** The file's length in seconds, by ffprobe. */
    public static double duration(String path) {
        return Double.parseDouble(probe(path, null, "format=duration").trim());
    }

    /** {width, height} of the first video stream, by ffprobe. */
    public static int[] size(String path) {
        String[] lines = probe(path, "v:0", "stream=width,height").trim().split("\n");
        return new int[]{Integer.parseInt(lines[0].trim()), Integer.parseInt(lines[1].trim())};
    }

    public static boolean hasAudio(String path) {
        return !probe(path, "a", "stream=codec_type").trim().isEmpty();
    }

    /** The picture at the given second, decoded to a Bitmap. */
    public static Bitmap frame(String path, double second) {
        byte[] png = run("ffmpeg", "-loglevel", "error", "-ss", String.valueOf(second), "-i", path,
                "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-");
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static String probe(String path, String streams, String entries) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        if (streams != null) {
            cmd.addAll(Arrays.asList("-select_streams", streams));
        }
        cmd.addAll(Arrays.asList("-show_entries", entries, "-of", "default=noprint_wrappers=1:nokey=1", path));
        return new String(run(cmd.toArray(new String[0])));
    }

    /** Runs a program and returns what it printed; fails the test when it fails. */
    public static byte[] run(String... cmd) {
        try {
            Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (process.waitFor() != 0) {
                throw new AssertionError("failed: " + String.join(" ", cmd));
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new AssertionError("could not run " + cmd[0], e);
        }
    }
}
