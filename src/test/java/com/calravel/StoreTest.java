/*
 * Drives the store, its sub-shops and the luck wheel through Robolectric, starting each test from
 * the main activity reached past the intro, and checks the outcome against a DataBase opened on
 * that activity. Screens are opened with AppRun.open, buttons are pressed with performClick or
 * AppRun.press, and results are read from the latest toast, text views and DataBase counters. Each
 * purchase is tried one cent under its price and then at exactly the price, so the price boundary
 * itself is what gets tested. Listener callbacks and spins run later on the main looper, so the
 * tests call AppRun.idle before asserting.
 */
package com.calravel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The store and its shops, and the lucky wheel, reached from the main screen by their buttons. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Every shop shows this toast when the balance is under the price, and the balance stays
     * unchanged.
     */
    private static final String NO_COINS = "ليس لديك ما يكفي من العملات";
    /**
     * DataBase keys for the four wheel counts, in the same order as the gold, silver, bronze and
     * wood button arrays below; wheels() reads them in this order, and TIERS[t] labels assertion
     * failures.
     */
    private static final String[] TIERS = {"gold_cycles", "silver_cycles", "bronze_cycles", "wood_cycles"};
    private MainActivity main;
    private DataBase db;
    private int today;

    @Before
    public void setUp() {
        AppRun.host();
        main = AppRun.throughIntro();
        db = new DataBase(main);
        // help_tools is stored as a day of the year, so today - 1 means expired and a purchase
        // sets it to today + 7.
        today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    @Test
    public void storeShowsTheBalancesAndHelpToolsForTenCoinsLightItsIcon() {
        // Expired help tools and 9.99 coins, one cent under the 10-coin price, so the icon starts
        // as R.drawable.x and the first purchase is refused.
        db.update("help_tools", today - 1);
        db.update("coins", 9.99);
        AppRun.press(main, "go_store");
        // The store is built from the intent the main activity fired, so it reads the same
        // DataBase rows.
        ActivityController<Store> store =
                Robolectric.buildActivity(Store.class, shadowOf(main).getNextStartedActivity()).setup();
        // The store's tries figure is the sum of permanent, temporary and daily tries.
        int tries = db.show_data("permanent_tries") + db.show_temporary_tries() + db.show_data("daily_tries");
        assertEquals("9.99", text(store.get(), R.id.store_coins));
        assertEquals("" + db.show_data("points"), text(store.get(), R.id.store_points));
        assertEquals("" + tries, text(store.get(), R.id.store_tries));
        assertEquals(R.drawable.x, icon(store.get()));

        Activity shop = AppRun.open(store.get(), "go_help_tools");
        // The store is paused before the purchase and resumed after it, so the icon and balance
        // asserted below must be refreshed on resume.
        store.pause();
        assertTrue(shop instanceof Help_tools);
        shop.findViewById(R.id.buy_help_tools).performClick();
        assertEquals(NO_COINS, ShadowToast.getTextOfLatestToast());
        assertEquals(9.99, db.show_coins(), 1e-9);
        assertEquals(today - 1, db.show_data("help_tools"));
        db.update("coins", 10);
        shop.findViewById(R.id.buy_help_tools).performClick();
        // Exactly 10 coins is enough: the balance drops to 0 and help_tools moves to today + 7.
        assertEquals(0, db.show_coins(), 1e-9);
        assertEquals(today + 7, db.show_data("help_tools"));
        store.resume();
        assertEquals(R.drawable.true_help_tools, icon(store.get()));
        // The balance is shown as a double, so zero reads "0.0".
        assertEquals("0.0", text(store.get(), R.id.store_coins));
    }

    @Test
    public void pointsTurnIntoACoinPerTenUpToAllThePointsHeld() {
        db.update("points", 25);
        double coins = db.show_coins();
        Activity swap = AppRun.open(AppRun.open(main, "go_store"), "go_replace_points_with_coins");
        // Points are lowered after the screen opened, so the refusal below depends on the points
        // held when replace is pressed.
        db.update("points", 19);
        ((SeekBar) swap.findViewById(R.id.seekBar)).setProgress(20);
        AppRun.press(swap, "replace");
        assertEquals("ليس لديك نقاط كافية لتحويل هذا الرقم", ShadowToast.getTextOfLatestToast());
        assertEquals(19, db.show_data("points"));
        assertEquals(coins, db.show_coins(), 1e-9);

        db.update("points", 20);
        ((EditText) swap.findViewById(R.id.edittext_quantity)).setText("25");
        assertTrue(text(swap, R.id.replacing_result).startsWith("2 "));
        AppRun.press(swap, "replace");
        assertEquals("تم التبديل", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.show_data("points"));
        assertEquals(coins + 2, db.show_coins(), 1e-9);
    }

    @Test
    public void eachWheelIsRefusedJustUnderItsPriceAndBoughtAtExactlyIt() {
        Activity store = AppRun.open(main, "go_store");
        int[] buttons = {R.id.buy_gold, R.id.buy_silver, R.id.buy_bronze, R.id.buy_wood};
        // Prices in coins, in the same order as buttons and TIERS.
        double[] prices = {74, 34, 12, 1.5};
        for (int t = 0; t < 4; t++) {
            // The expected array starts from the current counts, so only tier t may grow, and only
            // by one, when coins equal the price.
            for (double coins : new double[]{prices[t] - 0.01, prices[t]}) {
                boolean taken = coins == prices[t];
                int[] wheels = wheels();
                wheels[t] += taken ? 1 : 0;
                db.update("coins", coins);
                // A fresh wheel shop is opened for each attempt from the same store.
                AppRun.open(store, "go_cycles").findViewById(buttons[t]).performClick();
                assertEquals(taken ? "تم شراء العجلة" : NO_COINS, ShadowToast.getTextOfLatestToast());
                assertEquals(taken ? 0 : coins, db.show_coins(), 1e-9);
                assertArrayEquals(TIERS[t], wheels, wheels());
            }
        }
    }

    @Test
    public void aSignedInWheelShopTakesTheServersPointsAndStopsListeningWhenLeft() {
        Activity store = AppRun.open(main, "go_store");
        // The id contains a space, which the in-memory database accepts as a key, because only
        // "/.#$[]" and control characters are refused.
        db.set_firebase_id("A B12", "facebook_id");
        Activity cycles = AppRun.open(store, "go_cycles");
        // The written value reaches the shop's listener only once the main looper runs, hence the
        // idle before the check.
        FirebaseDatabase.getInstance().getReference().child("users/A B12/points").setValue(70);
        AppRun.idle(1);
        assertEquals(70, db.show_data("points"));
        db.update("coins", 20);
        AppRun.idle(1);
        cycles.findViewById(R.id.buy_wood).performClick();
        AppRun.idle(3);
        // A wood wheel costs 1.5, so 20 coins leave 18.5.
        assertEquals(18.5, db.show_coins(), 1e-9);
        AppRun.back(cycles);
        // Leaving the shop must remove its listeners on both the points path and the coins path.
        assertEquals(0, AppRun.listeners("users/A B12/points"));
        assertEquals(0, AppRun.listeners("users/A B12/coins"));
    }

    @Test
    public void eachTriesPackIsRefusedJustUnderItsPriceAndBoughtAtExactlyIt() {
        Activity store = AppRun.open(main, "go_store");
        // Each row holds the button id, the coin price and the tries granted. Packs under 10 tries
        // are daily, the rest permanent.
        int[][] packs = {{R.id.buy_try, 4, 1}, {R.id.buy_2_tries, 9, 2}, {R.id.buy_3_tries, 14, 3},
                {R.id.buy_10tries, 8, 10}, {R.id.buy_20_tries, 15, 20}, {R.id.buy_30_tries, 23, 30}};
        for (int[] pack : packs) {
            boolean daily = pack[2] < 10;
            String kind = daily ? "daily_tries" : "permanent_tries";
            int had = db.show_data(kind);
            int extra = db.show_extra_tries();
            Activity shop = AppRun.open(store, "go_tries");
            // The tab is chosen first, then the pack, then the tab's shared buy button.
            shop.findViewById(daily ? R.id.buy_try : R.id.buy_10tries).performClick();
            shop.findViewById(pack[0]).performClick();
            View buy = shop.findViewById(daily ? R.id.buy_daily_tries : R.id.buy_permanent_tries);
            db.update("coins", pack[1] - 0.01);
            buy.performClick();
            assertEquals(NO_COINS, ShadowToast.getTextOfLatestToast());
            assertEquals(pack[1] - 0.01, db.show_coins(), 1e-9);
            assertEquals(had, db.show_data(kind));

            db.update("coins", pack[1]);
            buy.performClick();
            assertEquals("تم الشراء", ShadowToast.getTextOfLatestToast());
            assertEquals(0, db.show_coins(), 1e-9);
            assertEquals(had + pack[2], db.show_data(kind));
            // Only daily packs also raise the extra tries.
            assertEquals(extra + (daily ? pack[2] : 0), db.show_extra_tries());
        }
    }

    @Test
    public void aSpinTakesOneWheelOfItsTierAndGrantsAPrizeAndAZeroCountIsRefused() {
        int[] buttons = {R.id.use_gold, R.id.use_silver, R.id.use_bronze, R.id.use_wood};
        for (int t = 0; t < 4; t++) {
            // Every tier is reset to 2 so that a spin of tier t leaves {2,2,2,2} with slot t at 1.
            for (String tier : TIERS) db.update(tier, 2);
            // help_tools is expired, so a help-tools prize shows up as help_tools >= today.
            db.update("help_tools", today - 1);
            double points = db.show_points();
            double coins = db.show_coins();
            int tries = db.show_temporary_tries();
            Activity wheel = AppRun.open(main, "go_luck_bit");
            wheel.findViewById(buttons[t]).performClick();
            // each turn of the wheel waits for a frame (about 16 ms): the spin lasts some 9 s
            AppRun.idle(15);
            int[] left = {2, 2, 2, 2};
            left[t] = 1;
            assertArrayEquals(TIERS[t], left, wheels());
            PopupWindow popup = popup();
            assertTrue(popup.isShowing());
            assertFalse(((TextView) popup.getContentView().findViewById(R.id.textView57)).getText().toString().isEmpty());
            // The prize can be any one of points, coins, help tools or temporary tries, so any one
            // of them rising passes.
            assertTrue(TIERS[t], db.show_points() > points || db.show_coins() > coins
                    || db.show_data("help_tools") >= today || db.show_temporary_tries() > tries);
        }

        // Back during a spin: the spin is dropped, nothing is charged or won.
        int[] wheels = wheels();
        // Kept so the checks below can prove that no newer popup appeared.
        PopupWindow last = popup();
        Activity left = AppRun.open(main, "go_luck_bit");
        left.findViewById(R.id.use_gold).performClick();
        AppRun.idle(1);
        // Back is pressed after a single idle step, while the gold spin is still running.
        AppRun.back(left);
        AppRun.idle(15);
        assertArrayEquals(wheels, wheels());
        assertSame(last, popup());

        // With no silver wheels, the spin is refused with a toast, and neither the counts nor the
        // popup change.
        db.update("silver_cycles", 0);
        wheels = wheels();
        Activity wheel = AppRun.open(main, "go_luck_bit");
        wheel.findViewById(R.id.use_silver).performClick();
        AppRun.idle(1);
        assertEquals("لا يوجد لديك هذا النوع من العجلات الراجاء التوجه الى المتجر لشرائه",
                ShadowToast.getTextOfLatestToast());
        assertArrayEquals(wheels, wheels());
        assertSame(last, popup());
    }

    private int[] wheels() {
        int[] counts = new int[TIERS.length];
        // A new array on each call, so callers may change it and still compare it with a later
        // read.
        for (int i = 0; i < counts.length; i++) counts[i] = db.show_data(TIERS[i]);
        return counts;
    }

    private PopupWindow popup() {
        // The most recent popup window the application showed, read through the Robolectric
        // shadow.
        return shadowOf(main.getApplication()).getLatestPopupWindow();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int icon(Store store) {
        // The drawable resource the help-tools ImageView was created from, compared with
        // R.drawable ids.
        return shadowOf(((ImageView) store.findViewById(R.id.store_help_tools)).getDrawable()).getCreatedFromResId();
    }
}
