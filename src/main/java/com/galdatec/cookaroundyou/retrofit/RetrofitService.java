/*
 * Retrofit interface for the chat endpoints, both sent as form-encoded POSTs relative to the
 * client's base URL. Each returns a Call<ChatResponse> that the caller must execute or enqueue.
 * postChat sends one message with both parties' details, with the vendor flag sent as an int.
 */
package com.galdatec.cookaroundyou.retrofit;

import com.galdatec.cookaroundyou.model.ChatResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RetrofitService {

    @FormUrlEncoded
    @POST("user/chat/post")
    Call<ChatResponse> postChat(
            @Field("order_id") int order_id,
            @Field("buyer_id") int buyer_id,
            @Field("buyer_name") String buyer_name,
            @Field("buyer_image") String buyer_image,
            @Field("seller_id") int seller_id,
            @Field("seller_name") String seller_name,
            @Field("seller_image") String seller_image,
            @Field("chat") String chatText,
            @Field("from") String from,
            @Field("is_vendor_feed") int isVendor
    );

    @FormUrlEncoded
    @POST("user/chat/get")
    Call<ChatResponse> getChatList(
            @Field("order_id") int order_id
    );
}
