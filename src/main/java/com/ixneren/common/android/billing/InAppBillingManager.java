/*
 * Wraps a BillingClient: setup creates the client and starts asynchronous setup, whose callback
 * sets setupDone, and queryInventory refuses to run until that flag is true. Failures surface as
 * BillingException with code -1008. A static helper decrypts a string with a StringDecryptor.
 */
package com.ixneren.common.android.billing;

import android.content.Context;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.crypto.DecryptionException;
import com.ixneren.common.android.crypto.StringDecryptor;

import java.util.List;

public class InAppBillingManager {
  
  private static final BillingResult SETUP_FAILED_RESULT =
    new BillingResult(-1008, "Setup failed");

  
  private BillingClient iabHelper;
  
  private boolean setupDone = false;

  public interface SetupFinishedListener {
    void onSetupFinished(BillingResult result);
  }
  
  
  public void setup(Context context, String base64EncodedPublicKey, final SetupFinishedListener listener) {
    iabHelper = new BillingClient(context, base64EncodedPublicKey);
    iabHelper.enableDebugLogging(false);
    
    AppLog.debug("IAP", "Starting setup.");
    
    iabHelper.startSetup(new BillingClient.OnIabSetupFinishedListener() {
      @Override
      public void onIabSetupFinished(BillingResult result) {
        AppLog.debug("IAP", "Setup finished.");
        
        // A failed setup reaches the listener before the null-client check, so failures are
        // reported even when the client field is null.
        if (result.isFailure()) {
          AppLog.error("IAP", "Problem setting up in-app billing: " + result);
          setupDone = false;
          
          if (null != listener) {
            listener.onSetupFinished(result);
          }
          
          return;
        }
        
        // If the client field is null by the time setup succeeds, the listener is not called and
        // setupDone stays as it was.
        if (iabHelper == null) {
          AppLog.debug("IAP", "IAP disposed, doing nothing.");
          return;
        }
        
        setupDone = true;
        
        if (null != listener) {
          listener.onSetupFinished(result);
        }
      }
    });
  }
  
  public Inventory queryInventory(List<String> skusInApp, List<String> skusSubs) throws BillingException {
    if (!setupDone) {
      throw new BillingException(-1008, "prior call to setup failed");
    }
    
    // Any throwable from the query, runtime errors included, is rethrown as BillingException with
    // code -1008 carrying only its message.
    try {
      return iabHelper.queryInventory(true, skusInApp, skusSubs);
    } catch (Throwable t) {
      throw new BillingException(-1008, t.getMessage());
    }
  }
  
  public static String decryptString(Context context, String encrypted, String key, String idx) {

    byte[] obfuscatedBytes = new byte[20];
    
    // The first 20 bytes of idx in the platform default charset seed the decryptor, so idx must
    // encode to at least 20 bytes or arraycopy throws.
    System.arraycopy(idx.getBytes(), 0, obfuscatedBytes, 0, 20);
    
    StringDecryptor stringDecryptor = new StringDecryptor(obfuscatedBytes, key, idx);
    
    String decrypted = null;
    try {
      decrypted = stringDecryptor.decrypt(encrypted);
    } catch (DecryptionException e) {
      ErrorReporter.getInstance().logException(e);
    }
    
    return decrypted;
  }
  
  public BillingClient getIabHelper() {
    return iabHelper;
  }
}
