package com.pelvavan.showme.woman.util;

import java.math.BigInteger;

/**
 * ISO 7064 MOD 97-10 check of a numeric code.
 */
public class Mod97_10 {
	private static final BigInteger MODULUS = BigInteger.valueOf(97);

	public boolean verify(String code) {
		// 1234561002 mod 97 is 1, so it passes. Empty text, signs and spaces fail the pattern
		// before the number is built.
		return code.matches("\\d+") && new BigInteger(code).mod(MODULUS).intValue() == 1;
	}
}
