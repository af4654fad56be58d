/*
 * Shows the level grid of the current package with the coin balance, and lets the player open a
 * level, view trophies or buy coins. onResume reads config from SQLite, picks a grid layout by
 * level count, marks each level solved, playable or locked, and stops NotificationService. onPause
 * starts that service again. Purchases go through PurchaseCoins with callbacks, or a transfer
 * through MyTelephonyManager. A local broadcast, received only while the screen is resumed,
 * refreshes the balance from the database. The sound pool exists only between onResume and
 * onPause, and only when volume is on.
 */
package com.pelvavan.showme.woman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavan.showme.woman.billing.PurchaseCoins;
import com.pelvavan.showme.woman.dialog.CoinsDialog;
import com.pelvavan.showme.woman.dialog.CoinsDialogCU;
import com.pelvavan.showme.woman.sqlite.SQLite;
import com.pelvavan.showme.woman.util.MyTelephonyManager;
import com.pelvavan.showme.woman.util.SoundPoolManager;

import java.lang.reflect.Field;

public class PackageLevels extends AppCompatActivity
        implements CoinsDialog.NoticeDialogListener, CoinsDialogCU.NoticeDialogListener {
    private int mCoins;
    private boolean mIsVolumeOn;
    /**
     * Starts at 0, so the first onResume always compares unequal and picks a layout.
     */
    private int mLevels;
    private SoundPool mSoundPool;
    /**
     * Sound IDs are valid only for the pool loaded in the current onResume.
     */
    private int mClickSoundID;
    private int mLockedSoundID;
    private int mPkgID;
    private SQLite mSQLite;
    private int mCoinsBellSoundID;
    private PurchaseCoins mPurchaseCoins;
    private LocalBroadcastManager mLocalBroadcastManager;
    private MyTelephonyManager mMyTelephonyManager;
    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        mSQLite = new SQLite(this);
        if (!mSQLite.open())
            finish();
        // Volume is read only here, so a change made elsewhere applies when this activity is
        // created again.
        mIsVolumeOn = mSQLite.getConfigVolume();
        mMyTelephonyManager = new MyTelephonyManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so coin updates arrive only while the
        // screen is in front.
        IntentFilter intentFilter =
                new IntentFilter("com.pelvavan.showme.woman._NOTIFY_TRANSFERRED_COINS");
        mLocalBroadcastManager.registerReceiver(
                mNotifyRunningActBroadcast, intentFilter);

        if (mIsVolumeOn) {
            // Every play call checks mIsVolumeOn, which matches this condition, so the pool is
            // non-null whenever one runs.
            mSoundPool = new SoundPoolManager().buildSoundPool();
            mClickSoundID = mSoundPool.load(this, R.raw.click, 1);
            mLockedSoundID = mSoundPool.load(this, R.raw.locked, 1);
            mCoinsBellSoundID = mSoundPool.load(this, R.raw.bell, 1);
        }

        mPkgID = mSQLite.getConfigPkgID();
        int p = mSQLite.getPackageLevels(mPkgID);
        // The layout is inflated again only when the level count changes: 4 gives 2x2, 6 gives
        // 2x3, 12 gives 3x4, 20 gives 4x5. Returning within the same package reuses the existing
        // views.
        if (p != mLevels) {
            mLevels = p;
            if (mLevels == 4)
                setContentView(R.layout.package_levels_2x2_activity);
            else if (mLevels == 6)
                setContentView(R.layout.package_levels_2x3_activity);
            else if (mLevels == 12)
                setContentView(R.layout.package_levels_3x4_activity);
            else if (mLevels == 20)
                setContentView(R.layout.package_levels_4x5_activity);
        }

        String pkgText = getString(R.string.pkg_name_caption) + " " + mPkgID;
        ((TextView) findViewById(R.id.txtPkglSecondaryTitle)).setText(pkgText);

        mCoins = mSQLite.getConfigCoins();
        ((TextView) findViewById(R.id.txtPkglCoins)).setText(String.valueOf(mCoins));

        // Must run after setContentView, since it looks up views from the chosen layout.
        _reloadPackageLevelScreenInfo();

        // Stopped while this screen is visible and started again in onPause, which also cancels
        // any pending reminder.
        stopService(new Intent(this, NotificationService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocalBroadcastManager.unregisterReceiver(mNotifyRunningActBroadcast);
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        startService(new Intent(this, NotificationService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPurchaseCoins != null) {
            mPurchaseCoins.closePurchase();
            mPurchaseCoins = null;
        }
        // The database stays open for the whole activity lifetime and is closed only here.
        mSQLite.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //only Play-store version has this dialog
        if (mPurchaseCoins != null && mPurchaseCoins.isSetupDone()) {
            // Results that the purchase helper handles are consumed; only the others reach super.
            if (!mPurchaseCoins.handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Walks the level rows and finds three views per row by reflection on R.id (txtPkglL,
     * imgLockL, imgOkL plus the level id); rows without such views are skipped. A solved row shows
     * pink with a tick. The first unsolved row shows pink and playable. Unsolved rows after that
     * show purple and locked. E.g. solved flags 1,1,0,0 give tick, tick, playable, locked. The
     * lock_status tag is 0 for open and 1 for locked.
     */
    public void _reloadPackageLevelScreenInfo() {
        int i = 0;
        boolean prevLevelSolved = true;
        Cursor cur = mSQLite.getPackageLevelsScreenInfo(mPkgID);

        while (!cur.isAfterLast()) {
            int levelID = cur.getInt(cur.getColumnIndex("level_id"));
            int frameResValue;
            int lockResValue;
            int okResValue;
            try {
                frameResValue = R.id.class.getField("txtPkglL" + levelID).getInt(null);
                lockResValue = R.id.class.getField("imgLockL" + levelID).getInt(null);
                okResValue = R.id.class.getField("imgOkL" + levelID).getInt(null);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                //no view for this level, skip it
                cur.moveToNext();
                continue;
            }

            View view = findViewById(frameResValue);

            //level tags are numbered by row position
            i++;
            // The tag is the running count of matched rows, not levelID, and showPackageLevelUnit
            // treats it as the level id.
            view.setTag(R.id.level_id, i);

            if (cur.getInt(cur.getColumnIndex("solved")) == 1) {
                findViewById(frameResValue).setBackgroundResource(R.drawable.background_button_pink);
                findViewById(lockResValue).setVisibility(View.GONE);
                findViewById(okResValue).setVisibility(View.VISIBLE);
                findViewById(frameResValue).setTag(R.id.lock_status, 0);
            } else if (prevLevelSolved) {
                findViewById(frameResValue).setBackgroundResource(R.drawable.background_button_pink);
                findViewById(lockResValue).setVisibility(View.GONE);
                findViewById(okResValue).setVisibility(View.GONE);
                prevLevelSolved = false;
                findViewById(frameResValue).setTag(R.id.lock_status, 0);
            } else {
                findViewById(frameResValue).setBackgroundResource(R.drawable.background_button_purple);
                findViewById(lockResValue).setVisibility(View.VISIBLE);
                findViewById(okResValue).setVisibility(View.GONE);
                findViewById(frameResValue).setTag(R.id.lock_status, 1);
            }
            cur.moveToNext();
        }
        cur.close();
    }

    private void _showBuyCoinsDialogPlayStoreVersion() {
        // One helper is reused across dialogs and released in onDestroy.
        if (mPurchaseCoins == null)
            mPurchaseCoins = new PurchaseCoins(this);
        mPurchaseCoins.setupPurchase(new PurchaseCoins.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(int result) {
                // Any nonzero setup result is shown as the store-missing toast; the coins dialog
                // opens only on 0.
                if (result != 0)
                    Toast.makeText(getApplicationContext(), R.string.abt_play_store_missing, Toast.LENGTH_SHORT).show();
                else {
                    CoinsDialog dlg = new CoinsDialog();
                    dlg.show(getFragmentManager(), "purchaseCoinsPSDLG");
                }
            }
        });
    }

    private void _showBuyCoinsDialogCUVersion() {
        CoinsDialogCU dlg = new CoinsDialogCU();
        dlg.show(getFragmentManager(), "purchaseCoinsCUDLG");
    }

    public void goBackToPackages(View v) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);
        finish();
    }

    public void showTrophyStatus(View v) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

        Intent i = new Intent(this, PackageTrophy.class);

        i.putExtra("pkg_id", mPkgID);
        i.putExtra("level_count", mLevels);

        startActivity(i);
    }

    public void showPackageLevelUnit(View v) {
        // Views that never got a lock tag ignore taps.
        Object o = v.getTag(R.id.lock_status);
        if (o == null)
            return;

        int levelID = (int) v.getTag(R.id.level_id);
        if ((int) o == 1) {
            if (mIsVolumeOn)
                mSoundPool.play(mLockedSoundID, 1, 1, 7, 0, 1);

            View lock;
            String s = "imgLockL" + levelID;
            Field f;
            try {
                // The lock image is found by name from the tag's level id so it can be animated.
                f = R.id.class.getField(s);
            } catch (NoSuchFieldException e) {
                //ignore
                return;
            }
            try {
                lock = findViewById(f.getInt(null));
            } catch (IllegalAccessException e) {
                //ignore
                return;
            }

            Packages.animateLockedFrame(lock);
        } else {
            if (mIsVolumeOn)
                mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

            boolean levelSolved = mSQLite.isLevelSolved(mPkgID, levelID);

            Intent i = new Intent(this, Level.class);

            // Solved levels open with NO_HISTORY, so they are not kept in the back stack.
            if (levelSolved)
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            i.putExtra("pkg_id", mPkgID);
            i.putExtra("level_id", levelID);
            i.putExtra("level_count", mLevels);
            i.putExtra("level_solved", levelSolved);

            // When the level closes, onResume runs again and redraws the grid and balance.
            startActivityForResult(i, 0);
        }
    }

    //CoinsDialog.NoticeDialogListener
    @Override
    public void onPurchaseCoinsClick(String sku, int action) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

        if (sku != null) {
            // mPurchaseCoins was created and set up before the dialog was shown, so it is non-null
            // here.
            mPurchaseCoins.goPurchase(this, sku, RC_REQUEST,
                    new PurchaseCoins.OnPurchaseFinishedListener() {
                        int resString;

                        @Override
                        public void OnPurchaseFinished(int result) {
                            switch (result) {
                                case 1:
                                    resString = R.string.abt_play_store_purcahse_operation_failed;
                                    break;
                                case 2:
                                    resString = R.string.abt_play_store_purcahse_auth_failed;
                                    break;
                                default:
                                    resString = 0;
                            }
                            // Result 1 and 2 map to toasts; any other result sets 0 and shows
                            // nothing.
                            if (resString > 0)
                                Toast.makeText(PackageLevels.this, getResources().getText(resString), Toast.LENGTH_SHORT).show();
                        }
                    },
                    new PurchaseCoins.OnConsumeFinishedListener() {
                        @Override
                        public void OnConsumeFinished(int purchaseResult, int coins, Bundle bundle) {
                            // 0 means the coins were transferred: e.g. a balance of 40 plus 100
                            // becomes 140, which is saved and displayed.
                            if (purchaseResult == 0) {
                                //coins transferred
                                mCoins += coins;
                                mSQLite.setConfigCoins(mCoins);
                                ((TextView) findViewById(R.id.txtPkglCoins)).
                                        setText(String.valueOf(mCoins));
                            }
                        }
                    }, null);
        }
    }

    //CoinsDialogCU.NoticeDialogListener
    @Override
    public void onPurchaseCoinsCUClick(String passwd, String sku) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

        // Without a sku a toast is shown and nothing is transferred.
        if (sku == null) {
            Toast.makeText(this, getResources().getText(R.string.tf_transfer_missing), Toast.LENGTH_SHORT).show();
        } else
            mMyTelephonyManager.transferMoney(passwd, sku);
    }

    public void showBuyCoinsDialog(View v) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);
        _showBuyCoinsDialogPlayStoreVersion();
    }

    /**
     * Reads the balance from the database rather than from the broadcast, then shows it.
     */
    BroadcastReceiver mNotifyRunningActBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsVolumeOn)
                mSoundPool.play(mCoinsBellSoundID, 1, 1, 7, 0, 1);
            mCoins = mSQLite.getConfigCoins();
            ((TextView) findViewById(R.id.txtPkglCoins)).
                    setText(String.valueOf(mCoins));
        }
    };
}
