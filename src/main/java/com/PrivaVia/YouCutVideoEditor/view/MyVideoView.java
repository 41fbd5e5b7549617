package com.PrivaVia.YouCutVideoEditor.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

/**
 * A VideoView that can loop and reports when playback starts or pauses.
 */
public class MyVideoView extends VideoView {
    private static final String TAG = "MyVideoView";

    public interface OnPlayStateListener {
        void onStateChanged(boolean isPlaying);
    }

    private MediaPlayer mediaPlayer;
    private boolean looping;
    private MediaPlayer.OnPreparedListener preparedListener;
    private OnPlayStateListener playStateListener;

    private final MediaPlayer.OnPreparedListener ownPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer = mp;
            if (mp != null) {
                mp.setLooping(looping);
            }
            if (preparedListener != null) {
                preparedListener.onPrepared(mp);
            }
        }
    };

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * l runs after the prepared player has been kept and given the looping setting.
     */
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
        super.setOnPreparedListener(ownPreparedListener);
    }

    /**
     * Applies now to a prepared player, and to every player prepared later.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setLooping(looping);
            } catch (IllegalStateException e) {
                // The kept player was released when a new clip was opened.
                Log.e(TAG, "setLooping failed", e);
            }
        }
    }

    public void setOnPlayStateListener(OnPlayStateListener l) {
        playStateListener = l;
    }

    @Override
    public void start() {
        super.start();
        if (playStateListener != null && isPlaying()) {
            playStateListener.onStateChanged(true);
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playStateListener != null) {
            playStateListener.onStateChanged(false);
        }
    }
}
