package com.calravel;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Help screen: tells the rules of the game. The quiz itself is Questions.
 */
public class Question extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_question);
    }
}
