/*
 * Checks Letters, built from an answer whose rows are split by newlines: 16 tiles with positions
 * counted from 1 but read by 0-based index through getLetterInfo, and one frame per answer letter
 * indexed from 0. Most tests repeat over 50 new boards.
 */
package com.pelvavan.showme.woman.util;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

public class LettersTest {
    private static final String ANSWER = "RED\nHIGH HEELS";

    /** The letters outside the skipped 1-based positions still hold every answer letter. */
    private static void assertHoldsAnswer(Letters l, Set<Integer> skipped) {
        // Counts the free tiles per character code, then takes one off for each answer letter; a
        // count below zero means a letter is missing, so REDHIGHHEELS needs at least three H and
        // three E left.
        int[] left = new int[128];
        for (int i = 0; i < 16; i++) {
            if (!skipped.contains(i + 1)) left[l.getLetterInfo(i).getLetter()]++;
        }
        for (char c : l.getRawSolution().toCharArray()) {
            assertTrue("missing " + c, --left[c] >= 0);
        }
    }

    @Test
    public void answerRowsAndLetters() {
        for (int n = 0; n < 50; n++) {
            Letters l = new Letters(ANSWER);
            assertArrayEquals(new String[]{"RED", "HIGH HEELS"}, l.getSolutions());
            assertEquals("REDHIGHHEELS", l.getRawSolution());
            // 12 is RED plus HIGHHEELS: the space and newline take no frame.
            assertEquals(12, l.getGuessedLength());
            assertHoldsAnswer(l, new HashSet<>());
        }
    }

    @Test
    public void killTakesOnlyUnneededLetters() {
        for (int n = 0; n < 50; n++) {
            Letters l = new Letters(ANSWER);
            Set<Integer> killed = new HashSet<>();
            // Killing stops at -1 after 16 - 12 = 4 tiles, none twice, and the tiles left still
            // hold the answer.
            for (int p; (p = l.getPosLetter2Kill()) != -1; ) {
                assertTrue(p >= 1 && p <= 16);
                assertTrue("twice " + p, killed.add(p));
            }
            assertEquals(16 - 12, killed.size());
            assertHoldsAnswer(l, killed);
        }
    }

    @Test
    public void showPointsToAnEmptyFrameThatNeedsTheLetter() {
        for (int n = 0; n < 50; n++) {
            Letters l = new Letters("HIGH\nHEELS");
            String raw = l.getRawSolution();
            int wrong = 1;
            while (l.getLetterInfo(wrong - 1).getLetter() == 'H') wrong++;
            l.setGuessed(0, l.getLetterInfo(wrong - 1).getLetter());
            l.setGuessedPos(0, wrong);
            l.getLetterInfo(wrong - 1).setAsUsed(true);

            int p = l.getPosLetter2Show();
            assertNotEquals(-1, p);
            assertNotEquals(wrong, p);
            char c = l.getLetterInfo(p - 1).getLetter();
            int i = l.getRightPosLetterInUpperFrame(c);
            assertTrue(i > 0);
            assertEquals(-1, l.getGuessedPos(i));
            assertEquals(raw.charAt(i), c);
            // In HIGHHEELS the H frames are 0, 3 and 4; frame 0 is taken, so 3 comes first.
            assertEquals(3, l.getRightPosLetterInUpperFrame('H'));

            // Giving frames 1 to 8 a tile leaves no empty frame, so both lookups give -1.
            for (int f = 1; f < raw.length(); f++) l.setGuessedPos(f, 16);
            assertEquals(-1, l.getRightPosLetterInUpperFrame('H'));
            assertEquals(-1, l.getPosLetter2Show());
        }
    }

    @Test
    public void fullAnswerIsCheckedLetterByLetter() {
        Letters l = new Letters(ANSWER);
        // Frame 5 needs G but gets Z and no tile; a wrong frame is only reported once every frame
        // has a tile, and stays 5 until its letter is G.
        for (int i = 0; i < 12; i++) {
            l.setGuessed(i, i == 5 ? 'Z' : "REDHIGHHEELS".charAt(i));
            if (i != 5) l.setGuessedPos(i, i + 1);
        }
        assertFalse(l.isAllLetterFrameFilled());
        assertEquals(-1, l.getWrongPosLetterInUpperFrame());
        l.setGuessedPos(5, 6);
        assertTrue(l.isAllLetterFrameFilled());
        assertFalse(l.isGuessedOk());
        assertEquals(5, l.getWrongPosLetterInUpperFrame());

        l.setGuessed(5, 'G');
        assertTrue(l.isGuessedOk());
        assertEquals(-1, l.getWrongPosLetterInUpperFrame());
    }
}
