/*
 * Runs a video editing screen that plays the video at finalpath in a loop and lets the user draw
 * over it, place draggable image or text stickers, pick a playback speed and choose a music track.
 * The drawing layer rl_tuya is sized to match the displayed video, so that on export mergeImage
 * can turn it into a PNG at the video's own size and lay it over the video through EpEditorCustom.
 * Export runs as a chain of editor callbacks: overlay first, then a speed change if videoSpeed is
 * not 1, then music mixing if a track was set. Each stage reads the file the previous stage wrote,
 * and on success the speed and music stages delete that input. A chosen track first goes through
 * loopMusic, which can join the track to itself so it lasts as long as the video. The tool buttons
 * share onClick, which opens one panel and closes the others.
 */
package com.PrivaVia.YouCutVideoEditor.ui;

import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.PrivaVia.YouCutVideoEditor.MyApplication;
import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.adapter.ColorAdapter;
import com.PrivaVia.YouCutVideoEditor.adapter.FontListAdapter;
import com.PrivaVia.YouCutVideoEditor.adapter.SampleFragmentPagerAdapter;
import com.PrivaVia.YouCutVideoEditor.baseclass.BaseActivity;
import com.PrivaVia.YouCutVideoEditor.component.EpEditorCustom;
import com.PrivaVia.YouCutVideoEditor.model.VideoDetail;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBack;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBack1;
import com.PrivaVia.YouCutVideoEditor.utility.ImageUtility;
import com.PrivaVia.YouCutVideoEditor.view.MyVideoView;
import com.PrivaVia.YouCutVideoEditor.view.TouchView;
import com.PrivaVia.YouCutVideoEditor.view.TuyaView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ringdroid.RingdroidSelectActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Activity that expects the source video path in the "pathfinal" extra and an optional "isText"
 * flag. The flag decides whether the text tool or the sticker tool is offered.
 */
public class EditTextStickers extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.sliding_tabs)
    TabLayout sliding_tabs;
    @BindView(R.id.viewpager)
    ViewPager viewpager;
    @BindView(R.id.frame)
    RecyclerView frame;
    @BindView(R.id.colors)
    RecyclerView colorsrecycle;
    @BindView(R.id.stickerview)
    LinearLayout stickerview;
    @BindView(R.id.textcolor)
    RecyclerView textcolor;
    @BindView(R.id.textstyle)
    RecyclerView textstyle;
    @BindView(R.id.textwidth)
    SeekBar textwidth;
    @BindView(R.id.paintwidth)
    SeekBar paintwidth;


    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private RelativeLayout rl_expression;
    private RelativeLayout rl_touch_view;
    private RelativeLayout rl_frame_view;
    private LinearLayout ll_color;
    private RelativeLayout rl_edit_text;
    private EditText et_tag;
    private TextView tv_tag;
    private ImageView iv_pen;
    private ImageView iv_icon;
    private ImageView iv_speed;
    private ImageView iv_music;
    private ImageView iv_text;
    private ImageView iv_cut;
    private MyVideoView vv_play;
    private RelativeLayout rl_tuya;
    private RelativeLayout rl_close;
    private RelativeLayout rl_title;
    private TextView tv_hint_delete;
    private RelativeLayout rl_bottom;
    RelativeLayout rv_text;
    /**
     * Index into colors of the current pen colour. It starts at 0, and changePenState applies it
     * again each time drawing mode is switched on.
     */
    private int currentColorPosition;
    private int dp20;
    private int dp25;
    private int dp5;
    private int dp100;
    private int windowWidth;
    private int windowHeight;
    private LinearLayout ll_progress;
    private SeekBar sb_speed;
    private TextView tv_speed;
    /**
     * Set by popupEditText and cleared once the soft keyboard has actually opened.
     */
    boolean isFirstShowEditText;
    private TuyaView tv_video;
    /**
     * Pixel size of the source video. It comes from getVideoHeightWidth, or from the MediaPlayer
     * in onPrepared when no frame could be read, and stays null until one of them succeeds.
     */
    Point videoSize;
    private InputMethodManager manager;
    /**
     * Copied from videoSize whenever the views are sized. mergeImage scales the drawing snapshot
     * to these values, so they must hold the real video size before export.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Last image sticker touched. Only stickers from addExpressionToWindow set it; text stickers
     * do not.
     */
    public TouchView mCurrentSticker;
    /**
     * Screen size in pixels, passed to resize as the space the video has to fit into.
     */
    int width;
    int height;
    RelativeLayout rv_icon;
    @BindView(R.id.adView)
    AdView adView;
    /**
     * True once setAudio has stored a track. It makes the export chain add a music step, and
     * loopMusic sets it back to false when the track cannot be loaded.
     */
    boolean audio=false;
    private EpEditorCustom epEditorCustom;
    /**
     * Track to mix in. loopMusic may replace it with the path of a looped temporary copy.
     */
    String audioPath;
    ImageUtility imageUtility;
    /**
     * Read from the "isText" extra at the end of onCreate to show either the text tool or the
     * sticker tool.
     */
    boolean isText=false;
    private int[] drawableBg = {R.drawable.color1, R.drawable.color2, R.drawable.color3, R.drawable.color4,
            R.drawable.color5, R.drawable.color6, R.drawable.color7, R.drawable.color8, R.drawable.color9,
            R.drawable.color10, R.drawable.color11, R.drawable.color12, R.drawable.color13, R.drawable.color14,
            R.drawable.color15, R.drawable.color16, R.drawable.color17, R.drawable.color18, R.drawable.color19,
            R.drawable.color20};
    /**
     * Twenty-three pen widths, dp0 to dp22, indexed directly by the paintwidth progress, so that
     * seek bar must stay within 0 to 22.
     */
    private int[] dimendp = {R.dimen.dp0, R.dimen.dp1, R.dimen.dp2, R.dimen.dp3, R.dimen.dp4, R.dimen.dp5, R.dimen.dp6,
            R.dimen.dp7, R.dimen.dp8, R.dimen.dp9, R.dimen.dp10, R.dimen.dp11, R.dimen.dp12, R.dimen.dp13, R.dimen.dp14,
            R.dimen.dp15, R.dimen.dp16, R.dimen.dp17, R.dimen.dp18, R.dimen.dp19, R.dimen.dp20, R.dimen.dp21,
            R.dimen.dp22};
    /**
     * Twenty palette colours indexed by adapter position. Both ColorAdapter callbacks look
     * positions up here, so neither adapter may offer more than 20 positions.
     */
    private int[] colors = {R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5,
            R.color.color6, R.color.color7, R.color.color8, R.color.color9, R.color.color10, R.color.color11,
            R.color.color12, R.color.color13, R.color.color14, R.color.color15, R.color.color16, R.color.color17,
            R.color.color18, R.color.color19, R.color.color20};

    /**
     * Decodes a representative frame of finalpath with MediaMetadataRetriever and returns its
     * width and height, freeing the bitmap afterwards. Any exception, such as a path that cannot
     * be opened, makes it return null, and callers then fall back to the player's size or the size
     * they already had.
     */
    public Point getVideoHeightWidth() {


        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Point point = new Point();
            retriever.setDataSource(finalpath);
            Bitmap bmp = retriever.getFrameAtTime();
            retriever.release();

            point.x = bmp.getWidth();
            point.y = bmp.getHeight();
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
                bmp = null;
            }
            return point;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }


    /**
     * Source video from the "pathfinal" extra. It is both what vv_play shows and the input that
     * mergeImage exports.
     */
    String finalpath;

    /**
     * The order of setup matters here. ButterKnife.bind must come before any bound view is used,
     * and initUI must come before vv_play.setVideoPath, because initUI is where vv_play is
     * assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        ButterKnife.bind(this);
        Intent intent=getIntent();
        finalpath=intent.getStringExtra("pathfinal");
        isText=intent.getBooleanExtra("isText",false);
        adView=(AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                .addTestDevice("INSERT_YOUR_TEST_DEVICE_ID_HERE").build();
        adView.loadAd(adRequest);
        epEditorCustom=EpEditorCustom.getInstance();
        imageUtility=ImageUtility.getInstance();
        // Hides the banner after requesting an ad, whatever the connection state.
        showAdView(false);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar is registered as the action bar and then hidden, so rl_title serves as the
        // visible top bar; changeMode toggles it.
        getSupportActionBar().hide();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
        // Read before playback starts, so it can still be null here. The prepared and play-state
        // listeners fill it in later.
        videoSize= getVideoHeightWidth();
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        windowHeight = getWindowManager().getDefaultDisplay().getHeight();
        colorsrecycle.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        frame.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // One dp100 is the side of a new image sticker and also sets how far from the bottom
        // stickers may be dragged.
        dp100 = (int) getResources().getDimension(R.dimen.dp100);
        viewpager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager(), this));
        initUI();

        vv_play.setVideoPath(finalpath);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        textcolor.setLayoutManager(mLayoutManager);


        // Font list laid out as two rows that scroll sideways.
        textstyle.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false));


        FontListAdapter fontListAdapter = new FontListAdapter(this, new ICallBack() {
            @Override
            public void onComplete(Object o) {
                // The adapter hands back an asset path, which is loaded as a Typeface. It goes on
                // both the preview and the input field so that the snapshot taken by
                // addTextToWindow uses the chosen font.
                Typeface typeface = Typeface.createFromAsset(getAssets(), (String) o);
                tv_tag.setTypeface(typeface);
                et_tag.setTypeface(typeface);
            }
        });
        textstyle.setAdapter(fontListAdapter);


        ColorAdapter coloradapter = new ColorAdapter(this, new ICallBack1() {
            @Override
            public void onComplete(Object object, int pos) {
                // pos is an index into colors. The preview and the editor field get the same
                // colour.
                tv_tag.setTextColor(ContextCompat.getColor(EditTextStickers.this, colors[pos]));
                et_tag.setTextColor(ContextCompat.getColor(EditTextStickers.this, colors[pos]));

            }
        });
        textcolor.setAdapter(coloradapter);
        textwidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // TextView.setTextSize(float) reads its value as sp, so progress 30 gives 30 sp
                // text, and progress 0 gives text of size zero.
                tv_tag.setTextSize(progress);
                et_tag.setTextSize(progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sliding_tabs.setupWithViewPager(viewpager);
        sliding_tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Choosing any sticker category tab opens the sticker panel.
                stickerview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Assumes the pager adapter provides at least eight tabs and that the application's
        // drawablearray holds at least eight icons. Each tab gets its icon first and the custom
        // tab layout after.
        for (int i = 0; i < 8; i++) {
            sliding_tabs.getTabAt(i).setIcon(((MyApplication) getApplication()).drawablearray.get(i));
            TabLayout.Tab tab = sliding_tabs.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.tabl);
            }
        }


        // Sizes the video view with resize and gives rl_tuya the same size, so the drawing layer
        // covers exactly the video. mergeImage scales that layer by this size. If
        // getVideoHeightWidth couldn't read a frame, the player's video size is used.
        vv_play.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // onPrepared can run before getVideoHeightWidth has produced anything, so the
                // player's own video size fills the gap.
                if (videoSize == null) {
                    videoSize = new Point(mp.getVideoWidth(), mp.getVideoHeight());
                }
                videoWidth = videoSize.x;
                videoHeight = videoSize.y;
                // Fits the video into the screen with its aspect ratio kept. The same size is then
                // copied to rl_tuya so that drawing coordinates line up with the picture.
                Point size = resize(videoWidth, videoHeight, width, height);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vv_play.getLayoutParams();
                //调整VideoView的宽高使其充满屏幕
                layoutParams.width = size.x;
                layoutParams.height = size.y;
                vv_play.setLayoutParams(layoutParams);
                RelativeLayout.LayoutParams tuyaLayoutParams = (RelativeLayout.LayoutParams) rl_tuya.getLayoutParams();
                tuyaLayoutParams.width = layoutParams.width;
                tuyaLayoutParams.height = layoutParams.height;

                rl_tuya.setLayoutParams(tuyaLayoutParams);

                // Playback loops so that the preview keeps running while the user edits.
                vv_play.setLooping(true);
                vv_play.start();
            }
        });
        vv_play.setOnPlayStateListener(new MyVideoView.OnPlayStateListener() { //按照视频原比例显示在屏幕里
            @Override
            public void onStateChanged(boolean isPlaying) {
                // On each start of playback the size is read again from the file and the views are
                // resized. If the read fails, the previous size is kept. Unlike onPrepared, this
                // path does not start playback itself.
                if (isPlaying) {
                    Point point = getVideoHeightWidth();
                    if (point != null) {
                        videoSize = point;
                    } else if (videoSize == null) {
                        // No size yet: onPrepared sizes the views from the player.
                        return;
                    }
                    videoWidth = videoSize.x;
                    videoHeight = videoSize.y;
                    Point size = resize(videoWidth, videoHeight, width, height);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vv_play.getLayoutParams();
                    //调整VideoView的宽高使其充满屏幕
                    layoutParams.width = size.x;
                    layoutParams.height = size.y;
                    vv_play.setLayoutParams(layoutParams);
                    vv_play.setLooping(true);

                    ViewGroup.LayoutParams tuyaLayoutParams = rl_tuya.getLayoutParams();
                    tuyaLayoutParams.width = layoutParams.width;
                    tuyaLayoutParams.height = layoutParams.height;
                    rl_tuya.setLayoutParams(tuyaLayoutParams);
                }
            }
        });


        // Hides the title and bottom bars while a finger is down on the drawing view and shows
        // them again when it lifts, so the bars don't cover the stroke.
        tv_video.setOnTouchListener(new TuyaView.OnTouchListener() {
            @Override
            public void onDown() { //先按下
                changeMode(false);
            }

            @Override
            public void onUp() { //后放开
                changeMode(true);
            }
        });

        paintwidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // progress picks an entry of dimendp. For example, progress 5 gives the pixel size
                // of dp5 as the new pen width.
                tv_video.setPaintWidth((int) getResources().getDimension(dimendp[progress]));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Only one of the text and sticker tool buttons is visible, depending on the "isText"
        // extra.
        if(isText){
            rv_text.setVisibility(View.VISIBLE);
            rv_icon.setVisibility(View.GONE);
        }
        else {
            rv_text.setVisibility(View.GONE);
            rv_icon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the banner only when checkInternet reports a connection.
     */
    public void showAdView(){
        if(checkInternet()){
            adView.setVisibility(View.VISIBLE);
        }
        else {
            adView.setVisibility(View.GONE);
        }
    }
    /**
     * Sets the banner's visibility directly from the flag, with no connection check.
     */
    public void showAdView(boolean check){
        if(check){
            adView.setVisibility(View.VISIBLE);
        }
        else {
            adView.setVisibility(View.GONE);
        }
    }
    /**
     * Fits the video frame on screen, leaving 100 px of height free, and keeps the aspect ratio in
     * every branch. A frame wider than the screen is scaled to screen width. Otherwise, a frame
     * taller than the usable height is scaled to that height. Otherwise, the frame is scaled up to
     * screen width, or to the usable height if screen width would make it taller. Example on a
     * 1080x2000 screen: 1920x1080 gives 1080x607, and 1080x2400 gives 855x1900 (height 1900, width
     * 1900 * 0.45).
     */
    public Point resize(int x, int y, int width, int height) {
        float wd = (float) x;
        float he = (float) y;
        float wr = (float) width;
        float hr = height - 100;
        float rat1 = wd / he;
        float rat2 = he / wd;
        if (wd > wr) {
            wd = wr;
            he = wd * rat2;
        } else if (he > hr) {
            he = hr;
            wd = he * rat1;
        } else {
            wd = wr;
            he = wd * rat2;
            if (he > hr) {
                he = hr;
                wd = he * rat1;
            }
        }
        return new Point((int) wd, (int) he);
    }

    /**
     * Looks up the views that ButterKnife does not bind and sends every tool button's clicks to
     * onClick. It then fills the pen palette and sets up the speed bar. Views held only as locals
     * here need nothing beyond their click registration.
     */
    private void initUI() {
        vv_play = (MyVideoView) findViewById(R.id.vv_play);
        RelativeLayout rv_pen = (RelativeLayout) findViewById(R.id.rl_pen);
        rv_icon = (RelativeLayout) findViewById(R.id.rl_icon);
        rv_text = (RelativeLayout) findViewById(R.id.rl_text);
        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        tv_video = (TuyaView) findViewById(R.id.tv_video);
        rl_expression = (RelativeLayout) findViewById(R.id.rl_expression);
        rl_touch_view = (RelativeLayout) findViewById(R.id.rl_touch_view);
        rl_frame_view = (RelativeLayout) findViewById(R.id.rl_frame_view);
        TextView tv_close = (TextView) findViewById(R.id.tv_close);
        TextView tv_finish = (TextView) findViewById(R.id.tv_finish);
        rl_edit_text = (RelativeLayout) findViewById(R.id.rl_edit_text);
        et_tag = (EditText) findViewById(R.id.et_tag);
        tv_tag = (TextView) findViewById(R.id.tv_tag);
        ImageView tv_finish_video = (ImageView) findViewById(R.id.tv_finish_video);
        iv_pen = (ImageView) findViewById(R.id.iv_pen);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        iv_speed = (ImageView) findViewById(R.id.iv_speed);
        iv_music = (ImageView) findViewById(R.id.iv_music);
        iv_text = (ImageView) findViewById(R.id.iv_text);
        iv_cut = (ImageView) findViewById(R.id.iv_cut);
        rl_tuya = (RelativeLayout) findViewById(R.id.rl_tuya);
        rl_close = (RelativeLayout) findViewById(R.id.rl_close);
        rl_title = (RelativeLayout) findViewById(R.id.rl_title);
        rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
        tv_hint_delete = (TextView) findViewById(R.id.tv_hint_delete);
        RelativeLayout rl_speed = (RelativeLayout) findViewById(R.id.rl_speed);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        sb_speed = (SeekBar) findViewById(R.id.sb_speed);
        tv_speed = (TextView) findViewById(R.id.tv_speed);
        RelativeLayout rl_cut = (RelativeLayout) findViewById(R.id.rl_cut);
        RelativeLayout rl_music = (RelativeLayout) findViewById(R.id.rl_music);
        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);


        rv_pen.setOnClickListener(this);
        rv_icon.setOnClickListener(this);
        rv_text.setOnClickListener(this);
        rl_back.setOnClickListener(this);
        ll_color.setOnClickListener(this);
        tv_close.setOnClickListener(this);
        tv_finish.setOnClickListener(this);
        tv_finish_video.setOnClickListener(this);
        rl_close.setOnClickListener(this);
        rl_speed.setOnClickListener(this);
        rl_cut.setOnClickListener(this);
        rl_music.setOnClickListener(this);

        initColors();
        initSpeed();


        // Copies each edit of the input field into tv_tag, which is the view addTextToWindow turns
        // into a bitmap.
        et_tag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tv_tag.setText(s.toString());
            }
        });
    }

    /**
     * The bar runs from 0 to 200 and starts at 100, which is 1.0x speed.
     */
    private void initSpeed() {
        sb_speed.setMax(200);
        sb_speed.setProgress(100);
        sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values below 50 are pushed back to 50, so the usable range is 0.5x to 2.0x. For
                // example, dragging to 30 snaps back to 50, and videoSpeed becomes 0.5.
                if (progress < 50) {
                    progress = 50;
                    sb_speed.setProgress(50);
                }
                // Progress 150 gives 1.5f, and the label shows "1.5".
                videoSpeed = (float) progress / 100;
                tv_speed.setText("" + videoSpeed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Hides the title and bottom bars while a drawing or a sticker is being touched, and shows
     * them again on release.
     */
    private void changeMode(boolean showBars) {
        if (showBars) {
            rl_title.setVisibility(View.VISIBLE);
            rl_bottom.setVisibility(View.VISIBLE);
        } else {
            rl_title.setVisibility(View.GONE);
            rl_bottom.setVisibility(View.GONE);
        }
    }


    /**
     * Adds an image sticker loaded from assetPath under the app's assets. The sticker is a dp100
     * square centred in rl_touch_view, can be dragged, and is deleted when released outside its
     * limits.
     */
    public void addExpressionToWindow(String assetPath) {
        iv_icon.setImageResource(R.mipmap.icon_click);
        InputStream is = null;
        Drawable d;
        // If the asset cannot be opened or read, the method returns before any view is created, so
        // nothing is added.
        try {
            is = getAssets().open(assetPath);
            d = Drawable.createFromStream(is, null);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        final TouchView touchView = new TouchView(this);
        // setBackground exists from API 16 on. Older devices use setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            touchView.setBackground(d);
        } else {
            touchView.setBackgroundDrawable(d);
        }
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dp100, dp100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        touchView.setLayoutParams(layoutParams);
        // Horizontal limits span the whole window. Vertically, the lower limit is half a sticker
        // above the bottom edge; a sticker dragged past a limit counts as out of limits.
        touchView.setLimitsX(0, windowWidth);
        touchView.setLimitsY(0, windowHeight - dp100 / 2);
        // The delete hint switches to the camera_background colour while the sticker is out of
        // limits, and back to black when it returns.
        touchView.setOnLimitsListener(new TouchView.OnLimitsListener() {
            @Override
            public void OnOutLimits(float x, float y) {
                tv_hint_delete.setTextColor(ContextCompat.getColor(EditTextStickers.this, R.color.camera_background));
            }

            @Override
            public void OnInnerLimits(float x, float y) {
                tv_hint_delete.setTextColor(Color.BLACK);
            }
        });
        touchView.setOnTouchListener(new TouchView.OnTouchListener() {


            @Override
            public void onDown(TouchView touchView, MotionEvent event) {
                tv_hint_delete.setVisibility(View.VISIBLE);
                // Records which image sticker was touched last and hides the bars during the drag.
                mCurrentSticker = touchView;
                changeMode(false);
            }

            @Override
            public void onMove(TouchView touchView, MotionEvent event) {

            }

            @Override
            public void onUp(TouchView touchView, MotionEvent event) {
                tv_hint_delete.setVisibility(View.GONE);
                changeMode(true);
                // Letting go while out of limits removes the sticker from rl_touch_view. This is
                // how a sticker is deleted.
                if (touchView.isOutLimits()) {
                    rl_touch_view.removeView(touchView);
                }
            }
        });
        rl_touch_view.addView(touchView);
    }

    /**
     * Turns the current text preview into a draggable sticker. tv_tag is drawn into a bitmap of
     * its present size, and that bitmap becomes the background of a TouchView with the same size.
     * Limits, the delete hint and removal on release work as for image stickers.
     */
    private void addTextToWindow() {
        TouchView touchView = new TouchView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tv_tag.getWidth(), tv_tag.getHeight());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        touchView.setLayoutParams(layoutParams);


        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so
        // tv_tag must already be laid out with visible text. The only caller runs this only when
        // the input field is not empty.
        Bitmap b = Bitmap.createBitmap(tv_tag.getWidth(), tv_tag.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        tv_tag.draw(c);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            touchView.setBackground(new BitmapDrawable(b));
        } else {
            touchView.setBackgroundDrawable(new BitmapDrawable(b));
        }


        // Same drag limits as image stickers: full window width, and half a dp100 kept clear at
        // the bottom.
        touchView.setLimitsX(0, windowWidth);
        touchView.setLimitsY(0, windowHeight - dp100 / 2);
        touchView.setOnLimitsListener(new TouchView.OnLimitsListener() {
            @Override
            public void OnOutLimits(float x, float y) {
                tv_hint_delete.setTextColor(ContextCompat.getColor(EditTextStickers.this, R.color.camera_background));
            }

            @Override
            public void OnInnerLimits(float x, float y) {
                tv_hint_delete.setTextColor(Color.BLACK);
            }
        });
        touchView.setOnTouchListener(new TouchView.OnTouchListener() {


            @Override
            public void onDown(TouchView touchView, MotionEvent event) {
                tv_hint_delete.setVisibility(View.VISIBLE);
                // Unlike image stickers, touching a text sticker leaves mCurrentSticker unchanged.
                changeMode(false);

            }

            @Override
            public void onMove(TouchView touchView, MotionEvent event) {

            }

            @Override
            public void onUp(TouchView touchView, MotionEvent event) {
                tv_hint_delete.setVisibility(View.GONE);
                changeMode(true);
                if (touchView.isOutLimits()) {
                    rl_touch_view.removeView(touchView);
                }
            }
        });
        rl_touch_view.addView(touchView);
        // Both fields are cleared after the snapshot, so the next text starts empty.
        et_tag.setText("");
        tv_tag.setText("");
    }

    /**
     * Fills the pen palette. A tap changes the pen colour only when it picks a new position;
     * tapping the current colour again does nothing.
     */
    private void initColors() {
        dp20 = (int) getResources().getDimension(R.dimen.dp20);
        dp25 = (int) getResources().getDimension(R.dimen.dp25);
        dp5 = (int) getResources().getDimension(R.dimen.dp5);

        ColorAdapter colorAdapter = new ColorAdapter(this, new ICallBack1() {
            @Override
            public void onComplete(Object o, int pos) {
                // currentColorPosition starts at 0, so tapping the first colour before any other
                // has no effect. That colour is already applied when drawing mode is switched on.
                if (currentColorPosition != pos) {
                    tv_video.setNewPaintColor(ContextCompat.getColor(EditTextStickers.this, colors[pos]));
                    currentColorPosition = pos;
                }
            }
        });
        colorsrecycle.setAdapter(colorAdapter);
    }

    /**
     * showSoftInput can fail before the field is laid out and focused. The attempt therefore
     * repeats on each layout pass, and the flag stays true until it succeeds. A listener that
     * finds the flag cleared removes itself.
     */
    public void popupEditText() {
        isFirstShowEditText = true;
        et_tag.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isFirstShowEditText) {
                    isFirstShowEditText = false;
                    et_tag.setFocusable(true);
                    et_tag.setFocusableInTouchMode(true);
                    et_tag.requestFocus();
                    boolean isOpen = manager.showSoftInput(et_tag, 0);
                    //以下为自动弹出，但不自动隐藏
                    isFirstShowEditText = !isOpen;
                }
                // Removing the listener once the keyboard is open stops further layout passes from
                // calling showSoftInput again.
                if (!isFirstShowEditText) {
                    et_tag.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Animates the Y position of the text panel from startY to endY over 200 ms. The optional
     * listener is used by the closing path to hide the panel once the slide ends.
     */
    private void startAnim(float startY, float endY, AnimatorListenerAdapter listenerAdapter) {
        ValueAnimator va = ValueAnimator.ofFloat(startY, endY).setDuration(200);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                rl_edit_text.setY(value);
            }
        });
        if (listenerAdapter != null) {
            va.addListener(listenerAdapter);
        }
        va.start();
    }

    /**
     * Turning drawing on also applies colors[currentColorPosition] again as the paint colour and
     * shows the palette; turning it off hides the palette.
     */
    private void changePenState(boolean checkState) {
        if (checkState) {
            tv_video.setDrawMode(checkState);
            tv_video.setNewPaintColor(getResources().getColor(colors[currentColorPosition]));
            iv_pen.setImageResource(R.mipmap.pen_click);
            ll_color.setVisibility(View.VISIBLE);
        } else {
            tv_video.setDrawMode(checkState);
            ll_color.setVisibility(View.GONE);
            iv_pen.setImageResource(R.mipmap.pen);
        }
    }

    /**
     * Shows or hides the sticker panel and swaps the sticker button icon to match.
     */
    private void changeIconState(boolean checkState) {
        if (checkState) {
            iv_icon.setImageResource(R.mipmap.sticker);
            stickerview.setVisibility(View.VISIBLE);
        } else {
            stickerview.setVisibility(View.GONE);
            iv_icon.setImageResource(R.mipmap.icon_click);
        }
    }

    /**
     * Opening places the panel at windowHeight, just below the screen, makes it visible, slides it
     * up to 0 and then asks for the keyboard. Closing hides the keyboard first, slides the panel
     * back down, and only at the end of the animation makes it GONE and resets the icon. Callers
     * pass false even when the panel is already hidden, and the slide-out then still runs.
     */
    private void changeTextState(boolean checkState) {
        if (checkState) {
            rl_edit_text.setY(windowHeight);
            rl_edit_text.setVisibility(View.VISIBLE);
            startAnim(rl_edit_text.getY(), 0, null);
            popupEditText();
            iv_text.setImageResource(R.mipmap.text_click);
        } else {
            manager.hideSoftInputFromWindow(et_tag.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            startAnim(0, windowHeight, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    rl_edit_text.setVisibility(View.GONE);
                    iv_text.setImageResource(R.mipmap.text);
                }
            });
        }
    }

    /**
     * Shows or hides the frame list.
     */
    private void changeCutState(boolean checkState) {
        if (checkState) {
            frame.setVisibility(View.VISIBLE);
        } else {
            frame.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the speed bar.
     */
    private void changeSpeedState(boolean checkState) {
        if (checkState) {
            ll_progress.setVisibility(View.VISIBLE);
        } else {
            ll_progress.setVisibility(View.GONE);
        }
    }
    /**
     * Label inside the progress dialog. Every export stage writes its status and percentage here,
     * and it is null whenever showProgressDialog returned none.
     */
    private TextView textView = null;

    /**
     * First export stage. It pauses playback, draws rl_tuya into a bitmap and scales that bitmap
     * to videoWidth by videoHeight. The result is saved as tuya.png and overlaid on the video at
     * path through EpEditorCustom. The onSuccess callback then starts the next stage. The method
     * returns the temporary output path handed to overlay, or null if the PNG could not be
     * written.
     */
    private String mergeImage(String path) {

        if (vv_play.isPlaying()) {
            vv_play.pause();
        }
        textView = showProgressDialog(false);

        if (textView != null) {
            textView.setText("Creating Video\nPlease Wait\n0%");
        }

        // rl_tuya must be laid out with a non-zero size here, since createBitmap throws on a zero
        // dimension. The listeners in onCreate give it the size of the displayed video.
        Bitmap bitmap = Bitmap.createBitmap(rl_tuya.getWidth(), rl_tuya.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        rl_tuya.draw(canvas);
        Matrix m = new Matrix();
        // The scale maps screen size to video size. For example, a 1080x607 layer over a 1920x1080
        // video gives sx ≈ 1.778 and sy ≈ 1.779, producing a bitmap of about 1920x1080.
        float sx = videoWidth * 1f / bitmap.getWidth();
        float sy = videoHeight * 1f / bitmap.getHeight();

        m.postScale(sx, sy); //长和宽放大缩小的比例
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);


        File myDir = new File(ImageUtility.getInstance().getOutputMediaFileVideoFolder());
        if (!myDir.isDirectory()) {
            myDir.mkdirs();
        }
        // The file name is fixed, so each export overwrites the previous overlay image.
        String fname = "tuya" + ".png";


        String newFileAbsolutePath = myDir.toString() + "/" + fname;
        File resultPng = new File(newFileAbsolutePath);

        // try-with-resources closes the stream even when compress or flush throws. A write failure
        // ends the export with a toast and a null result.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(resultPng))) {
            //把图片以PNG格式写入文件
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            closeProgressDialog();
            Toast.makeText(this, "Editing failed", Toast.LENGTH_SHORT).show();
            return null;
        }
        // The bitmap is recycled once the PNG is written, because only the file is needed from
        // here on.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        mergeVideo=ImageUtility.getInstance().getOutputMediaTempFile(".mp4").getPath();
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        // extractMetadata returns null for a missing key, and Integer.parseInt(null) throws
        // NumberFormatException. The source therefore needs duration, width and height metadata.
        int dur = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        int width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int rotation=0;
        // The rotation key only exists from API 17 on. Older devices treat every video as
        // unrotated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
             rotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        }
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A video stored at 1920x1080 with rotation 90 is reported as 1080x1920, which is the way
        // it is displayed.
        if(rotation==90 || rotation==270)
        {
            int temp=width;
            width=height;
            height=temp;

        }




        VideoDetail videoDetail = new VideoDetail(path, dur, width, height, rotation, null);
        epEditorCustom.overlay(this,videoDetail, newFileAbsolutePath, mergeVideo, new OnEditorListener() {
            @Override
            public void onSuccess() {
                // Chooses the next stage: a speed change if videoSpeed is not 1, where
                // adjustVideoSpeed adds music later if a track was set; otherwise music alone if
                // audio is true. With neither, the temporary file goes back to the caller as the
                // "path" extra with RESULT_OK, and the activity finishes.
                if (EditTextStickers.this != null) {
                    if (videoSpeed != 1) {
                        adjustVideoSpeed(mergeVideo, videoSpeed);
                    } else if(audio) {
                        adjustVolume( mergeVideo,audioPath,.1f,1f);
                    } else {
                        closeProgressDialog();
                        if (mergeVideo != null) {
                            Intent intent = new Intent();
                            intent.putExtra("path", mergeVideo);
                            setResult(RESULT_OK, intent);
                            finish();

                        }

                    }
                }

            }

            @Override
            public void onFailure() {
                // A failed overlay only closes the dialog. No result is set and the activity stays
                // open.
                closeProgressDialog();
            }

            @Override
            public void onProgress(float v) {


                // Casting a float that is too large, or infinite, to int gives Integer.MAX_VALUE.
                // Such readings are skipped so the label never shows that number.
                int percent = (int) (v * 100);
                if (percent == Integer.MAX_VALUE) {

                } else {
                    // Joining with "" turns the Spanned from Html.fromHtml into its plain text, so
                    // the label reads, for example, "42% ".
                    String value = "" + Html.fromHtml("<b>" + percent + "%</b> ");
                    if (textView != null) {
                        textView.setText("Creating Video\nPlease Wait\n" + value);
                    }

                }
            }
        });
        return mergeVideo;
    }
    String mergeVideo;

    /**
     * Mixes audioPath into the video at path with the given volumes and writes the result to a new
     * timestamped file under MyApplication.VIDEO_PATH. On success it refreshes the gallery,
     * deletes the input file and opens DoneFragment. Both callers pass 0.1 for the video and 1 for
     * the music.
     */
    private String adjustVolume( String path, String audioPath, float videoVolume, float audioVolume) {
        // runOnUiThread lets this method be started from an editor callback without touching the
        // label off the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textView != null) {
                    textView.setText("Adding Music\nPlease Wait\n0%");
                }
            }
        });

        // The millisecond timestamp keeps successive exports from overwriting each other.
        String outPut = MyApplication.VIDEO_PATH + "/Video" + System.currentTimeMillis() + ".mp4";
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        int dur = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        int width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int rotation=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        }
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(rotation==90 || rotation==270)
        {
            int temp=width;
            width=height;
            height=temp;

        }

        // Kept final so that the failure callback can hand the same source details to
        // retryAdjustVolume.
        final VideoDetail videoDetail = new VideoDetail(path, dur, width, height, rotation, null);
        epEditorCustom.music(this,videoDetail, audioPath, outPut, videoVolume, audioVolume, new OnEditorListener() {
            @Override
            public void onSuccess() {
                closeProgressDialog();
                if (outPut != null) {
                    imageUtility.updateGallery(EditTextStickers.this,outPut);
                    Toast.makeText(EditTextStickers.this, "Adding audio completed:" + outPut, Toast.LENGTH_SHORT).show();
                    // The input is an intermediate file from an earlier stage, so it is deleted
                    // once the mixed file exists.
                    if (path != null) {
                        File file = new File(path);
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    }
                    launchSubActivity( DoneFragment.class.getName(), DoneFragment.getBundle(outPut, null, null, true));
                }
            }

            @Override
            public void onFailure() {
                // Deletes the partial output, then tries the mix once more through retryAdjustVolume.
                // That retry uses the audioVolume and videoVolume fields rather than the values
                // passed in.
                if (outPut != null) {
                    File file = new File(outPut);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }

                retryAdjustVolume( videoDetail, audioPath);
            }

            @Override
            public void onProgress(float v) {
                int percent = (int) (v * 100);
                if (percent == Integer.MAX_VALUE) {

                } else {
                    String value = "" + Html.fromHtml("<b>" + percent + "%</b> ");
                    if (textView != null) {
                        textView.setText("Adding Music\nPlease Wait\n" + value);
                    }

                }
            }
        });
        return outPut;
    }

    /**
     * Second and last attempt at mixing, into a fresh timestamped file. It uses the audioVolume
     * and videoVolume fields that setAudio set. If this attempt fails too, the user is asked to
     * pick another track and the chain stops.
     */
    private void retryAdjustVolume( VideoDetail videoDetail, String audioPath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textView != null) {
                    textView.setText("Adding Music\nPlease Wait\n0%");
                }
            }
        });

        String outPut = MyApplication.VIDEO_PATH + "/Video" + System.currentTimeMillis() + ".mp4";
        epEditorCustom.music(this,videoDetail, audioPath, outPut, videoVolume, audioVolume, new OnEditorListener() {
            @Override
            public void onSuccess() {
                closeProgressDialog();
                if (outPut != null) {
                    imageUtility.updateGallery(EditTextStickers.this,outPut);
                    Toast.makeText(EditTextStickers.this, "Adding audio completed:" + outPut, Toast.LENGTH_SHORT).show();
                    // On success the intermediate input named in videoDetail is deleted, as in
                    // adjustVolume.
                    if (videoDetail.path != null) {
                        File file = new File(videoDetail.path);
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    }
                    launchSubActivity( DoneFragment.class.getName(), DoneFragment.getBundle(outPut, null, null, true));
                }
            }

            @Override
            public void onFailure() {
                closeProgressDialog();
                Toast.makeText(EditTextStickers.this, "Music file is not appropriate, select a different music file!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(float v) {
                int percent = (int) (v * 100);
                if (percent == Integer.MAX_VALUE) {

                } else {
                    String value = "" + Html.fromHtml("<b>" + percent + "%</b> ");
                    if (textView != null) {
                        textView.setText("Adding Music\nPlease Wait\n" + value);
                    }

                }
            }
        });
    }

    /**
     * Writes path at speed into a new timestamped file. If a track was chosen, that file then
     * goes to adjustVolume. Otherwise this step finishes the chain and deletes its input.
     */
    private String adjustVideoSpeed( String path, float speed) {

        // Posted to the main thread because this stage can be started from the overlay callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textView != null) {
                    textView.setText("Adjusting Speed\nPlease Wait\n0%");
                }
            }
        });


        // A new timestamped file in the app's video folder holds the speed-changed video.
        String outPut = MyApplication.VIDEO_PATH + "/Video" + System.currentTimeMillis() + ".mp4";


        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        int dur = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        int width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

        int rotation=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        }
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Same rotation swap as in mergeImage, so the editor gets the displayed width and height.
        if(rotation==90 || rotation==270)
        {
            int temp=width;
            width=height;
            height=temp;

        }
        final VideoDetail videoDetail = new VideoDetail(path, dur, width, height, rotation, null);
        epEditorCustom.speed(this,videoDetail, outPut, speed, new OnEditorListener() {
            @Override
            public void onSuccess() {
                // With music pending, the input is deleted at once and the speed-changed file goes
                // on to adjustVolume.
                if(audio) {
                    new File(path).delete();
                    adjustVolume(outPut, audioPath, .1f, 1f);
                }
                else {
                    closeProgressDialog();
                    if (outPut != null) {
                        imageUtility.updateGallery(EditTextStickers.this,outPut);
                        Toast.makeText(EditTextStickers.this, "Edit completed:" + outPut, Toast.LENGTH_SHORT).show();
                        File file = new File(path);
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                        launchSubActivity( DoneFragment.class.getName(), DoneFragment.getBundle(outPut, null, null, true));
                    }
                }
            }

            @Override
            public void onFailure() {
                // On failure the dialog closes and the input file is left in place.
                closeProgressDialog();

            }

            @Override
            public void onProgress(float v) {
                int percent = (int) (v * 100);
                if (percent == Integer.MAX_VALUE) {

                } else {
                    String value = "" + Html.fromHtml("<b>" + percent + "%</b> ");
                    if (textView != null) {
                        textView.setText("Merging Videos Video\nPlease Wait\n" + value);
                    }

                }
            }
        });
        return outPut;
    }


    /**
     * Playback factor set by the speed bar, from 0.5 to 2.0. The value 1 means the speed stage is
     * skipped.
     */
    private float videoSpeed = 1;
    /**
     * Mix levels used by retryAdjustVolume. Until setAudio runs they mean music only (1) and
     * silent video (0).
     */
    float audioVolume=1f;
    float videoVolume=0f;
    /**
     * Back closes the first open panel, checking in this order: stickers, palette, text, speed,
     * frames. Only when none is open does it leave the screen. The text panel is hidden directly
     * here, without changeTextState's slide or keyboard handling.
     */
    @Override
    public void onBackPressed() {
        if (stickerview.getVisibility() == View.VISIBLE) {
            stickerview.setVisibility(View.GONE);
        } else if (ll_color.getVisibility() == View.VISIBLE) {
            ll_color.setVisibility(View.GONE);
        } else if (rl_edit_text.getVisibility() == View.VISIBLE) {
            rl_edit_text.setVisibility(View.GONE);
        } else if (ll_progress.getVisibility() == View.VISIBLE) {
            ll_progress.setVisibility(View.GONE);
        } else if (frame.getVisibility() == View.VISIBLE) {
            frame.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the preview while the screen is not in the foreground. onResume starts it again.
        vv_play.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vv_play.start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 13321 is the request code the music button uses. A missing "volume"
        // extra defaults to 1 (music only), and a missing "loop" extra defaults to true.
        if(requestCode==13321 && resultCode==RESULT_OK) {
            if(data!=null && data.getData()!=null) {
                String path = data.getData().getPath();
                float volume=data.getFloatExtra("volume",1f);
                boolean loop=data.getBooleanExtra("loop",true);
                if(path!=null)
                {
                    setAudio(path,volume,loop);
                }
            }
        }
    }

    /**
     * Whether a track shorter than the video is repeated to fill it. Set from the "loop" extra
     * through setAudio.
     */
    boolean loop=true;

    /**
     * Stores the chosen track and its mix levels, then lets loopMusic stretch the track. For
     * example, volume 0.7 gives audioVolume 0.7 and videoVolume about 0.3.
     */
    public void setAudio(String audioPathP,float volume,boolean isLoop)
    {
        loop=isLoop;
        audioVolume=volume;
        videoVolume=1f-audioVolume;
        audioPath=audioPathP;
        audio=true;
        loopMusic();
    }

    /**
     * Runs the export from an AsyncTask. onPreExecute pauses playback and shows the dialog on the
     * main thread. doInBackground calls mergeImage and, when videoSpeed is not 1, adjustVideoSpeed
     * on the returned path. onPostExecute closes the dialog, then either registers the final path
     * with the gallery and opens DoneFragment, or shows a failure toast when the path is empty.
     */
    private void finishVideo() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                if (vv_play.isPlaying()) {
                    vv_play.pause();
                }
                textView = showProgressDialog(false);
                if (textView != null) {
                    textView.setText("Rendering Video\nPlease Wait..");
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                //此处做笔画合成处理

                String videoPath = mergeImage(finalpath);



                if (videoSpeed != 1) {
                    videoPath = adjustVideoSpeed(videoPath, videoSpeed);

                }


                return videoPath;
            }

            @Override
            protected void onPostExecute(String path) {
                closeProgressDialog();
                if (!TextUtils.isEmpty(path)) {
                    ImageUtility.getInstance().updateGallery(EditTextStickers.this,path);
                    launchSubActivity( DoneFragment.class.getName(), DoneFragment.getBundle(path, null, null, true));
                } else {
                    Toast.makeText(getApplicationContext(), "Video editing failed", Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }


    /**
     * The tool buttons toggle their own panel based on its current visibility and close all the
     * other panels, so at most one tool panel is open after a tool tap.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_pen:
                // The palette's visibility stands for the pen's state: if the palette is hidden,
                // drawing is switched on.
                changePenState(ll_color.getVisibility() != View.VISIBLE);
                changeIconState(false);
                changeTextState(false);
                changeSpeedState(false);
                changeCutState(false);
                break;
            case R.id.rl_icon:
                changeIconState(stickerview.getVisibility() != View.VISIBLE);
                changePenState(false);
                changeTextState(false);
                changeSpeedState(false);
                changeCutState(false);
                break;
            case R.id.rl_text:
                changeTextState(rl_edit_text.getVisibility() != View.VISIBLE);
                changePenState(false);
                changeIconState(false);
                changeSpeedState(false);
                changeCutState(false);
                break;
            case R.id.rl_back:
                // Calls backPath on the drawing view.
                tv_video.backPath();
                break;
            case R.id.tv_close:
                // These buttons sit on the open text panel, so the toggle closes it.
                changeTextState(rl_edit_text.getVisibility() != View.VISIBLE);
                break;
            case R.id.tv_finish:
                // The panel starts closing first; the sticker is built right after, while tv_tag
                // still holds the text, and addTextToWindow then clears it.
                changeTextState(rl_edit_text.getVisibility() != View.VISIBLE);
                if (et_tag.getText().length() > 0) {
                    addTextToWindow();
                }
                break;
            case R.id.tv_finish_video:
                // Starts the export chain directly from the click, beginning with the overlay.
                mergeImage(finalpath);
                break;
            case R.id.rl_close:
                onBackPressed();
                break;

            case R.id.rl_speed:
                changeTextState(false);
                changePenState(false);
                changeIconState(false);
                changeCutState(false);
                changeSpeedState(ll_progress.getVisibility() != View.VISIBLE);
                break;
            case R.id.rl_cut:
                changeTextState(false);
                changePenState(false);
                changeIconState(false);
                changeSpeedState(false);
                changeCutState(frame.getVisibility() != View.VISIBLE);

                break;

            case R.id.rl_music:
                changePenState(false);
                changeIconState(false);
                changeTextState(false);
                changeSpeedState(false);
                changeCutState(false);

                // Opens the track picker with request code 13321, which onActivityResult matches
                // in order to call setAudio.
                Intent intent = new Intent(EditTextStickers.this, RingdroidSelectActivity.class);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 13321);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Builds an FFmpeg argument list that reads the same file repeatTime times and joins only
     * the audio streams. Example for 3: "-i a -i a -i a -filter_complex
     * [0:a][1:a][2:a]concat=n=3:v=0:a=1 out". The v=0:a=1 part means no video stream and one audio
     * stream come out. The only caller passes a value above 1.
     */
    private String[] getLoopCommand(String inputFilePath, int repeatTime, String outfilePath) {
        ArrayList<String> command = new ArrayList<>();
        StringBuilder filterGraph = new StringBuilder();

        // Each "-i" adds a numbered input, 0 to repeatTime-1, and the labels built below refer to
        // those numbers.
        for (int i = 0; i < repeatTime; i++) {
            command.add("-i");
            command.add(inputFilePath);
        }

        command.add("-filter_complex");

        for (int i = 0; i < repeatTime; i++) {
            filterGraph.append("[");
            filterGraph.append(i);
            filterGraph.append(":a]");
        }

        filterGraph.append("concat=n=");
        filterGraph.append(repeatTime);
        filterGraph.append(":v=0:a=1");
        command.add(filterGraph.toString());
        command.add(outfilePath);

        return command.toArray(new String[0]);
    }
    /**
     * Measures the chosen track and the video. When the video is longer and loop is true, the
     * track is joined to itself enough times to cover it, and audioPath then points to the joined
     * temporary MP3. Otherwise the track is left as it is. The progress dialog stays up until this
     * step finishes.
     */
    private void loopMusic() {
        if (audioPath != null) {
            // Reuses a dialog that is already showing instead of opening a second one.
            if (!progresShowing()) {
                textView = showProgressDialog(false);
            }

            if (textView != null) {
                textView.setText("Performing initial works\nPlease Wait\nInitiating");

            }

            // A throwaway player is prepared only to read the track's length, then released.
            MediaPlayer media = new MediaPlayer();
            try {
                media.setDataSource(audioPath);
                media.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // A track the player cannot load has no length to loop to, so it is dropped.
                media.release();
                closeProgressDialog();
                Toast.makeText(this, "Music file is not appropriate, select a different music file!", Toast.LENGTH_SHORT).show();
                audio = false;
                return;
            }
            // Both durations are in milliseconds. vv_play must already be prepared for its length
            // to be known.
            float audDur = media.getDuration();
            float vidDur = vv_play.getDuration();
            media.reset();
            media.release();
            // The count is rounded up so the joined track is never shorter than the video. For
            // example, a 45000 ms video with a 20000 ms track gives ceil(2.25) = 3 copies.
            int repeatTime = (int) Math.ceil(vidDur / audDur);
            if (repeatTime > 1 && loop) {
                // Concatenate the audio with itself so it covers the whole video
                final String outfilePath =imageUtility.getOutputMediaTempFile(".mp3").getPath();
                // The video length is passed to execCmd along with the FFmpeg arguments from
                // getLoopCommand.
                new EpEditor(this).execCmd(getLoopCommand(audioPath, repeatTime,outfilePath), (long) vidDur, new OnEditorListener() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // audioPath is swapped on the main thread, so the music stages use
                                // the joined file from now on.
                                audioPath = outfilePath;
                                closeProgressDialog();

                            }
                        });


                    }

                    @Override
                    public void onFailure() {

                        // On failure audioPath keeps the original track, so the music is mixed in
                        // without repeating.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (EditTextStickers.this != null) {
                                    closeProgressDialog();

                                }
                            }
                        });

                    }

                    @Override
                    public void onProgress(float progress) {
                        if (EditTextStickers.this != null) {
                            int percent = (int) (progress * 100);
                            if (percent == Integer.MAX_VALUE) {

                            } else {
                                // Readings above 100 percent are shown as 0.
                                if (percent > 100) {
                                    percent = 0;
                                }

                                String value = "" + Html.fromHtml("<b>" + percent + "%</b> ");
                                if (textView != null) {
                                    textView.setText("Performing initial works\nPlease Wait\n" + value);
                                }

                            }
                        }

                    }
                });
            } else {
                // No joining is needed, or looping is off, so the dialog opened above is closed
                // right away.
                closeProgressDialog();
            }
        }

    }
}
