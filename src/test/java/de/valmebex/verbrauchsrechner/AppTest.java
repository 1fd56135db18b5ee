/*
 * Base for Robolectric tests. Before each test it pins the default time zone to UTC. After each
 * test it restores the zone, closes and clears the MyDBHandler singleton and empties
 * FileProvider's root cache through reflection. Static helpers reach the application context,
 * preferences and database, start MainActivity, select menu items and press dialog buttons. Every
 * action helper idles the main looper, so posted work has run before assertions.
 */
package de.valmebex.verbrauchsrechner;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.content.DialogInterface;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.TimeZone;

/** Base of the app's tests: a fresh database for each test, and the steps a person takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Saved when the class loads, before utc() first changes it, so resetDatabase can put it back.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    /** Days in the expected numbers are 24 hours long. */
    @Before
    public void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void resetDatabase() throws Exception {
        // Restored first, so a failure in the reflection below cannot leave later tests in UTC.
        TimeZone.setDefault(ZONE);
        // The field is private and static, so reflection is the only way to reach it from here.
        Field instance = MyDBHandler.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        MyDBHandler handler = (MyDBHandler) instance.get(null);
        // Null when the test never touched the database.
        if (handler != null) handler.close();
        instance.set(null, null);
        // FileProvider keeps the roots of the first test's external cache dir in a static map.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ctx());
    }

    static MyDBHandler db() {
        return MyDBHandler.getInstance(ctx());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the app as the launcher does. */
    static ActivityController<MainActivity> startApp() {
        // setup runs create, start, postCreate, resume and visible, as a launch would.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void selectMenu(android.app.Activity activity, int id) {
        // A fake item that carries only the id.
        MenuItem item = new RoboMenuItem(id);
        activity.onOptionsItemSelected(item);
        // Runs messages posted to the main looper, so whatever the handler posted has happened
        // before this returns.
        ShadowLooper.idleMainLooper();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest AlertDialog (BUTTON_POSITIVE, ...). */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Works whether the latest dialog is an AppCompat or a framework AlertDialog; any other
        // Dialog fails the cast.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(which).performClick();
        else ((android.app.AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;
}
