package com.PrivaVia.YouCutVideoEditor.baseclass;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.ui.EditFrag;
import com.PrivaVia.YouCutVideoEditor.ui.NextActivity;
import com.PrivaVia.YouCutVideoEditor.ui.SubActivity;
import com.PrivaVia.YouCutVideoEditor.ui.VideoTrimFrag;

/**
 * Shared host behaviour: the options menu and its four flags, fragment replacement in
 * R.id.container, sub-screen launching, the progress dialog and the connectivity check.
 */
public class BaseActivity extends AppCompatActivity {

    private Menu menu;
    private boolean menuDelete, menuDone, menuReset, menuSetting;
    private Dialog progressDialog;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;
        applyMenuFlags();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
        applyMenuFlags();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_done:
                VideoTrimFrag videoTrimFrag = (VideoTrimFrag) visibleFragment(VideoTrimFrag.class);
                NextActivity nextActivity = (NextActivity) visibleFragment(NextActivity.class);
                EditFrag editFrag = (EditFrag) visibleFragment(EditFrag.class);
                if (videoTrimFrag != null) {
                    videoTrimFrag.onDoneClick();
                } else if (nextActivity != null) {
                    nextActivity.onDoneClick();
                } else if (editFrag != null) {
                    editFrag.onDoneClick();
                }
                return true;
            case R.id.action_setting:
                NextActivity slideshow = (NextActivity) visibleFragment(NextActivity.class);
                EditFrag editor = (EditFrag) visibleFragment(EditFrag.class);
                if (slideshow != null) {
                    slideshow.settingClick();
                } else if (editor != null) {
                    editor.onSettingOpen();
                }
                return true;
            case R.id.action_delete:
            case R.id.action_reset:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fragments are tagged with their class name (see replaceFragment), so the lookup is by tag.
     */
    private Fragment visibleFragment(Class<? extends Fragment> type) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(type.getName());
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    private void applyMenuFlags() {
        setItemVisible(R.id.action_delete, menuDelete);
        setItemVisible(R.id.action_done, menuDone);
        setItemVisible(R.id.action_reset, menuReset);
        setItemVisible(R.id.action_setting, menuSetting);
    }

    /**
     * Changes the item at once. invalidateOptionsMenu is not called, because the showMenu methods
     * are themselves called from onPrepareOptionsMenu.
     */
    private void setItemVisible(int id, boolean visible) {
        if (menu != null) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    public void showMenuDelete(boolean show) {
        menuDelete = show;
        setItemVisible(R.id.action_delete, show);
    }

    public void showMenuDone(boolean show) {
        menuDone = show;
        setItemVisible(R.id.action_done, show);
    }

    public void showMenuReset(boolean show) {
        menuReset = show;
        setItemVisible(R.id.action_reset, show);
    }

    public void showMenuSetting(boolean show) {
        menuSetting = show;
        setItemVisible(R.id.action_setting, show);
    }

    /**
     * The class name is also the tag, which the hosts use to find the fragment again.
     * sharedElement is not used.
     */
    public void replaceFragment(String className, View sharedElement, Bundle args) {
        Fragment fragment = Fragment.instantiate(this, className, args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, className)
                .commit();
    }

    public void launchSubActivity(String className, Bundle args) {
        Intent intent = new Intent(this, SubActivity.class);
        intent.setAction(className);
        if (args != null) {
            intent.putExtras(args);
        }
        startActivity(intent);
    }

    /**
     * Shows the progress dialog, reusing the one already open, and returns its label.
     */
    public TextView showProgressDialog(boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = new Dialog(this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress);
        }
        progressDialog.setCancelable(cancelable);
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
        return (TextView) progressDialog.findViewById(R.id.progressText);
    }

    public void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean progresShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public boolean checkInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The dialog goes with its window, so a later closeProgressDialog finds nothing showing.
     */
    @Override
    protected void onDestroy() {
        closeProgressDialog();
        super.onDestroy();
    }
}
