/*
 * Receives Firebase Cloud Messaging callbacks: a new registration token is saved as the user's
 * push key and broadcast inside the app, and each incoming message becomes a system notification.
 * onMessageReceived picks one id from the data payload, checking sid, bid, vid, fid and cid in
 * that order, and passes it to displayNotification. displayNotification packs all five ids as
 * extras into a SplashScreen intent that the notification opens when tapped. A chat (cid) message
 * is shown unless the app is in the foreground with that same chat open. After handling, a local
 * "notification" broadcast tells in-app listeners that a message arrived.
 */
package com.galdatec.cookaroundyou;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class CAYMessagingService extends FirebaseMessagingService {
    /**
     * Used both for the channel created on Android O and later and for every notification built,
     * so they land in that channel on those versions.
     */
    private static final String CHANNEL_ID = "CHANNEL_FCM";
    /**
     * Every notification is posted under this one id, so each new one replaces the one still shown
     * instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onNewToken(String token) {
        try {
            // Null or empty tokens are ignored, so the stored push key is only overwritten by a
            // usable value.
            if (token != null && !token.equals("")) {
                CAYUtil.GetInstance().GetUserDataManager().SetPushKey(token);

                // Only receivers registered in this app's process for the CAY_FCM_ID action get
                // the token, under the FCM_ID extra.
                Intent intent = new Intent("CAY_FCM_ID");
                intent.putExtra("FCM_ID", token);
                LocalBroadcastManager.getInstance(CAYMessagingService.this).sendBroadcast(intent);
            }
        } catch (NullPointerException e) {
            // A NullPointerException from the save or the broadcast is only logged, and the
            // callback returns normally.
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the first matching id key is passed on and the other ids go as 0, so a message
        // holding both sid and bid opens with just the sid.
        if (remoteMessage.getData().size() > 0) {
            Log.e("data noti", String.valueOf(remoteMessage.getData()));

            if (remoteMessage.getData().containsKey("sid")) {

                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                // The id must be a decimal integer string; Integer.parseInt throws on a missing or
                // non-numeric value.
                int sid = Integer.parseInt(remoteMessage.getData().get("sid"));
                displayNotification(title, body, sid, 0,0,0,0);
            } else if (remoteMessage.getData().containsKey("bid")) {

                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                int bid = Integer.parseInt(remoteMessage.getData().get("bid"));
                displayNotification(title, body, 0, bid,0,0,0);
            } else if (remoteMessage.getData().containsKey("vid")) {

                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                // A vid message must also carry an fid, and both are passed; e.g. vid "7" with fid
                // "3" gives displayNotification(title, body, 0, 0, 7, 3, 0).
                int vid = Integer.parseInt(remoteMessage.getData().get("vid"));
                int fid = Integer.parseInt(remoteMessage.getData().get("fid"));
                displayNotification(title, body,0, 0,vid,fid,0);
            } else if (remoteMessage.getData().containsKey("fid")) {

                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                int fid = Integer.parseInt(remoteMessage.getData().get("fid"));
                displayNotification(title, body,0, 0,0,fid,0);
            } else if (remoteMessage.getData().containsKey("cid")) {

                 Log.e("cid-not",String.valueOf(remoteMessage.getData().get("cid")));
                 if(CAYUtil.GetInstance().isAppForeground(getApplicationContext())){
                     Log.e("foreground","yes");

                     // In the foreground a chat message notifies only when its cid differs from
                     // getOpenChatId(), so the chat the user has open posts nothing.
                     if(Integer.parseInt(remoteMessage.getData().get("cid")) != CAYUtil.GetInstance().getOpenChatId()){
                         String title = remoteMessage.getData().get("title");
                         String body = remoteMessage.getData().get("body");
                         int cid = Integer.parseInt(remoteMessage.getData().get("cid"));
                         displayNotification(title, body, 0, 0, 0, 0, cid);
                     }
                } else {
                     Log.e("foreground","no");

                    String title = remoteMessage.getData().get("title");
                    String body = remoteMessage.getData().get("body");
                    // In the background the open-chat check is skipped and every chat message
                    // notifies.
                    int cid = Integer.parseInt(remoteMessage.getData().get("cid"));
                    displayNotification(title, body, 0, 0, 0, 0, cid);
                }
            } else {
                // Data messages with none of the id keys still show their title and body, with all
                // ids 0.
                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                displayNotification(title, body,0, 0,0,0,0);
            }

        }
        // Checked independently of the data branch: a message carrying both payloads calls
        // displayNotification twice, and the shared id makes the second replace the first.
        if (remoteMessage.getNotification() != null) {

            Log.e("test not",String.valueOf(remoteMessage.getNotification().getTitle()));
            // Handle Notification Payload
            displayNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), 0, 0,0,0,0);
        }

        // Sent for every received message, including chat messages whose notification was
        // suppressed.
        sendNotificationReceived();
    }

    private void sendNotificationReceived() {
        Intent intent = new Intent("notification");
        intent.putExtra("received", true);
        LocalBroadcastManager.getInstance(CAYMessagingService.this).sendBroadcast(intent);
    }

    private int getNotificationIcon() {
        // From Lollipop on, the small icon is the fau_trans drawable; older versions use the
        // launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.fau_trans : R.mipmap.ic_launcher;
    }

    public void displayNotification (String title, String body, int sID, int bID,int vID,int fID,int cID){


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, SplashScreen.class);
        // With CLEAR_TOP, tapping the notification clears any activities above an existing
        // SplashScreen in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("sid", sID);
        intent.putExtra("bid", bID);
        intent.putExtra("vid", vID);
        intent.putExtra("fid", fID);
        intent.putExtra("cid", cID);
        // Request code 0 is the same on every call, so FLAG_UPDATE_CURRENT reuses one
        // PendingIntent and replaces its extras with the latest ids.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The channel is created on every call; re-creating an existing channel id leaves it in
        // place with any settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "FAU Order";
            String description = "FAU Notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }


        // setPriority and setSound take effect before Android O; from O on, the channel's high
        // importance governs how the alert shows.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setColor(getResources().getColor(R.color.button_color))
                .setSound(defaultSoundUri)
                .setChannelId(CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }
}
