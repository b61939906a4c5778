package com.privator.primate;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the store's answers. ResponseHandler hands each answer to the registered observer,
 * and the observer's methods run on its Handler.
 */
public abstract class PurchaseObserver {

    private final Handler mHandler;

    /**
     * @param activity the activity the answers are for
     * @param handler the handler the answers run on
     */
    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    void post(Runnable answer) {
        mHandler.post(answer);
    }
}
