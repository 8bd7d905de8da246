/*
 * Runs a four-sector prize wheel for four wheel tiers (gold, silver, bronze, wood), whose
 * remaining counts are read from DataBase and shown in TextViews. run_luck_cycle takes the pressed
 * view, checks the shown count, picks a sector, computes a total turn and spins the layout with a
 * self-reposting Handler runnable. When the turn is used up, get_prize charges one wheel, credits
 * the prize through DataBase and, 500 ms later, shows it in a popup. Dismissing the popup
 * recreates the activity, which re-reads the counts and re-enables the buttons. onDestroy drops
 * pending Handler work and frees both audio players.
 */
package com.calravel;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Calendar;
import java.util.Random;

public class Luck_bit extends AppCompatActivity {
    /**
     * Draws both the sector and the prize amounts.
     */
    Random random;
    Button run_gold,run_silver,run_bronze,run_wood;
    ConstraintLayout main_layout;
    /**
     * Chosen sector 0–3: 0 gives points, 1 coins, 2 help tools, 3 temporary tries, as get_prize
     * and the sound choice show. It is a field so the spin runnable can read it when the spin
     * finishes.
     */
    int sector;
    DataBase dataBase;
    /**
     * Captured once in onCreate, so every expiry below counts from the day of year when this
     * activity instance was created; recreate() makes a new instance with a new Calendar.
     */
    Calendar calendar;
    TextView number_of_gold_cycles,number_of_silver_cycles,number_of_bronze_cycles,number_of_wood_cycles;
    /**
     * Remaining turn plus 100; run_luck_cycle sets it before each spin and the runnable counts it
     * down to 100, so the initial 8 is never used for a spin.
     */
    int angle=8;
    /**
     * Written by get_prize and read later by the popup runnable.
     */
    String prize_text="";
    /**
     * Id of the pressed tier button, kept for the spin runnable's call to get_prize.
     */
    int id;

    private SoundPool soundPool;
    /**
     * prize_shd holds the sample loaded for the current spin's sector.
     */
    int click_sound,prize_sound;
    /**
     * A field so the popup's own button listener can dismiss it.
     */
    PopupWindow popupWindow;
    // The spin and the prize popup are posted here, so that onDestroy can drop them.
    Handler handler;
    MediaPlayer run_sound;//صوت دوران العجلة
    static final String TAG = "luck";//لمعرفة النتيجة العشوائية من LogCat
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_luck_bit);

        // SoundPool.Builder exists from Lollipop on; older devices use the legacy constructor on
        // the music stream. Both allow two streams at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(audioAttributes)
                    .build();

        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }

        run_gold=findViewById(R.id.use_gold);
        run_silver=findViewById(R.id.use_silver);
        run_bronze=findViewById(R.id.use_bronze);
        run_wood=findViewById(R.id.use_wood);
        random=new Random();
        calendar=Calendar.getInstance();
        dataBase=new DataBase(this);
        main_layout=findViewById(R.id.constraintLayout15);

        number_of_gold_cycles=findViewById(R.id.number_of_gold_cycles);
        number_of_silver_cycles=findViewById(R.id.number_of_silver_cycles);
        number_of_bronze_cycles=findViewById(R.id.number_of_bronze_cycles);
        number_of_wood_cycles=findViewById(R.id.number_of_wood_cycles);

        // These texts double as the availability check: run_luck_cycle compares them with exactly
        // "0".
        number_of_gold_cycles.setText(String.valueOf(dataBase.show_data("gold_cycles")));
        number_of_silver_cycles.setText(String.valueOf(dataBase.show_data("silver_cycles")));
        number_of_bronze_cycles.setText(String.valueOf(dataBase.show_data("bronze_cycles")));
        number_of_wood_cycles.setText(String.valueOf(dataBase.show_data("wood_cycles")));
    }

    //تشغيل صوت الدوران عند بداية دوران العجلة
    private void playSpinningMusic() {
        // Created lazily because stopSpinningMusic releases and clears the player after each spin.
        if (run_sound == null) {
            run_sound = MediaPlayer.create(this, R.raw.spining);
        }
        run_sound.start();
    }

    //إيقاف صوت الدوران عند نهاية دوران العجلة
    private void stopSpinningMusic() {
        if (run_sound != null) {
            // Clearing the field lets playSpinningMusic and onDestroy tell that no player is held.
            run_sound.release();
            run_sound = null;
        }
    }


    /**
     * Handles a press on any of the four tier buttons. If the pressed tier's shown count is "0",
     * it only shows a short toast; otherwise it locks all buttons and starts one spin.
     */
    public void run_luck_cycle(View view){
        if(view.getId() == R.id.use_gold && number_of_gold_cycles.getText().toString().equals("0")
                || view.getId() == R.id.use_silver && number_of_silver_cycles.getText().toString().equals("0")
                || view.getId() == R.id.use_bronze && number_of_bronze_cycles.getText().toString().equals("0")
                || view.getId() == R.id.use_wood && number_of_wood_cycles.getText().toString().equals("0")){
            Toast.makeText(this, "لا يوجد لديك هذا النوع من العجلات الراجاء التوجه الى المتجر لشرائه", Toast.LENGTH_SHORT).show();
        }else{

            // Disabled so a second press cannot start another spin or a second charge. Nothing
            // here re-enables them; only the recreate() after the popup closes does.
            run_gold.setEnabled(false);
            run_silver.setEnabled(false);
            run_bronze.setEnabled(false);
            run_wood.setEnabled(false);

            //تصفير دوران العجلة قبل البدء
            main_layout.setRotation(0);

            id=view.getId();
            // Wood and bronze allow sector 2 but reroll it once, so 2 comes up with probability
            // 1/4 × 1/4 = 1/16 and each other sector with 1/4 + 1/16 = 5/16. Example: rolls 2 then
            // 2 keep sector 2; rolls 2 then 0 give sector 0.
            sector=random.nextInt(4);
            int i =0;
            while(sector == 2 && i<1) {
                i++;
                sector = random.nextInt(4);
            }
            // Gold and silver keep rerolling while the sector is 2, which leaves 0, 1 and 3 at 1/3
            // each.
            if(view.getId() == R.id.use_gold || view.getId() == R.id.use_silver){
                while(sector == 2) {
                    sector = random.nextInt(4);
                }
            }
            Log.d(TAG, "run_luck_cycle: " + sector);
            // The animation always ends with angle at exactly 100, so the total turn is angle −
            // 100 = 7200 + sector*90 + 20: twenty full turns plus the sector offset. Example: sector
            // = 3 starts at 7590, turns 7490° and rests at 290°.
            angle = (sector * 90) + 20 + 100 + 7200;
            // Created on the UI thread, so both the spin ticks and the popup runnable run there
            // and may touch views.
            handler=new Handler();

            //تحديد صوت الجائزة حسب النتيجة
            if(sector == 0){
                // The sample loads while the wheel spins and is played later by the popup
                // runnable.
                prize_sound = soundPool.load(this, R.raw.points, 1);
            }else if(sector == 1){
                prize_sound = soundPool.load(this, R.raw.coins, 1);
            }else if(sector == 2){
                prize_sound = soundPool.load(this, R.raw.help_methods, 1);
            }else{
                prize_sound = soundPool.load(this, R.raw.attempts, 1);
            }


            //تشغيل صوت الدوران
            playSpinningMusic();
            // Each tick turns the layout by angle/100 degrees (integer division) and subtracts the
            // same amount, so the wheel slows as angle shrinks. Example: from 7590 the first tick
            // turns 75° and leaves 7515; once angle is between 101 and 199, each tick turns 1°
            // until it reaches 100 and the loop stops.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(angle > 100){
                        main_layout.setRotation(main_layout.getRotation() + angle / 100);
                        angle -= angle / 100;
                        handler.postDelayed(this, 1);
                    }else{
                        // Uses the fields sector and id as they are when the spin finishes.
                        get_prize(sector, id);
                    }
                }
            },1);
        }
    }


    /**
     * Charges one wheel of the tier given by id and credits a prize chosen by sector. prize_text
     * receives the label the popup shows.
     */
    private void get_prize(int sector,int id) {
        stopSpinningMusic();//إيقاف صوت الدوران عند انتهاء الدوران
        if(id == R.id.use_wood){
            // Charges the wheel by reading the stored count and writing it back minus one. The
            // TextView count is not changed here; recreate() refreshes it.
            dataBase.update("wood_cycles" , dataBase.show_data("wood_cycles") - 1);
            if(sector == 0){
                // Draws 0–4 and rejects 0 and 1, so i is 2, 3 or 4 and the prize is 10, 15 or 20
                // points.
                int i = random.nextInt(5);
                while(i<2){
                    i = random.nextInt(5);
                }
                prize_text=(i*5)+"نقاط";
                dataBase.update("points", dataBase.show_data("points") + (i * 5));

            }else if(sector == 1){
                // Rejecting 0 leaves 1, 2 or 3 coins.
                int i = random.nextInt(4);
                while(i == 0){
                    i = random.nextInt(4);
                }
                prize_text=i+"عملة";
                // The coin balance is read through show_coins, not show_data, then written back
                // with the prize added.
                dataBase.update("coins" , dataBase.show_coins() + i);
            }else if(sector == 2){
                // help_tools stores an expiry as a day-of-year number, not a count. Example:
                // created on day 40, it stores 41.
                dataBase.update("help_tools",  calendar.get(Calendar.DAY_OF_YEAR) + 1);
                prize_text="وسائل مساعدة لمدة 24 ساعة";
            }else if(sector == 3){
                // Rejecting 0 leaves 1, 2 or 3 tries.
                int i = random.nextInt(4);
                while(i == 0){
                    i = random.nextInt(4);
                }
                prize_text=i+"محاولة لمدة يوم";
                // add_temporary_tries takes the expiry day of year first, then the number of
                // tries.
                dataBase.add_temporary_tries(calendar.get(Calendar.DAY_OF_YEAR) + 1,i);
            }
        }else if(id == R.id.use_bronze){
            dataBase.update("bronze_cycles" , dataBase.show_data("bronze_cycles") - 1);
            if(sector == 0){
                // Each of the four equally likely draws maps to a fixed amount: 50, 70, 100 or 250
                // points.
                int i = random.nextInt(4);
                if(i == 0){
                    i = 50;
                }else if(i == 1){
                    i = 70;
                }else if(i == 2){
                    i = 100;
                }else if(i == 3){
                    i = 250;
                }

                prize_text=i+"نقاط";
                dataBase.update("points", dataBase.show_data("points") + i);

            }else if(sector == 1){
                // Maps the four draws to 6, 8, 9 or 20 coins.
                int i = random.nextInt(4);

                if(i == 0){
                    i = 6;
                }else if(i == 1){
                    i = 8;
                }else if(i == 2){
                    i = 9;
                }else if(i == 3){
                    i = 20;
                }

                prize_text=i+"عملة";
                dataBase.update("coins" , dataBase.show_coins() + i);
            }else if(sector == 2){
                // One of three help-tool periods: 7, 10 or 14 days after the creation day.
                int i = random.nextInt(3);

                if(i == 0){
                    dataBase.update("help_tools", calendar.get(Calendar.DAY_OF_YEAR) + 7);
                    prize_text="وسائل مساعدة لمدة اسبوع";

                }else if(i == 1){
                    dataBase.update("help_tools", calendar.get(Calendar.DAY_OF_YEAR) + 10);
                    prize_text="وسائل مساعدة لمدة 10 ايام";
                }else if(i == 2){
                    dataBase.update("help_tools", calendar.get(Calendar.DAY_OF_YEAR) + 14);
                    prize_text="وسائل مساعدة لمدة اسبوعين";
                }

            }else if(sector == 3){
                // Three outcomes: 10 tries for one day, 20 for one day, or 20 for two days.
                int i = random.nextInt(3);

                if(i == 0){
                    prize_text="10 محاولات لمدة يوم";
                    dataBase.add_temporary_tries(calendar.get(Calendar.DAY_OF_YEAR) + 1, 10);
                }else if(i == 1){
                    prize_text="20 محاولات لمدة يوم";
                    dataBase.add_temporary_tries(calendar.get(Calendar.DAY_OF_YEAR) + 1, 20);
                }else if(i == 2){
                    prize_text="20 محاولات لمدة يومين";
                    dataBase.add_temporary_tries(calendar.get(Calendar.DAY_OF_YEAR) + 2, 20);
                }

            }
        }else if(id == R.id.use_silver){
            dataBase.update("silver_cycles" , dataBase.show_data("silver_cycles") - 1);
            // Silver has no help-tools prize; sector is kept away from 2 here as well.
            while(sector == 2){
                sector = random.nextInt(4);
            }
            if(sector == 0){
                // Five equally likely amounts: 100, 150, 250, 300 or 500 points.
                int i = random.nextInt(5);
                if(i == 0){
                    i = 100;
                }else if(i == 1){
                    i = 150;
                }else if(i == 2){
                    i = 250;
                }else if(i == 3){
                    i = 300;
                }else if(i == 4){
                    i = 500;
                }

                prize_text=i+"نقاط";
                dataBase.update("points", dataBase.show_data("points") + i);
            }else if(sector == 1){
                // 35 or 40 coins, each with probability 1/2.
                int i = random.nextInt(2);
                if(i == 0){
                    i = 35;
                }else if(i == 1){
                    i = 40;
                }

                prize_text=i+"عملة";
                dataBase.update("coins", dataBase.show_coins() + i);
            }else if(sector == 3){
                // Four outcomes: 30 or 40 tries for three days, or 50 or 60 tries for seven days.
                int i = random.nextInt(4);
                if(i == 0){
                    prize_text="30 محاولات لمدة ثلاث ايام";
                    dataBase.add_temporary_tries(calendar.get(Calendar.DAY_OF_YEAR) + 3,30);
                }else if(i == 1){
                    prize_text="40 محاولات لمدة ثلاث ايام";
                    dataBase.add_temporary_tries(calendar.get(Calendar.DAY_OF_YEAR) + 3,40);
                }else if(i == 2){
                    prize_text="50 محاولات لمدة اسبوع";
                    dataBase.add_temporary_tries(calendar.get(Calendar.DAY_OF_YEAR) + 7,50);
                }else if(i == 3){
                    prize_text="60 محاولات لمدة اسبوع";
                    dataBase.add_temporary_tries(calendar.get(Calendar.DAY_OF_YEAR) + 7,60);
                }

            }


        }else if(id == R.id.use_gold){
            dataBase.update("gold_cycles" , dataBase.show_data("gold_cycles") - 1);
            while(sector == 2){
                sector = random.nextInt(4);
            }
            if(sector == 0){
                // 400, 600, 800 or 1000 points, each with probability 1/4.
                int i = random.nextInt(4);
                if(i == 0){
                    i = 400;
                }else if(i == 1){
                    i = 600;
                }else if(i == 2){
                    i = 800;
                }else if(i == 3){
                    i = 1000;
                }

                prize_text=i+"نقاط";
                dataBase.update("points", dataBase.show_data("points") + i);

            }else if(sector == 1){
                // 50, 70, 90 or 120 coins, each with probability 1/4.
                int i = random.nextInt(4);
                if(i == 0){
                    i = 50;
                }else if(i == 1){
                    i = 70;
                }else if(i == 2){
                    i = 90;
                }else if(i == 3){
                    i = 120;
                }

                prize_text=i+"عملة";
                dataBase.update("coins", dataBase.show_coins() + i);
            }else if(sector == 3){
                // Four outcomes: 80 tries for 7 days, 100 or 120 for 14 days, or 140 for 7 days.
                int i = random.nextInt(4);
                if(i == 0){
                    prize_text="80 محاولات لمدة اسبوع";
                    dataBase.add_temporary_tries(calendar.get(Calendar.DAY_OF_YEAR) + 7,80);
                }else if(i == 1){
                    prize_text="100 محاولات لمدة اسبوعين";
                    dataBase.add_temporary_tries(calendar.get(Calendar.DAY_OF_YEAR) + 14,100);
                }else if(i == 2){
                    prize_text="120 محاولات لمدة اسبوعين";
                    dataBase.add_temporary_tries(calendar.get(Calendar.DAY_OF_YEAR) + 14,120);
                }else if(i == 3){
                    prize_text="140 محاولات لمدة اسبوع";
                    dataBase.add_temporary_tries(calendar.get(Calendar.DAY_OF_YEAR) + 7,140);
                }

            }
        }
        // The result appears 500 ms after the prize has already been written to DataBase.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View prize_view=getLayoutInflater().inflate(R.layout.luck_result,null);
                TextView prize_number=prize_view.findViewById(R.id.textView57);
                Button finish =prize_view.findViewById(R.id.button9);
                prize_number.setText(prize_text);
                finish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        soundPool.play(click_sound, 1, 1, 0, 0, 1);
                        popupWindow.dismiss();
                    }
                });
                // The popup is focusable and ignores outside touches, so it closes only through
                // its button or Back. Both paths fire the dismiss listener.
                popupWindow=new PopupWindow(prize_view, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
                popupWindow.setTouchable(true);popupWindow.setOutsideTouchable(false);

                //تشغيل صوت الجائزة
                soundPool.play(prize_sound, 1, 1, 0, 0, 1);

                // use_gold only supplies a window token; Gravity.CENTER places the popup in the
                // middle of the window.
                popupWindow.showAtLocation((View) findViewById(R.id.use_gold), Gravity.CENTER,0,0);

                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // recreate() rebuilds the activity. The new onCreate re-reads the counts,
                        // resets the wheel, re-enables the buttons and takes a new Calendar.
                        recreate();
                    }
                });
            }
        },500);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers a spin left before get_prize released the player.
        if (run_sound != null) {
            run_sound.release();
            run_sound = null;
        }
        // A spin left with Back ends here: nothing is charged or won, and no popup or sound
        // follows, since soundPool is null after this.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        // Runs after the callbacks are removed, so no pending runnable can reach the released
        // pool.
        soundPool.release();
        soundPool = null;
    }

    @Override
    public void onBackPressed() {
        // Plays before super.onBackPressed(), which normally finishes the activity and leads to
        // onDestroy releasing soundPool.
        soundPool.play(click_sound, 1, 1, 0, 0, 1);
        super.onBackPressed();
    }
}
