/*
 * Wraps a Play Billing client tied to one Activity. The constructor builds the client with this
 * object as purchase listener and starts connecting. query() asks for in-app details for two
 * product ids and caches their prices and one SkuDetails. star_flow() launches the purchase screen
 * for that cached SkuDetails. All three share billingClient and skuDetails, so star_flow() needs a
 * query() response to have arrived after the connection finished setting up.
 */
package com.calravel;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public  class Billing_manager implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    private Activity activity;
    /**
     * Product ids sent by query(); the list is filled there, not in the constructor.
     */
    List<String> skuList = new ArrayList<>();
    String premiumUpgradePrice;
    String gasPrice;
    /**
     * Set in the query callback to each returned entry in turn, so it ends as whichever entry the
     * list gave last; star_flow() buys that one.
     */
    SkuDetails skuDetails;
    public Billing_manager(Activity activity) {
        this.activity = activity;
       // enablePendingPurchases() must be called before build() in this library; setListener(this)
       // routes purchase results to onPurchasesUpdated.
       this.billingClient=BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
       // The connection is asynchronous and both callbacks are empty, so nothing here reports when
       // the client becomes ready.
       billingClient.startConnection(new BillingClientStateListener() {
           @Override
           public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
           }

           @Override
           public void onBillingServiceDisconnected() {

           }
       });
    }

    @Override
    public void onPurchasesUpdated( BillingResult billingResult, @Nullable List<Purchase> list) {
      int response =  billingResult.getResponseCode();
      // Purchases are looked at only when the result is OK and a list came back; the loop body
      // does nothing with them.
      if (response == BillingClient.BillingResponseCode.OK && list != null) {
       for (Purchase purchase: list){

       }
      }
      else {
          response =  billingResult.getResponseCode();
      }
    }

    public void query() {
        skuList.add("premium_upgrade");
        skuList.add("gas");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // The result arrives later on a callback; the price fields and skuDetails stay null until
        // then.
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        int response = billingResult.getResponseCode();
                        if (response == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails details : skuDetailsList ) {
                                String sku = details.getSku();
                                skuDetails = details;
                                String price = details.getPrice();
                                // Prices are matched by product id rather than list position, so
                                // the order of the returned list does not matter for them.
                                if ("premium_upgrade".equals(sku)) {
                                    premiumUpgradePrice = price;
                                } else if ("gas".equals(sku)) {
                                    gasPrice = price;
                                }
                            }
                        }
                    }
                });
    }

    public void star_flow(){
        // If no query response has come yet, skuDetails is still null when it is passed here.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }



}
