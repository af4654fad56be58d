/*
 * Stores a level-based puzzle game's state in SQLite: a single settings row (gconfig, _id 1),
 * packages (gpkg), per-package levels (glevel) and used codes (gcodes). open must be called first,
 * since every other method works through the handle it stores. fillDatabaseFromJsonFile builds the
 * package and level rows from JSON and unlocks package 1. unlockLevel then marks levels solved and
 * unlocks the next package once a package's solved percentage reaches its threshold, and
 * restoreGame returns progress to that starting state.
 */
package com.pelvavan.showme.woman.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.JsonReader;

import com.pelvavan.showme.woman.util.AppTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SQLite extends SQLiteOpenHelper {
    /**
     * Null until open runs; every query and update goes through it rather than the db passed to
     * onCreate or onUpgrade.
     */
    private SQLiteDatabase mSQLite;

    public SQLite(Context context) {
        super(context, DbConstants.DATABASE_NAME, null, DbConstants.DATABASE_VERSION);
    }

    /**
     * Positions the cursor on its first row so callers can read columns at once; the caller must
     * close it.
     */
    private Cursor _getBaseCursor(String tableName, String[] columns, String selection, String orderBy) {
        Cursor cur = mSQLite.query(tableName, columns, selection, null, null, null, orderBy);
        if (cur != null) {
            cur.moveToFirst();
        }
        return cur;
    }

    private Cursor _getBaseRawCursor(String sql) {
        Cursor cur = mSQLite.rawQuery(sql, null);
        if (cur != null) {
            cur.moveToFirst();
        }
        return cur;
    }

    /**
     * Reads one JSON object, takes "l" as the level count and "p" as the unlock percentage, and
     * skips any other key; both default to 0 when missing. Level rows 1..levels go in first, then
     * one gpkg row, so an IOException while reading the object returns false before any row is
     * written for that package.
     */
    private boolean _readPkgData(JsonReader json, int pkgID) {
        int levels = 0;
        int percent = 0;

        try {

            json.beginObject();
            while (json.hasNext()) {
                String pname = json.nextName();
                switch (pname) {
                    case "l":
                        levels = json.nextInt();
                        break;
                    case "p":
                        percent = json.nextInt();
                        break;
                    default:
                        json.skipValue();
                        break;
                }
            }
            json.endObject();

            // Loop through levels as glevel
            for (int i = 1; i <= levels; i++) {
                ContentValues values = new ContentValues();
                values.put("_id", pkgID);
                values.put("level_id", i);
                mSQLite.insert("glevel", null, values);
            }
        } catch (IOException e) {
            return false;
        }

        // Insert the package row into gpkg
        ContentValues values = new ContentValues();
        values.put("_id", pkgID);
        values.put("levels", levels);
        values.put("unlocked_percent", percent);
        mSQLite.insert("gpkg", null, values);

        return true;
    }

    private int _getSolvedLevels(int pkgID) {
        Cursor cur = _getBaseRawCursor("SELECT COUNT(*) AS c FROM "
                + "glevel WHERE _id=" + pkgID
                + " AND solved=1;");
        // COUNT(*) always yields exactly one row, so reading the first row is safe even when
        // nothing is solved.
        int solved = cur.getInt(cur.getColumnIndex("c"));
        cur.close();
        return solved;
    }

    private int _getSolvedLevelCount(){
        Cursor cur = _getBaseRawCursor("SELECT COUNT(*) AS c FROM "
                + "glevel WHERE solved=1;");
        int solved = cur.getInt(cur.getColumnIndex("c"));
        cur.close();
        return solved;
    }

    private int _getLevelCount(){
        Cursor cur = _getBaseRawCursor("SELECT COUNT(*) AS c FROM "
                + "glevel");
        int levels = cur.getInt(cur.getColumnIndex("c"));
        cur.close();
        return levels;
    }

    /**
     * Float division, then truncation toward zero: 2 solved of 3 gives 0.666 * 100 = 66.6,
     * returned as 66.
     */
    private int _getSolvedPercent(int pkgID, int levels) {
        return (int) (((float) _getSolvedLevels(pkgID) / levels) * 100);
    }

    /**
     * The package's unlocked_percent is its threshold; for example 50 is met once 2 of 3 levels
     * are solved (66 >= 50).
     */
    private boolean _canUnlockNextPkg(int pkgID, int levels) {
        Cursor cur = _getBaseCursor("gpkg", new String[]{"unlocked_percent"},
                "_id=" + pkgID, null);
        int unlockPercent = cur.getInt(cur.getColumnIndex("unlocked_percent"));
        cur.close();
        return unlockPercent <= _getSolvedPercent(pkgID, levels);
    }

    /**
     * The single gconfig row is inserted here with _id 1, and every config getter and setter
     * addresses that row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create gconfig
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "gconfig(" +
                "_id INTEGER PRIMARY KEY NOT NULL," +
                "volume INTEGER NOT NULL DEFAULT 1," +
                "pkg_id INTEGER NOT NULL DEFAULT 1," +
                "coins INTEGER NOT NULL DEFAULT 0," +
                "chash TEXT," +
                "dt INTEGER NOT NULL DEFAULT 0," +
                "dthash TEXT," +
                "tuid TEXT DEFAULT NULL);");

        // Create record 1
        db.execSQL("INSERT INTO gconfig(_id,volume,pkg_id) VALUES "
                + "(1, 1, 1);");

        // Create Pkg Info
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "gpkg(" +
                "_id INTEGER PRIMARY KEY NOT NULL," +
                "levels INTEGER NOT NULL DEFAULT 0," +
                "locked INTEGER NOT NULL DEFAULT 1," +
                "unlocked_percent INTEGER NOT NULL DEFAULT 0," +
                "notify_next_pkg_unlock INTEGER NOT NULL DEFAULT 0" +
                ");");

        // Create Level Info
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "glevel(" +
                "_id INTEGER NOT NULL," +
                "level_id INTEGER NOT NULL," +
                "solved INTEGER NOT NULL DEFAULT 0," +
                "PRIMARY KEY(_id,level_id)" +
                ");");

        // Create Codes
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "gcodes(" +
                "_id INTEGER PRIMARY KEY NOT NULL," +
                "tcode TEXT DEFAULT NULL" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases from before version 2 lack tuid; onCreate already declares it, so new
        // installs skip this step.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE gconfig ADD tuid TEXT DEFAULT NULL");
        }
    }

    public boolean open() {
        mSQLite = this.getWritableDatabase();
        return mSQLite != null;
    }

    @Override
    public void close() {
        // Closes only the handle stored by open, so open must run again before further calls.
        mSQLite.close();
    }

    /**
     * Returns true only when querying gpkg throws, that is when the table cannot be read, and
     * false when the query succeeds.
     */
    public boolean databaseCreated() {
        try {
            mSQLite.execSQL("SELECT 1 FROM gpkg");
        } catch (SQLException e) {
            return true;
        }
        return false;
    }

    /**
     * Existing package and level rows are removed first, so reloading replaces rather than adds.
     * Each array element gets the next id starting at 1: [{"l":3,"p":50},{"l":2}] yields package 1
     * (3 levels, 50) and package 2 (2 levels, 0), with glevel rows (1,1)…(1,3) and (2,1),(2,2).
     */
    public void fillDatabaseFromJsonFile(InputStream is) {
        mSQLite.delete("gpkg", null, null);
        mSQLite.delete("glevel", null, null);

        try {
            JsonReader json = new JsonReader(new InputStreamReader(is, "UTF-8"));
            int pkgID = 0;
            try {
                json.beginArray();
                while (json.hasNext()) {
                    pkgID++;
                    // A failed package read returns here, before package 1 is unlocked; an
                    // IOException caught below still reaches the unlock.
                    if (!_readPkgData(json, pkgID)) {
                        return;
                    }
                }
                json.endArray();
            } finally {
                json.close();
            }
        } catch (IOException e) {
            // Unreadable data; the first package is still unlocked below
        }

        // gpkg.locked defaults to 1, so this leaves package 1 as the only open package after a
        // load.
        ContentValues values = new ContentValues();
        values.put("locked", 0);
        mSQLite.update("gpkg", values, "_id=1", null);
    }

    // Config table
    public boolean getConfigVolume() {
        Cursor cur = _getBaseCursor("gconfig", new String[]{"volume"},
                "_id=1", null);
        boolean volume = cur.getInt(cur.getColumnIndex("volume")) == 1;
        cur.close();
        return volume;
    }

    public void setConfigVolume(boolean status) {
        ContentValues values = new ContentValues();
        values.put("volume", (status ? 1 : 0));
        mSQLite.update("gconfig", values, "_id=1", null);
    }

    public void setConfigPkgID(int pkgID) {
        ContentValues values = new ContentValues();
        values.put("pkg_id", pkgID);
        mSQLite.update("gconfig", values, "_id=1", null);
    }

    public int getConfigPkgID() {
        Cursor cur = _getBaseCursor("gconfig", new String[]{"pkg_id"},
                "_id=1", null);
        int pkgID = cur.getInt(cur.getColumnIndex("pkg_id"));
        cur.close();
        return pkgID;
    }

    public void setConfigCoins(int coins){
        ContentValues values = new ContentValues();
        values.put("coins", coins);
        // The hash is stored with the value so getConfigCoins can check them against each other.
        values.put("chash", AppTools.getHash(coins));
        mSQLite.update("gconfig", values, "_id=1", null);
    }

    public int getConfigCoins(){
        Cursor cur = _getBaseCursor("gconfig", new String[]{"coins", "chash"},
                "_id=1", null);
        int pCoins = cur.getInt(cur.getColumnIndex("coins"));
        String chash = cur.getString(cur.getColumnIndex("chash"));
        cur.close();
        // When the stored hash does not match the hash of the stored coins, including a null hash,
        // the coins read as 0.
        if (!(AppTools.getHash(pCoins).equals(chash))) {
            pCoins = 0;
        }
        return pCoins;
    }

    public void setConfigLastDT(long ms){
        ContentValues values = new ContentValues();
        values.put("dt", ms);
        values.put("dthash", AppTools.getHash(ms));
        mSQLite.update("gconfig", values, "_id=1", null);
    }

    public long getConfigLastDT(){
        Cursor cur = _getBaseCursor("gconfig", new String[]{"dt", "dthash"},
                "_id=1", null);
        long pLastDT = cur.getLong(cur.getColumnIndex("dt"));
        String chash = cur.getString(cur.getColumnIndex("dthash"));
        cur.close();
        // On a mismatch the current time is returned instead of the stored value.
        if (!(AppTools.getHash(pLastDT).equals(chash))) {
            pLastDT = System.currentTimeMillis();
        }
        return pLastDT;
    }

    public void setCodeUID(String uid){
        ContentValues values = new ContentValues();
        values.put("tuid", uid);
        mSQLite.update("gconfig", values, "_id=1", null);
    }

    public String getCodeUID(){
        Cursor cur = _getBaseCursor("gconfig", new String[]{"tuid"},
                "_id=1", null);
        String uid = cur.getString(cur.getColumnIndex("tuid"));
        cur.close();
        return uid;
    }

    public void setCode(String code){
        ContentValues values = new ContentValues();
        values.put("tcode", code);
        // gcodes._id is an INTEGER PRIMARY KEY, so SQLite assigns it; no duplicate check is made
        // here, so callers use isCodeNew first.
        mSQLite.insert("gcodes", null, values);
    }

    public boolean isCodeNew(String code){
        // Bound argument keeps the code out of the SQL text
        Cursor cur = mSQLite.query("gcodes", new String[]{"tcode"},
                "tcode=?", new String[]{String.valueOf(code)}, null, null, null);
        boolean isNew = cur.getCount() == 0;
        cur.close();
        return isNew;
    }

    // -----------------------------------------------------------------------------
    //  Others

    public void restoreGame(){
        ContentValues values = new ContentValues();
        values.put("locked", 1);
        // Every package except 1 is locked again, matching the state right after
        // fillDatabaseFromJsonFile.
        mSQLite.update("gpkg", values, "_id!=1", null);
        // The same ContentValues is reused, so clearing it keeps each earlier column out of the
        // next table's update.
        values.clear();

        values.put("notify_next_pkg_unlock", 0);
        mSQLite.update("gpkg", values, null, null);
        values.clear();

        values.put("solved", 0);
        mSQLite.update("glevel", values, null, null);
        values.clear();

        values.put("pkg_id", 1);
        mSQLite.update("gconfig", values, "_id=1", null);
    }

    public Cursor getPackageMainScreenInfo(){
        // The percentage here rounds to two decimals before scaling, so 2 of 3 gives round(0.666,
        // 2) = 0.67 → 67, whereas _getSolvedPercent gives 66 for the same data.
        return _getBaseRawCursor("select p._id, p.locked" +
                ", p.levels" +
                ",cast (round((select count(*) from glevel l where " +
                "l._id=p._id and l.solved=1" +
                ") / cast (p.levels as real), 2) * 100 as int) as c from gpkg p");
    }

    public Cursor getPackageLevelsScreenInfo(int pkgID){
        // Rows come back ordered by level_id and already on the first row.
        return _getBaseCursor("glevel", new String[]{"solved", "level_id"}, "_id=" + pkgID, "level_id");
    }

    public boolean isLevelSolved(int pkgID, int levelID) {
        Cursor cur = _getBaseCursor("glevel", new String[]{"solved"},
                "_id=" + pkgID + " AND level_id=" + levelID, null);
        boolean solved = cur.getInt(cur.getColumnIndex("solved")) == 1;
        cur.close();
        return solved;
    }

    /**
     * Compares solved levels with all level rows across every package; an empty glevel table gives
     * 0 == 0, so true.
     */
    public boolean reachedEndOfGame(){
        int sc = _getSolvedLevelCount();
        int lc = _getLevelCount();
        return sc == lc;
    }

    /**
     * Mark pkgID/levelID as solved && unlock next PKG if available
     *
     * @param pkgID
     * @param levelID
     * @param levels
     * @return true on unlock new PKG
     */
    public boolean unlockLevel(int pkgID, int levelID, int levels) {
        ContentValues values = new ContentValues();
        values.put("solved", 1);
        mSQLite.update("glevel", values,
                "_id=" + pkgID
                        + " AND level_id=" + levelID, null);

        // The check runs after the update so the level just solved is counted. It returns true
        // whenever the threshold is met, also when pkgID + 1 was already unlocked or has no gpkg
        // row.
        if (_canUnlockNextPkg(pkgID, levels)) {
            values.clear();
            values.put("locked", 0);
            mSQLite.update("gpkg", values, "_id=" + (pkgID + 1), null);
            return true;
        }
        return false;
    }

    public boolean packageSolved(int pkgID, int levels) {
        return _getSolvedLevels(pkgID) == levels;
    }

    public int getNextUnsolvedPkg() {
        // Ordering by package then level makes this the lowest package id that still has an
        // unsolved level.
        Cursor cur = _getBaseRawCursor("SELECT _id"
                + " FROM glevel WHERE solved=0"
                + " ORDER BY _id,level_id LIMIT 1;");
        int pkgID = cur.getInt(cur.getColumnIndex("_id"));
        cur.close();
        return pkgID;
    }

    public int getFirstUnsolvedLevelAvailableInsidePkg(int pkgID) {
        Cursor cur = _getBaseRawCursor("SELECT level_id"
                + " FROM glevel WHERE _id=" + pkgID + " AND "
                + "solved=0"
                + " ORDER BY level_id LIMIT 1;");
        int levelID = cur.getInt(cur.getColumnIndex("level_id"));
        cur.close();
        return levelID;
    }

    public int getPackageLevelSolvedCount(int pkgID) {
        return _getSolvedLevels(pkgID);
    }

    public int getPackageLevels(int pkgID) {
        Cursor cur = _getBaseCursor("gpkg", new String[]{"levels"},
                "_id=" + pkgID, null);
        int levels = cur.getInt(cur.getColumnIndex("levels"));
        cur.close();
        return levels;
    }

    /**
     * Returns true once turnUserNotificationOff has set the flag to 1; restoreGame resets it to 0.
     */
    public boolean wasUserNotified(int pkgID) {
        Cursor cur = _getBaseCursor("gpkg", new String[]{"notify_next_pkg_unlock"},
                "_id=" + pkgID, null);
        boolean notified = cur.getInt(cur.getColumnIndex("notify_next_pkg_unlock")) == 1;
        cur.close();
        return notified;
    }

    public void turnUserNotificationOff(int pkgID) {
        ContentValues values = new ContentValues();
        values.put("notify_next_pkg_unlock", 1);
        mSQLite.update("gpkg", values,
                "_id=" + pkgID, null);
    }
}
