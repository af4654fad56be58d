/*
 * Holds the database name and version, the table names, and the SQL text that creates, seeds,
 * drops and alters the tables, plus per-table column-name classes. The four tables are a package
 * table, a level table keyed on two columns, a configuration table, and a codes table. Each column
 * class extends BaseColumns, so every table has the standard _ID column alongside its own fields.
 * The CREATE statements use IF NOT EXISTS and the DROP statements use IF EXISTS, so each can be
 * run again without failing on an existing or absent table.
 */
package com.pelvavan.showme.woman.sqlite;

import android.provider.BaseColumns;

public class DbConstants {

	public static final String DATABASE_NAME = "gdata.db";
	public static final int DATABASE_VERSION = 3;

	public static final String TABLE_NAME_PKG = "gpkg";
	public static final String TABLE_NAME_LEVEL = "glevel";
	public static final String TABLE_NAME_CONFIG = "gconfig";
	public static final String TABLE_NAME_CODES = "gcodes";

	public static final String TABLE_CREATE_PKG =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PKG + "(" +
				PkgColumns._ID + " INTEGER PRIMARY KEY NOT NULL," +
				PkgColumns.FIELD_LEVELS + " INTEGER NOT NULL DEFAULT 0," +
				PkgColumns.FIELD_LOCKED + " INTEGER NOT NULL DEFAULT 1," +
				PkgColumns.FIELD_UNLOCKED_PERCENT + " INTEGER NOT NULL DEFAULT 0," +
				PkgColumns.FIELD_NOTIFY_NEXT_PKG_UNLOCK + " INTEGER NOT NULL DEFAULT 0" +
			");";

	/**
	 * The primary key is the pair of _ID and level_id, so _ID alone may repeat, while a duplicate
	 * pair is rejected.
	 */
	public static final String TABLE_CREATE_LEVEL =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_LEVEL + "(" +
				LevelColumns._ID + " INTEGER NOT NULL," +
				LevelColumns.FIELD_LEVEL_ID + " INTEGER NOT NULL," +
				LevelColumns.FIELD_SOLVED + " INTEGER NOT NULL DEFAULT 0," +
				"PRIMARY KEY(" + LevelColumns._ID + "," + LevelColumns.FIELD_LEVEL_ID + ")" +
				");";

	/**
	 * The hash and uid columns are TEXT and are left null by default, whereas every integer column
	 * is NOT NULL with a default.
	 */
	public static final String TABLE_CREATE_CONFIG =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CONFIG + "(" +
				ConfigColumns._ID + " INTEGER PRIMARY KEY NOT NULL," +
				ConfigColumns.FIELD_VOLUME + " INTEGER NOT NULL DEFAULT 1," +
				ConfigColumns.FIELD_PKG_ID + " INTEGER NOT NULL DEFAULT 1," +
				ConfigColumns.FIELD_COINS + " INTEGER NOT NULL DEFAULT 0," +
				ConfigColumns.FIELD_COINS_HASH + " TEXT," +
				ConfigColumns.FIELD_DT + " INTEGER NOT NULL DEFAULT 0," +
				ConfigColumns.FIELD_DT_HASH + " TEXT," +
				ConfigColumns.FIELD_UID + " TEXT DEFAULT NULL" +
			");";

	/**
	 * Seeds the single config row as _ID 1, volume 1 and pkg_id 1; coins and dt take their default
	 * of 0, and the hash and uid columns stay null. Running it a second time fails, because _ID 1
	 * is the primary key.
	 */
	public static final String TABLE_INSERT_CONFIG_ROW =
			"INSERT INTO " + TABLE_NAME_CONFIG +
				"(" + ConfigColumns._ID + "," + ConfigColumns.FIELD_VOLUME + "," + ConfigColumns.FIELD_PKG_ID + ") " +
				"VALUES (1, 1, 1);";

	public static final String TABLE_DROP_PKG = "DROP TABLE IF EXISTS " + TABLE_NAME_PKG + ";";
	public static final String TABLE_DROP_LEVEL = "DROP TABLE IF EXISTS " + TABLE_NAME_LEVEL + ";";
	public static final String TABLE_DROP_CONFIG = "DROP TABLE IF EXISTS " + TABLE_NAME_CONFIG + ";";

	public static final String TABLE_CREATE_CODES =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CODES + "(" +
					CodesColumns._ID + " INTEGER PRIMARY KEY NOT NULL," +
					CodesColumns.FIELD_CODE + " TEXT DEFAULT NULL" +
			");";
	/**
	 * Part of the same create and drop set as the other tables, for the codes table.
	 */
	public static final String TABLE_DROP_CODES = "DROP TABLE IF EXISTS " + TABLE_NAME_CODES + ";";

	/*
	 * Upgrades into DB
	 */

	public static final String TABLE_ALTER1_CONFIG = "ALTER TABLE " + TABLE_NAME_CONFIG + " ADD " + ConfigColumns.FIELD_UID + " TEXT DEFAULT NULL";

	/**
	 * A private constructor keeps this holder of constants from being instantiated.
	 */
	private DbConstants() {}

	/**
	 * BaseColumns contributes _ID ("_id") and _COUNT, and the nested classes add only
	 * table-specific names.
	 */
	public static final class PkgColumns implements BaseColumns {
		private PkgColumns() {
		}

		public static final String FIELD_LEVELS = "levels";
		public static final String FIELD_LOCKED = "locked";
		public static final String FIELD_UNLOCKED_PERCENT = "unlocked_percent";
		public static final String FIELD_NOTIFY_NEXT_PKG_UNLOCK = "notify_next_pkg_unlock";
	}

	public static final class LevelColumns implements BaseColumns {
		private LevelColumns() {
		}

		public static final String FIELD_LEVEL_ID = "level_id";
		public static final String FIELD_SOLVED = "solved";
	}

	public static final class ConfigColumns implements BaseColumns {
		private ConfigColumns() {
		}

		public static final String FIELD_VOLUME = "volume";
		public static final String FIELD_PKG_ID = "pkg_id";
		public static final String FIELD_COINS = "coins";
		public static final String FIELD_COINS_HASH = "chash";
		public static final String FIELD_DT = "dt";
		public static final String FIELD_DT_HASH = "dthash";
		/**
		 * The stored column name "tuid" differs from the constant's name; both the config CREATE
		 * and TABLE_ALTER1_CONFIG use this constant, so they agree on it.
		 */
		public static final String FIELD_UID = "tuid";
	}

	public static final class CodesColumns implements BaseColumns {
		private CodesColumns() {
		}

		/**
		 * Only column of the codes table besides _ID, nullable text with no default value.
		 */
		public static final String FIELD_CODE = "tcode";
	}
}
