/*
 * Carries a BillingResult alongside an optional cause; every constructor funnels into the (result,
 * cause) one, which takes the exception message from the result.
 */
package com.ixneren.common.android.billing;

public class BillingException extends Exception {
  BillingResult result;
  
  public BillingException(BillingResult result) {
    this(result, null);
  }
  
  /**
   * Builds the result from a response code and message, with no cause.
   */
  public BillingException(int response, String message) {
    this(new BillingResult(response, message));
  }
  
  public BillingException(BillingResult result, Exception e) {
    super(result.getMessage(), e);
    this.result = result;
  }
  
  public BillingException(int response, String message, Exception e) {
    this (new BillingResult(response, message), e);
  }
  
  public BillingResult getResult() {
    return result;
  }
}
