/*
 * Holds one snapshot of the data row's counters. DataBase.show_data_information fills it from the
 * first data row and update_all writes it back, so callers can change fields between those two
 * calls.
 */
package com.calravel;

/**
 * Mirrors the data row. coins is a double to match its column, and the field names follow the
 * columns that show_data_information reads.
 */
public class Database_information {
  public   int points ;
     public  int gold_cycles ;
  public int silver_cycles;
  public int bronze_cycles;
  public int wood_cycles;
  public int daily_tries;
  public int permanent_tries;
  public int help_tools;
  public int right_q;
  public int all_q ;
   public int ads;
   public double coins ;

    /**
     * The parameters follow the order in which the fields are declared.
     */
    public Database_information(int points,int gold_cycles,int silver_cycles,int bronze_cycles,int wood_cycles,int daily_tries,int permanent_tries,
                                int help_tools,int right_q,int all_q,int ads,double coins) {
        this.points = points ;
        this.gold_cycles = gold_cycles ;
        this.silver_cycles = silver_cycles;
        this.bronze_cycles = bronze_cycles;
        this.wood_cycles = wood_cycles;
        this.daily_tries = daily_tries;
        this.permanent_tries = permanent_tries;
        this.help_tools = help_tools ;
        this.right_q = right_q;
        this.all_q = all_q ;
        this.ads = ads;
        this.coins = coins ;
    }

    /**
     * Leaves every field at zero so that show_data_information can assign each one after
     * construction.
     */
    public Database_information() {
    }
}
