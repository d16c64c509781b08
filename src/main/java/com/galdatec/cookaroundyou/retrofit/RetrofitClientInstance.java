package com.galdatec.cookaroundyou.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.galdatec.cookaroundyou.CAYUtil;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit client on the app's base URL (the same one the Volley calls use). It is built again
 * when that URL has changed.
 */
public class RetrofitClientInstance {

    private static Retrofit retrofit;
    private static String retrofitURL;

    public static Retrofit getRetrofitInstance() {
        String baseURL = CAYUtil.GetInstance().baseURL;
        if (retrofit == null || !baseURL.equals(retrofitURL)) {
            // Callbacks are posted to the main thread, where ChatViewModel calls setValue.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseURL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build();
            retrofitURL = baseURL;
        }
        return retrofit;
    }
}
