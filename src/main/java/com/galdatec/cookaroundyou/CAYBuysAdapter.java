/*
 * Binds a list of CAYSaleData purchase records into rows of the bought_item layout for a
 * RecyclerView, and forwards chat and review taps to a CAYBuysAdapterListener. onCreateViewHolder
 * inflates a row, and the view holder caches its child views once. onBindViewHolder then fills
 * those cached views from the record at the given position. Which labels, badges and buttons
 * appear depends on order_status, itemDelivered and the pickup time compared with the current
 * time. The data list and the listener come from the constructor and are read on each bind and
 * each click.
 */
package com.galdatec.cookaroundyou;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CAYBuysAdapter extends RecyclerView.Adapter<CAYBuysAdapter.CAYBuysViewHolder> {

    /**
     * Kept as the caller's list, not a copy; getItemCount and each bind read it directly, so later
     * edits by the caller change what the rows show.
     */
    private ArrayList<CAYSaleData> dataSet;
    private Context context;
    public CAYBuysAdapterListener listener;

    /**
     * Looks up each row's child views in bought_item once, at creation, so onBindViewHolder can
     * set them without repeated findViewById searches.
     */
    public static class CAYBuysViewHolder extends RecyclerView.ViewHolder{

        TextView item_name, seller_name, total_price, pickup_delivery, pickup_time, byov, buy_status, buy_quantity, buy_pay_accepted;
        ImageView item_image, seller_image, buy_status_image;
        LinearLayout linear_chat, linear_review;

        public CAYBuysViewHolder(View itemView) {
            super(itemView);
            this.item_name = (TextView)  itemView.findViewById(R.id.item_name);
            this.item_image = (ImageView) itemView.findViewById(R.id.item_image);
            this.seller_image = (ImageView) itemView.findViewById(R.id.seller_image);
            this.seller_name = (TextView)  itemView.findViewById(R.id.seller_name);
            this.total_price = (TextView)  itemView.findViewById(R.id.total_price);
            this.pickup_delivery = (TextView)  itemView.findViewById(R.id.pickup_delivery);
            this.pickup_time = (TextView)  itemView.findViewById(R.id.pickup_time);
            this.byov = (TextView) itemView.findViewById(R.id.byov);
            this.buy_status_image = (ImageView) itemView.findViewById(R.id.buy_status_image);
            this.buy_status = (TextView) itemView.findViewById(R.id.buy_status);
            this.buy_quantity = (TextView) itemView.findViewById(R.id.buy_quantity);
            this.buy_pay_accepted = (TextView) itemView.findViewById(R.id.buy_pay_accepted);
            this.linear_chat = itemView.findViewById(R.id.linear_chat);
            this.linear_review = itemView.findViewById(R.id.linear_review);
        }
    }

    public CAYBuysAdapter(ArrayList<CAYSaleData> data, Context mContext, CAYBuysAdapterListener mlistener) {
        this.dataSet = data;
        this.context = mContext;
        this.listener = mlistener;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself; the parent is
     * still passed so the layout's parameters are applied.
     */
    @Override
    public CAYBuysViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bought_item, parent, false);

        return new CAYBuysViewHolder(view);
    }

    /**
     * Every visibility is set in both directions because rows are recycled; leaving out an else
     * branch would keep a view shown from a previous record.
     */
    @Override
    public void onBindViewHolder(final CAYBuysViewHolder holder, final int listPosition) {

        ImageView item_image = holder.item_image;
        ImageView seller_image = holder.seller_image;
        TextView byov = holder.byov;
        TextView item_name = holder.item_name;
        TextView seller_name = holder.seller_name;
        TextView total_price = holder.total_price;
        TextView pickup_delivery = holder.pickup_delivery;
        TextView pickup_time = holder.pickup_time;
        ImageView buy_status_image = holder.buy_status_image;
        TextView buy_status = holder.buy_status;
        TextView buy_quantity = holder.buy_quantity;
        TextView buy_pay_accepted = holder.buy_pay_accepted;

        LinearLayout linear_chat = holder.linear_chat, linear_review = holder.linear_review;

        // Loads the seller picture cropped to a circle, with the user placeholder shown while it
        // loads and if the load fails.
        Glide.with(context).asBitmap().load(this.dataSet.get(listPosition).sellerImage).apply(RequestOptions.circleCropTransform()
                .error(R.drawable.user_circle_placeholder)
                .placeholder(R.drawable.user_circle_placeholder))
                .into(seller_image);

        Glide.with(context).asBitmap().load(this.dataSet.get(listPosition).itemImageUrl)
                .apply(RequestOptions.errorOf(R.drawable.feed_placeholder)
                        .error(R.drawable.feed_placeholder)
                        .placeholder(R.drawable.feed_placeholder))
                .into(item_image);

        item_name.setText(this.dataSet.get(listPosition).itemName);
        seller_name.setText(this.dataSet.get(listPosition).sellerName);
        // Puts the rupee sign in front of itemPrice exactly as stored; no number formatting is
        // applied.
        total_price.setText("₹"+this.dataSet.get(listPosition).itemPrice);
        buy_quantity.setText("Qty : "+this.dataSet.get(listPosition).itemCount + " | ");

        // The review button appears only when status is 3 and starRating is still 0; for example,
        // status 3 with a rating of 4 hides it.
        if(this.dataSet.get(listPosition).starRating == 0 && this.dataSet.get(listPosition).order_status == 3) {
            linear_review.setVisibility(View.VISIBLE);
        } else {
            linear_review.setVisibility(View.GONE);
        }

        if(this.dataSet.get(listPosition).isVendorFeed) {
            linear_chat.setVisibility(View.VISIBLE);
        } else {
            linear_chat.setVisibility(View.GONE);
        }

        // The payment and byov badges are hidden once status is 3 or 4, even when their flags are
        // set.
        if(this.dataSet.get(listPosition).gPayAccepted && (this.dataSet.get(listPosition).order_status != 3 && this.dataSet.get(listPosition).order_status != 4)) {
            buy_pay_accepted.setVisibility(View.VISIBLE);
        } else {
            buy_pay_accepted.setVisibility(View.GONE);
        }

        if(this.dataSet.get(listPosition).byov && (this.dataSet.get(listPosition).order_status != 3 && this.dataSet.get(listPosition).order_status != 4)) {
            byov.setVisibility(View.VISIBLE);
        } else {
            byov.setVisibility(View.GONE);
        }

        // Both times are in seconds; itemPickupTime is multiplied by 1000 below because Date
        // expects milliseconds.
        long nowInSeconds = CAYUtil.GetInstance().GetTimeInSeconds();
        long timeInSecond = this.dataSet.get(listPosition).itemPickupTime;

        Date origDate = new Date(timeInSecond *1000);

        // The first branch that matches wins, in this order: itemDelivered, then the overdue test,
        // then status 4, then status 3, then pickup versus delivery. Finished orders show 'd MMM
        // yyyy', and upcoming ones add the time and an address.
        if(this.dataSet.get(listPosition).itemDelivered) {
            pickup_delivery.setText("Completed on : ");
            SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
            String pickupDateTime = formatter.format(origDate);
            pickup_time.setText(pickupDateTime);
        } else if(this.dataSet.get(listPosition).order_status != 2 && this.dataSet.get(listPosition).order_status != 3 && (nowInSeconds > timeInSecond + 86400)) {
            pickup_delivery.setText("Closed on : ");
            SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
            String pickupDateTime = formatter.format(origDate);
            pickup_time.setText(pickupDateTime);
        } else if(this.dataSet.get(listPosition).order_status == 4) {
            pickup_delivery.setText("Closed on : ");
            SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
            String pickupDateTime = formatter.format(origDate);
            pickup_time.setText(pickupDateTime);
        } else if(this.dataSet.get(listPosition).order_status == 3) {
            pickup_delivery.setText("Completed on : ");
            SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
            String pickupDateTime = formatter.format(origDate);
            pickup_time.setText(pickupDateTime);
        } else if (this.dataSet.get(listPosition).isPickup) {
            pickup_delivery.setText("Pickup by : ");
            SimpleDateFormat formatter = new SimpleDateFormat("d MMM, hh:mm aaa");
            String pickupDateTime = formatter.format(origDate);
            pickup_time.setText(pickupDateTime+" from "+this.dataSet.get(listPosition).sellerAddress);
        } else {
            pickup_delivery.setText("Delivery by : ");
            SimpleDateFormat formatter = new SimpleDateFormat("d MMM, hh:mm aaa");
            String pickupDateTime = formatter.format(origDate);
            pickup_time.setText(pickupDateTime+" to "+this.dataSet.get(listPosition).buyerAddress);
        }

        // Uses the same delivered and overdue tests as the date branches above, so the status text
        // agrees with the date label; order_status is read only after those tests.
        if(this.dataSet.get(listPosition).itemDelivered) {
            buy_status.setText("Order Delivered");
            buy_status_image.setImageResource(R.drawable.icon_tick);
        } else if(this.dataSet.get(listPosition).order_status != 2 && this.dataSet.get(listPosition).order_status != 3 && (nowInSeconds > timeInSecond + 86400)) {
            buy_status.setText("Order Canceled");
            buy_status_image.setImageResource(R.drawable.icon_pending);
        } else {
            switch (this.dataSet.get(listPosition).order_status) {
                case 0:
                    buy_status.setText("Order Pending");
                    buy_status_image.setImageResource(R.drawable.icon_pend);
                    break;
                case 1:
                    buy_status.setText("Order Accepted");
                    buy_status_image.setImageResource(R.drawable.icon_tick);
                    break;
                case 2:
                    buy_status.setText("Order Ready");
                    buy_status_image.setImageResource(R.drawable.icon_tick);
                    break;
                case 3:
                    buy_status.setText("Order Delivered");
                    buy_status_image.setImageResource(R.drawable.icon_tick);
                    break;
                case 4:
                    buy_status.setText("Order Canceled");
                    buy_status_image.setImageResource(R.drawable.icon_pending);
                    break;
                // Any other status sets nothing, so a recycled row keeps the text and icon of the
                // record it showed before.
                default:
                    break;
            }
        }

        // The click handlers are created anew on each bind and pass the position captured at that
        // bind. orderID must be a decimal integer string, or Integer.parseInt throws
        // NumberFormatException when the row is tapped.
        linear_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnChatClicked(v, listPosition, Integer.parseInt(CAYBuysAdapter.this.dataSet.get(listPosition).orderID));
            }
        });

        linear_review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnReviewClicked(v, listPosition, Integer.parseInt(CAYBuysAdapter.this.dataSet.get(listPosition).orderID));
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Callbacks for row taps; each one receives the clicked layout, the bound row position and the
     * order id parsed from orderID.
     */
    public interface CAYBuysAdapterListener {
        void OnChatClicked(View view, int position, int order_id);
        void OnReviewClicked(View view, int position, int order_id);
    }
}
