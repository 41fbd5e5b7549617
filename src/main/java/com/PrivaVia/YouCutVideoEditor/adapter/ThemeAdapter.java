/*
 * Shows a row of thumbnails with labels, from parallel arrays of icon resource ids and names, and
 * highlights the selected one. Tapping a row selects it and passes its position to the callback.
 * setSelectedPos does the same from code. getSelectedItem returns the selected icon's resource id
 * rather than its index.
 */
package com.PrivaVia.YouCutVideoEditor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBack;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.FilterHolder> {

    /**
     * Icon resource ids, with a row count equal to their length. name needs at least as many
     * entries.
     */
    int[] icons;
    String[] name;
    public boolean reApplyFilter;
    public boolean blackText;
    Context context;
    private ICallBack iCallBack;
    /**
     * Index of the highlighted row. It starts at the first row.
     */
    private int selected = 0;

    //colors should be int[], taken from resources
    private int[] colors;

    public ThemeAdapter(Context context, int[] icons, String[] name, ICallBack iCallBack) {
        this.icons = icons;
        this.name = name;
        this.context = context;
        this.iCallBack = iCallBack;
        this.colors = context.getResources().getIntArray(R.array.color1);

    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.filter_item_layout, parent, false);
        return new FilterHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterHolder holder, final int position) {
        holder.thumbImage.setImageResource(icons[position]);
        holder.filterName.setText(name[position]);
        holder.filterName.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));

        // The highlight view gets the accent color on the selected row and no background on all
        // the others.
        if (position == selected) {
            holder.thumbSelected.setBackgroundResource(R.color.colorAccent);
        } else {
            holder.thumbSelected.setBackgroundResource(0);
        }

        // Each click listener captures the position from its bind, which stays correct because
        // setSelected rebinds every row.
        holder.filterRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(position);
                iCallBack.onComplete(position);

            }
        });
    }

    /**
     * Redraws every row but does not call the callback.
     */
    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();

    }

    /**
     * Returns icons[selected], for example the second icon's id after row 1 is tapped, and not the
     * position itself.
     */
    public int getSelectedItem() {
        return icons[selected];
    }


    @Override
    public int getItemCount() {
        // A null icon array gives an empty list.
        return icons == null ? 0 : icons.length;
    }


    class FilterHolder extends RecyclerView.ViewHolder {
        private ImageView thumbImage;
        private TextView filterName;
        private FrameLayout filterRoot;
        private View thumbSelected;

        public FilterHolder(View itemView) {
            super(itemView);
            thumbImage = (ImageView) itemView.findViewById(R.id.filter_thumb_image);
            filterName = (TextView) itemView.findViewById(R.id.filter_thumb_name);
            filterRoot = (FrameLayout) itemView.findViewById(R.id.filter_root);
            thumbSelected = itemView.findViewById(R.id.filter_thumb_selected);
            // blackText is read only when a holder is created, so setting it later affects only
            // rows created afterwards.
            if (blackText)
                filterName.setTextColor(Color.BLACK);
        }
    }

    /**
     * Selects the row and also calls the callback, as a tap would.
     */
    public void setSelectedPos(int pos)
    {
        setSelected(pos);
        iCallBack.onComplete(pos);
    }
}
