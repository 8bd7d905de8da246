/*
 * Robolectric tests of the purchase screens reached from the main screen's buy button: no ads for
 * a month, coins, and free tries from a rewarded video. The billing client never connects here, so
 * buying only answers with a wait toast, and each test feeds onPurchasesUpdated the Purchase
 * objects it builds itself. A no-ads purchase sets the ads flag and schedules an alarm that starts
 * AdsService 30 days later to clear it again. Coins and tries are read from the same DataBase the
 * screens write to.
 */
package com.calravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.widget.Button;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

/** No ads for a month, coins, the rewarded video and the billing helper, unpaid unless a test delivers. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * The wait message ("wait a little then try again") shown while billing is not ready;
     * NOT_PURCHASED reads "not purchased".
     */
    private static final String WAIT = "انتظر قليلا ثم اعد المحاولة";
    private static final String NOT_PURCHASED = "لم يتم الشراء";
    private DataBase data;

    @Before
    public void setUp() {
        AppRun.host();
        data = new DataBase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void buyScreensOpenFromTheMainScreenAndAnswerUnpaid() {
        Buy_the_power power = openBuyThePower();
        double before = data.show_coins();
        AppRun.idle(3);
        // The client never connects, so each buy screen reports it after idling.
        assertEquals("billing client is not ready", ShadowToast.getTextOfLatestToast());
        AppRun.tap(power, "إيقاف الإعلانات لمدة شهر");
        assertEquals(WAIT, ShadowToast.getTextOfLatestToast());
        // A cancelled purchase with no purchase list only shows the not-purchased toast.
        power.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertEquals(NOT_PURCHASED, ShadowToast.getTextOfLatestToast());

        AppRun.tap(power, "شراء عملات");
        Buy_coins coins = (Buy_coins) AppRun.next(power);
        AppRun.idle(3);
        assertEquals("billing client is not ready", ShadowToast.getTextOfLatestToast());
        AppRun.tap(coins, "100 عملة");
        assertEquals(WAIT, ShadowToast.getTextOfLatestToast());
        // Even an OK result counts as nothing when no purchases come with it; the ads flag and
        // coins stay unchanged.
        coins.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        assertEquals(NOT_PURCHASED, ShadowToast.getTextOfLatestToast());
        assertEquals(0, data.show_data("ads"));
        assertEquals(before, data.show_coins(), 0);

        // The unused billing helper builds its client and queries without a connection.
        Billing_manager manager = new Billing_manager(coins);
        manager.query();
        AppRun.idle(1);
        assertNull(manager.skuDetails);
    }

    @Test
    public void noAdsPurchaseSetsAdsForAMonthAndTheAlarmedServiceBringsThemBack() throws Exception {
        Buy_the_power power = openBuyThePower();
        double coins = data.show_coins();
        // from and to bracket the purchase, both 30 days ahead, so the alarm must fall between
        // them.
        Calendar from = monthLater();
        // The power screen ignores the coin product: only the no-ads product below changes
        // anything, and coins stay the same.
        power.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("offera_buy_100_coin", 0)));
        power.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("offera_stop_ads_ll", 0)));
        Calendar to = monthLater();
        assertEquals(1, data.show_data("ads"));
        assertEquals(coins, data.show_coins(), 0);

        AlarmManager alarms = power.getSystemService(AlarmManager.class);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.getTriggerAtMs() >= from.getTimeInMillis() && alarm.getTriggerAtMs() <= to.getTimeInMillis());
        // The alarm repeats daily after its first run.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // The alarm's pending intent starts a service, AdsService, which clears the ads flag and
        // stops itself.
        assertTrue(shadowOf(alarm.operation).isService());
        Intent started = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AdsService.class.getName(), started.getComponent().getClassName());
        AdsService service = Robolectric.buildService(AdsService.class, started).create().startCommand(0, 1).get();
        assertEquals(0, data.show_data("ads"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void coinPurchaseCreditsItsProductOnceAndNothingElseOrPending() throws Exception {
        Buy_the_power power = openBuyThePower();
        AppRun.tap(power, "شراء عملات");
        Buy_coins screen = (Buy_coins) AppRun.next(power);
        double coins = data.show_coins();
        // State 4 is pending, so nothing is credited, and the coins screen ignores the no-ads
        // product; only the purchased coin product adds its 100 coins.
        screen.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("offera_buy_100_coin", 4)));
        screen.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("offera_stop_ads_ll", 0)));
        assertEquals(coins, data.show_coins(), 0);
        assertEquals(0, data.show_data("ads"));
        screen.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("offera_buy_100_coin", 0)));
        assertEquals(coins + 100, data.show_coins(), 0);
        assertEquals(0, data.show_data("ads"));
    }

    @Test
    public void rewardedVideoGivesOnePermanentTryThenTheButtonWaitsTenMinutes() {
        Buy_the_power power = openBuyThePower();
        AppRun.tap(power, "عملات مجانية");
        Free_coins screen = (Free_coins) AppRun.next(power);
        Button watch = screen.findViewById(R.id.watch_video);
        double tries = data.show_permanent_tries();
        watch.performClick();
        // The click disables the button at once but gives nothing until the reward callback runs.
        assertFalse(watch.isEnabled());
        assertEquals(tries, data.show_permanent_tries(), 0);
        // Calls the listener the screen registered on the rewarded video instance, as a finished
        // video would.
        MobileAds.getRewardedVideoAdInstance(screen).getRewardedVideoAdListener().onRewarded(new RewardItem() {
            @Override
            public String getType() {
                return "try";
            }

            @Override
            public int getAmount() {
                return 1;
            }
        });
        // A reward of amount 1 adds one permanent try.
        assertEquals(tries + 1, data.show_permanent_tries(), 0);
        // The button waits 600 seconds: still disabled with a "please wait" text after 598, and
        // enabled again reading "watch" after 601.
        AppRun.idle(598);
        assertFalse(watch.isEnabled());
        assertTrue(watch.getText().toString().startsWith("يرجى الانتظار"));
        AppRun.idle(3);
        assertTrue(watch.isEnabled());
        assertEquals("مشاهدة", watch.getText().toString());
    }

    private static Buy_the_power openBuyThePower() {
        MainActivity main = AppRun.throughIntro();
        // Taps the button with this text ("buy power") and returns the screen it started.
        AppRun.tap(main, "شراء القوة");
        return (Buy_the_power) AppRun.next(main);
    }

    private static Calendar monthLater() {
        Calendar cal = Calendar.getInstance();
        // Calendar is lenient, so a day of the year past year's end rolls into the next year.
        cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 30);
        return cal;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** A purchase as Play delivers it; purchaseState 0 is PURCHASED, 4 PENDING. */
    private static Purchase purchase(String product, int state) throws Exception {
        // The constructor parses this JSON, which is why it can throw; productId and purchaseState
        // are the only fields the tests change.
        return new Purchase("{\"orderId\":\"GPA.1234\",\"packageName\":\"com.calravel\",\"productId\":\"" + product
                + "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"t\",\"acknowledged\":false}", "sig");
    }
}
