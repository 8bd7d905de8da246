/*
 * Form that sends a name, a country and the local coin balance to the Firebase node new_fame, with
 * enable set to 0 and a millisecond timestamp. The child key is the stored firebase1 id if
 * present, otherwise the stored facebook_id, otherwise a new push key. The chosen key is saved as
 * firebase1, so later submissions overwrite the same child.
 */
package com.calravel;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;
import java.util.Date;

public class Winner_data extends AppCompatActivity {
    DatabaseReference databaseReference;
    DataBase dataBase;
    EditText name_edit_text;
    EditText country_edit_text;
    ProgressBar progressBar;
    ConstraintLayout constraintLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_winner_data);
        name_edit_text = findViewById(R.id.edittext_name);
        country_edit_text = findViewById(R.id.edittext_country);
        progressBar = findViewById(R.id.progress_bar_winner_data);
        constraintLayout = findViewById(R.id.constraintLayout16);
        dataBase = new DataBase(this);

        databaseReference = FirebaseDatabase.getInstance().getReference().child("new_fame");

    }

    public void add_winner_data(View view) {
        String name = name_edit_text.getText().toString();
        String country = country_edit_text.getText().toString();
        String id = dataBase.show_firebase_id("facebook_id");

        if (!name.isEmpty() && !country.isEmpty()) {
            // Trace: facebook_id "a" with no firebase1 gives "a"; firebase1 "b" gives "b" whether
            // or not facebook_id is set; neither present gives a fresh push key.
            if (id != null || dataBase.show_firebase_id("firebase1") != null) {

                if (dataBase.show_firebase_id("firebase1") != null) {
                    id = dataBase.show_firebase_id("firebase1");
                }
            }else {
                id = databaseReference.push().getKey();
            }
            // Storing the key here makes the next submission take the firebase1 branch and reuse
            // this child.
            dataBase.set_firebase_id(id,"firebase1");
            // Each field is a separate write to the child, so an earlier name or country is
            // replaced field by field.
            databaseReference.child(id).child("name").setValue(name);
                  databaseReference.child(id).child("country").setValue(country);
           databaseReference.child(id).child("coins").setValue(dataBase.show_coins());
                    // Each submission writes enable as 0 again, including for an existing child.
                    databaseReference.child(id).child("enable").setValue(0);
                Date today = Calendar.getInstance().getTime();
            // Stored as milliseconds since the epoch from the current device time.
            databaseReference.child(id).child("time").setValue(today.getTime());
                    // The toast and the clearing of the form happen right after the writes are
                    // issued, without waiting for them to finish.
                    Toast.makeText(this, "تم ارسال الطلب (سيتم المراجعة فى خلال 48 ساعة)"
                            , Toast.LENGTH_SHORT).show();
            name_edit_text.getText().clear();
            country_edit_text.getText().clear();
        } else {
            Toast.makeText(this, "ادخل الاسم والبلد اولا", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
