/*
 * Robolectric tests of the login screen and of syncing with SyncServerStub, checked through the
 * database the sync fills. The stub reads stubs/data.json unless the SyncServerStub.DATA system
 * property names another file. copyData points that property at a temporary copy, tests edit the
 * copy with string replacements between syncs, and the @After method clears the property so the
 * next test starts from the default data. Popups are found by tag and read by their message text.
 * Idling or idleUntil covers the login and sync results that arrive later.
 */
package com.valvoza.jetcontacts.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvoza.jetcontacts.AppTestCase;
import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.CampiContatto;
import com.valvoza.jetcontacts.model.Check;
import com.valvoza.jetcontacts.model.Contatti;
import com.valvoza.jetcontacts.stubs.SyncServerStub;
import com.valvoza.jetcontacts.view.contacts.ContactListActivity;
import com.valvoza.jetcontacts.view.events.EventListActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestCase {

    @After
    public void defaultData() {
        System.clearProperty(SyncServerStub.DATA);
    }

    @Test
    public void firstLoginSyncsAllTablesAndOpensEventList() throws Exception {
        LoginActivity login = firstLogin();
        // The first login ends with the success popup.
        assertEquals(login.getString(R.string.login_success), popup(login, "confirm_popup"));
        JCDatabaseHelper db = JCDatabaseHelper.getsInstance(login);
        assertEquals("Fiera del Mobile", db.getEventi().get(0).getNome());
        assertEquals(2, db.getEventi().size());
        // These counts follow the default data: form 11 for event 1, two sections, five fields in
        // section 22, and three options for field 38.
        assertEquals(11, db.getFormByIdEventoServer(1).get(0).getIdServer());
        assertEquals(2, db.getSezioniFormByIdFormServer(11).size());
        assertEquals(5, db.getCampiByIdSezioneServer(22).size());
        assertEquals(3, db.getCampiValoriByCampoIdServer(38).size());
        assertEquals("#1565C0", db.getSubscription().getColore_tema());
        long contact = db.getContattiByIdServer(61).getId();
        // Contact 61 comes with its two stored values.
        assertEquals(2, db.getCampiContattiByIdContatto(contact).size());
        assertNotNull(db.getCheck().getLastSync());
        ((DialogFragment) login.getFragmentManager().findFragmentByTag("confirm_popup")).dismiss();
        // Dismissing the success popup is what starts the event list.
        idleMainLooper();
        assertEquals(EventListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginErrors() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JCDatabaseHelper db = JCDatabaseHelper.getsInstance(app);
        // An empty username or an empty password is refused as wrong credentials.
        assertEquals(app.getString(R.string.wrong_credential), popup(login("", PASSWORD), "confirm_popup"));
        assertEquals(app.getString(R.string.wrong_credential), popup(login(USERNAME, ""), "confirm_popup"));

        // A wrong password gets the deleted choice popup, and no check row is stored.
        assertEquals(app.getString(R.string.deleted), popup(login(USERNAME, "sbagliata"), "choice_popup"));
        assertNull(db.getCheck());

        // Puts a device id in the prefs that the server answers as blocked.
        app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit().putString("openudid", "blocked-device").commit();
        assertEquals(app.getString(R.string.deviceblocked), popup(login(USERNAME, PASSWORD), "confirm_popup"));
        assertNull(db.getCheck());
        // Clearing the prefs lets the later logins run with a normal device id.
        app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit().clear().commit();

        // The account goes from the server after a first login: the next check wipes the device.
        Path data = copyData();
        // The server fails (here it can't read its data): the login says so, not that the credentials are wrong.
        write(data, "");
        // The progress view hides once the failed request returns, and only then is the popup
        // read.
        LoginActivity failed = login(USERNAME, PASSWORD);
        idleUntil(() -> failed.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.server_unreachable), popup(failed, "confirm_popup"));
        assertNull(db.getCheck());

        // Puts the default data back into the copy before the first login.
        write(data, read(Paths.get("stubs/data.json")));
        firstLogin();
        // Renaming the user in the server data makes the account unknown at the next check.
        write(data, read(data).replace("\"mario.rossi\"", "\"altro.utente\""));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_sync).performClick();
        idleUntil(() -> login.getFragmentManager().findFragmentByTag("choice_popup") != null);
        assertEquals(app.getString(R.string.deleted), popup(login, "choice_popup"));
        // The wipe removes the check row and the synced events.
        assertNull(db.getCheck());
        assertTrue(db.getEventi().isEmpty());

        // With no active network the login is refused with the no-connection message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.no_connection_login), popup(login(USERNAME, PASSWORD), "confirm_popup"));
        assertNull(db.getCheck());
    }

    @Test
    public void returningLoginOpensEventListWithoutSync() throws Exception {
        firstLogin();
        // The last sync time is kept so the test can show that this login does not sync again.
        String lastSync = JCDatabaseHelper.getsInstance(RuntimeEnvironment.getApplication()).getCheck().getLastSync();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The stored username is filled in on the login screen.
        assertEquals(USERNAME, ((TextView) login.findViewById(R.id.login_username)).getText().toString());
        login.findViewById(R.id.login_access).performClick();
        assertEquals(EventListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        idleMainLooper();
        assertNull(login.getFragmentManager().findFragmentByTag("confirm_popup"));
        // The unchanged last sync time proves no sync ran.
        assertEquals(lastSync, JCDatabaseHelper.getsInstance(login).getCheck().getLastSync());
    }

    @Test
    public void manualSyncBringsServerChanges() throws Exception {
        Path data = copyData();
        LoginActivity login = firstLogin();
        // The event is renamed, then every line holding one of the listed ids is deleted, where
        // (?m) makes ^ match each line start. That removes option 51, field 38 and its options,
        // contact 61 and its values, and section 21 and its fields. Commas left before a closing
        // bracket are dropped so the JSON still parses. Last, event 3 is inserted before event 2's
        // line.
        write(data, read(data)
                .replace("\"Fiera del Mobile\"", "\"Fiera del Mobile 2030\"")
                .replaceAll("(?m)^.*(\"id_server\": 51,|\"id_server\": 38,|\"id_campi_server\": 38}|\"id_server\": 61,|\"id_contatti_server\": 61,|\"id_server\": 21,|\"id_sezioni_form_server\": 21}).*\n", "")
                .replaceAll(",(\\s*])", "$1")
                .replace("      {\"id_server\": 2, ", "      {\"id_server\": 3, \"nome\": \"Expo Casa\", \"data_inizio\": \"01/10/2030\", \"data_fine\": \"03/10/2030\", \"ordine\": 3},\n      {\"id_server\": 2, "));
        login.findViewById(R.id.login_sync).performClick();
        JCDatabaseHelper db = JCDatabaseHelper.getsInstance(login);
        // Waits until the sync_ok popup shows, which signals that the sync is done.
        idleUntil(() -> login.getString(R.string.sync_ok).equals(popup(login, "confirm_popup")));
        assertEquals(3, db.getEventi().size());
        assertEquals("Fiera del Mobile 2030", db.getEventiByIdServer(1).getNome());
        // Field 37 keeps two options once the line with option 51 is gone.
        assertEquals(2, db.getCampiValoriByCampoIdServer(37).size());
        // Deleted on the server with what hangs on them: a section with its fields, a field with its
        // options, a contact with its values.
        assertEquals(1, db.getSezioniFormByIdFormServer(11).size());
        // Section 22 drops from five fields to four without field 38.
        assertEquals(4, db.getCampiByIdSezioneServer(22).size());
        assertTrue(db.getCampiValoriByCampoIdServer(38).isEmpty());
        assertNull(db.getContattiByIdServer(61));
        Intent intent = new Intent(login, ContactListActivity.class).putExtra("id_server", 2);
        RecyclerView contacts = Robolectric.buildActivity(ContactListActivity.class, intent).setup().get().findViewById(R.id.list_of_contacts);
        idleMainLooper();
        assertEquals(1, contacts.getAdapter().getItemCount()); // the header only
        Check check = db.getCheck();
        // The sync time label ends with the last sync time stored in the check row.
        assertTrue(((TextView) login.findViewById(R.id.sync_time)).getText().toString().endsWith(check.getLastSync()));
    }

    @Test
    public void syncUpdatesStoredContacts() throws Exception {
        Path data = copyData();
        LoginActivity login = firstLogin();
        JCDatabaseHelper db = JCDatabaseHelper.getsInstance(login);
        long contact = db.getContattiByIdServer(61).getId();
        // changed on the server: the contact and a value come as updates
        write(data, read(data).replace("2030-09-18 10:30:00", "2030-09-19 11:00:00").replace("Giulia Bianchi", "Giulia Rossi"));
        sync(login);
        // inserted formats to the minute, so only the new hour and minutes are compared.
        assertEquals("2030-09-19 11:00", inserted(db.getContattiById(contact)));
        assertEquals(Arrays.asList("Giulia Rossi", "Nautica Bianchi"), values(db, contact));

        // a device the server doesn't know is sent every row as new: the stored ones take the changes
        login.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit().putString("openudid", "altro-device").commit();
        write(data, read(data).replace("2030-09-19 11:00:00", "2030-09-20 12:00:00").replace("Nautica Bianchi", "Nautica Rossi"));
        sync(login);
        // The same local row id shows that the rows sent as new were matched and updated, not
        // added again.
        assertEquals(contact, db.getContattiByIdServer(61).getId());
        assertEquals("2030-09-20 12:00", inserted(db.getContattiById(contact)));
        assertEquals(Arrays.asList("Giulia Rossi", "Nautica Rossi"), values(db, contact));
    }

    /** Closes the popup shown, taps login_sync and idles until the sync_ok popup shows. */
    private static void sync(LoginActivity login) throws InterruptedException {
        ((DialogFragment) login.getFragmentManager().findFragmentByTag("confirm_popup")).dismiss();
        idleMainLooper();
        login.findViewById(R.id.login_sync).performClick();
        idleUntil(() -> login.getString(R.string.sync_ok).equals(popup(login, "confirm_popup")));
    }

    private static String inserted(Contatti contact) {
        // Formats in the local time zone at minute precision.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(contact.getDataInserimento());
    }

    private static List<String> values(JCDatabaseHelper db, long contact) {
        List<String> out = new ArrayList<>();
        // Values come in the order the helper returns them, which the list comparisons above
        // depend on.
        for (CampiContatto field : db.getCampiContattiByIdContatto(contact)) out.add(field.getValore());
        return out;
    }

    @Test
    public void resetKeepsCredentialsAndDeleteClearsAll() throws Exception {
        LoginActivity login = firstLogin();
        JCDatabaseHelper db = JCDatabaseHelper.getsInstance(login);
        // Reset clears the synced data but keeps the username, with no last sync time.
        confirm(login, R.id.login_reset);
        assertTrue(db.getEventi().isEmpty());
        assertTrue(db.getCampiValoriByCampoIdServer(38).isEmpty());
        assertEquals(USERNAME, db.getCheck().getUsername());
        assertNull(db.getCheck().getLastSync());
        // Delete also removes the check row and the subscription.
        confirm(login, R.id.login_delete);
        assertNull(db.getCheck());
        assertNull(db.getSubscription());
    }

    /** Taps the button and OK on the choice popup it opens. */
    private static void confirm(LoginActivity login, int button) {
        login.findViewById(button).performClick();
        // Idling lets the choice popup be added before it is looked up.
        idleMainLooper();
        ((DialogFragment) login.getFragmentManager().findFragmentByTag("choice_popup")).getView().findViewById(R.id.ok_button).performClick();
        // Idling lets the reset or delete finish before the test reads the database.
        idleMainLooper();
    }

    private static String popup(Activity activity, String tag) {
        DialogFragment popup = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Returns null while the popup is missing or its view is not created yet, so idleUntil can
        // poll it safely.
        return popup == null || popup.getView() == null ? null : ((TextView) popup.getView().findViewById(R.id.message)).getText().toString();
    }

    /** A copy of stubs/data.json that the stand-in reads until the test ends. */
    private static Path copyData() throws Exception {
        Path data = Files.createTempFile("data", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already created the empty file.
        Files.copy(Paths.get("stubs/data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // From here on the stub reads this copy, until the @After method clears the property.
        System.setProperty(SyncServerStub.DATA, data.toString());
        return data;
    }

    private static String read(Path path) throws Exception {
        // Reads the text as UTF-8 so the replacements work on the whole data.
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    private static void write(Path path, String text) throws Exception {
        // Overwrites the whole file in UTF-8, so the stub sees only the new content at its next
        // read.
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }
}
