/*
 * Second intro screen. It counts down from 5 once a second before showing its continue control,
 * and plays the intro2 sound in a loop while visible. goto3 stops the sound, opens Intro3 and
 * finishes this screen.
 */
package com.calravel;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class Intro2Secreen extends Activity {
    TextView count;
    MediaPlayer mediaPlayer;

    TextView button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro2_secreen);
        count = findViewById(R.id.intro3_count);
        count.setText("5");
        button = findViewById(R.id.contnio2);

        final Handler counter = new Handler();
        // From "5" the text shows 4, 3, 2, 1, 0, and the control appears on the sixth tick, six
        // seconds after start.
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
        // onStop releases and clears the player, so a return to the foreground builds a fresh
        // looping one.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.intro2);
            mediaPlayer.setLooping(true);
        }
        mediaPlayer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * mediaPlayer was created in onStart, and pausing it here ends the sound before onStop
     * releases it.
     */
    public void goto3(View view) {
        mediaPlayer.pause();
        startActivity(new Intent(Intro2Secreen.this, Intro3.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
