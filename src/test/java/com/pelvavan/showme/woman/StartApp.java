package com.pelvavan.showme.woman;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test (surefire's default run leaves it out): Android is the host, here
 * Robolectric. It starts the manifest's launcher activity, lets Splash's delay run and prints the
 * rows of the screen that comes up. Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails with a null launch intent if the manifest declares no launcher activity.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();
        // The main looper stays paused until advanced, so a second is let pass for Splash's
        // delayed start; a longer delay leaves no started activity and next null.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Robolectric only records the intent Splash started, so the next screen is built from it
        // by hand.
        Intent next = shadowOf(app).getNextStartedActivity();
        android.app.Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
        System.out.println(screen.getClass().getSimpleName() + ":");
        ListView list = screen.findViewById(R.id.pkgList);
        // ListView holds views only for rows laid out on screen, so rows past that are not
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A locked row shows its lock icon in place of a percent.
            String state = row.findViewById(R.id.imgLock).getVisibility() == View.VISIBLE
                    ? "locked" : ((TextView) row.findViewById(R.id.txtPkgPercent)).getText().toString();
            System.out.println("  " + ((TextView) row.findViewById(R.id.txtPkgNumber)).getText() + "  " + state);
        }
    }
}
