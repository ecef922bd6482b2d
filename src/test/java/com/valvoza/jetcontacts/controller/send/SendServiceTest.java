/*
 * Robolectric tests that send unsent contacts from the contact list through SendService to the
 * stub sync server. Each test logs in first, stores an unsent contact with unsentContact and opens
 * event 1's list with open, which also records every SendService broadcast together with the
 * header state it leaves. send taps the send button, runs the started service by hand and waits
 * for the finished broadcast. The first test checks the popup, the broadcast sequence, the server
 * ids written back and the row's sent color; the second checks that offline and refused sends
 * leave the contact unsent.
 */
package com.valvoza.jetcontacts.controller.send;

import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.valvoza.jetcontacts.AppTestCase;
import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.CampiContatto;
import com.valvoza.jetcontacts.model.Check;
import com.valvoza.jetcontacts.model.Contatti;
import com.valvoza.jetcontacts.stubs.SyncServerStub;
import com.valvoza.jetcontacts.view.contacts.ContactListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendServiceTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /** SendService's broadcasts as they reach the contact list, each with the header it then shows. */
    private final List<String> seen = new ArrayList<>();

    @Test
    public void sendButtonUploadsUnsentContactsAndMarksThemSent() throws Exception {
        // The first login syncs the stub's data into the database, and the form and field ids used
        // by unsentContact depend on that data.
        firstLogin();
        JCDatabaseHelper db = JCDatabaseHelper.getsInstance(app);
        File photo = new File(app.getFilesDir(), "biglietto.jpg");
        // The bytes 1, 2, 3 encode in Base64 as AQID, the value expected for the photo field
        // below.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        long id = unsentContact(db, "Luca", "Verdi", photo.getPath());
        ContactListActivity list = open();

        send(list);
        assertEquals(app.getString(R.string.manual_send_ok), popup(list));
        // A status reports the counts as they are when it is broadcast, so the first may already read 1/1.
        assertEquals("started loading", seen.get(0));
        // Only the last two entries are fixed; how many status entries come before them depends on
        // timing.
        assertEquals(Arrays.asList("status loading 1/1", "finished"), seen.subList(seen.size() - 2, seen.size()));
        Contatti contact = db.getContattiById(id);
        assertTrue(contact.isInviato());
        List<String> received = new ArrayList<>();
        // The stub keeps each received contact under the server id that the app stored for it,
        // with the field values in contact_fields order.
        for (JsonElement field : SyncServerStub.contacts.get(contact.getIdServer()).getAsJsonArray("contact_fields")) {
            received.add(field.getAsJsonObject().get("valore").getAsString());
        }
        assertEquals(Arrays.asList("Luca", "Verdi", "AQID"), received);
        for (CampiContatto field : db.getCampiContattiByIdContatto(id)) {
            assertTrue(field.getIdServer() >= 1000);
            assertEquals(contact.getIdServer(), field.getIdContattiServer());
        }
        RecyclerView rows = list.findViewById(R.id.list_of_contacts);
        // Row 0 is the progress header, so row 1 is the contact; its sent marker is polled until
        // the reloaded list shows the sent color.
        idleUntil(() -> rows.getChildCount() > 1
                && ((ColorDrawable) rows.getChildAt(1).findViewById(R.id.sent).getBackground()).getColor() == app.getColor(R.color.sent));
    }

    @Test
    public void offlineOrRefusedSendLeavesContactsUnsent() throws Exception {
        firstLogin();
        JCDatabaseHelper db = JCDatabaseHelper.getsInstance(app);
        long id = unsentContact(db, "Luca");
        ContactListActivity list = open();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the tap shows the ko popup without starting any service, which
        // the null next-started service confirms.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.findViewById(R.id.rightNavBarButton).performClick();
        idleMainLooper();
        assertEquals(app.getString(R.string.manual_send_ko), popup(list));
        assertNull(shadowOf(app).getNextStartedService());

        // The server answers "ko" to a password it no longer takes.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        Check check = db.getCheck();
        check.setPassword("0000");
        db.updateCheck(check);
        send(list);
        // A refused send changes neither the sent flag nor the server id, which stays -1.
        assertFalse(db.getContattiById(id).isInviato());
        assertEquals(-1, db.getContattiById(id).getIdServer());
    }

    /** A contact of event 1's form with these text values (a ".jpg" path as the photo), saved as FormActivity does. */
    private static long unsentContact(JCDatabaseHelper db, String... values) {
        Contatti contact = new Contatti();
        contact.setDataInserimento(new Date());
        contact.setIdFormServer(11);
        contact.setInviato(false);
        long id = db.addContatti(contact);
        // Values are paired with these field ids by position; the third is the photo field, and
        // more than three values would run past the array.
        int[] campi = {31, 32, 39};
        for (int i = 0; i < values.length; i++) {
            CampiContatto field = new CampiContatto();
            field.setIdCampiServer(campi[i]);
            field.setIdContatti(id);
            field.setValore(values[i]);
            db.addCampiContatti(field, true);
        }
        return id;
    }

    /** Event 1's contact list, with a receiver after the list's own that records each broadcast and the header. */
    private ContactListActivity open() {
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class,
                new Intent(app, ContactListActivity.class).putExtra("id_server", 1)).setup().get();
        RecyclerView rows = list.findViewById(R.id.list_of_contacts);
        IntentFilter filter = new IntentFilter(SendService.RESULT_SYNC_STARTED);
        filter.addAction(SendService.RESULT_SYNC_STATUS);
        filter.addAction(SendService.RESULT_SYNC_FINISHED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Measures and lays out the list by hand, so the header read below already
                // reflects the change that the list's own receiver just made.
                rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
                rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
                View header = rows.getChildAt(0);
                TextView label = header.findViewById(R.id.progress_label);
                // Builds entries such as "status loading 1/1": the action without its prefix, then
                // "loading" if the progress bar shows, then the label text if the label shows.
                seen.add(intent.getAction().substring("result_sync_".length())
                        + (header.findViewById(R.id.progress).getVisibility() == View.VISIBLE ? " loading" : "")
                        + (label.getVisibility() == View.VISIBLE ? " " + label.getText() : ""));
            }
        }, filter);
        return list;
    }

    /** Taps the send button, runs the SendService it starts and idles until the send has finished. */
    private void send(ContactListActivity list) throws InterruptedException {
        list.findViewById(R.id.rightNavBarButton).performClick();
        // Robolectric does not run started services, so the intent recorded by the tap is turned
        // into a service whose start command is called directly with start id 1.
        Robolectric.buildService(SendService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls the recorded broadcasts, because the upload runs on another thread.
        idleUntil(() -> seen.contains("finished"));
    }

    private static String popup(ContactListActivity list) {
        DialogFragment popup = (DialogFragment) list.getFragmentManager().findFragmentByTag("confirm_popup");
        // Reads the popup's message view; with no confirm_popup showing, popup is null and this
        // throws.
        return ((TextView) popup.getView().findViewById(R.id.message)).getText().toString();
    }
}
