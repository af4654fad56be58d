/*
 * Plays levels through the Level, WinLevel, PackageLevels and PackageTrophy screens and checks
 * letter frames, helpers and the coins in db, which start at 200. Letters go in by tapping lower
 * frames, and each tap fills the first empty upper frame. A full wrong answer flashes the frame
 * area and sends the last letter back, while a right answer starts WinLevel and marks the level
 * solved. The kill, show and solve helpers charge coins only after a confirm dialog; with too few
 * coins the buy dialog opens instead.
 */
package com.pelvavan.showme.woman;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvavan.showme.woman.billing.IabHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LevelTest extends GameTest {

    private int color(View v) {
        // Backgrounds here are plain colour drawables, so their colour is read from them directly.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private int shownLetters(Level level) {
        int shown = 0;
        for (int n = 1; n <= 16; n++)
            shown += lower(level, n).getVisibility() == View.VISIBLE ? 1 : 0;
        return shown;
    }

    private String upperText(Level level) {
        StringBuilder s = new StringBuilder();
        RelativeLayout upper = level.findViewById(R.id.level_upper_frame);
        // Upper frames are this layout's children in answer order; an empty frame adds nothing to
        // the string.
        for (int i = 0; i < upper.getChildCount(); i++)
            s.append(((TextView) upper.getChildAt(i)).getText());
        return s.toString();
    }

    @Test
    public void wrongAnswerGoesBackAndTheRightOneSolvesTheLevel() {
        String answer = answer(1, 1);
        Level level = level(1, 1, 4);
        assertEquals(app.getString(R.string.pkg_1_level_1_situation), text(level, R.id.txtSituation));
        assertEquals(app.getString(R.string.pkg_1_level_1_question), text(level, R.id.txtQuestion));
        RelativeLayout upper = level.findViewById(R.id.level_upper_frame);
        // There is one upper frame per answer letter, since answer() removes the spaces and row
        // breaks.
        assertEquals(answer.length(), upper.getChildCount());

        // A full wrong answer (its first two letters swapped) flashes the frame area and the last
        // letter goes back after 500 ms
        tap(level, answer.charAt(1));
        tap(level, answer.charAt(0));
        for (int i = 2; i < answer.length(); i++)
            tap(level, answer.charAt(i));
        assertEquals(ContextCompat.getColor(app, R.color.purple), color(upper));
        // With every upper frame filled, 16 minus the answer length lower letters stay shown; a
        // 7-letter answer, for example, leaves 9.
        assertEquals(16 - answer.length(), shownLetters(level));
        idle(500);
        assertEquals(ContextCompat.getColor(app, R.color.brown_cream), color(upper));
        // After 500 ms the colour is restored and the last letter is back below, so one more lower
        // letter is shown.
        assertEquals(17 - answer.length(), shownLetters(level));

        // A tapped frame sends its letter back
        upper.getChildAt(0).performClick();
        idle(0);
        // Frame 0 gave back answer.charAt(1), so the text is frame 1's answer.charAt(0) followed
        // by the letters from the third up to, but not including, the last one, which already went
        // back.
        assertEquals(answer.charAt(0) + answer.substring(2, answer.length() - 1), upperText(level));
        assertEquals(18 - answer.length(), shownLetters(level));
        // Frame 1 gives back answer.charAt(0), which leaves frames 0, 1 and the last one empty.
        upper.getChildAt(1).performClick();
        idle(0);

        // Each tap fills the first empty frame, so these three taps land in frames 0, 1 and the
        // last, completing the right answer.
        tap(level, answer.charAt(0));
        tap(level, answer.charAt(1));
        tap(level, answer.charAt(answer.length() - 1));
        // A right answer starts WinLevel, finishes Level and stores the level as solved.
        assertEquals(WinLevel.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(level.isFinishing());
        assertTrue(db.isLevelSolved(1, 1));

        // A solved level shows its answer, with letters and helpers disabled
        level = level(1, 1, 4);
        // Reopened with level_solved true from db, the level shows the whole answer and no lower
        // letters remain.
        assertEquals(answer, upperText(level));
        assertEquals(0, shownLetters(level));
        assertFalse(level.findViewById(R.id.txtSolveQuestion).hasOnClickListeners());
    }

    @Test
    public void helperIconsBlinkAfterThirtySecondsWithoutATap() {
        Level level = level(1, 1, 4);
        View kill = level.findViewById(R.id.imgKillLetter);
        // At 29 s without a tap the kill icon is still fully opaque.
        idle(29000);
        assertEquals(1f, kill.getAlpha(), 0.01f);
        float alpha = 1f;
        // Main-looper tasks then run one at a time, at most 200, until the blink animation brings
        // the icon below 0.9 alpha.
        for (int task = 0; task < 200 && alpha > 0.9f; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            alpha = kill.getAlpha();
        }
        assertTrue(alpha < 0.9f);
    }

    @Test
    public void helpersCostCoinsAfterConfirmation() {
        String answer = answer(1, 2);
        Level level = level(1, 2, 4);
        level.findViewById(R.id.txtKillLetter).performClick();
        accept(level, "killLetterDLG");
        // A kill costs 3 coins, so 200 becomes 197, and the coins label follows.
        assertEquals(197, db.getConfigCoins());
        assertEquals("197", text(level, R.id.txtPkglCoins));
        // The killed letter is hidden, leaving 15 of the 16 lower letters shown.
        assertEquals(15, shownLetters(level));
        // The killed letter is not needed: the answer can still be spelled
        for (char c : answer.toCharArray())
            tap(level, c);
        assertEquals(WinLevel.class.getName(), nextStarted().getComponent().getClassName());

        level = level(1, 3, 4);
        answer = answer(1, 3);
        level.findViewById(R.id.txtShowLetter).performClick();
        accept(level, "showLetterDLG");
        // Showing a letter costs 5 more coins, so 197 becomes 192.
        assertEquals(192, db.getConfigCoins());
        RelativeLayout upper = level.findViewById(R.id.level_upper_frame);
        // The helper picks the frame, so the test searches for the single upper frame that has
        // text.
        int shown = -1;
        for (int i = 0; i < upper.getChildCount(); i++)
            if (((TextView) upper.getChildAt(i)).length() > 0)
                shown = i;
        TextView frame = (TextView) upper.getChildAt(shown);
        assertEquals(answer.charAt(shown), frame.getText().charAt(0));
        // A shown letter is pink and has no click listener, so it cannot be sent back.
        assertEquals(ContextCompat.getColor(app, R.color.pink), color(frame));
        assertFalse(frame.hasOnClickListeners());

        level.findViewById(R.id.txtSolveQuestion).performClick();
        accept(level, "solveLevelDLG");
        // Solving costs 20 coins, so 192 becomes 172, and WinLevel opens.
        assertEquals(172, db.getConfigCoins());
        assertEquals(WinLevel.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(db.isLevelSolved(1, 3));

        // Too few coins: the buy-coins dialog opens instead
        db.setConfigCoins(19);
        level = level(1, 4, 4);
        level.findViewById(R.id.txtSolveQuestion).performClick();
        // 19 coins is one short of the 20 a solve costs, so no confirm dialog opens and no coins
        // are taken.
        assertNull(dialog(level, "solveLevelDLG"));
        assertNotNull(dialog(level, "purchaseCoinsPSDLG"));
        assertEquals(19, db.getConfigCoins());
    }

    @Test
    public void helpersThatFindNoLetterCostNothing() {
        String answer = answer(1, 1);
        Level level = level(1, 1, 4);
        // Each letter that the answer does not need is killed; the kill after them finds none
        for (int i = 0; i <= 16 - answer.length(); i++) {
            // The loop runs 17 minus the answer length times: once for each unneeded letter and
            // once more, when no such letter is left.
            level.findViewById(R.id.txtKillLetter).performClick();
            accept(level, "killLetterDLG");
        }
        // Only kills that found a letter are charged, at 3 coins each; a 7-letter answer, for
        // example, costs 27 and leaves 173.
        int coins = 200 - 3 * (16 - answer.length());
        assertEquals(coins, db.getConfigCoins());

        // While a full wrong answer waits to go back, no frame is free for a shown letter
        tap(level, answer.charAt(1));
        tap(level, answer.charAt(0));
        for (int i = 2; i < answer.length(); i++)
            tap(level, answer.charAt(i));
        // While the wrong answer waits its 500 ms every frame is full, so the show helper finds no
        // empty frame and takes no coins.
        level.findViewById(R.id.txtShowLetter).performClick();
        accept(level, "showLetterDLG");
        assertEquals(coins, db.getConfigCoins());
        assertEquals(String.valueOf(coins), text(level, R.id.txtPkglCoins));
    }

    @Test
    public void buyingCoinsUnpaidFailsAndPaidCreditsThenReopensTheHelper() {
        Level level = level(1, 1, 4);
        // Tapping the coins label opens the buy dialog.
        level.findViewById(R.id.txtPkglCoins).performClick();
        dialog(level, "purchaseCoinsPSDLG").findViewById(R.id.frame1).performClick();
        idle(0);
        // With paying off, the purchase fails with a toast and the coins stay at 200.
        assertEquals(app.getString(R.string.abt_play_store_purcahse_operation_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(200, db.getConfigCoins());

        IabHelper.setPaying(true);
        // 2 coins are too few for a 3-coin kill, so tapping the kill helper opens the buy dialog
        // instead of the confirm dialog.
        db.setConfigCoins(2);
        level = level(1, 1, 4);
        level.findViewById(R.id.txtKillLetter).performClick();
        dialog(level, "purchaseCoinsPSDLG").findViewById(R.id.frame2).performClick();
        // The frame2 pack adds 400 coins, so 2 becomes 402, and the kill confirm dialog then
        // opens.
        assertEquals(402, db.getConfigCoins());
        assertEquals("402", text(level, R.id.txtPkglCoins));
        assertNotNull(dialog(level, "killLetterDLG"));
    }

    @Test
    public void buyingCoinsOnLevelGridAndTrophyScreens() {
        IabHelper.setPaying(true);
        PackageLevels grid = open(PackageLevels.class, new Intent(app, PackageLevels.class)).get();
        grid.findViewById(R.id.txtPkglCoins).performClick();
        dialog(grid, "purchaseCoinsPSDLG").findViewById(R.id.frame1).performClick();
        // The frame1 pack adds 120 coins, so 200 becomes 320.
        assertEquals(320, db.getConfigCoins());
        assertEquals("320", text(grid, R.id.txtPkglCoins));

        // showTrophyStatus is called directly with a null view, and the PackageTrophy intent it
        // starts is opened by hand.
        grid.showTrophyStatus(null);
        PackageTrophy trophy = open(PackageTrophy.class, nextStarted()).get();
        trophy.findViewById(R.id.txtPkglCoins).performClick();
        dialog(trophy, "purchaseCoinsPSDLG").findViewById(R.id.frame4).performClick();
        // The frame4 pack adds 2000 coins on top of the 320.
        assertEquals(2320, db.getConfigCoins());
        assertEquals("2320", text(trophy, R.id.txtPkglCoins));
    }

    @Test
    public void winScreenRewardsNotifiesAndContinues() {
        WinLevel win = open(WinLevel.class, play(1, 1, 4)).get();
        idle(0);
        // A win gives one coin, so 200 becomes 201.
        assertEquals(201, db.getConfigCoins());
        RelativeLayout body = win.findViewById(R.id.win_level_body);
        StringBuilder frames = new StringBuilder();
        for (int i = 0; i < body.getChildCount(); i++)
            if (body.getChildAt(i).getId() == View.NO_ID)
                frames.append(((TextView) body.getChildAt(i)).getText());
        assertEquals(answer(1, 1), frames.toString());
        assertEquals(View.VISIBLE, win.findViewById(R.id.imgCoverTrophy).getVisibility());
        assertEquals(View.GONE, win.findViewById(R.id.txtWinlSolutionText).getVisibility());
        win.findViewById(R.id.txtWinlContinue).performClick();
        Intent next = nextStarted();
        // Continue opens the next level of the same package.
        assertEquals(1, next.getIntExtra("pkg_id", 0));
        assertEquals(2, next.getIntExtra("level_id", 0));

        // The next package's unlock is told once
        win = open(WinLevel.class, play(1, 2, 4)).get();
        assertEquals(View.VISIBLE, win.findViewById(R.id.txtWinlSolutionText).getVisibility());
        win = open(WinLevel.class, play(1, 3, 4)).get();
        assertEquals(View.GONE, win.findViewById(R.id.txtWinlSolutionText).getVisibility());

        // A complete package goes on with the next unsolved package
        win = open(WinLevel.class, play(1, 4, 4)).get();
        assertEquals(app.getString(R.string.winl_message_text2) + " 1", text(win, R.id.txtWinlSolutionText));
        assertEquals(View.GONE, win.findViewById(R.id.imgCoverTrophy).getVisibility());
        win.findViewById(R.id.txtWinlContinue).performClick();
        next = nextStarted();
        assertEquals(2, next.getIntExtra("pkg_id", 0));
        assertEquals(1, next.getIntExtra("level_id", 0));
        // Continue opens level 1 of package 2, which has 6 levels.
        assertEquals(6, next.getIntExtra("level_count", 0));

        // After the last level of the game: the end text and no Continue
        for (int lvl = 1; lvl <= 5; lvl++)
            db.unlockLevel(2, lvl, 6);
        // Levels 1 to 5 of package 2 are marked solved first, so level 6 is the last unsolved
        // level in the game.
        Intent last = play(2, 6, 6);
        // Coins are read before WinLevel opens, so the assertion below shows that the last win
        // adds no coin.
        int coins = db.getConfigCoins();
        win = open(WinLevel.class, last).get();
        assertEquals(View.VISIBLE, win.findViewById(R.id.txtEndGameText).getVisibility());
        assertEquals(View.GONE, win.findViewById(R.id.txtWinlContinue).getVisibility());
        assertEquals(coins, db.getConfigCoins());
    }
}
