/*
 * Lets the user start the monthly subscription purchase through Google Play Billing. A click on
 * subscribe connects the BillingClient if needed, then queryAndLaunch fetches the subscription's
 * details and opens Play's purchase flow with its first offer. Results arrive off the UI thread,
 * through purchasesUpdatedListener and the connection listener. Each outcome only sets a status
 * text through showStatus, which posts the change to the UI thread. The client is built in
 * onCreate and its connection is ended in onDestroy.
 */
package com.app.usage.datamanager.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.app.usage.datamanager.R;

import java.util.Collections;
import java.util.List;

/**
 * The subscription screen. The extra "activity" names the screen that opened it. Subscribing asks
 * Google Play Billing for the monthly subscription; the screen only reports the answer and grants
 * nothing itself.
 */
public class InAppPurchase extends BaseActivity {

    private static final String PRODUCT_ID = "premium_monthly";

    private TextView status;
    private BillingClient billingClient;

    /**
     * Receives the outcome of a launched purchase flow. Any response other than OK, such as the
     * user cancelling, shows the not-completed text.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        Log.d("IN_APP_PURCHASE", "purchases updated: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            showStatus(R.string.iap_purchase_received);
        } else {
            showStatus(R.string.iap_purchase_not_completed);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchase);
        Log.d("IN_APP_PURCHASE", "opened from " + getIntent().getStringExtra("activity"));

        status = findViewById(R.id.iap_status);
        Button subscribe = findViewById(R.id.iap_subscribe);
        Button close = findViewById(R.id.iap_close);

        // The listener set here receives the result of every purchase flow this client launches.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        subscribe.setOnClickListener(v -> {
            // A ready client skips setup. Otherwise the query runs only after setup reports OK, so
            // the first click waits for a connection before the purchase sheet appears.
            if (billingClient.isReady()) {
                queryAndLaunch();
            } else {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        Log.d("IN_APP_PURCHASE", "setup finished: " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            queryAndLaunch();
                        } else {
                            showStatus(R.string.iap_unavailable);
                        }
                    }

                    // A dropped connection is not retried here. The next click finds the client
                    // not ready and starts a new connection.
                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d("IN_APP_PURCHASE", "service disconnected");
                        showStatus(R.string.iap_unavailable);
                    }
                });
            }
        });

        close.setOnClickListener(v -> finish());
    }

    private void queryAndLaunch() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()))
                .build();
        // This callback runs off the UI thread, which is why the launch and the status updates are
        // posted with runOnUiThread.
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // An error code or an empty list, for example a product id that Play does not know,
            // ends with the unavailable text.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || productDetailsList.isEmpty()) {
                showStatus(R.string.iap_unavailable);
                return;
            }
            ProductDetails productDetails = productDetailsList.get(0);
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            // Launching a subscription needs an offer token. The first offer in Play's list is
            // used, whichever base plan or offer that is.
            if (offers == null || offers.isEmpty()) {
                showStatus(R.string.iap_unavailable);
                return;
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(offers.get(0).getOfferToken())
                                    .build()))
                    .build();
            runOnUiThread(() -> billingClient.launchBillingFlow(InAppPurchase.this, flowParams));
        });
    }

    private void showStatus(int textId) {
        // Callers include billing callbacks on other threads, so the view is only touched on the
        // UI thread.
        runOnUiThread(() -> status.setText(textId));
    }

    @Override
    protected void onDestroy() {
        // Ending the connection here ties the billing connection to this screen's lifetime.
        billingClient.endConnection();
        super.onDestroy();
    }
}
