/*
 * Third intro screen. It runs the same five-second countdown before showing its continue control
 * and fills two labels with text that has a coloured phrase. The intro3 sound plays while visible,
 * without looping, so it plays once per start. finish_intro opens Intro4Secreen and finishes this
 * screen.
 */
package com.calravel;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Intro3 extends AppCompatActivity {
    TextView count;
    MediaPlayer mediaPlayer;
    TextView button;
    TextView txt1intro3, txt2intro3, txt3intro3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_intro3);
        button = findViewById(R.id.button13);
        count = findViewById(R.id.intro3_count);
        count.setText("5");
        txt1intro3 = findViewById(R.id.txt1_intro3);
        txt2intro3 = findViewById(R.id.txt2_intro3);
        txt3intro3 = findViewById(R.id.txt3_intro3);
        // Html.fromHtml renders the font tag, so the last phrase shows in red. The next line does
        // the same in green.
        txt1intro3.setText(Html.fromHtml(" للحصول على جائزة  الرابح  يجب تخطي <font color='#ff0000'>الف عمله</font>"));
        txt3intro3.setText(Html.fromHtml("بعد تسجيل بياناتك بنجاح سيتم مراجعة البيانات ثم تنضم <font color='#22b16e'>لقائمة الرابحين</font>"));
        final Handler counter = new Handler();
        // From "5", the button replaces the count six seconds after start, on the tick that finds
        // "0".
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

    @Override
    protected void onStart() {
        super.onStart();
        // setLooping is never called, so unlike the other intro screens the sound stops after one
        // play.
        if (mediaPlayer == null)
            mediaPlayer = MediaPlayer.create(this, R.raw.intro3);
        mediaPlayer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is released and cleared so that onStart creates a new one when the activity
        // becomes visible again.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void finish_intro(View view) {
        // mediaPlayer was created in onStart, so it is present while the button can be pressed.
        mediaPlayer.pause();
        startActivity(new Intent(Intro3.this, Intro4Secreen.class));
        finish();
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
