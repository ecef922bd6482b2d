/*
 * Runs one background synchronisation with the server and applies its changes to the local
 * database. Constructing Sync starts a SyncTask at once. The task calls sendCredential to post the
 * stored credentials and last-sync mark as JSON and gets back a streaming JsonReader. It then
 * reads a status, a new last-sync value and an object of tables; each known table is decoded by
 * Gson into its AbstractModel subclass, whose inserts, updates and deletes are written in that
 * order. onPostExecute reports "ok" or "ko" to the activity, and only a run that reaches "ok"
 * stores the new last-sync value.
 */
package com.valvoza.jetcontacts.controller.sync;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.AbstractModel;
import com.valvoza.jetcontacts.model.CampiAbstractModel;
import com.valvoza.jetcontacts.model.CampiContattoAbstractModel;
import com.valvoza.jetcontacts.model.CampiValoriAbstractModel;
import com.valvoza.jetcontacts.model.Check;
import com.valvoza.jetcontacts.model.ContattiAbstractModel;
import com.valvoza.jetcontacts.model.EventiAbstractModel;
import com.valvoza.jetcontacts.model.FormAbstractModel;
import com.valvoza.jetcontacts.model.ServerParameters;
import com.valvoza.jetcontacts.model.SezioniFormAbstractModel;
import com.valvoza.jetcontacts.model.SubscriptionAbstractModel;
import com.valvoza.jetcontacts.utils.DialogController;
import com.valvoza.jetcontacts.utils.OpenUDID_manager;
import com.valvoza.jetcontacts.view.LoginActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Sync {
    //Model
    private Map<String, Class<? extends AbstractModel>> models;

    //Database
    private JCDatabaseHelper database;


    //OpenUDID
    private String openUDID;
    //Context
    private final Activity context;
    //Syncronizzazione Manuale
    private boolean manual;

    public Sync(Activity context, boolean manual) {
        this.manual = manual;
        this.context = context;
        database = JCDatabaseHelper.getsInstance(this.context);
        models = new HashMap<>(9);
        models.put("abbonamento", SubscriptionAbstractModel.class);
        models.put("eventi", EventiAbstractModel.class);
        models.put("form", FormAbstractModel.class);
        models.put("sezioni_form", SezioniFormAbstractModel.class);
        models.put("campi", CampiAbstractModel.class);
        models.put("campi_valori", CampiValoriAbstractModel.class);
        models.put("contatti", ContattiAbstractModel.class);
        models.put("campi_contatti", CampiContattoAbstractModel.class);
        // The task starts as soon as the object exists, so each Sync runs exactly one sync; since
        // AsyncTask.execute has to be called from the main thread, so does this constructor.
        new SyncTask().execute();
    }

    /**
     * Posts the credentials to sync_url and returns a reader over the response body, or null.
     * Status 200 or 201 yields the reader. Any other status returns null with no message, while a
     * timeout or other I/O error shows an alert dialog first and then also returns null. The
     * caller owns the returned reader and must close it.
     */
    private JsonReader sendCredential(String sync_url) throws Exception {
        URL url;
        try {
            //OpenUDID
            OpenUDID_manager.sync(context);
            if (OpenUDID_manager.isInitialized()) {
                openUDID = OpenUDID_manager.getOpenUDID();
            }
            JSONObject jsonObject = new JSONObject();
            // Username, password, version and last sync all come from the one stored Check row, so
            // the server sees the state left by the previous successful sync.
            Check check = database.getCheck();
            try {
                jsonObject.accumulate(Check.USERNAME, check.getUsername());
                jsonObject.accumulate(Check.PASSWORD, check.getPassword());
                jsonObject.accumulate(Check.UDID, openUDID);
                jsonObject.accumulate(Check.VERSION, check.getVersion());
                jsonObject.accumulate(Check.LAST_SYNC, check.getLastSync());
            } catch (JSONException e) {
                Log.e("Errore Creazione JSON", e.getMessage());
            }
            String jsonToSend = jsonObject.toString();
            url = new URL(sync_url);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestProperty("Content-Type",
                    "application/json; charset=UTF-8");
            httpUrlConnection.setRequestProperty("Accept", "application/json");
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setAllowUserInteraction(false);

            httpUrlConnection.setConnectTimeout(60000); // Timeout
            // at
            // 60 sec
            httpUrlConnection.setReadTimeout(60000); // Timeout at 60 sec

            // Getting the output stream opens the connection, so the body is sent before connect
            // is called.
            OutputStream os = httpUrlConnection.getOutputStream();

            os.write(jsonToSend.getBytes("UTF-8"));
            os.close();

            // read the response

            httpUrlConnection.connect();
            int status = httpUrlConnection.getResponseCode();

            // Only 200 and 201 reach the return inside the switch; every other code falls through
            // to return null.
            switch (status) {
                case 200:
                case 201:
                    InputStreamReader inputStream = new InputStreamReader(httpUrlConnection.getInputStream(), "UTF-8");
                    return new JsonReader(inputStream);
            }
        } catch (SocketTimeoutException ex) {
            DialogController.showFragment(R.string.request_timeout, "alert", context, false);
        } catch (IOException ex) {
            DialogController.showFragment(R.string.server_unreachable, "alert", context, false);
        }

        return null;
    }

    /**
     * Does the network and database work off the main thread and hands "ok" or "ko" to
     * onPostExecute.
     */
    class SyncTask extends AsyncTask<Void, String, String> {

        /**
         * Fetched again in doInBackground and closed in the finally block whether the run succeeds
         * or fails; the last-sync update goes through the outer Sync's helper instead.
         */
        private JCDatabaseHelper database;

        @Override
        protected String doInBackground(Void... params) {
            database = JCDatabaseHelper.getsInstance(context);
            JsonReader read = null;
            try {
                try {
                    read = sendCredential(ServerParameters.SYNC_LINK);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (read != null) {
                    try {
                        //Inizio Oggetto
                        read.beginObject();
                    } catch (IOException ignored) {
                    }

                    // Payload dates may use either pattern. The deserializer tries them in order
                    // and returns the first that parses, or null when neither does: a value with
                    // slashes and no time matches the first, and one with dashes and a time fails
                    // the first and matches the second.
                    String[] formats = {"dd/MM/yyyy", "yyyy-MM-dd HH:mm:ss"};
                    JsonDeserializer<Date> deserializer = (element, type, context) -> {
                        for (String format : formats) {
                            try {
                                return new SimpleDateFormat(format).parse(element.getAsString());
                            } catch (ParseException ignored) {
                            }
                        }
                        return null;
                    };
                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, deserializer).create();
                    //Corpo Response
                    read.nextName();
                    String corpoResponse, lastSync;
                    // Any status other than "ok" skips all table work and ends in "ko".
                    if ((corpoResponse = read.nextString()) != null && corpoResponse.equals("ok")) {
                        read.nextName();
                        lastSync = read.nextString();

                        read.nextName();
                        read.beginObject();
                        // Tables are applied in the order the server sends them, each one fully
                        // (insert, update, delete) before the next is read.
                        while (read.hasNext()) {
                            String tabella = read.nextName();
                            if (models.containsKey(tabella)) {
                                Log.i("CHIAVE", tabella);
                                Class<? extends AbstractModel> className = models.get(tabella);
                                // Gson consumes exactly this table's value from the shared stream
                                // and leaves the reader at the next table name. The model's no-arg
                                // constructor runs first, so an absent ins, upd or del key leaves
                                // that list empty.
                                AbstractModel model = gson.fromJson(read, className);
                                Log.i("ELEMENTI", "INSERIMENTI: " + model.getIns().size() + " , " + "UPDATE: " + model.getUpd().size() + " " + "DELETE: " + model.getDel().size());
                                model.insert(database);
                                model.update(database);
                                model.delete(database);
                            } else {
                                // Skipping the whole value of an unknown table keeps the reader
                                // aligned on the next name.
                                read.skipValue();
                            }
                        }

                        //Tutte le operazioni sono andate a buon fine. Chiudo l'ultima parentesi, setto l'ultimo controllo e salvo nel db.
                        read.endObject();
                        // Closes the outer response object after the tables object.
                        read.endObject();
                        // A null or empty last-sync value leaves the stored one unchanged, so the
                        // next request repeats the previous mark.
                        if (lastSync != null && !lastSync.isEmpty()) {
                            Check check = Sync.this.database.getCheck();
                            check.setLastSyncString(lastSync);
                            Sync.this.database.updateCheck(check);
                        }
                        read.close();
                        return "ok";
                    }
                }
            } catch (Exception e) {
                // Any exception while parsing or writing, including a response of the wrong shape,
                // ends the run as "ko".
                e.printStackTrace();
                Log.e("Errore in SYNC", String.valueOf(e.getMessage()));
            } finally {
                if (read != null) {
                    try {
                        read.close();
                    } catch (IOException ignored) {
                    }
                }
                if (database != null) {
                    database.close();
                }
            }
            return "ko";
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * On "ok", the login screen is refreshed before the dialog appears. On "ko", only the
         * login text is re-enabled; a request that timed out or reached no server has already
         * shown its message.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            //Sync Ok
            if (s.equals("ok")) {
                //Prima di visualizzare il Fragment Aggiorna Activity
                if(context instanceof LoginActivity){
                    ((LoginActivity) context).refreshView();
                }
                if (manual) {
                    DialogController.showFragment(R.string.sync_ok, "ok", context, false);
                } else {
                    DialogController.showFragment(R.string.login_success, "ok", context, true);
                }
            }  else {
                if (context instanceof LoginActivity) {
                    ((LoginActivity) context).enableTextLogin();
                }
            }
        }
    }
}
