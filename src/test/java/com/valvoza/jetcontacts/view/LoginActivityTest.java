package com.valvoza.jetcontacts.view;

import android.app.DialogFragment;
import android.content.Intent;

import com.valvoza.jetcontacts.AppTestCase;
import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.view.events.EventListActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void firstLoginSyncsAndOpensEventList() throws Exception {
        LoginActivity login = firstLogin();
        DialogFragment popup = (DialogFragment) login.getFragmentManager().findFragmentByTag("confirm_popup");
        JCDatabaseHelper db = JCDatabaseHelper.getsInstance(login);
        assertEquals(2, db.getEventi().size());
        assertNotNull(db.getCheck().getLastSync());
        popup.dismiss();
        idleMainLooper();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(EventListActivity.class.getName(), next.getComponent().getClassName());
    }
}
