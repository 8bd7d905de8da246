/*
 * Keeps the player's coins, points, wheel counts, tries and help-tool value in the private
 * SharedPreferences file "c_pref", each as a string under a fixed key. Every update method writes
 * with apply(), which changes the in-memory copy at once and saves to disk in the background.
 * Every getter parses the stored string with Double.parseDouble, so a value written as "12" reads
 * back as 12.0. The getters assume the key exists; points_exists, coins_exists and isExist let
 * callers check first. updatePrefAll copies all nine fields of a Database_information in one pass.
 */
package com.calravel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Pref {

    /**
     * Stores value exactly as given; getPrefCoins can read it back only if it is numeric text.
     */
    public static void updatePrefCoins(String value, Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pres.edit();

        // Later reads in this process see the new value even before apply() has finished writing
        // to disk.
        editor.putString("coins" , value);

        editor.apply();

    }

    /**
     * Precondition: "coins" must exist (see coins_exists). A missing key yields "", and
     * Double.parseDouble throws NumberFormatException on it or on any non-numeric text.
     */
    public static double getPrefCoins(Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        String coins = pres.getString("coins", "");
        return Double.parseDouble(coins);

    }

    public static void updatePrefPoints(String value, Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pres.edit();

        editor.putString("points" , value);

        editor.apply();

    }

    /**
     * Check points_exists first; same parse rule as getPrefCoins.
     */
    public static double getPrefPoints(Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        String points = pres.getString("points", "");
        return Double.parseDouble(points);

    }

    public static boolean points_exists(Context c){
        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        return pres.contains("points");
    }

    public static boolean coins_exists(Context c){
        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        return pres.contains("coins");
    }

    /**
     * General form of points_exists and coins_exists, for any key, e.g. "wood_cycles" before
     * get_wood_cycles.
     */
    public static boolean isExist(String key , Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        return pres.contains(key);

    }



    public static void updatePrefWood_cycles(String value, Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pres.edit();

        editor.putString("wood_cycles" , value);

        editor.apply();

    }

    /**
     * Same rule as getPrefCoins: the key must exist and hold numeric text, or parseDouble throws
     * NumberFormatException.
     */
    public static double get_wood_cycles(Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        String value = pres.getString("wood_cycles", "");
        return Double.parseDouble(value);

    }

    public static void updatePrefSilver_cycles(String value, Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pres.edit();

        editor.putString("silver_cycles" , value);

        editor.apply();

    }

    /**
     * Same precondition as get_wood_cycles, for "silver_cycles".
     */
    public static double get_Silver_cycles(Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        String value = pres.getString("silver_cycles", "");
        return Double.parseDouble(value);

    }

    public static void updatePrefGold_cycles(String value, Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pres.edit();

        editor.putString("gold_cycles" , value);

        editor.apply();

    }

    /**
     * Same precondition as get_wood_cycles, for "gold_cycles".
     */
    public static double get_Gold_cycles(Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        String value = pres.getString("gold_cycles", "");
        return Double.parseDouble(value);

    }

    public static void updatePrefBronze_cycles(String value, Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pres.edit();

        editor.putString("bronze_cycles" , value);

        editor.apply();

    }

    /**
     * Same precondition as get_wood_cycles, for "bronze_cycles".
     */
    public static double get_Bronze_cycles(Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        String value = pres.getString("bronze_cycles", "");
        return Double.parseDouble(value);

    }



    public static void updatePrefDailyTries(String value, Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pres.edit();

        editor.putString("daily_tries" , value);

        // Logs at error level, with the written value inside the tag and "V" as the message.
        Log.e("_____ VALUE : DD " + value , "V");

        editor.apply();

    }

    public static double get_DailyTries(Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        String value = pres.getString("daily_tries", "");

        // Logs the raw stored text before parsing, so an empty or non-numeric value shows in the
        // log just before the parse throws.
        Log.e("VALUE : DD " + value , "V");

        return Double.parseDouble(value);

    }

    public static void updatePrefPermanentTries(String value, Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pres.edit();

        editor.putString("permanent_tries" , value);

        // Logs at error level in the same tag-holds-value form as updatePrefDailyTries.
        Log.e("______ VALUE : PP " + value , "V");

        editor.apply();

    }

    public static double get_PermanentTries(Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        String value = pres.getString("permanent_tries", "");

        // Logs the raw text before parsing, as get_DailyTries does.
        Log.e("VALUE : PP " + value , "V");

        return Double.parseDouble(value);

    }




    public static void updatePrefHelpTools(String value, Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pres.edit();

        editor.putString("help_tools" , value);

        editor.apply();

    }

    /**
     * Same precondition as the other getters: "help_tools" must exist and be numeric text.
     */
    public static double get_HelpTools(Context c) {

        SharedPreferences pres = c.getSharedPreferences("c_pref", Context.MODE_PRIVATE);

        String value = pres.getString("help_tools", "");
        return Double.parseDouble(value);

    }

    /** Mirrors each field that MainActivity pushes from here, after a server copy was applied with DataBase.update_all. */
    public static void updatePrefAll(Database_information d, Context c) {
        // Each field goes through its own update method, so this makes nine separate apply()
        // calls. String.valueOf decides the text that the getters later parse.
        updatePrefCoins(String.valueOf(d.coins), c);
        updatePrefPoints(String.valueOf(d.points), c);
        updatePrefWood_cycles(String.valueOf(d.wood_cycles), c);
        updatePrefSilver_cycles(String.valueOf(d.silver_cycles), c);
        updatePrefGold_cycles(String.valueOf(d.gold_cycles), c);
        updatePrefBronze_cycles(String.valueOf(d.bronze_cycles), c);
        updatePrefDailyTries(String.valueOf(d.daily_tries), c);
        updatePrefPermanentTries(String.valueOf(d.permanent_tries), c);
        updatePrefHelpTools(String.valueOf(d.help_tools), c);
    }
}
