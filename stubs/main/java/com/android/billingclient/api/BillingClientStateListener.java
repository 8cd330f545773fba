// Stand-in for the Play Billing 1.x listener of the same name (no Play store on this machine).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
