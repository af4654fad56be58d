/*
 * Credits coins when an SMS from one expected sender carries a valid purchase code. onReceive
 * reads the first ten characters of the message body, choosing an extraction method by platform
 * level. It checks them with Mod97_10 and parses them as a CoinsCodeStruct. A code is accepted
 * only if it is for game 1, its UID matches the UID stored in SQLite (or becomes it on first use),
 * and it has not been stored before. Its amount is then mapped to coins and added to the stored
 * balance, a local broadcast tells open screens, and a notification is shown.
 */
package com.pelvavan.showme.woman;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

import com.pelvavan.showme.woman.sqlite.SQLite;
import com.pelvavan.showme.woman.util.AppTools;
import com.pelvavan.showme.woman.util.CoinsCodeStruct;
import com.pelvavan.showme.woman.util.Mod97_10;

import java.util.Locale;

public class SmsListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action falls through without doing anything.
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            String code;

            // getMessagesFromIntent exists from API 19; older releases must parse the raw "pdus"
            // extra themselves.
            if (Build.VERSION.SDK_INT >= 19) { //KitKat or newer
                code = _getCodeFromNewAPI(intent);
            } else {
                code = _getCodeFromOldAPI(intent);
            }

            Mod97_10 codeGen = new Mod97_10();

            // A null code means no part came from the sender, or its body was too short; verify
            // rejects strings whose check digits do not match.
            if (code != null && codeGen.verify(code)) {
                CoinsCodeStruct codeStruct = new CoinsCodeStruct(code);

                if (codeStruct.getUID() == null || codeStruct.getGame() != 1) { //Different game code
                    return;
                }

                SQLite sqlite = new SQLite(context);
                sqlite.open();

                String uid = sqlite.getCodeUID();

                // The first accepted code binds the stored UID. Later codes must carry that UID
                // and must not already be stored, so receiving the same SMS twice credits coins
                // only once.
                if (uid == null) { //First time
                    sqlite.setCodeUID(codeStruct.getUID());
                } else if (!codeStruct.getUID().equals(uid) || !sqlite.isCodeNew(code)) { //UID is different OR is an old code
                    return;
                }

                // The code is recorded before its amount is mapped, so a code with an unmapped
                // amount still counts as used.
                sqlite.setCode(code);

                int coins = AppTools.sku2CoinsCUVersion(codeStruct.getAmount());

                // When the amount maps to -1, the coin balance is left unchanged and no broadcast
                // or notification follows.
                if (coins == -1) //Code did not return a valid purchase
                    return;

                sqlite.setConfigCoins( sqlite.getConfigCoins() + coins );

                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                lbm.sendBroadcast(new Intent("com.pelvavan.showme.woman._NOTIFY_TRANSFERRED_COINS"));

                Bitmap pictureObj = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                String message;

                // An amount of zero selects the second message text; both texts are formatted with
                // the same coin count.
                if (codeStruct.getAmount() != 0) {
                    message = String.format(Locale.US, context.getString(R.string.notif_transfer_msg1), coins);
                } else {
                    message = String.format(Locale.US, context.getString(R.string.notif_transfer_msg2), coins);
                }

                NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                        .setLargeIcon(pictureObj)
                        .setSmallIcon(R.drawable.ic_stat_notify_app)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // With a null tag and the fixed id 102, a newer transfer notification replaces one
                // that is still showing.
                notificationManager.notify(null, 102, notification.build());
            }

        }
    }

    /**
     * Matches the sender with endsWith, so any prefix in front of the decrypted number still
     * matches. When several parts match, the last one wins. A body shorter than ten characters or
     * a null field throws, and that gives null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String _getCodeFromNewAPI(Intent intent) {

        String msg = null;
        String numberenc = "XdajMalaCcL9Hwt1H55Txw==";
        String number = AppTools.sitDecrypt(numberenc);
        try {
            for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                if (message.getOriginatingAddress().endsWith(number)) {
                    msg = message.getMessageBody().substring(0, 10);
                }
            }
        } catch (NullPointerException | IndexOutOfBoundsException ne) {
            msg = null;
        }

        return msg;
    }

    /**
     * Works like the newer path, but decodes each part from its raw PDU bytes. Any exception,
     * including a bad cast of the extras, gives null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private String _getCodeFromOldAPI(Intent intent) {

        String msg = null;
        String numberenc = "XdajMalaCcL9Hwt1H55Txw==";
        String number = AppTools.sitDecrypt(numberenc);

        Bundle bundle = intent.getExtras();
        try {
            if (bundle != null) {
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                if (pdusObj != null) {
                    SmsMessage[] messages = new SmsMessage[pdusObj.length];
                    for (int i = 0; i < messages.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                        if (messages[i].getOriginatingAddress().endsWith(number)) {
                            msg = messages[i].getMessageBody().substring(0, 10);
                        }
                    }
                }
            }
        } catch (Exception e) {
            msg = null;
        }

        return msg;
    }
}
