/*
 * Runs NotificationService directly with a chosen reminder count and awarded flag, then checks the
 * alarm it schedules: the extras in its saved intent, its type and delay, and any coins the
 * service grants in db.
 */
package com.pelvavan.showme.woman;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NotificationRulesTest extends GameTest {
    /** Runs the service with the given extras and returns the alarm it scheduled. */
    private ScheduledAlarm start(int count, boolean awarded) {
        Intent intent = new Intent(app, NotificationService.class)
                .putExtra("notification_count", count)
                .putExtra("notification_awarded", awarded);
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(alarm);
        return alarm;
    }

    private static Intent saved(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void fiveCoinsOncePastTheThirdReminder() {
        assertEquals(200, db.getConfigCoins());
        // At count 3 nothing is granted, and the flag passed on to the next alarm stays false.
        assertFalse(saved(start(3, false)).getBooleanExtra("notification_awarded", true));
        assertEquals(200, db.getConfigCoins());

        // At count 4, with no award yet, five coins are granted and the next alarm carries the
        // flag as true.
        assertTrue(saved(start(4, false)).getBooleanExtra("notification_awarded", false));
        assertEquals(205, db.getConfigCoins());

        // When the awarded flag is already true, no further coins are granted.
        start(5, true);
        assertEquals(205, db.getConfigCoins());
    }

    @Test
    public void gameOverResetsCountAndWaitsThreeDays() {
        for (int l = 1; l <= 4; l++) db.unlockLevel(1, l, 4);
        for (int l = 1; l <= 6; l++) db.unlockLevel(2, l, 6);

        // With every level of both packages solved, the service grants nothing, starts the count
        // over at 1 and waits until 8:00 three days ahead on the elapsed-realtime clock.
        ScheduledAlarm alarm = start(4, false);
        long delay = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();

        assertEquals(200, db.getConfigCoins());
        assertEquals(1, saved(alarm).getIntExtra("notification_count", -1));
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(untilEight(3), delay, 3000);
    }
}
