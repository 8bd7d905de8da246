/*
 * Drives the app's screens through AppRun against FirebaseDatabase to check several features.
 * Facebook sign-in either uploads the local data or copies a player already stored, and DataBase,
 * Pref, the main screen and users/<id> are then kept in step. The tests also cover luck and
 * friends code redemption, push-token logging and the winners-list request. Sign-in is mimicked by
 * setting the SDK's current token and profile. Each test starts from AppRun.host with an empty
 * server and a signed-out SDK, and reads server values back through a single-value read.
 */
package com.calravel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Facebook sign-in and cloud sync, luck and friends codes, the winners-list request. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndCodesTest {
    /**
     * A second DataBase on the application context, used to read what the screens stored.
     */
    private DataBase data;

    @Before
    public void setUp() throws Exception {
        AppRun.host();
        signOutAndForgetTrackers();
        data = new DataBase(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        signOutAndForgetTrackers();
    }

    @Test
    public void signInWithNothingOnTheServerUploadsTheLocalData() {
        MainActivity main = AppRun.throughIntro();
        Buy_the_power power = openBuyThePower(main);
        // While signed out this panel shows; the last line of the test expects it hidden once
        // signed in.
        assertEquals(View.VISIBLE, power.findViewById(R.id.constraintLayout20).getVisibility());
        power.findViewById(R.id.save_your_data).performClick();
        // The button hands off to the SDK's FacebookActivity; the test does not run it and signs
        // in directly instead.
        assertEquals(FacebookActivity.class.getName(), shadowOf(power).getNextStartedActivity().getComponent().getClassName());
        signIn("12", "A", "B");
        assertTrue(ShadowToast.showedToast("تم حفظ البيانات"));
        // The id joins the profile's first and last names with the user id: A, B and 12 give A
        // B12.
        assertEquals("A B12", data.show_firebase_id("facebook_id"));
        Map<?, ?> stored = (Map<?, ?>) server("users/A B12");
        assertEquals(data.show_coins(), ((Number) stored.get("coins")).doubleValue(), 0);
        assertEquals(data.show_permanent_tries(), ((Number) stored.get("permanent_tries")).doubleValue(), 0);
        // Whole numbers come back from the server as Long, so the local count is cast to long to
        // compare with equals.
        assertEquals((long) data.show_data("daily_tries"), stored.get("daily_tries"));
        assertEquals(View.INVISIBLE, openBuyThePower(main).findViewById(R.id.constraintLayout20).getVisibility());
    }

    @Test
    public void signInWithDataOnTheServerCopiesItAndTheMainScreenFollowsTheServer() {
        // Seeding users/C D34 before sign-in makes this the copy path rather than the upload path.
        FirebaseDatabase.getInstance().getReference().child("users/C D34").setValue(KNOWN_PLAYER);
        MainActivity main = AppRun.throughIntro();
        Buy_the_power power = openBuyThePower(main);
        signIn("34", "C", "D");
        assertTrue(ShadowToast.showedToast("تم إضافة البيانات"));
        assertEquals("C D34", data.show_firebase_id("facebook_id"));
        assertEquals(1, data.show_data("gold_cycles"));

        // Back on the main screen, it pushes what Pref holds: that is the server copy now.
        AppRun.back(power);
        // One second of looper time lets the resumed main screen push its values.
        AppRun.idle(1);
        // These are KNOWN_PLAYER's coins, points and permanent tries.
        assertInStep(main, "C D34", 1234.5, 64, 9);
        AppRun.back(openBuyThePower(main));
        // Reopening and leaving Buy_the_power must not add a second listener on the coins node.
        assertEquals(1, AppRun.listeners("users/C D34/coins"));

        // A start on a later day: the daily reward is written while the main screen listens.
        data.update("last_rewarded_day", 0);
        // If the reward write echoed back through the main screen's own listener in a loop, the
        // looper would never idle; this turns that into a failure after 100 changes.
        AppRun.failIfRestless("users/C D34/coins");
        // With last_rewarded_day at 0 this start counts as a later day, so the reward adds 0.5:
        // 1234.5 becomes 1235.
        main = (MainActivity) AppRun.next(AppRun.launch());
        AppRun.idle(3);
        assertInStep(main, "C D34", 1235, 64, 9);
        // A change made on the server reaches both the coin text and DataBase, so the server value
        // is followed, not overwritten.
        FirebaseDatabase.getInstance().getReference().child("users/C D34/coins").setValue(800);
        AppRun.idle(1);
        assertEquals("800", main.coins.getText().toString());
        assertEquals(800, data.show_coins(), 0);
    }

    @Test
    public void firstRunSignInOnTheFirstScreenUploadsANewPlayer() {
        // Sign-in happens from the first intro screen, before the main screen has ever opened.
        Activity intro = AppRun.launch();
        intro.findViewById(R.id.sign_in).performClick();
        signIn("12", "A", "B");
        assertTrue(ShadowToast.showedToast("تم حفظ البيانات"));
        assertEquals("A B12", data.show_firebase_id("facebook_id"));
        // A new player is uploaded with 50 coins.
        assertEquals(50, ((Number) server("users/A B12/coins")).doubleValue(), 0);
        AppRun.failIfRestless("users/A B12/coins");
        MainActivity main = AppRun.throughIntro(intro);
        AppRun.idle(3);
        // 50 plus the first day's 0.5 reward, with 0 points and 5 permanent tries.
        assertInStep(main, "A B12", 50.5, 0, 5);
    }

    @Test
    public void firstRunSignInOnTheFirstScreenCopiesAKnownPlayerThroughToTheMainScreen() {
        FirebaseDatabase.getInstance().getReference().child("users/E F56").setValue(KNOWN_PLAYER);
        Activity intro = AppRun.launch();
        intro.findViewById(R.id.sign_in).performClick();
        signIn("56", "E", "F");
        // An exact match on the latest toast shows no other toast followed the copy.
        assertEquals("تم إضافة البيانات", ShadowToast.getTextOfLatestToast());
        assertEquals(1234.5, data.show_coins(), 0);
        AppRun.failIfRestless("users/E F56/coins");
        // throughIntro continues from the intro screen already open, so the sign-in above stays in
        // effect.
        MainActivity main = AppRun.throughIntro(intro);
        AppRun.idle(3);
        assertInStep(main, "E F56", 1235, 64, 9); // with the first day's reward

        // The first screen is closed: a later sign-in no longer reaches it.
        signIn("78", "G", "H");
        assertNull(server("users/G H78"));
    }

    @Test
    public void luckCodeWorksOnceForASignedInPlayer() {
        seedCodes();
        MainActivity main = AppRun.throughIntro();
        Free_coins screen = openFreeCoins(main);
        double coins = data.show_coins(), points = data.show_points(), tries = data.show_permanent_tries();
        // Free_coins refuses any code until a player is signed in.
        assertEquals("سجل الدخول بالفيسبوك اولا للوصول لهذه المميزات", redeem(screen, "LUCK"));
        signIn("12", "A", "B");
        assertEquals("ادخل الكود اولا", redeem(screen, ""));
        assertEquals("هذا الكود غير مفعل", redeem(screen, "OFF"));
        // FRIEND is stored only as F-FRIEND, which the luck screen does not look up.
        assertEquals("هذا الكود غير متاح", redeem(screen, "FRIEND"));
        // None of the refused attempts changed the coins.
        assertEquals(coins, data.show_coins(), 0);

        // The L-LUCK seed gives 10 coins, 5 points and 2 permanent tries.
        redeem(screen, "LUCK");
        assertEquals(coins + 10, data.show_coins(), 0);
        assertEquals(points + 5, data.show_points(), 0);
        assertEquals(tries + 2, data.show_permanent_tries(), 0);
        // Called directly, ProcessFreeCoins adds the same reward once more; its toast joins the
        // new coins, points and tries with no separators, tries as an int.
        screen.ProcessFreeCoins(10, 5, 2);
        assertEquals("Coins : " + (coins + 20) + (points + 10) + ((int) tries + 4), ShadowToast.getTextOfLatestToast());
        // A freshly opened Free_coins still refuses LUCK, since used codes live in DataBase.
        assertEquals("لقد تم استخدام هذا الكود من قبل", redeem(openFreeCoins(main), "LUCK"));
        // DataBase still holds coins + 10, not the + 20 the direct call's toast showed.
        assertEquals(coins + 10, data.show_coins(), 0);
    }

    @Test
    public void friendsCodeWorksOnceForASignedInPlayer() {
        seedCodes();
        Free_coins free = openFreeCoins(AppRun.throughIntro());
        AppRun.tap(free, "كود الأصدقاء");
        // The toast only needs to start with the sign-in message, and no screen is started.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("يجب عليك تسجيل الدخول اولا"));
        assertNull(AppRun.next(free));
        signIn("12", "A", "B");
        AppRun.tap(free, "كود الأصدقاء");
        // Signed in, the same button starts Friends_code.
        Friends_code screen = (Friends_code) AppRun.next(free);
        double coins = data.show_coins(), points = data.show_points(), tries = data.show_permanent_tries();
        assertEquals("ادخل الكود اولا", redeem(screen, ""));
        assertEquals("هذا الكود غير مفعل", redeem(screen, "OFF"));
        // LUCK exists only as L-LUCK, so the friends screen, which reads F-LUCK, finds nothing.
        assertEquals("هذا الكود غير متاح", redeem(screen, "LUCK"));
        assertEquals(coins, data.show_coins(), 0);

        // F-FRIEND gives 20 coins, 1 point and 3 permanent tries.
        redeem(screen, "FRIEND");
        assertEquals(coins + 20, data.show_coins(), 0);
        assertEquals(points + 1, data.show_points(), 0);
        assertEquals(tries + 3, data.show_permanent_tries(), 0);
        // Pref mirrors the new permanent tries, and the code is stored as the friends_code.
        assertEquals(tries + 3, Pref.get_PermanentTries(screen), 0);
        assertEquals("FRIEND", data.show_code("friends_code"));
        assertEquals("لقد تم استخدام هذا الكود من قبل", redeem(screen, "FRIEND"));
        assertEquals(coins + 20, data.show_coins(), 0);
    }

    @Test
    public void aNewPushTokenIsLogged() {
        // Builds and creates the service, then calls onNewToken directly as the messaging library
        // would.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        boolean logged = false;
        // Scans every log line under the service's tag for the exact message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MyFirebaseMessagingService.TAG))
            logged |= item.msg.equals("Refreshed token: token-1");
        assertTrue(logged);
    }

    @Test
    public void winnersListRequestNeedsAThousandCoinsASignInANameAndACountry() {
        MainActivity main = AppRun.throughIntro();
        AppRun.tap(main, "الانضمام لقائمة الرابحين");
        // Below 1000 coins the request is refused and no screen opens.
        assertEquals("برجاء اكمال 1000 عملة اولا", ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.next(main));
        data.update("coins", 1000);
        Pref.updatePrefCoins("1000", main); // what the main screen pushes once signed in
        AppRun.tap(main, "الانضمام لقائمة الرابحين");
        // With 1000 coins but signed out, the refusal asks for a login.
        assertEquals("Please Login first", ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.next(main));
        Buy_the_power power = openBuyThePower(main);
        signIn("12", "A", "B");
        // Back brings the main screen to the front again before the next tap.
        AppRun.back(power);
        AppRun.tap(main, "الانضمام لقائمة الرابحين");
        Winner_data screen = (Winner_data) AppRun.next(main);
        // An empty name or an empty country gives the same toast, and nothing is written under
        // new_fame.
        send(screen, "", "مصر");
        send(screen, "علي", "");
        assertEquals("ادخل الاسم والبلد اولا", ShadowToast.getTextOfLatestToast());
        assertNull(server("new_fame"));

        // The two clock readings bracket the send, so the stored time must fall between them.
        long before = Calendar.getInstance().getTimeInMillis();
        send(screen, "علي", "مصر");
        long after = Calendar.getInstance().getTimeInMillis();
        Map<?, ?> request = (Map<?, ?>) server("new_fame/A B12");
        assertEquals("علي", request.get("name"));
        assertEquals("مصر", request.get("country"));
        // Whole numbers come back as Long, so 1000 and 0 are compared as longs.
        assertEquals(1000L, request.get("coins"));
        assertEquals(0L, request.get("enable"));
        long time = (Long) request.get("time");
        assertTrue(time >= before && time <= after);
    }

    /** 64 points, wheels 1, 2, 3, 4, tries 2 daily and 9 permanent, 1234.5 coins. */
    private static final Database_information KNOWN_PLAYER = new Database_information(64, 1, 2, 3, 4, 2, 9, 0, 7, 10, 0, 1234.5);

    /** The DataBase, Pref, the main screen and users/id hold the same coins, points and permanent tries. */
    private void assertInStep(MainActivity main, String id, double coins, double points, double tries) {
        // Reads the whole player node once; its fields hold the server's copy.
        Map<?, ?> stored = (Map<?, ?>) server("users/" + id);
        // Each row compares DataBase, Pref, the parsed screen text and the server field against
        // one expected number, to within 1e-9.
        assertArrayEquals(new double[]{coins, coins, coins, coins}, new double[]{data.show_coins(), Pref.getPrefCoins(main),
                Double.parseDouble(main.coins.getText().toString()), ((Number) stored.get("coins")).doubleValue()}, 1e-9);
        assertArrayEquals(new double[]{points, points, points, points}, new double[]{data.show_points(), Pref.getPrefPoints(main),
                Double.parseDouble(main.points.getText().toString()), ((Number) stored.get("points")).doubleValue()}, 1e-9);
        assertArrayEquals(new double[]{tries, tries, tries, tries}, new double[]{data.show_permanent_tries(), Pref.get_PermanentTries(main),
                Double.parseDouble(main.permanent_tries.getText().toString()), ((Number) stored.get("permanent_tries")).doubleValue()}, 1e-9);
    }

    private void seedCodes() {
        Map<String, Object> codes = new HashMap<>();
        // Keys carry the L- or F- prefix the two redeem screens look up; the last argument is
        // enable, 1 active and 0 disabled, and the middle three are the coins, points and
        // permanent tries the tests expect to be added.
        codes.put("L-LUCK", new code_item(null, 10.0, 5.0, 2, 1));
        codes.put("L-OFF", new code_item(null, 10.0, 5.0, 2, 0));
        codes.put("F-OFF", new code_item(null, 20.0, 1.0, 3, 0));
        codes.put("F-FRIEND", new code_item(null, 20.0, 1.0, 3, 1));
        FirebaseDatabase.getInstance().getReference().child("luck_codes").setValue(codes);
    }

    /** Signs in the way the Facebook SDK does once its login succeeds: the token, then the profile. */
    private static void signIn(String id, String first, String last) {
        // The token's user id is the given id; the fields the tests do not use are null.
        AccessToken.setCurrentAccessToken(new AccessToken("token", "app", id, null, null, null, null, null, null, null));
        // The profile's name, first plus a space plus last, together with its id, forms the player
        // id.
        Profile.setCurrentProfile(new Profile(id, first, null, last, first + " " + last, null));
        // One second lets the trackers' broadcasts reach the open screens.
        AppRun.idle(1);
    }

    /**
     * The SDK's sign-in state and its trackers' receivers outlive a test (static singletons), and
     * a screen that a test leaves open keeps its ProfileTracker: each test starts and ends signed
     * out, with no earlier screen's tracker listening.
     */
    private static void signOutAndForgetTrackers() throws Exception {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // LocalBroadcastManager offers no way to list its receivers, so its receiver map is read
        // by reflection.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        // Iterates over a copy because unregistering changes the map; only the SDK's
        // ProfileTracker and AccessTokenTracker inner receivers are removed.
        for (Object receiver : new ArrayList<>(((Map<?, ?>) receivers.get(broadcasts)).keySet()))
            if (receiver.getClass().getName().matches("com\\.facebook\\.(Profile|AccessToken)Tracker\\$.*"))
                broadcasts.unregisterReceiver((BroadcastReceiver) receiver);
        // A null token and profile leave the SDK signed out.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private static Object server(String path) {
        // A one-slot array lets the anonymous listener hand back the value.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        // The listener fires on the main looper, so one second of idling runs it before returning;
        // a path with nothing stored returns null.
        AppRun.idle(1);
        return value[0];
    }

    private static Buy_the_power openBuyThePower(MainActivity main) {
        AppRun.tap(main, "شراء القوة");
        // next returns the screen the tap started.
        return (Buy_the_power) AppRun.next(main);
    }

    private static Free_coins openFreeCoins(MainActivity main) {
        Buy_the_power power = openBuyThePower(main);
        AppRun.idle(3); // its billing check toasts first
        AppRun.tap(power, "عملات مجانية");
        return (Free_coins) AppRun.next(power);
    }

    /** Types the code into the screen's field, presses its button and returns the message shown. */
    private static String redeem(Activity screen, String code) {
        // The screen type picks both the field and the button label.
        boolean friends = screen instanceof Friends_code;
        ((EditText) screen.findViewById(friends ? R.id.editText_friends_code : R.id.editText_lucky_code)).setText(code);
        AppRun.tap(screen, friends ? "تأكيد" : "تأكيد الكود");
        // Idling lets the server read answer; the latest toast is then whatever the handler or its
        // callback last showed.
        AppRun.idle(1);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void send(Winner_data screen, String name, String country) {
        ((EditText) screen.findViewById(R.id.edittext_name)).setText(name);
        ((EditText) screen.findViewById(R.id.edittext_country)).setText(country);
        // Both fields are set before the tap, so each send reads its own pair.
        AppRun.tap(screen, "إرسال");
    }
}
