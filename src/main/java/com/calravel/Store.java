/*
 * Hub screen that shows points, coins, help-tool status and the total of the three try counts.
 * Four handlers open the conversion, cycles, help-tools and tries screens. onResume repeats the
 * display steps from onCreate, so balances changed on those screens show when the user returns.
 */
package com.calravel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class Store extends AppCompatActivity {
    DataBase dataBase;
    TextView store_points, store_coins, store_tries;
    ImageView store_help_tools;
    Calendar calendar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_store);
        dataBase = new DataBase(this);
        calendar=Calendar.getInstance();

        store_coins =findViewById(R.id.store_coins);
        store_points =findViewById(R.id.store_points);
        store_tries =findViewById(R.id.store_tries);
        store_help_tools =findViewById(R.id.store_help_tools);

        store_points.setText("" + dataBase.show_data("points"));
        store_coins.setText("" + dataBase.show_coins());

        // The x icon appears when the stored help-tools day is before the current day of the year;
        // the same or a later day shows the true icon.
        if (dataBase.show_data("help_tools") < calendar.get(Calendar.DAY_OF_YEAR)){
            store_help_tools.setImageResource(R.drawable.x);
        } else {
            store_help_tools.setImageResource(R.drawable.true_help_tools);
        }
        int total_tries = dataBase.show_data("permanent_tries") + dataBase.show_temporary_tries() + dataBase.show_data("daily_tries");
        store_tries.setText(total_tries + "" );
    }

    /**
     * Each handler takes a View and only starts its screen, leaving this one on the back stack.
     */
    public void go_replace_points_with_coins(View view) {
        startActivity(new Intent(Store.this, Replace_points_with_coins.class));
    }

    public void go_cycles(View view) {
        startActivity(new Intent(Store.this, Cycles.class));
    }

    public void go_help_tools(View view) {
        startActivity(new Intent(Store.this, Help_tools.class));
    }

    public void go_tries(View view) {
        startActivity(new Intent(Store.this, Buy_tries.class));
    }

    /**
     * calendar was captured once in onCreate, so this comparison uses that day. A screen left open
     * past midnight still compares against the previous day.
     */
    @Override
    protected void onResume() {
        store_points.setText("" + dataBase.show_data("points"));
        store_coins.setText("" + dataBase.show_coins());

        if (dataBase.show_data("help_tools") < calendar.get(Calendar.DAY_OF_YEAR)){
            store_help_tools.setImageResource(R.drawable.x);
        } else {
            store_help_tools.setImageResource(R.drawable.true_help_tools);
        }
        int total_tries = dataBase.show_data("permanent_tries") + dataBase.show_temporary_tries() + dataBase.show_data("daily_tries");
        store_tries.setText(total_tries + "" );

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
