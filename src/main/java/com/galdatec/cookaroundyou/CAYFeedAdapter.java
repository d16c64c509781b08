/*
 * Feeds a RecyclerView with feed rows, inflating one feed_item layout per row and showing either a
 * vendor card or a customer item card, depending on the row's vendor flag. Rows are read from
 * filteredDataSet. It starts as the list given to the constructor and is replaced by each
 * getFilter pass, while dataSet keeps the full list that the filter scans. Filling customer cards
 * is handed to CAYUtil.SetFeedListItemView. This adapter wires the click handlers, which pass the
 * row position and numeric feed id to a CAYFeedAdapterListener. That listener also receives the
 * row count after every filter pass.
 */
package com.galdatec.cookaroundyou;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class CAYFeedAdapter extends RecyclerView.Adapter<CAYFeedAdapter.CAYFeedViewHolder> implements Filterable {

    /**
     * Full, unfiltered list that every filter pass scans; the adapter never reassigns or edits it
     * after construction.
     */
    private ArrayList<CAYFeedData> dataSet;
    /**
     * Static, so it is shared by every CAYFeedAdapter. Each constructor call overwrites it, and
     * events from any instance, including filter results, go to the listener of the most recently
     * built adapter.
     */
    public static CAYFeedAdapterListener onClickListener;
    private Context context;
    /**
     * Rows actually shown; getItemCount, onBindViewHolder and every click handler index into this
     * list.
     */
    private ArrayList<CAYFeedData> filteredDataSet;
    private ArrayList<VendorModel> vendorData;


    public CAYFeedAdapter(ArrayList<CAYFeedData> data, Context ctx, CAYFeedAdapterListener listener) {
        dataSet = data;
        // Both fields point at the same list until the first filter result assigns a new one, so
        // until then changes to the caller's list show up in both.
        filteredDataSet = data;
        context = ctx;
        onClickListener = listener;
    }

    /**
     * Caches the lookups from one feed_item view. The vendor and customer sub-layouts live in the
     * same inflated view and are switched by visibility.
     */
    public static class CAYFeedViewHolder extends RecyclerView.ViewHolder {

        ImageView item_image;
        ImageView user_image;
        ImageView type_image;
        TextView item_name;
        TextView item_type;
        TextView user_name;
        TextView like_count;
        TextView item_count;
        TextView item_size;
        TextView item_price;
        TextView pickup_delivery;
        TextView closing_time;
        TextView pickup_time;
        TextView date;
        TextView item_description;
        ImageButton like_btn;
        ImageButton comment_btn;
        Button buy_btn, request_btn;
        View time_divider;
        View time_panel;
        View price_panel;
        View portion_panel;
        TextView closing_text;
        TextView order_status;
        View buy_panel;
        TextView expand_btn, feed_rate_count;
        View type_panel;
        View delete_view;
        View buy_view;
        View same_usr;
        ImageButton share_btn;
        ImageButton del_btn;
        View time_divider2;
        LinearLayout customer_layout,vendor_layout,feed_ratebar;
        ImageView vendor_image;
        TextView vendor_name,vendor_description;
        RatingBar feed_rating;

        public CAYFeedViewHolder(View itemView) {
            super(itemView);

            item_image = (ImageView) itemView.findViewById(R.id.item_image);
            user_image = (ImageView) itemView.findViewById(R.id.user_image);
            type_image = (ImageView) itemView.findViewById(R.id.type_image);
            item_name = (TextView) itemView.findViewById(R.id.item_name);
            item_type = (TextView) itemView.findViewById(R.id.item_type);
            user_name = (TextView) itemView.findViewById(R.id.user_name);
            like_count = (TextView) itemView.findViewById(R.id.like_count);
            item_count = (TextView) itemView.findViewById(R.id.item_count);
            item_size = (TextView) itemView.findViewById(R.id.item_size);
            item_price = (TextView) itemView.findViewById(R.id.item_price);
            pickup_delivery = (TextView) itemView.findViewById(R.id.pickup_delivery);
            closing_time = (TextView) itemView.findViewById(R.id.closing_time);
            pickup_time = (TextView) itemView.findViewById(R.id.pickup_time);
            date = (TextView) itemView.findViewById(R.id.date_time);
            item_description = (TextView) itemView.findViewById(R.id.item_description);
            like_btn = (ImageButton) itemView.findViewById(R.id.like_btn);
            comment_btn = (ImageButton) itemView.findViewById(R.id.comment_btn);
            buy_btn = (Button) itemView.findViewById(R.id.buy_btn);
            time_divider = (View) itemView.findViewById(R.id.time_divider);
            time_panel = (View) itemView.findViewById(R.id.time_panel);
            price_panel = (View) itemView.findViewById(R.id.price_panel);
            portion_panel = (View) itemView.findViewById(R.id.portion_panel);
            closing_text = (TextView) itemView.findViewById(R.id.closing_text);
            order_status = (TextView) itemView.findViewById(R.id.order_status);
            buy_panel = (View) itemView.findViewById(R.id.buy_panel);
            expand_btn = (TextView) itemView.findViewById(R.id.expand_btn);
            type_panel = (View) itemView.findViewById(R.id.type_panel);
            // Several fields hold views whose ids differ from the field name, e.g. delete_view
            // holds linear_delete and same_usr holds linear_l_c_s.
            delete_view = (View) itemView.findViewById(R.id.linear_delete);
            buy_view = (View) itemView.findViewById(R.id.linear_buy);
            same_usr = (View) itemView.findViewById(R.id.linear_l_c_s);
            share_btn = (ImageButton) itemView.findViewById(R.id.share_btn);
            del_btn = (ImageButton) itemView.findViewById(R.id.delete_btn);
            time_divider2 = (View) itemView.findViewById(R.id.time_divider2);
            request_btn = (Button) itemView.findViewById(R.id.request_btn);
            customer_layout = (LinearLayout)itemView.findViewById(R.id.customer_layout);
            vendor_layout = (LinearLayout)itemView.findViewById(R.id.vendor_layout);
            vendor_image = (ImageView)itemView.findViewById(R.id.vendor_image);
            vendor_name = (TextView)itemView.findViewById(R.id.vendor_name);
            vendor_description = (TextView)itemView.findViewById(R.id.vendor_description);
            feed_rating = (RatingBar) itemView.findViewById(R.id.feed_rating);
            feed_rate_count = (TextView) itemView.findViewById(R.id.feed_rate_count);
            feed_ratebar = (LinearLayout) itemView.findViewById(R.id.feed_ratebar);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView only reuses a
        // holder for the same position. onCreateViewHolder ignores viewType and inflates the same
        // layout each time.
        return position;
    }

    @Override
    public CAYFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's params be resolved against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_item, parent, false);

        return new CAYFeedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CAYFeedViewHolder holder, final int listPosition) {

        // True when the row's owner id differs, character for character, from the signed-in user's
        // id. It is only passed on to SetFeedListItemView.
        boolean other_user = !(filteredDataSet.get(listPosition).userID.contentEquals(CAYUtil.GetInstance().GetUserDataManager().GetUserID()));

        if(filteredDataSet.get(listPosition).isVendor() == true){

            holder.customer_layout.setVisibility(View.GONE);
            holder.vendor_layout.setVisibility(View.VISIBLE);

            // The same feed placeholder is shown while the image loads and if loading fails.
            RequestOptions requestOptions = RequestOptions.errorOf(R.drawable.feed_placeholder)
                    .error(R.drawable.feed_placeholder)
                    .placeholder(R.drawable.feed_placeholder);
            Glide.with(context).asBitmap().load(filteredDataSet.get(listPosition).itemImageUrl).apply(requestOptions).into(holder.vendor_image);

            holder.vendor_name.setText(filteredDataSet.get(listPosition).itemName);
            holder.vendor_description.setText(filteredDataSet.get(listPosition).itemDescription);
        }else {

            holder.customer_layout.setVisibility(View.VISIBLE);
            holder.vendor_layout.setVisibility(View.GONE);

            // Customer rows hand the row, its position and other_user to CAYUtil with all
            // customer-card views. This adapter sets nothing on those views except the click
            // listeners below.
            CAYUtil.GetInstance().SetFeedListItemView(context, filteredDataSet.get(listPosition), listPosition, false, other_user,
                    holder.user_image, holder.user_name, holder.item_image, holder.item_name, holder.type_panel, holder.type_image, holder.item_type, holder.item_description, holder.expand_btn,
                    holder.portion_panel, holder.item_size, holder.item_count, holder.like_count, holder.price_panel, holder.item_price, holder.buy_panel, holder.like_btn, holder.order_status, holder.buy_btn,
                    holder.time_divider, holder.time_panel, holder.closing_text, holder.closing_time, holder.pickup_delivery, holder.pickup_time, holder.date, holder.delete_view, holder.buy_view,
                    holder.same_usr, holder.time_divider2, holder.request_btn, holder.feed_rating,holder.feed_rate_count,holder.feed_ratebar);
        }



        // Listeners are attached on every row, vendor or not. Each converts feedID with
        // Integer.parseInt at click time, so a non-numeric id throws NumberFormatException when
        // tapped.
        holder.like_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.OnLikeClicked(v, listPosition, Integer.parseInt(filteredDataSet.get(listPosition).feedID));
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the whole row goes to OnVendorClicked for vendor rows and to
                // OnFeedClicked otherwise, with the same arguments.
                if(filteredDataSet.get(listPosition).isVendor() == true) {
                    onClickListener.OnVendorClicked(v, listPosition, Integer.parseInt(filteredDataSet.get(listPosition).feedID));
                }else{
                    onClickListener.OnFeedClicked(v, listPosition, Integer.parseInt(filteredDataSet.get(listPosition).feedID));
                }
            }
        });

        holder.comment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.OnCommentClicked(v, listPosition, Integer.parseInt(filteredDataSet.get(listPosition).feedID));
            }
        });

        holder.buy_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.OnBuyClicked(v, listPosition, Integer.parseInt(filteredDataSet.get(listPosition).feedID));
            }
        });

        holder.like_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With zero likes the tap on the count is ignored and the listener is not called.
                if(filteredDataSet.get(listPosition).likeCount != 0) {
                    onClickListener.OnLikeCountCliked(v, listPosition, Integer.parseInt(filteredDataSet.get(listPosition).feedID));
                }
            }
        });

        holder.request_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.OnRequestClicked(v, listPosition, Integer.parseInt(filteredDataSet.get(listPosition).feedID));
            }
        });

        holder.share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also passes the row's item_image view, so the listener gets the image view the
                // row displays.
                onClickListener.OnShareCliked(v, listPosition, Integer.parseInt(filteredDataSet.get(listPosition).feedID), holder.item_image);
            }
        });

        holder.del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.OnDeleteClicked(v, listPosition, Integer.parseInt(filteredDataSet.get(listPosition).feedID));
            }
        });

    }

    @Override
    public int getItemCount() {
        // Counts the filtered rows, not dataSet.
        return filteredDataSet.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built per call. Android's Filter runs performFiltering on a worker
        // thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList<CAYFeedData> filteredList = new ArrayList<>();
                // Each pass scans the whole dataSet, so filters do not stack. Applying "2" after
                // "1" yields the user's items from the full list, not from the apartment subset.
                int nSize = dataSet.size();

                for (int i = 0; i < nSize; i++) {

                    // Only the codes "1", "2", "3" and "5" select a filter; any other constraint,
                    // e.g. "4", keeps every row. The remaining time is cast to int before the sign
                    // test.
                    if (charSequence.equals("3")) { // items still on sale and in stock
                        // closingTime - currentTime(int seconds)
                        int remTimeInSeconds = (int)(dataSet.get(i).itemClosingTime - CAYUtil.GetInstance().GetTimeInSeconds());
                        // Example: closing time 5000 and current time 4400 give 600, so an
                        // in-stock sale item is kept; at current time 5000 the result is 0 and it
                        // is dropped.
                        if (dataSet.get(i).forSale && dataSet.get(i).itemCount > 0 && remTimeInSeconds > 0) {
                            filteredList.add(dataSet.get(i));
                        }
                    }
                    else if (charSequence.equals("1")) { // items of the user's apartment, plus vendors
                        String apartment_id = CAYUtil.GetInstance().GetUserDataManager().GetApartmentID();
                        // Vendor rows pass whatever their apartment, so this view mixes local
                        // items with all vendors.
                        if (dataSet.get(i).apartment_id.equals(apartment_id)  || dataSet.get(i).isVendor()==true) {
                            filteredList.add(dataSet.get(i));
                        }
                    }

                    else if (charSequence.equals("2")) { // the user's own items
                        String usr_id = CAYUtil.GetInstance().GetUserDataManager().GetUserID();
                        if (dataSet.get(i).userID.equals(usr_id)) {
                            filteredList.add(dataSet.get(i));
                        }
                    }
                    else if(charSequence.equals("5")) { // vendors only
                        if(dataSet.get(i).isVendor()==true){
                            filteredList.add(dataSet.get(i));
                        }
                    }
                    else {
                        // add all, don't apply any filter
                        filteredList.add(dataSet.get(i));
                    }
                }

                // The count is what OnDataNotFound receives, so 0 means nothing matched.
                filterResults.count = filteredList.size();
                filterResults.values = filteredList;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Only the shown list is swapped; dataSet keeps everything for the next pass.
                // notifyDataSetChanged rebinds all rows before the listener hears the count.
                filteredDataSet = (ArrayList<CAYFeedData>) filterResults.values;
                notifyDataSetChanged();
                // Called after every pass with the row count, not only when the result is empty.
                onClickListener.OnDataNotFound(filterResults.count);
            }
        };
    }

    /**
     * Callbacks for row actions. Each receives the tapped view, the row position in the filtered
     * list and the numeric feed id.
     */
    public interface CAYFeedAdapterListener {
        void OnLikeClicked(View v, int position, int feedId);
        void OnBuyClicked(View v, int position, int feedId);
        void OnCommentClicked(View v, int position, int feedId);
        void OnLikeCountCliked(View v, int position, int feedId);
        void OnRequestClicked(View v, int position, int feedId);
        void OnDataNotFound(int dataSize);
        void OnShareCliked(View v, int position, int feedId, ImageView iv);
        void OnDeleteClicked(View v, int position, int feedId);
        void OnFeedClicked(View v, int position, int feedId);
        void OnVendorClicked(View v, int position, int feedId);

    }

}
