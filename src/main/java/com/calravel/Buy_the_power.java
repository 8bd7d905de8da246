/*
 * Screen for buying ad removal and for linking a Facebook profile to a Firebase copy of the user's
 * data. Billing follows the coin screen: the client connects, a timed query fills skuDetails,
 * block_ads buys the first entry, and handlePurchase records the ads flag, schedules AdsService
 * and acknowledges. A ProfileTracker created in onCreate reacts to profile changes. It saves a
 * user id and attaches a listener at users/<id> that either pulls remote data into DataBase and
 * Pref or, if that fails, pushes local data up. onDestroy detaches the listener, stops tracking
 * and ends the billing connection.
 */
package com.calravel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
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
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calravel.Interface.IproductClickListner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Buy_the_power extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * The one billing client for this screen; it is ended in onDestroy.
     */
    BillingClient block_ads_client;
    List<SkuDetails> skuDetails;
    int checked_coins = 0;
    static final String TAG = "buy the power";
    DataBase dataBase;
    /**
     * First name, a space, last name and profile id joined together, e.g. "A", "B" and "7" give "A
     * B7"; used as the Firebase key and stored under user_id.
     */
    String id;
    /**
     * Holds the start time computed by startOneMonthAds.
     */
    Calendar cal;
    DatabaseReference databaseReference;
    /**
     * Set only in go_sign_up, and onActivityResult forwards to it, so login results reach the
     * callback only after go_sign_up has run.
     */
    CallbackManager mCallbackManager;
    ValueEventListener valueEventListener;
    ProfileTracker profileTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        getSupportActionBar().hide();
        setContentView(R.layout.activity_buy_the_power);
        set_up_billing_client();
        // Hides the sign-in panel when a login already exists; onResume repeats the check.
        if (isLoggedIn.isLoggedIn()) {
            findViewById(R.id.constraintLayout20).setVisibility(View.INVISIBLE);
        }
        dataBase = new DataBase(this);
        // The tracker starts tracking when it is constructed and calls back on each
        // current-profile change until onDestroy stops it.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                // Any exception here, such as a null currentProfile, is swallowed and nothing is
                // saved.
                try {
                    id = currentProfile.getFirstName() + " " + currentProfile.getLastName() + currentProfile.getId();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Buy_the_power.this.getApplicationContext()).edit();
                    editor.putString("user_id", id);
                    editor.apply();
                    // Path users/<id> under the database root.
                    databaseReference = FirebaseDatabase.getInstance().getReference().child("users").child(id);
                    // A value listener fires with the current data and again on every change until
                    // it is removed.
                    valueEventListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            try {
                                // Maps the snapshot to Database_information; anything that throws
                                // here, in the mapping or the local updates, sends control to the
                                // upload branch.
                                Database_information information = dataSnapshot.getValue(Database_information.class);
                                dataBase.update_all(information);
                                Pref.updatePrefAll(information, getApplicationContext());
                                Toast.makeText(Buy_the_power.this, "تم إضافة البيانات", Toast.LENGTH_SHORT).show();
                                dataBase.set_firebase_id(id, "facebook_id");
                            } catch (Exception e) {
                                // Detaches first so the setValue below, which would fire this
                                // listener again, does not re-enter it.
                                databaseReference.removeEventListener(this);
                                Database_information database_information = dataBase.show_data_information();
                                // Pushes the local record so the remote copy is created from this
                                // device's data.
                                databaseReference.setValue(database_information);
                                dataBase.set_firebase_id(id, "facebook_id");
                                Toast.makeText(Buy_the_power.this, "تم حفظ البيانات", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    };
                    databaseReference.addValueEventListener(valueEventListener);
                } catch (Exception e) {
                }
            }
        };
    }

    private void set_up_billing_client() {
        // Same builder as the coin screen: pending purchases are enabled and results go to
        // onPurchasesUpdated.
        block_ads_client = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        block_ads_client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
        // The product query runs on a 3000 ms timer because the setup callbacks are empty; if the
        // client is not ready by then, skuDetails stays null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (block_ads_client.isReady()) {
                    // Same four ids as the coin screen; block_ads only uses index 0.
                    skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList("offera_stop_ads_ll", "offera_buy_10_coin", "offera_buy_100_coin", "offera_buy_1000_coin")).setType(BillingClient.SkuType.INAPP).build();
                    block_ads_client.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetails) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Buy_the_power.this.skuDetails = skuDetails;
                            } else {
                                Toast.makeText(Buy_the_power.this, "cant query products", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(Buy_the_power.this, "billing client is not ready", Toast.LENGTH_SHORT).show();
                }
            }
        }, 3000);
    }

    SkuDetailsParams skuDetailsParams;

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // Any non-OK result or null list, a cancel included, shows the not-bought toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else {
            Toast.makeText(this, "لم يتم الشراء", Toast.LENGTH_SHORT).show();
        }
    }

    public void block_ads(View view) {
        new IproductClickListner() {
            @Override
            public void onProductClickListner(View v) {
                // Buys entry 0, which is the ads-removal item only if the returned list keeps the
                // request order.
                if (skuDetails != null && skuDetails.size() > 0) {
                    BillingFlowParams fp = BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(0)).build();
                    block_ads_client.launchBillingFlow(Buy_the_power.this, fp);
                } else {
                    Toast.makeText(Buy_the_power.this, "انتظر قليلا ثم اعد المحاولة", Toast.LENGTH_SHORT).show();
                }
            }
        }.onProductClickListner(view);
    }

    public void go_sign_up(View view) {
        // Each call makes a new CallbackManager and registers the callback on the layout's login
        // button, replacing the earlier manager.
        mCallbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = findViewById(R.id.save_your_data);
        loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "facebook:onSuccess:" + loginResult);
                handleFacebookAccessToken(loginResult.getAccessToken());
                // Hides the sign-in panel right after a successful login.
                findViewById(R.id.constraintLayout20).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "facebook:onError", error);
            }
        });
    }

    private void handleFacebookAccessToken(AccessToken token) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // databaseReference stays null until a profile change, so the removal is wrapped to ignore
        // that case.
        try {
            databaseReference.removeEventListener(valueEventListener);
        } catch (Exception e) {
        }
        profileTracker.stopTracking();
        // Ends the billing connection opened in set_up_billing_client.
        block_ads_client.endConnection();
        super.onDestroy();
    }

    /**
     * Opens the coin purchase screen, which has its own billing client.
     */
    public void buy_coins(View view) {
        Intent intent = new Intent(this, Buy_coins.class);
        startActivity(intent);
    }

    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Only the first product id is checked; other ids have no branch here but are still
            // acknowledged below.
            String purchase_item = purchase.getSkus().get(0);
            if (purchase_item.equals("offera_stop_ads_ll")) {
                // Sets the ads column to 1 in the local DataBase before the service is scheduled.
                dataBase.update("ads", 1);
                startOneMonthAds();
            }
            AcknowledgePurchaseResponseListener alr = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                }
            };
            // Acknowledges only once, and the listener ignores the result.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                block_ads_client.acknowledgePurchase(acknowledgePurchaseParams, alr);
            }
        }
    }

    // Schedules AdsService to run daily starting 30 days from now.
    private void startOneMonthAds() {
        cal = Calendar.getInstance();
        // Calendar is lenient by default, so a day past the year's end rolls over, e.g. day 350 +
        // 30 = 380 in a 365-day year becomes day 15 of the next year.
        cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 30);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AdsService.class);
        // Request code 0 with the same Intent gives the same PendingIntent each time, so a repeat
        // purchase replaces the existing alarm rather than adding another.
        PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device; after the first run the alarm
        // repeats every INTERVAL_DAY until it is cancelled.
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    public void go_free_coins(View view) {
        Intent intent = new Intent(this, Free_coins.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Checked again on return, e.g. after logging in on another screen, so the sign-in panel
        // is hidden.
        if (isLoggedIn.isLoggedIn()) {
            findViewById(R.id.constraintLayout20).setVisibility(View.INVISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
