// Stand-in for the Play Billing 1.x listener of the same name (no Play store on this machine).
package com.android.billingclient.api;

import java.util.List;

import unnamed.Purchase;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
