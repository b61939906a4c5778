/*
 * Relays BillingService outcomes to the one registered PurchaseObserver by posting a Runnable to
 * the observer's handler. The observer sits in a single static slot that is guarded by the class
 * lock. Each answer looks the observer up once in observerFor, and the posted Runnable keeps that
 * reference, so unregistering after the lookup does not stop an answer already posted. The
 * callbacks run on the observer's handler, not on the thread that received the answer.
 */
package com.privator.primate;

import android.util.Log;

/**
 * Hands each answer that BillingService gets to the observer registered at that time. An answer
 * that arrives while no observer is registered is dropped.
 */
public class ResponseHandler {

    private static final String TAG = "ResponseHandler";

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        // Replaces any earlier observer without telling it.
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        // Only the current observer can empty the slot, so an older observer that unregisters late
        // does not remove a newer one.
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    /**
     * Returns the registered observer, or null after logging that the answer is dropped.
     */
    private static synchronized PurchaseObserver observerFor(String answer) {
        // The lock is held only for the lookup; the observer's callbacks run later on its handler,
        // outside it.
        if (sPurchaseObserver == null) {
            Log.d(TAG, "no observer registered, dropping " + answer);
        }
        return sPurchaseObserver;
    }

    static void checkBillingSupportedResponse(final boolean supported) {
        final PurchaseObserver observer = observerFor("billing supported: " + supported);
        if (observer != null) {
            // The boolean is captured as final so the Runnable can deliver it later on the
            // observer's handler.
            observer.post(new Runnable() {
                public void run() {
                    observer.onBillingSupported(supported);
                }
            });
        }
    }

    static void purchaseResponse(final Consts.PurchaseState purchaseState, final String itemId,
            final long purchaseTime, final String developerPayload) {
        final PurchaseObserver observer = observerFor("purchase state " + itemId + " " + purchaseState);
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload);
                }
            });
        }
    }

    static void responseCodeReceived(final BillingService.RequestPurchase request,
            final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = observerFor("purchase response " + request.mProductId + " " + responseCode);
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }

    static void responseCodeReceived(final BillingService.RestoreTransactions request,
            final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = observerFor("restore response " + responseCode);
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRestoreTransactionsResponse(request, responseCode);
                }
            });
        }
    }
}
