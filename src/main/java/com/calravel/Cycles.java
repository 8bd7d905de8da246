/*
 * Sells wheel spins in four tiers (wood, bronze, silver and gold) for coins. onCreate shows the
 * local coin, point and try totals and starts Firebase listeners on users/<id>/coins and
 * users/<id>/points. The coins listener writes into the coins field, and buy reads that field when
 * checking the balance. The points listener writes straight into the local database. buy hides the
 * layout for two seconds, charges the tier price, adds one to the tier counter in Pref and the
 * database, plays a sound and recreates the activity. onDestroy detaches both listeners.
 */
package com.calravel;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;

public class Cycles extends AppCompatActivity {
     TextView cycles_coins,cycles_points,cycles_tries;
     Calendar calendar;
     DataBase dataBase;
     MediaPlayer mp;
     Handler handler;
     ConstraintLayout main_layout;
     ProgressBar progressBar;
     ImageView cycles_help_tools;
     /**
      * Holds the last balance seen from Firebase or the local fallback; 0.0 is treated in buy as
      * no value yet, and buy then uses the local coins.
      */
     double coins = 0.0;
     // Kept so that each listener is added once per screen and removed when the screen goes.
     DatabaseReference points_reference, coins_reference;
     ValueEventListener points_listener, coins_listener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_cycles);
        main_layout = findViewById(R.id.cycles_layout);
        progressBar = findViewById(R.id.cycles_progress_bar);
        dataBase = new DataBase(this);
        calendar = Calendar.getInstance();
        cycles_coins = findViewById(R.id.cycles_coins);
        cycles_points = findViewById(R.id.cycles_points);
        cycles_tries = findViewById(R.id.cycles_tries);
        cycles_help_tools = findViewById(R.id.cycles_help_tools);
        // Same day-of-year check as the other screens: a stored help_tools day earlier than today
        // shows the x image.
        if (dataBase.show_data("help_tools") < calendar.get(Calendar.DAY_OF_YEAR)) {
             cycles_help_tools.setImageResource(R.drawable.x);
        } else {
            cycles_help_tools.setImageResource(R.drawable.true_help_tools);
        }
        // The listeners only register here; their callbacks arrive later, so the labels set below
        // show local values.
        getCoins();
        getPoints();
        //مجموع المحاولات الدائمة والمؤقتة واليومية
        int tries = dataBase.show_data("permanent_tries") + dataBase.show_temporary_tries()+ dataBase.show_data("daily_tries");
        cycles_tries.setText(""+tries);
        cycles_coins.setText(String.valueOf(dataBase.show_coins()));
        cycles_points.setText(String.valueOf(dataBase.show_data("points")));
    }
    /**
     * Keeps listening to users/<id>/points and copies every change into the local points. It does
     * nothing when no id is stored. A value that is not a number is only logged and leaves the
     * local points unchanged.
     */
    public void getPoints(){
        try {
            String id = dataBase.show_firebase_id("facebook_id");
            if(!TextUtils.isEmpty(id) && points_listener == null) {
                points_reference = FirebaseDatabase.getInstance().getReference().child("users").child(id).child("points");
                points_listener = points_reference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        try {
                            dataBase.update("points", ((Number) snapshot.getValue()).doubleValue());
                        }catch (Exception e ){
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Unlike getPoints, the remote balance goes only into the coins field and never into the
     * database; a missing or unparsable value falls back to the local coins, and with no stored id
     * nothing is registered.
     */
    public void getCoins(){
        try {
            String id = dataBase.show_firebase_id("facebook_id");
            if (!TextUtils.isEmpty(id) && coins_listener == null) {
                coins_reference = FirebaseDatabase.getInstance().getReference().child("users").child(id).child("coins");
                coins_listener = coins_reference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        try {
                            // Going through toString accepts a Long, a Double or a numeric string,
                            // and a null value throws and takes the fallback path.
                            coins = Double.parseDouble(snapshot.getValue().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            coins = dataBase.show_coins();
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            coins = dataBase.show_coins();
        }
    }
    public void buy(View v){
        // The layout stays hidden behind the progress bar until the delayed runnable at the end
        // restores it, whether or not the purchase succeeded.
        main_layout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        int id = v.getId();
        double price = 0;
        String cycle = "";
        try {
            // Registers the listener only if this screen has none yet, and returns at once, so the
            // check below uses whatever value the last callback or fallback left in coins.
            getCoins();
        }catch(Exception e){
            e.printStackTrace();
            coins = dataBase.show_coins();
        }
            // A zero balance counts as unknown, so the local coins replace it and are also copied
            // into Pref.
            if (coins == 0.0) {
                coins = dataBase.show_coins();
                Pref.updatePrefCoins(String.valueOf(dataBase.show_coins()), getApplicationContext());
            }
            // Thresholds match the prices below: gold 74, silver 34, bronze 12 and wood 1.5. For
            // example, 40 coins passes for silver and leaves 6.
            if (((id == R.id.buy_gold) && (coins < 70 + 4)) || ((id == R.id.buy_silver) && (coins < 30 +4)) || ((id == R.id.buy_bronze) && (coins < 8+4)) || ((id == R.id.buy_wood) && (coins < 1.5))) {
                Toast.makeText(this, "ليس لديك ما يكفي من العملات", Toast.LENGTH_SHORT).show();
            } else {

                // Each tier sets its price and database column and raises its Pref counter by one,
                // computed before the database row changes.
                if (id == R.id.buy_wood) {
                    price = 1.5;
                    cycle = "wood_cycles";
                    Pref.updatePrefWood_cycles(String.valueOf(dataBase.show_data("wood_cycles") + 1), getApplicationContext());
                } else if (id == R.id.buy_bronze) {
                    price = 12;
                    cycle = "bronze_cycles";
                    Pref.updatePrefBronze_cycles(String.valueOf(dataBase.show_data("bronze_cycles") + 1), getApplicationContext());
                } else if (id == R.id.buy_silver) {
                    price = 34;
                    cycle = "silver_cycles";
                    Pref.updatePrefSilver_cycles(String.valueOf(dataBase.show_data("silver_cycles") + 1), getApplicationContext());
                } else if (id == R.id.buy_gold) {
                    price = 74;
                    cycle = "gold_cycles";
                    Pref.updatePrefGold_cycles(String.valueOf(dataBase.show_data("gold_cycles") + 1), getApplicationContext());
                }

                mp = MediaPlayer.create(this, R.raw.wheel);
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        Cycles.this.mp.reset();
                        Cycles.this.mp.release();
                    }
                });
                // Subtracts from the coins field, which may hold the remote balance, so the local
                // coins become that value minus the price.
                dataBase.update("coins", coins - price);
                dataBase.update(cycle, dataBase.show_data(cycle) + 1);
                Pref.updatePrefCoins(String.valueOf(dataBase.show_coins()), getApplicationContext());

                // Restarts the activity so onCreate reloads the counters; the setText calls below
                // still act on this instance.
                recreate();

                Toast.makeText(this, "تم شراء العجلة", Toast.LENGTH_SHORT).show();
                cycles_coins.setText(String.valueOf(dataBase.show_coins()));
                cycles_points.setText(String.valueOf(dataBase.show_points()));

            }

        // Restores the layout 2000 ms later on every path through buy, including a refused
        // purchase.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                main_layout.setVisibility(View.VISIBLE);

            }
        },2000);
     }
     @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each reference is set together with its listener, so a non-null listener always has a
        // reference to detach it from.
        if (points_listener != null) points_reference.removeEventListener(points_listener);
        if (coins_listener != null) coins_reference.removeEventListener(coins_listener);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // handler stays null until the first buy, and the empty catch absorbs that case.
        try {
        handler.removeCallbacksAndMessages(null);}
        catch(Exception e){}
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
