/*
 * Shows a list of (name, text) string pairs as rows of the comment_item layout in a RecyclerView.
 * Each pair's first value goes into the name view and its second into the text view. The list
 * passed to the constructor is kept by reference, so its size at each call sets the row count.
 */
package com.galdatec.cookaroundyou;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CAYCommentAdapter extends RecyclerView.Adapter<CAYCommentAdapter.CAYCommentViewHolder> {

    private ArrayList<Pair<String, String>> dataSet;

    public static class CAYCommentViewHolder extends RecyclerView.ViewHolder{

        TextView comment_name, comment_text;

        /**
         * Looks up the two text views once per inflated row so that later binds reuse them without
         * searching the view tree.
         */
        public CAYCommentViewHolder(View itemView) {
            super(itemView);
            this.comment_name = (TextView)  itemView.findViewById(R.id.comment_name);
            this.comment_text = (TextView)  itemView.findViewById(R.id.comment_text);
        }
    }

    public CAYCommentAdapter(ArrayList<Pair<String, String>> data) {
        this.dataSet = data;
    }

    @Override
    public CAYCommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comment_item, parent, false);

        return new CAYCommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CAYCommentViewHolder holder, final int listPosition) {

        TextView comment_name = holder.comment_name;
        TextView comment_text = holder.comment_text;

        comment_name.setText(this.dataSet.get(listPosition).first);
        comment_text.setText(this.dataSet.get(listPosition).second);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }
}
