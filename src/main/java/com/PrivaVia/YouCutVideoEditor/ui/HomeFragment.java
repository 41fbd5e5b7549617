/*
 * Builds the home screen: restores the action bar and menu to the home state, and starts a Matisse
 * picker from each of the two pick buttons; the picks come back in onActivityResult, told apart by
 * request code. Picked videos are copied to temporary files through ImageUtility.selectedImage,
 * and their paths go to EditFrag, which is pushed on the back stack. Picked images are copied,
 * renamed into numbered images and thumbs folders under a fresh temporary root, and passed to
 * NextActivity through launchSubActivity. The offers button opens PurchaseFragment as a child
 * dialog. Its purchase callbacks and the destruction of its view bring the banner and the offers
 * button back in line with the activity's purchase flags.
 */
package com.PrivaVia.YouCutVideoEditor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.PrivaVia.YouCutVideoEditor.MainActivity;
import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.baseclass.BaseActivity;
import com.PrivaVia.YouCutVideoEditor.utility.ImageUtility;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Home screen of MainActivity: opens the clip editor, the slideshow and the offers dialog.
 */
public class HomeFragment extends Fragment {
    /**
     * Request codes that tell the two Matisse pickers apart in onActivityResult, so they must
     * differ from each other.
     */
    private static final int PICK_VIDEOS = 3001;
    private static final int PICK_IMAGES = 3002;
    /**
     * Side in pixels of the square thumbnail; images are stretched to it, not cropped, so the
     * aspect ratio is lost.
     */
    private static final int THUMB_SIZE = 200;

    @BindView(R.id.btnOffers)
    Button btnOffers;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PurchaseFragment hides the banner while it is open and gives it back only to EditFrag,
        // so home applies the banner rule again when the offers close.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                // Registered with false, so only fragments added directly to the child manager are
                // seen; any other child is ignored here.
                if (f instanceof PurchaseFragment) {
                    ((MainActivity) getActivity()).showAdView();
                }
            }
        }, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assumes the host is MainActivity; the cast fails under any other activity.
        MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(R.string.app_name);
        // Clears the menu EditFrag left behind when it was popped.
        activity.showMenuDelete(false);
        activity.showMenuDone(false);
        activity.showMenuReset(false);
        activity.showMenuSetting(false);
        activity.showAdView();
        View view = inflater.inflate(R.layout.frag_home, container, false);
        ButterKnife.bind(this, view);
        // refreshOffers reads btnOffers, so it must run after ButterKnife.bind has filled that
        // field.
        refreshOffers();
        return view;
    }

    @OnClick({R.id.btnEditVideo, R.id.btnSlideshow, R.id.btnOffers})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnEditVideo:
                // Up to 10 video clips, numbered in the order they were picked; that order is the
                // order of the paths handed to EditFrag.
                Matisse.from(this)
                        .choose(MimeType.of(MimeType.MPEG, MimeType.MP4, MimeType.THREEGPP, MimeType.THREEGPP2, MimeType.QUICKTIME))
                        .theme(R.style.Matisse_Zhihu)
                        .countable(true)
                        .maxSelectable(10)
                        .imageEngine(new GlideEngine())
                        .forResult(PICK_VIDEOS);
                break;
            case R.id.btnSlideshow:
                // Only JPEG and PNG can be picked, which matches the two extensions isPng chooses
                // between.
                Matisse.from(this)
                        .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                        .theme(R.style.Matisse_Zhihu)
                        .countable(true)
                        .maxSelectable(10)
                        .imageEngine(new GlideEngine())
                        .forResult(PICK_IMAGES);
                break;
            case R.id.btnOffers:
                // Shown through the child manager so the dialog belongs to this fragment and the
                // callback registered in onCreate sees its view destroyed.
                new PurchaseFragment().show(getChildFragmentManager(), PurchaseFragment.class.getName());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty selection leaves the home screen as it was.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // Results with any other request code are passed to super and otherwise ignored.
        if (requestCode == PICK_VIDEOS) {
            openEditor(Matisse.obtainResult(data));
        } else if (requestCode == PICK_IMAGES) {
            openSlideshow(Matisse.obtainResult(data));
        }
    }

    /**
     * Each clip is copied first, because later screens replace or delete the files they get.
     */
    private void openEditor(List<Uri> uris) {
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            // Every clip gets the ".mp4" extension whatever its real type; a clip that fails to
            // copy is skipped and the others keep their order.
            String path = ImageUtility.getInstance().selectedImage(getActivity(), uri, ".mp4");
            if (path != null) {
                paths.add(path);
            }
        }
        // If every copy failed, the home screen stays as it is.
        if (paths.isEmpty()) {
            return;
        }
        EditFrag editFrag = new EditFrag();
        editFrag.setArguments(EditFrag.getBundle(paths));
        // addToBackStack lets Back return here, and onCreateView then runs again, which resets the
        // action bar and menu.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, editFrag, EditFrag.class.getName())
                .addToBackStack(null)
                .commit();
    }

    /**
     * NextActivity pairs images and thumbnails by their position in the two folders, so both get
     * the same names (img000, img001, ...) in the picked order and nothing else.
     */
    private void openSlideshow(List<Uri> uris) {
        if (uris.isEmpty()) {
            return;
        }
        ImageUtility imageUtility = ImageUtility.getInstance();
        // The timestamped root keeps each slideshow's files apart from earlier ones in the
        // temporary folder.
        File root = new File(imageUtility.getTempDir(), "slide" + System.currentTimeMillis());
        File images = new File(root, "images");
        File thumbs = new File(root, "thumbs");
        images.mkdirs();
        thumbs.mkdirs();
        int count = 0;
        for (Uri uri : uris) {
            // Chosen before copying so the temporary copy and the final name use the same
            // extension.
            String ext = isPng(uri) ? ".png" : ".jpg";
            String copy = imageUtility.selectedImage(getActivity(), uri, ext);
            if (copy == null) {
                continue;
            }
            // count only grows on success, so the names stay contiguous: if picks A, B and C are
            // made and B fails, A becomes img000 and C becomes img001.
            String name = String.format(Locale.US, "img%03d%s", count, ext);
            File image = new File(images, name);
            File thumb = new File(thumbs, name);
            // The image is kept only if both the move and the thumbnail succeed; otherwise all
            // three files are removed, so each name in images has a twin in thumbs.
            if (new File(copy).renameTo(image) && writeThumbnail(image, thumb)) {
                count++;
            } else {
                imageUtility.deleteFile(copy);
                imageUtility.deleteFile(image.getPath());
                imageUtility.deleteFile(thumb.getPath());
            }
        }
        // File.delete removes only empty folders, so the two subfolders go before root.
        if (count == 0) {
            images.delete();
            thumbs.delete();
            root.delete();
            return;
        }
        Bundle bundle = new Bundle();
        // The image folder goes under "filenew" and the thumbnail folder under "filenew1".
        bundle.putString("filenew", images.getPath());
        bundle.putString("filenew1", thumbs.getPath());
        ((BaseActivity) getActivity()).launchSubActivity(NextActivity.class.getName(), bundle);
    }

    private boolean isPng(Uri uri) {
        // Only content Uris can be asked for a MIME type; any other Uri is judged by its path
        // alone.
        String type = "content".equals(uri.getScheme()) ? getActivity().getContentResolver().getType(uri) : null;
        String path = uri.getPath();
        // The suffix test ignores case, so "a.PNG" also counts as PNG; anything that is not
        // recognised as PNG is treated as JPEG.
        return "image/png".equals(type) || (path != null && path.toLowerCase(Locale.US).endsWith(".png"));
    }

    /**
     * Writes a THUMB_SIZE square JPEG of the image, upright by its EXIF orientation.
     */
    private boolean writeThumbnail(File image, File thumb) {
        // Null when the image cannot be decoded; the caller then deletes the image and its
        // thumbnail.
        Bitmap bitmap = ImageUtility.getInstance().checkExifAndManageRotation(image.getPath());
        if (bitmap == null) {
            return false;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumb);
            // Returns the result of compress at quality 90; the finally block still closes the
            // stream, and a failure to close is only logged.
            return scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called by PurchaseFragment after an ad-free purchase.
     */
    public void addFree() {
        ((MainActivity) getActivity()).showAdView();
        // Hides the offers button once both purchases are valid.
        refreshOffers();
    }

    /**
     * Called by PurchaseFragment after a speed purchase.
     */
    public void updateValue() {
        // Re-checks both purchases, since the speed one alone may leave the ad-free offer still to
        // show.
        refreshOffers();
    }

    /**
     * Offers stay visible while anything is still unowned.
     */
    private void refreshOffers() {
        MainActivity activity = (MainActivity) getActivity();
        // For example, with ad-free owned and speed not owned, the button stays visible.
        boolean anythingUnowned = !activity.isAdfreeValid() || !activity.isSpeedValid();
        btnOffers.setVisibility(anythingUnowned ? View.VISIBLE : View.GONE);
    }
}
