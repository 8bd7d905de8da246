/*
 * Runs one ten-question quiz round: it takes questions of a difficulty level from a local helper,
 * gives each a 30-second countdown, scores the taps, and after the tenth question shows a results
 * popup with a grade sound and image. Control moves from check or the countdown's expiry, through
 * an optional interstitial whose close handler calls new_question, and at the end through an
 * optional rewarded video whose callbacks call end_questions. The shared fields n, result,
 * checking and question_ended coordinate these paths, and ads==0 gates each ad call, so the ad
 * objects are built only in that case. At start it also listens to the remote database and
 * rewrites local questions when the remote version is newer. Three one-use helpers (hide two
 * answers, replace question, crowd opinion) are enabled only while a stored day of year lies ahead
 * of today.
 */
package com.calravel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class Questions extends AppCompatActivity {
    /**
     * Holds whichever popup was opened last, the results popup or the crowd-opinion popup; the
     * results popup's dismiss listener finishes the activity.
     */
    PopupWindow popupWindow;
    PopupWindow quit_popupWindow;
    final Handler handler=new Handler();
    /**
     * Carries the one-second tick runnable; it is cleared before each new countdown so that only
     * one tick chain runs at a time.
     */
    final Handler count_down_handler=new Handler();
    ImageView imoji;

    /**
     * Current question number, starting at 1; it becomes 11 after the tenth answer, which marks
     * the round as over, and n-1 indexes dashs.
     */
    int n=1;
    /**
     * Number of correct answers, 0 to 10, used for the score text, the grade sound and the image.
     */
    int result=0;
    /**
     * 0 while an answer may be tapped and 1 from the first tap until new_question resets it, so a
     * second tap on the same question is refused.
     */
    int checking=0;
    /**
     * When 1, onAdLoaded shows the interstitial as soon as it loads and then clears the flag.
     */
    int tried_to_open_ad=0;
    /**
     * Set by show_video when the video was not ready; onRewardedVideoAdLoaded then shows the video
     * and clears the flag.
     */
    int tried_to_open_video=0;
    //tools
    int delete_2_ans=0;
    /**
     * delete_2_ans, crowd_o and replace_q are one-use flags: 1 means available, each helper sets
     * its own flag to 0 when used, and a later tap greys its button out.
     */
    int crowd_o=0;
    int replace_q=0;

    /**
     * onRewarded and onRewardedVideoAdClosed can both fire for one video, and a video that loads
     * late plays after the results. This flag makes end_questions run only once.
     */
    int question_ended=0;

    /**
     * Stored flag read in onCreate; 0 means the ad objects are created and the ad paths run, while
     * any other value skips every ad call.
     */
    int ads=0;
    /**
     * Remote question-set version written by the root listener and compared by the question
     * listener with the stored version.
     */
    int version=0;

    private SoundPool soundPool;
    private int sound_pool_wrong;
    private int sound_pool_correct;

    static final String TAG = "q";
    DatabaseReference databaseReference;
    Question_information question_information;

    Calendar calendar;
    DataBase dataBase;
    DataBaseHelper dataBaseHelper;

    private InterstitialAd interstitialAd;
    private RewardedVideoAd interstitialAd_video;

    Random random;

    /**
     * The answer view tapped for the current question; new_question resets it to null.
     */
    Button pressed;

    /**
     * Ten progress markers, dash1 to dash10 in order, one for each question number.
     */
    ArrayList<Button> dashs=new ArrayList<>();

    /**
     * The four answer views in display order, filled at the end of onCreate and read by index in
     * delete_2_answers and crowd_opinion.
     */
    ArrayList<TextView> answers=new ArrayList<>();

    /**
     * The "name" extra: "earn" rounds add the score to stored points and offer another earn try;
     * other values offer buying tries and a restart.
     */
    String earn_or_train="";

    /**
     * Sound ids for grade1 to grade10; end_questions plays index result-1, or index 0 when result
     * is 0.
     */
    ArrayList<Integer> grades=new ArrayList<>();


    TextView question;
    TextView answer1;
    TextView answer2;
    TextView answer3;
    TextView answer4;
    TextView time;
    TextView question_number;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);
        // The action bar is hidden so the quiz layout fills the screen.
        getSupportActionBar().hide();

        //stop current song
        if(isMyServiceRunning(Sound_service.class)) {
            stopService(new Intent(this, Sound_service.class));
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        //--------------------------------sound-----------------------------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the builder sets sonification attributes; older devices use the stream
            // constructor. Both branches allow at most two sounds playing at once.
            AudioAttributes audioAttributes=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            soundPool=new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes ).build();
        } else {
            soundPool= new SoundPool(2,AudioManager.STREAM_MUSIC,0);
        }

        //load playing sound
        sound_pool_wrong=soundPool.load(this,R.raw.wrong,1);
        sound_pool_correct=soundPool.load(this,R.raw.correct,1);

        //results sounds
        grades.add(soundPool.load(this,R.raw.grade1,1));
        grades.add(soundPool.load(this,R.raw.grade2,1));
        grades.add(soundPool.load(this,R.raw.grade3,1));
        grades.add(soundPool.load(this,R.raw.grade4,1));
        grades.add(soundPool.load(this,R.raw.grade5,1));
        grades.add(soundPool.load(this,R.raw.grade6,1));
        grades.add(soundPool.load(this,R.raw.grade7,1));
        grades.add(soundPool.load(this,R.raw.grade8,1));
        grades.add(soundPool.load(this,R.raw.grade9,1));
        grades.add(soundPool.load(this,R.raw.grade10,1));


        random=new Random();
        dataBase=new DataBase(this);
        // The remote sync is started before the first question is read, but it runs
        // asynchronously, so the first question comes from whatever is already stored locally.
        update_questions();
        calendar=Calendar.getInstance();

        //--------------------------------AD_MOB-----------------------------------------
        ads=dataBase.show_data("ads");

        // The interstitial is given only its unit id here and is loaded per question in
        // new_question, while the rewarded video is requested once, here.
        if(ads==0){
            //insert ads id
            interstitialAd=new InterstitialAd(Questions.this);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            //video ad
            interstitialAd_video=MobileAds.getRewardedVideoAdInstance(this);
            //insert and load video id
            interstitialAd_video.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    new AdRequest.Builder().build());

            // add_ad_listener dereferences both ad objects, so it has to stay inside this branch.
            add_ad_listener();
        }

        //means that the powers not expired
        if(calendar.get(Calendar.DAY_OF_YEAR)<dataBase.show_data("help_tools")){
            // The stored value is compared with today's day of year; for example, a stored 200 and
            // a current 195 enable all three helpers for this round.
            replace_q=1;
            crowd_o=1;
            delete_2_ans=1;
        }

//bundle
        Intent intent=getIntent();
        // Read before any round ends, because end_questions branches on this value.
        earn_or_train=intent.getStringExtra("name");



        // new_question writes to these views and to dashs, so the lookup must come before it.
        initViews();

        //get question
        new_question(n);
        // The answer list is filled after the first question is shown; the helpers read it only on
        // later taps.
        answers.add(answer1);
        answers.add(answer2);
        answers.add(answer3);
        answers.add(answer4);
    }


    /**
     * Looks up the question, answer, timer and counter views and the ten dash markers in question
     * order.
     */
    private void initViews() {
        question=findViewById(R.id.question);
        answer1=findViewById(R.id.answer1);
        answer2=findViewById(R.id.answer2);
        answer3=findViewById(R.id.answer3);
        answer4=findViewById(R.id.answer4);
        time=findViewById(R.id.time);
        question_number=findViewById(R.id.question_number);

        dashs.add(findViewById(R.id.dash1));
        dashs.add(findViewById(R.id.dash2));
        dashs.add(findViewById(R.id.dash3));
        dashs.add(findViewById(R.id.dash4));
        dashs.add(findViewById(R.id.dash5));
        dashs.add(findViewById(R.id.dash6));
        dashs.add(findViewById(R.id.dash7));
        dashs.add(findViewById(R.id.dash8));
        dashs.add(findViewById(R.id.dash9));
        dashs.add(findViewById(R.id.dash10));
    }


    /**
     * Scans the running services and returns true on the first one whose class name matches
     * serviceClass.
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


    /**
     * Registers two persistent listeners, so both fire again on every later remote change while
     * the activity lives.
     */
    private void update_questions() {
        Log.d(TAG, "update_questions: ");
        //refresh Question Base
        databaseReference=FirebaseDatabase.getInstance().getReference();
        databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                //getting the version
                Log.d(TAG, "onDataChange: version");
                try {
                    // A missing or non-integer "version" child throws during unboxing; the
                    // exception is logged and version keeps its previous value.
                    version=snapshot.child("version").getValue(Integer.class);
                    Log.d(TAG, "onDataChange: version try"+version);
                }catch (Exception e){
                    Log.d(TAG, "onDataChange: "+e);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // The one-second delay only orders the two registrations in time; the question listener
        // reads whatever version holds when it fires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                databaseReference.child("question").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Log.d(TAG, "onDataChange: ");
                        // Each child is mapped to Question_information, and its exception is
                        // swallowed so that one bad record does not stop the others. After the
                        // loop the stored version is set to version, so a later pass with the same
                        // version skips the rewrite.
                        for(DataSnapshot data:snapshot.getChildren()) {
                            try {
                                    Log.d(TAG, "onDataChange: try");
                                    //get data base
                                    DataBaseHelper dataBaseHelper = new DataBaseHelper(Questions.this);
                                    Question_information question_information = data.getValue(Question_information.class);

                                    // Only when the remote version is newer than the stored one is
                                    // each question passed to delete_q and then to add_q.
                                    if(version>dataBase.show_data("version")){
                                        Log.d(TAG, "onDataChange: version > old");
                                        dataBaseHelper.delete_q(question_information);
                                        //insert question
                                        dataBaseHelper.add_q(question_information);
                                    }
                            } catch (Exception e) {

                            }
                        }
                        //update version
                        dataBase.update("version",version);
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        },1000);
    }

    private void add_ad_listener() {
        // The interstitial is shown between questions, and callers advance n before showing it, so
        // onAdClosed loads the next question.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                    new_question(n);
            }
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A freshly loaded ad is shown only when the flag asks for it; otherwise it waits
                // for show_interstitial_ad.
                if(tried_to_open_ad==1){
                    interstitialAd.show();
                    tried_to_open_ad=0;
                }
            }
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });

        interstitialAd_video.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // This load can come after the results are already on screen, since show_video
                // sets the flag only when the video was not ready.
                if(tried_to_open_video==1){
                    interstitialAd_video.show();
                    tried_to_open_video=0;
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {

                // Closing the video ends the round unless onRewarded already did.
                if(question_ended==0) {
                    question_ended=1;
                    Log.d(TAG, "onRewardedVideoAdClosed: ");
                    end_questions();
                }
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Earning the reward also ends the round, guarded by the same flag as the close
                // callback.
                if(question_ended==0) {
                    question_ended=1;
                    Log.d(TAG, "onRewarded: ");
                    end_questions();
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
    }


    /**
     * Resets the screen for question n: it re-enables and shows all four answers in grey, restarts
     * the 30-second timer, requests the next interstitial, marks dash n and loads a question whose
     * level depends on n.
     */
    public void new_question(int n) {

        answer1.setEnabled(true);
        answer2.setEnabled(true);
        answer3.setEnabled(true);
        answer4.setEnabled(true);


        // The tick reads this text to count down, so it must be set before count_down; clearing
        // the handler first removes any tick chain still pending.
        time.setText("30");
        count_down_handler.removeCallbacksAndMessages(null);
        count_down();

        // Loads the interstitial that may be shown after this question is answered or times out.
        if(ads==0) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        String level;
        // Questions 1 to 5 use level1, 6 to 8 use level2 and 9 to 10 use level3; for example n=7
        // gives level2.
        if (n>5&&n<=8){
            level="level2";

        }else if (n>8){
            level="level3";
        }else{
            level="level1";
        }


        // Opens the question for one tap again.
        checking=0;

        //button visibility
        answer1.setVisibility(View.VISIBLE);
        answer2.setVisibility(View.VISIBLE);
        answer3.setVisibility(View.VISIBLE);
        answer4.setVisibility(View.VISIBLE);

        //button color
        answer1.setBackgroundResource(R.drawable.gray_button);
        answer2.setBackgroundResource(R.drawable.gray_button);
        answer3.setBackgroundResource(R.drawable.gray_button);
        answer4.setBackgroundResource(R.drawable.gray_button);

        // Marks the current question's dash blue; earlier marks keep their color.
        dashs.get(n-1).setBackgroundResource(R.drawable.blue_button);

        pressed=null;

        dataBaseHelper=new DataBaseHelper(this);
        // The question comes from the local store by level, so the remote sync only changes which
        // questions are available.
        question_information=dataBaseHelper.get_question(level);

        answer1.setTextSize(20);
        answer2.setTextSize(20);
        answer3.setTextSize(20);
        answer4.setTextSize(20);

        question.setText(question_information.question);
        answer1.setText(question_information.answer1);
        answer2.setText(question_information.answer2);
        answer3.setText(question_information.answer3);
        answer4.setText(question_information.answer4);

        // Shows the question count, n out of 10.
        question_number.setText("السؤال"+n+"  من 10");
    }


    /**
     * Each tick reads the displayed seconds, subtracts one and schedules itself again one second
     * later until the text reads 0. From "30", the text reaches "0" after thirty ticks.
     */
    public void count_down(){
        Runnable tick=new Runnable() {
            @Override
            public void run() {
                // The timer state lives only in the TextView, which lets crowd_opinion replace and
                // later restore it.
                int t=Integer.valueOf(time.getText().toString());
                time.setText(String.valueOf(t-1));

                if(time.getText().toString().equals("0")){
                    Toast.makeText(Questions.this,"انتهى الوقت",Toast.LENGTH_LONG).show();
                    // When time runs out on questions 1 to 9, n is advanced and the next question
                    // comes through the ad or directly; on question 10 the round ends through the
                    // video or end_questions.
                    if(n!=10){
                        n++;
                        if(ads==0) {
                            show_interstitial_ad(n);
                        }else {
                            new_question(n);
                        }
                    }else{
                        if(ads==0) {
                            show_video();
                        }else {
                            Log.d(TAG, "run: count down");
                            end_questions();
                        }
                    }

                }else if(!time.getText().toString().equals("0")&&n<11) {
                    count_down_handler.postDelayed(this, 1000);
                }
            }

        };
        count_down_handler.postDelayed(tick,1000);
    }


    /**
     * Freezes the round and shows the results popup, whose buttons depend on earn_or_train; in
     * earn mode it also adds the round to the stored totals.
     */
    private void end_questions() {
        answer1.setEnabled(false);
        answer2.setEnabled(false);
        answer3.setEnabled(false);
        answer4.setEnabled(false);

        Log.d(TAG, "end_questions: "+dataBase.show_data("points"));
        // Both handlers are cleared so that no tick or pending step runs behind the popup.
        handler.removeCallbacksAndMessages(null);
        count_down_handler.removeCallbacksAndMessages(null);

        //open a popup window
        View popupView = getLayoutInflater().inflate(R.layout.question_ended, null);
        Button  questions_ended_main = popupView.findViewById(R.id.questions_ended_main);
        TextView result_number = popupView.findViewById(R.id.textView44);
        // Shows the score out of 10.
        result_number.setText(String.valueOf(result)+"/10");
        TextView result_points = popupView.findViewById(R.id.result_points);
        ConstraintLayout another_try = popupView.findViewById(R.id.another_try);
        ConstraintLayout increase=popupView.findViewById(R.id.increase);
                // The increase button is wired in both modes but hidden in earn mode.
                increase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        go_another_earn_try(view);
                    }
                });
        TextView title=popupView.findViewById(R.id.textView97);
        TextView subtitle=popupView.findViewById(R.id.textView98);
        imoji=popupView.findViewById(R.id.imageView11);
        // Earn mode: the main button only dismisses the popup, which finishes the activity through
        // the dismiss listener, and another_try starts a new earn round.
        if (earn_or_train.equals("earn")) {
        questions_ended_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count_down_handler.removeCallbacksAndMessages(null);
                handler.removeCallbacksAndMessages(null);
                popupWindow.dismiss();
            }
        });
            increase.setVisibility(View.GONE);
            subtitle.setText("محاولة جديدة");
            title.setTextColor(Color.BLACK);
            title.setText("يمكنك استبدال النقاط بعملات من المتجر");
            another_try.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    go_another_earn_try(v);
                }
            });
        result_points.setVisibility(View.VISIBLE);
        result_points.setText("لقد حصلت على "+result+" نقاط        ");
        result_points.setGravity(Gravity.CENTER_HORIZONTAL);

            Log.d(TAG, "end_questions: earn"+dataBase.show_data("points"));
        // Each total is read, increased and written back; for example, 40 points and result 7
        // store 47, and all_q always grows by 10.
        dataBase.update("points",dataBase.show_data("points")+result);
        dataBase.update("right_q",dataBase.show_data("right_q")+result);
        dataBase.update("all_q",dataBase.show_data("all_q")+10);
    }else {
            // Train mode: the main button opens Buy_tries and another_try restarts this same
            // activity.
            questions_ended_main.setText("شراء محاولات زيادة النقاط");
            questions_ended_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    count_down_handler.removeCallbacksAndMessages(null);
                    handler.removeCallbacksAndMessages(null);
                    popupWindow.dismiss();
                    Intent intent =new Intent(Questions.this,Buy_tries.class);
                    startActivity(intent);
                }
            });
            another_try.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All three buttons are disabled so that repeated taps cannot start the
                    // restart twice.
                    v.setEnabled(false);
                    increase.setEnabled(false);
                    questions_ended_main.setEnabled(false);
                    // recreate is used from API 11; older devices finish and restart with the same
                    // intent, which keeps the "name" extra.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        recreate();
                    } else {
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    } }
                });
        }
        // Passing true makes the popup focusable, so it takes input ahead of the quiz screen.
        popupWindow=new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setTouchable(true);

    // A result of 0 plays grades[0] with the weak image; otherwise grade result-1 plays. For
    // example, 7 plays grades.get(6) and picks very_smart.
    if (result==0){
        soundPool.play(grades.get(result),1,1,0,0,1);
        imoji.setImageResource(R.drawable.weak);
    }else {
        soundPool.play(grades.get(result-1),1,1,0,0,1);
        if(result<=2){
            imoji.setImageResource(R.drawable.acceptable);
        }else if(result<=4){
            imoji.setImageResource(R.drawable.medium);
        }else if(result<=6){
            imoji.setImageResource(R.drawable.smart);
        }else if(result<=8){
            imoji.setImageResource(R.drawable.very_smart);
        }else if(result<=10){
            imoji.setImageResource(R.drawable.genius);
        }
    }

        // Showing the popup at the center
        popupWindow.showAtLocation((View) findViewById(R.id.answer3), Gravity.CENTER, 0, 0);

    // However the results popup closes, the activity finishes.
    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

        // dismiss listener
        @Override
        public void onDismiss() {

            finish();
        }
    });

    }


    /**
     * Handles a tap on one of the four answers: it shows right or wrong, updates the score and,
     * after half a second, moves on.
     */
    public void check(View v){
        // Only the first tap per question counts; new_question resets the flag.
        if (checking == 0) {
        checking = 1;
        // The answer stops the clock, so it cannot run out during the feedback delay or the ad and
        // move on a second time. new_question starts it again.
        count_down_handler.removeCallbacksAndMessages(null);
        // The tapped view is looked up again by its id and used as a Button.
        pressed = findViewById(v.getId());

        if (pressed != null) {
            // Correctness is decided by exact text equality with right_answer.
            if (pressed.getText().toString().equals(question_information.right_answer)) {
                        pressed.setBackgroundResource(R.drawable.right_answer);
                        soundPool.play(sound_pool_correct,1,1,0,0,1);
                        pressed.setEnabled(false);
                        result++;
                    } else {
                        pressed.setBackgroundResource(R.drawable.rong_answer);
                                soundPool.play(sound_pool_wrong, 1, 1, 0, 0, 1);
                        pressed.setEnabled(false);
            }

                // n is advanced before the delay, so the delayed step and a later onAdClosed both
                // see the next question number.
                n++;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // After question 10, n is 11, so the round ends through the video or
                        // end_questions instead of loading a question.
                        if (n < 11) {
                            if(ads==0) {
                                show_interstitial_ad(n);
                            }
                            else{
                                new_question(n);
                            }
                        } else {
                            if(ads==0) {
                                show_video();
                            }else {
                                Log.d(TAG, "run: check");
                                end_questions();
                            }
                        }
            }
        },500); }}
        else {
            // A tap while checking is 1 only shows a toast.
            Toast.makeText(this,"برجاء الانتظار لتحميل سؤال جديد",Toast.LENGTH_SHORT).show();
            }
    }




    /**
     * Shows the interstitial if it is loaded, and its close handler then loads the next question;
     * otherwise the next question is shown at once from the field n.
     */
    private void show_interstitial_ad(int n){
        if(interstitialAd.isLoaded()){
            interstitialAd.show();
        }else{
            new_question(this.n);
        }
    }

    private void show_video(){
        // A loaded video plays, and its close or reward callback ends the round.
        if(interstitialAd_video.isLoaded()){
            interstitialAd_video.show();
        }else{
            // This is set only when the video was not ready. A later load then shows the video
            // from onRewardedVideoAdLoaded, over results that are already counted.
            tried_to_open_video=1;
            // The flag is set before end_questions, so a video shown later through
            // onRewardedVideoAdLoaded cannot open a second results popup.
            question_ended=1;
            if(earn_or_train.equals("earn")) {
                end_questions();
            }else{
                end_questions();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Pending ticks are removed so that none run against a destroyed activity.
        count_down_handler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        // The video object exists only when ads is 0.
        if(ads==0) {
            interstitialAd_video.destroy(this);
        }
        super.onDestroy();
        // The pool is released after super.onDestroy, which frees all loaded answer and grade
        // sounds.
        soundPool.release();
        soundPool=null;
    }



    // trigger when back
    @Override
    public void onBackPressed() {
        // Back opens the quit confirmation instead of leaving at once.
        quit(answer1.getRootView());
    }

    /**
     * Shows a confirmation popup: OK dismisses it and finishes the activity, and cancel only
     * dismisses it. The countdown handler is not touched, so the timer keeps running while the
     * popup is open.
     */
    public void quit(View v)
    {
        //open popup dialog
        View popupView = getLayoutInflater().inflate(R.layout.quit, null);
        this.quit_popupWindow =new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        this.quit_popupWindow.setTouchable(true);
        this.quit_popupWindow.showAtLocation((View) findViewById(R.id.answer3), Gravity.CENTER,0,0);

        //controlling button click
        Button ok_quit=popupView.findViewById(R.id.ok_quit);
        Button cancel_quit=popupView.findViewById(R.id.cancel_quit);
        ok_quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit_popupWindow.dismiss();
                finish();
            }
        });

        cancel_quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quit_popupWindow.dismiss();
            }
        });

    }

    //tools methods
    public void delete_2_answers(View v){
        // Works only while the flag is set and all four answers are visible. The flag is cleared
        // first, so a tap when an answer is already hidden still uses up the helper.
        if(delete_2_ans==1){
            delete_2_ans=0;
            if(answers.get(0).getVisibility()==View.VISIBLE&&answers.get(1).getVisibility()==View.VISIBLE&&answers.get(2).getVisibility()==View.VISIBLE&&answers.get(3).getVisibility()==View.VISIBLE) {
                // Two distinct indexes are drawn and redrawn until neither shows right_answer;
                // this relies on at least two of the four texts differing from it.
                int n1 = random.nextInt(4);
                int n2 = random.nextInt(4);
                while (question_information.right_answer.equals(answers.get(n1).getText().toString())) {
                    n1 = random.nextInt(4);
                }
                answers.get(n1).setVisibility(View.INVISIBLE);

                while (n2 == n1 || question_information.right_answer.equals(answers.get(n2).getText().toString())) {
                    n2 = random.nextInt(4);
                }
                answers.get(n2).setVisibility(View.INVISIBLE);
            }else {//answer hidden
                v.setEnabled(false);
                v.setBackgroundColor(getResources().getColor(R.color.hide_grey));
                Toast.makeText(this,"لا يمكنك استخدام هذه الوسيلة بعد الأن",Toast.LENGTH_SHORT).show();
            }
        }else {//ban
            v.setEnabled(false);
            v.setBackgroundColor(getResources().getColor(R.color.hide_grey));
            Toast.makeText(this,"لا يمكنك استخدام هذه الوسيلة بعد الأن",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Uses up the helper and reloads question n, so the counter does not advance, the level stays
     * the same and the timer restarts at 30.
     */
    public void replace_question(View v){
        if(replace_q==1){
            replace_q=0;
            new_question(n);
        }else {//ban
            v.setEnabled(false);
            v.setBackgroundColor(getResources().getColor(R.color.hide_grey));
            Toast.makeText(this,"لا يمكنك استخدام هذه الوسيلة بعد الأن",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows made-up audience shares that add up to 100, with the right answer getting between 30
     * and 89 percent.
     */
    public void crowd_opinion(View v){
        if(crowd_o==1) {
            crowd_o = 0;
            ArrayList<Integer> percentages=new ArrayList<>();
            int option1,option2,option3,option4;
            // nextInt(90) gives 0 to 89, and values below 30 get 30 added; for example, 12 becomes
            // 42.
            int right_answer_percentage=random.nextInt(90);
            String saved_time=time.getText().toString();
            if(right_answer_percentage<30){
                right_answer_percentage+=30;
            }

            // The rest is split among the wrong answers: option1 is in [0, n2), option2 is in [0,
            // n2-option1), and option3 takes what is left. For example, n2=58, option1=20 and
            // option2=15 give option3=23.
            int n2=100-right_answer_percentage;
            option1=random.nextInt(n2);
            option2=random.nextInt(n2-option1);
            option3=n2-option1-option2;

            ArrayList<Integer> percentages_wrong=new ArrayList<>();
            percentages_wrong.add(option1);
            percentages_wrong.add(option2);
            percentages_wrong.add(option3);
            int next_wrong=0;
            // Wrong shares are handed out in the display order of the answers that do not match
            // right_answer.
            for(int i=0;i<4;i++) {
                if(answers.get(i).getText().toString().equals(question_information.right_answer)) {
                    percentages.add(right_answer_percentage);
                }else {
                    percentages.add(percentages_wrong.get(next_wrong));
                    next_wrong++;
                }
            }
            //open popup dialog
            View popupView = getLayoutInflater().inflate(R.layout.crowd_opinions_layout, null);

            TextView crowd_opinion1=popupView.findViewById(R.id.crowd_opinion1);
            TextView crowd_opinion2=popupView.findViewById(R.id.crowd_opinion2);
            TextView crowd_opinion3=popupView.findViewById(R.id.crowd_opinion3);
            TextView crowd_opinion4=popupView.findViewById(R.id.crowd_opinion4);

            Button ok=popupView.findViewById(R.id.crowd_opinion_ok);
            // The shared popupWindow field is reused here, the same field the results popup uses.
            this.popupWindow=new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });

            crowd_opinion1.setText(answer1.getText().toString()+"  : "+percentages.get(0)+"%");
            crowd_opinion2.setText(answer2.getText().toString()+"  : "+percentages.get(1)+"%");
            crowd_opinion3.setText(answer3.getText().toString()+"  : "+percentages.get(2)+"%");
            crowd_opinion4.setText(answer4.getText().toString()+"  : "+percentages.get(3)+"%");


            this.popupWindow.setTouchable(true);
            this.popupWindow.showAtLocation((View) findViewById(R.id.answer1), Gravity.CENTER, 0, 0);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                // dismiss listener
                @Override
                public void onDismiss() {
                    // Restores the seconds saved before the popup opened, so the time shown in the
                    // popup does not count.
                    time.setText(saved_time);
                }


            });
            // While the popup is open the timer shows 100 and keeps ticking down from it; for
            // example, a saved "17" comes back as 17 on dismiss.
            time.setText("100");
        }else {//ban
            v.setEnabled(false);
            v.setBackgroundColor(getResources().getColor(R.color.hide_grey));
            Toast.makeText(this,"لا يمكنك استخدام هذه الوسيلة بعد الأن",Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Starts a new earn round if a try is available, using tries in the order temporary, daily,
     * permanent. The first nonzero count is decreased, and this activity finishes. When ads is 0 a
     * connection is also required, and without one nothing happens.
     */
    public void go_another_earn_try(View v){
        if(dataBase.show_data("ads")==0) {
            if(check_connection()) {
                if (dataBase.show_temporary_tries()!=0){
                Intent intent = new Intent(this, Questions.class);
                intent.putExtra("name", "earn");
                startActivity(intent);
                    dataBase.decrease_temporary_tries();
                finish();
                }else if (dataBase.show_data("daily_tries")!=0) {
                    Intent intent = new Intent(this, Questions.class);
                    intent.putExtra("name", "earn");
                    startActivity(intent);
                dataBase.update("daily_tries",dataBase.show_data("daily_tries")-1);
                // The new daily count is also written to Pref, converted to text.
                Pref.updatePrefDailyTries(String.valueOf(dataBase.show_data("daily_tries")),getApplicationContext());
                    finish();
                }else if (dataBase.show_data("permanent_tries")!=0){
                Intent intent = new Intent(this, Questions.class);
                intent.putExtra("name", "earn");
                startActivity(intent);
                dataBase.update("permanent_tries",dataBase.show_data("permanent_tries")-1);
                // The new permanent count is also written to Pref, converted to text.
                Pref.updatePrefPermanentTries(String.valueOf(dataBase.show_data("permanent_tries")),getApplicationContext());
                finish();
                }
                else {
                    Toast.makeText(this,"ليس لديك محاولات",Toast.LENGTH_SHORT).show();
                }
            }
        }else {
            // Same order of tries as above, without the connection check.
            if (dataBase.show_temporary_tries()!=0){
                Intent intent = new Intent(this, Questions.class);
                intent.putExtra("name", "earn");
                startActivity(intent);
                dataBase.decrease_temporary_tries();
                finish();
            }else if (dataBase.show_data("daily_tries")!=0) {
                Intent intent = new Intent(this, Questions.class);
                intent.putExtra("name", "earn");
                startActivity(intent);
                dataBase.update("daily_tries",dataBase.show_data("daily_tries")-1);
                Pref.updatePrefDailyTries(String.valueOf(dataBase.show_data("daily_tries")),getApplicationContext());
                finish();
            }else if (dataBase.show_data("permanent_tries")!=0){
                Intent intent = new Intent(this, Questions.class);
                intent.putExtra("name", "earn");
                startActivity(intent);
                dataBase.update("permanent_tries",dataBase.show_data("permanent_tries")-1);
                Pref.updatePrefPermanentTries(String.valueOf(dataBase.show_data("permanent_tries")),getApplicationContext());
                finish();
            }
            else {
                Toast.makeText(this,"ليس لديك محاولات",Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Returns true when an active network exists and is connected or connecting, and false when
     * there is none.
     */
    public boolean check_connection() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * The same scan by class name as isMyServiceRunning.
     */
    private boolean isMyAdsServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }





}
