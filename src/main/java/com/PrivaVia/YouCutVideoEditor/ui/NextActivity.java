/*
 * Shows a folder of photos as a slideshow preview and renders it to an MP4, with optional
 * background music. onCreate lists a photo folder and a thumbnail folder. onCreateView decodes
 * them into parallel bitmap arrays indexed by currentIndex and wires the buttons; a TranslateAnim
 * built with all-zero arguments paces the preview while a MediaPlayer plays the chosen track. On
 * Done, saveImage picks the frame size and startmake draws each photo through the preview layout
 * into numbered JPEGs. Its callback then runs compress, which encodes them at a rate tied to
 * frameTimeIndex. With music, saveandconvert loops the track if needed and MergeAudio muxes it in
 * before the result is copied out and DoneFragment opens.
 */
package com.PrivaVia.YouCutVideoEditor.ui;

import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.PrivaVia.YouCutVideoEditor.MainActivity;
import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.adapter.ColorAdapter;
import com.PrivaVia.YouCutVideoEditor.baseclass.BaseActivity;
import com.PrivaVia.YouCutVideoEditor.component.EpEditorCustom;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBack;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBack1;
import com.PrivaVia.YouCutVideoEditor.utility.ImageUtility;
import com.PrivaVia.YouCutVideoEditor.utility.TranslateAnim;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ringdroid.RingdroidSelectActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fragment itself is the click listener for the thumbnail strip; onClick maps a tapped
 * thumbnail back to its photo through the view id, which onCreateView sets to the photo's index.
 */
public class NextActivity extends Fragment implements View.OnClickListener {
    /**
     * Thumbnail views in the strip, one per photo, each given its array index as view id.
     */
    ImageView[] image;
    /**
     * Next photo index to show during preview; play sets it to length - 1 and each animation
     * repeat counts it down.
     */
    int playbackIndex;
    /**
     * Directories taken from the arguments "filenew" (full photos) and "filenew1" (thumbnails).
     */
    String path, path1;
    /**
     * Sorted listings of the two directories; entry i of one is paired with entry i of the other
     * purely by position.
     */
    File[] mediaFiles, mediaFiles1;
    /**
     * newDir holds the rendered frame JPEGs between startmake and the encoder; slideVideoFile is
     * the video encoded from them, without music.
     */
    File newDir, slideVideoFile;
    RecyclerView filterhorizontal;
    Dialog dialogstyle;
    SharedPreferences pref;
    /**
     * Parallel per-photo bitmaps, all of size `length`: photo is what the preview shows and
     * startmake renders, photonew starts as the same bitmap and is rotated alongside it, photoicon
     * feeds the thumbnail views.
     */
    Bitmap[] photo, photonew, photoicon;
    LinearLayout rotation, filter, timeimage;
    ImageView play, stop, imageori, imageback;
    LinearLayout linear, music;
    /**
     * frameTimeIndex runs 0 to 4 and selects both the preview time per photo and the encoder rate;
     * currentIndex is the photo on screen and the one edited; height and width are the screen size
     * in pixels.
     */
    int length, frameTimeIndex, currentIndex = 0, height, width;
    RelativeLayout imageslayout, framelayout;
    Handler handler;
    /**
     * Paces the preview: one run for the photo on screen, then one repeat per further photo,
     * driven by its repeat count.
     */
    TranslateAnim anim;
    AlertDialog alert;
    InterstitialAd interstitial;
    SharedPreferences.Editor editor;
    MediaPlayer mediaplayer;
    float audioVolume;
    float videoVolume;
    ProgressDialog progress;
    ProgressDialog progressBar;
    /**
     * Static, so it outlives this fragment instance: a path to an edited image that onResume loads
     * into the current slot when check is 1, then deletes.
     */
    static String file = null;
    private EpEditorCustom epEditorCustom;
    /**
     * True while the filter strip is hidden; every button except filter resets it to true and
     * hides the strip.
     */
    boolean filtercheck = true;
    ProgressBar progress1;
    /**
     * True when the preview background is the blurred drawable rather than a solid colour.
     */
    boolean blurcheck = false;
    /**
     * Set to true when the square size is picked in saveImage, false for the default size.
     */
    boolean instacheck = false;
    /**
     * Static flag read by onResume; 1 means an edited image may be waiting in file, and onResume
     * sets it back to 0 so the swap happens only once.
     */
    static int check = 0;
    Bitmap blur;
    /**
     * Result bitmap consumed by setImage, which copies it into photo and then recycles it.
     */
    Bitmap mOutputBitmap;
    Intent intent;
    Drawable drawable;

    /**
     * Copies the result into photo[currentIndex] before recycling mOutputBitmap, so the displayed
     * frame never points at a recycled bitmap. The copy is mutable.
     */
    private Runnable setImage = new Runnable() {
        @Override
        public void run() {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            if (mOutputBitmap != null) {
                photo[currentIndex] = mOutputBitmap.copy(mOutputBitmap.getConfig(), true);
            }
            // With a null mOutputBitmap the current photo is simply shown again unchanged.
            imageori.setImageBitmap(photo[currentIndex]);
            if (mOutputBitmap != null && !mOutputBitmap.isRecycled()) {
                mOutputBitmap.recycle();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler bound to the main thread, since onCreate runs there.
        handler = new Handler();
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = pref.edit();
        epEditorCustom = EpEditorCustom.getInstance();
        // Restores the per-photo time chosen earlier in customdialogstyle; with no saved value the
        // default 0 means 500 ms per photo.
        frameTimeIndex = pref.getInt("textstyle", 0);
        // getArguments must be non-null here; if a key is absent its path stays null and new
        // File(null) below throws NullPointerException.
        if (getArguments().containsKey("filenew"))
            path = getArguments().getString("filenew");
        if (getArguments().containsKey("filenew1"))
            path1 = getArguments().getString("filenew1");
        // Both argument keys must name directories, and there must be at least one image. photo[0]
        // is read to build the blurred background, and thumbnails are paired with photos by their
        // position in the two listFiles results, sorted by name (the picked order). The thumbnail
        // directory therefore needs at least as many entries as the photo directory, under the same
        // names.
        File fn = new File(path);
        File fn1 = new File(path1);
        mediaFiles = fn.listFiles();
        mediaFiles1 = fn1.listFiles();
        Arrays.sort(mediaFiles);
        Arrays.sort(mediaFiles1);
        // The photo count sets the size of every per-photo array; thumbnail entries past this
        // count are ignored.
        length = mediaFiles.length;
        photo = new Bitmap[length];
        photonew = new Bitmap[length];
        photoicon = new Bitmap[length];
        image = new ImageView[length];
        // Screen size in pixels, used to size the preview area and by resize.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nextactivity, container, false);
        // The host is either SubActivity or MainActivity; any other host fails the cast in the
        // else branch. The host must also be a BaseActivity for the casts that follow.
        if (getActivity() instanceof SubActivity) {
            ((SubActivity) getActivity()).showAdView();
            ((SubActivity) getActivity()).getSupportActionBar().show();
        } else {
            ((MainActivity) getActivity()).showAdView();
            ((MainActivity) getActivity()).getSupportActionBar().show();
        }
        // A fresh interstitial ad request is started each time the view is created.
        interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId(getResources().getString(R.string.add_idntra));
        interstitial.loadAd(new AdRequest.Builder().build());
        ((BaseActivity) getActivity()).showMenuDone(true);
        ((BaseActivity) getActivity()).showMenuSetting(true);
        ((BaseActivity) getActivity()).showMenuReset(false);
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getActivity() instanceof SubActivity)
            ((SubActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.slideshow));
        else
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.slideshow));
        if (getActivity() instanceof SubActivity)
            ((SubActivity) getActivity()).toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        else
            ((MainActivity) getActivity()).toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        imageslayout = (RelativeLayout) view.findViewById(R.id.mainlayout);
        linear = (LinearLayout) view.findViewById(R.id.linear1);
        stop = (ImageView) view.findViewById(R.id.stop);
        music = (LinearLayout) view.findViewById(R.id.music);
        progress1 = (ProgressBar) view.findViewById(R.id.progress);
        play = (ImageView) view.findViewById(R.id.play);
        timeimage = (LinearLayout) view.findViewById(R.id.time);
        rotation = (LinearLayout) view.findViewById(R.id.rotation);
        filter = (LinearLayout) view.findViewById(R.id.filter);
        framelayout = (RelativeLayout) view.findViewById(R.id.framelayout);
        progress = new ProgressDialog(getActivity());
        imageori = (ImageView) view.findViewById(R.id.imageori);
        imageback = (ImageView) view.findViewById(R.id.imageback);
        filterhorizontal = (RecyclerView) view.findViewById(R.id.filterhorizontal);
        imageori.setVisibility(View.VISIBLE);
        imageback.setVisibility(View.VISIBLE);
        // The preview area fills the width and all but one eighth of the height: on a 1080x1920
        // screen it is 1080x1680. loadBitmapFromView later sizes every rendered frame from these
        // params.
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) imageslayout.getLayoutParams();
        params1.height = (height - (height / 8));
        params1.width = width;
        params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageslayout.setLayoutParams(params1);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imageori.getLayoutParams();
        params2.height = (height - (height / 8));
        params2.width = width;
        params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageori.setLayoutParams(params2);
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) imageback.getLayoutParams();
        params3.height = (height - (height / 8));
        params3.width = width;
        params3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageback.setLayoutParams(params2);
        // Decodes each photo and its thumbnail with EXIF rotation applied. photo[i] and
        // photonew[i] start as the very same Bitmap object, so recycling one recycles both until a
        // rotation replaces them.
        for (int i = 0; i <= length - 1; i++) {
            photonew[i] = photo[i] = ImageUtility.getInstance().checkExifAndManageRotation(mediaFiles[i].toString());
            photoicon[i] = ImageUtility.getInstance().checkExifAndManageRotation(mediaFiles1[i].toString());
            image[i] = new ImageView(getActivity());
            // Each thumbnail is a square whose side is the R.dimen.height dimension.
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(((int) getResources().getDimension(R.dimen.height)), ((int) getResources().getDimension(R.dimen.height)));
            params.setMargins(10, 5, 10, 5);
            image[i].setLayoutParams(params);
            image[i].setPadding(15, 0, 15, 0);
            image[i].setImageBitmap(photoicon[i]);
            // The id equals the photo index, which is how onClick finds the matching photo.
            image[i].setId(i);
            linear.addView(image[i]);
            linear.findViewById(i).setOnClickListener(this);
        }
        // Only the first photo feeds the blurred background, which every frame then shares; blur
        // shrinks and blurs it and TrimBitmap crops any fully transparent edges.
        blur = TrimBitmap(blur(getActivity(), photo[0]));
        drawable = new BitmapDrawable(getResources(), blur);
        blurcheck = true;
        imageback.setBackground(drawable);
        // The listener below uses this animation's start, repeat and end callbacks to swap photos
        // and toggle the play and stop buttons.
        anim = new TranslateAnim(0, 0, 0, 0);
        // Milliseconds per photo: indices 0 to 4 give 500, 1000, 2000, 3000 and 4000;
        // customdialogstyle applies the same table, and any other index keeps the animation's
        // previous duration.
        if (frameTimeIndex == 0) {
            anim.setDuration(500);
        } else if (frameTimeIndex == 1) {
            anim.setDuration(1000);
        } else if (frameTimeIndex == 2) {
            anim.setDuration(2000);
        } else if (frameTimeIndex == 3) {
            anim.setDuration(3000);
        } else if (frameTimeIndex == 4) {
            anim.setDuration(4000);
        }
        music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterhorizontal.setVisibility(View.GONE);
                filtercheck = true;
                Intent intent = new Intent(getActivity(), RingdroidSelectActivity.class);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                getActivity().startActivityForResult(intent, 13321);
                // If the preview has run, it is stopped and the music rewound: a playing player is
                // released and a new one prepared from audioPath, so the next play starts the
                // track from the beginning.
                if (anim.hasStarted()) {
                    play.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.GONE);
                    imageslayout.clearAnimation();
                    if (mediaplayer != null) {
                        if (mediaplayer.isPlaying()) {
                            mediaplayer.stop();
                            mediaplayer.release();
                            // Preparation errors are only printed, which leaves the new player
                            // unprepared.
                            mediaplayer = new MediaPlayer();
                            try {
                                mediaplayer.setDataSource(audioPath);
                                mediaplayer.prepare();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    play.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.GONE);
                }
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterhorizontal.setVisibility(View.GONE);
                filtercheck = true;
                // The repeat count is set to length - 1, one repeat for each photo after the first
                // run, which keeps whatever photo is already on screen.
                imageslayout.startAnimation(anim);
                playbackIndex = length - 1;
                anim.setRepeatCount(playbackIndex);
            }
        });
        rotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterhorizontal.setVisibility(View.GONE);
                filtercheck = true;
                // Each tap turns the current photo a further 90 degrees clockwise, replacing photo
                // and photonew with new bitmaps; the thumbnail keeps its old orientation.
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Matrix matrix1 = new Matrix();
                matrix1.postRotate(90);
                photo[currentIndex] = Bitmap.createBitmap(photo[currentIndex], 0, 0, photo[currentIndex].getWidth(), photo[currentIndex].getHeight(), matrix, true);
                photonew[currentIndex] = Bitmap.createBitmap(photonew[currentIndex], 0, 0, photonew[currentIndex].getWidth(), photonew[currentIndex].getHeight(), matrix1, true);
                imageori.setImageBitmap(photo[currentIndex]);
            }
        });
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the filter strip, with filtercheck tracking whether it is hidden.
                if (filtercheck) {
                    filterhorizontal.setVisibility(View.VISIBLE);
                    filtercheck = false;
                } else {
                    filterhorizontal.setVisibility(View.GONE);
                    filtercheck = true;
                }
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the preview and rewinds the music the same way as the music button.
                filterhorizontal.setVisibility(View.GONE);
                filtercheck = true;
                play.setVisibility(View.VISIBLE);
                stop.setVisibility(View.GONE);
                imageslayout.clearAnimation();
                if (mediaplayer != null) {
                    if (mediaplayer.isPlaying()) {
                        mediaplayer.stop();
                        mediaplayer.release();
                        mediaplayer = new MediaPlayer();
                        try {
                            mediaplayer.setDataSource(audioPath);
                            mediaplayer.prepare();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                play.setVisibility(View.VISIBLE);
                stop.setVisibility(View.GONE);
            }
        });
        timeimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterhorizontal.setVisibility(View.GONE);
                filtercheck = true;
                customdialogstyle();
            }
        });
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Starts or resumes the music each time the animation starts; after onPause the
                // track continues from its paused position.
                if (mediaplayer != null) {
                    mediaplayer.start();
                }
                play.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Each repeat shows photo[playbackIndex] and then decrements playbackIndex, so frames
                // are shown from the last index down and `currentIndex` tracks the frame on screen.
                // For example, with length 3 the repeat count is 2: the repeats show photo[2] and then
                // photo[1], and `currentIndex` ends at 1. Once playbackIndex reaches 0, the animation
                // is cleared instead of restarted.
                if (playbackIndex >= 1) {
                    imageori.setImageBitmap(photo[playbackIndex]);
                    imageslayout.startAnimation(animation);
                    currentIndex = playbackIndex;
                    playbackIndex--;
                } else {
                    imageslayout.clearAnimation();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the run ends the buttons revert and a still-playing track is rewound for
                // the next preview.
                play.setVisibility(View.VISIBLE);
                stop.setVisibility(View.GONE);
                if (mediaplayer != null) {
                    if (mediaplayer.isPlaying()) {
                        mediaplayer.stop();
                        mediaplayer.release();
                        mediaplayer = new MediaPlayer();
                        try {
                            mediaplayer.setDataSource(audioPath);
                            mediaplayer.prepare();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Horizontal strip for filters; it stays hidden until the filter button shows it.
        LinearLayoutManager mLayoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        filterhorizontal.setLayoutManager(mLayoutManager);
        // Fired by startmake after the last frame JPEG is written; compress then runs 100 ms later
        // through a Handler created on the thread that called onComplete.
        call = new ICallBack() {

            @Override
            public void onComplete(Object object) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        compress();
                    }
                }, 100);
            }

        };
        return (view);
    }

    /**
     * Dialog built by showColors; its three button listeners dismiss it.
     */
    AlertDialog colorDialog = null;


    ICallBack call;

    /**
     * Path of the chosen music; null means the video is encoded without audio.
     */
    String audioPath = null;

    public void onDoneClick() {
        // Closes the filter strip and stops any running preview before saveImage, which performs
        // the same stop check again and then shows the size dialog.
        filterhorizontal.setVisibility(View.GONE);
        filtercheck = true;
        if (anim.hasStarted()) {
            play.setVisibility(View.VISIBLE);
            stop.setVisibility(View.GONE);
            imageslayout.clearAnimation();
            if (mediaplayer != null) {
                if (mediaplayer.isPlaying()) {
                    mediaplayer.stop();
                    mediaplayer.release();
                    mediaplayer = new MediaPlayer();
                    try {
                        mediaplayer.setDataSource(audioPath);
                        mediaplayer.prepare();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        saveImage();
    }


    public void settingClick() {
        // Three preview backgrounds: index 0 black, 1 the shared blurred drawable, 2 white;
        // blurcheck records whether the blur is the one in use.
        final CharSequence[] items = {"Black Background",
                "Blur Background", "White Background"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 4);
        builder.setTitle("Select Size of Video");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    blurcheck = false;
                    imageback.setBackgroundResource(R.color.black);
                } else if (item == 1) {
                    blurcheck = true;
                    imageback.setBackground(drawable);
                } else if (item == 2) {
                    blurcheck = false;
                    imageback.setBackgroundResource(R.color.white);
                }
                alert.dismiss();
            }
        });
        alert = builder.create();
        alert.show();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (check == 0) {
            // check 0 is the normal return: the current photo and its thumbnail are shown again.
            imageori.setImageBitmap(photo[currentIndex]);
            image[currentIndex].setImageBitmap(photoicon[currentIndex]);
        } else if (check == 1) {
            check = 0;
            // A null file means no edited image came back, so the current slot is shown as it was.
            if (file == null) {
                imageori.setImageBitmap(photo[currentIndex]);
                image[currentIndex].setImageBitmap(photoicon[currentIndex]);
            } else {
                // The edited image replaces both photo and photonew at the current slot; its
                // thumbnail is a fixed 200x200 scale whatever the aspect ratio, and the temporary
                // file is removed once decoded.
                photonew[currentIndex] = photo[currentIndex] = BitmapFactory.decodeFile(file);
                photoicon[currentIndex] = Bitmap.createScaledBitmap(photo[currentIndex], 200, 200, true);
                imageori.setImageBitmap(photo[currentIndex]);
                image[currentIndex].setImageBitmap(photoicon[currentIndex]);
                File f = new File(file);
                if (f.exists())
                    f.delete();
            }
        }
        // Both branches do the same thing: a player that is still playing is stopped and
        // re-prepared, so the preview music restarts from the beginning.
        if (mediaplayer != null) {
            if (anim.hasEnded()) {
                if (mediaplayer != null) {
                    if (mediaplayer.isPlaying()) {
                        mediaplayer.stop();
                        mediaplayer.release();
                        mediaplayer = new MediaPlayer();
                        try {
                            mediaplayer.setDataSource(audioPath);
                            mediaplayer.prepare();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (mediaplayer != null) {
                    if (mediaplayer.isPlaying()) {
                        mediaplayer.stop();
                        mediaplayer.release();
                        mediaplayer = new MediaPlayer();
                        try {
                            mediaplayer.setDataSource(audioPath);
                            mediaplayer.prepare();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view's id against each photo index; a view with any other id changes
        // nothing, and the thumbnail itself is not redrawn.
        for (int i = 0; i <= length - 1; i++) {
            if (v.getId() == i) {
                currentIndex = i;
                imageori.setImageBitmap(photo[i]);
            }
        }
    }

    /**
     * Whether the music repeats to cover a video longer than the track; set from the picker's
     * "loop" extra, true by default.
     */
    boolean loop = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 13321 must match the request code used by the music button. The request is started
        // from the host activity, so this method receives the result only if the activity
        // forwards it.
        if (requestCode == 13321) {
            if (resultCode == Activity.RESULT_OK) {
                // Treats the path part of the returned Uri as a file path; the extras default to
                // full volume and looping when the picker omits them.
                String path = data.getData().getPath();
                float volume = data.getFloatExtra("volume", 1.0f);
                boolean loop = data.getBooleanExtra("loop", true);
                if (path != null) {
                    setAudio(path, volume, loop);
                }
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * A non-null audioPath makes compress add the music after the images are encoded.
     */
    public void setAudio(String path, float volume, boolean loop) {
        this.loop = loop;
        audioVolume = volume;
        // videoVolume takes the remainder of full volume: a picker volume of 0.7 leaves 0.3.
        videoVolume = 1.0f - audioVolume;
        audioPath = path;
        // A player is prepared right away so the next preview plays the track; on error it stays
        // unprepared and the exception is printed.
        mediaplayer = new MediaPlayer();
        try {
            mediaplayer.setDataSource(audioPath);
            mediaplayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Pausing rather than stopping keeps the player prepared and at its current position.
        if (mediaplayer != null) {
            if (mediaplayer.isPlaying()) {
                mediaplayer.pause();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The player is stopped if needed, released and cleared so nothing plays after the
        // fragment is gone.
        if (mediaplayer != null) {
            if (mediaplayer.isPlaying()) {
                mediaplayer.stop();
            }
            mediaplayer.release();
            mediaplayer = null;
        }
        // Because photo[i] and photonew[i] may be one shared bitmap, the isRecycled checks keep it
        // from being recycled twice.
        for (int i = 0; i < photo.length; i++) {
            if (photo[i] != null) {
                if (!photo[i].isRecycled())
                    photo[i].recycle();
            }
            if (photonew[i] != null) {
                if (!photonew[i].isRecycled())
                    photonew[i].recycle();
            }
        }
        if (blur != null)
            if (!blur.isRecycled())
                blur.recycle();

        super.onDestroy();
    }

    public void onBackPressed() {
        // The first back press only closes an open filter strip; otherwise a Snackbar asks for
        // confirmation, and its OK action stops the music and finishes the host activity.
        if (!filtercheck) {
            filtercheck = true;
            filterhorizontal.setVisibility(View.GONE);
        } else {
            Snackbar.make(rotation, "Do you want to exit?", Snackbar.LENGTH_LONG)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mediaplayer != null) {
                                if (mediaplayer.isPlaying()) {
                                    mediaplayer.stop();
                                }
                            }
                            getActivity().supportFinishAfterTransition();
                        }
                    }).setActionTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent)).show();
        }
    }

    /**
     * Walks a directory tree and deletes only files whose absolute path ends in "FIR";
     * directories, even empty ones, are kept. A failed deletion throws FileNotFoundException and
     * ends the walk.
     */
    public void delete(File f) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                delete(c);
        } else {
            if (f.getAbsolutePath().endsWith("FIR")) {
                if (!f.delete()) {
                    throw new FileNotFoundException("Failed to delete file: " + f);
                }
            }
        }
    }


    /**
     * Slide.mp4 in the temp folder: the video after the music has been merged in.
     */
    File musicVideoFile;
    /**
     * External-storage folder holding both intermediate videos.
     */
    File tempVideoDir;

    /**
     * Encodes the saved frames into Slide1.mp4 (slideVideoFile). When music is set, it is then
     * merged into Slide.mp4 (musicVideoFile). The final file is a copy placed at a new output path
     * before the result screen opens.
     */
    public void compress() {
        // Intermediate videos go to tempforvideofilter under external storage, a folder created on
        // first use and reused afterward.
        String root = Environment.getExternalStorageDirectory().toString();
        tempVideoDir = new File(root + "/tempforvideofilter");
        if (!tempVideoDir.exists()) {
            tempVideoDir.mkdirs();
        }
        final String videoname = "Slide.mp4";
        final String videoname1 = "Slide1.mp4";
        musicVideoFile = new File(tempVideoDir, videoname);
        slideVideoFile = new File(tempVideoDir, videoname1);
        // Rate string for the encoder, the reciprocal of the preview time in seconds: index 0 (500
        // ms) gives 2 and index 3 (3000 ms) gives 1/3. An index outside 0 to 4 keeps 2.
        String speedVideo = "2";
        String outputPath = slideVideoFile.toString();
        try {
            String s = getActivity().getApplicationContext().getFilesDir() + "/";
            // Both branches pick the same output path and rate; the music, if any, is added
            // afterward by saveandconvert.
            if (audioPath == null) {
                outputPath = slideVideoFile.toString();
                if (frameTimeIndex == 0) {
                    speedVideo = "2";
                } else if (frameTimeIndex == 1) {
                    speedVideo = "1";
                } else if (frameTimeIndex == 2) {
                    speedVideo = "1/2";
                } else if (frameTimeIndex == 3) {
                    speedVideo = "1/3";
                } else if (frameTimeIndex == 4) {
                    speedVideo = "1/4";
                }
            } else {
                outputPath = slideVideoFile.toString();
                if (frameTimeIndex == 0) {
                    speedVideo = "2";
                } else if (frameTimeIndex == 1) {
                    speedVideo = "1";
                } else if (frameTimeIndex == 2) {
                    speedVideo = "1/2";
                } else if (frameTimeIndex == 3) {
                    speedVideo = "1/3";
                } else if (frameTimeIndex == 4) {
                    speedVideo = "1/4";
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The %d pattern matches the names startmake writes, image0.jpg, image1.jpg and so on, in
        // photo order.
        final String inputPath = newDir.toString() + "/image%d.jpg";
        epEditorCustom.imageToVideo(getActivity(), inputPath, speedVideo, outputPath, new OnEditorListener() {
            @Override
            public void onSuccess() {
                // Without music this is the last step: the frames and their folder are deleted,
                // then after 200 ms the video is copied to a new output file and DoneFragment
                // opens with its path. A failed copy shows a toast and opens nothing.
                if (audioPath == null) {
                    ((BaseActivity) getActivity()).closeProgressDialog();
                    if (newDir.isDirectory()) {
                        String[] children = newDir.list();
                        for (int i = 0; i < children.length; i++) {
                            new File(newDir, children[i]).delete();
                        }
                    }
                    newDir.delete();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            File fr = ImageUtility.getInstance().getOutputMediaFile(getActivity(), ".mp4");
                            try {
                                copy(slideVideoFile, fr);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            ((BaseActivity) getActivity()).launchSubActivity(DoneFragment.class.getName(),
                                    DoneFragment.getBundle(fr.getPath(), null, null, true));

                        }
                    }, 200);
                } else {
                    // With music the frames are kept until MergeAudio starts, and saveandconvert
                    // takes over; an IOException from it is only printed.
                    if (textView != null) {
                        textView.setText("Adding Music \nPlease Wait" + "\n" + 0 + "%");
                    }
                    try {
                        saveandconvert();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure() {
                ((BaseActivity) getActivity()).closeProgressDialog();
                Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(float v) {
                // Casting a float above Integer.MAX_VALUE, including positive infinity, yields
                // Integer.MAX_VALUE, so such readings are skipped.
                if ((int) (v * 100) == Integer.MAX_VALUE) {
                    return;
                }

                // Concatenating the Spanned with "" keeps only its text, so v = 0.456 displays as
                // "45% " without the bold.
                String value = ((Html.fromHtml(("<b>" + ((int) (v * 100)) + "%</b> ")) + ""));
                if (textView != null) {
                    textView.setText("Creating Videos \nPlease Wait" + "\n" + value);
                }
            }
        });

    }

    //get the loop command which can give an effect of concat of input,
    private String[] getLoopCommand(String inputFilePath, int repeatTime, String outfilePath) {
        // Builds one input per repetition, then concatenates their audio streams. For repeatTime 2
        // the arguments are "-i a.mp3 -i a.mp3 -filter_complex [0:a][1:a]concat=n=2:v=0:a=1
        // out.mp3".
        ArrayList<String> command = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < repeatTime) {
            command.add("-i");
            command.add(inputFilePath);
            i++;
        }
        command.add("-filter_complex");
        // Each label "[i:a]" selects the audio of input i, one per copy added above, in order.
        int inputIndex = 0;
        while (inputIndex < repeatTime) {
            builder.append("[");
            builder.append(inputIndex);
            builder.append(":a]");
            inputIndex++;
        }
        builder.append("concat=n=");
        builder.append(repeatTime);
        //having n=x and 0:Audio,i.e 'x' number of input files with audio
        //so it has to give an audio encoded output as 'a'
        builder.append(":v=0:a=1");
        command.add(builder.toString());
        command.add(outfilePath);
        return command.toArray(new String[0]);
    }

    /**
     * On Saving audio
     *
     * @throws IOException
     */
    protected void saveandconvert() throws IOException {
        // Track length in milliseconds from a throwaway player that is released at once;
        // MediaPlayer.create returns null when the source cannot be opened.
        MediaPlayer mp = MediaPlayer.create(getActivity(), Uri.parse(audioPath));
        float audDur = mp.getDuration();
        mp.release();
        // Video length, also in milliseconds, read from the silent slideshow file.
        float vidDur = lengthofvideo(slideVideoFile.toString());

        // Copies needed to cover the video: 20000 ms of video over a 7000 ms track gives
        // ceil(2.86) = 3. When one copy suffices, or looping is off, the original track is used as
        // it is.
        int repeatTime = (int) Math.ceil(vidDur / audDur);
        if (repeatTime > 1 && loop) {
            final String outfilePath = ImageUtility.getInstance().getOutputMediaTempFile(".mp3").getPath();
            // The looped track is written to a temporary mp3, with the video length passed
            // alongside the command; MergeAudio then runs on the UI thread once it succeeds.
            new EpEditor(getActivity()).execCmd(getLoopCommand(audioPath, repeatTime, outfilePath),
                    (long) vidDur, new OnEditorListener() {
                        @Override
                        public void onSuccess() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pathAudioUpdated = outfilePath;
                                    MergeAudio();
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            // Failure hops to the UI thread and checks getActivity, so a detached
                            // fragment shows no toast.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "Editing failed", Toast.LENGTH_SHORT).show();
                                        ((BaseActivity) getActivity()).closeProgressDialog();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onProgress(final float progress) {
                            if (getActivity() != null) {
                                final int percent = (int) (progress * 100);
                                if (percent == Integer.MAX_VALUE) {
                                    return;
                                }
                                int percentfinal = percent;
                                // A percent above 100 is shown as 0 rather than as an out-of-range
                                // value.
                                if (percentfinal > 100) {
                                    percentfinal = 0;
                                }
                                String value = ((Html.fromHtml(("<b>" + percentfinal + "%</b> ")) + ""));
                                if (textView != null) {
                                    textView.setText("Performing initial works\nPlease Wait" + "\n" + value);
                                }
                            }
                        }
                    });
        } else {
            pathAudioUpdated = audioPath;
            MergeAudio();
        }
    }

    /**
     * Track actually merged: either audioPath itself or the looped temporary copy.
     */
    String pathAudioUpdated = null;

    /**
     * Message view of the host's progress dialog, set by startmake and null-checked before every
     * update.
     */
    private TextView textView;

    public void MergeAudio() {
        try {
            String outPath = musicVideoFile.getPath();
            // Muxes the silent slideshow with the chosen track into Slide.mp4. On success the
            // dialog closes and, 200 ms later, the result is copied to a new output file before
            // DoneFragment opens.
            epEditorCustom.musicnew(getActivity(), slideVideoFile.toString(), pathAudioUpdated, outPath, new OnEditorListener() {
                @Override
                public void onSuccess() {
                    ((BaseActivity) getActivity()).closeProgressDialog();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            File fr = ImageUtility.getInstance().getOutputMediaFile(getActivity(), ".mp4");
                            try {
                                copy(musicVideoFile, fr);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            ((BaseActivity) getActivity()).launchSubActivity(DoneFragment.class.getName(),
                                    DoneFragment.getBundle(fr.getPath(), null, null, true));
                        }
                    }, 200);

                }

                @Override
                public void onFailure() {
                    ((BaseActivity) getActivity()).closeProgressDialog();
                    Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgress(float v) {
                    if ((int) (v * 100) == Integer.MAX_VALUE) {
                        return;
                    }

                    String value = ((Html.fromHtml(("<b>" + ((int) (v * 100)) + "%</b> ")) + ""));
                    if (textView != null) {
                        textView.setText("Adding Music \nPlease Wait" + "\n" + value);
                    }
                }
            });
            // The frame images can be deleted while the merge runs, because the merge reads only
            // the already encoded slideVideoFile and the audio.
            if (newDir.isDirectory()) {
                String[] children = newDir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(newDir, children[i]).delete();
                }
            }
            if (newDir.exists()) {
                newDir.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @SuppressLint({"NewApi", "InlinedApi"})
    @TargetApi(10)
    public int lengthofvideo(String path1) {
        // Returns the container duration in milliseconds; extractMetadata returns null when the
        // key is missing, and Long.parseLong then throws NumberFormatException.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path1);
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        long timeInmillisec = Long.parseLong(time);
        return (int) timeInmillisec;
    }

    @SuppressLint("InlinedApi")
    public void customdialogstyle() {
        // A fresh dialog is built on every call; each row's click saves the choice, dismisses the
        // dialog and drops the reference.
        dialogstyle = new Dialog(getActivity());
        dialogstyle.setContentView(R.layout.styledialog);
        dialogstyle.setTitle("Select time for each frame");
        dialogstyle.setCancelable(true);
        final RelativeLayout style1 = (RelativeLayout) dialogstyle.findViewById(R.id.style1);
        final RelativeLayout style2 = (RelativeLayout) dialogstyle.findViewById(R.id.style2);
        final RelativeLayout style3 = (RelativeLayout) dialogstyle.findViewById(R.id.style3);
        final RelativeLayout style4 = (RelativeLayout) dialogstyle.findViewById(R.id.style4);
        final RelativeLayout style5 = (RelativeLayout) dialogstyle.findViewById(R.id.style5);
        final ImageView style1icon = (ImageView) dialogstyle.findViewById(R.id.style1icon);
        final ImageView style2icon = (ImageView) dialogstyle.findViewById(R.id.style2icon);
        final ImageView style3icon = (ImageView) dialogstyle.findViewById(R.id.style3icon);
        final ImageView style4icon = (ImageView) dialogstyle.findViewById(R.id.style4icon);
        final ImageView style5icon = (ImageView) dialogstyle.findViewById(R.id.style5icon);
        // Rereads the preference so the highlighted row shows the saved choice; rows 1 to 5 map to
        // indices 0 to 4.
        frameTimeIndex = pref.getInt("textstyle", 0);
        if (frameTimeIndex == 0) {
            style1icon.setImageDrawable(getResources().getDrawable(R.mipmap.on));
        } else if (frameTimeIndex == 1) {
            style2icon.setImageDrawable(getResources().getDrawable(R.mipmap.on));
        } else if (frameTimeIndex == 2) {
            style3icon.setImageDrawable(getResources().getDrawable(R.mipmap.on));
        } else if (frameTimeIndex == 3) {
            style4icon.setImageDrawable(getResources().getDrawable(R.mipmap.on));
        } else if (frameTimeIndex == 4) {
            style5icon.setImageDrawable(getResources().getDrawable(R.mipmap.on));
        }
        style1.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                removeicon(style1icon, style2icon, style3icon, style4icon, style5icon);
                style1icon.setImageDrawable(getResources().getDrawable(R.mipmap.on));
                // The preference, the `frameTimeIndex` field and the animation duration must
                // change together. compress reads `frameTimeIndex` to pick the encoding speed.
                editor.putInt("textstyle", 0);
                editor.apply();
                frameTimeIndex = 0;
                anim.setDuration(500);
                dialogstyle.dismiss();
                dialogstyle = null;
            }
        });
        // Rows 2 to 5 repeat row 1's steps with indices 1 to 4 and durations 1000 to 4000 ms.
        style2.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                removeicon(style1icon, style2icon, style3icon, style4icon, style5icon);
                style2icon.setImageDrawable(getResources().getDrawable(R.mipmap.on));
                editor.putInt("textstyle", 1);
                editor.apply();
                frameTimeIndex = 1;
                anim.setDuration(1000);
                dialogstyle.dismiss();
                dialogstyle = null;
            }
        });
        style3.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                removeicon(style1icon, style2icon, style3icon, style4icon, style5icon);
                style3icon.setImageDrawable(getResources().getDrawable(R.mipmap.on));
                editor.putInt("textstyle", 2);
                editor.apply();
                frameTimeIndex = 2;
                anim.setDuration(2000);
                dialogstyle.dismiss();
                dialogstyle = null;
            }
        });
        style4.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                removeicon(style1icon, style2icon, style3icon, style4icon, style5icon);
                style4icon.setImageDrawable(getResources().getDrawable(R.mipmap.on));
                editor.putInt("textstyle", 3);
                editor.apply();
                frameTimeIndex = 3;
                anim.setDuration(3000);
                dialogstyle.dismiss();
                dialogstyle = null;
            }
        });
        style5.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                removeicon(style1icon, style2icon, style3icon, style4icon, style5icon);
                style5icon.setImageDrawable(getResources().getDrawable(R.mipmap.on));
                editor.putInt("textstyle", 4);
                editor.apply();
                frameTimeIndex = 4;
                anim.setDuration(4000);
                dialogstyle.dismiss();
                dialogstyle = null;
            }
        });
        dialogstyle.show();
    }

    public void removeicon(ImageView image1, ImageView image2, ImageView image3, ImageView image4, ImageView image5) {
        // Sets all five rows to the off icon before the tapped row is marked on, so one row shows
        // on afterward.
        image1.setImageDrawable(getResources().getDrawable(R.mipmap.off));
        image2.setImageDrawable(getResources().getDrawable(R.mipmap.off));
        image3.setImageDrawable(getResources().getDrawable(R.mipmap.off));
        image4.setImageDrawable(getResources().getDrawable(R.mipmap.off));
        image5.setImageDrawable(getResources().getDrawable(R.mipmap.off));
    }

    private void startmake() {
        // The progress dialog is created on the UI thread, and its text view is kept in textView
        // for the encoder's progress callbacks.
        String root = Environment.getExternalStorageDirectory().toString();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView = ((BaseActivity) getActivity()).showProgressDialog(false);
                if (textView != null) {
                    textView.setText("Creating Video" + "\n" + "Please Wait" + "\n" + 0 + "%");
                }
            }
        });
        // Frames go to a dot-named folder at the root of external storage; mkdir creates only that
        // one level.
        newDir = new File(root + "/.videoeditorfilterstestimage");
        if (!newDir.exists()) {
            newDir.mkdir();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The callback fires only after the last frame has been written. If a write throws,
                // the dialog closes and compress never starts.
                for (int i = 0; i < length; i++) {
                    // Each photo is put into the preview and the whole layout, background
                    // included, is drawn to a bitmap, so every frame carries the chosen background
                    // and size; JPEG quality is 80.
                    imageori.setImageBitmap(photo[i]);
                    Bitmap frame = loadBitmapFromView(imageslayout);
                    String fotoname = "image" + i + ".jpg";
                    File file = new File(newDir, fotoname);
                    // try-with-resources closes the stream even when compress or flush throws.
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        out.flush();
                        out.close();
                        if (i == length - 1) {
                            if (frame != null) {
                                if (!frame.isRecycled()) {
                                    frame.recycle();
                                }
                            }
                            if (call != null)
                                call.onComplete(new Object());
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((BaseActivity) getActivity()).closeProgressDialog();
                        Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }, 200);
    }

    public Bitmap loadBitmapFromView(View v) {
        // The bitmap takes the layout params' width and height, which onCreateView and saveImage
        // set to pixel sizes; a MATCH_PARENT or WRAP_CONTENT value there is negative and
        // createBitmap would throw. The drawing is then cropped of transparent edges.
        Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return TrimBitmap(b);
    }


    /**
     * Crops the bitmap to the bounding box of its non-transparent pixels by scanning columns from
     * the left and right and rows from the top and bottom. The scan calls getPixel per pixel, so
     * the worst case touches every pixel. The input needs at least one non-transparent pixel;
     * otherwise no start is found and createBitmap throws.
     */
    public static Bitmap TrimBitmap(Bitmap bmp) {
        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();
        int smallX = -1;
        int largeX = -1;
        int smallY = -1;
        int largeY = -1;
        // Each scan stops at the first column or row holding a non-transparent pixel; -1 marks
        // "not found yet".
        for (int i = 0; i < imgWidth; i++) {
            if (smallX == -1) {
                for (int j = 0; j < imgHeight; j++) {
                    if (bmp.getPixel(i, j) != Color.TRANSPARENT) {
                        smallX = i;
                        break;
                    }
                }
            } else break;
        }

        for (int i = imgWidth - 1; i >= 0; i--) {
            if (largeX == -1) {
                for (int j = 0; j < imgHeight; j++) {
                    if (bmp.getPixel(i, j) != Color.TRANSPARENT) {
                        largeX = i;
                        break;
                    }
                }
            } else break;
        }

        for (int i = 0; i < imgHeight; i++) {
            if (smallY == -1) {
                for (int j = 0; j < imgWidth; j++) {
                    if (bmp.getPixel(j, i) != Color.TRANSPARENT) {
                        smallY = i;
                        break;
                    }
                }
            } else break;
        }

        for (int i = imgHeight - 1; i >= 0; i--) {
            if (largeY == -1) {
                for (int j = 0; j < imgWidth; j++) {
                    if (bmp.getPixel(j, i) != Color.TRANSPARENT) {
                        largeY = i;
                        break;
                    }
                }
            } else break;
        }

        // On a 10x10 bitmap whose opaque pixels fill columns 2 to 7 and rows 3 to 5, the scans
        // give smallX 2, largeX 7, smallY 3, largeY 5, and the result is 6 wide and 3 high.
        return Bitmap.createBitmap(bmp, smallX, smallY, largeX - smallX + 1, largeY - smallY + 1);
    }


    @SuppressLint("NewApi")
    @TargetApi(17)
    public Bitmap blur(Context context, Bitmap image) {

        // Works on a fifth-size copy: 1080x1920 becomes 216x384.
        int width = Math.round(image.getWidth() * 0.2f);
        int height = Math.round(image.getHeight() * 0.2f);


        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(context);

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        theIntrinsic.setRadius(25f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        if (inputBitmap != null) {
            inputBitmap.recycle();
        }
        // The allocations, the script and the RenderScript context are destroyed once the result
        // is copied out.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();
        // The result loses 100 pixels of height after scaling. For example, 216x384 becomes
        // 216x284. Sources shorter than 503 pixels keep a height of 1.
        return Bitmap.createScaledBitmap(outputBitmap, width, Math.max(height - 100, 1), true);
    }

    private void deletefiles(String directoryname) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + directoryname);
        // Deletes the entries directly inside the named external-storage folder; File.delete fails
        // without throwing on non-empty subfolders, and the folder itself stays.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }


    public Bitmap resize(Bitmap bitmap) {
        float wd = bitmap.getWidth();
        float he = bitmap.getHeight();
        int wr = width;
        int hr = height - 200;
        float rat1 = wd / he;
        float rat2 = he / wd;
        // A bitmap wider than the screen is scaled to the screen width; otherwise one taller than
        // height - 200 is scaled to that height; any other is scaled up to the screen width. On a
        // 1080x1920 screen, 2160x1440 becomes 1080x720 and 540x400 becomes 1080x800.
        if (wd > wr) {
            wd = wr;
            he = wd * rat2;
        } else if (he > hr) {
            he = hr;
            wd = he * rat1;
        } else {
            wd = wr;
            he = wd * rat2;
        }
        return Bitmap.createScaledBitmap(bitmap, (int) wd, (int) he, false);
    }

    private void saveImage() {
        if (anim.hasStarted()) {
            play.setVisibility(View.VISIBLE);
            stop.setVisibility(View.GONE);
            imageslayout.clearAnimation();
            if (mediaplayer != null) {
                if (mediaplayer.isPlaying()) {
                    mediaplayer.stop();
                    mediaplayer.release();
                    mediaplayer = new MediaPlayer();
                    try {
                        mediaplayer.setDataSource(audioPath);
                        mediaplayer.prepare();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Default keeps the preview at screen width by the height minus one eighth; Instagram
        // makes it a width-by-width square, 1080x1080 on a 1080-wide screen. Either way the
        // current photo is shown again and startmake runs 200 ms later.
        final CharSequence[] items = {"Default Size",
                "Instagram Size"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 4);
        builder.setTitle("Select Size of Video");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    instacheck = false;
                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) imageslayout.getLayoutParams();
                    params1.height = (height - (height / 8));
                    params1.width = width;
                    params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    imageslayout.setLayoutParams(params1);
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imageori.getLayoutParams();
                    params2.height = (height - (height / 8));
                    params2.width = width;
                    params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    imageori.setLayoutParams(params2);
                    RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) imageback.getLayoutParams();
                    params3.height = (height - (height / 8));
                    params3.width = width;
                    params3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    imageback.setLayoutParams(params2);
                    imageori.setImageBitmap(photo[currentIndex]);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startmake();
                        }
                    }, 200);
                } else if (item == 1) {
                    instacheck = true;
                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) imageslayout.getLayoutParams();
                    params1.height = width;
                    params1.width = width;
                    params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    imageslayout.setLayoutParams(params1);
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imageori.getLayoutParams();
                    params2.height = width;
                    params2.width = width;
                    params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    imageori.setLayoutParams(params2);
                    RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) imageback.getLayoutParams();
                    params3.height = width;
                    params3.width = width;
                    params3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    imageback.setLayoutParams(params2);
                    imageori.setImageBitmap(photo[currentIndex]);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startmake();
                        }
                    }, 200);
                }
                alert.dismiss();
            }
        });
        alert = builder.create();
        alert.show();
    }


    /**
     * Background picker with black, blur and white buttons plus a five-column grid of colours; a
     * grid pick sets the background without closing the dialog.
     */
    public void showColors() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);

        View view = View.inflate(getActivity(), R.layout.dialog_background, null);
        builder.setView(view);
        TextView black = (TextView) view.findViewById(R.id.black);
        TextView blur = (TextView) view.findViewById(R.id.blur);
        TextView white = (TextView) view.findViewById(R.id.white);
        RecyclerView recyler = (RecyclerView) view.findViewById(R.id.colors);
        black.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorDialog.dismiss();
                blurcheck = false;
                imageback.setBackgroundResource(R.color.black);

            }
        });

        blur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorDialog.dismiss();
                blurcheck = true;
                imageback.setBackground(drawable);

            }
        });

        white.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorDialog.dismiss();
                blurcheck = false;
                imageback.setBackgroundResource(R.color.white);

            }
        });
        recyler.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        ColorAdapter colorAdapter = new ColorAdapter(getActivity(), new ICallBack1() {
            @Override
            public void onComplete(Object object, int position) {
                blurcheck = false;
                // position indexes colors, which has 20 entries, so the adapter must report
                // positions 0 to 19.
                imageback.setBackgroundResource(colors[position]);
            }
        });
        recyler.setAdapter(colorAdapter);
        colorDialog = builder.create();
        colorDialog.show();
    }

    /**
     * Colour resources for the grid, indexed by the position the adapter's callback reports.
     */
    private int[] colors = new int[]{
            R.color.gray, R.color.color2,
            R.color.color3, R.color.color4,
            R.color.color5, R.color.color6,
            R.color.color7, R.color.color8,
            R.color.color9, R.color.color10,
            R.color.color11, R.color.color12,
            R.color.color13, R.color.color14,
            R.color.color15, R.color.color16,
            R.color.color17, R.color.color18,
            R.color.color19, R.color.colorAccent};


    /**
     * Copies byte for byte through a 1 KB buffer, creating or truncating dst; both streams close
     * even when a read or write throws, and the exception still reaches the caller.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }


    /**
     * Its own mOutputBitmap field hides the fragment's field of the same name, so onPostExecute
     * reads the task's field, not the one setImage uses.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    class Background extends AsyncTask<Void, Void, Void> {

        Bitmap mOutputBitmap;

        @Override
        @SuppressLint("NewApi")
        @TargetApi(11)
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            photo[currentIndex] = mOutputBitmap.copy(mOutputBitmap.getConfig(), true);
            imageori.setImageBitmap(photo[currentIndex]);
            if (mOutputBitmap != null) {
                if (!mOutputBitmap.isRecycled()) {
                    mOutputBitmap.recycle();
                }
            }
        }
    }

}
