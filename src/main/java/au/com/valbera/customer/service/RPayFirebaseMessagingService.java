package au.com.valbera.customer.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import au.com.valbera.customer.R;
import au.com.valbera.customer.Const;
import au.com.valbera.customer.RPayApplication;
import au.com.valbera.customer.SplashActivity;
import au.com.valbera.customer.controller.MainController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.util.Utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class RPayFirebaseMessagingService extends FirebaseMessagingService {
    private static final String PUSH_CHANNEL_ID = "123456";
    private static final String PUSH_CHANNEL_NAME = "RPAY_PUSH_NOTIFY_NAME";

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.println("----->RPayFirebaseMessagingService:onCreate");
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Utils.println("----->RPayFirebaseMessagingService:onDeletedMessages:rpay");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Utils.println("--------->onMessageReceived :rpay");
        if (remoteMessage == null)
            return;

        Map<String, String> map = remoteMessage.getData();
        if(map!=null && map.size()>0) {
            final String type = map.get("type");
            // Check if message contains a data payload.
            Utils.println("----------->Message data payload:rpay: " + remoteMessage.getData());
            BaseEvent baseEvent = new BaseEvent(EventType.WHAT_FCM_MSG);
            baseEvent.map = map;
            EventBus.getDefault().post(baseEvent);
            if ("recipient".equals(type)){
                showNotification(RPayApplication.getInstance(), remoteMessage);
                EventBus.getDefault().post(new BaseEvent(EventType.WHAT_USER_BALANCE_CHANGED));
            }
        }

    }


    private void showNotification(Context context, RemoteMessage remoteMessage) {
        if(remoteMessage.getNotification() == null
                || (TextUtils.isEmpty(remoteMessage.getNotification().getTitle()) && TextUtils.isEmpty(remoteMessage.getNotification().getBody()))){
            return;
        }
        Utils.println("----->showNotification:"+remoteMessage.getNotification().getTitle());
        Utils.println("----->showNotification2:"+remoteMessage.getNotification().getBody());
        Utils.println("----->Build.VERSION.SDK_INT:"+Build.VERSION.SDK_INT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, mNotificationManager);
        }
        NotificationCompat.Builder notificationBuilder = createNotificationCompatBuilder(context, remoteMessage);

        int notId = (int) System.currentTimeMillis()/100;
        Utils.println("----->notId:"+notId);
        mNotificationManager.notify(notId, notificationBuilder.build());
    }

    @NonNull
    private NotificationCompat.Builder createNotificationCompatBuilder(Context context, RemoteMessage remoteMessage) {
        Intent notifyIntent = new Intent(RPayApplication.getInstance(), SplashActivity.class);
        // Clear any activities above an existing SplashActivity
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Map<String, String> map = remoteMessage.getData();
        for (String key : map.keySet()) {
            notifyIntent.putExtra(key, map.get(key));
            Utils.println("----->");
        }
        remoteMessage.getNotification().getBody();
        // Create the PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, (int) System.currentTimeMillis()/100, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        // Build the notification
        return new NotificationCompat.Builder(RPayApplication.getInstance(), PUSH_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_round)//app_icon
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setPriority(NotificationCompat.PRIORITY_MAX) //increase notification relevance
                .setAutoCancel(true) //Remove notification from bar on tap
                .setVibrate(new long[] { 100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L }) //stylish vibrate pattern, could be made dynamic
                .setNumber(3) //#notifications badge on app's launcher icon
                .setSound(defaultSoundUri) //sound - set none or default to silence, or provide a sound file path
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent) //Opens SplashActivity on tap
                .setOngoing(true);
    }

    @TargetApi(26)
    private void createNotificationChannel(Context context, NotificationManager notificationManager) {
        NotificationChannel notificationChannel = new NotificationChannel(PUSH_CHANNEL_ID, PUSH_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Configure the notification channel.
        // Sets whether notifications posted to this channel should display notification lights, on devices that support that feature.
        notificationChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        notificationChannel.enableVibration(true);
        // Set the notification light color for posted notifications in this channel, on devices that support that feature.
        notificationChannel.setLightColor(Color.RED);
        // Sets whether notifications posted to this channel appear on the lockscreen or not, and if so, whether they appear in a redacted form.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Sets whether this channel can bypass Do Not Disturb.
        notificationChannel.setBypassDnd(true);
        // Sets whether notifications in this channel show a badge on the launcher icon.
        notificationChannel.setShowBadge(true);

        // Set the vibration pattern for notifications. Pattern is in milliseconds with the format { delay, play, sleep, play, sleep... }.
        notificationChannel.setVibrationPattern(new long[] { 100L, 200L, 300L, 400L });

        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    public void onNewToken(String token) {
        Utils.println("-------->onNewToken:" + token);
        String oldToken = DataStore.getInternalData(RPayApplication.getInstance(), Const.SavedKey.DEVICE_MSG_TOKEN_KEY);
        if(token!=null && !token.equals(oldToken)) {
            MainController.getInstance(getBaseContext()).updateMsgToken(token, new IBaseCallback<String>() {
                @Override
                public void onSuccess(String data) {

                }

                @Override
                public void onFailure(String status, String error) {

                }
            });
        }
    }
}
