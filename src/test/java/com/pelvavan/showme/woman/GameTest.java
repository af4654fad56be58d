/*
 * Base for the game's Robolectric tests. Before each test it runs Splash once so the first start
 * fills db, drops the activities Splash started, and opens its own SQLite handle; after each test
 * it switches paying off in IabHelper. Its helpers open screens, find views by id or by name, tap
 * lower letters, spell a level's answer, fetch dialogs by fragment tag, and compute the time until
 * 8:00 a given number of days ahead.
 */
package com.pelvavan.showme.woman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvavan.showme.woman.billing.IabHelper;
import com.pelvavan.showme.woman.sqlite.SQLite;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the game tests share: the game started through its launcher, and a user's taps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected Application app;
    protected SQLite db;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        // Splash loads gdata.json on the first start, then opens Packages
        Robolectric.buildActivity(Splash.class).setup();
        // Splash opens Packages after about 1 s, so idling 1000 ms lets it finish before the
        // started activities are cleared; each test then sees only the activities it starts
        // itself.
        idle(1000);
        shadowOf(app).clearNextStartedActivities();
        db = new SQLite(app);
        db.open();
    }

    @After
    public void unpaid() {
        // Paying is static state, so it is reset here; otherwise a test that turns it on would
        // leak into the next test.
        IabHelper.setPaying(false);
    }

    protected void idle(long ms) {
        // Runs every main-looper task that falls due within ms on the paused clock; idle(0) runs
        // only the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Opens a level as PackageLevels does. */
    protected Level level(int pkgID, int levelID, int levels) {
        Intent i = new Intent(app, Level.class);
        i.putExtra("pkg_id", pkgID);
        i.putExtra("level_id", levelID);
        i.putExtra("level_count", levels);
        // level_solved is read from db the way PackageLevels would pass it, so a solved level
        // opens in its solved state.
        i.putExtra("level_solved", db.isLevelSolved(pkgID, levelID));
        return open(Level.class, i).get();
    }

    protected String answer(int pkgID, int levelID) {
        // Drops every whitespace character, both row breaks and word spaces, leaving the letters
        // in upper-frame order; for example "AB CD" gives "ABCD".
        return app.getString(Level.getRawLetterRes(pkgID, levelID)).replaceAll("\\s", "");
    }

    protected TextView lower(Activity level, int n) {
        // Lower frames are looked up by resource name, txtltr2L1 to txtltr2L16.
        return level.findViewById(app.getResources().getIdentifier("txtltr2L" + n, "id", app.getPackageName()));
    }

    /** Taps a shown lower letter c. */
    protected void tap(Level level, char c) {
        for (int n = 1; n <= 16; n++) {
            TextView tv = lower(level, n);
            // Only visible frames count, because used and killed letters are hidden; when a letter
            // appears twice, each tap takes the first copy still shown.
            if (tv.getVisibility() == View.VISIBLE && tv.getText().charAt(0) == c) {
                tv.performClick();
                return;
            }
        }
        throw new AssertionError("no letter to tap");
    }

    /** Spells the level's answer and returns the WinLevel intent that Level starts. */
    protected Intent play(int pkgID, int levelID, int levels) {
        Level level = level(pkgID, levelID, levels);
        for (char c : answer(pkgID, levelID).toCharArray())
            tap(level, c);
        return nextStarted();
    }

    protected AlertDialog dialog(Activity activity, String tag) {
        // Idling first lets a just-committed dialog fragment be added; the result is null when no
        // fragment has the tag.
        idle(0);
        DialogFragment dlg = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return dlg == null ? null : (AlertDialog) dlg.getDialog();
    }

    protected void accept(Activity activity, String tag) {
        dialog(activity, tag).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Milliseconds from now to 8:00 the given number of days ahead. */
    protected static long untilEight(int days) {
        Calendar eight = Calendar.getInstance();
        long now = eight.getTimeInMillis();
        // The hour is set before the days are added, so the target is 8:00 local time on that day;
        // milliseconds are left as they were, which the callers' tolerances absorb.
        eight.set(Calendar.HOUR_OF_DAY, 8);
        eight.set(Calendar.MINUTE, 0);
        eight.set(Calendar.SECOND, 0);
        eight.add(Calendar.DATE, days);
        return eight.getTimeInMillis() - now;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
