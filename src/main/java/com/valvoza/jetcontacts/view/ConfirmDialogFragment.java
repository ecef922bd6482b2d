/*
 * Message popup with an icon, whose side effects happen when it is destroyed rather than on a
 * button press. The caller sets size, message, icon and a tri-state flag before showing it.
 * onStart makes the window a square from one of the supplied dimensions. onDestroy uses the flag
 * together with the host activity's class name to open the event list from LoginActivity, or to
 * recreate or finish FormActivity.
 */
package com.valvoza.jetcontacts.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.view.events.EventListActivity;

public class ConfirmDialogFragment extends DialogFragment {

    private int width;

    private int height;

    private String message;

    /**
     * Icon resource shown in the popup; it is popup1, set in the constructor, until setDrawableId
     * replaces it.
     */
    private int drawableId;

    /**
     * null means nothing happens on destroy; true and false select different follow-ups depending
     * on the host.
     */
    private Boolean doSomething;

    public ConfirmDialogFragment() {
        doSomething = null;
        drawableId = R.drawable.popup1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {

            int orientation = getActivity().getResources().getConfiguration().orientation;
            int dialogWidth;
            int dialogHeight;
            // The window is square: portrait uses the supplied height for both sides and landscape
            // the supplied width, e.g. 600 and 400 give 600x600 in portrait and 400x400 in
            // landscape.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                dialogHeight = height;
                dialogWidth = height;
            } else {  // Landscape
                dialogHeight = width;
                dialogWidth = width;
            }
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.confirm_popup, container, false);
        TextView message = v.findViewById(R.id.message);
        ImageView icon = v.findViewById(R.id.icon);
        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawableId, null));
        message.setText(this.message);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return v;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setDoSomething(Boolean doSomething) {
        this.doSomething = doSomething;
    }

    public final void setDrawableId(int resourceId) {
        this.drawableId = resourceId;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Each branch rechecks the host, because getActivity() may be null once the fragment is
        // detached; with a null flag or any other host, no branch runs.
        if ((getActivity() != null) &&
                getActivity().getClass().getSimpleName().equals("LoginActivity") &&
                ((doSomething != null) && (doSomething))) {
            // Started from this fragment, the event list is pushed on top of LoginActivity, which
            // is not finished here.
            final Intent launchActivity = new Intent(getActivity(), EventListActivity.class);
            startActivity(launchActivity);
        } else if ((getActivity() != null) &&
                getActivity().getClass().getSimpleName().equals("FormActivity") &&
                ((doSomething != null) && (doSomething))) {
            // With true the form is rebuilt in place, re-running its onCreate; with false, in the
            // next branch, it is closed instead.
            getActivity().recreate();
        } else if ((getActivity() != null) &&
                getActivity().getClass().getSimpleName().equals("FormActivity") &&
                ((doSomething != null) && (!doSomething))) {
            getActivity().finish();
        }
    }
}
