/*
 * Shows one puzzle package's trophy: a hidden picture with a cover image chosen by how many of the
 * package's levels are solved, plus the coin balance and a coin-buying flow. onCreate opens the
 * SQLite store and reads the package ID and level count from the launching intent. onResume builds
 * sounds, registers a coin-transfer receiver and redraws the trophy, and onPause undoes the first
 * two. Coins are re-read from the database on each transfer broadcast and written back after a
 * consumed store purchase, keeping the on-screen count equal to mCoins.
 */
package com.pelvavan.showme.woman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavan.showme.woman.billing.PurchaseCoins;
import com.pelvavan.showme.woman.dialog.CoinsDialog;
import com.pelvavan.showme.woman.dialog.CoinsDialogCU;
import com.pelvavan.showme.woman.sqlite.SQLite;
import com.pelvavan.showme.woman.util.MyTelephonyManager;
import com.pelvavan.showme.woman.util.SoundPoolManager;

import java.util.Locale;

public class PackageTrophy extends AppCompatActivity implements CoinsDialog.NoticeDialogListener, CoinsDialogCU.NoticeDialogListener {

    /**
     * Sample size used to decode the large drawables, set once in onCreate from the screen height.
     */
    private int mImageRatio;
    private SQLite mSQLite;
    private int mPkgID;
    private int mLevels;
    private int mCoins;
    private SoundPool mSoundPool;
    private int mClickSoundID;
    /**
     * Read once in onCreate and decides whether mSoundPool is built in onResume; the pool is null
     * when volume is off, which is why every play call is guarded by this flag.
     */
    private boolean mIsVolumeOn;
    private LocalBroadcastManager mLocalBroadcastManager;
    private PurchaseCoins mPurchaseCoins;
    private MyTelephonyManager mMyTelephonyManager;
    private int mCoinsBellSoundID;

    /**
     * Height in pixels the puzzle drawables are drawn at; dividing it by the usable screen height
     * gives mImageRatio.
     */
    public static final int DRAWABLE_IMAGE_HEIGHT = 1280;
    final int RC_REQUEST = 10001; // some arbitrary number to associate with google play purchase


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.package_trophy_activity);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        mSQLite = new SQLite(this);

        if (!mSQLite.open())
            this.finish();

        mIsVolumeOn = mSQLite.getConfigVolume();

        // Calculate the size of big images inside the resource directory
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels - getResources().getDimensionPixelSize(R.dimen.top_bar_height);
        // Integer division: 1280 over a usable height of 600 px gives 2, so images decode at half
        // size; a usable height above 1280 gives 0, which BitmapFactory treats like 1.
        mImageRatio = DRAWABLE_IMAGE_HEIGHT / screenHeight;

        // The launching intent must carry pkg_id and level_count extras, since getExtras() returns
        // null for an intent without extras.
        mPkgID = getIntent().getExtras().getInt("pkg_id");
        String pkgText = getString(R.string.pkg_name_caption) + " " + mPkgID;
        ((TextView)findViewById(R.id.txtPkglSecondaryTitle)).setText(pkgText);
        mLevels = getIntent().getExtras().getInt("level_count");
        mCoins = mSQLite.getConfigCoins();
        ((TextView)findViewById(R.id.txtPkglCoins)).setText(String.valueOf(mCoins));

        mMyTelephonyManager = new MyTelephonyManager(this);
    }

    /**
     * Active only between onResume and onPause. The broadcast carries no amount, so the balance is
     * re-read from the database, and the bell plays only when volume is on and the pool exists.
     */
    BroadcastReceiver mNotifyRunningActBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsVolumeOn)
                mSoundPool.play(mCoinsBellSoundID, 1, 1, 7, 0, 1);
            // reload coins
            mCoins = mSQLite.getConfigCoins();
            ((TextView)findViewById(R.id.txtPkglCoins)).setText(String.valueOf(mCoins));
        }
    };


    @Override
    protected void onResume() {
        super.onResume();

        // Registration here pairs with the unregister in onPause, so transfers are only reflected
        // while this screen is in the foreground.
        mLocalBroadcastManager.registerReceiver(mNotifyRunningActBroadcast, new IntentFilter("com.pelvavan.showme.woman._NOTIFY_TRANSFERRED_COINS"));

        if (mIsVolumeOn) {
            mSoundPool = new SoundPoolManager().buildSoundPool();
            mClickSoundID = mSoundPool.load(this, R.raw.click, 1);
            mCoinsBellSoundID = mSoundPool.load(this, R.raw.bell, 1);
        }
        // Reload the trophy
        _reloadTrophyScreenProgress();
        // The notification service runs only while this screen is in the background: it is stopped
        // here and started again in onPause.
        stopService(new Intent(this, NotificationService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocalBroadcastManager.unregisterReceiver(mNotifyRunningActBroadcast);
        // The pool is rebuilt on every resume, so it is released on each pause and nulled so a
        // released pool is never played.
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
        mSQLite.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper sees results only after its setup has finished; any request code it
        // does not claim goes to the default handling.
        if ((mPurchaseCoins != null) && mPurchaseCoins.isSetupDone()) {
            // Pass on the activity result to the helper for handling
            boolean b = mPurchaseCoins.handleActivityResult(requestCode, resultCode, data);
            if (!b) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
           }
        }
    }


    /**
     * Decodes the hidden picture, then the cover for the current solved count over it. Example:
     * package 3 with 4 of 10 levels solved shows puzzle_pkg_3 under puzzle_pkg_3_cv_4. Once solved
     * reaches mLevels, no cover is decoded and the cover view is left unchanged.
     */
    public void _reloadTrophyScreenProgress() {

        final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = mImageRatio;

        // Load hidden picture
        Bitmap bm;
        int solved = mSQLite.getPackageLevelSolvedCount(mPkgID);
        bm = BitmapFactory.decodeResource(getResources(), _getBackgroundImageRes(), bmOptions);
        ((ImageView)findViewById(R.id.imgHiddenTrophy)).setImageBitmap(bm);
        findViewById(R.id.imgHiddenTrophy).setVisibility(View.VISIBLE);

        // Load cover picture while the package is not fully solved
        if (solved < mLevels) {
            bm = BitmapFactory.decodeResource(getResources(), _getCoverImageRes(solved), bmOptions);
            ((ImageView)findViewById(R.id.imgCoverTrophy)).setImageBitmap(bm);
            findViewById(R.id.imgCoverTrophy).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Looks up a drawable ID by field name through reflection on R.drawable. A name with no
     * matching field returns 0 instead of throwing, so callers receive 0 for a missing image.
     */
    private int _getResource(String name) {
        int id = 0;
        try {
            id = R.drawable.class.getField(name).getInt(null);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        return id;
    }


    private int _getBackgroundImageRes() {
        // Locale.US keeps the digits ASCII, so the name matches the resource field whatever the
        // device locale.
        String s = String.format(Locale.US, "puzzle_pkg_%d", mPkgID);
        return _getResource(s);
    }


    private int _getCoverImageRes(int qty) {
        String s = String.format(Locale.US, "puzzle_pkg_%d_cv_%d", mPkgID, qty);
        return _getResource(s);
    }


    /**
     * Creates the billing helper on first use and reuses it afterwards. The store dialog opens
     * only when setup reports 0; any other result shows a toast instead.
     */
    private void _showBuyCoinsDialogPlayStoreVersion() {
        if (mPurchaseCoins == null) {
            mPurchaseCoins = new PurchaseCoins(this);
        }

        // Start up In-App billing
        mPurchaseCoins.setupPurchase(new PurchaseCoins.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(int result) {
                if (result != 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.abt_play_store_missing, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    CoinsDialog dialog = new CoinsDialog();
                    dialog.show(getFragmentManager(), "purchaseCoinsPSDLG");
                }
            }
        });
    }


    /**
     * Shows the CU coins dialog, whose choice comes back through onPurchaseCoinsCUClick.
     */
    private void _showBuyCoinsDialogCUVersion() {

        CoinsDialogCU dialog = new CoinsDialogCU();
        dialog.show(getFragmentManager(), "purchaseCoinsCUDLG");
    }


    /***************************************************************/
    /***************** Button click listener ***********************/
    /***************************************************************/


    public void goBackToLevels(View v) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);
        this.finish();
    }


    /***************************************************************/
    /****************** In app purchase stuff **********************/
    /***************************************************************/


    @Override
    public void onPurchaseCoinsClick(String sku, int action) {
        // Callback from CoinsDialog; a null sku only shows the store-missing toast and starts no
        // purchase.
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

        if (sku == null) {
            Toast toast = Toast.makeText(this, getResources().getText(R.string.abt_play_store_missing), Toast.LENGTH_SHORT);
            toast.show();
        }
        else {
            // Runs once the bought item is consumed. On result 0 the granted coins are added to
            // mCoins, saved and shown; other results change nothing. Example: 25 coins held plus a
            // 100-coin pack stores 125.
            final PurchaseCoins.OnConsumeFinishedListener consumeFinishedListener = new PurchaseCoins.OnConsumeFinishedListener() {
                @Override
                public void OnConsumeFinished(int result, int coins, Bundle data) {
                    if (result == 0) {
                        mCoins = mCoins + coins;
                        // Update coins into db
                        mSQLite.setConfigCoins(mCoins);
                        ((TextView)findViewById(R.id.txtPkglCoins)).setText(String.valueOf(mCoins));
                    }
                }
            };

            final PurchaseCoins.OnPurchaseFinishedListener purchaseFinishedListener = new PurchaseCoins.OnPurchaseFinishedListener() {

                int resString;

                @Override
                public void OnPurchaseFinished(int result) {
                    // Results 1 and 2 map to failure messages; 0 and any other code leave
                    // resString at 0, so no toast appears, and coins are credited only by the
                    // consume listener.
                    switch (result)  {
                        case 1:
                            resString = R.string.abt_play_store_purcahse_operation_failed;
                            break;
                        case 2:
                            resString = R.string.abt_play_store_purcahse_auth_failed;
                            break;
                        default:
                            resString = 0;
                            break;
                    }
                    // Report a failed purchase
                    if (resString > 0) {
                        Toast toast = Toast.makeText(PackageTrophy.this, getResources().getText(resString), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            };

            // mPurchaseCoins is already set here, because the store dialog is opened only from the
            // setup callback of the helper created in _showBuyCoinsDialogPlayStoreVersion.
            mPurchaseCoins.goPurchase(this, sku, RC_REQUEST, purchaseFinishedListener, consumeFinishedListener, null);
        }
    }

    @Override
    public void onPurchaseCoinsCUClick(String passwd, String sku) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

        // A null sku only shows the transfer-missing toast; otherwise the password and sku are
        // passed to MyTelephonyManager.
        if (sku == null) {
            Toast toast = Toast.makeText(this, getResources().getText(R.string.tf_transfer_missing), Toast.LENGTH_SHORT);
            toast.show();
        }
        else {
            mMyTelephonyManager.transferMoney(passwd, sku);
        }
    }

    /**
     * This button handler opens the store version of the buy dialog, not the CU version.
     */
    public void showBuyCoinsDialog(View v) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

        _showBuyCoinsDialogPlayStoreVersion();
    }


}
