package com.pelvavan.showme.woman.util;

/**
 * A 10-digit coins code: UID (6 digits), game (1), amount (1) and check digits (2).
 */
public class CoinsCodeStruct {
	private String mUID;
	private int mGame;
	private int mAmount;

	/**
	 * Any other input leaves the UID null and game and amount at 0. For 1234561002: UID 123456,
	 * game 1, amount 0. The last two digits are not read here.
	 */
	public CoinsCodeStruct(String code) {
		if (code != null && code.matches("\\d{10}")) {
			mUID = code.substring(0, 6);
			mGame = code.charAt(6) - '0';
			mAmount = code.charAt(7) - '0';
		}
	}

	/**
	 * Null when the code is not 10 digits.
	 */
	public String getUID() {
		return mUID;
	}

	public int getGame() {
		return mGame;
	}

	public int getAmount() {
		return mAmount;
	}
}
