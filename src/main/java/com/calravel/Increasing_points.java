/*
 * Shows the player's daily, temporary and permanent try counts from the local DataBase and starts
 * a Questions session in "earn" or "train" mode. Earning spends one try, taken from temporary
 * first, then daily, then permanent. When the stored "ads" value is 0, earning also needs a
 * network connection. Training starts a session without spending anything. The first earn press
 * registers an Internet_Connectivity receiver, and onDestroy unregisters it.
 */
package com.calravel;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class Increasing_points extends AppCompatActivity {
    static final String TAG = "increasing_points";
    TextView daily_tries, temporary_tries, permanent_tries;
    ImageView help_tools_image;
    Internet_Connectivity internetConnectivity;
    ConstraintLayout main_layout;
    ProgressBar progressBar;
    /**
     * Read once in onCreate, only to get today's day of the year for the help-tools image.
     */
    Calendar calendar;
    InterstitialAd interstitialAd;
    DataBase dataBase;
    DataBaseHelper dataBaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_increasing_points);

        calendar = Calendar.getInstance();
        dataBase = new DataBase(this);
        daily_tries = findViewById(R.id.number_of_daily_tries);
        temporary_tries = findViewById(R.id.number_of_temporary_tries);
        permanent_tries = findViewById(R.id.number_of_permanent_tries);
        help_tools_image = findViewById(R.id.help_tools_increasing);
        main_layout = findViewById(R.id.main_layout);
        progressBar = findViewById(R.id.progress_bar);
        // String.valueOf is needed because setText with an int looks the value up as a string
        // resource id. The counts are read only here, and each go_earn branch that spends a try
        // also finishes the activity, so the labels are never refreshed afterwards.
        daily_tries.setText(String.valueOf(dataBase.show_data("daily_tries")));
        temporary_tries.setText(get_temporary_tries());
        permanent_tries.setText(String.valueOf(dataBase.show_data("permanent_tries")));

        // help_tools holds a day-of-year number. For example, stored 40 on day 41 shows the x
        // image, while stored 41 or more shows true_help_tools. Day of year restarts at 1 each
        // January, so a stored 360 on day 5 also counts as not earlier and shows true_help_tools.
        if (dataBase.show_data("help_tools") < calendar.get(Calendar.DAY_OF_YEAR))
            help_tools_image.setImageResource(R.drawable.x);
        else
            help_tools_image.setImageResource(R.drawable.true_help_tools);
    }

    /**
     * Runs when the earn control is pressed. Leaves for Questions with one try spent, or restores
     * the screen with a toast when it is offline (ads mode 0 only) or no tries are left.
     */
    public void go_earn(View view) {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is kept in a field so onDestroy can unregister it, and registered on the
        // first press only. While registered, it shows a dialog whenever neither Wi-Fi nor mobile
        // is connected.
        if (internetConnectivity == null)
            registerReceiver(internetConnectivity = new Internet_Connectivity(), intentFilter);
        // The layout is hidden behind the progress bar while a branch is chosen, and every branch
        // that stays on this screen makes it visible again.
        progressBar.setVisibility(View.VISIBLE);
        main_layout.setVisibility(View.INVISIBLE);

        // With "ads" at 0 the connection is checked first. Any other value skips the check and
        // goes straight to the same try-spending order below.
        if (dataBase.show_data("ads") == 0) {
            if (check_connection()) {
                progressBar.setVisibility(View.VISIBLE);
                main_layout.setVisibility(View.INVISIBLE);
                // Example: with 0 temporary, 2 daily and 5 permanent tries, daily becomes 1 and
                // permanent stays 5.
                if (dataBase.show_temporary_tries() != 0) {
                    Intent intent = new Intent(Increasing_points.this, Questions.class);
                    intent.putExtra("name", "earn");
                    startActivity(intent);
                    dataBase.decrease_temporary_tries();
                    // Finishing removes this screen, so it is not left under Questions on the back
                    // stack.
                    finish();
                } else if (dataBase.show_data("daily_tries") != 0) {
                    Intent intent = new Intent(Increasing_points.this, Questions.class);
                    intent.putExtra("name", "earn");
                    startActivity(intent);
                    // The count is read again and stored minus one. This branch runs only when the
                    // count is not 0, so it cannot go negative here.
                    dataBase.update("daily_tries", dataBase.show_data("daily_tries") - 1);
                    finish();
                } else if (dataBase.show_data("permanent_tries") != 0) {
                    Intent intent = new Intent(Increasing_points.this, Questions.class);
                    intent.putExtra("name", "earn");
                    startActivity(intent);
                    dataBase.update("permanent_tries", dataBase.show_data("permanent_tries") - 1);
                    finish();
                } else {
                    // None of the three counts is left, so nothing is spent and the player stays
                    // on this screen.
                    progressBar.setVisibility(View.GONE);
                    main_layout.setVisibility(View.VISIBLE);
                    Toast.makeText(this, "ليس لديك محاولات", Toast.LENGTH_SHORT).show();
                }

            } else {
                // The offline case spends no try.
                progressBar.setVisibility(View.GONE);
                main_layout.setVisibility(View.VISIBLE);
                Toast.makeText(this, "تأكد من انك متصل بالانترنت ثم اعد المحاولة", Toast.LENGTH_SHORT).show();
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            main_layout.setVisibility(View.INVISIBLE);
            if (dataBase.show_temporary_tries() != 0) {
                Intent intent = new Intent(Increasing_points.this, Questions.class);
                intent.putExtra("name", "earn");
                startActivity(intent);
                dataBase.decrease_temporary_tries();
                finish();
            } else if (dataBase.show_data("daily_tries") != 0) {
                Intent intent = new Intent(Increasing_points.this, Questions.class);
                intent.putExtra("name", "earn");
                startActivity(intent);
                dataBase.update("daily_tries", dataBase.show_data("daily_tries") - 1);
                finish();
            } else if (dataBase.show_data("permanent_tries") != 0) {
                Intent intent = new Intent(Increasing_points.this, Questions.class);
                intent.putExtra("name", "earn");
                startActivity(intent);
                dataBase.update("permanent_tries", dataBase.show_data("permanent_tries") - 1);
                finish();
            } else {
                progressBar.setVisibility(View.GONE);
                main_layout.setVisibility(View.VISIBLE);
                Toast.makeText(this, "ليس لديك محاولات", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Skips both the connection check and the try counts. The only difference from earning is the
     * "train" extra passed to Questions.
     */
    public void go_train(View view) {
        progressBar.setVisibility(View.VISIBLE);
        main_layout.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(Increasing_points.this, Questions.class);
        intent.putExtra("name", "train");
        startActivity(intent);
        finish();
    }

    private String get_temporary_tries() {
        return String.valueOf(dataBase.show_temporary_tries());
    }

    @Override
    protected void onDestroy() {
        // The catch lets destruction go on if the platform reports the receiver as not registered.
        try {
            unregisterReceiver(internetConnectivity);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A network that is still connecting already counts, so this can return true before traffic
     * can flow.
     */
    public boolean check_connection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
}
