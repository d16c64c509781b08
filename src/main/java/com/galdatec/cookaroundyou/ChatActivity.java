/*
 * Shows the message thread for one order and lets the user post into it. onCreate finds the
 * order's sale record in CAYUtil's buys list, by order id when opened from a deep link and by list
 * position otherwise, then fills the buyer and seller fields and the custom action bar from it.
 * Messages come from ChatViewModel.getChatList and are handed to ChatAdapter by dataObserve.
 * dataObserve runs at start, after each successful post, on a local "notification" broadcast and
 * every ten seconds from a self-reposting Handler runnable. The isTop flag, kept by the scroll
 * listener, decides whether a refresh jumps to the newest message.
 */
package com.galdatec.cookaroundyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.galdatec.cookaroundyou.model.Chat;
import com.galdatec.cookaroundyou.viewmodel.ChatViewModel;

import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    EditText edit_chat;
    RelativeLayout chat_parent;
    LinearLayoutManager layoutManager;
    ImageButton post_chat;
    ChatViewModel model;
    ChatAdapter chatAdapter;
    /**
     * Order whose thread is shown; stays 0 when the intent has no "order_id" extra.
     */
    public int order_id = 0;
    /**
     * Index into the buys list, used only when the activity is not opened from a deep link.
     */
    public int position = 0;
    public String buyer_id = "";
    public String buyer_name = "";
    public String buyer_image = "";
    public String seller_id = "";
    public String seller_image = "";
    public String seller_name = "";
    List<Chat> chatList = new ArrayList<>();

    String chat = "";
    public boolean isDeepLink = false;
    /**
     * Set to the buys-list index whose orderID matches order_id during the deep-link search; stays
     * 0 if none matches.
     */
    public int index = 0;
    private CAYSaleData saleData = null;
    Handler handler = null;
    Runnable myRunnable = null;
    /**
     * True while the user drags or rests above the newest message; a refresh scrolls to the end
     * only while this is false.
     */
    public boolean isTop = false;
    /**
     * Message count from the latest refresh; while it is 0 the idle-scroll check is skipped.
     */
    public int length = 0;

    /**
     * Refreshes the thread when a local "notification" broadcast carries "received" set to true;
     * other broadcasts on that action are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("received", false)) {
                Log.e("notif-chat", "reci");
                dataObserve();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        recyclerView = findViewById(R.id.chat_recycler);
        edit_chat = findViewById(R.id.edit_chat);
        post_chat = findViewById(R.id.post_chat);
        chat_parent = findViewById(R.id.chat_parent);
        isTop = false;

        Intent intent = getIntent();
        order_id = intent.getIntExtra("order_id", 0);
        position = intent.getIntExtra("position", 0);
        isDeepLink = intent.getBooleanExtra("deeplink", false);

        // Records this order as the open chat; onBackPressed sets it back to 0.
        CAYUtil.GetInstance().setOpenChatId(order_id);

        // With a deep link only the order id is known, so the buys list is scanned for it;
        // saleData stays null when no entry matches.
        if (isDeepLink){
            int size = CAYUtil.GetInstance().GetBuysData().size();
            for (int i = 0; i < size; i++){
                // Integer.parseInt throws NumberFormatException if an entry's orderID is not
                // numeric.
                int sale_order_id = Integer.parseInt(CAYUtil.GetInstance().GetBuysData().get(i).orderID);
                if (order_id == sale_order_id){
                    index = i;
                    saleData = CAYUtil.GetInstance().GetBuysData().get(index);
                    break;
                }
            }

        }else {
            // The position extra must be a valid index into the buys list, or get throws
            // IndexOutOfBoundsException.
            saleData = CAYUtil.GetInstance().GetBuysData().get(position);
        }

        // Without a sale record the id and name fields keep their empty defaults and the action
        // bar is left unchanged.
        if (saleData != null) {

            buyer_id = saleData.buyerID;
            buyer_name = saleData.buyerName;
            buyer_image = saleData.buyer_image;
            seller_id = saleData.sellerID;
            seller_image = saleData.user_image;
            seller_name = saleData.sellerName;

            //--------ActionBar-------

            String user_image_url = CAYUtil.GetInstance().GetImageForFeed(seller_image);
            if (getSupportActionBar() != null) {

                // Replaces the default action bar with a layout holding a back button, the
                // seller's name and the seller's picture.
                getSupportActionBar().setCustomView(R.layout.custom_action_bar_chat);
                getSupportActionBar().setDisplayShowCustomEnabled(true);

                View view =  getSupportActionBar().getCustomView();
                View action_bar_button = view.findViewById(R.id.action_bar_back);
                action_bar_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through this activity's onBackPressed so the open chat id is reset.
                        ChatActivity.this.onBackPressed();
                    }
                });

                TextView action_title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                action_title.setText(seller_name);

                ImageView userImage = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.user_image);

                // The seller picture is circle-cropped and not cached on disk; the placeholder
                // shows while loading and also on error.
                Glide.with(getApplicationContext()).asBitmap().load(user_image_url).diskCacheStrategy(DiskCacheStrategy.NONE).apply(RequestOptions.
                                circleCropTransform().error(R.drawable.user_circle_placeholder).placeholder(R.drawable.user_circle_placeholder))
                        .into(userImage);
            }
        }

        model = new ViewModelProvider(this).get(ChatViewModel.class);
        chatAdapter = new ChatAdapter(getApplicationContext(), chatList);

        setRecyclerAdapter();
        dataObserve();

        // Registered here and unregistered in onDestroy, so broadcasts reach the receiver for the
        // activity's whole lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("notification"));


        post_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chat = edit_chat.getText().toString().trim();
                if (chat.length() > 0) {
                    // An order missing from the buys list leaves no buyer or seller to post as.
                    if (saleData == null) {
                        Snackbar.make(chat_parent, "Try again later", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // The button stays disabled until the post result arrives, so a second tap
                    // cannot send the same text twice.
                    post_chat.setEnabled(false);
                    // buyer_id and seller_id must be numeric, or parseInt throws; the message is
                    // sent with the role "buyer".
                    model.getResponse(order_id, Integer.parseInt(buyer_id), buyer_name, buyer_image,
                            Integer.parseInt(seller_id), seller_name, seller_image, chat, "buyer").observe(ChatActivity.this, integer -> {
                                // A result of 1 means the post succeeded; any other value shows
                                // the retry snackbar and keeps the typed text.
                                if (integer == 1) {
                                    // Cleared so the refresh that follows scrolls down to the
                                    // user's own new message.
                                    isTop = false;
                                    successChat();
                                    dataObserve();
                                    post_chat.setEnabled(true);

                                } else {
                                    Snackbar.make(chat_parent, "Try again later", Snackbar.LENGTH_LONG).show();
                                    post_chat.setEnabled(true);
                                }
                            });
                } else {
                    Snackbar.make(chat_parent, "Chat should not be empty", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    // Example: with length 20, a last visible position of 15 is below 19, so isTop
                    // becomes true; a last visible position of 19 sets it back to false.
                    if (layoutManager != null && length != 0) {
                        int last = layoutManager.findLastVisibleItemPosition();
                        if (last < length - 1) {
                            isTop = true;
                            Log.e("true", "scroll");
                        } else {
                            isTop = false;
                        }
                    }

                }else if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    // A drag counts as leaving the bottom at once, so a refresh during the drag
                    // does not pull the list back down.
                    isTop = true;
                }

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        handler = new Handler();
        myRunnable = new Runnable() {
            @Override
            public void run() {
                // Reposting before refreshing keeps the ten-second cycle going even if dataObserve
                // throws.
                handler.postDelayed(this, 10000);
                dataObserve();
            }
        };
        handler.postDelayed(myRunnable, 10000);
    }

    public void successChat(){
        edit_chat.setText("");
        chat = "";
    }

    public void dataObserve() {
        // Each call adds an observer, tied to this activity's lifecycle, to whatever LiveData
        // getChatList returns.
        model.getChatList(order_id).observe(this, chats -> {
            Log.e("update", "chat");
            if (chats != null) {
                if (chatAdapter != null) {
                    length = chats.size();
                    // addData swaps the adapter's list reference, so notifyDataSetChanged must
                    // follow for the rows to update.
                    chatAdapter.addData(chats);
                    chatAdapter.notifyDataSetChanged();

                    if (isTop == false) {
                        if (length != 0) {
                            recyclerView.scrollToPosition(length - 1);
                        }
                    }
                }
            }else {
                // A null list is treated as a failed load.
                Snackbar.make(chat_parent, "Try again later", Snackbar.LENGTH_LONG).show();
                Log.e("chat up", "no");
            }

        });
    }


    private void setRecyclerAdapter() {
        layoutManager = new LinearLayoutManager(getApplicationContext());
        // Rows stack from the bottom, so a short thread sits just above the input field.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(chatAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Resets the value set in onCreate so no chat is recorded as open.
        CAYUtil.GetInstance().setOpenChatId(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

        if (handler != null){
            if (myRunnable != null){
                // Stops the ten-second polling so the runnable does not keep refreshing after the
                // activity is destroyed.
                handler.removeCallbacks(myRunnable);
            }
        }

    }
}
