package com.calravel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Last intro screen. The count starts at 5, so the button appears after 6 seconds. Its button
 * marks the intro as finished in the player's data row and opens the main screen.
 */
public class Intro4Secreen extends AppCompatActivity {
    TextView count;
    TextView button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_intro4_secreen);
        button = findViewById(R.id.contnio4);
        count = findViewById(R.id.intro4_count);
        count.setText("5");
        final Handler counter = new Handler();
        counter.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (count.getText().toString().equals("0")) {
                    button.setVisibility(View.VISIBLE);
                    count.setVisibility(View.GONE);
                } else {
                    count.setText("" + (Integer.valueOf(count.getText().toString()) - 1));
                    counter.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    public void finish_intro(View view) {
        new DataBase(this).update("first_or_not", 1);
        startActivity(new Intent(Intro4Secreen.this, MainActivity.class));
        finish();
    }
}
