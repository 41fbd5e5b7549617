/*
 * Runs a video editing screen for the clip named by the "pathfinal" extra: the user can draw
 * strokes, place asset stickers, stamp styled text, pick a playback speed and a music track, and
 * then render the result. Toolbar clicks reach onClick, which opens one panel through a
 * changeXState method and closes the others. Export starts in mergeImage, which flattens the
 * drawing layer into a PNG and overlays it on the clip. Each EpEditorCustom success callback then
 * starts the next stage (speed, then music), and the last stage opens DoneFragment. The fields
 * videoWidth, videoHeight, videoSpeed, audio, audioPath and the two volume fields carry state from
 * the UI into that chain, and textView is the progress label every stage writes to.
 */
package com.PrivaVia.YouCutVideoEditor.ui;

import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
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
 * Acts as the click listener for every button registered in initUI, and onClick dispatches on the
 * view id.
 */
public class EditVideoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound by ButterKnife and looked up again in onCreate; onCreate loads a request into it and
     * then hides it with showAdView(false).
     */
    @BindView(R.id.adView)
    AdView adView;
    @BindView(R.id.frame)
    RecyclerView frame;
    @BindView(R.id.stickerview)
    LinearLayout stickerview;
    /**
     * Screen size in pixels, read in onCreate; resize fits the video into this box.
     */
    int width, height;
    /**
     * Set only by a sticker's onDown callback, so it holds the last sticker pressed; text stamps
     * never update it.
     */
    public TouchView mCurrentSticker;

    @BindView(R.id.textstyle)
    RecyclerView textstyle;

    @BindView(R.id.textcolor)
    RecyclerView textcolor;

    /**
     * Its progress goes straight to setTextSize, so the progress number is the text size in scaled
     * pixels for both the preview and the input.
     */
    @BindView(R.id.textwidth)
    SeekBar textwidth;


    /**
     * Pen colour palette, filled by initColors.
     */
    @BindView(R.id.colors)
    RecyclerView colorsrecycle;
    /**
     * Its progress indexes dimendp, so it must stay between 0 and 22.
     */
    @BindView(R.id.paintwidth)
    SeekBar paintwidth;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * onCreate sets icons on tabs 0 to 7, so the pager adapter must supply at least eight pages.
     */
    @BindView(R.id.sliding_tabs)
    TabLayout sliding_tabs;
    @BindView(R.id.viewpager)
    ViewPager viewpager;
    private RelativeLayout rl_bottom;
    private RelativeLayout rl_title;
    private ImageView iv_icon;
    private LinearLayout ll_bottom;
    private RelativeLayout rl_expression;
    private RelativeLayout rl_tuya;
    private ImageView iv_pen;
    private MyVideoView vv_play;
    private LinearLayout ll_color;
    /**
     * Drawing surface inside rl_tuya; mergeImage captures its strokes together with the stickers
     * and text.
     */
    private TuyaView tv_video;
    /**
     * Live preview of et_tag; addTextToWindow renders this view into a bitmap, so its font, colour
     * and size are what gets stamped.
     */
    private TextView tv_tag;
    private RelativeLayout rl_close;
    /**
     * Shown while a sticker or text stamp is held; its colour shows whether a release would remove
     * the item.
     */
    private TextView tv_hint_delete;
    /**
     * Parent of every sticker and text TouchView; removing a child here deletes that item.
     */
    private RelativeLayout rl_touch_view;
    private EditText et_tag;
    private RelativeLayout rl_edit_text;
    private SeekBar sb_speed;
    private InputMethodManager manager;
    private RelativeLayout rl_frame_view;
    private ImageView iv_cut;
    private ImageView iv_music;
    private ImageView iv_text;
    private TextView tv_speed;
    private LinearLayout ll_progress;
    private ImageView iv_speed;

    /**
     * Source clip path; onDestroy deletes this file when the activity finishes.
     */
    String finalpath;
    /**
     * Music track chosen in onActivityResult; loopMusic may replace it with a temporary looped
     * file.
     */
    String audioPath;

    /**
     * Read by the global layout listener from popupEditText; while true, each layout pass tries to
     * show the keyboard again.
     */
    boolean isFirstShowEditText;


    /**
     * Pixel sizes read from dimens in initColors.
     */
    private int dp20, dp25, dp5;

    /**
     * Side length of a new sticker, and half of it is kept off the bottom of the sticker's drag
     * limits.
     */
    private int dp100;
    /**
     * Used for sticker drag limits and as the off-screen Y position the text panel slides from and
     * to.
     */
    private int windowWidth;
    private int windowHeight;

    /**
     * Frame size of the source clip; mergeImage scales the drawing layer to exactly this size.
     */
    private int videoWidth, videoHeight;

    /**
     * Ranges from 0.5 to 2.0 because of initSpeed; a value of exactly 1.0 skips the speed stage.
     */
    private float videoSpeed = 1.0f;

    private EpEditorCustom epEditorCustom;
    ImageUtility imageUtility;

    private int[] drawableBg = new int[]{
            R.drawable.color1,
            R.drawable.color2,
            R.drawable.color3,
            R.drawable.color4,
            R.drawable.color5,
            R.drawable.color6,
            R.drawable.color7,
            R.drawable.color8,
            R.drawable.color9,
            R.drawable.color10,
            R.drawable.color11,
            R.drawable.color12,
            R.drawable.color13,
            R.drawable.color14,
            R.drawable.color15,
            R.drawable.color16,
            R.drawable.color17,
            R.drawable.color18,
            R.drawable.color19,
            R.drawable.color20
    };
    /**
     * Indexed by the paintwidth progress: progress p selects R.dimen.dp<p>, which getDimension
     * converts to pixels for the pen width.
     */
    private int[] dimendp = new int[]{
            R.dimen.dp0,
            R.dimen.dp1,
            R.dimen.dp2,
            R.dimen.dp3,
            R.dimen.dp4,
            R.dimen.dp5,
            R.dimen.dp6,
            R.dimen.dp7,
            R.dimen.dp8,
            R.dimen.dp9,
            R.dimen.dp10,
            R.dimen.dp11,
            R.dimen.dp12,
            R.dimen.dp13,
            R.dimen.dp14,
            R.dimen.dp15,
            R.dimen.dp16,
            R.dimen.dp17,
            R.dimen.dp18,
            R.dimen.dp19,
            R.dimen.dp20,
            R.dimen.dp21,
            R.dimen.dp22
    };
    /**
     * Both ColorAdapter callbacks use the reported position as an index here, so a position must
     * be below 20.
     */
    private int[] colors = new int[]{
            R.color.color1,
            R.color.color2,
            R.color.color3,
            R.color.color4,
            R.color.color5,
            R.color.color6,
            R.color.color7,
            R.color.color8,
            R.color.color9,
            R.color.color10,
            R.color.color11,
            R.color.color12,
            R.color.color13,
            R.color.color14,
            R.color.color15,
            R.color.color16,
            R.color.color17,
            R.color.color18,
            R.color.color19,
            R.color.color20
    };
    /**
     * Starts at 0, so the pen draws with colors[0] until another swatch is picked.
     */
    private int currentColorPosition;
    /**
     * Null when no frame could be read from the file; onPrepared then falls back to the player's
     * own size.
     */
    Point videoSize;

    /**
     * Opens finalpath with MediaMetadataRetriever, grabs one frame and returns its bitmap size.
     * Any exception thrown while reading yields null, which callers treat as 'size unknown'.
     */
    public Point getVideoHeightWidth() {

        Point point = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            point = new Point();

            retriever.setDataSource(finalpath);

            Bitmap bmp = retriever.getFrameAtTime();
            retriever.release();
            point.x = bmp.getWidth();
            point.y = bmp.getHeight();
            if (bmp != null && !bmp.isRecycled()) {
                // Only the dimensions are needed, so the frame's pixel memory is freed right away.
                bmp.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
            point = null;
        }
        return point;
    }

    /**
     * Setup order matters here: setContentView and ButterKnife.bind come before any view field is
     * used, finalpath is read before getVideoHeightWidth needs it, and initUI runs before vv_play
     * is touched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main1);
        // Binding has to follow setContentView, because ButterKnife looks the ids up in the
        // inflated layout.
        ButterKnife.bind(this);
        adView = (AdView) findViewById(R.id.adView);

        //Start loading the ad in the background.

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("INSERT_YOUR_TEST_DEVICE_ID_HERE")
                .build();
        adView.loadAd(adRequest);

        epEditorCustom = EpEditorCustom.getInstance();
        imageUtility = ImageUtility.getInstance();
        // The ad stays hidden even though a request was just loaded.
        showAdView(false);


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar becomes the action bar and is then hidden; rl_title acts as the visible
        // title bar.
        getSupportActionBar().hide();


        finalpath = getIntent().getStringExtra("pathfinal");
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
        // May be null; both player listeners below handle that case.
        videoSize = getVideoHeightWidth();
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        windowHeight = getWindowManager().getDefaultDisplay().getHeight();


        colorsrecycle.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        frame.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Read before any sticker is added, because addExpressionToWindow uses it for size and
        // limits.
        dp100 = (int) getResources().getDimension(R.dimen.dp100);
        viewpager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager(), EditVideoActivity.this));
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        textcolor.setLayoutManager(mLayoutManager);
        // With HORIZONTAL orientation the span count sets the number of rows, so fonts are laid
        // out in two rows that scroll sideways.
        textstyle.setLayoutManager(new GridLayoutManager(this,
                2, GridLayoutManager.HORIZONTAL, false));

        // The callback receives an asset path string. The typeface goes to both the input and the
        // preview, so the stamped bitmap matches what was typed.
        FontListAdapter fontListAdapter = new FontListAdapter(this, new ICallBack() {
            @Override
            public void onComplete(Object object) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), (String) object);
                tv_tag.setTypeface(typeface);
                et_tag.setTypeface(typeface);
            }
        });
        textstyle.setAdapter(fontListAdapter);
        // The position picks the text colour from colors, again applied to both views.
        ColorAdapter coloradapter = new ColorAdapter(this, new ICallBack1() {
            @Override
            public void onComplete(Object object, int position) {
                tv_tag.setTextColor(ContextCompat.getColor(EditVideoActivity.this, colors[position]));
                et_tag.setTextColor(ContextCompat.getColor(EditVideoActivity.this, colors[position]));
            }
        });
        textcolor.setAdapter(coloradapter);
        textwidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

        // Creates the tabs from the adapter pages, so it must run before the loop below reads tabs
        // by index.
        sliding_tabs.setupWithViewPager(viewpager);


        // Selecting any tab reopens the sticker panel, even after back or another tool has hidden
        // it.
        sliding_tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                stickerview.setVisibility(View.VISIBLE);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


        // Covers indexes 0 to 7, eight tabs. Each tab gets its icon from the application's
        // drawable list and then the custom layout tabl.
        for (int i = 0; i <= 7; i++) {
            sliding_tabs.getTabAt(i).setIcon(((MyApplication) getApplication()).drawablearray.get(i));
            TabLayout.Tab tabOne = sliding_tabs.getTabAt(i);
            if (tabOne != null) tabOne.setCustomView(R.layout.tabl);
        }
        initUI();
        vv_play.setVideoPath(finalpath);
        // Sizes the preview and the drawing layer once the player knows the clip, then loops
        // playback.
        vv_play.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // rl_tuya gets exactly the video view's size, so the drawing layer covers only the
                // picture. mergeImage later scales that layer by the video-to-layer ratio. If no
                // frame could be read, the player's video size is used.
                if (videoSize == null) {
                    videoSize = new Point(mp.getVideoWidth(), mp.getVideoHeight());
                }
                videoWidth = videoSize.x;
                videoHeight = videoSize.y;
                // For example, a 1280x720 clip on a 1080x2160 screen gives 1080x607 for both
                // views.
                Point point = resize(videoWidth, videoHeight, width, height);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vv_play.getLayoutParams();
                lp.width = point.x;
                lp.height = point.y;
                vv_play.setLayoutParams(lp);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_tuya.getLayoutParams();
                params.width = lp.width;
                params.height = lp.height;
                rl_tuya.setLayoutParams(params);

                vv_play.setLooping(true);
                vv_play.start();
            }
        });
        // Each time playback starts, the size is read from the file again and the same sizing as
        // in onPrepared is reapplied.
        vv_play.setOnPlayStateListener(new MyVideoView.OnPlayStateListener() {
            @Override
            public void onStateChanged(boolean isPlaying) {

                if (isPlaying) {
                    // A failed read keeps the earlier videoSize instead of clearing it.
                    Point size = getVideoHeightWidth();
                    if (size != null) {
                        videoSize = size;
                    } else if (videoSize == null) {
                        // No size yet: onPrepared sizes the views from the player.
                        return;
                    }
                    videoWidth = videoSize.x;
                    videoHeight = videoSize.y;
                    Point point = resize(videoWidth, videoHeight, width, height);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vv_play.getLayoutParams();
                    lp.width = point.x;
                    lp.height = point.y;
                    vv_play.setLayoutParams(lp);
                    vv_play.setLooping(true);

                    // Matching rl_tuya to the preview again keeps the overlay ratio equal to the
                    // video ratio.
                    ViewGroup.LayoutParams params = rl_tuya.getLayoutParams();
                    params.width = lp.width;
                    params.height = lp.height;
                    rl_tuya.setLayoutParams(params);
                }
            }
        });


        // The bars are hidden while a finger draws and shown again when it lifts.
        tv_video.setOnTouchListener(new TuyaView.OnTouchListener() {
            @Override
            public void onDown() {
                changeMode(false);
            }

            @Override
            public void onUp() {
                changeMode(true);
            }
        });

        paintwidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p picks dimendp[p], for example 5 selects R.dimen.dp5, and its pixel
                // value becomes the stroke width.
                tv_video.setPaintWidth((int) getResources().getDimension(dimendp[progress]));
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
     * Shows the ad only when checkInternet, inherited from BaseActivity, returns true.
     */
    public void showAdView() {

        if (checkInternet()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the ad's visibility directly, with no connectivity check.
     */
    public void showAdView(boolean check) {

        if (check) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Fits a video size into the screen while keeping its ratio, holding back 100 px of the
     * height. A video wider than reqWidth is scaled to the full width. Otherwise one taller than
     * reqHeight - 100 is scaled to that height. Otherwise it is scaled up to the full width, or to
     * that height if the full width would make it taller.
     * Example: 1920x1080 on a 1080x2160 screen gives 1080x607, and 640x360 on the same screen is
     * stretched to 1080x607. Results are truncated to whole pixels.
     */
    public Point resize(int width1, int height1, int reqWidth, int reqHeight) {

        float wd = (float) width1;
        float he = (float) height1;
        float wr = (float) reqWidth;
        float hr = (float) reqHeight - 100;
        // Both ratios are taken before wd and he are overwritten, so each branch scales from the
        // original shape.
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
     * Finds the views that ButterKnife does not bind, registers this activity as their click
     * listener, and then sets up the pen palette, the speed bar and the text mirror.
     */
    private void initUI() {
        this.vv_play = (MyVideoView) findViewById(R.id.vv_play);
        RelativeLayout rv_pen = (RelativeLayout) findViewById(R.id.rl_pen);
        RelativeLayout rv_icon = (RelativeLayout) findViewById(R.id.rl_icon);
        RelativeLayout rv_text = (RelativeLayout) findViewById(R.id.rl_text);
        this.ll_color = (LinearLayout) findViewById(R.id.ll_color);
        this.tv_video = (TuyaView) findViewById(R.id.tv_video);
        this.rl_expression = (RelativeLayout) findViewById(R.id.rl_expression);
        this.rl_touch_view = (RelativeLayout) findViewById(R.id.rl_touch_view);
        this.rl_frame_view = (RelativeLayout) findViewById(R.id.rl_frame_view);
        TextView tv_close = (TextView) findViewById(R.id.tv_close);
        TextView tv_finish = (TextView) findViewById(R.id.tv_finish);
        this.rl_edit_text = (RelativeLayout) findViewById(R.id.rl_edit_text);
        this.et_tag = (EditText) findViewById(R.id.et_tag);
        this.tv_tag = (TextView) findViewById(R.id.tv_tag);
        this.rl_tuya = (RelativeLayout) findViewById(R.id.rl_tuya);
        ImageView tv_finish_video = (ImageView) findViewById(R.id.tv_finish_video);
        this.iv_pen = (ImageView) findViewById(R.id.iv_pen);
        this.iv_icon = (ImageView) findViewById(R.id.iv_icon);
        this.iv_speed = (ImageView) findViewById(R.id.iv_speed);
        this.iv_music = (ImageView) findViewById(R.id.iv_music);
        this.iv_text = (ImageView) findViewById(R.id.iv_text);
        this.iv_cut = (ImageView) findViewById(R.id.iv_cut);
        this.rl_close = (RelativeLayout) findViewById(R.id.rl_close);
        this.rl_title = (RelativeLayout) findViewById(R.id.rl_title);
        this.rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
        this.ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        this.tv_hint_delete = (TextView) findViewById(R.id.tv_hint_delete);
        RelativeLayout rl_speed = (RelativeLayout) findViewById(R.id.rl_speed);
        this.ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        this.sb_speed = (SeekBar) findViewById(R.id.sb_speed);
        this.tv_speed = (TextView) findViewById(R.id.tv_speed);
        RelativeLayout rl_cut = (RelativeLayout) findViewById(R.id.rl_cut);
        RelativeLayout rl_music = (RelativeLayout) findViewById(R.id.rl_music);
        RelativeLayout rv_back = (RelativeLayout) findViewById(R.id.rl_back);

        rv_pen.setOnClickListener(this);
        rv_icon.setOnClickListener(this);
        rv_text.setOnClickListener(this);
        rv_back.setOnClickListener(this);

        this.ll_color.setOnClickListener(this);
        tv_close.setOnClickListener(this);
        tv_finish.setOnClickListener(this);
        tv_finish_video.setOnClickListener(this);
        this.rl_close.setOnClickListener(this);
        rl_speed.setOnClickListener(this);
        rl_cut.setOnClickListener(this);
        rl_music.setOnClickListener(this);

        // These need tv_video, sb_speed and tv_speed, so they run after the lookups above.
        initColors();
        initSpeed();

        // Copies et_tag into tv_tag after every edit, so tv_tag always holds the text that will be
        // stamped.
        this.et_tag.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                EditVideoActivity.this.tv_tag.setText(s.toString());
            }
        });
    }

    /**
     * The bar runs 0 to 200 and starts at 100 (1.0x). Anything below 50 snaps back to 50, so
     * progress 30 becomes speed 0.5 and progress 150 becomes 1.5.
     */
    private void initSpeed() {
        this.sb_speed.setMax(200);
        this.sb_speed.setProgress(100);
        this.sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress < 50) {
                    progress = 50;
                    // setProgress fires this listener again with 50, which passes the check and
                    // sets the same speed.
                    EditVideoActivity.this.sb_speed.setProgress(50);
                }
                EditVideoActivity.this.videoSpeed = ((float) progress) / 100.0f;
                // Shown as the float's string form, for example "1.5".
                EditVideoActivity.this.tv_speed.setText(EditVideoActivity.this.videoSpeed + "");
            }
        });
    }

    /**
     * Hides the title and both bottom bars while a finger is down and shows them again when it
     * lifts.
     */
    private void changeMode(boolean showBars) {
        if (showBars) {
            this.rl_title.setVisibility(View.VISIBLE);
            this.rl_bottom.setVisibility(View.VISIBLE);
            this.ll_bottom.setVisibility(View.VISIBLE);
            return;
        }
        this.rl_title.setVisibility(View.GONE);
        this.rl_bottom.setVisibility(View.GONE);
        this.ll_bottom.setVisibility(View.GONE);
    }

    /**
     * Loads the asset at assetPath as a drawable and adds it as a dp100 square TouchView centred
     * in rl_touch_view. If the asset cannot be opened, the error is logged and nothing is added,
     * though the icon has already changed.
     */
    public void addExpressionToWindow(String assetPath)

    {
        iv_icon.setImageResource(R.mipmap.icon_click);

        InputStream inputStream = null;
        Drawable drawable;
        try {
            inputStream = getAssets().open(assetPath);
            drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        final TouchView view = new TouchView(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dp100, dp100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(layoutParams);
        // Horizontal limits span the window width, and vertical ones stop half a sticker short of
        // the bottom; crossing them recolours the delete hint.
        view.setLimitsX(0, windowWidth);
        view.setLimitsY(0, windowHeight - dp100 / 2);
        view.setOnLimitsListener(new TouchView.OnLimitsListener() {
            @Override
            public void OnOutLimits(float x, float y) {

                EditVideoActivity.this.tv_hint_delete.setTextColor(ContextCompat.getColor(EditVideoActivity.this,R.color.camera_background));
            }

            @Override
            public void OnInnerLimits(float x, float y) {
                EditVideoActivity.this.tv_hint_delete.setTextColor(Color.BLACK);
            }
        });
        view.setOnTouchListener(new TouchView.OnTouchListener() {
            @Override
            public void onMove(TouchView touchView, MotionEvent motionEvent) {

            }

            @Override
            public void onDown(TouchView touchView, MotionEvent motionEvent) {
                EditVideoActivity.this.tv_hint_delete.setVisibility(View.VISIBLE);
                // Records the sticker being handled so other code can reach it.
                mCurrentSticker = touchView;
                EditVideoActivity.this.changeMode(false);
            }

            @Override
            public void onUp(TouchView touchView, MotionEvent motionEvent) {
                EditVideoActivity.this.tv_hint_delete.setVisibility(View.GONE);
                EditVideoActivity.this.changeMode(true);
                // Removal happens only on release, so a sticker dragged out and back in survives.
                if (touchView.isOutLimits()) {
                    rl_touch_view.removeView(touchView);
                }
            }
        });
        rl_touch_view.addView(view);
    }

    /**
     * Takes a snapshot of tv_tag at its current laid-out size and adds it as a draggable TouchView
     * with the same limits and delete-on-release rule as a sticker. tv_tag needs a non-zero width
     * and height, because Bitmap.createBitmap throws otherwise.
     */
    private void addTextToWindow() {
        TouchView view = new TouchView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tv_tag.getWidth(), tv_tag.getHeight());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(layoutParams);

        // The text becomes fixed pixels here, so later font, colour or size changes do not affect
        // stamps already placed.
        Bitmap b = Bitmap.createBitmap(this.tv_tag.getWidth(), this.tv_tag.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        this.tv_tag.draw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(new BitmapDrawable(b));
        } else {
            view.setBackgroundDrawable(new BitmapDrawable(b));
        }
        view.setLimitsX(0, this.windowWidth);
        view.setLimitsY(0, this.windowHeight - this.dp100 / 2);
        view.setOnLimitsListener(new TouchView.OnLimitsListener() {
            public void OnOutLimits(float x, float y) {
                EditVideoActivity.this.tv_hint_delete.setTextColor(ContextCompat.getColor(EditVideoActivity.this, R.color.camera_background));
            }

            public void OnInnerLimits(float x, float y) {
                EditVideoActivity.this.tv_hint_delete.setTextColor(Color.BLACK);
            }
        });
        view.setOnTouchListener(new TouchView.OnTouchListener() {
            @Override
            public void onMove(TouchView touchView, MotionEvent motionEvent) {

            }

            public void onDown(TouchView v, MotionEvent e) {
                EditVideoActivity.this.tv_hint_delete.setVisibility(View.VISIBLE);
                EditVideoActivity.this.changeMode(false);
            }

            public void onUp(TouchView v, MotionEvent e) {
                EditVideoActivity.this.tv_hint_delete.setVisibility(View.GONE);
                EditVideoActivity.this.changeMode(true);
                if (v.isOutLimits()) {
                    EditVideoActivity.this.rl_touch_view.removeView(v);
                }
            }
        });
        this.rl_touch_view.addView(view);
        // Both views are cleared so the next text starts empty; the watcher would also clear
        // tv_tag from et_tag's change.
        this.et_tag.setText("");
        this.tv_tag.setText("");
    }

    /**
     * Reads the pixel dimens and installs the pen palette. A tap on the swatch already in use is
     * ignored, and any other tap sets the pen colour and remembers the position.
     */
    private void initColors() {
        this.dp20 = (int) getResources().getDimension(R.dimen.dp20);
        this.dp25 = (int) getResources().getDimension(R.dimen.dp25);
        this.dp5 = (int) getResources().getDimension(R.dimen.dp5);
        ColorAdapter colorAdapter = new ColorAdapter(this, new ICallBack1() {
            @Override
            public void onComplete(Object object, int position) {
                if (EditVideoActivity.this.currentColorPosition != position) {
                    EditVideoActivity.this.tv_video.setNewPaintColor(ContextCompat.getColor(EditVideoActivity.this, colors[position]));
                    EditVideoActivity.this.currentColorPosition = position;
                }
            }
        });
        this.colorsrecycle.setAdapter(colorAdapter);

    }

    /**
     * Showing the keyboard is deferred to et_tag's next layout pass, because the panel has only
     * just become visible.
     */
    public void popupEditText() {
        this.isFirstShowEditText = true;
        this.et_tag.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (EditVideoActivity.this.isFirstShowEditText) {
                    EditVideoActivity.this.isFirstShowEditText = false;
                    EditVideoActivity.this.et_tag.setFocusable(true);
                    EditVideoActivity.this.et_tag.setFocusableInTouchMode(true);
                    EditVideoActivity.this.et_tag.requestFocus();
                    // Keep retrying on later layouts until the keyboard is actually shown
                    EditVideoActivity.this.isFirstShowEditText = !EditVideoActivity.this.manager.showSoftInput(EditVideoActivity.this.et_tag, 0);
                }
            }
        });
    }

    /**
     * Moves rl_edit_text's Y from start to end over 200 ms. The optional listener lets the caller
     * act when the slide ends.
     */
    private void startAnim(float start, float end, AnimatorListenerAdapter animatorListenerAdapter) {
        ValueAnimator va = ValueAnimator.ofFloat(start, end).setDuration(200);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                EditVideoActivity.this.rl_edit_text.setY((float) animation.getAnimatedValue());
            }
        });
        if (animatorListenerAdapter != null) {
            va.addListener(animatorListenerAdapter);
        }
        va.start();
    }

    /**
     * Turning the pen on puts TuyaView in draw mode, reapplies the remembered colour and shows the
     * palette; turning it off reverses all three.
     */
    private void changePenState(boolean flag) {
        if (flag) {
            this.tv_video.setDrawMode(flag);
            this.tv_video.setNewPaintColor(getResources().getColor(this.colors[this.currentColorPosition]));
            this.iv_pen.setImageResource(R.mipmap.pen_click);
            this.ll_color.setVisibility(View.VISIBLE);
            return;
        }
        this.tv_video.setDrawMode(flag);
        this.ll_color.setVisibility(View.GONE);
        this.iv_pen.setImageResource(R.mipmap.pen);
    }

    /**
     * Shows or hides the sticker panel and swaps the toolbar icon to match.
     */
    private void changeIconState(boolean flag) {
        if (flag) {
            this.iv_icon.setImageResource(R.mipmap.sticker);
            stickerview.setVisibility(View.VISIBLE);
            return;
        }
        stickerview.setVisibility(View.GONE);
        this.iv_icon.setImageResource(R.mipmap.icon_click);
    }

    /**
     * Opening places the panel at windowHeight, slides it up to 0 and asks for the keyboard.
     * Closing hides the keyboard, slides the panel down, and sets it to GONE only when the slide
     * ends.
     */
    private void changeTextState(boolean flag) {
        if (flag) {
            this.rl_edit_text.setY((float) this.windowHeight);
            this.rl_edit_text.setVisibility(View.VISIBLE);
            startAnim(this.rl_edit_text.getY(), 0.0f, null);
            popupEditText();
            this.iv_text.setImageResource(R.mipmap.text_click);
            return;
        }
        // Every other toolbar action calls this with false, so the slide-out also runs when the
        // panel is already hidden; either way it ends up GONE.
        this.manager.hideSoftInputFromWindow(this.et_tag.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        startAnim(0.0f, (float) this.windowHeight, new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                EditVideoActivity.this.rl_edit_text.setVisibility(View.GONE);
                EditVideoActivity.this.iv_text.setImageResource(R.mipmap.text);
            }
        });
    }

    /**
     * Shows or hides the frame strip.
     */
    private void changeCutState(boolean flag) {
        if (flag) {
            this.frame.setVisibility(View.VISIBLE);
            return;
        }
        this.frame.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the speed panel.
     */
    private void changeSpeedState(boolean flag) {
        if (flag) {
            this.ll_progress.setVisibility(View.VISIBLE);
            return;
        }
        this.ll_progress.setVisibility(View.GONE);
    }

    /**
     * Progress label returned by showProgressDialog; every stage writes its percentage here and
     * checks it for null first.
     */
    private TextView textView;
    /**
     * Reads duration, size and rotation of path and passes them to epEditorCustom.music, which
     * mixes audioPath in at the given volumes. It returns the output name at once while the work
     * goes on in the callbacks. On success it deletes the input and opens DoneFragment; on failure
     * it deletes the partial output and tries once more.
     */
    private String adjustVolume(String path,String audioPath,float videoVolume,float audioVolume) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textView != null) {
                    textView.setText("Adding Music\nPlease Wait\n0%");
                }
            }
        });
        final String outPut = MyApplication.VIDEO_PATH + "/Video" + System.currentTimeMillis() + ".mp4";
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(path);
        // A metadata key that is missing makes parseInt throw, so the input must be a readable
        // video.
        int duration = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); //duration in milli
        int outputWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int outputHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int rotation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rotation = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        }
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //  Handle rotation of -90 and 90
        if (rotation == 90 || rotation == 270) {
            int temp = outputWidth;
            outputWidth = outputHeight;
            outputHeight = temp;
        }
        final VideoDetail videoDetail = new VideoDetail(path, duration, outputWidth, outputHeight, rotation,null);

        epEditorCustom.music(EditVideoActivity.this, videoDetail, audioPath, outPut, videoVolume, audioVolume, new OnEditorListener() {
            @Override
            public void onSuccess() {
                closeProgressDialog();
                if (outPut != null) {

                    imageUtility.updateGallery(EditVideoActivity.this,outPut);
                    Toast.makeText(EditVideoActivity.this, "Adding audio completed:" + outPut, Toast.LENGTH_SHORT).show();
                    if (path != null) {
                        File f = new File(path);
                        if (f != null && f.exists()) {
                            f.delete();
                        }
                    }

                    launchSubActivity(DoneFragment.class.getName(), DoneFragment.getBundle(outPut,null,null,true));

                }
            }

            @Override
            public void onFailure() {
                if (outPut != null) {
                    File f = new File(outPut);
                    if (f != null && f.exists()) {
                        f.delete();
                    }
                }
                // Retry with the user's chosen volumes instead of the defaults
                retryAdjustVolume(videoDetail,audioPath);

            }

            @Override
            public void onProgress(float v) {
                // Casting a float to int clamps at Integer.MAX_VALUE, so this drops values of
                // about 21474836 or more, including infinity. For example, v 0.42 shows "42%".
                // Joining the Spanned into a string keeps only its text, so the bold tags do not
                // show.
                if ((int) (v * 100f) != Integer.MAX_VALUE) {
                    String value = "" + Html.fromHtml("<b>" + (int) (v * 100f) + "%</b> ");
                    if (textView != null) {
                        textView.setText("Adding Music\nPlease Wait\n" + value);
                    }
                }
            }
        });
        return outPut;
    }

    /**
     * Retries with the same VideoDetail and a new timestamped output, using the videoVolume and
     * audioVolume fields set by setAudio. A second failure shows a toast and stops without any
     * further retry.
     */
    private void retryAdjustVolume(VideoDetail videoDetail,String audioPath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textView != null) {
                    textView.setText("Adding Music\nPlease Wait\n0%");
                }
            }
        });
        final String outPut = MyApplication.VIDEO_PATH + "/Video" + System.currentTimeMillis() + ".mp4";

        epEditorCustom.music(EditVideoActivity.this, videoDetail, audioPath, outPut, videoVolume, audioVolume, new OnEditorListener() {
            @Override
            public void onSuccess() {
                closeProgressDialog();
                if (outPut != null) {
                    imageUtility.updateGallery(EditVideoActivity.this, outPut);
                    Toast.makeText(EditVideoActivity.this, "Adding audio completed:" + outPut, Toast.LENGTH_SHORT).show();

                    // The input is deleted only after the mix succeeds, so a failed retry leaves
                    // it on disk.
                    if (videoDetail.path != null) {
                        File f = new File(videoDetail.path);
                        if (f != null && f.exists()) {
                            f.delete();
                        }
                    }

                    launchSubActivity(DoneFragment.class.getName(), DoneFragment.getBundle(outPut,null,null,true));

                }
            }

            @Override
            public void onFailure() {
                closeProgressDialog();
                Toast.makeText(EditVideoActivity.this, "Music file is not appropriate, select a different music file!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(float v) {
                if ((int) (v * 100f) != Integer.MAX_VALUE) {
                    String value = "" + Html.fromHtml("<b>" + (int) (v * 100f) + "%</b> ");
                    if (textView != null) {
                        textView.setText("Adding Music\nPlease Wait\n" + value);
                    }
                }
            }
        });
    }

    /**
     * Output of the overlay stage; a field so the overlay callback can read it.
     */
    String mergeVideo;

    /**
     * Reads the same metadata as adjustVolume and asks epEditorCustom.speed to retime path by
     * speed. On success it either hands its output to adjustVolume, with video at 0.1 and music at
     * 1.0 when a track was picked, or deletes the input and opens DoneFragment. It returns the
     * output name before the work finishes.
     */
    private String adjustVideoSpeed(String path, float speed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textView != null) {
                    textView.setText("Adjusting Speed\nPlease Wait\n0%");
                }
            }
        });

        final String outPut = MyApplication.VIDEO_PATH + "/Video" + System.currentTimeMillis() + ".mp4";
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(path);
        int duration = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); //duration in milli
        int outputWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int outputHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int rotation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rotation = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        }
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //  Handle rotation of -90 and 90
        if (rotation == 90 || rotation == 270) {
            int temp = outputWidth;
            outputWidth = outputHeight;
            outputHeight = temp;
        }
        final VideoDetail videoDetail = new VideoDetail(path, duration, outputWidth, outputHeight, rotation,null);

        epEditorCustom.speed(EditVideoActivity.this, videoDetail, outPut, speed, new OnEditorListener() {
            @Override
            public void onSuccess() {
                if (audio){
                    // Music is added after the speed change, so the track keeps its own tempo over
                    // the retimed video. The overlay output is no longer needed.
                    new File(path).delete();
                    adjustVolume(outPut,audioPath,0.1f,1.0f);
                }else {

                    closeProgressDialog();
                    if (outPut != null) {
                        imageUtility.updateGallery(EditVideoActivity.this,outPut);
                        Toast.makeText(EditVideoActivity.this, "Edit completed:" + outPut, Toast.LENGTH_SHORT).show();

                        File f = new File(path);
                        if (f != null && f.exists()) {
                            f.delete();
                        }
                        launchSubActivity(DoneFragment.class.getName(), DoneFragment.getBundle(outPut,null,null,true));
                    }
                }
            }

            @Override
            public void onFailure() {
                // Only the dialog is closed here; the input and any partial output are left as
                // they are.
                closeProgressDialog();
            }

            @Override
            public void onProgress(float v) {
                if ((int) (v * 100f) != Integer.MAX_VALUE) {
                    String value = "" + Html.fromHtml("<b>" + (int) (v * 100f) + "%</b> ");
                    if (textView != null) {
                        textView.setText("Merging Videos\nPlease Wait\n" + value);
                    }
                }
            }
        });
        return outPut;
    }

    /**
     * Each press closes the first open panel in this order. Only when every panel is closed does
     * it leave, reporting RESULT_OK.
     */
    public void onBackPressed() {
        if (this.stickerview.getVisibility() == View.VISIBLE) {
            this.stickerview.setVisibility(View.GONE);
        } else if (this.ll_color.getVisibility() == View.VISIBLE) {
            this.ll_color.setVisibility(View.GONE);
        } else if (this.rl_edit_text.getVisibility() == View.VISIBLE) {
            this.rl_edit_text.setVisibility(View.GONE);
        } else if (this.ll_progress.getVisibility() == View.VISIBLE) {
            this.ll_progress.setVisibility(View.GONE);
        } else if (this.frame.getVisibility() == View.VISIBLE) {
            this.frame.setVisibility(View.GONE);
        } else {
            // Reached only when every panel checked above is hidden.
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    /**
     * Pausing here stops the preview while another screen, such as the music picker, is in front.
     */
    protected void onPause() {
        super.onPause();
        this.vv_play.pause();
    }

    /**
     * Restarts the preview each time the screen returns.
     */
    protected void onResume() {
        super.onResume();
        this.vv_play.start();
    }

    /**
     * Set by setAudio and cleared by loopMusic when the track cannot load; it decides whether the
     * export chain adds music.
     */
    boolean audio = false;
    /**
     * Request code that ties the picker's result to this screen.
     */
    private static final int CHOOSE_MUSIC = 13321;

    /**
     * Accepts only a successful picker result that carries a URI. Its path is used as a file path,
     * so the picker must return a file-style URI. The "volume" extra defaults to 1.0 and "loop" to
     * true.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_MUSIC && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {

            String path = data.getData().getPath();
            float volume = data.getFloatExtra("volume", 1.0f);

            boolean loop = data.getBooleanExtra("loop", true);


            if (path != null ) {

                setAudio(path, volume, loop);
            }
        }
    }

    /**
     * Defaults used until a track is picked: music at full volume and the original sound muted.
     */
    float audioVolume = 1.0f;
    float videoVolume = 0.0f;
    boolean loop = true;

    /**
     * Splits the volume between music and the original sound, then starts looping the track. For
     * example, volume 0.7 sets audioVolume to 0.7 and videoVolume to about 0.3.
     */
    public void setAudio(String path, float volume, boolean loop) {

        this.loop = loop;
        this.audioVolume = volume;
        this.videoVolume = 1f - this.audioVolume;
        this.audioPath = path;
        audio = true;
        loopMusic();

    }

    /**
     * Pauses the preview and shows the dialog on the main thread, then calls mergeImage and, when
     * the speed is not 1.0, adjustVideoSpeed in doInBackground. onPostExecute opens DoneFragment
     * with the returned path or shows a failure toast.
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
                String path = mergeImage(finalpath);
                if (videoSpeed != 1.0f) {
                    path = adjustVideoSpeed(path, videoSpeed);
                }
                return path;
            }


            @Override
            protected void onPostExecute(final String result) {
                closeProgressDialog();
                // isEmpty also covers the null that mergeImage returns when the PNG cannot be
                // written.
                if (!TextUtils.isEmpty(result)) {
                    ImageUtility.getInstance().updateGallery(EditVideoActivity.this, result);
                    launchSubActivity(DoneFragment.class.getName(), DoneFragment.getBundle(result,null,null,true));

                } else {
                    Toast.makeText(getApplicationContext(), "Video editing failed", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Each panel button toggles its own panel from its current visibility and closes the others.
     * rl_back calls backPath on the drawing view, and tv_finish_video starts the export.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back: {
                tv_video.backPath();
                break;
            }
            case R.id.rl_close:

                onBackPressed();
                break;
            case R.id.rl_cut:
                changeTextState(false);
                changePenState(false);
                changeIconState(false);
                changeSpeedState(false);
                changeCutState(frame.getVisibility() != View.VISIBLE);
                break;
            case R.id.rl_icon:
                changeIconState(stickerview.getVisibility() != View.VISIBLE);
                changePenState(false);
                changeTextState(false);
                changeSpeedState(false);
                changeCutState(false);
                break;
            case R.id.rl_music:

                changePenState(false);

                changeIconState(false);
                changeTextState(false);
                changeSpeedState(false);
                changeCutState(false);

                Intent intent = new Intent(this, RingdroidSelectActivity.class);
                intent.setAction(Intent.ACTION_GET_CONTENT );
                startActivityForResult(intent, CHOOSE_MUSIC);

                break;
            case R.id.rl_pen:
                // The pen state follows the palette's visibility, so a second tap turns drawing
                // off.
                changePenState(ll_color.getVisibility() != View.VISIBLE);
                changeIconState(false);
                changeTextState(false);
                changeSpeedState(false);
                changeCutState(false);
                break;
            case R.id.rl_speed:
                changeTextState(false);
                changePenState(false);
                changeIconState(false);
                changeCutState(false);
                changeSpeedState(ll_progress.getVisibility() != View.VISIBLE);
                break;
            case R.id.rl_text:
                changeTextState(rl_edit_text.getVisibility() != View.VISIBLE);
                changePenState(false);
                changeIconState(false);
                changeSpeedState(false);
                changeCutState(false);
                break;
            case R.id.tv_close:
                changeTextState(rl_edit_text.getVisibility() != View.VISIBLE);
                break;
            case R.id.tv_finish:
                // The panel is open at this point, so this closes it. Text is stamped only when
                // something was typed.
                changeTextState(rl_edit_text.getVisibility() != View.VISIBLE);
                if (et_tag.getText().length() > 0) {
                    addTextToWindow();
                }
                break;
            case R.id.tv_finish_video:
                // The export runs here on the main thread, and its result arrives through the
                // callbacks in mergeImage.
                mergeImage(finalpath);
                break;
            default:
                break;
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The incoming file is deleted when the activity finishes, so the path passed as
        // "pathfinal" must be a copy this screen may discard. A recreated screen keeps it.
        File f = new File(finalpath);
        if (isFinishing() && f.exists()) {
            f.delete();
        }

    }

    /**
     * First export stage. It draws rl_tuya (strokes, stickers and stamped text) into a PNG at the
     * video's size and overlays it onto path. On success the chain goes on: a speed change if
     * videoSpeed is not 1.0, which itself adds music when a track was picked; music directly if
     * only a track was picked; otherwise the result goes straight to DoneFragment. The returned
     * path is the name of the overlay output.
     */
    private String mergeImage(String path) {

        // The preview is paused so the frame does not change under the render.
        if (this.vv_play.isPlaying()) {
            this.vv_play.pause();
        }

        textView = showProgressDialog(false);
        if (textView != null) {
            textView.setText("Rendering Video\nPlease Wait\n0%");
        }
        // rl_tuya must already have been laid out; onPrepared sized it to match the preview.
        Bitmap layerBitmap = Bitmap.createBitmap(this.rl_tuya.getWidth(), this.rl_tuya.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(layerBitmap);
        this.rl_tuya.draw(canvas);


        // Scale the drawing layer to the video's own resolution
        Matrix m = new Matrix();
        m.postScale(videoWidth * 1f / layerBitmap.getWidth(), videoHeight * 1f / layerBitmap.getHeight());
        // For example, a 1080x607 layer over a 1920x1080 clip is scaled by about 1.78 on both
        // axes. resize keeps the aspect ratio, so the two factors differ only by rounding.
        Bitmap scaledBitmap = Bitmap.createBitmap(layerBitmap, 0, 0, layerBitmap.getWidth(), layerBitmap.getHeight(), m, true);

        File myDir = new File(ImageUtility.getInstance().getOutputMediaFileVideoFolder());

        if (!myDir.isDirectory()) {
            myDir.mkdirs();
        }
        // Always the same file name, so each export overwrites the previous PNG.
        String finalpathimage = myDir.toString() + "/tuya.png";
        File file = new File(finalpathimage);
        // try-with-resources closes the stream even if writing fails. A failure closes the dialog,
        // shows a toast and returns null.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            closeProgressDialog();
            Toast.makeText(this, "Editing failed", Toast.LENGTH_SHORT).show();
            return null;
        }
        // The PNG on disk now holds the pixels, so the scaled copy is freed.
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }

        // Timestamped name under MyApplication.VIDEO_PATH, in the same pattern the later stages
        // use.
        mergeVideo = MyApplication.VIDEO_PATH + "/Video" + System.currentTimeMillis() + ".mp4";
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(path);
        int duration = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); //duration in milli
        int outputWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int outputHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int rotation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rotation = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        }
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //  Handle rotation of -90 and 90
        if (rotation == 90 || rotation == 270) {
            int temp = outputWidth;
            outputWidth = outputHeight;
            outputHeight = temp;
        }

        VideoDetail videoDetail = new VideoDetail(path, duration, outputWidth, outputHeight, rotation, null);
        // Runs asynchronously, so the method returns mergeVideo before the overlay exists.
        epEditorCustom.overlay(this, videoDetail, finalpathimage, mergeVideo, new OnEditorListener() {

            @Override
            public void onSuccess() {

                {
                    if (EditVideoActivity.this != null) {
                        // Speed comes first; adjustVideoSpeed adds the music itself, so calling
                        // adjustVolume here as well would mix twice.
                        if (videoSpeed != 1.0f) {
                            adjustVideoSpeed(mergeVideo, videoSpeed);
                        } else if (audio) {
                            adjustVolume(mergeVideo, audioPath, 0.1f, 1.0f);
                        } else {
                            // With no speed change and no music, the overlay output is the final
                            // video.
                            closeProgressDialog();
                            if (mergeVideo != null) {
                                imageUtility.updateGallery(EditVideoActivity.this, mergeVideo);

                                Toast.makeText(EditVideoActivity.this, "Edit completed:" + mergeVideo, Toast.LENGTH_SHORT).show();

                                launchSubActivity(DoneFragment.class.getName(), DoneFragment.getBundle(mergeVideo,null,null,true));

                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure() {
                // On failure the dialog closes with no message, and the export stops.
                closeProgressDialog();
            }

            @Override
            public void onProgress(float v) {
                if ((int) (v * 100f) != Integer.MAX_VALUE) {
                    String value = "" + Html.fromHtml("<b>" + (int) (v * 100f) + "%</b> ");
                    if (textView != null) {
                        textView.setText("Merging Videos Video\nPlease Wait\n" + value);
                    }
                }
            }
        });

        return mergeVideo;

    }

    // Builds an ffmpeg command that concatenates the audio input repeatTime times
    private String[] getLoopCommand(String inputFilePath, int repeatTime, String outfilePath) {
        // Worked example: repeatTime 2, input a.mp3 and output b.mp3 give "-i a.mp3 -i a.mp3
        // -filter_complex [0:a][1:a]concat=n=2:v=0:a=1 b.mp3". Each path is one argument, spaces
        // and all.
        ArrayList<String> command = new ArrayList<>();
        // Only repeatTime values above 1 reach this; with 1 the graph would be
        // "[0:a]concat=n=1:v=0:a=1".
        StringBuilder filterGraph = new StringBuilder();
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
     * Measures the track and the preview's duration and works out how many copies cover the video.
     * For example, a 25000 ms video and a 10000 ms track give ceil(2.5) = 3 copies. When looping
     * is on and more than one copy is needed, EpEditor joins them into a temporary mp3 that
     * replaces audioPath. Otherwise the dialog closes and the track is used as it is.
     */
    private void loopMusic() {
        if (this.audioPath != null) {

            // progresShowing and showProgressDialog come from BaseActivity; an existing dialog is
            // reused so only one is shown.
            if (!progresShowing()) {
                textView = showProgressDialog(false);
            }

            if (textView != null) {
                textView.setText("Performing initial works\nPlease Wait\nInitiating");
            }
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
            // The MediaPlayer only serves to read the track's length and is released right after.
            float audDur = media.getDuration();
            float vidDur = vv_play.getDuration();
            media.reset();
            media.release();
            int repeatTime = (int) Math.ceil(vidDur / audDur);
            if (repeatTime > 1 && loop) {
                final String outfilePath = imageUtility.getOutputMediaTempFile(".mp3").getPath();

                // The video duration goes in as the expected length so EpEditor can report
                // progress against it.
                new EpEditor(this).execCmd(getLoopCommand(audioPath, repeatTime, outfilePath), (long) vidDur, new OnEditorListener() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Export uses audioPath, so it picks up the looped file only once
                                // this has run; starting earlier would use the single track.
                                audioPath = outfilePath;
                                closeProgressDialog();
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure audioPath keeps the original track, so export mixes a
                                // single copy.
                                if (EditVideoActivity.this != null){
                                    closeProgressDialog();
                                }
                            }
                        });
                    }

                    @Override
                    public void onProgress(float progress) {
                        if (EditVideoActivity.this != null) {
                            if ((int) (progress * 100f) != Integer.MAX_VALUE) {
                                int p = (int)(progress * 100f);
                                // Values above 100 are shown as 0 instead of an impossible
                                // percentage.
                                if (p > 100){
                                    p = 0;
                                }
                                String value = "" + Html.fromHtml("<b>" + p + "%</b> ");
                                if (textView != null) {
                                    textView.setText("Performing initial works\nPlease Wait\n" + value);
                                }
                            }
                        }

                    }
                });
            } else {
                closeProgressDialog();
            }
        }
    }


}
