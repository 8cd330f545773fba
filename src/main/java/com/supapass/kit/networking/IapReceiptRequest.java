/*
 * Immutable request body that pairs a purchase's context fields and three boolean flags with the
 * store receipts to check. Every field is final and set once by the constructor. The receipts list
 * is stored by reference as passed, so later changes to that list stay visible through this
 * object.
 */
package com.supapass.kit.networking;

import java.util.List;

/**
 * Store receipts sent to the server for checking, with what the purchase was for.
 */
public class IapReceiptRequest {
    public final int artistId;
    public final String productId;
    public final String bundleName;
    public final String purchaseSource;
    public final boolean addNewIapPayment;
    public final boolean reactivateExistingPaymentPlan;
    public final boolean reactivateExistingIapPayment;
    public final List<Receipt> receipts;

    public IapReceiptRequest(int artistId, String productId, String bundleName, String purchaseSource, boolean addNewIapPayment, boolean reactivateExistingPaymentPlan, boolean reactivateExistingIapPayment, List<Receipt> receipts) {
        this.artistId = artistId;
        this.productId = productId;
        this.bundleName = bundleName;
        this.purchaseSource = purchaseSource;
        this.addNewIapPayment = addNewIapPayment;
        this.reactivateExistingPaymentPlan = reactivateExistingPaymentPlan;
        this.reactivateExistingIapPayment = reactivateExistingIapPayment;
        this.receipts = receipts;
    }

    /**
     * Each Receipt pairs one store receipt's JSON text with its signature, both stored as given.
     */
    public static class Receipt {
        public final String originalJson;
        public final String signature;

        public Receipt(String originalJson, String signature) {
            this.originalJson = originalJson;
            this.signature = signature;
        }
    }
}
