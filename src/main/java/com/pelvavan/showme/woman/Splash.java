/*
 * Launch screen that prepares the app and then hands over to Packages. Before the activity itself
 * is created, it gives the wallet SDK the application context and, when a wallet is installed,
 * starts its proof-of-attention flow. It then opens the SQLite database and, on a first run, fills
 * it from the bundled gdata.json asset. It also grants the starting coins, stores the current time
 * as the last date and resets the rate-it preference. After one second it opens Packages and
 * closes itself.
 */
package com.pelvavan.showme.woman;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.appcoins.util;
import com.pelvavan.showme.woman.sqlite.SQLite;

import java.io.IOException;
import java.io.InputStream;

public class Splash extends AppCompatActivity {
    final int SPLASH_DISPLAY_DURATION = 1000; // Millisec
    final int INITIAL_COINS = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both run before super.onCreate, and the context is handed to WalletUtils ahead of the
        // wallet check in launchPOA.
        setApplicationContextSDK();
        launchPOA();
        super.onCreate(savedInstanceState);

        SQLite sqLite = new SQLite(this);

        if (!sqLite.open()) {
            finish(); //Problem with the DB - exits the app
            return;
        }

        // An uncreated database means a first run, so the seed data and starting values are
        // written only then.
        if (!sqLite.databaseCreated()) {
            InputStream jsonStream;

            try {
                jsonStream = getAssets().open("gdata.json", AssetManager.ACCESS_BUFFER);
            } catch (IOException e) {
                String msg = getString(R.string.app_name) + "\n" + getString(R.string.app_db_create_error);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                finish(); //Problem with the DB - exits the app
                return;
            }

            sqLite.fillDatabaseFromJsonFile(jsonStream);
            // Every new install starts with 200 coins.
            sqLite.setConfigCoins(INITIAL_COINS);
            sqLite.setConfigLastDT(System.currentTimeMillis());

            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean(Packages.RATE_IT_DONT_SHOW_AGAIN, false)
                    .apply();
        }

        /* New Handler to start the Packages-Activity
         * and close this Splash-Screen after a short delay.*/
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                /* Create an Intent that will start the Packages-Activity. */
                Intent mainIntent = new Intent(Splash.this, Packages.class);
                // Finishing right after starting Packages keeps the splash out of the back stack,
                // so Back never returns to it.
                Splash.this.startActivity(mainIntent);
                Splash.this.finish();
            }
        }, SPLASH_DISPLAY_DURATION);
    }

    /**
     * Without an installed wallet, nothing is started.
     */
    public void launchPOA() {
        if (WalletUtils.hasWalletInstalled()) {
            util.startPOA(getApplication(), this);
        }
    }

    public void setApplicationContextSDK() {
        WalletUtils.setContext(getApplicationContext());
    }
}
