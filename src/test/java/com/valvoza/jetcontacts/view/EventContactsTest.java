/*
 * Robolectric tests that walk from the event list to the event screen and on to the contact list,
 * using the data a first login stores. Each test logs in through the shared base class and then
 * builds every activity with Robolectric. The tests check the intents an activity starts instead
 * of following them, and build the next screen from the captured intent. The contact test writes
 * contacts straight through the database helper. It then waits on the main looper in short sleeps
 * so that the list's background reload lands before any row is read.
 */
package com.valvoza.jetcontacts.view;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvoza.jetcontacts.AppTestCase;
import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.CampiContatto;
import com.valvoza.jetcontacts.model.Contatti;
import com.valvoza.jetcontacts.utils.Utils;
import com.valvoza.jetcontacts.view.contacts.ContactListActivity;
import com.valvoza.jetcontacts.view.events.EventListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventContactsTest extends AppTestCase {

    /**
     * The helper is fetched from the application on each call, so this method, addContatto and the
     * activities under test all use the same database.
     */
    private JCDatabaseHelper db() {
        return JCDatabaseHelper.getsInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eventListOpensEventHome() throws Exception {
        firstLogin();
        EventListActivity list = Robolectric.buildActivity(EventListActivity.class).setup().get();
        ListView events = list.findViewById(R.id.list_of_events);
        // The first login's sync stored two events, and they are listed in this order.
        assertEquals(2, events.getCount());
        assertEquals("Fiera del Mobile", events.getItemAtPosition(0));
        assertEquals("Salone Nautico", events.getItemAtPosition(1));

        // Position 1 picks the second event. The later checks expect id_server 2 to reach both
        // screens opened from the event screen.
        events.performItemClick(null, 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ChoiceActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric records a started activity without launching it, so the event screen is
        // built here from the captured intent.
        ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class, open).setup().get();
        assertEquals("Salone Nautico", ((TextView) choice.findViewById(R.id.event_name)).getText().toString());
        assertEquals("18/09/2030 - 22/09/2030", ((TextView) choice.findViewById(R.id.event_date)).getText().toString());
        // Each logo is checked through the resource id its drawable was created from, and both
        // must be the placeholder.
        assertEquals(R.drawable.placeholder, shadowOf(((ImageView) choice.findViewById(R.id.event_logo)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.placeholder, shadowOf(((ImageView) choice.findViewById(R.id.client_logo)).getDrawable()).getCreatedFromResId());

        choice.findViewById(R.id.list_contacts).performClick();
        Intent contacts = shadowOf(choice).getNextStartedActivity();
        assertEquals(ContactListActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals(2, contacts.getIntExtra("id_server", -1));
        choice.findViewById(R.id.create_contact).performClick();
        Intent form = shadowOf(choice).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(2, form.getIntExtra("id_server", -1));
    }

    /** A contact as FormActivity saves it, then as a send marks it (id_server given). */
    private long addContatto(long time, int idServer, String nome, String cognome, String email) {
        // The last constructor argument, 11, is the form id that the edit intent later carries as
        // id_form_server.
        Contatti contatto = new Contatti(new Date(time), null, null, idServer, 11);
        // A positive idServer marks the contact as sent. The -1 used for the middle contact leaves
        // it unsent, which the list shows in the unsent colour.
        contatto.setInviato(idServer > 0);
        long id = db().addContatti(contatto);
        String[] valori = {nome, cognome, email};
        // Three values go to server fields 31, 32 and 33 in that order. The list builds its name
        // line from the first two and its second line from the third.
        for (int i = 0; i < 3; i++) {
            CampiContatto campo = new CampiContatto(id, -1, valori[i], i, -1, 31 + i, idServer, -1);
            db().addCampiContatti(campo, true);
        }
        return id;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so
     * reading a row that is off screen fails with a NullPointerException.
     */
    private String row(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private int colour(RecyclerView list, int position) {
        // The sent marker's colour is read from its ColorDrawable background, and any other
        // background type fails the cast.
        return ((ColorDrawable) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sent).getBackground()).getColor();
    }

    @Test
    public void contactListShowsSearchesAndOpensContact() throws Exception {
        firstLogin();
        // A fixed local time keeps the formatted adding date stable. The three contacts sit one
        // day (86,400,000 ms) before it, at it, and one minute (60,000 ms) after it.
        long now = new Date(125, 2, 10, 10, 0).getTime();
        addContatto(now - 86_400_000L, 500, "Anna", "Rossi", "anna@acme.it");
        long bruno = addContatto(now, -1, "Bruno", "Bianchi", "b@beta.it");
        addContatto(now + 60_000L, 501, "Carla", "Verdi", "c@gamma.it");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactListActivity.class).putExtra("id_server", 1);
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_of_contacts);
        for (int i = 0; i < 10; i++) idle(); // the loader's reload arrives
        // Four items: a header at position 0, then the three contacts newest first. The contact
        // one minute after the base time is row 1, and the one a day before is row 3.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Carla Verdi", row(list, 1, R.id.client_name));
        assertEquals("c@gamma.it", row(list, 1, R.id.client_company));
        assertEquals("Bruno Bianchi", row(list, 2, R.id.client_name));
        assertEquals("b@beta.it", row(list, 2, R.id.client_company));
        assertEquals("Anna Rossi", row(list, 3, R.id.client_name));
        // The row shows the formatter's output with T replaced by a bar, so changing either the
        // format or that replacement fails this check.
        assertEquals(Utils.DateTime.DATE_HOUR_FORMATTER.format(new Date(now)).replace("T", "|"), row(list, 2, R.id.adding_date));
        // Row 1 was stored with id_server 501 and is sent. Row 2 was stored with -1 and is unsent.
        assertEquals(activity.getColor(R.color.sent), colour(list, 1));
        assertEquals(activity.getColor(R.color.unsent), colour(list, 2));

        EditText search = activity.findViewById(R.id.searchView);
        // Mixed case still matches the surname, so the search ignores case. One match plus the
        // header leaves two items.
        search.setText("bIAn");
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bruno Bianchi", row(list, 1, R.id.client_name));
        // Clearing the text brings all four items back.
        search.setText("");
        idle();
        assertEquals(4, list.getAdapter().getItemCount());

        // Position 2 is the unsent contact. Its intent must carry update, its local row id, form
        // id 11 and the event id the list was opened with.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(form.getBooleanExtra("update", false));
        assertEquals(bruno, form.getLongExtra("_id", -1));
        assertEquals(11, form.getIntExtra("id_form_server", -1));
        assertEquals(1, form.getIntExtra("id_server", -1));

        // a contact stored while the list shows (as by a sync) gets its text at the send's reload
        addContatto(now + 120_000L, 502, "Dario", "Neri", "d@delta.it");
        // Storing a row does not change the open list by itself; this broadcast makes the list
        // reload from the database.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("result_sync_status"));
        for (int i = 0; i < 10; i++) idle();
        // The list is newest first again, so the contact stored two minutes after the base time
        // takes row 1.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Dario Neri", row(list, 1, R.id.client_name));
        // one stored after the last reload has no text yet, and the search passes it by
        addContatto(now + 180_000L, 503, "Elena", "Neri", "e@epsilon.it");
        // Two stored contacts share this surname, but the expected count is two: the header plus
        // the contact that was loaded at the last reload.
        search.setText("neri");
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Dario Neri", row(list, 1, R.id.client_name));
    }

    /**
     * Runs pending main-thread work, then sleeps 20 ms so that work finishing on other threads can
     * post back. Callers loop this when a reload needs several rounds.
     */
    private static void idle() {
        idleMainLooper();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so the helper can be called inside loops without
            // a throws clause.
            throw new RuntimeException(e);
        }
    }
}
