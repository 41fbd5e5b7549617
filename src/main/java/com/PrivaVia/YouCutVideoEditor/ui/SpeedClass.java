/*
 * Shows a chosen video in a resizable frame with an optional looping music track, and lets the
 * user pick a playback speed on a dial before re-encoding the video at that speed. onCreate reads
 * the video's metadata and a blurred preview frame, and sets the editor's aspect ratio from it.
 * onViewCreated starts playback and measures the frame once it is laid out, so the frame can be
 * sized to that ratio. The video player and the music MediaPlayer are kept in step through the
 * prepared, completion, play/pause and pause hooks. Pressing done hands the rounded speed to
 * EpEditorCustom and returns the output path to the host activity as the result.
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
import com.sdsmdg.harjot.crollerTest.Croller;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class SpeedClass extends Fragment {

    ImageUtility imageUtility;
    AppUtilityMethods appUtilityMethods;
    /**
     * Sum of the durations in milliseconds of every path passed to videoSizeSetup; with the single
     * path from onCreate it is that video's length.
     */
    private int totalVideoLengthInMs;
    ArrayList<VideoDetail> videoDetails;
    SharedPrefUtils sharedPrefUtils;
    String path;
    String pathMusic=null;
    boolean deleteVideo=false;
    @BindView(R.id.flMain)
    FrameLayout flMain;
    @BindView(R.id.croller)
    Croller speedseek;
    @BindView(R.id.speed)
    TextView speedtext;
    @BindView(R.id.progressBar)
    View progressBar;
    @BindView(R.id.ivBlurBg)
    ImageView ivBlurBg;
    @BindView(R.id.videoView)
    Player videoView;
    @BindView(R.id.ivPlayPause)
    ImageView ivPlayPause;
    /**
     * Measured size of flMain, null until its first global layout; onResume reuses it to size the
     * frame again without waiting for a new layout.
     */
    private Point pointView;
    private TextView textView;
    EpEditorCustom epEditorCustom;
    Handler mHandler;
    String audiofile;
    /**
     * Separate player for the music track; it stays null when no track was given or when loading
     * the track failed.
     */
    MediaPlayer media;
    /**
     * Speed factor taken from the dial as progress / 100, so 1.0 is normal speed and the dial's
     * clamp keeps it at 0.5 or above.
     */
    float speed=1.0F;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys match those written by getBundle, so this fragment expects to be created with
        // that bundle as its arguments.
        path = getArguments().getString("url");
        deleteVideo = getArguments().getBoolean("deleteVideo");
        audiofile = getArguments().getString("music");
        imageUtility = ImageUtility.getInstance();
        appUtilityMethods = AppUtilityMethods.getInstance();
        mHandler = new Handler();
        videoDetails = new ArrayList<>();
        epEditorCustom = EpEditorCustom.getInstance();
        sharedPrefUtils = SharedPrefUtils.getInstance();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        videoSizeSetup(paths);
    }
    /**
     * Builds one VideoDetail per path, with rotation-corrected size and a blurred preview frame,
     * then picks the editor's aspect ratio from the mix of portrait and landscape clips.
     */
    private void videoSizeSetup(ArrayList<String> paths) {
        if (videoDetails != null && videoDetails.size() > 0) videoDetails.clear();
        totalVideoLengthInMs = 0;
        for (String path : paths){
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(path);

            int duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int orientation = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                orientation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            // A 90 or 270 degree rotation tag means the stored frame is displayed turned, so width
            // and height are swapped, e.g. a 1920x1080 clip tagged 90 counts as 1080x1920
            // portrait.
            if (orientation == 90 || orientation == 270) {
                int temp = width;
                width = height;
                height = temp;
            }
            // The time is in microseconds, so the frame is taken near 900 µs for clips of at least
            // one second and near 100 µs for shorter ones, snapped to the closest sync frame.
            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(duration >= 1000 ? 900 : 100, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The frame is scaled to 720x720 before blurring with radius 8; the result is the
            // background image shown behind the video.
            bitmap = imageUtility.getExactSizeBitmap(bitmap, 720, 720);
            bitmap = BlurBuilder.blur(getActivity(), bitmap, 8);
            videoDetails.add(new VideoDetail(path, duration, width, height, orientation, bitmap));
            totalVideoLengthInMs += duration;
        }
        // A video whose width equals its height sets neither flag, so a set of only square clips
        // falls through to the SQUARE ratio.
        boolean hasPortrait = false;
        boolean hasLandscape = false;
        for (VideoDetail videoDetail : videoDetails) {
            if (videoDetail.height > videoDetail.width) {
                hasPortrait = true;
            } else if (videoDetail.height < videoDetail.width) {
                hasLandscape = true;
            }
        }
        if (!hasPortrait && !hasLandscape) {
            epEditorCustom.setRatio(EpEditorCustom.Ratio.SQUARE);
        } else if (hasPortrait && !hasLandscape) {
            epEditorCustom.setRatio(EpEditorCustom.Ratio.PORTRAIT);
        } else if (!hasPortrait && hasLandscape) {
            epEditorCustom.setRatio(EpEditorCustom.Ratio.LANDSCAPE);
        } else if (hasPortrait && hasLandscape) {
            // Mixed orientations: follow the first video
            VideoDetail videoDetail = videoDetails.get(0);
            // If the first clip is square, neither branch runs and the ratio is left as the editor
            // had it.
            if (videoDetail.height > videoDetail.width) {
                epEditorCustom.setRatio(EpEditorCustom.Ratio.PORTRAIT);
            } else if (videoDetail.height < videoDetail.width) {
                epEditorCustom.setRatio(EpEditorCustom.Ratio.LANDSCAPE);
            }
        }
    }


    /**
     * Packs the video path, optional music path and delete flag under the keys onCreate reads
     * back.
     */
    public static Bundle getBundle(String url,String music,boolean deleteVideo) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("music", music);
        bundle.putBoolean("deleteVideo", deleteVideo);
        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Asks whichever host activity it is to re-evaluate the banner ad; other hosts are left
        // alone.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showAdView();
        } else if (getActivity() instanceof SubActivity) {
            ((SubActivity) getActivity()).showAdView();
        }
        View view = inflater.inflate(R.layout.speed, container, false);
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
        // The frame is measured only once per fragment instance; later calls reuse pointView
        // through onResume.
        if (pointView == null) {
            setWidthHeight(flMain);
        }

        speedseek.setOnProgressChangedListener(new Croller.onProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                // The dial is clamped to a minimum of half speed
                if(progress<50){
                    progress=50;
                    speed = progress / 100f;
                    // Pushes the dial itself back to 50 so what the dial shows matches the clamped
                    // speed.
                    speedseek.setProgress(50);
                } else {
                    speed = progress / 100f;
                }
                speedseek.setLabel(""+progress);
                    // Text bands by progress: 50–75 Slower, 76–99 Slow, 100 Normal, 101–149 Fast,
                    // 150 and up Faster; for example, 130 gives speed 1.3 and the text "Fast".
                    if(progress<100) {
                        if (progress<100 && progress>75) {
                            speedtext.setText("Slow");
                        }
                        else {
                            speedtext.setText("Slower");
                        }
                    }
                    else if(progress>100){
                        if(progress>100 && progress<150){
                            speedtext.setText("Fast");
                        }
                        else{
                            speedtext.setText("Faster");
                        }
                    }
                    else{
                        speedtext.setText("Normal");
                    }
            }
        });
        // Starts the dial at normal speed; this runs after the listener is set, so the listener
        // may also fire and set speed to 1.0.
        speedseek.setProgress(100);
        speedseek.setLabel("100");
        speedtext.setText("Normal");
    }


    /**
     * Waits for flMain's first global layout, then removes the listener so it acts once. It
     * records the measured size and resizes the frame to fit the editor's ratio.
     */
    private void setWidthHeight(final View view) {
        if (view != null) {
            final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        pointView = new Point(view.getWidth(), view.getHeight());
                        setWidthHeight(pointView);
                    }
                });
            }
        }
    }


    /**
     * Resizes flMain to the largest box with the editor's output ratio that fits inside the given
     * area.
     */
    public void setWidthHeight(Point pointView) {
        Point pointBitmap = epEditorCustom.getWidthHeight();
        Point pointResize = getWidthHeight(pointBitmap, pointView);
        ViewGroup.LayoutParams layoutParams = flMain.getLayoutParams();
        layoutParams.width = pointResize.x;
        layoutParams.height = pointResize.y;
        flMain.setLayoutParams(layoutParams);

    }

    /**
     * Fits by width first and falls back to height when too tall. Example: 1280x720 in a 1080x1500
     * view gives 1080x607, but in a 1080x500 view the height 607 exceeds 500, so it becomes
     * 888x500; fractions are truncated.
     */
    private Point getWidthHeight(Point pointBitmap, Point pointView) {
        float bitmapWidth = pointBitmap.x;
        float bitmapHeight = pointBitmap.y;
        float bitmapRatioWeH = bitmapWidth / bitmapHeight;

        float viewResizeHeight = pointView.x / bitmapRatioWeH;
        float viewResizeWidth = pointView.x;

        if (viewResizeHeight > pointView.y) {
            viewResizeHeight = pointView.y;
            viewResizeWidth = viewResizeHeight * bitmapRatioWeH;
        }
        return new Point((int) viewResizeWidth, (int) viewResizeHeight);
    }


    /**
     * Makes the music follow the video's current state, starting or pausing it as needed, and
     * swaps the button icon to match.
     */
    private void setPlayPauseButton() {
        if (videoView.isPlaying()) {
            if (media != null && !media.isPlaying()) {
                media.start();
            }
            ivPlayPause.setImageResource(R.mipmap.pause);
        } else {
            if (media != null && media.isPlaying()) {
                media.pause();
            }
            ivPlayPause.setImageResource(R.mipmap.play);
        }
    }


    /**
     * Points the player at the video and sets the blurred background when that option is on. The
     * music block only acts on a player that is already playing: it restarts the track from the
     * beginning. Starting playback is left to onPrepared.
     */
    private void initVideo() {
        try {

            videoView.setVideoPath(videoDetails.get(0).path);

            if (sharedPrefUtils.isBlurBg(getActivity())) {
                ivBlurBg.setImageBitmap(videoDetails.get(0).bitmap);
            }
            if (audiofile != null){
                if (media != null) {
                    if (media.isPlaying()) {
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
                }
            }

        } catch (Exception e) {
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Runs each time the video is prepared, including after the completion listener calls
     * initVideo again, so every loop of the video passes through here.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mPlayer) {
            videoView.onPrepared(mPlayer);
            System.out.println("prepare");

            progressBar.setVisibility(View.GONE);
            // The old music player is stopped if it is playing and released before a new one is
            // created. Each prepare therefore starts the music again, looping, alongside the
            // video. A track the player cannot load is left silent.
            if (media != null) {
                if (media.isPlaying()) {
                    media.stop();
                }
                media.release();
                media=null;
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

                // Video playback starts only after the music is set up, so setPlayPauseButton
                // below sees the video playing and leaves the music running.
                videoView.start();

            setPlayPauseButton();

        }
    };



    /**
     * Reloads the same video when it ends, which leads to onPrepared and restarts the video
     * together with its music.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mPlayer) {
            initVideo();

        }
    };

    /**
     * Finishes the host activity with a slide-out animation rather than popping only this
     * fragment.
     */
    public void onBackPressed() {
        getActivity().supportFinishAfterTransition();
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses both players but does not change the icon; onResume calls setPlayPauseButton to
        // show the paused state.
        videoView.pause();
        if (media != null) {
            if (media.isPlaying()) {
                media.pause();

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pointView != null) {
            setWidthHeight(pointView);
        }
        setPlayPauseButton();
        // Shows either the blurred frame or a plain color from the shared preferences as the
        // background, so a setting changed elsewhere takes effect on return.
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
    @OnClick({R.id.done, R.id.cancel, R.id.ivPlayPause})
    void onClick(View view) {
        switch (view.getId()) {


            case R.id.cancel:
                onBackPressed();
                break;
            case R.id.done:
                // Encoding uses the fragment's original path argument, not a VideoDetail entry.
                speedVideo(path);

                break;
            case R.id.ivPlayPause:
                onClickVideoPlayPause();
                break;
        }
    }
    private void onClickVideoPlayPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            if (media != null) {
                if (media.isPlaying()) {
                    media.pause();

                }
            }
        } else {
            videoView.start();
            if (media != null) {
                if (!media.isPlaying()) {
                    media.start();


                }
            }
        }
        setPlayPauseButton();
    }
    /**
     * Pauses playback and shows a progress dialog. It then reads fresh metadata for the path and
     * starts the speed change into a new temporary .mp4, returning that file's path.
     */
    private String speedVideo(String path) {
        if (videoView.isPlaying()) {
            videoView.pause();
            if (media != null) {
                if (media.isPlaying()) {
                    media.pause();
                }
            }
        }
        setPlayPauseButton();
        textView = ((BaseActivity) getActivity()).showProgressDialog(false);
        if (textView != null) {
            textView.setText("Adjusting Video\nPlease Wait\n0%");
        }
        // The output file path is fixed before encoding starts, so every callback below refers to
        // the same file.
        final File outPut = ImageUtility.getInstance().getOutputMediaTempFile(".mp4");

            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(path);

            int duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int orientation = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                orientation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            if (orientation == 90 || orientation == 270) {
                int temp = width;
                width = height;
                height = temp;
            }

            // No bitmap is needed here; this detail only carries the path, duration and
            // rotation-corrected size to the encoder.
            VideoDetail videoDetail = new VideoDetail(path, duration, width, height, orientation, null);
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

        // Round the speed to one decimal place before encoding
        DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
        // The US symbols make the decimal separator a dot, so Float.valueOf can parse the text in
        // any locale. For example, 0.83 formats as "0.8" and 1.37 as "1.4".
        float roundedSpeed =Float.valueOf(df.format(speed));
                epEditorCustom .speed(getActivity(),videoDetail,outPut.getPath(),roundedSpeed, new OnEditorListener() {
                    @Override
                    public void onSuccess() {
                        ((BaseActivity) getActivity()).closeProgressDialog();
                        // On success the output path goes back to the launching activity as
                        // RESULT_OK under the key "path", and then the screen closes.
                        if (outPut.getPath() != null) {
                            Intent intent = new Intent();
                            intent.putExtra("path", outPut.getPath());
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            onBackPressed();
                        }

                    }

                    @Override
                    public void onFailure() {
                        ((BaseActivity) getActivity()).closeProgressDialog();

                    }

                    @Override
                    public void onProgress(float v) {
                        // Skips progress values whose percent saturates the int cast, such as
                        // infinite v. Otherwise, for example, v = 0.42 shows "42%" on the dialog.
                        if ((int) (v * 100) != Integer.MAX_VALUE) {
                            String p = "" + Html.fromHtml("<b>" + (int) (v * 100) + "%</b> ");


                            if (textView != null) {
                                textView.setText("Adjusting Video\nPlease Wait\n" + p);
                            }
                        }
                    }
                });

        return outPut.getPath();
    }
}
