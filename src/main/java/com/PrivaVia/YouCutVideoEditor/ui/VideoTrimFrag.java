/*
 * Hosts a video trimmer widget that trims the video at a path passed in the fragment arguments and
 * returns the trimmed file's Uri to the hosting activity as its result. getBundle builds the
 * arguments and onCreate reads them back. onViewCreated then configures the trimmer with its
 * built-in save and cancel buttons hidden, so the host must call onDoneClick or onBackPressed. The
 * listener shows the progress bar while trimming. It then finishes the activity with RESULT_OK and
 * the output Uri, or with RESULT_CANCELED, or shows a toast on error and stays open.
 */
package com.PrivaVia.YouCutVideoEditor.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.PrivaVia.YouCutVideoEditor.MainActivity;
import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.utility.ImageUtility;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class VideoTrimFrag extends Fragment {
    @BindView(R.id.videoTrimView) K4LVideoTrimmer mVideoTrimmer;
    @BindView(R.id.progressBar) View progressBar;

    private boolean deleteVideo;
    private String path;

    /**
     * The keys "url" and "deleteVideo" must match the ones read in onCreate, or path and
     * deleteVideo come back as null and false.
     */
    public static Bundle getBundle(String url, boolean deleteVideo) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("deleteVideo", deleteVideo);
        return bundle;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This needs arguments set through getBundle before the fragment is created; path is read
        // only here and reused after trimming.
        path = getArguments().getString("url");
        deleteVideo = getArguments().getBoolean("deleteVideo");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only MainActivity and SubActivity hosts show the ad view. The action bar call below also
        // casts any host to AppCompatActivity.
        if(getActivity() instanceof MainActivity)
            ((MainActivity)getActivity()).showAdView();
        else if(getActivity() instanceof SubActivity)
            ((SubActivity)getActivity()).showAdView();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        View view = inflater.inflate(R.layout.frag_video_trim, container, false);
        // Binding must finish before onViewCreated and the listener touch mVideoTrimmer and
        // progressBar.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVideoTrimmer.setMaxDuration(3600);
        mVideoTrimmer.setOnTrimVideoListener(onTrimVideoListener);
        mVideoTrimmer.setVideoURI(Uri.parse(path));
        // The output goes to a new temporary .mp4 from ImageUtility, not over the source file.
        mVideoTrimmer.setDestinationPath(ImageUtility.getInstance().getOutputMediaTempFile(".mp4").getPath());
        mVideoTrimmer.setVideoInformationVisibility(true);
        // With the widget's buttons hidden, onDoneClick and onBackPressed are the only ways to
        // save or cancel.
        mVideoTrimmer.hideSaveCancel();
    }

    public void onDoneClick() {
        mVideoTrimmer.onSaveClicked();
    }

    public void onBackPressed() {
        mVideoTrimmer.onCancelClicked();
    }

    private OnTrimVideoListener onTrimVideoListener = new OnTrimVideoListener() {
        @Override public void onTrimStarted() {
            progressBar.setVisibility(View.VISIBLE);
        }


        // The work is posted to the UI thread because it changes views and finishes the activity.
        // It is skipped if the fragment is no longer attached.
        @Override public void getResult(final Uri uri) {
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        // The source is deleted only when the caller asked for it and the result
                        // is a different file, so a result that is the source itself is kept.
                        if(deleteVideo && !path.equals(uri.getPath())) {
                            ImageUtility.getInstance().deleteFile(path);
                        }
                        Intent data = new Intent();
                        data.setData(uri);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().supportFinishAfterTransition();
                    }
                });
            }
        }

        // The trimmer is destroyed before the activity finishes with RESULT_CANCELED and no data.
        @Override public void cancelAction() {
            if(getActivity() != null) {
                progressBar.setVisibility(View.GONE);
            }
            mVideoTrimmer.destroy();
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().supportFinishAfterTransition();
        }

        // On error the progress bar is hidden and the message is shown, but the screen stays open
        // so the user can retry or cancel.
        @Override public void onError(final String message) {
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
}
