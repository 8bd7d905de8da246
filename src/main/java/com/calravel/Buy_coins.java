/*
 * Screen for buying coin packs with Play Billing and crediting them to the local DataBase.
 * onCreate builds the client. set_up_billing_client connects and, three seconds later, fetches
 * details for four product ids into skuDetails. Each buy_N_coins button handler stores the pack
 * size in checked_coins and calls buyCoins, which launches the purchase for the matching list
 * entry and resets checked_coins. The library reports results to onPurchasesUpdated, which passes
 * each purchase to handlePurchase to add coins and acknowledge it.
 */
package com.calravel;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calravel.Interface.IproductClickListner;

import java.util.Arrays;
import java.util.List;

public class Buy_coins extends AppCompatActivity implements PurchasesUpdatedListener {
    BillingClient client;
    /**
     * Filled by the delayed query and null until an OK response arrives; buyCoins checks this
     * before buying.
     */
    List<SkuDetails> skuDetails;
    /**
     * Pack size picked by the last button (10, 100 or 1000); 0 means none, and buyCoins sets it
     * back to 0 after launching a flow.
     */
    int checked_coins = 0;
    static final String TAG = "buy the power";
    DataBase dataBase;
    String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_coins);
        getSupportActionBar().hide();
        dataBase = new DataBase(this);
        set_up_billing_client();
    }


    private void set_up_billing_client() {
        client = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        // The setup result is only shown as a toast and nothing waits on it, so the query below is
        // started on a timer instead.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Toast.makeText(Buy_coins.this, "تم تحميل الحساب", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(Buy_coins.this, "Failed " + billingResult.getResponseCode(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Toast.makeText(Buy_coins.this, "لقد فقدت الاتصال ", Toast.LENGTH_SHORT).show();
            }
        });
        // Runs the product query 3000 ms after starting the connection, whether or not setup has
        // finished; if the client is not ready by then, no query is made and none is tried again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (client.isReady()) {
                    // Four ids are requested: the ads-removal item and the 10, 100 and 1000 coin
                    // packs.
                    skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList("offera_stop_ads_ll", "offera_buy_10_coin", "offera_buy_100_coin", "offera_buy_1000_coin")).setType(BillingClient.SkuType.INAPP).build();
                    client.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetails) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Replaces the whole list, and takes null if the library passes
                                // none; on a failed query the old value is kept.
                                Buy_coins.this.skuDetails = skuDetails;
                            } else {
                                Toast.makeText(Buy_coins.this, "cant query products", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(Buy_coins.this, "billing client is not ready", Toast.LENGTH_SHORT).show();
                }
            }
        }, 3000);
    }

    SkuDetailsParams skuDetailsParams;

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // Any non-OK code, a user cancel included, or a null list shows the not-bought toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else {
            Toast.makeText(this, "لم يتم الشراء", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The anonymous listener is created and called at once with the clicked view, so this runs
     * synchronously on each click.
     */
    public void buyCoins(View view) {
        new IproductClickListner() {
            @Override
            public void onProductClickListner(View v) {
                // Picks by list position: 10 takes index 1, 100 takes index 2 and 1000 takes index
                // 3, and index 0 is never bought here. The list must hold at least four entries in
                // request order for every pack to launch, and a shorter list throws
                // IndexOutOfBoundsException.
                if (skuDetails != null && skuDetails.size() > 0) {
                    if (checked_coins == 10) {
                        BillingFlowParams fp = BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(1)).build();
                        client.launchBillingFlow(Buy_coins.this, fp);
                        // After the reset, a later buyCoins call with no new button press launches
                        // nothing.
                        checked_coins = 0;
                    } else if (checked_coins == 100) {
                        BillingFlowParams fp = BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(2)).build();
                        client.launchBillingFlow(Buy_coins.this, fp);
                        checked_coins = 0;
                    } else if (checked_coins == 1000) {
                        BillingFlowParams fp = BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(3)).build();
                        client.launchBillingFlow(Buy_coins.this, fp);
                        checked_coins = 0;
                    }
                } else {
                    Toast.makeText(Buy_coins.this, "انتظر قليلا ثم اعد المحاولة", Toast.LENGTH_SHORT).show();
                }
            }
        }.onProductClickListner(view);
    }

    /**
     * Only the PURCHASED state is credited; pending purchases fall through with no credit and no
     * acknowledgement.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Only the purchase's first product id is checked.
            String purchase_item = purchase.getSkus().get(0);
            if (purchase_item.equals("offera_buy_10_coin")) {
                // Reads the current total and writes back that total plus the pack, e.g. 40 stored
                // coins plus a 10 pack stores 50.
                dataBase.update("coins", dataBase.show_coins() + 10);
                Toast.makeText(this, "تم اضافة 10 عملات", Toast.LENGTH_SHORT).show();
            } else if (purchase_item.equals("offera_buy_100_coin")) {
                dataBase.update("coins", dataBase.show_coins() + 100);
                Toast.makeText(this, "تم اضافة 100 عملات", Toast.LENGTH_SHORT).show();
            } else if (purchase_item.equals("offera_buy_1000_coin")) {
                dataBase.update("coins", dataBase.show_coins() + 1000);
                Toast.makeText(this, "تم اضافة 1000 كوين", Toast.LENGTH_SHORT).show();
            }
            // The acknowledgement result is ignored.
            AcknowledgePurchaseResponseListener alr = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                }
            };
            // Every purchased item that reaches here is acknowledged, including ids with no
            // matching branch above; items already acknowledged are skipped.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                client.acknowledgePurchase(acknowledgePurchaseParams, alr);
            }
        }

    }

    /**
     * Each button handler sets the pack size first because buyCoins reads checked_coins.
     */
    public void buy_10_coins(View view) {
        checked_coins = 10;
        buyCoins(view);
    }

    public void buy_100_coins(View view) {
        checked_coins = 100;
        buyCoins(view);
    }

    public void buy_1000_coins(View view) {
        checked_coins = 1000;
        buyCoins(view);
    }

    /**
     * onDestroy, onPause, onResume and onBackPressed only call super, and the billing client is
     * not ended here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
