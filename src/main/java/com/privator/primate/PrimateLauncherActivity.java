/*
 * A Unity player activity that forwards Android lifecycle events to Marketplace and BFGLibAdapter,
 * calling super first in each override. Both helpers are built in onCreate, but the adapter starts
 * the library only in onStart.
 */
package com.privator.primate;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class PrimateLauncherActivity  extends UnityPlayerActivity {
  
  Marketplace  mMarket;
  BFGLibAdapter mBfglib;
  
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    mMarket = new Marketplace();
    // This must run before onStart, because Marketplace.onStart registers the observer created
    // here.
    mMarket.onCreate(this);
    
    mBfglib = new BFGLibAdapter();
  }
  
  
  protected void onStart()
  {
    super.onStart();
    mMarket.onStart();
    mBfglib.onStart(this);
  }
  
  protected void onResume()
  {
    super.onResume();
    mBfglib.onResume();
  }
  
  protected void onPause()
  {
    super.onPause();
    mBfglib.onPause();

  }
  
  protected void onDestroy()
  {
    super.onDestroy();
    
    //Destroy the market
    mMarket.onDestroy();
  }
  
  
  protected void onStop()
  {
    super.onStop();
    mMarket.onStop();
    mBfglib.onStop();
  }
  
}
