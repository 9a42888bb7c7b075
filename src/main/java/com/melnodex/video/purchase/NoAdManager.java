/*
 * Starts a purchase of the single no-ads product through the billing client and reports whether
 * that product is already owned. The outcome of a purchase reaches the user only as a short toast.
 */
package com.melnodex.video.purchase;

import android.app.Activity;

import com.billing.sdk.BillingClient;

import app.core.base.log.Logger2;
import app.system.ToastUtil;

/**
 * The no-ads purchase, made and owned through the store's billing.
 */
public class NoAdManager {
    private static final String Tag = "NoAdManager";
    public static final String PRODUCT_NO_AD = "no_ad";

    /**
     * The type argument only goes into the debug log, so every call buys the same product.
     */
    public static void setNoAd(Activity activity, int type) {
        Logger2.debug(Tag, "buy no ad, type:" + type);
        BillingClient.purchase(activity, PRODUCT_NO_AD, new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseResult(String productId, boolean paid) {
                // One of two fixed messages, chosen by paid alone; productId is not read.
                ToastUtil.showShort(paid ? "已去除广告" : "购买未完成");
            }
        });
    }

    public static boolean isBought() {
        return BillingClient.isOwned(PRODUCT_NO_AD);
    }
}
