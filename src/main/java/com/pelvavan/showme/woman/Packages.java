/*
 * Runs the package list screen: a ListView filled from a database cursor, a settings menu of
 * volume, restore and help buttons that slides in and out, and a once-a-day coin award. onCreate
 * opens SQLite, loads sounds, works out how far to scroll the list and prebuilds both menu
 * animations. onResume refreshes the rate button, volume icon and list, and may grant coins. The
 * toggle and the animation listeners share two menu flags, and row or button taps close the menu
 * by forcing the visible flag before toggling. The notification service is stopped on resume and
 * restarted on pause.
 */
package com.pelvavan.showme.woman;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvavan.showme.woman.adapter.PackageAdapter;
import com.pelvavan.showme.woman.dialog.AwardCoinsDialog;
import com.pelvavan.showme.woman.dialog.ConfirmDialog;
import com.pelvavan.showme.woman.dialog.ConfirmRateItDialog;
import com.pelvavan.showme.woman.sqlite.SQLite;
import com.pelvavan.showme.woman.util.AppTools;
import com.pelvavan.showme.woman.util.SoundPoolManager;

/**
 * Main screen listing the puzzle packages, with the settings menu.
 */
public class Packages extends AppCompatActivity implements AdapterView.OnItemClickListener, ConfirmDialog.NoticeDialogListener, ConfirmRateItDialog.NoticeDialogListener {

    /**
     * Coins granted per daily award; also passed to the award dialog as award_coins.
     */
    final int AWARD_COINS=2;
    /**
     * Preference key set once the user has rated; on resume it dims the rate button and disables
     * it.
     */
    public static final String RATE_IT_DONT_SHOW_AGAIN = "pref_rateItDontShowAgain";
    private SQLite mSQLite;
    private AnimatorSet mShowSettings;
    private AnimatorSet mHideSettings;
    /**
     * True while a show or hide animation runs; any toggle requested meanwhile is dropped.
     */
    private boolean mLockSettingAnimation = false;
    private boolean mIsSettingsVisible = false;
    /**
     * Number of rows kept above the saved package when the list is scrolled to it.
     */
    private int mMovedPositionPkg;
    private SoundPool mSoundPool;
    private int mLockedSoundID;
    private int mClickSoundID;
    private boolean mIsVolumeOn;
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.packages_activity);
        // Init SQLite stuff
        mSQLite = new SQLite(this);

        if (!mSQLite.open())
            this.finish();

        ((ListView)findViewById(R.id.pkgList)).setOnItemClickListener(this);

        // Build sound pool
        mSoundPool = new SoundPoolManager().buildSoundPool();
        mLockedSoundID = mSoundPool.load(this, R.raw.locked, 1);
        mClickSoundID = mSoundPool.load(this, R.raw.click, 1);
        mIsVolumeOn = mSQLite.getConfigVolume();

        // Calculate number of pkg moving positions based on screen height.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float shadowImageHeight = getResources().getDimension(R.dimen.pkg_shadow_image_height);
        // Rows that fit on screen, less 3. Example: a 1920 px screen with a 160 px row image gives
        // 12 - 3 = 9.
        mMovedPositionPkg = (int) (metrics.heightPixels / shadowImageHeight) - 3;
        // Prepare animation of the settings menu
        _prepareSettingsMenuAnimation();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once rated, the button is greyed to 40% and its click listener removed; otherwise only
        // its full opacity is restored.
        if (mPreferences.getBoolean(RATE_IT_DONT_SHOW_AGAIN, false)) {
            findViewById(R.id.btnRateUs).setAlpha(0.4f);
            findViewById(R.id.btnRateUs).setOnClickListener(null);
        }
        else
            findViewById(R.id.btnRateUs).setAlpha(1.0f);

        // Also writes the current volume flag back to the database, as every _setVolumeStatus call
        // does.
        _setVolumeStatus(findViewById(R.id.btnVolume));
        // Reload package screen items
        _reloadPackageScreenInfo();

        // Check if we have to award a coin
        if (!mSQLite.reachedEndOfGame() && AppTools.awardCoinsToday(mSQLite.getConfigLastDT())) {
            // No award is given once the game has ended; otherwise AppTools decides from the last
            // award time. After the dialog is shown, the database is credited and the award time
            // is set to now, so the next check counts from this moment.
            Bundle args = new Bundle();
            args.putInt("award_coins", AWARD_COINS);
            // Display the dialog
            AwardCoinsDialog dialog = new AwardCoinsDialog();
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "awardCoinsDLG");
            // Awards this coin to the user
            mSQLite.setConfigCoins(mSQLite.getConfigCoins()+AWARD_COINS);
            mSQLite.setConfigLastDT(System.currentTimeMillis());
        }

        // Close notifications
        stopService(new Intent(this, NotificationService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The service is restarted on every pause with a count of 1 and the awarded flag set to
        // false.
        Intent intService = new Intent(this, NotificationService.class);
        intService.putExtra(NotificationService.NOTIFICATION_COUNT, 1);
        intService.putExtra(NotificationService.NOTIFICATION_AWARDED, false);
        // Start notification
        startService(intService);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unlike the volume flag, the pool is built once in onCreate whatever the volume, so it is
        // released only here.
        mSoundPool.release();
        mSQLite.close();
    }


    private void _reloadPackageScreenInfo() {
        // Cursor columns _id and c feed the package number and percent text views.
        final String[] from = new String[]{"_id", "c"};
        Cursor cur = mSQLite.getPackageMainScreenInfo();
        PackageAdapter adapter = new PackageAdapter(this, R.layout.package_entry, cur, from, new int[]{R.id.txtPkgNumber, R.id.txtPkgPercent}, 0);
        ListView lv = (ListView)findViewById(R.id.pkgList);
        // The adapter that the new one replaces closes its cursor
        if (lv.getAdapter() != null)
            ((PackageAdapter) lv.getAdapter()).changeCursor(null);
        lv.setAdapter(adapter);
        // Scrolls so the saved package sits mMovedPositionPkg rows down. Example: a saved ID of 15
        // with 9 moved positions selects row 6; IDs below 9 clamp to row 0.
        int pos = mSQLite.getConfigPkgID();
        pos = pos - mMovedPositionPkg;
        lv.setSelection((pos >= 0) ? pos : 0);
    }


    /**
     * The lock drops any toggle requested while an animation is still running, so show and hide
     * never overlap. The visibility flag flips at start; the hide's end sets it false again.
     */
    private void _changeSettingsMenuVisibility() {

        if (!mLockSettingAnimation) {
            mLockSettingAnimation = true;
            if (!mIsSettingsVisible) {
                mShowSettings.start();
            }
            else {
                mHideSettings.start();
            }
            mIsSettingsVisible = !mIsSettingsVisible;
        }
    }


    private void _setVolumeStatus(View v) {
        // Persists the flag on every call, then shows the matching icon.
        mSQLite.setConfigVolume(mIsVolumeOn);
        int drawable_id = (mIsVolumeOn) ? R.drawable.ic_volume_on : R.drawable.ic_volume_off;
        ((ImageView)v).setImageDrawable(ContextCompat.getDrawable(this, drawable_id));
    }


    private void _prepareSettingsMenuAnimation() {
        Interpolator decelerateInterpolator = new DecelerateInterpolator();
        Interpolator accelerateInterpolator = new AccelerateInterpolator();

        View ivVolume = findViewById(R.id.btnVolume);
        View ivRestore = findViewById(R.id.btnRestore);
        View ivHelp = findViewById(R.id.btnHelp);

        float settingSize = getResources().getDimension(R.dimen.top_bar_buttons_setting_size);
        float settingMargin = getResources().getDimension(R.dimen.top_bar_buttons_setting_margin_to_top);
        // Button slots are settingSize + settingMargin apart, and each button slides down by
        // initPos. Example: size 48, margin 8 and volume margin 16 give topMargin 56 and initPos
        // 72, so volume moves from 0 to 72, restore from 56 to 128 and help from 112 to 184.
        float topMargin = settingSize + settingMargin;
        float volumeMargin = getResources().getDimension(R.dimen.top_bar_button_volume_margin_to_button_setting);
        float initPos = topMargin + volumeMargin;

        // Prepare animation to show volume, restore and help button
        mShowSettings = new AnimatorSet();
        // Each button slides and fades in 150 ms; restore starts 50 ms and help 100 ms after
        // volume, so the whole show takes 250 ms.
        mShowSettings.play(_buildAnimation(ivVolume, decelerateInterpolator, 0f, initPos, 0.0f, 1.0f));
        mShowSettings.play(_buildAnimation(ivRestore, decelerateInterpolator, topMargin, initPos + topMargin, 0.0f, 1.0f)).after(50);
        mShowSettings.play(_buildAnimation(ivHelp, decelerateInterpolator, topMargin * 2, initPos + topMargin * 2, 0.0f, 1.0f)).after(100);
        // Adding listener to make visible before and unlock after
        mShowSettings.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The buttons are made visible before any motion because a finished hide leaves
                // them GONE.
                findViewById(R.id.btnVolume).setVisibility(View.VISIBLE);
                findViewById(R.id.btnRestore).setVisibility(View.VISIBLE);
                findViewById(R.id.btnHelp).setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                // Ending the show only unlocks, since the visible flag was already set to true
                // when the toggle started it.
                mLockSettingAnimation = false;
            }
        });

        // Prepare animation to hide volume, restore and help button
        mHideSettings = new AnimatorSet();
        // The hide runs in reverse order, help first and volume last, each moving back up by
        // initPos.
        mHideSettings.play(_buildAnimation(ivHelp, accelerateInterpolator, initPos + topMargin * 2, topMargin * 2 , 1.0f, 0.0f));
        mHideSettings.play(_buildAnimation(ivRestore, accelerateInterpolator, initPos + topMargin, topMargin, 1.0f, 0.0f)).after(50);
        mHideSettings.play(_buildAnimation(ivVolume, accelerateInterpolator, initPos, 0f, 1.0f, 0.0f)).after(100);
        // Adding listener to make in-visible after
        mHideSettings.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The views are removed only after the whole set ends, so all three fades finish
                // first.
                findViewById(R.id.btnVolume).setVisibility(View.GONE);
                findViewById(R.id.btnRestore).setVisibility(View.GONE);
                findViewById(R.id.btnHelp).setVisibility(View.GONE);
                // Reset here as well, so the flag is false after any hide, even one a caller
                // started by forcing it true.
                mIsSettingsVisible = false;
                mLockSettingAnimation = false;
            }
        });
    }

    /**
     * Pairs a y move and an alpha fade on one view, with the same interpolator and duration,
     * played together.
     */
    private AnimatorSet _buildAnimation(View v, Interpolator i, float begin, float end, float alphaBegin, float alphaEnd) {
        final int ANIMATION_TIME = 150;

        ObjectAnimator objAnim = ObjectAnimator.ofFloat(v, "y", begin, end);
        objAnim.setDuration(ANIMATION_TIME);
        objAnim.setInterpolator(i);

        ValueAnimator alphaAnim = ObjectAnimator.ofFloat(v, "alpha", alphaBegin, alphaEnd);
        alphaAnim.setDuration(ANIMATION_TIME);
        alphaAnim.setInterpolator(i);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(objAnim, alphaAnim);
        return animSet;
    }


    /*************************************************************/
    /*********************** Listeners ***************************/
    /*************************************************************/


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Forcing the flag makes the toggle choose the hide animation, so a row tap closes the
        // menu; if the menu is already closed, the hide runs on GONE views and its end leaves them
        // GONE.
        mIsSettingsVisible = true;
        _changeSettingsMenuVisibility();
    }

    @Override
    public void onAcceptClick(int index) {
        // Restore the game
        mSQLite.restoreGame();
        // Called when the restore confirmation is accepted; the index is ignored and the list is
        // rebuilt from the reset database.
        _reloadPackageScreenInfo();
    }

    @Override
    public void onRateItClick() {
        // The don't-show flag is stored only when rateApp reports success, so an unsuccessful
        // attempt leaves the button active.
        boolean rated = AboutIt.rateApp(this);
        if (rated)
            mPreferences.edit().putBoolean(RATE_IT_DONT_SHOW_AGAIN, true).apply();
    }

    /*************************************************************/
    /**************** Button listener functions ******************/
    /*************************************************************/


    public void showRateUs(View v) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

        // Closes the menu the same way a row tap does, before the rate dialog opens.
        mIsSettingsVisible = true;
        _changeSettingsMenuVisibility();

        ConfirmRateItDialog dialog = new ConfirmRateItDialog();
        dialog.show(getFragmentManager(), "rateItDLG");
    }

    public void showSettings(View v) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

        _changeSettingsMenuVisibility();
    }

    public void setVolumeOnOff(View v) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

        // The click plays before the toggle, so switching volume off still clicks and switching it
        // on is silent.
        mIsVolumeOn = !mIsVolumeOn;
        _setVolumeStatus(v);
    }

    public void restoreGame(View v) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

        // Toggles the menu before the confirmation opens; accepting it calls onAcceptClick.
        _changeSettingsMenuVisibility();

        Bundle args = new Bundle();
        args.putInt("resource_title", R.string.app_name);
        args.putString("string_msg", getString(R.string.app_restore_game));

        // Display the dialog
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "restoreGameDLG");
    }

    public void showHelp(View v) {
        if (mIsVolumeOn)
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

        _changeSettingsMenuVisibility();

        Intent intent = new Intent(this, AboutIt.class);
        startActivity(intent);
    }

    public void showPackageLevels(View v) {
        mIsSettingsVisible = true;
        _changeSettingsMenuVisibility();

        // Rows carry a lock_status tag: 1 shakes the row's lock image, and any other value stores
        // the row's pkg_id tag as the config package and opens PackageLevels. A view without the
        // tag only closes the menu.
        Object oTag = v.getTag(R.id.lock_status);
        if (oTag != null) {
            int lock_status = (Integer) oTag;
            if (lock_status == 1) {
                if (mIsVolumeOn)
                    mSoundPool.play(mLockedSoundID, 1, 1, 7, 0, 1);

                // Locked animation
                View lock = ((View)v.getParent()).findViewById(R.id.imgLock);
                animateLockedFrame(lock);
            }
            else {
                if (mIsVolumeOn)
                    mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);

                // Save the package ID to the config table.
                mSQLite.setConfigPkgID((Integer)v.getTag(R.id.pkg_id));
                Intent intent = new Intent(this, PackageLevels.class);
                startActivity(intent);
            }
        }
    }

    /**
     * The angle runs from -5 to 5 degrees through a five-cycle sine, so the fraction swings
     * between -1 and 1 and the angle between -15 and 5 degrees. The sine ends at fraction 0, which
     * maps to -5 degrees, so the end listener sets the rotation back to 0.
     */
    public static void animateLockedFrame(final View v) {
        ObjectAnimator animShake = ObjectAnimator.ofFloat(v, "rotation", -5f, 5f);
        animShake.setDuration(500);
        animShake.setInterpolator(new CycleInterpolator(5));
        animShake.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                v.setRotation(0f);
            }
        });
        animShake.start();
    }

}
