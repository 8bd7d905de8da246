/*
 * Converts points into coins at 10 points per coin. On creation it reads the points, coins,
 * help-tool day and try counts from DataBase. A seek bar capped at the current points writes into
 * the quantity box, and a text watcher on that box rounds the amount down to a multiple of 10 and
 * shows the coin count. replace() checks the rounded quantity against the stored points, updates
 * both balances in DataBase and Pref, plays a sound, and recreates the activity so every value is
 * read again.
 */
package com.calravel;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class Replace_points_with_coins extends AppCompatActivity {
    DataBase dataBase;
    Calendar calendar;
    TextView replace_points, replace_coins, result, replace_tries;
    ImageView replace_help_tools;
    int quantity;
    EditText edit_text_quantity;
    SeekBar seekBar;
    MediaPlayer mp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_replace_points_with_coins);

        dataBase=new DataBase(this);
        calendar=Calendar.getInstance();
        replace_coins = findViewById(R.id.replace_coins);
        replace_points = findViewById(R.id.replace_points);
        replace_tries = findViewById(R.id.replace_tries);
        replace_help_tools = findViewById(R.id.replace_help_tools);

        replace_points.setText("" + dataBase.show_data("points"));
        replace_coins.setText("" + dataBase.show_coins());

        // Shows the x icon when the stored help-tools day is before today's day of the year, for
        // example stored 40 on day 41, and the true icon when it is today or later.
        if (dataBase.show_data("help_tools") < calendar.get(Calendar.DAY_OF_YEAR)){
            replace_help_tools.setImageResource(R.drawable.x);
        } else {
            replace_help_tools.setImageResource(R.drawable.true_help_tools);
        }
        // Permanent, temporary and daily tries are shown as one sum.
        int total_tries = dataBase.show_data("permanent_tries") + dataBase.show_temporary_tries() + dataBase.show_data("daily_tries");
        replace_tries.setText(total_tries + "" );

        edit_text_quantity = findViewById(R.id.edittext_quantity);
        result = findViewById(R.id.replacing_result);
        seekBar = findViewById(R.id.seekBar);


        // The limit is the balance at creation; recreate() after a conversion applies the new
        // balance.
        seekBar.setMax(dataBase.show_data("points"));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Setting the text fires afterTextChanged, so dragging also updates quantity and
                // the result label.
                edit_text_quantity.setText(seekBar.getProgress() + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        edit_text_quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()) {
                    // Integer.valueOf throws NumberFormatException for text that is not an int.
                    // Empty text skips this block, leaving quantity and the label unchanged.
                    quantity = Integer.valueOf(s.toString());
                    // round down to a multiple of 10 (10 points per coin)
                     quantity= ((quantity/10) * 10);
                    // Typing 57 gives quantity 50 and shows 5 coins.
                    result.setText(quantity/10  + "   عملة    ");
                }
            }
        });
        edit_text_quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done, the box is rewritten to the rounded amount, so 57 becomes 50. That
                // fires the watcher again with the same value. Returning false lets the keyboard's
                // default Done handling continue.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    if (!result.getText().toString().isEmpty()) {
                        edit_text_quantity.setText(quantity + "");
                    }
                }
                return false;
            }
        });
    }

    public void replace(View view) {
        if(!edit_text_quantity.getText().toString().isEmpty()) {
            // The box is rewritten to the rounded amount before the check, so it shows the number
            // that will actually be converted.
            edit_text_quantity.setText(quantity + "");
            // Compares against the stored points at click time, not the seek bar limit.
            if (quantity <= dataBase.show_data("points")) {
                        // With 120 points and a quantity of 50, points become 70 and coins grow by
                        // 5.
                        dataBase.update("points", dataBase.show_data("points") - quantity);
                        dataBase.update("coins",dataBase.show_coins() + (quantity / 10) );
                        // Pref gets the values read back from DataBase after both updates, so it
                        // matches the stored balances.
                        Pref.updatePrefPoints(String.valueOf(dataBase.show_points()),getApplicationContext());
                        Pref.updatePrefCoins(String.valueOf(dataBase.show_coins()),getApplicationContext());
                        // Clearing the box fires the watcher with empty text, which keeps quantity
                        // unchanged.
                        edit_text_quantity.getText().clear();
                        result.setText("");
                        mp = MediaPlayer.create(this,R.raw.points);
                        mp.start();
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                Replace_points_with_coins.this.mp.reset();
                                Replace_points_with_coins.this.mp.release();
                            }
                        });
                        Toast.makeText(this, "تم التبديل", Toast.LENGTH_SHORT).show();
                        // Rebuilding the activity reruns onCreate, refreshing every label and the
                        // seek bar limit.
                        recreate();
            } else {
                Toast.makeText(this, "ليس لديك نقاط كافية لتحويل هذا الرقم", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "ادخ الكمية اولا", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
