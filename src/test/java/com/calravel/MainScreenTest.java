/*
 * Robolectric tests of the main screen, reached through the intro by the AppRun helper, against
 * the app's own DataBase. Each test writes stored values straight into the database, then calls
 * restart() to open a new MainActivity and check what it shows and writes back. The tests cover
 * the daily reward streak and its popup, the news and winners lists read from Firebase and cached
 * in SharedPreferences, the help screen, the back-press warning, and the music service that a
 * round stops.
 */
package com.calravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The main screen, its daily reward and lists, the help screen and the background music. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    /**
     * Opened on the same application as the activities, so rows the screens write are readable
     * here and rows written here are seen by the next restart().
     */
    private DataBase db;

    @Before
    public void setUp() {
        // Runs before the application and database are taken, in every test of this class.
        AppRun.host();
        app = RuntimeEnvironment.getApplication();
        db = new DataBase(app);
    }

    @Test
    public void mainScreenShowsTheStoredValuesAndTheDayPopup() {
        MainActivity main = AppRun.throughIntro();
        // Idling lets the delayed day popup, checked below, appear.
        AppRun.idle(3);
        // Coins are shown with two decimals, so a stored 12.5 must read "12.50".
        assertEquals(String.format("%.2f", db.show_coins()), main.coins.getText().toString());
        assertEquals(String.valueOf(db.show_data("points")), main.points.getText().toString());
        // These fixed counts are what the screen shows straight after the intro; the 3 daily and 5
        // permanent tries are also QuizTest's starting counts.
        assertEquals("0", main.gold_cycles_main.getText().toString());
        assertEquals("1", main.bronze_cycles_main.getText().toString());
        assertEquals("2", main.wood_cycles_main.getText().toString());
        assertEquals("3", main.daily_tries.getText().toString());
        assertEquals("5", main.permanent_tries.getText().toString());
        // Help tools still valid today show the true_help_tools image.
        assertEquals(R.drawable.true_help_tools, resId(main.help_tools_image));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.daily_brize_ok).performClick();
        assertFalse(popup.isShowing());

        // A help_tools day of yesterday's day-of-year marks the tools as spent, so the restarted
        // screen shows the x image instead.
        db.update("help_tools", Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1);
        assertEquals(R.drawable.x, resId(restart().help_tools_image));
    }

    @Test
    public void ratingBandsFollowTheShareOfRightAnswers() {
        MainActivity main = AppRun.throughIntro();
        // With no answers recorded yet the screen still rates, showing "%0" and the weak face.
        assertRating(main, "ضعيف ", R.drawable.weak, "%0");
        // Each pair is {right_q, all_q}; with all_q at 10 the shown ratio is right_q times 10, so
        // 9/10 reads "%90" and rates genius, 8 very smart, 6 medium and 0 weak.
        int[][] cases = {{9, 10}, {8, 10}, {6, 10}, {0, 10}};
        String[] labels = {"عبقري ", "ذكي جدا ", "متوسط ", "ضعيف "};
        int[] faces = {R.drawable.genius, R.drawable.very_smart, R.drawable.medium, R.drawable.weak};
        for (int i = 0; i < cases.length; i++) {
            db.update("right_q", cases[i][0]);
            db.update("all_q", cases[i][1]);
            assertRating(restart(), labels[i], faces[i], "%" + cases[i][0] * 10);
        }
    }

    @Test
    public void dailyRewardCountsTheStreakUpAndResetsAfterAGap() {
        AppRun.throughIntro();
        AppRun.idle(3);
        Calendar now = Calendar.getInstance();
        // The reward day is stored as an epoch day, while extra tries below use the day of the
        // year.
        int day = (int) LocalDate.now().toEpochDay();
        // Two extra tries lasting until tomorrow raise the daily tries from 3 to the 5 checked
        // below.
        db.add_extra_tries(now.get(Calendar.DAY_OF_YEAR) + 1, 2);
        // Rewarded yesterday with a streak of 3, so today is the fourth day, worth 2 coins.
        db.update("last_rewarded_day", day - 1);
        db.update("number_of_rewarded_times", 3);
        double coins = db.show_coins();
        MainActivity main = restart();
        AppRun.idle(3);
        assertEquals(coins + 2, db.show_coins(), 1e-9);
        assertEquals(String.format("%.2f", coins + 2), main.coins.getText().toString());
        assertEquals(4, db.show_data("number_of_rewarded_times"));
        assertEquals(day, db.show_data("last_rewarded_day"));
        assertEquals(5, db.show_data("daily_tries"));
        assertEquals("5", main.daily_tries.getText().toString());
        String said = popupText();
        // "الرابع" means "the fourth"; the popup names both the amount and the streak day.
        assertTrue(said, said.contains("2.0") && said.contains("الرابع"));

        // After a gap of a day, or of a whole week, a new streak starts.
        for (int gap : new int[]{2, 7}) {
            db.update("last_rewarded_day", day - gap);
            db.update("number_of_rewarded_times", 5);
            coins = db.show_coins();
            restart();
            AppRun.idle(3);
            // A broken streak pays the first-day amount of 0.5 coins.
            assertEquals(coins + 0.5, db.show_coins(), 1e-9);
            assertEquals(1, db.show_data("number_of_rewarded_times"));
            assertEquals(day, db.show_data("last_rewarded_day"));
            said = popupText();
            assertTrue(said, said.contains("0.5") && said.contains("الاول"));
        }

        // Restarting on a day already rewarded must neither pay again nor open a new popup; the
        // latest popup staying the same object proves the second.
        PopupWindow shown = shadowOf(app).getLatestPopupWindow();
        restart();
        AppRun.idle(3);
        assertEquals(coins + 0.5, db.show_coins(), 1e-9);
        assertSame(shown, shadowOf(app).getLatestPopupWindow());

        // The day after a seven-day streak starts a new one.
        db.update("last_rewarded_day", day - 1);
        // Seven is the last day of a streak, so the next one starts again at 1.
        db.update("number_of_rewarded_times", 7);
        restart();
        AppRun.idle(3);
        assertEquals(1, db.show_data("number_of_rewarded_times"));
        said = popupText();
        assertTrue(said, said.contains("0.5") && said.contains("الاول"));
    }

    @Test
    public void newsAndWinnersButtonsShowWhatTheServerHoldsAndCacheIt() {
        DatabaseReference server = FirebaseDatabase.getInstance().getReference();
        // Entries are written before the screen opens; time orders the news, so "new" (time 2)
        // must come before "old" (time 1).
        server.child("news").child("a").setValue(Map.of("news_content", "new", "time", 2));
        server.child("news").child("b").setValue(Map.of("news_content", "old", "time", 1));
        server.child("new_fame").child("w1").setValue(Map.of("name", "Ali", "country", "Egypt", "coins", 1500, "enable", 1));
        // A winner whose enable is 0 is left out of the list.
        server.child("new_fame").child("w2").setValue(Map.of("name", "Omar", "country", "Iraq", "coins", 2000, "enable", 0));
        MainActivity main = AppRun.throughIntro();

        main.findViewById(R.id.new_but).performClick();
        AppRun.idle(1);
        assertEquals(View.VISIBLE, main.news_view.getVisibility());
        assertEquals(View.GONE, main.bt_show_news.getVisibility());
        // News is newest first, ordered by the time field.
        assertEquals(Arrays.asList("new", "old"), main.news_adapter.names);
        main.findViewById(R.id.new_but_below).performClick();
        AppRun.idle(1);
        assertEquals(View.VISIBLE, main.recyclerView.getVisibility());
        // A winner reads as name, country in parentheses, then the coins as a double, so 1500
        // shows as "1500.0".
        String winner = "Ali ( Egypt )  رصيده 1500.0";
        assertEquals(Collections.singletonList(winner), main.recycler_adapter.names);

        SharedPreferences prefs = app.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // Both lists are cached as string sets, so only their contents and not their order are
        // compared.
        assertEquals(new HashSet<>(Arrays.asList("new", "old")), prefs.getStringSet("NEWS", null));
        assertEquals(Collections.singleton(winner), prefs.getStringSet("NAMES", null));

        // A change on the server brings the whole lists again, each entry once.
        server.child("news").child("c").setValue(Map.of("news_content", "newer", "time", 3));
        server.child("new_fame").child("w3").setValue(Map.of("name", "Sara", "country", "Oman", "coins", 1000, "enable", 1));
        AppRun.idle(1);
        assertEquals(Arrays.asList("newer", "new", "old"), main.news_adapter.names);
        assertEquals(Arrays.asList(winner, "Sara ( Oman )  رصيده 1000.0"), main.recycler_adapter.names);

        // Left alone for 30 seconds, the news panel hides itself and its show button returns.
        AppRun.idle(30);
        assertEquals(View.GONE, main.news_view.getVisibility());
        assertEquals(View.VISIBLE, main.bt_show_news.getVisibility());
    }

    @Test
    public void helpButtonOpensTheRules() {
        MainActivity main = AppRun.throughIntro();
        Activity help = AppRun.open(main, "go_help");
        // The help screen is the Question activity, not the Questions round screen.
        assertTrue(help instanceof Question);
        String rules = ((TextView) help.findViewById(R.id.help_text)).getText().toString();
        // "10 نقاط" means "10 points"; the rules must name the points and the 1000 figure.
        assertTrue(rules, rules.contains("10 نقاط") && rules.contains("1000"));
    }

    @Test
    public void firstBackOnlyWarns() {
        MainActivity main = AppRun.throughIntro();
        AppRun.idle(3);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        int toasts = ShadowToast.shownToastCount();
        // With the day popup open, the first back press only closes it and shows no toast.
        main.onBackPressed();
        assertFalse(popup.isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount());

        main.onBackPressed();
        // The toast asks to press back again to exit, and the screen stays open.
        assertEquals("اضغط رجوع مرة اخرى للخروج", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        AppRun.idle(3);
        // After the wait the exit flag is back at 0, so the next press warns again instead of
        // exiting.
        assertEquals("a press after 2 s must not exit", 0, main.exit);
        main.onBackPressed();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void musicPlaysOnTheMainScreenAndStopsWhenARoundStarts() {
        MainActivity main = AppRun.throughIntro();
        Intent music = null;
        // Picks the Sound_service intent out of every service the screens started.
        for (Intent started : shadowOf(app).getAllStartedServices())
            if (Sound_service.class.getName().equals(started.getComponent().getClassName())) music = started;
        assertNotNull(music);
        // Builds the service from that intent and runs its start command, which must loop the
        // music.
        ServiceController<Sound_service> service = Robolectric.buildService(Sound_service.class, music).create().startCommand(0, 1);
        MediaPlayer player = service.get().mediaPlayer;
        assertTrue(player.isPlaying() && player.isLooping());

        // Makes the music service look running to the activity manager; the round screen opened
        // next is then expected to stop it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, Sound_service.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        Activity points = AppRun.open(main, "go_increasing_points");
        assertTrue(AppRun.open(points, "go_train") instanceof Questions);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(Sound_service.class.getName(), stopped.getComponent().getClassName());
        // Destroying the service must release its player, leaving it in the END state.
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    private static MainActivity restart() {
        // A new MainActivity reads everything from the database again, so values written since the
        // last one show up.
        return (MainActivity) AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static int resId(ImageView image) {
        // Compares images by the resource they were made from, not by bitmap.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static void assertRating(MainActivity main, String label, int face, String ratio) {
        assertEquals(label, main.you_are.getText().toString());
        assertEquals(ratio, main.ur_ratio.getText().toString());
        assertEquals(face, resId(main.imoji));
    }

    private String popupText() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // textView41 holds the reward message of the daily popup.
        return ((TextView) popup.getContentView().findViewById(R.id.textView41)).getText().toString();
    }
}
