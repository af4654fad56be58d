/*
 * Drives the game's background paths on the game that GameTest starts. It covers the reminder
 * service that a paused screen starts and a resumed one stops, and the alarm and receiver that
 * post a reminder and restart the service. It also checks that an incoming SMS from another sender
 * credits no coins, and that the transfer dialog dials a carrier code. Each test reads its results
 * from Robolectric shadows of the application, alarm and notification managers, and from db.
 */
package com.pelvavan.showme.woman;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.pelvavan.showme.woman.dialog.CoinsDialogCU;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HexFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends GameTest {

    @Test
    public void remindersRunWhileNoScreenIsInFront() {
        ActivityController<Packages> screen = open(Packages.class, new Intent(app, Packages.class));
        // Pausing the only open screen starts NotificationService; its start intent is kept so the
        // same extras can drive the service below.
        screen.pause();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        // Resuming stops the service again, so reminders run only while no game screen is in
        // front.
        screen.resume();
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Count 1: the reminder is set for 8:00 two days ahead
        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The trigger time is measured against elapsedRealtime; 5000 ms of slack covers the time
        // the test spends between scheduling and this check.
        assertEquals(untilEight(2), alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), 5000);

        // The alarm posts reminder 101, which opens Packages, and restarts the service with count 2
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Nothing fires alarms in the test, so the receiver is called directly with the intent the
        // alarm saved.
        new AlarmBroadcastReceiver().onReceive(app, fired);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getNotification(101);
        assertEquals(app.getString(R.string.notif_unplay_day1), shadowOf(reminder).getContentText());
        assertEquals(Packages.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        // The restarted service carries a count one higher than the count it was started with.
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra(NotificationService.NOTIFICATION_COUNT, 0));
    }

    @Test
    public void smsFromAnotherSenderChangesNothing() {
        // An SMS-DELIVER from +15551234567 whose body is a valid transfer code, 1234561002
        byte[] pdu = HexFormat.of().parseHex("00040B915155214365F70000622121110000000A31D98C56B3C5603019");
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[]{pdu});
        sms.putExtra("format", SmsMessage.FORMAT_3GPP);
        // Reading the PDU back through the platform confirms the body is the code, so any failure
        // below comes from the sender check and not from a malformed message.
        assertEquals("1234561002", Telephony.Sms.Intents.getMessagesFromIntent(sms)[0].getMessageBody());

        new SmsListener().onReceive(app, sms);
        // 200 is the coins a fresh game starts with; no code UID is stored and the code stays new,
        // so nothing is marked as spent.
        assertEquals(200, db.getConfigCoins());
        assertNull(db.getCodeUID());
        assertTrue(db.isCodeNew("1234561002"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        // What follows the check: coins stored, and open screens reload them on the broadcast
        Level level = level(1, 1, 4);
        // Coins are written straight through db, as a credited transfer would leave them; only the
        // broadcast makes the open Level show them.
        db.setConfigCoins(320);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pelvavan.showme.woman._NOTIFY_TRANSFERRED_COINS"));
        // idle(0) lets the main looper deliver the local broadcast before the coins label is read.
        idle(0);
        assertEquals("320", text(level, R.id.txtPkglCoins));
    }

    @Test
    public void phoneBalanceTransferDialsTheMerchant() {
        Level level = level(1, 1, 4);
        // The dialog is shown under the tag that dialog() later looks it up by.
        new CoinsDialogCU().show(level.getFragmentManager(), "purchaseCoinsCUDLG");
        idle(0);
        ((EditText) dialog(level, "purchaseCoinsCUDLG").findViewById(R.id.editPasswd)).setText("1234");
        // frame2 picks the second pack, whose money amount is "3" in CU_PACK_MONEY, which is why
        // the number must end in *3#.
        dialog(level, "purchaseCoinsCUDLG").findViewById(R.id.frame2).performClick();

        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        Uri number = call.getData();
        assertEquals("tel", number.getScheme());
        assertTrue(number.getSchemeSpecificPart().startsWith("*234*1*"));
        assertTrue(number.getSchemeSpecificPart().endsWith("*1234*3#"));
        // The raw URI ends in %23 because Uri.encode escapes the '#' that would otherwise start a
        // fragment and cut the code short.
        assertTrue(number.toString().endsWith("%23"));
        assertEquals(app.getString(R.string.tf_transfer_done), ShadowToast.getTextOfLatestToast());
    }
}
