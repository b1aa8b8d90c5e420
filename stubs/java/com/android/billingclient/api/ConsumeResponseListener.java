/* Stand-in for Play Billing (not available on this machine; see README): consume results. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
