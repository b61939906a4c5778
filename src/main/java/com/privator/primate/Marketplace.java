package com.privator.primate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/*
 *  This is a singleton class that provides...
 *  
 *  Android in-app purchasing
 */
public class Marketplace {  
  
  private static final String TAG                   = "Primate";
  
  private static final String DB_INITIALIZED        = "db_initialized";
  private static final String UNITY_STORE_OBJECT_NAME           = "AndroidMarketStore";
  private static final String UNITY_STORE_REQUEST_RESPONSE_FUNC = "OnRequestPurchaseResponse";
  private static final String UNITY_STORE_PURCHASE_STATE_CHANGE_FUNC = "OnPurchaseStateChange";
  
  private Activity mActivity;
  private Handler mHandler;
  
  /**
   * Never assigned here, so purchases are requested with a null payload.
   */
  private String  mPayloadContents = null;
 
  /**
   * Set only by onCreate. initiatePurchaseRequest dereferences it, so calling that first throws
   * NullPointerException.
   */
  private static Marketplace mInstance;
  
  private PrimatePurchaseObserver mPurchaseObserver;
  private BillingService          mBillingService;
  
  /*
   * These functions FORWARD calls from the Android/Java to Unity
   */
  
  /**
   * Creates the purchase observer. The observer listens for purchase and
   * refund events from the interaction with Android Market.
   */
  private class PrimatePurchaseObserver extends PurchaseObserver {
    
    private Activity mActivity;
    
      public PrimatePurchaseObserver(Activity activity, Handler handler) {
          super(activity, handler);
          
          mActivity = activity;
      }

      @Override
      public void onBillingSupported(boolean supported) {
          Log.i(TAG, "supported: " + supported);
          
          // The one-time restore runs only when billing is reported supported.
          if(supported){
            restoreDatabase();
            
          }
      }

      @Override
      public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
              long purchaseTime, String developerPayload) {
          Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
          
          // Unity receives the item id and the state's string form, joined by a single space.
          UnityPlayer.UnitySendMessage(UNITY_STORE_OBJECT_NAME, UNITY_STORE_PURCHASE_STATE_CHANGE_FUNC, itemId + " " + purchaseState);
      }

      @Override
      public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
              Consts.ResponseCode responseCode) {
          Log.d(TAG, "onRequestPurchaseReponse " + request.mProductId + ": " + responseCode);
          
          if (responseCode == Consts.ResponseCode.RESULT_OK) {
              Log.i(TAG, "purchase was successfully sent to server");
          } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
              Log.i(TAG, "user canceled purchase");
          } else {
              Log.i(TAG, "purchase failed");
          }
          
          Log.d(TAG, "Sending Unity Message");
          // Unity gets the response code whatever the outcome. The branches above only change the
          // log.
          UnityPlayer.UnitySendMessage(UNITY_STORE_OBJECT_NAME, UNITY_STORE_REQUEST_RESPONSE_FUNC, responseCode.toString());
      }

      @Override
      public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
              Consts.ResponseCode responseCode) {
          // The flag is written only on RESULT_OK, so a failed restore is tried again the next
          // time billing is reported supported.
          if (responseCode == Consts.ResponseCode.RESULT_OK) {
              Log.d(TAG, "completed RestoreTransactions request");

              // Update the shared preferences so that we don't perform
              // a RestoreTransactions again.
              SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
              SharedPreferences.Editor edit = prefs.edit();
              edit.putBoolean(DB_INITIALIZED, true);
              // commit writes synchronously before returning.
              edit.commit();
          } else {
              Log.d(TAG, "RestoreTransactions error: " + responseCode);
          }
      }
  }
  
 
  /*
   * These are public functions intended to be called from Unity
   */
  public static void initiatePurchaseRequest(String productId){
    // Entry point for Unity. The instance must exist, which happens in onCreate.
    mInstance.requestPurchase(productId);
  }
  
  /**
   * Starts a purchase request to the purchase server for the given 
   * productId.
   *  
   * @param productId The Id that identifies the product to purchase.
   */
  
  private void requestPurchase(String productId){
    mBillingService.requestPurchase(productId, mPayloadContents);
  }

  /**
   * If the database has not been initialized, we send a
   * RESTORE_TRANSACTIONS request to Android Market to get the list of purchased items
   * for this user. This happens if the application has just been installed
   * or the user wiped data. We do not want to do this on every startup, rather, we want to do
   * only when the database needs to be initialized.
   */
  private void restoreDatabase() {
      SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
      // A missing key reads as false, so a fresh install or wiped data triggers a restore.
      boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
      
      if (!initialized) {
          mBillingService.restoreTransactions();
      }
  }
  
  public void onCreate(Activity activity){
    mInstance = this;
    
    mActivity = activity;
    mHandler = new Handler();
    
    //Get the marketplace up and going
    mPurchaseObserver = new PrimatePurchaseObserver(activity, mHandler);
    // The observer is built with the handler before it is registered. The context is set before
    // checkBillingSupported, so the service has something to bind with.
    mBillingService = new BillingService();

    //Attach the activity to the app billing service
    mBillingService.setContext(activity);

    ResponseHandler.register(mPurchaseObserver);
    
    // The return value is not acted on. The restore starts from onBillingSupported instead.
    mBillingService.checkBillingSupported();
  }
  
  public void onDestroy(){
    // Releases the billing service binding made through setContext.
    mBillingService.unbind();    
  }
  
  public void onStart(){
    ResponseHandler.register(mPurchaseObserver);
  }
  
  public void onStop(){
    // Pairs with the register in onStart, so the observer is detached while the activity is
    // stopped.
    ResponseHandler.unregister(mPurchaseObserver);
  }
  

}
