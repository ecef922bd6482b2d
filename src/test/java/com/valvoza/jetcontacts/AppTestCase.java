package com.valvoza.jetcontacts;

import android.os.Looper;
import android.widget.EditText;

import com.squareup.picasso.PicassoProvider;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.stubs.SyncServerStub;
import com.valvoza.jetcontacts.view.LoginActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh application from Robolectric: the database singleton is dropped so that
 * it opens that application's database, and Picasso's provider is created as a device does.
 * The sync server's stand-in (stubs/) runs once per JVM on a loopback port, and the app's server
 * setting points at it before any app class reads it. A fresh application is a new device too.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The stand-in's account, as in stubs/data.json. */
    protected static final String USERNAME = "mario.rossi";
    protected static final String PASSWORD = "segreta";

    @Before
    public void startApp() throws Exception {
        SyncServerStub.startOnce();
        Field instance = JCDatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    protected static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (the app's tasks run on other threads), at most 10 s. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idleMainLooper();
        }
    }

    /**
     * On a new login screen, types the username and password, taps login_access and idles until a
     * popup shows ("confirm_popup", or "choice_popup" for an unknown account or wrong password).
     */
    protected static LoginActivity login(String username, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_access).performClick();
        idleUntil(() -> login.getFragmentManager().findFragmentByTag("confirm_popup") != null
                || login.getFragmentManager().findFragmentByTag("choice_popup") != null);
        return login;
    }

    /**
     * The first login as the stand-in's account: check, then the full sync into the database. Returns
     * the login screen showing the login_success popup; dismissing it opens the event list.
     */
    protected static LoginActivity firstLogin() throws InterruptedException {
        return login(USERNAME, PASSWORD);
    }
}
