/*
 * Runs an Android started service that uploads each event's unsent contacts to a server in the
 * background. The static helpers send an intent carrying an action and an event id, and
 * onStartCommand routes it to start, stop or status. Each event id maps to one Task in mTasks. The
 * Task reads unsent contacts and their fields from the database and posts them as JSON, one batch
 * per HTTP call. On success it writes the server ids back and marks the contacts as sent.
 * Progress, start and finish are reported as local broadcasts keyed by event id, and the service
 * stops itself once no task is left.
 */
package com.valvoza.jetcontacts.controller.send;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.CampiContatto;
import com.valvoza.jetcontacts.model.Check;
import com.valvoza.jetcontacts.model.Contatti;
import com.valvoza.jetcontacts.model.Eventi;
import com.valvoza.jetcontacts.model.ServerParameters;
import com.valvoza.jetcontacts.utils.OpenUDID_manager;
import com.valvoza.jetcontacts.utils.Utils;
import com.facebook.stetho.urlconnection.ByteArrayRequestEntity;
import com.facebook.stetho.urlconnection.StethoURLConnectionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendService extends Service implements ISendService {

    /**
     * Private actions used only to route this service's own intents in onStartCommand.
     */
    private static final String ACTION_SYNC_START = "action_sync_start";
    private static final String ACTION_SYNC_STOP = "action_sync_stop";
    private static final String ACTION_SYNC_STATUS = "action_sync_status";
    private static final String ARGS_EVENT_ID = "args_event_id";
    /**
     * -1 stands for "every event" in start and stop, and for "any task" in isSynchronizing.
     */
    private static final int NO_EVENT_ID = -1;
    private static final int NO_CONTACT_ID = -1;
    /**
     * Public actions and extras that receivers registered with LocalBroadcastManager use to follow
     * progress.
     */
    public static final String RESULT_SYNC_STARTED = "result_sync_started";
    public static final String RESULT_EXTRA_EVENT_ID = "result_extra_event_id";
    public static final String RESULT_SYNC_FINISHED = "result_sync_finished";
    public static final String RESULT_SYNC_STATUS = "result_sync_status";
    public static final String RESULT_EXTRA_SYNCHRONIZING = "result_extra_synchronizing";
    public static final String RESULT_EXTRA_SYNCED_ITEMS = "result_extra_synced_items";
    public static final String RESULT_EXTRA_TOTAL_ITEMS = "result_extra_total_items";

    /**
     * Running tasks keyed by event server id, from startImpl until stopImpl removes them. It is
     * touched only from onStartCommand and from the Task's main-thread callbacks.
     */
    private HashMap<Long, Task> mTasks;
    private JCDatabaseHelper mDb;

    /**
     * Static so that the static Task can read it. It stays empty if OpenUDID_manager is not
     * initialized, and it is sent as "udid" in every request.
     */
    private static String OPEN_UDID = "";

    public static void start(Context ctx){
        start(ctx, NO_EVENT_ID);
    }

    /**
     * Repeated calls for the same id never create a second task, because onStartCommand only
     * broadcasts status while that id is running.
     */
    public static void start(Context ctx, long id){
        Intent service = new Intent(ctx, SendService.class);
        service.setAction(ACTION_SYNC_START);
        service.putExtra(ARGS_EVENT_ID, id);
        ctx.startService(service);
    }

    public static void stop(Context ctx){
        stop(ctx, NO_EVENT_ID, NO_CONTACT_ID);
    }

    /**
     * Stops one event's task, or with NO_EVENT_ID every event stored in the database.
     */
    public static void stop(Context ctx, long id, long idContatto){
        Intent service = new Intent(ctx, SendService.class);
        service.setAction(ACTION_SYNC_STOP);
        service.putExtra(ARGS_EVENT_ID, id);
        ctx.startService(service);
    }

    public static void getStatus(Context ctx){
        getStatus(ctx, NO_EVENT_ID, NO_CONTACT_ID);
    }

    /**
     * The answer arrives asynchronously as a RESULT_SYNC_STATUS broadcast.
     */
    public static void getStatus(Context ctx, long id, long idContatto){
        Intent service = new Intent(ctx, SendService.class);
        service.setAction(ACTION_SYNC_STATUS);
        service.putExtra(ARGS_EVENT_ID, id);
        ctx.startService(service);
    }

    public SendService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTasks = new HashMap<>();
        mDb = JCDatabaseHelper.getsInstance(this);
        OpenUDID_manager.sync(this);
        if(OpenUDID_manager.isInitialized()) OPEN_UDID = OpenUDID_manager.getOpenUDID();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a START_STICKY service; there is
        // nothing to do then.
        if(intent == null) return START_NOT_STICKY;
        final String action = intent.getAction();

        // A missing extra reads as NO_EVENT_ID, so the command applies to all events.
        final long syncEventId = intent.getLongExtra(ARGS_EVENT_ID, NO_EVENT_ID);

        if(action != null)
            switch (action) {
                case ACTION_SYNC_START:
                    // With NO_EVENT_ID, any running task makes this send status instead of
                    // starting the other events.
                    if(isSynchronizing(syncEventId)) status(syncEventId);
                    else start(syncEventId);
                    break;
                case ACTION_SYNC_STOP:
                    stop(syncEventId);
                    break;
                case ACTION_SYNC_STATUS:
                // Unknown actions fall through to a status broadcast.
                default:
                    status(syncEventId);
                    break;
            }
        return START_STICKY;
    }

    @Override
    public boolean isSynchronizing(long id) {
        // Example: with mTasks holding {5 → task}, the calls for -1 and 5 are true and the call
        // for 7 is false.
        if(id == NO_EVENT_ID) return mTasks.size() > 0;
        return mTasks.size() > 0 && mTasks.get(id) != null;
    }

    @Override
    public void start(long id) {
        // Starts one task per event found in the database, using each event's server id as the
        // key.
        if(id == NO_EVENT_ID) {
            List<Eventi> eventi = mDb.getEventi();
            for(Eventi evento : eventi) startImpl(evento.getIdServer());
        } else startImpl(id);
    }

    @Override
    public void stop(long id) {
        if(id == NO_EVENT_ID) {
            List<Eventi> eventi = mDb.getEventi();
            for(Eventi evento : eventi) stopImpl(evento.getIdServer());
        } else stopImpl(id);
    }

    @Override
    public void status(long id) {
        // The counts come from the task stored under id. When no task is stored there, as for
        // NO_EVENT_ID unless a task uses that key, both counts stay 0.
        final Intent result = new Intent(RESULT_SYNC_STATUS);
        final boolean isSync = isSynchronizing(id);
        int total = 0, done = 0;
        if(isSync){
            final Task task = mTasks.get(id);
            if(task != null) {
                total = task.getItemsToSync();
                done = task.getItemsSynced();
            }
        }
        result.putExtra(RESULT_EXTRA_SYNCHRONIZING, isSync);
        result.putExtra(RESULT_EXTRA_SYNCED_ITEMS, done);
        result.putExtra(RESULT_EXTRA_TOTAL_ITEMS, total);
        result.putExtra(RESULT_EXTRA_EVENT_ID, id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void startImpl(long idEvento){
        if(mTasks.containsKey(idEvento)){
            //task already running
            status(idEvento);
        } else {
            // The task is put in the map before it runs, so a later start for the same event takes
            // the branch above.
            final Task task = new Task(this, idEvento, mDb);
            mTasks.put(idEvento, task);
            task.execute();

            //broadcast start
            final Intent result = new Intent(RESULT_SYNC_STARTED);
            result.putExtra(RESULT_EXTRA_EVENT_ID, idEvento);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    private void stopImpl(long idEvento){
        // The finished broadcast goes out even when no task was stored under this id.
        final Task task = mTasks.remove(idEvento);
        if(task != null) task.destroy();

        //broadcast stopped
        final Intent result = new Intent(RESULT_SYNC_FINISHED);
        result.putExtra(RESULT_EXTRA_EVENT_ID, idEvento);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        // Ends the service once the last task is gone; a later start intent creates it again.
        if(mTasks.size() == 0) stopSelf();
    }

    /**
     * One upload run for a single event. The database is read in doInBackground, while progress
     * and the end of the run come back to the service on the main thread.
     */
    private static class Task extends AsyncTask<Void, Integer, Integer> {

        /**
         * Weak references keep the task from holding the service or the database alive. destroy
         * clears them, after which the null checks below end the work early and the callbacks skip
         * the service.
         */
        private final WeakReference<ISendService> mSyncService;
        private final WeakReference<JCDatabaseHelper> mDatabase;
        private final long mEventId;
        /**
         * A batch size of 1 sends every contact in its own request, so the leftover branch runs
         * only if this size is raised.
         */
        private final int mContactsPerHttpCall;
        private boolean mIsRunning = false;
        /**
         * Written on the background thread and read by status on the main thread.
         */
        private int mItemsSynced = 0, mItemsToSync = 0;

        private Task(ISendService syncService, long idEvento, JCDatabaseHelper db){
            mEventId = idEvento;
            mContactsPerHttpCall = 1;
            mDatabase = new WeakReference<>(db);
            mSyncService = new WeakReference<>(syncService);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsRunning = true;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            JSONArray jsonContactsArray = new JSONArray();
            if(mDatabase.get() == null) return null;
            // Only contacts not yet marked as sent are read, so contacts that failed are picked up
            // by the next run.
            List<Contatti> contattiList = mDatabase.get().getContattiNonInviatiByEvent(mEventId);
            Log.i("Contatti da inviare: ", "event " + mEventId + ": total " + contattiList.size());
            try {
                if(contattiList.size() > 0) {
                    ArrayList<Long> idList = new ArrayList<>(mContactsPerHttpCall);
                    //start total
                    mItemsToSync = contattiList.size();
                    mItemsSynced = 0;
                    // Reports 0 of the total before the first request, so receivers learn the
                    // total early.
                    publishProgress(mItemsSynced, mItemsToSync);

                    for (Contatti fileContatti : contattiList) {
                        JSONObject jsonContact = new JSONObject();
                        // idList runs parallel to jsonContactsArray and holds the local ids of the
                        // current batch, which are marked as sent after an "ok".
                        idList.add(fileContatti.getId());
                        jsonContact.put("id_client", fileContatti.getId());
                        jsonContact.put("data_inserimento", fileContatti.getDataInserimento());
                        jsonContact.put("data_modifica", fileContatti.getDataModifica());
                        jsonContact.put("data_rimozione", fileContatti.getDataRimozione());
                        jsonContact.put("id_server", fileContatti.getIdServer());
                        jsonContact.put("id_form_server", fileContatti.getIdFormServer());

                        if(mDatabase.get()== null) return null;
                        // Each field is sent with both its local and its server ids.
                        List<CampiContatto> campiList = mDatabase.get().getUnsentContactsFieldsByContactId(fileContatti.getId());
                        JSONArray jsonContactFields = new JSONArray();
                        for (CampiContatto fileCampiContatto : campiList) {
                            JSONObject jsonField = new JSONObject();
                            jsonField.put("id_client", fileCampiContatto.getId());
                            jsonField.put("id_contatti_client", fileCampiContatto.getIdContatti());
                            jsonField.put("id_campi_valore_client", fileCampiContatto.getIdCampiValori());
                            jsonField.put("ordine", fileCampiContatto.getOrdine());
                            String value = fileCampiContatto.getValore();
                            // Values containing ".jpg" or ".JPEG" are treated as image paths and
                            // replaced by Base64 data. The match is case-sensitive, so ".JPG" or
                            // ".jpeg" take the text path.
                            if (value.contains(".jpg") || value.contains(".JPEG"))
                                jsonField.put("valore", Utils.getBase64Image(value));
                            else {
                                // Re-decodes the value's default-charset bytes as UTF-8. This is
                                // the checked call that can raise UnsupportedEncodingException.
                                byte[] bytes = fileCampiContatto.getValore().getBytes();
                                String valore = new String(bytes, "UTF8");
                                jsonField.put("valore", valore);
                            }

                            jsonField.put("id_server", fileCampiContatto.getIdServer());
                            jsonField.put("id_contatti_server", fileCampiContatto.getIdContattiServer());
                            jsonField.put("id_campi_server", fileCampiContatto.getIdCampiServer());
                            jsonField.put("id_campi_valore_server", fileCampiContatto.getIdCampiValoriServer());
                            jsonContactFields.put(jsonField);
                        }

                        jsonContact.put("contact_fields", jsonContactFields);
                        jsonContactsArray.put(jsonContact);

                        // Example: with batch size 1 and 3 contacts there are three requests, with
                        // progress 1/3, 2/3 and 3/3.
                        if (jsonContactsArray.length() == mContactsPerHttpCall) {
                            sendContact(jsonContactsArray, idList);
                            // The counter grows after every request, whatever sendContact
                            // returned.
                            mItemsSynced += jsonContactsArray.length();
                            publishProgress(mItemsSynced, mItemsToSync);

                            // Fresh containers are created because the old ones were handed to
                            // sendContact.
                            jsonContactsArray = new JSONArray();
                            idList = new ArrayList<>(mContactsPerHttpCall);
                        }
                    }

                    //resend leftovers
                    if(jsonContactsArray.length() > 0){
                        sendContact(jsonContactsArray, idList);
                        mItemsSynced += jsonContactsArray.length();
                        publishProgress(mItemsSynced, mItemsToSync);
                    }
                }

            } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
            } catch (UnsupportedEncodingException encEx) {
                encEx.printStackTrace();
            }



            // The result is always null; onPostExecute only uses it as a signal to call stop.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Turns each publishProgress into a RESULT_SYNC_STATUS broadcast for this event.
            if(mSyncService.get() != null)
                mSyncService.get().status(mEventId);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Removes this task from the service and broadcasts finished. After destroy the
            // reference is cleared and, since a cancelled AsyncTask calls onCancelled instead,
            // this is not reached.
            if(mSyncService.get() != null)
                mSyncService.get().stop(mEventId);
        }

        int getItemsToSync(){ return mItemsToSync; }
        int getItemsSynced(){ return mItemsSynced; }
        boolean isRunning(){ return !isCancelled() && mIsRunning; }
        void destroy(){
            // cancel(true) also interrupts the background thread if it is running.
            if(!isCancelled()) cancel(true); //stop task if not
            mIsRunning = false;
            mDatabase.clear();
            mSyncService.clear();
        }

        /**
         * Posts one batch and applies the server's answer to the database. It returns true after
         * an I/O or JSON exception and false after a non-200/201 reply or a handled reply; the
         * caller ignores the value.
         */
        private boolean sendContact(JSONArray jsonContactsArray, List<Long> idList) throws JSONException{

            JSONObject jsonParam = new JSONObject();
            // The stored check supplies the credentials, version and last sync value sent with
            // every batch.
            final Check check = mDatabase.get().getCheck();

            HttpURLConnection  conn = null;
            URL url;
            OutputStream os;

            String urlReq;
            urlReq = ServerParameters.SEND_LINK;

            StethoURLConnectionManager stethoManager = null;
            try {

                jsonParam.put("username", check.getUsername());
                jsonParam.put("password", check.getPassword());
                jsonParam.put("udid", OPEN_UDID);
                jsonParam.put("version", check.getVersion());
                jsonParam.put("lastSync", check.getLastSync());
                jsonParam.put("contacts", jsonContactsArray);

                String message = jsonParam.toString();
                url = new URL(urlReq);

                conn = (HttpURLConnection) url.openConnection();
                // Reports this exchange to Stetho: preConnect gets the body before the connection
                // opens, and postConnect runs after it.
                stethoManager = new StethoURLConnectionManager("send_contacts");

                stethoManager.preConnect(conn, new ByteArrayRequestEntity(message.getBytes()));
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);

                // Getting the output stream already opens the connection, so the later connect
                // call changes nothing.
                os = conn.getOutputStream();
                os.write(message.getBytes("UTF-8"));
                os.close();
                conn.connect();

                stethoManager.postConnect();
                int HttpResult = conn.getResponseCode();

                // Only 200 and 201 replies are read; any other code leaves the batch unsent.
                if (HttpResult == HttpURLConnection.HTTP_OK || HttpResult == HttpURLConnection.HTTP_CREATED) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line;
                    StringBuilder sb = new StringBuilder();

                    while ((line = in.readLine()) != null) {
                        sb.append(line);  }
                    in.close();

                    //Creo un oggetto JSON con la risposta del server
                    JSONObject jsonObject = new JSONObject(sb.toString());
                    // Only "ok" changes the database; "msg", "ko" and other values leave the batch
                    // unsent for a later run.
                    final String result = jsonObject.getString("result");
                    switch (result){
                        case "ok": //tutto ok
                            // Each entry pairs a contact's local id with its new server id, along
                            // with the same pairs for its fields.
                            JSONArray array = jsonObject.getJSONArray("contacts");
                            for(int i = 0; i < array.length(); i++) {
                                JSONObject contatto = array.getJSONObject(i);
                                int idCliContact = Integer.parseInt(contatto.getString("id_client"));
                                int idServContact = Integer.parseInt(contatto.getString("id_server"));
                                // Contacts missing locally are skipped, and so are their field
                                // ids.
                                Contatti tempContatto = mDatabase.get().getContattiById(idCliContact);
                                if(tempContatto != null){

                                    tempContatto.setIdServer(idServContact);
                                    mDatabase.get().updateContatti(tempContatto);

                                    //associo i campi ai contatti
                                    JSONArray fields = contatto.getJSONArray("contact_fields_ids");
                                    for (int n = 0; n < fields.length(); n++) {
                                        JSONObject field = fields.getJSONObject(n);
                                        int idCliField = Integer.parseInt(field.getString("id_client"));
                                        int idServField = Integer.parseInt(field.getString("id_server"));

                                        CampiContatto tempCampoContatto = mDatabase.get().getCampiContattiById(idCliField);
                                        if(tempCampoContatto != null) {
                                            tempCampoContatto.setIdServer(idServField);
                                            // Swaps the stored value for the server id of the
                                            // Campi record found by that value.
                                            tempCampoContatto.setIdCampiServer(mDatabase.get().getCampiByIdServer(tempCampoContatto.getIdCampiServer()).getIdServer());
                                            tempCampoContatto.setIdContattiServer(idServContact);
                                            // The value id falls back to 0 when no CampiValori
                                            // matches it.
                                            tempCampoContatto.setIdCampiValoriServer((mDatabase.get().getCampiValoriById(tempCampoContatto.getIdCampiValoriServer()) == null) ? 0 : mDatabase.get().getCampiValoriById(tempCampoContatto.getIdCampiValoriServer()).getIdServer());

                                            mDatabase.get().updateCampiContatti(tempCampoContatto);
                                        }

                                    }
                                }

                            }
                            // Marks every contact in the batch as sent, whether or not the
                            // response listed it.
                            mDatabase.get().setContattiInviati(idList);
                            break;
                        case "msg":
                            break;
                        case "ko":
                            break;
                        default://nulla
                            break;
                    }
                } else {
                    return false;
                }

            } catch(IOException ioEx){
                // Tells Stetho the exchange failed, but only if the manager was created before the
                // error.
                if(stethoManager != null) stethoManager.httpExchangeFailed(ioEx);
                return true;
            } catch (JSONException jsonEx){
                jsonEx.printStackTrace();
                return true;
            }finally {
                // Runs on every path, including the early returns and the exceptions.
                if(conn != null){
                    conn.disconnect();
                }
            }
            return false;
        }
    }
}
