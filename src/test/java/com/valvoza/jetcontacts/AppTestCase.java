package com.valvoza.jetcontacts;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh application from Robolectric: the database singleton is dropped so that
 * it opens that application's database, and Picasso's provider is created as a device does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startApp() throws Exception {
        Field instance = JCDatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    protected static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
