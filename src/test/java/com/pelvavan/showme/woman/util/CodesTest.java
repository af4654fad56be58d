/*
 * Checks the code helpers: the daily coin award and amount-to-coins mapping in AppTools, Mod97_10
 * check digits, and how CoinsCodeStruct splits a 10-digit code.
 */
package com.pelvavan.showme.woman.util;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.*;

public class CodesTest {
    /** 1234561 + amount 0, check digits 98 - (12345610 * 100 mod 97) = 02. */
    private static final String VALID = "1234561002";

    @Test
    public void coinsAreAwardedOnceTheDayChanged() {
        // Coins are due only for a time before today's local midnight; midnight itself, and times
        // a day or more than a year ahead, give false.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long start = today.getTimeInMillis();
        assertTrue(AppTools.awardCoinsToday(start - 1));
        assertFalse(AppTools.awardCoinsToday(start));
        // Because day is long, 366 * day stays exact at 31,622,400,000 ms, past the int range.
        long day = 24 * 3600 * 1000L;
        assertFalse(AppTools.awardCoinsToday(System.currentTimeMillis() + day));
        assertFalse(AppTools.awardCoinsToday(System.currentTimeMillis() + 366 * day));
    }

    @Test
    public void amountSelectsATransferPack() {
        // Only amounts 0 and 1 pick a pack, worth 120 and 400 coins; any other amount gives -1.
        assertEquals(120, AppTools.sku2CoinsCUVersion(0));
        assertEquals(400, AppTools.sku2CoinsCUVersion(1));
        assertEquals(-1, AppTools.sku2CoinsCUVersion(2));
        assertEquals(-1, AppTools.sku2CoinsCUVersion(-1));
    }

    @Test
    public void checkDigitsAreVerified() {
        Mod97_10 mod = new Mod97_10();
        assertTrue(mod.verify(VALID));
        assertFalse(mod.verify("1234561001"));
        // BigInteger alone would read this as the valid number
        assertFalse(mod.verify("+" + VALID));
    }

    @Test
    public void codeSplitsIntoFields() {
        // The first six digits are the UID, the seventh the game and the eighth the amount; 9 or
        // 11 digits leave the UID null.
        CoinsCodeStruct code = new CoinsCodeStruct(VALID);
        assertEquals("123456", code.getUID());
        assertEquals(1, code.getGame());
        assertEquals(0, code.getAmount());
        assertNull(new CoinsCodeStruct("123456100").getUID());
        assertNull(new CoinsCodeStruct("12345610020").getUID());
        assertEquals(2, new CoinsCodeStruct("1234562002").getGame());
    }
}
