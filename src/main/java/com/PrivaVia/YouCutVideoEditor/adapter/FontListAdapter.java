package com.PrivaVia.YouCutVideoEditor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBack;

import java.io.IOException;
import java.util.Arrays;

/**
 * The fonts in assets/fonts, sorted by name, each name drawn in its own face. A tap reports the
 * asset path ("fonts/<name>") for Typeface.createFromAsset.
 */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.ViewHolder> {
    private Context context;
    private ICallBack iCallBack;
    private String[] fonts = new String[0];

    public FontListAdapter(Context context, ICallBack iCallBack) {
        this.context = context;
        this.iCallBack = iCallBack;
        try {
            String[] list = context.getAssets().list("fonts");
            if (list != null) {
                fonts = list;
            }
        } catch (IOException e) {
            Log.e("FontListAdapter", "Cannot list fonts", e);
        }
        Arrays.sort(fonts);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_font, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.fontName.setText(fonts[position]);
        try {
            holder.fontName.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fonts[position]));
        } catch (RuntimeException e) {
            Log.e("FontListAdapter", "Cannot load " + fonts[position], e);
        }
    }

    @Override
    public int getItemCount() {
        return fonts.length;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView fontName;

        public ViewHolder(View itemView) {
            super(itemView);
            fontName = (TextView) itemView.findViewById(R.id.fontName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                iCallBack.onComplete("fonts/" + fonts[position]);
            }
        }
    }
}
