// Stand-in for the app's Google Play in-app billing wrapper (IAB), whose billing service is not
// available here. It answers "unpaid": no purchases, no active subscription, no subscription
// products on offer and no buy intent. Only a test may put products on offer, through
// setSubscriptionsOnOfferForTest, which no production code calls.
package com.quavitec.privacy.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IAB {

    /** Called on the main thread once the billing connection is up. */
    public interface OnBindListener {
        void onBind(IAB iab);
    }

    /** SKU details JSON strings of the products a test puts on offer; empty in the app. */
    private static volatile List<String> sTestOffers = Collections.emptyList();

    private final OnBindListener mListener;
    private final Handler mMainHandler;

    public IAB(OnBindListener listener, Context context) {
        mListener = listener;
        mMainHandler = new Handler(context.getMainLooper());
    }

    /** For tests only: the SKU details JSON strings (productId, price) the store offers (null or empty: none). */
    public static void setSubscriptionsOnOfferForTest(List<String> skuDetailsJsons) {
        sTestOffers = skuDetailsJsons == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(skuDetailsJsons));
    }

    /** Connects, then calls the listener on the main thread. */
    public void bind() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onBind(IAB.this);
                }
            }
        });
    }

    /** One purchase JSON string per owned subscription; nothing can be bought here, so none. */
    public ArrayList<String> getActiveSubscriptionDetails() throws RemoteException {
        return new ArrayList<>();
    }

    /** SKU details JSON of the subscription products on offer; the store is not reachable, so none. */
    public ArrayList<String> getActiveSubscriptions() {
        return new ArrayList<>(sTestOffers);
    }

    /** Buy intent for the SKU; a purchase cannot be made here, so null. */
    public PendingIntent getBuyIntent(String sku, boolean inApp) throws RemoteException {
        return null;
    }

    /** Whether an owned purchase has this product id; nothing can be bought here, so false. */
    public boolean isPurchased(String sku) throws RemoteException, JSONException {
        return false;
    }

    /** Whether the store offers this product; the store is not reachable, so false unless a test offers it. */
    public boolean isAvailable(String sku) throws RemoteException, JSONException {
        for (String details : getActiveSubscriptions()) {
            if (sku != null && sku.equals(new JSONObject(details).optString("productId"))) {
                return true;
            }
        }
        return false;
    }
}
