/*
 * Shows a seller's posted items as an expandable list: each group row is one item from dataSet
 * with its sale status, and each child row is one order in that item's saleData. The list calls
 * the count and getter methods to size itself, then getGroupView and getChildView to bind rows,
 * reusing convertView when one is given. Status text, colours and visible buttons are worked out
 * at bind time by comparing the item's closing and pickup times with the current time in seconds,
 * together with each order's order_status and itemDelivered. Taps are not handled here: each is
 * passed with its positions to the CAYSellsAdapterListener given at construction. That listener is
 * also called from inside the bind to force-mark as ready a closed item whose pickup time has
 * passed.
 */
package com.galdatec.cookaroundyou;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CAYSellsAdapter extends BaseExpandableListAdapter {

    /**
     * Used only for Glide image loads; rows are inflated from the parent's context instead.
     */
    private Context context;
    /**
     * Held by reference, not copied; each entry is one group and its saleData list supplies that
     * group's children.
     */
    private ArrayList<CAYSaleItemData> dataSet;
    /**
     * The panel that handles this adapter's taps; each instance keeps its own, so a destroyed
     * panel is not held after its adapter is gone.
     */
    public CAYSellsAdapterListener onClickListener;

    /**
     * All three arguments are stored as given; the listener is called on taps and during binding,
     * so it must not be null.
     */
    public CAYSellsAdapter(ArrayList<CAYSaleItemData> dataSet, Context context, CAYSellsAdapterListener onClickListener) {
        this.dataSet = dataSet;
        this.context = context;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getGroupCount() {
        return (dataSet.size());
    }

    @Override
    public int getChildrenCount(int groupposition) {
        // The child count is the number of orders in saleData, regardless of sellCount, which only
        // controls whether the arrow shows.
        return (dataSet.get(groupposition).saleData.size());
    }

    @Override
    public Object getGroup(int groupposition) {
        return (dataSet.get(groupposition));
    }

    @Override
    public Object getChild(int groupposition, int childposition) {
        return (dataSet.get(groupposition).saleData.get(childposition));
    }

    @Override
    public long getGroupId(int groupposition) {
        // Ids are plain positions and hasStableIds returns false, so ids carry no identity across
        // data changes, and child ids repeat from group to group.
        return (groupposition);
    }

    @Override
    public long getChildId(int groupposition, int childposition) {
        return (childposition);
    }

    @Override
    public boolean hasStableIds() {
        return (false);
    }

    @Override
    public boolean isChildSelectable(int groupposition, int childposition) {
        // Child rows are never selectable; order actions go through their own buttons.
        return (false);
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {

        final View rowView;
        if (convertView == null) {
            // Inflated with attachToRoot false because the list attaches the returned row itself.
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sold_item, parent, false);
        } else {
            rowView = convertView;
        }

        final ImageView itemImage = (ImageView) rowView.findViewById(R.id.item_image);
        final TextView saleTxt = (TextView) rowView.findViewById(R.id.sale_txt);
        final ImageButton repostBtn = (ImageButton) rowView.findViewById(R.id.repost_btn);
        final Button orderReadyBtn = (Button) rowView.findViewById(R.id.order_ready_btn);
        final Button endSaleBtn = (Button) rowView.findViewById(R.id.end_sale_btn);
        TextView item_name = (TextView) rowView.findViewById(R.id.item_name);
        TextView sell_date = (TextView) rowView.findViewById(R.id.sell_date);
        TextView sell_count = (TextView) rowView.findViewById(R.id.sell_count);
        TextView item_price = (TextView) rowView.findViewById(R.id.item_price);
        TextView created_date = (TextView) rowView.findViewById(R.id.created_date);
        final ImageButton arrow_btn = (ImageButton) rowView.findViewById(R.id.arrow_btn);
        LinearLayout line_salelayout = (LinearLayout) rowView.findViewById(R.id.lin_salelayout);
        LinearLayout type_line = (LinearLayout) rowView.findViewById(R.id.line_type);
        TextView txt_line = (TextView) rowView.findViewById(R.id.txt_line);
        TextView pickup_or_del = (TextView) rowView.findViewById(R.id.pickup_or_delive);
        TextView waiting_number = (TextView) rowView.findViewById(R.id.waiting_number);
        LinearLayout linear_waiting = (LinearLayout) rowView.findViewById(R.id.linear_waiting);
        ImageView waiting_img = (ImageView) rowView.findViewById(R.id.waiting_img);
        RatingBar simpleRatingBar = (RatingBar) rowView.findViewById(R.id.sells_rating);
        TextView counttxt = (TextView) rowView.findViewById(R.id.sells_rate_count);
        LinearLayout linear_ratebar = (LinearLayout) rowView.findViewById(R.id.linear_ratebar);

        // Loads the item image as a bitmap, showing feed_placeholder both while it loads and when
        // the load fails.
        Glide.with(context).asBitmap().load(dataSet.get(groupPosition).feedData.itemImageUrl).apply(RequestOptions.errorOf(R.drawable.feed_placeholder).error(R.drawable.feed_placeholder).placeholder(R.drawable.feed_placeholder)).into(itemImage);

        item_name.setText(dataSet.get(groupPosition).feedData.itemName);
        // The rating strip shows only when the item has reviews; the bar then shows starRating and
        // the count shows the review total, so 3 reviews read (3).
        if (dataSet.get(groupPosition).feedData.reviewList.size() == 0) {
            linear_ratebar.setVisibility(View.GONE);
        } else {
            linear_ratebar.setVisibility(View.VISIBLE);
            float values = dataSet.get(groupPosition).feedData.starRating.floatValue();
            Log.e("value-sell", String.valueOf(values));
            simpleRatingBar.setRating(values);
            counttxt.setText("(" + dataSet.get(groupPosition).feedData.reviewList.size() + ")");
        }
        // Set on every bind so that a reused row reports this row's position and item name, not
        // those of an earlier group.
        linear_ratebar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.OnReviewClicked(v, groupPosition, dataSet.get(groupPosition).feedData.itemName);
            }
        });
        // Only items for sale get stock text: an itemCount of 0 reads Sold Out, and 4 reads 4
        // Left.
        if (dataSet.get(groupPosition).feedData.forSale == true) {
            if (dataSet.get(groupPosition).feedData.itemCount == 0) {
                saleTxt.setText("Sold Out");
            } else {
                saleTxt.setText(dataSet.get((groupPosition)).feedData.itemCount + " Left");
            }
        }
        created_date.setText(CAYUtil.GetInstance().ConvertDate(dataSet.get((groupPosition)).feedData.created));

        // Closing and pickup times are treated as seconds, so they are compared directly with the
        // seconds clock from CAYUtil.
        long itemClosingTime = dataSet.get(groupPosition).feedData.itemClosingTime;
        long currentTime = CAYUtil.GetInstance().GetTimeInSeconds();


        // Items not for sale hide the order type, sale layout, price and pickup date, leaving the
        // image, name, rating and created date.
        if (dataSet.get(groupPosition).feedData.forSale) {
            type_line.setVisibility(View.VISIBLE);
            line_salelayout.setVisibility(View.VISIBLE);
            item_price.setVisibility(View.VISIBLE);
            txt_line.setVisibility(View.VISIBLE);
            pickup_or_del.setVisibility(View.VISIBLE);
            sell_date.setVisibility(View.VISIBLE);
        } else {
            type_line.setVisibility(View.GONE);
            line_salelayout.setVisibility(View.GONE);
            item_price.setVisibility(View.GONE);
            txt_line.setVisibility(View.GONE);
            pickup_or_del.setVisibility(View.GONE);
            sell_date.setVisibility(View.GONE);
        }

        long itemPickupTime = dataSet.get(groupPosition).feedData.itemPickupTime;
        // Date takes milliseconds, so the seconds value is multiplied by 1000 in long arithmetic.
        Date date = new Date(itemPickupTime * 1000);
        // A new formatter on each bind uses the device's default locale and time zone; hh with aaa
        // gives a 12-hour clock with an AM/PM marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM, hh:mm aaa");
        String customDateFormat = dateFormat.format(date);
        sell_date.setText(customDateFormat);
        // The price is prefixed with the rupee sign.
        item_price.setText("\u20B9" + dataSet.get((groupPosition)).feedData.itemPrice);

        // Header status is worked out only for items for sale.
        if (dataSet.get(groupPosition).feedData.forSale) {
            // A positive value is time still left; zero or a negative value means that moment has
            // passed.
            long countdownLeft = itemClosingTime - currentTime;
            long pickupCountDownLeft = itemPickupTime - currentTime;

            int totaSales = dataSet.get(groupPosition).saleData.size();

            int pendingCount = 0;
            int acceptedCount = 0;
            int deliveredCount = 0;
            // Each order lands in at most one bucket, and the first match wins: pending needs
            // status 0, not delivered and pickup still ahead; accepted is status 2; delivered is
            // the delivered flag or status 3. Status 1, status 4 and a status-0 order after pickup
            // go in none of them. For example, statuses 0, 2, 3 and 4 with pickup ahead give 1
            // pending, 1 accepted and 1 delivered.
            for (int i = 0; i < totaSales; i++) {
                if ((dataSet.get(groupPosition).saleData.get(i).order_status == 0) && (dataSet.get(groupPosition).saleData.get(i).itemDelivered == false) && (itemPickupTime > currentTime)) {
                    pendingCount++;
                } else if (dataSet.get(groupPosition).saleData.get(i).order_status == 2) {
                    acceptedCount++;
                } else if ((dataSet.get(groupPosition).saleData.get(i).itemDelivered == true) || (dataSet.get(groupPosition).saleData.get(i).order_status == 3)) {
                    deliveredCount++;
                }
            }
            // A closed sale with no orders shows the grey closed state and no buttons; this is
            // tested first, so the branches below can assume there are orders or the sale is still
            // open.
            if ((countdownLeft <= 0) && (totaSales == 0)) {
                endSaleBtn.setVisibility(View.GONE);
                orderReadyBtn.setVisibility(View.GONE);
                sell_count.setText("No Orders Recieved");
                waiting_number.setText("Sale Closed");
                waiting_img.setImageResource(R.drawable.circle_grey);
            } else if (dataSet.get(groupPosition).feedData.orderReady) {
                endSaleBtn.setVisibility(View.GONE);
                orderReadyBtn.setVisibility(View.GONE);

                // With nothing awaiting delivery the sale reads as closed; when any order was
                // delivered, the text set here is replaced just below, so 0 accepted and 2
                // delivered end as 2 Orders Delivered with Sale Closed.
                if (acceptedCount == 0) {
                    if (deliveredCount > 0) {
                        sell_count.setText("All Orders Delivered");
                    } else {
                        sell_count.setText("No Orders Accepted");
                    }
                    waiting_number.setText("Sale Closed");
                    waiting_img.setImageResource(R.drawable.circle_grey);
                }

                // Overwrites the text set above; with 2 accepted and 0 delivered, the last branch
                // shows 0 Orders Delivered.
                if (deliveredCount == 1) {
                    sell_count.setText(deliveredCount + " Order Delivered");
                    Log.e("count_del", String.valueOf(deliveredCount));
                } else if (deliveredCount > 1) {
                    sell_count.setText(deliveredCount + " Orders Delivered");
                } else if (acceptedCount > 0) {
                    sell_count.setText(deliveredCount + " Orders Delivered");
                }

                // Accepted orders still awaiting delivery show in orange; with none, the grey
                // closed state set above stays.
                if (acceptedCount == 1) {
                    waiting_number.setText(acceptedCount + " Order Pending Delivery");
                    waiting_img.setImageResource(R.drawable.circle_orange);
                } else if (acceptedCount > 1) {
                    waiting_number.setText(acceptedCount + " Orders Pending Delivery");
                    waiting_img.setImageResource(R.drawable.circle_orange);
                }


            } else if (countdownLeft <= 0) {
                Log.e("close time", "closed");
                endSaleBtn.setVisibility(View.GONE);
                // Once the pickup time is past, the ready button hides and the listener is told to
                // force the item ready; the call runs inside the bind, so it repeats each time
                // this row is bound in that state. Before pickup, and at exactly the pickup
                // second, the seller gets the ready button instead.
                if ((pickupCountDownLeft <= 0) && (totaSales == pendingCount)) {
                    orderReadyBtn.setVisibility(View.GONE);
                    onClickListener.OnForcedMarkedAsReady(groupPosition);
                } else if (pickupCountDownLeft < 0) {
                    orderReadyBtn.setVisibility(View.GONE);
                    onClickListener.OnForcedMarkedAsReady(groupPosition);
                } else {
                    Log.e("order ready ", "ready");
                    orderReadyBtn.setVisibility(View.VISIBLE);
                }
                // Confirmed counts every order that is not pending: 5 orders with 2 pending read 3
                // Orders Confirmed, and the singular form is used only for exactly 1.
                if ((totaSales - pendingCount) == 1) {
                    sell_count.setText(( totaSales - pendingCount)  + " Order Confirmed");

                } else {
                    sell_count.setText((totaSales - pendingCount)  + " Orders Confirmed");
                }
                // No pending orders shows the red circle; one or more shows circle_shape with the
                // count.
                if (pendingCount == 0) {
                    waiting_img.setImageResource(R.drawable.circle_red);
                    waiting_number.setText("No New Orders");
                } else if (pendingCount == 1) {
                    waiting_img.setImageResource(R.drawable.circle_shape);
                    waiting_number.setText(pendingCount + " New Order Waiting");
                } else {
                    waiting_img.setImageResource(R.drawable.circle_shape);
                    waiting_number.setText(pendingCount + " New Orders Waiting");
                }
            } else {
                // The sale is still open: the end-sale button shows, and marking the item ready
                // waits until closing time.
                endSaleBtn.setVisibility(View.VISIBLE);
                orderReadyBtn.setVisibility(View.GONE);

                if ((totaSales - pendingCount) == 1) {
                    sell_count.setText((totaSales - pendingCount) + " Order Confirmed");

                } else {
                    sell_count.setText((totaSales - pendingCount) + " Orders Confirmed");
                }
                if (pendingCount == 0) {
                    waiting_img.setImageResource(R.drawable.circle_red);
                    waiting_number.setText("No New Orders");
                } else if (pendingCount == 1) {
                    waiting_img.setImageResource(R.drawable.circle_shape);
                    waiting_number.setText((pendingCount) + " New Order Waiting");
                } else {
                    waiting_img.setImageResource(R.drawable.circle_shape);
                    waiting_number.setText((pendingCount) + " New Orders Waiting");
                }
            }


        }

        // Listeners are set again on every bind so a reused row reports its current groupPosition.
        repostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnRePostRequested(view, groupPosition);
            }
        });

        orderReadyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnOrderMarkedAsReady(view, groupPosition);
            }
        });

        endSaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnEndSale(view, groupPosition);
            }
        });

        // sellCount, not the size of saleData, decides whether the arrow shows; INVISIBLE keeps
        // the arrow's space in the layout.
        if (dataSet.get(groupPosition).sellCount <= 0) {
            arrow_btn.setVisibility(View.INVISIBLE);
        } else {
            arrow_btn.setVisibility(View.VISIBLE);
        }
        // Set on every bind: a reused row, or a group toggled from its header, must point the
        // arrow the way the group now is.
        arrow_btn.setRotation(isExpanded ? 180 : 0);
        // Toggles from the isExpanded value captured at bind time and turns the arrow at once; the
        // cast requires the parent to be an ExpandableListView.
        arrow_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isExpanded) {
                    ((ExpandableListView) parent).collapseGroup(groupPosition);
                    arrow_btn.setRotation(0);
                } else {
                    ((ExpandableListView) parent).expandGroup(groupPosition, true);
                    arrow_btn.setRotation(180);
                }
            }
        });

        return rowView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final View rowView;
        if (convertView == null) {
            // Order rows use their own layout, separate from the item header.
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sold_sub_item, parent, false);
        } else {
            rowView = convertView;
        }

        final TextView totalCount = (TextView) rowView.findViewById(R.id.total_count);
        final TextView buyerNameAdd = (TextView) rowView.findViewById(R.id.buyer_name_address);
        final TextView totalPrice = (TextView) rowView.findViewById(R.id.total_price);
        final Button deliveredBtn = (Button) rowView.findViewById(R.id.delivered_btn);
        final Button acceptBtn = (Button) rowView.findViewById(R.id.accept_btn);
        LinearLayout layoutDelivered = (LinearLayout) rowView.findViewById(R.id.layout_delivered);
        LinearLayout layoutAccepted = (LinearLayout) rowView.findViewById(R.id.layout_accepted);
        LinearLayout layoutCanceled = (LinearLayout) rowView.findViewById(R.id.layout_canceled);

        // Each order row shows its quantity, buyer name and address, and price, for example Qty :
        // 2 | for two units.
        totalCount.setText("Qty : " + dataSet.get(groupPosition).saleData.get(childPosition).itemCount + " |");
        buyerNameAdd.setText(dataSet.get(groupPosition).saleData.get(childPosition).buyerName + ", " + dataSet.get(groupPosition).saleData.get(childPosition).buyerAddress);
        totalPrice.setText("\u20B9" + dataSet.get((groupPosition)).saleData.get(childPosition).itemPrice);

        // Uses the order's own itemPickupTime, not the item's, for the one-day cutoff below.
        long currentTime = CAYUtil.GetInstance().GetTimeInSeconds();
        long itemPickupTime1 = dataSet.get(groupPosition).saleData.get(childPosition).itemPickupTime;
        Log.e("pic", String.valueOf(itemPickupTime1));
        Log.e("cu", String.valueOf(currentTime));

        // Precedence: the delivered flag overrides any status, statuses 2 and 3 always reach the
        // switch, and any other status reaches it only until the cutoff. For example, with pickup
        // at 1000 s a status-0 order offers Accept up to 87400 s and shows canceled from 87401 s.
        if (dataSet.get(groupPosition).saleData.get(childPosition).itemDelivered == true) {
            layoutDelivered.setVisibility(View.VISIBLE);
            deliveredBtn.setVisibility(View.GONE);
            acceptBtn.setVisibility(View.GONE);
            layoutAccepted.setVisibility(View.GONE);
            layoutCanceled.setVisibility(View.GONE);
        } else if ((dataSet.get(groupPosition).saleData.get(childPosition).order_status == 2) || (dataSet.get(groupPosition).saleData.get(childPosition).order_status == 3) || (currentTime <= (itemPickupTime1 + 86400L))) {
            // Orders not accepted within a day (86400 s) after pickup time are shown as canceled
            switch (dataSet.get(groupPosition).saleData.get(childPosition).order_status) {
                // Status 0 offers Accept, 1 shows the accepted label, 2 offers Delivered, 3 shows
                // delivered and 4 shows canceled; each case sets all five views, and a value
                // outside 0 to 4 matches no case and changes none of them.
                case 0:
                    acceptBtn.setVisibility(View.VISIBLE);
                    deliveredBtn.setVisibility(View.GONE);
                    layoutDelivered.setVisibility(View.GONE);
                    layoutAccepted.setVisibility(View.GONE);
                    layoutCanceled.setVisibility(View.GONE);
                    break;

                case 1:
                    layoutAccepted.setVisibility(View.VISIBLE);
                    deliveredBtn.setVisibility(View.GONE);
                    acceptBtn.setVisibility(View.GONE);
                    layoutDelivered.setVisibility(View.GONE);
                    layoutCanceled.setVisibility(View.GONE);
                    break;

                case 2:
                    deliveredBtn.setVisibility(View.VISIBLE);
                    layoutAccepted.setVisibility(View.GONE);
                    acceptBtn.setVisibility(View.GONE);
                    layoutDelivered.setVisibility(View.GONE);
                    layoutCanceled.setVisibility(View.GONE);
                    break;

                case 3:
                    layoutDelivered.setVisibility(View.VISIBLE);
                    deliveredBtn.setVisibility(View.GONE);
                    acceptBtn.setVisibility(View.GONE);
                    layoutAccepted.setVisibility(View.GONE);
                    layoutCanceled.setVisibility(View.GONE);
                    break;

                case 4:
                    layoutCanceled.setVisibility(View.VISIBLE);
                    layoutDelivered.setVisibility(View.GONE);
                    deliveredBtn.setVisibility(View.GONE);
                    acceptBtn.setVisibility(View.GONE);
                    layoutAccepted.setVisibility(View.GONE);
                    break;

            }

        } else {
            // Past the cutoff and not delivered, any status other than 2 or 3 shows as canceled,
            // including an order already at status 1.
            layoutCanceled.setVisibility(View.VISIBLE);
            layoutDelivered.setVisibility(View.GONE);
            deliveredBtn.setVisibility(View.GONE);
            acceptBtn.setVisibility(View.GONE);
            layoutAccepted.setVisibility(View.GONE);
        }

        // The row's group and child positions are captured at bind time and passed with the tap.
        deliveredBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnDeliveredMarked(view, groupPosition, childPosition);
            }
        });

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnOrderAccepted(view, groupPosition, childPosition);
            }
        });


        return rowView;
    }

    /**
     * Callbacks for row actions, each given positions taken from the bind; OnForcedMarkedAsReady
     * has no view because it comes from getGroupView, not from a tap.
     */
    public interface CAYSellsAdapterListener {
        void OnRePostRequested(View v, int groupPosition);

        void OnEndSale(View v, int groupPosition);

        void OnOrderMarkedAsReady(View v, int groupPosition);

        void OnOrderAccepted(View v, int groupPosition, int childposition);

        void OnDeliveredMarked(View v, int groupPosition, int childposition);

        void OnForcedMarkedAsReady(int groupPosition);

        void OnReviewClicked(View v, int groupPosition, String itemName);
    }
}
