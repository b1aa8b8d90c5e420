/* Stand-in for Play Billing (not available on this machine; see README): the store connects at once
 * and answers synchronously; it knows only the products and purchases a test registers, and a
 * purchase flow is paid only for a product a test marked paid (otherwise the user cancels). */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, ProductDetails> sProducts = new LinkedHashMap<>();
    private static final Set<String> sPaid = new HashSet<>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();

    // Test hooks: the catalogue, products the user pays for, purchases the user owns.
    public static void addProduct(String productId, String formattedPrice, long priceAmountMicros, String currencyCode) {
        sProducts.put(productId, new ProductDetails(productId,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, currencyCode)));
    }

    public static void setPaid(String productId) {
        sPaid.add(productId);
    }

    public static Purchase addPurchase(String productId) {
        Purchase purchase = newPurchase(null, productId);
        sOwned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    public static List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(sOwned.values());
    }

    public static void reset() {
        sProducts.clear();
        sPaid.clear();
        sOwned.clear();
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Reports OK at once on the caller's thread, unlike Play Billing, which binds to the Play
     * Store service and calls back later. This stub never calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.productList) {
            ProductDetails details = sProducts.get(p.productId);
            if (ready && details != null && ProductType.INAPP.equals(p.productType)) found.add(details);
        }
        l.onProductDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), found);
    }

    /**
     * productType is ignored and every owned purchase is returned, whereas Play Billing returns
     * only purchases of the requested type.
     */
    public void queryPurchasesAsync(String productType, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED),
                ready ? getOwnedPurchases() : new ArrayList<Purchase>());
    }

    /**
     * No purchase screen is shown, unlike Play Billing. The outcome depends only on setPaid for
     * the first product in the list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            BillingResult disconnected = result(BillingResponseCode.SERVICE_DISCONNECTED);
            listener.onPurchasesUpdated(disconnected, null);
            return disconnected;
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (sPaid.contains(productId)) {
            Purchase purchase = newPurchase(activity.getPackageName(), productId);
            sOwned.put(purchase.getPurchaseToken(), purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        } else {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        }
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        String token = params.getPurchaseToken();
        int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : sOwned.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        l.onConsumeResponse(result(code), token);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Response code " + code);
    }

    private static Purchase newPurchase(String packageName, String productId) {
        try {
            String token = UUID.randomUUID().toString();
            String json = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
                    .put("packageName", packageName).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", token).put("quantity", 1).toString();
            // The signature is a Base64 SHA-256 digest of the JSON, not an RSA signature made by
            // Google Play, so it cannot pass a check against the app's public key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
