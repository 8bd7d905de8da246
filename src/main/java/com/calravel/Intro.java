/*
 * First intro screen. It makes sure a local data row exists, plays looping intro music, counts
 * down to reveal the continue button, and offers Facebook login. When the Facebook profile
 * changes, it listens at a Firebase users node keyed by the profile. Remote data that can be read
 * and stored overwrites the local DataBase and Pref, and any failure instead uploads the local
 * data to that node. A player whose first_or_not flag is 1 is sent straight to MainActivity.
 */
package com.calravel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Intro extends AppCompatActivity {
    TextView count;
    MediaPlayer mediaPlayer;
    Button button;
    DatabaseReference databaseReference;
    /**
     * Stays null until a profile change builds it, and onDestroy removes it from
     * databaseReference.
     */
    ValueEventListener valueEventListener;
    /**
     * Firebase key made of first name, a space, last name and profile id, e.g. "A B123". It is
     * also stored locally as facebook_id.
     */
    String id;
    DataBase dataBase;

    CallbackManager mCallbackManager;
    AccessTokenTracker mTokenTracker;
    ProfileTracker profileTracker;

    LoginButton mLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_intro);

        dataBase = new DataBase(this);
        // A new player's data row exists from the first start, so a sign-in here has a row to sync.
        if (DatabaseUtils.queryNumEntries(dataBase.getReadableDatabase(), "data") == 0)
            dataBase.cancel_intro(0);
        count = findViewById(R.id.intro_count);
        button = findViewById(R.id.button11);
        final Handler counter = new Handler();
        // Counts the intro_count text down once a second, then swaps it for the continue button.
        // Example: a layout text of "3" shows 2, 1, 0 and the button after four seconds. The text
        // must parse as an integer, or Integer.valueOf throws.
        counter.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (count.getText().toString().equals("0")) {
                    button.setVisibility(View.VISIBLE);
                    count.setVisibility(View.GONE);
                } else {
                    count.setText("" + (Integer.valueOf(count.getText().toString()) - 1));
                    counter.postDelayed(this, 1000);
                }
            }
        }, 1000);

        // Creating a ProfileTracker starts tracking, which is why onDestroy stops it though no
        // startTracking call appears here.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                try {
                    // After logout currentProfile is null, so this throws and the catch below
                    // returns without touching Firebase.
                    id = currentProfile.getFirstName() + " " + currentProfile.getLastName() + currentProfile.getId();
                    databaseReference = FirebaseDatabase.getInstance().getReference().child("users").child(id);
                    valueEventListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                Database_information information = dataSnapshot.getValue(Database_information.class);
                                // Remote data wins here: it replaces the local DataBase values and
                                // Pref, and then the key is saved as facebook_id.
                                dataBase.update_all(information);
                                Pref.updatePrefAll(information, getApplicationContext());
                                Toast.makeText(Intro.this, "تم إضافة البيانات", Toast.LENGTH_SHORT).show();
                                dataBase.set_firebase_id(id, "facebook_id");
                            } catch (Exception e) {
                                // The listener is removed first, so the setValue below does not
                                // run this handler again. Then the local data is uploaded to the
                                // same path.
                                databaseReference.removeEventListener(this);
                                Database_information information = dataBase.show_data_information();
                                databaseReference.setValue(information);
                                dataBase.set_firebase_id(id, "facebook_id");
                                Toast.makeText(Intro.this, "تم حفظ البيانات", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    };
                } catch (Exception ignored) {
                    return;
                }
                try {
                    // addValueEventListener keeps listening. Every later change at this path runs
                    // onDataChange again, until onDestroy removes the listener.
                    databaseReference.addValueEventListener(valueEventListener);
                } catch (Exception e) {
                    try {
                        Toast.makeText(Intro.this, "" + e, Toast.LENGTH_SHORT).show();
                    } catch (Exception x) {
                        try {
                            Toast.makeText(Intro.this, "" + x, Toast.LENGTH_SHORT).show();
                        } catch (Exception ignored) {
                        }
                    }

                }
            }
        };

        mTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // A cleared token also logs out the LoginManager and explicitly sets the current
                // token to null.
                if (currentAccessToken == null) {
                    LoginManager.getInstance().logOut();
                    AccessToken.setCurrentAccessToken(null);
                }
            }
        };
        init_facebookLoginButton();
        // first_or_not is 1 once the intro was finished, so later starts go to the main screen.
        if (dataBase.show_data("first_or_not") == 1) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStop releases the player, so each return to the foreground creates a new one.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.intro1);
            mediaPlayer.setLooping(true);
        }
        mediaPlayer.start();
        mTokenTracker.startTracking();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An unexpired token from an earlier login fetches the profile details again, and shows
        // them again, on every start.
        if ((accessToken != null) && (!accessToken.isExpired()))
            handleFacebookAccessToken(accessToken);
        Log.e("Key hash", Intro.createKeyHash(Intro.this, "com.calravel"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTokenTracker.stopTracking();
        profileTracker.stopTracking();
        // databaseReference is always assigned before valueEventListener, so a non-null listener
        // means a non-null reference.
        if (valueEventListener != null)
            databaseReference.removeEventListener(valueEventListener);
    }

    /**
     * onStart has created mediaPlayer by the time the screen is visible. Pausing here stops the
     * music before onStop releases it.
     */
    public void go_intro2(View view) {
        mediaPlayer.pause();
        startActivity(new Intent(Intro.this, Intro2Secreen.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the login activity result to mCallbackManager, which delivers it to the callback
        // registered in sign_up.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Must run before sign_up, which registers its callback on the mCallbackManager created here.
     * Only public_profile is requested.
     */
    public void init_facebookLoginButton() {
        mCallbackManager = CallbackManager.Factory.create();
        mLoginButton = findViewById(R.id.sign_in);
        mLoginButton.setReadPermissions(Arrays.asList("public_profile"));
    }

    // Base64 SHA hash of the package's signing certificate, as used by Facebook login
    public static String createKeyHash(Activity activity, String packageName) {
        try {
            Signature[] signatures = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is hashed. With no signatures, an unknown package or no SHA
            // algorithm, the method returns "".
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // Base64.DEFAULT ends the encoded string with a line break.
                String keyHash = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", keyHash);
                return "Key Hash: " + keyHash;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void sign_up(View view) {
        // Registers the result callback on the shared LoginManager each time this runs. The
        // results then arrive through onActivityResult.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Toast.makeText(Intro.this, "تم تسجيل الدخول وحفظ بياناتك", Toast.LENGTH_LONG).show();
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Toast.makeText(Intro.this, "فشل تسجيل الدخول بجراء التاكد من وجود اترنت", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(Intro.this, "" + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks the Graph API for the token owner's name, id and email and shows them in a dialog. The
     * request is asynchronous, so the dialog appears after this method returns.
     */
    private void handleFacebookAccessToken(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A failed request, such as one made offline, answers with no object.
                if (object == null)
                    return;
                try {
                    // getString throws JSONException when a field is missing from the response, so
                    // all three must be present for the dialog to appear.
                    String name = object.getString("name");
                    String email = object.getString("email");
                    String id = object.getString("id");
                    alert_ok("Detail", "name: " + name + "\nemail: " + email + "\nid: " + id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "name, id, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The Ok listener is empty because the button press alone closes the dialog.
     */
    public void alert_ok(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setMessage(message);
        builder.setTitle(title);
        builder.create().show();
    }
}
