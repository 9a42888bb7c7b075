package com.billing.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store's billing service (billing is not rebuilt): every purchase answers unpaid.
 * Only a test's own call to answerForTest makes purchases answer paid.
 */
public class BillingClient {
    private static boolean answerPaid = false;
    private static final Set<String> owned = new HashSet<>();

    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean paid);
    }

    /**
     * For tests only: later purchases answer paid or unpaid; unpaid also forgets earlier ones.
     */
    public static synchronized void answerForTest(boolean paid) {
        answerPaid = paid;
        if (!paid) {
            owned.clear();
        }
    }

    public static void purchase(Activity activity, String productId, PurchaseListener listener) {
        boolean paid;
        synchronized (BillingClient.class) {
            paid = answerPaid;
            if (paid) {
                owned.add(productId);
            }
        }
        listener.onPurchaseResult(productId, paid);
    }

    public static synchronized boolean isOwned(String productId) {
        return owned.contains(productId);
    }
}
