// Stand-in for EpMedia's VideoHandle.EpEditor: runs the machine's ffmpeg program.

package VideoHandle;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpEditor {
    private static final String TAG = "EpEditor";
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final Context context;

    /**
     * context is normally an Activity: every callback is then delivered on its UI thread.
     */
    public EpEditor(Context context) {
        this.context = context;
    }

    /**
     * Output settings for exec: the output path plus optional size, frame rate and bit rate.
     */
    public static class OutputOption {
        final String outPath;
        int width;
        int height;
        public int frameRate;
        /**
         * Mbit/s.
         */
        public int bitRate;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    /**
     * Converts one clip with the given output settings. The expected length is the clip's length
     * when a range was set, else 0 (no progress).
     */
    public void exec(EpVideo video, OutputOption output, OnEditorListener listener) {
        StringBuilder cmd = new StringBuilder("-y");
        long duration = 0;
        if (video.clipStart >= 0) {
            cmd.append(" -ss ").append(number(video.clipStart));
        }
        if (video.clipLength >= 0) {
            cmd.append(" -t ").append(number(video.clipLength));
            duration = (long) (video.clipLength * 1000);
        }
        cmd.append(" -i ").append(video.path);
        if (video.cropWidth >= 0) {
            cmd.append(" -vf crop=").append(number(video.cropWidth)).append(':').append(number(video.cropHeight))
                    .append(':').append(number(video.cropX)).append(':').append(number(video.cropY));
        }
        if (output.width > 0 && output.height > 0) {
            cmd.append(" -s ").append(output.width).append('x').append(output.height);
        }
        if (output.frameRate > 0) {
            cmd.append(" -r ").append(output.frameRate);
        }
        if (output.bitRate > 0) {
            cmd.append(" -b:v ").append(output.bitRate).append('M');
        }
        cmd.append(' ').append(output.outPath);
        execCmd(cmd.toString(), duration, listener);
    }

    /**
     * Runs "ffmpeg" with the tokens of cmd (split on single spaces, empty tokens dropped) on a new
     * thread. duration is the expected output length in milliseconds; when it is above 0, each
     * "time=" report of ffmpeg becomes onProgress(time / duration), at most 1.
     */
    public void execCmd(String cmd, final long duration, final OnEditorListener listener) {
        execCmd(cmd.split(" "), duration, listener);
    }

    /**
     * The same with the arguments given one by one, so an argument may hold spaces.
     */
    public void execCmd(String[] cmd, final long duration, final OnEditorListener listener) {
        final List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        for (String token : cmd) {
            if (!token.isEmpty()) {
                args.add(token);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                runFfmpeg(args, duration, listener);
            }
        }).start();
    }

    private void runFfmpeg(List<String> args, long duration, final OnEditorListener listener) {
        Log.d(TAG, "run " + args);
        boolean success;
        try {
            // stderr is merged into the stream read below, so neither pipe can fill up and block.
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            // No input: ffmpeg must not wait on a question such as "Overwrite? [y/N]".
            process.getOutputStream().close();
            Reader reader = new InputStreamReader(process.getInputStream());
            StringBuilder line = new StringBuilder();
            String lastLine = "";
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0) {
                        lastLine = line.toString();
                        reportTime(lastLine, duration, listener);
                        line.setLength(0);
                    }
                } else {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                lastLine = line.toString();
            }
            reader.close();
            int exit = process.waitFor();
            success = exit == 0;
            if (!success) {
                Log.e(TAG, "ffmpeg exit " + exit + ": " + lastLine);
            }
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg could not run", e);
            success = false;
        } catch (InterruptedException e) {
            Log.e(TAG, "ffmpeg interrupted", e);
            success = false;
        }
        final boolean ok = success;
        post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        });
    }

    private void reportTime(String line, long duration, final OnEditorListener listener) {
        if (duration <= 0) {
            return;
        }
        Matcher m = TIME.matcher(line);
        if (!m.find()) {
            return;
        }
        double ms = (Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1000;
        final float progress = (float) Math.min(1, ms / duration);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(progress);
            }
        });
    }

    private void post(Runnable r) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(r);
        } else {
            r.run();
        }
    }

    /**
     * A whole number without a fraction ("480"), else the float as Java writes it ("1.5").
     */
    private static String number(float f) {
        if (f == (long) f) {
            return String.valueOf((long) f);
        }
        return String.valueOf(f);
    }
}
