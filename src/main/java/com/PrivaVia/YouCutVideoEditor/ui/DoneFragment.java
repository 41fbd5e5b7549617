package com.PrivaVia.YouCutVideoEditor.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.PrivaVia.YouCutVideoEditor.R;

/**
 * Plays the saved file and shows where it was written.
 */
public class DoneFragment extends Fragment {
    @BindView(R.id.doneVideo)
    VideoView doneVideo;
    @BindView(R.id.donePath)
    TextView donePath;

    /**
     * These keys must match the ones read in onCreateView. extra1, extra2 and isVideo are kept
     * for callers but not read.
     */
    public static Bundle getBundle(String path, String extra1, String extra2, boolean isVideo) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("extra1", extra1);
        bundle.putString("extra2", extra2);
        bundle.putBoolean("isVideo", isVideo);
        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_done, container, false);
        ButterKnife.bind(this, view);
        String path = getArguments().getString("path");
        doneVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                doneVideo.start();
            }
        });
        doneVideo.setVideoPath(path);
        donePath.setText("Saved to " + path);
        return view;
    }
}
