/*
 * Fills a plain list with the names of the events the database returns. A tap starts
 * ChoiceActivity with the chosen event's server id as the id_server extra.
 */
package com.valvoza.jetcontacts.view.events;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.Eventi;
import com.valvoza.jetcontacts.view.ChoiceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored events by name, in their "ordine" order. Choosing one opens ChoiceActivity for it.
 */
public class EventListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);

        // Read once, on the main thread, when the screen is created; later database changes only
        // show once the activity is created again.
        final List<Eventi> eventi = JCDatabaseHelper.getsInstance(this).getEventi();
        List<String> nomi = new ArrayList<>(eventi.size());
        for (Eventi evento : eventi) {
            nomi.add(evento.getNome());
        }

        ListView listOfEvents = findViewById(R.id.list_of_events);
        listOfEvents.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nomi));
        listOfEvents.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(EventListActivity.this, ChoiceActivity.class);
            // The tapped position indexes eventi directly, because nomi was built from eventi in
            // the same order.
            intent.putExtra("id_server", eventi.get(position).getIdServer());
            startActivity(intent);
        });
    }
}
