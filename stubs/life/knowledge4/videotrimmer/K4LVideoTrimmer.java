// Stand-in for the K4L video trimmer view: a preview, start and end bars in milliseconds, and a
// trim run through the EpEditor stand-in (the machine's ffmpeg program).

package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.Locale;

import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Built from plain views, a VideoView above two SeekBars and a text line, whereas the K4L library
 * inflates its own layout with a thumbnail timeline, a range seek bar and its own save and cancel
 * controls.
 */
public class K4LVideoTrimmer extends FrameLayout {
    private VideoView videoView;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView info;

    private OnTrimVideoListener listener;
    private String sourcePath;
    private String destinationPath;
    /**
     * Clip length in ms, -1 while unknown.
     */
    private long lengthMs = -1;
    /**
     * Longest range in ms, -1 for no cap.
     */
    private long maxDurationMs = -1;

    public K4LVideoTrimmer(Context context) {
        super(context);
        init(context);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FrameLayout previewBox = new FrameLayout(context);
        videoView = new VideoView(context);
        previewBox.addView(videoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        column.addView(previewBox, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        TextView startLabel = new TextView(context);
        startLabel.setText("Start");
        column.addView(startLabel);
        startBar = new SeekBar(context);
        startBar.setMax(0);
        column.addView(startBar);

        TextView endLabel = new TextView(context);
        endLabel.setText("End");
        column.addView(endLabel);
        endBar = new SeekBar(context);
        endBar.setMax(0);
        column.addView(endBar);

        info = new TextView(context);
        column.addView(info);

        // A failed preview stays blank, without the player's error dialog.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.seekTo(startBar.getProgress());
            }
        });
        // A tap plays or pauses the preview.
        videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.start();
                    }
                }
                return true;
            }
        });

        startBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (endBar.getProgress() < progress) {
                    endBar.setProgress(progress);
                }
                if (maxDurationMs >= 0 && endBar.getProgress() - progress > maxDurationMs) {
                    endBar.setProgress((int) (progress + maxDurationMs));
                }
                videoView.seekTo(progress);
                showInfo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        endBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (startBar.getProgress() > progress) {
                    startBar.setProgress(progress);
                }
                if (maxDurationMs >= 0 && progress - startBar.getProgress() > maxDurationMs) {
                    startBar.setProgress((int) (progress - maxDurationMs));
                }
                showInfo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        showInfo();
    }

    /**
     * Caps the range at the given number of seconds.
     */
    public void setMaxDuration(int seconds) {
        maxDurationMs = seconds * 1000L;
        if (endBar.getProgress() - startBar.getProgress() > maxDurationMs) {
            endBar.setProgress((int) (startBar.getProgress() + maxDurationMs));
        }
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.listener = listener;
    }

    /**
     * The source is uri.getPath(). The range starts as the whole clip (up to the cap).
     */
    public void setVideoURI(Uri uri) {
        sourcePath = uri.getPath();
        lengthMs = readLength(sourcePath);
        int max = lengthMs > 0 ? (int) lengthMs : 0;
        startBar.setProgress(0);
        endBar.setProgress(0);
        startBar.setMax(max);
        endBar.setMax(max);
        endBar.setProgress(maxDurationMs >= 0 ? (int) Math.min(max, maxDurationMs) : max);
        if (sourcePath != null) {
            videoView.setVideoPath(sourcePath);
        }
        showInfo();
    }

    /**
     * The output file.
     */
    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    public void setVideoInformationVisibility(boolean visible) {
        info.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * This trimmer has no buttons of its own; the host calls onSaveClicked and onCancelClicked.
     */
    public void hideSaveCancel() {
    }

    /**
     * Writes the chosen range to the destination file. The listener hears onTrimStarted, then
     * getResult with the file's Uri or onError.
     */
    public void onSaveClicked() {
        if (listener != null) {
            listener.onTrimStarted();
        }
        if (sourcePath == null || destinationPath == null) {
            if (listener != null) {
                listener.onError("Trimming failed");
            }
            return;
        }
        videoView.pause();
        final File destination = new File(destinationPath);
        long startMs = startBar.getProgress();
        long rangeMs = 0;
        StringBuilder cmd = new StringBuilder("-y -ss ").append(seconds(startMs)).append(" -i ").append(sourcePath);
        if (lengthMs > 0) {
            rangeMs = endBar.getProgress() - startMs;
            cmd.append(" -t ").append(seconds(rangeMs));
        }
        cmd.append(" -c:v libx264 -preset ultrafast -c:a aac ").append(destination.getPath());
        new EpEditor(getContext()).execCmd(cmd.toString(), rangeMs, new OnEditorListener() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.getResult(Uri.fromFile(destination));
                }
            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onError("Trimming failed");
                }
            }

            @Override
            public void onProgress(float progress) {
            }
        });
    }

    public void onCancelClicked() {
        if (listener != null) {
            listener.cancelAction();
        }
    }

    /**
     * Stops the preview.
     */
    public void destroy() {
        videoView.stopPlayback();
    }

    private void showInfo() {
        long start = startBar.getProgress();
        long end = endBar.getProgress();
        if (lengthMs > 0) {
            info.setText("Start " + time(start) + "   End " + time(end) + "   Length " + time(end - start));
        } else {
            info.setText("Start " + time(start) + "   End: end of clip   Length unknown");
        }
    }

    private static long readLength(String path) {
        if (path == null) {
            return -1;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? -1 : Long.parseLong(duration.trim());
        } catch (RuntimeException e) {
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static String seconds(long ms) {
        return String.format(Locale.US, "%.3f", ms / 1000f);
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d.%d", s / 60, s % 60, (ms % 1000) / 100);
    }
}
