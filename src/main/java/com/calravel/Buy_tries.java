/*
 * Lets the player spend locally stored coins on extra tries, either daily tries (1, 2 or 3) or
 * permanent tries (10, 20 or 30). onCreate shows the stored points, coins and summed tries, then
 * caches the six option buttons. select and revert expand, collapse and highlight those options
 * and keep the highlighted one in selected. buy_tries reads that selection, checks the coin
 * balance against the price and writes the new counts to both Pref and the local database. It then
 * calls recreate() so the counters are read again.
 */
package com.calravel;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class Buy_tries extends AppCompatActivity {
     /**
      * These labels show the values read from the local database when the screen is created; they
      * change only when a purchase calls recreate().
      */
     TextView buy_tries_points,buy_tries_coins;
     TextView buy_tries_tries;
     DataBase dataBase;
     Button buy_try,buy_2_tries,buy_3_tries,buy_10tries,buy_20_tries,buy_30_tries;
     /**
      * The highlighted option button; it stays null until select() highlights one, and buy_tries
      * refuses any purchase while it is null.
      */
     Button selected;
     Calendar calendar;
     MediaPlayer mp;
     ImageView buy_tries_help_tools;
     /**
      * Reloaded from the local database at the start of each buy_tries call, so the price check
      * always uses the currently stored balance.
      */
     double coins = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_buy_tries);
        dataBase = new DataBase(this);
        calendar = Calendar.getInstance();
        buy_tries_coins = findViewById(R.id.buy_tries_coins);
        buy_tries_points = findViewById(R.id.buy_tries_points);
        buy_tries_tries = findViewById(R.id.buy_tries_tries);
        buy_tries_help_tools = findViewById(R.id.buy_tries_help_tools);
        buy_tries_points.setText(""+dataBase.show_data("points"));
        buy_tries_coins.setText(""+dataBase.show_coins());

        // help_tools holds a day-of-year value; anything earlier than today shows the x image, for
        // example 120 stored on day 121, while today or later shows the active image.
        if (dataBase.show_data("help_tools") < calendar.get(Calendar.DAY_OF_YEAR)) {
             buy_tries_help_tools.setImageResource(R.drawable.x);
        } else {
            buy_tries_help_tools.setImageResource(R.drawable.true_help_tools);
        }

        //مجموع المحاولات الدائمة والمؤقتة واليومية
        int tries = dataBase.show_data("permanent_tries") + dataBase.show_temporary_tries()+ dataBase.show_data("daily_tries");
        buy_tries_tries.setText(""+tries);
        buy_try = findViewById(R.id.buy_try);
        buy_2_tries = findViewById(R.id.buy_2_tries);
        buy_3_tries = findViewById(R.id.buy_3_tries);
        buy_10tries = findViewById(R.id.buy_10tries);
        buy_20_tries = findViewById(R.id.buy_20_tries);
        buy_30_tries = findViewById(R.id.buy_30_tries);
    }
    /**
     * The first tap on buy_try or buy_10tries only reveals its two hidden siblings; any other tap
     * resets all six buttons to white and marks the tapped one blue as the selection.
     */
    public void select(View v){
        int id = v.getId();
        // Only expands while the extra buttons are GONE, so a second tap on buy_try falls through
        // to the else branch and selects it.
        if (id == R.id.buy_try && buy_2_tries.getVisibility() == View.GONE){
            buy_2_tries.setVisibility(View.VISIBLE);
            buy_3_tries.setVisibility(View.VISIBLE);

        }else
        if (id == R.id.buy_10tries && buy_20_tries.getVisibility() == View.GONE){
            buy_20_tries.setVisibility(View.VISIBLE);
            buy_30_tries.setVisibility(View.VISIBLE);
        }else {
            buy_2_tries.setBackgroundResource(R.drawable.white_button);
            buy_3_tries.setBackgroundResource(R.drawable.white_button);
            buy_try.setBackgroundResource(R.drawable.white_button);
            buy_30_tries.setBackgroundResource(R.drawable.white_button);
            buy_20_tries.setBackgroundResource(R.drawable.white_button);
            buy_10tries.setBackgroundResource(R.drawable.white_button);
            buy_2_tries.setTextColor(Color.parseColor("#111111"));
            buy_3_tries.setTextColor(Color.parseColor("#111111"));
            buy_try.setTextColor(Color.parseColor("#111111"));
            buy_30_tries.setTextColor(Color.parseColor("#111111"));
            buy_20_tries.setTextColor(Color.parseColor("#111111"));
            buy_10tries.setTextColor(Color.parseColor("#111111"));

            // The tapped view is cast to Button, so this handler must be bound only to buttons.
            selected = (Button) v;
            selected.setBackgroundResource(R.drawable.blue_button);
            selected.setTextColor(Color.WHITE);
        }
    }
    /**
     * Only shows the option pairs and never hides them; revert is the handler that toggles them
     * back.
     */
    public void open_the_menu(View v){
        int id = v.getId();
        if (id == R.id.buy_1_try) {
            buy_2_tries.setVisibility(View.VISIBLE);
            buy_3_tries.setVisibility(View.VISIBLE);
        }else
        if (id == R.id.buy_10_try){
            buy_20_tries.setVisibility(View.VISIBLE);
            buy_30_tries.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Each revert image toggles its own pair: daily_revert_image shows or hides the 2- and 3-try
     * buttons, and revert_image the 20- and 30-try buttons.
     */
    public void revert(View v){
        int id = v.getId();
        if (id == R.id.daily_revert_image){
            if (buy_3_tries.getVisibility() == View.GONE){
                buy_3_tries.setVisibility(View.VISIBLE);
                buy_2_tries.setVisibility(View.VISIBLE);
            }else{
                buy_3_tries.setVisibility(View.GONE);
                buy_2_tries.setVisibility(View.GONE);
            }
        }else
        if (id == R.id.revert_image){
            if (buy_20_tries.getVisibility() == View.GONE){
                buy_20_tries.setVisibility(View.VISIBLE);
                buy_30_tries.setVisibility(View.VISIBLE);
            }else{
                buy_30_tries.setVisibility(View.GONE);
                buy_20_tries.setVisibility(View.GONE);
            }
        }
    }
    /**
     * v tells which purchase button was pressed (daily or permanent), and selected tells which
     * amount, so the same selection logic serves both groups.
     */
    public void buy_tries(View v){
        coins =  dataBase.show_coins();
        if (selected != null) {

            int id = v.getId();
            if (id == R.id.buy_daily_tries){
               id = selected.getId();
                // Each threshold equals the price set below, so an exact balance passes: 9 coins
                // with buy_2_tries is allowed and leaves 0.
                if ((id == R.id.buy_try && coins < 4) || (id == R.id.buy_2_tries && coins < 9) || (id == R.id.buy_3_tries && coins < 14)){
                    Toast.makeText(this, "ليس لديك ما يكفي من العملات",Toast.LENGTH_SHORT).show();
                }else {
                     int tries = 0;
                     double price = 0;
                    if (id == R.id.buy_try) {
                        tries = 1;
                        price = 4;
                    } else if (id == R.id.buy_2_tries) {
                        tries = 2;
                        price = 9;
                    } else if (id == R.id.buy_3_tries) {
                        tries = 3;
                        price = 14;
                    }
                    // The player releases itself when the sound ends, so a new one is created for
                    // each purchase.
                    mp = MediaPlayer.create(this, R.raw.attempts);
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    // The new daily count is computed before the database row changes, so Pref and
                    // the database get the same sum, for example 3 stored plus 2 bought gives 5.
                    Pref.updatePrefDailyTries(String.valueOf(dataBase.show_data("daily_tries") + tries), getApplicationContext());
                    dataBase.update("coins",coins - price);
                    // Read back after the update, so Pref mirrors the stored balance, for example
                    // 10 minus 9 gives 1.
                    Pref.updatePrefCoins(String.valueOf(dataBase.show_coins()),getApplicationContext());
                    dataBase.update("daily_tries", dataBase.show_data("daily_tries") + tries);
                    // Daily purchases are also recorded with a day of year seven days ahead, for
                    // example day 107 for a purchase on day 100.
                    dataBase.add_extra_tries(calendar.get(Calendar.DAY_OF_YEAR) + 7, tries);
                    // Restarts the activity, so onCreate rereads every counter and the new
                    // instance starts with no selection.
                    recreate();
                    Toast.makeText(this, "تم الشراء", Toast.LENGTH_LONG).show();
                }
            }else if(id == R.id.buy_permanent_tries){
                id = selected.getId();
                // The permanent prices are 8, 15 and 23 coins for 10, 20 and 30 tries; as with
                // daily tries, an exact balance is enough.
                if ((id == R.id.buy_30_tries && coins < 23) || (id == R.id.buy_20_tries && coins < 15) || (id == R.id.buy_10tries && coins < 8)){
                    Toast.makeText(this, "ليس لديك ما يكفي من العملات",Toast.LENGTH_SHORT).show();
                }else {
                    int tries = 0;
                    double price = 0;
                    if (id == R.id.buy_10tries) {
                        tries = 10;
                        price = 8;
                    } else if (id == R.id.buy_20_tries) {
                        tries = 20;
                        price = 15;
                    } else if (id == R.id.buy_30_tries) {
                        tries = 30;
                        price = 23;
                    }
                    mp = MediaPlayer.create(this, R.raw.attempts);
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    // Same order as the daily branch, but only permanent_tries grows and no
                    // extra-tries record is added.
                    Pref.updatePrefPermanentTries(String.valueOf( dataBase.show_data("permanent_tries") +tries),getApplicationContext());
                    dataBase.update("coins",coins - price);
                    Pref.updatePrefCoins(String.valueOf(dataBase.show_coins()),getApplicationContext());
                    dataBase.update("permanent_tries", dataBase.show_data("permanent_tries") + tries);
                    recreate();
                    Toast.makeText(this, "تم الشراء", Toast.LENGTH_LONG).show();
                }
            }
        }else {
            Toast.makeText(this, "اختار احدى الخيارات اولا",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * These lifecycle overrides only call super and add no behaviour.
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
