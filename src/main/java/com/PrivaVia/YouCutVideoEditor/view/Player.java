package com.PrivaVia.YouCutVideoEditor.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The preview VideoView. It only keeps the MediaPlayer its host hands over when a clip is
 * prepared.
 */
public class Player extends VideoView {
    private MediaPlayer mediaPlayer;

    public Player(Context context) {
        super(context);
    }

    public Player(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Player(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Keeps mp, which may be null.
     */
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
    }
}
