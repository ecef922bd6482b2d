/*
 * Confirmation popup with a message and OK/Cancel buttons, where OK's behaviour depends on an
 * action string and on which activity hosts the dialog. The caller sets width, height, message and
 * action through the setters before showing it. onStart then sizes the window as a fraction of
 * those dimensions, depending on orientation and on a physical screen-size check. OK calls back
 * into LoginActivity (delete, reset, or open the registration page in a browser) or, for
 * FormActivity, confirms leaving the form; Cancel just dismisses.
 */
package com.valvoza.jetcontacts.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.valvoza.jetcontacts.R;

public class ChoiceDialogFragment extends DialogFragment {

    /**
     * Reference width in pixels supplied by the caller; onStart derives the dialog size from it
     * and from height, so both must be set before the dialog starts, otherwise the size computes
     * to 0.
     */
    private int width;

    private int height;

    private String message;

    /**
     * One of the three constants below, or null; any other non-null value on a LoginActivity host
     * falls through to resetAllData.
     */
    private String action;

    private static final String CONFIRM_BACK = "confirm_back";

    private static final String DELETE = "delete";

    private static final String REGISTER = "register";

    private static final String REGISTER_URL = "https://store.example";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Leaves outState empty, so none of width, height, message or action is written to the bundle.
     */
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
            // Worked example, a phone in portrait with 1080x1920 passed in: height 1920/2 = 960
            // and width round(1080*0.8) = 864. A tablet in portrait with 1600x2560 gets 800 wide
            // and 853 high, by integer division.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (isTablet()) {
                    dialogHeight = height / 3;
                    dialogWidth = width / 2;
                } else {
                    dialogHeight = height / 2;
                    // Math.round returns a long, which is narrowed back to int.
                    dialogWidth = Long.valueOf(Math.round((double) width * 0.8)).intValue();
                }
            } else {  // Landscape
                if (isTablet()) {
                    dialogHeight = height / 2;
                    dialogWidth = width / 3;
                } else {
                    dialogHeight = Long.valueOf(Math.round((double) height * 0.8)).intValue();
                    dialogWidth = Long.valueOf(Math.round((double) width * 0.8)).intValue();
                }

            }
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choice_popup, container, false);
        TextView message = view.findViewById(R.id.message);

        AppCompatTextView okBtn = view.findViewById(R.id.ok_button);
        // Only the register action relabels OK; other actions keep the layout's text.
        if (REGISTER.equals(action)) {
            okBtn.setText(getString(R.string.registration));
        }
        okBtn.setOnClickListener(v -> {
            // A null action makes OK do nothing, leaving only Cancel to close the dialog.
            if (action != null) {
                // The host is matched by simple class name before the cast, so with a host of any
                // other class OK does nothing and the dialog stays open.
                if (getActivity().getClass().getSimpleName().equals("LoginActivity")) {
                    LoginActivity activity = (LoginActivity)getActivity();
                    if (action.equals(DELETE)) {
                        activity.deleteAllData();
                    } else if (action.equals(REGISTER)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(REGISTER_URL));
                        startActivity(intent);
                    } else {
                        activity.resetAllData();
                    }
                    dismiss();
                } else if (getActivity().getClass().getSimpleName().equals("FormActivity")) {
                    FormActivity activity = (FormActivity) getActivity();
                    // Any other action here just dismisses without leaving the form.
                    if (action.equals(CONFIRM_BACK)) {
                        activity.onSuperBackPressed();
                    }
                    dismiss();
                }
            }
        });

        AppCompatTextView cancelBtn = view.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(v -> dismiss());

        if (this.message != null) {
            message.setText(this.message);
        }

        // The transparent window background lets the layout's own shape show. requestFeature must
        // run before the dialog window gets its content view, which DialogFragment sets after
        // onCreateView returns.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return view;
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

    public final void setAction(String action) {
        this.action = action;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    private boolean isTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Physical width and height in inches are pixels divided by dots per inch on each axis,
        // and the diagonal comes from Pythagoras. A diagonal of at least 6.5 inches counts as a
        // tablet: for example, 1600x2560 at 320 dpi gives 5 and 8 inches, a diagonal of about 9.4.
        double screenDiagonal = Math.sqrt((dm.widthPixels/dm.xdpi)*(dm.widthPixels/dm.xdpi) + (dm.heightPixels/dm.ydpi)*(dm.heightPixels/dm.ydpi) );
        return (screenDiagonal >= 6.5);
    }
}
