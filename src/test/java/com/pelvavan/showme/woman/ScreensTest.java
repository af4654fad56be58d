/*
 * Checks the game's screens outside a level, on the game started by GameTest. It covers Splash's
 * first and later starts, the Packages list with its locks, settings menu, rate prompt and daily
 * award, the PackageLevels grid, the trophy screen and AboutIt. State is set through db and the
 * default shared preferences, screens are opened with Robolectric, and results are read from
 * views, started intents and db.
 */
package com.pelvavan.showme.woman;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavan.showme.woman.util.AppTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends GameTest {
    /**
     * The store link that the rate dialog and AboutIt are both expected to open.
     */
    private static final String MARKET = "market://details?id=com.pelvavan.showme.woman";

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private View row(Packages packages, int position) {
        // Idling first lets the list lay out its rows before a child is read.
        idle(0);
        return ((ListView) packages.findViewById(R.id.pkgList)).getChildAt(position);
    }

    @Test
    public void splashLoadsTheGameOnceThenOpensPackages() {
        // The first start (in startGame) loaded the packages, coins, date and rate-it preference
        Cursor pkgs = db.getPackageMainScreenInfo();
        assertEquals(2, pkgs.getCount());
        // getInt is called without moving the cursor, so it already sits on its first row, package
        // 1, which is unlocked.
        assertEquals(0, pkgs.getInt(pkgs.getColumnIndex("locked")));
        assertEquals(4, db.getPackageLevels(1));
        assertEquals(6, db.getPackageLevels(2));
        assertEquals(200, db.getConfigCoins());
        // The first start stores the current time as the last award time, so no award is due
        // today.
        assertFalse(AppTools.awardCoinsToday(db.getConfigLastDT()));
        // Reading with a default of true shows that the first start wrote the preference as false.
        assertFalse(prefs().getBoolean(Packages.RATE_IT_DONT_SHOW_AGAIN, true));

        // A later start keeps the progress and opens Packages after 1 s
        db.unlockLevel(1, 1, 4);
        db.setConfigCoins(7);
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // Nothing has started at 950 ms; 50 ms more reaches Splash's 1 s delay.
        idle(950);
        assertNull(nextStarted());
        idle(50);
        assertEquals(Packages.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // A later start keeps solved levels and coins as they were, so the game data is loaded
        // only on the first start.
        assertTrue(db.isLevelSolved(1, 1));
        assertEquals(7, db.getConfigCoins());
    }

    @Test
    public void packageListOpensOnlyUnlockedPackages() {
        ActivityController<Packages> screen = open(Packages.class, new Intent(app, Packages.class));
        Packages packages = screen.get();
        assertEquals("Package 1", ((TextView) row(packages, 0).findViewById(R.id.txtPkgNumber)).getText());
        assertEquals("0%", ((TextView) row(packages, 0).findViewById(R.id.txtPkgPercent)).getText());
        assertEquals(View.VISIBLE, row(packages, 1).findViewById(R.id.imgLock).getVisibility());

        row(packages, 1).findViewById(R.id.txtPkgBGGreen).performClick();
        // Tapping the locked package 2 starts nothing.
        assertNull(nextStarted());

        db.unlockLevel(1, 1, 4);
        db.unlockLevel(1, 2, 4);
        // The adapter's cursor is kept so the test can check that the refresh on resume closes it.
        Cursor shown = ((CursorAdapter) ((ListView) packages.findViewById(R.id.pkgList)).getAdapter()).getCursor();
        screen.pause().resume();
        assertTrue(shown.isClosed());
        // Two of package 1's four levels solved gives 50%, and package 2 is no longer locked.
        assertEquals("50%", ((TextView) row(packages, 0).findViewById(R.id.txtPkgPercent)).getText());
        assertEquals(View.GONE, row(packages, 1).findViewById(R.id.imgLock).getVisibility());
        row(packages, 1).findViewById(R.id.txtPkgBGGreen).performClick();
        assertEquals(PackageLevels.class.getName(), nextStarted().getComponent().getClassName());
        // Opening a package stores its id as the current package, which the level grid later
        // follows.
        assertEquals(2, db.getConfigPkgID());
    }

    @Test
    public void settingsMenuTogglesVolumeRestoresAndHelps() {
        Packages packages = open(Packages.class, new Intent(app, Packages.class)).get();
        View volume = packages.findViewById(R.id.btnVolume);
        // The menu opens with an animation; 500 ms lets it end with the buttons shown.
        packages.showSettings(null);
        idle(500);
        assertEquals(View.VISIBLE, volume.getVisibility());

        volume.performClick();
        // Turning the volume off is stored in db, and the button switches to the volume-off
        // drawable.
        assertFalse(db.getConfigVolume());
        assertEquals(R.drawable.ic_volume_off, shadowOf(((ImageView) volume).getDrawable()).getCreatedFromResId());

        db.unlockLevel(1, 1, 4);
        db.unlockLevel(1, 2, 4);
        packages.findViewById(R.id.btnRestore).performClick();
        idle(500);
        // Restore closes the menu and asks for confirmation; accepting clears the progress and
        // locks package 2 again.
        assertEquals(View.GONE, volume.getVisibility());
        accept(packages, "restoreGameDLG");
        assertFalse(db.isLevelSolved(1, 1));
        assertEquals(View.VISIBLE, row(packages, 1).findViewById(R.id.imgLock).getVisibility());

        packages.findViewById(R.id.btnHelp).performClick();
        assertEquals(AboutIt.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void rateItOpensTheStoreOnceThenDimsTheButton() {
        ActivityController<Packages> screen = open(Packages.class, new Intent(app, Packages.class));
        View rate = screen.get().findViewById(R.id.btnRateUs);
        rate.performClick();
        accept(screen.get(), "rateItDLG");
        // Accepting the rate dialog opens the store and sets the don't-show-again flag.
        assertEquals(MARKET, nextStarted().getDataString());
        assertTrue(prefs().getBoolean(Packages.RATE_IT_DONT_SHOW_AGAIN, false));

        screen.pause().resume();
        // After a resume the rate button is dimmed to 0.4 alpha and has no click listener.
        assertEquals(0.4f, rate.getAlpha(), 0.01f);
        assertFalse(rate.hasOnClickListeners());
    }

    @Test
    public void dailyAwardOnceADayUntilTheGameIsOver() {
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // A last award time two days back makes an award due when Packages opens.
        db.setConfigLastDT(twoDaysAgo);
        ActivityController<Packages> screen = open(Packages.class, new Intent(app, Packages.class));
        assertNotNull(dialog(screen.get(), "awardCoinsDLG"));
        // The daily award adds 2 coins, so 200 becomes 202, and the last award time moves to
        // today.
        assertEquals(202, db.getConfigCoins());
        assertFalse(AppTools.awardCoinsToday(db.getConfigLastDT()));
        screen.pause().resume();
        // Resuming on the same day gives no further coins.
        assertEquals(202, db.getConfigCoins());

        for (int pkg = 1; pkg <= 2; pkg++)
            for (int lvl = 1; lvl <= db.getPackageLevels(pkg); lvl++)
                db.unlockLevel(pkg, lvl, db.getPackageLevels(pkg));
        db.setConfigLastDT(twoDaysAgo);
        screen.pause().resume();
        // With every level of both packages solved, even a due award grants nothing.
        assertEquals(202, db.getConfigCoins());
    }

    @Test
    public void levelGridOpensSolvedAndFirstUnsolvedLevels() {
        db.unlockLevel(1, 1, 4);
        PackageLevels grid = open(PackageLevels.class, new Intent(app, PackageLevels.class)).get();
        assertEquals("Package 1", text(grid, R.id.txtPkglSecondaryTitle));
        assertEquals("200", text(grid, R.id.txtPkglCoins));
        // Level 1 is solved, level 2 is the first unsolved level and open, and level 3 stays
        // locked.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.imgOkL1).getVisibility());
        assertEquals(View.GONE, grid.findViewById(R.id.imgLockL2).getVisibility());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.imgLockL3).getVisibility());

        grid.findViewById(R.id.txtPkglL3).performClick();
        // Tapping the locked level 3 starts nothing.
        assertNull(nextStarted());
        grid.findViewById(R.id.txtPkglL2).performClick();
        Intent level = nextStarted();
        assertEquals(Level.class.getName(), level.getComponent().getClassName());
        assertEquals(1, level.getIntExtra("pkg_id", 0));
        assertEquals(2, level.getIntExtra("level_id", 0));
        assertEquals(4, level.getIntExtra("level_count", 0));
        assertFalse(level.getBooleanExtra("level_solved", true));
        grid.findViewById(R.id.txtPkglL1).performClick();
        // The solved level 1 opens with level_solved true.
        assertTrue(nextStarted().getBooleanExtra("level_solved", false));

        // The grid follows the package's level count
        db.setConfigPkgID(2);
        grid = open(PackageLevels.class, new Intent(app, PackageLevels.class)).get();
        // Package 2's grid has cells for levels 1 to 6 and none for a seventh.
        assertNotNull(grid.findViewById(R.id.txtPkglL6));
        assertNull(grid.findViewById(R.id.txtPkglL7));
    }

    @Test
    public void trophyIsCoveredUntilThePackageIsSolved() {
        PackageLevels grid = open(PackageLevels.class, new Intent(app, PackageLevels.class)).get();
        grid.showTrophyStatus(null);
        Intent trophyIntent = nextStarted();
        PackageTrophy trophy = open(PackageTrophy.class, trophyIntent).get();
        assertEquals("200", text(trophy, R.id.txtPkglCoins));
        // The trophy image is set even while the cover hides it.
        assertNotNull(((ImageView) trophy.findViewById(R.id.imgHiddenTrophy)).getDrawable());
        assertEquals(View.VISIBLE, trophy.findViewById(R.id.imgCoverTrophy).getVisibility());

        for (int lvl = 1; lvl <= 4; lvl++)
            db.unlockLevel(1, lvl, 4);
        // With all four levels solved, the same intent reopens the trophy without its cover.
        trophy = open(PackageTrophy.class, trophyIntent).get();
        assertEquals(View.GONE, trophy.findViewById(R.id.imgCoverTrophy).getVisibility());
    }

    @Test
    public void aboutShowsVersionAndHidesTheRatePromptOnceRated() {
        ActivityController<AboutIt> screen = open(AboutIt.class, new Intent(app, AboutIt.class));
        AboutIt about = screen.get();
        assertEquals("v1.0", text(about, R.id.txtAppVersion));

        about.openMarketAPK(null);
        assertEquals(MARKET, nextStarted().getDataString());
        // openMarketAPK opens the store without setting the don't-show-again flag.
        assertFalse(prefs().getBoolean(Packages.RATE_IT_DONT_SHOW_AGAIN, false));

        about.findViewById(R.id.imgPlayStore).performClick();
        assertEquals(MARKET, nextStarted().getDataString());
        screen.pause().resume();
        // After the store image is tapped and the screen resumes, the rate text is hidden and the
        // bag image is shown.
        assertEquals(View.GONE, about.findViewById(R.id.txtRateUsText).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.imgPlayStoreBag).getVisibility());
    }
}
