/*
 * Binds NotificationsModel objects to list rows and routes row taps to a listener by notification
 * type. Each row shows an optional image, a message with the username in bold, and a tinted
 * background when its timestamp is after the last-seen time read from CAYUtil. Taps call one of
 * four NotificationsAdapterListner methods, and some calls happen only after a check on the row's
 * data JSON.
 */
package com.galdatec.cookaroundyou;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import org.json.JSONException;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationsViewHolder> {

    /**
     * Static, so each constructor call overwrites it, and taps from every adapter instance go to
     * the listener given to the most recently created one.
     */
    public static NotificationsAdapterListner notificationsListner;

    public interface NotificationsAdapterListner {
        void OnFeedClicked(View view, int position, int feedId);
        void OnSellClicked(View view, int position, int orderId);
        void OnBuyClicked(View view, int position);
        void OnRequestClicked(View view, int position);
    }

    private ArrayList<NotificationsModel> notificationsModels;
    private Context context;

    /**
     * Holds the three row views, looked up once when a row is inflated rather than on every bind.
     */
    public static class NotificationsViewHolder extends RecyclerView.ViewHolder {
        LinearLayout linearLayout;
        TextView textView;
        ImageView imageView;

        public NotificationsViewHolder(@NonNull View itemView) {
            super(itemView);
            linearLayout = (LinearLayout)itemView.findViewById(R.id.noti_layout);
            textView = (TextView)itemView.findViewById(R.id.noti_text);
            imageView = (ImageView)itemView.findViewById(R.id.noti_img);
        }
    }

    public NotificationsAdapter(ArrayList<NotificationsModel> notifications,Context context,NotificationsAdapterListner listner) {
        // The list is stored as given, so getItemCount and onBindViewHolder read the caller's list
        // and see its later changes.
        this.notificationsModels = notifications;
        this.context = context;
        notificationsListner = listner;
    }

    @NonNull
    @Override
    public NotificationsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item,parent,false);
        return new NotificationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final NotificationsViewHolder holder, final int position) {
        final LinearLayout linearLayout = holder.linearLayout;
        TextView textView = holder.textView;
        final ImageView imageView = holder.imageView;

        // A non-empty item_image shows the view and loads img_url, with the placeholder shown
        // while loading and on error; INVISIBLE keeps the image's space in the row layout.
        if (!notificationsModels.get(position).item_image.isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
            Glide.with(context).asBitmap()
                    .load(notificationsModels.get(position).img_url)
                    .apply(RequestOptions.errorOf(R.drawable.feed_placeholder)
                            .error(R.drawable.feed_placeholder)
                            .placeholder(R.drawable.feed_placeholder)).into(imageView);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }

        // Highlight notifications newer than the last time the list was seen
        if (notificationsModels.get(position).getTimestamp() > CAYUtil.GetInstance().getNotificationLastTime(context)) {
            linearLayout.setBackgroundColor(Color.parseColor("#fcf4fb"));
        } else {
            // Recycled rows can still carry the tint from an earlier bind, so the background is
            // cleared explicitly.
            linearLayout.setBackground(null);
        }

        // Bolds the first username-length characters: username "cook" with text "liked your post"
        // gives "cook liked your post" with chars 0 to 4 bold.
        int endIndex = notificationsModels.get(position).getUsername().length();
        String message = notificationsModels.get(position).getUsername() + " " + notificationsModels.get(position).getText();
        SpannableString stringBuilder = new SpannableString(message);
        StyleSpan style = new StyleSpan(Typeface.BOLD);
        stringBuilder.setSpan(style, 0, endIndex,   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(stringBuilder);

        final String type = notificationsModels.get(position).getType();

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (type) {
                    case "request":
                        try {
                            // A request tap is forwarded only while pickup_time, in seconds, is
                            // later than now: pickup 1000 against now 1200 is ignored. A row with
                            // no pickup_time also does nothing.
                            long pickup_time = notificationsModels.get(position).getData().getLong("pickup_time");
                            if(pickup_time> CAYUtil.GetInstance().GetTimeInSeconds())
                            notificationsListner.OnRequestClicked(view,position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "feed":
                        try {
                            // Feed taps need feed_id in data; without it the exception is caught
                            // and nothing is called.
                            int feedid = notificationsModels.get(position).getData().getInt("feed_id");
                            notificationsListner.OnFeedClicked(view,position,feedid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "buy":
                        // Buy taps are always forwarded, with no data check.
                        notificationsListner.OnBuyClicked(view,position);
                        break;
                    case "sell":
                        try {
                            // Sell taps are forwarded only when data has order_id; otherwise the
                            // tap is ignored.
                            if (notificationsModels.get(position).getData().has("order_id")) {
                                int orderid = notificationsModels.get(position).getData().getInt("order_id");
                                notificationsListner.OnSellClicked(view,position,orderid);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Any other type, including the empty default of a model whose parse failed,
                    // ignores the tap.
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return notificationsModels.size();
    }
}
