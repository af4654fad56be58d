/*
 * Checks the game database's rules through the inherited db and app fields: a package unlocks once
 * enough of the one before it is solved, the game ends with its last level, restoreGame resets
 * progress and config, coins and date changed outside db are not returned, and a stored code is no
 * longer new. Each test starts from the state its first asserts show, such as package 1 open,
 * package 2 locked and 200 coins.
 */
package com.pelvavan.showme.woman.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvavan.showme.woman.GameTest;

import org.junit.Test;

import static org.junit.Assert.*;

public class SQLiteRulesTest extends GameTest {
    /**
     * The do-while reads the cursor's current row before moving, so the cursor must come back
     * already on its first row; try-with-resources also closes it on the early return.
     */
    private int pkgInfo(int pkg, String column) {
        try (Cursor c = db.getPackageMainScreenInfo()) {
            do {
                if (c.getInt(c.getColumnIndex("_id")) == pkg) return c.getInt(c.getColumnIndex(column));
            } while (c.moveToNext());
        }
        throw new AssertionError("no package " + pkg);
    }

    @Test
    public void nextPackageUnlocksAtItsPercent() {
        // With 4 levels, 1 solved keeps package 2 locked, while 2 solved unlocks it, returns true
        // and sets column c of package 1 to 2 * 100 / 4 = 50.
        assertFalse(db.unlockLevel(1, 1, 4));
        assertEquals(1, pkgInfo(2, "locked"));
        assertTrue(db.unlockLevel(1, 2, 4));
        assertEquals(0, pkgInfo(2, "locked"));
        assertEquals(50, pkgInfo(1, "c"));
        db.unlockLevel(1, 3, 4);
        assertFalse(db.packageSolved(1, 4));
        db.unlockLevel(1, 4, 4);
        assertTrue(db.packageSolved(1, 4));
    }

    @Test
    public void endOfGameAndNextUnsolved() {
        assertEquals(1, db.getNextUnsolvedPkg());
        for (int l = 1; l <= 4; l++) {
            assertFalse(db.reachedEndOfGame());
            db.unlockLevel(1, l, 4);
        }
        assertEquals(2, db.getNextUnsolvedPkg());
        // Levels are solved out of order: after 1 and 3 the first open unsolved level is 2, after
        // all but 4 it is 4, and only solving level 4 ends the game.
        for (int l : new int[]{1, 3, 2, 6, 5}) {
            assertFalse(db.reachedEndOfGame());
            db.unlockLevel(2, l, 6);
            if (l == 3) assertEquals(2, db.getFirstUnsolvedLevelAvailableInsidePkg(2));
        }
        assertEquals(4, db.getFirstUnsolvedLevelAvailableInsidePkg(2));
        assertFalse(db.reachedEndOfGame());
        db.unlockLevel(2, 4, 6);
        assertTrue(db.reachedEndOfGame());
    }

    @Test
    public void restoreGameResetsProgress() {
        db.unlockLevel(1, 1, 4);
        db.unlockLevel(1, 2, 4);
        db.turnUserNotificationOff(1);
        db.setConfigPkgID(2);
        db.restoreGame();
        assertEquals(0, pkgInfo(1, "locked"));
        assertEquals(1, pkgInfo(2, "locked"));
        assertFalse(db.isLevelSolved(1, 1));
        assertEquals(0, db.getPackageLevelSolvedCount(1));
        assertFalse(db.wasUserNotified(1));
        assertEquals(1, db.getConfigPkgID());
    }

    @Test
    public void coinsAndDateWithoutMatchingHashAreNotTrusted() {
        assertEquals(200, db.getConfigCoins());
        db.setConfigLastDT(1000L);
        assertEquals(1000L, db.getConfigLastDT());

        // Opening the file directly bypasses db, so only coins and dt change; db then returns 0
        // coins and a date within 5 seconds of now.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("gdata.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues v = new ContentValues();
        v.put("coins", 999);
        v.put("dt", 2000L);
        raw.update("gconfig", v, "_id=?", new String[]{"1"});
        raw.close();

        assertEquals(0, db.getConfigCoins());
        assertTrue(Math.abs(db.getConfigLastDT() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void usedCodeIsNotNew() {
        assertTrue(db.isCodeNew("1234561002"));
        db.setCode("1234561002");
        assertFalse(db.isCodeNew("1234561002"));
        assertTrue(db.isCodeNew("1234562001"));
    }
}
