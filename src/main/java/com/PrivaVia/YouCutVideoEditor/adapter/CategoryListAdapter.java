/*
 * Shows one image per file name in the given list, loaded from the given asset folder. Each row
 * decodes its asset synchronously when it is bound. A click on a row goes through its holder to
 * the listener set on the adapter, together with the row's position. add and remove change the
 * list and tell the RecyclerView which item moved.
 */
package com.PrivaVia.YouCutVideoEditor.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.PrivaVia.YouCutVideoEditor.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.ItemHolder> {
    private LayoutInflater layoutInflater;
    private OnItemClickListener onItemClickListener;
    ArrayList<String> itemsName;
    Context mContext;
    String folder;

    /**
     * The list is stored as passed in, so add and remove also change the caller's list.
     */
    public CategoryListAdapter(Context context, ArrayList<String> data, String folder) {
        layoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.itemsName = data;
        this.folder = folder;

    }


    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.layout_item1, parent, false);
        return new ItemHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {
        holder.setItemImage(mContext, folder, itemsName.get(position));

    }

    @Override
    public int getItemCount() {
        return itemsName.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(ItemHolder itemHolder, int position);
    }

    /**
     * location must be between 0 and the current size, or the list throws before any notification
     * is sent.
     */
    public void add(int location, String iName) {
        itemsName.add(location, iName);
        notifyItemInserted(location);
    }

    /**
     * Indexes at or past the end are ignored and nothing is notified.
     */
    public void remove(int location) {
        if (location >= itemsName.size())
            return;

        itemsName.remove(location);
        notifyItemRemoved(location);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CategoryListAdapter parent;
        ImageView itemImage;
        InputStream inputStream = null;
        LinearLayout parentmain;

        public ItemHolder(View itemView, CategoryListAdapter parent) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.parent = parent;
            itemImage = (ImageView) itemView.findViewById(R.id.item_name);
            parentmain = (LinearLayout) itemView.findViewById(R.id.parentmain);
            // Forces every row to fill the width of the RecyclerView, whatever width the layout
            // sets.
            parentmain.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        }


        /**
         * Kept across binds, so if opening an asset fails, the row shows the image from its
         * previous bind.
         */
        Drawable drawable;

        /**
         * Opens folder + "/" + itemName from assets, for example "3/a.png", decodes it and closes
         * the stream before setting the image.
         */
        public void setItemImage(Context mContext, String folder, String itemName) {


            try {
                inputStream = mContext.getAssets().open(folder + "/" + itemName);
                drawable = Drawable.createFromStream(inputStream, null);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            itemImage.setImageDrawable(drawable);
        }


        @Override
        public void onClick(View view) {
            OnItemClickListener itemClickListener = parent.getOnItemClickListener();

            if (itemClickListener != null) {
                // Passes the position the holder has at click time, not the position it had when
                // bound.
                itemClickListener.onItemClick(this, getPosition());
            }
        }


    }
}
