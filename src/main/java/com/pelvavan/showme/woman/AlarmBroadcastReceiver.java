/*
 * Runs when the alarm set by NotificationService fires. It posts the notification carried in the
 * intent under the shared ID. It then starts NotificationService again with the count raised by
 * one and the award flag passed on, which makes the service schedule the next alarm in the chain.
 */
package com.pelvavan.showme.woman;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Default 1 matches the service's starting count.
        int notificationCount = intent.getIntExtra(NotificationService.NOTIFICATION_COUNT, 1);
        boolean notificationAwarded =
                intent.getBooleanExtra(NotificationService.NOTIFICATION_AWARDED, false);
        Notification notification = intent.getParcelableExtra(NotificationService.NOTIFICATION);

        // The fixed ID makes each reminder replace the previous one.
        notificationManager.notify(NotificationService.NOTIFICATION_ID, notification);

        //set next sequence service
        Intent i = new Intent(context, NotificationService.class);
        i.removeExtra(NotificationService.NOTIFICATION_COUNT);
        // E.g. count 3 arrives here and the service gets 4, the first count at which it can award
        // coins.
        i.putExtra(NotificationService.NOTIFICATION_COUNT, ++notificationCount);
        i.putExtra(NotificationService.NOTIFICATION_AWARDED, notificationAwarded);
        context.startService(i);
    }
}
