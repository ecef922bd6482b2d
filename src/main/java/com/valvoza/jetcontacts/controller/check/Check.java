/*
 * Checks the stored account against the server on a background AsyncTask and turns the server's
 * answer into UI actions. The constructor starts the task at once. The task tests connectivity,
 * then calls sendCredential, which builds a JSON body from the database's check record and the
 * device UDID, POSTs it and parses the reply. The task reduces every outcome to a {flag, message}
 * pair. onPostExecute then updates the check record and starts a sync or a send on "ok", or shows
 * the matching dialog and resets the login screen. The alert field is the only channel from
 * sendCredential back to the task.
 */
package com.valvoza.jetcontacts.controller.check;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.controller.send.SendService;
import com.valvoza.jetcontacts.controller.sync.Sync;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.ServerParameters;
import com.valvoza.jetcontacts.utils.DialogController;
import com.valvoza.jetcontacts.utils.OpenUDID_manager;
import com.valvoza.jetcontacts.utils.Utils;
import com.valvoza.jetcontacts.view.ChoiceDialogFragment;
import com.valvoza.jetcontacts.view.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class checks user access status
 */
public class Check {

    /**
     * Action handed to the choice dialog shown for deleted and pwdfail answers.
     */
    private static final String REGISTER = "register";
    private String openUDID;
    /**
     * Set only by sendCredential when it fails. doInBackground reads it once the call returns
     * null.
     */
    private String alert;
    /**
     * Must be an Activity because onPostExecute needs getFragmentManager and casts to
     * LoginActivity.
     */
    private final Activity context;
    /**
     * Compared to "sync" and "send" after an "ok" answer. Any other value only records the check
     * time.
     */
    private final String operation;
    private final JCDatabaseHelper database;
    /**
     * Always null when the constructor runs, so each Check gets a fresh task. An AsyncTask can be
     * executed only once.
     */
    private CheckTask task;
    private boolean login;
    /**
     * Forwarded to Sync when the operation is "sync".
     */
    private boolean manual;

    /**
     * Same as the four-argument constructor with manual set to false.
     */
    public Check(Activity context, String operation, boolean login) {
        this(context, operation, login, false);
    }

    /**
     * Creating the object is enough to start the network check. There is no separate start method.
     */
    public Check(Activity context, String operation, boolean login, boolean manual) {
        this.manual = manual;
        this.context = context;
        this.operation = operation;
        // The database must be set before execute, because both the background and UI steps read
        // it.
        database = JCDatabaseHelper.getsInstance(this.context);

        this.login = login;

        if (task == null) {
            task = new CheckTask();
        }
        // doInBackground runs off the UI thread. onPostExecute then runs on the UI thread with its
        // result.
        task.execute();
    }

    private boolean isConnected() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Defaults to true when no ConnectivityManager is available, so the request is still
        // tried.
        boolean result = true;
        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // A null NetworkInfo means there is no active network.
            result = networkInfo != null && networkInfo.isConnected();
        }
        return result;
    }

    /**
     * Posts the stored credentials to the given URL and returns the parsed response,
     * or null on failure (the failure's message is then kept in alert).
     */
    private JSONObject sendCredential(String url) {

        HttpURLConnection connection = null;
        try {
            OpenUDID_manager.sync(context);
            if (OpenUDID_manager.isInitialized())
                openUDID = OpenUDID_manager.getOpenUDID();

            String jsonString;

            JSONObject jsonBody;
            jsonBody = new JSONObject();
            // If getCheck returns null, the first getter throws NullPointerException, which is
            // caught below. The request then goes out with whatever keys were added before the
            // throw.
            com.valvoza.jetcontacts.model.Check checkModel = database.getCheck();
            try {
                jsonBody.accumulate("username", checkModel.getUsername());
                jsonBody.accumulate("password", checkModel.getPassword());
                jsonBody.accumulate("udid", openUDID);
                jsonBody.accumulate("version", checkModel.getVersion());
                jsonBody.accumulate("lastSync", checkModel.getLastSync());
            } catch (JSONException e) {
                Log.e("Errore PARSE del JSON", e.getMessage());
            } catch (NullPointerException e) {
                Log.e("CHECK IS NULL", e.getMessage());
            }
            jsonString = jsonBody.toString();

            // A malformed URL throws MalformedURLException, an IOException, so it ends as the
            // server-unreachable alert.
            URL url_conn = new URL(url);
            connection = (HttpURLConnection) url_conn.openConnection();

            // Set all connection parameters
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            // A 60-second connect or read limit. Exceeding either gives the request-timeout alert.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            // getOutputStream opens the connection itself, so the later connect() call finds it
            // already connected.
            OutputStream outStream = connection.getOutputStream();
            outStream.write(jsonString.getBytes("UTF-8"));
            outStream.close();

            // Let's connect
            connection.connect();

            Log.i("ERROR STREAM IN CHECK", (connection.getErrorStream() == null) ? "" : connection.getErrorStream().toString());

            int status;

            status = connection.getResponseCode();
            // Only 200 and 201 are parsed as JSON. Any other status keeps an alert with the status
            // code and the method returns null.
            switch (status) {
                case 200:
                case 201:

                    // Read the response body
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined without separators, which is harmless for JSON.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    // An unparsable body throws JSONException and becomes the wrong-data alert.
                    return new JSONObject(sb.toString());
                default:
                    // For example, "Not Found, Status Code: 404". doInBackground reports it under
                    // the "alert" flag.
                    alert = connection.getResponseMessage() + ", Status Code: " + status;
                    break;
            }
            return null;
        } catch (SocketTimeoutException e) {
            alert = context.getString(R.string.request_timeout);
        } catch (IOException e) {
            alert = context.getString(R.string.server_unreachable);
        } catch (JSONException e) {
            alert = context.getString(R.string.wrong_data);
        } catch (Exception e) {
            // Leaves alert unset, so the task ends with a null result and the wrong-credential
            // dialog.
            Log.e("ERRORE IN CHECK", String.valueOf(e.getMessage()));
        } finally {
            // Errors while disconnecting are ignored so they cannot replace the method's result.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * The result pair is {flag, message}. A failed request gives the "alert" flag with its message.
     * A null result means the server gave an empty "result", and onPostExecute then shows the
     * wrong-credential dialog.
     */
    private class CheckTask extends AsyncTask<Void, String, String[]> {

        public CheckTask() {

        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Stays null when "result" is empty, or when sendCredential returned null without an
            // alert.
            String[] result = null;

            if (isConnected()) {
                JSONObject jsonObj;
                try {
                    jsonObj = sendCredential(ServerParameters.CHECK_LINK);
                    if (jsonObj != null) {
                        // getString throws if the key is missing. The catch below then reports
                        // wrong data.
                        String jsonResult = jsonObj.getString("result");

                        if (!TextUtils.isEmpty(jsonResult)) {
                            if (jsonResult.equals("ok")) {
                                // On "ok" the message is "updates" when present, otherwise "msg",
                                // which may be null. For example, {"result":"ok","msg":"x"} gives
                                // {"ok","x"}.
                                result = new String[]{jsonResult, jsonObj.isNull("updates") ? jsonObj.optString("msg", null) : jsonObj.getString("updates")};
                            } else {
                                // Any other non-empty result, such as "ko", carries "msg" or falls
                                // back to the server-unreachable text.
                                result = new String[]{jsonResult, jsonObj.isNull("msg") ? context.getString(R.string.server_unreachable) : jsonObj.getString("msg")};
                            }
                        }
                    } else if (alert != null) {
                        result = new String[]{"alert", alert};
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Also reached when "result" is missing, because getString throws.
                    result = new String[]{"alert", context.getString(R.string.wrong_data)};
                }
            } else {
                // Checked before any request, so no network call is made while offline.
                result = new String[]{"no_connection", context.getResources().getString(R.string.no_connection)};
            }

            return result;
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

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);

            // A null result gives a null flag, which falls to the final else branch.
            String flag = result == null ? null : result[0];

            if (flag != null && flag.equals("ok")) {
                com.valvoza.jetcontacts.model.Check check = database.getCheck();

                // A login screen with no stored check record is told this is the first check. On
                // other screens a missing record is left as is.
                if (check == null && context instanceof LoginActivity) {
                    ((LoginActivity) context).setFirstCheck();
                } else if (check != null) {
                    check.setLastCheck(new Date());
                    database.updateCheck(check);
                }

                // The follow-up action runs only after the check time is stored.
                if (operation.equals("sync")) {
                    new Sync(context, manual);
                } else if (operation.equals("send") && !flag.equals("no_connection")) {
                    SendService.start(context);
                }

            } else if (flag != null && flag.equals("ko")) {

                // For "ko", doInBackground already replaced a null msg, so this is empty only if
                // the server sent an empty msg.
                String serverResult = result[1];


                if (!TextUtils.isEmpty(serverResult)) {
                    // Both answers lead to the same dialog with the deleted text and the register
                    // action. Each first adjusts the login screen in its own way.
                    if ((context instanceof LoginActivity) && (serverResult.equals("deleted") || serverResult.equals("pwdfail"))) {

                        if (serverResult.equals("deleted")) {
                            ((LoginActivity) context).deleteAllData();
                        }

                        if (serverResult.equals("pwdfail")) {
                            ((LoginActivity) context).enableTextLogin();
                        }
                        ChoiceDialogFragment dialog = new ChoiceDialogFragment();
                        dialog.setWidth(Utils.getScreenWidth(context));
                        dialog.setHeight(Utils.getScreenHeight(context));
                        dialog.setMessage(context.getString(R.string.deleted));
                        dialog.setAction(REGISTER);

                        FragmentManager fm = context.getFragmentManager();
                        // Removes a dialog already shown under the same tag, so the new one does
                        // not stack on it.
                        Fragment previousDialog = fm.findFragmentByTag("choice_popup");
                        if (previousDialog != null) {
                            fm.beginTransaction().remove(previousDialog).commit();
                        }

                        dialog.show(fm, "choice_popup");

                    } else if ((context instanceof LoginActivity) && serverResult.equals("deviceblocked")) {
                        ((LoginActivity) context).enableTextLogin();
                        // The server's own text is replaced by the local device-blocked string.
                        DialogController.showFragment(context.getString(R.string.deviceblocked), "ko", context, false);
                    } else {
                        if (context instanceof LoginActivity) {
                            ((LoginActivity) context).enableTextLogin();
                        }
                        // Any other "ko" message is shown to the user verbatim.
                        DialogController.showFragment(serverResult, "ko", context, false);
                    }
                } else {
                    // Shown when the "ko" answer has an empty message.
                    DialogController.showFragment(R.string.server_unreachable, "ko", context, false);
                }

                // Only the "ko" branch and the final fallback dismiss the progress indicator here.
                if (context instanceof LoginActivity) {
                    ((LoginActivity) context).dismissProgress();
                }
            } else if (flag != null && flag.equals("alert")) {
                // The message is the status line, timeout or error text set in sendCredential or
                // doInBackground.
                DialogController.showFragment(result[1], "alert", context, false);
                if (context instanceof LoginActivity) {
                    ((LoginActivity) context).enableTextLogin();
                }
            } else if (flag != null && flag.equals("no_connection")) {
                // Uses a login-specific string rather than the message carried in result[1].
                DialogController.showFragment(R.string.no_connection_login, "no_connection", context, false);
            } else {
                // Reached for a null flag or any unrecognised flag, so an empty "result" is reported
                // as wrong credentials.
                DialogController.showFragment(R.string.wrong_credential, "no_connection", context, false);
                if (context instanceof LoginActivity) {
                    ((LoginActivity) context).enableTextLogin();
                    ((LoginActivity) context).dismissProgress();
                }
            }
        }
    }
}
