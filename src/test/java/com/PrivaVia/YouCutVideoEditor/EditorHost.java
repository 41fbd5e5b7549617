package com.PrivaVia.YouCutVideoEditor;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.VideoView;

import com.PrivaVia.YouCutVideoEditor.ui.EditFrag;
import com.PrivaVia.YouCutVideoEditor.ui.SubActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: MainActivity showing EditFrag on the given clips, as HomeFragment opens it after
 * its pick; EditFrag's clip list; a tap that starts a sub-screen, and the sub-screen's result
 * handed back.
 */
final class EditorHost {

    private EditorHost() {
    }

    static MainActivity open(String... clips) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditFrag editFrag = new EditFrag();
        editFrag.setArguments(EditFrag.getBundle(new ArrayList<>(Arrays.asList(clips))));
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, editFrag, EditFrag.class.getName()).addToBackStack(null).commit();
        Screen.settle();
        // The host's VideoView plays nothing: the preview is told its clip is ready, which lets
        // EditFrag take taps.
        shadowOf((VideoView) main.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(null);
        Screen.settle();
        return main;
    }

    /** EditFrag edits the list it was given in its arguments. */
    static List<String> clips(MainActivity main) {
        EditFrag editFrag = (EditFrag) main.getSupportFragmentManager().findFragmentByTag(EditFrag.class.getName());
        return editFrag.getArguments().getStringArrayList("paths");
    }

    /** Taps an EditFrag button and returns the intent MainActivity started for its result. */
    static Intent tap(MainActivity main, int buttonId) {
        main.findViewById(buttonId).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /**
     * The host's players never prepare by themselves: prepare one on the file, with the picture
     * size a device's decoder reports, and hand it to the view.
     */
    static void prepare(VideoView view, String path) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        int[] size = Media.size(path);
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", size[0]);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", size[1]);
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        Screen.settle();
    }

    /** The music button of an overlay or drawing screen, and the track the picker hands back. */
    static void pickTrack(Activity screen, File track) {
        screen.findViewById(R.id.rl_music).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).clearNextStartedActivities();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(track)));
        Screen.settle();
    }

    /**
     * The sub-screen EditFrag's button opens, given a track the host's player cannot load, with its
     * preview prepared. Players throw when used in a state that does not allow it, as on a device.
     */
    static VideoView previewWithUnloadableTrack(int button) {
        File ext = Environment.getExternalStorageDirectory();
        String bad = Media.unloadableTone(new File(ext, "Music"), "bad.mp3").getPath();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        MainActivity main = open(Media.video(ext, "one.mp4", 160, 120, 1, false).getPath());
        Intent intent = tap(main, button).putExtra("music", bad);
        SubActivity screen = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        VideoView preview = screen.findViewById(R.id.videoView);
        shadowOf(preview).getOnPreparedListener().onPrepared(null);
        return preview;
    }

    /** Hands the finished sub-screen's result back to MainActivity. */
    static void handBack(MainActivity main, Intent started, Activity sub) {
        shadowOf(main).receiveResult(started, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        Screen.settle();
    }
}
