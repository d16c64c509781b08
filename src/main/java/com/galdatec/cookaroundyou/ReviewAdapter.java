/*
 * A RecyclerView adapter over a list it holds by reference: onCreateViewHolder inflates a
 * review_item row and caches its four views in a ReviewViewHolder, and onBindViewHolder fills
 * those views from the ReviewModel at that position, with the date formatted through CAYUtil.
 */
package com.galdatec.cookaroundyou;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lists the reviews of a sale, one row per review with the reviewer's name, stars, text and date.
 */
public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {
    /**
     * This is the caller's own list, not a copy. Rows added to it later show only after the caller
     * notifies this adapter, although getItemCount reads the new size at once.
     */
    private ArrayList<ReviewModel> reviewModels;

    public static class ReviewViewHolder extends RecyclerView.ViewHolder {
        TextView name, text, date;
        RatingBar rating;

        /**
         * The views are looked up once per row, so binding a reused row needs no findViewById.
         */
        public ReviewViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView)itemView.findViewById(R.id.review_name);
            this.rating = (RatingBar)itemView.findViewById(R.id.review_rating);
            this.text = (TextView)itemView.findViewById(R.id.review_text);
            this.date = (TextView)itemView.findViewById(R.id.review_date);
        }
    }

    public ReviewAdapter(ArrayList<ReviewModel> reviewModels, Context ctx) {
        this.reviewModels = reviewModels;
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.review_item, parent, false);

        return new ReviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, final int listPosition) {
        ReviewModel review = reviewModels.get(listPosition);

        holder.name.setText(review.userName);
        holder.rating.setRating(review.starRating);
        // A review without text shows only the stars; the visibility is set both ways since rows
        // are reused.
        if (review.review.length() == 0) {
            holder.text.setVisibility(View.GONE);
        } else {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(review.review);
        }
        holder.date.setText(CAYUtil.GetInstance().ConvertDateFromReview(review.created));
    }

    @Override
    public int getItemCount() {
        return reviewModels.size();
    }
}
