/*
 * Turns a list of chat messages into RecyclerView rows, choosing one of two row layouts for each
 * message from its getFrom() value. Each row shows the message text and its creation time,
 * formatted by CAYUtil.convertDateFromChat. addData replaces the list in a single step, so the
 * caller must notify the adapter afterwards.
 */
package com.galdatec.cookaroundyou;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdatec.cookaroundyou.model.Chat;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Chat> chatList;
    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    public static final int TYPE_SELLER = 0;
    public static final int TYPE_BUYER = 1;


    public ChatAdapter(Context context, List<Chat> chatList) {
        this.context = context;
        this.chatList = chatList;
    }

    /**
     * Replaces the list reference instead of copying; the list passed to the constructor is no
     * longer used afterwards.
     */
    public void addData(List<Chat> chats) {
        this.chatList = chats;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_SELLER) {
            View view = LayoutInflater.from(context).inflate(R.layout.chat_layout_seller, parent, false);
            return new SellerViewHolder(view);
        } else if (viewType == TYPE_BUYER) {
            View view = LayoutInflater.from(context).inflate(R.layout.chat_layout_buyer, parent, false);
            return new BuyerViewHolder(view);
        }
        // Not reached through this adapter, because getItemViewType only returns TYPE_SELLER or
        // TYPE_BUYER.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The view type is worked out again here so the holder can be cast to the matching class.
        Chat chat = chatList.get(position);
        int type = getItemViewType(position);
        if (type == TYPE_SELLER) {
            SellerViewHolder sellerViewHolder = (SellerViewHolder) holder;
            sellerViewHolder.seller_text.setText(chat.getChat());
            sellerViewHolder.seller_time.setText(CAYUtil.GetInstance().convertDateFromChat(chat.getCreatedAt()));


        } else if (type == TYPE_BUYER) {
            BuyerViewHolder buyerViewHolder = (BuyerViewHolder) holder;
            buyerViewHolder.buyer_text.setText(chat.getChat());
            buyerViewHolder.buyer_time.setText(CAYUtil.GetInstance().convertDateFromChat(chat.getCreatedAt()));
        }


    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A message whose getFrom() equals "seller" gets TYPE_BUYER and the chat_layout_buyer row;
        // any other value, including "buyer", gets TYPE_SELLER. A null getFrom() throws
        // NullPointerException.
        if (chatList.get(position).getFrom().equals("seller")) {
            return TYPE_BUYER;
        } else {
            return TYPE_SELLER;
        }
    }

    public class SellerViewHolder extends RecyclerView.ViewHolder {
        TextView seller_text;
        TextView seller_time;

        public SellerViewHolder(@NonNull View itemView) {
            super(itemView);
            seller_text = itemView.findViewById(R.id.seller_text);
            seller_time = itemView.findViewById(R.id.seller_time);
        }
    }

    public class BuyerViewHolder extends RecyclerView.ViewHolder {
        TextView buyer_text;
        TextView buyer_time;

        public BuyerViewHolder(@NonNull View itemView) {
            super(itemView);
            buyer_text = itemView.findViewById(R.id.buyer_text);
            buyer_time = itemView.findViewById(R.id.buyer_time);
        }
    }


}
