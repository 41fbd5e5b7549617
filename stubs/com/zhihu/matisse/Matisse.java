// Stand-in for the Matisse media picker's entry point: starts PickerActivity for a fragment and
// reads the picked Uris from its result.

package com.zhihu.matisse;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

    private final Fragment fragment;

    private Matisse(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The result comes back to this fragment's onActivityResult.
     */
    public static Matisse from(Fragment fragment) {
        return new Matisse(fragment);
    }

    public Selection choose(Set<MimeType> mimeTypes) {
        return new Selection(this, mimeTypes);
    }

    Fragment getFragment() {
        return fragment;
    }

    /**
     * The picked files as file: Uris, in the order they were picked; empty when there are none.
     */
    public static List<Uri> obtainResult(Intent data) {
        ArrayList<Uri> result = data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
        return result != null ? result : new ArrayList<Uri>();
    }
}
