/*
 * Shows a list of CAYFeedData items as feed_item rows in a RecyclerView. Each view holder finds
 * its row's views once, when it is created. Binding passes every view and the item to
 * CAYUtil.SetFeedListItemView to fill in the row, and then sets click handlers that turn the
 * item's feedID text into an int and forward the tap to a VendorItemAdapterListener. The listener
 * is held in a static field, so all instances use the one passed to the most recently constructed
 * adapter.
 */
package com.galdatec.cookaroundyou;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class VendorItemAdapter extends RecyclerView.Adapter<VendorItemAdapter.VendorItemViewHolder>  {

    /**
     * Static and replaced by every constructor call, so an older adapter's taps go to the newest
     * listener.
     */
    public static VendorItemAdapterListener onClickListener;

    /**
     * Kept by reference: changes the caller makes to this list are seen by the next getItemCount
     * and bind.
     */
    ArrayList<CAYFeedData> vendorlist;
    Context context;

    public VendorItemAdapter(ArrayList<CAYFeedData> vendorlist, Context context, VendorItemAdapterListener onClickListener){
        this.vendorlist = vendorlist;
        this.context = context;
        VendorItemAdapter.onClickListener = onClickListener;
    }

    @Override
    public VendorItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params, and
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feed_item, viewGroup,false);
        return new VendorItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VendorItemViewHolder holder, final int position) {

        // Filling the row is left entirely to CAYUtil.SetFeedListItemView, along with the position
        // and two true flags. This method adds only the click handling below.
        CAYUtil.GetInstance().SetFeedListItemView(context, vendorlist.get(position), position, true, true, holder.user_image, holder.user_name, holder.item_image, holder.item_name, holder.type_panel, holder.type_image, holder.item_type,
                holder.item_description, holder.expand_btn, holder.portion_panel, holder.item_size, holder.item_count, holder.like_count, holder.price_panel, holder.item_price, holder.buy_panel, holder.like_btn,
                holder.order_status, holder.buy_btn, holder.time_divider, holder.time_panel, holder.closing_text, holder.closing_time, holder.pickup_delivery, holder.pickup_time, holder.date,
                holder.delete_view, holder.buy_view, holder.same_usr, holder.time_divider2, holder.request_btn, holder.feed_rating, holder.feed_rate_count, holder.feed_ratebar);

        // Each handler captures the position from bind time and parses feedID with
        // Integer.parseInt, which throws NumberFormatException if feedID is not a plain integer.
        holder.share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.OnShareCliked(v, position, Integer.parseInt(vendorlist.get(position).feedID), holder.item_image);
            }
        });

        holder.like_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.OnLikeClicked(v, position, Integer.parseInt(vendorlist.get(position).feedID));
            }
        });

        holder.comment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.OnCommentClicked(v, position, Integer.parseInt(vendorlist.get(position).feedID));
            }
        });

        holder.buy_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.OnBuyClicked(v, position, Integer.parseInt(vendorlist.get(position).feedID));
            }
        });

        // A like count of 0 ignores the tap, so the list of likers is only opened when at least
        // one like exists.
        holder.like_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vendorlist.get(position).likeCount != 0){
                    onClickListener.OnLikeCountCliked(v, position, Integer.parseInt(vendorlist.get(position).feedID));
                }
            }
        });

        // A tap anywhere else on the row that is not taken by one of the buttons above counts as
        // opening the feed item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.OnFeedClicked(v, position, Integer.parseInt(vendorlist.get(position).feedID));
            }
        });
    }

    @Override
    public int getItemCount() {
        return vendorlist.size();
    }

    /**
     * Looks up every child view once, at creation, so a rebind reuses these references instead of
     * searching the layout again.
     */
    public static class VendorItemViewHolder extends RecyclerView.ViewHolder{
        ImageView user_image;
        ImageView item_image;
        ImageView type_image;
        TextView user_name;
        TextView item_name;
        TextView item_type;
        TextView item_description;
        TextView item_size;
        TextView item_count;
        TextView like_count;
        TextView item_price;
        TextView closing_time;
        TextView closing_text;
        TextView pickup_delivery;
        TextView pickup_time;
        TextView order_status;
        TextView date;
        ImageButton like_btn;
        ImageButton comment_btn;
        Button buy_btn;
        View time_divider;
        View time_panel;
        View price_panel;
        View portion_panel;
        View buy_panel;
        TextView expand_btn;
        View type_panel;
        View delete_view;
        View buy_view;
        View same_usr;
        ImageButton share_btn, del_btn;
        View time_divider2;
        Button request_btn;
        RatingBar feed_rating;
        TextView feed_rate_count;
        LinearLayout feed_ratebar;

        public VendorItemViewHolder(View itemView) {
            super(itemView);
            item_image = itemView.findViewById(R.id.item_image);
            user_image = itemView.findViewById(R.id.user_image);
            type_image = itemView.findViewById(R.id.type_image);
            item_name = itemView.findViewById(R.id.item_name);
            item_type = itemView.findViewById(R.id.item_type);
            user_name = itemView.findViewById(R.id.user_name);
            like_count = itemView.findViewById(R.id.like_count);
            item_count = itemView.findViewById(R.id.item_count);
            item_size = itemView.findViewById(R.id.item_size);
            item_price = itemView.findViewById(R.id.item_price);
            pickup_delivery = itemView.findViewById(R.id.pickup_delivery);
            closing_time = itemView.findViewById(R.id.closing_time);
            pickup_time = itemView.findViewById(R.id.pickup_time);
            // The date field is bound to the view with id date_time.
            date = itemView.findViewById(R.id.date_time);
            item_description = itemView.findViewById(R.id.item_description);
            like_btn = itemView.findViewById(R.id.like_btn);
            comment_btn = itemView.findViewById(R.id.comment_btn);
            buy_btn = itemView.findViewById(R.id.buy_btn);
            time_divider = itemView.findViewById(R.id.time_divider);
            time_panel = itemView.findViewById(R.id.time_panel);
            price_panel = itemView.findViewById(R.id.price_panel);
            portion_panel = itemView.findViewById(R.id.portion_panel);
            closing_text = itemView.findViewById(R.id.closing_text);
            order_status = itemView.findViewById(R.id.order_status);
            buy_panel = itemView.findViewById(R.id.buy_panel);
            expand_btn = itemView.findViewById(R.id.expand_btn);
            type_panel = itemView.findViewById(R.id.type_panel);
            delete_view = itemView.findViewById(R.id.linear_delete);
            buy_view = itemView.findViewById(R.id.linear_buy);
            same_usr = itemView.findViewById(R.id.linear_l_c_s);
            share_btn = itemView.findViewById(R.id.share_btn);
            del_btn = itemView.findViewById(R.id.delete_btn);
            time_divider2 = itemView.findViewById(R.id.time_divider2);
            request_btn = itemView.findViewById(R.id.request_btn);
            feed_rating = itemView.findViewById(R.id.feed_rating);
            feed_rate_count = itemView.findViewById(R.id.feed_rate_count);
            feed_ratebar = itemView.findViewById(R.id.feed_ratebar);
        }
    }

    /**
     * Callbacks receive the tapped view, the adapter position and the item's feed id as an int.
     */
    public interface VendorItemAdapterListener{
        public void OnLikeCountCliked(View v, int pos, int fid);
        public void OnVendorClicked(View v, int pos, int vid);
        public void OnLikeClicked(View v, int pos, int fid);
        public void OnCommentClicked(View v, int pos, int fid);
        public void OnBuyClicked(View v, int pos, int fid);
        /**
         * Share also receives the row's item image view along with the feed id.
         */
        public void OnShareCliked(View v, int pos, int fid, ImageView itemImage);
        public void OnFeedClicked(View v, int pos, int fid);
        public void OnDeleteClicked(View v, int pos, int fid);
        public void OnDataNotFound(int pos);
        public void OnRequestClicked(View v, int pos, int fid);
    }
}
