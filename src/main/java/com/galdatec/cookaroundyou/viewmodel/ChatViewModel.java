/*
 * Loads an order's chat messages and posts a new message through a Retrofit service, exposing each
 * outcome as LiveData. Each public getter creates a fresh MutableLiveData, stores it in a field,
 * starts an asynchronous request and returns the LiveData at once. The request's callback fills it
 * in later. Observers get null for a failed chat load, and 1 or 2 for a post that succeeded or
 * failed.
 */
package com.galdatec.cookaroundyou.viewmodel;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galdatec.cookaroundyou.model.Chat;
import com.galdatec.cookaroundyou.model.ChatResponse;
import com.galdatec.cookaroundyou.retrofit.RetrofitClientInstance;
import com.galdatec.cookaroundyou.retrofit.RetrofitService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ChatViewModel extends ViewModel {

    private MutableLiveData<List<Chat>> chatList;
    private MutableLiveData<Integer> postResponse;

    /**
     * Builds the service from the Retrofit instance on every call and queues the request, so this
     * returns before any result exists.
     */
    private void setChatList(int order_id) {
        Retrofit retrofit = RetrofitClientInstance.getRetrofitInstance();
        RetrofitService service = retrofit.create(RetrofitService.class);
        Call<ChatResponse> myChatList = service.getChatList(order_id);
        // The reply goes to the LiveData returned for this call, even if a later call has
        // replaced the field meanwhile.
        final MutableLiveData<List<Chat>> chatList = this.chatList;

        myChatList.enqueue(new Callback<ChatResponse>() {
            @Override
            public void onResponse(Call<ChatResponse> call, Response<ChatResponse> response) {
                // Retrofit gives a null body for a non-2xx reply, so the null branch also covers
                // HTTP errors.
                ChatResponse chatRes = response.body();
                if (chatRes != null) {
                    // Only a response field equal to OK, ignoring case, publishes the list; any
                    // other value publishes null, so observers cannot tell a server refusal from a
                    // network failure.
                    if (chatRes.getResponse().equalsIgnoreCase("OK")) {
                        Log.e("CHAT", "ok");
                        chatList.setValue(chatRes.getChats());
                    } else {
                        chatList.setValue(null);
                    }
                } else {
                    chatList.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<ChatResponse> call, Throwable throwable) {
                // Network and conversion errors arrive here and publish null too.
                chatList.setValue(null);
            }
        });
    }

    /**
     * Sends both participants' details with the message text and the from marker; the last service
     * argument is always 0.
     */
    private void postChat(int order_id, int buyer_id, String buyer_name, String buyer_image, int seller_id, String seller_name, String seller_image, String chatText, String from) {

            Retrofit retrofit = RetrofitClientInstance.getRetrofitInstance();
            RetrofitService service = retrofit.create(RetrofitService.class);

            Call<ChatResponse> myChat = service.postChat(order_id, buyer_id, buyer_name, buyer_image, seller_id, seller_name, seller_image, chatText, from, 0);
            // The result goes to the LiveData returned for this post, not to a later post's.
            final MutableLiveData<Integer> postResponse = this.postResponse;
            myChat.enqueue(new Callback<ChatResponse>() {
                @Override
                public void onResponse(Call<ChatResponse> call, Response<ChatResponse> response) {
                    ChatResponse chatResponse = response.body();

                    if(chatResponse != null){
                        if(chatResponse.getResponse().equalsIgnoreCase("OK")){
                            // 1 means the server answered OK; a refusal, a null body or a
                            // transport failure each yield 2.
                            postResponse.setValue(1);
                            Log.e("post", "ok");
                        }else{
                            postResponse.setValue(2);
                            Log.e("post", " not ok");
                        }
                    }else{
                        postResponse.setValue(2);
                        Log.e("post", " null");
                    }
                }

                @Override
                public void onFailure(Call<ChatResponse> call, Throwable t) {

                    postResponse.setValue(2);
                    Log.e("post", " failure");
                }
            });
    }

    /**
     * Each call returns a new LiveData, so observers of an earlier call never see the result of a
     * later load.
     */
    public LiveData<List<Chat>> getChatList(int order_id) {
        // Assign this before the request starts; setChatList hands it to the callback.
        chatList = new MutableLiveData<>();
        setChatList(order_id);
        return chatList;
    }

    /**
     * The returned LiveData emits once the post completes.
     */
    public LiveData<Integer> getResponse(int order_id, int buyer_id, String buyer_name, String buyer_image, int seller_id, String seller_name, String seller_image, String chatText, String from) {
        // Create this before posting; postChat hands it to the callback.
        postResponse = new MutableLiveData<>();
        postChat(order_id, buyer_id, buyer_name, buyer_image, seller_id, seller_name, seller_image, chatText, from);
        return postResponse;
    }
}
