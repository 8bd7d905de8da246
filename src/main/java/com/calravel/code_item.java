/*
 * Holds a code with its coins, points, permanent tries and enable flag. It has a no-argument
 * constructor, a full constructor, and a getter and setter for each field.
 */
package com.calravel;

public class code_item {
   private String code;
   /**
    * These are boxed Doubles, so after the empty constructor they stay null, while the two ints
    * default to 0.
    */
   private Double coins;
   private Double points;
   private int permanent_tries;
   private int enable;
    public code_item() {
    }

    public code_item(String code, Double coins, Double points, int permanent_tries, int enable) {
        this.code = code;
        this.coins = coins;
        this.points = points;
        this.permanent_tries = permanent_tries;
        this.enable = enable;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Double getCoins() {
        return coins;
    }

    public void setCoins(Double coins) {
        this.coins = coins;
    }

    public Double getPoints() {
        return points;
    }

    public void setPoints(Double points) {
        this.points = points;
    }

    public int getPermanent_tries() {
        return permanent_tries;
    }

    public void setPermanent_tries(int permanent_tries) {
        this.permanent_tries = permanent_tries;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }
}
