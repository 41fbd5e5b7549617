/*
 * Shows each color of the rainbow array as a tinted circle with a stroke ring, and the selected
 * entry gets the darker ring. The saved color picks the first selection. A click moves the
 * selection, passes the clicked color to the callback and redraws every row.
 */
package com.PrivaVia.YouCutVideoEditor.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBack;
import com.PrivaVia.YouCutVideoEditor.utility.SharedPrefUtils;

public class ColorsListAdapter extends RecyclerView.Adapter<ColorsListAdapter.ViewHolder> {
    private Context context;
    private int[] colors;
    private ICallBack iCallBack;
    private SharedPrefUtils sharedPrefUtils;
    /**
     * Index into colors. It stays 0 when the saved color matches no entry.
     */
    private int selectedItem = 0;

    public ColorsListAdapter(Context context, ICallBack iCallBack) {
        this.context = context;
        colors = context.getResources().getIntArray(R.array.rainbow);
        this.iCallBack = iCallBack;
        sharedPrefUtils = SharedPrefUtils.getInstance();

        // Takes the first index whose color equals the saved one. Duplicate colors therefore
        // always select the earliest.
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == sharedPrefUtils.getColor(context)) {
                selectedItem = i;
                break;
            }
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_color, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        int currentColor = colors[position];

        holder.viewColor.setBackgroundResource(R.drawable.color_cicle);
        Drawable drawable = holder.viewColor.getBackground();
        // SRC mode replaces the circle's pixels with the row's color, keeping only its shape.
        drawable.setColorFilter(currentColor, PorterDuff.Mode.SRC);


        if (selectedItem == position) {
            holder.viewColorSelector.setBackgroundResource(R.drawable.color_cicle_stroke);
        } else {
            holder.viewColorSelector.setBackgroundResource(R.drawable.color_cicle_stroke_light);
        }
        // The plain tag holds the color and the keyed tag holds the position. onClick reads both
        // back from the clicked view.
        holder.cont.setTag(colors[position]);
        holder.cont.setTag(R.string.action_settings, position);

    }

    /**
     * Changes only the highlight and does not call the callback.
     */
    public void setSelected(int position) {
        selectedItem = position;
        notifyDataSetChanged();

    }

    public int getSelectedItem() {
        return selectedItem;
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.viewColor)
        View viewColor;
        @BindView(R.id.viewColorSelector)
        View viewColorSelector;
        @BindView(R.id.cont)
        View cont;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.cont)
        protected void onClick(View view) {

            // Reads the position stored at bind time, then sends the plain tag, which holds the
            // color int, to the callback.
            selectedItem = (int) view.getTag(R.string.action_settings);
            iCallBack.onComplete(view.getTag());
            notifyDataSetChanged();

        }


    }
}
