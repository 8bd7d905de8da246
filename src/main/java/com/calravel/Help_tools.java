package com.calravel;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

/**
 * Shop screen that trades coins for help tools: one pack, help tools for a week for 10 coins.
 */
public class Help_tools extends AppCompatActivity {
    TextView help_tools_coins;
    DataBase dataBase;
    Calendar calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_help_tools);
        dataBase = new DataBase(this);
        calendar = Calendar.getInstance();
        help_tools_coins = findViewById(R.id.help_tools_coins);
        help_tools_coins.setText("" + dataBase.show_coins());
    }

    /**
     * help_tools holds the day of the year the tools expire, so a week from today is today + 7.
     */
    public void buy_help_tools(View v) {
        double coins = dataBase.show_coins();
        if (coins < 10) {
            Toast.makeText(this, "ليس لديك ما يكفي من العملات", Toast.LENGTH_SHORT).show();
        } else {
            int help_tools = calendar.get(Calendar.DAY_OF_YEAR) + 7;
            dataBase.update("coins", coins - 10);
            dataBase.update("help_tools", help_tools);
            Pref.updatePrefCoins(String.valueOf(dataBase.show_coins()), getApplicationContext());
            Pref.updatePrefHelpTools(String.valueOf(help_tools), getApplicationContext());
            help_tools_coins.setText("" + dataBase.show_coins());
            Toast.makeText(this, "تم الشراء", Toast.LENGTH_LONG).show();
        }
    }
}
