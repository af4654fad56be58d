/*
 * Wraps an IabHelper to buy coin packs and consume them at once. The constructor decodes the
 * public key and creates the helper. setupPurchase starts the service and, on success, queries the
 * inventory and consumes any coin purchases still owned. goPurchase stores the SKU, extras, a
 * fresh random payload and the caller's listeners, then launches the flow. The purchase callback
 * checks the payload and SKU before consuming, and the consume callback turns the SKU into a coin
 * count. These steps share instance fields, so one purchase is tracked at a time; after
 * closePurchase nulls the helper, the inventory, purchase and consume callbacks do nothing.
 */
package com.pelvavan.showme.woman.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvavan.showme.woman.util.AppTools;

import java.security.SecureRandom;

public class PurchaseCoins {
	
	// The OPERATION_SUCCESSFULLY code returns successful ending operation
	public static final int OPERATION_SUCCESSFULLY = 0;
	// The OPERATION_FAILED code returns ending operation with some problems and errors
	public static final int OPERATION_FAILED = 1;
	// The PURCHASE_AUTH_FAILED code returned when Authentication failed on purchase operation 
	public static final int PURCHASE_AUTH_FAILED = 2;
	
	// IDs of items  
	private static final String SKU_COINS_120 = "coins_120";
	private static final String SKU_COINS_400 = "coins_400";
	private static final String SKU_COINS_1000 = "coins_1000";
	private static final String SKU_COINS_2000 = "coins_2000";
	
	/**
	 * Every SKU listed here is consumed by the inventory check; a new pack must also be added to
	 * _getCoinsFromSKU to be credited with coins.
	 */
	private static final String[] SKU_COINS = {SKU_COINS_120, SKU_COINS_400, SKU_COINS_1000, SKU_COINS_2000};
	
	public final String BASE64_ENCODED_PUBLIC_KEY_orig = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArZgWAVUVXxo7zVOeBF4A576S0Rn6ZrkMdkaLe7f86q1YupYzp8JLfY7YptOM5xgsZFNCl9pyyBW5U9YuOZL+qmrHgI9nFn7CfDxt0RsPugNJj8lBDAZfRElIgC3gB+v8b8QCqnzXz6EBuMcR2BiqCLGfEk4aQ6DwCOuRhr96BuqN3vthHSO/e1Ca2Z/DE1uP4W0DDWo4oRAqKphyeF7eXApKYNBMSSxD3IMKnru0LQmwkJja6VbRwJ7HI4rLx7G0uB7ycJCV8E5cW3VQZERVjPTP0InlbDFH6GfpjdOcpRyb4NB49e6ds+wTVNDQrzlODfhkdcAgEk3F1XS6Y0Nx2wIDAQAB";
	/**
	 * Kept in encoded form; the constructor decodes it with AppTools.xorDecrypt and key 49 before
	 * passing it to IabHelper.
	 */
	public final String BASE64_ENCODED_PUBLIC_KEY = "fHh4c3hbcH9zVlpAWVpYdghGAXNwYHR3cHB+cnBgCXB8eHhzclZ6cnBgdHBDa1ZmcGdkZ2lJXgZLZ35Uc3cFcAQGB2IBY18Ha0NafFVaUH1UBlcJB0AAaERBaEtBCXt9V2gGaEFFfnwESVZCa3d/cl0IQUhIc2YEZAhoRH5rfRpAXEN5VngIX3dfBnJXdUlFAWNCYURWf3tbCV1zdXBrV2N0XXhWcgJWcxpHCVMJYHJAX0tpSwd0c0R8UmMDc1hAcn12V3RaBVBgB3VGcn5EY1lDCAdzREB/AkdFWXlifh5UAHJQA2sedXQARGEFZgF1dWZeBV5jcEB6QVlIVHcGVGlwQXpof3N8YmJJdQJ4fHpfQ0QBfWBcRlp7W1AHZ1NjRnsGeXgFQ31JBnYBRHMGSFJ7cmcJdARSZgJnYGt0Y2dbYWVhAXhfXVN1d3kHdldBW1V+UkFjSFMFf3MFCFQHVUIaRmVnf3VgQ0tdfnVXWVpVUnBWdFoCdwBpYgdoAX9JA0Z4dXBgcHM=";
	                              
	private Bundle mPurchaseExtras;
	/**
	 * mSKU and mPayLoad are set by goPurchase and read by the purchase callback, so a second
	 * goPurchase before the first completes overwrites them.
	 */
	private String mSKU;
	private String mPayLoad;
	
	/**
	 * These are static, so they are shared by all instances, and each constructor call overwrites
	 * them.
	 */
	static Context mContext;
	static String mBase64PublicKey;

	private IabHelper mHelper;
	/**
	 * True only after the setup callback reports success; setupPurchase resets it to false each
	 * time it starts.
	 */
	private boolean mSetupDone;
	
	private OnPurchaseFinishedListener mPurchaseListener;
	private OnConsumeFinishedListener mConsumeListener;
	
	public PurchaseCoins(Context context) {
		
		mContext = context;
		
		mSKU = null;
		mPurchaseExtras = null;
		mPayLoad = null;
		
		mSetupDone = false;
		
		mPurchaseListener = null;
		mConsumeListener = null;

		mBase64PublicKey = AppTools.xorDecrypt(BASE64_ENCODED_PUBLIC_KEY, 49);
		
				
		// create Helper object to one-time In-App Purchase
		mHelper = new IabHelper(mContext, mBase64PublicKey);
		mHelper.enableDebugLogging(false);
	}
	
	// start Setup In-App purchase service
	public void setupPurchase(OnSetupFinishedListener sListener) {
		// Reset first, so isSetupDone returns false while setup is pending.
		mSetupDone = false;
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				mSetupDone = result.isSuccess();
				if (sListener != null) {
					// The listener receives the raw IabResult response code, not one of the
					// OPERATION_ constants.
					sListener.onSetupFinished(result.getResponse());
				}
				
				if (result.isSuccess()) {
					if (mHelper != null) {
						try {
							// If another async operation is running, the exception is caught and
							// the inventory query is skipped.
							mHelper.queryInventoryAsync(mGotInventoryListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
						}
					}
				}
			}
		});
	}
	
	public void closePurchase() {
		if (mHelper != null) {
			try {
				mHelper.disposeWhenFinished();
			} catch (Exception e) {
			}
		}
		// Set to null even if dispose throws; afterwards goPurchase does nothing and
		// handleActivityResult returns true.
		mHelper = null;
	}
	
	public boolean isSetupDone() {
		return mSetupDone;
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null) {
			// With no helper, returns true, reporting the result as handled.
			return true;
		}
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void goPurchase(Activity activity, String sku, int requestCode, 
			OnPurchaseFinishedListener pListener, OnConsumeFinishedListener cListener,
			Bundle extras) {

		if (mHelper != null) {
			mSKU = sku;
			mPurchaseExtras = extras;
			// A new payload is made for each purchase and compared with the one returned in the
			// purchase callback.
			mPayLoad = _getGeneratedPayload();
			
			mPurchaseListener = pListener;
			mConsumeListener = cListener;
		
			try {
				// The internal listener is passed here; pListener is called only on failure or on
				// a payload mismatch.
				mHelper.launchPurchaseFlow(activity, mSKU, requestCode, mPurchaseFinishedListener, mPayLoad);
			} catch (IabHelper.IabAsyncInProgressException e) {
				if (pListener != null) {
					pListener.OnPurchaseFinished(OPERATION_FAILED);
				}
			}
		}
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = 
		new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// only when loading of inventory succeeded
			if (mHelper != null && !result.isFailure()) {
				for (String sku : SKU_COINS) {
					// When this runs during setup, no goPurchase may have set mConsumeListener
					// yet; in that case the consume result is not passed on.
					Purchase purchase = inventory.getPurchase(sku);
					if (purchase != null) {
						// already purchased
						try {
							mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							if (mPurchaseListener != null) {
								mPurchaseListener.OnPurchaseFinished(OPERATION_FAILED);
							}
						}
					}
				}
			}
		}
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = 
		new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// observe to handle result from In-App service
			if (mHelper != null) {
				if (result.isFailure()) {
					if (mPurchaseListener != null) {
						mPurchaseListener.OnPurchaseFinished(OPERATION_FAILED);
					}
				}
				else {
					// A payload mismatch is reported as PURCHASE_AUTH_FAILED, and the item is not
					// consumed.
					if (!_verifyDeveloperPayload(purchase)) {
						if (mPurchaseListener != null) {	
							mPurchaseListener.OnPurchaseFinished(PURCHASE_AUTH_FAILED);
						}
					}
					else if (purchase.getSku().equals(mSKU)) {
						// consume the purchased item
						try {
							// Only a purchase whose SKU matches mSKU is consumed; a verified
							// purchase with any other SKU triggers no callback.
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							if (mPurchaseListener != null) {
								mPurchaseListener.OnPurchaseFinished(OPERATION_FAILED);
							}
						}
					}
				}
			}
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
		new IabHelper.OnConsumeFinishedListener() {
		
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (mHelper != null) {
				if (result.isFailure()) {
					if (mConsumeListener != null) {
						// A failed consume reports 0 coins and a null bundle.
						mConsumeListener.OnConsumeFinished(OPERATION_FAILED, 0, null);
					}
				}
				else {
					if (mConsumeListener != null) {
						// For example, "coins_400" gives 400 coins, reported with the extras from
						// the last goPurchase.
						int coins = _getCoinsFromSKU(purchase.getSku());
						mConsumeListener.OnConsumeFinished(OPERATION_SUCCESSFULLY, coins, mPurchaseExtras);
					}
				}
			}
		}
	};
	
	private String _getGeneratedPayload() {
		SecureRandom sr = new SecureRandom();
		
		byte[] output = new byte[16];
		// Sixteen random bytes are hashed by AppTools.getHash into the payload string.
		sr.nextBytes(output);
		
		return AppTools.getHash(output);
	}
	
	private boolean _verifyDeveloperPayload(Purchase purchase) {
		// String.equals returns false when the purchase carries a null payload.
		return mPayLoad.equals(purchase.getDeveloperPayload());
	}
	
	private int _getCoinsFromSKU(String sku) {
		if (SKU_COINS_2000.equals(sku)) {
			return 2000;
		}
		else if (SKU_COINS_1000.equals(sku)) {
			return 1000;
		}
		else if (SKU_COINS_400.equals(sku)) {
			return 400;
		}
		else if (SKU_COINS_120.equals(sku)) {
			return 120;
		}
		// An SKU not listed here yields 0 coins.
		return 0;
	}
	
	public interface OnSetupFinishedListener {
		public void onSetupFinished(int result);
	}
	
	public interface OnPurchaseFinishedListener {
		public void OnPurchaseFinished(int result);
	}
	
	public interface OnConsumeFinishedListener {
		/**
		 * The bundle is the extras passed to goPurchase, or null on failure.
		 */
		public void OnConsumeFinished(int result, int coins, Bundle bundle);		
	}
}
