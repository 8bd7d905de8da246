/*
 * Runs the home screen of a quiz game. It shows the player's counters (points, coins, four cycle
 * counts, three kinds of tries and a help-tool marker) and a score-ratio badge, all read from the
 * local DataBase. onCreate grants a daily login reward that grows over a streak of up to seven
 * days and shows it in a delayed popup. When a user id is stored, values kept in Pref are written
 * to the Firebase node users/<id>, and value listeners on that node's children copy server changes
 * back into the views, DataBase and Pref. Two buttons load a self-scrolling list of enabled
 * "new_fame" entries and a news list, and both lists are cached as string sets in the "PREFS"
 * preferences.
 */
package com.calravel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    static final String TAG = "main_tag";
    TextView points, coins, gold_cycles_main, silver_cycles_main, bronze_cycles_main, wood_cycles_main;
    TextView daily_tries, temporary_tries, permanent_tries;
    DataBase dataBase;
    /**
     * Posts the endless auto-scroll loop for the fame list; onDestroy clears every callback on it.
     */
    Handler famous_list_handler;
    /**
     * Posts the endless auto-scroll loop for the news list; onDestroy clears it the same way.
     */
    Handler news_handler;
    RecyclerView recyclerView;
    /**
     * Copies the whole users/<id> node into dataBase. It is created and registered in updateUI, so
     * it exists only after a news button's first press.
     */
    ValueEventListener update_all_event_listener;
    DatabaseReference databaseReference;
    Recycler_adapter recycler_adapter;


    RecyclerView news_view;
    Recycler_adapter news_adapter;
    public Button bt_show_news;
    private Button bt_news_below;
    /**
     * Starts at 1. onPause or the first users/<id> snapshot sets it to 0, and from then on a news
     * button's first load ends in recreate().
     */
    int first_create = 1;
    Calendar calendar;

    /**
     * Length of the login streak. onCreate's reward logic leaves it between 1 and 7, which keeps
     * days[number_of_rewarded_times - 1] and the popup's button loop in range.
     */
    int number_of_rewarded_times = 0;

    /**
     * Local day number (days since 1970) of the last granted reward, compared with day to decide
     * whether a streak continues, restarts or is already paid today.
     */
    int last_rewarded_day = 0;

    ArrayList<String> names;
    ArrayList<String> news_list;
    /**
     * Parallel to names, one entry per shown fame row; passed to the fame adapter as its second
     * list.
     */
    ArrayList<Integer> enables;
    /**
     * Holds one 1 per news item, passed as the news adapter's second list so both lists have equal
     * length.
     */
    ArrayList<Integer> dummy;
    /**
     * Set to 1 by a first back press and reset to 0 two seconds later; a back press while it is 1
     * ends the app.
     */
    int exit = 0;
    /**
     * Coins granted by this onCreate's reward branch (0.5 per streak step), shown in the daily
     * popup text.
     */
    double reward = 0;
    private PopupWindow popupWindow;
    /**
     * Seven ordinal labels, one per streak day, chosen by the streak length minus one.
     */
    String[] days = {"الاول", "الثاني", "الثالث", "الرابع", "الخامس", "السادس", "السابع"};
    TextView you_are, ur_ratio;
    ImageView imoji;
    ImageView help_tools_image;
    private SoundPool soundPool;
    /**
     * Id returned by soundPool.load; play() needs this id, not the resource id.
     */
    int daily_prize_sound;
    /**
     * Today's local day number, computed once in onCreate.
     */
    int day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);
        names = new ArrayList<>();
        news_list = new ArrayList<>();
        enables = new ArrayList<>();
        dummy = new ArrayList<>();
        recyclerView = findViewById(R.id.recyclerview);
        news_view = findViewById(R.id.news_view);
        // Both lists stay hidden until one of the two news buttons is pressed.
        news_view.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        bt_show_news = findViewById(R.id.new_but);
        bt_news_below = findViewById(R.id.new_but_below);

        // SoundPool.Builder and AudioAttributes exist only from API 21, so older devices use the
        // constructor; both allow two streams at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(audioAttributes).build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }


        // load returns the id at once while decoding goes on in the background; the popup plays it
        // after a delay of at least one second.
        daily_prize_sound = soundPool.load(this, R.raw.daily_award, 1);
        // Must be created before anything below, because pull_Cycles, pull_points and the ratio
        // all read from it.
        dataBase = new DataBase(this);
        try {
            String id;
            // An empty id means no signed-in user; every Firebase write and listener in this class
            // is skipped in that case.
            id = dataBase.show_firebase_id("facebook_id");
            if (!TextUtils.isEmpty(id)) {
                // Pref's tries are written up to the server before the listeners below are
                // registered on the same children.
                FirebaseDatabase.getInstance().getReference().child("users").child(id).child("permanent_tries").setValue(Pref.get_PermanentTries(getApplicationContext()));
                FirebaseDatabase.getInstance().getReference().child("users").child(id).child("daily_tries").setValue(Pref.get_DailyTries(getApplicationContext()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Pushes the four cycle counts kept in Pref; pull_points runs only when Pref holds points.
        pull_Cycles();
        if (Pref.points_exists(this.getApplicationContext()))
            pull_points();

        calendar = Calendar.getInstance();

        famous_list_handler = new Handler();
        news_handler = new Handler();
        points = findViewById(R.id.points);
        coins = findViewById(R.id.coins);
        gold_cycles_main = findViewById(R.id.gold_cycles_main);
        silver_cycles_main = findViewById(R.id.silver_cycles_main);
        bronze_cycles_main = findViewById(R.id.bronze_cycles_main);
        wood_cycles_main = findViewById(R.id.wood_cycles_main);
        daily_tries = findViewById(R.id.daily_tries);
        temporary_tries = findViewById(R.id.temporary_tries);
        permanent_tries = findViewById(R.id.permanent_tries);
        you_are = findViewById(R.id.textView22);
        ur_ratio = findViewById(R.id.textView24);
        imoji = findViewById(R.id.imageView2);
        int all_q = dataBase.show_data("all_q");
        // Guards the division below. With no answered questions, the ratio becomes right_q * 100 /
        // 1.
        if (all_q == 0)
            all_q = 1;
        int right_q = dataBase.show_data("right_q");
        // Integer division happens before the widening to double, so the fraction is dropped:
        // right_q 2, all_q 3 gives 200 / 3 = 66, shown as "%66".
        double percentage = right_q * 100 / all_q;

        String you_are_;

        // Bands: 90 and up, 80–89 and 70–79 are green; 60–69 and 50–59 are amber; below 50 is red.
        // Each band sets its own image and label.
        if (percentage >= 90) {
            imoji.setImageResource(R.drawable.genius);
            you_are.setTextColor(Color.parseColor("#01BD22"));
            ur_ratio.setTextColor(Color.parseColor("#01BD22"));
            you_are_ = "عبقري ";

        } else if (percentage < 90 && percentage >= 80) {
            you_are.setTextColor(Color.parseColor("#01BD22"));
            ur_ratio.setTextColor(Color.parseColor("#01BD22"));
            imoji.setImageResource(R.drawable.very_smart);
            you_are_ = "ذكي جدا ";
        } else if (percentage < 80 && percentage >= 70) {
            you_are.setTextColor(Color.parseColor("#01BD22"));
            ur_ratio.setTextColor(Color.parseColor("#01BD22"));
            imoji.setImageResource(R.drawable.smart);
            you_are_ = "ذكي ";
        } else if (percentage < 70 && percentage >= 60) {
            you_are.setTextColor(Color.parseColor("#FFC400"));
            ur_ratio.setTextColor(Color.parseColor("#FFC400"));
            imoji.setImageResource(R.drawable.medium);
            you_are_ = "متوسط ";
        } else if (percentage < 60 && percentage >= 50) {
            you_are.setTextColor(Color.parseColor("#FFC400"));
            ur_ratio.setTextColor(Color.parseColor("#FFC400"));
            imoji.setImageResource(R.drawable.acceptable);
            you_are_ = "مقبول ";
        } else if (percentage < 50) {
            you_are.setTextColor(Color.parseColor("#E00000"));
            ur_ratio.setTextColor(Color.parseColor("#E00000"));
            imoji.setImageResource(R.drawable.weak);
            you_are_ = "ضعيف ";
        } else {
            you_are_ = "";
        }
        you_are.setText(you_are_);
        ur_ratio.setText("%" + (int) percentage);


        // Starting values from dataBase; the listeners registered below overwrite them when server
        // data arrives.
        points.setText(String.valueOf(dataBase.show_data("points")));
        gold_cycles_main.setText(String.valueOf(dataBase.show_data("gold_cycles")));
        silver_cycles_main.setText(String.valueOf(dataBase.show_data("silver_cycles")));
        bronze_cycles_main.setText(String.valueOf(dataBase.show_data("bronze_cycles")));
        wood_cycles_main.setText(String.valueOf(dataBase.show_data("wood_cycles")));
        help_tools_image = findViewById(R.id.help_tools_main);


        // The daily popup runs from this handler after a delay, once the layout has been attached
        // and can anchor a window.
        final Handler daily_prize_handler = new Handler();

        // Built on every onCreate but posted only by one of the two reward branches below, so a
        // day already paid shows no popup.
        Runnable Daily_prize = new Runnable() {
            @Override
            public void run() {
                LayoutInflater layoutInflater = getLayoutInflater();
                View popupView = layoutInflater.inflate(R.layout.daily_prize_layout, null);

                Button ok = popupView.findViewById(R.id.daily_brize_ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();

                    }
                });
                TextView confirm_daily_prize = popupView.findViewById(R.id.textView41);
                // When this runs, number_of_rewarded_times is between 1 and 7, so the label index
                // is 0 to 6.
                confirm_daily_prize.setText("ربحت" + reward + "عملة لتسجيلك الدخول لليوم " + days[number_of_rewarded_times - 1] + " على التوالي ");

                Button[] button_list = new Button[]{
                        popupView.findViewById(R.id.dash11), popupView.findViewById(R.id.dash12),
                        popupView.findViewById(R.id.dash13), popupView.findViewById(R.id.dash14),
                        popupView.findViewById(R.id.dash15), popupView.findViewById(R.id.dash16),
                        popupView.findViewById(R.id.dash17)};

                // Marks one button per streak day. A streak of 3 colours dash11, dash12 and dash13
                // and leaves the other four as they are.
                for (int i = 0; i <= number_of_rewarded_times - 1; i++) {
                    button_list[i].setBackgroundResource(R.drawable.blue_button);
                }
                // The last argument makes the popup focusable; popupWindow is also the field that
                // onBackPressed checks and dismisses.
                popupWindow = new PopupWindow(
                        popupView,
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        true
                );
                popupWindow.setTouchable(true);

                soundPool.play(daily_prize_sound, 1f, 1f, 0, 0, 1f);
                // A screen closed during the delay has no window left to show it on.
                if (!isFinishing() && !isDestroyed())
                    popupWindow.showAtLocation((View) findViewById(R.id.constraintLayout9), Gravity.CENTER, 0, 0);

                // Each time the popup runs, daily tries are reset to the extra tries plus 3, and
                // the view is refreshed from dataBase rather than from the sum.
                int extra = dataBase.show_extra_tries();


                dataBase.update("daily_tries", extra + 3);
                daily_tries.setText(String.valueOf(dataBase.show_data("daily_tries")));
            }
        };
        // Each getter registers through listen, so the stop_listening in onResume, which always
        // follows onCreate, replaces these registrations instead of doubling them.
        try {
            getCoins();
            getPoints();
            getDailyTries();
            getGoldCycles();
            getBronzeCycles();
            getSilverCycles();
            getWoodCycles();
            gethelpTool();
            getPermanentTries();
        } catch (Exception e) {
            Log.e("xxxx", "Error updating not online");
        }


        // Reads the streak state from dataBase before this launch changes it.
        number_of_rewarded_times = dataBase.show_data("number_of_rewarded_times");
        last_rewarded_day = dataBase.show_data("last_rewarded_day");
        Log.d(TAG, "onCreate: " + dataBase.show_data("last_rewarded_day"));
        // Days since 1970 in local time, so a day and the next always differ by one, also across
        // weeks and years.
        day = (int) ((calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 86400000L);
        // Continues the streak only when today is exactly the day after the last reward and fewer
        // than 7 rewards were counted. Example: last 19000, today 19001, streak 3 makes the streak
        // 4 and pays 2.0 coins.
        if (day == last_rewarded_day + 1 && number_of_rewarded_times < 7) {
            dataBase.update("last_rewarded_day", day);
            // The reward is (old streak + 1) × 0.5: streak 0 pays 0.5, streak 3 pays 2.0, streak 6
            // pays 3.5.
            reward = dataBase.show_data("number_of_rewarded_times") + 1;
            reward = reward * 0.5;
            dataBase.update("number_of_rewarded_times", number_of_rewarded_times + 1);
            double coins_ = dataBase.show_coins() + reward;
            dataBase.update("coins", coins_);
            // Re-reads both values so the fields, and the popup that reads them, match what was
            // stored.
            number_of_rewarded_times = dataBase.show_data("number_of_rewarded_times");
            last_rewarded_day = dataBase.show_data("last_rewarded_day");
            // The popup shows after 1 s in this branch and after 2 s in the restart branch.
            daily_prize_handler.postDelayed(Daily_prize, 1 * 1000);
            Log.d(TAG, "onCreate: last rewarded day");

        } else if (last_rewarded_day != day) {
            reward = 0.5;
            double coins_ = dataBase.show_coins() + reward;
            Log.d(TAG, "onCreate: reward: " + coins_);
            dataBase.update("coins", coins_);

            dataBase.update("last_rewarded_day", day);
            dataBase.update("number_of_rewarded_times", 1);
            number_of_rewarded_times = dataBase.show_data("number_of_rewarded_times");
            last_rewarded_day = dataBase.show_data("last_rewarded_day");
            daily_prize_handler.postDelayed(Daily_prize, 2 * 1000);
            Log.d(TAG, "onCreate: else if last day < day-1 ");

        }
        Log.d(TAG, "onCreate: reward: " + reward);
        // Read after any reward was added, so the display, the two-decimal string saved in Pref
        // and the value pushed by pull_coins all include it.
        double coins_ = dataBase.show_coins();
        Log.d(TAG, "onCreate: reward: " + coins_);
        coins.setText(String.format("%.2f", coins_));
        Pref.updatePrefCoins(String.format("%.2f", coins_), this.getApplicationContext());
        {
            if (Pref.coins_exists(this.getApplicationContext()))
                pull_coins();
        }
        // A stored help_tools value below today's day of the year shows the x image; otherwise
        // true_help_tools shows. The same test runs in onResume and in gethelpTool.
        if (dataBase.show_data("help_tools") < calendar.get(Calendar.DAY_OF_YEAR)) {

            help_tools_image.setImageResource(R.drawable.x);
        } else {
            help_tools_image.setImageResource(R.drawable.true_help_tools);
        }
        // Writes Pref's help_tools value to the server when a user id exists.
        try {
            String id;
            id = dataBase.show_firebase_id("facebook_id");
            if (!TextUtils.isEmpty(id))
                FirebaseDatabase.getInstance().getReference().child("users").child(id).child("help_tools").setValue(Pref.get_HelpTools(this.getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only logs when no network is active five seconds after creation; nothing else depends on
        // the result.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!isNetworkConnected()) {
                    Log.e("Internet", "Not aviable");
                }
            }
        }, 5000);

    }

    /**
     * Writes each cycle count that Pref holds to users/<id>/<name>, skipping counts Pref lacks. It
     * does nothing without an id and prints any exception.
     */
    public void pull_Cycles() {
        try {
            String id = dataBase.show_firebase_id("facebook_id");
            if (!TextUtils.isEmpty(id)) {

                if (Pref.isExist("wood_cycles", getApplicationContext()))
                    FirebaseDatabase.getInstance().getReference().child("users").child(id).child("wood_cycles").setValue(Pref.get_wood_cycles(getApplicationContext()));
                if (Pref.isExist("silver_cycles", getApplicationContext()))
                    FirebaseDatabase.getInstance().getReference().child("users").child(id).child("silver_cycles").setValue(Pref.get_Silver_cycles(getApplicationContext()));
                if (Pref.isExist("gold_cycles", getApplicationContext()))
                    FirebaseDatabase.getInstance().getReference().child("users").child(id).child("gold_cycles").setValue(Pref.get_Gold_cycles(getApplicationContext()));
                if (Pref.isExist("bronze_cycles", getApplicationContext()))
                    FirebaseDatabase.getInstance().getReference().child("users").child(id).child("bronze_cycles").setValue(Pref.get_Bronze_cycles(getApplicationContext()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes Pref's coins value to users/<id>/coins when an id exists. Callers check
     * Pref.coins_exists first.
     */
    public void pull_coins() {
        try {
            String id = dataBase.show_firebase_id("facebook_id");
            Log.e("p_val", String.valueOf(Pref.getPrefCoins(getApplicationContext())));
            if (!TextUtils.isEmpty(id))
                FirebaseDatabase.getInstance().getReference().child("users").child(id).child("coins").setValue(Pref.getPrefCoins(getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes Pref's points to users/<id>/points only when an id exists and the value is zero or
     * more.
     */
    public void pull_points() {
        try {
            String id = dataBase.show_firebase_id("facebook_id");
            Log.e("p_val", String.valueOf(Pref.getPrefPoints(getApplicationContext())));
            if (!TextUtils.isEmpty(id) && Pref.getPrefPoints(getApplicationContext()) >= 0)
                FirebaseDatabase.getInstance().getReference().child("users").child(id).child("points").setValue(Pref.getPrefPoints(getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Listens to users/<id>/help_tools. Each change is parsed as an int, sets the image by
     * comparing it with today's day of the year, and is saved in Pref. A missing value makes
     * requireNonNull throw, so the change is caught and ignored.
     */
    public void gethelpTool() {
        try {
            {
                String id;
                id = dataBase.show_firebase_id("facebook_id");
                if (!TextUtils.isEmpty(id)) {
                    listen(FirebaseDatabase.getInstance().getReference().child("users").child(id).child("help_tools"), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            try {

                                int help_tools_val = Integer.parseInt(Objects.requireNonNull(snapshot.getValue()).toString());
                                if (help_tools_val < calendar.get(Calendar.DAY_OF_YEAR))
                                    help_tools_image.setImageResource(R.drawable.x);
                                else
                                    help_tools_image.setImageResource(R.drawable.true_help_tools);
                                Pref.updatePrefHelpTools(snapshot.getValue().toString(), getApplicationContext());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Listens to users/<id>/daily_tries. The text is set first, then the value is parsed into
     * dataBase and saved in Pref. A non-numeric value therefore shows in the view while dataBase
     * and Pref keep their old values.
     */
    public void getDailyTries() {
        try {
            {
                String id;
                id = dataBase.show_firebase_id("facebook_id");
                if (!TextUtils.isEmpty(id)) {
                    listen(FirebaseDatabase.getInstance().getReference().child("users").child(id).child("daily_tries"), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            try {
                                daily_tries.setText((snapshot.getValue().toString()));
                                dataBase.update("daily_tries", Double.parseDouble(snapshot.getValue().toString()));
                                Pref.updatePrefDailyTries(snapshot.getValue().toString(), getApplicationContext());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as getDailyTries for wood_cycles; when registration itself fails, a short
     * "Error" toast also appears.
     */
    public void getWoodCycles() {
        try {
            {
                String id;
                id = dataBase.show_firebase_id("facebook_id");
                if (!TextUtils.isEmpty(id)) {
                    listen(FirebaseDatabase.getInstance().getReference().child("users").child(id).child("wood_cycles"), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            try {
                                wood_cycles_main.setText(Objects.requireNonNull(snapshot.getValue()).toString());
                                dataBase.update("wood_cycles", Double.parseDouble(snapshot.getValue().toString()));
                                Pref.updatePrefWood_cycles(snapshot.getValue().toString(), getApplicationContext());
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same pattern as getDailyTries for silver_cycles: view, then dataBase as a double, then Pref
     * as the raw string.
     */
    public void getSilverCycles() {
        try {
            {
                String id;
                id = dataBase.show_firebase_id("facebook_id");
                if (!TextUtils.isEmpty(id)) {
                    listen(FirebaseDatabase.getInstance().getReference().child("users").child(id).child("silver_cycles"), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            try {

                                silver_cycles_main.setText(snapshot.getValue().toString());
                                dataBase.update("silver_cycles", Double.parseDouble(snapshot.getValue().toString()));
                                Pref.updatePrefSilver_cycles(snapshot.getValue().toString(), getApplicationContext());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as getDailyTries for bronze_cycles; a missing value throws on toString and the
     * change is skipped.
     */
    public void getBronzeCycles() {
        try {
            {
                String id;
                id = dataBase.show_firebase_id("facebook_id");
                if (!TextUtils.isEmpty(id)) {
                    listen(FirebaseDatabase.getInstance().getReference().child("users").child(id).child("bronze_cycles"), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            try {

                                bronze_cycles_main.setText(snapshot.getValue().toString());
                                dataBase.update("bronze_cycles", Double.parseDouble(snapshot.getValue().toString()));
                                Pref.updatePrefBronze_cycles(snapshot.getValue().toString(), getApplicationContext());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as getDailyTries for gold_cycles.
     */
    public void getGoldCycles() {
        try {
            {
                String id;
                id = dataBase.show_firebase_id("facebook_id");
                if (!TextUtils.isEmpty(id)) {
                    listen(FirebaseDatabase.getInstance().getReference().child("users").child(id).child("gold_cycles"), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            try {

                                gold_cycles_main.setText(snapshot.getValue().toString());
                                dataBase.update("gold_cycles", Double.parseDouble(snapshot.getValue().toString()));
                                Pref.updatePrefGold_cycles(snapshot.getValue().toString(), getApplicationContext());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as getDailyTries for permanent_tries.
     */
    public void getPermanentTries() {
        try {
            {
                String id;
                id = dataBase.show_firebase_id("facebook_id");
                if (!TextUtils.isEmpty(id)) {
                    listen(FirebaseDatabase.getInstance().getReference().child("users").child(id).child("permanent_tries"), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            try {

                                permanent_tries.setText(snapshot.getValue().toString());
                                dataBase.update("permanent_tries", Double.parseDouble(snapshot.getValue().toString()));
                                Pref.updatePrefPermanentTries(snapshot.getValue().toString(), getApplicationContext());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as getDailyTries for points.
     */
    public void getPoints() {
        try {
            {
                String id;
                id = dataBase.show_firebase_id("facebook_id");
                if (!TextUtils.isEmpty(id)) {
                    listen(FirebaseDatabase.getInstance().getReference().child("users").child(id).child("points"), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            try {

                                points.setText(snapshot.getValue().toString());
                                dataBase.update("points", Double.parseDouble(snapshot.getValue().toString()));
                                Pref.updatePrefPoints(snapshot.getValue().toString(), getApplicationContext());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Listens to users/<id>/coins. The view shows the server's raw string, not the two-decimal
     * format that onCreate and onResume use.
     */
    public void getCoins() {
        try {
            String id;
            id = dataBase.show_firebase_id("facebook_id");
            Log.e("uuu", id);
            if (!TextUtils.isEmpty(id)) {
                listen(FirebaseDatabase.getInstance().getReference().child("users").child(id).child("coins"), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        try {

                            coins.setText(snapshot.getValue().toString());
                            dataBase.update("coins", Double.parseDouble(snapshot.getValue().toString()));

                            Pref.updatePrefCoins(snapshot.getValue().toString(), getApplicationContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shows the fame list for 60 s. lists_loaded is shared with onClickNewsButton, so the first
     * press of either button loads both lists and later presses only show and hide.
     */
    public void onClickNewsButtonBelow(View view) {
        bt_news_below.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        if (lists_loaded == 0) {
            try {
                Calendar calendar = Calendar.getInstance();
                lists_loaded = 1;
                int date = calendar.get(Calendar.DATE);
                SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
                int day = prefs.getInt("day", 0);
                // "day" in PREFS holds the day of the month. The stored value changes only when it
                // differs, and both branches load the same two lists.
                if (date != day) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("day", date);
                    editor.apply();
                    updateUI();
                    fetchNews();
                } else {
                    updateUI();
                    fetchNews();

                }
            } catch (Exception e) {
                Log.i("Error", e.getMessage());
            }
            // first_create is 0 once the activity has paused or the user snapshot has arrived, and
            // then the screen is recreated right after the load starts.
            if (first_create == 0) recreate();
        }
        // Every press posts its own hide. Pressing at 0 s and again at 40 s hides the list at 60
        // s, from the first post.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setVisibility(View.GONE);
                bt_news_below.setVisibility(View.VISIBLE);
            }
        }, 60000);
    }

    /**
     * 0 until either news button's first press in this activity instance; then 1, so Firebase
     * listeners are added only once.
     */
    int lists_loaded = 0;

    /**
     * Same flow as onClickNewsButtonBelow, but shows news_view and hides it again after 30 s.
     */
    public void onClickNewsButton(View view) {
        bt_show_news.setVisibility(View.GONE);
        news_view.setVisibility(View.VISIBLE);
        if (lists_loaded == 0) {
            try {
                Calendar calendar = Calendar.getInstance();
                lists_loaded = 1;
                int date = calendar.get(Calendar.DATE);
                SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
                int day = prefs.getInt("day", 0);
                if (date != day) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("day", date);
                    editor.apply();
                    updateUI();
                    fetchNews();
                } else {
                    updateUI();
                    fetchNews();

                }
            } catch (Exception e) {
                Log.i("Error", e.getMessage());
            }
            if (first_create == 0) recreate();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                news_view.setVisibility(View.GONE);
                bt_show_news.setVisibility(View.VISIBLE);
            }
        }, 30000);
    }

    @Override
    protected void onResume() {
        // Order: local values are pushed to the server, every view is refreshed from dataBase, and
        // then the listeners are replaced, so server data can overwrite the views last.
        startService(new Intent(this, Sound_service.class));
        pull_Cycles();
        try {
            String id;
            id = dataBase.show_firebase_id("facebook_id");
            if (!TextUtils.isEmpty(id)) {
                FirebaseDatabase.getInstance().getReference().child("users").child(id).child("permanent_tries").setValue(Pref.get_PermanentTries(this.getApplicationContext()));
                FirebaseDatabase.getInstance().getReference().child("users").child(id).child("daily_tries").setValue(Pref.get_DailyTries(this.getApplicationContext()));

                FirebaseDatabase.getInstance().getReference().child("users").child(id).child("help_tools").setValue(Pref.get_HelpTools(this.getApplicationContext()));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Pref.coins_exists(this.getApplicationContext()))
            pull_coins();
        if (Pref.points_exists(this.getApplicationContext()))
            pull_points();

        // Same help-tool test as in onCreate, using the calendar taken in onCreate.
        if (dataBase.show_data("help_tools") < calendar.get(Calendar.DAY_OF_YEAR))
            help_tools_image.setImageResource(R.drawable.x);
        else
            help_tools_image.setImageResource(R.drawable.true_help_tools);


        // Refreshes all counters from dataBase, which other screens may have changed while this
        // one was paused.
        daily_tries.setText(String.valueOf(dataBase.show_data("daily_tries")));
        temporary_tries.setText(get_temporary_tries());
        permanent_tries.setText(String.valueOf(dataBase.show_data("permanent_tries")));
        double c = dataBase.show_coins();
        coins.setText(String.format("%.2f", c));
        points.setText(String.valueOf(dataBase.show_data("points")));
        gold_cycles_main.setText(String.valueOf(dataBase.show_data("gold_cycles")));
        silver_cycles_main.setText(String.valueOf(dataBase.show_data("silver_cycles")));
        bronze_cycles_main.setText(String.valueOf(dataBase.show_data("bronze_cycles")));
        wood_cycles_main.setText(String.valueOf(dataBase.show_data("wood_cycles")));

        try {
            // Removes the listeners from onCreate or the last resume before adding new ones, so
            // each child keeps one tracked listener.
            stop_listening();
            getCoins();
            getPoints();
            getDailyTries();
            getGoldCycles();
            getBronzeCycles();
            getSilverCycles();
            getWoodCycles();
            gethelpTool();
            getPermanentTries();
        } catch (Exception e) {
            Log.e("xxxx", "Error updating not online");
        }

        super.onResume();

    }

    @Override
    protected void onPause() {
        // Marks that the activity has been in the background; a news button's first load then
        // calls recreate().
        first_create = 0;
        super.onPause();

    }

    /** Each value's listener and the place it listens to, so that the next onResume or onDestroy can remove it. */
    HashMap<ValueEventListener, DatabaseReference> listeners = new HashMap<>();

    /**
     * The map is keyed by the listener instance, and each getter passes a new anonymous listener,
     * so entries never replace one another.
     */
    private void listen(DatabaseReference reference, ValueEventListener listener) {
        reference.addValueEventListener(listener);
        listeners.put(listener, reference);
    }

    /**
     * Detaches each tracked listener from the reference it was added to, then empties the map so
     * the same listener is not removed twice.
     */
    private void stop_listening() {
        for (Map.Entry<ValueEventListener, DatabaseReference> listening : listeners.entrySet())
            listening.getValue().removeEventListener(listening.getKey());
        listeners.clear();
    }

    @Override
    protected void onDestroy() {
        // Drops tracked listeners and every pending post on both handlers, which ends the endless
        // scroll loops.
        stop_listening();
        famous_list_handler.removeCallbacksAndMessages(null);
        news_handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // An open popup takes the first back press; only then does the exit logic run.
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
        else {
            if (exit == 1) {
                if (isMyServiceRunning(Sound_service.class)) {
                    stopService(new Intent(MainActivity.this, Sound_service.class));
                }
                // finishAffinity closes this task's activities, and System.exit then ends the
                // process; the sound service is stopped first when it is running.
                finishAffinity();
                System.exit(0);
            } else {
                Toast.makeText(MainActivity.this, "اضغط رجوع مرة اخرى للخروج", Toast.LENGTH_SHORT).show();
                exit = 1;
                // Resets the flag after 2000 ms, so only a second press within two seconds exits.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exit = 0;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Listens to "news" ordered by child "time" and rebuilds the list on every change. The local
     * news_list, not the field, feeds the adapter and the scroll loop.
     */
    public void fetchNews() {
        final ArrayList<String> news_list = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference().child("news").orderByChild("time").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot ds) {
                // Each change brings the whole list, so the previous one is dropped first.
                news_list.clear();
                dummy.clear();
                for (DataSnapshot dsp : ds.getChildren()) {

                    try {
                        // A value that cannot be read as a String throws, and only that item is
                        // skipped.
                        String news = dsp.child("news_content").getValue(String.class);
                        news_list.add(news);

                    } catch (Exception e) {
                        Log.d(TAG, "onDataChange: " + e);
                    }

                }
                // Cached as a set for retainNews, so order is lost and duplicate texts collapse
                // into one.
                HashSet<String> news_set = new HashSet(news_list);
                SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet("NEWS", news_set);
                editor.apply();
                Log.i("PR", "Stored NEWS");

                for (int i = 0; i < news_list.size(); i++) {
                    dummy.add(1);
                }
                if (news_list.size() > 0) {
                    // Children arrive in ascending "time", so reversing puts the latest item at
                    // index 0.
                    Collections.reverse(news_list);
                    news_adapter = new Recycler_adapter(news_list, dummy, getApplicationContext());
                    news_view.setAdapter(news_adapter);
                    final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, true);
                    news_view.setLayoutManager(linearLayoutManager);

                    // Every 50 ms: if the last item is fully visible, the list jumps back to
                    // position 0; otherwise it scrolls 15 px. The loop reposts itself until
                    // onDestroy clears news_handler.
                    news_handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == news_list.size() - 1)
                                news_view.scrollToPosition(0);
                            else
                                news_view.smoothScrollBy(-15, 0);
                            news_handler.postDelayed(this, 50L);
                        }
                    }, 50L);

                } else {
                    // No items: the news strip is hidden.
                    news_view.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Rebuilds the news list from the "NEWS" set cached by fetchNews, in the set's iteration
     * order, and starts the same 50 ms scroll loop.
     */
    public void retainNews() {
        Log.i("PR", "Retreiving News");
        SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        Set<String> new_set = prefs.getStringSet("NEWS", null);
        news_list = new ArrayList<>(new_set);
        for (int i = 0; i < news_list.size(); i++) {
            dummy.add(1);
        }
        if (news_list.size() > 0) {
            Log.i("news", news_list.get(0));
            news_adapter = new Recycler_adapter(news_list, dummy, getApplicationContext());
            news_view.setAdapter(news_adapter);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, true);
            news_view.setLayoutManager(linearLayoutManager);

            news_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == news_list.size() - 1)
                        news_view.scrollToPosition(0);
                    else
                        news_view.smoothScrollBy(-15, 0);
                    news_handler.postDelayed(this, 50L);
                }
            }, 50L);

        } else {
            news_view.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the fame list from the "NAMES" set cached by updateUI and starts the same 50 ms
     * scroll loop on famous_list_handler.
     */
    public void retainUI() {
        Log.i("PR", "Retreiving PR");
        SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        Set<String> new_set = prefs.getStringSet("NAMES", null);
        names = new ArrayList<String>(new_set);
        for (int i = 0; i < names.size(); i++) {
            enables.add(1);
        }
        if (names.size() > 0) {
            recycler_adapter = new Recycler_adapter(names, enables, getApplicationContext());
            recyclerView.setAdapter(recycler_adapter);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, true);
            recyclerView.setLayoutManager(linearLayoutManager);
            famous_list_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == names.size() - 1)
                        recyclerView.scrollToPosition(0);
                    else
                        recyclerView.smoothScrollBy(-15, 0);
                    famous_list_handler.postDelayed(this, 50L);
                }
            }, 50L);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Listens to "new_fame" and shows one row per enabled entry, then registers
     * update_all_event_listener on users/<id>.
     */
    private void updateUI() {
        Log.i("TEST", "Update");

        FirebaseDatabase.getInstance().getReference().child("new_fame").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot ds) {
                // Each change brings the whole list, so the previous one is dropped first.
                names.clear();
                enables.clear();
                for (DataSnapshot dsp : ds.getChildren()) {

                    try {
                        // Builds "<name> ( <country> )  " + label + coins, where coins prints as a
                        // Double, for example 12.5, or as "null" when missing.
                        String name = dsp.child("name").getValue(String.class) + " ( " + dsp.child("country").getValue(String.class) + " )  " + "رصيده " + dsp.child("coins").getValue(Double.class);

                        // A missing "enable" gives null, and unboxing it throws; the catch skips
                        // that entry. Only entries with enable 1 are kept, so enables holds only
                        // 1s and stays parallel to names.
                        int enabled = dsp.child("enable").getValue(Integer.class);
                        if (enabled == 1) {
                            names.add(name);
                            enables.add(enabled);
                        }
                    } catch (Exception e) {

                        Log.d(TAG, "onDataChange: " + e);

                    }

                }
                // Cached as a set for retainUI; order and duplicates are lost.
                HashSet<String> new_set = new HashSet<String>(names);
                SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet("NAMES", new_set);
                editor.apply();
                Log.i("PR", "Stored PR");

                // Same 50 ms wrap-around scroll as the news list, driven by famous_list_handler.
                if (names.size() > 0) {
                    recycler_adapter = new Recycler_adapter(names, enables, getApplicationContext());
                    recyclerView.setAdapter(recycler_adapter);
                    final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, true);
                    recyclerView.setLayoutManager(linearLayoutManager);

                    famous_list_handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == names.size() - 1)
                                recyclerView.scrollToPosition(0);
                            else
                                recyclerView.smoothScrollBy(-15, 0);
                            famous_list_handler.postDelayed(this, 50L);
                        }
                    }, 50L);

                } else {
                    recyclerView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();

            }
        });

        try {
            update_all_event_listener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Maps the whole users/<id> node into Database_information and hands it to
                    // dataBase in one call, then clears first_create.
                    Database_information info = dataSnapshot.getValue(Database_information.class);
                    dataBase.update_all(info);
                    first_create = 0;


                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            };

            // Registered only when a user id exists; any exception here is swallowed and nothing
            // is registered.
            if (!dataBase.show_firebase_id("facebook_id").isEmpty()) {
                databaseReference = FirebaseDatabase.getInstance().getReference().child("users").child(dataBase.show_firebase_id("facebook_id"));
                databaseReference.addValueEventListener(update_all_event_listener);

            }
        } catch (Exception e) {

        }

    }


    /**
     * Temporary tries come from their own dataBase query, not from show_data.
     */
    private String get_temporary_tries() {
        return String.valueOf(dataBase.show_temporary_tries());
    }

    public void go_increasing_points(View view) {
        Intent i = new Intent(this, Increasing_points.class);
        startActivity(i);
    }

    public void go_help(View view) {

        Intent i = new Intent(this, Question.class);
        startActivity(i);
    }

    public void go_winner_data(View view) {
        // Needs at least 1000 coins in dataBase before the login check; below that, only the
        // reminder toast shows.
        if (dataBase.show_coins() >= 1000) {
            if (!isLoggedIn.isLoggedIn())
                Toast.makeText(this, "Please Login first", Toast.LENGTH_LONG).show();
            else {
                Intent i = new Intent(this, Winner_data.class);
                startActivity(i);
            }
        } else
            Toast.makeText(MainActivity.this, "برجاء اكمال 1000 عملة اولا", Toast.LENGTH_LONG).show();


    }

    public void go_store(View view) {
        Intent i = new Intent(this, Store.class);
        startActivity(i);
    }

    public void go_luck_bit(View view) {
        Intent i = new Intent(this, Luck_bit.class);
        startActivity(i);
    }

    public void go_buy_the_power(View view) {
        Intent i = new Intent(this, Buy_the_power.class);
        startActivity(i);
    }

    /**
     * Compares class names against every running service the system reports; true on the first
     * match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
