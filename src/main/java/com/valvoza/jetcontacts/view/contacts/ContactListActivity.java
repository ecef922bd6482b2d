/*
 * Shows the contacts saved for one event's first form, read through JCDatabaseHelper, with a
 * search box, a send button and a header that tracks sync progress. The event id comes from the
 * "id_server" extra. createContactsList reads the event and its forms, starts the contacts loader
 * and builds the adapter. setTitleAndDescription fills two id-to-text maps that the adapter holds
 * by reference. Loader results and local sync broadcasts refresh the list and the header. The
 * receiver is registered in onStart and unregistered in onStop, so progress only arrives while the
 * screen is visible.
 */
package com.valvoza.jetcontacts.view.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.controller.send.SendService;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.CampiContatto;
import com.valvoza.jetcontacts.model.Contatti;
import com.valvoza.jetcontacts.model.Eventi;
import com.valvoza.jetcontacts.model.Form;
import com.valvoza.jetcontacts.utils.DialogController;
import com.valvoza.jetcontacts.utils.SimpleDividerItemDecoration;
import com.valvoza.jetcontacts.utils.Utils;
import com.valvoza.jetcontacts.view.FormActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ContactListActivity extends AppCompatActivity
    implements View.OnClickListener, ContactsAdapter.Listener {

  private static final int CONTACTS_LOADER = 0;
  private static final String UPDATE = "update";
  private static final int REQUEST_CODE = 1;

  /**
   * Maps each contact id to its title text, built by setTitleAndDescription. The same instance is
   * handed to the adapter, so refilling it changes what rows show on their next bind.
   */
  private final Map<Long, String> titleContactsFields = new TreeMap<>();
  private final Map<Long, String> descriptionContactsFields = new TreeMap<>();
  /**
   * Set by onTextChanged and cleared in afterTextChanged, so each edit runs exactly one search.
   */
  private boolean isOnTextChanged = false;

  private RecyclerView mRecyclerView;
  private ContactsAdapter mContactsAdapter;
  private JCDatabaseHelper database;
  private int eventIdServer;
  private int formIdServer;
  private List<Contatti> mContacts;

  /**
   * A start shows the spinner with 0/0, and the label stays hidden because the total is 0. A
   * status update reloads the list and keeps spinning with counts such as 3/10. A finish reloads
   * once more and hides the spinner.
   */
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent.getAction() != null && intent.getAction().equals("result_sync_started")) {
        mContactsAdapter.setLoading(true, 0, 0);
      } else if (intent.getAction().equals("result_sync_finished")) {
        // Id 1 is the id passed to initLoader. The result is null when no form was found, because
        // the loader was then never started.
        Loader<?> loader = getSupportLoaderManager().getLoader(1);
        if (loader != null) {
          loader.forceLoad();
        }
        // Missing extras default to 0, which makes the header hide its count label.
        int itemsToLoad = intent.getIntExtra("result_extra_total_items", 0);
        int itemsLoaded = intent.getIntExtra("result_extra_synced_items", 0);
        mContactsAdapter.setLoading(false, itemsLoaded, itemsToLoad);
      } else if (intent.getAction().equals("result_sync_status")) {
        Loader<?> loader = getSupportLoaderManager().getLoader(1);
        if (loader != null) {
          loader.forceLoad();
        }
        int itemsToLoad = intent.getIntExtra("result_extra_total_items", 0);
        int itemsLoaded = intent.getIntExtra("result_extra_synced_items", 0);
        mContactsAdapter.setLoading(true, itemsLoaded, itemsToLoad);
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_list);
    // -1 marks that no event was passed. The list is then never built and the nav buttons are
    // never wired.
    eventIdServer = getIntent().getIntExtra("id_server", -1);
    if (eventIdServer != -1) {
      createContactsList();
    }
  }

  @Override protected void onStart() {
    super.onStart();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("result_sync_started");
    intentFilter.addAction("result_sync_finished");
    intentFilter.addAction("result_sync_status");
    LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE) {
      // Fires for any result code from FormActivity and rebinds the current rows.
      mContactsAdapter.notifyDataSetChanged();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Rebuilds the list on every resume, including the first one right after onCreate. Edits made
    // in FormActivity are therefore read back from the database.
    if (eventIdServer != -1) {
      createContactsList();
    }
  }

  @Override protected void onStop() {
    super.onStop();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
  }

  /**
   * Only the right nav button gets this listener in the code shown. When online, a send starts
   * whichever view was clicked; when offline, the message depends on the view id.
   */
  @Override public void onClick(View view) {
    if (Utils.isOnline(this)) {
      SendService.start(this, eventIdServer);
      DialogController.showFragment(getResources().getString(R.string.manual_send_ok),
          "ok", this, false);
    } else {
      if (view.getId() == R.id.rightNavBarButton) {
        DialogController.showFragment(getResources().getString(R.string.manual_send_ko),
            "alert", this, false);
      } else {
        DialogController.showFragment(getResources().getString(R.string.no_connection_for_send),
            "alert", this, false);
      }
    }
  }

  private void createContactsList() {
    LinearLayout layoutRefresh = findViewById(R.id.rightNavBarButton);
    layoutRefresh.setVisibility(View.VISIBLE);
    layoutRefresh.setOnClickListener(this);

    LinearLayout layoutBack = findViewById(R.id.leftNavBarButton);
    layoutBack.setOnClickListener(view -> onBackPressed());

    database = JCDatabaseHelper.getsInstance(this);
    Eventi e = database.getEventiById(eventIdServer);
    ArrayList<Form> form = database.getFormByIdEventoServer(eventIdServer);

    // Only the first form of the event is used. With no form, formIdServer keeps its earlier
    // value, 0 at first, and no loader starts.
    if (form != null && form.size() > 0) {
      formIdServer = form.get(0).getIdServer();

      // Avvio il loader per il primo caricamento della lista dei contatti
      getSupportLoaderManager().initLoader(1, null, mContactsLoaderCallbacks);
    }

    AppCompatTextView tv = findViewById(R.id.title);
    tv.setText(e.getNome() + "  " + e.getDataInizioToString());

    mRecyclerView = findViewById(R.id.list_of_contacts);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    // Keeps repeated rebuilds from stacking one extra divider per resume.
    if (mRecyclerView.getItemDecorationCount() == 0) {
      mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
    }

    setAdapter();
    final EditText search = findViewById(R.id.searchView);
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        isOnTextChanged = true;
      }

      @Override public void afterTextChanged(Editable s) {
        if (isOnTextChanged) {
          isOnTextChanged = false;
          searchContacts(search.getText().toString());
        }
      }
    });
  }

  /**
   * Replaces the adapter each time. mContacts is the very list the adapter now holds.
   */
  private void setAdapter() {
    // Get data
    mContacts = database.getContattiByFormId(formIdServer);

    // Create adapter
    mContactsAdapter = new ContactsAdapter(this, mContacts, titleContactsFields, descriptionContactsFields, this);

    // Set adapter
    mRecyclerView.setAdapter(mContactsAdapter);

    // Runs after the adapter is attached. The rows are bound later and read the maps filled here.
    setTitleAndDescription();
  }

  private void setTitleAndDescription() {
    // Server ids of the form fields that make up the title and the description.
    ArrayList<Integer> titleFields = database.getCampiTitoloIdServer(formIdServer);
    ArrayList<Integer> descriptionFields = database.getCampiDescrizioneIdServer(formIdServer);
    for (Contatti contact : mContacts) {
      StringBuilder title = new StringBuilder();
      StringBuilder description = new StringBuilder();

      List<CampiContatto> fields = database.getCampiContattiByIdContatto(contact.getId());
      for (CampiContatto field : fields) {
        if (titleFields.contains(field.getIdCampiServer())) {
          // Joins matching values in the order the database returns them, one space apart. For
          // example, "Anna" then "Rossi" gives "Anna Rossi".
          title.append(title.toString().length() == 0 ? field.getValore() : " " + field.getValore());
        }
        if (descriptionFields.contains(field.getIdCampiServer())) {
          description.append(description.length() == 0 ? field.getValore() : " " + field.getValore());
        }
      }
      // Overwrites any earlier entry for this id. Entries for contacts no longer listed stay in
      // the map.
      titleContactsFields.put(contact.getId(), title.toString());
      descriptionContactsFields.put(contact.getId(), description.toString());
    }
  }

  /**
   * A blank or whitespace-only query shows every contact of the form. Otherwise matching is a
   * case-insensitive substring test on the title only. A contact stored since the titles were last
   * built has no title entry yet and matches nothing.
   */
  private void searchContacts(String query) {
    if (query.trim().equals("")) {
      mContactsAdapter.update(database.getContattiByFormId(formIdServer));
    } else {
      ArrayList<Contatti> searchedContacts = new ArrayList<>();

      // Filters a fresh read of the form's contacts, not the list currently shown, so a narrower
      // query never builds on an earlier one.
      for (Contatti contact : database.getContattiByFormId(formIdServer)) {
        long idContact = contact.getId();

        // Both sides are lowercased, so the query "ros" matches the title "Anna Rossi".
        if (titleContactsFields.containsKey(idContact) && titleContactsFields.get(idContact).toLowerCase().contains(query.toLowerCase())) {
          searchedContacts.add(contact);
        }
      }
      mContactsAdapter.update(searchedContacts);
    }
  }

  /**
   * Opens the form in edit mode for this contact, passing its local id and the update flag. The
   * result returns through onActivityResult.
   */
  @Override public void onContactClicked(Contatti contatto) {
    Intent intent = new Intent(ContactListActivity.this, FormActivity.class);
    intent.putExtra("id_server", eventIdServer);
    intent.putExtra("id_form_server", contatto.getIdFormServer());
    intent.putExtra("_id", contatto.getId());
    intent.putExtra(UPDATE, true);
    startActivityForResult(intent, REQUEST_CODE);
  }

  /* ***** Loader Callbacks ******/
  private LoaderManager.LoaderCallbacks<ArrayList<Contatti>> mContactsLoaderCallbacks =
      new LoaderManager.LoaderCallbacks<ArrayList<Contatti>>() {
        @Override public Loader<ArrayList<Contatti>> onCreateLoader(int id, Bundle args) {
          // formIdServer is read only when the loader is created.
          return new ContactsLoader(ContactListActivity.this, formIdServer);
        }

        @Override public void onLoadFinished(Loader<ArrayList<Contatti>> loader,
            ArrayList<Contatti> contacts) {
          // Kept so that setTitleAndDescription walks the freshly loaded contacts.
          mContacts = contacts;
          mContactsAdapter.update(contacts);
          // Aggiungo titolo + descrizione
          setTitleAndDescription();
        }

        // No loader data is held elsewhere, so nothing needs releasing.
        @Override public void onLoaderReset(Loader<ArrayList<Contatti>> loader) {
        }
      };
}
