/*
 * Background work task that posts one local notification from its input data and, when
 * notifications are enabled, logs a show event carrying the notification id. The input id serves
 * as the PendingIntent request code, as an extra on the MainActivity launch intent and as the
 * notification id, so work items with the same id replace each other's notification. Any exception
 * is printed and the work still reports success, so it is never retried.
 */
package com.obsalia.merge.fashion.romance.story;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bribetec.wssdk.ws;

import org.json.JSONObject;

public class NotificationWorker extends Worker {

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        try {
            Context context = this.getApplicationContext().getApplicationContext();

            NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            Data data = this.getInputData();
            // A missing id defaults to 0, and a missing title or message comes back as null.
            int id = data.getInt("id", 0);
            String title = data.getString("title");
            String message = data.getString("message");

            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.unity.NotificationID", id);

            // Using id as the request code keeps each notification's PendingIntent distinct, since
            // intents that differ only in extras would otherwise match a single existing
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
            // The app's own icon serves as both the small and the large notification icon.
            int iconId = this.getApplicationContext().getApplicationInfo().icon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a notification on a channel that does not exist is not shown.
                notificationManager.createNotificationChannel(new NotificationChannel("default_channel",
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), "default_channel")
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSmallIcon(iconId)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), iconId))
                    .setContentIntent(pendingIntent)
                    .build();

            notificationManager.notify(id, notification);

            // The event is logged only when the user has not turned notifications off, even though
            // notify has already been called either way.
            if (notificationManager.areNotificationsEnabled()) {
                JSONObject parameters = new JSONObject();
                parameters.put("notification_id", id);
                ws.INSTANCE.logEvent("game_app_local_notification_show", parameters.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Result.success();
    }
}
