package com.pelvavan.showme.woman.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the carrier's phone-balance transfer to the merchant for a pack of coins.
 */
public class MyTelephonyManager {
	/**
	 * Money transferred for each pack, indexed like AppTools.sku2CoinsCUVersion's amount field; the
	 * pack's sku is that index.
	 */
	private static final String[] CU_PACK_MONEY = {"1", "3"};

	private Context mContext;

	public MyTelephonyManager(Context context) {
		mContext = context;
	}

	/**
	 * Dials the transfer code with the password as typed; true when the call started.
	 */
	public boolean transferMoney(String passwd, String sku) {
		String merchant = AppTools.sitDecrypt("XdajMalaCcL9Hwt1H55Txw==");
		// A sku other than "0" or "1" throws here, and nothing below catches it.
		String code = "*234*1*" + merchant + "*" + passwd + "*" + CU_PACK_MONEY[Integer.parseInt(sku)] + "#";
		try {
			// Uri.encode turns # into %23; left raw, # would start a URI fragment and drop out of
			// the dialed code. Only a missing dialer or a refused CALL_PHONE permission gives
			// false.
			mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(code))));
		} catch (ActivityNotFoundException | SecurityException e) {
			return false;
		}
		return true;
	}
}
