/*
 * An AsyncTaskLoader that reads the contacts of the form with the given server id from the
 * database singleton on a background thread. It keeps the last list it delivered and hands that
 * list back at once on a restart, reloading only when nothing is cached yet or a content change
 * was flagged.
 */
package com.valvoza.jetcontacts.view.contacts;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.Contatti;

import java.util.ArrayList;

/**
 * Loads one form's contacts off the main thread, in the order the database returns them.
 */
public class ContactsLoader extends AsyncTaskLoader<ArrayList<Contatti>> {

    private final int formIdServer;
    private ArrayList<Contatti> contacts;

    public ContactsLoader(Context context, int formIdServer) {
        super(context);
        this.formIdServer = formIdServer;
    }

    @Override
    protected void onStartLoading() {
        if (contacts != null) {
            deliverResult(contacts);
        }
        // Loads on the first start, or when a content change was recorded while the loader was
        // stopped.
        if (takeContentChanged() || contacts == null) {
            forceLoad();
        }
    }

    @Override
    public ArrayList<Contatti> loadInBackground() {
        return new ArrayList<>(JCDatabaseHelper.getsInstance(getContext()).getContattiByFormId(formIdServer));
    }

    @Override
    public void deliverResult(ArrayList<Contatti> data) {
        contacts = data;
        if (isStarted()) {
            // While stopped the result is only cached, and onStartLoading delivers it at the next
            // start.
            super.deliverResult(data);
        }
    }
}
