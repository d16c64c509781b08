// Stand-in for Firebase's FirebaseInstanceId: the push token is made on the device (a random UUID)
// and kept in SharedPreferences for the install.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY = "token";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        FirebaseApp.getInstance();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, token).apply();
        }
        final String result = token;
        // The task is already complete when returned, while Firebase's task completes later, after
        // its servers answer.
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return result;
            }
        });
    }
}
