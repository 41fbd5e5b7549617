package com.PrivaVia.YouCutVideoEditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBackVideo;

import java.util.ArrayList;

/**
 * The clip strip: one thumbnail per path. Tapping a clip reports its position through
 * onComplete, its "Trim" label through onCompleteResult.
 */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ViewHolder> {
    private Context context;
    private ArrayList<String> paths;
    private ICallBackVideo iCallBack;

    public ImageListAdapter(Context context, ArrayList<String> paths, ICallBackVideo iCallBack) {
        this.context = context;
        this.paths = paths;
        this.iCallBack = iCallBack;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_clip, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.clipThumb.setImageBitmap(getThumbnail(paths.get(position)));
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    /**
     * The frame the edit screen also uses: the sync frame nearest 900 µs, or 100 µs for clips
     * under one second. null when the clip cannot be read.
     */
    private Bitmap getThumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long timeUs = duration != null && Long.parseLong(duration) < 1000 ? 100 : 900;
            return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            Log.e("ImageListAdapter", "No frame for " + path, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Newer platforms declare IOException here; nothing is left to free.
            }
        }
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        ImageView clipThumb;
        TextView clipTrim;

        public ViewHolder(View itemView) {
            super(itemView);
            clipThumb = (ImageView) itemView.findViewById(R.id.clipThumb);
            clipTrim = (TextView) itemView.findViewById(R.id.clipTrim);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        iCallBack.onComplete(position);
                    }
                }
            });
            clipTrim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        iCallBack.onCompleteResult(position);
                    }
                }
            });
        }
    }
}
