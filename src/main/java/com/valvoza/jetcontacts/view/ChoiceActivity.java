/*
 * Shows the landing screen for one event, which is loaded from the local database by the
 * "id_server" int extra. It displays the event's name, date range and logo, and the subscription's
 * client logo, over a full-screen background. The background, transparent toolbar and back button
 * are set up for any extra, but the event views and the two navigation buttons are wired only when
 * the id is positive. Both buttons pass the same id on, to ContactListActivity for the list and to
 * FormActivity for a new contact, so all three screens work on the same event.
 */
package com.valvoza.jetcontacts.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.Eventi;
import com.valvoza.jetcontacts.model.Subscription;
import com.valvoza.jetcontacts.utils.Utils;
import com.valvoza.jetcontacts.view.contacts.ContactListActivity;
import com.squareup.picasso.Picasso;

public class ChoiceActivity extends FragmentActivity {

    /**
     * Server-side event id from the launching intent; it is -1 when the extra is absent, which
     * leaves the event section unconfigured.
     */
    private int eventIdServer;

    /**
     * Singleton helper obtained in onCreate; here it is used only during onCreate, to read the
     * subscription and the event.
     */
    private JCDatabaseHelper database;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choice);

        ImageView background = findViewById(R.id.background);
        // Picks the tablet or phone drawable and has Picasso scale it to exactly the screen size
        // with centerCrop, so the image fills the view without distortion and the overflowing side
        // is cropped.
        Picasso.get().load(Utils.isTablet(this) ? R.drawable.bg_tablet : R.drawable.bg_phone)
                .resize(Utils.getScreenWidth(this), Utils.getScreenHeight(this)).centerCrop()
                .into(background);

        database = JCDatabaseHelper.getsInstance(this);

        // make the toolbar transparent over the background
        LinearLayout toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout leftNavBarButton = findViewById(R.id.leftNavBarButton);

        leftNavBarButton.setOnClickListener(v -> {
            onBackPressed();
        });

        // A missing extra yields -1, and 0 also fails the next check, so only positive ids are
        // treated as a selected event.
        eventIdServer = getIntent().getIntExtra("id_server", -1);

        if(eventIdServer > 0) {
            /* UI setup */
            LinearLayout listContacts = findViewById(R.id.list_contacts);
            LinearLayout createContact = findViewById(R.id.create_contact);
            final ImageView clientLogo = findViewById(R.id.client_logo);
            final ImageView eventLogo = findViewById(R.id.event_logo);
            // The subscription is read whether or not the event exists, so the client logo is set
            // even when the event lookup returns null.
            Subscription subscription = database.getSubscription();
            Eventi selectedEvent = database.getEventiById(eventIdServer);
            // With no matching event, the name, date and event logo views keep their layout
            // defaults.
            if (selectedEvent != null) {
                AppCompatTextView eventName = findViewById(R.id.event_name);
                eventName.setText(selectedEvent.getNome());
                AppCompatTextView eventDate = findViewById(R.id.event_date);
                // Null start or end dates become empty strings, so the label never shows "null";
                // with both missing it reads just " - ".
                String date1 = selectedEvent.getDataInizioToString() == null ? "" : selectedEvent.getDataInizioToString();
                String date2 = selectedEvent.getDataFineToString() == null ? "" : selectedEvent.getDataFineToString();
                eventDate.setText(date1 + " - " + date2);
                // Picasso shows the placeholder while loading; a null or empty path skips loading
                // and sets the placeholder directly.
                if (selectedEvent.getLogoPath() != null && !selectedEvent.getLogoPath().isEmpty()) {
                    Picasso.get()
                            .load(selectedEvent.getLogoPath())
                            .placeholder(R.drawable.placeholder)
                            .into(eventLogo);
                } else {
                    eventLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.placeholder));
                }
            }

            if (subscription != null && subscription.getLogoPath() != null && !subscription.getLogoPath().isEmpty()) {
                Picasso.get()
                        .load(subscription.getLogoPath())
                        .placeholder(R.drawable.placeholder)
                        .into(clientLogo);
            } else {
                clientLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.placeholder));
            }

            listContacts.setOnClickListener(v -> {
                Intent listContactsIntent = new Intent(ChoiceActivity.this, ContactListActivity.class);
                // The lambda reads the field, which already holds the validated positive id by the
                // time a click can happen.
                listContactsIntent.putExtra("id_server", eventIdServer);
                startActivity(listContactsIntent);
            });

            createContact.setOnClickListener(v -> {
                Intent createContactIntent = new Intent(ChoiceActivity.this, FormActivity.class);
                createContactIntent.putExtra("id_server", eventIdServer);
                startActivity(createContactIntent);
            });
        }

    }

}
