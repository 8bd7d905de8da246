package com.calravel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves questions from a prebuilt "a.sqlite" shipped in assets, copied into the app's databases
 * folder on first run. Each question table is named by a level string.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	//The folder where SQLiteOpenHelper opens this database, set from the context.
    public static String DATABASE_PATH = "/data/data/com.calravel/databases/";
	private static final String DATABASE_NAME = "a.sqlite";
	static final String TAG = "databasehelper";
	public static final int DATABASE_VERSION = 1;
	private SQLiteDatabase myDataBase;
	private final Context myContext;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public DataBaseHelper(Context context) {
		// The copy runs here, before any open. The helper therefore finds the copied tables, and
		// the empty onCreate never has to build them.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		this.myContext = context;
		DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
		try {
			createDatabase();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	// في أول مرة تعمل هل يوجد قاعدة بيانات او لا (لحالة تحديث اللعبة)
	public void createDatabase() throws IOException {
		if (checkDataBase()) {
			Log.v(TAG, "db exists");
		}
		if (!checkDataBase()) {
			// Only creates an empty database on the system and rewrites it
			// forever.
			this.getReadableDatabase();
			try {
				this.close();
				Log.d(TAG, "createDatabase: database created");
				copyDataBase();
			} catch (IOException e) {
				// A failed copy is logged and its file removed, so the next start copies again.
				Log.d(TAG, "createDatabase: " + e);
				db_delete();
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		boolean checkDB = false;

		try {

			// Checks existence only. A failed copy removes its file, so what is found here was
			// copied whole.
			String myPath = DATABASE_PATH + DATABASE_NAME;
			File dbfile = new File(myPath);
			checkDB = dbfile.exists();

		} catch (SQLiteException e) {

		}

		return checkDB;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring bytestream.
	 * */
	private void copyDataBase() throws IOException {
		// Path to the just created empty db
		String outFileName = DATABASE_PATH + DATABASE_NAME;

		// Open your local db as the input stream, and the empty db as the output stream; both are
		// closed at the end of the block, also when a read or write fails
		try (InputStream myInput = myContext.getAssets().open(DATABASE_NAME);
			 OutputStream myOutput = new FileOutputStream(outFileName)) {

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[2024];
			int length;
			// read returns -1 at end of stream, which ends the loop. Only the bytes actually read are
			// written.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		}

	}

	public void db_delete() {

		File file = new File(DATABASE_PATH + DATABASE_NAME);
		if (file.exists()) {
			file.delete();
			System.out.println("delete database file.");
		}
	}

	public void openDatabase() throws SQLException {
		// Open the database
		String myPath = DATABASE_PATH + DATABASE_NAME;
		myDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);

	}

	public synchronized void closeDataBase() throws SQLException {
		if (myDataBase != null) {
			myDataBase.close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	// في حالة وجود تحديث للقاعدة
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Raising DATABASE_VERSION makes this delete the file, so a later construction copies the
		// asset again.
		if (newVersion > oldVersion) {
			Log.v("Database Upgrade", "Database version higher than old.");
			db_delete();
		}

	}

	
	public Question_information get_question(String level) {
		SQLiteDatabase db = getReadableDatabase();
		// level is concatenated into the SQL as a table name, so it must name a table in the
		// asset. If that table is empty, the reads below throw.
		Cursor c = db.rawQuery("select * from " + level + "  order by RANDOM() LIMIT 1", null);
		c.moveToFirst();
		Question_information q=new Question_information();

		q.question = c.getString(c.getColumnIndex("question"));
		q.answer1 = c.getString(c.getColumnIndex("first"));
		q.answer2 = c.getString(c.getColumnIndex("second"));
		q.answer3 = c.getString(c.getColumnIndex("third"));
		q.answer4 = c.getString(c.getColumnIndex("fourth"));
		q.right_answer = c.getString(c.getColumnIndex("correct"));
		c.close();
		return q;
		
		
		
	}

	public void add_q(Question_information q) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("question", q.question);
		values.put("first", q.answer1);
		values.put("second",  q.answer2);
		values.put("third",  q.answer3);
		values.put("fourth", q.answer4);
		values.put("correct", q.right_answer);
		long row_id = db.insert(q.level, null, values);
		if (row_id == -1) {
			Log.d(TAG, "add_q: unable to add new question");
		}
		else
			Log.d(TAG, "add_q: new question was added" + q.question+"    "+ q.right_answer);

	}

	public void delete_q(Question_information q) {

		try{
		SQLiteDatabase db = getWritableDatabase();
		// Removes every row in the level table whose text matches, not just one.
		db.delete(q.level, "question = ?", new String[]{q.question});	}
		catch(Exception e){
			Log.d(TAG, "delete_q: " + e);
		}



		}
	
}
