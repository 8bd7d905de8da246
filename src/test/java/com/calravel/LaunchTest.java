/*
 * Walks a first launch through the intro to the main screen, printing each screen's texts, then
 * launches again to check that a later start goes straight to the main screen.
 */
package com.calravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: `mvn -B test -Dtest=LaunchTest` prints each screen the app shows on its way in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        AppRun.host();
    }

    @Test
    public void firstRunWalksTheIntroToTheMainScreenAndLaterRunsOpenItDirectly() {
        Activity first = AppRun.launch();
        System.out.println(AppRun.describe(first));
        assertTrue(first instanceof Intro);
        MainActivity main = AppRun.throughIntro();
        AppRun.idle(3);
        System.out.println(AppRun.describe(main));
        // The coin text must equal DataBase's coins with two decimals.
        assertEquals(String.format("%.2f", new DataBase(main).show_coins()), main.coins.getText().toString());

        Activity again = AppRun.launch();
        // On a later run the launcher screen is already finishing; next gives the screen it
        // started.
        assertTrue(again.isFinishing());
        Activity shown = AppRun.next(again);
        System.out.println(AppRun.describe(shown));
        assertTrue(shown instanceof MainActivity);
    }
}
