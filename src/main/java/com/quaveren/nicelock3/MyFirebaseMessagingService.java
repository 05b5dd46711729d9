package com.quaveren.nicelock3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    NotificationManager notificationManager;


    /**
     * The channel id "default" must match the id passed to the builder below. Creating an existing
     * channel again leaves its user-changed settings alone.
     */
    private void setupChannels(){
        CharSequence adminChannelName = "General";
        String adminChannelDescription = "Module updates and information about new features";

        NotificationChannel adminChannel;
        adminChannel = new NotificationChannel("default", adminChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.BLUE);
        adminChannel.enableVibration(true);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    /**
     * FCM calls this for notification messages only while the app is in the foreground; in the
     * background the system shows them itself.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 (O), and from then on a notification needs
        // one to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels();
        }

        // Since the notification is received directly from
        // FCM, the title and the body can be fetched
        // directly as below.
        int notificationID = new Random().nextInt(60000);
        // The title and body read below come from the notification payload; getNotification() is
        // null for data-only messages, which post nothing.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        /*
            Create notification builder object here. Set the
            notification's title, body and icon.
        */
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remoteMessage
                        .getNotification().getTitle())
                .setContentText(remoteMessage
                        .getNotification().getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(this, R.color.colorNotif))
                .setSound(alarmSound);



        notificationManager =
                (NotificationManager) getSystemService(
                        NOTIFICATION_SERVICE);

        notificationManager.notify(notificationID, notificationBuilder.build());
    }

    // The system calls the onNewToken() whenever a new token is generated.
    @Override
    public void onNewToken(String token) {

        // Only the arrival of the token is logged; the token value is not stored or sent here.
        Log.e("Firebase New Token", "New token received");
    }
}
