/*
 * Turns push events from either push service into effects the user can see. onMessage rebroadcasts
 * the message extra inside the app, and when no activity is visible it posts a custom-layout
 * notification that relaunches the app. generateNotification posts a notice about deleted messages
 * that opens ProductsListActivity. Both methods post under Config.PUSH_NOTIFICATION_ID, so a later
 * notification replaces an earlier one.
 */
package com.jalvino.android.bmp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.bmap.pro.R;

public class PushUtils {

    protected static void onMessage(Context context, Intent intent)
    {
        // notifies user
        String message = intent.getStringExtra(Config.EXTRA_MESSAGE);

        // The broadcast goes out for every message, even a null one, so a visible screen can react
        // to it; the notification below covers only the case where no activity is visible.
        Intent broadcastIntent = new Intent(Config.INTENT_ACTION_DISPLAY_MESSAGE_ACTION);
        broadcastIntent.putExtra(Config.EXTRA_MESSAGE, message);
        context.sendBroadcast(broadcastIntent);
        Logger.d("PushUtils.onMessage() app is visible =", AppManager.instance.getActivityVisible(), "message =", message);
        // A null message or a visible activity skips the notification entirely.
        if (message != null && !AppManager.instance.getActivityVisible())
        {
            PackageManager pm = context.getPackageManager();
            Intent startIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Tapping the notification starts the package's launch intent; request code 42 keeps
            // this PendingIntent distinct from the request code 0 one built in
            // generateNotification.
            PendingIntent notificationIntent = PendingIntent.getActivity(context, 42, startIntent, 0);

            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.gcm_icon)
                    .setAutoCancel(true)
                    .getNotification();
            notification.contentIntent = notificationIntent;

            if(AppManager.instance.getPreference().getUseNotificationsSound())
            {
                String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound;
                notification.sound = Uri.parse(uri);
            }

            // The custom layout replaces the builder's default view, and its icon depends on
            // Config.APP_IS_PRO().
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
            contentView.setImageViewResource(R.id.notification_image,
                  Config.APP_IS_PRO() ? R.drawable.icon_application : R.drawable.icon_application_lite);
            contentView.setTextViewText(R.id.notification_title, context.getString(R.string.app_name));
            contentView.setTextViewText(R.id.notification_text, message);
            notification.contentView = contentView;

            mManager.notify(Config.PUSH_NOTIFICATION_ID, notification);
        }

    }

    protected static void generateNotification(Context context, int total)
    {
        // The count is the format argument of the gcm_deleted string; for example, total 3 is
        // passed as 3.
        String message = context.getString(R.string.gcm_deleted, total);
        long when = System.currentTimeMillis();
        String title = context.getString(R.string.app_name);

        Intent notificationIntent = new Intent(context, ProductsListActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing ProductsListActivity in the task
        // instead of stacking a new one on top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Notification notification = new Notification(R.drawable.gcm_icon, message, when);

        notification.setLatestEventInfo(context, title, message, intent);
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.notify(Config.PUSH_NOTIFICATION_ID, notification);
    }

}
