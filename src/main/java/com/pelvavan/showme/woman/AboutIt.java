/*
 * Shows the app version and a rate-us block, and opens this package's store listing. onCreate
 * fills the version label from the package manager. onResume hides the rate-us views once the
 * shared preference flag is set. openMarket sets that flag only when rateApp actually started the
 * store activity, so a device without a store app keeps showing the prompt. rateApp is static and
 * needs only a Context.
 */
package com.pelvavan.showme.woman;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class AboutIt extends AppCompatActivity {
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutit_activity);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Locale.US fixes the formatting regardless of device locale, e.g. versionName "1.2"
            // gives "v1.2"; if the lookup fails the label keeps its layout text.
            String t = String.format(Locale.US, "v%s",
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            ((TextView) findViewById(R.id.txtAppVersion)).setText(t);
        } catch (PackageManager.NameNotFoundException exception) {
            //ignore
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Defaults to false, so the prompt stays visible until openMarket succeeds once.
        boolean dontShowAgain = mPreferences.getBoolean(Packages.RATE_IT_DONT_SHOW_AGAIN, false);
        int visibility = dontShowAgain ? View.GONE : View.VISIBLE;
        findViewById(R.id.txtRateUsText).setVisibility(visibility);
        findViewById(R.id.imgPlayStore).setVisibility(visibility);
        findViewById(R.id.txtRateUsThanx).setVisibility(visibility);
        // The bag image is only ever made visible here, never hidden again; otherwise its state
        // comes from the layout.
        if (dontShowAgain)
            findViewById(R.id.imgPlayStoreBag).setVisibility(View.VISIBLE);
    }

    /**
     * Unlike openMarket, this does not set the don't-show-again flag.
     */
    public void openMarketAPK(View v) {
        rateApp(this);
    }

    public void openMarket(View v) {
        if (rateApp(AboutIt.this))
            mPreferences.edit().putBoolean(Packages.RATE_IT_DONT_SHOW_AGAIN, true).apply();
    }

    /**
     * Returns true when a market: intent was started, false with a long toast when no activity can
     * handle it.
     */
    public static boolean rateApp(Context context) {
        boolean result = true;
        String pkgName = context.getPackageName();
        try {
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
        } catch (ActivityNotFoundException anfe) {
            result = false;
            Toast.makeText(context, context.getResources().getText(R.string.abt_play_store_missing),
                    Toast.LENGTH_LONG).show();
        }
        return result;
    }

}
