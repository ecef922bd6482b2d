/*
 * Runs the login screen: it loads a full-screen background and a logo with Picasso, and sets up
 * the credential fields, the last-sync label and the delete, reset and sync buttons. The Check
 * record read from JCDatabaseHelper picks the mode. With a stored check, the saved username is
 * shown locked and the password is blanked, so access needs only the username. When access is
 * tapped, connectivity and the time since the last check decide whether EventListActivity opens or
 * a sync starts through the controller Check class. The public methods at the end change the
 * stored data and reset or lock the form to match.
 */
package com.valvoza.jetcontacts.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.Check;
import com.valvoza.jetcontacts.model.Subscription;
import com.valvoza.jetcontacts.utils.DialogController;
import com.valvoza.jetcontacts.utils.Utils;
import com.valvoza.jetcontacts.view.events.EventListActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Action tags passed to ChoiceDialogFragment.setAction so the dialog can tell a delete
     * confirmation from a reset confirmation.
     */
    private static final String DELETE= "delete";
    private static final String RESET= "reset";
    /**
     * Set in init from the shared helper instance and read by nearly every other method, so init
     * has to run in onCreate before any click can arrive.
     */
    private JCDatabaseHelper database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        init();
    }

    private void init() {
        database = JCDatabaseHelper.getsInstance(this);

        ImageView backgroundImageView = findViewById(R.id.background);
        boolean isTablet = Utils.isTablet(this);

        // The drawable is chosen by Utils.isTablet and resized to the full screen size before
        // centerCrop, so the image fills the view without stretching.
        Picasso.get()
                .load(isTablet ? R.drawable.bg_tablet : R.drawable.bg_phone)
                .resize(Utils.getScreenWidth(this), Utils.getScreenHeight(this))
                .centerCrop()
                .into(backgroundImageView);

        // A null check means no login has been stored on this device yet, and it picks which of
        // the two branches below sets up the form.
        Check check = database.getCheck();

        TextView loginAccess = findViewById(R.id.login_access);

        loginAccess.setOnClickListener(this);

        ImageView logo = findViewById(R.id.client_logo);
        AppCompatEditText usernameField = findViewById(R.id.login_username);
        AppCompatEditText passwordField = findViewById(R.id.login_password);
        AppCompatTextView lastSyncText = findViewById(R.id.sync_time);
        LinearLayout deleteButton = findViewById(R.id.login_delete);
        LinearLayout resetButton = findViewById(R.id.login_reset);
        LinearLayout synchButton = findViewById(R.id.login_sync);

        deleteButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        synchButton.setOnClickListener(this);

        // With a stored user, the saved username is shown read-only and the password field is
        // locked empty; onClick accepts that empty password because a check exists.
        if (check != null) {
            usernameField.setText(check.getUsername());
            usernameField.setEnabled(false);
            usernameField.setBackgroundResource(R.drawable.form_button_border_full);

            passwordField.setText("");
            passwordField.setEnabled(false);
            passwordField.setBackgroundResource(R.drawable.form_button_border_full);
            TextInputLayout loginPasswordContainer = findViewById(R.id.login_password_container);
            // The visibility toggle is turned off so the blank, locked password field shows no
            // reveal icon.
            if(loginPasswordContainer.isPasswordVisibilityToggleEnabled()) {
                loginPasswordContainer.setPasswordVisibilityToggleEnabled(false);
            }

            // Sync controls appear only once a sync time exists; INVISIBLE keeps their layout
            // space, so the screen does not shift when refreshView shows them later.
            if (check.getLastSync() != null) {
                lastSyncText.setText(getResources().getString(R.string.last_sync)+" "+check.getLastSync());
            } else {
                LinearLayout syncButtons = findViewById(R.id.sync_buttons);
                syncButtons.setVisibility(View.INVISIBLE);
                lastSyncText.setVisibility(View.INVISIBLE);
            }

            Subscription subscription = database.getSubscription();
            // The logo is loaded only for a non-empty path, and the placeholder is shown while
            // Picasso fetches it.
            if (subscription != null && subscription.getLogoPath() != null && !subscription.getLogoPath().isEmpty()) {
                Picasso.get().load(subscription.getLogoPath()).placeholder(R.drawable.placeholder).into(logo);
            }
        } else {
            // With no stored check, nothing has ever synced, so the sync controls and label start
            // hidden.
            LinearLayout syncButtons = findViewById(R.id.sync_buttons);
            syncButtons.setVisibility(View.INVISIBLE);
            lastSyncText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        ProgressBar progressBar = findViewById(R.id.progress);

        if (view.getId() == R.id.login_access) {
            progressBar.setVisibility(View.VISIBLE);
            AppCompatEditText usernameField = findViewById(R.id.login_username);
            AppCompatEditText passwordField = findViewById(R.id.login_password);

            // Read again on every tap, because deleteAllData, resetAllData or enableTextLogin may
            // have changed the stored record since init.
            Check check = database.getCheck();

            // A username is always required, but the password may be empty only when a check is
            // already stored; an empty username falls to the wrong-credential branch whatever the
            // password.
            if (!usernameField.getText().toString().isEmpty() && (!passwordField.getText().toString().isEmpty() || check != null)) {
                if (isConnected()) {
                    // First login with a network: the typed credentials are saved before the sync
                    // decision below.
                    if(check == null) {
                        // if is the first time you login
                        check = new Check();
                        check.setUsername(usernameField.getText().toString());
                        check.setPassword(passwordField.getText().toString());
                        database.addCheck(check);
                    }

                    Date lastCheck = check.getLastCheckToDate();
                    Date lastSync = check.getLastSyncToDate();
                    // Stays 0 when either date is missing, and the null tests below then force the
                    // sync instead.
                    int diffHours = 0;
                    if(lastCheck != null && lastSync != null) {
                        diffHours = getTimeDiff(lastCheck, new Date());
                    }

                    // if lastCheck is null, a sync was never performed
                    // if lastSync is null, a sync was never performed
                    // if last check is more than 1 hour ago execute a sync
                    if(diffHours > 1 || (lastCheck == null || lastSync == null) ) {
                        // toHours truncates, so 119 minutes since the last check gives 1 and opens
                        // the event list, while 120 minutes gives 2 and starts a sync; the
                        // progress bar stays visible in the sync case.
                        new com.valvoza.jetcontacts.controller.check.Check(this, "sync", true);
                    } else  {
                        // Access
                        Intent intent = new Intent(this, EventListActivity.class);
                        // Hidden before leaving, so the spinner is not still showing if the user
                        // comes back to this screen.
                        progressBar.setVisibility(View.GONE);
                        startActivity(intent);
                    }
                } else { // no connection
                    // Offline, the event list opens only for a check with sync data; a first login
                    // or a check that was never synced shows the no-connection alert.
                    progressBar.setVisibility(View.GONE);
                    if(check == null) {
                        // first login without internet
                        DialogController.showFragment(R.string.no_connection_login, "alert", this, false);
                    } else if(check.getLastSyncToDate() == null && check.getLastSync() == null) {
                        // no sync previously performed
                        DialogController.showFragment(R.string.no_connection_login, "alert", this, false);
                    } else {
                        Intent intent = new Intent(this, EventListActivity.class);
                        startActivity(intent);
                    }
                }
            } else {
                // After invalid input, both fields are unlocked with the editable border so fresh
                // credentials can be typed.
                usernameField.setEnabled(true);
                passwordField.setEnabled(true);
                usernameField.setBackgroundResource(R.drawable.form_button_border);
                passwordField.setBackgroundResource(R.drawable.form_button_border);

                DialogController.showFragment(R.string.wrong_credential, "no_connection", this, false);
                progressBar.setVisibility(View.GONE);
            }
        } else if (view.getId() == R.id.login_delete || view.getId() == R.id.login_reset ){
            // The confirmation dialog is sized to the full screen, and its message and action tag
            // depend on which button was tapped.
            ChoiceDialogFragment choiceDialogFragment = new ChoiceDialogFragment();
            choiceDialogFragment.setWidth(Utils.getScreenWidth(this));
            choiceDialogFragment.setHeight(Utils.getScreenHeight(this));

            String message = (view.getId() == R.id.login_delete)
                    ? getResources().getString(R.string.delete_message)
                    : getResources().getString(R.string.reset_message);

            choiceDialogFragment.setMessage(message);
            choiceDialogFragment.setAction(view.getId() == R.id.login_delete ? DELETE : RESET);
            FragmentManager fragmentManager = getFragmentManager();
            // Any earlier choice popup is removed first, so two confirmation dialogs do not stack.
            Fragment oldFragm = fragmentManager.findFragmentById(R.id.choice_popup);
            if (oldFragm != null) {
                fragmentManager.beginTransaction().remove(oldFragm).commit();
            }
            choiceDialogFragment.show(fragmentManager, "choice_popup");

        } else if(view.getId() == R.id.login_sync){
            // The spinner is shown for a manual sync; dismissProgress and refreshView are the
            // methods here that hide it.
            progressBar.setVisibility(View.VISIBLE);
            new com.valvoza.jetcontacts.controller.check.Check(this, "sync", false, true);
        }
    }

    /**
     * Empty, and it does not call super, so the back key does nothing on the login screen.
     */
    @Override
    public void onBackPressed() {
    }

    /** Get the difference in hours between the two given dates */
    private int getTimeDiff(Date d1, Date d2) {
        // The difference is absolute, so the order of the arguments does not matter; two dates 3 h
        // 40 min apart give 3.
        long difference =  Math.abs(d1.getTime() - d2.getTime());
        // The hour count is formatted with the default locale and then parsed back; if parsing
        // fails, 4 is returned, which is above onClick's threshold of 1 and so starts a sync.
        String diff = String.format(Locale.getDefault(), "%d",TimeUnit.MILLISECONDS.toHours(difference));
        int timeDiff;
        try {
            timeDiff = Integer.parseInt(diff);
        } catch (NumberFormatException nfe) {
            timeDiff = 4;
        }
        return timeDiff;
    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected is assumed when the system service is unavailable; otherwise an active network
        // that reports isConnected is required.
        boolean connected = true;
        if(connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            connected = networkInfo != null && networkInfo.isConnected();
        }
        return connected;
    }

    /**
     * Wipes the database through the helper and returns the form to its first-login state: empty
     * editable fields, the password toggle back on, the placeholder logo and hidden sync controls.
     */
    final public void deleteAllData() {
        database.deleteAllData();

        AppCompatEditText usernameField = findViewById(R.id.login_username);
        AppCompatEditText passwordField = findViewById(R.id.login_password);
        TextInputLayout loginPasswordContainer = findViewById(R.id.login_password_container);
        LinearLayout syncButtons = findViewById(R.id.sync_buttons);
        AppCompatTextView lastSyncText = findViewById(R.id.sync_time);
        ImageView logo = findViewById(R.id.client_logo);

        usernameField.setText("");
        passwordField.setText("");
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        usernameField.setBackgroundResource(R.drawable.form_button_border);
        passwordField.setBackgroundResource(R.drawable.form_button_border);
        loginPasswordContainer.setPasswordVisibilityToggleEnabled(true);
        logo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.placeholder));
        syncButtons.setVisibility(View.INVISIBLE);
        lastSyncText.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves the credential fields untouched and only hides the sync controls after the helper
     * resets the data.
     */
    final public void resetAllData() {
        database.resetAllData();

        LinearLayout syncButtons = findViewById(R.id.sync_buttons);
        TextView lastSyncText = findViewById(R.id.sync_time);
        syncButtons.setVisibility(View.INVISIBLE);
        lastSyncText.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores a new check built from the typed credentials, with lastCheck set to now and version
     * "1.0"; no lastSync is set here.
     */
    final public void setFirstCheck() {
        AppCompatEditText usernameField = findViewById(R.id.login_username);
        AppCompatEditText passwordField = findViewById(R.id.login_password);

        Check check = new Check();
        check.setLastCheck(new Date());
        check.setUsername(usernameField.getText().toString());
        check.setPassword(passwordField.getText().toString());
        check.setVersion("1.0");
        database.addCheck(check);
    }

    /**
     * Unlocks both fields for new input, removes the stored check with id 1L through the helper,
     * and hides the progress bar.
     */
    final public void enableTextLogin() {
        AppCompatEditText usernameField = findViewById(R.id.login_username);
        AppCompatEditText passwordField = findViewById(R.id.login_password);
        TextInputLayout loginPasswordContainer = findViewById(R.id.login_password_container);

        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        usernameField.setBackgroundResource(R.drawable.form_button_border);
        passwordField.setBackgroundResource(R.drawable.form_button_border);
        loginPasswordContainer.setPasswordVisibilityToggleEnabled(true);
        database.deleteCheck(1L);
        ProgressBar progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
    }

    final public void refreshView() {
        // Wrapped in runOnUiThread so the view updates run on the main thread even when this is
        // called from another thread.
        runOnUiThread(() ->{
            LinearLayout syncButtons = findViewById(R.id.sync_buttons);
            TextView lastSyncText = findViewById(R.id.sync_time);
            // The sync buttons are always shown here, but the last-sync label is set and shown
            // only when the stored check has a sync time.
            syncButtons.setVisibility(View.VISIBLE);
            Check check = database.getCheck();
            if (check != null && check.getLastSync() != null) {
                lastSyncText.setText(getResources().getString(R.string.last_sync) + " " + check.getLastSync());
                lastSyncText.setVisibility(View.VISIBLE);
            }
            Subscription subscription = database.getSubscription();
            if (subscription != null && subscription.getLogoPath() != null && !subscription.getLogoPath().isEmpty()) {
                ImageView logo = findViewById(R.id.client_logo);
                Picasso.get().load(subscription.getLogoPath()).placeholder(R.drawable.placeholder).into(logo);
            }
            dismissProgress();
            EditText login_username = findViewById(R.id.login_username);
            EditText login_password = findViewById(R.id.login_password);
            TextInputLayout loginPasswordContainer = findViewById(R.id.login_password_container);
            // The fields are locked as in init's stored-user branch; the isEnabled guards skip the
            // background change when a field is already locked.
            if (login_username.isEnabled()) {
                login_username.setEnabled(false);
                login_username.setBackgroundResource(R.drawable.form_button_border_full);
            }
            if (login_password.isEnabled()) {
                login_password.setEnabled(false);
                login_password.setBackgroundResource(R.drawable.form_button_border_full);
            }
            if(loginPasswordContainer.isPasswordVisibilityToggleEnabled()) {
                loginPasswordContainer.setPasswordVisibilityToggleEnabled(false);
            }
        });
    }

    /**
     * Hides the shared progress spinner that the access and sync taps show.
     */
    final public void dismissProgress() {
        ProgressBar progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
    }
}
