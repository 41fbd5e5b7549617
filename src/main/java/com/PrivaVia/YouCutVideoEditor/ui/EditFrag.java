/*
 * Runs the multi-clip editing screen. It reads each clip's duration, size, rotation and a blurred
 * thumbnail, then plays the clips one after another in a Player, with a seek bar that spans their
 * combined length. The user can pick a frame ratio, a background colour or blur, a looping theme
 * overlay clip and a music track. Tool buttons send the current clip to trim, speed, compress,
 * text and sticker screens, and onActivityResult puts each returned path into paths and rebuilds
 * the clip data. Export runs onDoneClick or savewithwatermark, then loopMusic, then mergeVideo,
 * then addAudio if a track is set, then setVideoLength, onMerge and addVideoToVideo if a theme is
 * visible, and ends in DoneFragment. All these steps share paths, videoDetails, playingVideoPos,
 * audiofile, current_frame and vidDur, so videoSizeSetup must run again whenever paths changes.
 */
package com.PrivaVia.YouCutVideoEditor.ui;

import VideoHandle.EpEditor;
import VideoHandle.EpVideo;
import VideoHandle.OnEditorListener;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.PrivaVia.YouCutVideoEditor.MainActivity;
import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.adapter.ColorsListAdapter;
import com.PrivaVia.YouCutVideoEditor.adapter.ImageListAdapter;
import com.PrivaVia.YouCutVideoEditor.adapter.ThemeAdapter;
import com.PrivaVia.YouCutVideoEditor.baseclass.BaseActivity;
import com.PrivaVia.YouCutVideoEditor.component.BlurBuilder;
import com.PrivaVia.YouCutVideoEditor.component.EpEditorCustom;
import com.PrivaVia.YouCutVideoEditor.model.VideoDetail;
import com.PrivaVia.YouCutVideoEditor.utility.AppUtilityMethods;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBack;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBackVideo;
import com.PrivaVia.YouCutVideoEditor.utility.ImageUtility;
import com.PrivaVia.YouCutVideoEditor.utility.SharedPrefUtils;
import com.PrivaVia.YouCutVideoEditor.view.Player;
import com.PrivaVia.YouCutVideoEditor.view.TextureVideoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ringdroid.RingdroidSelectActivity;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class EditFrag extends Fragment {
    /**
     * Static, so every instance of this fragment shares one ad. onCreate creates and loads a new
     * one each time, and each successful export path shows it if it has loaded and the host
     * reports no ad-free state.
     */
    static InterstitialAd interstitial;
    @BindView(R.id.flMain)
    FrameLayout flMain;
    @BindView(R.id.flMain1)
    RelativeLayout flMain1;
    @BindView(R.id.ivBlurBg)
    ImageView ivBlurBg;

    @BindView(R.id.videoView)
    Player videoView;
    @BindView(R.id.themeplayer)
    TextureVideoView themeplayer;
    @BindView(R.id.sbVideoHandler)
    SeekBar sbVideoHandler;
    @BindView(R.id.tvProgressTime)
    TextView tvProgressTime;
    @BindView(R.id.tvDuration)
    TextView tvDuration;
    @BindView(R.id.progressBar)
    View progressBar;
    @BindView(R.id.videolayout)
    RecyclerView videolayout;
    @BindView(R.id.ivPlayPause)
    ImageView ivPlayPause;

    @BindView(R.id.rvColors)
    RecyclerView rvColors;
    @BindView(R.id.swBlurBg)
    SwitchCompat swBlurBg;
    @BindView(R.id.viewDisable)
    View viewDisable;
    @BindView(R.id.backgroundlayout)
    CardView backgroundlayout;
    @BindView(R.id.edithorizontal)
    HorizontalScrollView edithorizontal;
    /**
     * Colour resources for the ratio buttons. setSelectionOfRatio paints all three with
     * NORMAL_COLOR and the active one with SELECTED_COLOR.
     */
    private final int NORMAL_COLOR = R.color.colorAccent;
    private final int SELECTED_COLOR = R.color.click2;
    @BindView(R.id.ivLandscape)
    ImageView ivLandscape;
    @BindView(R.id.tvLandscape)
    TextView tvLandscape;
    @BindView(R.id.ivSquare)
    ImageView ivSquare;
    @BindView(R.id.tvSquare)
    TextView tvSquare;
    @BindView(R.id.ivVertical)
    ImageView ivVertical;
    @BindView(R.id.tvVertical)
    TextView tvVertical;
    @BindView(R.id.shapelayout)
    CardView shapelayout;
    /**
     * audiofile is the chosen music track, and null means no music. loopMusic may point it at a
     * longer looped copy. outPath is the merged output that mergeVideo writes and its success
     * callback hands on.
     */
    String audiofile, outPath;
    String finalAudiopath;
    /**
     * Preview player for the music track. The play/pause helpers keep it in step with videoView,
     * and onDestroy releases it. While audiofile is non-null this holds a prepared player, because
     * setAudioFile clears audiofile whenever preparing fails.
     */
    MediaPlayer media;
    /**
     * Index into current_frame, themeicons and themename. Position 0 means no theme, and picking
     * it hides themeplayer.
     */
    int selectedThemePosition = 0;
    @BindView(R.id.themeLayout)
    CardView themeLayout;
    @BindView(R.id.themerecycle)
    RecyclerView themerecycle;

    String format;
    /**
     * Pixel offset for sliding the shape, background and theme panels out of view. onBackPressed
     * treats a panel whose translationY is 0 as open.
     */
    int heightslide;
    /**
     * Text view of the shared progress dialog. The ratio switches and every export step reuse it,
     * so each step only rewrites its text.
     */
    TextView textView;
    View view;

    public boolean acheck = false;
    /**
     * One of the three theme clip tables below, matching the current ratio. videoSizeSetup and
     * setSelectionOfRatio switch it, and playback and export index it with selectedThemePosition.
     */
    public int[] current_frame;
    /**
     * Index into outputExtensions, set by savewithwatermark. For example, 2 selects ".mov" when
     * videoFormat runs.
     */
    int positionFormat = 0;
    private String[] outputExtensions = {".mp4", ".3gp", ".mov", ".mkv", ".avi"};
    /**
     * Mix levels passed to the music step. onCreate starts them at music 1.0 and video 0.0.
     * setAudio makes them add up to one, so a track volume of 0.7 leaves the clips' own sound at
     * about 0.3.
     */
    float audioVolume, videoVolume;
    /**
     * Whether the music repeats. In preview it sets MediaPlayer looping, and on export loopMusic
     * only builds a repeated track when this is true.
     */
    boolean loop = true;
    /**
     * Each table has eight entries that line up by index with themeicons and themename. Entry 0
     * repeats entry 1 and pairs with "None".
     */
    public int[] square_frame = {R.raw.video1, R.raw.video1, R.raw.video2, R.raw.video3, R.raw.video4, R.raw.video5, R.raw.video6, R.raw.video7};
    public int[] portrait_frame = {R.raw.videover1, R.raw.videover1, R.raw.videover2, R.raw.videover3, R.raw.videover4, R.raw.videover5, R.raw.videover6, R.raw.videover7};
    public int[] landscape_frame = {R.raw.videohor1, R.raw.videohor1, R.raw.videohor2, R.raw.videohor3, R.raw.videohor4, R.raw.videohor5, R.raw.videohor6, R.raw.videohor7};
    private Handler mHandler;
    /**
     * Sum of all clip durations in milliseconds. It is the seek bar's maximum and the total shown
     * in tvDuration.
     */
    private int totalVideoLengthInMs;
    /**
     * One entry per path, in the same order. The seek and timeline code index this list and paths
     * with the same positions.
     */
    private ArrayList<VideoDetail> videoDetails;
    /**
     * Index of the clip now in the preview. Every tool button and every result in onActivityResult
     * applies to this clip.
     */
    private int playingVideoPos;
    /**
     * Position inside the current clip, saved by onPause and restored by onResume. A value of 0
     * means there is nothing to restore.
     */
    private int stopPositionForPause;
    private boolean mResetSeekBar;
    private ImageUtility imageUtility;
    private AppUtilityMethods appUtilityMethods;
    private EpEditorCustom epEditorCustom;
    private ColorsListAdapter colorsListAdapter;
    /**
     * Measured size of flMain's area, null until the first layout pass. Each frame refit fits the
     * chosen ratio inside it.
     */
    private Point pointView;
    private SharedPrefUtils sharedPrefUtils;
    ArrayList<String> paths;
    public int[] themeicons = {
            R.drawable.none,
            R.drawable.thumb1,
            R.drawable.thumb2,
            R.drawable.thumb3,
            R.drawable.thumb4,
            R.drawable.thumb5,
            R.drawable.thumb6,
            R.drawable.thumb7
    };
    public String[] themename = {
            "None",
            "Bubble",
            "Heart",
            "Star",
            "Azure",
            "Glitter",
            "Abstract",
            "Web"
    };

    /**
     * Saves the blur choice, so later colour picks, ratio switches and mergeVideo all read the
     * same flag. viewDisable is shown only while blur is on.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == swBlurBg) {
                sharedPrefUtils.setBlurBg(getActivity(), isChecked);
                if (isChecked) {
                    viewDisable.setVisibility(View.VISIBLE);
                } else {
                    viewDisable.setVisibility(View.GONE);
                }
            }
        }
    };


    /**
     * Builds the arguments onCreate expects. The list is stored under "paths", and onCreate reads
     * it back with the same key.
     */
    public static Bundle getBundle(ArrayList<String> url) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("paths", url);
        return bundle;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() returns null for an instance created without getBundle, so this line
        // fails for such an instance.
        paths = getArguments().getStringArrayList("paths");
        imageUtility = ImageUtility.getInstance();
        appUtilityMethods = AppUtilityMethods.getInstance();
        mHandler = new Handler();
        videoDetails = new ArrayList<>();
        epEditorCustom = EpEditorCustom.getInstance();
        sharedPrefUtils = SharedPrefUtils.getInstance();
        // Runs before any view exists, so it only fills videoDetails, totalVideoLengthInMs, the
        // editor ratio and current_frame.
        videoSizeSetup(paths);
        // The ad starts loading here so it has time to be ready by the time an export finishes.
        interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId(getResources().getString(R.string.add_idntra));
        interstitial.loadAd(new AdRequest.Builder().build());
        loop = true;
        audioVolume = 1.0f;
        videoVolume = 0.0f;
    }

    /**
     * Builds an android.resource URI for the raw clip at this index of current_frame. Because
     * current_frame depends on the ratio, the same theme index plays a different clip after a
     * ratio change.
     */
    private String getThemeClipUri(int position) {
        return "android.resource://" + getActivity().getPackageName() + "/" + current_frame[position];
    }

    /**
     * Stops any overlay that is playing, loads the chosen clip and starts it only once it is
     * prepared. setVideoPath loads asynchronously, so the clip starts later than this call
     * returns.
     */
    private void playThemeClip(int position) {
        if (themeplayer != null && themeplayer.isPlaying()) {
            themeplayer.stopPlayback();
        }
        selectedThemePosition = position;
        themeplayer.setVisibility(View.VISIBLE);
        themeplayer.setVideoPath(getThemeClipUri(position));
        themeplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping lets the overlay run for the whole preview, however long the clips are.
                mp.setLooping(true);
                startThemePlayback();
            }
        });
    }

    private void startThemePlayback() {
        themeplayer.start();
    }

    /**
     * Rebuilds videoDetails and totalVideoLengthInMs from scratch for every path, then picks the
     * frame ratio and theme table from the clips' orientations. It must run again after any change
     * to paths, because the seek bar, the timeline and the export all read its results.
     */
    private void videoSizeSetup(ArrayList<String> paths) {
        if (videoDetails != null && videoDetails.size() > 0) {
            videoDetails.clear();
        }
        totalVideoLengthInMs = 0;
        for (String path : paths) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(path);
            // Integer.parseInt throws on a null metadata value, so a file without duration, size
            // or rotation metadata stops setup here.
            int dur = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            }
            // Swaps width and height for rotated recordings. A 1920x1080 stream tagged with
            // rotation 90 is stored as 1080x1920, so it counts as portrait.
            if (rotation == 90 || rotation == 270) {
                int temp = width;
                width = height;
                height = temp;
            }
            // getFrameAtTime takes microseconds, so this asks for a sync frame near 900 µs into
            // clips of at least 1000 ms and near 100 µs into shorter ones.
            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(dur >= 1000 ? 900 : 100, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The frame is scaled to 720x720 and blurred with radius 8. It becomes the clip's
            // background image whenever blur is on.
            bitmap = imageUtility.getExactSizeBitmap(bitmap, 720, 720);
            bitmap = BlurBuilder.blur(getActivity(), bitmap, 8);
            videoDetails.add(new VideoDetail(path, dur, width, height, rotation, bitmap));
            totalVideoLengthInMs += dur;
        }
        // All square clips give SQUARE. Portrait plus square clips give PORTRAIT, and landscape
        // plus square give LANDSCAPE. When portrait and landscape are mixed, the first clip
        // decides; for example 1080x1920 followed by 1920x1080 gives PORTRAIT. If the first clip
        // is square in a mixed set, neither inner branch runs, so the ratio keeps its previous
        // value.
        boolean portrait = false, landscape = false;
        // Sets current_frame from the last clip only. The chain below overwrites it in every case
        // except a mixed set that starts with a square clip.
        for (VideoDetail videoDetail : videoDetails) {
            if (videoDetail.height > videoDetail.width) {
                portrait = true;
                current_frame = portrait_frame;
            } else if (videoDetail.height < videoDetail.width) {
                landscape = true;
                current_frame = landscape_frame;
            } else {
                current_frame = square_frame;
            }
        }
        if (!portrait && !landscape) {
            epEditorCustom.setRatio(EpEditorCustom.Ratio.SQUARE);
            current_frame = square_frame;
        } else if (portrait && !landscape) {
            epEditorCustom.setRatio(EpEditorCustom.Ratio.PORTRAIT);
            current_frame = portrait_frame;
        } else if (!portrait && landscape) {
            epEditorCustom.setRatio(EpEditorCustom.Ratio.LANDSCAPE);
            current_frame = landscape_frame;
        } else if (portrait && landscape) {
            VideoDetail videoDetail = videoDetails.get(0);
            if (videoDetail.height > videoDetail.width) {
                epEditorCustom.setRatio(EpEditorCustom.Ratio.PORTRAIT);
                current_frame = portrait_frame;
            } else if (videoDetail.height < videoDetail.width) {
                epEditorCustom.setRatio(EpEditorCustom.Ratio.LANDSCAPE);
                current_frame = landscape_frame;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ((BaseActivity) getActivity()).getSupportActionBar().show();
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((BaseActivity) getActivity()).showMenuDelete(false);
        ((BaseActivity) getActivity()).showMenuDone(true);
        ((BaseActivity) getActivity()).showMenuReset(false);
        ((BaseActivity) getActivity()).showMenuSetting(false);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showAdView();
        } else if (getActivity() instanceof SubActivity) {
            ((SubActivity) getActivity()).showAdView();
        }
        // The @BindView fields are null until ButterKnife.bind runs here.
        View view = inflater.inflate(R.layout.frag_edit, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Listeners are attached before initVideo, so the first onPrepared and onCompletion reach
        // this fragment.
        super.onViewCreated(view, savedInstanceState);
        OverScrollDecoratorHelper.setUpOverScroll(edithorizontal);
        videolayout.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        progressBar.setVisibility(View.VISIBLE);
        videoView.requestFocus();
        videoView.setOnPreparedListener(onPreparedListener);
        videoView.setOnCompletionListener(onCompletionListener);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch on the player so that a confirmed single tap toggles
                // playback through gestureDetector.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        themeplayer.requestFocus();
        themeplayer.setVisibility(View.GONE);
        initVideo();
        // pointView is a field, so it survives view recreation. The layout listener is only needed
        // the first time the view is created.
        if (pointView == null) {
            setWidthHeight(flMain);
        }
        setImageListAdapter(view,paths);
        sbVideoHandler.setOnSeekBarChangeListener(seekBarChangeListener);
        // The three option panels start shifted down by dp200, out of view. The shape, bg and
        // theme buttons slide them back to 0.
        heightslide = (int) getResources().getDimension(R.dimen.dp200);
        shapelayout.animate()
                .translationY(heightslide);
        backgroundlayout.animate()
                .translationY(heightslide);
        themeLayout.animate()
                .translationY(heightslide);
        setSelectionOfRatio();
        boolean isBlur = sharedPrefUtils.isBlurBg(getActivity());
        // The stored state is applied before the listener is attached, so restoring it does not
        // write the preference again.
        swBlurBg.setChecked(isBlur);
        swBlurBg.setOnCheckedChangeListener(onCheckedChangeListener);
        if (isBlur) {
            viewDisable.setVisibility(View.VISIBLE);
        } else {
            viewDisable.setVisibility(View.GONE);
        }
        rvColors.setLayoutManager(new GridLayoutManager(getActivity(), 5, GridLayoutManager.VERTICAL, false));
        if (colorsListAdapter == null) {
            // Saves the picked colour, refits the frame, then shows either the flat colour or the
            // current clip's blurred thumbnail, depending on the blur setting.
            colorsListAdapter = new ColorsListAdapter(getActivity(), new ICallBack() {
                @Override
                public void onComplete(Object object) {
                    int color = ((Integer) object);
                    sharedPrefUtils.setColor(getActivity(), color);
                    if (pointView != null) {
                        setWidthHeight(pointView);
                    }
                    if (!sharedPrefUtils.isBlurBg(getActivity())) {
                        ivBlurBg.setImageBitmap(null);
                        flMain.setBackgroundColor(sharedPrefUtils.getColor(getActivity()));
                    } else {
                        ivBlurBg.setImageBitmap(videoDetails.get(playingVideoPos).bitmap);
                    }
                }
            });
        }
        rvColors.setAdapter(colorsListAdapter);
        // The preview always opens in square ratio. setSelectionOfRatio then also points
        // current_frame at the square theme clips, whatever videoSizeSetup chose.
        epEditorCustom.setRatio(EpEditorCustom.Ratio.SQUARE);
        setSelectionOfRatio();
        if (pointView != null) {
            setWidthHeight(pointView);
        }
        if (!sharedPrefUtils.isBlurBg(getActivity())) {
            ivBlurBg.setImageBitmap(null);
            flMain.setBackgroundColor(sharedPrefUtils.getColor(getActivity()));
        } else {
            ivBlurBg.setImageBitmap(videoDetails.get(playingVideoPos).bitmap);
        }
        themerecycle.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Position 0 ("None") hides the overlay. Any other position plays that clip from the theme
        // table of the current ratio.
        ThemeAdapter themeAdapter = new ThemeAdapter(getActivity(), themeicons, themename, new ICallBack() {
            @Override
            public void onComplete(Object object) {
                selectedThemePosition = (int) object;
                if (selectedThemePosition == 0) {
                    themeplayer.setVisibility(View.GONE);
                } else {
                    themeplayer.setVisibility(View.VISIBLE);
                    playThemeClip(selectedThemePosition);
                }
            }
        });
        themeAdapter.blackText = true;
        themerecycle.setAdapter(themeAdapter);
    }

    private void setImageListAdapter(View view, ArrayList<String> paths) {
        // A tap on a thumbnail makes that clip current and reloads the preview. onCompleteResult
        // opens trim for it with request 2001, which onActivityResult handles.
        ImageListAdapter imageListAdapter = new ImageListAdapter(getActivity(), paths, new ICallBackVideo() {
            @Override
            public void onComplete(Object object) {
                playingVideoPos = (int) object;
                initVideo();
            }
            @Override
            public void onCompleteResult(Object object) {
                playingVideoPos = (int) object;
                ((MainActivity) getActivity()).launchSubActivityForResult(VideoTrimFrag.class.getCanonicalName(), VideoTrimFrag.getBundle(paths.get(playingVideoPos),false), 2001);
            }
        });
        videolayout.setAdapter(imageListAdapter);
    }

    /**
     * Loads the current clip into the player, and onPreparedListener starts it. With blur on, the
     * background changes to that clip's thumbnail. Any exception, such as an index past the end of
     * videoDetails, is logged and leaves the preview as it was.
     */
    private void initVideo() {
        try {
            videoView.setVideoPath(videoDetails.get(playingVideoPos).path);
            if (sharedPrefUtils.isBlurBg(getActivity())) {
                ivBlurBg.setImageBitmap(videoDetails.get(playingVideoPos).bitmap);
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Moves to the next clip and wraps to 0 after the last one, so the preview cycles through all
     * clips. With three clips the order is 0, 1, 2, 0.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playingVideoPos < videoDetails.size() - 1) {
                ++playingVideoPos;
            } else {
                playingVideoPos = 0;
            }
            initVideo();
        }
    };

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The Player gets the prepared MediaPlayer first, before playback starts.
            videoView.onPrepared(mp);
            System.out.println("prepare");
            // Hiding the spinner also unlocks onClick, which ignores every button while
            // progressBar is shown.
            progressBar.setVisibility(View.GONE);
            videoView.start();
            setPlayPauseButton();
            // Removing any pending tick before posting a new one keeps a single update loop
            // running across clip changes.
            mHandler.removeCallbacks(updateTimeTask);
            updateProgressBar();
        }
    };


    /**
     * Pauses or resumes the video, the theme overlay and the music together. The timeline ticks
     * stop while paused and restart on play.
     */
    private void onClickVideoPlayPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            if (themeplayer.isPlaying()) {
                themeplayer.pause();
            }
            if (media != null) {
                if (media.isPlaying()) {
                    media.pause();
                }
            }
            mHandler.removeCallbacks(updateTimeTask);
        } else {
            // mResetSeekBar makes the next play start the clip from 0 and is cleared on use.
            if (mResetSeekBar) {
                mResetSeekBar = false;
                videoView.seekTo(0);
            }
            videoView.start();
            if (!themeplayer.isPlaying()) {
                themeplayer.start();
            }
            if (media != null) {
                if (!media.isPlaying()) {
                    media.start();
                }
            }
            updateProgressBar();
        }

        setPlayPauseButton();
    }

    private void updateProgressBar() {
        // Schedules the first tick after 10 ms. updateTimeTask then reposts itself until something
        // removes it.
        mHandler.postDelayed(updateTimeTask, 10);
    }


    /**
     * Turns the clip position into a timeline position by adding the durations of all earlier
     * clips. With clips of 4000 and 6000 ms, 1500 ms into clip 1 shows as 5500 of 10000.
     */
    private Runnable updateTimeTask = new Runnable() {

        public void run() {
            int currPos = videoView.getCurrentPosition();
            for (int i = 0; i < playingVideoPos; i++) {
                currPos += videoDetails.get(i).duration;
            }
            // The timeline reads exactly 0 only at the very start of clip 0. At that point a
            // playing track is reloaded and restarted, so the music lines up with the first clip
            // again.
            if (currPos == 0 && media != null) {
                if (media.isPlaying()) {
                    media.stop();
                    media.reset();
                    try {
                        media.setDataSource(audiofile);
                        media.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (loop) {
                        media.setLooping(true);
                    }
                    media.start();

                }
            }
            sbVideoHandler.setProgress(currPos);
            sbVideoHandler.setMax(totalVideoLengthInMs);
            tvProgressTime.setText(appUtilityMethods.convertMillisecondsToDuration(currPos));
            tvDuration.setText(appUtilityMethods.convertMillisecondsToDuration(totalVideoLengthInMs));
            mHandler.postDelayed(this, 10);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mHandler.removeCallbacks(updateTimeTask);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Stops ticks while the new position is applied. updateProgressBar below restarts
            // them.
            mHandler.removeCallbacks(updateTimeTask);
            // The bar spans the whole timeline: the clip that holds the position plays from its
            // own offset.
            int position = seekBar.getProgress();
            // Walks the clips, subtracting each duration the position passes. With 4000, 6000 and
            // 3000 ms clips, progress 7000 becomes clip 1 at 3000 ms. The loop stops at the last
            // clip, so a position past the end stays inside the last clip.
            int clip = 0;
            while (clip < videoDetails.size() - 1 && position >= videoDetails.get(clip).duration) {
                position -= videoDetails.get(clip++).duration;
            }
            // Only a change of clip reloads the player's source. Within the same clip a plain seek
            // is enough.
            if (clip != playingVideoPos) {
                playingVideoPos = clip;
                initVideo();
            }
            videoView.seekTo(position);

            updateProgressBar();
        }
    };

    /**
     * Only a single tap that is not part of a double tap toggles playback.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onClickVideoPlayPause();
            return true;
        }
    });

    @Override
    public void onPause() {
        super.onPause();
        // The position is taken within the current clip. onResume seeks back to it but does not
        // start playback.
        stopPositionForPause = videoView.getCurrentPosition();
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
        // Zero is the "nothing saved" value, so a pause exactly at the start of a clip restores
        // nothing.
        if (stopPositionForPause != 0) {
            videoView.seekTo(stopPositionForPause);
            stopPositionForPause = 0;
        }
        // Also pauses the music when the video is not playing, since setPlayPauseButton keeps the
        // two in step.
        setPlayPauseButton();
    }

    /**
     * Waits for the view's first layout pass, removes the listener so it runs once, then stores
     * the measured size in pointView and fits the frame to it. Releases before JELLY_BEAN only
     * have the older removal method.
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
     * Scales the ratio size to fill the view's width, then to fill its height if the first result
     * is too tall, keeping the aspect ratio. For example, 1080x1920 in a 1000x800 area first gives
     * about 1000x1778, which is too tall, so the result is 450x800. A square in the same area
     * becomes 800x800.
     */
    private Point getWidthHeight(Point pointBitmap, Point pointView) {
        float width = pointBitmap.x;
        float height = pointBitmap.y;
        float ratio = width / height;
        float newHeight = pointView.x / ratio;
        float newWidth = pointView.x;
        if (newHeight > pointView.y) {
            newHeight = pointView.y;
            newWidth = newHeight * ratio;
        }
        return new Point((int) newWidth, (int) newHeight);
    }

    @Override
    public void onDestroy() {
        if (themeplayer != null && themeplayer.isPlaying()) {
            themeplayer.stopPlayback();
        }
        // Stops the tick loop, so the Runnable no longer runs against this destroyed fragment.
        mHandler.removeCallbacks(updateTimeTask);
        if (media != null) {
            media.release();
            media = null;
        }
        super.onDestroy();
    }

    public void setWidthHeight(Point pointView) {
        // EpEditorCustom supplies the frame size for its current ratio. Call setRatio before this
        // method, or the old frame shape is kept.
        Point pointBitmap = epEditorCustom.getWidthHeight();
        Point point = getWidthHeight(pointBitmap, pointView);
        ViewGroup.LayoutParams params = flMain.getLayoutParams();
        ViewGroup.LayoutParams params1 = flMain1.getLayoutParams();
        params.width = point.x;
        params.height = point.y;
        // flMain and flMain1 get the same size, so the background layer and the player layer stay
        // aligned.
        params1.width = point.x;
        params1.height = point.y;
        flMain1.setLayoutParams(params1);
        flMain.setLayoutParams(params);
    }

    @OnClick({R.id.sticker, R.id.bg, R.id.edit, R.id.compressor, R.id.contLandscape, R.id.contSquare, R.id.music, R.id.shape, R.id.trim, R.id.contVertical, R.id.theme, R.id.speed, R.id.text, R.id.add, R.id.ivPlayPause, R.id.filter})
    void onClick(View view) {
        // Every button is ignored while the clip spinner is visible, that is, until the current
        // clip has been prepared.
        if (!progressBar.isShown()) {
            switch (view.getId()) {
                case R.id.ivPlayPause:
                    onClickVideoPlayPause();
                    break;
                case R.id.add:
                    // Allows at most 10 clips, and the picker is capped at the remaining slots.
                    // With 7 clips, up to 3 more can be chosen.
                    if (paths.size() < 10) {
                        openGallery(10 - paths.size(), false, true, true);
                    } else {
                        Toast.makeText(getActivity(), "At most 10 videos", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.text:
                    // Text and stickers use the same activity and request code 13322 and differ
                    // only in isText. The returned "path" replaces the current clip.
                    Intent textIntent = new Intent(getActivity(), EditTextStickers.class);
                    textIntent.putExtra("pathfinal", paths.get(playingVideoPos));
                    textIntent.putExtra("isText", true);
                    startActivityForResult(textIntent, 13322);
                    break;
                case R.id.sticker:
                    Intent stickerIntent = new Intent(getActivity(), EditTextStickers.class);
                    stickerIntent.putExtra("pathfinal", paths.get(playingVideoPos));
                    stickerIntent.putExtra("isText", false);
                    startActivityForResult(stickerIntent, 13322);
                    break;
                case R.id.edit:
                    Intent editIntent = new Intent(getActivity(), EditVideoActivity.class);
                    // Passes on the path that selectedImage returns for the current clip's file
                    // URI. No result is expected back.
                    editIntent.putExtra("pathfinal", imageUtility.selectedImage(getActivity(), Uri.fromFile(new File(paths.get(playingVideoPos))), ".mp4"));
                    startActivity(editIntent);
                    break;
                case R.id.compressor:
                    ((MainActivity) getActivity()).launchSubActivityForResult(CompressFrag.class.getCanonicalName(), CompressFrag.getBundle(paths.get(playingVideoPos), audiofile, false), 2101);
                    break;
                case R.id.music:
                    Intent intent = new Intent(getActivity(), RingdroidSelectActivity.class);
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Started through the activity, so the result goes to the activity's
                    // onActivityResult rather than straight to this fragment.
                    getActivity().startActivityForResult(intent, 13321);
                    break;
                case R.id.shape:
                    // Refreshes the ratio highlight before sliding the panel in.
                    setSelectionOfRatio();
                    shapelayout.animate()
                            .translationY(0);
                    break;
                case R.id.bg:
                    backgroundlayout.animate()
                            .translationY(0);
                    break;
                case R.id.theme:
                    themeLayout.animate()
                            .translationY(0);
                    break;
                case R.id.trim:
                    ((MainActivity) getActivity()).launchSubActivityForResult(VideoTrimFrag.class.getCanonicalName(), VideoTrimFrag.getBundle(paths.get(playingVideoPos),false), 2001);
                    break;
                case R.id.speed:
                    acheck = false;
                    ((MainActivity) getActivity()).launchSubActivityForResult(SpeedClass.class.getCanonicalName(), SpeedClass.getBundle(paths.get(playingVideoPos), audiofile, false), 2111);
                    break;
                case R.id.filter:
                    break;
                case R.id.contLandscape:
                    // The ratio switch order is: show the dialog, set the ratio, update the
                    // highlight and theme table, refit the frame, reapply the background, then
                    // restart a visible overlay with the same theme index from the new table. The
                    // dialog closes at the end of this same call.
                    if (!((BaseActivity) getActivity()).progresShowing()) {
                        textView = ((BaseActivity) getActivity()).showProgressDialog(false);
                    }
                    if (textView != null) {
                        textView.setText("Applying Theme" + "\n" + "Please Wait");
                    }

                    epEditorCustom.setRatio(EpEditorCustom.Ratio.LANDSCAPE);
                    setSelectionOfRatio();
                    if (pointView != null) {
                        setWidthHeight(pointView);
                    }
                    if (!sharedPrefUtils.isBlurBg(getActivity())) {
                        ivBlurBg.setImageBitmap(null);
                        flMain.setBackgroundColor(sharedPrefUtils.getColor(getActivity()));
                    } else {
                        ivBlurBg.setImageBitmap(videoDetails.get(playingVideoPos).bitmap);
                    }
                    if (themeplayer.getVisibility() == View.VISIBLE) {
                        playThemeClip(selectedThemePosition);
                    }
                    ((BaseActivity) getActivity()).closeProgressDialog();
                    break;
                case R.id.contSquare:
                    if (!((BaseActivity) getActivity()).progresShowing()) {
                        textView = ((BaseActivity) getActivity()).showProgressDialog(false);
                    }
                    if (textView != null) {
                        textView.setText("Applying Theme" + "\n" + "Please Wait");
                    }
                    // Same steps as the landscape switch, using the square ratio.
                    epEditorCustom.setRatio(EpEditorCustom.Ratio.SQUARE);
                    setSelectionOfRatio();
                    if (pointView != null) {
                        setWidthHeight(pointView);
                    }
                    if (!sharedPrefUtils.isBlurBg(getActivity())) {
                        ivBlurBg.setImageBitmap(null);
                        flMain.setBackgroundColor(sharedPrefUtils.getColor(getActivity()));
                    } else {
                        ivBlurBg.setImageBitmap(videoDetails.get(playingVideoPos).bitmap);
                    }
                    if (themeplayer.getVisibility() == View.VISIBLE) {
                        playThemeClip(selectedThemePosition);
                    }
                    ((BaseActivity) getActivity()).closeProgressDialog();
                    break;
                case R.id.contVertical:
                    if (!((BaseActivity) getActivity()).progresShowing()) {
                        textView = ((BaseActivity) getActivity()).showProgressDialog(false);
                    }
                    if (textView != null) {
                        textView.setText("Applying Theme" + "\n" + "Please Wait");
                    }

                    // Same steps as the landscape switch, using the portrait ratio.
                    epEditorCustom.setRatio(EpEditorCustom.Ratio.PORTRAIT);
                    setSelectionOfRatio();
                    if (pointView != null) {
                        setWidthHeight(pointView);
                    }
                    if (!sharedPrefUtils.isBlurBg(getActivity())) {
                        ivBlurBg.setImageBitmap(null);
                        flMain.setBackgroundColor(sharedPrefUtils.getColor(getActivity()));
                    } else {
                        ivBlurBg.setImageBitmap(videoDetails.get(playingVideoPos).bitmap);
                    }
                    if (themeplayer.getVisibility() == View.VISIBLE) {
                        playThemeClip(selectedThemePosition);
                    }
                    ((BaseActivity) getActivity()).closeProgressDialog();
                    break;
            }
        }
    }

    /**
     * Resets all three ratio buttons to the normal colour, then highlights the active one and
     * switches current_frame to match. Any ratio other than portrait or landscape counts as
     * square, so later overlays and exports use that ratio's clips.
     */
    private void setSelectionOfRatio() {
        EpEditorCustom.Ratio ratio = epEditorCustom.getRatio();
        int selectedColor = ContextCompat.getColor(getActivity(), SELECTED_COLOR);
        int normalColor = ContextCompat.getColor(getActivity(), NORMAL_COLOR);
        ivLandscape.setColorFilter(normalColor);
        ivSquare.setColorFilter(normalColor);
        ivVertical.setColorFilter(normalColor);
        tvLandscape.setTextColor(normalColor);
        tvSquare.setTextColor(normalColor);
        tvVertical.setTextColor(normalColor);
        if (ratio == EpEditorCustom.Ratio.PORTRAIT) {
            ivVertical.setColorFilter(selectedColor);
            tvVertical.setTextColor(selectedColor);
            current_frame = portrait_frame;
        } else if (ratio == EpEditorCustom.Ratio.LANDSCAPE) {
            ivLandscape.setColorFilter(selectedColor);
            tvLandscape.setTextColor(selectedColor);
            current_frame = landscape_frame;
        } else {
            ivSquare.setColorFilter(selectedColor);
            tvSquare.setTextColor(selectedColor);
            current_frame = square_frame;
        }
    }

    public void openGallery(int maxSelectable, boolean selectEqualToMax, boolean isCountable, boolean isVideoAlbum) {
        // Matisse.from(this) delivers the selection to this fragment with code 1123. Video mode
        // accepts MPEG, MP4, 3GPP, 3GPP2 and QuickTime, and image mode accepts JPEG and PNG.
        Matisse.from(this)
                .choose(isVideoAlbum ? MimeType.of(MimeType.MPEG, MimeType.MP4, MimeType.THREEGPP, MimeType.THREEGPP2, MimeType.QUICKTIME) : MimeType.of(MimeType.JPEG, MimeType.PNG))
                .theme(R.style.Matisse_Zhihu)
                .countable(isCountable)
                .maxSelectable(maxSelectable)
                .selectEqualToMax(selectEqualToMax)
                .allowPreviewOnImageClick(false)
                .isVideoAlbum(isVideoAlbum)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(1123);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    public void onSettingOpen() {

    }

    /**
     * Starts or pauses the music to match the video's state, then shows the matching icon: pause
     * while playing, play otherwise.
     */
    private void setPlayPauseButton() {
        if (videoView.isPlaying()) {
            if (media != null) {
                if (!media.isPlaying()) {
                    media.start();
                }
            }

            ivPlayPause.setImageResource(R.mipmap.pause);
        } else {
            if (media != null) {
                if (media.isPlaying()) {
                    media.pause();
                }
            }
            ivPlayPause.setImageResource(R.mipmap.play);
        }
    }

    /**
     * Blocks a second export while one is running. Each end path, whether finished or failed,
     * clears it again.
     */
    boolean doneclick = false;

    /**
     * Pauses the preview so export does not compete with playback, then runs the music step and
     * the merge.
     */
    public void onDoneClick() {
        if (!doneclick) {
            doneclick = true;
            if (doneclick && videoView.isPlaying()) {
                onClickVideoPlayPause();
            }
            loopMusic();
        }
    }

    public void onBackPressed() {
        // Closes the first open panel in the order shape, background, theme. Only when none is at
        // offset 0 does back leave the screen.
        if (shapelayout.getTranslationY() == 0) {
            shapelayout.animate()
                    .translationY(heightslide);
        } else if (backgroundlayout.getTranslationY() == 0) {
            backgroundlayout.animate()
                    .translationY(heightslide);
        } else if (themeLayout.getTranslationY() == 0) {
            themeLayout.animate()
                    .translationY(heightslide);
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Merges every clip into one video with the chosen blur or background colour. The output file
     * name depends on whether music is set. On success it continues with addAudio, or with the
     * theme overlay when themeplayer is visible, or else finishes by opening DoneFragment with the
     * merged file. An empty clip list shows a toast instead.
     */
    private void mergeVideo() {
        if (videoDetails != null && videoDetails.size() > 0) {
            int width = videoDetails.get(0).width;
            int height = videoDetails.get(0).height;
            System.out.println(width + " X " + height);
            if (!((BaseActivity) getActivity()).progresShowing()) {
                textView = ((BaseActivity) getActivity()).showProgressDialog(false);
            }
            if (textView != null) {
                textView.setText("Merging Videos" + "\n" + "Please Wait" + "\n" + "Initiating");
            }
            if (audiofile != null) {
                outPath = imageUtility.getOutputMediaFileSameName(getActivity(), ".mp4").getPath();
            } else {
                outPath = imageUtility.getOutputMediaFile(getActivity(), ".mp4").getPath();
            }
            EpEditorCustom.OutputOption outputOption = new EpEditorCustom.OutputOption(outPath);
            epEditorCustom.merge(getActivity(), sharedPrefUtils.isBlurBg(getActivity()), appUtilityMethods.convertColorToHex(sharedPrefUtils.getColor(getActivity())), videoDetails, outputOption, new OnEditorListener() {
                @Override
                public void onSuccess() {
                    if (getActivity() != null && outPath != null) {
                        if (audiofile != null) {
                            addAudio(outPath, audiofile);
                        } else if (themeplayer.getVisibility() == View.VISIBLE) {
                            // The raw theme clip is copied to a real file, because the later
                            // commands take file paths.
                            File f = new File(imageUtility.getTempDir(), "theme.mp4");
                            try {
                                f.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            String inputFile = null;
                            try {
                                inputFile = copyRawToSdCard(current_frame[selectedThemePosition], f.getPath());

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            setVideoLength(outPath, inputFile);
                        } else {
                            doneclick = false;
                            ((BaseActivity) getActivity()).closeProgressDialog();
                            ((BaseActivity) getActivity()).launchSubActivity(DoneFragment.class.getName(), DoneFragment.getBundle(outPath, null, null, true));
                            if (!((MainActivity) getActivity()).isAdfreeValid()) {
                                if (interstitial.isLoaded()) {
                                    interstitial.show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure() {
                    if (getActivity() != null) {
                        doneclick = false;
                        Toast.makeText(getActivity(), "Editing failed", Toast.LENGTH_SHORT).show();
                        ((BaseActivity) getActivity()).closeProgressDialog();
                    }
                }

                @Override
                public void onProgress(float progress) {
                    // A cast from float to int saturates, so an infinite or huge progress value
                    // would read as 2147483647. Those values are skipped.
                    if ((int) (progress * 100) != Integer.MAX_VALUE) {
                        String value = "" + Html.fromHtml("<b>" + (int) (progress * 100) + "%</b> ");
                        if (textView != null) {
                            textView.setText("Merging Videos" + "\n" + "Please Wait" + "\n" + value);
                        }
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), "Add at least two videos", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the merged video's duration, size and rotation, swapping width and height for 90 and
     * 270 as videoSizeSetup does. It then mixes in the track at videoVolume and audioVolume into a
     * new file. On success it applies a visible theme, or else finishes.
     */
    private void addAudio(final String videoPath, final String audiofile) {
        if (textView != null) {
            textView.setText("Adding Audio" + "\n" + "Please Wait" + "\n" + 0);
        }
        final String outPath = imageUtility.getOutputMediaFile(getActivity(), ".mp4").getPath();

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(videoPath);
        int dur = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        int width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int rotation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        }
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (rotation == 90 || rotation == 270) {
            int temp = width;
            width = height;
            height = temp;
        }
        // No thumbnail is needed for the mixing step, so the bitmap is null.
        VideoDetail videoDetail = new VideoDetail(videoPath, dur, width, height, rotation, null);
        epEditorCustom.music(getActivity(), videoDetail, audiofile, outPath, videoVolume, audioVolume, new OnEditorListener() {
            @Override
            public void onSuccess() {
                if (getActivity() != null && outPath != null) {
                    if (themeplayer.getVisibility() == View.VISIBLE) {
                        // The file does not need creating first: the FileOutputStream in
                        // copyRawToSdCard creates or overwrites it.
                        File f = new File(imageUtility.getTempDir(), "theme.mp4");
                        String inputFile = null;
                        try {
                            inputFile = copyRawToSdCard(current_frame[selectedThemePosition], f.getPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        setVideoLength(outPath, inputFile);
                    } else {
                        doneclick = false;
                        ((BaseActivity) getActivity()).closeProgressDialog();
                        ((BaseActivity) getActivity()).launchSubActivity(DoneFragment.class.getName(), DoneFragment.getBundle(outPath, null, null, true));
                        if (!((MainActivity) getActivity()).isAdfreeValid()) {
                            if (interstitial.isLoaded()) {
                                interstitial.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() != null) {
                    doneclick = false;
                    Toast.makeText(getActivity(), "Editing failed", Toast.LENGTH_SHORT).show();
                    ((BaseActivity) getActivity()).closeProgressDialog();
                }
            }

            @Override
            public void onProgress(float progress) {
                if ((int) (progress * 100) != Integer.MAX_VALUE) {
                    String value = "" + Html.fromHtml("<b>" + (int) (progress * 100) + "%</b> ");
                    if (textView != null) {
                        textView.setText("Adding Audio" + "\n" + "Please Wait" + "\n" + value);
                    }
                }
            }
        });

    }

    /**
     * Re-encodes the video to the container chosen by positionFormat, for example index 1 gives
     * ".3gp". On success it deletes the input file and opens DoneFragment with the new one.
     */
    private void videoFormat(final String videoPath) {
        if (textView != null) {
            textView.setText("Coverting Video Format" + "\n" + "Please Wait" + "\n" + 0);
        }
        format = outputExtensions[positionFormat];
        final String outPath = imageUtility.getOutputMediaFile(getActivity(), format).getPath();
        epEditorCustom.videoFormat(getActivity(), videoPath, outPath, new OnEditorListener() {
            @Override
            public void onSuccess() {
                if (getActivity() != null) {
                    if (videoPath != null) {
                        File f = new File(videoPath);
                        if (f != null) {
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                    }
                    ((BaseActivity) getActivity()).closeProgressDialog();
                    ((BaseActivity) getActivity()).launchSubActivity(DoneFragment.class.getName(), DoneFragment.getBundle(outPath, null, null, true));
                    if (!((MainActivity) getActivity()).isAdfreeValid()) {
                        if (interstitial.isLoaded()) {
                            interstitial.show();
                        }
                    }
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Editing failed", Toast.LENGTH_SHORT).show();
                    ((BaseActivity) getActivity()).closeProgressDialog();
                }
            }

            @Override
            public void onProgress(float progress) {
                if ((int) (progress * 100) != Integer.MAX_VALUE) {
                    String value = "" + Html.fromHtml("<b>" + (int) (progress * 100) + "%</b> ");
                    if (textView != null) {
                        textView.setText("Coverting Video Format" + "\n" + "Please Wait" + "\n" + value);
                    }
                }
            }
        });
    }

    /**
     * Takes the first clip, applies clip(1, 5) and a 480x360 crop at the origin, and renders at
     * 480x360 and 30 fps. On success the output is added to the gallery. Only console output
     * reports progress or failure.
     */
    private void composeVideo() {

        EpVideo epVideo = new EpVideo(videoDetails.get(0).path);
        epVideo.clip(1, 5);
        epVideo.crop(480, 360, 0, 0);
        EpEditor epEditor = new EpEditor(getActivity());
        final String outputPath = imageUtility.getOutputMediaFile(getActivity(), ".mp4").getPath();
        EpEditor.OutputOption outputOption = new EpEditor.OutputOption(outputPath);
        outputOption.setWidth(480);
        outputOption.setHeight(360);
        outputOption.frameRate = 30;
        outputOption.bitRate = 10;
        epEditor.exec(epVideo, outputOption, new OnEditorListener() {
            @Override
            public void onSuccess() {
                if (getActivity() != null) {
                    imageUtility.updateGallery(getActivity(), outputPath);
                    System.out.println("success");
                }
            }

            @Override
            public void onFailure() {
                System.out.println("failed");
            }

            @Override
            public void onProgress(float progress) {
                System.out.println(progress);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each successful result replaces the current clip's path, then rebuilds videoDetails,
        // reloads the preview and rebuilds the strip. videoSizeSetup must come before initVideo,
        // because initVideo reads videoDetails.
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            // Trim results carry the new file as the intent's data URI. The other tool results use
            // the "path" extra.
            String path =  data.getData().getPath();
            paths.set(playingVideoPos, path);
            videoSizeSetup(paths);
            initVideo();
            setImageListAdapter(view,paths);
        } else if (requestCode == 2111 && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("path");
            paths.set(playingVideoPos, path);
            videoSizeSetup(paths);
            initVideo();
            setImageListAdapter(view,paths);
        } else if (requestCode == 2101 && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("path");
            paths.set(playingVideoPos, path);
            videoSizeSetup(paths);
            initVideo();
            setImageListAdapter(view,paths);
        } else if (requestCode == 2112 && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("path");
            paths.set(playingVideoPos, path);
            videoSizeSetup(paths);
            initVideo();
            setImageListAdapter(view,paths);
        } else if (requestCode == 20112 && resultCode == Activity.RESULT_OK) {

            String path = data.getStringExtra("path");
            paths.set(playingVideoPos, path);
            videoSizeSetup(paths);
            // For this code, the preview and strip reload 200 ms later on the main thread instead
            // of at once.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    initVideo();
                    setImageListAdapter(view,paths);
                }
            }, 200);

        } else if (requestCode == 13322 && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("path");
            paths.set(playingVideoPos, path);
            videoSizeSetup(paths);
            initVideo();
            setImageListAdapter(view,paths);
        } else if (requestCode == 1123 && resultCode == Activity.RESULT_OK) {
            // Picked videos are appended to the end, so playingVideoPos stays on the same clip.
            List<Uri> selectedUris = Matisse.obtainResult(data);
            for (Uri uri : selectedUris) {
                paths.add(imageUtility.selectedImage(getActivity(), uri, ".mp4"));
            }
            {
                videoSizeSetup(paths);
                initVideo();
                setImageListAdapter(view,paths);
            }
        } else if (requestCode == 13321 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            String path = data.getData().getPath();
            // If the extras are missing, the defaults are full volume and looping.
            float volume = data.getFloatExtra("volume", 1.0f);
            boolean loop = data.getBooleanExtra("loop", true);
            if (path != null) {
                setAudio(path, volume, loop);
            }
        }
    }

    /**
     * Stores the loop flag and volumes, then restarts the current clip from 0 together with the
     * new track, so preview music and video start in step. The volume sets the music level, and
     * the video gets the rest: 0.25 gives video 0.75.
     */
    public void setAudio(String path, float volume, boolean loop) {
        this.loop = loop;
        audioVolume = volume;
        videoVolume = 1.0f - audioVolume;
        audiofile = path;
        stopPositionForPause = 0;
        // Zeroing stopPositionForPause first also stops a later onResume from jumping back to an
        // old position.
        videoView.seekTo(stopPositionForPause);
        videoView.start();
        setAudioFile();
    }

    /**
     * The old player is stopped if it is playing and released, and a new one is always created.
     * A track the player cannot load is dropped, so the export goes on without it.
     */
    private void setAudioFile() {
        if (media != null) {
            if (media.isPlaying()) {
                media.stop();
            }
            media.release();
            media = null;
        }

        try {
            media = new MediaPlayer();
            media.setDataSource(audiofile);
            // prepare() is synchronous, so the track is ready to start once this returns.
            media.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Can't play this track", Toast.LENGTH_SHORT).show();
            media.release();
            media = null;
            audiofile = null;
            return;
        }
        if (loop) {
            media.setLooping(true);
        }
        media.start();

    }

    public void updateValue() {

    }

    /**
     * Asks the host activity, whichever of the two it is, to show its ad view.
     */
    public void addFree() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showAdView();
        } else if (getActivity() instanceof SubActivity) {
            ((SubActivity) getActivity()).showAdView();
        }

    }


    /**
     * Stores the output format index, pauses the preview and starts the export through loopMusic.
     */
    public void savewithwatermark(int position) {
        positionFormat=position;
        if (videoView.isPlaying()) {
            onClickVideoPlayPause();
        }
        loopMusic();
    }

    // ffmpeg command that concatenates the audio file repeatTime times
    private String[] getLoopCommand(String inputFilePath,int repeatTime,String outfilePath){
        // Builds one input per copy and joins them with the concat filter, audio only. With
        // repeatTime 2 this gives the arguments "-i a.mp3 -i a.mp3 -filter_complex
        // [0:a][1:a]concat=n=2:v=0:a=1 out.mp3".
        ArrayList<String> command = new ArrayList<>();
        StringBuilder builder=new StringBuilder();
        for(int i=0;i<repeatTime;i++){
            command.add("-i");
            command.add(inputFilePath);
        }
        command.add("-filter_complex");
        for(int i=0;i<repeatTime;i++){
            builder.append("[");
            builder.append(i);
            builder.append(":a]");
        }
        builder.append("concat=n=");
        builder.append(repeatTime);
        builder.append(":v=0:a=1");
        command.add(builder.toString());
        command.add(outfilePath);
        return command.toArray(new String[0]);
    }
    private void loopMusic(){
        // Without music it goes straight to merging. vidDur is zeroed, so setVideoLength measures
        // the clips itself if a theme is applied.
        if (audiofile == null) {
            vidDur = 0;
            mergeVideo();
        }else {
            if (!((BaseActivity) getActivity()).progresShowing()) {
                textView = ((BaseActivity) getActivity()).showProgressDialog(false);
            }
            if (textView != null) {
                textView.setText("Performing initial works" + "\n" + "Please Wait" + "\n" + "Initiating");
            }
            // media is prepared whenever audiofile is set, because setAudioFile clears audiofile
            // when preparing fails.
            float audDur = media.getDuration();
            vidDur=0;
            for (int i=0;i<paths.size();i++){
                vidDur=vidDur+videoLength(paths.get(i));
            }
            // Number of track copies needed to cover the video. With 25000 ms of clips and a 10000
            // ms track, ceil(2.5) = 3, giving a 30000 ms track. A track at least as long as the
            // video, or looping turned off, keeps the original file.
            int repeatTime=(int)Math.ceil(vidDur/audDur);
            if(repeatTime>1&&loop){
                final String outfilePath=imageUtility.getOutputMediaTempFile(".mp3").getPath();
                EpEditor epEditor = new EpEditor(getActivity());
                // The video length is passed as the expected duration for progress. Each callback
                // posts to the UI thread before touching views or fields.
                epEditor.execCmd(getLoopCommand(audiofile,repeatTime,outfilePath), (long) vidDur, new OnEditorListener() {
                    @Override
                    public void onSuccess() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // From here on, the looped temp file replaces the chosen track,
                                // both for the merge and for any later export.
                                audiofile=outfilePath;
                                mergeVideo();
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    doneclick = false;
                                    Toast.makeText(getActivity(), "Editing failed", Toast.LENGTH_SHORT).show();
                                    ((BaseActivity) getActivity()).closeProgressDialog();
                                }
                            }
                        });
                    }
                    @Override
                    public void onProgress(final float progress) {
                        if (getActivity() != null) {
                            if ((int) (progress * 100) != Integer.MAX_VALUE) {
                                int percent=(int) (progress * 100);
                                // Any reading above 100% shows as 0%.
                                if (percent>100){
                                    percent=0;
                                }
                                String value = "" + Html.fromHtml("<b>" + percent + "%</b> ");
                                if (textView != null) {
                                    textView.setText("Performing initial works" + "\n" + "Please Wait"+"\n"+value);
                                }
                            }
                        }
                    }

                });
            }else {
                mergeVideo();
            }
        }
    }

    /**
     * Total clip length in milliseconds. loopMusic fills it when music is set, and 0 makes
     * setVideoLength measure the clips itself.
     */
    float vidDur = 0;

    /**
     * Returns the file's duration in milliseconds from its metadata. Like videoSizeSetup, it
     * throws if the duration is missing.
     */
    private int videoLength(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        int timeInMillisec = Integer.parseInt(time);

        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return timeInMillisec;
    }

    /**
     * Copies a raw resource to destPath in 1 KB chunks, overwriting any existing file, and returns
     * destPath. Both streams are closed in finally once copying starts.
     */
    private String copyRawToSdCard(int rawResId, String destPath) throws IOException {

        InputStream in = getResources().openRawResource(rawResId);
        FileOutputStream out = null;
        int size = 0;
        byte[] buffer = new byte[1024];
        out = new FileOutputStream(destPath);
        try {
            while ((size = in.read(buffer)) > 0) {
                out.write(buffer, 0, size);
            }
        } finally {
            in.close();
            out.close();
        }
        return destPath;
    }

    /**
     * If the theme clip is at least as long as the video, it is blended over the video directly.
     * Otherwise the clip is repeated first through onMerge. The local list paths shadows the
     * field, which stays unchanged.
     */
    private void setVideoLength(final String videoInput, String path) {
        long themeClipDurationMs = videoLength(path);
        if (vidDur == 0) {
            vidDur = 0;
            for (int i = 0; i < paths.size(); i++) {
                vidDur = vidDur + videoLength(paths.get(i));
            }
        }
        if (themeClipDurationMs >= vidDur) {
            addVideoToVideo(videoInput, path);
        } else {
            // repeat the theme clip until it covers the whole video
            int value = (int) (vidDur / themeClipDurationMs);
            ArrayList<String> paths = new ArrayList<>();
            for (int i=0;i<=value;i++){
                paths.add(path);
            }
            onMerge(paths,videoInput);
        }
    }

    /**
     * Takes the output size from a decoded frame of the video. Both inputs are scaled to that size
     * and blended with overlay mode at 0.5 opacity into a new file. shortest=1 and -shortest end
     * the output with the shorter input, which is why setVideoLength first makes the theme at
     * least as long as the video.
     */
    private void addVideoToVideo(final String videoInput, final String path) {

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(videoInput);

        Bitmap thumbnail = metaRetriever.getFrameAtTime();
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int height = thumbnail.getHeight();
        int width = thumbnail.getWidth();
        final File output = imageUtility.getOutputMediaFile(getActivity(), ".mp4");
        String s = output + "";
        EpEditor epEditor = new EpEditor(getActivity());
        epEditor.execCmd("-i " + videoInput + " -i " + path + " -c:v libx264 -crf 14 -filter_complex [0:v]scale=" + width + ":" + height + ",setsar=1:1[a];[1:v]scale=" + width + "x" + height + ",setdar=" + width + ":" + height + "[b];[a][b]blend=shortest=1:all_mode='overlay':c0_opacity=0.5 -vcodec mpeg4 -q:v 3 -strict experimental -shortest -preset ultrafast " + s, (long) vidDur, new OnEditorListener() {
            @Override
            public void onSuccess() {
                // Posted to the UI thread because the success path closes the dialog, opens
                // DoneFragment and may show the ad.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doneclick = false;
                        ((BaseActivity) getActivity()).closeProgressDialog();
                        ((BaseActivity) getActivity()).launchSubActivity(DoneFragment.class.getName(), DoneFragment.getBundle(output.getPath(), null, null, true));
                        if (!((MainActivity) getActivity()).isAdfreeValid()) {
                            if (interstitial.isLoaded()) {
                                interstitial.show();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            doneclick = false;
                            Toast.makeText(getActivity(), "Editing failed", Toast.LENGTH_SHORT).show();
                            ((BaseActivity) getActivity()).closeProgressDialog();
                        }
                    }
                });
            }

            @Override
            public void onProgress(float progress) {
                if ((int) (progress * 100) != Integer.MAX_VALUE) {
                    String value = "" + Html.fromHtml("<b>" + (int) (progress * 100) + "%</b> ");
                    if (textView != null) {
                        textView.setText("Applying theme" + "\n" + "Please Wait" + "\n" + value);
                    }
                }
            }

        });

    }


    /**
     * Writes an ffmpeg concat list with one "file '<path>'" line per entry, replacing any old
     * list. It then joins the entries into merge.mp4 with stream copy, overwriting the old file.
     * -safe 0 lets the list hold absolute paths. On success the joined theme is blended over
     * inputPath.
     */
    private void onMerge(ArrayList<String> filePath, final String inputPath) {
        ImageUtility.getInstance().getTempDir();
        // The old list is deleted first, so the writer starts a fresh file.
        ImageUtility.getInstance().deleteFile(ImageUtility.getInstance().getTempDir()+ "/" + "input.txt");
        PrintWriter writer = null;
        try {
            // concat list for ffmpeg
            writer = new PrintWriter(ImageUtility.getInstance().getTempDir() + "/" + "input.txt");
            for (int i=0;i<filePath.size();i++) {
                writer.write("file '" + filePath.get(i) + "'");
                writer.println();
            }
            writer.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        final String videoEffectMergePath = imageUtility.getTempDir() + "/merge.mp4";
        final String inputListPath = imageUtility.getTempDir() + "/input.txt";
        EpEditor epEditor = new EpEditor(getActivity());
        epEditor.execCmd("-f concat -safe 0 -i " + inputListPath + " -c copy -y " + videoEffectMergePath, (long) vidDur, new OnEditorListener() {
            @Override
            public void onSuccess() {
                // Unlike the failure path, this goes straight to the next command without posting
                // to the UI thread.
                addVideoToVideo(inputPath, videoEffectMergePath);
            }

            @Override
            public void onFailure() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            doneclick = false;
                            Toast.makeText(getActivity(), "Editing failed", Toast.LENGTH_SHORT).show();
                            ((BaseActivity) getActivity()).closeProgressDialog();
                        }
                    }
                });
            }

            @Override
            public void onProgress(float progress) {
                if ((int) (progress * 100) != Integer.MAX_VALUE) {
                    String value = "" + Html.fromHtml("<b>" + (int) (progress * 100) + "%</b> ");
                    if (textView != null) {
                        textView.setText("Creating theme" + "\n" + "Please Wait" + "\n" + value);
                    }
                }
            }
        });
    }

}
