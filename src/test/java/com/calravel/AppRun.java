package com.calravel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app in its host, Robolectric, the way Android does: the launcher activity from the
 * manifest's launch intent, then each activity the app starts, in turn.
 */
public final class AppRun {
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private static final Map<Activity, Activity> openedFrom = new HashMap<>();

    private AppRun() {
    }

    /** What a device gives: an installed, signed package, sounds with a length, the Facebook SDK's init provider run. */
    public static void host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0102030405")};
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.calravel.FacebookInitProvider");
        controllers.clear();
        openedFrom.clear();
        emptyServer();
    }

    /** The stand-in server lives as long as the JVM: each test starts it empty, with no listener of an earlier test. */
    private static void emptyServer() {
        registrations().clear();
        FirebaseDatabase.getInstance().getReference().setValue(null);
    }

    private static List<?> registrations() {
        return ReflectionHelpers.getField(FirebaseDatabase.getInstance(), "registrations");
    }

    /** How many listeners the stand-in server holds at exactly this path. */
    public static int listeners(String path) {
        int count = 0;
        for (Object r : registrations())
            if (String.join("/", ReflectionHelpers.<List<String>>getField(ReflectionHelpers.getField(r, "query"), "path")).equals(path)) count++;
        return count;
    }

    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            controllers.put(screen.get(), screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen that {@code from} started last, or null when it started none; {@code from} closes if it finished. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        Activity started = start(intent);
        ActivityController<? extends Activity> closing = controllers.get(from);
        if (from.isFinishing() && closing != null) closing.pause().stop().destroy();
        openedFrom.put(started, from.isFinishing() ? openedFrom.get(from) : from);
        return started;
    }

    /** Leaves screen with back: it pauses, the screen that opened it comes to the front again, then it closes. */
    public static Activity back(Activity screen) {
        Activity under = openedFrom.get(screen);
        screen.onBackPressed();
        controllers.get(screen).pause();
        controllers.get(under).pause().stop().restart().resume();
        controllers.get(screen).stop().destroy();
        return under;
    }

    /** A value at path that keeps changing keeps the main looper busy for ever: this fails the test instead of letting it hang. */
    public static void failIfRestless(final String path) {
        FirebaseDatabase.getInstance().getReference().child(path).addValueEventListener(new ValueEventListener() {
            int changes;

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (++changes > 100) throw new AssertionError(path + " keeps changing");
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    public static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Launches the app, waits out each intro countdown and presses on until the main screen. */
    public static MainActivity throughIntro() {
        return throughIntro(launch());
    }

    /** From this intro screen on, waits out each countdown and presses on until the main screen. */
    public static MainActivity throughIntro(Activity screen) {
        while (!(screen instanceof MainActivity)) {
            idle(7);
            View button = screen.findViewById(screen instanceof Intro ? R.id.button11
                    : screen instanceof Intro2Secreen ? R.id.contnio2
                    : screen instanceof Intro3 ? R.id.button13 : R.id.contnio4);
            button.performClick();
            screen = next(screen);
        }
        return (MainActivity) screen;
    }

    /** The screen's name and the texts it shows. */
    public static String describe(Activity screen) {
        StringBuilder out = new StringBuilder(screen.getClass().getSimpleName());
        texts(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks the view whose layout wires android:onClick to handler, as a finger would. */
    public static void press(Activity screen, String handler) {
        View view = wiredTo(screen.getWindow().getDecorView(), handler);
        if (view == null) throw new AssertionError("nothing wired to " + handler);
        view.performClick();
    }

    /** Presses the view wired to handler and returns the screen that it starts. */
    public static Activity open(Activity screen, String handler) {
        press(screen, handler);
        return next(screen);
    }

    private static View wiredTo(View view, String handler) {
        View.OnClickListener l = shadowOf(view).getOnClickListener();
        if (l != null && l.getClass().getSimpleName().equals("DeclaredOnClickListener")
                && handler.equals(ReflectionHelpers.getField(l, "mMethodName"))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = wiredTo(((ViewGroup) view).getChildAt(i), handler);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the button that shows label. */
    public static void tap(Activity screen, String label) {
        View button = showing(screen.getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("no button " + label);
        button.performClick();
    }

    private static View showing(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = showing(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }
}
