/*
 * Previews one video, with an optional music track looping beside it, and lets the user pick one
 * of five compression levels before compressing the clip into a temporary mp4. onCreate reads the
 * arguments that getBundle builds, measures the clip and makes a blurred thumbnail, and sets the
 * editor's aspect ratio. onViewCreated wires the player listeners and sizes the preview frame once
 * layout has run. The video and the music player are kept in step by setPlayPauseButton,
 * onClickVideoPlayPause and onPause. The ondoneclick flag blocks a second compression until the
 * current one reports success or failure; on success the output path goes back to the host
 * activity as its result.
 */
package com.PrivaVia.YouCutVideoEditor.ui;

import VideoHandle.OnEditorListener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.PrivaVia.YouCutVideoEditor.MainActivity;
import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.baseclass.BaseActivity;
import com.PrivaVia.YouCutVideoEditor.component.BlurBuilder;
import com.PrivaVia.YouCutVideoEditor.component.EpEditorCustom;
import com.PrivaVia.YouCutVideoEditor.model.VideoDetail;
import com.PrivaVia.YouCutVideoEditor.utility.AppUtilityMethods;
import com.PrivaVia.YouCutVideoEditor.utility.ImageUtility;
import com.PrivaVia.YouCutVideoEditor.utility.SharedPrefUtils;
import com.PrivaVia.YouCutVideoEditor.view.Player;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Must be created with arguments from getBundle, because onCreate calls getArguments() without a
 * null check.
 */
public class CompressFrag extends Fragment {
    @BindView(R.id.progressBar)
    View progressBar;
    @BindView(R.id.videoView)
    Player videoView;
    @BindView(R.id.ivBlurBg)
    ImageView ivBlurBg;
    @BindView(R.id.flMain)
    FrameLayout flMain;
    @BindView(R.id.spinner)
    MaterialSpinner spinner;
    @BindView(R.id.ivPlayPause)
    ImageView ivPlayPause;
    boolean deleteVideo = false;
    /**
     * The player for the music track; it stays null when no track was given, after a load failure,
     * or after onDestroy.
     */
    MediaPlayer media;
    ImageUtility imageUtility;
    String path, audiofile, pathMusic = null;
    private TextView textView;
    /**
     * Size of flMain measured at its first layout; onResume reuses it so the frame is not measured
     * again.
     */
    private Point pointView;
    /**
     * Sum of the durations in milliseconds of every clip passed to videoSizeSetup; here that is
     * the single clip.
     */
    private int totalVideoLengthInMs;
    EpEditorCustom epEditorCustom;
    SharedPrefUtils sharedPrefUtils;
    ArrayList<VideoDetail> videoDetails;
    private String[] qualityLevels = {"Level 1", "Level 2", "Level 3", "Level 4", "Level 5"};
    String level = "20";
    int positionQuality = 0;
    /**
     * Fires every time the player finishes preparing, including after onCompletionListener reloads
     * the clip. The old music player is released and a new one is built, so the music restarts
     * together with the video. A track the player cannot load is left silent.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            videoView.onPrepared(mp);
            System.out.println("prepare");

            progressBar.setVisibility(View.GONE);

            if (media != null) {
                if (media.isPlaying())
                    media.stop();
                media.release();
                media = null;
            }
            if (audiofile != null) {
                try {
                    media = new MediaPlayer();
                    media.setDataSource(audiofile);
                    media.prepare();
                    media.setLooping(true);
                    media.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    media.release();
                    media = null;
                }

            }
            videoView.start();
            setPlayPauseButton();
        }
    };
    /**
     * Reloading the path makes the player prepare again, so onPreparedListener restarts both video
     * and music, and playback loops.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mp) {
            initVideo();
        }
    };
    AppUtilityMethods appUtilityMethods;
    Handler mHandler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys match the ones written in getBundle; "music" may be null, which means no
        // soundtrack.
        path = getArguments().getString("url");
        deleteVideo = getArguments().getBoolean("deleteVideo");
        audiofile = getArguments().getString("music");
        imageUtility = ImageUtility.getInstance();
        appUtilityMethods = AppUtilityMethods.getInstance();
        mHandler = new Handler();
        videoDetails = new ArrayList<>();
        epEditorCustom = EpEditorCustom.getInstance();
        sharedPrefUtils = SharedPrefUtils.getInstance();
        // videoSizeSetup takes a list of paths, so the single path is wrapped in one.
        ArrayList<String> videoPaths = new ArrayList<>();
        videoPaths.add(path);
        videoSizeSetup(videoPaths);

    }

    /**
     * Fills videoDetails from each path's metadata and chooses the editor ratio. A rotation of 90
     * or 270 swaps width and height so they describe the clip as shown, e.g. 1920x1080 stored with
     * rotation 90 becomes 1080x1920, which counts as portrait.
     */
    private void videoSizeSetup(ArrayList<String> videoPaths) {
        if (videoDetails != null && videoDetails.size() > 0)
            videoDetails.clear();
        totalVideoLengthInMs = 0;
        for (String videoPath : videoPaths) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(videoPath);
            int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int originalWidth = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int originalHeight = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                rotation = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            if (rotation == 90 || rotation == 270) {
                int temp = originalWidth;
                originalWidth = originalHeight;
                originalHeight = temp;
            }

            // Duration is in milliseconds but getFrameAtTime takes microseconds, so a clip of at
            // least one second is sampled near 900 µs and a shorter one near 100 µs, snapped to
            // the closest sync frame.
            int minTime = duration >= 1000 ? 900 : 100;
            Bitmap thumb = mmr.getFrameAtTime(minTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The frame is scaled to 720x720 and blurred with radius 8; that bitmap is kept as the
            // blurred background shown behind the video.
            thumb = imageUtility.getExactSizeBitmap(thumb, 720, 720);
            Bitmap blurBitmap = BlurBuilder.blur(getActivity(), thumb, 8);
            videoDetails.add(new VideoDetail(videoPath, duration, originalWidth, originalHeight, rotation, blurBitmap));
            totalVideoLengthInMs += duration;
        }
        // A clip whose height equals its width sets neither flag, so only square clips give
        // SQUARE.
        boolean hasPort = false, hasLand = false;
        for (VideoDetail t : videoDetails) {
            if (t.height > t.width)
                hasPort = true;
            else if (t.height < t.width)
                hasLand = true;
        }
        // Mixed orientations fall back to the first clip; if that first clip is square, no ratio
        // is set here.
        if (!hasPort && !hasLand)
            epEditorCustom.setRatio(EpEditorCustom.Ratio.SQUARE);
        else if (hasPort && !hasLand)
            epEditorCustom.setRatio(EpEditorCustom.Ratio.PORTRAIT);
        else if (!hasPort && hasLand)
            epEditorCustom.setRatio(EpEditorCustom.Ratio.LANDSCAPE);
        else if (hasPort && hasLand) {
            VideoDetail t = videoDetails.get(0);
            if (t.height > t.width) epEditorCustom.setRatio(EpEditorCustom.Ratio.PORTRAIT);
            else if (t.height < t.width) epEditorCustom.setRatio(EpEditorCustom.Ratio.LANDSCAPE);
        }
    }


    /**
     * Builds the arguments onCreate expects; pass null for music to preview without a soundtrack.
     */
    public static Bundle getBundle(String url, String music, boolean deleteVideo) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("music", music);
        bundle.putBoolean("deleteVideo", deleteVideo);
        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Either host activity may hold this fragment, and each shows its own ad view.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showAdView();
        } else if (getActivity() instanceof SubActivity) {
            ((SubActivity) getActivity()).showAdView();
        }
        View view = inflater.inflate(R.layout.compress, container, false);
        // Binds the annotated view fields; onViewCreated and every later callback rely on them
        // being set.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoView.requestFocus();
        videoView.setOnPreparedListener(onPreparedListener);
        videoView.setOnCompletionListener(onCompletionListener);
        initVideo();
        // Only the first creation measures; when pointView is already known, onResume applies it
        // instead.
        if (pointView == null)
            setWidthHeight(flMain);

        // level starts at "20", the "Level 1" shown. A pick maps positions 0 to 4 to the strings
        // "20" to "24", which are passed to compress.
        spinner.setItems(qualityLevels);
        spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                if (position == 0) {
                    level = "20";
                } else if (position == 1) {
                    level = "21";
                } else if (position == 2) {
                    level = "22";
                } else if (position == 3) {
                    level = "23";
                } else if (position == 4) {
                    level = "24";
                }

            }
        });
    }

    /**
     * Width and height are zero before layout, so this waits for the first global layout and then
     * removes the listener so it runs once.
     */
    private void setWidthHeight(final View view) {
        if (view != null) {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        pointView = new Point(view.getWidth(), view.getHeight());
                        setWidthHeight(pointView);
                    }
                });
            }
        }
    }

    /**
     * Fits the editor's output size into the given area and resizes flMain to match, keeping the
     * aspect ratio.
     */
    public void setWidthHeight(Point pointPlacing) {
        Point point = epEditorCustom.getWidthHeight();
        point = getWidthHeight(point, pointPlacing);
        ViewGroup.LayoutParams layoutParams = flMain.getLayoutParams();
        layoutParams.width = point.x;
        layoutParams.height = point.y;
        flMain.setLayoutParams(layoutParams);
    }

    /**
     * Fills the width first and shrinks to fit the height if needed. Example: output 1080x1920
     * gives ratio 0.5625; in a 1000x1200 area the height would be 1000/0.5625 ≈ 1777, which is
     * more than 1200, so the height becomes 1200 and the width 1200*0.5625 = 675.
     */
    private Point getWidthHeight(Point point, Point pointPlacing) {
        float ratio = (float) point.x / (float) point.y;
        float width, height;
        height = (float) pointPlacing.x / ratio;
        width = pointPlacing.x;
        if (height > pointPlacing.y) {
            height = pointPlacing.y;
            width = height * ratio;
        }
        return new Point((int) width, (int) height);
    }

    /**
     * Follows the video's state: the music is resumed or paused to match, and the button shows
     * pause while playing and play otherwise.
     */
    private void setPlayPauseButton() {
        if (videoView.isPlaying()) {
            if (media != null && !media.isPlaying())
                media.start();
            ivPlayPause.setImageResource(R.mipmap.pause);
        } else {
            if (media != null && media.isPlaying())
                media.pause();
            ivPlayPause.setImageResource(R.mipmap.play);
        }
    }

    /**
     * Setting the path makes the player prepare, which triggers onPreparedListener. Music that is
     * still playing is restarted from the beginning here, and the prepared listener then replaces
     * that player with a fresh one.
     */
    private void initVideo() {
        try {
            videoView.setVideoPath(videoDetails.get(0).path);
            if (sharedPrefUtils.isBlurBg(getActivity()))
                ivBlurBg.setImageBitmap(videoDetails.get(0).bitmap);
            if (audiofile != null && media != null && media.isPlaying()) {
                media.stop();
                media.reset();
                try {
                    media.setDataSource(audiofile);
                    media.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                media.setLooping(true);
                media.start();
            }
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Closes the whole host activity with a slide-out animation, not just this fragment.
     */
    public void onBackPressed() {
        getActivity().supportFinishAfterTransition();
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

    }

    @Override
    public void onPause() {
        super.onPause();

        // The music is paused together with the video so neither keeps playing in the background.
        videoView.pause();

        if (media != null && media.isPlaying()) {
            media.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the saved size and the play button state when the screen returns.
        if (pointView != null)
            setWidthHeight(pointView);
        setPlayPauseButton();
        // The background follows the current preference: a plain color from preferences, or the
        // blurred thumbnail from onCreate.
        if (!sharedPrefUtils.isBlurBg(getActivity())) {
            ivBlurBg.setImageBitmap(null);
            flMain.setBackgroundColor(sharedPrefUtils.getColor(getActivity()));
        } else {
            ivBlurBg.setImageBitmap(videoDetails.get(0).bitmap);
        }
    }

    @Override
    public void onDestroy() {
        // The music player is released with the screen.
        if (media != null) {
            media.release();
            media = null;
        }
        super.onDestroy();
    }

    @OnClick({R.id.ivPlayPause, R.id.done, R.id.cancel})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.done:
                // The flag is set before compression starts, so repeated taps on done are ignored
                // until onSuccess or onFailure clears it.
                if (!ondoneclick) {
                    ondoneclick = true;
                    if (ondoneclick) {
                        compressVideo(path);
                    }
                }
                break;
            case R.id.ivPlayPause:
                onClickVideoPlayPause();
                break;
            case R.id.cancel:
                onBackPressed();
                break;
        }
    }

    private void onClickVideoPlayPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            if (media != null && media.isPlaying()) {
                media.pause();
            }
        } else {
            videoView.start();
            if (media != null && !media.isPlaying()) {
                media.start();
            }
        }
        setPlayPauseButton();
    }

    boolean ondoneclick = false;

    /**
     * Pauses the preview, shows a progress dialog, and reads the clip's size and rotation again to
     * describe it to the editor at the chosen level. The output path is returned right away,
     * before compression finishes.
     */
    private String compressVideo(String path) {
        if (videoView.isPlaying()) {
            videoView.pause();
            if (media != null && media.isPlaying()) {
                media.pause();
            }
        }
        setPlayPauseButton();
        textView = ((BaseActivity) getActivity()).showProgressDialog(false);
        if (textView != null)
            textView.setText("Compressing Video\nPlease Wait\n" + "0%");

        // A temporary .mp4 file receives the compressed output.
        File outPut = ImageUtility.getInstance().getOutputMediaTempFile(".mp4");

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(path);
        int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        int originalWidth = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int originalHeight = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int rotation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            rotation = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        if (rotation == 90 || rotation == 270) {
            int temp = originalWidth;
            originalWidth = originalHeight;
            originalHeight = temp;
        }
        // No thumbnail is needed for compression, so the bitmap is null.
        VideoDetail videoDetail = new VideoDetail(path, duration, originalWidth, originalHeight, rotation, null);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        epEditorCustom.compress(getActivity(), videoDetail, outPut.getPath(), level, new OnEditorListener() {
            @Override
            public void onSuccess() {
                ((BaseActivity) getActivity()).closeProgressDialog();
                // On success the output path is sent back in the "path" extra with RESULT_OK, and
                // the activity then closes.
                if (outPut.getPath() != null) {
                    ondoneclick = false;
                    Intent intent = new Intent();
                    intent.putExtra("path", outPut.getPath());
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    onBackPressed();
                }
            }

            @Override
            public void onFailure() {
                ondoneclick = false;
                ((BaseActivity) getActivity()).closeProgressDialog();
            }

            @Override
            public void onProgress(float progress) {
                // Casting a float that is too large or infinite to int gives Integer.MAX_VALUE, so
                // such values are skipped. Otherwise, for example, a progress of 0.42 shows "42%";
                // the formatted text is turned into a plain String before it is shown.
                if ((int) (progress * 100) != Integer.MAX_VALUE) {
                    String percentage = (Html.fromHtml("<b>" + (int) (progress * 100) + "%</b> ")) + "";
                    if (textView != null)
                        textView.setText("Compressing Video\n" +
                                "Please Wait\n" +
                                "" + percentage);
                }
            }
        });

        // This path is the same file that onSuccess later returns to the activity.
        return outPut.getPath();
    }

}
