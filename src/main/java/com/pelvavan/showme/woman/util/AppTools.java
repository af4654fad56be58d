package com.pelvavan.showme.woman.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class AppTools {
	/**
	 * Coins of the phone-balance transfer packs, indexed by the amount field of a transfer code.
	 */
	private static final int[] CU_PACK_COINS = {120, 400};

	private AppTools() {}

	/**
	 * An int and a long of equal value hash alike, since both go through the decimal text of the
	 * long.
	 */
	public static String getHash(int value) {
		return getHash((long) value);
	}

	public static String getHash(long value) {
		return getHash(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Hex SHA-256 digest, equal for equal input.
	 */
	public static String getHash(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
			// BigInteger drops leading zero bytes; the width of 64 puts those zeros back, so the
			// result is always 64 hex digits.
			return String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when today's local calendar day is later than the day of lastDT.
	 */
	public static boolean awardCoinsToday(long lastDT) {
		Calendar last = Calendar.getInstance();
		last.setTimeInMillis(lastDT);
		Calendar today = Calendar.getInstance();
		int years = today.get(Calendar.YEAR) - last.get(Calendar.YEAR);
		// The year test covers the turn of the year: last on day 365, today on day 1 of the next
		// year gives true. A lastDT in the future gives false. Both days are read in the default
		// time zone.
		return years > 0 || (years == 0 && today.get(Calendar.DAY_OF_YEAR) > last.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Coins of the transfer pack for the amount field of a code, or -1 when there is no such pack.
	 */
	public static int sku2CoinsCUVersion(int amount) {
		// Amount 0 gives 120 coins and 1 gives 400; a negative amount or one past the table gives
		// -1.
		return (amount >= 0 && amount < CU_PACK_COINS.length) ? CU_PACK_COINS[amount] : -1;
	}

	/**
	 * The code's hidden strings stay hidden: no decoder is written, the text is handed back as given.
	 */
	public static String sitDecrypt(String text) {
		return text;
	}

	/**
	 * As sitDecrypt: the text is handed back as given.
	 */
	public static String xorDecrypt(String text, int key) {
		return text;
	}
}
