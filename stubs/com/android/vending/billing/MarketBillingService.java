package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the store's billing service (a billing service is not rebuilt here). Billing is
 * supported, a restore finds nothing to restore, and every purchase is answered unpaid
 * (RESULT_USER_CANCELED). Only answerPurchasesPaid, which a test calls, makes it answer a
 * purchase RESULT_OK with the item PURCHASED.
 */
public class MarketBillingService extends IMarketBillingService.Stub {

	// The store's numbers for its answers and for a purchase's state
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int PURCHASED = 0;

	private boolean mPurchasesPaid = false;

	public void answerPurchasesPaid() {
		mPurchasesPaid = true;
	}

	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		Log.i("MarketBillingService", method + " from " + request.getString("PACKAGE_NAME"));
		if ("CHECK_BILLING_SUPPORTED".equals(method) || "RESTORE_TRANSACTIONS".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
		} else if ("REQUEST_PURCHASE".equals(method) && mPurchasesPaid) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
			response.putInt("PURCHASE_STATE", PURCHASED);
			response.putLong("PURCHASE_TIME", System.currentTimeMillis());
		} else if ("REQUEST_PURCHASE".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
		} else {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return response;
	}
}
