/*
 * Screen where the user earns rewards in two ways: watching a rewarded video ad, which adds one
 * permanent try to the local DataBase and then locks the button for ten minutes, and redeeming a
 * lucky code. A code is looked up under its prefixed key in the Firebase "luck_codes" node. If it
 * is enabled and not already used on this device, its coins, points and tries are added locally
 * and the totals are mirrored through Pref. The ten-minute lock survives pauses because the click
 * time is stored in the "c_pref" preferences: onPause cancels the CountDownTimer and onResume
 * rebuilds it from the time left. Helpers read the user's balances from Firebase, and another
 * opens the friends-code screen once the user is logged in.
 */
package com.calravel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;

public class Free_coins extends AppCompatActivity {
    /**
     * Main content; hidden while an ad or a code lookup is pending and shown again in the
     * callbacks that end it.
     */
    ConstraintLayout main_scrol;
    private RewardedVideoAd video_ad;
    /**
     * Local store of balances, used codes and the Facebook id; created in onCreate, so every
     * handler here needs onCreate to have run.
     */
    DataBase dataBase;
    EditText code_24_hours;
    /**
     * Entered code; enter_24_hours_code sets it, and the lookup callback prefixes it for the
     * Firebase key and strips the prefix again before recording it as used.
     */
    private String code;
    ProgressBar progressBar;
    /**
     * Prepended to the entered code to form its key under luck_codes; e.g. code ABC is read from
     * child L-ABC.
     */
    public static final String PREFIX="L-";
    /**
     * Codes this device already redeemed, stored without the prefix; replaced in onCreate by the
     * list from the DataBase and appended to on each successful redemption.
     */
    ArrayList<String> used_luck_codes=new ArrayList<>();
    private Button mWatchVideoBtn;
    private CountDownTimer mTimer;
    /**
     * Set on each tick and cleared in onFinish; onPause checks it before cancelling.
     */
    private boolean mIsTimerRunning;

    DatabaseReference databaseReference;
    /**
     * Holds last_clicked_time, the epoch milliseconds of the last video click, which onResume uses
     * to restore the cooldown.
     */
    private SharedPreferences prfs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_coins);
        getSupportActionBar().hide();
        // Initialises the ads SDK; the completion callback is empty, so watch_video does not wait
        // on it before loading.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        dataBase=new DataBase(this);
        databaseReference = FirebaseDatabase.getInstance().getReference().child("luck_code");
        main_scrol = findViewById(R.id.main_scroll);
        main_scrol.setVisibility(View.VISIBLE);
        code_24_hours=findViewById(R.id.editText_lucky_code);
        progressBar=findViewById(R.id.progress_bar_1);
        mWatchVideoBtn = findViewById(R.id.watch_video);
        // Replaces the empty list from the field initialiser with the codes already redeemed on
        // this device.
        used_luck_codes=dataBase.get_used_luck_codes();
        prfs = getSharedPreferences("c_pref", MODE_PRIVATE);
    }

    /**
     * Click handler for the video button. The cooldown starts and its start time is saved before
     * the ad even loads, so a failed load still locks the button for ten minutes. The content is
     * swapped for the progress bar until the listener reports the ad closed, rewarded or failed to
     * load.
     */
    public void watch_video(View view) {
        mWatchVideoBtn.setEnabled(false);
        // 60*1000*10 = 600000 ms, the ten-minute wait; onResume uses the same length.
        startTimer(60* 1000*10);
        prfs.edit().putLong("last_clicked_time",Calendar.getInstance().getTimeInMillis()).apply();
        ViewCompat.setBackgroundTintList(mWatchVideoBtn,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimaryDark)));

        Log.i("Yes","In");
        main_scrol.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        video_ad = MobileAds.getRewardedVideoAdInstance(this);
        video_ad.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // Shown as soon as loading ends, since the ad is loaded on demand rather than
                // ahead of time.
                video_ad.show();
            }
            @Override
            public void onRewardedVideoAdOpened() {

            }
            @Override
            public void onRewardedVideoStarted() {
                Toast.makeText(Free_coins.this, "يجب عليك مشاهدة الفيديو حتى النهاية للحصول على الجائزة", Toast.LENGTH_SHORT).show();

            }
            @Override
            public void onRewardedVideoAdClosed() {
               main_scrol.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            }
            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Read-modify-write on the local tries count; e.g. 4 becomes 5.
                dataBase.update("permanent_tries", dataBase.show_permanent_tries() + 1);
                main_scrol.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(Free_coins.this, "لقد حصلت على مكافأة قدرها 1 محاولة", Toast.LENGTH_LONG).show();
            }
            @Override
            public void onRewardedVideoAdLeftApplication() {
               }
            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                main_scrol.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(Free_coins.this, "يرجى المحاولة  بعد قليل والتاكد من وجود انترنت", Toast.LENGTH_LONG).show();
            }
            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        // Starts the load; the listener set above drives the rest of the flow, so it has to be
        // attached first.
        video_ad.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());

    }

    /**
     * Redeems the code typed in code_24_hours. Only logged-in users get past the first check;
     * empty and already-used codes are refused locally before any network read. Otherwise the
     * whole luck_codes node is read once and the entry for the prefixed code is applied in
     * onDataChange.
     */
    public void enter_24_hours_code(View view) {
        if(isLoggedIn.isLoggedIn()) {
            progressBar.setVisibility(View.VISIBLE);
            main_scrol.setVisibility(View.INVISIBLE);
            code = code_24_hours.getText().toString();
            // The views were just hidden, so each early return has to restore them.
            if (code.isEmpty()) {
                Toast.makeText(this, "ادخل الكود اولا", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                main_scrol.setVisibility(View.VISIBLE);
                return;

            } else if (used_luck_codes.contains(code)) {
                // The comparison uses the text as typed, against stored codes that were trimmed
                // when recorded.
                code_24_hours.getText().clear();
                Toast.makeText(getApplicationContext(), "لقد تم استخدام هذا الكود من قبل", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                main_scrol.setVisibility(View.VISIBLE);

                return;
            } else {
                FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                DatabaseReference reference = firebaseDatabase.getReference().child("luck_codes");

                // One-shot read: the listener fires once and is then removed, so a later change to
                // the node never re-applies a reward.
                reference.addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Restored first, so every outcome below, including the early return and
                        // the catch, leaves the form usable.
                        main_scrol.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        try {
                            code = PREFIX + code;
                            // getValue returns null when no child has this key, so getEnable then
                            // throws and the catch reports the code as unavailable.
                            code_item luck_code=dataSnapshot.child(code).getValue(code_item.class);
                             // Only an enable value of exactly 1 counts; e.g. 0 or 2 is refused
                             // without recording the code as used.
                             if(luck_code.getEnable()!=1){

                                 Toast.makeText(Free_coins.this,"هذا الكود غير مفعل" , Toast.LENGTH_SHORT).show();
                                 return;
                             }
                            // Each balance is updated in the DataBase first, and the Pref calls
                            // after it read the new totals back; e.g. 20 coins plus a code worth 5
                            // stores 25 in both.
                            dataBase.update("coins",dataBase.show_coins()+luck_code.getCoins());
                            dataBase.update("points",dataBase.show_points()+luck_code.getPoints());
                            dataBase.update("permanent_tries",dataBase.show_permanent_tries()+luck_code.getPermanent_tries());
                            Pref.updatePrefCoins(String.valueOf(dataBase.show_coins()),getApplicationContext());
                            Pref.updatePrefPoints(String.valueOf(dataBase.show_points()),getApplicationContext());
                            Pref.updatePrefPermanentTries(String.valueOf(dataBase.show_permanent_tries()),getApplicationContext());

                           // Strips L- so the stored code matches what the user typed, e.g. L-ABC
                           // becomes ABC.
                           code=code.substring(PREFIX.length()).trim();
                            // Recorded in memory and in the DataBase, so the code is refused both
                            // now and after a restart.
                            used_luck_codes.add(code);
                            dataBase.add_to_used_luck_codes(code);
                            code_24_hours.getText().clear();
                            Toast.makeText(Free_coins.this, "\u0644\u0642\u062f \u062d\u0635\u0644\u062a \u0639\u0644\u06cc \u0645\u06a9\u0627\u0641\u0627\u0629 \u0642\u062f\u0631\u06be\u0627 : "+luck_code.getCoins()+" عملات ، "+luck_code.getPoints()+" نقاط ، "+luck_code.getPermanent_tries()+" محاولات " , Toast.LENGTH_LONG).show();

                        }
                        catch (Exception e)
                        {

                            // A missing entry and any other exception from the block end here with
                            // error toasts.
                            Log.d("Error", "onDataChange: "+e);
                            Toast.makeText(Free_coins.this, "Error", Toast.LENGTH_SHORT).show();
                            Toast.makeText(Free_coins.this, "هذا الكود غير متاح", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // Read failed or was denied; the form comes back so the user can retry.
                        main_scrol.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(Free_coins.this, "يرجى المحاولة  بعد قليل والتاكد من وجود انترنت", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        else{
        // Not logged in: no view is hidden or shown; only the message appears.
        Toast.makeText(this, "سجل الدخول بالفيسبوك اولا للوصول لهذه المميزات", Toast.LENGTH_LONG).show();

    }



}

    /**
     * Starts an asynchronous read of users/<facebook id>/coins and returns at once. The
     * one-element array lets the anonymous listener write a result despite the final-capture rule,
     * but that write lands after the return, so callers get the empty string when the id is empty
     * or the read has not finished.
     */
    public String getCoins() {
        final String[] value = {""};
        try {
            // The Facebook id keys the user's node; an empty id skips the read.
            final String uid = dataBase.show_firebase_id("facebook_id");
            if (!TextUtils.isEmpty(uid)) {
                FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("coins")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                   @Override
                                                   public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                       value[0] = dataSnapshot.getValue().toString();
                                                   }

                                                   @Override
                                                   public void onCancelled(@NonNull DatabaseError databaseError) {

                                                   }
                                               }
                        );
            }
        }
        catch (Exception e){

            // Only exceptions thrown while starting the read are caught here; the listener runs
            // later, outside this try.
            e.printStackTrace();
        }
        return value[0];
    }

    /**
     * Same pattern as getCoins, reading the points child.
     */
    public String getPoints() {
        final String[] value = {""};
        try {
            final String uid = dataBase.show_firebase_id("facebook_id");
            if (!TextUtils.isEmpty(uid)) {
                FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("points")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                   @Override
                                                   public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                       value[0] = dataSnapshot.getValue().toString();
                                                   }

                                                   @Override
                                                   public void onCancelled(@NonNull DatabaseError databaseError) {

                                                   }
                                               }
                        );
            }
        }
        catch (Exception e){

            e.printStackTrace();
        }
        return value[0];
    }

    /**
     * Same pattern as getCoins, reading the permanent_tries child.
     */
    public String getPermanentTries() {
        final String[] value = {""};
        try {
            final String uid = dataBase.show_firebase_id("facebook_id");
            if (!TextUtils.isEmpty(uid)) {
                FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("permanent_tries")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                   @Override
                                                   public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                       value[0] = dataSnapshot.getValue().toString();
                                                   }

                                                   @Override
                                                   public void onCancelled(@NonNull DatabaseError databaseError) {

                                                   }
                                               }
                        );
            }
        }
        catch (Exception e){

            e.printStackTrace();
        }
        return value[0];
    }



    /**
     * Shows the balances the given amounts would lead to, without storing them; nothing happens
     * when no amount is positive. The sums are appended with no separator, e.g. local 10 coins, 2
     * points and 3 tries with 5, 1 and 1 added gives "Coins : 15.03.04".
     */
    public void ProcessFreeCoins(double coins, double points, int permanentTries) {
        if (coins > 0 || points > 0 || permanentTries > 0) {
            // getCoins, getPoints and getPermanentTries return before the server answers, so the
            // balances come from the local copy, which follows the server.
            double coin=dataBase.show_coins();
            double point=dataBase.show_points();
            int trial=(int) dataBase.show_permanent_tries();
            Toast.makeText(getApplicationContext(), "Coins : "+(coin+coins)+(point+points)+(trial+permanentTries), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Opens Friends_code only for logged-in users; otherwise a toast sends them to log in first.
     */
    public void go_friends_code_(View view) {
        if(isLoggedIn.isLoggedIn()){
            Intent intent=new Intent(this,Friends_code.class);
            startActivity(intent);

        }
        else {
            Toast.makeText(this,
                    "يجب عليك تسجيل الدخول اولا اذهب الى صفحة شراء القوة وقم بتسجيل الدخول باستخدام الفيس بوك",
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Cancels the countdown so no tick touches the button after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null)
            mTimer.cancel();
    }

    /**
     * Stops the countdown while hidden; onResume rebuilds it from last_clicked_time, so the wait
     * keeps counting in real time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mIsTimerRunning) {
            if (mTimer != null) {
                mTimer.cancel();
            }
        }
    }

    /**
     * Restores the button from last_clicked_time. A saved time under ten minutes old restarts the
     * timer for the rest of the wait: a click 3.5 minutes ago gives diff 210000 ms, 210000/60000 =
     * 3 < 10, so the timer runs 390000 ms and shows 6:30. Otherwise, or with no saved time (0),
     * the button is enabled and green.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (prfs.getLong("last_clicked_time",0L ) > 0) {

            long diff=Calendar.getInstance().getTimeInMillis() - prfs.getLong("last_clicked_time",0L);
            // Whole minutes by integer division; a diff of 9 min 59 s counts as 9 and still waits
            // the final second.
            if((diff/(1000*60))<10)
            {
               diff = 1000*60*10-diff;
                Log.i("time diff"," "+((diff/(1000*60))%60)+" "+((diff/1000)%60));
                mWatchVideoBtn.setEnabled(false);
                startTimer(diff);
                ViewCompat.setBackgroundTintList(mWatchVideoBtn,
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimaryDark)));
            }
            else
            {
                mWatchVideoBtn.setEnabled(true);
                ViewCompat.setBackgroundTintList(mWatchVideoBtn,
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.green)));
                mWatchVideoBtn.setText("مشاهدة");

            }
        }
        else
        {
            mWatchVideoBtn.setEnabled(true);
            ViewCompat.setBackgroundTintList(mWatchVideoBtn,
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.green)));
            mWatchVideoBtn.setText("مشاهدة");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Creates and starts a timer that ticks every second for millis. Each tick shows minutes and
     * seconds, e.g. 65000 ms gives 1:5, since seconds are not zero-padded; onFinish re-enables the
     * button and turns it green.
     */
    private void startTimer(long millis) {

        mTimer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
               mIsTimerRunning=true;
                // The % 60 on minutes only matters beyond an hour; the waits started here are at
                // most ten minutes.
                long min = millisUntilFinished / (60 * 1000) % 60;
                long sec = (millisUntilFinished / 1000) % 60;
                mWatchVideoBtn.setText("يرجى الانتظار "+min+":"+sec);

            }
            public void onFinish() {
                mIsTimerRunning = false;
                mWatchVideoBtn.setEnabled(true);
                ViewCompat.setBackgroundTintList(mWatchVideoBtn,
                        ColorStateList.valueOf(ContextCompat.getColor(Free_coins.this, R.color.green)));
                mWatchVideoBtn.setText("مشاهدة");
            }
        }.start();
    }

}
