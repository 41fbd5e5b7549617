package com.PrivaVia.YouCutVideoEditor.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBack1;

/**
 * The 20 swatches color1 to color20. A tap reports the colour (Integer) and its position, which
 * callers use as an index into their own 20-entry arrays.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {
    private static final int[] COLORS = new int[]{
            R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5,
            R.color.color6, R.color.color7, R.color.color8, R.color.color9, R.color.color10,
            R.color.color11, R.color.color12, R.color.color13, R.color.color14, R.color.color15,
            R.color.color16, R.color.color17, R.color.color18, R.color.color19, R.color.color20};

    private Context context;
    private ICallBack1 iCallBack;

    public ColorAdapter(Context context, ICallBack1 iCallBack) {
        this.context = context;
        this.iCallBack = iCallBack;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_swatch, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.swatch.setBackgroundColor(ContextCompat.getColor(context, COLORS[position]));
    }

    @Override
    public int getItemCount() {
        return COLORS.length;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View swatch;

        public ViewHolder(View itemView) {
            super(itemView);
            swatch = itemView.findViewById(R.id.swatch);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                iCallBack.onComplete(ContextCompat.getColor(context, COLORS[position]), position);
            }
        }
    }
}
