/*
 * Runs a repeating reminder chain. Each start reads the count and award flag from its intent,
 * grants AWARD_COINS once when the count passes 3, then builds a notification and sets a one-shot
 * alarm to AlarmBroadcastReceiver. That receiver posts the notification and starts this service
 * again with count+1. The text and delay depend on the count and on whether the game has ended.
 * Destroying the service cancels the pending alarm and removes the posted notification.
 */
package com.pelvavan.showme.woman;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.pelvavan.showme.woman.sqlite.SQLite;

import java.util.Calendar;

public class NotificationService extends Service {
    static final String NOTIFICATION = "notification";
    static final String NOTIFICATION_AWARDED = "notification_awarded";
    static final String NOTIFICATION_COUNT = "notification_count";
    /**
     * One shared ID, so each reminder replaces the last and onDestroy can remove it.
     */
    static final int NOTIFICATION_ID = 101;
    /**
     * Held only so onDestroy can cancel the alarm; it stays null until this instance has scheduled
     * one.
     */
    private PendingIntent mPendingIntent;
    final int AWARD_COINS = 5;

    public NotificationService() {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SQLite sql = new SQLite(getApplicationContext());
        sql.open();

        // Once the game is over the extras are ignored: the count stays 1 and no coins are
        // awarded.
        boolean gameOver = sql.reachedEndOfGame();
        int notificationCount = 1;
        boolean notificationAwarded = false;
        if (!gameOver && intent != null) {
            notificationCount = intent.getIntExtra(NOTIFICATION_COUNT, 1);
            notificationAwarded = intent.getBooleanExtra(NOTIFICATION_AWARDED, false);

            //award, if necessary
            if ((notificationCount > 3) && !notificationAwarded) {
                sql.setConfigCoins(sql.getConfigCoins() + AWARD_COINS);
                notificationAwarded = true;
            }
        }

        sql.close();

        _setNotificationSchedule(notificationCount, notificationAwarded, gameOver);
        // A restart with a null intent leaves the count at 1.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The cancel only happens if this instance set an alarm.
        _removeNotificationSchedule();
        _removeNotification();
    }

    private void _setNotificationSchedule(int notificationCount, boolean notificationAwarded, boolean gameOver) {
        Notification notification = _getNotification(notificationCount, gameOver);

        Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
        intent.putExtra(NOTIFICATION_COUNT, notificationCount);    //sequence count
        intent.putExtra(NOTIFICATION_AWARDED, notificationAwarded);    //award flag
        intent.putExtra(NOTIFICATION, notification);    //notification object
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent with fresh extras,
        // so setting the alarm replaces any earlier one for it.
        mPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long futureInMillis = SystemClock.elapsedRealtime() + _getSchedule(notificationCount, gameOver);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; a due alarm is delivered when the device next
        // wakes.
        am.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, mPendingIntent);
    }

    private void _removeNotificationSchedule() {
        if (mPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(mPendingIntent);
        }
    }

    private void _removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private Notification _getNotification(int notificationCount, boolean gameOver) {
        // Game over is mapped to case 0, the game-over text.
        if (gameOver) notificationCount = 0;
        int resID;
        // Count 1 gives the day-1 text, 2 the day-2 text, and 3 or more the day-3 text.
        switch (notificationCount) {
            case 0:
                resID = R.string.notif_game_over;
                break;
            case 1:
                resID = R.string.notif_unplay_day1;
                break;
            case 2:
                resID = R.string.notif_unplay_day2;
                break;
            default:
                resID = R.string.notif_unplay_day3;
        }

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setLargeIcon(bm)
                .setSmallIcon(R.drawable.ic_stat_notify_app)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(resID))
                .setAutoCancel(true);
        Intent resultIntent;
        // Tapping opens the store listing after the game is over, otherwise the Packages screen.
        if (gameOver) {
            resultIntent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        } else {
            //Intent to launch package activity
            resultIntent = new Intent(this, Packages.class);
            resultIntent.setAction(Intent.ACTION_MAIN);
        }
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(resultPendingIntent);

        return notification.build();
    }

    /**
     * Returns the delay in ms from now to 08:00:00 on a later day: 3 days for game over, 2 days
     * for count 1, 1 day otherwise. E.g. at 20:00 with count 1 the target is 08:00 two days later,
     * a delay of 36 h. Milliseconds are not reset, so the target keeps the current millisecond
     * part.
     */
    private long _getSchedule(int notificationCount, boolean gameOver) {
        Calendar cal = Calendar.getInstance();
        long currentMillis = cal.getTimeInMillis();

        //reset to eight in the morning
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        if (gameOver) notificationCount = 0;
        switch (notificationCount) {
            case 0:
                cal.add(Calendar.DATE, 3);
                break;
            case 1:
                cal.add(Calendar.DATE, 2);
                break;
            default:
                cal.add(Calendar.DATE, 1);
        }

        // At least one day is added, so the target is never earlier than 08:00 tomorrow and the
        // delay is positive, e.g. 8 h at 00:00.
        return cal.getTimeInMillis() - currentMillis;
    }
}
