/*
 * Redeems a friend's code typed into the field. An empty code, or one already in DataBase's
 * used-code list, is refused. Otherwise the server node luck_codes/F-<code> is read once: a
 * missing node or one not enabled only shows a toast, while an enabled one adds its coins, points
 * and permanent tries to DataBase. The new totals are then copied into Pref, and the code is
 * recorded as used and as the friends_code. The used-code check runs before any server read, and
 * the code is marked used only after the rewards are written.
 */
package com.calravel;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Redeems a friend's code once. The code is read from luck_codes/F-<code> on the server, the way
 * Free_coins redeems a luck code.
 */
public class Friends_code extends AppCompatActivity {
    /**
     * Keeps friend codes apart from luck codes in the same luck_codes node: typing FRIEND reads
     * luck_codes/F-FRIEND, so a code stored only under another prefix is reported as not
     * available.
     */
    public static final String PREFIX = "F-";
    DataBase dataBase;
    EditText friends_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_friends_code);
        dataBase = new DataBase(this);
        friends_code = findViewById(R.id.editText_friends_code);
    }

    public void redeem(View view) {
        final String code = friends_code.getText().toString();
        if (code.isEmpty()) {
            Toast.makeText(this, "ادخل الكود اولا", Toast.LENGTH_SHORT).show();
        } else if (dataBase.get_used_codes().contains(code)) {
            friends_code.getText().clear();
            Toast.makeText(this, "لقد تم استخدام هذا الكود من قبل", Toast.LENGTH_SHORT).show();
        } else {
            FirebaseDatabase.getInstance().getReference().child("luck_codes").child(PREFIX + code)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            code_item friend_code = dataSnapshot.getValue(code_item.class);
                            if (friend_code == null) {
                                Toast.makeText(Friends_code.this, "هذا الكود غير متاح", Toast.LENGTH_SHORT).show();
                            } else if (friend_code.getEnable() != 1) {
                                Toast.makeText(Friends_code.this, "هذا الكود غير مفعل", Toast.LENGTH_SHORT).show();
                            } else {
                                // Each total is read back from DataBase before adding, e.g. a code
                                // worth 20 coins on 50 stored coins stores 70.
                                dataBase.update("coins", dataBase.show_coins() + friend_code.getCoins());
                                dataBase.update("points", dataBase.show_points() + friend_code.getPoints());
                                dataBase.update("permanent_tries", dataBase.show_permanent_tries() + friend_code.getPermanent_tries());
                                // Pref takes the stored totals after all three updates, so it
                                // mirrors DataBase and not the reward alone.
                                Pref.updatePrefCoins(String.valueOf(dataBase.show_coins()), getApplicationContext());
                                Pref.updatePrefPoints(String.valueOf(dataBase.show_points()), getApplicationContext());
                                Pref.updatePrefPermanentTries(String.valueOf(dataBase.show_permanent_tries()), getApplicationContext());
                                dataBase.add_to_used_codes(code);
                                dataBase.update_code(code, "friends_code");
                                friends_code.getText().clear();
                                Toast.makeText(Friends_code.this, "تم اضافة مكافأة كود الصديق", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });
        }
    }
}
