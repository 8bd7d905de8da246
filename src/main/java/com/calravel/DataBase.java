/*
 * Keeps the player's local game state in an SQLite database named "db" and mirrors single-value
 * changes to a Firebase Realtime Database node. onCreate builds seven tables. cancel_intro inserts
 * the data row and the free_coins_code row that the single-row readers and updaters expect, so it
 * has to run before show_data, show_coins, update or show_code are used. Readers take the first
 * row of a table through a cursor and look columns up by name, while updaters pass no where clause
 * and so rewrite every row. Temporary and extra tries are dated rows that the show methods sum and
 * prune against the current day of year.
 */
package com.calravel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Calendar;

public class DataBase extends SQLiteOpenHelper {
    static final String TAG = "data_base";
    private FirebaseAuth mAuth;


    public DataBase(Context context){
        // Opens the file "db" at schema version 1. onUpgrade is empty, so raising this number
        // leaves the existing tables as they are.
        super(context,"db",null,1);

    }



    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // A row inserted into data takes these defaults for any column the insert leaves out. For
        // example, a fresh row has coins 50, daily_tries 3, permanent_tries 5 and bronze_cycles 1.
        sqLiteDatabase.execSQL("create table data (id integer primary key autoincrement ,first_or_not integer,"+
        "points integer default 0,coins double default 50,last_rewarded_day integer default 0"+
        ",number_of_rewarded_times integer default 1,gold_cycles integer default 0"+
        ",silver_cycles integer default 0,bronze_cycles integer default 1,wood_cycles integer default 2"+
        ",daily_tries integer default 3,permanent_tries integer default 5 ,help_tools integer default 0 "+
        ",right_q integer  default 0,all_q integer default 0 ,ads integer default 0,version integer default " +
                "0 ,luck_code integer default 0 ,show_how_to_close_ad integer default 0 ) ");
        sqLiteDatabase.execSQL("create table used_codes (id integer primary key autoincrement ,code text)");
        sqLiteDatabase.execSQL("create table used_luck_codes (id integer primary key autoincrement ,code text)");
        sqLiteDatabase.execSQL("create table firebase (id integer primary key autoincrement" +
                " ,firebase1 text ,facebook_id text)");
        sqLiteDatabase.execSQL("create table free_coins_code (id integer primary key autoincrement" +
                " ,last_luck_code text ,friends_code text)");
        sqLiteDatabase.execSQL("create table temporary_tries (id integer primary key autoincrement" +
                " ,tries integer ,date integer )");
        sqLiteDatabase.execSQL("create table extra_daily_tries (id integer primary key autoincrement" +
                " ,tries integer,date integer  )");


    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }



    /**
     * Writes code into the named column of every free_coins_code row. If the table has no row,
     * nothing changes.
     */
    public void update_code(String code,String column){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv=new ContentValues();
        cv.put(column,code);
         db.update("free_coins_code",cv,null,null);

    }

    /**
     * Reads the named column from the first free_coins_code row. That row exists only after
     * cancel_intro has inserted it.
     */
    public String show_code(String column) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from free_coins_code", null);
        cursor.moveToFirst();
        String code = cursor.getString(cursor.getColumnIndex(column));
        cursor.close();
        Log.d(TAG, "show_code: "+code+"n");
        return code;
    }

    public String show_firebase_id(String column) {
        String id="";
        // Any exception here is swallowed, including one from an empty firebase table. In that
        // case the method returns the initial "".
        try{
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from firebase", null);
        cursor.moveToFirst();
          id = cursor.getString(cursor.getColumnIndex(column));
        cursor.close();
        } catch (Exception e) {

        }

        Log.d(TAG, "show_data: " + id);
        return id;
    }


    /**
     * Inserts a new firebase row on each call instead of updating one. show_firebase_id reads only
     * the first row, so it sees the value from the earliest insert. Returns false when insert
     * reports -1.
     */
    public boolean set_firebase_id(String firebase_id,String column) {
        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv=new ContentValues();
       cv.put(column,firebase_id);
        long row_id=db.insert("firebase",null,cv);
        if (row_id == -1) return false;
        return true;
    }


    /**
     * Creates the data row and the free_coins_code row. help_tools is set to today's day of year
     * plus 7, so on day 100 it becomes 107. The boolean reflects only the data insert; the second
     * insert's id is just logged.
     */
    boolean cancel_intro(int first_or_not) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("first_or_not",first_or_not);
        values.put("coins",50);
        values.put("help_tools",Calendar.getInstance().get(Calendar.DAY_OF_YEAR)+7);
        long row_id = db.insert("data", null, values);

        ContentValues values2 = new ContentValues();
        values2.put("last_luck_code","a");
        values2.put("friends_code","");

        long code_row_id = db.insert("free_coins_code", null, values2);
        Log.d("code", ""+code_row_id);

        if (row_id == -1)
            return false;
        return true;
    }
    /**
     * Returns the named integer column of the first data row. It needs that row to exist.
     */
    int show_data(String column) {

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from data", null);
        cursor.moveToFirst();
        int value = cursor.getInt(cursor.getColumnIndex(column));
        cursor.close();
        Log.d(TAG, "show_data: "+ column+value);
        return value;
    }


    /**
     * coins is read with getDouble because the column was created as double.
     */
    public double show_coins() {

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from data", null);
        cursor.moveToFirst();
        double coins = cursor.getDouble(cursor.getColumnIndex("coins"));
        cursor.close();
        Log.d(TAG, "show_data: "+"coins"+ coins);
        return coins;
    }
    /**
     * points is an integer column but is returned as a double through getDouble.
     */
    public double show_points() {

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from data", null);
        cursor.moveToFirst();
        double points = cursor.getDouble(cursor.getColumnIndex("points"));
        cursor.close();
        Log.d(TAG, "show_data: "+"points"+ points);
        return points;
    }public double show_permanent_tries() {

        // permanent_tries is an integer column but is returned as a double.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from data", null);
        cursor.moveToFirst();
        double permanent_tries = cursor.getDouble(cursor.getColumnIndex("permanent_tries"));
        cursor.close();
        Log.d(TAG, "show_data: "+"permanent_tries"+ permanent_tries);
        return permanent_tries;
    }
        /**
         * Collects every stored code in cursor order. Returns an empty list when the table has no
         * rows, and keeps duplicates, since add_to_used_codes does not check for them.
         */
        public ArrayList<String> get_used_codes() {
        ArrayList<String> codes=new ArrayList<>();
        SQLiteDatabase db=getReadableDatabase();
        Cursor cursor=db.rawQuery("select * from used_codes",null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String txt = cursor.getString(cursor.getColumnIndex("code"));
                codes.add(txt);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return codes;

    }

    /**
     * Appends the code without looking for an existing equal entry.
     */
    public void add_to_used_codes(String  code) {

        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv=new ContentValues();
        cv.put("code",code);
        db.insert("used_codes",null,cv);


    }

    /**
     * Same walk as get_used_codes, over used_luck_codes.
     */
    public ArrayList<String> get_used_luck_codes() {
        ArrayList<String> codes=new ArrayList<>();
        SQLiteDatabase db=getReadableDatabase();
        Cursor cursor=db.rawQuery("select * from used_luck_codes",null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                String txt = cursor.getString(cursor.getColumnIndex("code"));
                codes.add(txt);

                cursor.moveToNext();
            }
        }
        cursor.close();
        return codes;

    }
    /**
     * Appends to used_luck_codes without a duplicate check.
     */
    public void add_to_used_luck_codes(String  code) {

        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv=new ContentValues();
        cv.put("code",code);
        db.insert("used_luck_codes",null,cv);




    }

    /**
     * Writes one value in two places. First it tries Firebase under users/<facebook_id>/<column>,
     * but only when a facebook_id is stored. Then it writes the local data table.
     */
    public boolean update(String column, double value) {



        try {
            final String id = show_firebase_id("facebook_id");
            if (id != null && !id.isEmpty()) {
                Log.d(TAG, "update: id!=null");
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                DatabaseReference myRef = database.getReference();
                myRef.child("users").child(id).child(column).setValue(value);
            }
        }catch (Exception e){

            Log.d(TAG, "update: the firebase error"+e);
        }

            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(column, value);
            // Without a where clause, every data row gets the new value. rows is the count of rows
            // changed.
            long rows = db.update("data", values, null, null);
            if (rows == -1) {
                Log.d(TAG, "update: update failed "+column+value);
                return false;
            } else
                Log.d(TAG, "update: true  "+ column+value);
                return true;





    }
    /**
     * Sums tries from rows whose date is later than today's day of year. Rows dated today or
     * earlier are deleted, and so are rows with zero tries. For example, on day 120 the rows (date
     * 121, 2 tries) and (date 119, 3 tries) return 2, and the 119 row is removed. Deletes match by
     * value, so they remove every row that shares that date.
     */
    public int show_temporary_tries() {
        Calendar c = Calendar.getInstance();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from temporary_tries", null);
        cursor.moveToFirst();
        int all_tries = 0;

        while (!cursor.isAfterLast()) {

           int tries = cursor.getInt(cursor.getColumnIndex("tries"));

            int current_day = cursor.getInt(cursor.getColumnIndex("date"));
            // A row dated exactly today is no longer counted. It is deleted in the else branch.
            if (current_day > c.get(Calendar.DAY_OF_YEAR)) {
                all_tries += tries;
            }
            else db.delete("temporary_tries", " date= ? ", new String[]{String.valueOf(current_day)});

            if(tries == 0) {
                db.delete("temporary_tries", " tries = ? ", new String[]{String.valueOf(0)});
            }

            cursor.moveToNext();
        }
        cursor.close();
        Log.d(TAG, "show_data: " + all_tries);
        return all_tries;
    }

    /**
     * Lowers the tries of the first temporary_tries row by one and targets that row by its id. A
     * row needs to exist. A row that reaches 0 is removed the next time show_temporary_tries runs.
     */
    public boolean decrease_temporary_tries() {
        Log.d("data_base","decrease_temporary_tries: ");
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        SQLiteDatabase db2 = getReadableDatabase();
        Cursor cursor = db2.rawQuery("select * from temporary_tries", null);
        cursor.moveToFirst();
        values.put("tries", cursor.getInt(cursor.getColumnIndex("tries")) - 1);
        long rows = db.update("temporary_tries", values, " id=? ", new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("id")))});
        cursor.close();
        if (rows == -1) {Log.d("data_base","decrease_temporary_tries:  failed");
            return false;}
        Log.d("data_base","decrease_temporary_tries: success "+rows);
        return true;
    }
    /**
     * date is the day of year up to which the tries count. show_temporary_tries counts the row
     * only while date is greater than the current day of year.
     */
    public void add_temporary_tries(int date,int number) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("tries", number);
        long row_id=db.insert("temporary_tries",null,values);
        if(row_id==-1) Log.d("data_base","add_temporary_tries: failed");
        else
        Log.d("data_base","add_temporary_tries: success");

    }


    /**
     * Same counting and pruning rules as show_temporary_tries, applied to extra_daily_tries.
     * Expired or zero-try rows are deleted while being read.
     */
    public int show_extra_tries() {
        Calendar c=Calendar.getInstance();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from extra_daily_tries", null);
        cursor.moveToFirst();
        int all_tries=0;

        while (!cursor.isAfterLast()) {
            int current_day =cursor.getInt(cursor.getColumnIndex("date"));
            int tries =cursor.getInt(cursor.getColumnIndex("tries"));
            if(current_day>c.get(Calendar.DAY_OF_YEAR))
                all_tries+=tries;
            else
            db.delete("extra_daily_tries"," date= ? ",new String[]{String.valueOf(current_day)});

            if(tries==0)
                db.delete("extra_daily_tries"," tries = ? ",new String[]{String.valueOf(0)});



            cursor.moveToNext();
        }
        cursor.close();
        Log.d(TAG, "show_data: "+all_tries);
        return all_tries;
    }



    /**
     * Adds a dated row that show_extra_tries counts until its day of year is reached.
     */
    public void add_extra_tries(int date,int tries) {

        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv=new ContentValues();
        cv.put("date",date);
        cv.put("tries",tries);
        long row_id=db.insert("extra_daily_tries",null,cv);
        if(row_id==-1) Log.d(TAG, "add_extra_tries: failed");
        else
        Log.d(TAG, "add_extra_tries: success");

    }

    /**
     * Writes the listed fields onto every data row. The set mirrors what show_data_information
     * reads, so the two form a read-modify-write pair.
     */
    public boolean update_all(Database_information d) {


        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("points", d.points);
        values.put(" gold_cycles", d.gold_cycles);
        values.put("  silver_cycles", d.silver_cycles);
        values.put("bronze_cycles", d.bronze_cycles);
        values.put("wood_cycles", d.wood_cycles);
        values.put("daily_tries", d.daily_tries);
        values.put("permanent_tries", d.permanent_tries);
        values.put("help_tools", d.help_tools);
        values.put("right_q", d.right_q);
        values.put("all_q", d.all_q);
        values.put("ads", d.ads);
        values.put("coins", d.coins);
        // rows is the number of data rows changed.
        long rows = db.update("data", values, null, null);
        if (rows == -1) {
            Log.d(TAG, "update: update failed ");
            return false;
        } else
            Log.d(TAG, "update: true  ");
        return true;
    }

    /**
     * Builds a new Database_information from the first data row, reading coins with getDouble and
     * the rest with getInt. It needs the row created by cancel_intro.
     */
    public Database_information show_data_information() {
        SQLiteDatabase db = getReadableDatabase();
        Database_information d=new Database_information();

        Cursor cursor = db.rawQuery("select * from data", null);
        cursor.moveToFirst();
        d.points=cursor.getInt(cursor.getColumnIndex("points"));
        d.gold_cycles=cursor.getInt(cursor.getColumnIndex("gold_cycles"));
        d.silver_cycles=cursor.getInt(cursor.getColumnIndex("silver_cycles"));
        d.bronze_cycles=cursor.getInt(cursor.getColumnIndex("bronze_cycles"));
        d.wood_cycles=cursor.getInt(cursor.getColumnIndex("wood_cycles"));
        d.daily_tries=cursor.getInt(cursor.getColumnIndex("daily_tries"));
        d.permanent_tries=cursor.getInt(cursor.getColumnIndex("permanent_tries"));
        d.help_tools=cursor.getInt(cursor.getColumnIndex("help_tools"));
        d.right_q=cursor.getInt(cursor.getColumnIndex("right_q"));
        d.all_q=cursor.getInt(cursor.getColumnIndex("all_q"));
        d.ads=cursor.getInt(cursor.getColumnIndex("ads"));
        d.coins=cursor.getDouble(cursor.getColumnIndex("coins"));
        cursor.close();
        return d;
    }
}
