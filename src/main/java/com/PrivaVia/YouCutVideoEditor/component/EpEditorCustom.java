package com.PrivaVia.YouCutVideoEditor.component;

import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;

import com.PrivaVia.YouCutVideoEditor.model.VideoDetail;

import java.util.List;

/**
 * Builds one ffmpeg command per editing step and runs it through EpEditor. A command given as one
 * string is split on single spaces, so no video path may contain a space; a picked track's path
 * is passed as one argument. It also keeps the output ratio for merge.
 */
public class EpEditorCustom {

    public enum Ratio {
        SQUARE, PORTRAIT, LANDSCAPE
    }

    /**
     * The file merge writes to.
     */
    public static class OutputOption {
        private final String outPath;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }
    }

    // Rounds both sides down to even numbers, which x264 needs for yuv420p.
    private static final String EVEN = "scale=trunc(iw/2)*2:trunc(ih/2)*2";

    private static EpEditorCustom instance;
    private Ratio ratio = Ratio.SQUARE;

    private EpEditorCustom() {
    }

    public static synchronized EpEditorCustom getInstance() {
        if (instance == null) {
            instance = new EpEditorCustom();
        }
        return instance;
    }

    public void setRatio(Ratio ratio) {
        this.ratio = ratio;
    }

    public Ratio getRatio() {
        return ratio;
    }

    /**
     * The merge output size: 720x720, 720x1280 or 1280x720.
     */
    public Point getWidthHeight() {
        switch (ratio) {
            case PORTRAIT:
                return new Point(720, 1280);
            case LANDSCAPE:
                return new Point(1280, 720);
            default:
                return new Point(720, 720);
        }
    }

    /**
     * Joins the clips in order. Each is fitted into the ratio's frame and padded with its own
     * blurred picture or with bgColor ("#RRGGBB"). A silent clip gets silence of its length, so
     * every part has sound.
     */
    public void merge(Context ctx, boolean blurBg, String bgColor, List<VideoDetail> videos, OutputOption out, OnEditorListener l) {
        Point size = getWidthHeight();
        String box = size.x + ":" + size.y;
        String fit = "scale=" + box + ":force_original_aspect_ratio=decrease," + EVEN;
        StringBuilder inputs = new StringBuilder();
        StringBuilder graph = new StringBuilder();
        StringBuilder parts = new StringBuilder();
        long lengthMs = 0;
        for (int i = 0; i < videos.size(); i++) {
            VideoDetail video = videos.get(i);
            inputs.append(" -i ").append(video.path);
            if (blurBg) {
                graph.append("[").append(i).append(":v]split[b").append(i).append("][f").append(i).append("];")
                        .append("[b").append(i).append("]scale=").append(box)
                        .append(":force_original_aspect_ratio=increase,crop=").append(box).append(",boxblur=20[g").append(i).append("];")
                        .append("[f").append(i).append("]").append(fit).append("[o").append(i).append("];")
                        .append("[g").append(i).append("][o").append(i).append("]overlay=(W-w)/2:(H-h)/2,");
            } else {
                graph.append("[").append(i).append(":v]").append(fit)
                        .append(",pad=").append(box).append(":(ow-iw)/2:(oh-ih)/2:color=").append(bgColor).append(",");
            }
            graph.append("setsar=1,fps=30,format=yuv420p[v").append(i).append("];");
            if (hasAudio(video.path)) {
                graph.append("[").append(i).append(":a]aresample=44100,aformat=channel_layouts=stereo[a").append(i).append("];");
            } else {
                graph.append("anullsrc=r=44100:cl=stereo,atrim=0:").append(video.duration / 1000.0).append("[a").append(i).append("];");
            }
            parts.append("[v").append(i).append("][a").append(i).append("]");
            lengthMs += video.duration;
        }
        String cmd = "-y" + inputs + " -filter_complex " + graph + parts + "concat=n=" + videos.size() + ":v=1:a=1[v][a]"
                + " -map [v] -map [a] -c:v libx264 -preset ultrafast -c:a aac " + out.outPath;
        run(ctx, cmd, lengthMs, l);
    }

    /**
     * Keeps the picture and mixes the clip's sound at videoVolume with the track at audioVolume,
     * for the clip's length. A silent clip gets the track alone, padded or cut to that length.
     */
    public void music(Context ctx, VideoDetail video, String audioPath, String outPath, float videoVolume, float audioVolume, OnEditorListener l) {
        String filter;
        String shortest = "";
        if (hasAudio(video.path)) {
            filter = "[0:a]volume=" + String.valueOf(videoVolume) + "[a0];[1:a]volume=" + String.valueOf(audioVolume)
                    + "[a1];[a0][a1]amix=inputs=2:duration=first:normalize=0[a]";
        } else {
            filter = "[1:a]volume=" + String.valueOf(audioVolume) + ",apad[a]";
            shortest = "-shortest";
        }
        String[] cmd = {"-y", "-i", video.path, "-i", audioPath, "-filter_complex", filter,
                "-map", "0:v", "-map", "[a]", "-c:v", "copy", "-c:a", "aac", shortest, outPath};
        new EpEditor(ctx).execCmd(cmd, video.duration, l);
    }

    /**
     * Lays the transparent image, scaled to the video's size, over the whole video. Sound is
     * copied when there is any.
     */
    public void overlay(Context ctx, VideoDetail video, String imagePath, String outPath, OnEditorListener l) {
        String cmd = "-y -i " + video.path + " -i " + imagePath + " -filter_complex [1:v]scale=" + video.width + ":" + video.height
                + "[o];[0:v][o]overlay=0:0," + EVEN + ",format=yuv420p[v] -map [v] -map 0:a? -c:v libx264 -preset ultrafast -c:a copy "
                + outPath;
        run(ctx, cmd, video.duration, l);
    }

    /**
     * Plays picture and sound speed times as fast (0.5 = half speed).
     */
    public void speed(Context ctx, VideoDetail video, String outPath, float speed, OnEditorListener l) {
        String s = String.valueOf(speed);
        String cmd;
        if (hasAudio(video.path)) {
            cmd = "-y -i " + video.path + " -filter_complex [0:v]setpts=PTS/" + s + "[v];[0:a]atempo=" + s + "[a] -map [v] -map [a]";
        } else {
            cmd = "-y -i " + video.path + " -filter_complex [0:v]setpts=PTS/" + s + "[v] -map [v]";
        }
        run(ctx, cmd + " -c:v libx264 -c:a aac " + outPath, (long) (video.duration / speed), l);
    }

    /**
     * Re-encodes with x264 at CRF level ("20" to "24"; higher is smaller).
     */
    public void compress(Context ctx, VideoDetail video, String outPath, String level, OnEditorListener l) {
        String cmd = "-y -i " + video.path + " -map 0:v -map 0:a? -c:v libx264 -preset veryfast -crf " + level + " -c:a aac " + outPath;
        run(ctx, cmd, video.duration, l);
    }

    /**
     * Makes a silent video from numbered images (inputPattern with %d, from 0), shown at
     * frameRate images per second ("2", "1", "1/2" ...).
     */
    public void imageToVideo(Context ctx, String inputPattern, String frameRate, String outPath, OnEditorListener l) {
        String cmd = "-y -framerate " + frameRate + " -start_number 0 -i " + inputPattern + " -vf " + EVEN
                + ",format=yuv420p -r 30 -c:v libx264 -preset ultrafast " + outPath;
        run(ctx, cmd, 0, l);
    }

    /**
     * Copies the picture and puts the track under it, cut or padded with silence to the video's
     * length.
     */
    public void musicnew(Context ctx, String videoPath, String audioPath, String outPath, OnEditorListener l) {
        String[] cmd = {"-y", "-i", videoPath, "-i", audioPath, "-filter_complex", "[1:a]apad[a]",
                "-map", "0:v", "-map", "[a]", "-c:v", "copy", "-c:a", "aac", "-shortest", outPath};
        new EpEditor(ctx).execCmd(cmd, 0, l);
    }

    /**
     * Writes the same content into the container named by outPath's extension.
     */
    public void videoFormat(Context ctx, String inPath, String outPath, OnEditorListener l) {
        run(ctx, "-y -i " + inPath + " -c:v libx264 -c:a aac " + outPath, 0, l);
    }

    private void run(Context ctx, String cmd, long lengthMs, OnEditorListener l) {
        new EpEditor(ctx).execCmd(cmd, lengthMs, l);
    }

    private boolean hasAudio(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        } catch (RuntimeException e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Newer platforms declare IOException here; nothing is left to free.
            }
        }
    }
}
