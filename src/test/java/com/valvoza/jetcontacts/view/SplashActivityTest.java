/*
 * Checks, under Robolectric, that the object returned by Start.launch() is a LoginActivity.
 */
package com.valvoza.jetcontacts.view;

import com.valvoza.jetcontacts.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherLeadsToLoginScreen() throws Exception {
        // A null return also fails, since instanceof is false for null; a subclass of
        // LoginActivity passes.
        assertTrue(Start.launch() instanceof LoginActivity);
    }
}
