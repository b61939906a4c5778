/*
 * Sends in-app billing requests to the store's bound billing service and passes each outcome to
 * ResponseHandler. Each public method builds a BillingRequest subclass and calls runRequest. With
 * a live service the request is sent at once. Otherwise the first request binds and is queued in
 * mPendingRequests, and onServiceConnected reruns the queue in order. The requests share the outer
 * fields mService, mConnected, mBound and mContext. setContext must come before any request,
 * because both binding and sending read mContext.
 */
package com.privator.primate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.LinkedList;

/**
 * The app's client of the store's in-app billing service. The first request binds to the store;
 * requests made before the connection comes up are sent once it does. Every answer goes to
 * ResponseHandler.
 */
public class BillingService implements ServiceConnection {

    private static final String TAG = "BillingService";

    /**
     * Read for the package name in every request and for bindService and unbindService.
     */
    private Context mContext;
    /**
     * Null until the connection comes up. It is cleared again by a RemoteException, a disconnect
     * or unbind, and runRequest sends only while it is non-null.
     */
    private IMarketBillingService mService;
    // bindService was called and unbind has not been
    private boolean mBound = false;
    // the connection came up; mService is null when it brought no billing service
    private boolean mConnected = false;
    /**
     * Requests made while a bind is pending, kept in call order and emptied from the front by
     * onServiceConnected.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    /**
     * One request to the store. A request the store can't be reached for is answered
     * RESULT_SERVICE_UNAVAILABLE.
     */
    abstract class BillingRequest {
        /**
         * One of the Consts METHOD_ values, put under BILLING_REQUEST_METHOD.
         */
        private final String mMethod;

        BillingRequest(String method) {
            mMethod = method;
        }

        /**
         * Returns false when the store can't be reached.
         */
        boolean runRequest() {
            if (mService != null) {
                return sendRequest();
            }
            // A connection that came up without a service has mConnected true and mService null,
            // so it skips binding and gets the unavailable answer instead of being queued. While a
            // bind is pending, bindToMarketBillingService returns true without binding again.
            if (!mConnected && bindToMarketBillingService()) {
                // A queued request is rerun from onServiceConnected after mConnected is set, so on
                // that second pass it either sends or is answered unavailable and is never queued
                // twice.
                mPendingRequests.add(this);
                return true;
            }
            // The empty Bundle lets subclasses read the response without null checks;
            // RequestPurchase finds no PURCHASE_STATE key in it and reports only the code.
            responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE, new Bundle());
            return false;
        }

        /**
         * Puts the shared keys first, then the subclass's keys via addParams. The store's
         * synchronous answer goes to responseCodeReceived, where valueOf maps the code, for
         * example 0 to RESULT_OK and any number out of range to RESULT_ERROR. Bundle.getInt yields
         * 0 for a missing key, so an answer without RESPONSE_CODE reads as RESULT_OK.
         */
        boolean sendRequest() {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            addParams(request);
            try {
                Bundle response = mService.sendBillingRequest(request);
                Log.i(TAG, mMethod + " sent");
                responseCodeReceived(Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)), response);
                return true;
            } catch (RemoteException e) {
                Log.w(TAG, "billing service failed on " + mMethod + ": " + e);
                // mConnected stays true here, so later requests are answered
                // RESULT_SERVICE_UNAVAILABLE until onServiceDisconnected or unbind resets it.
                mService = null;
                responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE, new Bundle());
                return false;
            }
        }

        void addParams(Bundle request) {
        }

        /**
         * Receives every outcome of a run, whether real or RESULT_SERVICE_UNAVAILABLE; a queued
         * request gets its outcome only when it is rerun.
         */
        abstract void responseCodeReceived(Consts.ResponseCode responseCode, Bundle response);
    }

    class CheckBillingSupported extends BillingRequest {
        CheckBillingSupported() {
            super(Consts.METHOD_CHECK_BILLING_SUPPORTED);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode, Bundle response) {
            // Only RESULT_OK counts as supported, so an unreachable store also reports false.
            ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
        }
    }

    /**
     * The fields are public because ResponseHandler reads mProductId and observers receive the
     * request itself.
     */
    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            super(Consts.METHOD_REQUEST_PURCHASE);
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void addParams(Bundle request) {
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode, Bundle response) {
            // The code is handed on before the purchase state, so with one observer registered
            // both are posted to its handler in that order.
            ResponseHandler.responseCodeReceived(this, responseCode);
            // A paid purchase comes with the state of the item.
            if (response.containsKey(Consts.BILLING_RESPONSE_PURCHASE_STATE)) {
                ResponseHandler.purchaseResponse(
                        Consts.PurchaseState.valueOf(response.getInt(Consts.BILLING_RESPONSE_PURCHASE_STATE)),
                        mProductId, response.getLong(Consts.BILLING_RESPONSE_PURCHASE_TIME), mDeveloperPayload);
            }
        }
    }

    public class RestoreTransactions extends BillingRequest {
        RestoreTransactions() {
            super(Consts.METHOD_RESTORE_TRANSACTIONS);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode, Bundle response) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public boolean checkBillingSupported() {
        // A true result also covers a request that is only queued for the coming connection.
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    /**
     * Binds at most once while mBound holds. If bindService fails, mBound stays false and the next
     * request tries again.
     */
    private boolean bindToMarketBillingService() {
        if (!mBound) {
            Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
            intent.setPackage(Consts.MARKET_PACKAGE);
            mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!mBound) {
                Log.w(TAG, "could not bind to the billing service");
            }
        }
        return mBound;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        mConnected = true;
        // A null binder gives a null interface, which leaves requests answered unavailable.
        mService = IMarketBillingService.Stub.asInterface(service);
        if (mService == null) {
            Log.w(TAG, "connected without a billing service: billing is not supported");
        }
        // mConnected was set above, so each rerun request sends or fails instead of queueing
        // again.
        while (!mPendingRequests.isEmpty()) {
            mPendingRequests.removeFirst().runRequest();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        Log.w(TAG, "billing service disconnected");
        // mBound stays true, so the next request is queued without a new bind and waits for the
        // system to reconnect.
        mConnected = false;
        mService = null;
    }

    /**
     * Releases the connection to the store.
     */
    public void unbind() {
        if (mBound) {
            mContext.unbindService(this);
            mBound = false;
            mConnected = false;
            mService = null;
        }
    }
}
