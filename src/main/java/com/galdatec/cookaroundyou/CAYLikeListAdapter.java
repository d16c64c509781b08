/*
 * Shows the users who liked a feed item. Each row binds one LikelistModel's user name and
 * circular-cropped user image, read straight from the list given to the constructor, which is kept
 * by reference, not copied.
 */
package com.galdatec.cookaroundyou;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class CAYLikeListAdapter extends RecyclerView.Adapter<CAYLikeListAdapter.CAYLikeViewHolder>  {
    private List<LikelistModel> likelistModels;
    private Context context;

    public static class CAYLikeViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView imageView;

        public CAYLikeViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView)itemView.findViewById(R.id.like_name);
            this.imageView = (ImageView)itemView.findViewById(R.id.like_user_image);

        }
    }

    public CAYLikeListAdapter(List<LikelistModel> likelistModels, Context ctx) {
        this.likelistModels = likelistModels;
        this.context = ctx;
    }

    @Override
    public CAYLikeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.like_list_item, parent, false);

        return new CAYLikeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CAYLikeViewHolder holder, final int listPosition) {
        TextView name = holder.name;
        ImageView imageView = holder.imageView;

        name.setText(likelistModels.get(listPosition).getUsername());
        // The image name becomes a URL through CAYUtil. DiskCacheStrategy.NONE keeps these images
        // out of Glide's disk cache, and the same circular placeholder shows while loading and on
        // error.
        Glide.with(context)
                .asBitmap()
                .load(CAYUtil.GetInstance().GetImageForUser(likelistModels.get(listPosition).getUserimage()))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(RequestOptions.circleCropTransform().error(R.drawable.user_circle_placeholder).placeholder(R.drawable.user_circle_placeholder))
                .into(imageView);
    }


    @Override
    public int getItemCount() {
        // The size is read from the caller's list at call time, so changes to that list alter the
        // count, though rows are not redrawn until notified.
        return likelistModels.size();
    }
}
