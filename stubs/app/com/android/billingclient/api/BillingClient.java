// Stand-in for the app store's billing client, a billing service that is not rebuilt here. Its
// catalogue holds the app's products and their prices. It answers unpaid: every purchase is
// cancelled, unless a test's own call to payNextPurchase() pays for the next one.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    public interface PurchasesUpdatedListener {
        /** purchaseToken is null when the purchase was cancelled. */
        void onPurchasesUpdated(ProductDetails product, String purchaseToken);
    }

    public interface ConsumeListener {
        void onConsumed(String purchaseToken);
    }

    private static final Map<String, String> CATALOGUE = new LinkedHashMap<>();
    static {
        CATALOGUE.put("com.belnovo.energymanager.energy_small", "€0.99");
        CATALOGUE.put("com.belnovo.energymanager.energy_large", "€4.99");
    }

    private static boolean payNext = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> unconsumed = new HashSet<>();
    private final PurchasesUpdatedListener listener;

    public BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static void payNextPurchase() {
        payNext = true;
    }

    /**
     * Answers at once here, whereas Play Billing answers product queries asynchronously through a
     * listener.
     */
    public List<ProductDetails> queryProductDetails(List<String> productIds) {
        List<ProductDetails> found = new ArrayList<>();
        for (String id : productIds) {
            if (CATALOGUE.containsKey(id)) found.add(new ProductDetails(id, CATALOGUE.get(id)));
        }
        return found;
    }

    public void launchBillingFlow(ProductDetails product) {
        String token = payNext && product != null ? UUID.randomUUID().toString() : null;
        payNext = false;
        if (token != null) unconsumed.add(token);
        handler.post(() -> listener.onPurchasesUpdated(product, token));
    }

    public void consume(String purchaseToken, ConsumeListener consumeListener) {
        // An unknown or already consumed token gets no callback here, while Play Billing's
        // consumeAsync still calls its listener, with an error result.
        if (unconsumed.remove(purchaseToken)) handler.post(() -> consumeListener.onConsumed(purchaseToken));
    }
}
