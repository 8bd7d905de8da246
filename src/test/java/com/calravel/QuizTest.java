/*
 * Robolectric tests of quiz rounds started from the increasing-points screen that the main screen
 * opens. Earn rounds spend a try and add their score to points, right_q and all_q, while train
 * rounds spend nothing and count nothing. The helpers open a screen, press a handler by name and
 * take the started activity, then play a round by clicking answer buttons, checking each question
 * against the level tables of the local SQLite bank. Questions come from Firebase's question node
 * and are replaced when its version is newer than the stored one.
 */
package com.calravel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** The quiz: earn and train rounds from the main screen, the tries they spend, help tools, the question bank refresh. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    /**
     * "You have no tries"; REFUSED reads "you can no longer use this tool".
     */
    private static final String NO_TRIES = "ليس لديك محاولات";
    private static final String REFUSED = "لا يمكنك استخدام هذه الوسيلة بعد الأن";
    /**
     * The same application the screens run in, so data and rows() read what they write.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private DataBase data;
    private MainActivity main;

    @Before
    public void setUp() {
        AppRun.host();
        // Every test starts from the main screen with its day popup already shown.
        main = AppRun.throughIntro();
        AppRun.idle(3);
        data = new DataBase(app);
    }

    @Test
    public void earnRoundSpendsADailyTryAndScoresTenQuestionsIntoPoints() {
        Questions q = round("go_earn");
        // Starting an earn round took one of the 3 daily tries and left the 5 permanent ones.
        assertEquals(2, data.show_data("daily_tries"));
        assertEquals(5, data.show_data("permanent_tries"));
        // The first answer comes in the last 200 ms before the clock runs out.
        while (!((TextView) q.findViewById(R.id.time)).getText().toString().equals("1"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The loop stops within 100 ms of the clock reading "1", so 800 ms more puts the first
        // answer between 800 and 900 ms into that last second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        PopupWindow result = play(q, 7);
        assertEquals("7/10", text(result, R.id.textView44));
        // The video was not ready at the end; when it plays later the round is not counted again.
        MobileAds.getRewardedVideoAdInstance(q).getRewardedVideoAdListener().onRewardedVideoAdClosed();
        // The result popup is still the latest one, so the round was not ended and scored a second
        // time.
        assertSame(result, popup());
        // Each right answer of an earn round adds one point: 7 right of 10 gives 7 points, 7
        // right_q and 10 all_q.
        assertEquals(7, data.show_data("points"));
        assertEquals(7, data.show_data("right_q"));
        assertEquals(10, data.show_data("all_q"));

        // Another try spends a second daily try (2 to 1) and replaces this round with a new earn
        // round.
        result.getContentView().findViewById(R.id.another_try).performClick();
        assertEquals(1, data.show_data("daily_tries"));
        assertTrue(q.isFinishing());
        assertEquals("earn", AppRun.next(q).getIntent().getStringExtra("name"));
    }

    @Test
    public void trainRoundSpendsNoTryAndKeepsTheScoreOutOfTheCounts() {
        Questions q = round("go_train");
        PopupWindow result = play(q, 4);
        assertEquals("4/10", text(result, R.id.textView44));
        // The daily tries are still 3 and all the counts 0.
        assertEquals(3, data.show_data("daily_tries"));
        assertEquals(0, data.show_data("points"));
        assertEquals(0, data.show_data("right_q"));
        assertEquals(0, data.show_data("all_q"));

        result.getContentView().findViewById(R.id.another_try).performClick();
        AppRun.idle(1);
        // Another try after a train round closes it and starts no new round, spending no try.
        assertTrue(q.isDestroyed());
        assertFalse(q.isFinishing());
        assertNull(shadowOf(q).getNextStartedActivity());
        assertEquals(3, data.show_data("daily_tries"));
    }

    @Test
    public void earnTakesTemporaryThenDailyThenPermanentAndNothingWhenAllAreEmpty() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // A temporary try valid until tomorrow is taken before any daily try.
        data.add_temporary_tries(today + 1, 1);
        assertNotNull(earn());
        assertEquals(0, data.show_temporary_tries());
        assertEquals(3, data.show_data("daily_tries"));
        assertNotNull(earn());
        assertEquals(2, data.show_data("daily_tries"));
        // With no daily tries left, a permanent try is spent (5 to 4); with none of either, no
        // round starts and the no-tries toast shows.
        data.update("daily_tries", 0);
        assertNotNull(earn());
        assertEquals(4, data.show_data("permanent_tries"));
        data.update("permanent_tries", 0);
        assertNull(earn());
        assertEquals(NO_TRIES, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineEarnSpendsNothingAndAsksToConnectUnlessAdsAreOff() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network and a disconnected mobile network make the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        Activity points = open();
        // Offline, earn starts nothing, keeps the screen open, spends no try and asks to check the
        // connection.
        AppRun.press(points, "go_earn");
        assertNull(shadowOf(points).getNextStartedActivity());
        assertFalse(points.isFinishing());
        assertEquals(3, data.show_data("daily_tries"));
        assertEquals("تأكد من انك متصل بالانترنت ثم اعد المحاولة", ShadowToast.getTextOfLatestToast());

        // A connectivity change brings up a dialog asking to connect, and its negative button
        // closes it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idle(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("يرجى الاتصال بالانترنت"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle(1);
        assertFalse(dialog.isShowing());

        // With ads turned off (ads = 1) an earn round starts even offline and spends a daily try
        // as usual.
        data.update("ads", 1);
        assertNotNull(earn());
        assertEquals(2, data.show_data("daily_tries"));
    }

    @Test
    public void helpToolsWorkOnceEachWhileValidAndNeverHideTheRightAnswer() {
        Questions q = round("go_train");
        AppRun.press(q, "delete_2_answers");
        int hidden = 0;
        for (Button b : answers(q)) if (b.getVisibility() != View.VISIBLE) hidden++;
        // Exactly two answers are hidden, and the right one is never among them.
        assertEquals(2, hidden);
        assertEquals(View.VISIBLE, right(q).getVisibility());

        String left = q.time.getText().toString();
        AppRun.press(q, "crowd_opinion");
        PopupWindow crowd = popup();
        // The clock shows "100" while the crowd popup is open and goes back to its earlier value
        // when it closes.
        assertEquals("100", q.time.getText().toString());
        int sum = 0;
        int[] ids = {R.id.crowd_opinion1, R.id.crowd_opinion2, R.id.crowd_opinion3, R.id.crowd_opinion4};
        for (int i = 0; i < 4; i++) {
            String shown = text(crowd, ids[i]);
            String answer = answers(q)[i].getText().toString();
            assertTrue(shown, shown.startsWith(answer + "  : ") && shown.endsWith("%"));
            // Each line is the answer, two spaces, a colon and a space, then the share and "%", so
            // for "طنطا  : 25%" the number starts 4 characters after the answer: 25.
            int share = Integer.parseInt(shown.substring(answer.length() + 4, shown.length() - 1));
            // The right answer gets from 30 up to, but not including, 90 percent, and all four
            // shares add up to 100.
            if (answers(q)[i] == right(q)) assertTrue(shown, share >= 30 && share < 90);
            sum += share;
        }
        assertEquals(100, sum);
        crowd.getContentView().findViewById(R.id.crowd_opinion_ok).performClick();
        assertEquals(left, q.time.getText().toString());

        AppRun.press(q, "replace_question");
        // The replacement question is a level1 question with all four answers shown again,
        // including the two that were hidden.
        for (Button b : answers(q)) assertEquals(View.VISIBLE, b.getVisibility());
        assertEquals(1, rows("level1", q.question.getText().toString()));

        // Each tool was used once in this round, so every further press is refused.
        assertRefused(q);

        // A help_tools day of yesterday marks the tools as spent, so a new round refuses them all
        // without changing the answers or the question.
        data.update("help_tools", Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1);
        q = round("go_train");
        String before = q.question.getText().toString();
        assertRefused(q);
        for (Button b : answers(q)) assertEquals(View.VISIBLE, b.getVisibility());
        assertEquals(before, q.question.getText().toString());
    }

    private static void assertRefused(Questions q) {
        for (String tool : new String[]{"delete_2_answers", "crowd_opinion", "replace_question"}) {
            // Clearing the toasts first makes the latest toast the answer to this press alone.
            ShadowToast.reset();
            AppRun.press(q, tool);
            assertEquals(tool, REFUSED, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void quitAsksFirstAndClosesTheRoundOnlyWhenConfirmed() {
        Questions q = round("go_train");
        AppRun.press(q, "quit");
        PopupWindow quit = popup();
        // Cancelling keeps the round running; back then opens the same question, and only OK
        // finishes it.
        quit.getContentView().findViewById(R.id.cancel_quit).performClick();
        assertFalse(quit.isShowing());
        assertFalse(q.isFinishing());
        q.onBackPressed();
        quit = popup();
        quit.getContentView().findViewById(R.id.ok_quit).performClick();
        assertTrue(q.isFinishing());
    }

    @Test
    public void aNewerServerVersionReplacesAQuestionAndAnOlderOneDoesNot() {
        String asked = "ما عاصمة مصر؟", added = "أين يقع السد العالي؟";
        // A new level3 question and a changed level1 answer are served under version 5.
        put("q2", "level3", added, "أسوان");
        serve(5, asked, "الجيزة");
        round("go_train");
        // The refresh happens while the round is open; afterwards each question is stored once,
        // the new right answer is kept and version 5 is stored.
        AppRun.idle(2);
        assertEquals(1, rows("level1", asked));
        assertEquals(1, rows("level3", added));
        assertEquals("الجيزة", correct(asked));
        assertEquals(5, data.show_data("version"));

        // Version 3 is older than the stored 5, so the server's change is not applied.
        serve(3, asked, "القاهرة");
        round("go_train");
        AppRun.idle(2);
        assertEquals("الجيزة", correct(asked));
    }

    // --- helpers ---

    private void serve(int version, String question, String right) {
        // The question goes in before the version, so it is already there when the version change
        // is seen.
        put("q1", "level1", question, right);
        FirebaseDatabase.getInstance().getReference().child("version").setValue(version);
    }

    /**
     * Every question gets the same four answers, so right must be one of these names for a round
     * to show it.
     */
    private static void put(String key, String level, String question, String right) {
        Map<String, Object> q = new HashMap<>();
        q.put("question", question);
        q.put("answer1", "القاهرة");
        q.put("answer2", "الجيزة");
        q.put("answer3", "أسوان");
        q.put("answer4", "طنطا");
        q.put("right_answer", right);
        q.put("level", level);
        FirebaseDatabase.getInstance().getReference().child("question").child(key).setValue(q);
    }

    /** The increasing-points screen, opened from the main screen's button. */
    private Activity open() {
        AppRun.press(main, "go_increasing_points");
        return AppRun.next(main);
    }

    /** Presses go_earn on a fresh increasing-points screen; the round it starts, or null (screen still open). */
    private Intent earn() {
        Activity points = open();
        AppRun.press(points, "go_earn");
        // An earn that starts a round also finishes the points screen; one that starts nothing
        // leaves it open.
        Intent started = shadowOf(points).getNextStartedActivity();
        assertEquals(started != null, points.isFinishing());
        return started;
    }

    private Questions round(String handler) {
        Activity points = open();
        AppRun.press(points, handler);
        Questions q = (Questions) AppRun.next(points);
        // The round's name extra is the handler without its "go_" prefix, so "go_train" gives
        // "train".
        assertEquals(handler.substring(3), q.getIntent().getStringExtra("name"));
        return q;
    }

    /** Answers all ten questions, the first {@code right} rightly, checking each comes from its level; the result popup. */
    private PopupWindow play(Questions q, int right) {
        for (int n = 1; n <= 10; n++) {
            assertEquals("السؤال" + n + "  من 10", q.question_number.getText().toString());
            // Questions 1 to 5 come from level1, 6 to 8 from level2 and 9 to 10 from level3.
            String level = n <= 5 ? "level1" : n <= 8 ? "level2" : "level3";
            assertEquals(level, 1, rows(level, q.question.getText().toString()));
            for (Button b : answers(q)) {
                // Clicks the right answer while n is at most right and a wrong one after that, so
                // with right at 7 questions 8 to 10 are answered wrongly.
                if (b.getText().toString().equals(q.question_information.right_answer) == n <= right) {
                    b.performClick();
                    break;
                }
            }
            // Idling lets the next question, or after the tenth the result popup, appear.
            AppRun.idle(1);
        }
        PopupWindow result = popup();
        assertTrue(result.isShowing());
        return result;
    }

    private PopupWindow popup() {
        return shadowOf((Application) app).getLatestPopupWindow();
    }

    private static Button[] answers(Questions q) {
        return new Button[]{(Button) q.answer1, (Button) q.answer2, (Button) q.answer3, (Button) q.answer4};
    }

    private static Button right(Questions q) {
        for (Button b : answers(q)) if (b.getText().toString().equals(q.question_information.right_answer)) return b;
        throw new AssertionError("no right answer shown");
    }

    private static String text(PopupWindow popup, int id) {
        return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
    }

    private int rows(String level, String question) {
        // Counts the rows of the named level table whose question matches; the level is joined
        // into the SQL, the question is bound.
        try (Cursor c = new DataBaseHelper(app).getReadableDatabase()
                .rawQuery("select * from " + level + " where question = ?", new String[]{question})) {
            return c.getCount();
        }
    }

    private String correct(String question) {
        // The tests call this only for a question rows() has already found in level1.
        try (Cursor c = new DataBaseHelper(app).getReadableDatabase()
                .rawQuery("select correct from level1 where question = ?", new String[]{question})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
