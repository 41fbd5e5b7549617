/*
 * Shows one tab of stickers. newInstance stores the tab index in the fragment's arguments, and
 * onCreateView reads it back to pick the matching name list from MyApplication.listarray. The
 * names appear in a four-column grid through CategoryListAdapter, which gets the index as its
 * folder. A tap joins the index and the name into an asset path and hands it to whichever of the
 * two supported host activities is showing the tab.
 */
package com.PrivaVia.YouCutVideoEditor.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.PrivaVia.YouCutVideoEditor.MyApplication;
import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.adapter.CategoryListAdapter;

import java.util.ArrayList;

/**
 * One sticker tab: a grid of the images in assets folder "position". A tap adds the sticker to
 * the host screen.
 */
public class PageFragment extends Fragment {
    @BindView(R.id.pageGrid)
    RecyclerView pageGrid;

    public static PageFragment newInstance(int position) {
        Bundle bundle = new Bundle();
        // Kept in the arguments rather than a field, because the system restores arguments when it
        // recreates the fragment.
        bundle.putInt("position", position);
        PageFragment fragment = new PageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_page, container, false);
        ButterKnife.bind(this, view);
        final int position = getArguments().getInt("position");
        // position must be a valid index into listarray.
        final ArrayList<String> list = ((MyApplication) getActivity().getApplication()).listarray.get(position);
        CategoryListAdapter adapter = new CategoryListAdapter(getActivity(), list, String.valueOf(position));
        adapter.setOnItemClickListener(new CategoryListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CategoryListAdapter.ItemHolder itemHolder, int i) {
                // Ignores positions outside the list, such as -1 from a holder that is no longer
                // bound.
                if (i < 0 || i >= list.size()) {
                    return;
                }
                // For example, tab 2 and file "a.png" give "2/a.png".
                String path = position + "/" + list.get(i);
                // Under any other host activity a tap does nothing.
                if (getActivity() instanceof EditTextStickers) {
                    ((EditTextStickers) getActivity()).addExpressionToWindow(path);
                } else if (getActivity() instanceof EditVideoActivity) {
                    ((EditVideoActivity) getActivity()).addExpressionToWindow(path);
                }
            }
        });
        pageGrid.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        pageGrid.setAdapter(adapter);
        return view;
    }
}
